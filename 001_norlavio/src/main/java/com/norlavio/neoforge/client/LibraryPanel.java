package com.norlavio.neoforge.client;

import com.norlavio.core.library.BlueprintMeta;
import com.norlavio.core.library.ByteLru;
import com.norlavio.core.library.LatestWins;
import com.norlavio.core.library.PanelLayout;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.neoforge.schematic.SchematicRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5348;
import net.minecraft.class_5481;
import net.minecraft.class_8002;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The detail panel of the library browser: the hovered entry's details, and with them either its
 * rendered {@link LibraryModel} or the {@linkplain LibraryThumbnails thumbnail} that stands in for
 * it until the model is ready.
 *
 * A model is only built after {@link #HOVER_NANOS} of hovering. The file is parsed on a background
 * executor, and the meshes are built over several frames, within {@link #FRAME_NANOS} each.
 *
 * Everything but the parse runs on the render thread, and a level change drops all cached state.
 */
final class LibraryPanel {
  static final long CACHE_BYTES = 32L * 1024 * 1024;
  static final long MODEL_BYTES = 16L * 1024 * 1024;
  static final int MAX_BLOCKS = 131_072;
  /** The time a builder may spend in one frame. */
  static final long FRAME_NANOS = 2_000_000;
  /** The time limit handed to a builder. */
  static final long MESH_NANOS = 1_500_000_000;
  static final long HOVER_NANOS = 300_000_000;
  static final float TILT = 30f;
  static final float DEGREES_PER_SECOND = 30f;
  static final float RESORT_DEGREES = 35f;

  private static final int MAX_DEPTH = 120;
  private static final int PAD = 5;
  private static final int LINE = 10;

  enum State {
    LOADING, BUILT, TOO_LARGE, FAILED
  }

  private record Info(State state, int width, int height, int length) {
  }

  private record Parsed(com.norlavio.neoforge.schematic.SchematicData data,
                        State state, int width, int height, int length) {
  }

  /**
   * Cached models are bounded by their byte sizes, up to CACHE_BYTES; LibraryModel::close is
   * handed in so the cache can release a model it drops.
   */
  private static final ByteLru<LibraryThumbnails.Key, LibraryModel> models =
      new ByteLru<>(CACHE_BYTES, LibraryModel::close);

  /** Parse outcomes, kept so a scrolled-past entry is not parsed again. */
  private static final int MAX_KNOWN = 1024;

  /**
   * Access order (the third argument) makes get() refresh an entry, so the least recently used
   * outcome is dropped once there are more than 1024.
   */
  private static final Map<LibraryThumbnails.Key, Info> known =
      new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<LibraryThumbnails.Key, Info> eldest) {
          return size() > MAX_KNOWN;
        }
      };

  private static final LatestWins<LibraryThumbnails.Key> jobs = new LatestWins<>();

  private static final int NAME = 0xFFFFFFFF;
  private static final int MUTED = 0xFFBFC9BA;
  private static final int TEXT = 0xFFE0E0E0;
  private static final int WARN = 0xFFFFD084;

  /** The single in-flight builder, always for the current hover. */
  private static LibraryModel.Builder building;
  private static LibraryThumbnails.Key buildingKey;
  private static LibraryThumbnails.Key hovered;
  private static long hoveredSince;
  private static class_1937 level;
  private static PreviewGpu.Picture picture;
  private static PreviewFeatures features;

  /** Pins the rotation instead of reading the clock. */
  static Float fixedAngle;
  static Path forced;
  static int running;
  static int maxRunning;
  static int started;
  static int resorts;
  static boolean lastOverride;
  static State lastState;
  static PanelLayout.Box lastBox;
  static List<String> lastCard = List.of();
  static Drawn lastDrawn;

  /** The model that was last drawn with a pinned angle, and its geometry. */
  record Drawn(int width, int height, int length, long bytes,
               List<class_243> blockEntities) {
  }

  private LibraryPanel() {
  }

  static int cachedModels() {
    return models.size();
  }

  static long cachedBytes() {
    return models.bytes();
  }

  static boolean meshing() {
    return building != null;
  }

  /** Releases every resource the panel owns, including a builder still meshing. */
  static void close() {
    jobs.invalidate();
    releaseAll();
    hovered = null;
    level = null;
    lastState = null;
    lastBox = null;
    lastCard = List.of();
    lastDrawn = null;
  }

  /** Drops everything on a resource reload. */
  static void resourceReload() {
    close();
  }

  private static void releaseAll() {
    // The builder is closed before the models, and both before the GPU resources.
    if (building != null) {
      building.close();
      building = null;
      buildingKey = null;
    }
    models.clear();
    known.clear();
    if (picture != null) {
      picture.close();
      picture = null;
    }
    if (features != null) {
      features.close();
      features = null;
    }
  }

  /** Renders the panel for the row the cursor is over, if any. */
  static void render(class_332 gui, class_327 font, SchematicRepository files, SchematicRepository.Entry entry,
                     class_1799 icon, int rowY, int screenWidth, int screenHeight) {
    class_310 mc = class_310.method_1551();
    // Levels are compared by identity, so leaving a world or switching to another clears
    // everything.
    if (mc.field_1687 != level) {
      // The level changed: nothing built against the old one survives it.
      jobs.invalidate();
      releaseAll();
      level = mc.field_1687;
    }
    if (entry == null || files == null) {
      hovered = null;
      stopBuilding(null);
      lastState = null;
      lastBox = null;
      lastCard = List.of();
      return;
    }

    LibraryThumbnails.Key key = LibraryThumbnails.Key.of(entry);
    long now = System.nanoTime();
    // A new hover restarts the delay and stops a builder meant for another entry.
    if (!key.equals(hovered)) {
      hovered = key;
      hoveredSince = now;
      stopBuilding(key);
    }
    try {
      step(key, files, now);
    } catch (RuntimeException failure) {
      // A malformed file must not take the panel, or the browser that hosts it, down with it.
      NorlaVio.LOGGER.warn("No 3D library preview for {}", entry.relativePath(), failure);
      stopBuilding(null);
      // A width of -1 makes the header show a blank line instead of a size.
      known.put(key, new Info(State.FAILED, -1, 0, 0));
    }
    LibraryModel model = models.get(key);
    Info info = known.get(key);
    // A built model wins; otherwise a settled outcome; otherwise, unknown or parsed, the entry
    // shows as LOADING.
    State state = model != null ? State.BUILT
        : info != null && info.state() != State.LOADING ? info.state() : State.LOADING;
    // A built model's own dimensions take precedence over the parsed ones.
    int width = model != null ? model.width : info == null ? -1 : info.width();
    int height = model != null ? model.height : info == null ? 0 : info.height();
    int length = model != null ? model.length : info == null ? 0 : info.length();
    draw(gui, font, entry, icon, key, state, model, width, height, length,
        rowY, screenWidth, screenHeight);
  }

  /**
   * Advances the hovered entry's model: continues a build in progress, or requests a parse once
   * the entry has been hovered long enough.
   */
  private static void step(LibraryThumbnails.Key key, SchematicRepository files, long now) {
    class_310 mc = class_310.method_1551();
    if (models.contains(key)) {
      return;
    }
    Info info = known.get(key);
    if (info != null && (info.state() == State.TOO_LARGE || info.state() == State.FAILED)) {
      return;
    }

    if (building != null && key.equals(buildingKey)) {
      // Without a level the builder waits, neither advancing nor being closed.
      if (mc.field_1687 == null) {
        return;
      }
      float angle = angle();
      // Each frame may mesh for at most FRAME_NANOS, 2 ms, past now.
      LibraryModel.Step result = building.advance(now + FRAME_NANOS,
          eye(angle, building.width, building.height, building.length), angle);
      if (result == LibraryModel.Step.WORKING) {
        return;
      }
      // The builder is taken out of the fields before take() runs, so an exception from take()
      // still leaves no field pointing at the builder that the finally block closes.
      LibraryModel.Builder b = building;
      building = null;
      buildingKey = null;
      try {
        if (result == LibraryModel.Step.TOO_LARGE) {
          known.put(key, new Info(State.TOO_LARGE, b.width, b.height, b.length));
          return;
        }
        LibraryModel model = b.take();
        if (model == null) {
          known.put(key, new Info(State.FAILED, b.width, b.height, b.length));
        } else if (model.bytes > MODEL_BYTES) {
          model.close();
          known.put(key, new Info(State.TOO_LARGE, b.width, b.height, b.length));
        } else {
          models.put(key, model, model.bytes);
        }
      } finally {
        b.close();
      }
      return;
    }

    // A parse is requested once per hover after 300 ms, and not again while one for this key is
    // running.
    if (now - hoveredSince >= HOVER_NANOS && !key.equals(jobs.runningKey())) {
      LatestWins.Ticket<LibraryThumbnails.Key> ticket = jobs.request(key);
      if (ticket != null) {
        start(ticket, files);
      }
    }
  }

  /**
   * A builder for keep survives; passing null stops any builder.
   */
  private static void stopBuilding(LibraryThumbnails.Key keep) {
    if (building != null && !buildingKey.equals(keep)) {
      building.close();
      building = null;
      buildingKey = null;
    }
  }

  /** Parses off-thread; the builder itself is created back on the render thread. */
  private static void start(LatestWins.Ticket<LibraryThumbnails.Key> ticket, SchematicRepository files) {
    running++;
    started++;
    maxRunning = Math.max(maxRunning, running);
    class_310 mc = class_310.method_1551();
    CompletableFuture.supplyAsync(() -> {
      try {
        return parse(files, ticket.key());
      } catch (IOException ex) {
        // The lambda cannot throw a checked exception, so the IOException travels inside a
        // CompletionException.
        throw new java.util.concurrent.CompletionException(ex);
      }
    }, class_156.method_18349()).whenComplete((parsed, failure) ->
        mc.execute(() -> finished(ticket, parsed, failure, files)));
  }

  private static void finished(LatestWins.Ticket<LibraryThumbnails.Key> ticket, Parsed parsed,
                               Throwable failure, SchematicRepository files) {
    running--;
    LibraryThumbnails.Key key = ticket.key();
    // Results are recorded only when jobs.done accepts this ticket; either way the pending queue
    // below is still served.
    if (jobs.done(ticket)) {
      if (failure != null) {
        NorlaVio.LOGGER.debug("No 3D library preview for {}: {}", key.path(),
            ClientLoader.unwrap(failure).toString());
        known.put(key, new Info(State.FAILED, -1, 0, 0));
      } else if (parsed.state() != State.BUILT) {
        known.put(key, new Info(parsed.state(), parsed.width(), parsed.height(), parsed.length()));
      } else {
        known.put(key, new Info(State.LOADING, parsed.width(), parsed.height(), parsed.length()));
        // A builder is made only while the entry is still hovered, nothing else is meshing and a
        // level exists; otherwise the entry stays LOADING with its dimensions.
        if (key.equals(hovered) && building == null && class_310.method_1551().field_1687 != null) {
          try {
            building = new LibraryModel.Builder(parsed.data(), MODEL_BYTES, MESH_NANOS);
            buildingKey = key;
          } catch (RuntimeException ex) {
            // A malformed file is an entry problem, not a panel problem.
            NorlaVio.LOGGER.warn("No 3D library preview for {}", key.path(), ex);
            known.put(key, new Info(State.FAILED, parsed.width(), parsed.height(), parsed.length()));
          }
        }
      }
    }
    // Start the newest pending job if it is still hovered; drop it otherwise.
    LatestWins.Ticket<LibraryThumbnails.Key> next = jobs.next();
    if (next != null) {
      if (next.key().equals(hovered)) {
        start(next, files);
      } else {
        // A pending job for an entry no longer hovered is closed off without being parsed.
        jobs.done(next);
      }
    }
  }

  /**
   * Reads a listed file and checks it against the limits. A file that changed since it was listed
   * fails; one over the size or block limits comes back as {@link State#TOO_LARGE}.
   */
  private static Parsed parse(SchematicRepository files, LibraryThumbnails.Key key)
      throws IOException {
    // Links are not followed, and a size or modification time that differs from the listing makes
    // the parse fail.
    java.nio.file.attribute.BasicFileAttributes attributes = Files.readAttributes(
        files.confined(key.path()), java.nio.file.attribute.BasicFileAttributes.class,
        java.nio.file.LinkOption.NOFOLLOW_LINKS);
    if (attributes.size() != key.size()
        || attributes.lastModifiedTime().toMillis() != key.modified()) {
      throw new IOException("Changed since listed");
    }
    class_2487 root;
    try {
      root = files.readTag(key.path(), 8L * 1024 * 1024, 32L * 1024 * 1024);
    } catch (SchematicRepository.LibraryException tooBig) {
      // Only the file_limit reason means too large; every other LibraryException is rethrown.
      if (tooBig.reason.equals("file_limit")) {
        return new Parsed(null, State.TOO_LARGE, -1, 0, 0);
      }
      throw tooBig;
    } catch (RuntimeException failure) {
      // The NBT size accounting gave up: the file is too large, not broken.
      if (overBudget(failure)) {
        return new Parsed(null, State.TOO_LARGE, -1, 0, 0);
      }
      throw failure;
    }
    long[] declared = LibraryThumbnails.declaredSize(root);
    // The declared size is checked before the cells are decoded, so an oversized structure is
    // never read into cells.
    if (declared != null && !LibraryThumbnails.fits(declared)) {
      return new Parsed(null, State.TOO_LARGE,
          clamp(declared[0]), clamp(declared[1]), clamp(declared[2]));
    }
    com.norlavio.neoforge.schematic.SchematicData data =
        com.norlavio.neoforge.schematic.SchematicReaders.read(root);
    com.norlavio.core.GridBounds b = data.bounds();
    // Bounds are inclusive: min 0 and max 9 give a width of 10.
    int width = b.max().x() - b.min().x() + 1;
    int height = b.max().y() - b.min().y() + 1;
    int length = b.max().z() - b.min().z() + 1;
    int blocks = 0;
    for (com.norlavio.neoforge.schematic.SchematicData.Cell cell : data.cells()) {
      if (SchematicData.empty(cell.state())) {
        continue;
      }
      // Only non-empty cells count, and counting stops at the first one past 131_072.
      if (++blocks > MAX_BLOCKS) {
        return new Parsed(null, State.TOO_LARGE, width, height, length);
      }
    }
    return new Parsed(data, State.BUILT, width, height, length);
  }

  private static boolean overBudget(RuntimeException failure) {
    StackTraceElement[] trace = failure.getStackTrace();
    // Only a failure thrown from class_2505's own code counts as over budget; any other runtime
    // failure is rethrown by the caller.
    return trace.length > 0
        && trace[0].getClassName().equals(class_2505.class.getName());
  }

  private static int clamp(long side) {
    // Keeps a side in [0, Integer.MAX_VALUE]: -3 gives 0, 5_000_000_000 gives 2_147_483_647.
    return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, side));
  }

  /** The current angle of the rotating preview, or {@link #fixedAngle} when that is set. */
  private static float angle() {
    if (fixedAngle != null) {
      return fixedAngle;
    }
    // Treating the clock value as milliseconds, 12_000 ms at 30 degrees per second is exactly 360
    // degrees, so the angle stays in [0, 360) and wraps with no jump.
    return class_156.method_658() % 12_000L * DEGREES_PER_SECOND / 1_000f;
  }

  /** A camera position far out along the current viewing direction. */
  private static Vector3f eye(float angle, int width, int height, int length) {
    double tilt = Math.toRadians(TILT);
    double turn = Math.toRadians(angle);
    // With tilt 30 and angle 0 the eye sits at (w/2, h/2 + 2048, l/2 + about 3547).
    double far = 4_096;
    return new Vector3f(
        (float) (width / 2.0 - Math.cos(tilt) * Math.sin(turn) * far),
        (float) (height / 2.0 + Math.sin(tilt) * far),
        (float) (length / 2.0 + Math.cos(tilt) * Math.cos(turn) * far));
  }

  private record Line(class_5481 text, int color) {
  }

  private static void draw(class_332 gui, class_327 font, SchematicRepository.Entry entry, class_1799 icon,
                           LibraryThumbnails.Key key, State state, LibraryModel model,
                           int width, int height, int length, int rowY,
                           int screenWidth, int screenHeight) {
    int listLeft = screenWidth / 2 - 155;
    // A failed model has no picture.
    boolean picture = state != State.FAILED;
    PanelLayout.Box probe = PanelLayout.place(screenWidth, screenHeight, listLeft,
        98, rowY, 20, Integer.MAX_VALUE);
    // Below the list the picture sits left of the text, so the text gets what remains.
    int textWidth = !probe.beside() && picture
        ? probe.width() - 3 * PAD - (probe.height() - 2 * PAD)
        : probe.width() - 2 * PAD;
    java.util.ArrayList<Line> header = new java.util.ArrayList<>();
    java.util.ArrayList<Line> body = new java.util.ArrayList<>();
    java.util.ArrayList<String> card = new java.util.ArrayList<>();
    add(header, card, font, class_2561.method_43470(entry.displayName()), textWidth, 1, NAME);
    if (!entry.displayName().equals(entry.name())) {
      add(header, card, font, class_2561.method_43469("norlavio.library.meta.file",
          entry.name()), textWidth, 1, MUTED);
    }
    if (width > 0) {
      add(header, card, font, class_2561.method_43469("norlavio.layout.palette.size",
          width, length, height), textWidth, 1, MUTED);
    } else {
      // An empty line keeps the header the same height when the size is unknown.
      header.add(new Line(class_5481.field_26385, MUTED));
    }
    BlueprintMeta metadata = entry.details();
    if (metadata != null) {
      if (!metadata.description().isBlank()) {
        add(body, card, font, class_2561.method_43470(metadata.description().strip()), textWidth,
            probe.beside() ? 3 : 2, TEXT);
      }
      if (!metadata.tags().isEmpty()) {
        add(body, card, font, class_2561.method_43469("norlavio.library.meta.tags",
            String.join(", ", metadata.tags())), textWidth, 1, MUTED);
      }
    } else if (entry.meta() != null) {
      add(body, card, font, class_2561.method_43469("norlavio.library.meta.unreadable",
          LibraryScreen.problem(entry.meta().problem())), textWidth, 2, WARN);
    }
    class_2561 note = state == State.LOADING
        ? class_2561.method_43471("norlavio.library.panel.loading")
        : state == State.TOO_LARGE
            ? class_2561.method_43471("norlavio.library.panel.too_large") : null;
    if (note != null) {
      card.add(note.getString());
    }
    lastCard = List.copyOf(card);
    lastState = state;

    // Beside the list the panel is sized to fit the text and the picture; below the list the
    // picture takes the panel's height.
    int lines = header.size() + body.size();
    int side = probe.width() - 2 * PAD;
    PanelLayout.Box box = probe.beside() ? PanelLayout.place(screenWidth, screenHeight,
        listLeft, 98, rowY, 20,
        2 * PAD + lines * LINE + (picture ? side + PAD - 1 : 0)) : probe;
    if (box.beside()) {
      // Beside the list the picture shrinks to what the text leaves of the box height.
      side = Math.min(side, box.height() - 2 * PAD - lines * LINE - (PAD - 1));
    } else {
      side = box.height() - 2 * PAD;
    }
    org.joml.Matrix3x2fStack pose = gui.method_51448();
    lastBox = box;
    gui.method_71048();
    class_8002.method_47946(gui, box.x() + 3, box.y() + 3, box.width() - 6, box.height() - 6, null);

    int x = box.x() + PAD;
    int textY = box.y() + PAD;
    int modelX;
    int modelY;
    if (!box.beside() && picture) {
      modelX = box.x() + PAD;
      modelY = box.y() + PAD;
      x = modelX + side + PAD;
      for (Line line : header) {
        gui.method_35720(font, line.text(), x, textY, line.color());
        textY += LINE;
      }
    } else {
      for (Line line : header) {
        gui.method_35720(font, line.text(), x, textY, line.color());
        textY += LINE;
      }
      modelX = box.x() + (box.width() - side) / 2;
      modelY = textY + 2;
      if (picture) {
        textY += side + PAD - 1;
      }
    }
    for (Line line : body) {
      // A line that would not fit inside the panel is not drawn.
      if (textY + LINE > box.y() + box.height() - PAD + 2) {
        break;
      }
      gui.method_35720(font, line.text(), x, textY, line.color());
      textY += LINE;
    }

    if (picture && side > 8) {
      class_2960 thumbnail = LibraryThumbnails.get(key);
      // Until the model is built, its thumbnail stands in for it.
      if (state != State.BUILT && thumbnail != null) {
        PreviewGpu.blit(gui, thumbnail, modelX, modelY, modelX + side, modelY + side, 0, 1, 0, 1);
      } else if (state == State.TOO_LARGE) {
        // The 16 pixel icon is scaled by side / 32, at least 1: a 100 pixel side draws it at 48
        // pixels, centred and 5 pixels high.
        int scale = Math.max(1, side / 32);
        pose.pushMatrix();
        pose.translate(modelX + (side - 16 * scale) / 2f, modelY + (side - 16 * scale) / 2f - 5);
        pose.scale(scale, scale);
        gui.method_51427(icon, 0, 0);
        pose.popMatrix();
      }
      if (note != null) {
        java.util.List<class_5481> split = font.method_1728(note, side);
        int noteY = modelY + side - split.size() * LINE;
        // With no thumbnail, a loading note is centred; otherwise it sits at the foot of the
        // picture.
        if (thumbnail == null && state == State.LOADING) {
          noteY = modelY + (side - split.size() * LINE) / 2;
        }
        for (class_5481 part : split) {
          gui.method_35720(font, part, modelX + (side - font.method_30880(part)) / 2, noteY, MUTED);
          noteY += LINE;
        }
      }
    }
    if (model != null && side > 8) {
      drawModel(gui, model, modelX, modelY, side);
    }
  }

  /**
   * Wraps text into at most {@code most} lines, ending the last with an ellipsis when more would
   * follow. The full text goes to the card.
   */
  private static void add(java.util.List<Line> lines, java.util.List<String> card, class_327 font,
                          class_2561 text, int width, int most, int color) {
    card.add(text.getString());
    // Keep the wrap width positive.
    width = Math.max(8, width);
    java.util.List<class_5348> split =
        font.method_27527().method_27495(text, width, class_2583.field_24360);
    for (int i = 0; i < Math.min(most, split.size()); i++) {
      String part = split.get(i).getString();
      // Only the last allowed line gets an ellipsis, and only when the text wraps to more lines
      // than allowed.
      if (i == most - 1 && split.size() > most) {
        part = font.method_27523(part, width - font.method_1727("...")).stripTrailing() + "...";
      }
      lines.add(new Line(class_2561.method_43470(part).method_30937(), color));
    }
  }

  /** Renders the model into the offscreen picture and blits that into the panel. */
  private static void drawModel(class_332 gui, LibraryModel model, int x, int y, int side) {
    class_310 mc = class_310.method_1551();
    if (picture == null) {
      picture = new PreviewGpu.Picture();
    }
    if (features == null) {
      features = new PreviewFeatures();
    }
    // The picture is rendered at the window's GUI scale.
    int pixels = side * mc.method_22683().method_4495();
    float angle = angle();
    picture.begin(pixels, pixels, side, side);
    try {
      double scale = PanelLayout.fitScale(model.width, model.height, model.length,
          side, side, TILT) * 0.92;
      double depth = PanelLayout.depthScale(model.width, model.height, model.length, scale, MAX_DEPTH);
      Matrix4f modelView = new Matrix4f()
          .translate(side / 2f, side / 2f, 0)
          .scale((float) scale, (float) -scale, (float) (scale * depth))
          .rotateX((float) Math.toRadians(TILT))
          .rotateY((float) Math.toRadians(angle))
          .translate(-model.width / 2f, -model.height / 2f, -model.length / 2f);
      // A true result counts as one resort.
      if (model.draw(modelView, angle, eye(angle, model.width, model.height, model.length),
          RESORT_DEGREES, features, mc.method_61966().method_60637(false))) {
        resorts++;
      }
    } finally {
      picture.end();
    }
    if (picture.id() != null) {
      // The last two coordinates are swapped relative to the thumbnail blit, so the rows are drawn
      // in the opposite order.
      PreviewGpu.blit(gui, picture.id(), x, y, x + side, y + side, 0, 1, 1, 0);
    }
    // Recorded only while the angle is pinned.
    if (fixedAngle != null) {
      lastOverride = PreviewGpu.outputRedirected();
      // The placed list is copied, so lastDrawn keeps the geometry of this draw.
      lastDrawn = new Drawn(model.width, model.height, model.length, model.bytes,
          java.util.List.copyOf(model.placed));
    }
  }
}
