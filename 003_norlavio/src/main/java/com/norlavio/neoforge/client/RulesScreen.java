/*
 * Lists the schematic rules the server sends and lets the player view, draft, copy, save and
 * delete them as JSON. On first setup the screen sends an OPEN request. Each server reply arrives
 * through receive, which stores the shared static view and passes it to the RulesScreen being
 * shown. method_25426 lays out the paged row list, the name box, the JSON editor and the action
 * buttons from the screen's fields. Save and delete go through mutate, which tags the request with
 * a fresh UUID and snapshots the edit, so onView can tell whether a reply is this screen's own and
 * whether the editor still holds what was sent. forProblem builds a screen pre-filled with a rule
 * draft for a material problem found in the preview.
 */
package com.norlavio.neoforge.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.norlavio.core.PlacementTransform;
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

final class RulesScreen extends class_437 {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Problem reasons this screen can draft a rule for. handles checks membership in this set, and
     * forProblem branches on the same names.
     */
    private static final Set<String> RULE_REASONS = Set.of("data_adapter", "saved_data", "unknown_cost", "entity_cost",
            "appearance_cost", "entities", "entity_adapter", "entity_links");
    /**
     * Latest rule list from the server, shared by all instances because receive is static. A null
     * value means no reply has arrived since the screen was first set up, and render then shows
     * the loading text.
     */
    private static RulesNetwork.View view;
    /**
     * Tag keys that forProblem files under "contents" rather than "settings". Matching is
     * case-sensitive, hence both "Energy" and "energy".
     */
    private static final Set<String> RESOURCES = Set.of("Items", "Inventory", "LootTable", "LootTableSeed", "Fuel",
            "Energy", "energy");

    private final class_437 parent;
    /**
     * Set on the first method_25426 run and cleared by method_25432. This makes the OPEN request
     * and the view reset happen once per opening, even when method_25426 runs again.
     */
    private boolean opened;
    /**
     * UUID of the SAVE or DELETE request awaiting a reply, or null. While it is set, the save and
     * delete buttons are disabled and save returns early. It is cleared by a matching reply or by
     * the 30-second timeout in method_25393.
     */
    private UUID pending;
    /**
     * sentName, sentJson and sentRevision are copies of name, json and revision taken by mutate
     * when a request goes out. onView compares them with the current values to decide whether the
     * reply may overwrite the editor.
     */
    private String sentName;
    private String sentJson;
    /**
     * Bumped on every local change to the name, the JSON or the selection. An edit that ends with
     * the same text as was sent therefore still counts as a change.
     */
    private long revision;
    private long sentRevision;
    /**
     * System.nanoTime() when the pending request was sent; used only for the timeout.
     */
    private long sentAt;
    /**
     * Zero-based page of the row list. method_25426 clamps it whenever the row count or the screen
     * height changes the number of pages.
     */
    private int page;
    private int rowsPerPage;
    /**
     * Selected row, matched by source and name against the current view in selected(). Both fields
     * are null when nothing is selected or when a fresh draft is being edited.
     */
    private SchematicRules.Source selectedSource;
    private String selectedName;
    private String name = "";
    private String json = "";
    private String message = "";
    private int messageColor = 0xCFD6C6;

    RulesScreen(class_437 parent) {
        super(text("title"));
        this.parent = parent;
    }

    /**
     * Used by forProblem to open with a draft and a hint already filled in. Nothing is selected,
     * so the draft counts as a world row under the given name.
     */
    private RulesScreen(class_437 parent, String name, String json, String hint) {
        this(parent);
        this.name = name;
        this.json = json;
        this.message = hint;
    }

    /**
     * Builds a translatable text under the norlavio.rules. prefix; for example, text("save") uses
     * the key norlavio.rules.save.
     */
    static class_2561 text(String key, Object... args) {
        return class_2561.method_43469("norlavio.rules." + key, args);
    }

    static boolean handles(String reason) {
        return RULE_REASONS.contains(reason);
    }

    /**
     * The view is stored whether or not a RulesScreen is showing. Only a screen currently shown
     * gets onView, which handles the reply's result.
     */
    static void receive(RulesNetwork.ViewEvent event) {
        view = event.view;
        if (class_310.method_1551().field_1755 instanceof RulesScreen screen) {
            screen.onView(event.view);
        }
    }

