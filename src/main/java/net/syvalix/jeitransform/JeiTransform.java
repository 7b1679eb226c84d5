/*
 * Mod entry point: when constructed, it adds payload registration and config loading as listeners
 * on the mod event bus and registers Config.SPEC as the common config.
 */
package net.syvalix.jeitransform;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

@Mod("jei_transform")
public final class JeiTransform {
    public JeiTransform(IEventBus modEventBus, ModContainer modContainer) {
        modEventBus.addListener(NetworkHandler::register);
        modEventBus.addListener(Config::onLoad);
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
    }
}
