/*
 * Draws a client-side preview of the loaded schematic in the world, split into 16-block section
 * meshes that are built a little at a time and uploaded to GPU buffers. prepare() rebuilds all
 * static state whenever the schematic, orientation, layer or creative options change. render()
 * culls sections by distance and frustum, admits them against a byte budget, and gives the one
 * active Build about 2 ms per frame. It then evicts meshes over budget and draws the meshes, block
 * entities, entities and outline boxes. Every field is static and shared across frames, and
 * release() frees GPU and buffer memory before anything is rebuilt.
 */
package com.norlavio.neoforge.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Static-only holder; all methods run on the render thread and read the preview settings held in
 * PreviewClient and CreativeClient.
 */
final class PreviewRenderer {
    /**
     * Budget of 128 MiB (134,217,728 bytes), used both by admit() to choose sections and by
     * evict() to free them.
     */
    private static final long CACHE_BYTES = 128L * 1024 * 1024;
    /**
     * The schematic the current section list was built for; release() sets it to null so the next
     * prepare() always rebuilds.
     */
    private static SchematicData cached;
    /**
     * Settings the current state was built with; prepare() compares these with the live settings
     * to decide whether to rebuild.
     */
    private static PlacementTransform orientation;
    private static int layer;
    private static boolean copyContents;
    private static SchematicBlockView view;
    private static PreviewTintView tintView;
    private static PreviewDecorationModels decorations;
    private static BlockModels models;
    private static FluidRenderer fluids;
    private static PreviewFeatures features;
    /**
     * Block sections come first in SectionCells order, then entity-only sections appended as
     * entities need them.
     */
    private static final List<SectionMesh> sections = new ArrayList<>();
    /**
     * At most one section is being built at a time; it carries its cell and entity progress across
     * frames.
     */
    private static Build build;
    private static long cachedBytes;
    /**
     * Frame counter stored in SectionMesh.lastSeen so evict() can drop the least recently visible
     * mesh first.
     */
    private static long frame;
    /**
     * Set when any block or entity could not be drawn; release() leaves it alone, and only
     * prepare() clears it on a rebuild.
     */
    private static boolean limited;
    private static boolean failed;
    /**
     * True when admit() selected fewer sections than were visible this frame.
     */
    private static boolean budgetLimited;
    private static long vertices;
    /**
     * Insertion-ordered map of position to message; writers stop adding once it holds 32 entries.
     */
    private static final Map<BlockPos, String> problems = new LinkedHashMap<>();
    private static PreviewEntityLevel entityLevel;
    private static PreviewBlockEntities blockEntities;
    private static boolean omitEntities;
    private static boolean includeMobs;
    private static boolean paidEntities;

    /**
     * While a schematic is loaded, prepare() notices changes on its own, so this only frees state
     * once the schematic is gone.
     */
    static void invalidate() {
        if (PreviewClient.schematic == null) {
            release();
        }
    }

    static void resourceReload() {
        release();
    }

    /**
     * A failed renderer also counts as limited, so callers need to check only one flag.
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

    static int readySections() {
        return (int) sections.stream().filter(s -> s.ready).count();
    }

    static int sectionCount() {
        return sections.size();
    }

    /**
     * Only ready sections count, so models from a section that is still building or was evicted
     * are left out.
     */
    static int entityModels() {
        return sections.stream().filter(s -> s.ready).mapToInt(s -> s.entityModels).sum();
    }

    static int invisibleMarkers() {
        return sections.stream().mapToInt(s -> s.markers.size()).sum();
    }

    /**
     * -1 means the renderer stopped after an error, so the per-section counts are not meaningful.
     */
    static int unsupportedBlocks() {
        return failed
                ? -1
                : sections.stream().mapToInt(s -> s.unsupported.size()).sum();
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
     * Closes every GPU mesh, the in-progress build buffer and the feature renderer, then drops all
     * derived views. Setting cached to null forces the next prepare() to rebuild. The comparison
     * keys such as orientation and layer are left as they are.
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
        if (features != null) {
            features.close();
            features = null;
        }
        decorations = null;
        models = null;
        fluids = null;
        entityLevel = null;
        blockEntities = null;
        view = null;
        tintView = null;
    }

