/*
 * Estimates ticks per second from the gaps between consecutive tick starts, kept in a ring buffer
 * of the last 100 gaps. currentTps averages the stored gaps, caps the result at 20, and reset
 * starts a fresh window.
 */
package com.sollezo.benchmarkserverside.sampling;

/**
 * 滑动窗口 TPS（Ticks Per Second）追踪器。
 * 根据最近 100 tick（约 5 秒）的 tick 间隔计算 TPS。
 */
public class TpsTracker {

    /** 滑动窗口大小（tick 数），100 tick ≈ 5 秒 */
    private static final int WINDOW = 100;

    /**
     * Holds gaps in nanoseconds; index is the next slot to overwrite and count stops at WINDOW.
     */
    private final long[] tickTimes = new long[WINDOW];
    private int index;
    private int count;
    private long lastTickNanos = -1L;

    /**
     * 每 tick 开始时调用，记录与上一次 tick 的间隔。
     */
    public void onServerTickPre() {
        long now = System.nanoTime();
        // The first tick after a reset only records its timestamp.
        if (lastTickNanos > 0L) {
            tickTimes[index] = now - lastTickNanos;
            index = (index + 1) % WINDOW;
            if (count < WINDOW) {
                count++;
            }
        }
        lastTickNanos = now;
    }

    /**
     * @return 当前估算 TPS（上限 20.0）。无数据时返回 20.0。
     */
    public double currentTps() {
        if (count == 0) {
            return 20.0;
        }
        long sum = 0L;
        // Slots fill from 0 upward, so the first n slots hold all stored gaps.
        int n = Math.min(count, WINDOW);
        for (int i = 0; i < n; i++) {
            sum += tickTimes[i];
        }
        double avgMs = (double) sum / n / 1_000_000.0;
        if (avgMs <= 50.0) {
            return 20.0;
        }
        // An average gap of 62.5 ms gives 1000 / 62.5 = 16.0 TPS.
        return Math.min(20.0, 1000.0 / avgMs);
    }

    /**
     * 重置追踪器。
     */
    public void reset() {
        index = 0;
        count = 0;
        lastTickNanos = -1L;
    }
}
