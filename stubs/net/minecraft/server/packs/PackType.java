// Stand-in for Minecraft's PackType (the game cannot be had here).
package net.minecraft.server.packs;

/** The two kinds of pack content: the client's assets and the server's data. */
public enum PackType {
    CLIENT_RESOURCES("assets"),
    SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }
}
