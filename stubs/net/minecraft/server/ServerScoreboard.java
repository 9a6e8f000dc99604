// Stand-in for Minecraft's ServerScoreboard (the game cannot be had here).
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

/** The server's scoreboard. */
public class ServerScoreboard extends Scoreboard {
}
