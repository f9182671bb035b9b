// Stand-in for FML's ModList: the mods that the loader found.
package net.neoforged.fml;

import java.util.List;

import net.neoforged.neoforgespi.language.IModInfo;

public class ModList {
    private static volatile ModList instance;
    private final List<ModContainer> mods;

    private ModList(List<ModContainer> mods) {
        this.mods = mods;
    }

    public static ModList of(List<ModContainer> mods) {
        instance = new ModList(List.copyOf(mods));
        return instance;
    }

    public static ModList get() {
        return instance;
    }

    public List<IModInfo> getMods() {
        return mods.stream().map(ModContainer::getModInfo).toList();
    }

    /**
     * Discovery order, unlike FML, which sorts mods by their dependency ordering.
     */
    public List<ModContainer> getSortedMods() {
        return mods;
    }
}
