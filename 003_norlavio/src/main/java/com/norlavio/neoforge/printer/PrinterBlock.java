/*
 * Defines the printer block, which keeps its state in a PrinterBlockEntity and passes world events
 * on to PrinterService. When a player places it, the entity is reset to a job-free state owned by
 * that player. A main-hand use opens the printer screen through PrinterNetwork. A change of
 * method_49803 from false to true calls PrinterService.pulse, and replacing the block with a
 * different block calls PrinterService.removed. Work that changes the entity runs only where
 * level.field_9236 is false.
 */
package com.norlavio.neoforge.printer;

import com.norlavio.neoforge.network.PrinterNetwork;
import com.norlavio.neoforge.server.PrinterService;

import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_2591;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

public final class PrinterBlock extends class_2248 implements class_2343 {
  /**
   * Nine boxes are merged into one shape once, and method_9530 returns it for every state,
   * position and context.
   */
  private static final class_265 SHAPE = class_259.method_17786(
      class_2248.method_9541(0, 0, 0.5, 16, 6.75, 16),
      class_2248.method_9541(1, 6.75, 11, 3, 15, 14),
      class_2248.method_9541(13, 6.75, 11, 15, 15, 14),
      class_2248.method_9541(0, 12.5, 10, 16, 16, 15),
      class_2248.method_9541(5.5, 9, 10, 10.5, 14, 14),
      class_2248.method_9541(1.5, 6.5, 2.5, 14.5, 9, 5.5),
      class_2248.method_9541(5, 7, 7, 10, 11.5, 10.1),
      class_2248.method_9541(11, 6.75, 7, 13.75, 10, 10),
      class_2248.method_9541(14.5, 7, 4, 16, 10.5, 13)).method_1097();
  public static final PrinterBlock BLOCK = new PrinterBlock(class_4970.class_2251.method_9637()
      .method_9632(3.5f).method_22488());

  private PrinterBlock(class_4970.class_2251 properties) {
    super(properties);
  }

  @Override
  public class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos,
      class_3726 context) {
    return SHAPE;
  }

  @Override
  public boolean method_9498(class_2680 state) {
    return true;
  }

  @Override
  public int method_9572(class_2680 state, class_1937 level, class_2338 pos) {
    // Returns the entity's comparatorSignal, or 0 when the block entity at pos is missing or of
    // another type.
    return level.method_8321(pos) instanceof PrinterBlockEntity printer
        ? printer.comparatorSignal() : 0;
  }

  @Override
  public class_2586 method_10123(class_2338 pos, class_2680 state) {
    return new PrinterBlockEntity(pos, state);
  }

  @Override
  public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state,
      class_2591<T> type) {
    // A ticker is returned only for the printer's own entity type and any other type gets null, so
    // the cast below only ever sees a PrinterBlockEntity.
    return type == PrinterBlockEntity.TYPE.get()
        ? (world, pos, current, entity) -> PrinterBlockEntity.tick(world, pos, current,
            (PrinterBlockEntity) entity) : null;
  }

  @Override
  public void method_9567(class_1937 level, class_2338 pos, class_2680 state,
      class_1309 placer, class_1799 stack) {
    super.method_9567(level, pos, state, placer, stack);
    if (!level.field_9236 && placer instanceof class_1657 owner
        && level.method_8321(pos) instanceof PrinterBlockEntity printer) {
      // Every field is overwritten, so the placed printer starts with status idle, an empty
      // template and no job, whatever the entity held after super.method_9567. The owner fields
      // come from the placer, and the controller gets a new random UUID.
      printer.template = new class_2487();
      printer.job = null;
      printer.batchLimit = 0;
      printer.completed = 0;
      printer.target = class_2338.field_10980;
      printer.spacing = class_2338.field_10980;
      printer.mode = PrinterBlockEntity.Mode.ONCE;
      printer.running = false;
      printer.resumeRequired = false;
      printer.status = "idle";
      printer.rules = "";
      printer.name = "";
      printer.owner = owner.method_5667();
      printer.ownerName = owner.method_5477().getString();
      printer.controller = UUID.randomUUID();
      // Power is recorded at placement, so a printer placed while already powered does not pulse
      // on its first neighbour update. Only a later false-to-true change pulses.
      printer.powered = level.method_49803(pos);
      printer.method_5431();
    }
  }

  @Override
  public class_1269 method_9534(class_2680 state, class_1937 level, class_2338 pos,
      class_1657 player, class_1268 hand, class_3965 hit) {
    // Only the main hand opens the screen, and only for a class_3222 player.
    if (!level.field_9236 && player instanceof class_3222 server
        && hand == class_1268.field_5808) {
      PrinterNetwork.open(server, pos);
    }
    // Both sides build the result from field_9236, whether or not a screen was opened.
    return class_1269.method_29236(level.field_9236);
  }

  @Override
  public void method_9612(class_2680 state, class_1937 level, class_2338 pos,
      class_2248 changedBlock, class_2338 changed, boolean moving) {
    super.method_9612(state, level, pos, changedBlock, changed, moving);
    if (!level.field_9236 && level.method_8321(pos) instanceof PrinterBlockEntity printer) {
      boolean power = level.method_49803(pos);
      // Only a rising edge pulses. False then true pulses once, while true then true or true then
      // false only updates the stored flag.
      if (power && !printer.powered) {
        PrinterService.pulse(printer);
      }
      printer.powered = power;
      printer.method_5431();
    }
  }

  @Override
  public void method_9536(class_2680 state, class_1937 level, class_2338 pos,
      class_2680 next, boolean moving) {
    // A state change that keeps the same block is ignored. Only replacement by another block
    // reports the printer as removed.
    if (!state.method_27852(next.method_26204()) && !level.field_9236
        && level.method_8321(pos) instanceof PrinterBlockEntity printer) {
      PrinterService.removed(printer);
    }
    super.method_9536(state, level, pos, next, moving);
  }
}
