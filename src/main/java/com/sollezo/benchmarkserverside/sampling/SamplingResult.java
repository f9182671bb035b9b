package com.sollezo.benchmarkserverside.sampling;

import java.util.List;

/**
 * 一次采样的不可变结果快照。
 *
 * @param startTimeMillis   采样开始时间（毫秒）
 * @param endTimeMillis     采样结束时间（毫秒）
 * @param intervalMs        采样间隔（毫秒）
 * @param maxStackDepth     采样栈保留的最大深度
 * @param totalSamples      总采样次数
 * @param idleSamples       空闲采样次数
 * @param activeSamples     活跃采样次数
 * @param idlePercentage    空闲占比
 * @param activePercentage  活跃占比
 * @param hotspots          热点方法列表
 */
public record SamplingResult(
        long startTimeMillis,
        long endTimeMillis,
        int intervalMs,
        int maxStackDepth,
        int totalSamples,
        int idleSamples,
        int activeSamples,
        double idlePercentage,
        double activePercentage,
        List<Hotspot> hotspots
) {
    public long durationMillis() {
        // Clamped so an end time before the start never yields a negative duration.
        return Math.max(0L, endTimeMillis - startTimeMillis);
    }

    public double durationSeconds() {
        // Rounds to one decimal: 12,345 ms becomes 123.45, then 123, then 12.3 s.
        return Math.round(durationMillis() / 100.0) / 10.0;
    }
}
