/*
 * Builds a schematic preview model in time-boxed slices and then draws it. Builder walks the
 * schematic's cells until each deadline, sending block geometry to a solid or translucent vertex
 * buffer, sending fluid geometry to the translucent one, and keeping block entities that are not
 * boxed in by solid neighbours. Once every cell is meshed, each further advance call uploads one
 * mesh, and take hands the meshes and kept block entities to a LibraryModel. That model draws the
 * solid mesh, then the block entities, then the translucent mesh, resorting the translucent mesh
 * when the view angle has turned far enough. Both classes own GPU meshes and must be closed.
 */
package com.norlavio.neoforge.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.norlavio.core.GridBounds;
import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.schematic.SchematicBlockView;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.platform.client.BlockModels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fStack;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

final class LibraryModel implements AutoCloseable {
    /**
     * Per-vertex cost used only for byte estimates: the block vertex size with six added for every
     * counted vertex.
     */
    private static final int VERTEX_COST = DefaultVertexFormat.BLOCK.getVertexSize() + 6;

    final int width;
    final int height;
    final int length;
    /**
     * Estimated footprint fixed by take: uploaded mesh bytes plus the bytes retained for block
     * entities.
     */
    final long bytes;
    private PreviewGpu.Mesh solid;
    private PreviewGpu.Mesh translucent;
    /**
     * Angle at which the translucent mesh was last sorted; it starts at the angle captured when
     * meshing finished.
     */
    private float sortedAngle;
    private final List<BlockEntity> blockEntities;
    private final int minX;
    private final int minY;
    private final int minZ;
    /**
     * Model-relative block entity positions from the latest draw; rebuilt on every draw and
     * cleared on close.
     */
    final List<Vec3> placed = new ArrayList<>();
    /**
     * Zero offset for both meshes, whose vertices are already in model coordinates.
     */
    private static final Vector3f ORIGIN = new Vector3f();

    private LibraryModel(
            int width,
            int height,
            int length,
            long bytes,
            PreviewGpu.Mesh solid,
            PreviewGpu.Mesh translucent,
            float sortedAngle,
            List<BlockEntity> blockEntities,
            int minX,
            int minY,
            int minZ
    ) {
        this.width = width;
        this.height = height;
        this.length = length;
        this.bytes = bytes;
        this.solid = solid;
        this.translucent = translucent;
        this.sortedAngle = sortedAngle;
        this.blockEntities = blockEntities;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
    }

    /**
     * Returns true only when the translucent mesh was resorted in this call; it returns false
     * whenever there is no translucent mesh, even after drawing the other parts.
     */
    boolean draw(Matrix4fc view, float angle, Vector3f sortOrigin, float resortDegrees,
                 PreviewFeatures blockEntityFeatures, float partialTick) {
        if (solid != null) {
            PreviewGpu.draw(List.of(new PreviewGpu.Draw(solid, ORIGIN)), 1F, view);
        }
        if (!blockEntities.isEmpty()) {
            // Block entity features are drawn under the same view matrix as the meshes; the pushed
            // matrix is popped in the finally block even if drawing throws.
            Matrix4fStack stack = RenderSystem.getModelViewStack();
            stack.pushMatrix();
            stack.mul(view);
            try {
                blockEntityFeatures.begin(1F);
                CameraRenderState camera = ClientBridge.gameRenderState(Minecraft.getInstance().gameRenderer)
                        .levelRenderState.cameraRenderState;
                // sortOrigin is in model coordinates, so adding the minimum corner gives schematic
                // coordinates; for example (2, 1, 3) with a minimum of (100, 64, -20) becomes
                // (102, 65, -17).
                Vec3 cameraPosition = new Vec3(
                        sortOrigin.x + (double) minX,
                        sortOrigin.y + (double) minY,
                        sortOrigin.z + (double) minZ);
                placed.clear();
                for (BlockEntity blockEntity : blockEntities) {
                    BlockPos pos = blockEntity.getBlockPos();
                    // A block entity at (105, 66, -18) with that minimum is drawn at (5, 2, 2).
                    Vec3 feature = new Vec3(pos.getX() - minX, pos.getY() - minY, pos.getZ() - minZ);
                    placed.add(feature);
                    try {
                        blockEntityFeatures.blockEntity(blockEntity, feature.x, feature.y, feature.z,
                                cameraPosition, camera, partialTick);
                    } catch (RuntimeException ignored) {
                        // A failing block entity renderer must not hide the rest of the model.
                    }
                }
                blockEntityFeatures.draw();
            } finally {
                stack.popMatrix();
            }
        }
        if (translucent == null) {
            return false;
        }

        boolean resorted = false;
        // IEEEremainder wraps the angle change into the range -180 to 180, so turning from 350 to
        // 5 degrees counts as 15, not -345; with resortDegrees at 10 that triggers a resort.
        if (Math.abs(Math.IEEEremainder(angle - sortedAngle, 360D)) >= resortDegrees) {
            PreviewGpu.resort(translucent, sortOrigin);
            sortedAngle = angle;
            resorted = true;
        }
        PreviewGpu.draw(List.of(new PreviewGpu.Draw(translucent, ORIGIN)), 1F, view);
        return resorted;
    }