    private void onView(RulesNetwork.View update) {
        // A reply is this screen's own only if it carries the request UUID held in pending. Other
        // replies still update the shared view and can still show a result message.
        boolean mine = pending != null && pending.equals(update.request());
        if (mine) {
            pending = null;
        }
        // The editor is taken over only when the reply is this screen's own and neither the name,
        // the JSON nor the selection changed since sending; otherwise the player's newer edits
        // stay. For example, typing one character after pressing save bumps revision past
        // sentRevision, so a "saved" reply will not reselect the row.
        boolean unchanged = mine && revision == sentRevision && name.equals(sentName) && json.equals(sentJson);
        switch (update.result()) {
            case "saved" -> {
                if (unchanged) {
                    // Selects the saved world row by the name that was sent. If the new view
                    // contains that row, this also reloads name and json from it.
                    select(SchematicRules.Source.WORLD, sentName);
                }
                say(text("result.saved"), 0x9BE38F);
                if (PreviewClient.hasPreview()) {
                    MaterialClient.refreshIfChecked();
                }
            }
            case "deleted" -> {
                // Clears the selection and the editor so the deleted rule's text does not linger.
                // The revision bump marks this as a change like any other.
                if (unchanged) {
                    revision++;
                    selectedSource = null;
                    selectedName = null;
                    name = "";
                    json = "";
                }
                say(text("result.deleted"), 0x9BE38F);
                if (PreviewClient.hasPreview()) {
                    MaterialClient.refreshIfChecked();
                }
            }
            // An empty result shows no message; receive has already stored the view.
            case "" -> {
            }
            // Any other result is shown as an error under the key result.<result>. When the reply
            // has a detail, it is appended after a space.
            default -> say(update.detail().isEmpty() ? text("result." + update.result())
                            : text("result." + update.result()).method_27661().method_27693(" " + update.detail()),
                    0xFF8A80);
        }
        method_41843();
    }
    private void say(class_2561 text, int color) {
        message = text.getString();
        messageColor = color;
    }

    /**
     * Returns null when there is no view, no selection, or the selected row is missing from a
     * newer view.
     */
    private SchematicRules.Entry selected() {
        if (view == null || selectedSource == null) {
            return null;
        }
        for (SchematicRules.Entry row : view.rows()) {
            if (row.source() == selectedSource && row.name().equals(selectedName)) {
                return row;
            }
        }
        return null;
    }

    /**
     * revision is bumped first, so any in-flight reply no longer counts as unchanged. If the row
     * is not in the view, name and json keep their current values.
     */
    private void select(SchematicRules.Source source, String rowName) {
        revision++;
        selectedSource = source;
        selectedName = rowName;
        SchematicRules.Entry row = selected();
        if (row != null) {
            // Only world rows put their name into the editable name field. For other sources it is
            // emptied, and the name box shows the row's own name read-only instead.
            name = row.source() == SchematicRules.Source.WORLD ? row.name() : "";
            json = row.json();
        }
    }

    private boolean canEdit() {
        return view != null && view.canEdit();
    }

