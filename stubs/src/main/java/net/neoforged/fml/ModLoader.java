// Stand-in for FML's mod loading: each META-INF/neoforge.mods.toml on the class path declares mods; among the classes
// beside it, the @Mod classes of the running dist are built and the @EventBusSubscriber classes registered; then the
// configs that the mods registered are loaded from the config folder.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforgespi.language.IConfigurable;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public final class ModLoader {
    private ModLoader() {
    }

    public static ModList loadMods(Dist dist, Path configDir) throws Exception {
        ClassLoader loader = ModLoader.class.getClassLoader();
        Map<ModContainer, List<Class<?>>> found = new LinkedHashMap<>();
        for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            Config toml;
            try (InputStream in = url.openStream()) {
                toml = new TomlParser().parse(in);
            }
            // Every class beside the toml is loaded, whereas FML finds annotations by scanning
            // class files without loading them.
            List<Class<?>> classes = classesBeside(url, loader);
            for (Config mod : toml.<List<Config>>get("mods")) {
                found.put(new ModContainer(new ModInfo(mod)), classes);
            }
        }
        ModList modList = ModList.of(List.copyOf(found.keySet()));

        for (Map.Entry<ModContainer, List<Class<?>>> entry : found.entrySet()) {
            ModContainer container = entry.getKey();
            for (Class<?> type : entry.getValue()) {
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(container.getModId()) && Arrays.asList(mod.dist()).contains(dist)) {
                    construct(type, container, dist);
                }
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (subscriber != null && Arrays.asList(subscriber.value()).contains(dist)
                        && (subscriber.modid().isEmpty() || subscriber.modid().equals(container.getModId()))) {
                    subscribe(type, container);
                }
            }
        }

        Files.createDirectories(configDir);
        for (ModContainer container : modList.getSortedMods()) {
            // Every registered config, of any type, is loaded here from the one folder, unlike
            // FML, which loads server configs from the world's serverconfig folder when the server
            // starts and leaves client configs unloaded on a dedicated server.
            for (ModConfig config : container.getConfigs()) {
                config.getSpec().load(configDir.resolve(config.getFileName()));
            }
        }
        // No lifecycle events such as FMLCommonSetupEvent are posted to the mod buses, unlike FML.
        return modList;
    }

    /** The classes in the jar or folder that holds the mods.toml, loaded but not initialized. */
    private static List<Class<?>> classesBeside(URL toml, ClassLoader loader) throws Exception {
        URI uri = toml.toURI();
        if (uri.getScheme().equals("jar")) {
            try {
                FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException ignored) {
            }
        }
        Path root = Path.of(uri).getParent().getParent();
        List<String> names;
        try (Stream<Path> files = Files.walk(root)) {
            names = files.map(file -> root.relativize(file).toString())
                    .filter(name -> name.endsWith(".class") && !name.endsWith("module-info.class"))
                    .map(name -> name.substring(0, name.length() - ".class".length()).replace('/', '.'))
                    .toList();
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            classes.add(Class.forName(name, false, loader));
        }
        return classes;
    }

    /** Builds a @Mod class with what its constructor asks for: its mod bus, its container, the dist. */
    private static void construct(Class<?> type, ModContainer container, Dist dist) throws ReflectiveOperationException {
        Map<Class<?>, Object> injectable = Map.of(
                IEventBus.class, container.getEventBus(), ModContainer.class, container, Dist.class, dist);
        Constructor<?> constructor = type.getConstructors()[0];
        // A parameter of any other type gets null, unlike FML, which refuses to construct the mod.
        constructor.newInstance(Arrays.stream(constructor.getParameterTypes()).map(injectable::get).toArray());
    }

    /** Registers the static @SubscribeEvent methods: mod bus events on the mod's bus, the others on the game bus. */
    private static void subscribe(Class<?> type, ModContainer container) {
        for (Method method : type.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class) || !Modifier.isStatic(method.getModifiers())) continue;
            Class<? extends Event> eventType = method.getParameterTypes()[0].asSubclass(Event.class);
            IEventBus bus = IModBusEvent.class.isAssignableFrom(eventType) ? container.getEventBus() : NeoForge.EVENT_BUS;
            method.setAccessible(true);
            bus.addListener(eventType, event -> {
                try {
                    method.invoke(null, event);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException cause ? cause : new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /** A [[mods]] entry of a neoforge.mods.toml. */
    private record ModInfo(Config mod) implements IModInfo, IConfigurable {
        @Override
        public String getModId() {
            return mod.get("modId");
        }

        @Override
        public String getDisplayName() {
            return mod.getOrElse("displayName", getModId());
        }

        @Override
        public ArtifactVersion getVersion() {
            return new DefaultArtifactVersion(mod.getOrElse("version", "1"));
        }

        @Override
        public IConfigurable getConfig() {
            return this;
        }

        @Override
        public <T> Optional<T> getConfigElement(String... key) {
            return mod.getOptional(List.of(key));
        }
    }
}
