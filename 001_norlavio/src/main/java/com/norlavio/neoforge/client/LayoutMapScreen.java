/*
 * Runs an interactive top-down editor for a layout of schematic pieces: a palette of pieces on the
 * left, a pannable and zoomable block map in the middle, a side panel for the selected piece and a
 * message strip along the bottom. The static current session outlives the screen, so reopening
 * resumes the same layout. Every relayout recomputes each region's bounds from the window size and
 * rebuilds the widgets, while drawing, hit tests and drags convert between screen pixels and block
 * coordinates through camX, camZ and ppb. Piece reads, adds and saves run asynchronously and
 * report back through callbacks that set status and relayout only while this screen is shown. A
 * running build takes over input and draws a progress overlay until it finishes or is cancelled.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.core.layout.LayoutDocument;
import com.norlavio.core.layout.Orientation;
import com.norlavio.core.layout.Placement;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.schematic.ImportChoices;
import com.norlavio.neoforge.schematic.ImportException;
import com.norlavio.neoforge.schematic.LayoutComposer;
import com.norlavio.neoforge.schematic.LayoutFiles;
import com.norlavio.neoforge.schematic.SchematicRepository;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.class_156;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_746;
import net.minecraft.class_7919;

/**
 * Only current and groundShown are static, so they are the only state besides the session that
 * survives closing and reopening the map; every other field belongs to one screen instance.
 */
final class LayoutMapScreen extends PortScreen {
    /**
     * PAN moves the camera with the pointer; PIECE carries heldId, fresh from the palette when
     * heldIndex is -1, or lifted from an existing placement otherwise.
     */
    private enum Drag { NONE, PAN, PIECE }

    /**
     * Set by each open call and never cleared here, so open(parent) without a session returns to
     * the layout last edited.
     */
    private static LayoutSession current;

    private final class_437 parent;
    private final LayoutSession session;
    /**
     * Made on the first init; it stays null when the library folder cannot be opened, and then the
     * palette is not read while saving and building report file.error instead.
     */
    private SchematicRepository repository;
    /**
     * The latest build started; finish callbacks from any older build compare against this and are
     * ignored.
     */
    private LayoutBuild build;

    /**
     * Empty text means there is no status, and stripMessages leaves it out.
     */
    private class_2561 status = class_2561.method_43473();
    /**
     * Piece ids or path keys whose read or add is still in flight; while a key is here its palette
     * row says it is reading.
     */
    private final Set<String> reading = new HashSet<>();
    /**
     * Reads that came back with a problem, kept by piece id so resolve can ask the import question
     * again; a later read without a problem removes the entry.
     */
    private final Map<String, SchematicLoad.Loaded> problems = new HashMap<>();
    /**
     * Import questions queued by failed adds; tick runs at most one per tick, and only while this
     * screen is shown and no build runs.
     */
    private final Deque<Runnable> resolutions = new ArrayDeque<>();
    /**
     * Guards the palette read so it starts on the first init only, not on every relayout.
     */
    private boolean started;
    /**
     * Decides what Done and Escape lead to; it is told when a build finishes, and on failure it
     * gets the session revision.
     */
    private final LayoutDone exit = new LayoutDone();
    private class_4185 cancelBuild;
    /**
     * Static, so the ground toggle keeps its state across screens.
     */
    private static boolean groundShown = true;
    /**
     * Made on demand by tick while the ground is shown, and closed when it is hidden or the screen
     * is removed.
     */
    private LayoutGround ground;

    /**
     * Private: screens are made through open, which also records the session as current.
     */
    private LayoutMapScreen(class_437 parent, LayoutSession session) {
        super(text("title"));
        this.parent = parent;
        this.session = session;
    }

    /**
     * Resumes the remembered session, or starts a new one named by the default_name translation
     * when there is none yet.
     */
    static void open(class_437 parent) {
        open(parent, current != null ? current : LayoutSession.create(text("default_name").getString()));
    }

    /**
     * Stops the piece tool before showing the map, and makes this session the one that a later
     * open(parent) resumes.
     */
    static void open(class_437 parent, LayoutSession session) {
        LayoutPieceTool.stop();
        current = session;
        ClientBridge.setScreen(class_310.method_1551(), new LayoutMapScreen(parent, session));
    }

    static LayoutSession current() {
        return current;
    }

    /** Whether the preview currently shows the latest build of this layout. */
    static boolean previewShowsLayout() {
        // True only when there is a latest build, the preview holds a schematic, and keptTransform
        // returns a transform for the preview's source, that build and the preview's transform.
        return current != null && current.latest() != null && PreviewClient.schematic != null
                && LayoutSession.keptTransform(PreviewClient.source, current.latest(), PreviewClient.transform) != null;
    }

    /** The translation key suffix that names why a file operation failed. */
    static String reason(Throwable failure) {
        // Checked in order: the library's own exceptions carry their reason key, standard file
        // errors map to fixed keys, an IOException whose message mentions escapes becomes outside,
        // and anything else becomes error.
        if (failure instanceof LayoutFiles.LayoutFileException bad) return bad.reason;
        if (failure instanceof SchematicRepository.LibraryException library) return library.reason;
        if (failure instanceof NoSuchFileException || failure instanceof FileNotFoundException) return "missing";
        if (failure instanceof AccessDeniedException) return "access_denied";
        if (failure instanceof ImportException) return "unreadable";
        if (failure instanceof IOException && failure.getMessage() != null
                && failure.getMessage().contains("escapes")) return "outside";
        return "error";
    }

    /**
     * Every key gets the norlavio.layout. prefix, so text("saved", name) looks up
     * norlavio.layout.saved with name as its argument.
     */
    static class_2561 text(String key, Object... args) {
        return class_2561.method_43469("norlavio.layout." + key, args);
    }

