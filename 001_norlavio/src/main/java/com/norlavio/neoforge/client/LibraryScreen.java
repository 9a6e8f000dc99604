/*
 * Browses the schematics folder beneath the game directory, listing one directory at a time off
 * the client thread and filtering, tagging and paging that listing locally. Clicking a row opens a
 * directory, opens a layout file in the map editor or loads a blueprint through ClientLoader. When
 * constructed with a picked callback, the screen instead collects a set of file paths and hands
 * them back to its parent. The listing, the layout read and the blueprint load all share the
 * loading flag, which disables the rows and makes most actions return early. A token counter drops
 * listing results that arrive after a newer request.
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
import java.nio.file.AccessDeniedException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;
import net.minecraft.class_7923;

/**
 * Schematics-folder browser. Listing is asynchronous and guarded by a
 * generation id so a stale result never overwrites a newer request. Paging
 * resets on search and navigation changes.
 */
final class LibraryScreen extends PortScreen {

    /** Fallback icon for a blueprint without a resolvable icon tag. */
    static final class_1792 DEFAULT_ICON = class_1802.field_8407;

    /**
     * Created on the first widget build. It stays null when creation throws, and refresh, edit,
     * the folder button and locksChanged then do nothing; the next widget build tries again.
     */
    private SchematicRepository repository;
    /** Relative to the repository root; empty is the root itself. */
    private Path directory = Path.of("");
    /**
     * Result of the last listing of directory. It is emptied when a listing starts and stays empty
     * when one fails, and filters and paging read only this copy.
     */
    private List<SchematicRepository.Entry> entries = List.of();
    /** Widgets rebuilt on every populate: the list rows and the paging buttons. */
    private final List<class_4185> rows = new ArrayList<>();
    /**
     * Search text; a change refilters entries locally and does not relist.
     */
    private String query = "";
    /** Pick mode when {@code picked} is non-null: files are ticked into a
     *  selection instead of loaded, and layouts are hidden. */
    private final class_437 pickParent;
    private final Consumer<List<Path>> picked;
    /**
     * Paths ticked in pick mode, kept in tick order, which is the order the picked callback
     * receives.
     */
    private final Set<Path> selection = new LinkedHashSet<>();

    /** Selected tag filter; null shows everything. */
    private String tag;
    /**
     * Tags found on the currently available files, rebuilt by retag after each listing.
     */
    private List<String> tags = List.of();
    private class_4185 tagButton;
    /**
     * Zero-based page index, clamped by populate to the last page.
     */
    private int page;
    /**
     * Set while a listing, layout read or blueprint load runs; rows, tag and paging buttons are
     * built disabled.
     */
    private boolean loading;
    /**
     * Token of the newest listing request; a completion carrying any other value is ignored.
     */
    private int listing;
    /** Lock change count seen when the current listing was requested. */
    private int lockChanges;
    /**
     * Wrapped to 310 pixels and drawn above the bottom buttons.
     */
    private class_2561 status = class_2561.method_43471("norlavio.library.hint");

    LibraryScreen() { this(null, null); }

    /**
     * Passing null for both gives the plain library; a non-null picked switches the title and hint
     * to pick mode.
     */
    LibraryScreen(class_437 pickParent, Consumer<List<Path>> picked) {
        super(class_2561.method_43471(
                picked == null ? "norlavio.library.title"
                        : "norlavio.layout.pick.title"));
        this.pickParent = pickParent;
        this.picked = picked;
        if (picked != null) {
            status = class_2561.method_43471(
                    "norlavio.layout.pick.hint");
        }
    }

    private boolean picking() { return picked != null; }