    @Override
    public void close() {
        if (solid != null) {
            solid.close();
        }
        if (translucent != null) {
            translucent.close();
        }
        solid = null;
        translucent = null;
        blockEntities.clear();
        placed.clear();
    }

    /**
     * WORKING asks for another advance call, DONE means take may be called, and TOO_LARGE means
     * the byte or time budget was exceeded.
     */
    enum Step {
        WORKING,
        DONE,
        TOO_LARGE
    }

    // Forwards vertices to a builder, counting them and offsetting fluid geometry into model
    // coordinates.
    private static final class Counted extends ForwardingVertices {
        final BufferBuilder builder;
        long vertices;
        private int dx;
        private int dy;
        private int dz;

        Counted(BufferBuilder builder) {
            super(builder);
            this.builder = builder;
        }

        /**
         * The offset is added to every vertex until blocks() resets it; only addVertex is shifted,
         * while other calls pass through the forwarding base.
         */
        void fluid(int x, int y, int z) {
            dx = x;
            dy = y;
            dz = z;
        }

        void blocks() {
            dx = dy = dz = 0;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            builder.addVertex(x + dx, y + dy, z + dz);
            return this;
        }
    }

    // Builds the model a step at a time within a byte and a time budget.
    static final class Builder implements AutoCloseable {
        private static final PlacementTransform IDENTITY =
                new PlacementTransform(new GridPos(0, 0, 0), 0, false, false);

        final int width;
        final int height;
        final int length;
        private final SchematicData data;
        private final int minX;
        private final int minY;
        private final int minZ;
        private final long maxBytes;
        private final long maxNanos;
        private final SchematicBlockView view;
        private final PreviewTintView tint;
        private final PreviewBlockEntities blockEntities;
        private final PreviewDecorationModels decorations = new PreviewDecorationModels();
        private final BlockModels models = new BlockModels();
        private final FluidRenderer fluids = new FluidRenderer(
                Minecraft.getInstance().getModelManager().getFluidStateModelSet());
        /**
         * Each Counted wraps a builder over its backing buffer, and finishOne passes the same
         * backing buffer to the upload.
         */
        private final ByteBufferBuilder solidBacking = new ByteBufferBuilder(64 * 1024);
        private final ByteBufferBuilder translucentBacking = new ByteBufferBuilder(16 * 1024);
        private final Counted solid = new Counted(PreviewGpu.blockBuilder(solidBacking));
        private final Counted translucent = new Counted(PreviewGpu.blockBuilder(translucentBacking));
        /**
         * Block entities kept for drawing, in cell order.
         */
        private final List<BlockEntity> drawn = new ArrayList<>();
        // Resumable mesh state: `index` walks the cell list across steps, and `spent` accrues
        // over the whole job.
        private int index;
        private long spent;
        // Upload stage: 0 uploads the solid mesh, 1 the translucent one.
        private int stage;
        /**
         * Switches advance from meshing to uploading; sortEye and sortAngle are captured at that
         * moment.
         */
        private boolean finishing;
        private Vector3f sortEye;
        private float sortAngle;
        private PreviewGpu.Mesh solidMesh;
        private PreviewGpu.Mesh translucentMesh;
        // Bytes of the meshes uploaded so far.
        private long measured;
        // Cache size of the schematic, counted once any block entity is kept for drawing.
        private final long dataBytes;

