/*
 * Lets the player list, view and edit schematic rules that the server holds, and write new ones.
 * The first init sends an OPEN request. Each view the server returns lands in receive, which
 * stores it in the static view and, when this screen is showing, calls onView to rebuild the rule
 * list, editor and buttons. Save and delete go through mutate, which tags each request with a
 * random id and snapshots the draft so the reply can be matched in onView. The pending id blocks a
 * second request until the reply or a 30-second timeout. forProblem builds a prefilled draft from
 * a material problem found in the current preview.
 */
package com.norlavio.neoforge.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.Port26;
import com.norlavio.neoforge.material.MaterialSnapshot;
import com.norlavio.neoforge.network.RulesNetwork;
import com.norlavio.neoforge.schematic.SavedBlockData;
import com.norlavio.neoforge.schematic.SavedEntityData;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.neoforge.schematic.SchematicRules;
import com.norlavio.platform.client.ClientPackets;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/** Screen for viewing and editing schematic rules. */
final class RulesScreen extends PortScreen {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Material problem reasons that this screen can turn into a rule draft; handles checks a
     * reason against this set.
     */
    private static final Set<String> RULE_REASONS = Set.of(
            "data_adapter", "saved_data", "unknown_cost", "entity_cost", "appearance_cost", "entities",
            "entity_adapter", "entity_links");
    /**
     * Saved NBT keys that forProblem puts under "contents" instead of "settings" when it lists
     * fields.
     */
    private static final Set<String> RESOURCES = Set.of("Items", "Inventory", "LootTable", "LootTableSeed",
            "Fuel", "Energy", "energy");
    private final Screen parent;
    /**
     * Last view received from the server, shared by every instance; it is null until the reply to
     * OPEN arrives, and init clears it on each fresh open.
     */
    private static RulesNetwork.View view;
    /**
     * True once init has sent OPEN; removed resets it, so the next init after removal asks the
     * server again.
     */
    private boolean opened;
    /**
     * Random id of the save or delete request in flight, or null; while set, the save and delete
     * buttons stay inactive and save returns early.
     */
    private UUID pending;
    private String sentName;
    private String sentJson;
    /**
     * revision is bumped on every edit, selection or new draft; sentRevision, sentName and
     * sentJson record the draft at send time, so a reply can tell whether the user changed
     * anything meanwhile.
     */
    private long revision, sentRevision;
    /**
     * System.nanoTime() at send, used by tick to expire a request with no reply.
     */
    private long sentAt;
    private int page;
    private int rowsPerPage;
    private SchematicRules.Source selectedSource;
    private String selectedName;
    private String name = "";
    private String json = "";
    private String message = "";
    private int messageColor = -3156282;
    private MultiLineEditBox editor;
    /**
     * True when the editor shows a rule the player may not change; charTyped and keyPressed read
     * it.
     */
    private boolean editorReadOnly;

    RulesScreen(Screen parent) {
        super(text("title"));
        this.parent = parent;
    }

    /**
     * Used by forProblem to open with a prefilled name, JSON body and hint message.
     */
    private RulesScreen(Screen parent, String name, String json, String hint) {
        this(parent);
        this.name = name;
        this.json = json;
        this.message = hint;
    }

    static Component text(String key, Object... args) {
        return Component.translatable("norlavio.rules." + key, args);
    }

    static boolean handles(String reason) {
        return RULE_REASONS.contains(reason);
    }

    /** Stores the latest view and forwards it to an open rules screen. */
    static void receive(RulesNetwork.ViewEvent event) {
        // The view is stored even when no rules screen is open, so a screen opened later can still
        // read it.
        view = event.view;
        if (ClientBridge.screen(Minecraft.getInstance()) instanceof RulesScreen screen) screen.onView(event.view);
    }