    /**
     * Builds the widgets for a 310-pixel column centred on the screen, since left is half the
     * width minus 155. The first build creates the repository and lists it. Later builds relist
     * only when the lock change count has moved since the last listing and nothing is loading.
     */
    @Override
    protected void method_25426() {
        int left = field_22789 / 2 - 155;
        boolean needRefresh = false;
        if (repository == null) {
            try {
                repository = new SchematicRepository(field_22787.field_1697.toPath());
                needRefresh = true;
            } catch (IOException exception) {
                fail(exception);
            }
        } else if (lockChanges != BlueprintLockClient.changes() && !loading) {
            needRefresh = true; // locks changed while another screen was open
        }
        // Rows tracked by a previous build are forgotten here, so populate later removes only rows
        // added since this build.
        rows.clear();
        // A pick returns to its parent, so the main-menu buttons stay out of it.
        if (!picking()) {
            SendingClient.gateServer(method_37063(IconButton.builder(
                    IconButton.Icon.BUILD, SurvivalClient.text("title"),
                    button -> ClientBridge.setScreen(field_22787, new SurvivalScreen(this)))
                    .textOnly().bounds(left, field_22790 - 56, 90, 20).build()));
            SendingClient.gateServer(method_37063(IconButton.builder(
                    IconButton.Icon.RULES, RulesScreen.text("title"),
                    button -> ClientBridge.setScreen(field_22787, new RulesScreen(this)))
                    .textOnly().bounds(left + 95, field_22790 - 56, 60, 20).build()));
            method_37063(WikiHelp.button(this, false, left + 160, field_22790 - 56, 60, false));
            method_37063(WikiHelp.previewButton(this, left + 225, field_22790 - 56, 85, false));
        }
        var search = new class_342(field_22793,
                left, 34, 230, 20,
                class_2561.method_43471("norlavio.library.search"));
        search.method_47404(class_2561.method_43471(
                "norlavio.library.search"));
        search.method_1852(query);
        // Typing jumps back to the first page, because the old page may not exist in the smaller
        // result.
        search.method_1863(value -> { query = value; page = 0; populate(); });
        method_37063(search);
        // Cycles the filter with BlueprintMeta.nextTag; the label and tooltip are set in populate,
        // because the tag vocabulary is only known after a listing.
        tagButton = method_37063(class_4185.method_46430(
                class_2561.method_43473(), button -> {
            tag = BlueprintMeta.nextTag(tags, tag);
            page = 0;
            populate();
        }).method_46434(left + 234, 34, 76, 20).method_46431());
        method_37063(IconButton.builder(IconButton.Icon.UP,
                class_2561.method_43471("norlavio.library.parent"),
                button -> {
                    if (loading) {
                        return;
                    }
                    // A one-segment path such as castles has no parent, and neither has the root,
                    // so both map to the root. Example: castles/towers goes to castles and then to
                    // the root.
                    var up = directory.getParent();
                    directory = up == null ? Path.of("") : up;
                    page = 0;
                    refresh();
                    populate();
                }).textOnly().bounds(left, 59, 74, 20).build());
        method_37063(IconButton.builder(IconButton.Icon.REFRESH,
                class_2561.method_43471("norlavio.library.refresh"),
                button -> {
                    if (!loading) {
                        refresh();
                        populate();
                    }
                }).textOnly().bounds(left + 78, 59, 74, 20).build());
        method_37063(IconButton.builder(IconButton.Icon.FOLDER,
                class_2561.method_43471("norlavio.library.folder"),
                button -> {
                    if (repository != null) {
                        ClientBridge.openPath(repository.root());
                    }
                }).textOnly().bounds(left + 156, 59, 74, 20).build());
        if (picking()) {
            method_37063(IconButton.builder(IconButton.Icon.BACK,
                    class_2561.method_43471("gui.cancel"),
                    button -> method_25419()).bounds(left + 185, field_22790 - 28, 125, 20).build());
            // The count in its label and its active state are fixed when it is built, which is why
            // ticking a file rebuilds the screen. The selection is copied before the parent screen
            // is restored, so the callback receives a fixed list.
            method_37063(IconButton.builder(IconButton.Icon.INCLUDE,
                    class_2561.method_43469(
                            "norlavio.layout.pick.add", selection.size()), button -> {
                var chosen = List.copyOf(selection);
                ClientBridge.setScreen(field_22787, pickParent);
                picked.accept(chosen);
            }).bounds(left + 56, field_22790 - 28, 125, 20).build()).field_22763 = !selection.isEmpty();
        } else {
            SendingClient.gateCapture(method_37063(class_4185
                    .method_46430(CaptureScreen.text("short"), button -> CaptureClient.begin(this))
                    .method_46434(left + 234, 59, 76, 20).method_46431()));
            method_37063(IconButton.builder(IconButton.Icon.BACK,
                    class_2561.method_43471("gui.back"),
                    button -> method_25419()).bounds(left + 185, field_22790 - 28, 125, 20).build());
            SendingClient.gateServer(method_37063(IconButton.builder(IconButton.Icon.UNDO,
                    class_2561.method_43471(
                            "norlavio.library.undo"),
                    button -> ClientBridge.setScreen(field_22787, new CreativeScreen()))
                    .bounds(left + 56, field_22790 - 28, 62, 20).build()));
            method_37063(IconButton.builder(IconButton.Icon.LAYOUT,
                    class_2561.method_43471(
                            "norlavio.layout.open"),
                    button -> LayoutMapScreen.open(this))
                    .bounds(left + 122, field_22790 - 28, 59, 20).build());
        }
        // A relist clears entries and sets loading, so the populate below draws an empty, disabled
        // list until the result arrives.
        if (needRefresh) {
            refresh();
        }
        populate();
    }

