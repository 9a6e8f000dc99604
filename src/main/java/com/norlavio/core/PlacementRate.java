package com.norlavio.core;

/**
 * Paces paid groups by game time: at most the smaller of the player's and the server's groups per game
 * second, and no two groups closer than the server's minimum seconds. Time left unused does not pile up.
 */
public final class PlacementRate {
    private static final int TICKS_PER_SECOND = 20;

    /** When the next group is due, in units of 1/{@code unit} game tick; a group takes 20 units. */
    private long next;
    private int unit = 1;
    /**
     * Long.MIN_VALUE marks that no group was taken yet, so the minimum gap does not apply.
     */
    private long lastGroup = Long.MIN_VALUE;

    public boolean ready(long gameTime, int playerRate, int serverMaxRate, int minSecondsPerGroup) {
        int rate = Math.min(playerRate, serverMaxRate);
        // Ready when the due point falls before the end of this tick, in the same scaled units.
        return due(gameTime, rate) < (gameTime + 1) * rate
                && (lastGroup == Long.MIN_VALUE || gameTime - lastGroup >= (long) minSecondsPerGroup * TICKS_PER_SECOND);
    }

    public boolean acquire(long gameTime, int playerRate, int serverMaxRate, int minSecondsPerGroup) {
        if (!ready(gameTime, playerRate, serverMaxRate, minSecondsPerGroup)) return false;
        next = due(gameTime, Math.min(playerRate, serverMaxRate)) + TICKS_PER_SECOND;
        lastGroup = gameTime;
        return true;
    }

    private long due(long gameTime, int rate) {
        if (rate != unit) {
            // Rescales the due point when the rate changes, rounding up so a change never makes a
            // group due earlier: 50 units at rate 5 is 10 ticks, which is 20 units at rate 2.
            next = Math.ceilDiv(next * rate, unit);
            unit = rate;
        }
        // Clamping to now discards unused time, so it cannot pile up into a burst.
        return Math.max(next, gameTime * rate);
    }
}
