/*
 * Keeps, for each holder string, a sorted set of unlock patterns, plus a count of how many holders
 * grant each pattern, so the limit on distinct patterns can be checked without scanning every
 * holder. add and remove keep the two maps in step: a pattern has a count only while some holder's
 * set contains it, and a holder stays in the map only while its set is not empty. Reads return
 * read-only views or copies. The static helpers build the three holder forms, and validHolder
 * checks them; add and remove take holder and pattern as they are given.
 */
package com.norlavio.core.locks;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Unlock patterns granted at runtime, per holder: {@code player:<uuid>}, {@code team:<scoreboard team>} or
 * {@code ftb:<team uuid>}. At most 1024 different patterns and 4096 holders.
 */
public final class UnlockGrants {
    /**
     * Counts distinct patterns across all holders, not patterns per holder.
     */
    private static final int MAX_PATTERNS = 1024;
    private static final int MAX_HOLDERS = 4096;
    /**
     * The scoreboard team name after the "team:" prefix: 1 to 64 of these characters.
     */
    private static final Pattern TEAM = Pattern.compile("[A-Za-z0-9_.+-]{1,64}");

    /** Outcome of a change; every name is also a {@code BlueprintLockService.Result}. */
    public enum Change { ADDED, ALREADY, REMOVED, MISSING, FULL }

    /**
     * A TreeMap, so holders() and view() list holders in sorted order.
     */
    private final Map<String, TreeSet<String>> grants = new TreeMap<>();
    /**
     * Pattern to the number of holders whose set contains it.
     */
    private final Map<String, Integer> uses = new HashMap<>();

    public Change add(String holder, String pattern) {
        TreeSet<String> patterns = grants.get(holder);
        // A repeated grant answers ALREADY before any limit is checked, so a full store still
        // reports an existing pair correctly.
        if (patterns != null && patterns.contains(pattern)) return Change.ALREADY;
        // FULL is returned only when the grant would add a new holder at the holder limit or a new
        // distinct pattern at the pattern limit. For example, with 1024 distinct patterns stored,
        // granting one of them to another existing holder still succeeds.
        if (patterns == null && grants.size() >= MAX_HOLDERS
                || !uses.containsKey(pattern) && uses.size() >= MAX_PATTERNS) return Change.FULL;
        grants.computeIfAbsent(holder, h -> new TreeSet<>()).add(pattern);
        uses.merge(pattern, 1, Integer::sum);
        return Change.ADDED;
    }

    public Change remove(String holder, String pattern) {
        TreeSet<String> patterns = grants.get(holder);
        if (patterns == null || !patterns.remove(pattern)) return Change.MISSING;
        // Dropping the emptied set frees the holder's place under the holder limit.
        if (patterns.isEmpty()) grants.remove(holder);
        // Returning null from computeIfPresent deletes the key, so a pattern whose last holder
        // lost it no longer counts against the pattern limit.
        uses.computeIfPresent(pattern, (p, n) -> n == 1 ? null : n - 1);
        return Change.REMOVED;
    }

    public boolean forget(String holder) {
        TreeSet<String> patterns = grants.get(holder);
        if (patterns == null) return false;
        // Iterates over a copy because remove changes this set and can drop it from the map, which
        // would break iteration over the live set.
        for (String pattern : List.copyOf(patterns)) remove(holder, pattern);
        return true;
    }

    public Collection<String> holders() {
        // A live read-only view that follows later adds and removals.
        return Collections.unmodifiableSet(grants.keySet());
    }

    public Set<String> of(String holder) {
        TreeSet<String> patterns = grants.get(holder);
        // An unknown holder yields an empty set rather than null.
        return patterns == null ? Set.of() : Collections.unmodifiableSet(patterns);
    }

    public List<String> union(List<String> holders) {
        TreeSet<String> all = new TreeSet<>();
        for (String holder : holders) all.addAll(of(holder));
        // The TreeSet merges duplicates across holders and sorts them; the returned list is an
        // immutable snapshot.
        return List.copyOf(all);
    }

    public Map<String, ? extends Collection<String>> view() {
        return Collections.unmodifiableMap(grants);
    }

    public static String player(UUID id) {
        return "player:" + id;
    }

    public static String team(String name) {
        return "team:" + name;
    }

    public static String ftb(UUID team) {
        return "ftb:" + team;
    }

    public static boolean validHolder(String holder) {
        if (holder.startsWith("team:")) return TEAM.matcher(holder.substring(5)).matches();
        String id = holder.startsWith("player:") ? holder.substring(7)
                : holder.startsWith("ftb:") ? holder.substring(4) : null;
        if (id == null) return false;
        try {
            // The round-trip comparison accepts only the canonical lower-case 36-character form,
            // rejecting inputs that UUID.fromString would parse but print differently, such as
            // upper-case hex digits or shortened groups.
            return UUID.fromString(id).toString().equals(id);
        } catch (IllegalArgumentException notUuid) {
            return false;
        }
    }
}