    /**
     * Decides whether an entry may appear at all, before search and tag filters: pick mode hides
     * layouts, directories are kept, and files need lock visibility from BlueprintLockClient.
     */
    private boolean available(SchematicRepository.Entry entry) {
        if (picking() && entry.layout()) {
            return false;
        }
        return entry.directory() || BlueprintLockClient.visible(entry.relativePath());
    }

    /** A lock update arrived: relist unless a listing is already running. */
    void locksChanged() {
        if (repository == null) {
            return;
        }
        // During a running job only populate runs, re-filtering the entries already held against
        // the new lock visibility.
        if (!loading) {
            refresh();
            populate();
        } else {
            populate();
        }
    }

    /** Rebuild the tag vocabulary from what the current listing shows, and
     *  de-select a tag the listing no longer has. */
    private void retag() {
        // Built from available rather than visible entries, so the vocabulary does not shrink with
        // the search text or the chosen tag; directories carry no tags and are skipped.
        tags = BlueprintMeta.tagsPresent(entries.stream()
                .filter(this::available).filter(entry -> !entry.directory())
                .map(SchematicRepository.Entry::details).toList());
        if (tag != null && !tags.contains(tag)) {
            tag = null;
        }
    }

    private boolean visible(SchematicRepository.Entry entry) {
        if (!available(entry)) {
            return false;
        }
        // The tag filter applies only to files, so directories stay reachable under any tag, while
        // a file without parsed details drops out whenever a tag is set. The search text then
        // applies to every kind of entry.
        if (tag != null && !entry.directory()
                && (entry.details() == null || !entry.details().tags().contains(tag))) {
            return false;
        }
        return BlueprintMeta.matches(query, entry.name(), entry.details());
    }

    /** Screen-derived paging, so the list fits whatever height is left. */
    private int pageSize() {
        // Each row takes 23 pixels after 190 pixels of fixed layout. Example: height 420 gives
        // (420 - 190) / 23 = 10 rows; height 200 gives 0, which is raised to 1.
        return Math.max(1, (field_22790 - 190) / 23);
    }

