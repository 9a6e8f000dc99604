package com.norlavio.core.locks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.norlavio.neoforge.server.BlueprintLockService;

import org.junit.jupiter.api.Test;

class LocksTest {
    @Test
    void idsAndPatternsAreNormalised() {
        assertEquals("castles/keep.schem", BlueprintIds.of("Castles\\Keep.schem"));
        assertEquals("castles/*", BlueprintIds.pattern("  Castles/*  "));
        for (String bad : new String[] {"", "/a", "a//b", "a/../b", "a/", "x\u0001", "a".repeat(129)}) {
            assertNull(BlueprintIds.pattern(bad), bad);
        }
        String p = BlueprintIds.pattern("Town/House *.schem");
        assertEquals(p, BlueprintIds.pattern(p));
    }

    @Test
    void locksHideUnlessAnUnlockMatches() {
        var locks = new BlueprintLocks(List.of("castles/*", "secret.nbt"), List.of("castles/keep.*"));
        assertFalse(locks.visible("castles/tower/top.schem"));
        assertFalse(locks.visible("secret.nbt"));
        assertTrue(locks.visible("castles/keep.schem"));
        assertTrue(locks.visible("houses/castles.schem"));
        assertTrue(BlueprintLocks.NONE.visible("anything"));
    }

    @Test
    void overlapFindsACommonMatch() {
        assertTrue(BlueprintIds.overlapsAny(List.of("x.nbt", "castles/*"), "*/keep.schem"));
        assertTrue(BlueprintIds.overlapsAny(List.of("a*c"), "*b*"));
        assertFalse(BlueprintIds.overlapsAny(List.of("castles/*"), "houses/*"));
    }

    @Test
    void grantsCountChangesAndLimits() {
        var grants = new UnlockGrants();
        String player = UnlockGrants.player(UUID.randomUUID()), team = UnlockGrants.team("red");
        assertEquals(UnlockGrants.Change.ADDED, grants.add(player, "b/*"));
        assertEquals(UnlockGrants.Change.ALREADY, grants.add(player, "b/*"));
        grants.add(team, "a.nbt");
        grants.add(team, "b/*");
        assertEquals(List.of("a.nbt", "b/*"), grants.union(List.of(player, team, "team:blue")));
        assertEquals(UnlockGrants.Change.MISSING, grants.remove(player, "a.nbt"));
        assertEquals(UnlockGrants.Change.REMOVED, grants.remove(player, "b/*"));
        assertEquals(Set.of(team), Set.copyOf(grants.holders()));
        assertTrue(grants.forget(team));
        assertFalse(grants.forget(team));
        for (int i = 0; i < 1024; i++) assertEquals(UnlockGrants.Change.ADDED, grants.add(player, "p" + i));
        assertEquals(UnlockGrants.Change.FULL, grants.add(team, "one-more"));
        assertEquals(UnlockGrants.Change.ADDED, grants.add(team, "p7"));
    }

    @Test
    void holdersAndChangeNames() {
        assertTrue(UnlockGrants.validHolder(UnlockGrants.ftb(new UUID(1, 2))));
        assertTrue(UnlockGrants.validHolder(UnlockGrants.team("Red_Team")));
        assertFalse(UnlockGrants.validHolder("team:bad name"));
        assertFalse(UnlockGrants.validHolder("player:1-2-3-4-5"));
        assertFalse(UnlockGrants.validHolder("someone"));
        // BlueprintLockService maps a change by name onto its Result.
        Arrays.stream(UnlockGrants.Change.values()).forEach(c -> BlueprintLockService.Result.valueOf(c.name()));
    }
}
