package com.norlavio.neoforge.server;

import com.norlavio.core.SendingPolicy;

import net.minecraft.class_3222;

/** Resolves the sending gate for the running server. */
public final class SchematicSending {
    /**
     * volatile makes an override set by checks visible to other threads without locking.
     */
    private static volatile SendingPolicy override;

    /** The live policy: the server setting, unless a checks run pinned a variant. */
    public static SendingPolicy policy() {
        // Read once, so a concurrent overrideForChecks cannot change the value between the null
        // test and the return.
        var forced = override;
        return forced != null ? forced : ServerSettings.sendingPolicy();
    }

    /** Whether this player is a server op (permission level two), the gate's operator test. */
    public static boolean operator(class_3222 player) {
        return player.method_64475(2);
    }

    /** The refusal key for the player under the live policy, null when sending is allowed. */
    public static String refusal(class_3222 player) {
        var policy = policy();
        // The key is "sending_" plus the setting, which isRefusal recognises by its prefix.
        return policy.allows(operator(player)) ? null : "sending_" + policy.setting();
    }

    /** Requires the player to pass the live sending policy. */
    public static void require(class_3222 player) {
        var refusal = refusal(player);
        if (refusal != null) throw new IllegalArgumentException(refusal);
    }

    /** Whether a status is one of the refusal keys this gate sends. */
    public static boolean isRefusal(String status) {
        return status != null && status.startsWith("sending_");
    }

    /** Pins a policy for checks, or null to restore the configured value. */
    public static void overrideForChecks(SendingPolicy policy) {
        override = policy;
    }

    private SchematicSending() {
    }
}
