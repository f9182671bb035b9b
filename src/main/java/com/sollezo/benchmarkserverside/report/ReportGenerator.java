/*
 * Builds a benchmark report from a sampling result and writes it to disk as pretty-printed JSON,
 * plain text, or both. writeReport first has EnvironmentCollector.collect merge the result with
 * server and environment data. It then resolves the output directory from Config and writes each
 * requested file under one shared timestamped stem. It returns a display path for the last file
 * written. Every failure, whether in collection, directory creation or writing, is logged and
 * returned as null instead of being thrown to the caller.
 */
package com.sollezo.benchmarkserverside.report;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;
import com.sollezo.benchmarkserverside.Config;
import com.sollezo.benchmarkserverside.sampling.SamplingResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * 报告生成器：将采样结果与环境数据组装为 JSON（机器可读）和文本（人类可读）报告并写盘。
 */
public final class ReportGenerator {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Gives a second-resolution stamp shared by the .json and .txt names of one call, so the pair
     * can be matched; two calls in the same second produce the same names, and the later write
     * replaces the earlier file.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /**
     * Only holds static helpers and is never instantiated.
     */
    private ReportGenerator() {
    }

    /**
     * 生成报告并返回最后写入文件的显示路径（相对于服务器工作目录，否则为绝对路径）。
     * 若无法生成或格式无法识别则返回 null。
     *
     * @param format 输出格式：{@code json}、{@code txt} 或 {@code both}；
     *               为 null 时写入 .json，并按 {@link Config#WRITE_TXT} 决定是否写入 .txt。
     */
    public static String writeReport(SamplingResult result, MinecraftServer server, String format) {
        // The single catch turns any exception from collection, directory creation or writing into
        // a logged error and a null return.
        try {
            ReportData data = EnvironmentCollector.collect(server, result);
            File dir = resolveReportDirectory();
            // The exists check comes first because mkdirs returns false for a directory that is
            // already there.
            if (!dir.exists() && !dir.mkdirs()) {
                LOGGER.error("[BenchmarkServerside] 无法创建报告目录：{}", dir);
                return null;
            }
            String stamp = LocalDateTime.now().format(FILE_TIME);
            // Format matching is exact and case-sensitive: "both" sets both flags, "json" or "txt"
            // sets one, null means JSON plus text only if WRITE_TXT is on, and any other value
            // such as "JSON" sets neither.
            boolean json = format == null || format.equals("json") || format.equals("both");
            boolean txt = (format != null && (format.equals("txt") || format.equals("both")))
                    || (format == null && Config.WRITE_TXT.getAsBoolean());
            // Holds the bare name of the last file written, so with "both" the .txt name is
            // returned because it is written second.
            String written = null;
            if (json) {
                String name = "benchmark_" + stamp + ".json";
                Path path = dir.toPath().resolve(name);
                Files.writeString(path, GSON.toJson(data), StandardCharsets.UTF_8);
                LOGGER.info("[BenchmarkServerside] JSON 报告已生成：{}", path);
                written = name;
            }
            if (txt) {
                String name = "benchmark_" + stamp + ".txt";
                Path path = dir.toPath().resolve(name);
                Files.writeString(path, toText(data), StandardCharsets.UTF_8);
                LOGGER.info("[BenchmarkServerside] 文本报告已生成：{}", path);
                written = name;
            }
            // Reached only when neither flag was set, which means the format string was not
            // recognised.
            if (written == null) {
                LOGGER.error("[BenchmarkServerside] 未识别报告格式：{}", format);
                return null;
            }
            return displayPath(dir, written);
        } catch (Exception e) {
            LOGGER.error("[BenchmarkServerside] 报告生成失败", e);
            return null;
        }
    }

    /** 相对于服务器工作目录的显示路径；在工作目录之外则返回绝对路径。 */
    private static String displayPath(File dir, String name) {
        // Both paths are switched to forward slashes so the prefix test works the same on Windows;
        // with cwd /srv/mc and dir /srv/mc/reports the result is "reports/benchmark_<stamp>.json".
        String cwd = System.getProperty("user.dir").replace('\\', '/');
        String d = dir.getAbsolutePath().replace('\\', '/');
        if (d.startsWith(cwd)) {
            // Strips the slashes left after removing the cwd prefix so the result reads as a
            // relative path.
            return d.substring(cwd.length()).replaceFirst("^/+", "") + "/" + name;
        }
        // Outside the working directory the full absolute path is returned, using the platform
        // separators.
        return new File(dir, name).getAbsolutePath();
    }

    /**
     * An absolute REPORT_DIRECTORY is used as it is; a relative one such as "reports" is resolved
     * against user.dir, the same base that displayPath trims.
     */
    private static File resolveReportDirectory() {
        String cfg = Config.REPORT_DIRECTORY.get();
        File dir = new File(cfg);
        if (!dir.isAbsolute()) {
            dir = new File(System.getProperty("user.dir"), cfg);
        }
        return dir;
    }

