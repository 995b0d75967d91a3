package org.telrara.jpurewave;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.telrara.jvirtualstream.VirtualFileSystem;

/**
 * One music track. The thread opens the file, reports ready, and then writes the track to
 * SoundSystem's music line while it plays, starting over at its end.
 */
public class MusicCore extends Thread {
    private final String source;
    private final SoundSystem soundSystem;
    private final Object stateLock = new Object();
    private boolean ready = false;
    private boolean playing = false;
    private boolean restart = false;

    public MusicCore(String source, SoundSystem soundSystem) {
        this.source = source;
        this.soundSystem = soundSystem;
        setDaemon(true);
    }

    /**
     * Opens a file through VirtualFileSystem, decoded to the given format. Null when the file is
     * missing or cannot be decoded.
     */
    static AudioInputStream openDecoded(String path, AudioFormat format) {
        InputStream inputStream = VirtualFileSystem.getInstance().getInputStream(path);
        if(inputStream == null) {
            System.err.println("Sound file " + path + " not found.");
            return null;
        }

        try {
            return AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new BufferedInputStream(inputStream)));
        } catch (UnsupportedAudioFileException | IOException | IllegalArgumentException ex) {
            Logger.getLogger(MusicCore.class.getName()).log(Level.SEVERE, "Cannot decode " + path, ex);
            return null;
        }
    }

    @Override
    public void run() {
        AudioInputStream stream = openDecoded(source, soundSystem.outputLine.getFormat());

        synchronized(soundSystem.readyLock) {
            ready = soundSystem.ready = true;
            soundSystem.readyLock.notifyAll();
        }

        byte[] buffer = new byte[4096];
        int offset = 0;
        int length = 0;
        // Bytes read since the stream was opened, so a track without samples is not reopened forever.
        long readSinceOpen = 0;

        try {
            while(stream != null) {
                synchronized(stateLock) {
                    while(!playing) {
                        stateLock.wait();
                    }

                    if(restart) {
                        restart = false;
                        stream.close();
                        stream = openDecoded(source, soundSystem.outputLine.getFormat());
                        readSinceOpen = 0;
                        length = 0;
                        continue;
                    }
                }

                // Bytes left from a write cut short by a pause are written before new ones are read.
                if(length == 0) {
                    offset = 0;
                    length = stream.read(buffer);
                    if(length < 0) {
                        length = 0;
                        if(readSinceOpen == 0) {
                            break;
                        }
                        synchronized(stateLock) {
                            restart = true;
                        }
                        continue;
                    }
                    readSinceOpen += length;
                }

                // The line returns early once it is stopped or flushed.
                synchronized(soundSystem.musicDualCoreSync) {
                    int written = soundSystem.outputLine.write(buffer, offset, length);
                    offset += written;
                    length -= written;
                }
            }

            if(stream != null) {
                stream.close();
            }
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(MusicCore.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void waitUntilReady() {
        synchronized(soundSystem.readyLock) {
            while(!ready) {
                try {
                    soundSystem.readyLock.wait();
                } catch (InterruptedException ex) {
                    Logger.getLogger(MusicCore.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    public void play() {
        synchronized(stateLock) {
            playing = true;
            stateLock.notifyAll();
        }
    }

    /**
     * The track keeps its place and goes on from there at the next play.
     */
    public void pause() {
        synchronized(stateLock) {
            playing = false;
        }
    }

    /**
     * Stops the track and puts it back at its start. Waits for a write in progress, so nothing of
     * this track reaches the line afterwards.
     */
    public void reset() {
        synchronized(soundSystem.musicDualCoreSync) {
            synchronized(stateLock) {
                playing = false;
                restart = true;
            }
        }
    }

    public String getSource() {
        return source;
    }
}
