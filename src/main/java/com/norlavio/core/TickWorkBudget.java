package com.norlavio.core;

/** Nanoseconds of work allowed in one server tick, shared by everything that runs in that tick. */
public final class TickWorkBudget {
    private long tick = Long.MIN_VALUE;
    private long remaining;

    public void begin(int tickCount, long nanosPerTick) {
        // Later begin calls in the same tick keep what is left, so all work in that tick shares
        // one budget.
        if (tickCount != tick) {
            tick = tickCount;
            remaining = nanosPerTick;
        }
    }

    public long remaining() {
        return remaining;
    }

    public void spent(long nanos) {
        // Clamped at zero, so overspending never carries a debt into the next tick.
        remaining = Math.max(0L, remaining - nanos);
    }
}
