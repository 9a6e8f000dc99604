/*
 * Browses the schematic library folder by folder and either loads a schematic, opens a layout, or,
 * in pick mode, gathers schematic paths for a caller. Set-up builds the fixed controls once per
 * layout, while populate rebuilds only the entry rows and paging buttons from the cached listing,
 * filtered by the search text. Listings and file reads run on a background executor, and their
 * results are applied back on the client thread. A token makes sure only the newest listing is
 * kept. While loading is set, rows are disabled and select ignores clicks. In pick mode, layouts
 * are hidden and files toggle in an ordered selection that the add button hands to the callback.
 */
package com.norlavio.neoforge.client;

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
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

final class LibraryScreen extends class_437 {
    /**
     * Created on the first set-up from the game directory. It stays null if creation failed, so
     * refresh and the folder button then do nothing.
     */
    private SchematicRepository repository;
    /**
     * Path relative to the repository root, with the empty path standing for the root itself.
     */
    private Path directory = Path.of("");
    /**
     * Unfiltered listing of the current folder, set to empty while a listing is in flight.
     */
    private List<SchematicRepository.Entry> entries = List.of();
    /**
     * Holds only the buttons populate adds, so they can be removed without touching the fixed
     * controls.
     */
    private final List<class_4185> rows = new ArrayList<>();
    private String query = "";
    private int page;
    private boolean loading;
    /**
     * Bumped by each refresh. A finished listing whose token no longer matches is dropped, so a
     * slow earlier listing cannot overwrite a newer one.
     */
    private int listing;
    private class_2561 status = class_2561.method_43471("norlavio.library.hint");
    private final class_437 pickParent;
    private final Consumer<List<Path>> picked;
    /**
     * Relative paths, kept in click order so the callback receives them in that order.
     */
    private final Set<Path> selection = new LinkedHashSet<>();

    /** Opens the library for browsing and loading; the two-argument form opens it for picking schematics. */
    LibraryScreen() {
        this(null, null);
    }

    LibraryScreen(class_437 parent, Consumer<List<Path>> picked) {
        // A non-null callback switches the screen into pick mode, which changes the title and hint
        // keys.
        super(class_2561.method_43471(picked == null ? "norlavio.library.title" : "norlavio.layout.pick.title"));
        this.pickParent = parent;
        this.picked = picked;
        if (picked != null) status = class_2561.method_43471("norlavio.layout.pick.hint");
    }

    private boolean picking() {
        return picked != null;
    }

