// Stand-in for Bukkit's PluginManager: a plugin for each jar in the plugins folder, described by the plugin.yml inside it.
package org.bukkit.plugin;

import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.slf4j.Logger;

public class PluginManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final List<Plugin> plugins = new ArrayList<>();

    public PluginManager(File folder) {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        // Jars are kept in file-name order and depend is never consulted, unlike Bukkit, which
        // orders loading by dependencies and loads each plugin's classes.
        Arrays.sort(jars);
        for (File jar : jars) {
            try (JarFile file = new JarFile(jar)) {
                ZipEntry entry = file.getEntry("plugin.yml");
                if (entry == null) throw new IllegalArgumentException("Jar does not contain plugin.yml");
                try (InputStream in = file.getInputStream(entry)) {
                    plugins.add(new Plugin(new PluginDescriptionFile(in)));
                }
            } catch (Exception e) {
                LOGGER.error("Could not load '{}' in folder '{}'", jar, folder, e);
            }
        }
    }

    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }
}
