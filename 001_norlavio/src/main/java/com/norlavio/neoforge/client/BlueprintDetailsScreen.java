/*
 * Edits a repository entry's sidecar metadata, which is a name, description, icon and tags. The
 * first method_25426 call starts load, which reads the sidecar on a background executor and, back
 * on the client thread, parses it into base and the editable strings, or switches to read-only
 * when the read is blocked or the content is unreadable. save validates the draft, the icon and a
 * 16 KiB size limit, then write compares the sidecar now on disk with the bytes loaded earlier and
 * writes only when they match. On a mismatch it asks whether to replace, and retries against the
 * newer bytes. A successful write returns to the LibraryScreen and calls its edited method.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.library.BlueprintMeta;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.schematic.SchematicRepository;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_5481;

/** Edits the sidecar details of a blueprint. */
final class BlueprintDetailsScreen extends PortScreen {

    private static final int LABEL = 0xFFE0E0E0;
    private static final int MUTED = 0xFFBFC9BA;

    private static final int STATUS = 0xFFFFD084;
    private static final int BAD = 0xFFFF5555;
    private static final int TEXT = 0xFFE0E0E0;

    /**
     * All keys share the "norlavio.details." prefix; args fill the translation's placeholders.
     */
    private static class_2561 text(String key, Object... args) {
        return class_2561.method_43469("norlavio.details." + key, args);
    }

    private final LibraryScreen parent;
    private final SchematicRepository repository;
    private final SchematicRepository.Entry entry;
    /**
     * The sidecar bytes this edit is based on, or null when no sidecar existed; write uses them as
     * the expected disk content.
     */
    private byte[] original;
    /**
     * The parsed metadata, or BlueprintMeta.EMPTY for a missing sidecar; save builds its draft on
     * top of it.
     */
    private BlueprintMeta base;
    /**
     * Makes sure only the first method_25426 call starts a load, since every rebuild calls it
     * again.
     */
    private boolean started;
    private boolean ready;
    private boolean readOnly;
    private boolean busy;
    /**
     * The field values live here so they survive rebuilds, which create fresh text boxes.
     */
    private String name = "";
    private String description = "";
    private String icon = "";
    private String tags = "";
    private class_2561 status = text("loading");
    private class_4185 save;

    BlueprintDetailsScreen(LibraryScreen parent, SchematicRepository repository, SchematicRepository.Entry entry) {
        super(text("title"));
        this.parent = parent;
        this.repository = repository;
        this.entry = entry;
    }

    @Override protected void method_25426() {
        // Centers a 310-pixel column: labels at left and boxes 90 pixels in.
        int left = field_22789 / 2 - 155;
        int box = left + 90;
        // Fields and Save are editable only after a successful load, outside read-only mode, and
        // while no write is running.
        boolean editable = ready && !readOnly && !busy;
        field(box, 40, 220, 128, name, value -> name = value, "name", editable);
        field(box, 64, 220, 400, description, value -> description = value, "description", editable);
        // The icon box gets its own responder so it can also turn the text BAD whenever
        // iconProblem reports something.
        class_342 iconBox = field(box, 88, 198, 128, icon, null, "icon", editable);
        iconBox.method_1863(value -> {
            icon = value;
            iconBox.method_1868(iconProblem() == null ? TEXT : BAD);
        });
        // Colours the starting value too, so an invalid stored icon shows red right away.
        iconBox.method_1868(iconProblem() == null ? TEXT : BAD);
        class_342 tagsBox = field(box, 112, 220, 1088, tags, value -> tags = value, "tags", editable);
        if (editable) {
            iconBox.method_47404(hint("icon_hint"));
            tagsBox.method_47404(hint("tags_hint"));
        }

        save = method_37063(IconButton.builder(IconButton.Icon.SAVE, text("save"), button -> save())
                .bounds(left + 56, field_22790 - 28, 125, 20).build());
        save.field_22763 = editable;
        method_37063(IconButton.builder(IconButton.Icon.BACK, class_2561.method_43471("gui.cancel"),
                        button -> method_25419())
                .bounds(left + 185, field_22790 - 28, 125, 20).build());
        if (!started) {
            load();
        }
    }

