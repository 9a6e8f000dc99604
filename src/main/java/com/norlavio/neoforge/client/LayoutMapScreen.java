package com.norlavio.neoforge.client;

import com.mojang.blaze3d.platform.InputConstants;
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

/**
 * The builder's desk: a top-down map carrying the whole layout, a palette of
 * piece icons, controls and a settings panel for the selected piece.
 *
 * <p>Dragging a palette icon or a placed piece places or moves it; dragging
 * empty map pans; the wheel zooms about the cursor. Selecting a piece offers
 * turn, mirror, raise, lower and remove on the keyboard or the panel.</p>
 */
final class LayoutMapScreen extends PortScreen {
    /** One layout session per game, so the desk survives opening the library. */
    private static LayoutSession current;

    private final Screen parent;
    private final LayoutSession session;
    private SchematicRepository repository;
    private LayoutBuild build;
    private Component status = Component.empty();
    /** Ids whose geometry is currently being read. */
    private final Set<String> reading = new HashSet<>();
    /** Geometry that refused to read, kept so the user can resolve its unknowns. */
    private final Map<String, SchematicLoad.Loaded> problems = new HashMap<>();
    /** Problems found while adding pieces, answered once the desk is showing again. */
    private final Deque<Runnable> resolutions = new ArrayDeque<>();
    private boolean started;
    private final LayoutDone exit = new LayoutDone();
    private Button cancelBuild;

    /**
     * Whether the ground is drawn under the map, shown by default. It follows
     * the live preview while that shows this layout and the player otherwise.
     * Static, so reopening the desk keeps the last choice.
     */
    private static boolean groundShown = true;
    /** The ground drawn under the map, or null while hidden. */
    private LayoutGround ground;

    /** The status strip's line count when it was last laid out, to spot a change. */
    private int stripLaidOut;

    /** The most lines the strip may take; grows on a tall enough window. */
    private int stripLimit = 2;

    /** The wrapped strip lines, rebuilt only when their inputs change. */
    private List<Line> stripCache = List.of();

    private List<Map.Entry<Component, Integer>> stripCacheMessages;
    private int stripCacheWidth = -1;
    private int stripCacheLimit = -1;
    private int stripCacheTotal;

    /** The palette's wrapped rows, rebuilt only when their key changes. */
    private List<Entry> paletteCache = List.of();

    private List<Object> paletteCacheKey;

    // View: camera top-left in blocks and zoom in pixels a block.
    private double camX;
    private double camZ;
    private double ppb = 4.0;
    /** Window pixels a block for a freshly framed empty layout. */
    private static final double OPEN_PIXELS = 14.0;
    /** Framing keeps a border this many blocks wide around what it fits. */
    private static final int FIT_MARGIN = 2;

    private static final int ICON = 24;
    private static final int MIN_MAP = 96;

    // Layout geometry, recomputed on every rebuild.
    private boolean framed;
    private int mapX;
    private int mapY;
    private int mapW;
    private int mapH;
    private int paletteX;
    private int paletteY;
    private int paletteW;
    private int paletteH;
    private int panelX;
    private int panelW;
    private int stripY;
    private int listTop;

    /** Palette rows scrolled off the top. */
    private int paletteScroll;

    /** The window size the layout was last computed for, to spot a resize. */
    private int lastWidth;

    private int lastHeight;

    /** The selected piece's id; the panel resolves it so deletion cannot go stale. */
    private String selected;
    /** Index of the selected placement in the document, or -1. */
    private int picked = -1;
    /** Index the cursor hovers, or -1, for the hover outline and keyboard target. */
    private int hovered = -1;

    private enum Drag {
        NONE,
        PAN,
        PIECE
    }

    private Drag drag = Drag.NONE;
    private double pressX;
    private double pressY;
    private boolean moved;
    /** The piece id a drag carries; heldIndex is its placement, or -1 from the palette. */
    private String heldId;

    private Orientation heldOrientation = Orientation.IDENTITY;
    private int heldIndex = -1;
    /** Footprint cell under the grab point, so a drag holds the piece steady. */
    private int grabX;
    private int grabZ;

    /** The cursor at the last render. */
    private int mouseX;
    private int mouseY;

    private LayoutMapScreen(Screen parent, LayoutSession session) {
        super(text("title"));
        this.parent = parent;
        this.session = session;
    }

    /** Opens the desk on the game's kept session, or a fresh one. */
    static void open(Screen parent) {
        // The kept session is reused, so leaving and reopening the desk keeps the layout. Only the
        // first open creates one.
        open(parent, current != null ? current : LayoutSession.create(text("default_name").getString()));
    }

    /** Opens the desk on a given session and keeps it as the game's session. */
    static void open(Screen parent, LayoutSession session) {
        // Setting current before the screen opens keeps it as the game's session even if this desk
        // is later replaced.
        LayoutPieceTool.stop();
        current = session;
        ClientBridge.setScreen(Minecraft.getInstance(), new LayoutMapScreen(parent, session));
    }

    /** The game's kept layout session, or null. */
    static LayoutSession current() {
        return current;
    }

    /**
     * Whether the live preview already shows the kept layout in its kept
     * position.
     */
    static boolean previewShowsLayout() {
        // True only when the kept layout has been built and the preview's transform still counts
        // as kept for that file.
        return current != null && current.latest() != null
                && PreviewClient.schematic != null
                && LayoutSession.keptTransform(PreviewClient.source, current.latest(), PreviewClient.transform) != null;
    }

    /**
     * A library failure as a localized reason key, by its cause, so a missing
     * file, denied access, an unreadable file and a path that escapes the
     * library are told apart; anything else is a general error.
     */
    static String reason(Throwable failure) {
        // Reasons carried by the library's own exceptions win. The "escapes" message test comes
        // last, so a specific IO type is matched first.
        if (failure instanceof LayoutFiles.LayoutFileException layoutFailure) {
            return layoutFailure.reason;
        }
        if (failure instanceof SchematicRepository.LibraryException libraryFailure) {
            return libraryFailure.reason;
        }
        if (failure instanceof NoSuchFileException
                || failure instanceof FileNotFoundException) {
            return "missing";
        }
        if (failure instanceof AccessDeniedException) {
            return "access_denied";
        }
        if (failure instanceof ImportException) {
            return "unreadable";
        }
        if (failure instanceof IOException && failure.getMessage() != null
                && failure.getMessage().contains("escapes")) {
            return "outside";
        }
        return "error";
    }

    static Component text(String key, Object... args) {
        return Component.translatable("norlavio.layout." + key, args);
    }

    // --- layout ---

