/*
 * Builds and draws a see-through preview of a schematic placement, split into 16-block sections
 * that each get their own uploaded mesh. Each frame, render calls prepare, which rebuilds all
 * section state only when the schematic, the turn and mirror settings, the layer or the creative
 * options change. It then culls sections by range and frustum and asks MeshAdmission which ones
 * fit a 128 MiB budget. Next it spends up to 2 ms advancing one resumable Build for the nearest
 * unbuilt admitted section, evicts meshes while over budget, and draws what is built from far to
 * near at the preview opacity. Meshes are built with the anchor at zero, so moving the anchor only
 * changes the draw translation; line overlays are drawn last.
 */
package com.norlavio.neoforge.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.norlavio.core.GridPos;
import com.norlavio.core.MeshAdmission;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.schematic.EntityGraphs;
import com.norlavio.neoforge.schematic.SavedEntityData;
import com.norlavio.neoforge.schematic.SchematicBlockView;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.neoforge.schematic.SectionCells;
import com.norlavio.platform.client.BlockModels;
import com.norlavio.platform.client.WorldRenderFrame;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1059;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2464;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_287;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_761;
import net.minecraft.class_8251;
import net.minecraft.class_897;

import org.joml.Matrix4f;

final class PreviewRenderer {
    /**
     * Copy of another class_1921 under a "schematic_" name with the same format values. Its first
     * callback runs the native type's method_23516, enables blending and sets the shader alpha to
     * PreviewClient.opacity. The second callback undoes those steps in reverse order, so extra
     * meshes show at the same opacity as the main mesh.
     */
    private static final class GhostType extends class_1921 {
        GhostType(class_1921 nativeType) {
            super("schematic_" + nativeType,
                    nativeType.method_23031(), nativeType.method_23033(), nativeType.method_22722(),
                    false, true,
                    () -> {
                        nativeType.method_23516();
                        RenderSystem.enableBlend();
                        RenderSystem.defaultBlendFunc();
                        RenderSystem.setShaderColor(1, 1, 1, PreviewClient.opacity);
                    },
                    () -> {
                        RenderSystem.setShaderColor(1, 1, 1, 1);
                        RenderSystem.disableBlend();
                        nativeType.method_23518();
                    });
        }
    }

    /**
     * Type whose format and mode are used for every section's main vertex buffer, for the re-sort
     * builder and for the main draw pass.
     */
    private static final class_1921 GHOST = class_1921.method_23689(class_1059.field_5275);
    /**
     * Byte budget for uploaded meshes: 128 << 20 = 134,217,728 bytes, used both for admission and
     * for eviction.
     */
    private static final long CACHE_BYTES = 128L << 20;
    /**
     * Together with orientation, layer, copyContents, omitEntities, includeMobs and paidEntities,
     * this forms the key prepare compares against; any change rebuilds everything.
     */
    private static SchematicData cached;
    private static PlacementTransform orientation;
    private static int layer;
    private static boolean copyContents;
    private static SchematicBlockView view;
    private static PreviewTintView tintView;
    private static PreviewDecorationModels decorations;
    /**
     * Cache of GhostType wrappers keyed by identity, so each extra type is wrapped only once until
     * release clears it.
     */
    private static final Map<class_1921, class_1921> ghostTypes = new IdentityHashMap<>();
    private static final List<SectionMesh> sections = new ArrayList<>();
    /**
     * The single section build in progress. It survives across frames when its 2 ms slice runs out
     * and is dropped if its target stops being admitted.
     */
    private static Build build;
    /**
     * Sum of the bytes of all currently uploaded section meshes. finish adds to it and evict
     * subtracts from it.
     */
    private static long cachedBytes;
    /**
     * Frame counter stamped into SectionMesh.lastSeen, so eviction can find the section seen least
     * recently.
     */
    private static long frame;
    /**
     * Set by any block, decoration or entity that could not be shown. prepare resets it, release
     * does not.
     */
    private static boolean limited;
    /**
     * Set when render catches an exception. Drawing then stops until release runs, because prepare
     * keeps returning early while its key is unchanged.
     */
    private static boolean failed;
    private static boolean budgetLimited;
    private static class_287 lineBacking;
    /**
     * Reused for every per-frame re-sort of a built section, so no new builder is allocated each
     * time.
     */
    private static final class_287 sortBuilder = new class_287(4096);
    private static class_4597.class_4598 lines;
    private static long vertices;
    /**
     * Kept in insertion order and capped at 32 entries by problem, so the first failures seen stay
     * listed.
     */
    private static final Map<class_2338, String> problems = new LinkedHashMap<>();
    private static PreviewEntityLevel entityLevel;
    private static PreviewBlockEntities blockEntities;
    private static boolean omitEntities;
    private static boolean includeMobs;
    private static boolean paidEntities;

    /**
     * Formats each recorded problem as "<position string>: <message>".
     */
    static List<String> problems() {
        return problems.entrySet().stream().map(entry -> entry.getKey().method_23854() + ": " + entry.getValue()).toList();
    }

