// Stand-in for Minecraft's DedicatedServer: a server configured from server.properties, taking console input.
package net.minecraft.server.dedicated;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.PlayerList;

public class DedicatedServer extends MinecraftServer {
    private final DedicatedServerProperties properties;

    public DedicatedServer(DedicatedServerProperties properties) {
        super(new PlayerList(properties.maxPlayers));
        this.properties = properties;
    }

    public DedicatedServerProperties getProperties() {
        return properties;
    }

    /** Runs a console line on the server's main thread. */
    public void handleConsoleInput(String command, CommandSourceStack source) {
        executeIfPossible(() -> getCommands().performPrefixedCommand(source, command));
    }
}
