/*
 * Checks PlacementRate pacing. acquire takes a slot and ready only asks about one. The tests count
 * 20 game ticks as one game second.
 */
package com.norlavio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlacementRateTest {
    /** Groups placed in game ticks [from, to), taking as many as allowed each tick. */
    private static int run(PlacementRate rate, long from, long to, int player, int server, int minSeconds) {
        int groups = 0;
        // The inner loop takes every slot allowed at tick t before moving on, so the result is the
        // total number let through in the range.
        for (long t = from; t < to; t++) while (rate.acquire(t, player, server, minSeconds)) groups++;
        return groups;
    }

    @Test
    void paceFollowsTheSmallerRatePerGameSecond() {
        var rate = new PlacementRate();
        // The first second only reaches a steady state. The next 20 ticks must then give exactly
        // 30, the smaller of the player rate 200 and the server rate 30.
        run(rate, 0, 20, 200, 30, 0);
        assertEquals(30, run(rate, 20, 40, 200, 30, 0));
    }

    @Test
    void readyDoesNotConsume() {
        var rate = new PlacementRate();
        assertTrue(rate.ready(0, 1, 200, 0));
        assertTrue(rate.ready(0, 1, 200, 0));
        assertTrue(rate.acquire(0, 1, 200, 0));
        // At a rate of 1 per second, after an acquire at tick 0 the next slot opens at tick 20,
        // not at tick 19.
        assertFalse(rate.ready(19, 1, 200, 0));
        assertTrue(rate.ready(20, 1, 200, 0));
    }

    @Test
    void minimumSecondsSpaceGroups() {
        var rate = new PlacementRate();
        assertTrue(rate.acquire(100, 200, 200, 2));
        // A 2-second minimum is 40 ticks: a group at tick 100 blocks the next one until tick 140.
        assertFalse(rate.acquire(139, 200, 200, 2));
        assertTrue(rate.acquire(140, 200, 200, 2));
    }
}
