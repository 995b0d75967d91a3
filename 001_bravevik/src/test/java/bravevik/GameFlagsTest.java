/*
 * Launches the game in a separate JVM with three command-line flags. It checks that each flag
 * prints its own message, in order, and that the malformed frame-rate flag is reported as ignored.
 */
package bravevik;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class GameFlagsTest {

    @Test
    public void theFlagsAreTakenAndAnInvalidFrameRateIsReported() throws Exception {
        List<String> expected = Arrays.asList("OpenGL shared contexts disabled by commandline argument.",
                "PBuffers disabled by commandline argument.", "Invalid FPS limit ignored: abc");
        // The game as its jar starts it, from this test's class path; it runs until destroyed.
        final Process game = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp", System.getProperty("java.class.path"),
                "bravevik.Game", "-disablesharedcontext", "-disablepbuffer", "-fpsabc").redirectErrorStream(true).start();
        // Kills the game after 30 seconds if it never prints all three lines. readLine then
        // reaches end of stream and the loop ends.
        CompletableFuture.runAsync(game::destroy, CompletableFuture.delayedExecutor(30, TimeUnit.SECONDS));
        List<String> seen = new ArrayList<String>();
        try (BufferedReader output = new BufferedReader(new InputStreamReader(game.getInputStream()))) {
            // Reading stops as soon as all three lines have been seen. Any other output is
            // skipped, so only the order of the expected lines among themselves is checked.
            for (String line = output.readLine(); line != null && seen.size() < expected.size(); line = output.readLine()) {
                if (expected.contains(line)) {
                    seen.add(line);
                }
            }
        } finally {
            // Kills the game as soon as reading stops, so a passing run does not leave it running
            // until the timer fires.
            game.destroy();
        }
        assertEquals(expected, seen);
    }
}
