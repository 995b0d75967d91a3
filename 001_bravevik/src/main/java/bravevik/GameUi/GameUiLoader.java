package bravevik.GameUi;

import bravevik.PersistentThreads.RenderThread;

import org.newdawn.slick.UnicodeFont;

/**
 * Holds the fonts the UI controls are initialized with, and queues the UI load on the render
 * thread.
 */
public class GameUiLoader
{
    private static GameUiLoader instance = null;

    public static GameUiLoader getInstance()
    {
        if (instance == null)
        {
            instance = new GameUiLoader();
        }

        return instance;
    }

    public UnicodeFont dialogFont;
    public UnicodeFont evidenceSelectorFont;
    public UnicodeFont partnerInformationFont;
    public UnicodeFont confrontationNumberingFont;
    public UnicodeFont tabFont;

    /**
     * Set by the render thread once every control has been initialized, and read by the game
     * thread.
     */
    public volatile boolean isUiLoaded;

    private GameUiLoader()
    {
    }

    /**
     * Queues the UI load and hands it to the render thread, which initializes every control on the
     * thread that has the GL context and then sets isUiLoaded.
     */
    public void LoadUi()
    {
        RenderThread.getInstance().LoadGameUi();
        RenderThread.getInstance().FinalizeImagesToLoad();
    }
}