    /**
     * Rebuilds the row and paging widgets from entries without touching the file system, so
     * search, tag and page changes stay cheap and can run while a job is loading.
     */
    private void populate() {
        // Last pass's widgets are removed first; otherwise every populate would stack new rows on
        // the old ones.
        for (var row : rows) {
            method_37066(row);
        }
        rows.clear();
        List<SchematicRepository.Entry> visible = entries.stream()
                .filter(this::visible).toList();
        // Ceiling division with at least one page. Example: 23 visible entries and a page size of
        // 10 give (23 + 9) / 10 = 3 pages, so page is capped at 2 and shows indexes 20 to 22; an
        // empty list still gives one page, 0.
        int pages = Math.max(1, (visible.size() + pageSize() - 1) / pageSize());
        page = Math.min(page, pages - 1);
        int first = page * pageSize();
        int left = field_22789 / 2 - 155;
        // A pick row has no edit button beside it, so it takes the full width.
        int rowWidth = picking() ? 310 : 266;
        var tiles = new ArrayList<LibraryThumbnails.Key>();
        for (int index = first; index < Math.min(visible.size(), first + pageSize()); index++) {
            var entry = visible.get(index);
            // Rows sit 23 pixels apart starting at y 98, so the third row on a page lands at 98 +
            // 2 * 23 = 144.
            int y = 98 + (index - first) * 23;
            if (entry.layout()) {
                row(IconButton.builder(IconButton.Icon.LAYOUT,
                        class_2561.method_43469(
                                "norlavio.layout.entry", entry.name()),
                        button -> select(entry))
                        .bounds(left, y, rowWidth, 20).build(), !loading);
            } else if (entry.directory()) {
                row(class_4185.method_46430(label(entry), button -> select(entry))
                        .method_46434(left, y, rowWidth, 20).method_46431(), !loading);
            } else {
                row(new Row(entry, left, y, rowWidth), !loading);
                if (!picking()) {
                    // Only file rows in browsing mode ask for thumbnails, and the list handed over
                    // below holds just this page's keys.
                    tiles.add(LibraryThumbnails.Key.of(entry));
                    // The edit button starts at left + 270, four pixels past a 266-wide row, and
                    // its 40-pixel width ends at the column's 310-pixel edge.
                    var edit = IconButton.builder(IconButton.Icon.EDIT,
                            class_2561.method_43471("norlavio.library.edit"),
                            button -> edit(entry))
                            .textOnly().bounds(left + 270, y, 40, 20).build();
                    edit.tooltipContext(class_2561.method_43469(
                            "norlavio.library.edit_tooltip", entry.name()));
                    row(edit, !loading);
                }
            }
        }
        // Hand this page's thumbnails to the cache.
        LibraryThumbnails.show(repository, tiles);
        // The tag name gets 68 pixels minus the width of the label with an empty argument, so the
        // finished label fits the 76-wide button.
        tagButton.method_25355(tag == null
                ? class_2561.method_43471("norlavio.library.tag_all")
                : class_2561.method_43469("norlavio.library.tag",
                        fit(tag, 68 - field_22793.method_27525(class_2561
                                .method_43469("norlavio.library.tag", "")))));
        tagButton.method_47400(class_7919.method_47407(
                tags.isEmpty()
                        ? class_2561.method_43471("norlavio.library.tag_none")
                        : class_2561.method_43469(
                                "norlavio.library.tag_tooltip", tag == null
                                        ? class_2561.method_43471(
                                                "norlavio.library.tag_all_name")
                                        : class_2561.method_43470(tag))));
        // Disabled when no available file carries a tag, since cycling would have nothing to pick.
        tagButton.field_22763 = !loading && !tags.isEmpty();
        // Paging only changes page and repopulates; populate clamps page again if the list has
        // shrunk meanwhile.
        row(IconButton.builder(IconButton.Icon.BACK,
                class_2561.method_43471("norlavio.library.previous"),
                button -> { page--; populate(); })
                .iconOnly().bounds(left, field_22790 - 28, 24, 20).build(), !loading && page > 0);
        row(IconButton.builder(IconButton.Icon.NEXT,
                class_2561.method_43471("norlavio.library.next"),
                button -> { page++; populate(); })
                .iconOnly().bounds(left + 28, field_22790 - 28, 24, 20).build(), !loading && page + 1 < pages);
    }

    /**
     * The label is computed when the row is built, so in pick mode a tick state only shows after
     * the rebuild that select triggers.
     */
    private class_2561 label(SchematicRepository.Entry entry) {
        if (entry.directory()) {
            return class_2561.method_43470("[+] " + entry.name()); // directory
        }
        if (!picking()) {
            return class_2561.method_43470(entry.displayName());
        }
        return class_2561.method_43469(
                selection.contains(entry.relativePath())
                        ? "norlavio.layout.pick.ticked"
                        : "norlavio.layout.pick.unticked",
                entry.displayName());
    }