    /**
     * Applies a server reply: it reacts to the result, shows a message, then rebuilds the widgets
     * from the new rows.
     */
    private void onView(RulesNetwork.View update) {
        // Only a reply carrying the id of our own pending request clears pending; replies to other
        // requests leave it set.
        boolean mine = pending != null && pending.equals(update.request());
        if (mine) pending = null;
        // A draft counts as unchanged only when the reply is ours and revision, name and JSON all
        // still equal what was sent. A keystroke after sending makes this false, so the user's
        // newer text is not overwritten.
        boolean unchanged = mine && revision == sentRevision && name.equals(sentName) && json.equals(sentJson);
        switch (update.result()) {
            case "saved" -> {
                // Select the saved row only if nothing was edited since sending.
                if (unchanged) select(SchematicRules.Source.WORLD, sentName);
                say(text("result.saved"), -6560881);
                if (PreviewClient.hasPreview()) MaterialClient.refreshIfChecked();
            }
            case "deleted" -> {
                // The deleted rule was the one being edited, so the selection and the draft are
                // dropped. The revision bump makes any later reply see a changed draft.
                if (unchanged) {
                    revision++;
                    selectedSource = null;
                    selectedName = null;
                    name = "";
                    json = "";
                }
                say(text("result.deleted"), -6560881);
                if (PreviewClient.hasPreview()) MaterialClient.refreshIfChecked();
            }
            // An empty result sets no message; the rebuild below still shows the new rows.
            case "" -> { }
            // Any other result is shown as an error, with the server's detail text appended when
            // there is one.
            default -> say(update.detail().isEmpty() ? text("result." + update.result())
                    : text("result." + update.result()).copy().append(" " + update.detail()), -30080);
        }
        rebuildWidgets();
    }

    private void say(Component text, int color) {
        message = text.getString();
        messageColor = color;
    }

    /**
     * Finds the row matching the stored source and name in the current view. It returns null when
     * there is no view, no selection, or the row vanished from a newer view.
     */
    private SchematicRules.Entry selected() {
        if (view == null || selectedSource == null) return null;
        for (SchematicRules.Entry row : view.rows())
            if (row.source() == selectedSource && row.name().equals(selectedName)) return row;
        return null;
    }

    /**
     * The bump comes first so a reply already in flight no longer counts as unchanged. If the row
     * is not in the view, the old name and JSON stay in the editor.
     */
    private void select(SchematicRules.Source source, String name) {
        revision++;
        selectedSource = source;
        selectedName = name;
        SchematicRules.Entry row = selected();
        if (row != null) {
            // Datapack rows leave the name empty, so saving their JSON needs a new world rule
            // name.
            this.name = row.source() == SchematicRules.Source.WORLD ? row.name() : "";
            this.json = row.json();
        }
    }

    private boolean canEdit() {
        return view != null && view.canEdit();
    }

