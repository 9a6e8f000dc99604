package com.norlavio.core.library;

/**
 * Runs one job at a time and lets the newest request win: a request made while a job runs waits as the single
 * pending one, replacing any older pending request.
 */
public final class LatestWins<K> {
    /** One request; tickets are told apart by identity, not by key. */
    public record Ticket<K>(K key) {}

    private Ticket<K> running;
    private Ticket<K> pending;
    private boolean stale;

    /**
     * Returns the ticket to start now, or null when a job is already running; the request then
     * becomes the single pending one and replaces any older pending request.
     */
    public Ticket<K> request(K key) {
        Ticket<K> ticket = new Ticket<>(key);
        if (running != null) {
            pending = ticket;
            return null;
        }
        running = ticket;
        stale = false;
        return ticket;
    }

    /**
     * Returns false for any ticket that is not the running one. Otherwise it frees the slot and
     * returns true only if invalidate was not called since the ticket started.
     */
    public boolean done(Ticket<K> ticket) {
        if (ticket != running) return false;
        boolean counts = !stale;
        running = null;
        stale = false;
        return counts;
    }

    public Ticket<K> next() {
        if (running != null || pending == null) return null;
        running = pending;
        pending = null;
        stale = false;
        return running;
    }

    public K runningKey() {
        return running == null ? null : running.key();
    }

    /**
     * Drops the pending request and marks a running job stale, so its done call returns false.
     */
    public void invalidate() {
        pending = null;
        stale = running != null;
    }
}
