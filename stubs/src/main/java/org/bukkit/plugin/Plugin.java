// Stand-in for Bukkit's Plugin: a loaded plugin, known by its description.
package org.bukkit.plugin;

/**
 * This is a class here; in Bukkit, Plugin is an interface.
 */
public class Plugin {
    private final PluginDescriptionFile description;

    public Plugin(PluginDescriptionFile description) {
        this.description = description;
    }

    public String getName() {
        return description.getName();
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }
}
