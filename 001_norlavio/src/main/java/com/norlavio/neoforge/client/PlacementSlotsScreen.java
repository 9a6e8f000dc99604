/*
 * Lists, saves and loads named placement slots for the current preview through the store returned
 * by ClientPlacements.slots(). Each storage call runs on the class_156.method_27958() executor,
 * and its result is handed back to the client thread through field_22787.execute. A busy flag
 * disables the slot and save buttons while set, and save and load refuse to start while it is set.
 * Each completion clears the flag, records names or a message, and rebuilds the layout only if
 * this screen is still the one shown. A load is validated off the client thread and applied to
 * PreviewClient and MaterialClient only if neither the preview source nor the placement snapshot
 * changed meanwhile.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.material.Substitutions;
import com.norlavio.neoforge.schematic.SchematicData;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/** Saved placement management. */
final class PlacementSlotsScreen extends PortScreen {
  private final class_437 parent;
  /**
   * Text of the name box, kept here because method_25426 creates a new box on every layout pass.
   */
  private String name = "";
  private String message = "";
  /**
   * Slot names from the last successful list(); stays empty until the first fetch completes.
   */
  private List<String> names = List.of();
  /**
   * Zero-based page of the slot list, clamped on each layout pass so it never points past the last
   * page.
   */
  private int page;
  private boolean busy;
  /**
   * method_25426 runs again whenever the layout is rebuilt, so this flag limits list() to the
   * first pass.
   */
  private boolean initialized;

  PlacementSlotsScreen(class_437 parent) {
    super(text("title"));
    this.parent = parent;
  }

  /**
   * Builds a component under the "norlavio.placements." key prefix, so text("saved") uses the key
   * norlavio.placements.saved.
   */
  private static class_2561 text(String key, Object... args) {
    return class_2561.method_43469("norlavio.placements." + key, args);
  }

