/*
 * Unchecked paste failure whose message is the reason code prefixed with norlavio.paste.
 */
package com.norlavio.neoforge.server;

public final class PasteException extends RuntimeException {
    public PasteException(String reason) { super("norlavio.paste." + reason); }
}
