/*
 * Starts the client with a config file that sets only sampling.sampleIntervalMs to 120, then
 * checks the captured log. It looks for the setup message, the file's 120, the report.directory
 * value the file leaves out, and exactly eight setting lines.
 */
package com.sollezo.benchmarkserverside;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.Main;

import org.junit.jupiter.api.Test;

class ClientJobsTest {
    @Test
    void clientSetsUpAndTheConfigScreenShowsTheFilesValues() throws Exception {
        Host.delete("config");
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config/benchmarkserverside-common.toml"), "[sampling]\nsampleIntervalMs = 120\n");
        // Points System.err at Host's buffer before launch, so lines printed during client setup
        // can be read back with Host.log().
        Host.captureLog();
        Main.main(new String[] {"--client"});

        String log = Host.log();
        assertTrue(log.contains("[BenchmarkServerside] 客户端初始化完成。"));
        assertTrue(log.contains(" - sampling.sampleIntervalMs = 120\n"));
        assertTrue(log.contains(" - report.directory = benchmark-reports\n"));
        // Counts lines shaped like " - sampling.key = value" or " - report.key = value". There
        // must be eight, one per listed setting.
        assertEquals(8, log.lines().filter(line -> line.matches(".* - (sampling|report)\\.\\w+ = .*")).count());
    }
}