    @Override
    protected void init() {
        // The repository is opened once per screen. A failure leaves it null, and save and build
        // then report a file error instead of working.
        if (repository == null) {
            try {
                repository = new SchematicRepository(minecraft.gameDirectory.toPath());
            } catch (IOException exception) {
                NorlaVio.LOGGER.warn("Could not open the schematic library", exception);
                status = text("file." + reason(exception));
            }
        }
        // The palette is read on the first init only; later rebuilds keep reads already in flight.
        if (!started) {
            started = true;
            if (repository != null) {
                readPalette();
            }
        }
        if (build != null && build.running()) {
            // Record the strip's size so it is not taken for a change later.
            stripLaidOut = stripRows().size();
            // The progress view: only a way out is offered.
            int below = height / 2 + 6 + font.split(text("build.cancel_hint"), width - 20).size() * 10 + 4;
            cancelBuild = addRenderableWidget(IconButton.builder(IconButton.Icon.STOP,
                    Component.translatable("gui.cancel"), b -> build.cancel()).bounds(width / 2 - 50, below, 100, 20).build());
            return;
        }
        // Only a resize after the first framing, with a non-empty map, is re-anchored; before that
        // there is no view to keep.
        boolean resized = framed && mapW > 0 && mapH > 0
                && (width != lastWidth || height != lastHeight);
        int oldW = mapW;
        int oldH = mapH;
        // Anchor the centre, so a resize keeps what the player was looking at.
        double centreX = camX + oldW / 2.0 / ppb;
        double centreZ = camZ + oldH / 2.0 / ppb;
        lastWidth = width;
        lastHeight = height;

        Flow flow = new Flow();
        LayoutDocument document = session.document();
        addRenderableWidget(flow.place(IconButton.builder(IconButton.Icon.FOLDER, text("add_pieces"),
                b -> ClientBridge.setScreen(minecraft, new LibraryScreen(this, this::addPieces))).bounds(0, 0, 20, 20).build(), null));
        EditBox name = new EditBox(font, 0, 0, 100, 20, text("name"));
        name.setMaxLength(64);
        name.setValue(document.name());
        name.setHint(text("name"));
        // The value is stripped before the session sees it, and turns red when the session refuses
        // the name.
        name.setResponder(value -> name.setTextColor(session.setName(value.strip())
                ? 0xFFE0E0E0 : 0xFFFF6060));
        addRenderableWidget(flow.place(name, text("name_tooltip")));
        addRenderableWidget(flow.place(IconButton.builder(IconButton.Icon.SAVE, text("save"), b -> save())
                .textOnly().bounds(0, 0, 20, 20).build(), text("save_tooltip")));
        addRenderableWidget(flow.place(Button.builder(text("ground",
                Component.translatable(groundShown ? "options.on" : "options.off")), b -> {
            groundShown = !groundShown;
            if (!groundShown && ground != null) {
                ground.close();
                ground = null;
            }
            // Rebuild so the button shows the new state.
            rebuildWidgets();
        }).bounds(0, 0, 20, 20).build(), text("ground_tooltip")));
        addRenderableWidget(flow.place(WikiHelp.button(this, false, 0, 0, 20, false), null));
        addRenderableWidget(flow.place(IconButton.builder(IconButton.Icon.DONE,
                Component.translatable("gui.done"), b -> act(exit.done(session, previewShowsLayout()))).textOnly()
                .bounds(0, 0, 20, 20).build(), text("done_tooltip")));

        // Everything below the controls starts under their last wrapped row.
        int top = flow.y + flow.rowHeight + 4;
        paletteX = 4;
        paletteY = top;
        // About a quarter of the window, held between 96 and 140. A 480-wide window gives 120; 320
        // gives 96.
        paletteW = Math.max(MIN_MAP, Math.min(140, width / 4));
        listTop = paletteY + 2;

        // A removal elsewhere can leave picked past the end. A valid pick always wins over the
        // remembered id.
        if (picked >= document.placements().size()) {
            picked = -1;
        }
        if (picked >= 0) {
            selected = document.placements().get(picked).pieceId();
        }
        LayoutDocument.Piece piece = selected == null ? null
                : document.piece(selected).orElse(null);
        if (piece == null) {
            selected = null;
        }
        // With no piece selected there is no panel and the map takes the width.
        panelW = piece == null ? 0 : Math.min(panelNeed(), Math.max(90, width - paletteW - 76));
        panelX = width - 4 - panelW;

        // Keep room for the map or the panel before sizing the strip; on a
        // window too short for both, the strip shortens and its tooltip
        // carries the rest.
        int keep = Math.max(MIN_MAP, piece == null ? 0 : panelHeight(piece));
        // A window of 400 with controls ending at 30 and 96 kept gives min(max(4, 6), 24) = 6
        // lines. The result is never below 2.
        stripLimit = Math.max(2, Math.min(Math.max(4, (height - 200) / 30),
                (height - 8 - top - keep) / 11));
        List<Line> strip = stripRows();
        stripLaidOut = strip.size();
        // Strip lines are 11 pixels apart, counted up from the bottom edge.
        stripY = height - 4 - strip.size() * 11;
        paletteH = stripY - 4 - top;
        mapX = paletteX + paletteW + 4;
        mapY = top;
        mapW = (piece == null ? width - 4 : panelX - 4) - mapX;
        mapH = stripY - 4 - top;

        if (piece != null) {
            panel(piece, top);
        }
        if (!framed && mapW > 0 && mapH > 0) {
            frame();
            framed = true;
        } else if (resized && mapW > 0 && mapH > 0) {
            // Keep the centre and the overall scale; the extra room shows more.
            ppb = clampZoom(ppb * Math.sqrt((double) mapW / oldW * mapH / oldH));
            camX = centreX - mapW / 2.0 / ppb;
            camZ = centreZ - mapH / 2.0 / ppb;
        }
    }

    /** A flow cursor laying top controls out in rows, wrapping as they need. */
    private final class Flow {
        int x = 4;
        int y = 4;
        int rowHeight = 20;

        <T extends AbstractWidget> T place(T widget, Component tooltip) {
            // Edit boxes keep their own width. Other widgets get their label plus 14 pixels, at
            // least 36.
            int w = widget instanceof EditBox ? widget.getWidth()
                    : Math.max(36, font.width(widget.getMessage()) + 14);
            // An icon button is at least wide enough for its icon and label.
            if (widget instanceof IconButton icon) {
                w = Math.max(w, icon.contentWidth() + 12);
            }
            // The first widget in a row is never wrapped, so one wider than the window still gets
            // placed.
            if (x + w > width - 4 && x > 4) {
                x = 4;
                y += rowHeight + 2;
            }
            widget.setX(x);
            widget.setY(y);
            widget.setWidth(w);
            x += w + 3;
            if (tooltip != null) {
                if (widget instanceof IconButton icon) {
                    // Icon buttons append the context below their action label instead of
                    // replacing it.
                    icon.tooltipContext(tooltip);
                } else {
                    widget.setTooltip(Tooltip.create(tooltip));
                }
            }
            return widget;
        }
    }

    /** Width the settings panel would like, from its widest button label. */
    private int panelNeed() {
        int half = 0;
        for (String key : List.of("panel.turn", "panel.mirror", "panel.up", "panel.down", "panel.remove", "piece.resolve")) {
            half = Math.max(half, font.width(text(key)) + 8);
        }
        // Two half-width buttons sit side by side with a 2-pixel gap. A widest label of 50 gives
        // halves of 58 and a panel of 118, above the 110 floor.
        return Math.max(2 * half + 2, Math.max(110, font.width(text("piece.remove")) + 8));
    }

    /** Height the settings panel needs, buttons included. */
    private int panelHeight(LayoutDocument.Piece piece) {
        // Mirrors panel(): 3 top, 10 a text line, 4 gap, 66 for the placement rows (20 + 20 + 26),
        // 20 for resolve, 20 for the last button. Change both together.
        return 3 + panelText(piece).size() * 10 + 4 + (picked >= 0 ? 66 : 0)
                + (resolvable(piece) ? 20 : 0) + 20;
    }

    private boolean resolvable(LayoutDocument.Piece piece) {
        LayoutSession.Note note = session.notes().get(piece.id());
        // An unreadable piece whose problem is kept can open the resolver.
        return note != null && note.kind() == LayoutSession.NoteKind.UNREADABLE
                && problems.containsKey(piece.id());
    }

