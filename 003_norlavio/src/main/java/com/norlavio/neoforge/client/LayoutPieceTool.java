package com.norlavio.neoforge.client;

import com.norlavio.core.GridBounds;
import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.core.layout.Placement;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.schematic.BoundsPicking;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.neoforge.schematic.SchematicRepository;
import com.norlavio.neoforge.schematic.SectionCells;

import java.io.IOException;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_310;

/** Selects and edits one piece of the previewed layout. The selection tracks its own placement
 *  and is dropped when the layout or the preview goes away. */
final class LayoutPieceTool {
  private static int index = -1;
  private static Placement seen;
  private static LayoutBuild build;
  private static class_2561 status = class_2561.method_43473();
  private static SchematicRepository repository;

  private LayoutPieceTool() {
  }

  static int selected() {
    LayoutSession session = LayoutMapScreen.current();
    if (index < 0) {
      return -1;
    }
    if (session != null && LayoutMapScreen.previewShowsLayout()
        && index < session.document().placements().size()
        && session.document().placements().get(index).equals(seen)) {
      return index;
    }
    clear();
    return -1;
  }

  static void clear() {
    index = -1;
    seen = null;
  }

  /** Drops the selection and the status and cancels a running build. */
  static void stop() {
    clear();
    if (build != null) {
      build.cancel();
    }
    // Nulled after cancel so the cancelled build's callback sees finished != build and is ignored.
    build = null;
    status = class_2561.method_43473();
  }

  static class_2561 status() {
    return build != null && build.running()
        ? class_2561.method_43471("norlavio.layout.rebuilding") : status;
  }

  /** Selects the placement under the crosshair, or clears the selection. */
  static void pick() {
    LayoutSession session = LayoutMapScreen.current();
    class_310 mc = class_310.method_1551();
    if (session == null || mc.field_1724 == null || !LayoutMapScreen.previewShowsLayout()) {
      clear();
      return;
    }
    int hit = look(session, mc.field_1724.method_5836(1.0F).field_1352, mc.field_1724.method_5836(1.0F).field_1351,
        mc.field_1724.method_5836(1.0F).field_1350, mc.field_1724.method_5828(1.0F));
    if (hit < 0) {
      clear();
      return;
    }
    index = hit;
    seen = session.document().placements().get(hit);
  }

  /** Walks the view ray cell by cell (DDA) through the preview schematic, mapping each cell back
   *  through the preview transform, and returns the layout piece that owns the first non-empty
   *  cell within 160 blocks, or -1. */
  private static int look(LayoutSession session, double ex, double ey, double ez, class_243 dir) {
    if (!(PreviewClient.schematic.cells() instanceof SectionCells cells)) {
      return -1;
    }
    PlacementTransform view = PreviewClient.transform;
    int x = (int) Math.floor(ex);
    int y = (int) Math.floor(ey);
    int z = (int) Math.floor(ez);
    int sx = dir.field_1352 > 0.0 ? 1 : -1;
    int sy = dir.field_1351 > 0.0 ? 1 : -1;
    int sz = dir.field_1350 > 0.0 ? 1 : -1;
    // Ray length per cell crossed along each axis; a zero component gets MAX_VALUE so that axis
    // never wins the min below.
    double dx = dir.field_1352 == 0.0 ? Double.MAX_VALUE : Math.abs(1.0 / dir.field_1352);
    double dy = dir.field_1351 == 0.0 ? Double.MAX_VALUE : Math.abs(1.0 / dir.field_1351);
    double dz = dir.field_1350 == 0.0 ? Double.MAX_VALUE : Math.abs(1.0 / dir.field_1350);
    // Distance to the first boundary on this axis, e.g. ex = 3.25, x-component 0.5: dx = 2, tx =
    // (4 - 3.25) * 2 = 1.5.
    double tx = dir.field_1352 == 0.0 ? Double.MAX_VALUE : (sx > 0 ? x + 1 - ex : ex - x) * dx;
    double ty = dir.field_1351 == 0.0 ? Double.MAX_VALUE : (sy > 0 ? y + 1 - ey : ey - y) * dy;
    double tz = dir.field_1350 == 0.0 ? Double.MAX_VALUE : (sz > 0 ? z + 1 - ez : ez - z) * dz;
    // 480 is three steps per block of the 160 reach, so the walk ends even if the reach check
    // never trips.
    for (int n = 0; n < 480; n++) {
      // The current cell is tested before stepping, so the starting cell counts too.
      GridPos local = LayoutSession.inverse(view, new GridPos(x, y, z));
      class_2680 state = cells.stateAt(new class_2338(local.x(), local.y(), local.z()));
      if (state != null && !SchematicData.empty(state)) {
        // A filled cell can belong to no piece (owner -1); the walk then goes on.
        int at = session.owner(local.x(), local.y(), local.z());
        if (at >= 0) {
          return at;
        }
      }
      double step = Math.min(tx, Math.min(ty, tz));
      if (step > 160.0) {
        break; // Past the pick reach.
      }
      // On ties x is stepped first, then y; the other axis follows on the next pass with the same
      // step.
      if (step == tx) {
        x += sx;
        tx += dx;
      } else if (step == ty) {
        y += sy;
        ty += dy;
      } else {
        z += sz;
        tz += dz;
      }
    }
    return -1;
  }

