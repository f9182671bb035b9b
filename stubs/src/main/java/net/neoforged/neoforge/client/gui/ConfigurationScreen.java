// Stand-in for NeoForge's ConfigurationScreen: lists the entries of a mod's configs with their current values.
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ConfigurationScreen extends Screen {
    private final ModContainer mod;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.literal(mod.getModInfo().getDisplayName() + " Configuration"));
        this.mod = mod;
    }

    /** What the screen shows: one "path = value" line for each entry. */
    public List<String> getEntries() {
        List<String> entries = new ArrayList<>();
        for (ModConfig config : mod.getConfigs()) {
            if (config.getSpec() instanceof ModConfigSpec spec) {
                for (ModConfigSpec.ConfigValue<?> value : spec.getValues()) {
                    entries.add(String.join(".", value.getPath()) + " = " + value.get());
                }
            }
        }
        return entries;
    }
}