    @Override
    protected void init() {
        // Runs once per opening; rebuildWidgets calls init again, and without this guard every
        // rebuild would send another OPEN.
        if (!opened) {
            opened = true;
            view = null;
            ClientPackets.sendToServer(new RulesNetwork.Request(RulesNetwork.Action.OPEN, "", ""));
        }
        // The list takes two fifths of the width, capped at 230 px; the editor column starts 10 px
        // past it and uses the rest.
        int listWidth = Math.min(230, width * 2 / 5);
        int left = 10;
        int right = left + listWidth + 10;
        int rightWidth = width - right - 10;
        // The rows fill the space left above the footer at 22 px each. For example, a height of
        // 240 gives (240 - 152) / 22 = 4 rows, and the value never drops below 1.
        rowsPerPage = Math.max(1, (height - 152) / 22);
        List<SchematicRules.Entry> rows = view == null ? List.of() : view.rows();
        // Clamps the page after the view shrinks. For example, 9 rows at 4 per page gives a last
        // page of 8 / 4 = 2. With no rows, (0 - 1) / 4 truncates to 0.
        page = Math.min(page, Math.max(0, (rows.size() - 1) / rowsPerPage));
        int rowIndex = 0;
        for (SchematicRules.Entry row : rows.stream().skip((long) page * rowsPerPage).limit(rowsPerPage).toList()) {
            Button button = Button.builder(label(row, listWidth - 8), b -> {
                select(row.source(), row.name());
                rebuildWidgets();
            }).bounds(left, 40 + rowIndex++ * 22, listWidth, 20).build();
            button.setTooltip(Tooltip.create(Component.literal(row.message().isEmpty()
                    ? statusText(row).getString() : statusText(row).getString() + ": " + row.message())));
            addRenderableWidget(button);
        }
        addRenderableWidget(IconButton.builder(IconButton.Icon.BACK, Component.literal("<"), b -> {
            page = Math.max(0, page - 1);
            rebuildWidgets();
        }).bounds(left, height - 80, 24, 20).build());
        addRenderableWidget(IconButton.builder(IconButton.Icon.NEXT, Component.literal(">"), b -> {
            // Advances only if the next page would start before the end of the list.
            if ((page + 1) * rowsPerPage < rows.size()) page++;
            rebuildWidgets();
        }).bounds(left + 28, height - 80, 24, 20).build());
        // Three template buttons share the list width with 4 px gaps; the last one takes the
        // remainder left by integer division.
        int templateWidth = (listWidth - 8) / 3;
        template(left, templateWidth, "block_data", "{\"block_entity\":\"examplemod:machine\",\"settings\":[\"CustomName\"],\"contents\":[\"Items\"]}");
        template(left + 4 + templateWidth, templateWidth, "block_cost", "{\"block\":\"examplemod:machine\",\"cost\":[{\"item\":\"examplemod:machine\",\"count\":1}]}");
        template(left + 8 + templateWidth * 2, listWidth - 8 - templateWidth * 2, "entity", "{\"entity\":\"examplemod:cart\",\"settings\":[],\"contents\":[\"Items\"],\"links\":{\"Owner\":\"remap_or_clear\"},\"cost\":[{\"item\":\"examplemod:cart\",\"count\":1}]}");

        SchematicRules.Entry row = selected();
        // With no selection the draft is a new world rule. Datapack rows are shown but cannot be
        // renamed or saved in place.
        boolean worldRow = row == null || row.source() == SchematicRules.Source.WORLD;
        EditBox nameBox = new EditBox(font, right, 40, rightWidth, 20, text("name"));
        nameBox.setMaxLength(64);
        nameBox.setHint(text("name_hint"));
        nameBox.setValue(row == null || worldRow ? name : row.name());
        nameBox.setEditable(canEdit() && worldRow);
        // Only world drafts record typing. The equality check stops setValue during a rebuild from
        // counting as an edit.
        nameBox.setResponder(v -> { if (worldRow && !name.equals(v)) { name = v; revision++; } });
        addRenderableWidget(nameBox);
        boolean editable = canEdit() && worldRow;
        this.editor = MultiLineEditBox.builder().setX(right).setY(66)
                .setPlaceholder(text("json_hint")).build(font, rightWidth, Math.max(40, height - 66 - 112), text("json"));
        // The editor is kept read-only by filtering input in charTyped and keyPressed.
        editorReadOnly = !editable;
        editor.setCharacterLimit(16_384);
        editor.setValue(json);
        // The equality check keeps re-applying the same JSON on a rebuild from bumping revision.
        editor.setValueListener(v -> {
            if (!json.equals(v)) {
                json = v;
                revision++;
            }
        });
        addRenderableWidget(editor);

        int y = height - 80;
        int actionWidth = (rightWidth - 4) / 2;
        IconButton save = addRenderableWidget(IconButton.builder(IconButton.Icon.SAVE, text("save"), b -> save())
                .bounds(right, y, actionWidth, 20).build());
        // Save stays inactive while a request is pending, so the snapshot in mutate is not
        // replaced before its reply.
        save.active = editable && pending == null;
        // Only world rules can be deleted; deletion goes through a confirmation screen first.
        if (row != null && row.source() == SchematicRules.Source.WORLD) {
            IconButton delete = addRenderableWidget(IconButton.builder(IconButton.Icon.CLEAR, text("delete"),
                    b -> confirmDelete(row.name())).bounds(right + actionWidth + 4, y, rightWidth - actionWidth - 4, 20).build());
            delete.active = canEdit() && pending == null;
        }
        if (row != null && row.source() == SchematicRules.Source.DATAPACK) {
            IconButton copy = addRenderableWidget(IconButton.builder(IconButton.Icon.COPY, text("copy_to_world"), b -> {
                // Start a world draft from the datapack rule under a suggested name.
                revision++;
                selectedSource = null;
                selectedName = null;
                // The suggested name comes from the rule's first id, or from the row name when it
                // has no ids; the JSON in the editor is kept as is.
                name = suggestName(row.ids().isEmpty() ? row.name() : row.ids().get(0));
                say(text("copied"), -3156282);
                rebuildWidgets();
            }).bounds(right + actionWidth + 4, y, rightWidth - actionWidth - 4, 20).build());
            // Copying needs a non-empty JSON body to start from.
            copy.active = canEdit() && !row.json().isEmpty();
        }
        // Opens a screen listing what the selected rule applies to, with this screen as its
        // parent.
        if (row != null) addRenderableWidget(Button.builder(text("targets"), b ->
                        ClientBridge.setScreen(minecraft, new RuleTargetsScreen(this, row)))
                .bounds(right, height - 26, rightWidth, 20).build());
        int footerWidth = (listWidth - 5) / 2;
        addRenderableWidget(IconButton.builder(IconButton.Icon.DONE, Component.translatable("gui.done"), b -> onClose())
                .bounds(left, height - 26, footerWidth, 20).build());
        addRenderableWidget(WikiHelp.button(this, true, left + footerWidth + 5, height - 26, footerWidth));
    }

