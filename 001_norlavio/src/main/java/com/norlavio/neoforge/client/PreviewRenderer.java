/*
 * Builds and caches one mesh per 16-block section of the active schematic in anchor-relative
 * space, then draws those meshes each frame offset by the current anchor and camera. `prepare`
 * rebuilds the section list whenever the schematic, orientation, layer or creative-related options
 * change, and it assigns saved entities to sections by their rounded-down position. `render` culls
 * sections by distance and frustum and admits the nearest ones within a byte budget. It advances
 * section builds for about two milliseconds per frame, then submits outlines, block entities,
 * entities and section meshes far-to-near. All state is static and shared by `prepare`, `Build`,
 * `admit` and `evict`; `release` resets it, and the counters and problem map feed the status
 * getters.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.GridPos;
import com.norlavio.core.MeshAdmission;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.Nbt;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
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
import net.minecraft.class_310;
import net.minecraft.class_4588;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.joml.Vector3f;

/** Section model cache rendered relative to a live preview anchor. */
final class PreviewRenderer {
    /**
     * Byte budget of 128 MiB, handed to the admission selector and enforced by `evict` after each
     * finished build.
     */
    private static final long CACHE_BYTES = 128L * 1024 * 1024;
    private static final List<SectionMesh> SECTIONS = new ArrayList<>();
    private static PreviewDecorationModels decorations;
    private static PreviewFeatures features;
    /**
     * Schematic the current sections were built from; `prepare` compares it by identity, so any
     * different schematic object causes a full rebuild.
     */
    private static SchematicData cached;
    /**
     * The single in-progress section build, kept across frames until it completes or its target
     * drops out of the admitted set.
     */
    private static Build build;
    /**
     * Negative means every layer; otherwise the drawn slice is the one at the schematic's minimum
     * y plus this offset.
     */
    private static int layer;
    private static long cachedBytes;
    /**
     * Frame counter stamped into `lastSeen` of each visible section, so `evict` can find the least
     * recently seen one.
     */
    private static long frame;
    /**
     * Set whenever a block, block entity or entity could not be shown; `prepare` clears it only
     * when it rebuilds.
     */
    private static boolean limited;
    /**
     * Set when `render` catches an exception; `render` then returns early on every frame until
     * `release` clears it.
     */
    private static boolean failed;
    private static boolean budgetLimited;
    private static long vertices;
    /**
     * First recorded problem per position, in insertion order; both writers stop adding once it
     * holds 32 entries.
     */
    private static final Map<class_2338, String> PROBLEMS = new LinkedHashMap<>();

    static List<String> problems() {
        // Formats each entry as the position's string form, a colon and the message, in the order
        // the problems were first seen.
        return PROBLEMS.entrySet().stream().map(e -> e.getKey().method_23854() + ": " + e.getValue()).toList();
    }

    /**
     * A null error means the block entity has no supported decoration renderer. Otherwise the
     * exception class and message are stored. `putIfAbsent` keeps the first problem for a
     * position.
     */
    private static void problem(class_2338 pos, class_2680 state, RuntimeException error) {
        if (PROBLEMS.size() < 32) {
            PROBLEMS.putIfAbsent(pos, state + " / " + (error == null
                    ? "No supported decoration renderer"
                    : error.getClass().getSimpleName() + ": " + error.getMessage()));
        }
    }

    /**
     * Releases only when no schematic remains; a changed schematic is reconciled lazily by
     * `prepare` on the next render instead.
     */
    static void invalidate() {
        if (PreviewClient.schematic == null) release();
    }

    /**
     * Dropping everything makes the next render rebuild meshes and models against the reloaded
     * resources.
     */
    static void resourceReload() {
        release();
    }

    /**
     * Callers see a single flag covering both partial failures and a full stop.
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
     * Sections not yet built, or evicted, are not counted.
     */
    static int readySections() {
        return (int) SECTIONS.stream().filter(s -> s.ready).count();
    }

    static int sectionCount() {
        return SECTIONS.size();
    }

    static int entityModels() {
        return SECTIONS.stream().filter(s -> s.ready).mapToInt(s -> s.entityModels).sum();
    }

    /**
     * Markers are cleared when a section is closed, so evicted sections contribute none until they
     * are rebuilt.
     */
    static int invisibleMarkers() {
        return SECTIONS.stream().mapToInt(s -> s.markers.size()).sum();
    }