        /**
         * Dimensions are inclusive of both corners, so a minimum x of 10 and a maximum x of 14
         * give a width of 5.
         */
        Builder(SchematicData schematic, long maxBytes, long maxNanos) {
            this.data = schematic;
            this.maxBytes = maxBytes;
            this.maxNanos = maxNanos;
            this.dataBytes = schematic.cacheBytes();
            GridBounds bounds = schematic.bounds();
            this.minX = bounds.min().x();
            this.minY = bounds.min().y();
            this.minZ = bounds.min().z();
            this.width = bounds.max().x() - minX + 1;
            this.height = bounds.max().y() - minY + 1;
            this.length = bounds.max().z() - minZ + 1;
            this.view = new SchematicBlockView(schematic, IDENTITY, -1, false);
            this.tint = new PreviewTintView(view);
            this.blockEntities = new PreviewBlockEntities(view, schematic, IDENTITY, new PreviewEntityLevel(view), false);
            // Until take runs, the view resolves block entities through the full block entity
            // lookup.
            view.entityLookup(blockEntities::get);
        }

        // Estimated bytes: counted vertices at the block vertex size plus six, plus the
        // retained block entity features.
        long bytes() {
            // For example, 400 solid and 100 translucent vertices with no kept block entities
            // estimate 500 times VERTEX_COST bytes.
            return (solid.vertices + translucent.vertices) * VERTEX_COST + features();
        }

        // Bytes retained for block entities kept for drawing; zero when there are none.
        private long features() {
            // The schematic's cache size is added once in total, not per entity: three kept
            // entities cost three times RETAINED_BYTES plus dataBytes.
            return drawn.isEmpty() ? 0 : drawn.size() * PreviewFeatures.RETAINED_BYTES + dataBytes;
        }

        // Meshes until `deadline`, then uploads one mesh per step; exceeding the byte or the
        // time budget yields TOO_LARGE.
        Step advance(long deadline, Vector3f sortEye, float sortAngle) {
            // Elapsed time is added in the finally block, so a step that throws still counts
            // toward the job's time budget.
            long stepStart = System.nanoTime();
            Step step;
            try {
                step = work(deadline, sortEye, sortAngle);
            } finally {
                spent += System.nanoTime() - stepStart;
            }
            // A DONE or WORKING step is reported as TOO_LARGE once total time over all steps
            // exceeds maxNanos.
            return step != Step.TOO_LARGE && spent <= maxNanos ? step : Step.TOO_LARGE;
        }

        private Step work(long deadline, Vector3f sortEye, float sortAngle) {
            if (!finishing) {
                mesh(deadline);
                // The loop in mesh also checks the budget before each cell, so at most one cell's
                // geometry goes past maxBytes before this check reports it.
                if (bytes() > maxBytes) {
                    return Step.TOO_LARGE;
                }
                if (index < data.cells().size()) {
                    return Step.WORKING;
                }
                // Finishing returns WORKING rather than uploading at once, so uploads start on the
                // next call; the eye vector is copied so later changes by the caller do not alter
                // the sort position.
                finishing = true;
                this.sortEye = new Vector3f(sortEye);
                this.sortAngle = sortAngle;
                return Step.WORKING;
            }
            finishOne();
            // After uploading, the budget uses real uploaded mesh sizes instead of the vertex
            // estimate.
            if (measured + features() > maxBytes) {
                return Step.TOO_LARGE;
            }
            // Stage goes 0, 1, 2 across two upload calls, so the second upload call returns DONE.
            return stage < 2 ? Step.WORKING : Step.DONE;
        }