    @Override
    protected void method_25426() {
        // Left edge of a 310-pixel column centred on the screen.
        int left = field_22789 / 2 - 155;
        // The repository is created once, so later set-ups keep the same folder, query, page and
        // listing.
        if (repository == null) {
            try {
                repository = new SchematicRepository(field_22787.field_1697.toPath());
                refresh();
            } catch (IOException exception) {
                // Only the status changes, and the screen still builds with an empty list.
                fail(exception);
            }
        }
        rows.clear();
        if (!picking()) {
            /* Labelled controls, not icons. */
            method_37063(IconButton.builder(IconButton.Icon.BUILD,
                    SurvivalClient.text("title"),
                    button -> field_22787.method_1507(new SurvivalScreen(this)))
                    .textOnly().bounds(left, field_22790 - 56, 90, 20).build());
            method_37063(IconButton.builder(IconButton.Icon.RULES,
                            RulesScreen.text("title"),
                            button -> field_22787.method_1507(new RulesScreen(this)))
                    .textOnly().bounds(left + 95, field_22790 - 56, 60, 20).build());
            method_37063(WikiHelp.button(this, false, left + 160, field_22790 - 56,
                    60, false));
            method_37063(WikiHelp.previewButton(this, left + 225, field_22790 - 56, 85, false));
        }
        class_342 search = new class_342(field_22793, left, 34, 310, 20,
                class_2561.method_43471("norlavio.library.search"));
        search.method_47404(class_2561.method_43471("norlavio.library.search"));
        search.method_1852(query);
        // Typing goes back to page 0 and filters the cached entries again without listing the
        // folder a second time.
        search.method_1863(value -> {
            query = value;
            page = 0;
            populate();
        });
        method_37063(search);
        method_37063(IconButton.builder(IconButton.Icon.UP,
                        class_2561.method_43471("norlavio.library.parent"), button -> {
                    if (!loading) {
                        Path parent = directory.getParent();
                        // A top-level folder has a null parent, which maps back to the root path.
                        directory = parent == null ? Path.of("") : parent;
                        page = 0;
                        refresh();
                        // Right after refresh this draws an empty, disabled list, and the
                        // completion handler populates again.
                        populate();
                    }
                }).textOnly().bounds(left, 59, 74, 20).build());
        method_37063(IconButton.builder(IconButton.Icon.REFRESH,
                        class_2561.method_43471("norlavio.library.refresh"), button -> {
                    if (!loading) {
                        refresh();
                        populate();
                    }
                }).textOnly().bounds(left + 78, 59, 74, 20).build());
        method_37063(IconButton.builder(IconButton.Icon.FOLDER,
                        class_2561.method_43471("norlavio.library.folder"),
                        button -> {
                            if (repository != null) class_156.method_668().method_672(repository.root().toFile());
                        })
                .textOnly().bounds(left + 156, 59, 74, 20).build());
        if (picking()) {
            method_37063(IconButton.builder(IconButton.Icon.BACK,
                            class_2561.method_43471("gui.cancel"), button -> method_25419())
                    .bounds(left + 185, field_22790 - 28, 125, 20).build());
            method_37063(IconButton.builder(IconButton.Icon.INCLUDE,
                            class_2561.method_43469("norlavio.layout.pick.add", selection.size()), button -> {
                                // The selection is copied first, then the parent screen is
                                // restored before the callback runs.
                                List<Path> chosen = List.copyOf(selection);
                                field_22787.method_1507(pickParent);
                                picked.accept(chosen);
                            })
                    .bounds(left + 56, field_22790 - 28, 125, 20).build()).field_22763 = !selection.isEmpty();
        } else {
            method_37063(class_4185.method_46430(CaptureScreen.text("short"),
                            button -> field_22787.method_1507(new CaptureScreen(this)))
                    .method_46434(left + 234, 59, 76, 20)
                    .method_46431());
            method_37063(IconButton.builder(IconButton.Icon.BACK,
                            class_2561.method_43471("gui.back"), button -> method_25419())
                    .bounds(left + 185, field_22790 - 28, 125, 20).build());
            method_37063(IconButton.builder(IconButton.Icon.UNDO,
                    class_2561.method_43471("norlavio.library.undo"),
                    button -> field_22787.method_1507(new CreativeScreen()))
                    .bounds(left + 56, field_22790 - 28, 62, 20).build());
            method_37063(IconButton.builder(IconButton.Icon.LAYOUT,
                    class_2561.method_43471("norlavio.layout.open"),
                    button -> LayoutMapScreen.open(this))
                    .bounds(left + 122, field_22790 - 28, 59, 20).build());
        }
        populate();
    }

    private int pageSize() {
        // Rows are 23 pixels apart in the space left after 190 pixels of header and footer, with
        // at least one row. For example, a height of 420 gives (420-190)/23 = 10 rows.
        return Math.max(1, (field_22790 - 190) / 23);
    }

    private void populate() {
        for (class_4185 row : rows) method_37066(row);
        rows.clear();
        // Pick mode hides layouts. Name matching is a case-insensitive substring test in the root
        // locale.
        List<SchematicRepository.Entry> filtered = entries.stream()
                .filter(entry -> !picking() || !entry.layout())
                .filter(entry -> entry.name().toLowerCase(Locale.ROOT)
                        .contains(query.toLowerCase(Locale.ROOT))).toList();
        int size = pageSize();
        // Ceiling division with at least one page. For example, 21 entries at 10 per page give 3
        // pages, and an empty result still has page 0.
        int pages = Math.max(1, (filtered.size() + size - 1) / size);
        // Keeps the page valid when the filter shrinks the list, so page 4 with 3 pages becomes
        // page 2.
        page = Math.min(page, pages - 1);
        int start = page * size;
        int left = field_22789 / 2 - 155;
        for (int index = start; index < Math.min(filtered.size(), start + size); index++) {
            SchematicRepository.Entry entry = filtered.get(index);
            int y = 98 + (index - start) * 23;
            if (entry.layout()) {
                row(IconButton.builder(IconButton.Icon.LAYOUT,
                                class_2561.method_43469("norlavio.layout.entry", entry.name()),
                                button -> select(entry))
                        .bounds(left, y, 310, 20).build(), !loading);
            } else {
                row(class_4185.method_46430(label(entry), button -> select(entry))
                        .method_46434(left, y, 310, 20).method_46431(), !loading);
            }
        }
        // Paging only re-runs populate, and each button is enabled only when a page exists in that
        // direction and nothing is loading.
        row(IconButton.builder(IconButton.Icon.BACK,
                        class_2561.method_43471("norlavio.library.previous"), button -> {
                    page--;
                    populate();
                })
                .iconOnly().bounds(left, field_22790 - 28, 24, 20).build(), !loading && page > 0);
        row(IconButton.builder(IconButton.Icon.NEXT,
                        class_2561.method_43471("norlavio.library.next"), button -> {
                    page++;
                    populate();
                })
                .iconOnly().bounds(left + 28, field_22790 - 28, 24, 20).build(), !loading && page + 1 < pages);
    }

