package bravevik.Screens;

import java.util.logging.Level;
import java.util.logging.Logger;

import bravevik.CaseInformation.Case;
import bravevik.GameUi.GameUiLoader;
import bravevik.MouseHelper;
import bravevik.PersistentThreads.RenderThread;
import bravevik.Settings;

import org.telrara.jvirtualstream.VirtualFileSystem;
import org.newdawn.slick.Font;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;

/**
 * Shows the logo; a click loads the case on a loading thread and shows its load stage, and the
 * screen finishes once the case and its sprite sheets are loaded.
 */
public class TitleScreen extends Screen {

    /**
     * The case that ships in the working folder (data/).
     */
    public static final String CaseFileName = "case.mli";

    private Image logo;
    private Thread loadingThread;
    private volatile boolean isLoaded;

    @Override
    public void Init() throws SlickException {
        super.Init();
        nextScreenId = "GameScreen";
        loadingThread = null;
        isLoaded = false;
        if (logo == null) {
            logo = new Image(VirtualFileSystem.getInstance().getInputStream("image/Logo.png"), "image/Logo.png", false);
        }
    }

    @Override
    public void Update(GameContainer gc, int delta) throws SlickException {
        if (loadingThread == null) {
            if (MouseHelper.ClickedAnywhere()) {
                MouseHelper.HandleClick();
                // SpriteManager makes the shared context current on this thread, or queues the
                // sheets for the render call when shared contexts are off.
                loadingThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Case.getInstance().LoadFromCaseFile(CaseFileName);
                            isLoaded = true;
                        } catch (Exception ex) {
                            Logger.getLogger(TitleScreen.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                });
                loadingThread.setName("MLI Case Loading Thread");
                loadingThread.start();
            }
        } else if (!loadingThread.isAlive()) {
            if (!isLoaded) {
                // A failed load returns to the title, so a click tries again.
                loadingThread = null;
            } else if (Settings.isMac || RenderThread.getInstance().DoneLoadingImages()) {
                // Except on Mac the sheets are drawn once on the render call before they are used.
                isFinished = true;
            }
        }
    }

    @Override
    public void Draw(GameContainer gc, Graphics g) throws SlickException {
        Font font = GameUiLoader.getInstance().tabFont;
        String text = loadingThread == null ? "Click to begin" : "Loading " + Case.getInstance().getLoadStage() + "...";
        RenderThread.getInstance().AddImageToRenderQueue(logo, (gc.getWidth() - logo.getWidth()) / 2, (gc.getHeight() - logo.getHeight()) / 2 - 40);
        RenderThread.getInstance().AddStringToRenderQueue(font, (gc.getWidth() - font.getWidth(text)) / 2, gc.getHeight() - 100, text);
    }
}
