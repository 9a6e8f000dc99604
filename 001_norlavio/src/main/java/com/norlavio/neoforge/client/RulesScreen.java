/*
 * A client screen that lists schematic rules sent by the server, shows the selected rule's JSON,
 * and lets the user save, delete or copy rules. On its first init it clears the shared static view
 * and sends an OPEN request. The server's ViewEvent reaches receive, which stores the view and
 * hands it to onView if a RulesScreen is showing, so save and delete results can be applied. Edits
 * to the name box and JSON editor bump a revision counter. mutate records name, JSON and revision
 * under a random request id, so a reply can tell whether the fields still match what was sent.
 */
package com.norlavio.neoforge.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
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

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_7529;
import net.minecraft.class_7919;
import net.minecraft.class_7923;

final class RulesScreen extends PortScreen {
    /**
     * Used by pretty and forProblem; with HTML escaping off, characters such as '<' or '=' appear
     * literally in the editor text instead of as unicode escapes.
     */
    private static final Gson GSON =
        new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * handles returns true only for these exact strings. In forProblem, the four starting with
     * "entit" (entities, entity_adapter, entity_links, entity_cost) take the entity branch, and
     * the rest take the block branch.
     */
    private static final Set<String> RULE_REASONS = Set.of(
        "data_adapter", "saved_data", "unknown_cost", "entity_cost",
        "appearance_cost", "entities", "entity_adapter", "entity_links"
    );
    /**
     * Static, so it is shared by every instance. receive writes it even when no RulesScreen is
     * open, and the first init sets it back to null so rows from an earlier session are not shown;
     * render shows the loading text until it is filled.
     */
    private static RulesNetwork.View view;
    /**
     * NBT keys that forProblem puts in "contents" instead of "settings". The match is exact, so
     * both spellings of energy are listed.
     */
    private static final Set<String> RESOURCES = Set.of(
        "Items", "Inventory", "LootTable", "LootTableSeed", "Fuel",
        "Energy", "energy"
    );

    private final class_437 parent;
    /**
     * Limits the OPEN request to the first run of method_25426; method_25432 clears it so a later
     * showing sends OPEN again.
     */
    private boolean opened;
    /**
     * Request id of the outstanding save or delete. While it is non-null, the save and delete
     * buttons are disabled and save does nothing.
     */
    private UUID pending;
    /**
     * Snapshot taken by mutate at send time. revision counts local edits and selection changes, so
     * onView can tell whether anything moved since the request left.
     */
    private String sentName, sentJson;
    private long revision, sentRevision, sentAt;
    /**
     * Zero-based page of the row list; rowsPerPage is recomputed from the screen height on each
     * layout.
     */
    private int page, rowsPerPage;
    /**
     * The selection is stored as source plus name and resolved against the current view each time,
     * so a refreshed view supplies fresh row data.
     */
    private SchematicRules.Source selectedSource;
    private String selectedName;
    private String name = "";
    private String json = "";
    private String message = "";
    private int messageColor = -3156282;
    private class_7529 editor;
    private boolean editorReadOnly;

    RulesScreen(class_437 parent) {
        super(text("title"));
        this.parent = parent;
    }

    /**
     * Used by forProblem to open a draft with no selection, which means a new world rule, and with
     * the hint shown as the message.
     */
    private RulesScreen(class_437 parent, String name, String json, String hint) {
        this(parent);
        this.name = name;
        this.json = json;
        this.message = hint;
    }

    /**
     * Prefixes every key, so text("result.saved") resolves the translation key
     * "norlavio.rules.result.saved".
     */
    static class_2561 text(String key, Object... args) {
        return class_2561.method_43469("norlavio.rules." + key, args);
    }

    static boolean handles(String reason) {
        return RULE_REASONS.contains(reason);
    }

    /**
     * Stores the view before checking the current screen, so the update is kept even when another
     * screen is open; only a showing RulesScreen gets onView.
     */
    static void receive(RulesNetwork.ViewEvent event) {
        view = event.view;
        if (ClientBridge.screen(class_310.method_1551()) instanceof RulesScreen screen) {
            screen.onView(event.view);
        }
    }

