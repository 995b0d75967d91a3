/*
 * Checks SoundSystem playback through the bytes the sound device appends to soundFile. setUp
 * builds a half-second WAV tone once, serves it as test/Tone.wav and initializes the SoundSystem
 * singleton. Size tests compare settled sizes with a baseline taken in the same test, so earlier
 * output does not count.
 */
package org.telrara.jpurewave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.telrara.jvirtualstream.VirtualFileSystem;

/**
 * Runs against the stand-in sound device (ALSA_CONFIG_PATH=stubs/asound.conf), which appends what
 * every line plays to the file MLI_SOUND_FILE names.
 */
public class SoundSystemTest {
    /**
     * Must name the file the device configuration writes to, or the size never grows and the
     * growth checks fail.
     */
    private static final Path soundFile = Paths.get(System.getenv().getOrDefault("MLI_SOUND_FILE", "/tmp/mli-sound.raw"));
    private static byte[] tone;

    @BeforeClass
    public static void setUp() throws IOException {
        // Half a second of a 22050 Hz mono tone, so the cores convert it to SoundSystem's format.
        AudioFormat format = new AudioFormat(22050f, 16, 1, true, false);
        // 22050 bytes hold 11025 16-bit samples, half a second at 22050 Hz, so the loop runs over
        // samples, not bytes.
        byte[] samples = new byte[22050];
        for (int i = 0; i < samples.length / 2; i++) {
            short sample = (short) (Math.sin(i * 0.1) * 8000);
            // Low byte first, matching the little-endian format declared above; amplitude 8000
            // stays inside the signed 16-bit range.
            samples[2 * i] = (byte) sample;
            samples[2 * i + 1] = (byte) (sample >> 8);
        }
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        // The length is in frames: one 2-byte mono frame per sample, 11025 in all.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length / 2), AudioFileFormat.Type.WAVE, wav);
        tone = wav.toByteArray();
        // A new stream per request makes each load read the tone from its start.
        VirtualFileSystem.getInstance().addSource("SoundSystemTest", path -> path.equals("test/Tone.wav") ? new ByteArrayInputStream(tone) : null);

        SoundSystem.getInstance().init();
        assertNotNull("No sound device: run with ALSA_CONFIG_PATH=stubs/asound.conf", SoundSystem.getInstance().outputLine);
    }

    /** The file's size once what is still on its way through the stand-in has arrived. */
    private static long settledSize() throws Exception {
        // Starting at -1 forces at least one sleep and remeasure, even when the file is absent and
        // reads as 0.
        long size = -1;
        long next = Files.exists(soundFile) ? Files.size(soundFile) : 0;
        // Stops once two readings 700 ms apart match, or after 10 rounds, about 7 s.
        for (int i = 0; i < 10 && next != size; i++) {
            size = next;
            Thread.sleep(700);
            next = Files.exists(soundFile) ? Files.size(soundFile) : 0;
        }
        return next;
    }

    private static boolean hasNonZeroByteAfter(long offset) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(soundFile.toFile(), "r")) {
            byte[] written = new byte[(int) (file.length() - offset)];
            file.seek(offset);
            file.readFully(written);
            for (byte b : written) {
                if (b != 0) {
                    return true;
                }
            }
            return false;
        }
    }

    @Test(timeout = 60000)
    public void playingMusicWritesSamplesAndPausedMusicWritesNone() throws Exception {
        SoundSystem soundSystem = SoundSystem.getInstance();
        soundSystem.loadMusic("Tone", "test/Tone.wav", true);
        soundSystem.waitUntilReadyMusic();
        long before = settledSize();

        soundSystem.playMusic("Tone");
        Thread.sleep(1000);
        soundSystem.pauseMusic();
        long paused = settledSize();
        assertTrue(paused > before);
        // Only bytes added since the baseline are scanned, so earlier output cannot satisfy it.
        assertTrue(hasNonZeroByteAfter(before));

        // A second settled reading equal to the first shows nothing more is written while paused.
        assertEquals(paused, settledSize());
        soundSystem.stopMusic();
    }

    @Test
    public void volumeThreadEndsWhenInterrupted() throws Exception {
        Field field = SoundSystem.class.getDeclaredField("volumeThread");
        field.setAccessible(true);
        Thread volumeThread = (Thread) field.get(SoundSystem.getInstance());
        volumeThread.interrupt();
        // Waits at most 5 s; the assertion then tells an ended thread from one that ignored the
        // interrupt.
        volumeThread.join(5000);
        assertFalse(volumeThread.isAlive());
    }

    @Test
    public void soundIdNeverLoadedPlaysNothing() throws Exception {
        SoundSystem soundSystem = SoundSystem.getInstance();
        soundSystem.loadSound("Tone", "test/Tone.wav");
        long before = settledSize();

        soundSystem.playSound("NeverLoaded");
        // An id never loaded must leave the file unchanged.
        assertEquals(before, settledSize());

        soundSystem.playSound("Tone");
        // The loaded id does write, so the unchanged size above did not come from a silent device.
        assertTrue(settledSize() > before);
    }
}