    /**
     * Runs on every relayout, not just on open, and rebuilds the whole widget set, so each step
     * here has to be repeatable.
     */
    @Override protected void method_25426() {
        // Tried once; a failure leaves repository null and puts the reason in the status strip.
        if (repository == null) {
            try {
                repository = new SchematicRepository(field_22787.field_1697.toPath());
            } catch (IOException ex) {
                NorlaVio.LOGGER.warn("Could not open the schematic library", ex);
                status = text("file." + reason(ex));
            }
        }
        if (!started) {
            started = true;
            if (repository != null) readPalette();
        }
        // While a build runs, the cancel button is the only widget, so clicks and keys cannot edit
        // the layout under the progress overlay.
        if (build != null && build.running()) {
            // Keeps stripLaidOut in step with the current messages even though no strip is laid
            // out during a build.
            stripLaidOut = stripRows().size();
            // Matches where drawOverlay writes the cancel hint: six below the middle, ten pixels
            // per wrapped line and four more. A hint that wraps to two lines on a 240-high screen
            // puts the button at 120 + 6 + 20 + 4 = 150.
            int below = field_22790 / 2 + 6 + field_22793.method_1728(text("build.cancel_hint"), field_22789 - 20).size() * 10 + 4;
            cancelBuild = this.method_37063(IconButton.builder(
                            IconButton.Icon.STOP,
                            class_2561.method_43471("gui.cancel"),
                            button -> build.cancel())
                    .bounds(field_22789 / 2 - 50, below, 100, 20).build());
            return;
        }

        /* Keep the view and keep it centred when the window changes shape, but only once the
         * map already has a framing: the first build must frame the pieces, not the empty map. */
        boolean resized = framed && mapW > 0 && mapH > 0
                && (field_22789 != lastWidth || field_22790 != lastHeight);
        // Taken before mapW and mapH are recomputed below: the block at the old map's centre, used
        // to recentre after a resize.
        int oldW = mapW;
        int oldH = mapH;
        double centreX = camX + oldW / 2.0 / ppb;
        double centreZ = camZ + oldH / 2.0 / ppb;
        // Remembered so the next init can tell a window resize from a plain relayout.
        lastWidth = field_22789;
        lastHeight = field_22790;

        // The toolbar widgets are placed left to right in this order and wrap to a new row when
        // the screen is too narrow.
        Flow toolbar = new Flow();
        LayoutDocument document = session.document();
        this.method_37063(toolbar.place(IconButton.builder(
                        IconButton.Icon.FOLDER,
                        text("add_pieces"),
                        button -> ClientBridge.setScreen(field_22787,
                                new LibraryScreen(this, this::addPieces)))
                .bounds(0, 0, 20, 20).build(), null));
        class_342 nameField = new class_342(field_22793, 0, 0, 100, 20, text("name"));
        nameField.method_1880(64);
        nameField.method_1852(document.name());
        nameField.method_47404(text("name"));
        // Each edit is stripped and offered to the session; the text switches colour when setName
        // refuses it and switches back once a name is accepted.
        nameField.method_1863(value -> nameField.method_1868(
                session.setName(value.strip()) ? 0xFFE0E0E0 : 0xFFFF6060));
        this.method_37063(toolbar.place(nameField, text("name_tooltip")));
        this.method_37063(toolbar.place(IconButton.builder(
                        IconButton.Icon.SAVE, text("save"), button -> save())
                .textOnly().bounds(0, 0, 20, 20).build(), text("save_tooltip")));
        // Flips the shared toggle; hiding the ground closes its view at once, and the relayout
        // rebuilds the button with its new on/off label.
        this.method_37063(toolbar.place(class_4185.method_46430(
                        text("ground", class_2561.method_43471(groundShown ? "options.on" : "options.off")), button -> {
                    groundShown = !groundShown;
                    if (!groundShown && ground != null) {
                        ground.close();
                        ground = null;
                    }
                    method_41843();
                }).method_46434(0, 0, 20, 20).method_46431(), text("ground_tooltip")));
        this.method_37063(toolbar.place(WikiHelp.button(this, false, 0, 0, 20, false), null));
        // exit picks the action from the session and whether the preview shows this layout, and
        // act carries it out.
        this.method_37063(toolbar.place(IconButton.builder(
                        IconButton.Icon.DONE, class_2561.method_43471("gui.done"),
                        button -> act(exit.done(session, previewShowsLayout())))
                .textOnly().bounds(0, 0, 20, 20).build(), text("done_tooltip")));

        // Everything below the toolbar starts four pixels under its last row, however many rows it
        // wrapped into.
        int top = toolbar.y + toolbar.rowHeight + 4;
        paletteX = 4;
        paletteY = top;
        // A quarter of the screen width, kept between 96 and 140: width 480 gives 120, 800 gives
        // 140, 320 gives 96.
        paletteW = Math.max(96, Math.min(140, field_22789 / 4));
        listTop = paletteY + 2;
        // A pick past the end is dropped when placements have gone, and the selected piece follows
        // the picked placement.
        if (picked >= document.placements().size()) picked = -1;
        if (picked >= 0) selected = document.placements().get(picked).pieceId();
        LayoutDocument.Piece selectedPiece = selected == null ? null
                : document.piece(selected).orElse(null);
        // A selection whose piece is no longer in the document is cleared, which also hides the
        // panel.
        if (selectedPiece == null) selected = null;
        // The panel takes the width its buttons need, but at most what leaves the palette, margins
        // and 60 pixels of map, and never under 90.
        panelW = selectedPiece == null ? 0 : Math.min(panelNeed(),
                Math.max(90, field_22789 - paletteW - 76));
        panelX = field_22789 - 4 - panelW;
        // Vertical room kept for the map and panel: at least 96, or the panel's full height when a
        // piece is selected.
        int keep = Math.max(96, selectedPiece == null ? 0 : panelHeight(selectedPiece));
        // About one strip row per 30 pixels of height above 200, at least 4, capped by what fits
        // under the toolbar and the kept room, and never under 2. Height 260 with top 28 and no
        // panel gives min(4, 128 / 11 = 11) = 4 rows.
        stripLimit = Math.max(2, Math.min(Math.max(4, (field_22790 - 200) / 30),
                (field_22790 - 8 - top - keep) / 11));
        List<Line> strip = stripRows();
        stripLaidOut = strip.size();
        // The strip is anchored to the bottom edge at 11 pixels per row, and the palette and map
        // end four pixels above it.
        stripY = field_22790 - 4 - strip.size() * 11;
        paletteH = stripY - 4 - top;
        mapX = paletteX + paletteW + 4;
        mapY = top;
        // The map runs to the panel when a piece is selected, else to the right screen edge.
        mapW = (selectedPiece == null ? field_22789 - 4 : panelX - 4) - mapX;
        mapH = stripY - 4 - top;
        if (selectedPiece != null) panel(selectedPiece, top);

        // The first init with a usable map frames the pieces; later inits only adjust the view
        // when the window actually changed size.
        if (!framed && mapW > 0 && mapH > 0) {
            frame();
            framed = true;
        } else if (resized && mapW > 0 && mapH > 0) {
            // Scales the zoom by the geometric mean of the width and height ratios, so about as
            // much of the layout stays in view: a map growing from 200x100 to 400x200 doubles ppb.
            ppb = clampZoom(ppb * Math.sqrt((double) mapW / oldW * mapH / oldH));
            // Recentres on the block that was at the old map's centre.
            camX = centreX - mapW / 2.0 / ppb;
            camZ = centreZ - mapH / 2.0 / ppb;
        }
    }

    /** Lays buttons out in a row that wraps. */
    private final class Flow {
        /**
         * The cursor of the flow: it starts at the top-left margin, and every row is taken to be
         * 20 pixels high.
         */
        int x = 4, y = 4, rowHeight = 20;

        <T extends class_339> T place(T widget, class_2561 tooltip) {
            // A text field keeps the width it was made with; any other widget gets its label width
            // plus 14, at least 36, and an icon button at least its content plus 12.
            int w = widget instanceof class_342 field ? field.method_25368()
                    : Math.max(36, field_22793.method_27525(widget.method_25369()) + 14);
            if (widget instanceof IconButton icon) w = Math.max(w, icon.contentWidth() + 12);
            // A widget at the start of a row is never wrapped, so one wider than the screen stays
            // on its own row instead of moving down again.
            if (x + w > field_22789 - 4 && x > 4) {
                x = 4;
                y += rowHeight + 2;
            }
            widget.method_46421(x);
            widget.method_46419(y);
            widget.method_25358(w);
            x += w + 3;
            // Icon buttons take their tooltip through tooltipContext; other widgets get a standard
            // tooltip.
            if (tooltip != null) {
                if (widget instanceof IconButton icon) icon.tooltipContext(tooltip);
                else widget.method_47400(class_7919.method_47407(tooltip));
            }
            return widget;
        }
    }

    /**
     * The piece shown in the side panel; set by picking a placement or grabbing a palette row.
     */
    private String selected;
    /**
     * Index of the picked placement, or -1; indices shift when placements are removed, so
     * removePlacement adjusts it.
     */
    private int picked = -1;
    /**
     * Recomputed every frame by drawUnderlay, and -1 while any drag is active.
     */
    private int hovered = -1;
    private Drag drag = Drag.NONE;
    /**
     * Press position, used for the three-pixel threshold that turns a press into a drag.
     */
    private double pressX, pressY;
    private boolean moved;

    private int panelX, panelW;
    /** Rows that laid out the last time buttons were built; a status arriving in between
     *  changes the strip's height without firing a resize. */
    private int stripLaidOut;
    /**
     * While a drag lasts, heldId is the piece carried, heldIndex the placement it was lifted from
     * or -1 for a palette grab, and grabX/grabZ the block inside the piece that the press fell on.
     */
    private String heldId;
    private Orientation heldOrientation = Orientation.IDENTITY;
    private int heldIndex = -1;
    private int grabX, grabZ;

    /**
     * Screen regions in GUI pixels, all recomputed by init.
     */
    private int mapX, mapY, mapW, mapH;
    private int paletteX, paletteY, paletteW, paletteH;
    private int listTop;
    private int stripY;
    private int paletteScroll;
    private int lastWidth, lastHeight;

    /**
     * Two rows until the first init works out the real limit from the screen height.
     */
    private int stripLimit = 2;
    /**
     * The wrapped strip, valid while the width, the limit and the messages equal the ones below.
     */
    private List<Line> stripCache = List.of();
    private List<Map.Entry<class_2561, Integer>> stripCacheMessages;
    private int stripCacheWidth = -1;
    private int stripCacheLimit = -1;
    /**
     * Wrapped line count of all messages before truncation; when it exceeds the rows drawn,
     * drawStrip shows the full text as a tooltip.
     */
    private int stripCacheTotal;

    /**
     * One palette row, wrapped ahead of time, with its info colour and pixel height.
     */
    private record Entry(LayoutDocument.Piece piece, List<class_5481> name, List<class_5481> info, int colour, int height) {
    }

    private List<Entry> paletteCache = List.of();
    private List<Object> paletteCacheKey;

    /**
     * The text width leaves room for the 24-pixel icon and padding: paletteW 120 gives 86.
     */
    private Entry entry(LayoutDocument.Piece piece) {
        int tw = Math.max(20, paletteW - 24 - 10);
        LayoutSession.PieceState state = session.state(piece.id());
        LayoutSession.Note note = session.notes().get(piece.id());
        class_2561 line;
        // A note wins over the size line, and the size is shown only once a state exists and no
        // read is in flight; otherwise the row says it is reading.
        if (note != null) line = text("palette." + note.kind().name().toLowerCase(Locale.ROOT));
        else if (!reading.contains(piece.id()) && state != null)
            line = text("palette.size", piece.blockW(), piece.blockL(), piece.blockH());
        else line = text("palette.reading");
        // Rows with a CHANGED note get one warning colour and any other note another.
        int colour = note == null ? 0xFFB8C4B0
                : note.kind() == LayoutSession.NoteKind.CHANGED ? 0xFFFFE080 : 0xFFFF7070;
        List<class_5481> name = nameLines(piece.id(), tw);
        List<class_5481> info = field_22793.method_1728(line, tw);
        // At least 30 pixels, enough for the icon, else ten per line plus six: two name lines and
        // one info line give 36.
        int height = Math.max(30, (name.size() + info.size()) * 10 + 6);
        return new Entry(piece, name, info, colour, height);
    }