    /**
     * Builds the section list and the shared views for the current settings, or returns at once
     * when nothing changed.
     */
    private static void prepare() {
        PlacementTransform current = PreviewClient.transform;
        // The anchor is zeroed so meshes are built in schematic-local space; the anchor is added
        // only when drawing, so moving the preview needs no rebuild.
        PlacementTransform next = new PlacementTransform(new GridPos(0, 0, 0),
                current.quarterTurns(), current.mirrorX(), current.mirrorZ());
        // Container contents are only previewed for a creative player with the option on.
        boolean contents = CreativeClient.copyContents
                && Minecraft.getInstance().player != null
                && Minecraft.getInstance().player.isCreative();
        boolean creative = Minecraft.getInstance().player != null
                && Minecraft.getInstance().player.isCreative();
        boolean omit = creative && CreativeClient.omitEntities;
        boolean mobs = creative && CreativeClient.includeMobs;
        // All keys must match to keep the state. paidEntities is stored as !creative, so switching
        // game mode also forces a rebuild.
        if (cached == PreviewClient.schematic && next.equals(orientation)
                && layer == PreviewClient.layer && copyContents == contents
                && omitEntities == omit && includeMobs == mobs && paidEntities == !creative) return;
        release();
        cached = PreviewClient.schematic;
        orientation = next;
        layer = PreviewClient.layer;
        copyContents = contents;
        omitEntities = omit;
        includeMobs = mobs;
        paidEntities = !creative;
        limited = false;
        view = new SchematicBlockView(cached, next, layer, contents);
        tintView = new PreviewTintView(view);
        decorations = new PreviewDecorationModels();
        Minecraft mc = Minecraft.getInstance();
        models = new BlockModels();
        fluids = new FluidRenderer(mc.getModelManager().getFluidStateModelSet());
        features = new PreviewFeatures();
        entityLevel = new PreviewEntityLevel(view);
        blockEntities = new PreviewBlockEntities(view, cached, orientation, entityLevel, copyContents);
        // Lets the block view find block entities through the preview block-entity store.
        view.entityLookup(blockEntities::get);
        // With a layer set, only the section whose 16-block Y range holds that layer is kept. For
        // example, with min y 64 and layer 5 the layer is y 69, so origin 64 is kept (64 ≤ 69 <
        // 80) and origin 80 is skipped.
        for (SectionCells.Section section : ((SectionCells) cached.cells()).sections()) {
            if (layer >= 0 && (cached.bounds().min().y() + layer < section.origin().getY()
                    || cached.bounds().min().y() + layer >= section.origin().getY() + 16)) continue;
            // Rotation and mirroring can swap which corner is lowest, so both opposite corners are
            // transformed and the component-wise minimum becomes the mesh origin.
            BlockPos low = view.position(section.origin());
            BlockPos high = view.position(section.origin().offset(15, 15, 15));
            BlockPos origin = new BlockPos(Math.min(low.getX(), high.getX()),
                    Math.min(low.getY(), high.getY()), Math.min(low.getZ(), high.getZ()));
            sections.add(new SectionMesh(section, origin));
        }
        // entities outside every block section get a section mesh of their own
        if (!omitEntities && cached.entityCount() > 0) {
            // Maps origin to mesh so entities can join an existing section or share a new
            // entity-only one.
            var byOrigin = new HashMap<BlockPos, SectionMesh>();
            for (SectionMesh s : sections) byOrigin.put(s.origin, s);
            for (CompoundTag wrapper : cached.entities()) {
                try {
                    var local = SavedEntityData.position(Nbt.list(wrapper, "pos", Tag.TAG_DOUBLE));
                    BlockPos pos = BlockPos.containing(SavedEntityData.point(local, next));
                    // Clearing the low four bits floors each coordinate to a multiple of 16,
                    // including negatives: -1 becomes -16 and 17 becomes 16.
                    BlockPos origin = new BlockPos(pos.getX() & ~15, pos.getY() & ~15, pos.getZ() & ~15);
                    // When no mesh has that origin, a new one with a null section is added, so its
                    // build only prepares entities.
                    SectionMesh target = byOrigin.computeIfAbsent(origin, p -> {
                        SectionMesh mesh = new SectionMesh(null, p);
                        sections.add(mesh);
                        return mesh;
                    });
                    target.entities.add(wrapper);
                } catch (RuntimeException ignored) {
                    limited = true;
                }
            }
        }
    }

