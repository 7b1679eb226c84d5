package net.syvalix.jeitransform;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The common config, config/jei_transform-common.toml, read by client and server alike.
 */
public final class Config {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    private static final ModConfigSpec.IntValue CONTAINER_SEARCH_RADIUS = BUILDER
            .comment("How many blocks from the player, on each axis, containers are used for recipe transfers.")
            .defineInRange("containerSearchRadius", 5, 1, 16);

    static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Set from the file each time the config loads.
     */
    public static int containerSearchRadius;

    private Config() {
    }

    static void onLoad(ModConfigEvent event) {
        containerSearchRadius = CONTAINER_SEARCH_RADIUS.get();
    }
}
