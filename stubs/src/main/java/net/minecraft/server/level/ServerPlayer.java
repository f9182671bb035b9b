// Stand-in for Minecraft's ServerPlayer: a connected player, known by its profile.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

public class ServerPlayer {
    private final GameProfile gameProfile;

    public ServerPlayer(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }
}
