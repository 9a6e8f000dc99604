package com.norlavio.neoforge.client;

import com.norlavio.core.GridBounds;
import com.norlavio.core.library.BlueprintMeta;
import com.norlavio.core.library.ByteLru;
import com.norlavio.core.library.LatestWins;
import com.norlavio.core.library.PanelLayout;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.neoforge.schematic.SchematicReaders;
import com.norlavio.neoforge.schematic.SchematicRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The hover card of the schematic library: the file's details next to a
 *  tilted, spinning 3D model. Files are parsed off the render thread and
 *  meshed in bounded slices per frame; finished models are cached by size
 *  in bytes. */
final class LibraryPanel {

    private LibraryPanel() {
    }

    /**
     * Total bytes the model cache may hold (32 MiB), twice MODEL_BYTES.
     */
    static final long CACHE_BYTES = 32L << 20;
    /** Most bytes one model may take. */
    static final long MODEL_BYTES = 16L << 20;
    /** Most non-empty blocks a file may have and still be meshed. */
    static final int MAX_BLOCKS = 128 * 1024;
    /** The slice the mesher gets per frame. */
    static final long FRAME_NANOS = 2_000_000;
    /** Time budget handed to each model build. */
    static final long MESH_NANOS = 1_500_000_000;
    static final long HOVER_NANOS = 300_000_000;
    static final float TILT = 30f;
    /**
     * With the 12-second clock in angle, this makes exactly one full turn: 12,000 ms times 30 /
     * 1000 is 360 degrees.
     */
    static final float DEGREES_PER_SECOND = 30f;
    /** Handed to the model's draw, which reports when it re-sorted. */
    static final float RESORT_DEGREES = 35f;

    private static final int MAX_DEPTH = 120;

    private static final int PAD = 5;
    private static final int LINE = 10;

    /** Distinct files whose answer is remembered. */
    private static final int MAX_KNOWN = 1024;

    /** Where a file stands. */
    enum State {
        LOADING, BUILT, TOO_LARGE, FAILED
    }

    private static final int NAME = 0xFFFFFFFF;
    private static final int MUTED = 0xFFBFC9BA;
    private static final int TEXT = 0xFFE0E0E0;
    private static final int WARN = 0xFFFFD084;

    private record Info(State state, int width, int height, int length) {
    }

    private record Parsed(SchematicData data, State state, int width, int height, int length) {
    }

