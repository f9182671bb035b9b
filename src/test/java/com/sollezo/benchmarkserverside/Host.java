/*
 * Shared helper for the server tests. It captures stderr into one in-memory buffer, starts the
 * server and keeps it in a static field, and sends console commands, collecting their first
 * feedback line. It also polls conditions with a 15-second limit and reads or deletes files in the
 * working directory. start() must come before run(), which uses server. The buffer is never
 * emptied, so log() returns everything written since the first captureLog.
 */
package com.sollezo.benchmarkserverside;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.Main;
import net.minecraft.server.dedicated.DedicatedServer;

/** Starts the stand-in server with the mod as the launcher does (in target/test-run), and types commands into it. */
final class Host {
    /**
     * One buffer for all callers. Each captureLog points System.err at it again, and nothing
     * clears it, so earlier output stays in log().
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    /**
     * Null until start() sets it; run() and the tests' halt calls need it set.
     */
    static DedicatedServer server;

    static void start() throws Exception {
        captureLog();
        server = Main.startServer();
        // The supplier returns null rather than false so await keeps polling until the startup
        // text appears.
        await(() -> log().contains("服务器启动") ? true : null);
    }

    static void captureLog() {
        System.setErr(new PrintStream(LOG, true, StandardCharsets.UTF_8));
    }

    static String log() {
        return LOG.toString(StandardCharsets.UTF_8);
    }

    static String run(String command) throws InterruptedException {
        return run(command, 4);
    }

    /** Runs a command on the main thread as a source of that permission level, and returns its feedback. */
    static String run(String command, int permissionLevel) throws InterruptedException {
        BlockingQueue<String> feedback = new LinkedBlockingQueue<>();
        // The source's consumer pushes each feedback text into a thread-safe queue, so messages
        // sent from the server thread reach this waiting thread.
        server.handleConsoleInput(command,
                new CommandSourceStack(message -> feedback.add(message.getString()), permissionLevel, "Tester"));
        // Returns only the first message, and null if none arrives within 10 s; later messages are
        // ignored.
        return feedback.poll(10, TimeUnit.SECONDS);
    }

    static <T> T await(Supplier<T> found) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        // Tries once before the first sleep, then every 50 ms. Any non-null value ends the wait
        // and is returned, so suppliers signal "not yet" with null.
        for (T result; ; Thread.sleep(50)) {
            if ((result = found.get()) != null) return result;
            // Fails the test once 15 s have passed since the call, instead of looping forever.
            assertTrue(System.nanoTime() < deadline, "timed out");
        }
    }

    /** Waits for a report file with that suffix in the folder. */
    static Path awaitReport(String dir, String suffix) throws InterruptedException {
        // Optional.empty becomes null here, so await keeps waiting while the folder is missing or
        // holds no match.
        return await(() -> find(dir, suffix).orElse(null));
    }

    static Optional<Path> find(String dir, String suffix) {
        try (Stream<Path> files = Files.list(Path.of(dir))) {
            // Files.list gives no fixed order, so with several matching files any one of them may
            // be returned.
            return files.filter(file -> file.toString().endsWith(suffix)).findFirst();
        } catch (IOException e) {
            // A folder that does not exist yet counts as no match rather than an error, which lets
            // awaitReport wait for it to be created.
            return Optional.empty();
        }
    }

    static JsonObject json(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    static void delete(String... paths) throws IOException {
        for (String path : paths) {
            // Missing paths are skipped, so a first run with nothing to delete does not fail.
            if (!Files.exists(Path.of(path))) continue;
            try (Stream<Path> files = Files.walk(Path.of(path))) {
                // Reverse order puts every child ahead of its folder, so each folder is empty when
                // it is deleted; for example, config/a.toml sorts above config.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
            }
        }
    }

    /** Keeps the main thread busy for a while, for the sampler to catch. */
    static void busy(long nanos) {
        // Spins on nanoTime instead of sleeping, so the thread stays running with busy() on top of
        // its stack, where a sampler can see it.
        for (long end = System.nanoTime() + nanos; System.nanoTime() < end; ) {
        }
    }
}