    /**
     * Records only the first message for each position, and only while fewer than 32 are stored. A
     * null error means the decoration renderer declined the block entity.
     */
    private static void problem(class_2338 pos, class_2680 state, RuntimeException error) {
        if (problems.size() < 32) {
            problems.putIfAbsent(pos, state + " / " + (error == null
                    ? "No supported decoration renderer"
                    : error.getClass().getSimpleName() + ": " + error.getMessage()));
        }
    }

    /**
     * Drops cached meshes only once no schematic is selected. Other changes are picked up by
     * prepare's key comparison on the next frame.
     */
    static void invalidate() {
        if (PreviewClient.schematic == null) release();
    }

    static void resourceReload() {
        release();
    }

    /**
     * Also true after a render failure, so callers see a partial preview in both cases.
     */
    static boolean limited() {
        return limited || failed;
    }

    static boolean budgetLimited() {
        return budgetLimited;
    }

    static long vertexCount() {
        return vertices;
    }

    /**
     * Counts built sections. evict resets ready, so an evicted section drops out of this count
     * until it is rebuilt.
     */
    static int readySections() {
        return (int) sections.stream().filter(section -> section.ready).count();
    }

    static int sectionCount() {
        return sections.size();
    }

    static int entityModels() {
        return sections.stream().filter(section -> section.ready).mapToInt(section -> section.entityModels).sum();
    }

    static int invisibleMarkers() {
        return sections.stream().mapToInt(section -> section.markers.size()).sum();
    }

    /**
     * Returns -1 after a render failure, since the per-section lists no longer cover the whole
     * preview.
     */
    static int unsupportedBlocks() {
        return failed ? -1 : sections.stream().mapToInt(section -> section.unsupported.size()).sum();
    }

    /**
     * Frees every uploaded buffer and builder and clears the cache key by setting cached to null,
     * so the next prepare call always rebuilds.
     */
    private static void release() {
        for (SectionMesh section : sections) section.close();
        sections.clear();
        cachedBytes = 0;
        vertices = 0;
        cached = null;
        failed = false;
        budgetLimited = false;
        problems.clear();
        if (build != null) {
            build.close();
            build = null;
        }
        if (lineBacking != null) {
            LegacyBuffers.close(lineBacking);
            lineBacking = null;
            lines = null;
        }
        ghostTypes.clear();
        decorations = null;
        entityLevel = null;
        blockEntities = null;
        view = null;
        tintView = null;
    }

    /**
     * Rebuilds section state when any part of the key differs from the last call, and otherwise
     * returns at once. The transform keeps turns and mirroring but uses anchor (0,0,0), so section
     * meshes stay valid when the anchor moves.
     */
    private static void prepare() {
        PlacementTransform t = PreviewClient.transform;
        PlacementTransform next = new PlacementTransform(new GridPos(0, 0, 0), t.quarterTurns(), t.mirrorX(), t.mirrorZ());
        boolean contents = CreativeClient.copyContents && class_310.method_1551().field_1724 != null
                && class_310.method_1551().field_1724.method_7337();
        boolean creative = class_310.method_1551().field_1724 != null && class_310.method_1551().field_1724.method_7337();
        boolean omit = creative && CreativeClient.omitEntities;
        boolean mobs = creative && CreativeClient.includeMobs;
        // Comparing schematics by reference means only a new SchematicData object triggers a
        // rebuild, not edits inside the same object.
        if (cached == PreviewClient.schematic && next.equals(orientation) && layer == PreviewClient.layer
                && copyContents == contents && omitEntities == omit && includeMobs == mobs
                && paidEntities == !creative) return;
        release();
        cached = PreviewClient.schematic;
        orientation = next;
        layer = PreviewClient.layer;
        copyContents = contents;
        omitEntities = omit;
        includeMobs = mobs;
        paidEntities = !creative;
        limited = false;
        // The view, the tint view, the entity level and the block entities all share this one
        // view. Block-entity lookups go back through blockEntities.
        view = new SchematicBlockView(cached, next, layer, contents);
        tintView = new PreviewTintView(view);
        decorations = new PreviewDecorationModels();
        entityLevel = new PreviewEntityLevel(view);
        blockEntities = new PreviewBlockEntities(view, cached, orientation, entityLevel, copyContents);
        view.entityLookup(blockEntities::get);
        // With layer >= 0, only the section whose 16-block vertical span holds minY + layer is
        // kept. For example, with minY 10 and layer 5 the target y is 15, so a section at y 0
        // (covering 0..15) stays and one at y 16 is skipped.
        for (SectionCells.Section section : ((SectionCells) cached.cells()).sections()) {
            if (layer >= 0 && (cached.bounds().min().y() + layer < section.origin().method_10264()
                    || cached.bounds().min().y() + layer >= section.origin().method_10264() + 16)) continue;
            // Turning or mirroring can make the far corner the smaller one, so the placed origin
            // is the per-axis minimum of both transformed corners.
            class_2338 a = view.position(section.origin());
            class_2338 b = view.position(section.origin().method_10069(15, 15, 15));
            class_2338 origin = new class_2338(Math.min(a.method_10263(), b.method_10263()),
                    Math.min(a.method_10264(), b.method_10264()), Math.min(a.method_10260(), b.method_10260()));
            sections.add(new SectionMesh(section, origin));
        }
        if (!omitEntities && cached.entityCount() > 0) {
            HashMap<class_2338, SectionMesh> byOrigin = new HashMap<>();
            for (SectionMesh section : sections) byOrigin.put(section.origin, section);
            // Each saved entity is sorted into the section that holds its transformed position,
            // and a section with no cells (section null) is created when none exists.
            for (class_2487 wrapper : cached.entities()) {
                try {
                    class_243 local = SavedEntityData.position(wrapper.method_10554("pos", 6));
                    class_2338 pos = class_2338.method_49638(SavedEntityData.point(local, next));
                    // Clearing the low four bits rounds toward negative infinity. For example, 37
                    // becomes 32 and -1 becomes -16, so negative positions still land in the
                    // section below zero.
                    class_2338 origin = new class_2338(
                            pos.method_10263() & ~15,
                            pos.method_10264() & ~15,
                            pos.method_10260() & ~15);
                    SectionMesh target = byOrigin.computeIfAbsent(origin, value -> {
                        SectionMesh section = new SectionMesh(null, value);
                        sections.add(section);
                        return section;
                    });
                    target.entities.add(wrapper);
                } catch (RuntimeException ex) {
                    limited = true;
                }
            }
        }
    }

