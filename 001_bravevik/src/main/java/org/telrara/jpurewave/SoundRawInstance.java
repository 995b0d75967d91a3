package org.telrara.jpurewave;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays one sound effect once on a line of its own, in the music line's format.
 */
public class SoundRawInstance extends Thread {
    private final String path;
    private final float volume;
    private final int controlMode;
    private final float minVolume;
    private final SoundSystem soundSystem;

    /**
     * The volume and control mode are SoundSystem's: in mode 2 the volume is the line's value, in
     * mode 1 a 0..1 fraction mapped onto minVolume..0 dB, in mode 0 it is not applied.
     */
    public SoundRawInstance(String path, float volume, int controlMode, float minVolume, SoundSystem soundSystem) {
        this.path = path;
        this.volume = volume;
        this.controlMode = controlMode;
        this.minVolume = minVolume;
        this.soundSystem = soundSystem;
    }

    @Override
    public void run() {
        AudioInputStream stream = MusicCore.openDecoded(path, soundSystem.outputLine.getFormat());
        if(stream == null) {
            return;
        }

        try {
            SourceDataLine line = AudioSystem.getSourceDataLine(stream.getFormat());
            line.open(stream.getFormat());
            if(controlMode == 2) {
                ((FloatControl)line.getControl(SoundSystem.volumeControlType)).setValue(volume);
            } else if(controlMode == 1) {
                ((FloatControl)line.getControl(SoundSystem.gainControlType)).setValue(minVolume - (minVolume * volume));
            }
            line.start();

            byte[] buffer = new byte[4096];
            int length;
            while((length = stream.read(buffer)) > 0) {
                line.write(buffer, 0, length);
            }
            line.drain();
            line.close();
            stream.close();
        } catch (LineUnavailableException | IOException | IllegalArgumentException ex) {
            Logger.getLogger(SoundRawInstance.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