    private class_342 field(int x, int y, int boxWidth, int max, String value, Consumer<String> changed,
            String key, boolean editable) {
        class_342 box = new class_342(field_22793, x, y, boxWidth, 20, text(key));
        box.method_1880(max);
        box.method_1852(value);
        box.method_1888(editable);
        box.method_1875(0);
        box.method_1884(0);
        // A null changed attaches no responder, which lets the caller install its own.
        if (changed != null) {
            box.method_1863(changed);
        }
        return method_37063(box);
    }

    private static class_2561 hint(String key) {
        return text(key).method_27661().method_27695(class_124.field_1080, class_124.field_1056);
    }

    /**
     * Returns the problem key suffix or null. A blank icon is fine. A badly shaped id gives
     * "icon_shape". An id equal to the stored icon is accepted even if LibraryScreen.icon cannot
     * resolve it; any other unresolvable id gives "icon_unknown".
     */
    private String iconProblem() {
        String id = icon.strip();
        if (id.isEmpty()) {
            return null;
        }
        if (!BlueprintMeta.iconShape(id)) {
            return "icon_shape";
        }
        return base != null && id.equals(base.icon()) || LibraryScreen.icon(id) != null
                ? null : "icon_unknown";
    }

    private void load() {
        // Set before the task starts, so rebuilds during the read cannot start a second load.
        started = true;
        class_310 client = field_22787;
        var relative = entry.relativePath();
        CompletableFuture.supplyAsync(() -> {
            try {
                return Optional.ofNullable(repository.readSidecar(relative));
            } catch (IOException exceptionFailure) {
                // The IOException is wrapped for the future and unwrapped by ClientLoader.unwrap
                // in the completion handler.
                throw new CompletionException(exceptionFailure);
            }
        }, class_156.method_27958()).whenComplete((read, failure) -> client.execute(() -> {
            if (failure != null) {
                Throwable cause = ClientLoader.unwrap(failure);
                // A sidecar_blocked failure opens read-only with empty fields instead of an error
                // status.
                if (cause instanceof SchematicRepository.LibraryException issue
                        && issue.reason.equals("sidecar_blocked")) {
                    ready = true;
                    readOnly(issue.reason);
                    return;
                }
                NorlaVio.LOGGER.warn("Could not read the details of {}", relative, cause);
                status = text("failed", reason(cause));
                rebuild(client);
                return;
            }
            // An empty Optional means no sidecar yet, so editing starts from BlueprintMeta.EMPTY.
            original = read.orElse(null);
            if (original == null) {
                base = BlueprintMeta.EMPTY;
            } else {
                BlueprintMeta.Read parsed = BlueprintMeta.read(original);
                // Unparsable content is never overwritten from here; the screen becomes read-only
                // with the parser's problem.
                if (!parsed.readable()) {
                    ready = true;
                    readOnly(parsed.problem());
                    return;
                }
                base = parsed.meta();
            }
            name = base.name();
            description = base.description();
            icon = base.icon();
            tags = String.join(", ", base.tags());
            ready = true;
            status = text("hint");
            rebuild(client);
        }));
    }

    /**
     * Shows the sidecar file name and the problem text, and rebuilds so the fields and Save are
     * disabled.
     */
    private void readOnly(String problem) {
        readOnly = true;
        status = text("read_only", BlueprintMeta.sidecarName(entry.name()), LibraryScreen.problem(problem));
        rebuild(field_22787);
    }

    /**
     * Skips the rebuild when a background result arrives after the user has left this screen.
     */
    private void rebuild(class_310 client) {
        if (ClientBridge.screen(client) == this) {
            method_41843();
        }
    }

    private void save() {
        if (!ready || readOnly || busy) {
            return;
        }
        // Checks run in order: the draft's own problem, then the icon, then the serialized size.
        // The first failure sets the status and nothing is written.
        var draft = BlueprintMeta.draft(base, name, description, icon, tags);
        if (draft.problem() != null) {
            status = text("problem." + draft.problem());
            return;
        }
        String problem = iconProblem();
        if (problem != null) {
            status = text("problem." + problem);
            return;
        }
        byte[] written = draft.meta().toBytes();
        // The limit is 16 * 1024 = 16384 bytes of serialized sidecar.
        if (written.length > 16 * 1024) {
            status = text("problem.too_large");
            return;
        }
        write(written, original);
    }