  @Override protected void method_25426() {
    if (!initialized) {
      initialized = true;
      list();
    }
    // Rows per page come from the space left after the 150-pixel header and footer: a height of
    // 300 gives (300 - 150) / 23 = 6 rows, and never fewer than 1.
    int x = 12, width = field_22789 - 24, rows = Math.max(1, (field_22790 - 150) / 23);
    class_342 field = method_37063(
        new class_342(field_22793, x, 34, width - 100, 20, text("name")));
    field.method_47404(text("name"));
    field.method_1880(48);
    field.method_1852(name);
    // Typed text is written back to name so that it survives the next rebuild.
    field.method_1863(value -> name = value);
    class_4185 save = method_37063(class_4185.method_46430(text("save"),
            button -> save(name, ClientPlacements.snapshot(), false))
        .method_46434(field_22789 - 108, 34, 96, 20)
        .method_46431());
    // Saving needs an idle screen, no material apply in progress, and a snapshot to write.
    save.field_22763 = !busy && !MaterialClient.applying && ClientPlacements.snapshot() != null;
    // Clamps the page after names shrink: with 13 names and 6 rows the last page is (13 - 1) / 6 =
    // 2.
    page = Math.min(page, Math.max(0, (names.size() - 1) / rows));
    // Only this page's names get buttons; row % rows gives the slot on screen, so row 12 with 6
    // rows sits at y 64.
    for (int row = page * rows; row < Math.min(names.size(), (page + 1) * rows); row++) {
      String slot = names.get(row);
      class_4185 load = method_37063(class_4185.method_46430(class_2561.method_43470(slot),
              button -> load(slot))
          .method_46434(x, 64 + (row % rows) * 23, width, 20)
          .method_46431());
      load.field_22763 = !busy && !MaterialClient.applying;
    }
    class_4185 previous = method_37063(class_4185.method_46430(class_2561.method_43470("<"), button -> {
          page--;
          method_41843();
        })
        .method_46434(x, field_22790 - 75, 24, 20)
        .method_46431());
    // Paging buttons are enabled only when a page exists in that direction.
    previous.field_22763 = page > 0;
    class_4185 next = method_37063(class_4185.method_46430(class_2561.method_43470(">"), button -> {
          page++;
          method_41843();
        })
        .method_46434(x + 28, field_22790 - 75, 24, 20)
        .method_46431());
    // Next is enabled only when names remain past this page: page 1 with 6 rows needs more than 12
    // names.
    next.field_22763 = (page + 1) * rows < names.size();
    method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), button -> method_25419())
        .method_46434(x, field_22790 - 28, width, 20)
        .method_46431());
  }

  /**
   * Fetches slot names in the background; with no store it only sets the unavailable message and
   * leaves names as they are.
   */
  private void list() {
    PlacementSlots target = ClientPlacements.slots();
    if (target == null) {
      message = text("unavailable").getString();
      return;
    }
    busy = true;
    CompletableFuture.supplyAsync(
            () -> {
              try {
                return target.names();
              } catch (Exception e) {
                // Wrapping in CompletionException lets checked storage errors reach whenComplete
                // as its error argument.
                throw new CompletionException(e);
              }
            },
            class_156.method_27958())
        .whenComplete(
            (value, error) ->
                field_22787.execute(
                    () -> {
                      busy = false;
                      // On failure the previous names are kept and the root cause's message is
                      // shown.
                      if (error == null) names = value;
                      else fail(error);
                      // A completion that arrives after the user has left this screen updates
                      // fields only and does not rebuild it.
                      if (ClientBridge.screen(field_22787) == this) method_41843();
                    }));
  }

  /**
   * Reads the slot store at click time; saveTo keeps that store for any overwrite retry.
   */
  private void save(String slot, PlacementPreferences value, boolean overwrite) {
    saveTo(ClientPlacements.slots(), slot, value, overwrite);
  }

  private void saveTo(PlacementSlots target, String slot, PlacementPreferences value,
      boolean overwrite) {
    // A second click while busy, a missing snapshot or a missing store does nothing.
    if (busy || value == null || target == null) return;
    busy = true;
    CompletableFuture.runAsync(
            () -> {
              try {
                target.save(slot, value, overwrite);
              } catch (Exception e) {
                throw new CompletionException(e);
              }
            },
            class_156.method_27958())
        .whenComplete(
            (ignored, error) ->
                field_22787.execute(
                    () -> {
                      busy = false;
                      // The error passed to whenComplete is the CompletionException thrown above,
                      // so the storage exception is its cause.
                      if (error != null
                          && error.getCause()
                          instanceof FileAlreadyExistsException
                          && ClientBridge.screen(field_22787) == this) {
                        // An existing slot opens a confirmation screen; its callback restores this
                        // screen and, only if accepted, retries with overwrite set, reusing the
                        // same store, name and snapshot. Declining sets no message and does not
                        // refresh the list.
                        ClientBridge.setScreen(field_22787, new class_410(
                            accepted -> {
                              ClientBridge.setScreen(field_22787, this);
                              if (accepted) saveTo(target, slot, value, true);
                            },
                            text("replace"),
                            class_2561.method_43470(slot)));
                        return;
                      }
                      if (error == null) message = text("saved").getString();
                      else fail(error);
                      // After a save, the names are listed again so that a new slot appears.
                      if (ClientBridge.screen(field_22787) == this) list();
                    }));
  }

  private void load(String slot) {
    PlacementSlots target = ClientPlacements.slots();
    // The snapshot and source are captured before the async step; the completion compares against
    // them to detect changes made meanwhile.
    PlacementPreferences before = ClientPlacements.snapshot();
    SchematicData original = PreviewClient.original;
    if (busy || target == null || before == null || MaterialClient.applying
        || CreativeClient.busy()) return;
    busy = true;
    CompletableFuture.supplyAsync(
            () -> {
              try {
                // The saved slot is loaded against the fingerprint of the current snapshot.
                PlacementPreferences value = target.load(slot, before.fingerprint());
                // A slot saved with different import choices is rejected rather than applied to a
                // source reviewed differently.
                if (!value.imports().equals(before.imports())) {
                  throw new IOException(
                      "Import choices changed; review the source again.");
                }
                // The layer must lie within the source height: with min y 0 and max y 9 the height
                // is 10, so layers 0 to 9 pass and 10 fails.
                if (value.layer() >= original.bounds().max().y()
                    - original.bounds().min().y() + 1) {
                  throw new IOException("Saved layer is outside this source.");
                }
                // The substituted schematic is built off the client thread so that applying it
                // later is only field assignments.
                return new Loaded(
                    value, Substitutions.apply(original, value.options()));
              } catch (Exception e) {
                throw new CompletionException(e);
              }
            },
            class_156.method_27958())
        .whenComplete(
            (loaded, error) ->
                field_22787.execute(
                    () -> {
                      busy = false;
                      // If the screen has changed, busy is cleared and the result is discarded.
                      if (ClientBridge.screen(field_22787) != this) return;
                      if (error != null) {
                        fail(error);
                        method_41843();
                      } else if (original != PreviewClient.original
                          || !before.equals(ClientPlacements.snapshot())) {
                        message = text("stale").getString();
                        method_41843();
                      } else {
                        PlacementPreferences value = loaded.saved();
                        // Every preview and material field is set from the slot before changed()
                        // and the refresh, which therefore see one consistent state.
                        PreviewClient.schematic = loaded.data();
                        PreviewClient.transform = value.transform();
                        MaterialClient.options = value.options();
                        PreviewClient.opacity = value.opacity();
                        PreviewClient.layer = value.layer();
                        PreviewClient.editing = value.editing();
                        PreviewClient.changed();
                        MaterialClient.refreshIfChecked();
                        // A successful load closes the screen entirely instead of returning to the
                        // parent.
                        ClientBridge.setScreen(field_22787, null);
                      }
                    }));
  }

  /**
   * Pairs the loaded preferences with the schematic already substituted for them.
   */
  private record Loaded(PlacementPreferences saved, SchematicData data) {}

  /**
   * Shows the innermost cause's message, falling back to the translated error text when that
   * message is null.
   */
  private void fail(Throwable error) {
    while (error.getCause() != null) error = error.getCause();
    message = Objects.toString(error.getMessage(), text("error").getString());
  }

  @Override public void method_25394(class_332 graphics, int mouseX, int mouseY,
      float partialTick) {
    super.method_25394(graphics, mouseX, mouseY, partialTick);
    graphics.method_27534(field_22793, field_22785, field_22789 / 2, 14, 0xFFFFFFFF);
    // The message wraps to the screen width minus margins, and only its first two lines are drawn,
    // at 49 and 40 pixels above the bottom.
    List<class_5481> lines =
        field_22793.method_1728(class_2561.method_43470(message), field_22789 - 24);
    for (int i = 0; i < Math.min(2, lines.size()); i++)
      graphics.method_35720(field_22793, lines.get(i), 12, field_22790 - 49 + i * 9, 0xFFFFDFA0);
  }

  @Override public boolean method_25421() {
    return false;
  }

  /**
   * Closing returns to the screen that opened this one.
   */
  @Override public void method_25419() {
    ClientBridge.setScreen(field_22787, parent);
  }
}
