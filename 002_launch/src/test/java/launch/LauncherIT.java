/*
 * Runs the jar named by the launcher.jar system property as a separate java process from a fresh
 * temporary folder, sometimes beside a data folder holding a runnable jar built from FakeGame.
 * Tests find its windows by exact title with xdotool, send keys, then check the exit code, output,
 * the arguments and folder FakeGame records in args.txt, and the log files written. setUp must run
 * before start, which runs in the folder setUp makes.
 */
package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs the packaged launcher as its users do, from a folder that holds it (and data/), under the
 * display in DISPLAY; windows are driven with xdotool.
 */
public class LauncherIT {
    /**
     * A new folder per test keeps data/, logs and args.txt from reaching other tests.
     */
    private File folder;

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("launcher").toFile();
        // Copied under the name start runs, so a renaming test changes only its own copy.
        Files.copy(new File(System.getProperty("launcher.jar")).toPath(), new File(folder, "MLI_Launcher.jar").toPath());
    }

    private Process start(String... args) throws Exception {
        String[] command = new String[args.length + 3];
        command[0] = "java";
        command[1] = "-jar";
        command[2] = "MLI_Launcher.jar";
        System.arraycopy(args, 0, command, 3, args.length);
        // Standard error is merged into standard output so tests read all the launcher prints from
        // one stream.
        return new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
    }

    private static String xdotool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "xdotool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read before waitFor so a full pipe cannot stall xdotool; trimming makes no
        // match an empty string.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    /** Waits for a window with that exact name, puts the pointer on it and returns its id. */
    private static String window(String name) throws Exception {
        for (int i = 0; i < 100; i++) {
            // The ^ and $ anchor the pattern, so only a whole title matches, not a part of one.
            String id = xdotool("search", "--onlyvisible", "--name", "^" + name + "$");
            if (!id.isEmpty()) {
                // Several matches come back one id per line; the first is used.
                id = id.split("\\s+")[0];
                xdotool("mousemove", "--window", id, "10", "10");
                Thread.sleep(500);
                return id;
            }
            Thread.sleep(200);
        }
        // After 100 tries 200 ms apart, about 20 s, the window counts as missing.
        throw new AssertionError("no window " + name);
    }

    private File dataWithFakeGame(String print) throws Exception {
        File data = new File(folder, "data");
        data.mkdir();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, FakeGame.class.getName());
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(data, "My_Little_Investigations.jar")), manifest)) {
            // The entry path follows FakeGame's package so the Main-Class name resolves.
            jar.putNextEntry(new JarEntry("launch/FakeGame.class"));
            // Reads FakeGame's compiled class from the test classpath.
            jar.write(FakeGame.class.getResourceAsStream("FakeGame.class").readAllBytes());
        }
        if (print != null) {
            Files.writeString(new File(data, "print.txt").toPath(), print);
        }
        return data;
    }

    @Test
    public void selfTestPrintsExactlyTestPassed() throws Exception {
        Process p = start("-test");
        // The whole output is compared, so any extra text, even a newline, fails.
        assertEquals("TestPassed", new String(p.getInputStream().readAllBytes()));
        assertEquals(0, p.waitFor());
    }

    @Test
    public void withoutDataFolderItSaysSoAndExitsOne() throws Exception {
        Process p = start();
        window("Message");
        xdotool("key", "Return");
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(out, out.startsWith("MLI Launcher Version 2"));
        assertTrue(out, out.contains("Java Version: " + System.getProperty("java.version")));
        assertEquals(1, p.exitValue());
    }

    @Test
    public void startChecksPassUnderAJarNameWithASpace() throws Exception {
        dataWithFakeGame(null);
        Files.move(new File(folder, "MLI_Launcher.jar").toPath(), new File(folder, "My Launcher.jar").toPath());
        // start always names MLI_Launcher.jar, so this test builds its own command for the renamed
        // jar.
        Process p = new ProcessBuilder("java", "-jar", "My Launcher.jar").directory(folder).redirectErrorStream(true).start();
        try {
            // Reaching the Options window is the whole check; window throws if it never appears.
            window("Options");
        } finally {
            // Waits until its window is gone, so the next test cannot find it.
            p.destroy();
            p.waitFor();
        }
    }

    @Test
    public void optionsWindowShowsWithItsIcon() throws Exception {
        dataWithFakeGame(null);
        Process p = start();
        try {
            String id = window("Options");
            // Without Logo32.png beside Main the window is never made ("Couldn't create window.").
            Process xprop = new ProcessBuilder("xprop", "-id", id, "WM_HINTS").start();
            String hints = new String(xprop.getInputStream().readAllBytes());
            // xprop prints this text for a WM_HINTS icon pixmap, so it shows the window has an
            // icon.
            assertTrue(hints, hints.contains("bitmap id # to use for icon"));
        } finally {
            p.destroy();
        }
    }

    @Test
    public void playStartsTheGameInDataWithTheChosenFlags() throws Exception {
        File data = dataWithFakeGame(null);
        Process p = start();
        window("Options");
        // Play has the focus: tick both checkboxes, move the FPS choice from 60 to 30, back to Play.
        xdotool("key", "Tab", "space", "Tab", "space", "Tab", "Left", "shift+Tab", "shift+Tab", "shift+Tab", "space");
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        String[] recorded = Files.readString(new File(data, "args.txt").toPath()).split("\n");
        // Flags come in checkbox order, then the FPS choice.
        assertEquals("-disablesharedcontext -disablepbuffer -fps30", recorded[0]);
        // Canonical paths on both sides let a symlinked temp folder still compare equal.
        assertEquals(data.getCanonicalPath(), new File(recorded[1]).getCanonicalPath());
    }

    @Test
    public void gameOutputNamingAnErrorIsLogged() throws Exception {
        // The output line names an exception class and message, the text the log must then hold.
        File data = dataWithFakeGame("java.lang.IllegalStateException: broken");
        // What the game writes to standard error is logged too.
        Files.writeString(new File(data, "printerr.txt").toPath(), "\tat launch.FakeGame.main(FakeGame.java)");
        Process p = start();
        window("Options");
        // Space presses Play, which has the focus, starting FakeGame.
        xdotool("key", "space");
        window("Message");
        // Exactly one log named mli_, digits and .log must be in the launcher's folder.
        File[] logs = folder.listFiles((dir, name) -> name.matches("mli_\\d+\\.log"));
        assertEquals(1, logs.length);
        assertTrue(Files.readString(logs[0].toPath()).contains("IllegalStateException: broken"));
        assertTrue(Files.readString(logs[0].toPath()).contains("at launch.FakeGame.main(FakeGame.java)"));
        xdotool("key", "Return");
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        // The log must not be written in data/, FakeGame's working folder.
        assertFalse(new File(folder, "data/" + logs[0].getName()).exists());
    }
}