        private void mesh(long deadline) {
            Minecraft mc = Minecraft.getInstance();
            List<SchematicData.Cell> cells = data.cells();
            BlockStateModelSet modelSet = mc.getModelManager().getBlockStateModelSet();
            // The deadline is checked before each cell, so a deadline already past processes
            // nothing and the job simply stays WORKING.
            while (index < cells.size() && System.nanoTime() < deadline) {
                if (bytes() > maxBytes) {
                    return;
                }
                // The index moves on before the cell is processed, so a cell that fails is never
                // retried in a later step.
                SchematicData.Cell cell = cells.get(index++);
                BlockState state = view.state(cell.state());
                if (SchematicData.empty(state)) {
                    continue;
                }
                BlockPos pos = cell.position();
                int dx = pos.getX() - minX;
                int dy = pos.getY() - minY;
                int dz = pos.getZ() - minZ;

                // A block with a fluid gets both its fluid geometry here and its block model
                // below.
                if (!state.getFluidState().isEmpty()) {
                    // Fluid vertices come relative to their chunk section; offset them back to
                    // model coordinates.
                    translucent.fluid(
                            (pos.getX() & ~15) - minX,
                            (pos.getY() & ~15) - minY,
                            (pos.getZ() & ~15) - minZ);
                    try {
                        fluids.tesselate(tint, pos, ignored -> translucent, state, state.getFluidState());
                    } catch (RuntimeException ignored) {
                        // A crashing third-party fluid model must not sink the whole model.
                    } finally {
                        // Resetting in finally keeps later block geometry from inheriting the
                        // fluid offset, even after a fluid failure.
                        translucent.blocks();
                    }
                }

                if (state.hasBlockEntity()) {
                    // Block entities fully enclosed by solid neighbours are not drawn.
                    boolean enclosed = true;
                    // One neighbour that is not solid on any of the six sides is enough to keep
                    // the block entity.
                    for (Direction side : Direction.values()) {
                        if (!view.getBlockState(pos.relative(side)).isSolidRender()) {
                            enclosed = false;
                            break;
                        }
                    }
                    if (!enclosed) {
                        try {
                            BlockEntity blockEntity = blockEntities.get(pos);
                            // Kept only when it resolves, is supported by the decoration models
                            // and has a renderer.
                            if (blockEntity != null
                                    && decorations.supported(blockEntity)
                                    && PreviewFeatures.hasRenderer(blockEntity)) {
                                drawn.add(blockEntity);
                            }
                        } catch (RuntimeException ignored) {
                            // A failing block entity must not sink the mesh; its block still draws.
                        }
                    }
                }

                // Shapes other than MODEL skip block meshing but have already had their fluid and
                // block entity handling.
                if (state.getRenderShape() != RenderShape.MODEL) {
                    continue;
                }
                // One bit per visible face, indexed by Direction ordinal; a block with only its
                // top face visible gives 1 << 1 = 2.
                int sides = 0;
                for (Direction side : Direction.values()) {
                    if (view.visible(pos, side)) {
                        sides |= 1 << side.ordinal();
                    }
                }
                // Bit 0 of the material flags marks translucent geometry.
                Counted target = (modelSet.get(state).materialFlags() & 1) != 0
                        ? translucent : solid;
                try {
                    this.models.tesselate(target, dx, dy, dz, tint, pos, state, sides);
                } catch (RuntimeException ignored) {
                    // A hard-crashing third-party model must not sink the whole mesh.
                }
            }
        }

        // Builds and uploads one mesh per call: the solid one first, then the translucent one.
        private void finishOne() {
            // Stage advances before building, so an empty builder or a failed upload still moves
            // to the next mesh and leaves that mesh null.
            int part = stage++;
            MeshData built = (part == 0 ? solid : translucent).builder.build();
            if (built == null) {
                // Empty builder; nothing to upload.
                return;
            }
            PreviewGpu.Mesh mesh = PreviewGpu.upload(
                    "Simple Schematics library model", built, part == 0 ? solidBacking : translucentBacking, sortEye);
            if (mesh == null) {
                return;
            }
            // Only uploaded meshes add to measured, so the final budget check ignores empty
            // meshes.
            measured += mesh.bytes;
            if (part == 0) {
                solidMesh = mesh;
            } else {
                translucentMesh = mesh;
            }
        }

        /**
         * Meant for use after DONE; returns null when there is nothing to draw. The meshes and
         * kept block entities move to the new model and are cleared here, so a later close of the
         * builder does not free them.
         */
        LibraryModel take() {
            if (solidMesh == null && translucentMesh == null && drawn.isEmpty()) {
                return null;
            }
            if (!drawn.isEmpty()) {
                // From here on, block entities resolve only from the ones kept for drawing.
                HashMap<BlockPos, BlockEntity> map = new HashMap<>();
                for (BlockEntity blockEntity : drawn) {
                    map.put(blockEntity.getBlockPos(), blockEntity);
                }
                view.entityLookup(map::get);
            }
            LibraryModel model = new LibraryModel(
                    width,
                    height,
                    length,
                    measured + features(),
                    solidMesh,
                    translucentMesh,
                    sortAngle,
                    new ArrayList<>(drawn),
                    minX,
                    minY,
                    minZ);
            solidMesh = null;
            translucentMesh = null;
            drawn.clear();
            return model;
        }

        @Override
        public void close() {
            if (solidMesh != null) {
                solidMesh.close();
            }
            if (translucentMesh != null) {
                translucentMesh.close();
            }
            solidMesh = null;
            translucentMesh = null;
            drawn.clear();
            solidBacking.close();
            translucentBacking.close();
        }
    }
}
