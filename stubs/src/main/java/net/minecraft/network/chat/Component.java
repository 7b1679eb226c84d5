// Stand-in for Minecraft's Component, written for this project's callers: a translatable text
// reads as its key.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component translatable(String key) {
        return () -> key;
    }
}
