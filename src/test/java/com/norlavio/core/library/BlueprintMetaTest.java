/*
 * Exercises BlueprintMeta sidecars. read turns JSON bytes into a Read that holds either a meta or
 * a reason string, and unknown keys survive a round trip through extra. draft builds a meta from
 * form fields. The remaining helpers cover sidecar names, tag listing, tag cycling and search.
 */
package com.norlavio.core.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class BlueprintMetaTest {
    private static BlueprintMeta.Read read(String json) {
        return BlueprintMeta.read(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void sidecarRoundTripKeepsUnknownKeys() {
        var read = read("{\"name\":\"Keep\",\"tags\":[\"castle\"],\"future\":{\"a\":1}}");
        assertTrue(read.readable());
        var meta = read.meta();
        assertEquals("", meta.description());
        // displayName falls back to the schematic file name when no name is set, as EMPTY shows.
        assertEquals("Keep", meta.displayName("keep.schem"));
        assertEquals("keep.schem", BlueprintMeta.EMPTY.displayName("keep.schem"));
        var again = BlueprintMeta.read(meta.toBytes()).meta();
        assertEquals(meta, again);
        assertTrue(again.extra().containsKey("future"));
    }

    @Test
    void overSizeAndMalformedSidecarsAreNotUsed() {
        // A 16384-byte object padded with spaces still reads, and one more byte gives too_large.
        byte[] fits = new byte[16_384];
        Arrays.fill(fits, (byte) ' ');
        fits[0] = '{';
        fits[fits.length - 1] = '}';
        assertTrue(BlueprintMeta.read(fits).readable());
        byte[] over = Arrays.copyOf(fits, 16_385);
        over[16_384] = ' ';
        assertEquals(new BlueprintMeta.Read(null, "too_large"), BlueprintMeta.read(over));
        // The cases are: not JSON, not an object, a name that is not a string, a tag that is not a
        // string, tags that are not an array, and truncated input. Each one gives malformed.
        for (String bad : new String[] {"not json", "[1]", "{\"name\":3}", "{\"tags\":[\"a\",{}]}", "{\"tags\":\"a\"}", "{"}) {
            assertEquals(new BlueprintMeta.Read(null, "malformed"), read(bad), bad);
        }
    }

    @Test
    void draftCleansTagsAndChecksFields() {
        var base = read("{\"x\":true}").meta();
        // Tags are trimmed, lowercased, stripped of empty entries and de-duplicated, leaving
        // castle and stone in that order. Keys in the base meta's extra carry over.
        var draft = BlueprintMeta.draft(base, " Keep ", "A tower", "minecraft:stone", " Castle, , castle,Stone ");
        assertNull(draft.problem());
        assertEquals(List.of("castle", "stone"), draft.meta().tags());
        assertEquals("Keep", draft.meta().name());
        assertTrue(draft.meta().extra().containsKey("x"));
        // An icon that is not a lowercase namespaced id gives the problem icon_shape, and
        // iconShape rejects an upper-case path.
        assertEquals("icon_shape", BlueprintMeta.draft(base, "", "", "Not An Id", "").problem());
        assertFalse(BlueprintMeta.iconShape("minecraft:Stone"));
    }

    @Test
    void sidecarNamesTagsAndSearch() {
        String sidecar = BlueprintMeta.sidecarName("keep.schem");
        assertTrue(BlueprintMeta.isSidecar(sidecar));
        assertFalse(BlueprintMeta.isSidecar("keep.schem"));
        // tagsPresent skips null metas and returns the distinct tags sorted.
        var tags = BlueprintMeta.tagsPresent(Arrays.asList(null, read("{\"tags\":[\"b\",\"a\"]}").meta(), read("{\"tags\":[\"a\"]}").meta()));
        assertEquals(List.of("a", "b"), tags);
        // nextTag starts at the first tag for null, steps forward one tag at a time, and returns
        // null after the last tag.
        assertEquals("a", BlueprintMeta.nextTag(tags, null));
        assertEquals("b", BlueprintMeta.nextTag(tags, "a"));
        assertNull(BlueprintMeta.nextTag(tags, "b"));
        var meta = read("{\"description\":\"Tall Tower\"}").meta();
        assertTrue(BlueprintMeta.matches("tower", "keep.schem", meta));
        // A blank query matches even a null meta. Matching also searches the description and
        // ignores case, so "tower" finds "Tall Tower".
        assertTrue(BlueprintMeta.matches(" ", "keep.schem", null));
        assertFalse(BlueprintMeta.matches("wall", "keep.schem", meta));
    }
}