    /** Truncate a label to a pixel budget. */
    private String fit(String text, int pixels) {
        // Text that fits is returned as is; otherwise it is cut to the budget less the width of
        // the ellipsis and the ellipsis is appended. A budget narrower than the ellipsis cuts the
        // text to nothing and leaves only the ellipsis.
        if (field_22793.method_1727(text) <= pixels) {
            return text;
        }
        return field_22793.method_27523(text, Math.max(0, pixels - field_22793.method_1727("..."))) + "...";
    }

    /**
     * Resolves a blueprint's icon tag to a registered item. Missing,
     * malformed, unregistered and air ids all give null; the caller falls
     * back to {@link #DEFAULT_ICON}.
     */
    static class_1799 icon(String id) {
        // The checks short-circuit: a null or empty id never reaches parsing, and the item is
        // fetched only after the registry reports the id as present.
        var location = id == null || id.isEmpty()
                ? null : class_2960.method_12829(id);
        var item = location == null || !class_7923.field_41178.method_10250(location)
                ? null : class_7923.field_41178.method_63535(location);
        return item == null || item == class_1802.field_8162
                ? null : new class_1799(item);
    }

    /** The localized reason a metadata file could not be read. */
    static class_2561 problem(String reason) {
        // The reason string becomes the last segment of a translation key, so each reason needs a
        // matching key.
        return class_2561.method_43471(
                "norlavio.library.meta.problem." + reason);
    }

    /** A file row's hover text: its file name first, then its metadata, or
     *  the reason the metadata did not parse. */
    private static class_2561 tooltip(
            SchematicRepository.Entry entry) {
        // The description is stripped and left out when blank, and tags are joined with commas.
        // With neither parsed details nor a meta record, only the file-name line remains.
        var text = class_2561
                .method_43469("norlavio.library.meta.file", entry.name());
        var meta = entry.details();
        if (meta != null) {
            if (!meta.description().isBlank()) {
                text.method_27693("\n").method_10852(class_2561
                        .method_43470(meta.description().strip()));
            }
            if (!meta.tags().isEmpty()) {
                text.method_27693("\n").method_10852(class_2561.method_43469(
                        "norlavio.library.meta.tags", String.join(", ", meta.tags())));
            }
        } else if (entry.meta() != null) {
            // Unreadable metadata says why.
            text.method_27693("\n").method_10852(class_2561.method_43469(
                    "norlavio.library.meta.unreadable", problem(entry.meta().problem())));
        }
        return text;
    }

    /**
     * A file row. It is a {@code Button} subtype so the panel can resolve a
     * hovered row back to its file; it draws its own icon and clipped label.
     */
    private final class Row extends class_4185 {
        private final SchematicRepository.Entry entry;
        private final class_1799 icon;
        private final LibraryThumbnails.Key thumbnail;

        /**
         * The icon is resolved once here and falls back to DEFAULT_ICON; in pick mode no thumbnail
         * key is made.
         */
        Row(SchematicRepository.Entry entry, int x, int y, int width) {
            super(x, y, width, 20, label(entry), button -> select(entry), field_40754);
            this.entry = entry;
            var meta = entry.details();
            var resolved = icon(meta == null ? null : meta.icon());
            this.icon = resolved == null
                    ? new class_1799(DEFAULT_ICON) : resolved;
            this.thumbnail = picking() ? null : LibraryThumbnails.Key.of(entry);
            // A pick has no panel, so its rows carry the metadata as a tooltip.
            if (picking()) {
                method_47400(class_7919.method_47407(
                        tooltip(entry)));
            }
        }

        /**
         * The icon is drawn 3 pixels in from the left, and the text starts after the 16-pixel icon
         * and a 4-pixel gap, at x + 23, and stops 4 pixels short of the right edge. A 266-wide row
         * therefore leaves 239 pixels for fit. The text is centred in the 20-pixel height, shifted
         * down one pixel.
         */
        @Override
        protected void method_48579(class_332 graphics,
                int mouseX, int mouseY, float partialTick) {
            IconButton.background(graphics, method_46426(), method_46427(), method_25368(), method_25364(),
                    field_22763, method_25367(), field_22765);
            var font = class_310.method_1551().field_1772;
            int right = method_46426() + method_25368() - 4;
            graphics.method_51427(icon, method_46426() + 3, method_46427() + 2);
            // The name starts past the icon.
            int textX = method_46426() + 3 + 16 + 4;
            String text = fit(method_25369().getString(), right - textX);
            graphics.method_25303(font, text, textX, method_46427()
                    + (method_25364() - font.field_2000) / 2 + 1,
                    IconButton.labelColor(field_22765, field_22763));
        }
    }