    private void panel(LayoutDocument.Piece piece, int top) {
        int half = (panelW - 2) / 2;
        int y = top + 3 + panelText(piece).size() * 10 + 4;
        if (picked >= 0) {
            // The buttons act on the placement picked when the panel was laid out; each action
            // rebuilds the panel.
            final int index = picked;
            addRenderableWidget(Button.builder(text("panel.turn"), b -> {
                if (session.turn(index, 1)) {
                    rebuildWidgets();
                }
            }).tooltip(Tooltip.create(text("panel.turn_tooltip")))
                    .bounds(panelX, y, half, 18).build());
            addRenderableWidget(Button.builder(text("panel.mirror"), b -> {
                if (session.mirror(index, true)) {
                    rebuildWidgets();
                }
            }).tooltip(Tooltip.create(text("panel.mirror_tooltip")))
                    .bounds(panelX + half + 2, y, half, 18).build());
            y += 20;
            addRenderableWidget(Button.builder(text("panel.up"),
                            b -> raise(index, hasShiftDown() ? 10 : 1))
                    .tooltip(Tooltip.create(text("panel.up_tooltip")))
                    .bounds(panelX, y, half, 18).build());
            addRenderableWidget(Button.builder(text("panel.down"),
                            b -> raise(index, hasShiftDown() ? -10 : -1))
                    .tooltip(Tooltip.create(text("panel.down_tooltip")))
                    .bounds(panelX + half + 2, y, half, 18).build());
            y += 20;
            addRenderableWidget(Button.builder(text("panel.remove"), b -> removePlacement(index))
                    .tooltip(Tooltip.create(text("panel.remove_tooltip")))
                    .bounds(panelX, y, panelW, 18).build());
            y += 26;
        }
        if (resolvable(piece)) {
            addRenderableWidget(Button.builder(text("piece.resolve"), b -> resolve(piece.id())).bounds(panelX, y, panelW, 18).build());
            y += 20;
        }
        addRenderableWidget(Button.builder(text("piece.remove"), b -> {
            session.removePiece(piece.id());
            selected = null;
            picked = -1;
            rebuildWidgets();
        }).tooltip(Tooltip.create(text("piece.remove_tooltip")))
                .bounds(panelX, y, panelW, 18).build());
    }

    // --- geometry and camera ---

    /** Reads every piece whose data the session does not hold yet. */
    private void readPalette() {
        for (LayoutDocument.Piece piece : session.document().pieces()) {
            LayoutSession.PieceState state = session.state(piece.id());
            // Pieces already held by the session are not read again.
            if (state == null || state.data() == null) {
                readPiece(piece.id(), null);
            }
        }
    }

    /** Reads one piece's blocks, with the choices the user has made so far. */
    private void readPiece(String id, ImportChoices choices) {
        // While the id is in reading, the palette shows it as reading.
        reading.add(id);
        LayoutPieceReader.read(repository, session, id, choices, result -> {
            reading.remove(id);
            // A kept problem is what lets the panel offer the resolver; a clean read withdraws it.
            if (result.read() != null && result.read().problem() != null) {
                problems.put(id, result.read());
            } else {
                problems.remove(id);
            }
            pieceRead();
        });
    }

    /**
     * Opens the resolver for a piece that would not read, and reads it again
     * with whatever the user chooses.
     */
    private void resolve(String id) {
        SchematicLoad.Loaded loaded = problems.get(id);
        if (loaded == null) {
            return;
        }
        if (!ClientLoader.resolve(this, loaded, next -> readPiece(id, next))) {
            // The resolver cannot offer this problem: show it on the strip instead.
            status = Component.translatable(loaded.problem().getMessage(), loaded.problem().arguments());
        }
    }

    /** Reads the chosen schematics into the document, skipping those already added. */
    private void addPieces(List<Path> paths) {
        int skipped = 0;
        for (Path path : paths) {
            // Pieces are matched by library path, so choosing the same file again is counted
            // instead of added twice.
            if (session.pieceAt(LayoutSession.path(path)).isPresent()) {
                skipped++;
                continue;
            }
            addPiece(path, null);
        }
        if (skipped > 0) {
            status = text("already_added", skipped);
        }
    }

    /**
     * Reads one chosen schematic into the document, reporting a failure on
     * the strip and queuing the resolver for a problem it supports.
     */
    private void addPiece(Path path, ImportChoices choices) {
        String key = LayoutSession.path(path);
        // The path key marks the read as in flight until the reply arrives.
        reading.add(key);
        LayoutPieceReader.add(repository, session, path, choices, result -> {
            reading.remove(key);
            if (!result.current()) {
                return; // The reply is out of date.
            }
            Throwable failure = result.failure();
            if (failure != null) {
                // An IllegalStateException from adding is reported as too many pieces; other
                // failures by their file reason.
                status = text("add_failed", path.getFileName().toString(),
                        failure instanceof IllegalStateException ? text("too_many_pieces")
                                : text("file." + reason(failure)));
                pieceRead();
                return;
            }
            SchematicLoad.Loaded read = result.read();
            if (read.problem() != null) {
                status = text("add_failed", path.getFileName().toString(),
                        Component.translatable(read.problem().getMessage(), read.problem().arguments()));
                // Only problems the resolution screen supports are queued. Answering one reads the
                // same file again with the new choices.
                if (ImportResolutionScreen.supports(read.problem())) {
                    resolutions.add(() -> ClientLoader.resolve(this, read, next -> addPiece(path, next)));
                }
            } else if (session.pieceAt(key).isEmpty()) {
                status = text("add_failed", path.getFileName().toString(), text("too_many_pieces"));
            }
            pieceRead();
        });
    }

    /** Redraws a desk the user is still on when a background read answers. */
    private void pieceRead() {
        if (minecraft != null && ClientBridge.screen(minecraft) == this) {
            rebuildWidgets();
        }
    }

    private void raise(int index, int dy) {
        // A refused move is reported on the strip.
        if (!session.move(index, 0, dy, 0)) {
            status = text("too_far");
        }
        rebuildWidgets();
    }

    private void removePlacement(int index) {
        session.remove(index);
        // Later indices shift down by one: with index 2 removed, a pick of 4 becomes 3.
        if (picked == index) {
            picked = -1;
        } else if (picked > index) {
            picked--;
        }
        hovered = -1; // Its index is stale after the removal shifted the rest
        rebuildWidgets();
    }

    /** The placement the keyboard acts on: the selection, else the hover. */
    private int target() {
        int n = session.document().placements().size();
        // A selection or hover past the end, left over from an edit, resolves to -1.
        return picked >= 0 && picked < n ? picked : hovered >= 0 && hovered < n ? hovered : -1;
    }