    /**
     * mine requires the reply to carry this screen's request id. unchanged also requires that
     * nothing was edited since sending. For example, if the user saves "a" and then types in the
     * editor, revision no longer equals sentRevision. The "saved" message still appears, but the
     * fields are not reloaded, so the new typing is kept.
     */
    private void onView(RulesNetwork.View update) {
        boolean mine = pending != null && pending.equals(update.request());
        if (mine) {
            pending = null;
        }
        boolean unchanged = mine && revision == sentRevision
            && name.equals(sentName) && json.equals(sentJson);
        switch (update.result()) {
            case "saved" -> {
                if (unchanged) {
                    // Reselects the saved world row, which reloads the name and JSON exactly as
                    // the server stored them.
                    select(SchematicRules.Source.WORLD, sentName);
                }
                say(text("result.saved"), -6560881);
                // A material check may depend on rules, so it is refreshed only when a preview
                // exists.
                if (PreviewClient.hasPreview()) {
                    MaterialClient.refreshIfChecked();
                }
            }
            case "deleted" -> {
                if (unchanged) {
                    // The deleted row no longer exists, so the selection and both fields are
                    // cleared; bumping revision marks the local change.
                    revision++;
                    selectedSource = null;
                    selectedName = null;
                    name = "";
                    json = "";
                }
                say(text("result.deleted"), -6560881);
                if (PreviewClient.hasPreview()) {
                    MaterialClient.refreshIfChecked();
                }
            }
            // An empty result carries no outcome to report, so only the view is updated and the
            // message stays as it was.
            case "" -> {}
            // Any other result is shown as an error using the key "result.<result>", with the
            // detail appended after a space when it is non-empty.
            default -> say(update.detail().isEmpty()
                ? text("result." + update.result())
                : text("result." + update.result()).method_27661()
                    .method_27693(" " + update.detail()), -30080);
        }
        method_41843();
    }

    private void say(class_2561 text, int color) {
        message = text.getString();
        messageColor = color;
    }