    /**
     * Adds one template button whose icon depends on the kind. Clicking it clears the selection
     * and loads the template, pretty-printed, as an unsaved draft.
     */
    private void template(int x, int w, String kind, String body) {
        IconButton button = addRenderableWidget(IconButton.builder(kind.equals("entity")
                ? IconButton.Icon.ENTITY : kind.equals("block_cost") ? IconButton.Icon.MATERIALS
                : IconButton.Icon.RULES, text("new." + kind), b -> {
                    // Start a new unsaved draft from the template.
                    revision++;
                    selectedSource = null;
                    selectedName = null;
                    name = "";
                    json = pretty(body);
                    say(text("hint." + kind), -3156282);
                    rebuildWidgets();
                }).textOnly().bounds(x, height - 104, w, 20).build());
        button.tooltipContext(text("hint." + kind));
    }

    /**
     * Checks run in order: name, JSON syntax, then pending. A bad name or bad JSON shows an error
     * even while a request is pending, and neither sends anything. The parse only checks syntax;
     * the server judges the rule itself.
     */
    private void save() {
        if (!SchematicRules.validName(name)) {
            say(text("result.invalid_name"), -30080);
            return;
        }
        try {
            JsonParser.parseString(json);
        } catch (JsonParseException ex) {
            say(text("result.invalid_json").copy().append(" " + Objects.toString(ex.getMessage(), "")),
                    -30080);
            return;
        }
        if (pending != null) return;
        say(text("saving"), -3156282);
        mutate(RulesNetwork.Action.SAVE, name, json);
        rebuildWidgets();
    }

    /**
     * The client-side refusal check runs before any state changes, so a refused request leaves
     * pending unset and the buttons usable.
     */
    private void mutate(RulesNetwork.Action action, String target, String body) {
        RulesNetwork.Request request = new RulesNetwork.Request(action, target, body, UUID.randomUUID());
        Component refused = ClientPackets.refusal(request);
        if (refused != null) {
            say(refused, -30080);
            return;
        }
        pending = request.request();
        sentAt = System.nanoTime();
        // The snapshot stores the current name and JSON fields, not the target and body arguments.
        // For a delete, onView compares against whatever draft was in the editor.
        sentName = name;
        sentJson = json;
        sentRevision = revision;
        ClientPackets.sendToServer(request);
    }

    /**
     * The callback returns to this screen on both answers; only "yes" sends DELETE.
     */
    private void confirmDelete(String rowName) {
        ClientBridge.setScreen(minecraft, new ConfirmScreen(yes -> {
            if (yes) mutate(RulesNetwork.Action.DELETE, rowName, "");
            ClientBridge.setScreen(minecraft, this);
        }, text("delete_title"), text("delete_confirm", rowName)));
    }

