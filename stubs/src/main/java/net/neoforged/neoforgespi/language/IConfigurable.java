// Stand-in for NeoForge's IConfigurable: the elements that a mod declares in its neoforge.mods.toml.
package net.neoforged.neoforgespi.language;

import java.util.Optional;

public interface IConfigurable {
    <T> Optional<T> getConfigElement(String... key);
}