    /**
     * Writes the layout off-thread, refusing to overwrite another existing
     * layout file; the session is marked saved for the revision written.
     */
    private void save() {
        // Document, revision and target are captured first, so edits made while writing stay
        // unsaved.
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
        CompletableFuture.runAsync(() -> {
            try {
                // Overwriting is allowed only for the file the session already uses.
                if (!target.equals(previous) && Files.exists(root.root().resolve(target))) {
                    throw new LayoutFiles.LayoutFileException("layout_exists");
                }
                LayoutFiles.write(root, target, document);
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        }, Util.ioPool()).whenComplete((v, failure) -> minecraft.execute(() -> {
            Throwable cause = ClientLoader.unwrap(failure);
            if (cause != null) {
                // The expected overwrite refusal is shown without being logged.
                if (!(cause instanceof LayoutFiles.LayoutFileException)) {
                    NorlaVio.LOGGER.warn("Could not save the layout", cause);
                }
                status = text("file." + reason(cause));
                return;
            }
            // Marks the captured revision as saved, not whatever the session holds now.
            session.saved(target, revision);
            status = text("saved", LayoutSession.path(target));
        }));
    }

    private void act(LayoutDone.Action action) {
        switch (action) {
            case CANCEL_BUILD -> {
                if (build != null) {
                    build.cancel();
                }
            }
            case DROP_HELD -> {
                drag = Drag.NONE;
                heldId = null;
                heldIndex = -1;
            }
            case LEAVE -> ClientBridge.setScreen(minecraft, parent);
            case CLOSE -> ClientBridge.setScreen(minecraft, null);
            case BUILD -> startBuild();
            default -> { }
        }
    }

    private void startBuild() {
        if (repository == null) {
            exit.failed(session.revision());
            status = text("file.error");
            return;
        }
        // The callback is posted to the client thread and checks it still belongs to the current
        // build.
        LayoutBuild next = new LayoutBuild(repository, session, finished -> minecraft.execute(() -> {
            // A late outcome for a cancelled build finds a newer one (or
            // none) in the field: it must not touch either.
            if (finished != build) {
                return;
            }
            if (finished.stage() == LayoutBuild.Stage.DONE) {
                // A finished build closes the desk.
                exit.built();
                if (ClientBridge.screen(minecraft) == this) {
                    ClientBridge.setScreen(minecraft, null);
                }
                return;
            }
            // Otherwise back to editing, with the outcome on the strip.
            exit.failed(session.revision());
            status = finished.message();
            if (ClientBridge.screen(minecraft) == this) {
                rebuildWidgets();
            }
        }));
        // Assigned before start(), so a finish reported during start() already matches build.
        build = next;
        next.start();
        // Rebuilding switches the desk to the progress view with its cancel button.
        rebuildWidgets();
    }

    @Override
    public void onClose() {
        // The exit logic decides the action from the build state, an unfinished piece drag and
        // whether the preview already shows the layout.
        act(exit.escape(session, build != null && build.running(),
                drag == Drag.PIECE && moved && heldId != null, previewShowsLayout()));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        // Open queued resolvers one at a time, only while the desk shows and no build runs.
        if (ClientBridge.screen(minecraft) == this && (build == null || !build.running()) && !resolutions.isEmpty()) {
            // One resolver per tick; opening it replaces this screen, so the next waits until the
            // desk shows again.
            resolutions.poll().run();
        }
        if (groundShown && mapW > 0 && mapH > 0 && (build == null || !build.running())) {
            if (ground == null) {
                ground = new LayoutGround();
            }
            // The ground is closed when the desk is removed.
            ground.tick(groundView(), camX, camZ, camX + mapW / ppb, camZ + mapH / ppb);
        }
    }

    @Override
    public void removed() {
        if (ground != null) {
            ground.close();
            ground = null;
        }
        super.removed();
    }

    private double sx(double blockX) {
        // With mapX 100, camX 10 and ppb 4, block 12 lands at pixel 108.
        return mapX + (blockX - camX) * ppb;
    }

    private double sy(double blockZ) {
        return mapY + (blockZ - camZ) * ppb;
    }

    // Screen to block, clamped to ±1,000,000 blocks.
    private int blockX(double screenX) {
        // Floor, not a cast, so -0.5 falls in block -1 rather than 0.
        return clampCoord(Math.floor(camX + (screenX - mapX) / ppb));
    }

    private int blockZ(double screenY) {
        return clampCoord(Math.floor(camZ + (screenY - mapY) / ppb));
    }

    private static int clampCoord(double block) {
        return (int) Math.max(-1_000_000, Math.min(1_000_000, block));
    }

    private boolean inMap(double x, double y) {
        return x >= mapX && y >= mapY && x < mapX + mapW && y < mapY + mapH;
    }

    private boolean inPalette(double x, double y) {
        return x >= paletteX && y >= paletteY && x < paletteX + paletteW && y < paletteY + paletteH;
    }

    /**
     * Fits the laid-out layout — with a margin — into the visible map, or
     * starts at a fixed zoom on an empty layout, so either is usable before
     * the first scroll.
     */
    private void frame() {
        long[] bounds = session.placedBounds();
        if (bounds == null) {
            // Dividing by the GUI scale keeps a block at 14 window pixels, 7 GUI pixels at scale
            // 2. The origin block's centre sits mid-map.
            ppb = clampZoom(OPEN_PIXELS / minecraft.getWindow().getGuiScale());
            camX = 0.5 - mapW / 2.0 / ppb;
            camZ = 0.5 - mapH / 2.0 / ppb;
            return;
        }
        // Bounds come as min x, min z, max x, max z. Bounds 0,0,30,10 span 34 by 14 blocks with
        // the margin, so a 340x140 map frames at 10 pixels a block.
        double x0 = bounds[0] - FIT_MARGIN;
        double z0 = bounds[1] - FIT_MARGIN;
        double x1 = bounds[2] + FIT_MARGIN;
        double z1 = bounds[3] + FIT_MARGIN;
        ppb = clampZoom(Math.min(mapW / (x1 - x0), mapH / (z1 - z0)));
        camX = (x0 + x1) / 2.0 - mapW / 2.0 / ppb;
        camZ = (z0 + z1) / 2.0 - mapH / 2.0 / ppb;
    }

    /**
     * Where the layout stands: the live preview's transform while that shows
     * this layout, else five blocks in front of the player, or null without
     * a player.
     */
    private PlacementTransform groundView() {
        if (previewShowsLayout()) {
            return PreviewClient.transform;
        }
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return null;
        }
        // The layout's minimum corner lands five blocks in front of the player. Without built
        // bounds the origin is used.
        BlockPos at = player.blockPosition()
                .relative(player.getDirection(), 5);
        int[] min = session.builtMin();
        if (min == null) {
            min = new int[] { 0, 0, 0 };
        }
        return new PlacementTransform(new GridPos(
                at.getX() - min[0], at.getY() - min[1], at.getZ() - min[2]), 0, false, false);
    }

    /** Keeps the zoom between 0.02 and 32 pixels a block. */
    private static double clampZoom(double zoom) {
        return Math.max(0.02, Math.min(32.0, zoom));
    }

