package com.norlavio.core;

/** Nanoseconds of work allowed in one server tick, shared by everything that runs in that tick. */
public final class TickWorkBudget {
    private long tick = Long.MIN_VALUE;
    private long remaining;

    /** Starts a fresh budget when {@code tickCount} is a new tick; later calls in the same tick keep what is left. */
    public void begin(int tickCount, long nanosPerTick) {
        if (tickCount != tick) {
            tick = tickCount;
            remaining = nanosPerTick;
        }
    }

    public long remaining() {
        return remaining;
    }

    public void spent(long nanos) {
        remaining = Math.max(0L, remaining - nanos);
    }
}
