// Stand-in for FML's ModContainer: a loaded mod's info, its mod event bus, its configs and its extension points.
package net.neoforged.fml;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * Concrete and built directly from a mod's info in this stub, unlike FML's ModContainer, which is
 * abstract.
 */
public class ModContainer {
    private final IModInfo modInfo;
    private final IEventBus eventBus = new EventBus();
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, IExtensionPoint> extensions = new ConcurrentHashMap<>();

    public ModContainer(IModInfo modInfo) {
        this.modInfo = modInfo;
    }

    public String getModId() {
        return modInfo.getModId();
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec configSpec) {
        configs.add(new ModConfig(type, configSpec, this));
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<T> point, T extension) {
        extensions.put(point, extension);
    }

    public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensions.get(point)));
    }
}
