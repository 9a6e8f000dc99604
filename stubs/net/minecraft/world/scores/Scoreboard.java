// Stand-in for Minecraft's Scoreboard (the game cannot be had here).
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The teams, and which team each player (by name) is on. */
public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam getPlayerTeam(String name) {
        return teams.get(name);
    }

    public PlayerTeam getPlayersTeam(String playerName) {
        return teamsByPlayer.get(playerName);
    }

    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    /** Puts the player on the team, taking them off any other. */
    public boolean addPlayerToTeam(String playerName, PlayerTeam team) {
        PlayerTeam old = teamsByPlayer.put(playerName, team);
        if (old != null) old.getPlayers().remove(playerName);
        return team.getPlayers().add(playerName);
    }
}
