package bravevik;

/**
 * Settings for the whole game. The command-line flags read in Game.main can clear the two GL
 * options.
 */
public class Settings {

    /** The window size. */
    public static final Vector2 DisplayBounds = new Vector2(960, 600);

    public static boolean UseSharedContext = true;

    public static boolean UsePBuffers = true;

    public static final boolean isMac = System.getProperty("os.name").toLowerCase().startsWith("mac");
}