    @Override
    protected void method_25426() {
        // OPEN is sent and the shared view reset only once per opening, so a view left from an
        // earlier session is never shown as current.
        if (!opened) {
            opened = true;
            view = null;
            ClientPackets.sendToServer(new RulesNetwork.Request(RulesNetwork.Action.OPEN, "", ""));
        }

        // The left column is two fifths of the width, at most 230 px, and the right column takes
        // the rest minus margins. For example, width 400 gives listWidth 160, right 180 and
        // rightWidth 210.
        int listWidth = Math.min(230, field_22789 * 2 / 5);
        int left = 10;
        int right = left + listWidth + 10;
        int rightWidth = field_22789 - right - 10;
        // Rows are 22 px apart in the space left after the header and footers, with at least one
        // row per page. Height 240 gives (240 - 152) / 22 = 4 rows.
        rowsPerPage = Math.max(1, (field_22790 - 152) / 22);
        List<SchematicRules.Entry> rows = view == null ? List.of() : view.rows();
        // Clamps the page to the last one that has rows; for example, 9 rows at 4 per page allow
        // pages 0 to 2. With no rows, (0 - 1) / 4 truncates to 0, so page becomes 0.
        page = Math.min(page, Math.max(0, (rows.size() - 1) / rowsPerPage));

        int n = 0;
        // Each button on the current page selects its row. Its tooltip shows the row's status and,
        // when present, the row's message.
        for (SchematicRules.Entry row : rows.stream().skip((long) page * rowsPerPage).limit(rowsPerPage).toList()) {
            class_4185 button = class_4185.method_46430(label(row, listWidth - 8), b -> {
                        select(row.source(), row.name());
                        method_41843();
                    })
                    .method_46434(left, 40 + n++ * 22, listWidth, 20)
                    .method_46431();
            button.method_47400(class_7919.method_47407(class_2561.method_43470(row.message().isEmpty()
                    ? statusText(row).getString() : statusText(row).getString() + ": " + row.message())));
            method_37063(button);
        }
        // Previous stops at page 0. Both paging buttons call method_41843 even when the page did
        // not move.
        IconButton previous = IconButton.builder(IconButton.Icon.BACK, class_2561.method_43470("<"), b -> {
            page = Math.max(0, page - 1);
            method_41843();
        }).bounds(left, field_22790 - 80, 24, 20).build();
        method_37063(previous);
        IconButton next = IconButton.builder(IconButton.Icon.NEXT, class_2561.method_43470(">"), b -> {
            // The next page must start at an existing row; for example, moving from page 1 at 4
            // rows per page needs more than 8 rows.
            if ((page + 1) * rowsPerPage < rows.size()) {
                page++;
            }
            method_41843();
        }).bounds(left + 28, field_22790 - 80, 24, 20).build();
        method_37063(next);

        // Three draft buttons share the list width with 4 px gaps, and the third takes what the
        // integer division left over. For example, listWidth 160 gives widths 50, 50 and 52.
        int templateWidth = (listWidth - 8) / 3;
        template(left, templateWidth, "block_data", """
                {"block_entity":"examplemod:machine","settings":["CustomName"],"contents":["Items"]}""");
        template(left + 4 + templateWidth, templateWidth, "block_cost", """
                {"block":"examplemod:machine","cost":[{"item":"examplemod:machine","count":1}]}""");
        template(left + 8 + templateWidth * 2, listWidth - 8 - templateWidth * 2, "entity", """
                {"entity":"examplemod:cart","settings":[],"contents":["Items"],"links":{"Owner":"remap_or_clear"},"cost":[{"item":"examplemod:cart","count":1}]}""");

        SchematicRules.Entry row = selected();
        // With no selection, the editor holds a draft that will be saved as a world rule, so it
        // counts as a world row here.
        boolean worldRow = row == null || row.source() == SchematicRules.Source.WORLD;
        class_342 nameBox = new class_342(field_22793, right, 40, rightWidth, 20, text("name"));
        nameBox.method_1880(64);
        nameBox.method_47404(text("name_hint"));
        // A datapack row shows its own name, read-only; otherwise the box shows the draft name.
        nameBox.method_1852(row == null || worldRow ? name : row.name());
        nameBox.method_1888(canEdit() && worldRow);
        // Typing updates name and bumps revision only on a world row or a draft. Identical values
        // are ignored.
        nameBox.method_1863(value -> {
            if (worldRow && !name.equals(value)) {
                name = value;
                revision++;
            }
        });
        method_37063(nameBox);
        // Editing requires both edit permission from the view and a world row or draft. The editor
        // subclass below and the save button both read this value.
        boolean editable = canEdit() && worldRow;
        class_7529 editor = new class_7529(field_22793, right, 66, rightWidth,
                Math.max(40, field_22790 - 66 - 112), text("json_hint"), text("json")) {
            @Override
            public boolean method_25400(char codePoint, int modifiers) {
                return editable && super.method_25400(codePoint, modifiers);
            }

            @Override
            public boolean method_25404(int key, int scanCode, int modifiers) {
                // On a read-only editor, Backspace, Delete, Enter, keypad Enter and Tab are
                // refused, as are keys matched by method_25437 or method_25436. All other keys
                // still reach the superclass handler.
                if (!editable && (key == org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE
                        || key == org.lwjgl.glfw.GLFW.GLFW_KEY_DELETE
                        || key == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER
                        || key == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER
                        || key == org.lwjgl.glfw.GLFW.GLFW_KEY_TAB
                        || class_437.method_25437(key) || class_437.method_25436(key))) {
                    return false;
                }
                return super.method_25404(key, scanCode, modifiers);
            }
        };
        editor.method_44402(16_384);
        editor.method_44400(json);
        // Follows the same rule as the name box: only a real change replaces json and bumps
        // revision.
        editor.method_44401(value -> {
            if (!json.equals(value)) {
                json = value;
                revision++;
            }
        });
        method_37063(editor);

        int y = field_22790 - 80;
        int actionWidth = (rightWidth - 4) / 2;
        IconButton save = method_37063(IconButton.builder(IconButton.Icon.SAVE,
                text("save"), b -> save()).bounds(right, y, actionWidth, 20).build());
        // Save is disabled while a request is pending, and delete is disabled the same way below.
        save.field_22763 = editable && pending == null;
        // Delete exists only for world rows and asks for confirmation before sending anything.
        if (row != null && row.source() == SchematicRules.Source.WORLD) {
            IconButton delete = method_37063(IconButton.builder(IconButton.Icon.CLEAR, text("delete"),
                            b -> confirmDelete(row.name()))
                    .bounds(right + actionWidth + 4, y, rightWidth - actionWidth - 4, 20).build());
            delete.field_22763 = canEdit() && pending == null;
        }
        // Copy to world turns a datapack row into an unselected draft. json keeps the row's text
        // loaded by select, and the name is suggested from the row's first id, or from its name
        // when it has no ids.
        if (row != null && row.source() == SchematicRules.Source.DATAPACK) {
            IconButton copy = method_37063(IconButton.builder(IconButton.Icon.COPY, text("copy_to_world"),
                    b -> {
                        revision++;
                        selectedSource = null;
                        selectedName = null;
                        name = suggestName(row.ids().isEmpty() ? row.name() : row.ids().get(0));
                        say(text("copied"), 0xCFD6C6);
                        method_41843();
                    }).bounds(right + actionWidth + 4, y, rightWidth - actionWidth - 4, 20).build());
            // Copy needs edit rights and a row that has JSON, since the copied draft is exactly
            // that JSON.
            copy.field_22763 = canEdit() && !row.json().isEmpty();
        }
        if (row != null) {
            method_37063(class_4185.method_46430(text("targets"),
                            b -> field_22787.method_1507(new RuleTargetsScreen(this, row)))
                    .method_46434(right, field_22790 - 26, rightWidth, 20).method_46431());
        }

        // The footer splits the list width between Done and the help button with a 5 px gap.
        int footerWidth = (listWidth - 5) / 2;
        method_37063(IconButton.builder(IconButton.Icon.DONE, class_2561.method_43471("gui.done"), b -> method_25419())
                .bounds(left, field_22790 - 26, footerWidth, 20).build());
        method_37063(WikiHelp.button(this, true, left + footerWidth + 5, field_22790 - 26, footerWidth));
    }

