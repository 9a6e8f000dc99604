/*
 * Holds a printer's settings, ownership and job state, saves them to a tag and restores them, and
 * turns the current status into a comparator level. On each server tick it runs
 * PrinterService.tick and notifies neighbours only when that level changes. A full load checks the
 * stored values: if they pass, the printer is marked as needing a resume; if not, its job data is
 * wiped and its status becomes "invalid". The client instead gets a reduced summary tag built by
 * method_16887, which method_11014 reads through a separate branch.
 */
package com.norlavio.neoforge.printer;

import com.norlavio.neoforge.server.PrinterService;

import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;

public final class PrinterBlockEntity extends class_2586 {
  /**
   * This is 240 KiB. A loaded template whose method_47988 is larger than this sends the whole load
   * to the invalid state.
   */
  public static final int MAX_TEMPLATE_BYTES = 240 * 1024;
  /**
   * TYPE must be set before any entity is constructed, because the constructor calls TYPE.get().
   */
  public static Supplier<class_2591<PrinterBlockEntity>> TYPE;
  public enum Mode { ONCE, FIXED, ADVANCE }
  public UUID owner, controller, job;
  public String ownerName = "";
  public class_2487 template = new class_2487();
  public class_2338 target = class_2338.field_10980, spacing = class_2338.field_10980;
  public Mode mode = Mode.ONCE;
  public int batchLimit, completed;
  public boolean running, powered;
  /**
   * method_11007 never writes this flag. It is set on every load: true after a full load that
   * passes validation, false otherwise.
   */
  public transient boolean resumeRequired;
  public String status = "idle", rules = "", name = "";

  public PrinterBlockEntity(class_2338 pos, class_2680 state) {
    super(TYPE.get(), pos, state);
  }

  /**
   * It starts at -1, which no signal equals, so the first server tick always notifies neighbours.
   */
  private transient int lastSignal = -1;

  /**
   * The checks run in priority order. resumeRequired gives 3; status "complete" or "waiting" gives
   * 15; running gives 2. An idle, ready or cancelled printer with no job gives 0 when
   * template.method_33133() is true and 1 otherwise. Anything else gives 3. For example, a running
   * printer that still needs a resume reports 3, not 2.
   */
  public int comparatorSignal() {
    if (resumeRequired) return 3;
    if (status.equals("complete") || status.equals("waiting")) return 15;
    if (running) return 2;
    if (Set.of("idle", "ready", "cancelled").contains(status) && job == null)
      return template.method_33133() ? 0 : 1;
    return 3;
  }

  public static void tick(class_1937 level, class_2338 pos, class_2680 state,
      PrinterBlockEntity be) {
    if (!level.field_9236) {
      PrinterService.tick(be);
      int signal = be.comparatorSignal();
      // Neighbours are notified only when the level changes. From 1 to 1 nothing is sent; from 1
      // to 2 there is one method_8455 call.
      if (signal != be.lastSignal) {
        be.lastSignal = signal;
        level.method_8455(pos, state.method_26204());
      }
    }
  }

  @Override
  protected void method_11007(class_2487 tag) {
    super.method_11007(tag);
    // The loader accepts only Schema 1 and treats any other value as invalid.
    tag.method_10569("Schema", 1);
    if (owner != null) tag.method_25927("Owner", owner);
    if (controller != null) tag.method_25927("Controller", controller);
    tag.method_10582("OwnerName", ownerName);
    if (job != null) tag.method_25927("Job", job);
    tag.method_10566("Template", template.method_10553());
    tag.method_10539("Target", new int[] { target.method_10263(), target.method_10264(),
        target.method_10260() });
    tag.method_10539("Spacing", new int[] { spacing.method_10263(), spacing.method_10264(),
        spacing.method_10260() });
    tag.method_10582("Mode", mode.name());
    tag.method_10569("BatchLimit", batchLimit);
    tag.method_10569("Completed", completed);
    tag.method_10556("Running", running);
    tag.method_10556("Powered", powered);
    tag.method_10582("Status", status);
    tag.method_10582("Rules", rules);
    tag.method_10582("Name", name);
  }