    // --- input ---

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (build != null && build.running()) {
            return true;
        }
        if (inMap(x, y)) {
            double bx = camX + (x - mapX) / ppb;
            double bz = camZ + (y - mapY) / ppb;
            // 1.2 times per notch: 4 becomes 4.8 scrolling up and about 3.33 scrolling down.
            ppb = clampZoom(ppb * Math.pow(1.2, scrollY));
            camX = bx - (x - mapX) / ppb; // Keep the block under the cursor put.
            camZ = bz - (y - mapY) / ppb;
            return true;
        }
        if (inPalette(x, y)) {
            // Wheel up scrolls back a row.
            paletteScroll = Math.max(0, paletteScroll - (int) Math.signum(scrollY));
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Widgets take the click first, so a button over the map is not also a map press.
        if (super.mouseClicked(x, y, button)) {
            return true;
        }
        if (build != null && build.running() || button != InputConstants.MOUSE_BUTTON_LEFT) {
            return false;
        }
        pressX = x;
        pressY = y;
        moved = false;
        String entry = paletteEntry(x, y);
        if (entry != null) {
            // Grabbing an icon puts it in hand; if it stays put, nothing was placed.
            if (picked >= 0) {
                picked = -1;
                selected = null;
            }
            select(entry);
            drag = Drag.PIECE;
            heldId = entry;
            heldOrientation = Orientation.IDENTITY;
            heldIndex = -1;
            // A grabX of -1 marks a palette grab; held() then centres the footprint on the cursor.
            grabX = -1;
            return true;
        }
        if (!inMap(x, y)) {
            return false;
        }
        // Clearing focus ends typing in the name box, so the map keys work again.
        setFocused(null);
        int bx = blockX(x);
        int bz = blockZ(y);
        int index = session.at(bx, bz);
        if (index >= 0) {
            Placement p = session.document().placements().get(index);
            drag = Drag.PIECE;
            heldId = p.pieceId();
            heldOrientation = p.orientation();
            heldIndex = index;
            grabX = bx - p.x();
            grabZ = bz - p.z();
            if (picked != index) {
                picked = index;
                selected = p.pieceId();
                rebuildWidgets();
            }
        } else {
            if (picked >= 0) {
                picked = -1;
                selected = null;
                rebuildWidgets();
            }
            drag = Drag.PAN;
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (drag == Drag.NONE) {
            return super.mouseDragged(x, y, button, dx, dy);
        }
        // A release within 3 pixels (summed x and y) of the press counts as a click, not a move.
        if (Math.abs(x - pressX) + Math.abs(y - pressY) > 3) {
            moved = true;
        }
        if (drag == Drag.PAN) {
            camX -= dx / ppb;
            camZ -= dy / ppb;
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        Drag was = drag;
        drag = Drag.NONE;
        // A drop needs real movement and the cursor on the map. A drag ending elsewhere leaves the
        // layout unchanged.
        if (was == Drag.PIECE && moved && heldId != null && inMap(x, y)) {
            Placement at = held(x, y);
            if (heldIndex < 0) {
                // A refused drop is reported, so it does not read as a broken click.
                if (session.place(at)) {
                    // A new placement is appended, so it is the last index.
                    picked = session.document().placements().size() - 1;
                    selected = at.pieceId();
                } else {
                    status = text("place_failed");
                }
            } else if (!session.set(heldIndex, at)) {
                status = text("too_far");
            }
            rebuildWidgets();
        }
        // Every drag consumes its release and clears the hold, placed or not.
        if (was != Drag.NONE) {
            heldId = null;
            heldIndex = -1;
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    /** The carried piece placed under the cursor, the grab held on its footprint. */
    private Placement held(double x, double y) {
        int bx = blockX(x);
        int bz = blockZ(y);
        Placement probe = new Placement(heldId, heldOrientation, 0, 0, 0);
        int[] f = session.footprint(probe);
        // For a 5x3 footprint from the palette the grab is (2, 1), the middle. A moved piece's
        // grab is clamped in case a turn made its footprint smaller.
        int gx = grabX < 0 ? (f[0] - 1) / 2 : Math.min(grabX, f[0] - 1);
        int gz = grabX < 0 ? (f[1] - 1) / 2 : Math.min(grabZ, f[1] - 1);
        // A moved piece keeps its height; a palette drop starts at 0.
        int y0 = heldIndex >= 0 ? session.document().placements().get(heldIndex).y() : 0;
        return new Placement(heldId, heldOrientation, clampCoord((double) bx - gx), y0, clampCoord((double) bz - gz));
    }

    private void select(String id) {
        if (!id.equals(selected)) {
            selected = id;
            rebuildWidgets();
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (build != null && build.running()) {
            if (key == InputConstants.KEY_ESCAPE) {
                build.cancel(); // Stop the build, not the screen.
            }
            return true;
        }
        // While the name box has focus, these letters and keys go to the text instead.
        boolean typing = getFocused() instanceof EditBox box && box.isFocused();
        if (!typing && (key == InputConstants.KEY_R || key == InputConstants.KEY_M)) { // Turn or mirror.
            boolean mirror = key == InputConstants.KEY_M;
            if (drag == Drag.PIECE && heldId != null && heldIndex < 0) {
                // A palette hold has not entered the document yet; turn the
                // carried piece so the drop places it turned.
                heldOrientation = mirror ? LayoutSession.mirrored(heldOrientation, true)
                        : heldOrientation.turned(1);
                return true;
            }
            // While a placed piece is dragged, keys act on it rather than the selection.
            int index = drag == Drag.PIECE && heldIndex >= 0 ? heldIndex : target();
            if (index >= 0) {
                if (mirror ? session.mirror(index, true) : session.turn(index, 1)) {
                    if (index == heldIndex) { // Turning a held piece turns the drag.
                        heldOrientation = session.document().placements().get(index).orientation();
                    }
                    rebuildWidgets();
                } else {
                    status = text("too_far");
                }
                return true;
            }
        }
        // Not during a drag, where removal would leave heldIndex pointing at another placement.
        if (!typing && (key == InputConstants.KEY_DELETE || key == InputConstants.KEY_BACKSPACE) && drag == Drag.NONE) { // Remove.
            int index = target();
            if (index >= 0) {
                removePlacement(index);
                return true;
            }
        }
        if (!typing && (key == InputConstants.KEY_PAGEUP || key == InputConstants.KEY_PAGEDOWN)) { // Raise or lower.
            int index = target();
            if (index >= 0) {
                raise(index, (key == InputConstants.KEY_PAGEUP ? 1 : -1) * (hasShiftDown() ? 10 : 1));
                return true;
            }
        }
        return super.keyPressed(key, scan, modifiers);
    }

    // --- rendering ---

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partial) {
        // Each render runs one slice of the build, plus any result that was held back.
        if (build != null) {
            build.pump();
        }
        // Not while the progress view shows, which has no strip to lay out.
        if ((build == null || !build.running()) && stripRows().size() != stripLaidOut) {
            rebuildWidgets(); // The strip's line count changed; lay out again.
        }
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        super.extractRenderState(gui, mouseX, mouseY, partial);
        drawOverlay(gui, mouseX, mouseY);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partial) {
        super.extractBackground(gui, mouseX, mouseY, partial);
        drawUnderlay(gui, mouseX, mouseY);
    }

    private void drawUnderlay(GuiGraphicsExtractor gui, int mouseX, int mouseY) {
        if (mapW <= 0 || mapH <= 0) {
            return; // A map this small has nothing worth drawing or testing.
        }
        // Computed before widgets and overlay draw, so the outline and keyboard target use the
        // current cursor. Hovering is off while dragging.
        hovered = drag == Drag.NONE && inMap(mouseX, mouseY) ? session.at(blockX(mouseX), blockZ(mouseY)) : -1;

        gui.fill(paletteX, paletteY, paletteX + paletteW, paletteY + paletteH, 0xA0101010);
        if (panelW > 0) {
            gui.fill(panelX, mapY, panelX + panelW, mapY + mapH, 0xA0101010);
        }
        gui.fill(mapX, mapY, mapX + mapW, mapY + mapH, 0xE0181C20);
        gui.enableScissor(mapX, mapY, mapX + mapW, mapY + mapH);
        if (groundShown && ground != null) {
            ground.draw(gui, mapX, mapY, camX, camZ, ppb);
        }
        drawGrid(gui);
        drawPlacements(gui);
        gui.disableScissor();
        gui.outline(mapX - 1, mapY - 1, mapW + 2, mapH + 2, 0xFF505860);

        drawPalette(gui, mouseX, mouseY);
        if (panelW > 0) {
            drawPanel(gui);
        }
    }

    /** The block grid, coarsened as the zoom drops, brighter every sixteen steps. */
    private void drawGrid(GuiGraphicsExtractor gui) {
        int step = 1;
        // The step doubles until lines are at least 6 pixels apart: at 1 pixel a block, every 8th
        // block. The cap of 2^20 ends the loop at tiny zooms.
        while (step * ppb < 6 && step < 1 << 20) {
            step *= 2;
        }
        double firstX = Math.floor(camX / step) * step;
        double firstZ = Math.floor(camZ / step) * step;
        for (double bx = firstX; sx(bx) < mapX + mapW; bx += step) {
            int px = (int) Math.round(sx(bx));
            if (px >= mapX) {
                // Lines on multiples of 16 steps are brighter; negative multiples also give a zero
                // remainder.
                gui.fill(px, mapY, px + 1, mapY + mapH, bx % (step * 16) == 0 ? 0x40FFFFFF : 0x20FFFFFF);
            }
        }
        for (double bz = firstZ; sy(bz) < mapY + mapH; bz += step) {
            int py = (int) Math.round(sy(bz));
            if (py >= mapY) {
                gui.fill(mapX, py, mapX + mapW, py + 1, bz % (step * 16) == 0 ? 0x40FFFFFF : 0x20FFFFFF);
            }
        }
        // The origin block, marked with a cross.
        int ox = (int) Math.round(sx(0.5));
        int oz = (int) Math.round(sy(0.5));
        int arm = Math.max(4, (int) Math.ceil(ppb));
        // The arm is allowed past the edge so the cross still shows while its centre is just off
        // the map.
        if (ox >= mapX - arm && ox < mapX + mapW + arm && oz >= mapY - arm && oz < mapY + mapH + arm) {
            gui.fill(ox - arm, oz, ox + arm + 1, oz + 1, 0xC060A0FF);
            gui.fill(ox, oz - arm, ox + 1, oz + arm + 1, 0xC060A0FF);
            rect(gui, 0, 0, 1, 1, 0x6060A0FF);
        }
    }

    private void drawPlacements(GuiGraphicsExtractor gui) {
        List<Placement> list = session.document().placements();
        Set<String> missing = session.missing();
        for (int i = 0; i < list.size(); i++) {
            Placement p = list.get(i);
            int[] f = session.footprint(p);
            double x0 = p.x();
            double z0 = p.z();
            double x1 = x0 + f[0];
            double z1 = z0 + f[1];
            // Placements wholly off the map are skipped before any drawing.
            if (sx(x1) < mapX || sy(z1) < mapY || sx(x0) > mapX + mapW || sy(z0) > mapY + mapH) {
                continue;
            }
            LayoutSession.PieceState state = session.state(p.pieceId());
            // A missing piece is drawn as a marked block.
            if (missing.contains(p.pieceId()) || session.piece(p.pieceId()).isEmpty()) {
                rect(gui, x0, z0, x1, z1, 0x90A02020);
                if ((x1 - x0) * ppb >= 12) {
                    gui.centeredText(font, text("map.missing_mark"), (int) sx((x0 + x1) / 2),
                            (int) sy((z0 + z1) / 2) - 4, 0xFFFFFFFF);
                }
            } else if (state != null) {
                shape(gui, state.thumbnail(), session.transform(p), 255);
            } else {
                rect(gui, x0, z0, x1, z1, 0x90606060); // Not read yet
            }
            if (i == picked || i == hovered) {
                outline(gui, x0, z0, x1, z1, i == picked ? 0xFFFFF060 : 0xFFFFFFFF);
            }
            // Label the height of a raised or picked piece when it fits.
            if ((p.y() != 0 || i == picked) && (x1 - x0) * ppb >= font.width("Y -000") + 4
                    && (z1 - z0) * ppb >= 12) {
                Component label = text("map.height", p.y());
                int px = (int) sx(x0) + 2;
                int py = (int) sy(z0) + 2;
                gui.fill(px - 1, py - 1, px + font.width(label) + 1, py + 9, 0xA0000000);
                gui.text(font, label, px, py, 0xFFFFFFFF);
            }
        }
    }

    /** Draws a transformed thumbnail cell by cell, several on a tile when zoomed out. */
    private void shape(GuiGraphicsExtractor gui, LayoutThumbnail t, PlacementTransform transform, int alpha) {
        // Cells smaller than two pixels merge into tiles of k, coloured by
        // the first filled cell in the tile.
        int k = Math.max(1, (int) Math.ceil(2.0 / (t.step() * ppb)));
        for (int cz = 0; cz < t.cellsL(); cz += k) {
            for (int cx = 0; cx < t.cellsW(); cx += k) {
                int c = 0;
                for (int dz = 0; dz < k && c == 0 && cz + dz < t.cellsL(); dz++) {
                    for (int dx = 0; dx < k && c == 0 && cx + dx < t.cellsW(); dx++) {
                        c = t.at(cx + dx, cz + dz);
                    }
                }
                if (c == 0) {
                    continue;
                }
                int lx0 = cx * t.step();
                int lz0 = cz * t.step();
                int lx1 = Math.min(t.blockW(), (cx + k) * t.step());
                int lz1 = Math.min(t.blockL(), (cz + k) * t.step());
                // Both corners are transformed and reordered because a turn or mirror can swap
                // them. The +1 makes the inclusive far corner exclusive.
                GridPos a = transform.apply(new GridPos(lx0, 0, lz0));
                GridPos b = transform.apply(new GridPos(lx1 - 1, 0, lz1 - 1));
                rect(gui, Math.min(a.x(), b.x()), Math.min(a.z(), b.z()),
                        Math.max(a.x(), b.x()) + 1, Math.max(a.z(), b.z()) + 1, alpha << 24 | c & 0xFFFFFF);
            }
        }
    }

    /** A wrapped palette row, cached with its measured height. */
    private record Entry(LayoutDocument.Piece piece, List<FormattedCharSequence> name,
            List<FormattedCharSequence> info, int colour, int height) {
    }

    private Entry entry(LayoutDocument.Piece piece) {
        // Text width beside the icon, never below 20 on a narrow palette.
        int tw = Math.max(20, paletteW - ICON - 10);
        LayoutSession.PieceState state = session.state(piece.id());
        LayoutSession.Note note = session.notes().get(piece.id());
        Component line = note != null ? text("palette." + note.kind().name().toLowerCase(Locale.ROOT))
                : reading.contains(piece.id()) || state == null
                ? text("palette.reading")
                : text("palette.size", piece.blockW(), piece.blockL(), piece.blockH());
        int colour = note == null ? 0xFFB8C4B0
                : note.kind() == LayoutSession.NoteKind.CHANGED ? 0xFFFFE080 : 0xFFFF7070;
        List<FormattedCharSequence> name = nameLines(piece.id(), tw);
        List<FormattedCharSequence> info = font.split(line, tw);
        // At least 30 pixels, so the 24-pixel icon fits with its margins.
        return new Entry(piece, name, info, colour, Math.max(30, (name.size() + info.size()) * 10 + 6));
    }

    /** The palette's rows, wrapped and cached; rebuilt only when they change. */
    private List<Entry> entries() {
        List<LayoutDocument.Piece> pieces = session.document().pieces();
        // Reading starts and stops change the rows without editing the
        // layout, so they are part of the key.
        List<Object> key = new ArrayList<>();
        // The width is in the key because rows wrap to it.
        key.add(paletteW);
        for (LayoutDocument.Piece piece : pieces) {
            LayoutSession.Note note = session.notes().get(piece.id());
            key.add(piece);
            key.add(note == null ? null : note.kind());
            key.add(reading.contains(piece.id()) || session.state(piece.id()) == null);
        }
        if (!key.equals(paletteCacheKey)) {
            List<Entry> out = new ArrayList<>();
            for (LayoutDocument.Piece piece : pieces) {
                out.add(entry(piece));
            }
            paletteCache = out;
            paletteCacheKey = key;
        }
        return paletteCache;
    }

    /**
     * Wraps a piece's name to the given width, breaking after separators as
     * well as inside a run too long to fit.
     */
    private List<FormattedCharSequence> nameLines(String name, int w) {
        // Separators stay at the end of their part: "big-oak_tree" splits into "big-", "oak_" and
        // "tree".
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == ' ' || c == '-' || c == '_' || c == '.') {
                parts.add(name.substring(start, i + 1));
                start = i + 1;
            }
        }
        if (start < name.length()) {
            parts.add(name.substring(start));
        }
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String part : parts) {
            /* Measured on the stripped line: a separator clinging to the
             * edge must not push a line that fits over the width. */
            if (line.length() > 0 && font.width((line + part).stripTrailing()) > w) {
                lines.add(line.toString().stripTrailing());
                line.setLength(0);
            }
            String rest = line.length() == 0 ? part.stripLeading() : part;
            while (line.length() == 0 && font.width(rest.stripTrailing()) > w) {
                String head = font.plainSubstrByWidth(rest, w);
                // A single character wider than the line is taken anyway, so the loop always moves
                // forward.
                if (head.isEmpty()) {
                    head = rest.substring(0, 1);
                }
                lines.add(head);
                rest = rest.substring(head.length());
            }
            line.append(rest);
        }
        // An empty name still yields one (empty) line.
        if (line.length() > 0 || lines.isEmpty()) {
            lines.add(line.toString().stripTrailing());
        }
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String l : lines) {
            out.add(Component.literal(l).getVisualOrderText());
        }
        return out;
    }

