// Stand-in for the game's entry point, started with the mods on the class path. As the dedicated server it loads the
// server's mods, starts the server and runs each console line (a line ending in Tab lists its completions) until
// "stop" or the end of input. With --client it loads the client's mods, sets them up and prints each mod's config
// screen, as the Mods screen's Config button opens it; no game or integrated server is started.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.dedicated.DedicatedServerProperties;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.slf4j.Logger;

public class Main {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static void main(String[] args) throws Exception {
        if (Arrays.asList(args).contains("--client")) {
            runClient();
            return;
        }
        DedicatedServer server = startServer();
        CommandSourceStack console = server.createCommandSourceStack();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String command = line;
            if (command.endsWith("\t")) {
                server.executeIfPossible(() -> LOGGER.info("Tab: {}",
                        String.join("  ", completions(server, console, command.substring(0, command.length() - 1)))));
            } else if (!command.isBlank()) {
                server.handleConsoleInput(command, console);
            }
        }
        server.halt(true);
    }

    /** Loads the server's mods and configs, reads server.properties and starts the server's main thread. */
    public static DedicatedServer startServer() throws Exception {
        ModLoader.loadMods(Dist.DEDICATED_SERVER, Path.of("config"));
        DedicatedServer server = new DedicatedServer(DedicatedServerProperties.fromFile(Path.of("server.properties")));
        server.start();
        return server;
    }

    /** The completions of the last word of a partial command line, as the console's Tab key offers them. */
    public static List<String> completions(MinecraftServer server, CommandSourceStack source, String text) {
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        return dispatcher.getCompletionSuggestions(dispatcher.parse(text, source)).join()
                .getList().stream().map(Suggestion::getText).toList();
    }

    private static void runClient() throws Exception {
        ModList mods = ModLoader.loadMods(Dist.CLIENT, Path.of("config"));
        for (ModContainer mod : mods.getSortedMods()) {
            mod.getEventBus().post(new FMLClientSetupEvent());
        }
        for (ModContainer mod : mods.getSortedMods()) {
            mod.getCustomExtension(IConfigScreenFactory.class).ifPresent(factory -> {
                Screen screen = factory.createScreen(mod, null);
                LOGGER.info("== {} ==", screen.getTitle().getString());
                if (screen instanceof ConfigurationScreen configScreen) {
                    configScreen.getEntries().forEach(LOGGER::info);
                }
            });
        }
    }
}
