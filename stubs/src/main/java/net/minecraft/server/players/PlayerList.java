// Stand-in for Minecraft's PlayerList: the players on the server (none join the stand-in) and its player limit.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    /**
     * This list is copy-on-write, unlike Minecraft's plain ArrayList.
     */
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final int maxPlayers;

    public PlayerList(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }
}
