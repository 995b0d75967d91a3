/*
 * Runs the Slick game loop: main parses command-line switches, sets up shared OpenGL contexts and
 * opens the window, then init loads the file system, sound effects, screens, fonts and UI. Each
 * update feeds the mouse state to MouseHelper, advances audio and the current screen, and switches
 * to the screen whose id the finished screen names. Rendering lets the current screen draw and
 * then flushes what it queued on the render thread. Screens are kept in a map by id and reused,
 * with Init called each time one becomes current.
 */
package bravevik;

import com.apple.eawt.Application;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import bravevik.CaseInformation.Case;
import bravevik.GameUi.GameUiLoader;
import bravevik.PersistentThreads.RenderThread;
import bravevik.Screens.GameScreen;
import bravevik.Screens.Screen;
import bravevik.Screens.TitleScreen;

import org.telrara.jpurewave.SoundSystem;
import org.telrara.jvirtualstream.EmbeddedFileSystemSource;
import org.telrara.jvirtualstream.VirtualFileSystem;
import org.lwjgl.input.Mouse;
import org.newdawn.slick.AppGameContainer;
import org.newdawn.slick.BasicGame;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;

public class Game extends BasicGame {

    /**
     * Holds one instance per screen id; switching screens reuses these objects rather than
     * creating new ones.
     */
    private HashMap<String, Screen> screenFromIdHashMap;
    private Screen currentScreen;

    public Game(String title) {
        super(title);
    }
    /**
     * Each id is loaded under the same name from the SFX folder, so adding an entry needs a
     * matching file there.
     */
    private String[] sfxIdList = new String[]{
        "ButtonClick1",
        "ButtonClick2",
        "ButtonClick3",
        "ButtonClick4",
        "LetterBlip",
        "NewAddition",
        "NewPartner"
    };

    @Override
    public void init(GameContainer gc) throws SlickException {
        // Registered before anything reads from the virtual file system, including the sound loads
        // and font streams below.
        VirtualFileSystem.getInstance().addSource("EmbedFileSystem", new EmbeddedFileSystemSource());
        SoundSystem.getInstance().init();
        SoundSystem.getInstance().setVolumeSound(0.7f);
        MouseHelper.Initialize();
        RenderThread.getInstance().InitGraphics(gc.getGraphics());
        for (int i = 0; i < sfxIdList.length; i++) {
            SoundSystem.getInstance().loadSound(sfxIdList[i], "SFX/" + sfxIdList[i]);
        }

        screenFromIdHashMap = new HashMap<String, Screen>();
        screenFromIdHashMap.put("TitleScreen", new TitleScreen());
        screenFromIdHashMap.put("GameScreen", new GameScreen());

        currentScreen = screenFromIdHashMap.get("TitleScreen");
        // The title screen comes first and is initialized here, because update only calls Init on
        // screens it switches to.
        currentScreen.Init();

        try {
            // createFont leaves its stream open, so each font file is closed once read.
            InputStream fontStream = VirtualFileSystem.getInstance().getInputStream("fonts/FayesMousewriting_quotemapped.ttf");
            Font fayesMousewritingFont = Font.createFont(Font.TRUETYPE_FONT, fontStream);
            fontStream.close();
            GameUiLoader.getInstance().dialogFont = Utils.getUnicodeFont(fayesMousewritingFont, 37, true, false);
            GameUiLoader.getInstance().evidenceSelectorFont = Utils.getUnicodeFont(fayesMousewritingFont, 24, true, false);
            GameUiLoader.getInstance().partnerInformationFont = Utils.getUnicodeFont(fayesMousewritingFont, 14, true, false);

            fontStream = VirtualFileSystem.getInstance().getInputStream("fonts/CelestiaMediumRedux1.5.ttf");
            Font celestiaMediumFont = Font.createFont(Font.TRUETYPE_FONT, fontStream);
            fontStream.close();
            GameUiLoader.getInstance().confrontationNumberingFont = Utils.getUnicodeFont(celestiaMediumFont, 100, false, false);
            GameUiLoader.getInstance().tabFont = Utils.getUnicodeFont(celestiaMediumFont, 22, false, false);

            // The dock icon is set only when running on a Mac, through that platform's application
            // API.
            if (Settings.isMac) {
                Application.getApplication().setDockIconImage(Toolkit.getDefaultToolkit().createImage(Game.class.getClassLoader().getResource("embed-data/image/Logo.png")));
            }
        } catch (FontFormatException ex) {
            Logger.getLogger(Game.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Game.class.getName()).log(Level.SEVERE, null, ex);
        }

        GameUiLoader.getInstance().LoadUi();
    }