    /** The rows one page shows, each with its top edge. */
    private List<Map.Entry<Entry, Integer>> paletteRows() {
        List<Entry> entries = entries();
        // When not every row fits, the page counter takes a line of its own.
        int bottom = paletteY + paletteH;
        int room = bottom - listTop;
        int total = 0;
        for (Entry e : entries) {
            total += e.height();
        }
        if (total > room) {
            // Ten pixels are reserved for the page counter only when the rows overflow.
            room -= 10;
        }
        // The first row from which the rest fits: scrolling stops once the
        // last row shows.
        int last = entries.size();
        int need = 0;
        int first = entries.size();
        // Walks back from the end to find how many tail rows fit a page.
        for (int i = entries.size() - 1; i >= 0 && need + entries.get(i).height() <= room; i--) {
            need += entries.get(i).height();
            first = i;
        }
        // With 10 rows of which the last 3 fit, scrolling stops at 7.
        paletteScroll = Math.max(0, Math.min(paletteScroll, Math.min(first, Math.max(0, last - 1))));
        List<Map.Entry<Entry, Integer>> out = new ArrayList<>();
        int y = listTop;
        for (int i = paletteScroll; i < entries.size(); i++) {
            Entry e = entries.get(i);
            // A row crossing the page edge joins the next page whole, rather
            // than drawing over the page counter.
            if (y + e.height() > listTop + room && !out.isEmpty()) {
                break;
            }
            out.add(Map.entry(e, y));
            y += e.height();
        }
        return out;
    }

