package bravevik;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import bravevik.CaseInformation.Case;
import bravevik.FieldCharacters.FieldCharacter;
import bravevik.GameUi.GameUiLoader;
import bravevik.Screens.GameScreen;

import org.lwjgl.input.Mouse;
import org.newdawn.slick.AppGameContainer;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.SlickException;

/**
 * Plays the sample case (case.mli in the working folder) in Game's own window: clicks the title,
 * waits for the first location, then runs each step once a frame, before Game's update, until it
 * is done. A click moves the cursor there, then presses it in MouseHelper; Game's own feed of the
 * mouse state releases it.
 */
public class CasePlay {

    public interface Step {
        boolean Run() throws Exception;
    }

    /** The whole play may take this many frames (60 a second). */
    private static final int MaxFrames = 60 * 60;

    /** Where a click hits nothing but advances a dialog. */
    public static final Vector2 Anywhere = new Vector2(480, 100);

    /** The game, once it runs. */
    public static Game game;

    public static void Play(Step... script) throws SlickException {
        final Step[] steps = new Step[script.length + 1];
        steps[0] = LoadTheCase();
        System.arraycopy(script, 0, steps, 1, script.length);
        final int[] done = new int[1];
        game = new Game("test") {
            private int frames;

            @Override
            public void update(GameContainer gc, int delta) throws SlickException {
                try {
                    if (GameUiLoader.getInstance().isUiLoaded && done[0] < steps.length && steps[done[0]].Run()) {
                        done[0]++;
                    }
                } catch (Exception ex) {
                    throw new SlickException(ex.toString(), ex);
                }
                if (done[0] == steps.length || ++frames > MaxFrames) {
                    gc.exit();
                }
                super.update(gc, delta);
            }
        };
        Case.getInstance().Reset();
        Start(game);
        assertEquals("Steps done, then never: " + (done[0] < steps.length ? steps[done[0]] : ""), steps.length, done[0]);
    }

    /** Clicks the title until the game screen shows the loaded case. */
    public static Step LoadTheCase() {
        return ClickUntil(Anywhere, "the game screen", () -> {
            if (!(Get(game, "currentScreen") instanceof GameScreen)) {
                return false;
            }
            // A click made while the case loaded is not for the field.
            MouseHelper.HandleClick();
            return true;
        });
    }

    /** Runs the game in its window, as Game.main starts it, until it exits. */
    public static void Start(Game game) throws SlickException {
        GameContainer.enableSharedContext();
        AppGameContainer app = new AppGameContainer(game, (int) Settings.DisplayBounds.getX(), (int) Settings.DisplayBounds.getY(), false);
        app.setForceExit(false);
        app.setAlwaysRender(true);
        app.setTargetFrameRate(60);
        app.start();
    }

    /**
     * Clicks at a point of the window (a Vector2, or a Callable that gives one) three times a
     * second until the condition holds.
     */
    public static Step ClickUntil(final Object point, final String name, final Callable<Boolean> condition) {
        return new Step() {
            private int frames;
            private Vector2 at;

            @SuppressWarnings("unchecked")
            public boolean Run() throws Exception {
                if (condition.call()) {
                    return true;
                } else if (point != null && frames++ % 20 == 0) {
                    at = point instanceof Vector2 ? (Vector2) point : ((Callable<Vector2>) point).call();
                    Mouse.setCursorPosition((int) at.getX(), (int) (Settings.DisplayBounds.getY() - at.getY()));
                } else if (point != null && frames % 20 == 2) {
                    MouseHelper.Update(true, (int) at.getX(), (int) at.getY());
                }
                return false;
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    /** Waits until the condition holds; named for the failure message. */
    public static Step Until(String name, Callable<Boolean> condition) {
        return ClickUntil(null, name, condition);
    }

    public interface Action {
        void Run() throws Exception;
    }

    /** Runs once, e.g. to set up what a step needs. */
    public static Step Do(final Action action) {
        return () -> {
            action.Run();
            return true;
        };
    }

    /** A point of a location, where the location's view shows it now. */
    public static Callable<Vector2> InView(final String locationId, final float x, final float y) {
        return () -> new Vector2(x, y).subtract((Vector2) Get(Location(locationId), "drawingOffsetVector"));
    }

    public static Location Location(String locationId) {
        return Case.getInstance().getContent().GetLocationFromId(locationId);
    }

    public static FieldCharacter Player() {
        return Case.getInstance().getFieldCharacterManager().GetPlayerCharacter();
    }

    /** A private field of the game's objects (null of null), read to see what the player sees. */
    public static Object Get(Object object, String fieldName) throws Exception {
        if (object == null) {
            return null;
        }
        Class<?> type = object.getClass();
        while (!hasField(type, fieldName)) {
            type = type.getSuperclass();
        }
        Field field = type.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(object);
    }

    private static boolean hasField(Class<?> type, String fieldName) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(fieldName)) {
                return true;
            }
        }
        return false;
    }
}
