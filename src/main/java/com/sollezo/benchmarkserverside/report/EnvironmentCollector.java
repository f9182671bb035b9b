/*
 * Builds the ReportData tree for one finished sampling run by combining the SamplingResult with a
 * snapshot of the server, JVM, host, loaded mods, any Bukkit plugins, and the current players and
 * load. collect is the entry point; it fills each section through one private collector after
 * another. The config, plugin, mod and properties readers swallow their own exceptions, so an
 * unavailable source leaves null numbers or an empty list instead of failing the report. Heap,
 * CPU, TPS and player values are read when collect runs, not averaged over the sampling window.
 */
package com.sollezo.benchmarkserverside.report;

import com.sun.management.OperatingSystemMXBean;
import com.sollezo.benchmarkserverside.sampling.Hotspot;
import com.sollezo.benchmarkserverside.sampling.SamplingManager;
import com.sollezo.benchmarkserverside.sampling.SamplingResult;

import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.dedicated.DedicatedServerProperties;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * 采集服务器环境、配置、插件、模组和运行时状态信息。
 */
public final class EnvironmentCollector
{
    private EnvironmentCollector() {}

    /**
     * 采集全部环境信息并填充到报告数据中。
     */
    public static ReportData collect(MinecraftServer server, SamplingResult result)
    {
        ReportData data = new ReportData();
        // ISO-8601 text in UTC, taken when the report is built rather than when sampling started.
        data.timestamp = Instant.now().toString();
        data.samplingDurationSeconds = result.durationSeconds();
        data.samplingIntervalMs = result.intervalMs();

        data.serverInfo = collectServerInfo(server);
        data.environment = collectEnvironment();
        data.config = collectServerConfig(server);
        data.plugins = collectPlugins();
        data.mods = collectMods();
        data.runtime = collectRuntime(server);
        data.profilingResults = collectProfiling(result);

        return data;
    }

    // ==================== Server Info ====================

    private static ReportData.ServerInfo collectServerInfo(MinecraftServer server)
    {
        ReportData.ServerInfo info = new ReportData.ServerInfo();
        // Both type and version fall back to the server's mod name when no mod with id neoforge is
        // loaded, so the two fields then carry the same text.
        info.type = findModDisplayName("neoforge").orElse(server.getServerModName());
        info.minecraftVersion = server.getServerVersion();
        info.version = findModVersion("neoforge").orElse(server.getServerModName());

        List<String> worlds = new ArrayList<>();
        // One entry per loaded dimension, written as its resource location string.
        for (ServerLevel level : server.getAllLevels())
        {
            worlds.add(level.dimension().location().toString());
        }
        info.worlds = worlds;
        return info;
    }

    // ==================== Environment ====================

    private static ReportData.EnvironmentInfo collectEnvironment()
    {
        ReportData.EnvironmentInfo env = new ReportData.EnvironmentInfo();
        env.javaVersion = System.getProperty("java.version");

        // JVM args
        env.jvmArgs = String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments());

        env.os = System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " (" + System.getProperty("os.arch") + ")";
        env.cpuCores = Runtime.getRuntime().availableProcessors();

        // 物理内存（com.sun.management，非 JDK 标准 API）
        OperatingSystemMXBean osBean = osBean();
        // osBean returns null when the platform bean is not the com.sun.management subtype,
        // leaving both memory fields null in the report.
        if (osBean != null)
        {
            // Integer division truncates to whole megabytes: 3,000,000,000 bytes / 1,048,576 gives
            // 2861.
            env.totalMemoryMb = osBean.getTotalMemorySize() / (1024L * 1024L);
            env.freeMemoryMb = osBean.getFreeMemorySize() / (1024L * 1024L);
        }

        // JVM 堆内存
        long maxHeap = Runtime.getRuntime().maxMemory();
        // Used heap is committed heap minus its free part; memory allowed by maxMemory but not yet
        // committed is not counted.
        long usedHeap = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        env.heapMaxMb = maxHeap / (1024L * 1024L);
        env.heapUsedMb = usedHeap / (1024L * 1024L);

        // 服务器所在磁盘剩余空间
        File serverRoot = new File(System.getProperty("user.dir"));
        // user.dir is the process working directory, so this measures the disk the server was
        // started from.
        double freeGb = serverRoot.getUsableSpace() / (1024.0 * 1024.0 * 1024.0);
        // Rounds to one decimal: 123.456 GB becomes 1234.56, rounds to 1235, then 123.5.
        env.diskFreeGb = Math.round(freeGb * 10.0) / 10.0;

