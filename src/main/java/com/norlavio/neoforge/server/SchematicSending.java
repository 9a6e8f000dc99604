package com.norlavio.neoforge.server;

import com.norlavio.core.SendingPolicy;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

/** Server policy deciding which players may send schematics. */
public final class SchematicSending {
    private static volatile SendingPolicy override;

    public static SendingPolicy policy() {
        // Read once so the null check and the returned policy come from the same value of the
        // volatile field.
        SendingPolicy forced = override;
        return forced != null ? forced : ServerSettings.sendingPolicy();
    }

    public static boolean operator(ServerPlayer player) {
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** Null if allowed; otherwise a stable failure code for menus and clients. */
    public static String refusal(ServerPlayer player) {
        SendingPolicy policy = policy();
        // The code is "sending_" followed by the policy setting; isRefusal depends on that prefix.
        return policy.allows(operator(player)) ? null : "sending_" + policy.setting();
    }

    public static void require(ServerPlayer player) {
        String refusal = refusal(player);
        // The refusal code is the exception message.
        if (refusal != null) throw new IllegalArgumentException(refusal);
    }

    public static boolean isRefusal(String status) {
        return status != null && status.startsWith("sending_");
    }

    /** Overrides the configured policy for checks; null restores the configured one. */
    public static void overrideForChecks(SendingPolicy policy) { override = policy; }

    private SchematicSending() { }
}