  @Override
  public void method_11014(class_2487 tag) {
    super.method_11014(tag);
    // This branch runs only where field_9236 is true. Owner, controller, job, template and rules
    // stay as they are, because the summary does not carry them.
    if (tag.method_10577("ClientSummary") && field_11863 != null && field_11863.field_9236) {
      batchLimit = tag.method_10550("BatchLimit");
      completed = tag.method_10550("Completed");
      ownerName = tag.method_10558("OwnerName");
      name = tag.method_10558("Name");
      status = tag.method_10558("Status");
      target = pos(tag.method_10561("Target"));
      spacing = pos(tag.method_10561("Spacing"));
      // An unknown mode name falls back to ONCE instead of failing the load.
      try { mode = Mode.valueOf(tag.method_10558("Mode")); }
      catch (IllegalArgumentException ex) { mode = Mode.ONCE; }
      running = tag.method_10577("Running");
      powered = tag.method_10577("Powered");
      resumeRequired = false;
      return;
    }
    batchLimit = tag.method_10550("BatchLimit");
    completed = tag.method_10550("Completed");
    owner = tag.method_25928("Owner") ? tag.method_25926("Owner") : null;
    controller = tag.method_25928("Controller") ? tag.method_25926("Controller") : null;
    ownerName = tag.method_10558("OwnerName");
    job = tag.method_25928("Job") ? tag.method_25926("Job") : null;
    template = tag.method_10562("Template").method_10553();
    target = pos(tag.method_10561("Target"));
    spacing = pos(tag.method_10561("Spacing"));
    try { mode = Mode.valueOf(tag.method_10558("Mode")); }
    catch (IllegalArgumentException ex) { mode = Mode.ONCE; }
    running = tag.method_10577("Running");
    powered = tag.method_10577("Powered");
    status = tag.method_10558("Status");
    rules = tag.method_10558("Rules");
    name = tag.method_10558("Name");
    // The checks run after every field is assigned, so a failure clears ownership, job, template
    // and running state but keeps the other loaded values. A Target or Spacing array whose length
    // is not 3 becomes field_10980 through pos and is also judged invalid. A running printer with
    // no owner or controller is rejected too.
    if (tag.method_10550("Schema") != 1 || batchLimit < 0 || batchLimit > 9999
        || completed < 0 || ownerName.length() > 64
        || name.length() > 256 || rules.length() > 256
        || status.length() > 128
        || tag.method_10561("Target").length != 3
        || tag.method_10561("Spacing").length != 3
        || template.method_47988() > MAX_TEMPLATE_BYTES
        || (running && (owner == null || controller == null))) {
      owner = null;
      controller = null;
      job = null;
      template = new class_2487();
      running = false;
      resumeRequired = false;
      status = "invalid";
    } else {
      // A valid load does not simply carry on. The flag makes comparatorSignal report 3 until the
      // flag is cleared.
      resumeRequired = true;
    }
  }

  @Override
  public void method_11012() {
    // PrinterService is notified before super.method_11012, and only on the side where field_9236
    // is false.
    if (field_11863 != null && !field_11863.field_9236) PrinterService.unloaded(this);
    super.method_11012();
  }

  @Override
  public class_2487 method_16887() {
    class_2487 tag = new class_2487();
    tag.method_10556("ClientSummary", true);
    tag.method_10582("OwnerName", ownerName);
    tag.method_10582("Name", name);
    tag.method_10582("Status", status);
    tag.method_10539("Target", new int[] { target.method_10263(), target.method_10264(),
        target.method_10260() });
    tag.method_10539("Spacing", new int[] { spacing.method_10263(), spacing.method_10264(),
        spacing.method_10260() });
    tag.method_10582("Mode", mode.name());
    tag.method_10569("BatchLimit", batchLimit);
    tag.method_10569("Completed", completed);
    tag.method_10556("Running", running);
    tag.method_10556("Powered", powered);
    return tag;
  }

  /**
   * Any array whose length is not exactly 3 maps to field_10980 instead of throwing.
   */
  private static class_2338 pos(int[] value) {
    return value.length == 3 ? new class_2338(value[0], value[1], value[2])
        : class_2338.field_10980;
  }
}
