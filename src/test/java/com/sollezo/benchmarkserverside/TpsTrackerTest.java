/*
 * Checks that TpsTracker gives 20 before any tick and about 10 with ticks 100 ms apart. After
 * reset it gives 20 again, and it stays at 20 when ticks come with no pause between them.
 */
package com.sollezo.benchmarkserverside;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sollezo.benchmarkserverside.sampling.TpsTracker;

import org.junit.jupiter.api.Test;

class TpsTrackerTest {
    @Test
    void tpsFollowsTheTickIntervalsUpToTwenty() throws Exception {
        TpsTracker tracker = new TpsTracker();
        assertEquals(20.0, tracker.currentTps());
        for (int i = 0; i < 6; i++) {
            tracker.onServerTickPre();
            Thread.sleep(100);
        }
        assertEquals(10.0, tracker.currentTps(), 1.0);
        tracker.reset();
        assertEquals(20.0, tracker.currentTps());
        for (int i = 0; i < 6; i++) {
            tracker.onServerTickPre();
        }
        // Six ticks with no pause still give 20, so the value never goes above twenty.
        assertEquals(20.0, tracker.currentTps());
    }
}
