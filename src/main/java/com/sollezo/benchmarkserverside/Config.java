/*
 * Declares the mod's config entries on one shared builder: sampling interval, default duration,
 * stack depth, sample cap and excluded package prefixes, then report directory, hotspot count and
 * the text-output flag. Each static field initializer adds its entry to BUILDER in declaration
 * order, and SPEC is built last from every entry defined before it.
 */
package com.sollezo.benchmarkserverside;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public class Config
{
    /**
     * Used by every initializer below; static fields initialise top to bottom, so this must stay
     * first or the later initializers would see null.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    // ==================== Sampling Settings ====================

    public static final ModConfigSpec.IntValue SAMPLE_INTERVAL_MS = BUILDER
            .comment("CPU 采样间隔（毫秒）。建议 50ms 以上，过短会显著增加采样本身的开销（海森堡效应）。",
                    "CPU sampling interval in milliseconds. Keep >= 50ms to avoid affecting measured performance.")
            .defineInRange("sampling.sampleIntervalMs", 50, 10, 10000);

    /**
     * The 5 to 86400 range is the same range the seconds argument of the start command accepts.
     */
    public static final ModConfigSpec.IntValue SAMPLE_DURATION_SECONDS = BUILDER
            .comment("默认采样时长（秒）。可通过 /bcs start <seconds> 覆盖。")
            .defineInRange("sampling.sampleDurationSeconds", 60, 5, 86400);

    public static final ModConfigSpec.IntValue MAX_STACK_DEPTH = BUILDER
            .comment("每次采样获取的最大栈帧深度。")
            .defineInRange("sampling.maxStackDepth", 60, 10, 500);

    /**
     * Clamped between one thousand and one million; values outside the range are rejected by the
     * spec's range check.
     */
    public static final ModConfigSpec.IntValue MAX_SAMPLES = BUILDER
            .comment("采样数据的最大条数，防止内存溢出。")
            .defineInRange("sampling.maxSamples", 100_000, 1_000, 1_000_000);

    /**
     * An empty list is allowed, in which case no prefix is filtered; the supplier gives an empty
     * string as the template for new elements, and the validator rejects any entry that is not a
     * String.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> EXCLUDED_PACKAGES = BUILDER
            .comment("热点统计时过滤的 JDK / 系统 / 框架包前缀。",
                    "Package prefixes to filter out when computing hotspots.")
            .defineListAllowEmpty(
                    "sampling.excludedPackages",
                    List.of("java.", "jdk.", "sun.", "com.sun.", "org.jline.", "org.slf4j.", "org.apache.logging."),
                    () -> "",
                    obj -> obj instanceof String);

    // ==================== Report Settings ====================

    public static final ModConfigSpec.ConfigValue<String> REPORT_DIRECTORY = BUILDER
            .comment("报告文件保存目录（相对服务器根目录）。")
            .define("report.directory", "benchmark-reports");

    public static final ModConfigSpec.IntValue TOP_HOTSPOTS = BUILDER
            .comment("报告中热点方法 Top N 的数量。")
            .defineInRange("report.topHotspots", 50, 5, 500);

    public static final ModConfigSpec.BooleanValue WRITE_TXT = BUILDER
            .comment("自动生成报告时是否同时输出纯文本版本。")
            .define("report.writeTxt", false);

    /**
     * Must stay the last field, because entries defined after build() would not be part of the
     * built spec.
     */
    static final ModConfigSpec SPEC = BUILDER.build();
}
