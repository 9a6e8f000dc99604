package com.norlavio.core.locks;

import java.util.List;

/** Lock patterns and the unlock patterns that lift them for one player. */
public record BlueprintLocks(List<String> locked, List<String> unlocked) {
    public static final BlueprintLocks NONE = new BlueprintLocks(List.of(), List.of());

    public BlueprintLocks {
        // copyOf keeps a list that is already unmodifiable as it is, so identity checks on it still hold.
        locked = List.copyOf(locked);
        unlocked = List.copyOf(unlocked);
    }

    public boolean visible(String id) {
        return locked.stream().noneMatch(p -> BlueprintIds.matches(p, id))
                || unlocked.stream().anyMatch(p -> BlueprintIds.matches(p, id));
    }
}
