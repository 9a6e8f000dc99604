package com.norlavio.core.layout;

/** How a placed piece is turned (clockwise quarter turns) and whether its own x axis is mirrored first. */
public record Orientation(int quarterTurns, boolean mirror) {
    public static final Orientation IDENTITY = new Orientation(0, false);

    public Orientation mirrored() {
        // The turn count is kept exactly as given.
        return new Orientation(quarterTurns, !mirror);
    }

    public Orientation turned(int quarters) {
        // floorMod keeps the count in 0 to 3: 3 plus 2 gives 1.
        return new Orientation(Math.floorMod(quarterTurns + quarters, 4), mirror);
    }
}
