package bravevik.CaseInformation;

import java.io.IOException;
import java.util.HashMap;

import bravevik.Utils;

import org.newdawn.slick.GameContainer;
import org.telrara.jpurewave.SoundSystem;

/**
 * Holds the case's background music by id, as file paths inside the case file, and plays it
 * through SoundSystem.
 */
public class AudioManager {

    private HashMap<String, String> bgmFilePathByIdHashMap = new HashMap<String, String>();

    public AudioManager()
    {
    }

    /**
     * An empty id stops the music. The track already playing keeps playing (or resumes, if
     * paused) rather than starting over; an id never loaded leaves the music as it is.
     */
    public void PlayBgmWithId(String bgmId)
    {
        if (Utils.isNullOrEmpty(bgmId)) {
            StopCurrentBgm();
        } else if (bgmId.equals(SoundSystem.getInstance().getPlayingMusic())) {
            SoundSystem.getInstance().playMusic();
        } else {
            SoundSystem.getInstance().playMusic(bgmId);
        }
    }

    public void PauseCurrentBgm()
    {
        SoundSystem.getInstance().pauseMusic();
    }

    /**
     * Only a paused track is resumed.
     */
    public void ResumeCurrentBgm()
    {
        if (SoundSystem.getInstance().isPausedMusic()) {
            SoundSystem.getInstance().playMusic();
        }
    }

    public void StopCurrentBgm()
    {
        SoundSystem.getInstance().stopMusic();
    }

    /**
     * The music plays on SoundSystem's own threads, so a frame has nothing to advance.
     */
    public void Update(GameContainer gc, int delta)
    {
    }

    void SaveToXml(CaseXmlWriter writer) throws IOException {
        writer.StartElement("AudioManager");

        writer.StartElement("BgmFilePathByIdHashMap");
        String[] ids = bgmFilePathByIdHashMap.keySet().toArray(new String[]{});
        for (int i = 0; i < ids.length; i++) {
            writer.StartElement("Entry");
            writer.WriteTextElement("Id", ids[i]);
            writer.WriteTextElement("FilePath", bgmFilePathByIdHashMap.get(ids[i]));
            writer.EndElement();
        }
        writer.EndElement();

        writer.EndElement();
    }

    /**
     * Reads the format SaveToXml writes and loads each track into SoundSystem, waiting until it is
     * ready. The music playing is stopped first, since a track loaded under its id replaces it.
     */
    AudioManager(CaseXmlReader reader) {
        SoundSystem.getInstance().stopMusic();

        reader.StartElement("AudioManager");

        reader.StartElement("BgmFilePathByIdHashMap");
        reader.StartList("Entry");
        while (reader.MoveToNextListItem()) {
            String id = reader.ReadTextElement("Id");
            String filePath = reader.ReadTextElement("FilePath");
            bgmFilePathByIdHashMap.put(id, filePath);
            SoundSystem.getInstance().loadMusic(id, filePath, true);
        }
        reader.EndElement();

        reader.EndElement();
    }
}