    // ---- tracked lifecycle --------------------------------------------------

    private void row(class_4185 button, boolean active) {
        // Every widget added here is tracked in rows, so the next populate can remove it.
        button.field_22763 = active;
        rows.add(button);
        method_37063(button);
    }

    /**
     * Lists directory on a background executor and applies the result on the client thread through
     * the client's execute.
     */
    private void refresh() {
        if (repository == null) {
            return;
        }
        // Example: a first request takes token 1; if a second starts before it finishes, listing
        // becomes 2 and request 1's result is later ignored.
        int token = ++listing;
        // Captured now, so the request lists the directory that was current when it started,
        // whatever changes before it completes.
        var requested = directory;
        loading = true;
        // Take the lock watermark now, so init() does not relist again for
        // changes this listing already covers.
        lockChanges = BlueprintLockClient.changes();
        // Clearing here shows an empty list while loading rather than rows of the previous
        // directory.
        entries = List.of();
        status = class_2561.method_43471("norlavio.library.loading");
        CompletableFuture.supplyAsync(() -> {
            // The IOException is wrapped so it can leave the lambda; the handler unwraps it with
            // getCause before fail maps it.
            try { return repository.list(requested); }
            catch (IOException exception) { throw new CompletionException(exception); }
        }, class_156.method_27958()).whenComplete((result, error) -> field_22787.execute(() -> {
            // A superseded request returns before touching loading, which stays set for the newer
            // one.
            if (token != listing) {
                return;
            }
            loading = false;
            // On failure entries stays empty, and retag then clears any selected tag.
            if (error != null) {
                fail(error.getCause() == null ? error : error.getCause());
            } else {
                entries = result;
                status = class_2561.method_43471(
                        picking() ? "norlavio.layout.pick.hint"
                                : "norlavio.library.hint");
            }
            retag();
            // When another screen is on top, the next widget build populates instead.
            if (ClientBridge.screen(field_22787) == this) {
                populate();
            }
        }));
    }

    /** The listing on screen may be stale; relist unless one is running. */
    void edited() {
        // A running listing is left to finish rather than started again.
        if (!loading) {
            refresh();
        }
    }

    /**
     * Ignored while loading and when there is no repository for the details screen to work with.
     */
    private void edit(SchematicRepository.Entry entry) {
        if (loading || repository == null) {
            return;
        }
        ClientBridge.setScreen(field_22787, new BlueprintDetailsScreen(this, repository, entry));
    }

    /**
     * Ignored while loading, so clicks on rows built for the previous listing do nothing.
     */
    private void select(SchematicRepository.Entry entry) {
        if (loading) {
            return;
        }
        if (entry.directory()) {
            directory = entry.relativePath();
            page = 0;
            refresh();
            populate();
            return;
        }
        if (picking()) {
            // Toggle: a pick is a set, not a one-shot.
            if (!selection.remove(entry.relativePath())) {
                selection.add(entry.relativePath());
            }
            method_41843();
            return;
        }
        if (entry.layout()) {
            chooseLayout(entry);
            return;
        }
        load(entry, null);
    }

