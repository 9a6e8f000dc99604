package com.norlavio.platform;

/** An event a listener can cancel. */
public interface Cancellable {
    /**
     * Event provides these as final methods, so a subclass meets this interface by inheritance.
     */
    boolean isCanceled();

    void setCanceled(boolean canceled);
}