    /**
     * Draws one frame: the history view replaces the preview entirely; otherwise it prepares,
     * culls, builds within budget, then draws lines, features and meshes.
     */
    static void render(WorldRenderFrame event) {
        if (HistoryClient.showing()) {
            PreviewGpu.lines(HistoryClient.render(event));
            return;
        }
        if (PreviewClient.schematic == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Draws only in the level the preview was placed in.
        if (mc.level == null || mc.level != PreviewClient.level) return;
        try {
            prepare();
            // After a failure nothing is drawn until release() runs through a reload, a schematic
            // change or a settings change.
            if (failed) return;
            frame++;
            Vec3 camera = event.cameraPosition();
            GridPos anchor = PreviewClient.transform.anchor();
            // Range in blocks is one chunk beyond render distance; at 12 chunks it is (12 + 1) ×
            // 16 = 208.
            double range = (mc.options.getEffectiveRenderDistance() + 1) * 16.0;
            var visible = new ArrayList<SectionMesh>();
            for (SectionMesh s : sections) {
                AABB world = s.bounds.move(anchor.x(), anchor.y(), anchor.z());
                // Do not judge an entity cell before its local bounds exist.
                if ((!s.ready && !s.entities.isEmpty())
                        || distanceSquared(world, camera) <= range * range
                        && event.frustum().isVisible(world)) {
                    s.lastSeen = frame;
                    s.cameraDistance = s.bounds.getCenter()
                            .add(anchor.x(), anchor.y(), anchor.z())
                            .distanceToSqr(camera);
                    visible.add(s);
                }
            }
            // Nearest first, so the build loop picks the nearest pending section; the draw loops
            // walk the list backwards, far to near.
            visible.sort(Comparator.comparingDouble(s -> s.cameraDistance));
            Set<SectionMesh> admitted = admit(visible);
            // A build whose section lost admission is dropped, and its partial buffer is freed.
            if (build != null && !admitted.contains(build.target)) {
                build.close();
                build = null;
            }
            // About 2 ms of build time per frame, shared by every section finished in this loop.
            long deadline = System.nanoTime() + 2_000_000L;
            while (System.nanoTime() < deadline) {
                if (build == null) {
                    SectionMesh pending = null;
                    for (SectionMesh candidate : visible) {
                        if (!candidate.ready && admitted.contains(candidate)) {
                            pending = candidate;
                            break;
                        }
                    }
                    if (pending == null) break;
                    build = new Build(pending);
                }
                // False means the deadline hit mid-section; the same Build resumes next frame from
                // its saved indices.
                if (!build.advance(deadline)) break;
                // The mesh is first sorted for the camera position local to the section.
                build.finish(local(camera, anchor, build.target));
                build.close();
                build = null;
                // The finished section now has measured bytes, so admission is redone before
                // eviction uses it.
                admitted = admit(visible);
                evict(admitted);
            }
            var boxes = new ArrayList<PreviewGpu.Box>();
            // Boxes are given relative to the camera, so each world box is shifted by minus the
            // camera position.
            AABB box = PreviewClient.worldBounds().move(-camera.x, -camera.y, -camera.z);
            boxes.add(PreviewGpu.Box.of(box, 0.72f, 0.9f, 0.5f, 1f));
            AABB piece = LayoutPieceTool.box();
            if (piece != null) {
                piece = piece.move(-camera.x, -camera.y, -camera.z);
                boxes.add(PreviewGpu.Box.of(piece.inflate(0.02), 0.30f, 0.9f, 1f, 1f));
            }
            Direction face = PreviewClient.selectedFace();
            // The selected-face highlight shows only while editing with no screen open.
            if (face != null && ClientBridge.screen(mc) == null && PreviewClient.editing) {
                boxes.add(PreviewGpu.Box.of(faceBox(piece != null ? piece : box, face), 1f, 0.85f, 0.3f, 1f));
            }
            if (PreviewClient.editing) {
                // anchor cube and axis lines
                double x = anchor.x() + 0.5 - camera.x, y = anchor.y() + 0.5 - camera.y,
                        z = anchor.z() + 0.5 - camera.z;
                boxes.add(PreviewGpu.Box.of(new AABB(x - 0.5, y - 0.5, z - 0.5,
                        x + 0.5, y + 0.5, z + 0.5), 1f, 1f, 1f, 1f));
                boxes.add(PreviewGpu.Box.of(new AABB(x, y, z,
                        x + 3, y + 0.025, z + 0.025), 1f, 0.25f, 0.25f, 1f));
                boxes.add(PreviewGpu.Box.of(new AABB(x, y, z,
                        x + 0.025, y + 3, z + 0.025), 0.3f, 1f, 0.3f, 1f));
                boxes.add(PreviewGpu.Box.of(new AABB(x, y, z,
                        x + 0.025, y + 0.025, z + 3), 0.3f, 0.55f, 1f, 1f));
                // The mirror plane passes through the middle of the layout piece, or through the
                // anchor centre when there is no piece.
                if (PreviewClient.tool == PreviewClient.Tool.MIRROR && face != null && face.getAxis() != Direction.Axis.Y) {
                    // plane showing the axis a click mirrors across
                    AABB area = piece != null ? piece : box;
                    double px = piece != null ? (area.minX + area.maxX) / 2 : x;
                    double pz = piece != null ? (area.minZ + area.maxZ) / 2 : z;
                    AABB plane = face.getAxis() == Direction.Axis.X
                            ? new AABB(px, area.minY, area.minZ, px, area.maxY, area.maxZ)
                            : new AABB(area.minX, area.minY, pz, area.maxX, area.maxY, pz);
                    boxes.add(PreviewGpu.Box.of(plane, 1f, 0.45f, 1f, 0.9f));
                }
            }
            // One cap of 256 boxes is shared by unsupported and marker boxes; once it runs out,
            // each further inner loop breaks on its first step.
            int indicators = 256;
            for (SectionMesh s : visible) for (BlockPos p : s.unsupported) {
                if (indicators-- <= 0) break; boxes.add(PreviewGpu.Box.of(new AABB(p)
                    .move(anchor.x() - camera.x, anchor.y() - camera.y, anchor.z() - camera.z),
                    1f, 0.35f, 0.65f, 0.8f));
            }
            for (SectionMesh s : visible) for (BlockPos p : s.markers) {
                if (indicators-- <= 0) break; boxes.add(PreviewGpu.Box.of(new AABB(p)
                    .deflate(0.125).move(anchor.x() - camera.x, anchor.y() - camera.y,
                    anchor.z() - camera.z), 0.3f, 0.85f, 1f, 0.8f));
            }
            // highlight the block the verification screen points at
            BlockPos target = VerificationScreen.target();
            if (target != null) {
                boxes.add(PreviewGpu.Box.of(new AABB(target).inflate(0.03)
                    .move(-camera.x, -camera.y, -camera.z), 1f, 0.85f, 0.1f, 1f));
            }
            PreviewGpu.lines(boxes);
            // Block entities and entities are submitted far to near and drawn together by
            // features.draw().
            features.begin(PreviewClient.opacity);
            Vec3 localCamera = camera.subtract(anchor.x(), anchor.y(), anchor.z());
            for (int i = visible.size() - 1; i >= 0; i--) {
                SectionMesh s = visible.get(i);
                // Sections still building or evicted have no prepared entities to draw.
                if (!s.ready) continue;
                for (BlockEntity entity : s.blockEntities) {
                    BlockPos p = entity.getBlockPos();
                    decorations.submit(features, entity, anchor.x() + p.getX() - camera.x,
                            anchor.y() + p.getY() - camera.y, anchor.z() + p.getZ() - camera.z,
                            localCamera, event.camera(), event.partialTick());
                }
                for (Entity member : s.members) {
                    features.entity(member, anchor.x() + member.getX() - camera.x,
                            anchor.y() + member.getY() - camera.y, anchor.z() + member.getZ() - camera.z,
                            event.camera(), event.partialTick());
                }
            }
            features.draw();
            var draws = new ArrayList<PreviewGpu.Draw>();
            // resort at most two meshes per frame
            int sortBudget = 2;
            for (int i = visible.size() - 1; i >= 0; i--) {
                SectionMesh s = visible.get(i);
                if (s.mesh == null) continue;
                Vector3f sectionCamera = local(camera, anchor, s);
                // A mesh is re-sorted only when the camera has moved more than 2 blocks (squared
                // distance over 4) from where it was last sorted.
                if (sortBudget > 0 && sectionCamera.distanceSquared(s.sortedFrom) > 4) {
                    PreviewGpu.resort(s.mesh, sectionCamera);
                    s.sortedFrom = sectionCamera;
                    sortBudget--;
                }
                // Meshes hold section-local vertices, so each is placed by anchor plus origin
                // minus camera.
                draws.add(new PreviewGpu.Draw(s.mesh, new Vector3f(
                        (float) (anchor.x() + s.origin.getX() - camera.x),
                        (float) (anchor.y() + s.origin.getY() - camera.y),
                        (float) (anchor.z() + s.origin.getZ() - camera.z))));
            }
            PreviewGpu.draw(draws, PreviewClient.opacity);
        } catch (RuntimeException error) {
            failed = true;
            NorlaVio.LOGGER.error("Preview renderer stopped after a model failure", error);
        }
    }

    /**
     * Camera position in the section's local mesh space, the frame used for sorting.
     */
    private static Vector3f local(Vec3 camera, GridPos anchor, SectionMesh s) {
        return new Vector3f((float) (camera.x - anchor.x() - s.origin.getX()),
                (float) (camera.y - anchor.y() - s.origin.getY()), (float) (camera.z - anchor.z() - s.origin.getZ()));
    }

    /**
     * Squared distance from a point to the nearest part of a box, zero when inside. For a box with
     * x from 0 to 16 and a point at x 20, the x gap is 4, adding 16.
     */
    private static double distanceSquared(AABB box, Vec3 p) {
        double x = Math.max(0, Math.max(box.minX - p.x, p.x - box.maxX));
        double y = Math.max(0, Math.max(box.minY - p.y, p.y - box.maxY));
        double z = Math.max(0, Math.max(box.minZ - p.z, p.z - box.maxZ));
        return x * x + y * y + z * z;
    }

    /**
     * Sections never built pass -1 as their size, leaving MeshAdmission to decide how unknown
     * sizes count against the budget.
     */
    private static Set<SectionMesh> admit(List<SectionMesh> visible) {
        Set<SectionMesh> selected = MeshAdmission.select(
                visible.stream().map(s -> new MeshAdmission.Candidate(s,
                        s.measured ? s.bytes : -1)).toList(), CACHE_BYTES);
        budgetLimited = selected.size() < visible.size();
        return selected;
    }

    /**
     * While over budget, a ready mesh with bytes is freed, choosing one outside the admitted set
     * first (key 0 sorts before 1), then the oldest lastSeen. Clearing ready makes it rebuild when
     * needed again, while measured and bytes keep its last size for admission.
     */
    private static void evict(Set<SectionMesh> admitted) {
        while (cachedBytes > CACHE_BYTES) {
            SectionMesh oldest = sections.stream()
                    .filter(s -> s.ready && s.bytes > 0)
                    .min(Comparator.<SectionMesh>comparingInt(s -> admitted.contains(s) ? 1 : 0)
                            .thenComparingLong(s -> s.lastSeen))
                    .orElse(null);
            if (oldest == null) break;
            cachedBytes -= oldest.bytes;
            vertices -= oldest.vertices;
            oldest.close();
            oldest.ready = false;
        }
    }

    /**
     * Build state for one section: a growing vertex buffer plus resume indices into the section's
     * cells and entity tags.
     */
    private static final class Build implements AutoCloseable {
        final SectionMesh target;
        /**
         * Starts with 64 KiB of native memory; close() frees it whether the build finished or was
         * abandoned.
         */
        final ByteBufferBuilder backing = new ByteBufferBuilder(65536);
        final BufferBuilder buffer = PreviewGpu.blockBuilder(backing);
        int index;
        int entityIndex;

        Build(SectionMesh target) {
            this.target = target;
        }

        /**
         * Writes cells and then entities until the deadline, returning true only when both lists
         * are done.
         */
        boolean advance(long deadline) {
            while (target.section != null && index < target.section.size() && System.nanoTime() < deadline) {
                SchematicData.Cell cell = target.section.cell(index++);
                if (cell.state().isAir()) continue;
                // With a layer set, only cells on that exact Y are drawn, even within the kept
                // section.
                if (layer >= 0 && cell.position().getY() != cached.bounds().min().y() + layer) continue;
                BlockPos pos = view.position(cell.position());
                BlockState state = view.state(cell.state());
                int faces = 0;
                if (!state.getFluidState().isEmpty()) {
                    // Fluid vertices are shifted by the 16-aligned corner of the block minus the
                    // mesh origin, so they land in the same local frame as block models.
                    FluidVertices consumer = new FluidVertices(buffer,
                            (pos.getX() & ~15) - target.origin.getX(),
                            (pos.getY() & ~15) - target.origin.getY(),
                            (pos.getZ() & ~15) - target.origin.getZ());
                    fluids.tesselate(tintView, pos, ignored -> consumer, state, state.getFluidState());
                }
                if (state.hasBlockEntity()) {
                    // A block entity boxed in by six solid neighbours cannot be seen, so it is not
                    // prepared at all.
                    boolean enclosed = true;
                    for (Direction side : Direction.values()) {
                        if (!view.getBlockState(pos.relative(side)).isSolidRender()) {
                            enclosed = false;
                            break;
                        }
                    }
                    if (!enclosed) {
                        try {
                            BlockEntity entity = blockEntities.require(pos);
                            // Unsupported decorations are recorded as problems; supported ones
                            // without a renderer are skipped without a problem.
                            if (!decorations.supported(entity)) {
                                limited = true;
                                target.unsupported.add(pos);
                                problem(pos, state, null);
                            } else if (PreviewFeatures.hasRenderer(entity)) {
                                target.blockEntities.add(entity);
                            }
                        } catch (RuntimeException error) {
                            limited = true;
                            target.unsupported.add(pos);
                            problem(pos, state, error);
                        }
                    }
                }
                // Non-model shapes get no block model. Light, barrier and structure void get
                // markers; others count as unsupported unless a block entity or fluid already
                // draws them.
                if (state.getRenderShape() != RenderShape.MODEL) {
                    // Light, barrier and structure void get a marker box instead of a model.
                    if (state.is(Blocks.LIGHT) || state.is(Blocks.BARRIER)
                            || state.is(Blocks.STRUCTURE_VOID)) {
                        target.markers.add(pos);
                    } else if (!state.hasBlockEntity() && state.getFluidState().isEmpty()) {
                        limited = true;
                        target.unsupported.add(pos);
                        problem(pos, state, new IllegalArgumentException(
                                "Render shape " + state.getRenderShape()));
                    }
                    continue;
                }
                // One bit per visible face by Direction ordinal; if only UP is visible, faces is 1
                // << 1 = 2.
                for (Direction side : Direction.values()) {
                    if (view.visible(pos, side)) faces |= 1 << side.ordinal();
                }
                try {
                    models.tesselate(buffer, pos.getX() - target.origin.getX(),
                            pos.getY() - target.origin.getY(),
                            pos.getZ() - target.origin.getZ(), tintView, pos, state, faces);
                } catch (RuntimeException error) {
                    limited = true;
                    target.unsupported.add(pos);
                    problem(pos, state, error);
                }
            }

            // Entities wait until every cell of the section is written.
            if (target.section != null && index < target.section.size()) return false;
            while (entityIndex < target.entities.size() && System.nanoTime() < deadline) {
                CompoundTag wrapper = target.entities.get(entityIndex++);
                try {
                    // Non-creative players use the paid path; creative uses the copy-contents and
                    // mobs options. Each entity gets two fresh random UUIDs.
                    Entity entity = paidEntities
                            ? SavedEntityData.preparePaid(entityLevel, wrapper, cached.dataVersion(),
                                orientation, UUID.randomUUID(), UUID.randomUUID())
                            : SavedEntityData.prepare(entityLevel, wrapper, cached.dataVersion(),
                                orientation, UUID.randomUUID(), UUID.randomUUID(),
                                copyContents, includeMobs);
                    if (entity == null) continue;
                    for (Entity member : EntityGraphs.members(entity)) {
                        AABB bounds = member.getBoundingBox();
                        // Culling bounds grow by each member's box inflated by 0.5 before the
                        // layer filter, so they cover even members left undrawn.
                        target.bounds = target.bounds.minmax(bounds.inflate(0.5));
                        // With a layer selected, only entities overlapping that layer are drawn.
                        if (layer >= 0 && (bounds.maxY <= cached.bounds().min().y() + layer
                                || bounds.minY >= cached.bounds().min().y() + layer + 1)) continue;
                        // Ids come from a static counter that is never reset.
                        member.setId(nextEntityId++);
                        member.snapTo(member.getX(), member.getY(), member.getZ(),
                                member.getYRot(), member.getXRot());
                        target.members.add(member);
                        target.entityModels++;
                    }
                } catch (RuntimeException error) {
                    limited = true;
                    BlockPos at;
                    // When the position cannot be read, the problem is reported at the section
                    // origin.
                    try {
                        at = BlockPos.containing(SavedEntityData.point(
                                SavedEntityData.position(Nbt.list(wrapper, "pos", Tag.TAG_DOUBLE)), orientation));
                    } catch (RuntimeException ignored) {
                        at = target.origin;
                    }
                    target.unsupported.add(at);
                    // Same 32-entry cap as problem(); messages longer than 300 characters are cut
                    // and end in "...".
                    if (problems.size() < 32) {
                        String why = "entity " + wrapper.getCompoundOrEmpty("nbt")
                                .getStringOr("id", "?") + " / " + error.getClass().getSimpleName()
                                + ": " + error.getMessage()
                                + (error.getCause() == null ? "" : " <- " + error.getCause());
                        problems.putIfAbsent(at, why.length() > 300 ? why.substring(0, 300) + "..." : why);
                    }
                }
            }
            return entityIndex == target.entities.size();
        }

        /**
         * Marks the section ready and measured, uploads the buffer and adds its size to the
         * totals. With 3 block entities and 2 members, 5 × RETAINED_BYTES is added on top of the
         * GPU bytes.
         */
        void finish(Vector3f camera) {
            target.ready = true;
            target.measured = true;
            target.bytes = 0;
            target.vertices = 0;
            target.sortedFrom = camera;
            MeshData mesh = buffer.build();
            // An empty buffer yields no MeshData, so the section keeps no mesh and counts zero
            // vertices.
            if (mesh != null) {
                target.vertices = mesh.drawState().vertexCount();
                target.mesh = PreviewGpu.upload(
                        "Simple Schematics preview " + target.origin.toShortString(),
                        mesh, backing, camera);
            }
            // The upload may still produce no mesh, in which case vertices return to zero.
            if (target.mesh != null) {
                target.bytes = target.mesh.bytes;
            } else {
                target.vertices = 0;
            }
            target.bytes += (target.blockEntities.size()
                    + target.members.size()) * PreviewFeatures.RETAINED_BYTES;
            cachedBytes += target.bytes;
            vertices += target.vertices;
        }

        @Override
        public void close() {
            backing.close();
        }
    }

    /**
     * One 16-block cell of the preview; section is null when the cell holds only entities.
     */
    private static final class SectionMesh implements AutoCloseable {
        final SectionCells.Section section;
        final BlockPos origin;
        /**
         * Starts as the 16-block cube at origin and only grows as entity members are added.
         */
        AABB bounds;
        PreviewGpu.Mesh mesh;
        /**
         * Camera position the mesh was last sorted for, in section-local space.
         */
        Vector3f sortedFrom = new Vector3f();
        boolean ready;
        /**
         * True once a build has finished, so bytes holds a real size even after eviction.
         */
        boolean measured;
        double cameraDistance;
        long bytes;
        long vertices;
        long lastSeen;
        int entityModels;
        final List<BlockPos> unsupported = new ArrayList<>();
        final List<BlockPos> markers = new ArrayList<>();
        // live entities owned by this 16^3 cell
        final List<CompoundTag> entities = new ArrayList<>();
        // prepared during the build, drawn once the cell is ready
        final List<BlockEntity> blockEntities = new ArrayList<>();
        final List<Entity> members = new ArrayList<>();

        SectionMesh(SectionCells.Section section, BlockPos origin) {
            this.section = section;
            this.origin = origin;
            bounds = new AABB(Vec3.atLowerCornerOf(origin), Vec3.atLowerCornerOf(origin.offset(16, 16, 16)));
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
     * Only vertex positions are shifted here, by a fixed integer offset.
     */
    private static final class FluidVertices extends ForwardingVertices {
        private final int dx, dy, dz;

        FluidVertices(VertexConsumer delegate, int dx, int dy, int dz) {
            super(delegate);
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            delegate.addVertex(x + dx, y + dy, z + dz);
            return this;
        }
    }

    /**
     * Ids for preview entities start at a fixed negative value and only increase.
     */
    private static int nextEntityId = -0x5C4E0000;

    /**
     * Returns a zero-thickness box on the given face of box, used as a flat highlight.
     */
    private static AABB faceBox(AABB box, Direction face) {
        return switch (face) {
            case WEST -> new AABB(box.minX, box.minY, box.minZ, box.minX, box.maxY, box.maxZ);
            case EAST -> new AABB(box.maxX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
            case NORTH -> new AABB(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.minZ);
            case SOUTH -> new AABB(box.minX, box.minY, box.maxZ, box.maxX, box.maxY, box.maxZ);
            case DOWN -> new AABB(box.minX, box.minY, box.minZ, box.maxX, box.minY, box.maxZ);
            case UP -> new AABB(box.minX, box.maxY, box.minZ, box.maxX, box.maxY, box.maxZ);
        };
    }

    /**
     * Formats each entry as the position's short string, a colon and the message, in the order
     * first reported.
     */
    static List<String> problems() {
        return problems.entrySet().stream()
                .map(entry -> entry.getKey().toShortString() + ": " + entry.getValue())
                .toList();
    }

    /**
     * Only the first message per position is kept, and nothing is added once 32 entries exist. A
     * null error means the block entity has no supported decoration renderer.
     */
    private static void problem(BlockPos pos, BlockState state, RuntimeException error) {
        if (problems.size() < 32) {
            problems.putIfAbsent(pos, state + " / " + (error == null
                    ? "No supported decoration renderer"
                    : error.getClass().getSimpleName() + ": " + error.getMessage()));
        }
    }

}