    /**
     * Linear search by source and name. Returns null when no view has arrived, nothing is
     * selected, or the row is missing from a refreshed view.
     */
    private SchematicRules.Entry selected() {
        if (view == null || selectedSource == null) return null;
        for (SchematicRules.Entry row : view.rows()) {
            if (row.source() == selectedSource && row.name().equals(selectedName)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Bumping revision makes any in-flight reply count as changed. Datapack rows leave name empty,
     * so saving them needs a new world name. If the row is not found, name and json keep their
     * previous values.
     */
    private void select(SchematicRules.Source source, String rowName) {
        revision++;
        selectedSource = source;
        selectedName = rowName;
        SchematicRules.Entry row = selected();
        if (row != null) {
            name = row.source() == SchematicRules.Source.WORLD ? row.name() : "";
            json = row.json();
        }
    }

    /**
     * Edit rights come from the server's view; with no view yet, everything stays read-only.
     */
    private boolean canEdit() {
        return view != null && view.canEdit();
    }

    @Override
    protected void method_25426() {
        if (!opened) {
            opened = true;
            view = null;
            ClientPackets.sendToServer(new RulesNetwork.Request(
                RulesNetwork.Action.OPEN, "", ""));
        }
        // The list column is at most 230 wide or two fifths of the width. For example, width 400
        // gives listWidth 160, right at 180 and rightWidth 210.
        int listWidth = Math.min(230, field_22789 * 2 / 5);
        int left = 10;
        int right = left + listWidth + 10;
        int rightWidth = field_22789 - right - 10;
        // Rows are 22 apart starting at y 40. Height 300 gives (300-152)/22 = 6 rows, and the
        // result is never below 1.
        rowsPerPage = Math.max(1, (field_22790 - 152) / 22);
        List<SchematicRules.Entry> rows = view == null ? List.of() : view.rows();
        // Clamps the page after the row count or height changes. With 13 rows and 6 per page the
        // last page is (13-1)/6 = 2; an empty list gives page 0.
        page = Math.min(page, Math.max(0, (rows.size() - 1) / rowsPerPage));
        int n = 0;
        // Builds one button per row on the current page; the row is captured, so a click selects
        // that exact source and name.
        for (SchematicRules.Entry row : rows.stream()
            .skip((long) page * rowsPerPage).limit(rowsPerPage).toList()) {
            class_4185 button = class_4185.method_46430(label(row,
                listWidth - 8),
                b -> {
                    select(row.source(), row.name());
                    method_41843();
                }).method_46434(left, 40 + n++ * 22, listWidth, 20).method_46431();
            button.method_47400(class_7919.method_47407(class_2561.method_43470(
                row.message().isEmpty() ? statusText(row).getString()
                    : statusText(row).getString() + ": " + row.message())));
            method_37063(button);
        }
        method_37063(IconButton.builder(IconButton.Icon.BACK, class_2561.method_43470("<"), b -> {
            page = Math.max(0, page - 1);
            method_41843();
        }).bounds(left, field_22790 - 80, 24, 20).build());
        method_37063(IconButton.builder(IconButton.Icon.NEXT, class_2561.method_43470(">"), b -> {
            // Moves forward only if rows remain past this page. On page 1 with 6 per page and 13
            // rows, 12 < 13, so the page becomes 2.
            if ((page + 1) * rowsPerPage < rows.size()) {
                page++;
            }
            method_41843();
        }).bounds(left + 28, field_22790 - 80, 24, 20).build());

        // Three template buttons share listWidth - 8 with gaps of 4. The last one takes the
        // remainder so integer division leaves no gap at the right edge.
        int templateWidth = (listWidth - 8) / 3;
        template(left, templateWidth, "block_data",
            "{\"block_entity\":\"examplemod:machine\",\"settings\":[\"CustomName\"],"
                + "\"contents\":[\"Items\"]}");
        template(left + 4 + templateWidth, templateWidth, "block_cost",
            "{\"block\":\"examplemod:machine\","
                + "\"cost\":[{\"item\":\"examplemod:machine\",\"count\":1}]}");
        template(left + 8 + templateWidth * 2, listWidth - 8 - templateWidth * 2, "entity",
            "{\"entity\":\"examplemod:cart\",\"settings\":[],\"contents\":[\"Items\"],"
                + "\"links\":{\"Owner\":\"remap_or_clear\"},"
                + "\"cost\":[{\"item\":\"examplemod:cart\",\"count\":1}]}");

        SchematicRules.Entry row = selected();
        // True when nothing is selected, which means a new draft, or when the selection is a world
        // rule. Datapack rows are never editable here.
        boolean worldRow = row == null || row.source() == SchematicRules.Source.WORLD;
        class_342 nameBox = new class_342(field_22793, right, 40, rightWidth, 20,
            text("name"));
        nameBox.method_1880(64);
        nameBox.method_47404(text("name_hint"));
        // A datapack row shows its own name in a non-editable box; otherwise the box shows the
        // working name.
        nameBox.method_1852(row != null && !worldRow ? row.name() : name);
        nameBox.method_1888(canEdit() && worldRow);
        nameBox.method_1863(v -> {
            // Ignores datapack rows and repeated identical values, so revision counts only real
            // edits.
            if (worldRow && !name.equals(v)) {
                name = v;
                revision++;
            }
        });
        method_37063(nameBox);
        boolean editable = canEdit() && worldRow;
        // The editor fills the space above the template and action buttons, with a minimum height
        // of 40.
        editor = class_7529.method_71507()
            .method_71508(right)
            .method_71512(66)
            .method_71510(text("json_hint"))
            .method_71509(field_22793,
                rightWidth,
                Math.max(40, field_22790 - 66 - 112),
                text("json"));
        // Kept for the key and char overrides below, which block edits while this editor is
        // focused.
        editorReadOnly = !editable;
        // Caps the editor text at 1 << 14 = 16384 characters.
        editor.method_44402(1 << 14);
        editor.method_44400(json);
        editor.method_44401(v -> {
            // Comparing with json means setting the same text again does not bump revision.
            if (!json.equals(v)) {
                json = v;
                revision++;
            }
        });
        method_37063(editor);
        int y = field_22790 - 80;
        int actionWidth = (rightWidth - 4) / 2;
        IconButton save = method_37063(IconButton.builder(IconButton.Icon.SAVE, text("save"),
            b -> save()).bounds(right, y, actionWidth, 20).build());
        // Save needs edit rights, a world or new row, and no outstanding request.
        save.field_22763 = editable && pending == null;
        // Delete appears only for world rules; datapack rows get the copy button in the same slot.
        if (row != null && row.source() == SchematicRules.Source.WORLD) {
            IconButton delete = method_37063(IconButton.builder(IconButton.Icon.CLEAR,
                text("delete"), b -> confirmDelete(row.name()))
                .bounds(right + actionWidth + 4, y, rightWidth - actionWidth - 4, 20).build());
            delete.field_22763 = canEdit() && pending == null;
        }
        if (row != null && row.source() == SchematicRules.Source.DATAPACK) {
            IconButton copy = method_37063(IconButton.builder(IconButton.Icon.COPY,
                text("copy_to_world"), b -> {
                    revision++;
                    selectedSource = null;
                    selectedName = null;
                    name = suggestName(row.ids().isEmpty() ? row.name() : row.ids().get(0));
                    say(text("copied"), -3156282);
                    method_41843();
                }).bounds(right + actionWidth + 4, y, rightWidth - actionWidth - 4, 20).build());
            // A datapack row with empty JSON has nothing to copy.
            copy.field_22763 = canEdit() && !row.json().isEmpty();
        }
        if (row != null) {
            // Opens the targets view for the selected row, with this screen as its parent.
            method_37063(class_4185.method_46430(text("targets"),
                b -> ClientBridge.setScreen(field_22787, new RuleTargetsScreen(this, row)))
                .method_46434(right, field_22790 - 26, rightWidth, 20).method_46431());
        }
        // The footer splits listWidth into two buttons with a gap of 5.
        int footerWidth = (listWidth - 5) / 2;
        method_37063(IconButton.builder(IconButton.Icon.DONE, class_2561.method_43471("gui.done"),
            b -> method_25419())
            .bounds(left, field_22790 - 26, footerWidth, 20).build());
        method_37063(WikiHelp.button(this, true, left + footerWidth + 5,
            field_22790 - 26, footerWidth));
    }

    private void template(int x, int w, String kind, String body) {
        // The icon follows the kind: "entity" and "block_cost" have their own icons, and any other
        // kind uses the rules icon.
        IconButton button = method_37063(IconButton.builder(
            kind.equals("entity") ? IconButton.Icon.ENTITY
                : kind.equals("block_cost") ? IconButton.Icon.MATERIALS
                    : IconButton.Icon.RULES,
            text("new." + kind), b -> {
                // Starting from a template drops the selection and loads the body as a new draft,
                // with the matching hint.
                revision++;
                selectedSource = null;
                selectedName = null;
                name = "";
                json = pretty(body);
                say(text("hint." + kind), -3156282);
                method_41843();
            }).textOnly().bounds(x, field_22790 - 104, w, 20).build());
        button.tooltipContext(text("hint." + kind));
    }

    /**
     * Validates the name and JSON locally before anything is sent. The pending check comes after
     * validation, so a second click while waiting is ignored quietly.
     */
    private void save() {
        if (!SchematicRules.validName(name)) {
            say(text("result.invalid_name"), -30080);
            return;
        }
        try {
            // Parsing is only a syntax check; the raw editor text, not a reformatted copy, is what
            // gets sent.
            JsonParser.parseString(json);
        } catch (JsonParseException ex) {
            say(text("result.invalid_json").method_27661()
                .method_27693(" " + Objects.toString(ex.getMessage(), "")), -30080);
            return;
        }
        if (pending != null) return;
        say(text("saving"), -3156282);
        mutate(RulesNetwork.Action.SAVE, name, json);
        method_41843();
    }

    /**
     * If ClientPackets.refusal returns a reason, nothing is recorded and pending stays null, so
     * the user can retry at once. Otherwise the name, JSON and revision are captured at the moment
     * of sending.
     */
    private void mutate(RulesNetwork.Action action, String target, String body) {
        RulesNetwork.Request request = new RulesNetwork.Request(
            action, target, body, UUID.randomUUID());
        class_2561 refused = ClientPackets.refusal(request);
        if (refused != null) {
            say(refused, -30080);
            return;
        }
        pending = request.request();
        // A nanoTime baseline for the 30-second timeout checked in method_25393.
        sentAt = System.nanoTime();
        sentName = name;
        sentJson = json;
        sentRevision = revision;
        ClientPackets.sendToServer(request);
    }

    private void confirmDelete(String rowName) {
        // The dialog returns to this screen whatever the answer; DELETE is sent only when it is
        // confirmed.
        ClientBridge.setScreen(field_22787, new class_410(yes -> {
            if (yes) {
                mutate(RulesNetwork.Action.DELETE, rowName, "");
            }
            ClientBridge.setScreen(field_22787, this);
        }, text("delete_title"), text("delete_confirm", rowName)));
    }

    private class_2561 label(SchematicRules.Entry row, int width) {
        // Rows with a kind show the kind, the first id, and "+N" for any further ids, so ids [a,
        // b, c] give "a +2". Rows without a kind show their name. The source label is prefixed,
        // the text is cut to the width, and it is colored by status.
        String what = row.kind().isEmpty() ? row.name()
            : text("kind." + row.kind()).getString() + " "
            + (row.ids().isEmpty() ? ""
            : row.ids().get(0) + (row.ids().size() > 1 ? " +" + (row.ids().size() - 1) : ""));
        String prefix = text("source." + row.source().name().toLowerCase(Locale.ROOT))
            .getString() + " ";
        return class_2561.method_43470(
            field_22793.method_27523(prefix + what, width))
            .method_27692(color(row.status()));
    }

    private class_2561 statusText(SchematicRules.Entry row) {
        return text("status." + row.status().name().toLowerCase(Locale.ROOT));
    }

    private static class_124 color(SchematicRules.Status status) {
        // ACTIVE, OVERRIDDEN and UNUSED each have their own color; any other status falls to the
        // default case.
        return switch (status) {
            case ACTIVE -> class_124.field_1060;
            case OVERRIDDEN -> class_124.field_1080;
            case UNUSED -> class_124.field_1054;
            default -> class_124.field_1061;
        };
    }

    @Override
    public void method_25394(class_332 g, int x, int y, float tick) {
        super.method_25394(g, x, y, tick);
        g.method_27534(field_22793, field_22785, field_22789 / 2, 14, -1);
        int listWidth = Math.min(230, field_22789 * 2 / 5);
        int right = listWidth + 30;
        int rightWidth = field_22789 - right - 10;
        // Before the first view arrives this shows the loading text; after that it shows the empty
        // text only when there are no rows.
        if (view == null) {
            g.method_27535(field_22793, text("loading"), 10, 40, -3156282);
        } else if (view.rows().isEmpty()) {
            g.method_65179(field_22793, text("empty"), 10, 40, listWidth, -3156282);
        }
        SchematicRules.Entry row = selected();
        // The selected row's status sits 56 above the bottom edge, and the message starts one
        // 12-high step below it, or on that line if nothing is selected.
        int infoY = field_22790 - 56;
        if (row != null) {
            class_5250 status = statusText(row).method_27661()
                .method_27692(color(row.status()));
            g.method_25303(field_22793, field_22793.method_27523(
                (row.message().isEmpty() ? status
                    : status.method_27661().method_27693(": " + row.message())).getString(),
                rightWidth),
                right, infoY, row.status() == SchematicRules.Status.ACTIVE
                    ? -6560881 : -3156282);
        }
        if (!message.isEmpty()) {
            int lineY = row == null ? infoY : infoY + 12;
            for (class_5481 line : field_22793.method_1728(class_2561.method_43470(message),
                rightWidth)) {
                if (lineY + 9 > field_22790 - 2) {
                    break;
                }
                g.method_35720(field_22793, line, right, lineY, messageColor);
                lineY += 9;
            }
        }
        // The read-only notice takes precedence, so truncation is reported only to users who can
        // edit.
        if (view != null && !view.canEdit()) {
            g.method_65179(field_22793, text("read_only"), 10, infoY, listWidth, -16759);
        } else if (view != null && view.truncated()) {
            g.method_27535(field_22793, text("truncated"), 10, infoY, -16759);
        }
    }

    @Override
    public void method_25393() {
        // Give up waiting for the server's answer after 30 seconds
        if (pending != null && System.nanoTime() - sentAt > 30_000_000_000L) {
            // Clearing pending re-enables save and delete; a late reply then no longer matches and
            // is not treated as this screen's own.
            pending = null;
            say(class_2561.method_43471("norlavio.rules.timeout"), -16759);
            method_41843();
        }
    }

    @Override
    public void method_25432() {
        // Resets the one-time OPEN guard and sends CLOSE to the server.
        opened = false;
        ClientPackets.sendToServer(new RulesNetwork.Request(
            RulesNetwork.Action.CLOSE, "", ""));
    }

    @Override
    public void method_25419() {
        ClientBridge.setScreen(field_22787, parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private static String pretty(String body) {
        // Parses and reprints the body, throwing on invalid JSON; the template bodies passed here
        // are fixed literals.
        return GSON.toJson(JsonParser.parseString(body));
    }

    static String suggestName(String id) {
        // Lowercases the id, turns ':' and '/' into '.', replaces anything outside a-z, 0-9, '_',
        // '.' and '-' with '_', and cuts the result to 64 characters, which matches the name box
        // limit. For example, "Mod:Blocks/Big Tank" becomes "mod.blocks.big_tank".
        String n = id.toLowerCase(Locale.ROOT).replace(':', '.').replace('/', '.')
            .replaceAll("[^a-z0-9_.-]", "_");
        return n.length() > 64 ? n.substring(0, 64) : n;
    }

    private boolean readOnlyEditorFocused() {
        return editorReadOnly && editor != null && method_25399() == editor;
    }

    @Override
    public boolean method_25400(char c, int modifiers) {
        // Typed characters are dropped while the read-only editor has focus.
        return !readOnlyEditorFocused() && super.method_25400(c, modifiers);
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        // Swallow editing keys (backspace, delete, enter, tab, paste/cut) in a read-only editor
        if (readOnlyEditorFocused() && (key == 259 || key == 261 || key == 257
            || key == 335 || key == 258 || pasteOrCut(key))) {
            // Returns false for these keys so super never receives them; all other keys still
            // reach super.
            return false;
        }
        return super.method_25404(key, scan, modifiers);
    }

    static class_437 forProblem(class_437 parent, MaterialSnapshot.Problem problem) {
        // Builds a draft rule from a material problem in the current preview, and id becomes the
        // suggested name. Any RuntimeException, such as a missing schematic or a cell that is not
        // found, is replaced by a block-cost placeholder with the not-found hint.
        JsonObject body = new JsonObject();
        String hint = "";
        String id = "rule";
        try {
            SchematicData schematic = PreviewClient.schematic;
            PlacementTransform t = PreviewClient.currentPlacement();
            if (problem.reason().startsWith("entit")) {
                class_2487 found = null;
                // Transforms each stored entity position by the current placement, converts it to
                // a block position, and compares it with the problem position; the first match
                // wins.
                for (class_2487 wrapper : schematic.entities()) {
                    if (class_2338.method_49638(SavedEntityData.point(
                        SavedEntityData.position(Nbt.list(wrapper, "pos", 6)), t))
                        .equals(problem.pos())) {
                        found = wrapper.method_68568("nbt");
                        break;
                    }
                }
                // With no match the id is a placeholder, and the field lists below stay empty.
                id = found == null ? "examplemod:entity" : found.method_68564("id", "");
                body.addProperty("entity", id);
                if (problem.reason().equals("entity_links")) {
                    JsonObject links = new JsonObject();
                    if (found != null) {
                        // Only keys present on the found entity are listed: owner-style keys get
                        // "remap_or_clear" and targets or positions get "clear".
                        for (String key : List.of("Owner", "OwnerUUID", "AngryAt",
                            "LoveCause", "Trusted", "Leash", "leash")) {
                            if (found.method_10545(key)) {
                                links.addProperty(key, "remap_or_clear");
                            }
                        }
                    }
                    if (found != null) {
                        for (String key : List.of("Brain", "Target", "BeamTarget",
                            "WanderTarget", "HivePos", "FlowerPos",
                            "BoundX", "BoundY", "BoundZ")) {
                            if (found.method_10545(key)) {
                                links.addProperty(key, "clear");
                            }
                        }
                    }
                    body.add("links", links);
                    hint = text("hint.entity_links").getString();
                } else if (problem.reason().equals("entity_cost")) {
                    body.add("cost", cost(id));
                    hint = text("hint.cost").getString();
                } else {
                    JsonArray settings = new JsonArray();
                    JsonArray contents = new JsonArray();
                    if (found != null) {
                        // Creates a fresh entity of the same type to learn its default keys, which
                        // are then excluded. With no client world or unknown type, the defaults
                        // are empty and every key except the core ones is listed.
                        class_1299<?> type = Port26.entityType(found).orElse(null);
                        class_1297 fresh = type == null
                            || class_310.method_1551().field_1687 == null
                            ? null
                            : Port26.create(type, class_310.method_1551().field_1687);
                        class_2487 defaults = fresh == null ? new class_2487()
                            : Port26.save(fresh.method_56673(), fresh::method_5647);
                        // The TreeSet sorts the keys, so the generated settings and contents
                        // arrays come out in alphabetical order.
                        for (String key : new TreeSet<>(found.method_10541())) {
                            if (defaults.method_10545(key)
                                || Set.of("id", "UUID", "Pos", "Motion", "Rotation",
                                    "Passengers").contains(key)) {
                                continue;
                            }
                            (RESOURCES.contains(key) ? contents : settings).add(key);
                        }
                    }
                    body.add("settings", settings);
                    body.add("contents", contents);
                    hint = text("hint.fields").getString();
                }
            } else {
                // Maps the world position back into schematic coordinates and searches the cells;
                // if no cell matches, the exception below triggers the fallback.
                class_2338 local = inverse(t, problem.pos());
                SchematicData.Cell cell = null;
                for (SchematicData.Cell candidate : schematic.cells()) {
                    if (candidate.position().equals(local)) {
                        cell = candidate;
                        break;
                    }
                }
                if (cell == null) {
                    throw new IllegalStateException("cell");
                }
                class_2680 state = cell.state();
                // A data rule is built only for the two data reasons when state.method_31709()
                // holds; every other case becomes a block cost rule.
                if (Set.of("data_adapter", "saved_data").contains(problem.reason())
                    && state.method_31709()) {
                    id = class_7923.field_41181.method_10221(SavedBlockData
                        .fresh(state, class_2338.field_10980).method_11017()).toString();
                    body.addProperty("block_entity", id);
                    JsonArray settings = new JsonArray();
                    JsonArray contents = new JsonArray();
                    for (String key : new TreeSet<>(cell.data().method_10541())) {
                        // Skips id and the x, y and z keys, and skips "components" when its
                        // method_33133 is true.
                        if (Set.of("id", "x", "y", "z").contains(key)
                            || key.equals("components")
                            && cell.data().method_68568(key).method_33133()) {
                            continue;
                        }
                        (RESOURCES.contains(key) ? contents : settings).add(key);
                    }
                    body.add("settings", settings);
                    body.add("contents", contents);
                    hint = text("hint.fields").getString();
                } else {
                    id = class_7923.field_41175.method_10221(state.method_26204()).toString();
                    body.addProperty("block", id);
                    class_1792 item = state.method_26204().method_8389();
                    // If the block's item equals class_1802.field_8162, the block id is used as
                    // the cost item instead.
                    body.add("cost", cost(item == class_1802.field_8162 ? id
                        : class_7923.field_41178.method_10221(item).toString()));
                    hint = text("hint.cost").getString();
                }
            }
        } catch (RuntimeException ex) {
            // Discards any partial body so the fallback is a complete, well-formed placeholder.
            body = new JsonObject();
            body.addProperty("block", "examplemod:machine");
            body.add("cost", cost("examplemod:machine"));
            hint = text("hint.not_found").getString();
        }
        return new RulesScreen(parent, suggestName(id), GSON.toJson(body), hint);
    }

    /**
     * Builds a one-entry cost array, for example [{"item":"examplemod:machine","count":1}].
     */
    private static JsonArray cost(String item) {
        JsonArray list = new JsonArray();
        JsonObject entry = new JsonObject();
        entry.addProperty("item", item);
        entry.addProperty("count", 1);
        list.add(entry);
        return list;
    }

    private static class_2338 inverse(PlacementTransform t, class_2338 world) {
        // Subtracts the anchor, applies one (x, z) to (z, -x) step per quarter turn, then applies
        // the mirrors. For example, with anchor (10,64,10), world (12,65,13) and one turn: x=2,
        // z=3 becomes x=3, z=-2, giving (3,1,-2).
        int x = world.method_10263() - t.anchor().x();
        int y = world.method_10264() - t.anchor().y();
        int z = world.method_10260() - t.anchor().z();
        for (int n = 0; n < t.quarterTurns(); n++) {
            int old = x;
            x = z;
            z = -old;
        }
        if (t.mirrorX()) x = -x;
        if (t.mirrorZ()) z = -z;
        return new class_2338(x, y, z);
    }
}
