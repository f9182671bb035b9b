/*
 * Profiles one target thread by polling its stack through ThreadMXBean on a daemon thread at a
 * fixed interval. start launches the loop. It runs until the duration deadline passes, running is
 * cleared by stop or requestStop, or it is interrupted, then it runs the onFinished callback on
 * the sampler thread. The volatile running flag and the start timestamps are shared between the
 * caller and the sampler thread, and the samples list is shared with whichever thread calls
 * compileResult. compileResult should run after sampling ends. It marks stacks as idle by their
 * top frame, counts self and inclusive hits for non-excluded methods, and ranks the methods by
 * self count.
 */
package com.sollezo.benchmarkserverside.sampling;

import com.mojang.logging.LogUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * 高频堆栈采样器。
 *
 * <p>由一个独立的采样线程以固定间隔连续抓取目标线程的堆栈快照，
 * 采样结束后再对原始快照做聚合统计，得出独占与总出现次数的热点方法。
 */
public class CpuSampler {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** 视为空闲的栈顶模式；来自这些模式的样本不计入活跃热点统计。 */
    private static final String[][] IDLE_FRAMES = {
            {"java.lang.Thread", "sleep"},
            {"java.lang.Thread", "yield"},
            {"java.lang.Thread", "onSpinWait"},
            {"java.lang.Object", "wait"},
            {"jdk.internal.misc.Unsafe", "park"},
            {"java.util.concurrent.locks.LockSupport", "park"},
            {"java.util.concurrent.locks.LockSupport", "parkNanos"},
    };

    private final Thread target;
    private final int intervalMs;
    /**
     * Computed with a long multiplication, so 3600 seconds gives 3.6e12 ns without int overflow.
     */
    private final long durationNanos;
    /**
     * Passed to getThreadInfo to cap how many frames each snapshot keeps.
     */
    private final int maxDepth;
    /**
     * Once the cap is reached the loop keeps polling until the deadline but stores nothing more.
     */
    private final int maxSamples;
    /**
     * Class-name prefixes whose frames are left out of every method key, self attribution and
     * inclusive count.
     */
    private final List<String> excludedPrefixes;
    /**
     * Runs on the sampler thread after the loop ends for any reason, including an exception or a
     * stop request.
     */
    private final Runnable onFinished;

    /**
     * Volatile so that a stop issued from another thread is seen by the loop on its next check.
     */
    private volatile boolean running;
    private Thread samplerThread;

    /** 由采样线程写入、报告生成线程读取的共享快照缓冲区。 */
    private final List<StackTraceElement[]> samples = new ArrayList<>();

    /**
     * Zero until start is called; elapsedMillis reads zero as "not started".
     */
    private volatile long startNanos;
    /**
     * Wall-clock time, used only for the report's start timestamp; durations use nanoTime, which
     * clock changes do not affect.
     */
    private volatile long startWallMillis;

    public CpuSampler(Thread target, int intervalMs, int durationSeconds, int maxDepth, int maxSamples,
                      List<String> excludedPrefixes, Runnable onFinished) {
        this.target = target;
        this.intervalMs = intervalMs;
        this.durationNanos = durationSeconds * 1_000_000_000L;
        this.maxDepth = maxDepth;
        this.maxSamples = maxSamples;
        this.excludedPrefixes = excludedPrefixes;
        this.onFinished = onFinished;
    }

    public void start() {
        // A second call while sampling is under way does nothing.
        if (running) return;
        running = true;
        // Set before the thread starts, so runLoop's deadline and elapsedMillis see these values.
        startNanos = System.nanoTime();
        startWallMillis = System.currentTimeMillis();
        samplerThread = new Thread(this::runLoop, "Benchmark-CPU-Sampler");
        // As a daemon thread, the sampler does not keep the JVM alive at shutdown.
        samplerThread.setDaemon(true);
        samplerThread.start();
    }