    /**
     * Adds a draft button that drops the selection and fills the editor with the pretty-printed
     * body. kind picks the icon, label and hint; for example, "block_cost" gives the materials
     * icon and the key norlavio.rules.new.block_cost.
     */
    private void template(int x, int w, String kind, String body) {
        IconButton button = method_37063(IconButton.builder(
                kind.equals("entity") ? IconButton.Icon.ENTITY : kind.equals("block_cost")
                        ? IconButton.Icon.MATERIALS : IconButton.Icon.RULES,
                text("new." + kind), b -> {
                    revision++;
                    selectedSource = null;
                    selectedName = null;
                    name = "";
                    json = pretty(body);
                    say(text("hint." + kind), 0xCFD6C6);
                    method_41843();
                }).textOnly().bounds(x, field_22790 - 104, w, 20).build());
        button.tooltipContext(text("hint." + kind));
    }

    private void save() {
        // Checks run in order: name, then JSON syntax, then pending. A validation error is
        // therefore shown even while a request is in flight. Only syntax is checked locally.
        if (!SchematicRules.validName(name)) {
            say(text("result.invalid_name"), 0xFF8A80);
            return;
        }
        try {
            JsonParser.parseString(json);
        } catch (JsonParseException ex) {
            // Objects.toString keeps a parse exception without a message from appending "null".
            say(text("result.invalid_json").method_27661().method_27693(" " + Objects.toString(ex.getMessage(), "")),
                    0xFF8A80);
            return;
        }
        if (pending != null) {
            return;
        }
        say(text("saving"), 0xCFD6C6);
        mutate(RulesNetwork.Action.SAVE, name, json);
        method_41843();
    }

