/*
 * Plain mutable data classes that Gson serialises into the JSON report, with each field's JSON key
 * fixed in snake_case by @SerializedName. The root holds run metadata plus one nested object per
 * report section. Every section starts non-null with empty strings, empty lists or zeros, so the
 * JSON keeps its full shape even for a section nobody fills. Boxed numeric fields (Long, Double,
 * Integer) instead default to null, marking values that could not be read.
 */
package com.sollezo.benchmarkserverside.report;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * JSON 报告的根数据结构。
 */
public class ReportData
{
    @SerializedName("timestamp")
    public String timestamp;

    @SerializedName("sampling_duration_seconds")
    public double samplingDurationSeconds;

    @SerializedName("sampling_interval_ms")
    public int samplingIntervalMs;

    /**
     * Initialised up front so this section serialises as an object even when no collector replaces
     * it.
     */
    @SerializedName("server_info")
    public ServerInfo serverInfo = new ServerInfo();

    @SerializedName("environment")
    public EnvironmentInfo environment = new EnvironmentInfo();

    @SerializedName("config")
    public ServerConfigInfo config = new ServerConfigInfo();

    /**
     * List.of() is immutable, so collectors must assign a new list rather than add to this one.
     */
    @SerializedName("plugins")
    public List<PluginInfo> plugins = List.of();

    @SerializedName("mods")
    public List<ModInfo> mods = List.of();

    @SerializedName("runtime")
    public RuntimeInfo runtime = new RuntimeInfo();

    @SerializedName("profiling_results")
    public ProfilingResults profilingResults = new ProfilingResults();

    // ==================== Server Info ====================

    public static class ServerInfo
    {
        @SerializedName("type")
        public String type = "";

        @SerializedName("version")
        public String version = "";

        @SerializedName("minecraft_version")
        public String minecraftVersion = "";

        @SerializedName("worlds")
        public List<String> worlds = List.of();
    }

    // ==================== Environment ====================

    public static class EnvironmentInfo
    {
        @SerializedName("java_version")
        public String javaVersion = "";

        @SerializedName("jvm_args")
        public String jvmArgs = "";

        @SerializedName("os")
        public String os = "";

        @SerializedName("cpu_cores")
        public int cpuCores = 0;

        /**
         * Boxed so null can mean unavailable; Gson leaves null fields out of the output unless the
         * Gson instance is built with serializeNulls.
         */
        @SerializedName("total_memory_mb")
        public Long totalMemoryMb;

        @SerializedName("free_memory_mb")
        public Long freeMemoryMb;

        @SerializedName("heap_max_mb")
        public Long heapMaxMb;

        @SerializedName("heap_used_mb")
        public Long heapUsedMb;

        /**
         * Already rounded to one decimal place by the collector before it is stored here.
         */
        @SerializedName("disk_free_gb")
        public Double diskFreeGb;
    }

    // ==================== Server Config ====================

    public static class ServerConfigInfo
    {
        /**
         * Null when neither the dedicated server's parsed properties nor the server.properties
         * file supplied an integer.
         */
        @SerializedName("view_distance")
        public Integer viewDistance;

        @SerializedName("simulation_distance")
        public Integer simulationDistance;

        @SerializedName("entity_broadcast_range_percentage")
        public Integer entityBroadcastRangePercentage;

        @SerializedName("network_compression_threshold")
        public Integer networkCompressionThreshold;

        @SerializedName("max_players")
        public Integer maxPlayers;
    }

    // ==================== Mods ====================

    public static class ModInfo
    {
        @SerializedName("id")
        public String id = "";

        @SerializedName("name")
        public String name = "";

        @SerializedName("version")
        public String version = "";

        @SerializedName("authors")
        public String authors = "";
    }

    // ==================== Plugins ====================

    public static class PluginInfo
    {
        @SerializedName("name")
        public String name = "";

        @SerializedName("version")
        public String version = "";

        @SerializedName("authors")
        public String authors = "";

        @SerializedName("dependencies")
        public String dependencies = "";

        @SerializedName("description")
        public String description = "";
    }

    // ==================== Runtime ====================

    public static class RuntimeInfo
    {
        /**
         * When set by the collector this equals the size of playerNames.
         */
        @SerializedName("online_players")
        public int onlinePlayers = 0;

        @SerializedName("player_names")
        public List<String> playerNames = List.of();

        /**
         * Defaults to 20.0, the normal tick rate, though the collector always overwrites it with
         * the manager's rounded reading.
         */
        @SerializedName("tps")
        public double tps = 20.0;

        /**
         * Null when the OS bean is missing or reports a negative load; otherwise a percent with
         * one decimal.
         */
        @SerializedName("process_cpu_usage_percent")
        public Double processCpuUsagePercent;

        @SerializedName("system_cpu_usage_percent")
        public Double systemCpuUsagePercent;

        @SerializedName("server_uptime_seconds")
        public Long uptimeSeconds;
    }

    // ==================== Profiling ====================

    public static class ProfilingResults
    {
        @SerializedName("total_samples")
        public int totalSamples = 0;

        @SerializedName("idle_samples")
        public int idleSamples = 0;

        @SerializedName("active_samples")
        public int activeSamples = 0;

        @SerializedName("idle_percentage")
        public double idlePercentage = 0.0;

        @SerializedName("active_percentage")
        public double activePercentage = 0.0;

        /**
         * Keeps the order in which the SamplingResult listed its hotspots.
         */
        @SerializedName("top_hotspots")
        public List<Hotspot> topHotspots = List.of();

        /**
         * Flat concatenation of every hotspot's example stacks in hotspot order, so it can repeat
         * stacks that several hotspots share.
         */
        @SerializedName("call_stacks")
        public List<String> callStacks = List.of();
    }

    /**
     * 热点方法数据。
     */
    public static class Hotspot
    {
        @SerializedName("method")
        public String method = "";

        @SerializedName("samples")
        public int samples = 0;

        @SerializedName("percentage")
        public double percentage = 0.0;

        @SerializedName("inclusive_samples")
        public int inclusiveSamples = 0;

        @SerializedName("inclusive_percentage")
        public double inclusivePercentage = 0.0;

        /**
         * The collector assigns this straight from each sampled hotspot's example stacks.
         */
        @SerializedName("example_call_stacks")
        public List<String> exampleCallStacks = List.of();
    }
}
