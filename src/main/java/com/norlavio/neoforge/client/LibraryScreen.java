/*
 * Lists the schematic library folder by folder, filters the listing into pages of row buttons, and
 * either loads, edits or opens the chosen entry, or, in picking mode, collects ticked files for a
 * caller. refresh() lists the current directory on the IO pool and posts the result back to the
 * client thread, while populate() rebuilds the row widgets from the stored entries using the
 * search text, tag, lock visibility and page. The loading flag, listing token and entries list are
 * shared by both paths, and each handler that navigates or loads calls refresh() before populate()
 * so the list shows empty and disabled until the new result arrives. extractRenderState draws the
 * path, status and the hover preview panel around these rows.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.library.BlueprintMeta;
import com.norlavio.core.library.PanelLayout;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.schematic.ImportChoices;
import com.norlavio.neoforge.schematic.ImportException;
import com.norlavio.neoforge.schematic.LayoutFiles;
import com.norlavio.neoforge.schematic.SchematicRepository;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/** Browser for the schematic library, also used to pick files for a layout. */
final class LibraryScreen extends PortScreen {
    /**
     * Icon drawn by a file row when the file's details name no usable item.
     */
    static final net.minecraft.world.item.Item DEFAULT_ICON = net.minecraft.world.item.Items.PAPER;

    /**
     * Created on the first init; stays null if creation threw, and every method that uses it
     * returns early or skips work on null.
     */
    private SchematicRepository repository;
    /**
     * Relative path inside the library root; the empty path stands for the root itself.
     */
    private Path directory = Path.of("");
    /**
     * Unfiltered result of the latest listing; populate() derives the visible rows from it without
     * listing again.
     */
    private List<SchematicRepository.Entry> entries = List.of();
    /**
     * Every widget added through row(), paging buttons included, so populate() can remove exactly
     * these before adding the next page.
     */
    private final List<Button> rows = new ArrayList<>();
    private String query = "";
    /** The active tag filter, or null for all. */
    private String tag;
    /** Tags used by the available files of the current listing; rebuilt with each listing. */
    private List<String> tags = List.of();
    private Button tagButton;
    /**
     * Zero-based page index; populate() clamps it to the last page after each filter change.
     */
    private int page;
    /**
     * True while a listing, layout read or schematic load is in flight; rows, tag and paging
     * buttons are disabled and selection and navigation handlers return early.
     */
    private boolean loading;
    /**
     * Incremented by each refresh(); a completed listing is applied only if its token still equals
     * this, so a slower, older listing that finishes late is dropped.
     */
    private int listing;
    /**
     * Lock change count recorded when the last listing started; init() compares it with the
     * current count to decide whether to list again.
     */
    private int lockChanges;
    /**
     * Message drawn above the bottom buttons, wrapped to the 310-pixel column.
     */
    private Component status = Component.translatable("norlavio.library.hint");
    /** The screen that opened this one, when browsing to place files into a layout. */
    private final Screen pickParent;
    /** Called with the chosen files when set, else this is a normal library. */
    private final Consumer<List<Path>> picked;
    /** Files ticked so far, kept across directories; only set while picking. */
    private final Set<Path> selection = new LinkedHashSet<>();

    LibraryScreen() {
        // A null callback makes this a normal library rather than a picker.
        this(null, null);
    }

    LibraryScreen(Screen pickParent, Consumer<List<Path>> picked) {
        // The title and starting hint both depend on whether a pick callback was given.
        super(Component.translatable(
                picked == null ? "norlavio.library.title" : "norlavio.layout.pick.title"
        ));
        this.pickParent = pickParent;
        this.picked = picked;
        if (picked != null) {
            status = Component.translatable("norlavio.layout.pick.hint");
        }
    }

    private boolean picking() {
        // Picking mode is decided only by the presence of the callback, so it never changes for
        // one screen.
        return picked != null;
    }