    /**
     * Renders the fixed sections in order: header, server, system, config, plugins, mods, runtime,
     * sampling and call stacks. Values are appended as they are stored, so only the hotspot lines
     * get extra formatting.
     */
    private static String toText(ReportData d) {
        StringBuilder sb = new StringBuilder();
        sb.append("================ Benchmark Serverside 性能报告 ================\n");
        sb.append("生成时间: ").append(d.timestamp).append('\n');
        sb.append("采样时长: ").append(d.samplingDurationSeconds)
                .append(" 秒，采样间隔: ").append(d.samplingIntervalMs).append(" ms\n");

        sb.append("\n--- 服务器信息 ---\n");
        sb.append("类型: ").append(d.serverInfo.type)
                .append("  版本: ").append(d.serverInfo.version)
                .append("  游戏版本: ").append(d.serverInfo.minecraftVersion).append('\n');
        sb.append("世界: ").append(String.join(", ", d.serverInfo.worlds)).append('\n');

        sb.append("\n--- 系统环境 ---\n");
        sb.append("Java: ").append(d.environment.javaVersion).append('\n');
        sb.append("JVM 参数: ").append(d.environment.jvmArgs).append('\n');
        sb.append("操作系统: ").append(d.environment.os).append('\n');
        sb.append("CPU 核心数: ").append(d.environment.cpuCores).append('\n');
        sb.append("系统内存: ").append(d.environment.totalMemoryMb).append(" MB（空闲 ")
                .append(d.environment.freeMemoryMb).append(" MB）\n");
        sb.append("JVM 堆: ").append(d.environment.heapUsedMb).append(" / ").append(d.environment.heapMaxMb)
                .append(" MB\n");
        sb.append("磁盘剩余: ").append(d.environment.diskFreeGb).append(" GB\n");

        sb.append("\n--- 服务器配置 ---\n");
        sb.append("视距: ").append(d.config.viewDistance)
                .append("  模拟距离: ").append(d.config.simulationDistance)
                .append("  实体广播范围: ").append(d.config.entityBroadcastRangePercentage)
                .append("  网络压缩阈值: ").append(d.config.networkCompressionThreshold)
                .append("  最大玩家数: ").append(d.config.maxPlayers).append('\n');

        // The count goes in the heading, so an empty list prints a "(0)" heading with no lines
        // under it.
        sb.append("\n--- 插件 (").append(d.plugins.size()).append(") ---\n");
        for (ReportData.PluginInfo p : d.plugins) {
            sb.append(" - ").append(p.name).append(" v").append(p.version)
                    .append("  作者: ").append(p.authors)
                    .append("  依赖: ").append(p.dependencies)
                    .append("  描述: ").append(p.description).append('\n');
        }

        sb.append("\n--- 模组 (").append(d.mods.size()).append(") ---\n");
        for (ReportData.ModInfo m : d.mods) {
            sb.append(" - ").append(m.id).append(" (").append(m.name).append(") v")
                    .append(m.version).append("  作者: ").append(m.authors).append('\n');
        }

        sb.append("\n--- 运行时 ---\n");
        sb.append("在线玩家: ").append(d.runtime.onlinePlayers).append(" [")
                .append(String.join(", ", d.runtime.playerNames)).append("]\n");
        sb.append("TPS: ").append(d.runtime.tps).append('\n');
        sb.append("进程 CPU: ").append(d.runtime.processCpuUsagePercent).append("%   系统 CPU: ")
                .append(d.runtime.systemCpuUsagePercent).append("%\n");
        sb.append("服务器运行时长: ").append(d.runtime.uptimeSeconds).append(" 秒\n");

        sb.append("\n--- 采样结果 ---\n");
        sb.append("总样本: ").append(d.profilingResults.totalSamples)
                .append("（空闲 ").append(d.profilingResults.idleSamples)
                .append(" / ").append(d.profilingResults.idlePercentage).append("%，活跃 ")
                .append(d.profilingResults.activeSamples).append(" / ")
                .append(d.profilingResults.activePercentage).append("%）\n");
        // i numbers the hotspots from 1. %2d right-aligns that number, %-60s pads the method name
        // to 60 columns, %% prints a literal percent sign, and %n uses the platform line separator
        // instead of '\n'.
        int i = 1;
        for (ReportData.Hotspot h : d.profilingResults.topHotspots) {
            sb.append(String.format("%2d. %-60s 采样 %d（%.1f%%） 总出现 %d（%.1f%%）%n",
                    i++, h.method, h.samples, h.percentage, h.inclusiveSamples, h.inclusivePercentage));
        }

        // The whole section is skipped when there are no stacks; each stack that is printed is
        // followed by a blank line.
        if (!d.profilingResults.callStacks.isEmpty()) {
            sb.append("\n--- 代表性调用栈 ---\n");
            for (String stack : d.profilingResults.callStacks) {
                sb.append(stack).append("\n\n");
            }
        }
        return sb.toString();
    }
}