    private static final ByteLru<LibraryThumbnails.Key, LibraryModel> models =
            new ByteLru<>(CACHE_BYTES, LibraryModel::close);
    /** What every file answered, so a file that failed or is too large is
     *  not parsed again. The key carries the file's size and modification
     *  time as listed. */
    private static final Map<LibraryThumbnails.Key, Info> known =
            new LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<LibraryThumbnails.Key, Info> eldest) {
                    return size() > MAX_KNOWN;
                }
            };

    /** Newest wins, no matter which order the files answer. */
    private static final LatestWins<LibraryThumbnails.Key> jobs = new LatestWins<>();

    /** The one model mid-build. */
    private static LibraryModel.Builder building;
    private static LibraryThumbnails.Key buildingKey;

    private static LibraryThumbnails.Key hovered;
    private static long hoveredSince;
    private static Level level;
    private static PreviewGpu.Picture picture;
    private static PreviewFeatures features;

    /** When set, pins the spin and records what was drawn. */
    static Float fixedAngle;
    static Path forced;
    static int running;
    /** High-water mark of parses running at once. */
    static int maxRunning;
    static int started;
    /** Times the model reported a resort while drawing. */
    static int resorts;
    /** Whether the preview output was redirected in the last pinned frame. */
    static boolean lastOverride;
    static State lastState;
    static PanelLayout.Box lastBox;
    /** Every line the card carries, including the footnote. */
    static List<String> lastCard = List.of();
    /** What the last pinned frame drew. */
    static Drawn lastDrawn;

    record Drawn(int width, int height, int length, long bytes,
                 List<Vec3> blockEntities) {
    }

    /** Models currently cached. */
    static int cachedModels() {
        return models.size();
    }

    static long cachedBytes() {
        return models.bytes();
    }

    /** Whether a build is mid-mesh. */
    static boolean meshing() {
        return building != null;
    }

    /** Forgets every model, answer and pending job. */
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

    static void resourceReload() {
        close();
    }

    private static void releaseAll() {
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

    /** Draws the card for the hovered entry, or clears the card state when
     *  nothing is hovered. */
    static void render(GuiGraphicsExtractor gui, Font font, SchematicRepository files,
                       SchematicRepository.Entry entry, ItemStack icon,
                       int rowY, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.getInstance();
        // Compared by identity. Any change of level, including leaving one, voids pending jobs and
        // frees every model, answer and GPU resource.
        if (mc.level != level) {
            jobs.invalidate();
            releaseAll();
            level = mc.level;
        }
        // Cached models and answers are kept; only the card state and any build in progress are
        // dropped.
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
        // A new hover restarts the hover delay. A build for the same key survives.
        if (!key.equals(hovered)) {
            hovered = key;
            hoveredSince = now;
            stopBuilding(key);
        }
        try {
            step(key, files, now);
        } catch (RuntimeException failure) {
            // One failed preview costs this file its picture; the card still
            // draws and the builder is closed before it is dropped.
            NorlaVio.LOGGER.warn(
                    "No 3D library preview for {}", entry.relativePath(), failure);
            stopBuilding(null);
            // A width of -1 makes the card show a blank line instead of the size.
            known.put(key, new Info(State.FAILED, -1, 0, 0));
        }
        LibraryModel model = models.get(key);
        Info info = known.get(key);
        // A cached model always shows as BUILT. An answer still in LOADING (parsed, not yet
        // meshed) shows as loading.
        State state = model != null ? State.BUILT
                : info != null && info.state() != State.LOADING ? info.state() : State.LOADING;
        int width = model != null ? model.width : info == null ? -1 : info.width();
        int height = model != null ? model.height : info == null ? 0 : info.height();
        int length = model != null ? model.length : info == null ? 0 : info.length();
        draw(gui, font, entry, icon, key, state, model, width, height, length,
                rowY, screenWidth, screenHeight);
    }

    private static void step(LibraryThumbnails.Key key, SchematicRepository files, long now) {
        Minecraft mc = Minecraft.getInstance();
        // Order matters: a cached model wins, then a remembered failure or oversize, then the
        // build for this key, and only then a new parse.
        if (models.contains(key)) {
            return;
        }
        Info info = known.get(key);
        if (info != null && (info.state() == State.TOO_LARGE || info.state() == State.FAILED)) {
            return;
        }
        if (building != null && key.equals(buildingKey)) {
            if (mc.level == null) {
                return;
            }
            float angle = angle();
            // Each frame gives the builder a deadline 2 ms from now.
            LibraryModel.Step result = building.advance(
                    now + FRAME_NANOS, eye(angle, building.width, building.height, building.length), angle);
            if (result == LibraryModel.Step.WORKING) {
                return;
            }
            // The builder is detached before take, so a throw there leaves no stale builder, and
            // the finally closes it on every path.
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
                    // No model came out of the build.
                    known.put(key, new Info(State.FAILED, b.width, b.height, b.length));
                } else if (model.bytes > MODEL_BYTES) {
                    // Meshed bigger than one model may be.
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
        // A parse starts only after the entry has been hovered for HOVER_NANOS, and never twice
        // for the key already running.
        if (now - hoveredSince < HOVER_NANOS || key.equals(jobs.runningKey())) {
            return;
        }
        LatestWins.Ticket<LibraryThumbnails.Key> ticket = jobs.request(key);
        if (ticket != null) {
            start(ticket, files);
        }
    }

    /** Closes the build in progress unless it is for {@code keep}. */
    private static void stopBuilding(LibraryThumbnails.Key keep) {
        // building and buildingKey are always set and cleared together, so buildingKey is non-null
        // here. A null keep closes any build.
        if (building != null && !buildingKey.equals(keep)) {
            building.close();
            building = null;
            buildingKey = null;
        }
    }

    private static void start(LatestWins.Ticket<LibraryThumbnails.Key> ticket, SchematicRepository files) {
        // Only touched on the client thread: here and in finished.
        running++;
        started++;
        maxRunning = Math.max(maxRunning, running);
        Minecraft mc = Minecraft.getInstance();
        // Parsing runs off the render thread; the result comes back on the
        // client thread.
        CompletableFuture.supplyAsync(() -> {
                    try {
                        return parse(files, ticket.key());
                    } catch (IOException ex) {
                        throw new CompletionException(ex);
                    }
                }, Util.backgroundExecutor())
                .whenComplete((parsed, failure) -> mc.execute(() -> finished(ticket, parsed, failure, files)));
    }

    /** On the client thread: records what the parse answered and starts
     *  meshing if the file is still hovered. */
    private static void finished(LatestWins.Ticket<LibraryThumbnails.Key> ticket,
                                 Parsed parsed, Throwable failure, SchematicRepository files) {
        running--;
        LibraryThumbnails.Key key = ticket.key();
        // Only a ticket that jobs.done accepts has its answer recorded; any other result is
        // dropped, though running still went down above.
        if (jobs.done(ticket)) {
            if (failure != null) {
                // A bad file only loses its preview.
                NorlaVio.LOGGER.debug(
                        "No 3D library preview for {}: {}", key.path(), ClientLoader.unwrap(failure).toString());
                known.put(key, new Info(State.FAILED, -1, 0, 0));
            } else if (parsed.state() != State.BUILT) {
                known.put(key, new Info(parsed.state(), parsed.width(), parsed.height(), parsed.length()));
            } else {
                // LOADING with known sides means parsed but not meshed. If the file is no longer
                // hovered or another build is running, the data is dropped and a later hover
                // parses it again, since step does not stop on LOADING.
                known.put(key, new Info(State.LOADING, parsed.width(), parsed.height(), parsed.length()));
                if (key.equals(hovered) && building == null
                        && Minecraft.getInstance().level != null) {
                    try {
                        building = new LibraryModel.Builder(parsed.data(), MODEL_BYTES, MESH_NANOS);
                        buildingKey = key;
                    } catch (RuntimeException ex) {
                        // A failed builder setup only costs this file its preview.
                        NorlaVio.LOGGER.warn("No 3D library preview for {}", key.path(), ex);
                        known.put(key, new Info(State.FAILED, parsed.width(), parsed.height(), parsed.length()));
                    }
                }
            }
        }
        // The next queued ticket starts only if its file is still hovered; otherwise it is marked
        // done so it does not stay queued.
        LatestWins.Ticket<LibraryThumbnails.Key> next = jobs.next();
        if (next != null) {
            if (next.key().equals(hovered)) {
                start(next, files);
            } else {
                jobs.done(next);
            }
        }
    }

    private static Parsed parse(SchematicRepository files, LibraryThumbnails.Key key) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(
                files.confined(key.path()), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        // Size and modification time (in milliseconds) must match the listing key, or the file
        // counts as changed.
        if (attributes.size() != key.size() || attributes.lastModifiedTime().toMillis() != key.modified()) {
            // The file changed since it was listed.
            throw new IOException("Changed since listed");
        }
        CompoundTag root;
        try {
            root = files.readTag(key.path(), LibraryThumbnails.FILE_BYTES, LibraryThumbnails.DECODED_BYTES);
        } catch (SchematicRepository.LibraryException tooBig) {
            // Over the file size cap: too large, not broken.
            if (tooBig.reason.equals("file_limit")) {
                return new Parsed(null, State.TOO_LARGE, -1, 0, 0);
            }
            throw tooBig;
        } catch (RuntimeException failure) {
            // The NBT reader's size budget ran out: too large, not broken.
            if (!overBudget(failure)) {
                throw failure;
            }
            return new Parsed(null, State.TOO_LARGE, -1, 0, 0);
        }
        // The declared size decides before the data is read.
        long[] declared = LibraryThumbnails.declaredSize(root);
        // The declared sides are checked against LibraryThumbnails.fits before
        // SchematicReaders.read, so an oversized file is never fully decoded.
        if (declared != null && !LibraryThumbnails.fits(declared)) {
            return new Parsed(null, State.TOO_LARGE, clamp(declared[0]), clamp(declared[1]), clamp(declared[2]));
        }
        SchematicData data = SchematicReaders.read(root);
        GridBounds b = data.bounds();
        // Bounds are inclusive: min 0 and max 9 give a side of 10.
        int width = b.max().x() - b.min().x() + 1;
        int height = b.max().y() - b.min().y() + 1;
        int length = b.max().z() - b.min().z() + 1;
        int blocks = 0;
        for (SchematicData.Cell cell : data.cells()) {
            // Counting stops at the first non-empty block past MAX_BLOCKS (131,072), so huge files
            // are not scanned to the end.
            if (!SchematicData.empty(cell.state()) && ++blocks > MAX_BLOCKS) {
                return new Parsed(null, State.TOO_LARGE, width, height, length);
            }
        }
        return new Parsed(data, State.BUILT, width, height, length);
    }

    /** Whether the failure was thrown directly by vanilla's NbtAccounter. */
    private static boolean overBudget(RuntimeException failure) {
        // Only the top frame is checked, so a budget error that is wrapped or rethrown elsewhere
        // counts as a failure, not as too large.
        StackTraceElement[] trace = failure.getStackTrace();
        return trace.length > 0 && trace[0].getClassName().equals(NbtAccounter.class.getName());
    }

    private static int clamp(long side) {
        // Negative sides become 0 and sides past the int range become Integer.MAX_VALUE, e.g.
        // 3,000,000,000 gives 2,147,483,647.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, side));
    }

    /** Spin angle in degrees from a millisecond clock, unless pinned. */
    private static float angle() {
        // The clock wraps every 12,000 ms, so the angle stays in [0, 360); 3,000 ms gives 90
        // degrees.
        return fixedAngle != null ? fixedAngle : (Util.getMillis() % 12000L) * DEGREES_PER_SECOND / 1000f;
    }

    /** The spun viewpoint, in the builder's model space. */
    private static Vector3f eye(float angle, int width, int height, int length) {
        double tilt = Math.toRadians(TILT);
        double turn = Math.toRadians(angle);
        // The eye sits 4096 blocks from the model's center along the view direction. At angle 0
        // that is 2048 up and about 3547 along z.
        double far = 4096;
        return new Vector3f(
                (float) (width / 2.0 - Math.cos(tilt) * Math.sin(turn) * far),
                (float) (height / 2.0 + Math.sin(tilt) * far),
                (float) (length / 2.0 + Math.cos(tilt) * Math.cos(turn) * far));
    }

    private record Line(FormattedCharSequence text, int color) {
    }

    /** Lays out the text, sizes the box to it and draws the card. Beside
     *  the list the picture sits under the header; otherwise it is a square
     *  left of the text, as tall as the box. */
    private static void draw(GuiGraphicsExtractor gui, Font font, SchematicRepository.Entry entry,
                             ItemStack icon, LibraryThumbnails.Key key, State state, LibraryModel model,
                             int width, int height, int length, int rowY,
                             int screenWidth, int screenHeight) {
        int listLeft = screenWidth / 2 - 155;
        boolean showsPicture = state != State.FAILED;
        PanelLayout.Box probe = PanelLayout.place(screenWidth, screenHeight, listLeft, 98, rowY, 20, Integer.MAX_VALUE);
        // With the picture left of the text, the text wraps to what the
        // square leaves of the box.
        int textWidth = !probe.beside() && showsPicture
                ? probe.width() - 15 - (probe.height() - 10) : probe.width() - 10;

        ArrayList<Line> header = new ArrayList<>();
        ArrayList<Line> body = new ArrayList<>();
        ArrayList<String> card = new ArrayList<>();
        add(header, card, font, Component.literal(entry.displayName()), textWidth, 1, NAME);
        if (!entry.displayName().equals(entry.name())) {
            add(header, card, font, Component.translatable("norlavio.library.meta.file", entry.name()),
                    textWidth, 1, MUTED);
        }
        if (width > 0) {
            add(header, card, font,
                    Component.translatable("norlavio.layout.palette.size", width, length, height),
                    textWidth, 1, MUTED);
        } else {
            // An empty line keeps the header height the same while the size is unknown.
            header.add(new Line(FormattedCharSequence.EMPTY, MUTED));
        }
        BlueprintMeta details = entry.details();
        if (details != null) {
            if (!details.description().isBlank()) {
                add(body, card, font, Component.literal(details.description().strip()),
                        textWidth, probe.beside() ? 3 : 2, TEXT);
            }
            if (!details.tags().isEmpty()) {
                add(body, card, font,
                        Component.translatable("norlavio.library.meta.tags", String.join(", ", details.tags())),
                        textWidth, 1, MUTED);
            }
        } else if (entry.meta() != null) {
            add(body, card, font, Component.translatable("norlavio.library.meta.unreadable",
                    LibraryScreen.problem(entry.meta().problem())), textWidth, 2, WARN);
        }
        Component note = state == State.LOADING
                ? Component.translatable("norlavio.library.panel.loading")
                : state == State.TOO_LARGE
                        ? Component.translatable("norlavio.library.panel.too_large") : null;
        if (note != null) {
            card.add(note.getString());
        }
        lastCard = List.copyOf(card);
        lastState = state;

        int lines = header.size() + body.size();
        int side = probe.width() - 10;
        // Beside the list, the box is placed again, tall enough for the lines, the square and a
        // 4-pixel gap.
        PanelLayout.Box box = probe.beside()
                ? PanelLayout.place(screenWidth, screenHeight, listLeft, 98, rowY, 20, 10 + lines * LINE + (showsPicture ? side + 4 : 0))
                : probe;
        if (box.beside()) {
            // The square shrinks to whatever height the text leaves.
            side = Math.min(side, box.height() - 10 - lines * LINE - 4);
        } else {
            side = box.height() - 10;
        }

        Matrix3x2fStack pose = gui.pose();
        lastBox = box;
        gui.nextStratum();
        TooltipRenderUtil.extractTooltipBackground(gui, box.x() + 3, box.y() + 3, box.width() - 6, box.height() - 6, null);
        int textX = box.x() + PAD;
        int y = box.y() + PAD;
        int pictureX;
        int pictureY;
        if (box.beside() || !showsPicture) {
            for (Line line : header) {
                gui.text(font, line.text(), textX, y, line.color());
                y += LINE;
            }
            pictureX = box.x() + (box.width() - side) / 2;
            pictureY = y + 2;
            if (showsPicture) {
                y += side + 4;
            }
        } else {
            pictureX = box.x() + PAD;
            pictureY = box.y() + PAD;
            textX = pictureX + side + PAD;
            for (Line line : header) {
                gui.text(font, line.text(), textX, y, line.color());
                y += LINE;
            }
        }
        for (Line line : body) {
            // Body lines that would pass the bottom padding (with 2 pixels of slack) are dropped.
            // Header lines always draw.
            if (y + LINE > box.y() + box.height() - PAD + 2) {
                break;
            }
            gui.text(font, line.text(), textX, y, line.color());
            y += LINE;
        }

        if (showsPicture && side > 8) {
            Identifier thumbnail = LibraryThumbnails.get(key);
            // A stored thumbnail stands in until the model is built. After that, the live model
            // draws instead.
            if (state != State.BUILT && thumbnail != null) {
                AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(thumbnail);
                gui.blit(texture.getTextureView(), PreviewGpu.clampSampler(true),
                        pictureX, pictureY, pictureX + side, pictureY + side, 0, 1, 0, 1);
            } else if (state == State.TOO_LARGE) {
                // Example: a 100-pixel square gives scale 3, a 48-pixel icon centered and raised
                // by 5.
                int scale = Math.max(1, side / 32);
                pose.pushMatrix();
                pose.translate(pictureX + (side - 16 * scale) / 2f, pictureY + (side - 16 * scale) / 2f - 5);
                pose.scale(scale, scale);
                gui.item(icon, 0, 0);
                pose.popMatrix();
            }
            if (note != null) {
                List<FormattedCharSequence> split = font.split(note, side);
                int noteY = pictureY + side - split.size() * LINE;
                // The note sits at the foot of the square, or in its middle while loading with
                // nothing behind it.
                if (thumbnail == null && state == State.LOADING) {
                    noteY = pictureY + (side - split.size() * LINE) / 2;
                }
                for (FormattedCharSequence part : split) {
                    gui.text(font, part, pictureX + (side - font.width(part)) / 2, noteY, MUTED);
                    noteY += LINE;
                }
            }
        }
        if (model != null && side > 8) {
            drawModel(gui, model, pictureX, pictureY, side);
        }
    }

    /** Adds at most {@code most} wrapped lines, cutting the last one short
     *  with an ellipsis, and records the full text on the card. */
    private static void add(List<Line> lines, List<String> card, Font font, Component text,
                            int width, int most, int color) {
        card.add(text.getString());
        // Keeps the wrap width at least 8 on a very narrow box.
        width = Math.max(8, width);
        List<FormattedText> split = font.getSplitter().splitLines(text, width, Style.EMPTY);
        for (int i = 0; i < Math.min(most, split.size()); i++) {
            String part = split.get(i).getString();
            // Only the last allowed line is cut, and only if more lines remain.
            if (i == most - 1 && split.size() > most) {
                part = font.plainSubstrByWidth(part, width - font.width("...")).stripTrailing() + "...";
            }
            lines.add(new Line(Component.literal(part).getVisualOrderText(), color));
        }
    }

    /** Draws the model tilted and spinning into an offscreen picture, then
     *  blits that picture into the square. */
    private static void drawModel(GuiGraphicsExtractor gui, LibraryModel model, int x, int y, int side) {
        Minecraft mc = Minecraft.getInstance();
        if (picture == null) {
            picture = new PreviewGpu.Picture();
        }
        if (features == null) {
            features = new PreviewFeatures();
        }
        int guiScale = mc.getWindow().getGuiScale();
        // The picture is sized in window pixels. At GUI scale 2, a 100-pixel square renders at 200
        // by 200.
        int pixels = side * guiScale;
        float angle = angle();
        picture.begin(pixels, pixels, side, side);
        try {
            // The 0.92 factor leaves a margin inside the square.
            double scale = PanelLayout.fitScale(model.width, model.height, model.length, side, side, TILT) * 0.92;
            double depth = PanelLayout.depthScale(model.width, model.height, model.length, scale, MAX_DEPTH);
            Matrix4f modelView = new Matrix4f()
                    .translate(side / 2f, side / 2f, 0f)
                    .scale((float) scale, (float) -scale, (float) (scale * depth))
                    .rotateX((float) Math.toRadians(TILT))
                    .rotateY((float) Math.toRadians(angle))
                    // Spin around the model's center.
                    .translate(-model.width / 2f, -model.height / 2f, -model.length / 2f);
            if (model.draw(modelView, angle, eye(angle, model.width, model.height, model.length),
                    RESORT_DEGREES, features, mc.getDeltaTracker().getGameTimeDeltaPartialTick(false))) {
                resorts++;
            }
        } finally {
            // The picture is ended even if the draw throws.
            picture.end();
        }

        // The v coordinates run from 1 to 0, flipping the offscreen picture vertically.
        gui.blit(picture.view(), PreviewGpu.clampSampler(false), x, y, x + side, y + side, 0, 1, 1, 0);
        // The redirect flag and what was drawn are recorded only while the angle is pinned.
        if (fixedAngle != null) {
            lastOverride = PreviewGpu.outputRedirected();
            lastDrawn = new Drawn(model.width, model.height, model.length, model.bytes, List.copyOf(model.placed));
        }
    }
}
