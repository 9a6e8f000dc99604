package com.norlavio.neoforge.server;

import com.norlavio.core.SendingPolicy;

import net.minecraft.class_3222;

/**
 * Decides whether a player may send or import schematics, according to the sending policy.
 */
public final class SchematicSending {
    /** Override used by checks; when unset, {@link ServerSettings#sendingPolicy()} applies. */
    private static volatile SendingPolicy override;

    /**
     * When the override is set it takes precedence; it is read once into a local so a call sees a
     * single value.
     */
    public static SendingPolicy policy() {
        var forced = override;
        return forced != null ? forced : ServerSettings.sendingPolicy();
    }

    /**
     * Operator check by permission level 2. Game mode plays no part here.
     */
    public static boolean operator(class_3222 player) {
        return player.method_5687(2);
    }

    /** The machine status for a denied action; null when the action may proceed. */
    public static String refusal(class_3222 player) {
        var policy = policy();
        // The status is "sending_" plus the policy's setting, for example "sending_operators";
        // isRefusal matches that prefix.
        return policy.allows(operator(player)) ? null : "sending_" + policy.setting();
    }

    public static void require(class_3222 player) {
        var refusal = refusal(player);
        // The refusal status becomes the exception message.
        if (refusal != null) throw new IllegalArgumentException(refusal);
    }

    public static boolean isRefusal(String status) {
        return status != null && status.startsWith("sending_");
    }

    /** Sets or clears (with null) the policy override used by checks. */
    public static void overrideForChecks(SendingPolicy policy) {
        override = policy;
    }

    private SchematicSending() {
    }
}
