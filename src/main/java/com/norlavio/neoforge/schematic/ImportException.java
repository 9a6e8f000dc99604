package com.norlavio.neoforge.schematic;

/** Import failure whose message is a translation key. */
public final class ImportException extends RuntimeException {
    private final Object[] arguments;

    public ImportException(String reason, Object... arguments) {
        super("norlavio.import." + reason);
        // The array is copied on the way in and on the way out, so callers cannot change it.
        this.arguments = arguments.clone();
    }

    public Object[] arguments() {
        return arguments.clone();
    }
}
