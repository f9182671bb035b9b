// Stand-in for Minecraft's ServerLevel: a loaded dimension of the server, known by its key.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ServerLevel {
    private final ResourceKey<ServerLevel> dimension;

    public ServerLevel(String name) {
        // The namespace here is always minecraft, unlike Minecraft, where modded dimensions may
        // use others.
        this.dimension = new ResourceKey<>(new ResourceLocation("minecraft", name));
    }

    public ResourceKey<ServerLevel> dimension() {
        return dimension;
    }
}