        return env;
    }

    // ==================== Server Config ====================

    private static ReportData.ServerConfigInfo collectServerConfig(MinecraftServer server)
    {
        // Every field starts null; maxPlayers falls back to server.getMaxPlayers() before the
        // file, so the file's max-players is read only when server is null.
        ReportData.ServerConfigInfo cfg = new ReportData.ServerConfigInfo();

        // 1) 从 DedicatedServer.getProperties() 读取已解析的配置（覆盖多数条目）
        Map<String, String> props = readServerProperties();

        // Only a dedicated server exposes parsed properties; for any other server, or a null one,
        // every field stays null and goes to the file fallback below.
        if (server instanceof DedicatedServer ds)
        {
            try
            {
                // If getProperties throws, the catch leaves every field unset so the file fallback
                // fills them.
                DedicatedServerProperties p = ds.getProperties();
                cfg.viewDistance = p.viewDistance;
                cfg.simulationDistance = p.simulationDistance;
                cfg.maxPlayers = p.maxPlayers;
                cfg.entityBroadcastRangePercentage = p.entityBroadcastRangePercentage;
                cfg.networkCompressionThreshold = p.networkCompressionThreshold;
            }
            catch (Exception ignored) {}
        }

        // 2) 回退：从 server.properties 文本文件补充
        if (cfg.viewDistance == null)
            cfg.viewDistance = intOrNull(props.get("view-distance"));
        // Each fallback fills only a field still null after the step above; a key missing from the
        // file or holding non-integer text leaves the field null.
        if (cfg.simulationDistance == null)
            cfg.simulationDistance = intOrNull(props.get("simulation-distance"));
        if (cfg.entityBroadcastRangePercentage == null)
            cfg.entityBroadcastRangePercentage = intOrNull(props.get("entity-broadcast-range-percentage"));
        if (cfg.networkCompressionThreshold == null)
            cfg.networkCompressionThreshold = intOrNull(props.get("network-compression-threshold"));

        // max-players：优先取服务器当前值，否则从 server.properties 读
        if (cfg.maxPlayers == null)
            cfg.maxPlayers = server != null ? server.getMaxPlayers()
                    : intOrNull(props.get("max-players"));

        return cfg;
    }

    // ==================== Plugins (Bukkit) ====================

    private static List<ReportData.PluginInfo> collectPlugins()
    {
        List<ReportData.PluginInfo> list = new ArrayList<>();
        try
        {
            // Reflection keeps Bukkit optional: without org.bukkit.Bukkit on the classpath forName
            // throws, the catch swallows it, and the list stays empty.
            Class<?> bukkitClass = Class.forName("org.bukkit.Bukkit");
            Object pluginManager = bukkitClass.getMethod("getPluginManager").invoke(null);
            Object[] plugins = (Object[]) pluginManager.getClass()
                    .getMethod("getPlugins").invoke(pluginManager);
            if (plugins == null) return list;

            for (Object plugin : plugins)
            {
                ReportData.PluginInfo info = new ReportData.PluginInfo();
                info.name = String.valueOf(plugin.getClass().getMethod("getName").invoke(plugin));

                Object desc = plugin.getClass().getMethod("getDescription").invoke(plugin);
                if (desc != null)
                {
                    // Each value is stored as its String.valueOf text, so a list-valued author or
                    // dependency result appears in list form such as [A, B], and null becomes an
                    // empty string.
                    info.version     = strOrEmpty(desc.getClass().getMethod("getVersion").invoke(desc));
                    info.authors     = strOrEmpty(desc.getClass().getMethod("getAuthors").invoke(desc));
                    info.dependencies = strOrEmpty(desc.getClass().getMethod("getDepend").invoke(desc));
                    info.description = strOrEmpty(desc.getClass().getMethod("getDescription").invoke(desc));
                }
                list.add(info);
            }
        }
        catch (Throwable ignored) {}
        // The catch wraps the whole loop, so a failure on one plugin drops it and every later
        // plugin, while those already added are still returned.
        return list;
    }

    // ==================== Mods (NeoForge) ====================

    private static List<ReportData.ModInfo> collectMods()
    {
        List<ReportData.ModInfo> list = new ArrayList<>();
        try
        {
            for (IModInfo mi : ModList.get().getMods())
            {
                ReportData.ModInfo info = new ReportData.ModInfo();
                info.id      = mi.getModId();
                info.name    = mi.getDisplayName();
                info.version = mi.getVersion().toString();

                // 尝试读取 authors（mods.toml 中可能没有）
                try
                {
                    // When the authors element is present its String.valueOf text is stored; an
                    // absent element or a failing lookup leaves the empty default.
                    Optional<?> authors = mi.getConfig().getConfigElement("authors");
                    authors.ifPresent(a -> {
                        info.authors = String.valueOf(a);
                    });
                }
                catch (Exception ignored) {}

                list.add(info);
            }
            // Case-insensitive order by id; if the loop throws first, the catch skips this sort
            // and returns the entries added so far unsorted.
            list.sort((a, b) -> a.id.compareToIgnoreCase(b.id));
        }
        catch (Exception ignored) {}
        return list;
    }

    // ==================== Runtime ====================

    private static ReportData.RuntimeInfo collectRuntime(MinecraftServer server)
    {
        ReportData.RuntimeInfo rt = new ReportData.RuntimeInfo();

        // 在线玩家（直接遍历 PlayerList）
        if (server != null)
        {
            PlayerList playerList = server.getPlayerList();
            List<String> names = new ArrayList<>();
            for (ServerPlayer p : playerList.getPlayers())
            {
                names.add(p.getGameProfile().getName());
            }
            // The player count is taken from the names list, so the two always agree; with a null
            // server both keep their defaults of 0 and an empty list.
            rt.onlinePlayers = names.size();
            rt.playerNames = names;
        }

        // 从 SamplingManager 获取实时 uptime 和 TPS
        rt.uptimeSeconds = SamplingManager.INSTANCE.serverUptimeSeconds();
        // Rounded to one decimal: 19.96 becomes 199.6, rounds to 200, then 20.0.
        rt.tps = Math.round(SamplingManager.INSTANCE.currentTps() * 10.0) / 10.0;

        // JVM / System CPU
        OperatingSystemMXBean osBean = osBean();
        if (osBean != null)
        {
            // Both loads are fractions from 0 to 1, or negative when the JVM cannot supply a
            // reading.
            double pCpu = osBean.getProcessCpuLoad();
            double sCpu = osBean.getSystemCpuLoad();
            // Converted to a percent with one decimal: 0.12345 becomes 123.45, rounds to 123, then
            // 12.3; a negative reading becomes null.
            rt.processCpuUsagePercent = pCpu < 0 ? null : Math.round(pCpu * 1000.0) / 10.0;
            rt.systemCpuUsagePercent  = sCpu < 0 ? null : Math.round(sCpu * 1000.0) / 10.0;
        }

        return rt;
    }

    // ==================== Profiling ====================

    private static ReportData.ProfilingResults collectProfiling(SamplingResult result)
    {
        ReportData.ProfilingResults pr = new ReportData.ProfilingResults();
        pr.totalSamples       = result.totalSamples();
        pr.idleSamples        = result.idleSamples();
        pr.activeSamples      = result.activeSamples();
        pr.idlePercentage     = result.idlePercentage();
        pr.activePercentage   = result.activePercentage();

        List<ReportData.Hotspot> hotspots = new ArrayList<>();
        List<String> allStacks = new ArrayList<>();

        // Hotspots keep the order of result.hotspots(); callStacks joins every hotspot's example
        // stacks in that order without removing duplicates, so a stack listed under two hotspots
        // appears twice.
        for (Hotspot h : result.hotspots())
        {
            ReportData.Hotspot d = new ReportData.Hotspot();
            d.method              = h.method();
            d.samples             = h.samples();
            d.percentage          = h.percentage();
            d.inclusiveSamples    = h.inclusiveSamples();
            d.inclusivePercentage = h.inclusivePercentage();
            d.exampleCallStacks   = h.exampleStacks();
            hotspots.add(d);

            allStacks.addAll(h.exampleStacks());
        }

        pr.topHotspots = hotspots;
        pr.callStacks  = allStacks;
        return pr;
    }

    // ==================== Helpers ====================

    private static OperatingSystemMXBean osBean()
    {
        try
        {
            // The pattern match keeps only the com.sun.management subtype imported above; any
            // other bean, or any throwable, gives null.
            return ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean os ? os : null;
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    private static Map<String, String> readServerProperties()
    {
        Map<String, String> map = new HashMap<>();
        try
        {
            // The relative path resolves against the working directory; a missing file or a read
            // error yields an empty map.
            Path path = Paths.get("server.properties");
            if (Files.exists(path))
            {
                Properties props = new Properties();
                try (InputStream in = Files.newInputStream(path))
                {
                    props.load(in);
                }
                for (String key : props.stringPropertyNames())
                {
                    map.put(key, props.getProperty(key));
                }
            }
        }
        catch (Exception ignored) {}
        return map;
    }

    /**
     * Trims before parsing, so " 10 " gives 10; null, blank or non-numeric text gives null.
     */
    private static Integer intOrNull(String s)
    {
        if (s == null) return null;
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    private static String strOrEmpty(Object o)
    {
        return o == null ? "" : String.valueOf(o);
    }

    /**
     * Linear scan by exact, case-sensitive id; empty when no loaded mod matches or ModList cannot
     * be read.
     */
    private static Optional<String> findModVersion(String modId)
    {
        try
        {
            for (IModInfo mi : ModList.get().getMods())
            {
                if (mi.getModId().equals(modId))
                    return Optional.of(mi.getVersion().toString());
            }
        }
        catch (Exception ignored) {}
        return Optional.empty();
    }

    /**
     * Same scan as findModVersion, returning the display name instead of the version.
     */
    private static Optional<String> findModDisplayName(String modId)
    {
        try
        {
            for (IModInfo mi : ModList.get().getMods())
            {
                if (mi.getModId().equals(modId))
                    return Optional.of(mi.getDisplayName());
            }
        }
        catch (Exception ignored) {}
        return Optional.empty();
    }
}
