/*
 * Server setting for who may send schematics. It is read from config text by parse, and it travels
 * over the network as its ordinal through wire and fromWire.
 */
package com.norlavio.core;

import java.util.Locale;

/** Which players may send schematics to the server. */
public enum SendingPolicy {
    /**
     * wire() sends the ordinal, so reordering or inserting constants changes what each byte means
     * on the network.
     */
    EVERYONE("everyone"),
    OPERATORS("operators"),
    NOBODY("nobody");

    private final String setting;

    SendingPolicy(String setting) {
        this.setting = setting;
    }

    public boolean allows(boolean operator) {
        // && binds tighter than ||, so NOBODY refuses every player, operators included.
        return this == EVERYONE || this == OPERATORS && operator;
    }

    public String setting() {
        return setting;
    }

    public static SendingPolicy parse(String text) {
        // Matching ignores case and surrounding spaces. Unrecognised text returns null, and the
        // caller must handle that.
        String wanted = text.trim().toLowerCase(Locale.ROOT);
        for (SendingPolicy policy : values()) {
            if (policy.setting.equals(wanted)) return policy;
        }
        return null;
    }

    public int wire() {
        return ordinal();
    }

    public static SendingPolicy fromWire(byte wire) {
        // Any byte outside the constant range, negatives included, gives null.
        return wire >= 0 && wire < values().length ? values()[wire] : null;
    }
}
