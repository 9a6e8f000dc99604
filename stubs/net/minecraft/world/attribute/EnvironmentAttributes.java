// Stand-in for Minecraft's EnvironmentAttributes (the game cannot be had here).
package net.minecraft.world.attribute;

/** The environment attributes used here. */
public final class EnvironmentAttributes {
    /** Water placed here turns to steam, as in the nether. */
    public static final EnvironmentAttribute<Boolean> WATER_EVAPORATES = new EnvironmentAttribute<>("water_evaporates", false);

    private EnvironmentAttributes() {
    }
}
