/*
 * Holds static client state for picking one placement in the layout preview and editing it in
 * place. pick casts the player's view ray through the preview cells, maps the first non-empty
 * voxel back to layout coordinates, and records the owning placement's index together with the
 * Placement seen there. selected re-checks that pair against the current document on every call,
 * so box, face and step act only while the placement at that index is unchanged. step applies one
 * tool edit through the session and, if it changed something, starts a LayoutBuild unless one is
 * already running. pump must be called to advance the build, and its completion handler, run
 * through mc.execute, clears it, sets the status and starts again if the session became dirty
 * meanwhile.
 */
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

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Client state for selecting and editing one placement from the layout preview: the hovered
 * placement, the rebuild worker and its status.
 */
final class LayoutPieceTool {
    /**
     * Index into the document's placements, or -1 when nothing is selected.
     */
    private static int index = -1;
    /**
     * The placement value at index when it was picked or last edited; selected compares against it
     * with equals.
     */
    private static Placement seen;
    /**
     * At most one rebuild is tracked; a completion whose build is no longer this field is ignored.
     */
    private static LayoutBuild build;
    /**
     * Message shown while no build is running, such as a failed build's message.
     */
    private static Component status = Component.empty();
    /**
     * Opened on the first rebuild and kept for later ones.
     */
    private static SchematicRepository repository;

    private LayoutPieceTool() {
    }

    /** Hovered placement that is still present, otherwise {@code -1}. */
    static int selected() {
        LayoutSession session = LayoutMapScreen.current();
        if (index < 0) {
            return -1;
        }
        // Drops the selection when the placement at the index has changed.
        if (session == null || !LayoutMapScreen.previewShowsLayout()
                || index >= session.document().placements().size()
                || !session.document().placements().get(index).equals(seen)) {
            clear();
            return -1;
        }
        return index;
    }

    static void clear() {
        index = -1;
        seen = null;
    }

    /** Clears the selection and cancels any running rebuild. */
    static void stop() {
        clear();
        if (build != null) {
            // After cancel and the reset below, a late completion of this build sees finished !=
            // build and does nothing.
            build.cancel();
        }
        build = null;
        status = Component.empty();
    }

    static Component status() {
        // While a build runs, the rebuilding message takes precedence over the stored status.
        return build != null && build.running() ? Component.translatable("norlavio.layout.rebuilding") : status;
    }

    /** Picks the piece whose non-empty voxel the view ray enters first. */
    static void pick() {
        LayoutSession session = LayoutMapScreen.current();
        Minecraft mc = Minecraft.getInstance();
        if (session == null || mc.player == null || !LayoutMapScreen.previewShowsLayout()) {
            clear();
            return;
        }
        int hit = look(session, mc.player.getEyePosition(1f).x,
                mc.player.getEyePosition(1f).y, mc.player.getEyePosition(1f).z, mc.player.getViewVector(1f));
        if (hit < 0) {
            clear();
            return;
        }
        index = hit;
        seen = session.document().placements().get(hit);
    }

