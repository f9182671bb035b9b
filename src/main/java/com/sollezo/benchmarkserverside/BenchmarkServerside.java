/*
 * Mod entry point: the constructor registers the common config spec, and static listeners hand
 * command registration to BenchmarkCommands and forward server events to the single
 * SamplingManager instance. SamplingManager receives the server at start, one call before each
 * tick, and a notice once the server has stopped. These calls reach it in the server's order:
 * start before any tick, stop after the last one.
 */
package com.sollezo.benchmarkserverside;

import com.mojang.logging.LogUtils;
import com.sollezo.benchmarkserverside.command.BenchmarkCommands;
import com.sollezo.benchmarkserverside.sampling.SamplingManager;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

@Mod(BenchmarkServerside.MODID)
@EventBusSubscriber(modid = BenchmarkServerside.MODID)
public class BenchmarkServerside {
    public static final String MODID = "benchmarkserverside";
    public static final Logger LOGGER = LogUtils.getLogger();

    public BenchmarkServerside(ModContainer container) {
        // Registered in the constructor, where the container is at hand, so the loader can read
        // the config file before the server starts.
        container.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
    }

    @SubscribeEvent
    static void onRegisterCommands(RegisterCommandsEvent event) {
        BenchmarkCommands.register(event);
    }

    @SubscribeEvent
    static void onServerStarting(ServerStartingEvent event) {
        SamplingManager.INSTANCE.onServerStarting(event.getServer());
    }

    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Pre event) {
        // Pre fires at the start of each tick, before that tick's work.
        SamplingManager.INSTANCE.onServerTickPre();
    }

    @SubscribeEvent
    static void onServerStopped(ServerStoppedEvent event) {
        SamplingManager.INSTANCE.onServerStopped();
    }
}