    /**
     * Builds a row label from its source and kind, or from the row name when the kind is empty,
     * and trims it to the button width. For example, a row with ids [a, b, c] shows the kind text,
     * then "a +2".
     */
    private Component label(SchematicRules.Entry row, int width) {
        String what = row.kind().isEmpty() ? row.name()
                : text("kind." + row.kind()).getString() + " "
                        + (row.ids().isEmpty() ? "" : row.ids().get(0)
                        + (row.ids().size() > 1 ? " +" + (row.ids().size() - 1) : ""));
        String prefix = text("source." + row.source().name().toLowerCase(Locale.ROOT)).getString() + " ";
        return Component.literal(font.plainSubstrByWidth(prefix + what, width)).withStyle(color(row.status()));
    }

    private Component statusText(SchematicRules.Entry row) {
        return text("status." + row.status().name().toLowerCase(Locale.ROOT));
    }

    /**
     * Green means active, gray overridden, yellow unused; every other status is red.
     */
    private static ChatFormatting color(SchematicRules.Status status) {
        return switch (status) {
            case ACTIVE -> ChatFormatting.GREEN;
            case OVERRIDDEN -> ChatFormatting.GRAY;
            case UNUSED -> ChatFormatting.YELLOW;
            default -> ChatFormatting.RED;
        };
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int x, int y, float tick) {
        super.extractRenderState(g, x, y, tick);
        g.centeredText(font, title, width / 2, 14, 0xffffffff);
        int listWidth = Math.min(230, width * 2 / 5);
        int right = listWidth + 30;
        int rightWidth = width - right - 10;
        // Until the first view arrives, a loading line stands in for the list.
        if (view == null) g.text(font, text("loading"), 10, 40, -3156282);
        else if (view.rows().isEmpty())
            g.textWithWordWrap(font, text("empty"), 10, 40, listWidth, -3156282);
        SchematicRules.Entry row = selected();
        // Under the editor go the selected row's status line, then the message, which starts 12 px
        // lower when a status line is present.
        int infoY = height - 56;
        if (row != null) {
            MutableComponent status = statusText(row).copy()
                    .withStyle(color(row.status()));
            g.text(font, font.plainSubstrByWidth((row.message().isEmpty() ? status
                            : status.copy().append(": " + row.message())).getString(), rightWidth),
                    right, infoY, row.status() == SchematicRules.Status.ACTIVE
                            ? -6560881 : -3156282);
        }
        if (!message.isEmpty()) {
            int lineY = row == null ? infoY : infoY + 12;
            for (FormattedCharSequence line : font.split(Component.literal(message), rightWidth)) {
                // Message lines are 9 px apart, and drawing stops before a line would cross 2 px
                // above the bottom edge.
                if (lineY + 9 > height - 2) break;
                g.text(font, line, right, lineY, messageColor);
                lineY += 9;
            }
        }
        // The read-only notice wins over the truncated notice; at most one of them is drawn.
        if (view != null && !view.canEdit()) g.textWithWordWrap(font, text("read_only"), 10,
                infoY, listWidth, -16759);
        else if (view != null && view.truncated()) g.text(font, text("truncated"), 10,
                infoY, -16759);
    }

    @Override
    public void tick() {
        // A request with no reply after 30 s (30,000,000,000 ns) is dropped, which turns the save
        // and delete buttons back on.
        if (pending != null && System.nanoTime() - sentAt > 30_000_000_000L) {
            pending = null;
            say(Component.translatable("norlavio.rules.timeout"), -16759);
            rebuildWidgets();
        }
    }

    @Override
    public void removed() {
        // Tells the server the screen is closed and resets opened, so coming back sends a fresh
        // OPEN.
        opened = false;
        ClientPackets.sendToServer(new RulesNetwork.Request(RulesNetwork.Action.CLOSE, "", ""));
    }

