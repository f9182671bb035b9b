/*
 * Coordinates one CPU-sampling benchmark of the server main thread at a time, keeping the server
 * reference, the active CpuSampler, a sampling flag, the last SamplingResult, the last report path
 * and a TpsTracker in one shared instance. The server lifecycle hooks set and clear the server
 * reference and feed tick timings to the tracker. The command methods start, stop, query and
 * export, and each returns a chat message instead of throwing. When a sampler ends it calls
 * onSamplingFinished, which compiles the result and writes a report on the server thread.
 */
package com.sollezo.benchmarkserverside.sampling;

import com.mojang.logging.LogUtils;
import com.sollezo.benchmarkserverside.Config;
import com.sollezo.benchmarkserverside.report.ReportGenerator;

import java.util.ArrayList;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * 采样管理器单例。负责保存当前服务器引用、采样状态机、最近一次结果以及 TPS 追踪。
 * 同一时刻仅允许一个采样器运行；完成后可重复导出报告。
 */
public enum SamplingManager {

    /**
     * The single enum constant is the only instance, so all command handlers and hooks share this
     * state.
     */
    INSTANCE;

    private static final Logger LOGGER = LogUtils.getLogger();

    private final TpsTracker tpsTracker = new TpsTracker();
    /**
     * These fields are read by command handlers and written by the finish callback, which may run
     * off the server thread, as the thread check in onSamplingFinished allows.
     */
    private volatile MinecraftServer server;
    private volatile CpuSampler sampler;
    private volatile boolean sampling;
    private volatile SamplingResult lastResult;
    private volatile String lastReportPath;
    /**
     * Stays 0 until onServerStarting runs, and serverUptimeSeconds treats 0 as "not started".
     */
    private long serverStartMillis;

    // ---------------------------------------------------------------
    // 服务器生命周期
    // ---------------------------------------------------------------

    public void onServerStarting(MinecraftServer server) {
        this.server = server;
        this.serverStartMillis = System.currentTimeMillis();
        // Clears intervals left from an earlier server run, so the first tick of this run records
        // no gap.
        this.tpsTracker.reset();
        LOGGER.info("[BenchmarkServerside] 服务器启动，性能基准测试模组已就绪。");
    }

    public void onServerTickPre() {
        tpsTracker.onServerTickPre();
    }

    public void onServerStopped() {
        CpuSampler s = this.sampler;
        if (s != null && s.isRunning()) {
            s.stop();
        }
        // Clearing the sampler and flag lets a later start proceed, while the null server makes
        // start refuse until the next onServerStarting.
        this.sampler = null;
        this.sampling = false;
        this.server = null;
        LOGGER.info("[BenchmarkServerside] 服务器已停止。");
    }

    // ---------------------------------------------------------------
    // 采样控制（命令入口）
    // ---------------------------------------------------------------

    /**
     * @return 成功提示信息；无法开始采样时返回错误信息
     */
    public String start(CommandSourceStack source, int durationSeconds, int intervalMs) {
        if (this.sampling) {
            return "§c已有采样正在进行中，请先执行 /bcs stop 停止当前采样。";
        }
        MinecraftServer srv = this.server;
        if (srv == null) {
            return "§c服务器尚未就绪，无法开始采样。";
        }
        // The server's running thread is the thread that gets sampled.
        Thread target = srv.getRunningThread();
        if (target == null) {
            return "§c无法获取服务器主线程，采样无法开始。";
        }

        // Non-positive arguments fall back to the configured values, so start(source, 0, 10) uses
        // the configured duration with a 10 ms interval.
        int dur = durationSeconds > 0 ? durationSeconds : Config.SAMPLE_DURATION_SECONDS.getAsInt();
        int itv = intervalMs > 0 ? intervalMs : Config.SAMPLE_INTERVAL_MS.getAsInt();

        CpuSampler s = new CpuSampler(
                target, itv, dur,
                Config.MAX_STACK_DEPTH.getAsInt(),
                Config.MAX_SAMPLES.getAsInt(),
                new ArrayList<>(Config.EXCLUDED_PACKAGES.get()),
                this::onSamplingFinished
        );
        // The sampler is stored and the flag set before start(), so the finish callback reads this
        // sampler from the field.
        this.sampler = s;
        this.sampling = true;
        s.start();

        LOGGER.info("[BenchmarkServerside] 开始采样：间隔 {}ms，时长 {}s（发起人：{}）", itv, dur, source.getTextName());
        return String.format(
                "§a已开始采样服务器主线程：间隔 %dms，时长 %d 秒。采样在后台进行，不影响服务器运行。使用 /bcs status 查看进度，/bcs stop 可提前停止。",
                itv, dur
        );
    }

