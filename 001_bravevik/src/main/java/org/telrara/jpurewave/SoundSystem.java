/*
 * Keeps one shared audio controller that opens one output line for music and one for dialog, by
 * default in 44.1 kHz 16-bit stereo. Music tracks are kept by reference as MusicCore objects, and
 * only the one named by nowPlaying is played. The stopped and paused flags change under
 * musicPauseSync. Sound effects are stored only as paths, and each play starts a new
 * SoundRawInstance with the current effect volume. Music volume requests pass through a daemon
 * thread that merges them, while dialog volume is applied at once. Until init opens the music
 * line, cutLines makes the play, stop and load-start calls return early, and cutAudioLines sets it
 * again.
 */
package org.telrara.jpurewave;

import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class SoundSystem {
    // SINGLETON
    private static SoundSystem instance = null;


    // SYSTEM VARIABLES
    public SourceDataLine outputLine = null;
    public SourceDataLine dialogLine = null;
    public static final FloatControl.Type volumeControlType = FloatControl.Type.VOLUME;
    public static final FloatControl.Type gainControlType = FloatControl.Type.MASTER_GAIN;
    /**
     * Chosen once in init: master gain is preferred, volume is the fallback, and 0 leaves every
     * volume setter with nothing to apply to the line.
     */
    private int controlMode = 0; // 0 == none, 1 == gain, 2 == volume
    /**
     * Lower bound in decibels for gain mode, where volume 0 maps here. init raises it to the
     * control's own minimum when that is higher.
     */
    private float minVolume = -35.0f;
    /**
     * Maximum of the VOLUME control, used in mode 2 to scale a 0..1 volume onto the control's
     * range.
     */
    private float maxVolumeTypeB = 0.0f;
    /**
     * Guards ready; waitUntilReadyMusic waits on this lock, so whoever sets ready must notify it.
     */
    public final Object readyLock = new Object();
    /** Set by each MusicCore once its track is open. */
    boolean ready = false;

    // VOLUME CONTROL
    private float volMusic = 1.0f; private float volMusicNew = volMusic; private boolean volMusicChanged = false; private float volSound = 1.0f; private float volDialog = 1.0f;
    /**
     * volMusicInit turns true after the first music volume reaches the line, and from then on
     * equal values are skipped. volDialogInit lets playDialog apply full volume once.
     */
    private boolean volMusicInit = false; private boolean volDialogInit = false;

    // PLAYBACK CONTROL
    private boolean paused = false;
    public final Object musicDualCoreSync = new Object();
    /**
     * Guards the paused and musicStopped changes in play and pause, and is notified on each
     * change.
     */
    public final Object musicPauseSync = new Object();
    /**
     * Serializes opening outputLine and setting its controls.
     */
    public final Object musicLineSync = new Object();
    /**
     * Guards volMusicNew and volMusicChanged, which are shared with VolumeThread.
     */
    public final Object musicVolSync = new Object();
    public final Object dialogLineSync = new Object();


    // ASSET STORAGE
    private HashMap<String, MusicCore> musicCores = new HashMap();
    private HashMap<String, String> soundEffects = new HashMap();
    /**
     * An empty string means no track is selected; stopMusic resets to it.
     */
    private String nowPlaying = "";
    private DialogInstance dialogInstance = null;


    // MF BEHAVIOR VARIABLES
    private boolean musicStopped = true;
    
    /**
     * 44100 Hz, 16 bits, 2 channels, signed, little-endian. Only lines opened later by init use a
     * replaced format.
     */
    private AudioFormat audioFormat = new AudioFormat(44100f, 16, 2, true, false);
    private boolean initialized = false;
    private boolean cutLines = false;



    // SUBCLASSES
    private class VolumeThread extends Thread {
        /**
         * Polls every 10 ms and takes only the latest requested value, so a burst of requests is
         * applied once. The line is set outside musicVolSync, so setVolumeMusic callers never wait
         * on musicLineSync. An interrupt ends the thread.
         */
        @Override
        public void run() {
            float newVol;
            
            while(true) {
                synchronized(musicVolSync) {
                    while(true) {
                        if(volMusicChanged) {
                            volMusicChanged = false;
                            newVol = volMusicNew;
                            break;
                        }

                        try {
                            musicVolSync.wait(10);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(SoundSystem.class.getName()).log(Level.SEVERE, null, ex);
                            return;
                        }
                    }
                }

                // setVolumeMusicInternal clamps the value and skips it if it matches the last
                // applied one.
                setVolumeMusicInternal(newVol);
            }
        }
    }

    private Thread volumeThread = null;




    // MF BEHAVIOR
    public static SoundSystem getInstance() {
        // Created lazily on the first call.
        if (instance == null) {
            instance = new SoundSystem();
        }
        return instance;
    }

    public void init() {
        if(initialized) {
            return;
        } else if(cutLines) {
            return;
        }

        // This is set before any line opens, so a second call after a failed attempt returns at
        // once and does not retry.
        initialized = true;
        // Lifted once the music line opens. Without it, play and stop calls return early.
        cutLines = true;

        // NOT_SPECIFIED leaves the buffer size to the line.
        DataLine.Info datalineInfo = new DataLine.Info(SourceDataLine.class, audioFormat, AudioSystem.NOT_SPECIFIED);
        // Returning here leaves cutLines true, so playback stays disabled for good.
        if (!AudioSystem.isLineSupported(datalineInfo)) {
            System.err.println("Audio output line is not supported.");
            return;
        }

        synchronized(musicLineSync) {
            // MUSIC VOLUME
            try {
                if(outputLine == null) {
                    outputLine = (SourceDataLine)AudioSystem.getLine(datalineInfo);
                    outputLine.open(audioFormat);
                    outputLine.start();
                }
            }
            catch (LineUnavailableException exception) {
                System.out.println("The audio output line could not be opened due to resource restrictions.");
                System.err.println(exception);
                return;
            }
            catch (IllegalStateException exception) {
                System.out.println("The audio output line is already open.");
                System.err.println(exception);
                return;
            }
            catch (SecurityException exception) {
                System.out.println("The audio output line could not be opened due to security restrictions.");
                System.err.println(exception);
                return;
            }

            // Example: if the gain floor is -80 dB, minVolume stays -35; if it is -20 dB,
            // minVolume becomes -20.
            if(outputLine.isControlSupported(gainControlType)) {
                controlMode = 1;

                float minSoundLimit = ((FloatControl)outputLine.getControl(gainControlType)).getMinimum();
                if(minSoundLimit > minVolume) {
                    minVolume = minSoundLimit;
                }
            } else if(outputLine.isControlSupported(volumeControlType)) {
                // Mode 2 scales as vol * max, which assumes a zero minimum. A nonzero minimum is
                // only printed, and mode 2 is still chosen.
                float minCheck = ((FloatControl)outputLine.getControl(volumeControlType)).getMinimum();
                if(minCheck > 0.1f || minCheck < -0.1f) { System.out.println("Can't initialize volume-type audio system with nonzero minimum (" + Float.toString(minCheck) + ")."); }

                controlMode = 2;
                maxVolumeTypeB = ((FloatControl)outputLine.getControl(volumeControlType)).getMaximum();
            }
        }
        // Lifted even when neither control exists; controlMode then stays 0.
        cutLines = false;

        // DIALOG/VOICE LINE
        synchronized(dialogLineSync) {
            try {
                if(dialogLine == null) {
                    dialogLine = (SourceDataLine)AudioSystem.getLine(datalineInfo);
                    dialogLine.open(audioFormat);
                    dialogLine.start();
                }
            }
            catch (LineUnavailableException exception) {
                System.out.println("The audio output line could not be opened due to resource restrictions.");
                System.err.println(exception);
            }
            catch (IllegalStateException exception) {
                System.out.println("The audio output line is already open.");
                System.err.println(exception);
            }
            catch (SecurityException exception) {
                System.out.println("The audio output line could not be opened due to security restrictions.");
                System.err.println(exception);
            }
        }

        // Priority 4 is just below Thread.NORM_PRIORITY (5).
        volumeThread = new VolumeThread();
        volumeThread.setPriority(4);
        // It never ends by itself, so it must not keep the program running.
        volumeThread.setDaemon(true);
        volumeThread.start();
    }
    
    /**
     * An interrupt is logged and the wait resumes, so only ready becoming true ends this call.
     */
    public void waitUntilReadyMusic() {
        synchronized(readyLock) {
            while(!ready) {
                try {
                    readyLock.wait();
                } catch (InterruptedException ex) {
                    Logger.getLogger(MusicCore.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Only records the request and wakes VolumeThread. Several quick calls lead to one change,
     * using the last value.
     */
    public void setVolumeMusic(float vol) {
        synchronized(musicVolSync) {
            volMusicNew = vol;
            volMusicChanged = true;

            musicVolSync.notifyAll();
        }
    }

    /**
     * The equality check uses the raw value, so 1.5 after 1.0 still passes, is clamped to 1.0 and
     * is set again.
     */
    private void setVolumeMusicInternal(float vol) {
        if(volMusicInit) {
            if(volMusic == vol) { return; }
        }

        // Sanity checks!
        if(vol <= 0.0f) {
            vol = 0.0f;
        } else if(vol >= 1.0f) {
            vol = 1.0f;
        }

        volMusic = vol;

        // Mode 2 example: 0.5 with a maximum of 1.0 sets 0.5. In mode 0 only volMusic is recorded.
        synchronized(musicLineSync) {
            // Do it for realsies now
            if(controlMode == 2) {
                ((FloatControl)outputLine.getControl(volumeControlType)).setValue(vol * maxVolumeTypeB);
            } else if(controlMode == 1) {
                // Linear in decibels with minVolume -35: 1 gives 0 dB, 0.5 gives -17.5 dB and 0
                // gives -35 dB.
                vol = minVolume - (minVolume * vol); // This makes the values work in the right direction
                ((FloatControl)outputLine.getControl(gainControlType)).setValue(vol);
            }
        }
        
        if(!volMusicInit) {
            volMusicInit = true;
        }
    }

    /**
     * Clamps to 0..1 and stores the value without touching a line; playSound reads it for each new
     * effect.
     */
    public final void setVolumeSound(float vol) {
        // Sanity checks!
        if(vol <= 0.0f) {
            vol = 0.0f;
        } if(vol >= 1.0f) {
            vol = 1.0f;
        }
        
        volSound = vol;
    }

    /**
     * Unlike music, this is applied on the caller's thread right away.
     */
    public final void setVolumeDialog(float vol) {
        // Sanity checks!
        if(vol <= 0.0f) {
            vol = 0.0f;
        } if(vol >= 1.0f) {
            vol = 1.0f;
        }

        volDialog = vol;
        
        synchronized(dialogLineSync) {
            // Do it for realsies now
            if(controlMode == 2) {
                ((FloatControl)dialogLine.getControl(volumeControlType)).setValue(vol * maxVolumeTypeB);
            } else if(controlMode == 1) {
                // Same mapping as music: 0.5 with minVolume -35 gives -17.5 dB.
                vol = minVolume - (minVolume * vol); // This makes the values work in the right direction
                ((FloatControl)dialogLine.getControl(gainControlType)).setValue(vol);
            }
        }
        
        if(!volDialogInit) {
            volDialogInit = true;
        }
    }

    public float getVolumeMusic() {
        return volMusic;
    }

    public float getVolumeSound() {
        return volSound;
    }

    public float getVolumeDialog() {
        return volDialog;
    }

    /**
     * Does nothing when stopped or already paused.
     */
    public void pauseMusic() {
        if(musicStopped) {
            return;
        }

        synchronized(musicPauseSync) {
            if(paused) { return; }

            paused = true;
            musicPauseSync.notifyAll();
            musicCores.get(nowPlaying).pause();
            // Stopping the line halts output but keeps its buffered data, so playMusic can restart
            // it and resume.
            outputLine.stop();
        }
    }

    /**
     * Read without musicPauseSync.
     */
    public boolean isPausedMusic() {
        return paused;
    }

    public boolean isStoppedMusic() {
        return musicStopped;
    }

    public String getPlayingMusic() {
        return nowPlaying;
    }



    /**
     * The core is created and stored even while cutLines is set, but it is started only once lines
     * are usable. With wait true, this blocks until the core reports ready.
     */
    public void loadMusic(String musicRef, String musicPath, boolean wait) {
        musicCores.put(musicRef, new MusicCore(musicPath, this));

        MusicCore musicCore = musicCores.get(musicRef);
        if(cutLines) {
            return;
        } else if(musicCore == null) {
            return;
        }


        musicCore.start();

        if(wait) {
            musicCore.waitUntilReady();
        }
    }

    public void playMusic() {
        // The first play queues the last requested volume, full unless one was set. It applies
        // asynchronously, shortly after playback begins.
        if(!volMusicInit) {
            setVolumeMusic(volMusicNew);
        }
        
        if(cutLines) {
            return;
        }

        synchronized(musicPauseSync) {
            // Returns when no track is selected or one is already playing. After stopMusic clears
            // nowPlaying, only playMusic(ref) can start a track.
            if((nowPlaying.equals("")) || (!musicStopped && !paused)) {
                return;
            }

            musicStopped = false;
            // Resuming from pause restarts the line that pauseMusic stopped.
            if(paused) {
                outputLine.start();
                paused = false;
                musicPauseSync.notifyAll();
            }
        }

        // Called outside the lock, both for a fresh start and for a resume.
        musicCores.get(nowPlaying).play();
    }

    public void playMusic(String musicRef) {
        if(cutLines) {
            return;
        }

        // An unknown ref is ignored and the current track keeps playing.
        MusicCore musicCore = musicCores.get(musicRef);
        if(musicCore == null) {
            return;
        }
        
        // The old track is stopped before the new ref is selected. Playing the current ref again
        // goes through the same stop-then-play path.
        stopMusic();
        nowPlaying = musicRef;
        playMusic();
    }

    public void stopMusic() {
        if(cutLines) {
            return;
        }

        // Does nothing when no track is selected or it is already stopped.
        if(nowPlaying.equals("") || musicStopped) {
            return;
        }

        // paused is left unchanged. After a stop during pause, the next playMusic restarts the
        // line through its paused branch.
        musicCores.get(nowPlaying).reset();
        outputLine.flush();
        musicStopped = true;
        nowPlaying = "";
    }

    /**
     * Only the path is stored; a repeated ref replaces it.
     */
    public void loadSound(String soundRef, String soundPath) {
        soundEffects.put(soundRef, soundPath);
    }
    
    public void playSound(String soundRef) {
        if(cutLines) {
            return;
        }

        String soundPath = soundEffects.get(soundRef);
        if(soundPath == null) {
            return;
        }

        // In mode 2 the volume is scaled, e.g. 0.5 * max 1.0 = 0.5. Otherwise the raw 0..1 value
        // is passed with controlMode and minVolume. Each call starts its own instance, so effects
        // can overlap.
        SoundRawInstance sound = new SoundRawInstance(soundPath, volSound * (controlMode == 2 ? maxVolumeTypeB : 1.0f), controlMode, minVolume, this);
        sound.start();
    }

    public void playDialog(String dialogPath) {
        if(cutLines || dialogLine == null) {
            return;
        }
        
        if(!volDialogInit) {
            setVolumeDialog(1.0f);
        }
        
        // Only one dialog plays at a time: the previous one is ended before the new one starts.
        stopDialog();
        dialogInstance = new DialogInstance(dialogPath, this);
        dialogInstance.start();
    }

    public void stopDialog() {
        if(cutLines || dialogLine == null) {
            return;
        }
        
        if(dialogInstance != null) {
            dialogInstance.end();
            // Flushing happens after the instance is done, so leftover buffered speech is dropped.
            dialogInstance.waitUntilDone();
            
            synchronized(dialogLineSync) {
                dialogLine.flush();
            }
        }

        dialogInstance = null;
    }





    /**
     * Takes effect only if called before init opens the lines.
     */
    public void setAudioFormat(AudioFormat audioFormat) {
        this.audioFormat = audioFormat;
    }

    public Set<String> getAllSoundIDs() {
        // Returns the map's live key view, not a copy.
        return soundEffects.keySet();
    }

    public Set<String> getAllMusicIDs() {
        return musicCores.keySet();
    }

    public String getSoundFilepath(String id) {
        return soundEffects.get(id);
    }

    public String getMusicFilepath(String id) {
        // A ref that was never loaded makes get return null, and the call then throws
        // NullPointerException.
        return musicCores.get(id).getSource();
    }

    /**
     * Playing audio continues and the lines stay open; only later play, stop and dialog calls are
     * disabled. Before init, this also keeps init from opening lines.
     */
    public void cutAudioLines() {
        cutLines = true;
    }
}