    private List<Entry> entries() {
        List<LayoutDocument.Piece> pieces = session.document().pieces();
        /* The key changes only when a read starts, lands or fails, or the palette width changes,
         * so the entries are not wrapped again every frame. */
        List<Object> key = new ArrayList<>();
        // The width and every piece, note kind and reading flag go into the key; the flag is a
        // boolean, so a state that merely changes its contents does not rewrap.
        key.add(paletteW);
        for (LayoutDocument.Piece piece : pieces) {
            LayoutSession.Note note = session.notes().get(piece.id());
            key.add(piece);
            key.add(note == null ? null : note.kind());
            key.add(reading.contains(piece.id()) || session.state(piece.id()) == null);
        }
        if (!key.equals(paletteCacheKey)) {
            List<Entry> out = new ArrayList<>();
            for (LayoutDocument.Piece piece : pieces) out.add(entry(piece));
            paletteCache = out;
            paletteCacheKey = key;
        }
        return paletteCache;
    }

    /** Names wrap at their separators; a part too wide on its own is split where it must be. */
    private List<class_5481> nameLines(String name, int w) {
        // Each part keeps the separator that ends it, so big_oak-tree splits into big_, oak- and
        // tree.
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == ' ' || c == '-' || c == '_' || c == '.') {
                parts.add(name.substring(start, i + 1));
                start = i + 1;
            }
        }
        if (start < name.length()) parts.add(name.substring(start));

        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String part : parts) {
            // Starts a new line when the next part would overflow it, measuring without trailing
            // spaces.
            if (line.length() > 0 && field_22793.method_1727((line + part).stripTrailing()) > w) {
                lines.add(line.toString().stripTrailing());
                line.setLength(0);
            }
            // A part that opens a line drops its leading spaces.
            String rest = line.length() == 0 ? part.stripLeading() : part;
            // A part wider than a whole line is cut at the width; when not even one character
            // fits, one is taken anyway so the loop always advances.
            while (line.length() == 0 && field_22793.method_1727(rest.stripTrailing()) > w) {
                String head = field_22793.method_27523(rest, w);
                if (head.isEmpty()) head = rest.substring(0, 1);
                lines.add(head);
                rest = rest.substring(head.length());
            }
            line.append(rest);
        }
        // There is always at least one line, so an empty name still yields one empty row.
        if (line.length() > 0 || lines.isEmpty()) lines.add(line.toString().stripTrailing());

        List<class_5481> out = new ArrayList<>();
        for (String l : lines) out.add(class_2561.method_43470(l).method_30937());
        return out;
    }

    /** The palette scrolls by whole pieces; a line is kept for the page counter when they do not all fit. */
    private List<Map.Entry<Entry, Integer>> paletteRows() {
        List<Entry> entries = entries();
        int bottom = paletteY + paletteH;
        // When the entries overflow, ten pixels are held back at the bottom for the page counter.
        int room = bottom - listTop;
        int total = 0;
        for (Entry e : entries) total += e.height();
        if (total > room) room -= 10;
        // first ends as the earliest index from which all remaining entries fit; heights of 30
        // each with 60 pixels of room give first = count - 2.
        int last = entries.size();
        int need = 0;
        int first = entries.size();
        while (first > 0 && need + entries.get(first - 1).height() <= room) need += entries.get(--first).height();
        // Scrolling stops once the tail of the list fits, and never goes past the last entry.
        paletteScroll = Math.max(0, Math.min(paletteScroll, Math.min(first, Math.max(0, last - 1))));

        List<Map.Entry<Entry, Integer>> out = new ArrayList<>();
        int y = listTop;
        for (int i = paletteScroll; i < entries.size(); i++) {
            Entry e = entries.get(i);
            // The first row is always added, even when it is taller than the room.
            if (y + e.height() > listTop + room && !out.isEmpty()) break;
            out.add(Map.entry(e, y));
            y += e.height();
        }
        return out;
    }

    private String paletteEntry(double x, double y) {
        // Presses above the list or outside the palette hit no row.
        if (!inPalette(x, y) || y < listTop) return null;
        for (Map.Entry<Entry, Integer> row : paletteRows()) {
            if (y >= row.getValue() && y < row.getValue() + row.getKey().height())
                return row.getKey().piece().id();
        }
        return null;
    }

    /** The vertical middle of a piece's palette row, or -1 when the row is not shown. */
    double paletteRowMiddle(String id) {
        // Scans only the rows currently shown, so a piece scrolled out of view gives -1.
        for (Map.Entry<Entry, Integer> row : paletteRows()) {
            if (row.getKey().piece().id().equals(id)) return row.getValue() + row.getKey().height() / 2.0;
        }
        return -1.0;
    }

    private double camX, camZ;
    private double ppb = 4.0;
    private int mouseX, mouseY;

    /**
     * Pixels per block for an empty layout, before the GUI scale divides it.
     */
    private static final double OPEN_PIXELS = 14.0;
    /**
     * Blocks of margin around the framed pieces, and pixels that clipped shapes may reach past the
     * map edge.
     */
    private static final int FIT_MARGIN = 2;
    /**
     * Side of a palette icon in pixels.
     */
    private static final int ICON = 24;
    private static final int MIN_MAP = 96;
    /**
     * Set once the first usable map has been framed; resizes after that keep the view instead of
     * framing again.
     */
    private boolean framed;

    private int panelNeed() {
        // Each two-column button needs its label plus eight; two columns and a two-pixel gap must
        // fit, as must the full-width piece.remove label, with 110 as the floor.
        int half = 0;
        for (String key : List.of("panel.turn", "panel.mirror", "panel.up", "panel.down",
                "panel.remove", "piece.resolve")) {
            half = Math.max(half, field_22793.method_27525(text(key)) + 8);
        }
        return Math.max(2 * half + 2, Math.max(110, field_22793.method_27525(text("piece.remove")) + 8));
    }

    private int panelHeight(LayoutDocument.Piece piece) {
        // Has to add up the same way panel and drawPanel lay things out: text rows at ten pixels
        // with three above and four below, 66 for the three button rows of a picked placement, 20
        // for resolve and 20 for the remove-piece button.
        return 3 + panelText(piece).size() * 10 + 4 + (picked >= 0 ? 66 : 0)
                + (resolvable(piece) ? 20 : 0) + 20;
    }

    private boolean resolvable(LayoutDocument.Piece piece) {
        LayoutSession.Note note = session.notes().get(piece.id());
        /* Only an unreadable piece whose problem read was kept can be resolved again. */
        return note != null && note.kind() == LayoutSession.NoteKind.UNREADABLE
                && problems.containsKey(piece.id());
    }

    /**
     * Handlers capture index as it was at layout time; any handler that changes the placements
     * relayouts, which rebuilds these buttons with fresh indices.
     */
    private void panel(LayoutDocument.Piece piece, int top) {
        int x = panelX;
        int w = panelW;
        // Two columns with a two-pixel gap: a width of 110 gives two buttons of 54.
        int half = (w - 2) / 2;
        int y = top + 3 + panelText(piece).size() * 10 + 4;
        if (picked >= 0) {
            int index = picked;
            this.method_37063(class_4185.method_46430(text("panel.turn"), b -> {
                        if (session.turn(index, 1)) method_41843();
                    })
                    .method_46436(class_7919.method_47407(text("panel.turn_tooltip")))
                    .method_46434(x, y, half, 18).method_46431());
            this.method_37063(class_4185.method_46430(text("panel.mirror"),
                            b -> {
                                if (session.mirror(index, true)) method_41843();
                            })
                    .method_46436(class_7919.method_47407(text("panel.mirror_tooltip")))
                    .method_46434(x + half + 2, y, half, 18).method_46431());
            y += 20;
            // With Shift held, raise and lower move ten blocks instead of one.
            this.method_37063(class_4185.method_46430(text("panel.up"), b -> raise(index, method_25442() ? 10 : 1))
                    .method_46436(class_7919.method_47407(text("panel.up_tooltip")))
                    .method_46434(x, y, half, 18).method_46431());
            this.method_37063(class_4185.method_46430(text("panel.down"), b -> raise(index, method_25442() ? -10 : -1))
                    .method_46436(class_7919.method_47407(text("panel.down_tooltip")))
                    .method_46434(x + half + 2, y, half, 18).method_46431());
            y += 20;
            this.method_37063(class_4185.method_46430(text("panel.remove"), b -> removePlacement(index))
                    .method_46436(class_7919.method_47407(text("panel.remove_tooltip")))
                    .method_46434(x, y, w, 18).method_46431());
            y += 26;
        }
        if (resolvable(piece)) {
            this.method_37063(class_4185.method_46430(text("piece.resolve"), b -> resolve(piece.id()))
                    .method_46434(x, y, w, 18).method_46431());
            y += 20;
        }
        // Removing the piece also removes its placements, so both the selection and the pick are
        // cleared.
        this.method_37063(class_4185.method_46430(text("piece.remove"), b -> {
                    session.removePiece(piece.id());
                    selected = null;
                    picked = -1;
                    method_41843();
                })
                .method_46436(class_7919.method_47407(text("piece.remove_tooltip")))
                .method_46434(x, y, w, 18).method_46431());
    }

    private void readPalette() {
        // Only pieces without loaded data are read; those already in memory from an earlier visit
        // are skipped.
        for (LayoutDocument.Piece piece : session.document().pieces()) {
            LayoutSession.PieceState state = session.state(piece.id());
            if (state != null && state.data() != null) continue;
            readPiece(piece.id(), null);
        }
    }

    private void readPiece(String id, ImportChoices choices) {
        // Marked as reading until the callback lands, success or not.
        reading.add(id);
        LayoutPieceReader.read(repository, session, id, choices, result -> {
            reading.remove(id);
            // A read with a problem is kept for resolve; a clean read drops any problem kept
            // before.
            if (result.read() != null && result.read().problem() != null) problems.put(id, result.read());
            else problems.remove(id);
            pieceRead();
        });
    }

    /** Re-asks the import question for a piece whose read ran into a problem. */
    private void resolve(String id) {
        SchematicLoad.Loaded loaded = problems.get(id);
        // Nothing was kept for this piece, so there is nothing to ask again.
        if (loaded == null) return;
        if (!ClientLoader.resolve(this, loaded, choices -> readPiece(id, choices))) {
            /* The question could not be asked: show the problem itself instead. */
            status = class_2561.method_43469(loaded.problem().getMessage(), loaded.problem().arguments());
        }
    }

    private void addPieces(List<Path> paths) {
        // Each path is keyed with LayoutSession.path, the same key reading and pieceAt use.
        int skipped = 0;
        /* A file the layout already contains is skipped and counted in the status. */
        for (Path path : paths) {
            if (session.pieceAt(LayoutSession.path(path)).isPresent()) {
                skipped++;
                continue;
            }
            addPiece(path, null);
        }
        if (skipped > 0) status = text("already_added", skipped);
    }

    private void addPiece(Path path, ImportChoices choices) {
        // The path key stands in the reading set until the add lands, so the palette shows the
        // pending read.
        String key = LayoutSession.path(path);
        reading.add(key);
        LayoutPieceReader.add(repository, session, path, choices, result -> {
            reading.remove(key);
            /* A result that is no longer current is dropped. */
            if (!result.current()) return;
            // An IllegalStateException means the session refused the add, which is reported as too
            // many pieces rather than as a file error.
            if (result.failure() != null) {
                status = text("add_failed", path.getFileName().toString(),
                        /* Not a parse failure when the add itself was refused. */
                        result.failure() instanceof IllegalStateException
                                ? text("too_many_pieces")
                                : text("file." + reason(result.failure())));
                pieceRead();
                return;
            }
            SchematicLoad.Loaded read = result.read();
            // A clean read with no piece at the key afterwards means the session declined it.
            if (read.problem() == null && session.pieceAt(key).isEmpty()) {
                /* The read succeeded, but the session declined the piece. */
                status = text("add_failed", path.getFileName().toString(), text("too_many_pieces"));
            } else if (read.problem() != null) {
                status = text("add_failed", path.getFileName().toString(),
                        class_2561.method_43469(read.problem().getMessage(), read.problem().arguments()));
                // Only problems the resolution screen supports are queued; the queued question
                // retries addPiece with the answers given.
                if (ImportResolutionScreen.supports(read.problem())) {
                    resolutions.add(() -> ClientLoader.resolve(this, read, choices2 -> addPiece(path, choices2)));
                }
            }
            pieceRead();
        });
    }

    private void pieceRead() {
        // Callbacks can land after another screen, such as the library, has taken over; relayout
        // then would build widgets for a screen that is not shown.
        if (field_22787 != null && ClientBridge.screen(field_22787) == this) method_41843();
    }

    /** Moves a placement up or down; a refused move is reported. */
    private void raise(int index, int dy) {
        // The relayout runs either way, so the panel's position text follows a move that went
        // through.
        if (!session.move(index, 0, dy, 0)) status = text("too_far");
        method_41843();
    }

    private void removePlacement(int index) {
        // Later placements shift down by one: with picked at 3, removing 1 leaves picked at 2, and
        // hovered is dropped because its index may now name another placement.
        session.remove(index);
        if (picked == index) picked = -1;
        else if (picked > index) picked--;
        hovered = -1;
        method_41843();
    }

    /** The placement the keys act on: the picked one, else the hovered one. */
    private int target() {
        // Both indices are checked against the current count, since placements can have been
        // removed since they were set.
        int n = session.document().placements().size();
        if (picked >= 0 && picked < n) return picked;
        if (hovered >= 0 && hovered < n) return hovered;
        return -1;
    }

    private void save() {
        // Everything the write needs is taken here, before the work leaves this thread, so saved
        // later records the revision that was written, not whatever the session reached meanwhile.
        LayoutDocument document = session.document();
        long revision = session.revision();
        Path target = session.saveTarget();
        Path previous = session.file();
        SchematicRepository root = repository;
        if (root == null) {
            status = text("file.error");
            return;
        }
        status = text("saving");
        // The write runs on a worker executor; an IOException is wrapped so it survives runAsync
        // and is unwrapped when the result comes back.
        CompletableFuture.runAsync(() -> {
            try {
                /* Saving under a new name never overwrites an existing layout. */
                if (!target.equals(previous) && Files.exists(root.root().resolve(target)))
                    throw new LayoutFiles.LayoutFileException("layout_exists");
                LayoutFiles.write(root, target, document);
            } catch (IOException ex) {
                throw new CompletionException(ex);
            }
        }, class_156.method_27958()).whenComplete((v, failure) -> field_22787.execute(() -> {
            Throwable cause = ClientLoader.unwrap(failure);
            if (cause != null) {
                // Layout file exceptions are expected outcomes with their own reason keys, so only
                // other failures are logged.
                if (!(cause instanceof LayoutFiles.LayoutFileException)) {
                    NorlaVio.LOGGER.warn("Could not save the layout", cause);
                }
                status = text("file." + reason(cause));
                return;
            }
            // The session learns the file and revision written, then the strip names the saved
            // path.
            session.saved(target, revision);
            status = text("saved", LayoutSession.path(target));
        }));
    }

    private void act(LayoutDone.Action action) {
        // Actions not listed here do nothing on this screen.
        switch (action) {
            case CANCEL_BUILD -> { if (build != null) build.cancel(); }
            case DROP_HELD -> { drag = Drag.NONE; heldId = null; heldIndex = -1; }
            case LEAVE -> ClientBridge.setScreen(field_22787, parent);
            case CLOSE -> ClientBridge.setScreen(field_22787, null);
            case BUILD -> startBuild();
            default -> {
            }
        }
    }

    private void startBuild() {
        if (repository == null) {
            // The exit logic is told this revision failed to build, as it is for a build that ends
            // badly.
            exit.failed(session.revision());
            status = text("file.error");
            return;
        }
        LayoutBuild started = new LayoutBuild(repository, session, finished -> field_22787.execute(() -> {
            // A build replaced by a newer one reports here too, but only the current build's
            // outcome counts.
            if (finished != build) return; /* a superseded build */
            if (finished.stage() == LayoutBuild.Stage.DONE) {
                // A finished build closes the screen, but only when it is still the one shown.
                exit.built();
                if (ClientBridge.screen(field_22787) == this) ClientBridge.setScreen(field_22787, null);
            } else {
                exit.failed(session.revision());
                status = finished.message();
                /* Lay out again only while this screen is the one shown. */
                if (ClientBridge.screen(field_22787) == this) method_41843();
            }
        }));
        // build is set before start, so the finish callback compares against this build whenever
        // it runs.
        build = started;
        started.start();
        // The relayout switches to the cancel-only widget set.
        method_41843();
    }

    @Override public void method_25419() {
        // exit weighs whether a build runs, whether a piece is being carried after a real move,
        // and whether the preview shows this layout.
        act(exit.escape(session, build != null && build.running(), drag == Drag.PIECE && moved && heldId != null,
                previewShowsLayout()));
    }

    /** The game keeps running behind the map. */
    @Override public boolean method_25421() { return false; }

    /** Runs one queued resolution at a time and keeps the ground view up to date. */
    @Override public void method_25393() {
        // Waits while another screen, such as an import question, is shown or a build runs, so
        // questions come one at a time.
        if (ClientBridge.screen(field_22787) == this && (build == null || !build.running())
                && !resolutions.isEmpty()) resolutions.poll().run();
        if (groundShown && mapW > 0 && mapH > 0 && (build == null || !build.running())) {
            if (ground == null) ground = new LayoutGround();
            // The window in block coordinates is the visible map: camX 10, mapW 200 and ppb 4
            // cover blocks 10 to 60 along X.
            ground.tick(groundView(), camX, camZ, camX + mapW / ppb, camZ + mapH / ppb);
        }
    }

    @Override public void method_25432() {
        // The ground view is closed when the screen goes away; tick makes a new one next time.
        if (ground != null) {
            ground.close();
            ground = null;
        }
        super.method_25432();
    }

    /**
     * sx and sy turn block coordinates into screen pixels; blockX and blockZ invert them and floor
     * to the block holding the pixel. With mapX 130, camX 10 and ppb 4, block 12 starts at pixel
     * 138, and pixel 141 lies in block 12.
     */
    private double sx(double blockX) { return mapX + (blockX - camX) * ppb; }
    private double sy(double blockZ) { return mapY + (blockZ - camZ) * ppb; }
    private int blockX(double screenX) { return clampCoord(Math.floor(camX + (screenX - mapX) / ppb)); }
    private int blockZ(double screenY) { return clampCoord(Math.floor(camZ + (screenY - mapY) / ppb)); }

    /** A cursor is always representable; clamping beats refusing to track, at any zoom. */
    private static int clampCoord(double block) {
        // Floors already applied by the caller; the clamp keeps the cast to int in range at
        // extreme pans and zooms.
        return (int) Math.max(-1_000_000, Math.min(1_000_000, block));
    }

    private boolean inMap(double x, double y) {
        return x >= mapX && y >= mapY && x < mapX + mapW && y < mapY + mapH;
    }

    private boolean inPalette(double x, double y) {
        return x >= paletteX && y >= paletteY && x < paletteX + paletteW && y < paletteY + paletteH;
    }

    /** Fits everything placed, with a margin. */
    private void frame() {
        // A null bounds array means nothing is placed.
        long[] bounds = session.placedBounds();
        if (bounds == null) {
            /* Nothing placed: open centred on the origin block. */
            ppb = clampZoom(OPEN_PIXELS / field_22787.method_22683().method_4495());
            camX = 0.5 - mapW / 2.0 / ppb;
            camZ = 0.5 - mapH / 2.0 / ppb;
            return;
        }
        // Bounds arrive as minX, minZ, maxX, maxZ. Bounds 0, 0, 36, 16 widen to -2..38 by -2..18;
        // on a 400x100 map that is min(400 / 40, 100 / 20) = 5 pixels per block, and camX = 18 -
        // 200 / 5 = -22.
        double x0 = bounds[0] - FIT_MARGIN, z0 = bounds[1] - FIT_MARGIN;
        double x1 = bounds[2] + FIT_MARGIN, z1 = bounds[3] + FIT_MARGIN;
        ppb = clampZoom(Math.min(mapW / (x1 - x0), mapH / (z1 - z0)));
        camX = (x0 + x1) / 2.0 - mapW / 2.0 / ppb;
        camZ = (z0 + z1) / 2.0 - mapH / 2.0 / ppb;
    }

    /** The view the ground follows: the preview's transform while it shows this layout, or
     *  else a point five blocks ahead of the player. */
    private PlacementTransform groundView() {
        // While the preview shows this layout, the ground follows its transform exactly.
        if (previewShowsLayout()) return PreviewClient.transform;
        class_746 player = field_22787.field_1724;
        if (player == null) return null;
        // A point five blocks from the player's block along the direction they face.
        class_2338 at = player.method_24515().method_10079(player.method_5735(), 5);
        // The offset is that point minus the built minimum, taken as zero when nothing is built,
        // with no turn or mirror.
        int[] min = session.builtMin();
        if (min == null) min = new int[3];
        return new PlacementTransform(new GridPos(
                at.method_10263() - min[0], at.method_10264() - min[1], at.method_10260() - min[2]),
                0, false, false);
    }

    /** Keeps the zoom between 0.02 and 32 pixels per block. */
    private static double clampZoom(double zoom) {
        // Keeps ppb finite and positive, so the divisions by ppb elsewhere stay defined.
        return Math.max(0.02, Math.min(32.0, zoom));
    }

    @Override public boolean method_25401(double x, double y, double scrollX, double scrollY) {
        // Scrolling is swallowed while a build runs.
        if (build != null && build.running()) return true;
        if (inMap(x, y)) {
            /* Zooming holds the block under the cursor still. */
            double bx = camX + (x - mapX) / ppb;
            double bz = camZ + (y - mapY) / ppb;
            ppb = clampZoom(ppb * Math.pow(1.2, scrollY));
            camX = bx - (x - mapX) / ppb;
            camZ = bz - (y - mapY) / ppb;
            return true;
        }
        if (inPalette(x, y)) {
            // One entry per notch; the upper bound is applied when paletteRows next runs.
            paletteScroll = Math.max(0, paletteScroll - (int) Math.signum(scrollY));
            return true;
        }
        return super.method_25401(x, y, scrollX, scrollY);
    }

    @Override public boolean method_25402(double x, double y, int button) {
        // Widgets get the click first, so toolbar and panel buttons never start a drag.
        if (super.method_25402(x, y, button)) return true;
        /* A press under the progress view must not arm a drag while a build runs. */
        if (build != null && build.running()) return false;
        // Only the left button drags.
        if (button != 0) return false;
        pressX = x;
        pressY = y;
        moved = false;
        String entry = paletteEntry(x, y);
        if (entry != null) {
            /* Grabbing from the palette is choosing a new piece: the picked placement is let go. */
            if (picked >= 0) { picked = -1; selected = null; }
            // Selecting a palette piece shows it in the panel; grabX of -1 marks the grab as one
            // from the palette.
            select(entry);
            drag = Drag.PIECE;
            heldId = entry;
            heldOrientation = Orientation.IDENTITY;
            heldIndex = -1;
            grabX = -1;
            return true;
        }
        if (!inMap(x, y)) return false;
        // Clicking the map takes focus off the name field, so the R, M and Delete keys act on the
        // map again.
        method_25395(null);
        int bx = blockX(x);
        int bz = blockZ(y);
        // Placement index under the clicked block, or negative for empty ground.
        int index = session.at(bx, bz);
        if (index >= 0) {
            Placement p = session.document().placements().get(index);
            drag = Drag.PIECE;
            heldId = p.pieceId();
            heldOrientation = p.orientation();
            heldIndex = index;
            /* Grab where you pointed: lifting a piece must not jump it under the cursor. */
            grabX = bx - p.x();
            // The offset from the placement's corner, so the held piece keeps the pointed-at block
            // under the cursor.
            grabZ = bz - p.z();
            if (picked != index) {
                picked = index;
                selected = p.pieceId();
                method_41843();
            }
            return true;
        }
        // A click on empty ground lets go of the pick and starts panning.
        if (picked >= 0) {
            picked = -1;
            selected = null;
            method_41843();
        }
        drag = Drag.PAN;
        return true;
    }

    @Override public boolean method_25403(double x, double y, int button, double dx, double dy) {
        if (drag == Drag.NONE) return super.method_25403(x, y, button, dx, dy);
        // The press counts as moved once the pointer has gone more than three pixels, measured as
        // dx plus dy; a plain click only picks.
        if (Math.abs(x - pressX) + Math.abs(y - pressY) > 3.0) moved = true;
        if (drag == Drag.PAN) {
            // Panning moves the camera by the drag in blocks, so the map follows the pointer at
            // any zoom.
            camX -= dx / ppb;
            camZ -= dy / ppb;
        }
        return true;
    }

    @Override public boolean method_25406(double x, double y, int button) {
        Drag was = drag;
        drag = Drag.NONE;
        // A piece is dropped only after a real move that ends over the map; releasing elsewhere
        // keeps the layout as it was.
        if (was == Drag.PIECE && moved && heldId != null && inMap(x, y)) {
            Placement at = held(x, y);
            if (heldIndex < 0) {
                if (session.place(at)) {
                    // A new placement is appended, so it becomes the last one and is picked.
                    picked = session.document().placements().size() - 1;
                    selected = at.pieceId();
                } else {
                    status = text("place_failed");
                }
            } else if (!session.set(heldIndex, at)) {
                status = text("too_far");
            }
            method_41843();
        }
        if (was != Drag.NONE) {
            // Any drag ends here, and the event is consumed rather than passed to the widgets.
            heldId = null;
            heldIndex = -1;
            return true;
        }
        return super.method_25406(x, y, button);
    }

    /** Where the held piece would land, grabbed the same part of it as the click fell on. */
    private Placement held(double x, double y) {
        // A palette grab holds the piece by its middle: width 5 gives offset 2 and width 4 gives
        // 1. A lifted placement keeps its grab point, clamped into the footprint in case a turn
        // while held made it smaller, so grabX 7 on a piece now four wide becomes 3.
        int bx = blockX(x);
        int bz = blockZ(y);
        Placement probe = new Placement(heldId, heldOrientation, 0, 0, 0);
        int[] f = session.footprint(probe);
        int gx = grabX < 0 ? (f[0] - 1) / 2 : Math.min(grabX, f[0] - 1);
        int gz = grabX < 0 ? (f[1] - 1) / 2 : Math.min(grabZ, f[1] - 1);
        /* Re-dropping keeps the height it was lifted from. */
        int y0 = heldIndex >= 0 ? session.document().placements().get(heldIndex).y() : 0;
        /* An extreme cursor clamps instead of going out of range. */
        return new Placement(heldId, heldOrientation, clampCoord((double) bx - gx), y0, clampCoord((double) bz - gz));
    }

    private void select(String id) {
        // Relayouts only on a change, since each relayout rebuilds the panel.
        if (!id.equals(selected)) {
            selected = id;
            method_41843();
        }
    }

    @Override public boolean method_25404(int key, int scan, int modifiers) {
        // During a build every key is swallowed; key 256 cancels the build.
        if (build != null && build.running()) {
            if (key == 256) build.cancel();
            return true;
        }
        /* Only when the name field does not hold focus: a typed R is a letter of the name. */
        boolean typing = method_25399() instanceof class_342 box && box.method_25370();
        /* R turns and M mirrors: the piece held from the palette, else the dragged or targeted placement. */
        if (!typing && (key == 82 || key == 77)) {
            // A piece held from the palette only changes the ghost's orientation; nothing in the
            // document changes until it is dropped.
            boolean mirror = key == 77;
            if (drag == Drag.PIECE && heldId != null && heldIndex < 0) {
                heldOrientation = mirror
                        ? LayoutSession.mirrored(heldOrientation, true)
                        : heldOrientation.turned(1);
                return true;
            }
            // A lifted placement turns in place; otherwise the picked or hovered placement does.
            int index = drag == Drag.PIECE && heldIndex >= 0 ? heldIndex : target();
            if (index >= 0) {
                /* A refused turn or mirror is reported. */
                if (mirror ? session.mirror(index, true) : session.turn(index, 1)) {
                    /* Keep the held ghost's orientation in step with the placement. */
                    if (index == heldIndex)
                        heldOrientation = session.document().placements().get(index).orientation();
                    method_41843();
                } else {
                    status = text("too_far");
                }
                return true;
            }
        }
        /* Delete or Backspace removes the targeted placement. */
        if (!typing && (key == 261 || key == 259) && drag == Drag.NONE) {
            // Only when nothing is being dragged, so the held index cannot go stale mid-drag.
            int index = target();
            if (index >= 0) {
                removePlacement(index);
                return true;
            }
        }
        /* Page Up/Page Down: raise or lower the targeted placement, one block a press, ten with Shift. */
        if (!typing && (key == 266 || key == 267)) {
            // Raising goes through raise, so a refused move is reported and the panel refreshed.
            int index = target();
            if (index >= 0) {
                raise(index, (key == 266 ? 1 : -1) * (method_25442() ? 10 : 1));
                return true;
            }
        }
        return super.method_25404(key, scan, modifiers);
    }

    @Override public void method_25394(class_332 g, int mouseX, int mouseY, float partial) {
        // The build is advanced once per frame from here.
        if (build != null) build.pump();
        /* The strip's height was fixed at layout time; lay out again when its row count changes. */
        if ((build == null || !build.running()) && stripRows().size() != stripLaidOut) method_41843();
        // Stored for code that needs the pointer outside the event handlers.
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        // Widgets draw between the underlay and the overlay, so the ghost, strip and progress view
        // cover them.
        super.method_25394(g, mouseX, mouseY, partial);
        drawOverlay(g, mouseX, mouseY);
    }

    /** Draws the map, palette and panel between the background and the widgets. */
    @Override public void method_25420(class_332 g, int mouseX, int mouseY, float partial) {
        // The map goes above the standard background and under the widgets.
        super.method_25420(g, mouseX, mouseY, partial);
        drawUnderlay(g, mouseX, mouseY);
    }

    private void drawUnderlay(class_332 g, int mouseX, int mouseY) {
        // A map with no width or height is not laid out yet, so none of the underlay is drawn.
        if (mapW <= 0 || mapH <= 0) return;

        /* Only a settled pointer hovers: while dragging, nothing is hovered. */
        hovered = drag == Drag.NONE && inMap(mouseX, mouseY) ? session.at(blockX(mouseX), blockZ(mouseY)) : -1;

        // The palette and panel get a dim backing; the map gets a darker one of its own.
        g.method_25294(paletteX, paletteY, paletteX + paletteW, paletteY + paletteH, 0xA0101010);
        if (panelW > 0) g.method_25294(panelX, mapY, panelX + panelW, mapY + mapH, 0xA0101010);
        g.method_25294(mapX, mapY, mapX + mapW, mapY + mapH, 0xE0181C20);
        // Everything on the map is clipped to its rectangle until the matching call below.
        g.method_44379(mapX, mapY, mapX + mapW, mapY + mapH);
        if (groundShown && ground != null) ground.draw(g, mapX, mapY, camX, camZ, ppb);
        drawGrid(g);
        drawPlacements(g);
        g.method_44380();
        ClientBridge.outline(g, mapX - 1, mapY - 1, mapW + 2, mapH + 2, 0xFF505860);

        drawPalette(g, mouseX, mouseY);
        if (panelW > 0) drawPanel(g);
    }

    private void drawGrid(class_332 g) {
        /* Grid lines double their spacing until they are at least six pixels apart. */
        int step = 1;
        while (step * ppb < 6.0 && step < (1 << 20)) step *= 2;
        // The step doubles from one block until lines are six pixels apart: at ppb 0.5 that stops
        // at 16 blocks. The first line is the step multiple at or left of the view's edge, and
        // every sixteenth step is drawn brighter.
        double firstX = Math.floor(camX / step) * step;
        double firstZ = Math.floor(camZ / step) * step;
        for (double bx = firstX; sx(bx) < mapX + mapW; bx += step) {
            int px = (int) Math.round(sx(bx));
            // Lines left of the map are skipped; the loop stops at its right edge.
            if (px < mapX) continue;
            g.method_25294(px, mapY, px + 1, mapY + mapH, bx % (step * 16) == 0 ? 0x40FFFFFF : 0x20FFFFFF);
        }
        for (double bz = firstZ; sy(bz) < mapY + mapH; bz += step) {
            int py = (int) Math.round(sy(bz));
            if (py < mapY) continue;
            g.method_25294(mapX, py, mapX + mapW, py + 1, bz % (step * 16) == 0 ? 0x40FFFFFF : 0x20FFFFFF);
        }
        /* A cross on the origin block, drawn only while it is near the view. */
        int ox = (int) Math.round(sx(0.5)), oz = (int) Math.round(sy(0.5));
        // The cross is centred on the middle of block 0, 0, and its arm grows with the zoom but is
        // never shorter than four pixels.
        int arm = Math.max(4, (int) Math.ceil(ppb));
        if (ox >= mapX - arm && ox < mapX + mapW + arm && oz >= mapY - arm && oz < mapY + mapH + arm) {
            g.method_25294(ox - arm, oz, ox + arm + 1, oz + 1, 0xC060A0FF);
            g.method_25294(ox, oz - arm, ox + 1, oz + arm + 1, 0xC060A0FF);
            // Also tints the origin block itself.
            rect(g, 0, 0, 1, 1, 0x6060A0FF);
        }
    }

    /** Draws each placement's thumbnail, or a box while it is unread or missing. */
    private void drawPlacements(class_332 g) {
        // Missing pieces are fetched once for the whole pass.
        List<Placement> list = session.document().placements();
        Set<String> missing = session.missing();
        for (int i = 0; i < list.size(); i++) {
            Placement p = list.get(i);
            int[] f = session.footprint(p);
            double x0 = p.x(), z0 = p.z(), x1 = x0 + f[0], z1 = z0 + f[1];
            // Placements wholly outside the map are skipped.
            if (sx(x1) < mapX || sy(z1) < mapY || sx(x0) > mapX + mapW || sy(z0) > mapY + mapH) continue;
            LayoutSession.PieceState state = session.state(p.pieceId());
            // A missing or unknown piece draws as a box, with the missing mark once it is at least
            // 12 pixels wide.
            if (missing.contains(p.pieceId()) || session.piece(p.pieceId()).isEmpty()) {
                rect(g, x0, z0, x1, z1, 0x90A02020);
                if ((x1 - x0) * ppb >= 12) g.method_27534(field_22793, text("map.missing_mark"),
                        (int) sx((x0 + x1) / 2), (int) sy((z0 + z1) / 2) - 4, 0xFFFFFFFF);
            } else if (state != null) {
                shape(g, state.thumbnail(), session.transform(p), 0xFF);
            } else {
                rect(g, x0, z0, x1, z1, 0x90606060);
            }
            if (i == picked || i == hovered)
                outline(g, x0, z0, x1, z1, i == picked ? 0xFFFFF060 : 0xFFFFFFFF);
            /* Height label for raised or picked placements, when it fits. */
            if ((p.y() != 0 || i == picked)
                    && (x1 - x0) * ppb >= field_22793.method_1727("Y -000") + 4
                    && (z1 - z0) * ppb >= 12) {
                class_2561 label = text("map.height", p.y());
                int px = (int) sx(x0) + 2, py = (int) sy(z0) + 2;
                g.method_25294(px - 1, py - 1, px + field_22793.method_27525(label) + 1, py + 9, 0xA0000000);
                g.method_27535(field_22793, label, px, py, 0xFFFFFFFF);
            }
        }
    }

    /** Draws the thumbnail's surface through a placement transform in the active map view. */
    private void shape(class_332 g, LayoutThumbnail thumb, PlacementTransform t, int alpha) {
        /* Lump cells when zoomed out, so no drawn cell is smaller than about two pixels. */
        int k = Math.max(1, (int) Math.ceil(2.0 / (thumb.step() * ppb)));
        // Cells are lumped so none is drawn under about two pixels: step 1 at ppb 0.5 gives k = 4,
        // step 4 at ppb 0.25 gives k = 2. A lump takes the colour of its first non-zero cell, and
        // an all-empty lump is skipped.
        for (int cz = 0; cz < thumb.cellsL(); cz += k) {
            for (int cx = 0; cx < thumb.cellsW(); cx += k) {
                int c = 0;
                for (int dz = 0; dz < k && c == 0 && cz + dz < thumb.cellsL(); dz++)
                    for (int dx = 0; dx < k && c == 0 && cx + dx < thumb.cellsW(); dx++)
                        c = thumb.at(cx + dx, cz + dz);
                if (c == 0) continue;
                /* One rectangle per lump; the transform maps two opposite corners of it. */
                int lx0 = cx * thumb.step(), lz0 = cz * thumb.step();
                int lx1 = Math.min(thumb.blockW(), (cx + k) * thumb.step());
                int lz1 = Math.min(thumb.blockL(), (cz + k) * thumb.step());
                // The transform maps two opposite corners; min and max order them again after a
                // turn or mirror, and the +1 makes the far block inclusive.
                GridPos a = t.apply(new GridPos(lx0, 0, lz0));
                GridPos b = t.apply(new GridPos(lx1 - 1, 0, lz1 - 1));
                // The given alpha replaces the cell colour's own, so the held ghost draws
                // translucent.
                rect(g, Math.min(a.x(), b.x()), Math.min(a.z(), b.z()),
                        Math.max(a.x(), b.x()) + 1, Math.max(a.z(), b.z()) + 1, (alpha << 24) | (c & 0xFFFFFF));
            }
        }
    }

    private void drawPalette(class_332 g, int mouseX, int mouseY) {
        List<LayoutDocument.Piece> pieces = session.document().pieces();
        // An empty palette shows a hint instead of rows.
        if (pieces.isEmpty()) {
            g.method_65179(field_22793, text("palette_empty"), paletteX + 4, listTop + 2, paletteW - 8, 0xFFB8C4B0);
            return;
        }
        List<Map.Entry<Entry, Integer>> rows = paletteRows();
        for (Map.Entry<Entry, Integer> row : rows) {
            Entry e = row.getKey();
            LayoutDocument.Piece piece = e.piece();
            int y = row.getValue();
            int h = e.height();
            // The hover test leaves out the two-pixel gap at the bottom of each row.
            boolean over = mouseX >= paletteX && mouseX < paletteX + paletteW && mouseY >= y && mouseY < y + h - 2;
            g.method_25294(paletteX + 1, y, paletteX + paletteW - 1, y + h - 2,
                    piece.id().equals(selected) ? 0x60FFF060 : over ? 0x40FFFFFF : 0x30000000);
            LayoutSession.PieceState state = session.state(piece.id());
            // The longer side of the piece fits the 24-pixel icon: a 48 by 12 piece gets scale
            // 0.5.
            double scale = Math.min((double) ICON / piece.blockW(), (double) ICON / piece.blockL());
            if (state != null) icon(g, state.thumbnail(), paletteX + 3, y + 2, scale);
            else g.method_25294(paletteX + 3, y + 2, paletteX + 3 + ICON, y + 2 + ICON, 0xFF404040);
            int tx = paletteX + ICON + 7;
            int ty = y + 3;
            for (class_5481 line : e.name()) {
                g.method_35720(field_22793, line, tx, ty, -1);
                ty += 10;
            }
            for (class_5481 line : e.info()) {
                g.method_35720(field_22793, line, tx, ty, e.colour());
                ty += 10;
            }
        }
        /* The page counter shows only while some pieces are off the list. */
        if (rows.size() < pieces.size()) {
            // Counts from paletteScroll + 1 to the last row shown, out of all pieces.
            class_2561 page = text("palette.page", paletteScroll + 1, paletteScroll + rows.size(), pieces.size());
            g.method_27535(field_22793, page, paletteX + paletteW - field_22793.method_27525(page) - 3,
                    paletteY + paletteH - 9, 0xFF808080);
        }
    }

    private void icon(class_332 g, LayoutThumbnail t, int x, int y, double scale) {
        for (int cz = 0; cz < t.cellsL(); cz++) {
            for (int cx = 0; cx < t.cellsW(); cx++) {
                int c = t.at(cx, cz);
                if (c == 0) continue;
                // Floor for the near edge and ceil for the far edge, so neighbouring cells abut;
                // each cell is at least one pixel.
                int x0 = x + (int) Math.floor(cx * t.step() * scale);
                int z0 = y + (int) Math.floor(cz * t.step() * scale);
                int x1 = x + (int) Math.ceil(Math.min(t.blockW(), (cx + 1) * t.step()) * scale);
                int z1 = y + (int) Math.ceil(Math.min(t.blockL(), (cz + 1) * t.step()) * scale);
                g.method_25294(x0, z0, Math.max(x0 + 1, x1), Math.max(z0 + 1, z1), c);
            }
        }
    }

    /**
     * One wrapped text row with its colour, used by both the panel and the strip.
     */
    private record Line(class_5481 text, int colour) {
    }

    private List<Line> panelText(LayoutDocument.Piece piece) {
        List<Line> out = new ArrayList<>();
        // panelHeight counts these rows, so any line added here changes where the panel buttons
        // go.
        int w = Math.max(20, panelW - 6);
        for (class_5481 l : nameLines(piece.id(), w)) out.add(new Line(l, 0xFFFFFFFF));
        for (class_5481 l : field_22793.method_1728(text("piece.size", piece.blockW(), piece.blockL(),
                piece.blockH()), w)) out.add(new Line(l, 0xFFB8C4B0));
        // Position and orientation appear only for a valid pick; the angle is quarter turns times
        // 90.
        if (picked >= 0 && picked < session.document().placements().size()) {
            Placement p = session.document().placements().get(picked);
            for (class_5481 l : field_22793.method_1728(text("panel.position", p.x(), p.y(), p.z()), w))
                out.add(new Line(l, 0xFFE0E0E0));
            for (class_5481 l : field_22793.method_1728(text("panel.orientation",
                    p.orientation().quarterTurns() * 90,
                    class_2561.method_43471(p.orientation().mirror() ? "options.on" : "options.off")), w))
                out.add(new Line(l, 0xFFE0E0E0));
        }
        return out;
    }

    private void drawPanel(class_332 g) {
        LayoutDocument.Piece piece = session.document().piece(selected).orElse(null);
        // A selection whose piece is gone draws nothing.
        if (piece == null) return;
        int y = mapY + 3;
        for (Line row : panelText(piece)) {
            g.method_35720(field_22793, row.text(), panelX + 3, y, row.colour());
            y += 10;
        }
    }

    private void drawOverlay(class_332 g, int mouseX, int mouseY) {
        // The ghost shows only after a real move; inside the map it is the drop target drawn
        // translucent with an outline, outside it the piece id follows the cursor.
        if (drag == Drag.PIECE && moved && heldId != null) {
            if (inMap(mouseX, mouseY)) {
                Placement at = held(mouseX, mouseY);
                int[] f = session.footprint(at);
                g.method_44379(mapX, mapY, mapX + mapW, mapY + mapH);
                LayoutSession.PieceState state = session.state(heldId);
                if (state != null) shape(g, state.thumbnail(), session.transform(at), 0x90);
                outline(g, at.x(), at.z(), at.x() + f[0], at.z() + f[1], 0xFF80FF80);
                g.method_44380();
            } else {
                g.method_25303(field_22793, heldId, mouseX + 8, mouseY, 0xFFFFFFFF);
            }
        }

        // The strip is drawn here, over the widgets, every frame.
        drawStrip(g, mouseX, mouseY);

        if (inMap(mouseX, mouseY)) {
            // The pointer's block coordinates show in the map's top-right corner.
            class_2561 where = text("map.block", blockX(mouseX), blockZ(mouseY));
            g.method_27535(field_22793, where, mapX + mapW - field_22793.method_27525(where) - 3, mapY + 3, 0xFFB0B8C0);
        }

        /* An empty layout says where its pieces come from. */
        if (session.document().placements().isEmpty() && mapW > 40) {
            g.method_65179(field_22793, text("map.empty"), mapX + 8, mapY + 16, Math.max(40, mapW - 16), 0xFF9098A0);
        }

        if (build != null && build.running()) {
            // The dimming covers the whole screen, widgets included, so the cancel button is drawn
            // once more on top of it.
            g.method_25294(0, 0, field_22789, field_22790, 0xC0000000);
            List<class_5481> progress = field_22793.method_1728(build.progress(), field_22789 - 20);
            // Progress lines sit above the middle, growing upwards by ten pixels per extra line,
            // and the hint starts six below the middle.
            int y = field_22790 / 2 - 8 - (progress.size() - 1) * 10;
            for (class_5481 line : progress) {
                g.method_35719(field_22793, line, field_22789 / 2, y, -1);
                y += 10;
            }
            y = field_22790 / 2 + 6;
            for (class_5481 line : field_22793.method_1728(text("build.cancel_hint"), field_22789 - 20)) {
                g.method_35719(field_22793, line, field_22789 / 2, y, 0xFFB0B0B0);
                y += 10;
            }
            if (cancelBuild != null) cancelBuild.method_25394(g, mouseX, mouseY, 0.0F);
        }
    }

    /** The status first, then the notes; the controls hint when there is nothing else to say. */
    private List<Map.Entry<class_2561, Integer>> stripMessages() {
        // The status comes first, then the notes; the controls hint shows only when both are
        // empty.
        List<Map.Entry<class_2561, Integer>> out = new ArrayList<>();
        if (!status.getString().isEmpty()) out.add(Map.entry(status, 0xFFFFD084));
        for (class_2561 line : noteLines()) out.add(Map.entry(line, 0xFFFFB060));
        if (out.isEmpty()) out.add(Map.entry(text("map.controls"), 0xFF9098A0));
        return out;
    }

    /** The messages wrapped into at most stripLimit rows, ending in an overflow marker when
     *  they do not all fit. */
    private List<Line> stripRows() {
        int w = field_22789 - 8;
        int limit = stripLimit;
        List<Map.Entry<class_2561, Integer>> messages = stripMessages();
        // Messages compare by equals, so a frame whose messages are unchanged reuses the wrapped
        // rows.
        if (w == stripCacheWidth && limit == stripCacheLimit && messages.equals(stripCacheMessages))
            return stripCache;

        List<List<class_5481>> wrapped = new ArrayList<>();
        int total = 0;
        for (Map.Entry<class_2561, Integer> m : messages) {
            List<class_5481> lines = field_22793.method_1728(m.getKey(), w);
            wrapped.add(lines);
            total += lines.size();
        }
        List<Line> rows = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
            List<class_5481> lines = wrapped.get(i);
            int colour = messages.get(i).getValue();
            /* Reserve a line for the overflow marker whenever more text could follow. */
            int room = limit - rows.size() - (i == messages.size() - 1 ? 0 : 1);
            // Until the last message, one row stays free for the marker. With a limit of 4 and
            // messages wrapping to 2, 3 and 1 lines, the first fits in 3; the second gets 1 and
            // does not fit, so one of its lines is kept and the marker fills the fourth row.
            if (lines.size() <= room) {
                for (class_5481 l : lines) rows.add(new Line(l, colour));
                continue;
            }
            // Fills all but one remaining row, then ends with the marker; later messages are left
            // out.
            for (int k = 0; k < limit - rows.size() - 1 && k < lines.size(); k++)
                rows.add(new Line(lines.get(k), colour));
            rows.add(new Line(text("strip.more").method_30937(), 0xFFB0B8C0));
            break;
        }
        stripCache = rows;
        stripCacheMessages = messages;
        stripCacheWidth = w;
        stripCacheLimit = limit;
        // The total counts wrapped lines before truncation, which drawStrip compares with the rows
        // drawn.
        stripCacheTotal = total;
        return rows;
    }

    private void drawStrip(class_332 g, int mouseX, int mouseY) {
        List<Line> rows = stripRows();
        int y = stripY;
        for (Line row : rows) {
            // Rows are 11 pixels apart, as init assumed when it placed stripY.
            g.method_35720(field_22793, row.text(), paletteX, y + 1, row.colour());
            y += 11;
        }
        // Hovering a truncated strip shows every message, wrapped to two thirds of the screen
        // width but never under 100 pixels.
        if (mouseY >= stripY && mouseY < field_22790 && stripCacheTotal > rows.size()) {
            List<class_5481> wrapped = new ArrayList<>();
            for (Map.Entry<class_2561, Integer> m : stripMessages())
                wrapped.addAll(field_22793.method_1728(m.getKey(), Math.max(100, field_22789 * 2 / 3)));
            g.method_51447(field_22793, wrapped, mouseX, mouseY);
        }
    }

    /** Notes about the pieces and the composer's warnings, as strip lines. */
    private List<class_2561> noteLines() {
        List<class_2561> out = new ArrayList<>();
        // Bad choices come first, then the piece notes in the order the notes map gives, then the
        // summed warnings.
        for (String id : session.badChoices())
            out.add(text("note.bad_choices", id));
        session.notes().forEach((pieceId, note) -> {
            switch (note.kind()) {
                case MISSING -> out.add(text("note.missing", pieceId,
                        class_2561.method_43469(note.key(), note.args())));
                case UNREADABLE -> out.add(text("note.unreadable", pieceId,
                        class_2561.method_43469(note.key(), note.args())));
                case CHANGED -> out.add(text("note.changed", pieceId));
            }
        });
        /* One line per kind of warning, with the counts summed. */
        EnumMap<LayoutComposer.Warning, Integer> notices = new EnumMap<>(LayoutComposer.Warning.class);
        for (LayoutComposer.Notice notice : session.notices()) notices.merge(notice.warning(), notice.count(), Integer::sum);
        notices.forEach((warning, n) ->
                out.add(text("notice." + warning.name().toLowerCase(Locale.ROOT), n)));
        /* An extra note when there is no integrated server. */
        if (notices.containsKey(LayoutComposer.Warning.BLOCK_DATA_UNTRANSFORMED)
                && field_22787.method_1576() == null)
            out.add(text("notice.multiplayer"));
        return out;
    }

    /** Screen-space rectangle with the block-space corners rounded separately, so abutting
     *  blocks tile with no seam at any zoom. Corners are clamped to just outside the map. */
    private void rect(class_332 g, double x0, double z0, double x1, double z1, int color) {
        // Each corner rounds on its own, so two abutting blocks share the same pixel edge.
        int a = clipX(sx(x0)), b = clipX(sx(x1));
        int c = clipY(sy(z0)), d = clipY(sy(z1));
        // Nothing is drawn when a rectangle ends up empty after clipping.
        if (b > a && d > c) g.method_25294(a, c, b, d, color);
    }

    private void outline(class_332 g, double x0, double z0, double x1, double z1, int color) {
        int a = clipX(sx(x0)), b = clipX(sx(x1));
        int c = clipY(sy(z0)), d = clipY(sy(z1));
        /* Too small on screen to outline. */
        if (b - a < 2 || d - c < 2) return;
        // The outline takes a corner with width and height, not two corners.
        ClientBridge.outline(g, a, c, b - a, d - c, color);
    }

    /**
     * Clamping before rounding keeps distant corners from overflowing int at high zoom; going two
     * pixels past the map lets the scissor cut the edges of clipped shapes off screen.
     */
    private int clipX(double x) { return (int) Math.round(Math.max(mapX - FIT_MARGIN, Math.min(mapX + mapW + FIT_MARGIN, x))); }
    private int clipY(double y) { return (int) Math.round(Math.max(mapY - FIT_MARGIN, Math.min(mapY + mapH + FIT_MARGIN, y))); }
}