    private class_2561 label(SchematicRepository.Entry entry) {
        // Folders get the same marked label in both modes, since only files can be ticked.
        if (entry.directory()) return class_2561.method_43470("[+] " + entry.name());
        if (!picking()) return class_2561.method_43470(entry.name());
        // In pick mode the label shows whether the entry is ticked.
        return class_2561.method_43469(selection.contains(entry.relativePath())
                ? "norlavio.layout.pick.ticked" : "norlavio.layout.pick.unticked", entry.name());
    }

    private void row(class_4185 button, boolean enabled) {
        // Each row is registered as a widget and remembered, so the next populate can remove it.
        button.field_22763 = enabled;
        rows.add(button);
        method_37063(button);
    }

    private void refresh() {
        if (repository == null) return;
        // Claims a fresh token, which invalidates any listing still running.
        int token = ++listing;
        // Captured so a folder change during the listing does not alter the request.
        Path requested = directory;
        loading = true;
        entries = List.of();
        status = class_2561.method_43471("norlavio.library.loading");
        // An IOException is wrapped in a CompletionException to leave the lambda, and getCause
        // unwraps it on completion.
        CompletableFuture.supplyAsync(() -> {
            try {
                return repository.list(requested);
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        }, class_156.method_27958()).whenComplete((result, error) -> field_22787.execute(() -> {
            // A stale result is ignored, and loading stays set for the newer refresh to clear.
            if (token != listing) return;
            loading = false;
            if (error != null) fail(error.getCause() == null ? error : error.getCause());
            else {
                entries = result;
                status = class_2561.method_43471(picking()
                        ? "norlavio.layout.pick.hint" : "norlavio.library.hint");
            }
            // Only repopulates while this screen is shown. Otherwise the next set-up draws from
            // the stored entries.
            if (field_22787.field_1755 == this) populate();
        }));
    }

    private void select(SchematicRepository.Entry entry) {
        if (loading) return;
        if (entry.directory()) {
            directory = entry.relativePath();
            page = 0;
            refresh();
            populate();
        } else if (picking()) {
            // remove returns false when the path was absent, so a click toggles it.
            if (!selection.remove(entry.relativePath())) selection.add(entry.relativePath());
            // A full rebuild refreshes the add button's count and state along with the tick
            // labels.
            method_41843();
        } else if (entry.layout()) {
            chooseLayout(entry);
        } else load(entry, null);
    }

    /**
     * Reopens the current layout when it is the same file. Unsaved work gets a discard
     * confirmation before another layout replaces it.
     */
    private void chooseLayout(SchematicRepository.Entry entry) {
        LayoutSession current = LayoutMapScreen.current();
        // Paths are normalized before comparing, so equal paths written differently still reopen
        // the current session with its edits.
        if (current != null && current.file() != null
                && current.file().normalize().equals(entry.relativePath().normalize())) {
            LayoutMapScreen.open(this);
            return;
        }
        if (current != null && current.unsaved()) {
            // The confirmation first returns to this screen and opens the new layout only when
            // discarding is confirmed.
            field_22787.method_1507(new class_410(discard -> {
                field_22787.method_1507(this);
                if (discard) openLayout(entry);
            }, class_2561.method_43471("norlavio.layout.discard.title"),
                    class_2561.method_43469("norlavio.layout.discard.message",
                            current.document().name(), entry.name())));
            return;
        }
        openLayout(entry);
    }

    /**
     * Reads the layout file on a background executor.
     */
    private void openLayout(SchematicRepository.Entry entry) {
        loading = true;
        status = class_2561.method_43471("norlavio.library.loading");
        // Populate runs after loading is set, so the rows are disabled during the read.
        populate();
        class_310 client = field_22787;
        CompletableFuture.supplyAsync(() -> {
            try {
                return LayoutFiles.read(repository, entry.relativePath());
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        }, class_156.method_27958()).whenComplete((document, failure) -> client.execute(() -> {
            // Loading is cleared even if the user has left, so coming back does not leave the rows
            // disabled.
            loading = false;
            if (client.field_1755 != this) return;
            if (failure != null) {
                Throwable cause = ClientLoader.unwrap(failure);
                // Layout-file errors become a translation key built from their reason, and any
                // other error goes through fail.
                if (cause instanceof LayoutFiles.LayoutFileException bad) {
                    status = class_2561.method_43471("norlavio.layout.file." + bad.reason);
                } else fail(cause);
                populate();
                return;
            }
            status = class_2561.method_43471("norlavio.library.hint");
            LayoutMapScreen.open(this, new LayoutSession(document, entry.relativePath()));
        }));
    }

    private void load(SchematicRepository.Entry entry, ImportChoices requested) {
        loading = true;
        status = class_2561.method_43471("norlavio.library.loading");
        populate();
        class_310 client = field_22787;
        // The first call passes null choices. When the data reports a problem, resolve calls load
        // again with the chosen choices, repeating until the data has no problem or the load
        // fails.
        ClientLoader.read(repository, entry.relativePath(), requested, true, outcome -> {
            loading = false;
            // A result is ignored if the user left this screen or if ClientLoader marks it as no
            // longer current.
            if (client.field_1755 != this || !outcome.current()) return;
            if (outcome.failure() != null) {
                Throwable failure = outcome.failure();
                if (failure instanceof ImportException exception) {
                    // The exception message serves as the translation key, filled with its
                    // arguments.
                    status = class_2561.method_43469(exception.getMessage(), exception.arguments());
                } else fail(outcome.failure());
                populate();
                return;
            }
            SchematicLoad.Loaded data = outcome.data();
            if (data.problem() != null) {
                status = class_2561.method_43469(data.problem().getMessage(),
                        data.problem().arguments());
                populate();
                ClientLoader.resolve(this, data, next -> load(entry, next));
                return;
            }
            // On success the schematic is shown, a chat notice is sent if the data changed and a
            // player exists, and then the screen closes.
            ClientLoader.show(data, entry.name(), entry.relativePath());
            if (data.changed() && client.field_1724 != null) {
                client.field_1724.method_7353(
                        class_2561.method_43471("norlavio.library.changed"), false);
            }
            client.method_1507(null);
        });
    }

    private void fail(Throwable exception) {
        NorlaVio.LOGGER.warn("Could not read schematic library", exception);
        // Picks the status key suffix from the error. For example, an AccessDeniedException gives
        // "norlavio.library.access_denied", and an unmatched error gives "norlavio.library.error".
        String reason = exception instanceof SchematicRepository.LibraryException issue
                ? issue.reason : exception instanceof AccessDeniedException ? "access_denied" : "error";
        status = class_2561.method_43471("norlavio.library." + reason);
    }

    @Override
    public void method_25419() {
        // Pick mode returns to the caller. Otherwise settings open when a schematic is loaded, and
        // the screen simply closes when none is.
        if (picking()) {
            field_22787.method_1507(pickParent);
            return;
        }
        field_22787.method_1507(PreviewClient.schematic == null ? null : new SettingsScreen());
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        method_25420(graphics);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 14, 0xffffffff);
        // The folder path is shown with forward slashes and trimmed to the 310-pixel column.
        graphics.method_25303(field_22793, field_22793.method_27523("schematics/" +
                        directory.toString().replace('\\', '/'), 310),
                field_22789 / 2 - 155, 85, 0xffbfc9ba);
        // Status lines are 10 pixels apart starting 78 above the bottom. The height-36 cut-off
        // allows five lines (-78 to -38), which keeps them clear of the buttons at height-28.
        int y = field_22790 - 78;
        for (class_5481 line : field_22793.method_1728(status, 310)) {
            if (y > field_22790 - 36) break;
            graphics.method_35720(field_22793, line, field_22789 / 2 - 155, y, 0xffffd084);
            y += 10;
        }
    }
}