    /**
     * 请求停止并阻塞等待采样线程结束（最多 5 秒）。
     * 在采样线程自身中调用时不会等待。
     */
    public void stop() {
        running = false;
        // Joining from the sampler thread itself would block for the full 5 s timeout, because a
        // thread cannot end while it waits on itself.
        if (samplerThread != null && samplerThread != Thread.currentThread()) {
            try {
                samplerThread.join(5000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that join cleared, so callers can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * 非阻塞请求停止 —— 可安全地从服务器主线程调用。实际结束由采样线程完成。
     */
    public void requestStop() {
        running = false;
    }

    private void runLoop() {
        ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
        long targetId = target.threadId();
        long deadline = startNanos + durationNanos;
        try {
            // Stops on whichever comes first: a stop request or the deadline.
            while (running && System.nanoTime() < deadline) {
                long t0 = System.nanoTime();
                // Returns null when the target thread is no longer alive, so that case is skipped
                // rather than stored.
                ThreadInfo info = tmx.getThreadInfo(targetId, maxDepth);
                if (info != null) {
                    StackTraceElement[] stack = info.getStackTrace();
                    if (stack != null && stack.length > 0 && samples.size() < maxSamples) {
                        samples.add(stack);
                    }
                }
                // The capture time is subtracted so each iteration lasts about one interval: with
                // intervalMs 10 and a 3 ms capture the loop sleeps 7 ms, and a capture longer than
                // the interval skips the sleep entirely.
                long elapsed = System.nanoTime() - t0;
                long sleepNanos = intervalMs * 1_000_000L - elapsed;
                if (sleepNanos > 0) {
                    try {
                        // Splits the nanoseconds into millis plus a remainder, so 7,250,000 ns
                        // becomes sleep(7, 250000).
                        Thread.sleep(sleepNanos / 1_000_000L, (int) (sleepNanos % 1_000_000L));
                    } catch (InterruptedException e) {
                        // An interrupt ends sampling early; the finally block still clears running
                        // and runs the callback.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("[BenchmarkServerside] 采样过程中发生异常", e);
        } finally {
            // Cleared here too, so isRunning reports false when the deadline ended the loop and
            // before the callback runs.
            running = false;
            if (onFinished != null) {
                try {
                    onFinished.run();
                } catch (Exception e) {
                    LOGGER.error("[BenchmarkServerside] 采样结束回调执行失败", e);
                }
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public long elapsedMillis() {
        // Counts from startNanos and keeps increasing after sampling has ended.
        return startNanos == 0 ? 0 : (System.nanoTime() - startNanos) / 1_000_000L;
    }

    public long elapsedSeconds() {
        return elapsedMillis() / 1000L;
    }

    public int durationSeconds() {
        return (int) (durationNanos / 1_000_000_000L);
    }

    public int sampleCount() {
        return samples.size();
    }

    /**
     * 将原始堆栈快照汇总为带空闲 / 活跃拆分的 {@link SamplingResult}。
     */
    public SamplingResult compileResult(int topN) {
        // end is the time of compilation, not the moment sampling stopped.
        long start = startWallMillis;
        long end = System.currentTimeMillis();
        int total = samples.size();
        int idle = 0;

        Map<String, Integer> selfCounts = new HashMap<>();
        Map<String, Integer> inclCounts = new HashMap<>();

        for (StackTraceElement[] stack : samples) {
            if (isIdleStack(stack)) {
                idle++;
                continue;
            }
            // 每个堆栈中每个方法只计入一次（即总出现次数）
            Set<String> seen = new HashSet<>();
            for (StackTraceElement frame : stack) {
                String key = frameKey(frame);
                if (key == null) continue;
                if (seen.add(key)) {
                    inclCounts.merge(key, 1, Integer::sum);
                }
            }
            // Self time goes to the first non-excluded frame from the top, so time spent in
            // excluded code is charged to the nearest caller outside the excluded prefixes. A
            // stack made only of excluded frames counts as active but adds to no hotspot.
            String selfKey = firstGameFrame(stack);
            if (selfKey != null) {
                selfCounts.merge(selfKey, 1, Integer::sum);
            }
        }

        int active = total - idle;
        List<Hotspot> hotspots = new ArrayList<>();

        // Ranks by self count in descending order; ties come out in HashMap iteration order, and
        // the list is cut to topN.
        selfCounts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(topN)
                .forEach(entry -> {
                    String method = entry.getKey();
                    int self = entry.getValue();
                    // The self frame is also counted in inclusive, so incl is always at least
                    // self.
                    int incl = inclCounts.getOrDefault(method, 0);
                    hotspots.add(new Hotspot(
                            method,
                            self,
                            total == 0 ? 0 : round1(self * 100.0 / total),
                            incl,
                            total == 0 ? 0 : round1(incl * 100.0 / total),
                            findExampleStacks(method, 3)
                    ));
                });

        return new SamplingResult(
                start, end, intervalMs, maxDepth, total, idle, active,
                total == 0 ? 0 : round1(idle * 100.0 / total),
                total == 0 ? 0 : round1(active * 100.0 / total),
                hotspots
        );
    }

    /**
     * Scans the samples in capture order and keeps the first maxExamples stacks whose self frame
     * is targetMethod.
     */
    private List<String> findExampleStacks(String targetMethod, int maxExamples) {
        List<String> result = new ArrayList<>();
        for (StackTraceElement[] stack : samples) {
            if (!targetMethod.equals(firstGameFrame(stack))) continue;
            result.add(formatStack(stack));
            if (result.size() >= maxExamples) break;
        }
        return result;
    }

    private boolean isIdleStack(StackTraceElement[] stack) {
        // A stack with no frames counts as idle.
        if (stack.length == 0) return true;
        StackTraceElement top = stack[0];
        for (String[] pair : IDLE_FRAMES) {
            if (top.getClassName().equals(pair[0]) && top.getMethodName().equals(pair[1])) {
                return true;
            }
        }
        // 栈顶位于 NIO 通道实现中的样本视为空闲。
        return top.getClassName().startsWith("sun.nio.ch.");
    }

    private String frameKey(StackTraceElement frame) {
        String cls = frame.getClassName();
        // null signals an excluded class to both callers.
        if (isExcluded(cls)) return null;
        // Parameter types are omitted, so overloads of a method share a single key such as
        // com.example.Foo.bar().
        return cls + "." + frame.getMethodName() + "()";
    }

    /**
     * Walks from the top of the stack and returns the first non-excluded key, or null if every
     * frame is excluded.
     */
    private String firstGameFrame(StackTraceElement[] stack) {
        for (StackTraceElement frame : stack) {
            String key = frameKey(frame);
            if (key != null) return key;
        }
        return null;
    }

    private boolean isExcluded(String className) {
        for (String prefix : excludedPrefixes) {
            if (className.startsWith(prefix)) return true;
        }
        return false;
    }

    private String formatStack(StackTraceElement[] stack) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < stack.length; i++) {
            if (i > 0) sb.append('\n');
            // Indents two spaces per level of depth, capped at 8 levels (16 spaces), so deep
            // stacks do not drift right.
            for (int j = 0; j < i && j < 8; j++) sb.append("  ");
            sb.append(stack[i].getClassName()).append('.').append(stack[i].getMethodName()).append("()");
        }
        return sb.toString();
    }

    private static double round1(double v) {
        // Rounds to one decimal place, with halves rounding up: 14.25 becomes 142.5, which
        // Math.round makes 143, giving 14.3.
        return Math.round(v * 10.0) / 10.0;
    }
}
