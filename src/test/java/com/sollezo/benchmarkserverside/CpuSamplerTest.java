/*
 * Runs CpuSampler against a private thread instead of the server. The thread spins in hot() for
 * 200 ms, then in Host.busy for 100 ms, then parks for 500 ms. The test checks the sample cap, the
 * idle/active split, the hotspot list cut to one, and how self and inclusive counts relate.
 */
package com.sollezo.benchmarkserverside;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sollezo.benchmarkserverside.sampling.CpuSampler;
import com.sollezo.benchmarkserverside.sampling.Hotspot;
import com.sollezo.benchmarkserverside.sampling.SamplingResult;

import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.Test;

class CpuSamplerTest {
    @Test
    void compileResultSplitsIdleAndCountsSelfAndInclusiveHotspots() throws Exception {
        // about 40 samples in hot(), 20 in warm(), then parked (idle) past the limit of 100 samples
        Thread target = new Thread(() -> {
            outer();
            // The park keeps the thread alive past the cap. About 800 ms of life at a 5 ms pace
            // would be some 160 samples, so the 100th sample falls while it is parked.
            LockSupport.parkNanos(500_000_000L);
        });
        CpuSampler sampler = new CpuSampler(target, 5, 10, 60, 100, List.of("java.", "jdk."), null);
        target.start();
        sampler.start();
        // join() returns only after the park, so by then the sampler has hit its cap.
        target.join();
        sampler.stop();

        SamplingResult result = sampler.compileResult(1);
        // Exactly 100 although the thread lived longer: the cap stops counting.
        assertEquals(100, result.totalSamples());
        assertEquals(100, result.idleSamples() + result.activeSamples());
        assertTrue(result.idleSamples() > 0 && result.activeSamples() > 0);
        // Host.busy also collected about 20 active samples. A single entry therefore means the
        // list is cut to one, and hot(), with about 40, ranks first.
        assertEquals(1, result.hotspots().size());
        Hotspot top = result.hotspots().getFirst();
        // the first frame outside java./jdk. is the self method; the recursion counts once a stack
        assertEquals(CpuSamplerTest.class.getName() + ".hot()", top.method());
        // Every stack topped by hot() also contains hot(), so self samples can never outnumber
        // inclusive ones.
        assertTrue(top.inclusiveSamples() >= top.samples() && top.inclusiveSamples() <= result.activeSamples());
        assertTrue(top.exampleStacks().getFirst().contains(CpuSamplerTest.class.getName() + ".hot()"));
    }

    private static void outer() {
        // hot(3, …) nests four frames that all spin until one shared deadline 200 ms ahead.
        hot(3, System.nanoTime() + 200_000_000L);
        // Runs only after hot() returns, giving a second active method with half the time.
        Host.busy(100_000_000L);
    }

    private static void hot(int depth, long until) {
        if (depth > 0) hot(depth - 1, until);
        else while (System.nanoTime() < until) {
        }
    }
}
