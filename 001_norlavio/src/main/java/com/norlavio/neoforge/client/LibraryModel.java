package com.norlavio.neoforge.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.norlavio.core.GridBounds;
import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.schematic.SchematicBlockView;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.platform.client.BlockModels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.class_11515;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4588;
import net.minecraft.class_4696;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.joml.Matrix4fStack;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/** GPU pair of a schematic's baked models, plus the block entities drawn with them. */
final class LibraryModel implements AutoCloseable {
  // Estimated bytes per counted vertex: the block vertex size plus a small margin.
  private static final int VERTEX_COST = class_290.field_1590.getVertexSize() + 6;

  final int width;
  final int height;
  final int length;

  /** Uploaded mesh bytes plus the estimated cost of the retained block entities. */
  final long bytes;

  private PreviewGpu.Mesh solid;
  private PreviewGpu.Mesh translucent;
  private float sortedAngle;
  private final List<class_2586> blockEntities;
  private final int minX;
  private final int minY;
  private final int minZ;

  /** Render positions of the block entities drawn in the last frame. */
  final List<class_243> placed = new ArrayList<>();

  private static final Vector3f ORIGIN = new Vector3f();

  private LibraryModel(
      int width,
      int height,
      int length,
      long bytes,
      PreviewGpu.Mesh solid,
      PreviewGpu.Mesh translucent,
      float sortedAngle,
      List<class_2586> blockEntities,
      int minX,
      int minY,
      int minZ) {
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

  /** Draws and reports whether translucency was re-sorted for this camera. */
  boolean draw(
      Matrix4fc viewMatrix,
      float yawDegrees,
      Vector3f cameraPosition,
      float reSortDegrees,
      PreviewFeatures features,
      float partialTick) {
    // Solid goes first and translucent last, so the translucent layer blends over both the solid
    // mesh and the block entities.
    if (solid != null) {
      PreviewGpu.draw(List.of(new PreviewGpu.Draw(solid, ORIGIN)), 1f, viewMatrix);
    }
    if (!blockEntities.isEmpty()) {
      // The animated renderers work in the whole-level camera frame, with the
      // mesh's min corner, not its origin, as the block offset.
      Matrix4fStack modelView = RenderSystem.getModelViewStack();
      modelView.pushMatrix();
      modelView.mul(viewMatrix);
      try {
        features.begin(1f);
        class_4184 pseudoCamera = ClientBridge.camera(class_310.method_1551());
        class_243 whole = new class_243(
            cameraPosition.x + minX, cameraPosition.y + minY, cameraPosition.z + minZ);
        placed.clear();
        for (class_2586 blockEntity : blockEntities) {
          class_2338 at = blockEntity.method_11016();
          // Positions are relative to the min corner, matching the mesh's coordinates.
          class_243 rendered = new class_243(at.method_10263() - minX, at.method_10264() - minY, at.method_10260() - minZ);
          // The position is recorded before rendering, so an entity whose renderer throws is still
          // listed.
          placed.add(rendered);
          try {
            features.blockEntity(
                blockEntity,
                rendered.field_1352,
                rendered.field_1351,
                rendered.field_1350,
                whole,
                pseudoCamera,
                partialTick);
          } catch (RuntimeException ignored) {
            // One broken renderer must not take the rest down.
          }
        }
        features.draw();
      } finally {
        // The pop sits in a finally so a throw while rendering cannot leave the shared stack
        // pushed.
        modelView.popMatrix();
      }
    }
    if (translucent == null) {
      return false;
    }
    boolean resorted = false;
    // IEEEremainder wraps the yaw difference into -180..180, so turning from 1 to 359 degrees
    // counts as 2 degrees, not 358, before it is compared with the threshold.
    if (Math.abs(Math.IEEEremainder(yawDegrees - sortedAngle, 360.0)) >= reSortDegrees) {
      PreviewGpu.resort(translucent, cameraPosition);
      // The reference angle moves only when a re-sort happens, so small turns add up until
      // together they pass the threshold.
      sortedAngle = yawDegrees;
      resorted = true;
    }
    PreviewGpu.draw(List.of(new PreviewGpu.Draw(translucent, ORIGIN)), 1f, viewMatrix);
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
    // Nulling the meshes makes a second close a no-op instead of a double free.
    solid = null;
    translucent = null;
    blockEntities.clear();
    placed.clear();
  }

  /** Outcome of one {@link Builder#advance} slice. */
  enum Step {
    WORKING,
    DONE,
    /** The model exceeds the size or time budget. */
    TOO_LARGE
  }

  /**
   * Builds a model in small time-boxed slices: meshing until the slice deadline, then the two
   * uploads one per slice. The size budget is checked while meshing, before anything is uploaded,
   * and again against the measured uploads; the total wall time is capped as well.
   */
  static final class Builder implements AutoCloseable {
    /** A transform that hides nothing and touches no entity: library levels are whole. */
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
    private final class_9799 solidBacking = new class_9799(65536);
    private final class_9799 translucentBacking = new class_9799(16384);
    private final Counted solid = new Counted(PreviewGpu.blockBuilder(solidBacking));
    private final Counted translucent = new Counted(PreviewGpu.blockBuilder(translucentBacking));
    private final List<class_2586> drawn = new ArrayList<>();
    private int index;

    /** Wall time already spent on this build. */
    private long spent;

    /** Next upload: 0 for the solid half, 1 for the translucent half, 2 when both are done. */
    private int stage;
    private boolean finishing;

    /** Eye position captured when meshing ends, used to sort the translucent upload. */
    private Vector3f sortEye;
    private float sortAngle;
    private PreviewGpu.Mesh solidMesh;
    private PreviewGpu.Mesh translucentMesh;

    /** Exact GPU bytes of the uploads that have already landed. */
    private long measured;
    private final long dataBytes;

    Builder(SchematicData data, long maxBytes, long maxNanos) {
      this.data = data;
      this.maxBytes = maxBytes;
      this.maxNanos = maxNanos;
      this.dataBytes = data.cacheBytes();
      GridBounds bounds = data.bounds();
      this.minX = bounds.min().x();
      this.minY = bounds.min().y();
      this.minZ = bounds.min().z();
      // Bounds are inclusive, so min 0 and max 15 give a width of 16.
      this.width = bounds.max().x() - minX + 1;
      this.height = bounds.max().y() - minY + 1;
      this.length = bounds.max().z() - minZ + 1;
      this.view = new SchematicBlockView(data, IDENTITY, -1, false);
      this.tint = new PreviewTintView(view);
      PreviewEntityLevel entityLevel = new PreviewEntityLevel(view);
      this.blockEntities = new PreviewBlockEntities(view, data, IDENTITY, entityLevel, false);
      // Block entity lookups on the view resolve through this build's entities.
      view.entityLookup(blockEntities::get);
    }

    /**
     * Estimated bytes so far: the vertices counted while meshing plus the retained block entities.
     * It only rises as meshing goes on, so a reading mid-build is a lower bound.
     */
    long bytes() {
      // This total feeds both budget checks made while meshing, before any upload.
      return (solid.vertices + translucent.vertices) * VERTEX_COST + features();
    }

    /** Estimated cost of the kept block entities: a fixed amount each, plus the data cache once
     *  any are kept. */
    private long features() {
      // Three kept entities give 3 * 16384 = 49152 bytes plus the data cache, counted once; with
      // none kept the total is 0.
      return drawn.isEmpty() ? 0L : drawn.size() * 16_384L + dataBytes;
    }

    /** Meshes until the deadline, or runs one upload. Returns where it stood, or
     *  {@link Step#TOO_LARGE} once the file is over budget or has spent its whole wall-clock cap. */
    Step advance(long deadlineNanos, Vector3f sortEye, float sortAngle) {
      long started = System.nanoTime();
      Step step;
      try {
        step = work(deadlineNanos, sortEye, sortAngle);
      } finally {
        spent += System.nanoTime() - started;
      }
      // A slice that would report DONE still reports TOO_LARGE once the total wall time passes the
      // cap; the time is added in a finally, so a throwing slice counts too.
      return step != Step.TOO_LARGE && spent <= maxNanos ? step : Step.TOO_LARGE;
    }

    private Step work(long deadlineNanos, Vector3f sortEye, float sortAngle) {
      if (!finishing) {
        mesh(deadlineNanos);
        // Checked before anything is uploaded.
        if (bytes() > maxBytes) {
          return Step.TOO_LARGE;
        }
        if (index < data.cells().size()) {
          return Step.WORKING;
        }
        // Reaching the end of the cells only switches to uploading and reports WORKING, so each
        // upload runs in a later slice of its own. The eye is copied so later changes by the
        // caller do not move the sort point.
        finishing = true;
        this.sortEye = new Vector3f(sortEye);
        this.sortAngle = sortAngle;
        return Step.WORKING;
      }
      // Measured across both uploads, not only the solid one.
      finishOne();
      // After each upload the exact measured bytes replace the vertex estimate; meshes already
      // uploaded stay held here until close().
      if (measured + features() > maxBytes) {
        return Step.TOO_LARGE;
      }
      return stage < 2 ? Step.WORKING : Step.DONE;
    }

    /** Walks the level for as long as the slice has left. */
    private void mesh(long deadlineNanos) {
      List<SchematicData.Cell> cells = data.cells();
      while (index < cells.size() && System.nanoTime() < deadlineNanos) {
        // Checked mid-walk, not only between slices.
        if (bytes() > maxBytes) {
          return;
        }
        SchematicData.Cell cell = cells.get(index++);
        class_2680 state = view.state(cell.state());
        if (SchematicData.empty(state)) {
          continue;
        }
        class_2338 pos = cell.position();
        int x = pos.method_10263() - minX;
        int y = pos.method_10264() - minY;
        int z = pos.method_10260() - minZ;
        if (!state.method_26227().method_15769()) {
          // Rounding each coordinate down to a multiple of 16 finds the section corner, also for
          // negatives: x 37 gives 32, x -5 gives -16; the min corner is then taken off as for
          // blocks.
          translucent.fluid((pos.method_10263() & ~15) - minX, (pos.method_10264() & ~15) - minY,
              (pos.method_10260() & ~15) - minZ);
          try {
            // Rendered through the tint view so fluids get their colour and neighbours.
            class_310.method_1551()
                .method_1541()
                .method_3352(pos, tint, translucent, state, state.method_26227());
          } catch (RuntimeException ignored) {
            // A failing fluid must not doom the rest of the file.
          } finally {
            // The offset is reset even when the fluid throws, so later blocks meshed into the
            // translucent half are not shifted.
            translucent.blocks();
          }
        }
        if (state.method_31709()) {
          // One neighbour failing the test is enough to make the entity count as visible.
          boolean buried = true;
          for (class_2350 side : class_2350.values()) {
            if (!view.method_8320(pos.method_10093(side)).method_26216()) {
              buried = false;
              break;
            }
          }
          // Fully enclosed block entities can't be seen, so they are skipped.
          if (!buried) {
            try {
              class_2586 blockEntity = blockEntities.get(pos);
              if (blockEntity != null
                  && decorations.supported(blockEntity)
                  && PreviewFeatures.hasRenderer(blockEntity)) {
                drawn.add(blockEntity);
              }
            } catch (RuntimeException ignored) {
              // A loadable tag is a claim, not a promise.
            }
          }
        }
        // Only this render shape goes through the model pass; the fluid and block entity handling
        // above has already run.
        if (state.method_26217() != class_2464.field_11458) {
          continue;
        }
        int faces = 0;
        for (class_2350 side : class_2350.values()) {
          if (view.visible(pos, side)) {
            // Each visible side sets the bit at its ordinal: sides 0 and 2 visible give 0b101,
            // which is 5.
            faces |= 1 << side.ordinal();
          }
        }
        Counted buffers = class_4696.method_23679(state) == class_11515.field_60926 ? translucent : solid;
        try {
          models.tesselate(buffers, x, y, z, tint, pos, state, faces);
        } catch (RuntimeException ignored) {
          // A model that fails to tesselate must not doom the rest of the file.
        }
      }
    }

    private void finishOne() {
      // The stage advances before the upload, so a half with nothing built or a failed upload is
      // skipped rather than retried, and its mesh stays null.
      int part = stage++;
      Counted source = part == 0 ? solid : translucent;
      class_9801 built = source.builder.method_60794();
      PreviewGpu.Mesh mesh = built == null ? null : PreviewGpu.upload(
          "Simple Schematics library model", built, part == 0 ? solidBacking : translucentBacking, sortEye);
      if (mesh == null) {
        return;
      }
      measured += mesh.bytes;
      if (part == 0) {
        solidMesh = mesh;
      } else {
        translucentMesh = mesh;
      }
    }

    LibraryModel take() {
      // Null means there is nothing at all to draw: no mesh in either half and no kept entity.
      if (solidMesh == null && translucentMesh == null && drawn.isEmpty()) {
        return null;
      }
      if (!drawn.isEmpty()) {
        // Only the entities that will be drawn stay reachable through the view.
        HashMap<class_2338, class_2586> kept = new HashMap<>();
        for (class_2586 blockEntity : drawn) {
          kept.put(blockEntity.method_11016(), blockEntity);
        }
        view.entityLookup(kept::get);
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
      // The model now owns the meshes and entities; clearing them here keeps close() from freeing
      // what the model still draws.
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
      // The backing buffers are freed only here, so the builder must be closed even after a
      // successful take().
      solidBacking.close();
      translucentBacking.close();
    }
  }

  /** Counts the vertices a block routine emits so a level's size is known before it is uploaded. */
  private static final class Counted extends ForwardingVertices {
    final class_287 builder;
    long vertices;
    private int dx;
    private int dy;
    private int dz;

    Counted(class_287 builder) {
      super(builder);
      this.builder = builder;
    }

    /** Offsets fluid vertices, which are emitted relative to their chunk section's corner. */
    void fluid(int x, int y, int z) {
      dx = x;
      dy = y;
      dz = z;
    }

    void blocks() {
      dx = dy = dz = 0;
    }

    @Override
    public class_4588 method_22912(float x, float y, float z) {
      // Every emitted vertex is counted, including fluid vertices, which also get the section
      // offset.
      vertices++;
      builder.method_22912(x + dx, y + dy, z + dz);
      return this;
    }
  }
}
