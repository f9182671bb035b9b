// Stand-in for FML's IConfigSpec: a config's entries, loaded from its file.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    /** Reads the file, puts each missing or invalid entry back to its default, and writes the file if it changed. */
    void load(Path file);
}
