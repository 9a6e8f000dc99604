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

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

/** Edits one blueprint's sidecar, checking that it was not changed on disk before replacing it. */
final class BlueprintDetailsScreen extends PortScreen {
    private static final int LABEL = 0xFFE0E0E0;
    private static final int MUTED = 0xFFBFC9BA;
    private static final int STATUS = 0xFFFFD084;
    private static final int BAD = 0xFFFF5555;
    private static final int TEXT = 0xFFE0E0E0;

    private static Component text(String key, Object... arguments) {
        return Component.translatable("norlavio.details." + key, arguments);
    }

    private final LibraryScreen parent;
    private final SchematicRepository repository;
    private final SchematicRepository.Entry entry;
    /** Exact sidecar bytes loaded from disk, or {@code null} when this blueprint currently has none. */
    private byte[] original;
    /**
     * Metadata as loaded, EMPTY when there is no sidecar. It stays null while loading, on failure,
     * and when the sidecar cannot be parsed.
     */
    private BlueprintMeta base;
    /**
     * init runs again on every rebuild or resize, and this keeps the sidecar from being read more
     * than once.
     */
    private boolean started;
    private boolean ready;
    private boolean readOnly;
    /**
     * A write is in progress, and fields and save are disabled meanwhile.
     */
    private boolean busy;
    /**
     * The edited text lives in these fields so rebuilt widgets come back with it.
     */
    private String name = "";
    private String description = "";
    private String icon = "";
    private String tags = "";
    private Component status = text("loading");
    private Button save;

    BlueprintDetailsScreen(LibraryScreen parent, SchematicRepository repository, SchematicRepository.Entry entry) {
        super(text("title"));
        this.parent = parent;
        this.repository = repository;
        this.entry = entry;
    }

    @Override
    protected void init() {
        int left = width / 2 - 155;
        int fieldX = left + 90;
        // The widgets are rebuilt whenever ready, readOnly or busy changes, so this is worked out
        // again each time.
        boolean editable = ready && !readOnly && !busy;
        field(fieldX, 40, 220, 128, name, v -> name = v, "name", editable);
        field(fieldX, 64, 220, 400, description, v -> description = v, "description", editable);
        // The responder is set here rather than in field because it recolours this very box.
        EditBox iconBox = field(fieldX, 88, 198, 128, icon, null, "icon", editable);
        iconBox.setResponder(value -> {
            icon = value;
            iconBox.setTextColor(iconProblem() == null ? LABEL : BAD);
        });
        // field set the value before any responder was attached, so the starting colour is set
        // here.
        iconBox.setTextColor(iconProblem() == null ? LABEL : BAD);
        EditBox tagsBox = field(fieldX, 112, 220, 1088, tags, v -> tags = v, "tags", editable);
        if (editable) {
            iconBox.setHint(hint("icon_hint"));
            tagsBox.setHint(hint("tags_hint"));
        }

        save = addRenderableWidget(IconButton.builder(IconButton.Icon.SAVE, text("save"), ignored -> save())
                .bounds(left + 56, height - 28, 125, 20)
                .build());
        save.active = editable;
        addRenderableWidget(IconButton.builder(IconButton.Icon.BACK, Component.translatable("gui.cancel"),
                        ignored -> onClose())
                .bounds(left + 185, height - 28, 125, 20)
                .build());
        if (!started) {
            load();
        }
    }

    private EditBox field(int x, int y, int width, int maxLength, String value, Consumer<String> changed,
                          String label, boolean editable) {
        EditBox box = new EditBox(font, x, y, width, 20, text(label));
        box.setMaxLength(maxLength);
        box.setValue(value);
        box.setEditable(editable);
        box.setCursorPosition(0);
        box.setHighlightPos(0);
        if (changed != null) {
            box.setResponder(changed);
        }
        return addRenderableWidget(box);
    }

    private static Component hint(String key) {
        return text(key).copy().withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
    }

    /** An icon that is already saved is accepted even when it is not known here. */
    private String iconProblem() {
        String identifier = icon.strip();
        if (identifier.isEmpty()) {
            return null;
        }
        if (!BlueprintMeta.iconShape(identifier)) {
            return "icon_shape";
        }
        if (base != null && identifier.equals(base.icon())) {
            return null;
        }
        return LibraryScreen.icon(identifier) == null ? "icon_unknown" : null;
    }

