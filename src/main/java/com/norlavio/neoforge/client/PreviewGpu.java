/*
 * All state is static and tied to the render frame. During collection, draw(List, float), lines
 * and filledBoxes queue work. The loader then opens or hands over passes, where inMainPass,
 * executeLines and execute replay the queues. endFrame clears whatever was not consumed and closes
 * that frame's overlay vertex buffers. live counts GPU buffers this class has made and not yet
 * closed: one or two per mesh, one per overlay buffer and one per picture projection.
 * Picture.begin sets current and redirects output; the immediate draw(List, float, Matrix4fc)
 * relies on that until end.
 */
package com.norlavio.neoforge.client;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.util.ARGB;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;

/**
 * The preview's GPU layer. Block meshes are uploaded once and drawn from their buffers; world draws and overlay
 * boxes are queued while the frame is collected and drawn into the passes the loader hands over; library models
 * are drawn at once into an offscreen picture that the GUI then blits.
 */
public final class PreviewGpu {
    /**
     * Set by the loader each frame: whether this frame plans to draw the preview in an OIT stage. The loader
     * hands {@link #execute} an OIT stage only in such a frame.
     */
    public static boolean improvedTransparency;

    /**
     * World draw batches waiting for execute, each with its own opacity.
     */
    private static final List<Queued> queued = new ArrayList<>();
    private static final List<Box> lineBoxes = new ArrayList<>();
    private static final List<Box> shadedBoxes = new ArrayList<>();
    /**
     * Overlay vertex buffers made this frame; they stay open until endFrame because the pass draws
     * from them.
     */
    private static final List<GpuBuffer> frameBuffers = new ArrayList<>();
    /**
     * Shared backing memory for building overlay boxes, reused every frame.
     */
    private static final ByteBufferBuilder overlay = new ByteBufferBuilder(16 * 1024);
    /**
     * Scratch memory for resorted index buffers.
     */
    private static final ByteBufferBuilder sorting = new ByteBufferBuilder(16 * 1024);
    // Corners of a box by index: bit 2 picks max x, bit 1 max y, bit 0 max z.
    private static final int[][] FACES = {
            {0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
    /**
     * The picture between begin and end; the immediate draw reads its target and projection.
     */
    private static Picture current;
    private static int live;

    private PreviewGpu() {
    }

    static BufferBuilder blockBuilder(ByteBufferBuilder backing) {
        // Quads in the block vertex format, matching what upload sorts and draws.
        return new BufferBuilder(backing, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
    }

    static Mesh upload(String label, MeshData data, ByteBufferBuilder backing, Vector3f sortEye) {
        try (data) {
            MeshData.DrawState state = data.drawState();
            // An empty mesh yields null; try-with-resources still closes the data.
            if (state.indexCount() == 0) {
                return null;
            }
            // Sorts the quads by distance from sortEye before the buffers are read, and keeps the
            // sort state that resort uses later.
            MeshData.SortState sort = data.sortQuads(backing, VertexSorting.byDistance(sortEye));
            GpuBuffer vertices = RenderSystem.getDevice().createBuffer(() -> label, GpuBuffer.USAGE_VERTEX,
                    data.vertexBuffer());
            // With no index buffer of its own, the mesh is drawn through the shared sequential
            // index buffer in submit.
            ByteBuffer order = data.indexBuffer();
            // COPY_DST lets resort write a new order into this buffer.
            GpuBuffer indices = order == null ? null : RenderSystem.getDevice().createBuffer(() -> label + " indices",
                    GpuBuffer.USAGE_INDEX | GpuBuffer.USAGE_COPY_DST, order);
            live += indices == null ? 1 : 2;
            return new Mesh(vertices, indices, sort, state);
        }
    }

    static void resort(Mesh mesh, Vector3f eye) {
        // Closed meshes and meshes without a sort state keep their order.
        if (mesh.closed || mesh.sort == null) {
            return;
        }
        try (ByteBufferBuilder.Result order = mesh.sort.buildSortedIndexBuffer(sorting, VertexSorting.byDistance(eye))) {
            // Overwrites the existing index buffer in place; the quad count is unchanged, so the
            // new order fits.
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(mesh.indices.slice(), order.byteBuffer());
        }
    }

    static void draw(List<Draw> draws, float opacity) {
        // Copies the list so later changes by the caller do not alter the queued batch.
        queued.add(new Queued(List.copyOf(draws), opacity));
    }

    static void draw(List<Draw> draws, float opacity, Matrix4fc modelView) {
        // Draws at once into the current picture, so it must be called between Picture.begin and
        // end while current is non-null.
        try (var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Simple Schematics picture", current.target.getColorTextureView(), OptionalInt.empty(),
                current.target.getDepthTextureView(), OptionalDouble.empty())) {
            // The picture's orthographic matrix, which maps GUI units onto its texture.
            pass.setUniform("Projection", current.projection.slice());
            for (Draw draw : draws) {
                submit(pass, draw.mesh(), opacity, modelView, draw.offset());
            }
        }
    }

    static void lines(List<Box> boxes) {
        lineBoxes.addAll(boxes);
    }

    static void filledBoxes(List<Box> boxes) {
        shadedBoxes.addAll(boxes);
    }

    public static void inMainPass(Consumer<RenderPass> action) {
        // With nothing queued, no pass is created.
        if (queued.isEmpty() && lineBoxes.isEmpty() && shadedBoxes.isEmpty()) {
            return;
        }
        RenderTarget target = ClientBridge.mainTarget(Minecraft.getInstance());
        try (var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Simple Schematics preview", target.getColorTextureView(), OptionalInt.empty(),
                target.getDepthTextureView(), OptionalDouble.empty())) {
            action.accept(pass);
        }
    }

    public static void executeLines(RenderPass pass) {
        // Filled boxes are submitted before lines.
        overlay(pass, RenderPipelines.DEBUG_FILLED_BOX, shadedBoxes);
        overlay(pass, RenderPipelines.LINES, lineBoxes);
    }

    public static void execute(RenderPass pass, OitStage stage) {
        // Every queued batch uses the model-view stack as it is when execute runs, not when it was
        // queued.
        Matrix4fc view = RenderSystem.getModelViewStack();
        for (Queued frame : queued) {
            for (Draw draw : frame.draws()) {
                submit(pass, draw.mesh(), frame.opacity(), view, draw.offset());
            }
        }
        // Cleared so the same batches are not drawn twice.
        queued.clear();
    }

    public static void endFrame() {
        queued.clear();
        lineBoxes.clear();
        shadedBoxes.clear();
        // Closing these here releases the overlay buffers only after the frame's passes are done
        // with them.
        for (GpuBuffer buffer : frameBuffers) {
            buffer.close();
        }
        live -= frameBuffers.size();
        frameBuffers.clear();
    }

    static GpuSampler clampSampler(boolean linear) {
        return RenderSystem.getSamplerCache().getClampToEdge(linear ? FilterMode.LINEAR : FilterMode.NEAREST);
    }

    static boolean outputRedirected() {
        // True while some texture, such as a begun Picture's, takes the game's colour output.
        return RenderSystem.outputColorTextureOverride != null;
    }

    static int liveBuffers() {
        return live;
    }

    private static void submit(RenderPass pass, Mesh mesh, float opacity, Matrix4fc modelView, Vector3fc offset) {
        // Meshes closed after being queued are skipped.
        if (mesh.closed) {
            return;
        }
        pass.setPipeline(RenderPipelines.TRANSLUCENT);
        // Opacity goes in as the alpha of the colour modulator, and the draw's offset moves the
        // mesh.
        pass.setUniform("DynamicTransforms", RenderSystem.getDynamicUniforms().writeTransform(modelView,
                new Vector4f(1F, 1F, 1F, opacity), offset, new Matrix4f()));
        pass.bindTexture("Sampler0", Minecraft.getInstance().getTextureManager()
                .getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView(), clampSampler(false));
        pass.setVertexBuffer(0, mesh.vertices);
        if (mesh.indices != null) {
            pass.setIndexBuffer(mesh.indices, mesh.indexType);
        } else {
            // A sequential index buffer for the mesh's mode, sized to indexCount.
            RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(mesh.mode);
            pass.setIndexBuffer(sequential.getBuffer(mesh.indexCount), sequential.type());
        }
        pass.drawIndexed(0, 0, mesh.indexCount, 1);
    }

    private static void overlay(RenderPass pass, RenderPipeline pipeline, List<Box> boxes) {
        if (boxes.isEmpty()) {
            return;
        }
        // Vertex mode and format come from the pipeline, so the same loop feeds both line and
        // filled drawing.
        BufferBuilder builder = new BufferBuilder(overlay, pipeline.getVertexFormatMode(), pipeline.getVertexFormat());
        for (Box box : boxes) {
            AABB b = box.box();
            // Index 0 holds the minimum and 1 the maximum, picked by a corner's bits.
            float[] x = {(float) b.minX, (float) b.maxX};
            float[] y = {(float) b.minY, (float) b.maxY};
            float[] z = {(float) b.minZ, (float) b.maxZ};
            if (pipeline.getVertexFormatMode() == VertexFormat.Mode.LINES) {
                // Each of the twelve edges joins two corners that differ in one axis.
                for (int corner = 0; corner < 8; corner++) {
                    // Axis 4, 2 and 1 are the x, y and z bits. An edge is emitted only from the
                    // corner whose bit for that axis is clear, so 8 corners times 3 axes, minus
                    // the half skipped, give 12 edges. For example, corner 0 with axis 4 joins
                    // corners 0 and 4. The normal points along the edge.
                    for (int axis = 4; axis > 0; axis >>= 1) {
                        if ((corner & axis) != 0) {
                            continue;
                        }
                        float nx = axis == 4 ? 1F : 0F;
                        float ny = axis == 2 ? 1F : 0F;
                        float nz = axis == 1 ? 1F : 0F;
                        for (int end : new int[] {corner, corner | axis}) {
                            builder.addVertex(x[end >> 2], y[end >> 1 & 1], z[end & 1]).setColor(box.color())
                                    .setNormal(nx, ny, nz);
                        }
                    }
                }
            } else {
                // Each face goes into the strip as two triangles, joined to its neighbours by repeated corners.
                for (int[] face : FACES) {
                    // For face {0, 1, 3, 2} this emits corners 0, 0, 2, 1, 3, 3. The triangles
                    // 0-2-1 and 2-1-3 cover the face, and the doubled first and last corners make
                    // the zero-area links to the neighbouring faces.
                    for (int i : new int[] {0, 0, 3, 1, 2, 2}) {
                        int corner = face[i];
                        builder.addVertex(x[corner >> 2], y[corner >> 1 & 1], z[corner & 1]).setColor(box.color());
                    }
                }
            }
        }
        // Emptied after building, so the next frame starts without these boxes.
        boxes.clear();
        // The list was non-empty, so the builder holds vertices.
        try (MeshData data = builder.buildOrThrow()) {
            GpuBuffer vertices = RenderSystem.getDevice().createBuffer(() -> "Simple Schematics overlay",
                    GpuBuffer.USAGE_VERTEX, data.vertexBuffer());
            // Not closed here; endFrame closes it after the pass has used it.
            frameBuffers.add(vertices);
            live++;
            int indexCount = data.drawState().indexCount();
            RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(data.drawState().mode());
            pass.setPipeline(pipeline);
            pass.setUniform("DynamicTransforms", RenderSystem.getDynamicUniforms().writeTransform(
                    RenderSystem.getModelViewStack(), new Vector4f(1F, 1F, 1F, 1F), new Vector3f(), new Matrix4f()));
            pass.setVertexBuffer(0, vertices);
            pass.setIndexBuffer(sequential.getBuffer(indexCount), sequential.type());
            pass.drawIndexed(0, 0, indexCount, 1);
        }
    }

    private record Queued(List<Draw> draws, float opacity) {
    }

    record Draw(Mesh mesh, Vector3f offset) {
    }

    record Box(AABB box, int color) {
        static Box of(AABB cameraRelative, float r, float g, float b, float a) {
            // The float channels are passed as alpha, red, green, blue, in that order.
            return new Box(cameraRelative, ARGB.colorFromFloat(a, r, g, b));
        }
    }

    static final class Mesh implements AutoCloseable {
        /**
         * Combined GPU size of the vertex buffer and any index buffer.
         */
        public final long bytes;
        private final GpuBuffer vertices;
        private final GpuBuffer indices;
        private final MeshData.SortState sort;
        private final VertexFormat.Mode mode;
        private final VertexFormat.IndexType indexType;
        private final int indexCount;
        private boolean closed;

        private Mesh(GpuBuffer vertices, GpuBuffer indices, MeshData.SortState sort, MeshData.DrawState state) {
            this.vertices = vertices;
            this.indices = indices;
            this.sort = sort;
            this.mode = state.mode();
            this.indexType = state.indexType();
            this.indexCount = state.indexCount();
            // An absent index buffer adds nothing.
            this.bytes = vertices.size() + (indices == null ? 0 : indices.size());
        }

        @Override
        public void close() {
            // Closing twice does nothing, so live is not lowered twice.
            if (closed) {
                return;
            }
            closed = true;
            vertices.close();
            if (indices != null) {
                indices.close();
            }
            // Lowers live by the same one or two that upload added.
            live -= indices == null ? 1 : 2;
        }
    }

    /**
     * An offscreen picture: while begun, the game's output goes to its own colour and depth textures, and the
     * immediate {@link #draw(List, float, Matrix4fc)} draws there in GUI units.
     */
    static final class Picture implements AutoCloseable {
        private TextureTarget target;
        private GpuBuffer projection;
        private int guiWidth;
        private int guiHeight;
        private GpuTextureView outerColor;
        private GpuTextureView outerDepth;

        /**
         * Reuses the target, resizing it only when the pixel size changes. The projection is
         * rebuilt only when the GUI size changes. Each call clears the picture and makes it
         * current.
         */
        void begin(int pixelWidth, int pixelHeight, int guiWidth, int guiHeight) {
            if (target == null) {
                target = new TextureTarget("Simple Schematics picture", pixelWidth, pixelHeight, true);
            } else if (target.width != pixelWidth || target.height != pixelHeight) {
                target.resize(pixelWidth, pixelHeight);
            }
            if (projection == null || this.guiWidth != guiWidth || this.guiHeight != guiHeight) {
                if (projection != null) {
                    projection.close();
                    live--;
                }
                // 64 bytes hold the 16 floats of a 4x4 matrix, in native byte order.
                ByteBuffer matrix = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder());
                // Y runs from 0 at the top to guiHeight at the bottom, as in GUI coordinates, with
                // a depth range of -1000 to 1000.
                new Matrix4f().setOrtho(0F, guiWidth, guiHeight, 0F, -1000F, 1000F).get(matrix);
                projection = RenderSystem.getDevice().createBuffer(() -> "Simple Schematics picture projection",
                        GpuBuffer.USAGE_UNIFORM, matrix);
                live++;
                this.guiWidth = guiWidth;
                this.guiHeight = guiHeight;
            }
            // Colour is cleared to 0 and depth to 1.0, the far value.
            RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(target.getColorTexture(), 0,
                    target.getDepthTexture(), 1.0);
            // Saves whatever override was in place so end can restore it instead of clearing it.
            outerColor = RenderSystem.outputColorTextureOverride;
            outerDepth = RenderSystem.outputDepthTextureOverride;
            RenderSystem.outputColorTextureOverride = target.getColorTextureView();
            RenderSystem.outputDepthTextureOverride = target.getDepthTextureView();
            current = this;
        }

        void end() {
            // Puts back the overrides saved in begin.
            RenderSystem.outputColorTextureOverride = outerColor;
            RenderSystem.outputDepthTextureOverride = outerDepth;
            outerColor = null;
            outerDepth = null;
            current = null;
        }

        GpuTextureView view() {
            // Null before the first begin and after close.
            return target == null ? null : target.getColorTextureView();
        }

        @Override
        public void close() {
            // Ends first if still current, so the game's output is not left aimed at textures
            // about to be destroyed.
            if (current == this) {
                end();
            }
            if (target != null) {
                target.destroyBuffers();
                target = null;
            }
            if (projection != null) {
                projection.close();
                live--;
                projection = null;
            }
        }
    }
}