    /** -1 when the renderer stopped after a failure. */
    static int unsupportedBlocks() {
        return failed ? -1 : SECTIONS.stream().mapToInt(s -> s.unsupported.size()).sum();
    }

    static int liveBuffers() {
        return PreviewGpu.liveBuffers();
    }

    static long cachedBytes() {
        return cachedBytes;
    }

    static int drawnBlockEntities() {
        return features == null ? 0 : features.drawnBlockEntities();
    }

    static int drawnEntities() {
        return features == null ? 0 : features.drawnEntities();
    }

    static Map<String, Integer> opaqueFallbacks() {
        return features == null ? Map.of() : features.opaqueFallbacks();
    }

    /**
     * Closes every section mesh, the active build and the feature renderer, and drops each
     * per-schematic helper. Nulling `cached` alone guarantees that the next `prepare` fails its
     * identity check and rebuilds. `limited` is left as it is here and is reset by `prepare`.
     */
    private static void release() {
        for (SectionMesh section : SECTIONS) {
            section.close();
        }
        SECTIONS.clear();
        cachedBytes = 0;
        vertices = 0;
        cached = null;
        failed = false;
        budgetLimited = false;
        PROBLEMS.clear();
        if (build != null) {
            build.close();
            build = null;
        }
        if (features != null) {
            features.close();
            features = null;
        }
        decorations = null;
        models = null;
        entityLevel = null;
        blockEntities = null;
        view = null;
        tintView = null;
    }

    /**
     * The orientation keeps rotation and mirroring but uses a zero anchor, so moving the anchor
     * alone never forces a rebuild. Sections are positioned relative to the anchor and shifted at
     * draw time.
     */
    private static void prepare() {
        PlacementTransform current = PreviewClient.transform;
        PlacementTransform next = new PlacementTransform(new GridPos(0, 0, 0), current.quarterTurns(), current.mirrorX(), current.mirrorZ());
        // `contents` and `creative` rest on the same player check; with no player both are false,
        // so entities are prepared in paid mode.
        boolean contents = CreativeClient.copyContents
                && class_310.method_1551().field_1724 != null && class_310.method_1551().field_1724.method_68878();
        boolean creative = class_310.method_1551().field_1724 != null && class_310.method_1551().field_1724.method_68878();
        boolean omit = creative && CreativeClient.omitEntities;
        boolean mobs = creative && CreativeClient.includeMobs;
        // Fast path: when none of the inputs that shape the meshes has changed, the existing
        // caches are kept.
        if (cached == PreviewClient.schematic && next.equals(orientation) && layer == PreviewClient.layer
                && copyContents == contents && omitEntities == omit && includeMobs == mobs && paidEntities == !creative) {
            return;
        }
        // Any change discards all meshes, because cells are baked in already-oriented,
        // layer-filtered form and cannot be reused.
        release();
        cached = PreviewClient.schematic;
        orientation = next;
        layer = PreviewClient.layer;
        copyContents = contents;
        omitEntities = omit;
        includeMobs = mobs;
        paidEntities = !creative;
        limited = false;
        // Construction order matters: the tint view, entity level and block-entity store all wrap
        // `view`, and the view's entity lookup can only be wired once `blockEntities` exists.
        view = new SchematicBlockView(cached, next, layer, contents);
        tintView = new PreviewTintView(view);
        decorations = new PreviewDecorationModels();
        models = new BlockModels();
        features = new PreviewFeatures();
        entityLevel = new PreviewEntityLevel(view);
        blockEntities = new PreviewBlockEntities(view, cached, orientation, entityLevel, copyContents);
        view.entityLookup(blockEntities::get);
        // Creates one `SectionMesh` per stored section, which requires the schematic's cell store
        // to be a `SectionCells`.
        for (SectionCells.Section section : ((SectionCells) cached.cells()).sections()) {
            // Skips sections whose 16-high y range misses the selected layer. Example: with min y
            // 0 and layer 20, a section at origin y 16 (spanning 16..31) is kept and one at origin
            // y 0 is skipped.
            if (layer >= 0 && (cached.bounds().min().y() + layer < section.origin().method_10264()
                    || cached.bounds().min().y() + layer >= section.origin().method_10264() + 16)) continue;
            // Both opposite corners are transformed and the component-wise minimum is taken,
            // because rotation or mirroring can make either corner the lowest. For example,
            // mirroring one axis maps the corner at 15 below the corner at 0.
            class_2338 min = view.position(section.origin());
            class_2338 opposite = view.position(section.origin().method_10069(15, 15, 15));
            class_2338 origin = new class_2338(Math.min(min.method_10263(), opposite.method_10263()),
                    Math.min(min.method_10264(), opposite.method_10264()), Math.min(min.method_10260(), opposite.method_10260()));
            SECTIONS.add(new SectionMesh(section, origin));
        }
        // Entities are grouped by transformed position rounded down to a multiple of 16. `& ~15`
        // also works for negative values: -3 & ~15 is -16.
        if (!omitEntities && cached.entityCount() > 0) {
            Map<class_2338, SectionMesh> byOrigin = new HashMap<>();
            for (SectionMesh s : SECTIONS) byOrigin.put(s.origin, s);
            for (class_2487 wrapper : cached.entities()) {
                try {
                    class_243 local = SavedEntityData.position(Nbt.list(wrapper, "pos", 6));
                    class_2338 pos = class_2338.method_49638(SavedEntityData.point(local, next));
                    class_2338 origin = new class_2338(pos.method_10263() & ~15, pos.method_10264() & ~15, pos.method_10260() & ~15);
                    // An entity whose section has no block cells gets a new entity-only section,
                    // with a null `section`, at that origin.
                    SectionMesh target = byOrigin.computeIfAbsent(origin, key -> {
                        SectionMesh s = new SectionMesh(null, key);
                        SECTIONS.add(s);
                        return s;
                    });
                    target.entities.add(wrapper);
                } catch (RuntimeException ex) {
                    limited = true;
                }
            }
        }
    }

