// Stand-in for Minecraft's PacketFlow, written for this project's callers.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND;

    public boolean isServerbound() {
        return this == SERVERBOUND;
    }
}
