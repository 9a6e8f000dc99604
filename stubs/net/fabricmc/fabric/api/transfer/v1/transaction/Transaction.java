// Stand-in for Fabric API's Transaction (Fabric API cannot be had here).
package net.fabricmc.fabric.api.transfer.v1.transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * A change to storages that is kept only if committed: changes are made at once, and closing the
 * transaction without committing it undoes them, in reverse order. One transaction per thread.
 */
public final class Transaction implements AutoCloseable {

    private static final ThreadLocal<Transaction> OPEN = new ThreadLocal<>();

    private final List<CloseCallback> callbacks = new ArrayList<>();
    private boolean closed;

    private Transaction() {
    }

    /**
     * No nested transactions here; Fabric API also has openNested, whose abort undoes only the
     * nested changes.
     */
    public static Transaction openOuter() {
        if (OPEN.get() != null) {
            throw new IllegalStateException("A transaction is already open on this thread");
        }
        Transaction transaction = new Transaction();
        OPEN.set(transaction);
        return transaction;
    }

    /** Called when the transaction closes, with whether it was committed; latest first. */
    public void addCloseCallback(CloseCallback callback) {
        if (closed) {
            throw new IllegalStateException("The transaction is closed");
        }
        callbacks.add(callback);
    }

    /** Keeps the changes and closes the transaction. */
    public void commit() {
        close(true);
    }

    /** Undoes the changes, unless the transaction was committed. */
    @Override
    public void close() {
        if (!closed) {
            close(false);
        }
    }

    private void close(boolean committed) {
        if (closed) {
            throw new IllegalStateException("The transaction is closed");
        }
        closed = true;
        OPEN.remove();
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            callbacks.get(i).onClose(committed);
        }
    }

    @FunctionalInterface
    public interface CloseCallback {
        void onClose(boolean committed);
    }
}
