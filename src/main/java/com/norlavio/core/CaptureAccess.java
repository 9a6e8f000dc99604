package com.norlavio.core;

import java.util.Locale;

/** Which players may capture a region of the world. */
public enum CaptureAccess {
    OPERATORS("operators"),
    EVERYONE("everyone");

    private final String setting;

    CaptureAccess(String setting) {
        this.setting = setting;
    }

    /** Operators and players in creative mode, who can see and copy the blocks anyway, always may. */
    public boolean allows(boolean operator, boolean creative) {
        return this == EVERYONE || operator || creative;
    }

    /**
     * Matching ignores surrounding space and letter case; an unknown setting gives null.
     */
    public static CaptureAccess parse(String text) {
        String wanted = text.trim().toLowerCase(Locale.ROOT);
        for (CaptureAccess access : values()) {
            if (access.setting.equals(wanted)) return access;
        }
        return null;
    }

    /**
     * The wire value is the ordinal, so reordering or inserting constants changes what the other
     * side decodes.
     */
    public int wire() {
        return ordinal();
    }

    /**
     * Negative or too large bytes give null rather than throwing.
     */
    public static CaptureAccess fromWire(byte wire) {
        return wire >= 0 && wire < values().length ? values()[wire] : null;
    }
}