    @Override
    protected void init() {
        // Centres a 310-pixel column; for a width of 400, left is 45 and the column ends at 355.
        int left = width / 2 - 155;
        // A new listing is started only after all widgets exist, because populate() reads
        // tagButton.
        boolean relist = false;
        if (repository == null) {
            try {
                repository = new SchematicRepository(minecraft.gameDirectory.toPath());
                relist = true;
            } catch (IOException ex) {
                // With no repository, refresh() does nothing and the status shows the failure
                // reason.
                fail(ex);
            }
        } else if (lockChanges != BlueprintLockClient.changes() && !loading) {
            // Locks changed since the last listing, so list again.
            relist = true;
        }
        // init() runs again on resize and on rebuildWidgets(), so the tracked rows from the
        // previous build are forgotten before new ones are added.
        rows.clear();

        if (!picking()) {
            SendingClient.gateServer(addRenderableWidget(IconButton.builder(IconButton.Icon.BUILD, SurvivalClient.text("title"),
                    button -> ClientBridge.setScreen(minecraft, new SurvivalScreen(this))
            ).textOnly().bounds(left, height - 56, 90, 20).build()));
            SendingClient.gateServer(addRenderableWidget(IconButton.builder(IconButton.Icon.RULES, RulesScreen.text("title"),
                    button -> ClientBridge.setScreen(minecraft, new RulesScreen(this))
            ).textOnly().bounds(left + 95, height - 56, 60, 20).build()));
            addRenderableWidget(WikiHelp.button(this, false, left + 160, height - 56, 60, false));
            addRenderableWidget(WikiHelp.previewButton(this, left + 225, height - 56, 85, false));
        }
        EditBox search = new EditBox(
                font, left, 34, 230, 20, Component.translatable("norlavio.library.search")
        );
        search.setHint(Component.translatable("norlavio.library.search"));
        search.setValue(query);
        // Each edit resets to the first page and refilters the stored entries; the directory is
        // not listed again.
        search.setResponder(value -> {
            query = value;
            page = 0;
            populate();
        });
        addRenderableWidget(search);
        // Cycles all -> tag1 -> ... -> all.
        tagButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
            // nextTag receives the current tag list, which retag() rebuilds after every listing.
            tag = BlueprintMeta.nextTag(tags, tag);
            page = 0;
            populate();
        }).bounds(left + 234, 34, 76, 20).build());
        addRenderableWidget(IconButton.builder(IconButton.Icon.UP, Component.translatable("norlavio.library.parent"), button -> {
            // Navigating during a load would start a listing for a directory the user has not yet
            // seen.
            if (loading) {
                return;
            }
            Path parent = directory.getParent();
            // A single-segment relative path has no parent, so this returns to the root; at the
            // root it stays there.
            directory = parent == null ? Path.of("") : parent;
            page = 0;
            // populate() right after refresh() shows the emptied, disabled list and the loading
            // status until the listing completes.
            refresh();
            populate();
        }).textOnly().bounds(left, 59, 74, 20).build());
        addRenderableWidget(IconButton.builder(IconButton.Icon.REFRESH, Component.translatable("norlavio.library.refresh"), button -> {
            if (loading) {
                return;
            }
            refresh();
            populate();
        }).textOnly().bounds(left + 78, 59, 74, 20).build());
        addRenderableWidget(IconButton.builder(IconButton.Icon.FOLDER, Component.translatable("norlavio.library.folder"), button -> {
            if (repository != null) {
                ClientBridge.openPath(repository.root());
            }
        }).textOnly().bounds(left + 156, 59, 74, 20).build());

        if (picking()) {
            addRenderableWidget(IconButton.builder(IconButton.Icon.BACK, Component.translatable("gui.cancel"),
                    button -> onClose()
            ).bounds(left + 185, height - 28, 125, 20).build());
            IconButton add = addRenderableWidget(IconButton.builder(IconButton.Icon.INCLUDE,
                    Component.translatable("norlavio.layout.pick.add", selection.size()), button -> {
                // The selection is copied before leaving, so the callback gets a fixed list and
                // runs with the parent screen already shown.
                List<Path> chosen = List.copyOf(selection);
                ClientBridge.setScreen(minecraft, pickParent);
                picked.accept(chosen);
            }).bounds(left + 56, height - 28, 125, 20).build());
            // Adding is disabled until at least one file is ticked; the label shows the count
            // taken at the last rebuild.
            add.active = !selection.isEmpty();
        } else {
            SendingClient.gateCapture(addRenderableWidget(Button.builder(
                    CaptureScreen.text("short"), button -> CaptureClient.begin(this)
            ).bounds(left + 234, 59, 76, 20).build()));
            addRenderableWidget(IconButton.builder(IconButton.Icon.BACK, Component.translatable("gui.back"),
                    button -> onClose()
            ).bounds(left + 185, height - 28, 125, 20).build());
            SendingClient.gateServer(addRenderableWidget(IconButton.builder(IconButton.Icon.UNDO, Component.translatable("norlavio.library.undo"),
                    button -> ClientBridge.setScreen(minecraft, new CreativeScreen())
            ).bounds(left + 56, height - 28, 62, 20).build()));
            addRenderableWidget(IconButton.builder(IconButton.Icon.LAYOUT, Component.translatable("norlavio.layout.open"),
                    button -> LayoutMapScreen.open(this)
            ).bounds(left + 122, height - 28, 59, 20).build());
        }
        if (relist) {
            // Runs after widgets are built because the later populate() call, and the listing's
            // completion, use tagButton.
            refresh();
        }
        populate();
    }

    /** Whether the picker context and lock state let this entry show. */
    private boolean available(SchematicRepository.Entry entry) {
        // In picking mode, layout entries are hidden; directories always pass the lock check,
        // while files show only if their lock state is visible.
        return (!picking() || !entry.layout())
                && (entry.directory() || BlueprintLockClient.visible(entry.relativePath()));
    }

    /** Rebuilds the library after a lock change alters a file's visibility. */
    void locksChanged() {
        if (repository == null) {
            return;
        }
        // With no listing running, a fresh listing picks up the new lock state.
        if (!loading) {
            refresh();
            populate();
            return;
        }
        // A listing is already underway; repopulate with the current filter now.
        populate();
    }

    /** Rebuilds the tag set from the available files of the current listing. */
    private void retag() {
        // Only available files count, so tags from hidden or locked files do not appear;
        // directories are skipped since they carry no details.
        tags = BlueprintMeta.tagsPresent(entries.stream()
                .filter(this::available)
                .filter(entry -> !entry.directory())
                .map(SchematicRepository.Entry::details).toList());
        // A tag that is no longer present falls back to showing all.
        if (tag != null && !tags.contains(tag)) {
            tag = null;
        }
    }

    /**
     * Runs the availability check first, then the tag filter, then the search query; directories
     * pass the tag filter.
     */
    private boolean visible(SchematicRepository.Entry entry) {
        if (!available(entry)) {
            return false;
        }
        // While a tag is active, a file whose details are missing never matches it.
        if (tag != null && !entry.directory()
                && (entry.details() == null || !entry.details().tags().contains(tag))) {
            return false;
        }
        return BlueprintMeta.matches(query, entry.name(), entry.details());
    }

    private int pageSize() {
        // Each row takes 23 pixels and 190 pixels are kept for the header and footer; a height of
        // 300 gives 110 / 23 = 4 rows, and any height under 213 still gives one row.
        return Math.max(1, (height - 190) / 23);
    }

    private void populate() {
        // Only widgets recorded in rows are removed, so the fixed buttons from init() stay in
        // place.
        for (Button row : rows) {
            removeWidget(row);
        }
        rows.clear();
        List<SchematicRepository.Entry> filtered = entries.stream().filter(this::visible).toList();
        int size = pageSize();
        // Rounds up; 9 entries at 4 per page give 3 pages, and zero entries still count as one
        // page so the clamp below never goes negative.
        int pages = Math.max(1, (filtered.size() + size - 1) / size);
        page = Math.min(page, pages - 1);
        int start = page * size;
        int left = width / 2 - 155;
        // Picking has no Edit buttons, so its rows take the full width.
        int rowWidth = picking() ? 310 : 266;
        java.util.ArrayList<LibraryThumbnails.Key> thumbnails = new java.util.ArrayList<>();
        for (int i = start; i < Math.min(filtered.size(), start + size); i++) {
            SchematicRepository.Entry entry = filtered.get(i);
            // Rows start at 98, below the path line drawn at 85.
            int y = 98 + (i - start) * 23;
            if (entry.layout()) {
                row(IconButton.builder(IconButton.Icon.LAYOUT, Component.translatable("norlavio.layout.entry", entry.name()),
                        button -> select(entry)
                ).bounds(left, y, rowWidth, 20).build(), !loading);
            } else if (entry.directory()) {
                row(Button.builder(label(entry), button -> select(entry))
                        .bounds(left, y, rowWidth, 20).build(), !loading);
            } else {
                row(new Row(entry, left, y, rowWidth), !loading);
                if (!picking()) {
                    // Thumbnail keys are gathered only for files on the current page in normal
                    // mode, and show() receives exactly that list.
                    thumbnails.add(LibraryThumbnails.Key.of(entry));
                    IconButton edit = IconButton.builder(IconButton.Icon.EDIT, Component.translatable("norlavio.library.edit"),
                            button -> edit(entry)
                    ).textOnly().bounds(left + 270, y, 40, 20).build();
                    edit.tooltipContext(Component.translatable("norlavio.library.edit_tooltip", entry.name()));
                    row(edit, !loading);
                }
            }
        }
        LibraryThumbnails.show(repository, thumbnails);
        // The tag is cut to fit 68 pixels minus the width the label's own text takes when
        // formatted with an empty tag.
        tagButton.setMessage(tag == null
                ? Component.translatable("norlavio.library.tag_all")
                : Component.translatable("norlavio.library.tag",
                        fit(tag, 68 - font.width(Component.translatable("norlavio.library.tag", "")))));
        // With nothing to cycle, the tooltip says so.
        tagButton.setTooltip(Tooltip.create(tags.isEmpty()
                ? Component.translatable("norlavio.library.tag_none")
                : Component.translatable("norlavio.library.tag_tooltip",
                        tag == null ? Component.translatable("norlavio.library.tag_all_name")
                                : Component.literal(tag))));
        // The tag button is inactive while loading or when the listing has no tags to cycle.
        tagButton.active = !loading && !tags.isEmpty();

        // Paging buttons go through row() so they are replaced on every populate(); each is
        // enabled only when a page exists in its direction.
        row(IconButton.builder(IconButton.Icon.BACK, Component.translatable("norlavio.library.previous"),
                button -> {
            page--;
            populate();
        }).iconOnly().bounds(left, height - 28, 24, 20).build(), !loading && page > 0);
        row(IconButton.builder(IconButton.Icon.NEXT, Component.translatable("norlavio.library.next"), button -> {
            page++;
            populate();
        }).iconOnly().bounds(left + 28, height - 28, 24, 20).build(), !loading && page + 1 < pages);
    }

    /**
     * Directories get a fixed prefix; in picking mode file labels show whether the file is ticked,
     * and select() rebuilds widgets so the label follows each toggle.
     */
    private Component label(SchematicRepository.Entry entry) {
        if (entry.directory()) {
            return Component.literal("[+] " + entry.name());
        }
        if (!picking()) {
            return Component.literal(entry.displayName());
        }
        return Component.translatable(selection.contains(entry.relativePath())
                ? "norlavio.layout.pick.ticked" : "norlavio.layout.pick.unticked",
                entry.displayName());
    }

    /**
     * Text that fits is returned unchanged; otherwise it is cut to the width left after the
     * ellipsis, clamped to zero when the space is narrower than the ellipsis.
     */
    private String fit(String text, int pixels) {
        if (font.width(text) <= pixels) {
            return text;
        }
        return font.plainSubstrByWidth(text, Math.max(0, pixels - font.width("...")))
                + "...";
    }

    /**
     * Returns null for a missing, empty, unparsable or unregistered id, or one that resolves to
     * air, so callers can fall back to their own default.
     */
    static net.minecraft.world.item.ItemStack icon(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        net.minecraft.resources.Identifier key = net.minecraft.resources.Identifier.tryParse(id);
        if (key == null || !net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(key)) {
            return null;
        }
        net.minecraft.world.item.Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(key);
        return item == net.minecraft.world.item.Items.AIR ? null : new net.minecraft.world.item.ItemStack(item);
    }

    static Component problem(String reason) {
        // The reason string selects the translation key suffix directly.
        return Component.translatable("norlavio.library.meta.problem." + reason);
    }

    /** File name plus its description and tags, or why its details could not be read. */
    private static Component tooltip(SchematicRepository.Entry entry) {
        MutableComponent text = Component.translatable("norlavio.library.meta.file", entry.name());
        BlueprintMeta details = entry.details();
        if (details != null) {
            if (!details.description().isBlank()) {
                text.append("\n").append(Component.literal(details.description().strip()));
            }
            if (!details.tags().isEmpty()) {
                text.append("\n").append(Component.translatable("norlavio.library.meta.tags",
                        String.join(", ", details.tags())));
            }
        } else if (entry.meta() != null) {
            text.append("\n").append(Component.translatable("norlavio.library.meta.unreadable",
                    problem(entry.meta().problem())));
        }
        return text;
    }

    /** A row button that draws the item its file chose as icon. */
    private final class Row extends Button {
        private final SchematicRepository.Entry entry;
        private final net.minecraft.world.item.ItemStack icon;
        private final LibraryThumbnails.Key thumbnail;

        Row(SchematicRepository.Entry entry, int x, int y, int width) {
            // Clicking goes through select(), so the loading check and picking toggle apply to
            // these rows as to the others.
            super(x, y, width, 20, LibraryScreen.this.label(entry), button -> LibraryScreen.this.select(entry), DEFAULT_NARRATION);
            this.entry = entry;
            net.minecraft.world.item.ItemStack named = icon(entry.details() == null ? null : entry.details().icon());
            // Any id that icon() rejects falls back to the default paper icon.
            this.icon = named == null ? new net.minecraft.world.item.ItemStack(DEFAULT_ICON) : named;
            this.thumbnail = picking() ? null : LibraryThumbnails.Key.of(entry);
            if (picking()) {
                setTooltip(Tooltip.create(tooltip(entry)));
            }
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor gui, int mouseX, int mouseY, float delta) {
            // Draws the standard button background, then the item 3 pixels in, then the label
            // starting after the 16-pixel item and a 4-pixel gap, cut to end 4 pixels before the
            // right edge.
            extractDefaultSprite(gui);
            var font = Minecraft.getInstance().font;
            int right = getX() + getWidth() - 4;
            gui.item(icon, getX() + 3, getY() + 2);
            int textX = getX() + 3 + 16 + 4;
            gui.text(font, fit(getMessage().getString(), right - textX), textX, getY() + (getHeight() - font.lineHeight) / 2 + 1,
                    IconButton.labelColor(this));
        }
    }

    private void row(Button button, boolean active) {
        button.active = active;
        rows.add(button);
        addRenderableWidget(button);
    }

    /**
     * Without a repository there is nothing to list, and the loading flag stays as it was.
     */
    private void refresh() {
        if (repository == null) {
            return;
        }
        int token = ++listing;
        // The directory is captured now so a later navigation cannot change which folder this task
        // lists.
        java.nio.file.Path requested = directory;
        loading = true;
        // Recorded at the start, so lock changes made while listing still differ from it and
        // trigger a relist on the next init().
        lockChanges = BlueprintLockClient.changes();
        // Stale entries are cleared while the new listing loads.
        entries = List.of();
        status = Component.translatable("norlavio.library.loading");
        java.util.concurrent.CompletableFuture
                .supplyAsync(() -> {
                    try {
                        return repository.list(requested);
                    } catch (IOException ex) {
                        // The checked exception is wrapped so the future completes exceptionally;
                        // the cause is unwrapped again below.
                        throw new java.util.concurrent.CompletionException(ex);
                    }
                }, net.minecraft.util.Util.ioPool())
                .whenComplete((result, error) -> minecraft.execute(() -> {
                    if (token != listing) {
                        return;
                    }
                    loading = false;
                    if (error != null) {
                        // Entries stay empty after a failure, so retag() below clears the tags and
                        // any active tag.
                        fail(error.getCause() == null ? error : error.getCause());
                    } else {
                        entries = result;
                        status = Component.translatable(picking() ? "norlavio.layout.pick.hint" : "norlavio.library.hint");
                    }
                    retag();
                    // When another screen is showing, widgets are not rebuilt here; init()
                    // populates them when this screen returns.
                    if (ClientBridge.screen(minecraft) == this) {
                        populate();
                    }
                }));
    }

    /** Refreshes the list after an edit, unless a listing is already underway. */
    void edited() {
        if (!loading) {
            refresh();
        }
    }

    private void edit(SchematicRepository.Entry entry) {
        // Editing needs the repository, and is refused during a load so the details screen does
        // not open on an entry that may be replaced.
        if (loading || repository == null) {
            return;
        }
        ClientBridge.setScreen(minecraft, new BlueprintDetailsScreen(
                this, repository, entry));
    }

    private void select(SchematicRepository.Entry entry) {
        if (loading) {
            return;
        }
        if (entry.directory()) {
            directory = entry.relativePath();
            page = 0;
            refresh();
            populate();
        } else if (picking()) {
            // Set.remove returns false when the path was not ticked, so one click toggles the tick
            // on or off; ticks persist across directories.
            if (!selection.remove(entry.relativePath())) {
                selection.add(entry.relativePath());
            }
            // A full rebuild refreshes both the row labels and the count on the Add button.
            rebuildWidgets();
        } else if (entry.layout()) {
            chooseLayout(entry);
        } else {
            load(entry, null);
        }
    }

    private void chooseLayout(SchematicRepository.Entry entry) {
        // If the requested file is the layout already open, with both paths normalized before
        // comparing, the existing session is reopened instead of reading the file again.
        LayoutSession current = LayoutMapScreen.current();
        if (current != null && current.file() != null
                && current.file().normalize().equals(entry.relativePath().normalize())) {
            LayoutMapScreen.open(this);
            return;
        }
        // Opening another layout would drop unsaved work, so ask first.
        if (current != null && current.unsaved()) {
            ClientBridge.setScreen(minecraft, new net.minecraft.client.gui.screens.ConfirmScreen(discard -> {
                // Either answer returns to this screen first, so openLayout() finds this screen
                // current when its read completes.
                ClientBridge.setScreen(minecraft, this);
                if (discard) {
                    openLayout(entry);
                }
            }, Component.translatable("norlavio.layout.discard.title"),
                    Component.translatable("norlavio.layout.discard.message", current.document().name(), entry.name())));
            return;
        }
        openLayout(entry);
    }

    private void openLayout(SchematicRepository.Entry entry) {
        // This read uses no listing token; its result is applied only if this screen is still
        // showing.
        loading = true;
        status = Component.translatable("norlavio.library.loading");
        populate();
        java.util.concurrent.CompletableFuture
                .supplyAsync(() -> {
                    try {
                        // The file is read on the IO pool, and its checked exception is wrapped so
                        // the future completes exceptionally.
                        return LayoutFiles.read(repository, entry.relativePath());
                    } catch (IOException ex) {
                        throw new java.util.concurrent.CompletionException(ex);
                    }
                }, net.minecraft.util.Util.ioPool())
                .whenComplete((document, failure) -> minecraft.execute(() -> {
                    // The flag is cleared before the screen check so that returning to this screen
                    // later does not leave it disabled.
                    loading = false;
                    if (ClientBridge.screen(minecraft) != this) {
                        return;
                    }
                    if (failure != null) {
                        Throwable cause = ClientLoader.unwrap(failure);
                        // Layout file errors carry a reason that maps straight to a status
                        // message; anything else goes through fail().
                        if (cause instanceof LayoutFiles.LayoutFileException bad) {
                            status = Component.translatable("norlavio.layout.file." + bad.reason);
                        } else {
                            fail(cause);
                        }
                        populate();
                    } else {
                        status = Component.translatable("norlavio.library.hint");
                        LayoutMapScreen.open(this, new LayoutSession(document, entry.relativePath()));
                    }
                }));
    }

    private void load(SchematicRepository.Entry entry, ImportChoices requested) {
        // The first call passes no choices; when the loaded data reports a problem, resolve()
        // gathers choices and calls load() again with them.
        loading = true;
        status = Component.translatable("norlavio.library.loading");
        populate();
        ClientLoader.read(repository, entry.relativePath(), requested, true, outcome -> {
            loading = false;
            // Results the loader marks as not current, or that arrive after the user left this
            // screen, are ignored.
            if (ClientBridge.screen(minecraft) != this || !outcome.current()) {
                return;
            }
            if (outcome.failure() != null) {
                if (outcome.failure() instanceof ImportException ex) {
                    status = Component.translatable(ex.getMessage(), ex.arguments());
                } else {
                    fail(outcome.failure());
                }
                populate();
                return;
            }
            SchematicLoad.Loaded data = outcome.data();
            if (data.problem() != null) {
                status = Component.translatable(
                        data.problem().getMessage(), data.problem().arguments()
                );
                populate();
                ClientLoader.resolve(this, data, choices -> load(entry, choices));
                return;
            }
            // On success, the schematic is shown, the player is told if the data changed, and all
            // screens close.
            ClientLoader.show(data, entry.name(), entry.relativePath());
            if (data.changed() && minecraft.player != null) {
                minecraft.player.sendSystemMessage(Component.translatable(
                        "norlavio.library.changed"
                ));
            }
            ClientBridge.setScreen(minecraft, null);
        });
    }

    private void fail(Throwable ex) {
        // The status key comes from the library exception's reason, a fixed key for access denial,
        // or a generic error.
        NorlaVio.LOGGER.warn("Could not read schematic library", ex);
        status = Component.translatable("norlavio.library." + (
                ex instanceof SchematicRepository.LibraryException issue ? issue.reason
                        : ex instanceof java.nio.file.AccessDeniedException ? "access_denied"
                        : "error"
        ));
    }

    @Override
    public void tick() {
        super.tick();
        // Thumbnail work advances once per client tick while this screen is open.
        LibraryThumbnails.pump();
    }

    @Override
    public void removed() {
        // Clears the thumbnail request and closes the preview panel whenever this screen is
        // replaced or closed.
        LibraryThumbnails.show(null, List.of());
        LibraryPanel.close();
    }

    @Override
    public void onClose() {
        // A picker returns to its parent; the library goes to settings when a schematic is
        // previewed, else closes all screens.
        if (picking()) {
            ClientBridge.setScreen(minecraft, pickParent);
        } else {
            ClientBridge.setScreen(minecraft, PreviewClient.schematic == null ? null : new SettingsScreen());
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the library.
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float delta) {
        super.extractRenderState(gui, mouseX, mouseY, delta);
        gui.centeredText(font, title, width / 2, 14, 0xFFFFFFFF);
        // Scans the tracked rows for the file row under the mouse and the one with keyboard focus.
        Row hovered = null;
        Row focused = null;
        for (Button row : rows) {
            if (row instanceof Row file) {
                if (file.isHovered()) {
                    hovered = file;
                }
                if (file.isFocused()) {
                    focused = file;
                }
            }
        }
        // A forced entry takes the hovered slot.
        if (LibraryPanel.forced != null) {
            for (Button row : rows) {
                if (row instanceof Row file && file.entry.relativePath().equals(
                        LibraryPanel.forced)) {
                    hovered = file;
                }
            }
        }
        // The preview hint is considered only in normal mode and only when the current page shows
        // at least one file row.
        boolean files = !picking() && rows.stream().anyMatch(row -> row instanceof Row);
        net.minecraft.network.chat.MutableComponent hint = Component.translatable("norlavio.library.preview_hint")
                .withStyle(net.minecraft.ChatFormatting.GRAY, net.minecraft.ChatFormatting.ITALIC);
        // The layout helper decides how wide the path may be and whether the hint fits beside it
        // in 310 pixels.
        var line = PanelLayout.pathLine(310, font.width(hint), files);
        // Separators are normalised so the path reads the same on every platform.
        String path = "schematics/" + directory.toString().replace('\\', '/');
        if (font.width(path) > line.pathWidth()) {
            // Truncate from the left so the deepest folders stay visible.
            path = "..." + font.plainSubstrByWidth(path, line.pathWidth() - font.width("..."), true);
        }
        gui.text(font, path, width / 2 - 155, 85, 0xFFBFC9BA);
        if (line.hint()) {
            gui.text(font, hint, width / 2 + 155 - font.width(hint), 85, 0xFFFFFFFF);
        }
        // Status lines start at height - 78 and step 10 pixels, stopping once past height - 36, so
        // at most five lines are drawn.
        int y = height - 78;
        for (FormattedCharSequence text : font.split(status, 310)) {
            if (y > height - 36) {
                break;
            }
            gui.text(font, text, width / 2 - 155, y, 0xFFFFD084);
            y += 10;
        }
        if (!picking()) {
            // No preview while loading; otherwise the hovered or forced row wins over the focused
            // one.
            Row shown = loading ? null : hovered != null ? hovered : focused;
            // Preview the hovered or focused file; removed() closes the panel again.
            LibraryPanel.render(gui, font, repository, shown == null ? null : shown.entry,
                    shown == null ? null : shown.icon, shown == null ? 0 : shown.getY(), width, height);
        }
    }
}
