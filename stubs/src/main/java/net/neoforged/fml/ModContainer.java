// Stand-in for NeoForge's ModContainer, written for this project's callers. It also does the
// loader's part for configs: loadConfigs reads each registered config file and posts the event.
package net.neoforged.fml;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final Map<ModConfig.Type, ModConfigSpec> configs = new EnumMap<>(ModConfig.Type.class);

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.put(type, spec);
    }

    /**
     * Reads <modid>-<type>.toml in the directory, writes it back when a value was absent or out
     * of range, then posts ModConfigEvent.Loading on the mod's bus.
     */
    public void loadConfigs(Path directory) throws IOException {
        Files.createDirectories(directory);
        for (Map.Entry<ModConfig.Type, ModConfigSpec> config : configs.entrySet()) {
            Path file = directory.resolve(modId + "-" + config.getKey().name().toLowerCase(Locale.ROOT) + ".toml");
            try (CommentedFileConfig data = CommentedFileConfig.builder(file).sync().build()) {
                data.load();
                if (config.getValue().correct(data)) {
                    data.save();
                }
            }
            eventBus.post(new ModConfigEvent.Loading());
        }
    }
}
