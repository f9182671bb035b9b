// Stand-in for Minecraft's MinecraftServer: a main thread that posts the server events and ticks 20 times a second,
// running the tasks that other threads hand over; three vanilla levels, no world, no network.
package net.minecraft.server;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

public abstract class MinecraftServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final long TICK_NANOS = 50_000_000L;

    private final Commands commands = new Commands();
    private final PlayerList playerList;
    private final List<ServerLevel> levels = List.of(
            new ServerLevel("overworld"), new ServerLevel("the_nether"), new ServerLevel("the_end"));
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = new Thread(this::runServer, "Server thread");
    private volatile boolean running = true;

    protected MinecraftServer(PlayerList playerList) {
        this.playerList = playerList;
    }

    private void runServer() {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        LOGGER.info("Done! Type \"stop\" to stop the server.");
        long nextTick = System.nanoTime();
        while (running) {
            // Only the Pre event is posted and nothing is ticked, unlike Minecraft, which ticks
            // levels and players and then posts ServerTickEvent.Post.
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
            for (Runnable task; (task = tasks.poll()) != null; ) {
                try {
                    task.run();
                } catch (Exception e) {
                    LOGGER.error("Error executing task on Server", e);
                }
            }
            nextTick += TICK_NANOS;
            // Handed-over tasks wait for the next tick, unlike Minecraft, which also runs queued
            // tasks while waiting between ticks.
            for (long wait; running && (wait = nextTick - System.nanoTime()) > 0; ) {
                LockSupport.parkNanos(wait);
            }
        }
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    /** Starts the main thread. */
    public void start() {
        serverThread.start();
    }

    public void halt(boolean waitForServer) {
        running = false;
        LockSupport.unpark(serverThread);
        if (waitForServer) {
            try {
                serverThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void executeIfPossible(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(message -> LOGGER.info(message.getString()), 4, "Server");
    }

    public Commands getCommands() {
        return commands;
    }

    public String getServerModName() {
        return "neoforge";
    }

    public String getServerVersion() {
        return "1.21.1";
    }

    public Iterable<ServerLevel> getAllLevels() {
        // A fixed three levels, unlike Minecraft, which returns every loaded level, including
        // datapack dimensions.
        return levels;
    }

    public int getMaxPlayers() {
        return playerList.getMaxPlayers();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Thread getRunningThread() {
        return serverThread;
    }

    public boolean isRunning() {
        return running;
    }
}