    private void mutate(RulesNetwork.Action action, String target, String body) {
        // Every request gets a fresh UUID so that onView can match its reply. The sent name, JSON
        // and revision record what the editor held at that moment.
        pending = UUID.randomUUID();
        sentAt = System.nanoTime();
        sentName = name;
        sentJson = json;
        sentRevision = revision;
        ClientPackets.sendToServer(new RulesNetwork.Request(action, target, body, pending));
    }

    private void confirmDelete(String rowName) {
        // Either answer returns to this screen; only yes sends DELETE for the row name.
        field_22787.method_1507(new class_410(yes -> {
            if (yes) {
                mutate(RulesNetwork.Action.DELETE, rowName, "");
            }
            field_22787.method_1507(this);
        }, text("delete_title"), text("delete_confirm", rowName)));
    }

    private class_2561 label(SchematicRules.Entry row, int width) {
        // Rows with a kind show the kind label, their first id and "+N" for any further ids; for
        // example, ids a:x, a:y and a:z give "a:x +2". Rows without a kind show their name. The
        // result is prefixed by the source label, trimmed to the width and colored by status.
        String what = row.kind().isEmpty() ? row.name()
                : text("kind." + row.kind()).getString() + " "
                + (row.ids().isEmpty() ? "" : row.ids().get(0)
                + (row.ids().size() > 1 ? " +" + (row.ids().size() - 1) : ""));
        String prefix = text("source." + row.source().name().toLowerCase(Locale.ROOT)).getString() + " ";
        return class_2561.method_43470(field_22793.method_27523(prefix + what, width))
                .method_27692(color(row.status()));
    }

    private class_2561 statusText(SchematicRules.Entry row) {
        return text("status." + row.status().name().toLowerCase(Locale.ROOT));
    }

    /**
     * Any status other than ACTIVE, OVERRIDDEN or UNUSED takes the default color.
     */
    private static class_124 color(SchematicRules.Status status) {
        return switch (status) {
            case ACTIVE -> class_124.field_1060;
            case OVERRIDDEN -> class_124.field_1080;
            case UNUSED -> class_124.field_1054;
            default -> class_124.field_1061;
        };
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        method_25420(graphics);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 14, 0xFFFFFF);
        // Recomputes the column geometry from the current width rather than keeping the values
        // from method_25426.
        int listWidth = Math.min(230, field_22789 * 2 / 5);
        int right = listWidth + 30;
        int rightWidth = field_22789 - right - 10;
        if (view == null) {
            graphics.method_27535(field_22793, text("loading"), 10, 40, 0xCFD6C6);
        } else if (view.rows().isEmpty()) {
            graphics.method_51440(field_22793, text("empty"), 10, 40, listWidth, 0xCFD6C6);
        }