    /** The palette row under the cursor, or null. */
    private String paletteEntry(double x, double y) {
        if (!inPalette(x, y) || y < listTop) {
            return null;
        }
        for (Map.Entry<Entry, Integer> row : paletteRows()) {
            if (y >= row.getValue() && y < row.getValue() + row.getKey().height()) {
                return row.getKey().piece().id();
            }
        }
        return null;
    }

    /** The rendered mid-row of the piece's entry, or -1 when it is not on this page. */
    double paletteRowMiddle(String id) {
        for (Map.Entry<Entry, Integer> row : paletteRows()) {
            if (row.getKey().piece().id().equals(id)) {
                return row.getValue() + row.getKey().height() / 2.0;
            }
        }
        return -1;
    }

    private void drawPalette(GuiGraphicsExtractor gui, int mouseX, int mouseY) {
        List<LayoutDocument.Piece> pieces = session.document().pieces();
        if (pieces.isEmpty()) {
            gui.textWithWordWrap(font, text("palette_empty"), paletteX + 4, listTop + 2, paletteW - 8, 0xFFB8C4B0);
            return;
        }
        List<Map.Entry<Entry, Integer>> rows = paletteRows();
        for (Map.Entry<Entry, Integer> row : rows) {
            Entry e = row.getKey();
            LayoutDocument.Piece piece = e.piece();
            int y = row.getValue();
            int h = e.height();
            boolean over = mouseX >= paletteX && mouseX < paletteX + paletteW
                    && mouseY >= y && mouseY < y + h - 2;
            gui.fill(paletteX + 1, y, paletteX + paletteW - 1, y + h - 2,
                    piece.id().equals(selected) ? 0x60FFF060 : over ? 0x40FFFFFF : 0x30000000);
            LayoutSession.PieceState state = session.state(piece.id());
            // The footprint scales off the bounds, not the cell grid: a
            // trailing partial sample must not shrink the icon off-centre.
            double scale = Math.min((double) ICON / piece.blockW(), (double) ICON / piece.blockL());
            if (state != null) {
                icon(gui, state.thumbnail(), paletteX + 3, y + 2, scale);
            } else {
                gui.fill(paletteX + 3, y + 2, paletteX + 3 + ICON, y + 2 + ICON, 0xFF404040);
            }
            int tx = paletteX + ICON + 7;
            int ty = y + 3;
            for (FormattedCharSequence line : e.name()) {
                gui.text(font, line, tx, ty, 0xFFFFFFFF);
                ty += 10;
            }
            for (FormattedCharSequence line : e.info()) {
                gui.text(font, line, tx, ty, e.colour());
                ty += 10;
            }
        }
        if (rows.size() < pieces.size()) {
            // The page counter, right-anchored at the palette's foot.
            Component page = text("palette.page", paletteScroll + 1, paletteScroll + rows.size(), pieces.size());
            gui.text(font, page, paletteX + paletteW - font.width(page) - 3, paletteY + paletteH - 9, 0xFF808080);
        }
    }

    private void icon(GuiGraphicsExtractor gui, LayoutThumbnail t, int x, int y, double scale) {
        for (int cz = 0; cz < t.cellsL(); cz++) {
            for (int cx = 0; cx < t.cellsW(); cx++) {
                int c = t.at(cx, cz);
                if (c == 0) {
                    continue;
                }
                int x0 = x + (int) Math.floor(cx * t.step() * scale);
                int z0 = y + (int) Math.floor(cz * t.step() * scale);
                int x1 = x + (int) Math.ceil(Math.min(t.blockW(), (cx + 1) * t.step()) * scale);
                int z1 = y + (int) Math.ceil(Math.min(t.blockL(), (cz + 1) * t.step()) * scale);
                // Every filled cell covers at least one pixel, however small the scale.
                gui.fill(x0, z0, Math.max(x0 + 1, x1), Math.max(z0 + 1, z1), c);
            }
        }
    }

    /** A wrapped line of text and its colour. */
    private record Line(FormattedCharSequence text, int colour) {
    }

    private List<Line> panelText(LayoutDocument.Piece piece) {
        List<Line> out = new ArrayList<>();
        int w = Math.max(20, panelW - 6);
        for (FormattedCharSequence l : nameLines(piece.id(), w)) {
            out.add(new Line(l, 0xFFFFFFFF));
        }
        for (FormattedCharSequence l : font.split(text("piece.size", piece.blockW(), piece.blockL(), piece.blockH()), w)) {
            out.add(new Line(l, 0xFFB8C4B0));
        }
        if (picked >= 0 && picked < session.document().placements().size()) {
            Placement p = session.document().placements().get(picked);
            for (FormattedCharSequence l : font.split(text("panel.position", p.x(), p.y(), p.z()), w)) {
                out.add(new Line(l, 0xFFE0E0E0));
            }
            for (FormattedCharSequence l : font.split(text("panel.orientation",
                    p.orientation().quarterTurns() * 90,
                    Component.translatable(p.orientation().mirror() ? "options.on" : "options.off")), w)) {
                out.add(new Line(l, 0xFFE0E0E0));
            }
        }
        return out;
    }

    private void drawPanel(GuiGraphicsExtractor gui) {
        LayoutDocument.Piece piece = session.document().piece(selected).orElse(null);
        if (piece == null) {
            return;
        }
        int y = mapY + 3;
        for (Line line : panelText(piece)) {
            gui.text(font, line.text(), panelX + 3, y, line.colour());
            y += 10;
        }
    }