    /**
     * Draws the history view instead when that is showing. The preview is drawn only while a
     * schematic is selected and the current level is the one it was placed in.
     */
    static void render(WorldRenderFrame event) {
        if (HistoryClient.showing()) {
            HistoryClient.render(event);
            return;
        }
        if (PreviewClient.schematic == null) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1687 != PreviewClient.level) return;
        try {
        prepare();
        if (failed) return;
        // Counts only frames that actually reach the section loop, since that is where lastSeen is
        // stamped.
        frame++;
        if (lines == null) {
            lineBacking = new class_287(4096);
            lines = class_4597.method_22991(lineBacking);
        }
        class_243 camera = event.getCamera().method_19326();
        GridPos anchor = PreviewClient.transform.anchor();
        // Culling range in blocks. For example, a value of 12 gives (12 + 1) * 16 = 208 blocks,
        // compared as a square against distanceSquared.
        double range = (mc.field_1690.method_38521() + 1) * 16.0;
        ArrayList<SectionMesh> visible = new ArrayList<>();
        for (SectionMesh section : sections) {
            // Section bounds are relative to the anchor, so they are shifted by the anchor before
            // the range and frustum tests.
            class_238 world = section.bounds.method_989(anchor.x(), anchor.y(), anchor.z());
            // Unbuilt sections holding entities are always kept so their bounds get measured.
            if ((section.ready || section.entities.isEmpty())
                    && (distanceSquared(world, camera) > range * range || !event.getFrustum().method_23093(world))) {
                continue;
            }
            section.lastSeen = frame;
            // Measured from the centre of the section's bounds, and used only to order sections
            // nearest first.
            section.cameraDistance = section.bounds.method_1005().method_1031(
                    anchor.x(), anchor.y(), anchor.z()).method_1025(camera);
            visible.add(section);
        }
        visible.sort(Comparator.comparingDouble(section -> section.cameraDistance));
        // Admission runs over all visible sections, built or not, so the nearest ones get the byte
        // budget first.
        Set<SectionMesh> admitted = admit(visible);
        if (build != null && !admitted.contains(build.target)) {
            build.close();
            build = null;
        }
        // Each frame spends at most 2,000,000 ns building meshes. If advance runs out of time, the
        // build is kept and continued next frame.
        long deadline = System.nanoTime() + 2_000_000;
        while (System.nanoTime() < deadline) {
            if (build == null) {
                SectionMesh pending = null;
                // Picks the nearest unbuilt admitted section, because visible is already sorted by
                // distance.
                for (SectionMesh section : visible) {
                    if (!section.ready && admitted.contains(section)) { pending = section; break; }
                }
                if (pending == null) break;
                build = new Build(pending);
            }
            if (!build.advance(deadline)) break;
            // The camera is passed relative to the anchor because meshes are built with the anchor
            // at zero. finish then makes it relative to the section origin for the initial sort.
            build.finish(camera.method_1023(
                    anchor.x(), anchor.y(), anchor.z()));
            build.close();
            build = null;
            // A finished mesh changes byte accounting; re-evaluate admission and evict immediately.
            admitted = admit(visible);
            evict(admitted);
        }
        GHOST.method_23516();
        RenderSystem.setShaderColor(1, 1, 1, PreviewClient.opacity);
        try {
            int sortBudget = 2;
            // Walks from farthest to nearest so that the see-through meshes blend over what lies
            // behind them.
            for (int i = visible.size() - 1; i >= 0; i--) {
                SectionMesh section = visible.get(i);
                if (section.buffer == null) continue;
                class_243 localCamera = camera.method_1023(
                        anchor.x() + section.origin.method_10263(),
                        anchor.y() + section.origin.method_10264(),
                        anchor.z() + section.origin.method_10260());
                section.buffer.method_1353();
                // At most two sections per frame are re-sorted, and only when the camera has moved
                // past the 4.0 threshold since their last sort. The builder is restored from the
                // saved sort state and grown to the section's vertex size before the new sort is
                // uploaded.
                if (sortBudget > 0 && section.sort != null && localCamera.method_1025(section.sortedFrom) > 4.0) {
                    sortBuilder.method_1328(GHOST.method_23033(), GHOST.method_23031());
                    sortBuilder.method_1324(section.sort);
                    LegacyBuffers.ensure(sortBuilder, section.mainVertexBytes);
                    sortBuilder.method_49904(class_8251.method_49906((float) localCamera.field_1352,
                            (float) localCamera.field_1351, (float) localCamera.field_1350));
                    section.buffer.method_1352(sortBuilder.method_1326());
                    section.sortedFrom = localCamera;
                    sortBudget--;
                }
                // Moves the section's local coordinates into view space: anchor plus section
                // origin minus the camera position.
                Matrix4f matrix = new Matrix4f(event.getModelViewMatrix()).translate(
                        (float) (anchor.x() + section.origin.method_10263() - camera.field_1352),
                        (float) (anchor.y() + section.origin.method_10264() - camera.field_1351),
                        (float) (anchor.z() + section.origin.method_10260() - camera.field_1350));
                section.buffer.method_34427(matrix, event.getProjectionMatrix(), RenderSystem.getShader());
            }
        } finally {
            class_291.method_1354();
            RenderSystem.setShaderColor(1, 1, 1, 1);
            GHOST.method_23518();
        }
        for (int i = visible.size() - 1; i >= 0; i--) {
            SectionMesh section = visible.get(i);
            Matrix4f matrix = new Matrix4f(event.getModelViewMatrix()).translate(
                    (float) (anchor.x() + section.origin.method_10263() - camera.field_1352),
                    (float) (anchor.y() + section.origin.method_10264() - camera.field_1351),
                    (float) (anchor.z() + section.origin.method_10260() - camera.field_1350));
            // Extra meshes are drawn after all main meshes, and each one sets up and clears its
            // own GhostType state around its draw.
            for (ExtraMesh extra : section.extra) {
                class_1921 type = extra.type;
                type.method_23516();
                try {
                    extra.buffer.method_1353();
                    extra.buffer.method_34427(matrix, event.getProjectionMatrix(), RenderSystem.getShader());
                } finally {
                    class_291.method_1354();
                    type.method_23518();
                }
            }
        }
        class_4587 pose = event.getPoseStack();
        // The overall placement outline is in world coordinates, so only the camera is subtracted.
        class_238 box = PreviewClient.worldBounds().method_989(-camera.field_1352, -camera.field_1351, -camera.field_1350);
        class_761.method_22982(pose, lines.getBuffer(class_1921.method_23594()), box, 0.72F, 0.90F, 0.50F, 1.0F);
        class_238 piece = LayoutPieceTool.box();
        if (piece != null) {
            piece = piece.method_989(-camera.field_1352, -camera.field_1351, -camera.field_1350);
            class_761.method_22982(pose, lines.getBuffer(class_1921.method_23594()),
                    piece.method_1014(0.02), 0.30F, 0.90F, 1.0F, 1.0F);
        }
        class_2350 face = PreviewClient.selectedFace();
        // The face highlight needs edit mode and a null mc.field_1755. It outlines the face of the
        // piece when one is selected, otherwise the face of the whole placement.
        if (face != null && mc.field_1755 == null && PreviewClient.editing) {
            class_761.method_22982(pose, lines.getBuffer(class_1921.method_23594()),
                    faceBox(piece != null ? piece : box, face), 1.0F, 0.85F, 0.30F, 1.0F);
        }
        // Editing affordances, shown only in edit mode.
        if (PreviewClient.editing) {
            // Centre of the anchor block relative to the camera. The cube and the three 3-block
            // axis bars start from this point.
            double x = anchor.x() + 0.5 - camera.field_1352, y = anchor.y() + 0.5 - camera.field_1351,
                    z = anchor.z() + 0.5 - camera.field_1350;
            class_4588 sink = lines.getBuffer(class_1921.method_23594());
            class_761.method_22982(pose, sink,
                    new class_238(x - .5, y - .5, z - .5, x + .5, y + .5, z + .5), 1, 1, 1, 1);
            class_761.method_22982(pose, sink,
                    new class_238(x, y, z, x + 3, y + 0.025, z + 0.025), 1, 0.25F, 0.25F, 1); // +X axis
            class_761.method_22982(pose, sink,
                    new class_238(x, y, z, x + 0.025, y + 3, z + 0.025), 0.30F, 1, 0.30F, 1); // +Y axis
            class_761.method_22982(pose, sink,
                    new class_238(x, y, z, x + 0.025, y + 0.025, z + 3), 0.30F, 0.55F, 1, 1); // +Z axis
            // While mirroring, draw the mirror plane through the pivot.
            if (PreviewClient.tool == PreviewClient.Tool.MIRROR && face != null
                    && face.method_10166() != class_2350.class_2351.field_11052) {
                class_238 b = piece != null ? piece : box;
                // Pivot: the selected piece's footprint centre, or the anchor block otherwise.
                double px = piece != null ? (b.field_1323 + b.field_1320) / 2 : x;
                double pz = piece != null ? (b.field_1321 + b.field_1324) / 2 : z;
                class_238 plane = face.method_10166() == class_2350.class_2351.field_11048
                        ? new class_238(px, b.field_1322, b.field_1321, px, b.field_1325, b.field_1324)
                        : new class_238(b.field_1323, b.field_1322, pz, b.field_1320, b.field_1325, pz);
                class_761.method_22982(pose, sink, plane, 1, 0.45F, 1, 0.9f);
            }
        }
        // One budget of 256 boxes is shared by unsupported positions and markers. Once it runs
        // out, each remaining section's loop stops at its first entry.
        int indicators = 256;
        for (SectionMesh section : visible) {
            for (class_2338 pos : section.unsupported) {
                if (indicators-- <= 0) break;
                // Unsupported positions are in anchor-zero coordinates, so the anchor is added
                // back before the camera offset.
                class_761.method_22982(pose, lines.getBuffer(class_1921.method_23594()),
                        new class_238(pos).method_989(anchor.x() - camera.field_1352, anchor.y() - camera.field_1351,
                                anchor.z() - camera.field_1350),
                        1.0F, 0.35F, 0.65F, 0.8F);
            }
        }
        for (SectionMesh section : visible) {
            for (class_2338 pos : section.markers) {
                if (indicators-- <= 0) break;
                class_761.method_22982(pose, lines.getBuffer(class_1921.method_23594()),
                        new class_238(pos).method_1011(0.125D).method_989(
                                anchor.x() - camera.field_1352, anchor.y() - camera.field_1351,
                                anchor.z() - camera.field_1350),
                        0.30F, 0.85F, 1.0F, 0.8F);
            }
        }
        class_2338 target = VerificationScreen.target();
        if (target != null) {
            // The verification target is already a world position and is grown by 0.03 so it shows
            // around the block.
            class_761.method_22982(pose, lines.getBuffer(class_1921.method_23594()),
                    new class_238(target).method_1014(0.03).method_989(-camera.field_1352, -camera.field_1351,
                            -camera.field_1350),
                    1.0F, 0.85F, 0.10F, 1.0F);
        }
        // Called once, after every outline for this frame has been added to lines.
        lines.method_22993();
        } catch (RuntimeException ex) {
            // Any runtime failure stops the preview, not just one section, until release runs on a
            // reload or on a change to the cache key.
            failed = true;
            NorlaVio.LOGGER.error("Preview renderer stopped after a model failure", ex);
        }
    }

    /**
     * Squared distance from a point to the nearest point of a box; it is zero inside the box. For
     * example, with box x 0..16 and point x 20, dx = max(0, max(-20, 4)) = 4, which adds 16.
     */
    private static double distanceSquared(class_238 box, class_243 point) {
        double dx = Math.max(0, Math.max(box.field_1323 - point.field_1352, point.field_1352 - box.field_1320));
        double dy = Math.max(0, Math.max(box.field_1322 - point.field_1351, point.field_1351 - box.field_1325));
        double dz = Math.max(0, Math.max(box.field_1321 - point.field_1350, point.field_1350 - box.field_1324));
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Unmeasured sections are passed with size -1, so MeshAdmission can handle sections whose mesh
     * size is not known yet. Any visible section left out marks the budget as limiting.
     */
    private static Set<SectionMesh> admit(List<SectionMesh> visible) {
        Set<SectionMesh> selected = MeshAdmission.select(visible.stream().map(section ->
                new MeshAdmission.Candidate(section, section.measured ? section.bytes : -1)).toList(), CACHE_BYTES);
        budgetLimited = selected.size() < visible.size();
        return selected;
    }

    /**
     * While over budget, frees the section that has a mesh, preferring ones not admitted this
     * frame and then the one seen longest ago. ready goes false so it can be rebuilt later, while
     * measured and bytes stay set for admission. Stops when nothing with a mesh is left.
     */
    private static void evict(Set<SectionMesh> admitted) {
        while (cachedBytes > CACHE_BYTES) {
            SectionMesh oldest = sections.stream()
                    .filter(section -> section.buffer != null || !section.extra.isEmpty())
                    .min(Comparator.<SectionMesh>comparingInt(section -> admitted.contains(section) ? 1 : 0)
                            .thenComparingLong(section -> section.lastSeen))
                    .orElse(null);
            if (oldest == null) return;
            cachedBytes -= oldest.bytes;
            vertices -= oldest.vertices;
            oldest.close();
            oldest.ready = false;
        }
    }

    /**
     * Resumable mesh build for one section. index and entityIndex record how far it got, so
     * advance can stop at the deadline and continue next frame. Extra types are collected lazily
     * through special, one builder each.
     */
    private static final class Build implements AutoCloseable {
        final SectionMesh target;
        final class_287 buffer = new class_287(65536);
        final class_4587 pose = new class_4587();
        int index;
        int entityIndex;
        final Map<class_1921, ExtraBuild> extras = new LinkedHashMap<>();
        final class_4597 special = type -> extras.computeIfAbsent(type, ExtraBuild::new).buffer;

        Build(SectionMesh target) {
            this.target = target;
            // The main builder uses GHOST's format and mode, the same ones the re-sort in render
            // restores.
            buffer.method_1328(GHOST.method_23033(), GHOST.method_23031());
        }

        /**
         * Goes through the cells first and then the entities, checking the deadline before each
         * item. Returns true only once every cell and every entity has been handled. Positions are
         * written relative to target.origin.
         */
        boolean advance(long deadline) {
            class_310 mc = class_310.method_1551();
            while (target.section != null && index < target.section.size() && System.nanoTime() < deadline) {
                SchematicData.Cell cell = target.section.cell(index++);
                // Skips cells reporting method_26215. With a layer chosen, it also skips cells not
                // at exactly minY + layer.
                if (cell.state().method_26215() || layer >= 0 && cell.position().method_10264() != cached.bounds().min().y() + layer) continue;
                class_2338 pos = view.position(cell.position());
                class_2680 state = view.state(cell.state());
                int faces = 0;
                if (!state.method_26227().method_15769()) {
                    // FluidVertices adds the gap between the 16-aligned corner of pos and the
                    // section origin. For example, with pos x 37 and origin x 30, dx = 32 - 30 =
                    // 2.
                    FluidVertices consumer = new FluidVertices(buffer,
                            (pos.method_10263() & ~15) - target.origin.method_10263(),
                            (pos.method_10264() & ~15) - target.origin.method_10264(),
                            (pos.method_10260() & ~15) - target.origin.method_10260());
                    mc.method_1541().method_3352(pos, tintView, consumer, state, state.method_26227());
                }
                if (state.method_31709()) {
                    // A block entity is skipped when all six neighbours report method_26216 for
                    // their position, since it would be hidden.
                    boolean enclosed = true;
                    for (class_2350 side : class_2350.values()) {
                        if (!view.method_8320(pos.method_10093(side)).method_26216(view, pos.method_10093(side))) {
                            enclosed = false;
                            break;
                        }
                    }
                    if (!enclosed) {
                    pose.method_22903();
                    pose.method_46416(pos.method_10263() - target.origin.method_10263(),
                            pos.method_10264() - target.origin.method_10264(),
                            pos.method_10260() - target.origin.method_10260());
                    try {
                        class_2586 entity = blockEntities.require(pos);
                        // A false return means no decoration renderer handled this block entity.
                        // The position is then listed as unsupported.
                        if (!decorations.render(entity, pose, special)) {
                            limited = true;
                            target.unsupported.add(pos);
                            problem(pos, state, null);
                        }
                    } catch (RuntimeException ex) {
                        limited = true;
                        target.unsupported.add(pos);
                        problem(pos, state, ex);
                    } finally {
                        pose.method_22909();
                    }
                    }
                }
                // Shapes other than field_11458 have no block model. The loop continues after the
                // marker or unsupported check, so no model is drawn for them.
                if (state.method_26217() != class_2464.field_11458) {
                    // Light, barrier and structure void get markers; other non-model shapes
                    // without a block entity or fluid are reported as unsupported.
                    if (state.method_27852(class_2246.field_31037) || state.method_27852(class_2246.field_10499)
                            || state.method_27852(class_2246.field_10369)) target.markers.add(pos);
                    else if (!state.method_31709() && state.method_26227().method_15769()) {
                        limited = true;
                        target.unsupported.add(pos);
                        problem(pos, state, new IllegalArgumentException(
                                "Render shape " + state.method_26217()));
                    }
                    continue;
                }
                // Builds a bit mask with one bit per visible side, by ordinal. For example,
                // visible sides with ordinals 0 and 3 give 0b1001 = 9, and only those faces are
                // passed to BlockModels.render.
                for (class_2350 side : class_2350.values())
                if (view.visible(pos, side)) faces |= 1 << side.ordinal();
                pose.method_22903();
                pose.method_46416(pos.method_10263() - target.origin.method_10263(),
                        pos.method_10264() - target.origin.method_10264(),
                        pos.method_10260() - target.origin.method_10260());
                try {
                    BlockModels.render(state, pos, tintView, faces, pose, buffer);
                } catch (RuntimeException ex) {
                    limited = true;
                    target.unsupported.add(pos);
                    problem(pos, state, ex);
                } finally {
                    pose.method_22909();
                }
            }
            // Out of time with cells left: the entity phase must not start until every cell is
            // done.
            if (target.section != null && index < target.section.size()) return false;
            while (entityIndex < target.entities.size() && System.nanoTime() < deadline) {
                class_2487 wrapper = target.entities.get(entityIndex++);
                // The finally below pops this push even when a null entity takes the continue
                // path, so pushes and pops stay balanced.
                pose.method_22903();
                try {
                    // Outside creative the paid path is used; in creative, copyContents and
                    // includeMobs decide what is set up. Fresh random UUIDs are passed in each
                    // time an entity is prepared.
                    class_1297 entity = paidEntities
                            ? SavedEntityData.preparePaid(entityLevel, wrapper, cached.dataVersion(),
                            orientation, UUID.randomUUID(), UUID.randomUUID())
                            : SavedEntityData.prepare(entityLevel, wrapper, cached.dataVersion(), orientation,
                            UUID.randomUUID(), UUID.randomUUID(), copyContents, includeMobs);
                    if (entity == null) continue;
                    for (class_1297 member : EntityGraphs.members(entity)) {
                        class_238 bounds = member.method_5829();
                        // The bounds grow by each member's box inflated by 0.5, which is why
                        // unbuilt sections with entities skip culling until they are built.
                        target.bounds = target.bounds.method_991(bounds.method_1014(0.5));
                        // With a layer chosen, only members whose box overlaps the one-block slab
                        // from minY + layer to minY + layer + 1 are drawn. They still widen the
                        // bounds.
                        if (layer >= 0 && (bounds.field_1325 <= cached.bounds().min().y() + layer
                                || bounds.field_1322 >= cached.bounds().min().y() + layer + 1))
                            continue;
                        pose.method_22903();
                        try {
                            class_897<class_1297> renderer = mc.method_1561().method_3953(member);
                            // The renderer's own offset is added to the position relative to the
                            // section origin.
                            class_243 offset = renderer.method_23169(member, 0.0F);
                            pose.method_22904(member.method_23317() - target.origin.method_10263() + offset.field_1352,
                                    member.method_23318() - target.origin.method_10264() + offset.field_1351,
                                    member.method_23321() - target.origin.method_10260() + offset.field_1350);
                            renderer.method_3936(member, member.method_36454(), 0.0F, pose, special, 0xF000F0);
                            target.entityModels++;
                        } finally {
                            pose.method_22909();
                        }
                    }
                } catch (RuntimeException ex) {
                    // A failed entity is marked at its transformed position. If even that cannot
                    // be read, it is marked at the section origin.
                    limited = true;
                    try {
                        target.unsupported.add(class_2338.method_49638(SavedEntityData.point(
                                SavedEntityData.position(wrapper.method_10554("pos", 6)), orientation)));
                    } catch (RuntimeException ignored) {
                        target.unsupported.add(target.origin);
                    }
                } finally {
                    pose.method_22909();
                }
            }
            return entityIndex == target.entities.size();
        }

        /**
         * Marks the section built and measured, then resets its counters before upload adds them
         * up again. The main vertices are sorted for the camera position relative to the section,
         * and that sort state is kept so render can sort again later.
         */
        void finish(class_243 camera) {
            target.ready = true;
            target.measured = true;
            target.bytes = 0;
            target.vertices = 0;
            class_243 relative = camera.method_1023(target.origin.method_10263(),
                    target.origin.method_10264(), target.origin.method_10260());
            target.sortedFrom = relative;
            class_8251 sorting = class_8251.method_49906((float) relative.field_1352, (float) relative.field_1351,
                    (float) relative.field_1350);
            buffer.method_49904(sorting);
            target.sort = buffer.method_1334();
            // A null result means no vertices were written. The section then has no main buffer
            // and no sort state, and render skips its main draw.
            class_287.class_7433 mesh = buffer.method_43575();
            if (mesh != null) {
                target.mainVertexBytes = mesh.method_43583().method_31957();
                target.buffer = upload(mesh);
            } else {
                target.sort = null;
            }
            for (Map.Entry<class_1921, ExtraBuild> entry : extras.entrySet()) {
                class_287 builder = entry.getValue().buffer;
                // Only extra builders in mode field_27382 are sorted. Each extra mesh is paired
                // with the cached GhostType wrapping its type.
                if (entry.getKey().method_23033() == class_293.class_5596.field_27382) builder.method_49904(sorting);
                class_287.class_7433 extra = builder.method_43575();
                if (extra == null) continue;
                target.extra.add(new ExtraMesh(
                        ghostTypes.computeIfAbsent(entry.getKey(), GhostType::new), upload(extra)));
            }
            // Global totals are updated here only, and evict takes the same values back off.
            cachedBytes += target.bytes;
            vertices += target.vertices;
        }

        /**
         * Adds the mesh's vertex count and its vertex plus optional index bytes to the target,
         * then uploads it into a new class_291 and unbinds it.
         */
        class_291 upload(class_287.class_7433 mesh) {
            target.vertices += mesh.method_43583().comp_750();
            target.bytes += mesh.method_43581().remaining()
                    + (mesh.method_43582() == null ? 0 : mesh.method_43582().remaining());
            class_291 result = new class_291(class_291.class_8555.field_44793);
            result.method_1353();
            result.method_1352(mesh);
            class_291.method_1354();
            return result;
        }

        /**
         * Frees the main and extra builders. Buffers already uploaded belong to the SectionMesh.
         */
        @Override
        public void close() {
            LegacyBuffers.close(buffer);
            for (ExtraBuild extra : extras.values()) {
                LegacyBuffers.close(extra.buffer);
            }
        }
    }

    private static final class ExtraBuild {
        final class_287 buffer = new class_287(4096);

        ExtraBuild(class_1921 type) {
            buffer.method_1328(type.method_23033(), type.method_23031());
        }
    }

    /**
     * Per-section state that lasts across frames. section is null for sections that only hold
     * entities, and bounds start as the 16-block cube at origin and grow with entity boxes.
     */
    private static final class SectionMesh implements AutoCloseable {
        final SectionCells.Section section;
        final class_2338 origin;
        class_238 bounds;
        class_291 buffer;
        class_287.class_5594 sort;
        /**
         * Camera position, relative to the section origin, of the last sort. render compares
         * against it to decide whether to sort again.
         */
        class_243 sortedFrom = class_243.field_1353;
        boolean ready;
        boolean measured;
        double cameraDistance;
        long bytes;
        long vertices;
        long lastSeen;
        int entityModels;
        /**
         * Byte size of the main vertex data; render makes sure the re-sort builder has this much
         * room.
         */
        int mainVertexBytes;
        final List<ExtraMesh> extra = new ArrayList<>();
        final List<class_2338> unsupported = new ArrayList<>();
        final List<class_2338> markers = new ArrayList<>();
        final List<class_2487> entities = new ArrayList<>();

        SectionMesh(SectionCells.Section section, class_2338 origin) {
            this.section = section;
            this.origin = origin;
            this.bounds = new class_238(class_243.method_24954(origin), class_243.method_24954(origin.method_10069(16, 16, 16)));
        }

        /**
         * Frees the uploaded buffers and clears the lists filled during a build, so a rebuild
         * starts empty. bytes, vertices and measured are kept for admission.
         */
        @Override
        public void close() {
            if (buffer != null) buffer.close();
            buffer = null;
            sort = null;
            for (ExtraMesh mesh : extra) mesh.buffer.close();
            extra.clear();
            unsupported.clear();
            markers.clear();
            entityModels = 0;
        }
    }

    private record ExtraMesh(class_1921 type, class_291 buffer) {}

    /**
     * Forwards every call to delegate and shifts only vertex positions by (dx, dy, dz).
     * method_22921 first sends class_4608.field_21444 through method_22922.
     */
    private record FluidVertices(class_4588 delegate, int dx, int dy, int dz) implements class_4588 {
        @Override public class_4588 method_22912(double x, double y, double z) {
            delegate.method_22912(x + dx, y + dy, z + dz); return this; }
        @Override public class_4588 method_1336(int r, int g, int b, int a) {
            delegate.method_1336(r, g, b, a); return this; }
        @Override public class_4588 method_22913(float u, float v) {
            delegate.method_22913(u, v); return this; }
        @Override public class_4588 method_22917(int u, int v) {
            delegate.method_22917(u, v); return this; }
        @Override public class_4588 method_22921(int u, int v) {
            delegate.method_22922(class_4608.field_21444).method_22921(u, v); return this; }
        @Override public class_4588 method_22914(float x, float y, float z) {
            delegate.method_22914(x, y, z); return this; }
        @Override public void method_1344() {
            delegate.method_1344(); }
        @Override public void method_22901(int r, int g, int b, int a) {
            delegate.method_22901(r, g, b, a); }
        @Override public void method_35666() {
            delegate.method_35666(); }
    }

    /**
     * Returns the zero-thickness box lying on side d of b. For example, field_11033 keeps only the
     * bottom y and field_11036 keeps only the top y.
     */
    private static class_238 faceBox(class_238 b, class_2350 d) {
        return switch (d) {
            case field_11039 -> new class_238(b.field_1323, b.field_1322, b.field_1321, b.field_1323, b.field_1325, b.field_1324);
            case field_11034 -> new class_238(b.field_1320, b.field_1322, b.field_1321, b.field_1320, b.field_1325, b.field_1324);
            case field_11043 -> new class_238(b.field_1323, b.field_1322, b.field_1321, b.field_1320, b.field_1325, b.field_1321);
            case field_11035 -> new class_238(b.field_1323, b.field_1322, b.field_1324, b.field_1320, b.field_1325, b.field_1324);
            case field_11033 -> new class_238(b.field_1323, b.field_1322, b.field_1321, b.field_1320, b.field_1322, b.field_1324);
            case field_11036 -> new class_238(b.field_1323, b.field_1325, b.field_1321, b.field_1320, b.field_1325, b.field_1324);
        };
    }

}