    /**
     * While history is showing, its lines replace the preview entirely. Otherwise the preview is
     * drawn only in the level it was created for.
     */
    static void render(WorldRenderFrame event) {
        if (HistoryClient.showing()) {
            PreviewGpu.lines(HistoryClient.render(event));
            return;
        }
        if (PreviewClient.schematic == null) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1687 != PreviewClient.level) return;
        try {
            prepare();
            if (failed) return;
            frame++;
            class_243 camera = event.cameraPosition();
            GridPos anchor = PreviewClient.transform.anchor();
            // View range in blocks is (setting + 1) * 16; for example, 12 gives 208, and sections
            // are compared against its square.
            double range = (mc.field_1690.method_38521() + 1) * 16.0;
            ArrayList<SectionMesh> visible = new ArrayList<>();
            for (SectionMesh s : SECTIONS) {
                // Section bounds are anchor-relative, so they are offset by the anchor before the
                // world-space distance and frustum tests.
                class_238 world = s.bounds.method_989(anchor.x(), anchor.y(), anchor.z());
                // Unbuilt sections holding entities are always kept, regardless of distance and frustum.
                if ((s.ready || s.entities.isEmpty()) && (distanceSquared(world, camera) > range * range
                        || !event.frustum().method_23093(world))) continue;
                s.lastSeen = frame;
                // Sort key taken from the section centre in world space to the camera.
                s.cameraDistance = s.bounds.method_1005().method_1031(anchor.x(), anchor.y(), anchor.z()).method_1025(camera);
                visible.add(s);
            }
            visible.sort(Comparator.comparingDouble(s -> s.cameraDistance));
            // `admit` receives the sections nearest first. A build whose target is no longer
            // admitted is abandoned and its partial work is discarded, so that section later
            // restarts from its first cell.
            Set<SectionMesh> admitted = admit(visible);
            if (build != null && !admitted.contains(build.target)) {
                build.close();
                build = null;
            }
            // Two milliseconds, in nanoseconds, shared by every build step this frame.
            long deadline = System.nanoTime() + 2_000_000;
            while (System.nanoTime() < deadline) {
                if (build == null) {
                    SectionMesh pending = null;
                    // Picks the nearest admitted section that still lacks a mesh.
                    for (SectionMesh candidate : visible) {
                        if (!candidate.ready && admitted.contains(candidate)) { pending = candidate; break; }
                    }
                    if (pending == null) break;
                    build = new Build(pending);
                }
                // False means the deadline hit mid-section; the build resumes from the same
                // indices next frame.
                if (!build.advance(deadline)) break;
                build.finish(local(camera, anchor, build.target));
                build.close();
                build = null;
                // Admission is recomputed because the finished section now reports a measured size
                // instead of -1. Eviction then brings the cache back under budget.
                admitted = admit(visible);
                evict(admitted);
            }
            ArrayList<PreviewGpu.Box> boxes = new ArrayList<>();
            // Outline boxes are camera-relative, so world boxes are shifted by the negated camera
            // position.
            class_238 box = PreviewClient.worldBounds().method_989(-camera.field_1352, -camera.field_1351, -camera.field_1350);
            boxes.add(PreviewGpu.Box.of(box, 0.72F, 0.9F, 0.5F, 1));
            class_238 piece = LayoutPieceTool.box();
            if (piece != null) {
                piece = piece.method_989(-camera.field_1352, -camera.field_1351, -camera.field_1350);
                boxes.add(PreviewGpu.Box.of(piece.method_1014(0.02), 0.3F, 0.9F, 1, 1));
            }
            class_2350 face = PreviewClient.selectedFace();
            // The selected face is highlighted only while editing with no screen open, on the
            // piece box when one exists and otherwise on the whole preview.
            if (face != null && ClientBridge.screen(mc) == null && PreviewClient.editing) {
                boxes.add(PreviewGpu.Box.of(faceBox(piece != null ? piece : box, face), 1, 0.85F, 0.3F, 1));
            }
            if (PreviewClient.editing) {
                // Anchor marker: a unit cube around the anchor block's centre plus three thin
                // 3-block axis lines in red, green and blue.
                double x = anchor.x() + 0.5 - camera.field_1352;
                double y = anchor.y() + 0.5 - camera.field_1351;
                double z = anchor.z() + 0.5 - camera.field_1350;
                boxes.add(PreviewGpu.Box.of(new class_238(x - .5, y - .5, z - .5, x + .5, y + .5, z + .5), 1, 1, 1, 1));
                boxes.add(PreviewGpu.Box.of(new class_238(x, y, z, x + 3, y + .025, z + .025), 1, .25F, .25F, 1));
                boxes.add(PreviewGpu.Box.of(new class_238(x, y, z, x + .025, y + 3, z + .025), .3F, 1, .3F, 1));
                boxes.add(PreviewGpu.Box.of(new class_238(x, y, z, x + .025, y + .025, z + 3), .3F, .55F, 1, 1));
                // The mirror plane is shown only for faces whose axis is not `field_11052`. It
                // passes through the piece centre, or through the anchor centre when there is no
                // piece. An `field_11048` face gives a plane of constant x; any other gives
                // constant z.
                if (PreviewClient.tool == PreviewClient.Tool.MIRROR && face != null
                        && face.method_10166() != class_2350.class_2351.field_11052) {
                    class_238 b = piece != null ? piece : box;
                    double px = piece != null ? (b.field_1323 + b.field_1320) / 2 : x;
                    double pz = piece != null ? (b.field_1321 + b.field_1324) / 2 : z;
                    class_238 plane = face.method_10166() == class_2350.class_2351.field_11048
                            ? new class_238(px, b.field_1322, b.field_1321, px, b.field_1325, b.field_1324)
                            : new class_238(b.field_1323, b.field_1322, pz, b.field_1320, b.field_1325, pz);
                    boxes.add(PreviewGpu.Box.of(plane, 1, 0.45F, 1, 0.9F));
                }
            }
            // One shared cap of 256 indicator boxes covers unsupported positions first and then
            // markers. Once it reaches zero, each remaining inner loop exits on its first check.
            int indicators = 256;
            for (SectionMesh s : visible) {
                for (class_2338 p : s.unsupported) {
                    if (indicators-- <= 0) break;
                    boxes.add(PreviewGpu.Box.of(new class_238(p).method_989(
                            anchor.x() - camera.field_1352, anchor.y() - camera.field_1351, anchor.z() - camera.field_1350),
                            1, 0.35F, 0.65F, 0.8F));
                }
            }
            for (SectionMesh s : visible) {
                for (class_2338 p : s.markers) {
                    if (indicators-- <= 0) break;
                    boxes.add(PreviewGpu.Box.of(new class_238(p).method_1011(.125).method_989(
                            anchor.x() - camera.field_1352, anchor.y() - camera.field_1351, anchor.z() - camera.field_1350),
                            0.3F, 0.85F, 1, 0.8F));
                }
            }
            // The verification target is already in world coordinates, so it needs only the camera
            // offset.
            class_2338 target = VerificationScreen.target();
            if (target != null) {
                boxes.add(PreviewGpu.Box.of(new class_238(target).method_1014(0.03)
                        .method_989(-camera.field_1352, -camera.field_1351, -camera.field_1350),
                        1, 0.85F, 0.1F, 1));
            }
            PreviewGpu.lines(boxes);
            // Block entity and entity submissions must fall between `begin` and `draw`.
            features.begin(PreviewClient.opacity);
            // Camera position in anchor space, passed to the decoration renderer.
            class_243 localCamera = camera.method_1023(anchor.x(), anchor.y(), anchor.z());
            // Submit far-to-near.
            for (int i = visible.size() - 1; i >= 0; i--) {
                SectionMesh s = visible.get(i);
                if (!s.ready) continue;
                for (class_2586 entity : s.blockEntities) {
                    class_2338 p = entity.method_11016();
                    decorations.submit(features, entity, anchor.x() + p.method_10263() - camera.field_1352,
                            anchor.y() + p.method_10264() - camera.field_1351, anchor.z() + p.method_10260() - camera.field_1350,
                            localCamera, event.camera(), event.partialTick());
                }
                for (class_1297 member : s.members) {
                    features.entity(member, anchor.x() + member.method_23317() - camera.field_1352,
                            anchor.y() + member.method_23318() - camera.field_1351,
                            anchor.z() + member.method_23321() - camera.field_1350, event.camera(), event.partialTick());
                }
            }
            features.draw();
            ArrayList<PreviewGpu.Draw> draws = new ArrayList<>();
            // At most this many sections are re-sorted per frame.
            int sortBudget = 2;
            for (int i = visible.size() - 1; i >= 0; i--) {
                SectionMesh s = visible.get(i);
                if (s.mesh == null) continue;
                Vector3f sectionCamera = local(camera, anchor, s);
                // Re-sorts a section only if the camera moved more than 2 blocks (squared distance
                // over 4) since its last sort, and only while the budget lasts. Because the loop
                // runs far-to-near, the farthest moved sections use the budget first.
                if (sortBudget > 0 && sectionCamera.distanceSquared(s.sortedFrom) > 4) {
                    PreviewGpu.resort(s.mesh, sectionCamera);
                    s.sortedFrom = sectionCamera;
                    sortBudget--;
                }
                // Shifts each anchor-relative mesh to its camera-relative position.
                draws.add(new PreviewGpu.Draw(s.mesh, new Vector3f(
                        (float) (anchor.x() + s.origin.method_10263() - camera.field_1352),
                        (float) (anchor.y() + s.origin.method_10264() - camera.field_1351),
                        (float) (anchor.z() + s.origin.method_10260() - camera.field_1350))));
            }
            PreviewGpu.draw(draws, PreviewClient.opacity);
        } catch (RuntimeException ex) {
            // Stop rendering the preview after the first failure.
            failed = true;
            // Every later frame is skipped until `release` clears `failed`.
            NorlaVio.LOGGER.error("Preview renderer stopped after a model failure", ex);
        }
    }

    /**
     * One 16-block section of the preview. `origin` is its minimum corner in anchor-relative
     * space. `bounds` starts as that 16-block cube and grows to cover prepared entities.
     */
    private static final class SectionMesh implements AutoCloseable {
        final SectionCells.Section section;
        final class_2338 origin;
        class_238 bounds;
        PreviewGpu.Mesh mesh;
        boolean ready;
        /**
         * False until a build finishes; `admit` passes -1 as the size of unmeasured sections.
         */
        boolean measured;
        double cameraDistance;
        long bytes;
        /**
         * Vertex count added to the global total by `finish` and subtracted again by `evict`.
         */
        long vertices;
        /**
         * Frame number when the section last passed culling; `evict` removes the smallest first
         * among equally admitted sections.
         */
        long lastSeen;
        int entityModels;
        final java.util.List<class_2338> unsupported = new java.util.ArrayList<>();
        final java.util.List<class_2338> markers = new java.util.ArrayList<>();
        final java.util.List<class_2487> entities = new java.util.ArrayList<>();
        final java.util.List<class_2586> blockEntities = new java.util.ArrayList<>();
        final java.util.List<class_1297> members = new java.util.ArrayList<>();
        /**
         * Section-local camera position at the last sort, compared with the current one to decide
         * on a re-sort.
         */
        Vector3f sortedFrom = new Vector3f();

        SectionMesh(SectionCells.Section section, class_2338 origin) {
            this.section = section;
            this.origin = origin;
            bounds = new class_238(class_243.method_24954(origin),
                    class_243.method_24954(origin.method_10069(16, 16, 16)));
        }

        @Override
        public void close() {
            if (mesh != null) mesh.close();
            mesh = null;
            unsupported.clear();
            markers.clear();
            blockEntities.clear();
            members.clear();
            entityModels = 0;
        }
    }

    /**
     * Incremental build of one section into a growable buffer that starts with 1 << 16 = 65536
     * bytes.
     */
    private static final class Build implements AutoCloseable {
        final SectionMesh target;
        final class_9799 backing = new class_9799(1 << 16);
        final class_287 buffer = PreviewGpu.blockBuilder(backing);
        /**
         * Cursors into the section's cells and saved entities; they persist between frames so
         * `advance` can resume.
         */
        int index;
        int entityIndex;

        Build(SectionMesh target) {
            this.target = target;
        }

        /**
         * Processes block cells first and entities second, checking the deadline before each item.
         * It returns true only when both lists are exhausted. Entity-only sections skip the cell
         * loop.
         */
        boolean advance(long deadline) {
            while (target.section != null && index < target.section.size() && System.nanoTime() < deadline) {
                SchematicData.Cell cell = target.section.cell(index++);
                // Skips cells that `method_26215` reports and cells outside the selected layer.
                if (cell.state().method_26215()
                        || (layer >= 0 && cell.position().method_10264() != cached.bounds().min().y() + layer)) continue;
                class_2338 pos = view.position(cell.position());
                class_2680 state = view.state(cell.state());
                if (!state.method_26227().method_15769()) {
                    // Fluid vertices are shifted from the fluid's section corner into this mesh's local space.
                    class_4588 consumer = new FluidVertices(buffer, (pos.method_10263() & ~15) - target.origin.method_10263(),
                            (pos.method_10264() & ~15) - target.origin.method_10264(),
                            (pos.method_10260() & ~15) - target.origin.method_10260());
                    class_310.method_1551().method_1541().method_3352(pos, tintView, consumer, state, state.method_26227());
                }
                if (state.method_31709()) {
                    // A block entity is looked up only if at least one neighbour fails
                    // `method_26216`; fully enclosed ones are never created.
                    boolean enclosed = true;
                    for (class_2350 side : class_2350.values()) {
                        if (!view.method_8320(pos.method_10093(side)).method_26216()) {
                            enclosed = false;
                            break;
                        }
                    }
                    if (!enclosed) {
                        try {
                            class_2586 entity = blockEntities.require(pos);
                            // An unsupported block entity is recorded as a problem with a null
                            // error. A supported one without a renderer is simply not drawn.
                            if (!decorations.supported(entity)) {
                                limited = true;
                                target.unsupported.add(pos);
                                problem(pos, state, null);
                            } else if (PreviewFeatures.hasRenderer(entity)) {
                                target.blockEntities.add(entity);
                            }
                        } catch (RuntimeException ex) {
                            limited = true;
                            target.unsupported.add(pos);
                            problem(pos, state, ex);
                        }
                    }
                }
                // States with a non-model render shape are never tessellated. The three listed
                // blocks become outlined markers, and the rest count as unsupported only when they
                // have neither a block entity nor a fluid.
                if (state.method_26217() != class_2464.field_11458) {
                    if (state.method_27852(class_2246.field_31037) || state.method_27852(class_2246.field_10499)
                            || state.method_27852(class_2246.field_10369)) {
                        // Invisible marker blocks are outlined instead of modelled.
                        target.markers.add(pos);
                    } else if (!state.method_31709() && state.method_26227().method_15769()) {
                        limited = true;
                        target.unsupported.add(pos);
                        problem(pos, state, new IllegalArgumentException("Render shape " + state.method_26217()));
                    }
                    continue;
                }
                // Bitmask with one bit per visible side, keyed by enum ordinal; for example,
                // visible sides with ordinals 0 and 2 give 0b101, which is 5.
                int faces = 0;
                for (class_2350 side : class_2350.values()) {
                    if (view.visible(pos, side)) faces |= 1 << side.ordinal();
                }
                try {
                    // Positions are passed relative to the section origin, so mesh vertices stay
                    // section-local and the draw offset places them.
                    models.tesselate(buffer, pos.method_10263() - target.origin.method_10263(),
                            pos.method_10264() - target.origin.method_10264(),
                            pos.method_10260() - target.origin.method_10260(), tintView, pos, state, faces);
                } catch (RuntimeException ex) {
                    limited = true;
                    target.unsupported.add(pos);
                    problem(pos, state, ex);
                }
            }
            // Entities wait until every block cell has been processed.
            if (target.section != null && index < target.section.size()) return false;
            while (entityIndex < target.entities.size() && System.nanoTime() < deadline) {
                class_2487 wrapper = target.entities.get(entityIndex++);
                try {
                    // Creative mode decides between paid and free preparation; each attempt gets
                    // two fresh random UUIDs.
                    class_1297 entity = paidEntities
                            ? SavedEntityData.preparePaid(entityLevel, wrapper, cached.dataVersion(), orientation, UUID.randomUUID(), UUID.randomUUID())
                            : SavedEntityData.prepare(entityLevel,
                            wrapper, cached.dataVersion(), orientation, UUID.randomUUID(), UUID.randomUUID(), copyContents, includeMobs);
                    if (entity != null) {
                        for (class_1297 member : EntityGraphs.members(entity)) {
                            class_238 bounds = member.method_5829();
                            // Bounds grow for every member, including those filtered out by layer,
                            // with a 0.5-block margin.
                            target.bounds = target.bounds.method_991(bounds.method_1014(0.5));
                            // Keeps a member whose vertical extent overlaps the one-block layer
                            // slab. Example: with min y 0 and layer 5, it is kept when max y > 5
                            // and min y < 6.
                            if (layer < 0 || (bounds.field_1325 > cached.bounds().min().y() + layer
                                    && bounds.field_1322 < cached.bounds().min().y() + layer + 1)) {
                                // Each kept member takes the next id from a shared counter that
                                // `release` does not reset.
                                member.method_5838(nextEntityId++);
                                member.method_5808(member.method_23317(), member.method_23318(), member.method_23321(),
                                        member.method_36454(), member.method_36455());
                                target.members.add(member);
                                target.entityModels++;
                            }
                        }
                    }
                } catch (RuntimeException ex) {
                    limited = true;
                    class_2338 at;
                    // Falls back to the section origin when the failing record's position is
                    // unreadable too.
                    try {
                        at = class_2338.method_49638(SavedEntityData.point(SavedEntityData.position(
                                Nbt.list(wrapper, "pos", 6)), orientation));
                    } catch (RuntimeException ignored) {
                        at = target.origin;
                    }
                    target.unsupported.add(at);
                    if (PROBLEMS.size() < 32) {
                        // The message carries the entity id (or "?"), the exception and its cause,
                        // and is cut to 300 characters plus "...".
                        String why = "entity " + wrapper.method_68568("nbt").method_68564("id", "?") + " / "
                                + ex.getClass().getSimpleName() + ": " + ex.getMessage()
                                + (ex.getCause() == null ? "" : " <- " + ex.getCause());
                        PROBLEMS.putIfAbsent(at, why.length() > 300 ? why.substring(0, 300) + "..." : why);
                    }
                }
            }
            return entityIndex == target.entities.size();
        }

        /**
         * Marks the section ready and measured and uploads the buffer if it produced any vertices.
         * It then estimates the bytes and adds them to the global totals. Example: a 100000-byte
         * mesh with 3 block entities and 2 members records 100000 + 5 * 16384 = 181920.
         */
        void finish(Vector3f camera) {
            target.ready = true;
            target.measured = true;
            target.bytes = 0;
            target.vertices = 0;
            target.sortedFrom = camera;
            // A null result means nothing was emitted; the section is still ready, but `mesh`
            // stays null and drawing skips it.
            class_9801 mesh = buffer.method_60794();
            if (mesh != null) {
                target.vertices = mesh.method_60822().comp_750();
                target.mesh = PreviewGpu.upload("Simple Schematics preview " + target.origin.method_23854(),
                        mesh, backing, camera);
            }
            if (target.mesh != null) target.bytes = target.mesh.bytes;
            else target.vertices = 0;
            // Estimated memory held by block entities and entity models.
            target.bytes += (target.blockEntities.size() + target.members.size()) * 16_384L;
            cachedBytes += target.bytes;
            vertices += target.vertices;
        }

        @Override
        public void close() { backing.close(); }
    }

    /**
     * Camera position in the section's local space (camera minus anchor minus origin), used as the
     * sort reference.
     */
    private static Vector3f local(class_243 camera, GridPos anchor, SectionMesh s) {
        return new Vector3f((float) (camera.field_1352 - anchor.x() - s.origin.method_10263()),
                (float) (camera.field_1351 - anchor.y() - s.origin.method_10264()),
                (float) (camera.field_1350 - anchor.z() - s.origin.method_10260()));
    }

    /**
     * Squared distance from a point to the nearest point of the box, using each axis's gap outside
     * the box. Example: box x 0..16 with the point at x 20 gives 4 on that axis; a point inside
     * gives 0.
     */
    private static double distanceSquared(class_238 box, class_243 p) {
        double x = Math.max(0, Math.max(box.field_1323 - p.field_1352, p.field_1352 - box.field_1320));
        double y = Math.max(0, Math.max(box.field_1322 - p.field_1351, p.field_1351 - box.field_1325));
        double z = Math.max(0, Math.max(box.field_1321 - p.field_1350, p.field_1350 - box.field_1324));
        return x * x + y * y + z * z;
    }

    /** Chooses which visible sections fit the cache budget. */
    private static Set<SectionMesh> admit(List<SectionMesh> visible) {
        Set<SectionMesh> selected = MeshAdmission.select(visible.stream().map(s -> new MeshAdmission.Candidate(
                s, s.measured ? s.bytes : -1)).toList(), CACHE_BYTES);
        // Set whenever the budget rejects any visible section.
        budgetLimited = selected.size() < visible.size();
        return selected;
    }

    /**
     * Evicts ready sections that hold bytes. Non-admitted ones go first (key 0 sorts before 1),
     * then the least recently seen. It stops under budget or when no candidate is left. The
     * evicted section keeps `measured`, so `admit` still knows its size.
     */
    private static void evict(Set<SectionMesh> admitted) {
        while (cachedBytes > CACHE_BYTES) {
            SectionMesh oldest = SECTIONS.stream().filter(s -> s.ready && s.bytes > 0)
                    .min(Comparator.comparingInt((SectionMesh s) -> admitted.contains(s) ? 1 : 0)
                            .thenComparingLong(s -> s.lastSeen)).orElse(null);
            if (oldest == null) break;
            cachedBytes -= oldest.bytes;
            vertices -= oldest.vertices;
            oldest.close();
            oldest.ready = false;
        }
    }

    /** Offsets every vertex by a fixed amount before passing it on. */
    private static final class FluidVertices extends ForwardingVertices {
        private final int dx;
        private final int dy;
        private final int dz;

        FluidVertices(class_4588 delegate, int dx, int dy, int dz) {
            super(delegate);
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            // Returns this wrapper so that chained vertex calls continue through it.
            delegate.method_22912(x + dx, y + dy, z + dz);
            return this;
        }
    }

    /**
     * Each case collapses one axis of `b` to a single bound, giving a zero-thickness slab on the
     * side facing `d`.
     */
    private static class_238 faceBox(class_238 b, class_2350 d) {
        return switch (d) {
            case field_11034 -> new class_238(b.field_1320, b.field_1322, b.field_1321, b.field_1320, b.field_1325, b.field_1324);
            case field_11039 -> new class_238(b.field_1323, b.field_1322, b.field_1321, b.field_1323, b.field_1325, b.field_1324);
            case field_11035 -> new class_238(b.field_1323, b.field_1322, b.field_1324, b.field_1320, b.field_1325, b.field_1324);
            case field_11043 -> new class_238(b.field_1323, b.field_1322, b.field_1321, b.field_1320, b.field_1325, b.field_1321);
            case field_11036 -> new class_238(b.field_1323, b.field_1325, b.field_1321, b.field_1320, b.field_1325, b.field_1324);
            case field_11033 -> new class_238(b.field_1323, b.field_1322, b.field_1321, b.field_1320, b.field_1322, b.field_1324);
        };
    }

    /**
     * Per-schematic helpers created by `prepare` and dropped by `release`.
     */
    private static BlockModels models;
    private static SchematicBlockView view;
    private static PreviewTintView tintView;
    private static PreviewEntityLevel entityLevel;
    private static PreviewBlockEntities blockEntities;
    /**
     * Placement used for building: the live rotation and mirroring with a zero anchor.
     */
    private static PlacementTransform orientation;
    private static boolean copyContents;
    private static boolean omitEntities;
    private static boolean includeMobs;
    private static boolean paidEntities;
    /**
     * Next id assigned to a kept preview entity; it only ever increments.
     */
    private static int nextEntityId = -1548615680;
}
