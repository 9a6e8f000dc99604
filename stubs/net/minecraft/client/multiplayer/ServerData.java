// Stand-in for Minecraft's ServerData (the game cannot be had here).
package net.minecraft.client.multiplayer;

/** A remote server: its address. */
public class ServerData {
    public final String ip;

    /**
     * Only the address; the game's ServerData also takes a name and a type.
     */
    public ServerData(String ip) {
        this.ip = ip;
    }
}
