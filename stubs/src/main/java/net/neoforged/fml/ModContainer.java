// Stand-in for NeoForge 21.1: the loaded mod (id, mod bus, configs)
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public String getNamespace() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, this, fileName));
    }

    /** Stand-in: the configs registered so far (the loader loads them). */
    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }

    public <T> Optional<T> getCustomExtension(Class<T> type) {
        // Always empty here; NeoForge returns any extension registered for the type.
        return Optional.empty();
    }
}
