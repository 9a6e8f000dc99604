/*
 * Seeds the world's datapack with one valid rule and one without a cost, scripts edits in the
 * rules screen, then checks each step's printed section and the world's rules.json. Sections are
 * cut with between, which starts at the first occurrence of a command, so each check reads the
 * output of a single step.
 */
package com.norlavio.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlavio.Play;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Datapack rules listed; a world rule typed, refused while invalid, saved, its targets shown, a datapack rule copied, a rule deleted; read-only without operator rights. */
class RulesTest {
    @Test
    void rulesAreEditedInTheRulesScreen(@TempDir Path game) throws Exception {
        Path world = game.resolve("world");
        Path pack = Files.createDirectories(world.resolve("datapacks/demo/data/demo/norlavio/rules"));
        Files.writeString(pack.resolve("stone.json"), "{\"block\":\"minecraft:stone\",\"cost\":[{\"item\":\"minecraft:cobblestone\",\"count\":2}]}");
        // Lacks a cost, so it is listed but marked invalid.
        Files.writeString(pack.resolve("broken.json"), "{\"block\":\"minecraft:dirt\"}");

        String out = Play.run(world,
                "key menu", "click Schematic Rules", "screen",
                "click Rule name", "type glass.cost", "click Rule", "type {\"block\":[\"minecraft:glass\",\"minecraft:stoone\"]}", "click Save", "screen",
                "click Rule", "backspace", "type ,\"cost\":[{\"item\":\"minecraft:sand\",\"count\":1}]}", "click Save", "screen",
                "click Rule Targets", "screen", "escape",
                "click demo:broken", "screen",
                // The datapack rule's editor is read-only: the backspace changes nothing in the copy saved.
                "click Block cost minecraft:stone", "click Rule", "backspace", "click Copy to world", "click Save", "screen",
                "click Block cost minecraft:glass", "click Delete", "click Yes", "screen",
                // Without operator rights the rules are read-only.
                "deop", "escape", "click Schematic Rules", "screen").out();

        String listed = between(out, "> click Schematic Rules", "> click Rule name");
        assertTrue(listed.contains("[Datapack] Block cost minecraft:stone") && listed.contains("[Datapack] demo:broken"));
        assertTrue(between(out, "> type {", "> type ,").contains("The rule is not valid: a block rule needs a cost"));
        // The backspace drops the closing brace typed earlier, so the appended text yields a block
        // list with a sand cost, and this save succeeds.
        String saved = between(out, "> type ,", "> click Rule Targets");
        assertTrue(saved.contains("Rule saved.") && saved.contains("[World] Block cost minecraft:glass"));
        String targets = between(out, "> click Rule Targets", "> escape");
        // Both ids of the saved glass rule appear, and only the first is Active.
        assertTrue(targets.contains("minecraft:glass: Active") && targets.contains("minecraft:stoone: Unused"), targets);
        assertTrue(between(out, "> click demo:broken", "> click Block cost").contains("Invalid: a block rule needs a cost"));
        assertTrue(between(out, "> click Copy to world", "> click Block cost").contains("Rule saved."));
        assertTrue(between(out, "> click Yes", "> deop").contains("Rule deleted."));
        String readOnly = between(out, "> deop", "Server stopping");
        // (?s) lets .* span lines; the Save button's line must end in inactive right before a line
        // break.
        assertTrue(readOnly.contains("Only operators can edit rules.") && readOnly.matches("(?s).*IconButton \"Save\"[^\n]* inactive\\R.*"));

        // The copied stone rule is kept with its count of 2, so the backspace in the read-only
        // editor changed nothing; the glass rule was deleted, so it is gone.
        String rules = Files.readString(world.resolve("data/norlavio/rules.json"));
        assertTrue(rules.contains("\"minecraft.stone\"") && rules.contains("\"count\": 2"));
        assertFalse(rules.contains("glass"));
    }

    /** What was printed from the first {@code from} to the {@code to} that follows it. */
    private static String between(String out, String from, String to) {
        // The first match is taken so that later screens opened by the same commands are not
        // picked. The to marker is looked for only after from, so for "> click Copy to world" the
        // section ends at the next Block cost click, the one before Delete.
        int start = out.indexOf(from);
        return out.substring(start, out.indexOf(to, start + from.length()));
    }
}
