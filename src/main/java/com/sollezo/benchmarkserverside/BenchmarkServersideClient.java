/*
 * Client-only entry point: on the client it registers NeoForge's generic configuration screen as
 * this mod's config screen, and on client setup it logs that client initialisation has finished.
 */
package com.sollezo.benchmarkserverside;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = "benchmarkserverside", dist = Dist.CLIENT)
@EventBusSubscriber(modid = "benchmarkserverside", value = Dist.CLIENT)
public class BenchmarkServersideClient {
    public BenchmarkServersideClient(ModContainer container) {
        // ConfigurationScreen::new fits the factory's (container, parent screen) shape, so the
        // screen is built from whatever specs the container holds.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }

    @SubscribeEvent
    static void onClientSetup(FMLClientSetupEvent event) {
        BenchmarkServerside.LOGGER.info("[BenchmarkServerside] 客户端初始化完成。");
    }
}