    /** Walks the view ray through the preview grid, mapping each voxel back through the preview transform. */
    private static int look(LayoutSession session, double ex, double ey, double ez, Vec3 dir) {
        // Picking works only when the preview cells are SectionCells; any other storage yields no
        // hit.
        if (!(PreviewClient.schematic.cells() instanceof SectionCells cells)) {
            return -1;
        }
        PlacementTransform view = PreviewClient.transform;
        // Amanatides-Woo grid traversal.
        int x = (int) Math.floor(ex);
        int y = (int) Math.floor(ey);
        int z = (int) Math.floor(ez);
        // A zero component still gets step -1, but its crossing distance is Double.MAX_VALUE, so
        // that axis is never the smallest and never steps.
        int sx = dir.x > 0 ? 1 : -1;
        int sy = dir.y > 0 ? 1 : -1;
        int sz = dir.z > 0 ? 1 : -1;
        // dx is the ray distance needed to cross one whole cell on x, and tx the distance to the
        // first x boundary; for ex 2.3 and dir.x 0.5 that gives sx 1, dx 2 and tx (3 - 2.3) * 2 =
        // 1.4.
        double dx = dir.x == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.x);
        double dy = dir.y == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.y);
        double dz = dir.z == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.z);
        double tx = dir.x == 0 ? Double.MAX_VALUE : (sx > 0 ? x + 1 - ex : ex - x) * dx;
        double ty = dir.y == 0 ? Double.MAX_VALUE : (sy > 0 ? y + 1 - ey : ey - y) * dy;
        double tz = dir.z == 0 ? Double.MAX_VALUE : (sz > 0 ? z + 1 - ez : ez - z) * dz;
        // Each iteration crosses one cell boundary; the count cap is a second stop beside the
        // distance limit.
        for (int step = 0; step < 480; step++) {
            // The cells and owner lookup use layout coordinates, so each preview-space cell is
            // mapped back through the inverse of the preview transform.
            GridPos local = LayoutSession.inverse(view, new GridPos(x, y, z));
            BlockState state = cells.stateAt(new BlockPos(local.x(), local.y(), local.z()));
            if (state != null && !SchematicData.empty(state)) {
                // A solid voxel that no placement owns is passed over and the walk continues.
                int at = session.owner(local.x(), local.y(), local.z());
                if (at >= 0) {
                    return at;
                }
            }
            // Gives up past 160 blocks along the ray.
            double t = Math.min(tx, Math.min(ty, tz));
            if (t > 160.0) {
                break;
            }
            // On ties x is checked before y and y before z, so exactly one axis advances per step.
            if (t == tx) {
                x += sx;
                tx += dx;
            } else if (t == ty) {
                y += sy;
                ty += dy;
            } else {
                z += sz;
                tz += dz;
            }
        }
        return -1;
    }

    /** Preview-space bounds of the selected placement, or null when nothing is selected. */
    static AABB box() {
        int picked = selected();
        if (picked < 0) {
            return null;
        }
        LayoutSession session = LayoutMapScreen.current();
        Placement placement = session.document().placements().get(picked);
        // The footprint gives the placement's x and z extent and height its y extent; subtracting
        // 1 makes the inclusive max corner before transforming to preview space.
        int[] footprint = session.footprint(placement);
        GridBounds bounds = new GridBounds(new GridPos(placement.x(), placement.y(), placement.z()),
                new GridPos(placement.x() + footprint[0] - 1, placement.y() + session.height(placement) - 1,
                        placement.z() + footprint[1] - 1)).transformed(PreviewClient.transform);
        // The max corner gets 1 added so the box covers the full last block.
        return new AABB(bounds.min().x(), bounds.min().y(), bounds.min().z(), bounds.max().x() + 1.0,
                bounds.max().y() + 1.0, bounds.max().z() + 1.0);
    }

    /** Face of the selected box the player looks at, or null. */
    static Direction face() {
        AABB box = box();
        Minecraft mc = Minecraft.getInstance();
        // The slight inflation keeps a ray grazing the box surface from missing it.
        return box == null || mc.player == null ? null : BoundsPicking.face(box.inflate(0.04),
                mc.player.getEyePosition(1f), mc.player.getViewVector(1f), 2048.0);
    }

    /** Applies one edit to the selected placement; returns false when nothing is selected. */
    static boolean step(PreviewClient.Tool tool, int direction, Direction face) {
        int picked = selected();
        if (picked < 0) {
            return false;
        }
        LayoutSession session = LayoutMapScreen.current();
        PlacementTransform view = PreviewClient.transform;
        boolean changed = switch (tool) {
            case HEIGHT -> session.move(picked, 0, direction, 0);
            // When the view mirrors x, the turn direction is negated so the rotation seen on
            // screen matches the input.
            case ROTATE -> session.turn(picked,
                    view.canonical().mirrorX() ? -direction : direction);
            case MOVE -> {
                if (face == null || face.getAxis() == Direction.Axis.Y) {
                    yield false;
                }
                // layoutStep turns a preview-space horizontal step into a layout offset; null
                // means it could not, and the move is refused.
                int[] offset = LayoutSession.layoutStep(view,
                        face.getStepX() * direction, face.getStepZ() * direction);
                yield offset != null && session.move(picked, offset[0], 0, offset[1]);
            }
            case MIRROR -> face != null && face.getAxis() != Direction.Axis.Y && session.mirror(picked,
                    (face.getAxis() == Direction.Axis.X) != (view.quarterTurns() % 2 != 0));
            default -> false;
        };
        if (changed) {
            // Remember the updated placement so the selection stays on it.
            seen = session.document().placements().get(picked);
            status = Component.empty();
            rebuild();
        }
        // True is returned whenever a placement is selected, even if the edit changed nothing.
        return true;
    }

    /** Advances the running rebuild, if any. */
    static void pump() {
        if (build != null) {
            build.pump();
        }
    }

    private static void rebuild() {
        // A running build is left alone; its completion handler starts another if the session is
        // still dirty.
        if (build == null || !build.running()) {
            start();
        }
    }

    private static void start() {
        LayoutSession session = LayoutMapScreen.current();
        Minecraft mc = Minecraft.getInstance();
        // Starts nothing when there is no session or it has no unsaved layout changes.
        if (session == null || !session.dirty()) {
            return;
        }
        if (repository == null) {
            try {
                repository = new SchematicRepository(mc.gameDirectory.toPath());
            } catch (IOException ex) {
                NorlaVio.LOGGER.warn("Could not open the schematic library", ex);
                // Without a repository no build starts and the error status is shown instead.
                status = Component.translatable("norlavio.layout.file.error");
                return;
            }
        }
        LayoutBuild next = new LayoutBuild(repository, session,
                () -> session == LayoutMapScreen.current() && LayoutMapScreen.previewShowsLayout(),
                finished -> mc.execute(() -> {
                    // Completions of cancelled or superseded builds are ignored here, on the
                    // client thread.
                    if (finished != build) {
                        return;
                    }
                    build = null;
                    if (finished.stage() == LayoutBuild.Stage.DONE) {
                        status = Component.empty();
                        // The session changed again while this build was running.
                        if (session == LayoutMapScreen.current() && session.dirty()) {
                            start();
                        }
                    } else if (finished.stage() == LayoutBuild.Stage.FAILED) {
                        status = finished.message();
                    }
                }));
        // The field is assigned before start so the completion's identity check recognises this
        // build.
        build = next;
        next.start();
    }
}