    private void drawOverlay(GuiGraphicsExtractor gui, int mouseX, int mouseY) {
        if (drag == Drag.PIECE && moved && heldId != null) {
            if (inMap(mouseX, mouseY)) {
                Placement at = held(mouseX, mouseY);
                int[] f = session.footprint(at);
                gui.enableScissor(mapX, mapY, mapX + mapW, mapY + mapH);
                LayoutSession.PieceState state = session.state(heldId);
                if (state != null) {
                    shape(gui, state.thumbnail(), session.transform(at), 0x90);
                }
                outline(gui, at.x(), at.z(), at.x() + (double) f[0], at.z() + (double) f[1], 0xFF80FF80);
                gui.disableScissor();
            } else {
                // Off the map the carried piece's name follows the cursor.
                gui.text(font, heldId, mouseX + 8, mouseY, 0xFFFFFFFF);
            }
        }

        drawStrip(gui, mouseX, mouseY);
        if (inMap(mouseX, mouseY)) {
            Component where = text("map.block", blockX(mouseX), blockZ(mouseY));
            gui.text(font, where, mapX + mapW - font.width(where) - 3, mapY + 3, 0xFFB0B8C0);
        }
        if (session.document().placements().isEmpty() && mapW > 40) {
            gui.textWithWordWrap(font, text("map.empty"), mapX + 8, mapY + 16, Math.max(40, mapW - 16), 0xFF9098A0);
        }
        if (build != null && build.running()) {
            gui.fill(0, 0, width, height, 0xC0000000);
            List<FormattedCharSequence> progress = font.split(build.progress(), width - 20);
            int y = height / 2 - 8 - (progress.size() - 1) * 10;
            for (FormattedCharSequence line : progress) {
                gui.centeredText(font, line, width / 2, y, 0xFFFFFFFF);
                y += 10;
            }
            // The cancel hint, above the cancel button.
            y = height / 2 + 6;
            for (FormattedCharSequence line : font.split(text("build.cancel_hint"), width - 20)) {
                gui.centeredText(font, line, width / 2, y, 0xFFB0B0B0);
                y += 10;
            }
            if (cancelBuild != null) {
                cancelBuild.extractRenderState(gui, mouseX, mouseY, 0f);
            }
        }
    }

    /** The strip's messages: status, then every note, or the controls hint when there is neither. */
    private List<Map.Entry<Component, Integer>> stripMessages() {
        List<Map.Entry<Component, Integer>> out = new ArrayList<>();
        // Status comes first, then notes; the controls hint appears only when both are empty.
        if (!status.getString().isEmpty()) {
            out.add(Map.entry(status, 0xFFFFD084));
        }
        for (Component line : noteLines()) {
            out.add(Map.entry(line, 0xFFFFB060));
        }
        if (out.isEmpty()) {
            out.add(Map.entry(text("map.controls"), 0xFF9098A0));
        }
        return out;
    }

    /**
     * The strip's wrapped lines within its line limit, cached until the
     * messages, the width or the limit change.
     */
    private List<Line> stripRows() {
        int w = width - 8;
        List<Map.Entry<Component, Integer>> messages = stripMessages();
        // Messages are compared by value, so rebuilding an equal list still hits the cache.
        if (w == stripCacheWidth && stripLimit == stripCacheLimit && messages.equals(stripCacheMessages)) {
            return stripCache;
        }
        List<List<FormattedCharSequence>> wrapped = new ArrayList<>();
        int total = 0;
        for (Map.Entry<Component, Integer> m : messages) {
            List<FormattedCharSequence> lines = font.split(m.getKey(), w);
            wrapped.add(lines);
            total += lines.size();
        }
        List<Line> rows = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
            List<FormattedCharSequence> lines = wrapped.get(i);
            int colour = messages.get(i).getValue();
            // Leaves one line for the "more" marker unless this is the last message. With a limit
            // of 2, a one-line status and a two-line note show the status, then the marker.
            int room = stripLimit - rows.size() - (i == messages.size() - 1 ? 0 : 1);
            if (lines.size() <= room) {
                for (FormattedCharSequence l : lines) {
                    rows.add(new Line(l, colour));
                }
                continue;
            }
            for (int k = 0; k < stripLimit - rows.size() - 1 && k < lines.size(); k++) {
                rows.add(new Line(lines.get(k), colour));
            }
            rows.add(new Line(text("strip.more").getVisualOrderText(), 0xFFB0B8C0));
            break;
        }
        stripCache = rows;
        stripCacheMessages = messages;
        stripCacheWidth = w;
        stripCacheLimit = stripLimit;
        // The full line count, before truncation, decides whether the tooltip is needed.
        stripCacheTotal = total;
        return rows;
    }

    /**
     * Draws the strip's lines; when they do not all fit, hovering the strip
     * shows every message in a tooltip.
     */
    private void drawStrip(GuiGraphicsExtractor gui, int mouseX, int mouseY) {
        List<Line> rows = stripRows();
        int y = stripY;
        for (Line row : rows) {
            gui.text(font, row.text(), paletteX, y + 1, row.colour());
            y += 11;
        }
        // The tooltip appears only over a truncated strip, wrapped to two-thirds of the window (at
        // least 100 pixels).
        if (mouseY >= stripY && mouseY < height && stripCacheTotal > rows.size()) {
            List<FormattedCharSequence> wrapped = new ArrayList<>();
            for (Map.Entry<Component, Integer> m : stripMessages()) {
                wrapped.addAll(font.split(m.getKey(), Math.max(100, width * 2 / 3)));
            }
            gui.setTooltipForNextFrame(font, wrapped, mouseX, mouseY);
        }
    }

    /** The strip's standing notes: bad choices, piece notes, then counted composer notices. */
    private List<Component> noteLines() {
        List<Component> out = new ArrayList<>();
        for (String id : session.badChoices()) {
            out.add(text("note.bad_choices", id));
        }
        session.notes().forEach((id, note) -> {
            switch (note.kind()) {
                case MISSING -> out.add(text("note.missing", id,
                        Component.translatable(note.key(), note.args())));
                case UNREADABLE -> out.add(text("note.unreadable", id,
                        Component.translatable(note.key(), note.args())));
                case CHANGED -> out.add(text("note.changed", id));
                default -> { }
            }
        });
        EnumMap<LayoutComposer.Warning, Integer> notices = new EnumMap<>(LayoutComposer.Warning.class);
        for (LayoutComposer.Notice notice : session.notices()) {
            // Notices of the same warning are summed into one line with their count.
            notices.merge(notice.warning(), notice.count(), Integer::sum);
        }
        notices.forEach((warning, n) -> out.add(text("notice." + warning.name().toLowerCase(Locale.ROOT), n)));
        // Untransformed block data gets an extra line when not on an integrated server.
        if (notices.containsKey(LayoutComposer.Warning.BLOCK_DATA_UNTRANSFORMED)
                && minecraft.getSingleplayerServer() == null) {
            out.add(text("notice.multiplayer"));
        }
        return out;
    }

    // --- clipped primitives, in map pixels drawn inside the scissor ---

    private void rect(GuiGraphicsExtractor gui, double x0, double z0, double x1, double z1, int color) {
        int left = clipX(sx(x0));
        int right = clipX(sx(x1));
        int top = clipY(sy(z0));
        int bottom = clipY(sy(z1));
        // Shapes that clip to nothing draw nothing.
        if (right > left && bottom > top) {
            gui.fill(left, top, right, bottom, color);
        }
    }

    private void outline(GuiGraphicsExtractor gui, double x0, double z0, double x1, double z1, int color) {
        int left = clipX(sx(x0));
        int right = clipX(sx(x1));
        int top = clipY(sy(z0));
        int bottom = clipY(sy(z1));
        // Outlines thinner than two pixels are skipped.
        if (right - left >= 2 && bottom - top >= 2) {
            gui.outline(left, top, right - left, bottom - top, color);
        }
    }

    // Clamped to two pixels past the map edge, so a shape reaching far off
    // the map draws no wide strips over the neighbouring columns.
    private int clipX(double x) {
        return (int) Math.round(Math.max(mapX - 2, Math.min(mapX + mapW + 2, x)));
    }

    private int clipY(double y) {
        return (int) Math.round(Math.max(mapY - 2, Math.min(mapY + mapH + 2, y)));
    }
}
