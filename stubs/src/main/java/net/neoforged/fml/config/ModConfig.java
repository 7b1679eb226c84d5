// Stand-in for NeoForge's ModConfig, written for this project's callers: the config types.
package net.neoforged.fml.config;

public final class ModConfig {
    private ModConfig() {
    }

    public enum Type {
        COMMON
    }
}