    public String stop(CommandSourceStack source) {
        CpuSampler s = this.sampler;
        // Refuses when nothing is running, and no report is written here.
        if (s == null || !s.isRunning()) {
            return "§c当前没有正在进行的采样。";
        }
        s.stop();
        LOGGER.info("[BenchmarkServerside] 采样已手动停止（发起人：{}）。", source.getTextName());
        return "§a已停止采样，报告即将生成。生成后可通过 /bcs report 重新导出。";
    }

    public String status(CommandSourceStack source) {
        CpuSampler s = this.sampler;
        // Progress of a running sample takes priority over the last finished result.
        if (s != null && s.isRunning()) {
            return String.format(
                    "§e正在采样中：已采样 %d / %d 秒，采样计数 %d。",
                    s.elapsedSeconds(), s.durationSeconds(), s.sampleCount()
            );
        }
        if (this.lastResult != null) {
            return String.format(
                    "§a最近一次采样已完成：共 %d 个样本，耗时 %.1f 秒。报告：%s（可使用 /bcs report 重新导出）",
                    this.lastResult.totalSamples(),
                    this.lastResult.durationSeconds(),
                    this.lastReportPath == null ? "未生成" : this.lastReportPath
            );
        }
        return "§e当前没有采样记录。使用 /bcs start 开始一次采样。";
    }

    public String report(CommandSourceStack source, String format) {
        if (this.lastResult == null) {
            return "§c没有可导出的采样结果。请先使用 /bcs start 开始采样。";
        }
        // Each call writes a new report using the requested format and replaces lastReportPath; a
        // null path means the write failed.
        String path = ReportGenerator.writeReport(this.lastResult, this.server, format);
        if (path == null) {
            return "§c报告生成失败，请查看服务端日志。";
        }
        this.lastReportPath = path;
        LOGGER.info("[BenchmarkServerside] 报告已手动导出：{}（发起人：{}）", path, source.getTextName());
        return "§a报告已生成：" + path;
    }

    // ---------------------------------------------------------------
    // 内部回调
    // ---------------------------------------------------------------

    private void onSamplingFinished() {
        CpuSampler s = this.sampler;
        // The flag is cleared before compiling, so a new start is allowed even if compiling
        // throws.
        this.sampling = false;
        if (s == null) return;
        SamplingResult result;
        try {
            result = s.compileResult(Config.TOP_HOTSPOTS.getAsInt());
        } catch (Exception e) {
            LOGGER.error("[BenchmarkServerside] 采样结果编译失败", e);
            // On failure the previous lastResult and report path stay as they were.
            return;
        }
        this.lastResult = result;
        LOGGER.info(
                "[BenchmarkServerside] 采样结束：共 {} 个样本（空闲 {}，活跃 {}），正在生成报告……",
                result.totalSamples(), result.idleSamples(), result.activeSamples()
        );

        // 报告交由服务端主线程写入；已在主线程或服务器未运行时直接写入。
        MinecraftServer srv = this.server;
        // Uses the server captured above and the default format, and records the path only on
        // success.
        Runnable writer = () -> {
            String path = ReportGenerator.writeReport(result, srv, null);
            if (path != null) {
                this.lastReportPath = path;
                LOGGER.info("[BenchmarkServerside] 报告已自动生成：{}", path);
            }
        };
        if (srv != null && srv.isRunning()) {
            if (srv.getRunningThread() == Thread.currentThread()) {
                // Already on the server thread, so it writes at once.
                writer.run();
            } else {
                // Hands the write to the server thread.
                srv.executeIfPossible(writer);
            }
        } else {
            // With no running server, it writes on the current thread.
            writer.run();
        }
    }

    // ---------------------------------------------------------------
    // 外部查询
    // ---------------------------------------------------------------

    public boolean isSampling() {
        return this.sampling;
    }

    public double currentTps() {
        return tpsTracker.currentTps();
    }

    public Long serverUptimeSeconds() {
        if (this.serverStartMillis == 0L) {
            return null;
        }
        // Integer division truncates, so 2999 ms of uptime reports 2 seconds.
        return (System.currentTimeMillis() - this.serverStartMillis) / 1000L;
    }

    public SamplingResult lastResult() {
        return this.lastResult;
    }
}
