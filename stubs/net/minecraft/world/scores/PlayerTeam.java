// Stand-in for Minecraft's PlayerTeam (the game cannot be had here).
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** A scoreboard team: a name and the names of its members. */
public class PlayerTeam {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();

    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Collection<String> getPlayers() {
        return players;
    }
}
