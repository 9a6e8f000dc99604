// Stand-in for Minecraft's FeatureFlagSet (the game cannot be had here).
package net.minecraft.world.flag;

import java.util.Set;

/** A set of feature flags, such as the vanilla features a world has enabled. */
public final class FeatureFlagSet {
    private final Set<String> flags;

    private FeatureFlagSet(Set<String> flags) {
        this.flags = flags;
    }

    public static FeatureFlagSet of(String... flags) {
        return new FeatureFlagSet(Set.of(flags));
    }

    public boolean isSubsetOf(FeatureFlagSet other) {
        return other.flags.containsAll(flags);
    }
}
