/*
 * Plays one voice file on its own thread: it decodes the file to the dialog line's format and
 * writes it in 4096-byte chunks until the stream ends or end is called. It returns at once,
 * writing nothing, when there is no dialog line or the file cannot be opened. waitUntilDone blocks
 * the caller until the thread finishes.
 */
package org.telrara.jpurewave;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioInputStream;

/**
 * Plays one voice file once on SoundSystem's dialog line.
 */
public class DialogInstance extends Thread {
    private final String path;
    private final SoundSystem soundSystem;
    /**
     * Volatile, so the playing thread sees the flag that end sets from another thread.
     */
    private volatile boolean ended = false;

    public DialogInstance(String path, SoundSystem soundSystem) {
        this.path = path;
        this.soundSystem = soundSystem;
    }

    @Override
    public void run() {
        if(soundSystem.dialogLine == null) {
            return;
        }

        AudioInputStream stream = MusicCore.openDecoded(path, soundSystem.dialogLine.getFormat());
        if(stream == null) {
            return;
        }

        byte[] buffer = new byte[4096];
        try {
            int length;
            // A read of zero bytes stops the loop just as end of stream (-1) does, and the flag is
            // checked before every read.
            while(!ended && (length = stream.read(buffer)) > 0) {
                // Each chunk is written while holding dialogLineSync, so no write overlaps other
                // code that synchronizes on the same lock.
                synchronized(soundSystem.dialogLineSync) {
                    soundSystem.dialogLine.write(buffer, 0, length);
                }
            }
            stream.close();
        } catch (IOException ex) {
            Logger.getLogger(DialogInstance.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Stops the voice before its end. Nothing more is written once the chunk in progress is done.
     */
    public void end() {
        ended = true;
    }

    public void waitUntilDone() {
        try {
            // Blocks until run returns: at end of stream, after end, or at once when nothing could
            // be opened.
            join();
        } catch (InterruptedException ex) {
            Logger.getLogger(DialogInstance.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