  /** The selected footprint in preview grid space, for the outline. */
  static class_238 box() {
    int i = selected();
    if (i < 0) {
      return null;
    }
    LayoutSession session = LayoutMapScreen.current();
    Placement p = session.document().placements().get(i);
    int[] f = session.footprint(p);
    // Max is inclusive, hence the -1; f[0] spans x and f[1] spans z. E.g. x = 10, f[0] = 3 gives
    // cells 10..12.
    GridBounds b = new GridBounds(new GridPos(p.x(), p.y(), p.z()),
        new GridPos(p.x() + f[0] - 1, p.y() + session.height(p) - 1, p.z() + f[1] - 1))
        .transformed(PreviewClient.transform);
    // The +1.0 makes the box cover the last cell: cells 10..12 give 10.0 to 13.0.
    return new class_238(b.min().x(), b.min().y(), b.min().z(),
        b.max().x() + 1.0, b.max().y() + 1.0, b.max().z() + 1.0);
  }

  /** The face of the selection box under the crosshair, or null. */
  static class_2350 face() {
    class_238 box = box();
    class_310 mc = class_310.method_1551();
    return box == null || mc.field_1724 == null ? null
        : BoundsPicking.face(box.method_1014(0.04), mc.field_1724.method_5836(1.0F),
            mc.field_1724.method_5828(1.0F), 2048.0);
  }

  /** One edit of the selected piece, from the arrow keys or by pushing a face of the selection
   *  box. Returns `true` whenever a piece is selected, whether or not the edit applied. Moves are
   *  converted through the layout-level inverse of the preview view. */
  static boolean step(PreviewClient.Tool tool, int direction, class_2350 face) {
    int i = selected();
    if (i < 0) {
      return false;
    }
    LayoutSession session = LayoutMapScreen.current();
    PlacementTransform view = PreviewClient.transform;
    boolean changed = switch (tool) {
      case HEIGHT -> session.move(i, 0, direction, 0);
      case ROTATE -> {
        // A canonical-frame mirror reverses the view's handedness: keep clockwise clockwise.
        int clockwise = view.canonical().mirrorX() ? -direction : direction;
        yield session.turn(i, clockwise);
      }
      case MOVE -> {
        // A vertical face gives no horizontal move; height is the HEIGHT tool's job.
        if (face == null || face.method_10166() == class_2350.class_2351.field_11052) {
          yield false;
        }
        int[] v = LayoutSession.layoutStep(view, face.method_10148() * direction,
            face.method_10165() * direction);
        // A null step from layoutStep means the face direction has no layout move.
        yield v != null && session.move(i, v[0], 0, v[1]);
      }
      case MIRROR -> face == null || face.method_10166() == class_2350.class_2351.field_11052 ? false
          : session.mirror(i, (face.method_10166() == class_2350.class_2351.field_11048)
              != (view.quarterTurns() % 2 != 0));
      default -> false;
    };
    if (changed) {
      // Re-captured so selected() still matches the edited placement.
      seen = session.document().placements().get(i);
      status = class_2561.method_43473();
      rebuild();
    }
    return true;
  }

  /** Advances a running build. */
  static void pump() {
    if (build != null) {
      build.pump();
    }
  }

  private static void rebuild() {
    // A running build is left alone; its completion callback starts another if the session is
    // still dirty.
    if (build == null || !build.running()) {
      start();
    }
  }

  private static void start() {
    LayoutSession session = LayoutMapScreen.current();
    class_310 mc = class_310.method_1551();
    if (session == null || !session.dirty()) {
      return;
    }
    // Opened once on demand; after a failure it stays null, so the next start retries.
    if (repository == null) {
      try {
        repository = new SchematicRepository(mc.field_1697.toPath());
      } catch (IOException ex) {
        NorlaVio.LOGGER.warn("Could not open the schematic library", ex);
        status = class_2561.method_43471("norlavio.layout.file.error");
        return;
      }
    }
    LayoutBuild started = new LayoutBuild(repository, session,
        () -> session == LayoutMapScreen.current() && LayoutMapScreen.previewShowsLayout(),
        finished -> mc.execute(() -> {
          // Only the build this tool still holds may clear it; a stale callback is ignored.
          if (finished != build) {
            return;
          }
          build = null;
          if (finished.stage() == LayoutBuild.Stage.DONE) {
            status = class_2561.method_43473();
            if (session == LayoutMapScreen.current() && session.dirty()) {
              start();
            }
          } else if (finished.stage() == LayoutBuild.Stage.FAILED) {
            status = finished.message();
          }
        }));
    // Assigned before start so the completion callback can match it against build.
    build = started;
    started.start();
  }
}
