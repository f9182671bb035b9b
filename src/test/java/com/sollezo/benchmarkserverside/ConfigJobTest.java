/*
 * Writes a config that changes every sampling and report setting, then starts the server through
 * Host and samples a deep recursion handed to the server. It checks that each setting shows in the
 * outcome. The start reply echoes the interval and duration, and the .json and .txt reports both
 * land in custom-reports. At most five hotspots are kept, and each example stack has ten lines.
 */
package com.sollezo.benchmarkserverside;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ConfigJobTest {
    @Test
    void eachSettingChangesWhatItNames() throws Exception {
        Host.delete("config", "custom-reports");
        Files.createDirectories(Path.of("config"));
        // Excluding Host, on top of java. and jdk., removes Host.busy from the hotspot list, so
        // the frame beneath it is what counts.
        Files.writeString(Path.of("config/benchmarkserverside-common.toml"), """
                [sampling]
                sampleIntervalMs = 20
                sampleDurationSeconds = 7
                maxStackDepth = 10
                excludedPackages = ["java.", "jdk.", "com.sollezo.benchmarkserverside.Host"]
                [report]
                directory = "custom-reports"
                topHotspots = 5
                writeTxt = true
                """);
        Host.start();
        try {
            assertTrue(Host.run("bcs start").contains("间隔 20ms，时长 7 秒"));
            // recurse(30) makes 31 recurse frames (depth 30 down to 0) and then spins in Host.busy
            // for 0.5 s, long enough for many 20 ms samples.
            Host.server.executeIfPossible(() -> recurse(30));
            Host.run("bcs stop");
            assertTrue(Files.exists(Host.awaitReport("custom-reports", ".txt")));

            JsonObject report = Host.json(Host.awaitReport("custom-reports", ".json"));
            assertEquals(20, report.get("sampling_interval_ms").getAsInt());
            JsonArray hotspots = report.getAsJsonObject("profiling_results").getAsJsonArray("top_hotspots");
            // topHotspots = 5 caps the list, and at least one entry must remain after the
            // exclusions.
            assertTrue(hotspots.size() >= 1 && hotspots.size() <= 5);
            // Host.busy() is excluded, so its caller is the hotspot; stacks keep their top 10 frames
            assertEquals("com.sollezo.benchmarkserverside.ConfigJobTest.recurse()",
                    hotspots.get(0).getAsJsonObject().get("method").getAsString());
            for (JsonElement stack : hotspots.get(0).getAsJsonObject().getAsJsonArray("example_call_stacks")) {
                // The real stack holds more than 31 frames, so ten lines can only come from the
                // depth limit, not from the stack running out.
                assertEquals(10, stack.getAsString().lines().count());
            }
        } finally {
            // Halts in finally so the server stops even when an assertion above fails.
            Host.server.halt(true);
        }
    }

    /**
     * Recursion depth only serves to make the stack deeper than maxStackDepth.
     */
    private static void recurse(int depth) {
        if (depth > 0) recurse(depth - 1);
        else Host.busy(500_000_000L);
    }
}
