package com.norlavio.neoforge.client;

/** Distinguishes a completed write from a sidecar that was changed on disk in the meantime. */
record WriteOutcome(boolean written, byte[] current) {
}