    @Override
    public void update(GameContainer gc, int delta) throws SlickException {
        Debug.StartTimingOperation("Update loop");
        // LWJGL reports mouse y from the bottom of the window, so it is flipped to top-down
        // coordinates; e.g. in a 600-pixel-high window, y 100 becomes 500.
        MouseHelper.Update(Mouse.isButtonDown(0), Mouse.getX(), gc.getHeight() - Mouse.getY());
        Case.getInstance().getAudioManager().Update(gc, delta);
        if (currentScreen != null) {
            currentScreen.Update(gc, delta);
            if (currentScreen.getIsFinished()) {
                // A null next id ends the game, an unknown id throws, and otherwise the named
                // screen is initialized again and becomes current.
                String nextScreenId = currentScreen.getNextScreenId();
                if (nextScreenId == null) {
                    // Done
                    gc.exit();
                } else if (!screenFromIdHashMap.containsKey(nextScreenId)) {
                    throw new IllegalArgumentException("Unknown screen ID: '" + nextScreenId + "'.");
                } else {
                    currentScreen = screenFromIdHashMap.get(nextScreenId);
                    currentScreen.Init();
                }
            }
        }
        Debug.ReportTimeElapsed();
    }

    @Override
    public void render(GameContainer gc, Graphics g) throws SlickException {
        Debug.StartTimingOperation("Render loop");
        if (currentScreen != null) {
            currentScreen.Draw(gc, g);
        }
        // What the screens queued on the render thread is drawn here, where the GL context is.
        RenderThread.getInstance().FinalizeRenderQueue();
        RenderThread.getInstance().DrawEverything();
        Debug.ReportTimeElapsed();
    }

    public static void main(String[] args) throws SlickException {
        // Raise the priority of the main thread
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);

        // Default frame cap, replaced by a positive -fps value; e.g. -fps30 sets 30, while -fps0
        // or -fpsabc prints a message and keeps 60.
        int frameRate = 60;
        for (String arg : args) {
            // Switches are matched case-insensitively; unrecognized arguments are ignored.
            String argLower = arg.toLowerCase();
            if ("-disablesharedcontext".equals(argLower)) {
                Settings.UseSharedContext = false;
                System.out.println("OpenGL shared contexts disabled by commandline argument.");
            } else if ("-disablepbuffer".equals(argLower)) {
                Settings.UsePBuffers = false;
                System.out.println("PBuffers disabled by commandline argument.");
            } else if (argLower.startsWith("-fps") && argLower.length() > 4) {
                Integer testConvert;
                try {
                    testConvert = Integer.valueOf(argLower.substring(4));
                } catch (NumberFormatException ex) {
                    testConvert = 0;
                }
                // Only accept a positive limit
                if (testConvert > 0) {
                    frameRate = testConvert;
                } else {
                    System.out.println("Invalid FPS limit ignored: " + argLower.substring(4));
                }
            }
        }

        // If Slick cannot enable shared contexts, the setting is turned off instead of stopping
        // startup.
        if (Settings.UseSharedContext) {
            try {
                GameContainer.enableSharedContext();
            } catch (Exception ex) {
                Settings.UseSharedContext = false;
            }
        }

        // Display the window
        Game game = new Game("My Little Investigations (DEMO 1 Patch 1)");
        // Window size comes from Settings.DisplayBounds, truncated to ints, in windowed mode.
        AppGameContainer app = new AppGameContainer(game, (int) Settings.DisplayBounds.getX(), (int) Settings.DisplayBounds.getY(), false);

        app.setIcons(new String[]{"embed-data/image/Logo16.png", "embed-data/image/Logo32.png"});
        app.setSmoothDeltas(false);
        // Updates and rendering continue while the window is hidden or unfocused, so game state
        // keeps advancing in the background.
        app.setUpdateOnlyWhenVisible(false);
        app.setAlwaysRender(true);
        app.setTargetFrameRate(frameRate);
        app.setShowFPS(false);

        app.start();
    }
}
