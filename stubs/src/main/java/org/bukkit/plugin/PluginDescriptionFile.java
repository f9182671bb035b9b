// Stand-in for Bukkit's PluginDescriptionFile: a plugin's plugin.yml, read with SnakeYAML as Bukkit reads it.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String description;
    private final List<String> authors = new ArrayList<>();
    private final List<String> depend = new ArrayList<>();

    /**
     * A missing name or version throws NullPointerException here, where Bukkit throws
     * InvalidDescriptionException, and main is never read or required, unlike Bukkit.
     */
    public PluginDescriptionFile(InputStream stream) {
        Map<?, ?> map = new Yaml().load(stream);
        name = Objects.requireNonNull(map.get("name"), "name is not defined").toString().replace(' ', '_');
        version = Objects.requireNonNull(map.get("version"), "version is not defined").toString();
        description = map.get("description") == null ? null : map.get("description").toString();
        if (map.get("author") != null) authors.add(map.get("author").toString());
        if (map.get("authors") != null) ((Iterable<?>) map.get("authors")).forEach(a -> authors.add(a.toString()));
        if (map.get("depend") != null) ((Iterable<?>) map.get("depend")).forEach(d -> depend.add(d.toString()));
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public List<String> getDepend() {
        return depend;
    }
}