    /**
     * The read runs on the IO pool. Its result is applied through minecraft.execute because fields
     * and widgets are only touched on the client thread.
     */
    private void load() {
        started = true;
        Path relative = entry.relativePath();
        CompletableFuture.supplyAsync(() -> {
                    try {
                        // An empty Optional means the blueprint has no sidecar.
                        return Optional.ofNullable(repository.readSidecar(relative));
                    } catch (IOException issue) {
                        throw new CompletionException(issue);
                    }
                }, Util.ioPool())
                .whenComplete((read, failure) -> minecraft.execute(() -> {
                    if (failure != null) {
                        Throwable cause = ClientLoader.unwrap(failure);
                        // A blocked sidecar still opens the screen, but read-only.
                        if (cause instanceof SchematicRepository.LibraryException blocked
                                && blocked.reason.equals("sidecar_blocked")) {
                            ready = true;
                            readOnly(blocked.reason);
                            return;
                        }
                        NorlaVio.LOGGER.warn("Could not read the details of {}", relative, cause);
                        status = text("failed", reason(cause));
                        // ready stays false, so nothing can be edited or saved.
                        rebuild(minecraft);
                        return;
                    }
                    original = read.orElse(null);
                    if (original == null) {
                        base = BlueprintMeta.EMPTY;
                    } else {
                        BlueprintMeta.Read parsed = BlueprintMeta.read(original);
                        // A sidecar that cannot be parsed is left alone, and read-only keeps a
                        // save from replacing it.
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
                    rebuild(minecraft);
                }));
    }

    private void readOnly(String problem) {
        readOnly = true;
        status = text("read_only", BlueprintMeta.sidecarName(entry.name()), LibraryScreen.problem(problem));
        rebuild(minecraft);
    }

    private void rebuild(Minecraft client) {
        // Results can arrive after the player has left this screen, and its widgets are then not
        // rebuilt.
        if (ClientBridge.screen(client) == this) {
            rebuildWidgets();
        }
    }

    /**
     * Checks the draft, then the icon, then the 16384-byte size, and shows the first problem
     * found.
     */
    private void save() {
        if (!ready || readOnly || busy) {
            return;
        }
        BlueprintMeta.Draft drafted = BlueprintMeta.draft(base, name, description, icon, tags);
        if (drafted.problem() != null) {
            status = text("problem." + drafted.problem());
            return;
        }
        String iconProblem = iconProblem();
        if (iconProblem != null) {
            status = text("problem." + iconProblem);
            return;
        }
        byte[] bytes = drafted.meta().toBytes();
        if (bytes.length > 16384) {
            status = text("problem.too_large");
            return;
        }
        // The bytes loaded earlier are what the file must still hold for the write to go ahead.
        write(bytes, original);
    }

    /**
     * Writes only if the sidecar read again equals expected. A null expected requires that there
     * is still no sidecar, since Arrays.equals holds for two nulls.
     */
    private void write(byte[] bytes, byte[] expected) {
        busy = true;
        status = text("saving");
        // This is reached only from this screen's save button or after returning to it, so it is
        // still shown.
        rebuildWidgets();
        Path relative = entry.relativePath();
        CompletableFuture.supplyAsync(() -> {
                    try {
                        byte[] current = repository.readSidecar(relative);
                        if (!Arrays.equals(current, expected)) {
                            return new WriteOutcome(false, current);
                        }
                        repository.writeSidecar(relative, bytes);
                        return new WriteOutcome(true, null);
                    } catch (IOException issue) {
                        throw new CompletionException(issue);
                    }
                }, Util.ioPool())
                .whenComplete((result, failure) -> minecraft.execute(() -> {
                    // Cleared before every branch, so a failed write leaves the fields editable
                    // again.
                    busy = false;
                    if (failure != null) {
                        Throwable cause = ClientLoader.unwrap(failure);
                        NorlaVio.LOGGER.warn("Could not save the details of {}", relative, cause);
                        status = text("failed", reason(cause));
                        rebuild(minecraft);
                        return;
                    }
                    if (result.written()) {
                        // Return to the library only while this screen is still shown.
                        if (ClientBridge.screen(minecraft) == this) {
                            ClientBridge.setScreen(minecraft, parent);
                        }
                        // The library is told in every case, even when the player already left
                        // this screen.
                        parent.edited();
                        return;
                    }

                    byte[] current = result.current();
                    BlueprintMeta.Read parsed = current == null ? null : BlueprintMeta.read(current);
                    // If the changed sidecar can no longer be parsed, it is kept and the screen
                    // turns read-only.
                    if (parsed != null && !parsed.readable()) {
                        original = current;
                        readOnly(parsed.problem());
                        return;
                    }
                    // When the player has left, the write is dropped without asking.
                    if (ClientBridge.screen(minecraft) != this) {
                        return;
                    }
                    // The sidecar changed on disk meanwhile; ask before replacing it.
                    ClientBridge.setScreen(minecraft, new ConfirmScreen(replace -> {
                        // Whatever is chosen, this screen is shown again first.
                        ClientBridge.setScreen(minecraft, this);
                        if (replace) {
                            // Retrying with the content just seen as expected makes any further
                            // change prompt again.
                            original = current;
                            write(bytes, current);
                        } else {
                            // The disk is not touched and the edits stay in the fields. original
                            // is unchanged, so the next save asks again.
                            status = text("changed_kept");
                            rebuild(minecraft);
                        }
                    }, text("changed_title"), text("changed_message", BlueprintMeta.sidecarName(entry.name()))));
                }));
    }

    /**
     * Becomes the key failed.<reason>, and a LibraryException's reason is used as the key
     * directly.
     */
    private static Component reason(Throwable cause) {
        String key;
        if (cause instanceof SchematicRepository.LibraryException issue) {
            key = issue.reason;
        } else if (cause instanceof AccessDeniedException) {
            key = "access_denied";
        } else if (cause instanceof NoSuchFileException) {
            key = "gone";
        } else {
            key = "error";
        }
        return text("failed." + key);
    }

    @Override
    public void onClose() {
        ClientBridge.setScreen(minecraft, parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(gui, mouseX, mouseY, partialTick);
        int left = width / 2 - 155;
        gui.centeredText(font, title, width / 2, 14, 0xFFFFFFFF);
        gui.text(font, font.plainSubstrByWidth(entry.relativePath().toString().replace('\\', '/'), 310),
                left, 26, MUTED);
        int y = 46;
        for (String label : new String[]{"name", "description", "icon", "tags"}) {
            gui.text(font, font.plainSubstrByWidth(text(label).getString(), 86), left, y, LABEL);
            y += 24;
        }
        // In read-only mode the default icon is drawn.
        ItemStack iconStack = readOnly ? null : LibraryScreen.icon(icon.strip());
        gui.item(iconStack == null ? new ItemStack(LibraryScreen.DEFAULT_ICON) : iconStack,
                left + 90 + 202, 90);
        y = 138;
        for (FormattedCharSequence line : font.split(status, 310)) {
            // Status lines stop before they reach the buttons at height - 28.
            if (y > height - 36) {
                break;
            }
            gui.text(font, line, left, y, STATUS);
            y += 10;
        }
    }
}
