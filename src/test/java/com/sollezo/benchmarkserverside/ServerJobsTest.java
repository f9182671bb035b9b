/*
 * Runs the /bcs jobs against one server started once in start(). The jobs depend on each other
 * through MethodName ordering: job5's sampling result is what job6 and job7 export again, and job8
 * halts the server that stop() halts once more. Jobs 5 to 8 clear benchmark-reports first, because
 * Host.find returns any matching file. Checks use exact feedback strings, the Host log, and the
 * JSON and text reports.
 */
package com.sollezo.benchmarkserverside;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.server.Main;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The /bcs jobs on one run of the stand-in server, in order, with the default config. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ServerJobsTest {
    /**
     * The folder reports go to under the default config; job4's status reply names it as the path
     * prefix.
     */
    private static final String REPORTS = "benchmark-reports";

    @BeforeAll
    static void start() throws Exception {
        // Clears earlier runs. The config is rewritten from its defaults, so job1 can read
        // sampleIntervalMs = 50; plugins holds the jars job7 creates.
        Host.delete("config", REPORTS, "plugins");
        // job4 reads these back as max_players 7 and view_distance 6 in the report's config
        // section.
        Files.writeString(Path.of("server.properties"), "max-players=7\nview-distance=6\n");
        Host.start();
    }

    @AfterAll
    static void stop() {
        // Halts again after job8 has already halted; when job8 is left out of a run, this call is
        // what stops the server.
        Host.server.halt(true);
    }

    @Test
    void job1_modLoadsWithItsConfigAndWithoutItsClientPart() throws Exception {
        assertTrue(Host.log().contains("[BenchmarkServerside] 服务器启动，性能基准测试模组已就绪。"));
        // The config was deleted before start, so this value is the default written when the mod
        // loaded.
        assertTrue(Files.readString(Path.of("config/benchmarkserverside-common.toml")).contains("sampleIntervalMs = 50"));
        // Assumes the first sorted mod is this one; on this run it has no config screen factory
        // registered.
        assertTrue(ModList.get().getSortedMods().getFirst().getCustomExtension(IConfigScreenFactory.class).isEmpty());
    }

    @Test
    void job2_beforeAnySamplingTheCommandsSaySo() throws Exception {
        // Exact strings, colour codes included: §e marks the status note and §c the two refusals.
        assertEquals("§e当前没有采样记录。使用 /bcs start 开始一次采样。", Host.run("bcs status"));
        assertEquals("§c当前没有正在进行的采样。", Host.run("bcs stop"));
        assertEquals("§c没有可导出的采样结果。请先使用 /bcs start 开始采样。", Host.run("bcs report"));
    }

    @Test
    void job3_startRefusesBadSecondsAndLowPermission() throws Exception {
        // Seconds must lie in 5..86400. One past each bound gives the range message, and a
        // non-number gives the parse message.
        assertEquals("Integer must not be less than 5, found 4", Host.run("bcs start 4"));
        assertEquals("Integer must not be more than 86400, found 86401", Host.run("bcs start 86401"));
        assertEquals("Invalid integer 'ten'", Host.run("bcs start ten"));
        // A level-2 source gets "Unknown command"; Host.run's two-argument default is level 4.
        assertEquals("Unknown command", Host.run("bcs start", 2));
        // "bcs" alone has no command of its own, so it is reported as incomplete.
        assertEquals("Unknown or incomplete command", Host.run("bcs"));
    }

    @Test
    void job4_samplingEndsAfterItsSecondsAndWritesTheReport() throws Exception {
        // 5 s is the smallest allowed duration; the reply also shows the default 50 ms interval.
        assertTrue(Host.run("bcs start 5").contains("间隔 50ms，时长 5 秒"));
        assertTrue(Host.run("bcs start").startsWith("§c已有采样正在进行中"));
        // Asked right after start, so 0 of 5 seconds have passed.
        assertTrue(Host.run("bcs status").startsWith("§e正在采样中：已采样 0 / 5 秒"));

        // No stop is sent: sampling must end by itself after 5 s and write the JSON within await's
        // 15 s.
        Path json = Host.awaitReport(REPORTS, ".json");
        assertTrue(Host.run("bcs status").contains("报告：benchmark-reports/" + json.getFileName()));
        // With the default config only JSON is written, so no .txt appears.
        assertTrue(Host.find(REPORTS, ".txt").isEmpty());

        JsonObject report = Host.json(json);
        assertEquals(List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"),
                report.getAsJsonObject("server_info").getAsJsonArray("worlds").asList().stream()
                        .map(world -> world.getAsString()).toList());
        JsonObject config = report.getAsJsonObject("config");
        assertEquals(7, config.get("max_players").getAsInt());
        assertEquals(6, config.get("view_distance").getAsInt());
        // 256 is not set in the server.properties written above, so it comes from the server
        // itself.
        assertEquals(256, config.get("network_compression_threshold").getAsInt());
        JsonObject mod = report.getAsJsonArray("mods").get(0).getAsJsonObject();
        assertEquals("Benchmark Serverside", mod.get("name").getAsString());
        assertEquals("Sollezo", mod.get("authors").getAsString());
        assertEquals(20.0, report.getAsJsonObject("runtime").get("tps").getAsDouble(), 1.0);
        JsonObject profiling = report.getAsJsonObject("profiling_results");
        int total = profiling.get("total_samples").getAsInt();
        // 5 s at 50 ms is 100 samples; the range leaves slack for timing, down to 80 and up to
        // 101.
        assertTrue(total >= 80 && total <= 101, "samples in 5 s at 50 ms: " + total);
        assertEquals(total, profiling.get("idle_samples").getAsInt() + profiling.get("active_samples").getAsInt());
    }

    @Test
    void job5_stopEndsSamplingEarlyAndWritesTheReport() throws Exception {
        // Removes job4's report so awaitReport below finds this job's file.
        Host.delete(REPORTS);
        // Without a seconds argument the duration is 60 s, so only stop can end this run in time.
        assertTrue(Host.run("bcs start").contains("时长 60 秒"));
        // Queues 300 ms of spinning on the server, giving the sampler a method to catch before
        // stop.
        Host.server.executeIfPossible(() -> Host.busy(300_000_000L));
        // Stop answers at once and the report follows later, hence the wait on the next line.
        assertEquals("§a已停止采样，报告即将生成。生成后可通过 /bcs report 重新导出。", Host.run("bcs stop"));
        JsonObject profiling = Host.json(Host.awaitReport(REPORTS, ".json")).getAsJsonObject("profiling_results");
        JsonObject hotspot = profiling.getAsJsonArray("top_hotspots").get(0).getAsJsonObject();
        // Host.busy is the top hotspot because the default exclusions, unlike ConfigJobTest's,
        // leave this package in.
        assertEquals("com.sollezo.benchmarkserverside.Host.busy()", hotspot.get("method").getAsString());
        // The example stack reaches down to runServer, showing the task ran inside the server
        // loop.
        assertTrue(hotspot.get("example_call_stacks").getAsJsonArray().get(0).getAsString()
                .contains("net.minecraft.server.MinecraftServer.runServer()"));
        assertTrue(Host.run("bcs status").startsWith("§a最近一次采样已完成"));
    }

    @Test
    void job6_reportExportsTheLastResultAgainInEachFormat() throws Exception {
        // These exports reuse job5's kept result; no new sampling runs.
        Host.delete(REPORTS);
        // The reply ends with the written file's name, and txt alone writes no JSON.
        assertTrue(Host.run("bcs report txt").endsWith(".txt"));
        assertTrue(Host.find(REPORTS, ".json").isEmpty());
        Host.delete(REPORTS);
        assertTrue(Host.run("bcs report both").startsWith("§a报告已生成：benchmark-reports/benchmark_"));
        assertTrue(Host.find(REPORTS, ".json").isPresent() && Host.find(REPORTS, ".txt").isPresent());
        // The word argument accepts "xml", so the failure comes only when the report is written.
        assertEquals("§c报告生成失败，请查看服务端日志。", Host.run("bcs report xml"));
        // Completions follow the order the format argument's provider offers them.
        assertEquals(List.of("json", "txt", "both"), Main.completions(Host.server, Host.server.createCommandSourceStack(), "bcs report "));
    }

    @Test
    void job7_pluginsOfAHybridServerAreListed() throws Exception {
        Host.delete(REPORTS);
        // The plugins folder was deleted in start(), so this first report lists none.
        Host.run("bcs report json");
        assertEquals(0, Host.json(Host.awaitReport(REPORTS, ".json")).getAsJsonArray("plugins").size());

        Files.createDirectories(Path.of("plugins"));
        // Alpha has both author and authors, which the report joins as [Ann, Bob]; depend is
        // reported as dependencies.
        plugin("Alpha", "name: Alpha\nversion: 1.2\nauthor: Ann\nauthors: [Bob]\ndepend: [Vault]\ndescription: First\n");
        // Beta sets only a name and a quoted version '2.0', so its text line ends after v2.0.
        plugin("Beta", "name: Beta\nversion: '2.0'\n");
        Host.delete(REPORTS);
        Host.run("bcs report both");
        JsonArray plugins = Host.json(Host.awaitReport(REPORTS, ".json")).getAsJsonArray("plugins");
        assertEquals(2, plugins.size());
        // Plugins come in the order Alpha, Beta.
        JsonObject alpha = plugins.get(0).getAsJsonObject();
        assertEquals("Alpha", alpha.get("name").getAsString());
        assertEquals("1.2", alpha.get("version").getAsString());
        assertEquals("[Ann, Bob]", alpha.get("authors").getAsString());
        assertEquals("[Vault]", alpha.get("dependencies").getAsString());
        assertEquals("First", alpha.get("description").getAsString());
        String text = Files.readString(Host.awaitReport(REPORTS, ".txt"));
        // Fields in the text line are separated by two spaces, with the count in the section
        // header.
        assertTrue(text.contains("--- 插件 (2) ---\n - Alpha v1.2  作者: [Ann, Bob]  依赖: [Vault]  描述: First\n - Beta v2.0"));
    }

    @Test
    void job8_stoppingTheServerEndsSamplingAndWritesTheReport() throws Exception {
        Host.delete(REPORTS);
        // Starts a 60 s sampling and halts at once, so only the shutdown path can end it.
        Host.run("bcs start");
        Host.server.halt(true);
        assertTrue(Host.log().contains("[BenchmarkServerside] 服务器已停止。"));
        // Checked right after halt returns, without waiting, so the report must already be written
        // when halt(true) comes back.
        assertTrue(Host.find(REPORTS, ".json").isPresent());
    }

    /**
     * Makes a jar holding one plugin.yml entry at its root. Resources close in reverse order, so
     * the zip writes its directory before the file stream closes.
     */
    private static void plugin(String name, String yml) throws Exception {
        try (OutputStream file = Files.newOutputStream(Path.of("plugins", name + ".jar"));
             ZipOutputStream jar = new ZipOutputStream(file)) {
            jar.putNextEntry(new ZipEntry("plugin.yml"));
            jar.write(yml.getBytes(StandardCharsets.UTF_8));
        }
    }
}