    @Override
    public void onClose() {
        ClientBridge.setScreen(minecraft, parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Reparses the body and prints it indented; the disabled HTML escaping keeps characters like
     * '<' and '=' literal.
     */
    private static String pretty(String body) {
        return GSON.toJson(JsonParser.parseString(body));
    }

    /**
     * Lowercases, turns ':' and '/' into '.', and replaces any other character outside a-z, 0-9,
     * '_', '.' and '-' with '_'. For example, "Mod:Cart/Red Wagon" becomes "mod.cart.red_wagon".
     */
    static String suggestName(String id) {
        String n = id.toLowerCase(Locale.ROOT).replace(':', '.').replace('/', '.')
                .replaceAll("[^a-z0-9_.-]", "_");
        // Cut to 64 characters, the same limit as the name box.
        return n.length() > 64 ? n.substring(0, 64) : n;
    }

    private boolean readOnlyEditorFocused() {
        // True only while the editor has focus and is marked read-only.
        return editorReadOnly && editor != null && getFocused() == editor;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Typing into the read-only editor is ignored.
        return !readOnlyEditorFocused() && super.charTyped(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Arrow keys, selection and copy still pass through, so read-only text can be browsed and
        // copied.
        int key = event.key();
        // Backspace, delete, enter, numpad enter and tab would edit the read-only editor.
        if (readOnlyEditorFocused() && (key == InputConstants.KEY_BACKSPACE
                || key == InputConstants.KEY_DELETE
                || key == InputConstants.KEY_RETURN
                || key == InputConstants.KEY_NUMPADENTER
                || key == InputConstants.KEY_TAB
                || event.isPaste() || event.isCut())) return false;
        return super.keyPressed(event);
    }

    /**
     * Builds a draft rule for a material problem at a placed position. The reason picks an entity
     * or a block branch; any runtime failure falls back to a generic block cost template. A block
     * position with no matching cell throws IllegalStateException, which also lands in that
     * fallback.
     */
    static Screen forProblem(Screen parent, MaterialSnapshot.Problem problem) {
        JsonObject body = new JsonObject();
        String hint = "";
        String id = "rule";
        try {
            SchematicData schematic = PreviewClient.schematic;
            PlacementTransform transform = PreviewClient.currentPlacement();
            // The prefix covers each entity reason in RULE_REASONS: "entities", "entity_cost",
            // "entity_adapter" and "entity_links".
            if (problem.reason().startsWith("entit")) {
                CompoundTag found = null;
                for (CompoundTag wrapper : schematic.entities()) {
                    // Each saved entity's position is pushed through the current placement and
                    // floored to a block, then compared with the problem position; the first match
                    // wins.
                    BlockPos local = BlockPos.containing(SavedEntityData.point(
                            SavedEntityData.position(Nbt.list(wrapper, "pos", Tag.TAG_DOUBLE)), transform));
                    if (local.equals(problem.pos())) {
                        found = wrapper.getCompoundOrEmpty("nbt");
                        break;
                    }
                }
                // Without a match the draft uses a placeholder entity id. A match without an "id"
                // tag gives "", and so an empty suggested name.
                id = found == null ? "examplemod:entity" : found.getStringOr("id", "");
                body.addProperty("entity", id);
                if (problem.reason().equals("entity_links")) {
                    JsonObject links = new JsonObject();
                    // Suggest link rules only for keys the saved entity actually has.
                    if (found != null) for (String key : List.of("Owner", "OwnerUUID", "AngryAt",
                            "LoveCause", "Trusted", "Leash", "leash")) if (found.contains(key))
                        links.addProperty(key, "remap_or_clear");
                    if (found != null) for (String key : List.of("Brain", "Target", "BeamTarget",
                            "WanderTarget", "HivePos", "FlowerPos", "BoundX", "BoundY", "BoundZ"))
                        if (found.contains(key)) links.addProperty(key, "clear");
                    body.add("links", links);
                    hint = text("hint.entity_links").getString();
                } else if (problem.reason().equals("entity_cost")) {
                    body.add("cost", cost(id));
                    hint = text("hint.cost").getString();
                } else {
                    // Lists the saved keys that a freshly spawned entity of the same type would
                    // not write. Identity, motion and passenger keys are left out, and keys in
                    // RESOURCES go to contents.
                    JsonArray settings = new JsonArray(), contents = new JsonArray();
                    if (found != null) {
                        EntityType<?> type = Port26.entityType(found).orElse(null);
                        Entity fresh = type == null || Minecraft.getInstance().level == null
                                ? null : Port26.create(type, Minecraft.getInstance().level);
                        // With no type or no client level there are no defaults, so every saved
                        // key except the excluded ones is listed.
                        CompoundTag defaults = fresh == null ? new CompoundTag()
                                : Port26.save(fresh.registryAccess(), fresh::saveWithoutId);
                        // The TreeSet sorts the keys, so the JSON lists them in alphabetical
                        // order.
                        for (String key : new TreeSet<>(found.keySet())) if (!defaults.contains(key)
                                && !Set.of("id", "UUID", "Pos", "Motion", "Rotation", "Passengers").contains(key))
                            (RESOURCES.contains(key) ? contents : settings).add(key);
                    }
                    body.add("settings", settings);
                    body.add("contents", contents);
                    hint = text("hint.fields").getString();
                }
            } else {
                // Maps the problem position back to schematic-local coordinates to find the cell.
                BlockPos local = inverse(transform, problem.pos());
                SchematicData.Cell cell = null;
                for (SchematicData.Cell candidate : schematic.cells())
                    if (candidate.position().equals(local)) { cell = candidate; break; }
                if (cell == null) throw new IllegalStateException("cell");
                BlockState state = cell.state();
                // Data problems on a block with a block entity get a data rule. Every other block
                // problem gets a cost rule.
                if (Set.of("data_adapter", "saved_data").contains(problem.reason()) && state.hasBlockEntity()) {
                    // The id comes from a fresh block entity made for the saved state, not from
                    // the saved "id" tag.
                    id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(
                            SavedBlockData.fresh(state, BlockPos.ZERO).getType()).toString();
                    body.addProperty("block_entity", id);
                    JsonArray settings = new JsonArray(), contents = new JsonArray();
                    for (String key : new TreeSet<>(cell.data().keySet()))
                        // Skip the id and position keys and an empty components tag.
                        if (!Set.of("id", "x", "y", "z").contains(key)
                                && (!key.equals("components") || !cell.data().getCompoundOrEmpty(key).isEmpty()))
                            (RESOURCES.contains(key) ? contents : settings).add(key);
                    body.add("settings", settings);
                    body.add("contents", contents);
                    hint = text("hint.fields").getString();
                } else {
                    // Suggest the block's own item as cost, or the block id when it has no item.
                    id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
                    body.addProperty("block", id);
                    Item item = state.getBlock().asItem();
                    // Items.AIR means the block has no item, so the block id is used as the cost
                    // item instead.
                    body.add("cost", cost(item == Items.AIR ? id
                            : BuiltInRegistries.ITEM.getKey(item).toString()));
                    hint = text("hint.cost").getString();
                }
            }
        } catch (RuntimeException ex) {
            // Fall back to a generic block cost template.
            body = new JsonObject();
            body.addProperty("block", "examplemod:machine");
            body.add("cost", cost("examplemod:machine"));
            hint = text("hint.not_found").getString();
        }
        return new RulesScreen(parent, suggestName(id), GSON.toJson(body), hint);
    }

    /**
     * Builds a one-entry cost list asking for one of the given item.
     */
    private static JsonArray cost(String item) {
        JsonArray list = new JsonArray();
        JsonObject entry = new JsonObject();
        entry.addProperty("item", item);
        entry.addProperty("count", 1);
        list.add(entry);
        return list;
    }

    /**
     * Subtracts the anchor, turns quarter-turns times, then applies the mirror flags. For example,
     * anchor (10,64,10), world (12,65,7) and one turn: the offset (2,1,-3) becomes (-3,1,-2).
     */
    private static BlockPos inverse(PlacementTransform t, BlockPos world) {
        int x = world.getX() - t.anchor().x(), y = world.getY() - t.anchor().y();
        int z = world.getZ() - t.anchor().z();
        // Each quarter turn maps (x, z) to (z, -x); y is never changed.
        for (int turn = 0; turn < t.quarterTurns(); turn++) { int old = x; x = z; z = -old; }
        if (t.mirrorX()) x = -x;
        if (t.mirrorZ()) z = -z;
        return new BlockPos(x, y, z);
    }
}
