package com.norlavio.platform;

/** Base of the mod's own events, carrying a cancellation flag. */
public abstract class Event {
    /**
     * Starts false. Any Event can be cancelled, whether or not it implements Cancellable.
     */
    private boolean canceled;

    public final boolean isCanceled() { return canceled; }
    public final void setCanceled(boolean value) { canceled = value; }
}