    /**
     * expected is the content the edit is based on. Arrays.equals treats two nulls as equal, so a
     * sidecar that was missing and is still missing passes the check.
     */
    private void write(byte[] bytes, byte[] expected) {
        // Result of the background write: whether it happened, and the sidecar found on disk otherwise.
        record Outcome(boolean written, byte[] current) {}
        // busy is set before the rebuild, so the rebuilt fields and Save come back disabled during
        // the write.
        busy = true;
        status = text("saving");
        method_41843();
        class_310 client = field_22787;
        var relative = entry.relativePath();
        CompletableFuture.supplyAsync(() -> {
            try {
                // The comparison and the write happen in the same background task.
                byte[] now = repository.readSidecar(relative);
                if (!Arrays.equals(now, expected)) {
                    return new Outcome(false, now);
                }
                repository.writeSidecar(relative, bytes);
                return new Outcome(true, null);
            } catch (IOException exceptionFailure) {
                throw new CompletionException(exceptionFailure);
            }
        }, class_156.method_27958()).whenComplete((outcome, failure) -> client.execute(() -> {
            busy = false;
            if (failure != null) {
                Throwable cause = ClientLoader.unwrap(failure);
                NorlaVio.LOGGER.warn("Could not save the details of {}", relative, cause);
                status = text("failed", reason(cause));
                rebuild(client);
                return;
            }
            // The parent is always told about the edit, but the screen switches to it only if this
            // screen is still shown.
            if (outcome.written()) {
                if (ClientBridge.screen(client) == this) {
                    ClientBridge.setScreen(client, parent);
                }
                parent.edited();
                return;
            }
            // On a mismatch now may be null, which means the sidecar was removed meanwhile. If it
            // exists but cannot be parsed, it becomes the base and the screen goes read-only.
            byte[] now = outcome.current();
            var parsed = now == null ? null : BlueprintMeta.read(now);
            if (parsed != null && !parsed.readable()) {
                original = now;
                readOnly(parsed.problem());
                return;
            }
            if (ClientBridge.screen(client) != this) {
                return;
            }
            // class_410 calls back with a boolean. Both answers come back to this screen. true
            // retries with the disk bytes as the new expected value, so another change in between
            // prompts again. false keeps the disk file and the edits.
            ClientBridge.setScreen(client, new class_410(replace -> {
                ClientBridge.setScreen(client, this);
                if (replace) {
                    original = now;
                    write(bytes, now);
                } else {
                    status = text("changed_kept");
                    rebuild(client);
                }
            }, text("changed_title"),
                    text("changed_message", BlueprintMeta.sidecarName(entry.name()))));
        }));
    }

    /**
     * Maps a failure to "failed.<key>": a LibraryException's own reason, "access_denied", "gone"
     * for a missing file, or "error".
     */
    private static class_2561 reason(Throwable cause) {
        String key = cause instanceof SchematicRepository.LibraryException issue ? issue.reason
                : cause instanceof AccessDeniedException ? "access_denied"
                : cause instanceof NoSuchFileException ? "gone" : "error";
        return text("failed." + key);
    }

    @Override public void method_25419() {
        ClientBridge.setScreen(field_22787, parent);
    }

    @Override public boolean method_25421() { return false; }

    @Override public void method_25394(class_332 gui, int mouseX, int mouseY, float partialTick) {
        super.method_25394(gui, mouseX, mouseY, partialTick);
        int left = field_22789 / 2 - 155;
        gui.method_27534(field_22793, field_22785, field_22789 / 2, 14, 0xFFFFFFFF);
        // The relative path is shown with forward slashes and cut to 310 pixels.
        gui.method_25303(field_22793, field_22793.method_27523(entry.relativePath().toString().replace('\\', '/'), 310),
                left, 26, MUTED);
        String[] labels = {"name", "description", "icon", "tags"};
        for (int i = 0; i < labels.length; i++) {
            gui.method_25303(field_22793,
                    field_22793.method_27523(text(labels[i]).getString(), 86), left, 46 + i * 24, LABEL);
        }
        // The preview falls back to DEFAULT_ICON when the screen is read-only or the typed id does
        // not resolve.
        class_1799 named = readOnly ? null : LibraryScreen.icon(icon.strip());
        gui.method_51427(named == null ? new class_1799(LibraryScreen.DEFAULT_ICON) : named,
                left + 90 + 202, 90);
        int y = 138;
        // Status lines wrap at 310 pixels, 10 pixels apart, and stop before reaching the button
        // row.
        for (class_5481 line : field_22793.method_1728(status, 310)) {
            if (y > field_22790 - 36) {
                break;
            }
            gui.method_35720(field_22793, line, left, y, STATUS);
            y += 10;
        }
    }

}