    /**
     * Open a layout file in the map editor. The layout already open is simply
     * re-entered, and opening a different file over unsaved changes asks first.
     */
    private void chooseLayout(SchematicRepository.Entry entry) {
        // Both paths are normalized before comparing, so the open document is re-entered without
        // reading the file again.
        var current = LayoutMapScreen.current();
        if (current != null && current.file() != null
                && current.file().normalize().equals(entry.relativePath().normalize())) {
            LayoutMapScreen.open(this);
            return;
        }
        if (current != null && current.unsaved()) {
            ClientBridge.setScreen(field_22787, new class_410(
                    discard -> {
                        // Either answer returns to the library first.
                        ClientBridge.setScreen(field_22787, this);
                        // Returning first matters, because openLayout's completion applies only
                        // while this screen is current.
                        if (discard) {
                            openLayout(entry);
                        }
                    },
                    class_2561.method_43471(
                            "norlavio.layout.discard.title"),
                    class_2561.method_43469(
                            "norlavio.layout.discard.message",
                            current.document().name(), entry.name())));
            return;
        }
        openLayout(entry);
    }

    private void openLayout(SchematicRepository.Entry entry) {
        // Disable the browser while the read runs.
        loading = true;
        status = class_2561.method_43471("norlavio.library.loading");
        populate();
        // The completion clears loading before checking which screen is shown, so leaving during
        // the read does not leave the library disabled. Unlike refresh this read takes no listing
        // token.
        var client = field_22787;
        CompletableFuture.supplyAsync(() -> {
            try {
                return LayoutFiles.read(repository, entry.relativePath());
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        }, class_156.method_27958())
                .whenComplete((document, failure) -> client.execute(() -> {
                    loading = false;
                    if (ClientBridge.screen(client) != this) {
                        return;
                    }
                    if (failure != null) {
                        var cause = ClientLoader.unwrap(failure);
                        // A known layout-file problem maps its reason to a translation key; any
                        // other failure goes through fail and is logged.
                        if (cause instanceof LayoutFiles.LayoutFileException problem) {
                            status = class_2561.method_43471(
                                    "norlavio.layout.file." + problem.reason);
                        } else {
                            fail(cause);
                        }
                        populate();
                        return;
                    }
                    status = class_2561.method_43471("norlavio.library.hint");
                    // The session keeps the relative path, which chooseLayout compares against to
                    // re-enter an already open file.
                    LayoutMapScreen.open(this, new LayoutSession(document, entry.relativePath()));
                }));
    }

    /**
     * requested is null on the first attempt; after ClientLoader.resolve gathers choices the
     * method calls itself with them, so a file that needs a choice is read twice.
     */
    private void load(SchematicRepository.Entry entry, ImportChoices requested) {
        loading = true;
        status = class_2561.method_43471("norlavio.library.loading");
        populate();
        var client = field_22787;
        // The shared loader path, the same one a first load takes.
        ClientLoader.read(repository, entry.relativePath(), requested, true, outcome -> {
            loading = false;
            // loading is cleared first, then a result for a superseded request or one arriving
            // after the library was left is dropped.
            if (ClientBridge.screen(client) != this || !outcome.current()) {
                return;
            }
            if (outcome.failure() != null) {
                var cause = outcome.failure();
                // An ImportException carries a translation key as its message, with the arguments
                // to fill it.
                if (cause instanceof ImportException message) {
                    status = class_2561.method_43469(
                            message.getMessage(), message.arguments());
                } else {
                    fail(outcome.failure());
                }
                populate();
                return;
            }
            var loaded = outcome.data();
            // The file needs a choice first; load again with the answer.
            if (loaded.problem() != null) {
                status = class_2561.method_43469(
                        loaded.problem().getMessage(), loaded.problem().arguments());
                populate();
                ClientLoader.resolve(this, loaded, choices -> load(entry, choices));
                return;
            }
            ClientLoader.show(loaded, entry.name(), entry.relativePath());
            // The chat notice needs a player, so it is skipped when there is none; the screen then
            // closes to the world.
            if (loaded.changed() && client.field_1724 != null) {
                ClientBridge.message(client.field_1724,
                        class_2561.method_43471(
                                "norlavio.library.changed"));
            }
            ClientBridge.setScreen(client, null);
        });
    }

    /**
     * Logs the failure and picks a status key. Example: a LibraryException with a reason uses
     * norlavio.library followed by that reason, an AccessDeniedException gives
     * norlavio.library.access_denied, and anything else norlavio.library.error.
     */
    private void fail(Throwable exception) {
        NorlaVio.LOGGER.warn("Could not read schematic library", exception);
        status = class_2561.method_43471("norlavio.library."
                + (exception instanceof SchematicRepository.LibraryException listing ? listing.reason
                        : exception instanceof AccessDeniedException
                                ? "access_denied" : "error"));
    }

    // ---- teardown + rendering ----------------------------------------------

    @Override
    public void method_25393() {
        super.method_25393();
        // Apply finished thumbnail decodes on the client thread.
        LibraryThumbnails.pump();
    }

    @Override
    public void method_25432() {
        // Leaving the library closes its panel and releases its thumbnails.
        LibraryThumbnails.show(null, List.of());
        LibraryPanel.close();
    }

    @Override
    public void method_25419() {
        // A pick returns to its parent; otherwise go to the settings screen
        // when a schematic is loaded, or back to the world.
        if (picking()) {
            ClientBridge.setScreen(field_22787, pickParent);
        } else {
            // With no schematic loaded the screen is set to null.
            ClientBridge.setScreen(field_22787, PreviewClient.schematic == null
                    ? null : new SettingsScreen());
        }
    }

    @Override public boolean method_25421() { return false; }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 14, 0xFFFFFFFF);
        Row hovered = null;
        // Focused too, so keyboard navigation also drives the panel.
        Row focused = null;
        // When several rows are hovered or focused, the last one in list order wins.
        for (var row : rows) {
            if (row instanceof Row file) {
                if (file.method_49606()) {
                    hovered = file;
                }
                if (file.method_25370()) {
                    focused = file;
                }
            }
        }
        // A forced entry outranks the pointer.
        if (LibraryPanel.forced != null) {
            for (var row : rows) {
                if (row instanceof Row file
                        && file.entry.relativePath().equals(LibraryPanel.forced)) {
                    hovered = file;
                }
            }
        }
        // Pick mode has no panel, so the path line then gives no room to the preview hint.
        boolean rowsPresent = !picking() && rows.stream().anyMatch(row -> row instanceof Row);
        var hint = class_2561
                .method_43471("norlavio.library.preview_hint")
                .method_27695(class_124.field_1080, class_124.field_1056);
        int left = field_22789 / 2 - 155;
        int right = field_22789 / 2 + 155;
        // Measured split of the path line between the path and the hint.
        var allowance = PanelLayout.pathLine(310, field_22793.method_27525(hint), rowsPresent);
        // Backslashes become slashes, so the label reads the same on every platform; the root
        // shows as schematics/ alone.
        String directoryLabel = "schematics/" + directory.toString().replace('\\', '/');
        // Too wide: keep the end of the path.
        if (field_22793.method_1727(directoryLabel) > allowance.pathWidth()) {
            directoryLabel = "..." + field_22793.method_27524(directoryLabel,
                    allowance.pathWidth() - field_22793.method_1727("..."), true);
        }
        graphics.method_25303(field_22793, directoryLabel, left, 85, 0xFFBFC9BA);
        if (allowance.hint()) {
            graphics.method_27535(field_22793, hint, right - field_22793.method_27525(hint), 85, 0xFFFFFFFF);
        }
        // Status lines start 78 pixels above the bottom, 10 apart, and stop once past 36 above it,
        // so at most five lines show, at offsets 78, 68, 58, 48 and 38.
        int y = field_22790 - 78;
        for (var line : field_22793.method_1728(status, 310)) {
            if (y > field_22790 - 36) {
                break;
            }
            graphics.method_35720(field_22793, line, left, y, 0xFFFFD084);
            y += 10;
        }
        // The library panel shows the hovered or focused blueprint; it stays
        // empty while a listing or load runs.
        if (!picking()) {
            // The panel gets the chosen row's entry, its resolved icon and its y position, or
            // nulls and zero when there is none.
            var focus = loading ? null : (hovered != null ? hovered : focused);
            LibraryPanel.render(graphics, field_22793, repository,
                    focus == null ? null : focus.entry,
                    focus == null ? null : focus.icon,
                    focus == null ? 0 : focus.method_46427(),
                    field_22789, field_22790);
        }
    }
}
