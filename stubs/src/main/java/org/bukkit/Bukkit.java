// Stand-in for Bukkit's Bukkit on a hybrid server: its plugin manager, built from the plugins/ folder each time it is asked.
package org.bukkit;

import java.io.File;

import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return new PluginManager(new File("plugins"));
    }
}
