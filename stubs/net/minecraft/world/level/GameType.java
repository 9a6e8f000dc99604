// Stand-in for Minecraft's GameType (the game cannot be had here).
package net.minecraft.world.level;

/** A player's game mode. */
public enum GameType {
    SURVIVAL("survival"),
    CREATIVE("creative"),
    ADVENTURE("adventure"),
    SPECTATOR("spectator");

    private final String name;

    GameType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Adventure and spectator players may not change blocks. */
    public boolean isBlockPlacingRestricted() {
        return this == ADVENTURE || this == SPECTATOR;
    }

    public static GameType byName(String name) {
        for (GameType type : values()) {
            if (type.name.equals(name)) return type;
        }
        // Null here; Minecraft gives survival.
        return null;
    }
}