        // The selected row's status, plus its message when present, goes on one trimmed line above
        // the result message.
        SchematicRules.Entry row = selected();
        int infoY = field_22790 - 56;
        if (row != null) {
            class_5250 status = statusText(row).method_27661().method_27692(color(row.status()));
            graphics.method_25303(field_22793, field_22793.method_27523((row.message().isEmpty() ? status
                            : status.method_27661().method_27693(": " + row.message())).getString(), rightWidth),
                    right, infoY, row.status() == SchematicRules.Status.ACTIVE ? 0x9BE38F : 0xCFD6C6);
        }
        if (!message.isEmpty()) {
            // The message starts 12 px lower when the status line is shown and wraps to the right
            // column width. Drawing stops before a 9 px line would end within 2 px of the bottom;
            // at height 240 that means stopping once lineY passes 229.
            int lineY = row == null ? infoY : infoY + 12;
            for (class_5481 line : field_22793.method_1728(class_2561.method_43470(message), rightWidth)) {
                if (lineY + 9 > field_22790 - 2) {
                    break;
                }
                graphics.method_35720(field_22793, line, right, lineY, messageColor);
                lineY += 9;
            }
        }
        // The read-only notice takes precedence; the truncated notice shows only when editing is
        // allowed.
        if (view != null && !view.canEdit()) {
            graphics.method_51440(field_22793, text("read_only"), 10, infoY, listWidth, 0xFFBE89);
        } else if (view != null && view.truncated()) {
            graphics.method_27535(field_22793, text("truncated"), 10, infoY, 0xFFBE89);
        }
    }

    @Override
    public void method_25393() {
        // Gives up waiting for a reply after 30 seconds, which re-enables the buttons; a reply
        // arriving later no longer matches pending. Comparing a difference of nanoTime values
        // stays correct across numeric overflow.
        if (pending != null && System.nanoTime() - sentAt > java.util.concurrent.TimeUnit.SECONDS.toNanos(30)) {
            pending = null;
            say(class_2561.method_43471("norlavio.rules.timeout"), 0xFFBE89);
            method_41843();
        }
    }

    @Override
    public void method_25432() {
        // Clearing opened lets the next method_25426 run send OPEN again. CLOSE is sent each time
        // this runs.
        opened = false;
        ClientPackets.sendToServer(new RulesNetwork.Request(RulesNetwork.Action.CLOSE, "", ""));
    }

    @Override
    public void method_25419() {
        // Returns to the screen this one was opened from.
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Reformats a template body through Gson; the body must be valid JSON, or JsonParser throws.
     */
    private static String pretty(String body) {
        return GSON.toJson(JsonParser.parseString(body));
    }

    static String suggestName(String id) {
        // Lower-cases the id, turns ':' and '/' into dots and any other character outside
        // [a-z0-9_.-] into '_', then cuts the result to 64 characters, matching the name box
        // limit. For example, "ExampleMod:Cart/Big" becomes "examplemod.cart.big".
        String n = id.toLowerCase(Locale.ROOT).replace(':', '.').replace('/', '.').replaceAll("[^a-z0-9_.-]", "_");
        return n.length() > 64 ? n.substring(0, 64) : n;
    }

    /** Opens a pre-filled editor for a material problem at an entity or a block of the preview. */
    static class_437 forProblem(class_437 parent, MaterialSnapshot.Problem problem) {
        // id starts as "rule" and is overwritten once a target is known. The final name comes from
        // whatever id holds, even after a failure.
        JsonObject body = new JsonObject();
        String hint = "";
        String id = "rule";
        try {
            SchematicData schematic = PreviewClient.schematic;
            PlacementTransform transform = PreviewClient.currentPlacement();
            // Every reason starting with "entit" takes the entity branch, which covers entities,
            // entity_adapter, entity_links and entity_cost. All other reasons are looked up as
            // blocks.
            if (problem.reason().startsWith("entit")) {
                class_2487 found = null;
                for (class_2487 wrapper : schematic.entities()) {
                    // Each saved entity's position is run through the current placement and
                    // converted with method_49638. The first entity that matches the problem
                    // position supplies its nbt compound.
                    class_2338 point = class_2338.method_49638(SavedEntityData.point(
                            SavedEntityData.position(wrapper.method_10554("pos", 6)),
                            transform));
                    if (point.equals(problem.pos())) {
                        found = wrapper.method_10562("nbt");
                        break;
                    }
                }
                // Without a match, the draft uses the fixed id examplemod:entity.
                id = found == null ? "examplemod:entity" : found.method_10558("id");
                body.addProperty("entity", id);
                // Keys found on the entity are sorted by two fixed lists: the first list's keys
                // get remap_or_clear, the second list's keys get clear. Absent keys are left out,
                // so an unmatched entity yields an empty links object.
                if (problem.reason().equals("entity_links")) {
                    JsonObject links = new JsonObject();
                    if (found != null) {
                        for (String key : List.of("Owner", "OwnerUUID", "AngryAt", "LoveCause", "Trusted", "Leash",
                                "leash")) {
                            if (found.method_10545(key)) {
                                links.addProperty(key, "remap_or_clear");
                            }
                        }
                    }
                    if (found != null) {
                        for (String key : List.of("Brain", "Target", "BeamTarget", "WanderTarget", "HivePos",
                                "FlowerPos", "BoundX", "BoundY", "BoundZ")) {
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
                    // A fresh entity of the same type is created in the client world and written
                    // to a compound. Only keys the saved entity has but the fresh one lacks are
                    // listed, apart from the excluded identity, position and motion keys. If the
                    // type or the world is unavailable, defaults stay empty and every non-excluded
                    // key is listed.
                    JsonArray settings = new JsonArray();
                    JsonArray contents = new JsonArray();
                    if (found != null) {
                        class_1299<?> type = class_1299.method_17684(found).orElse(null);
                        class_1297 fresh = type != null && class_310.method_1551().field_1687 != null
                                ? type.method_5883(class_310.method_1551().field_1687) : null;
                        class_2487 defaults = new class_2487();
                        if (fresh != null) {
                            fresh.method_5647(defaults);
                        }
                        // A TreeSet sorts the keys, so the generated lists come out in
                        // alphabetical order.
                        for (String key : new TreeSet<>(found.method_10541())) {
                            if (!defaults.method_10545(key) && !Set.of("id", "UUID", "Pos", "Motion", "Rotation",
                                    "Passengers").contains(key)) {
                                (RESOURCES.contains(key) ? contents : settings).add(key);
                            }
                        }
                    }
                    body.add("settings", settings);
                    body.add("contents", contents);
                    hint = text("hint.fields").getString();
                }
            } else {
                // The problem position is in world coordinates, while cells store schematic-local
                // ones.
                class_2338 local = inverse(transform, problem.pos());
                SchematicData.Cell cell = null;
                for (SchematicData.Cell candidate : schematic.cells()) {
                    if (candidate.position().equals(local)) {
                        cell = candidate;
                        break;
                    }
                }
                // A missing cell falls to the catch below, which drafts the fixed block cost body
                // with the not_found hint.
                if (cell == null) {
                    throw new IllegalStateException("cell");
                }
                class_2680 state = cell.state();
                // For data reasons, on a state where method_31709 holds, a block_entity draft is
                // built. Its id comes from the type of a block entity freshly created for that
                // state.
                if (Set.of("data_adapter", "saved_data").contains(problem.reason()) && state.method_31709()) {
                    id = class_7923.field_41181.method_10221(
                            SavedBlockData.fresh(state, class_2338.field_10980).method_11017()).toString();
                    body.addProperty("block_entity", id);
                    JsonArray settings = new JsonArray();
                    JsonArray contents = new JsonArray();
                    for (String key : new TreeSet<>(cell.data().method_10541())) {
                        // Position and id keys are skipped, and a components compound is listed
                        // only when method_33133 reports false for it.
                        if (!Set.of("id", "x", "y", "z").contains(key)
                                && (!key.equals("components") || !cell.data().method_10562(key).method_33133())) {
                            (RESOURCES.contains(key) ? contents : settings).add(key);
                        }
                    }
                    body.add("settings", settings);
                    body.add("contents", contents);
                    hint = text("hint.fields").getString();
                } else {
                    id = class_7923.field_41175
                            .method_10221(state.method_26204()).toString();
                    body.addProperty("block", id);
                    class_1792 item = state.method_26204().method_8389();
                    // The cost defaults to one of the block's item. If that item is
                    // class_1802.field_8162, the block id is used in its place.
                    body.add("cost", cost(item == class_1802.field_8162 ? id
                            : class_7923.field_41178.method_10221(item).toString()));
                    hint = text("hint.cost").getString();
                }
            }
        } catch (RuntimeException ex) {
            // Any runtime failure during the lookup discards the partial body and falls back to a
            // fixed block cost draft.
            body = new JsonObject();
            body.addProperty("block", "examplemod:machine");
            body.add("cost", cost("examplemod:machine"));
            hint = text("hint.not_found").getString();
        }
        // The name is derived from id; for example, the entity id examplemod:cart suggests
        // examplemod.cart. A failure before any id was set leaves "rule".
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

    /** Maps a world position back to schematic-local coordinates by undoing rotation and mirroring. */
    private static class_2338 inverse(PlacementTransform transform, class_2338 world) {
        // Subtracts the anchor, applies quarterTurns steps of (x, z) -> (z, -x), then the mirrors.
        // For example, anchor (10, 64, 10), world (12, 64, 13) and one quarter turn give offset
        // (2, 0, 3) and then local (3, 0, -2).
        int x = world.method_10263() - transform.anchor().x();
        int y = world.method_10264() - transform.anchor().y();
        int z = world.method_10260() - transform.anchor().z();
        for (int n = 0; n < transform.quarterTurns(); n++) {
            int old = x;
            x = z;
            z = -old;
        }
        if (transform.mirrorX()) {
            x = -x;
        }
        if (transform.mirrorZ()) {
            z = -z;
        }
        return new class_2338(x, y, z);
    }
}
