// Stand-in for Minecraft's DedicatedServerProperties: the server.properties values that the mod reads, with vanilla's defaults.
package net.minecraft.server.dedicated;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class DedicatedServerProperties {
    public final int viewDistance;
    public final int simulationDistance;
    public final int maxPlayers;
    public final int entityBroadcastRangePercentage;
    public final int networkCompressionThreshold;

    public DedicatedServerProperties(Properties properties) {
        viewDistance = get(properties, "view-distance", 10);
        simulationDistance = get(properties, "simulation-distance", 10);
        maxPlayers = get(properties, "max-players", 20);
        // Taken as read, unlike Minecraft, which clamps this value to between 10 and 1000.
        entityBroadcastRangePercentage = get(properties, "entity-broadcast-range-percentage", 100);
        networkCompressionThreshold = get(properties, "network-compression-threshold", 256);
    }

    public static DedicatedServerProperties fromFile(Path file) {
        Properties properties = new Properties();
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Failed to load " + file, e);
            }
        }
        return new DedicatedServerProperties(properties);
    }

    private static int get(Properties properties, String key, int defaultValue) {
        try {
            return Integer.parseInt(properties.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
