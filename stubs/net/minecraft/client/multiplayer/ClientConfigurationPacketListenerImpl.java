// Stand-in for Minecraft's ClientConfigurationPacketListenerImpl (the game cannot be had here): the client's side of
// one connection while it is being configured, before play. The payloads themselves travel through Fabric's
// networking; this only names the connection being configured.
package net.minecraft.client.multiplayer;

public class ClientConfigurationPacketListenerImpl {
}
