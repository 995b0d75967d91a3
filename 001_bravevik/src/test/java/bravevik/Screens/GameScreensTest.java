package bravevik.Screens;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import bravevik.CasePlay;
import bravevik.CaseInformation.Case;
import bravevik.CaseInformation.Content;
import bravevik.FieldCharacters.FieldCharacter;
import bravevik.Game;
import bravevik.GameUi.GameUiLoader;
import bravevik.MouseHelper;
import bravevik.Settings;
import bravevik.Vector2;

import org.junit.Test;
import org.lwjgl.input.Mouse;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.SlickException;

/**
 * Plays the sample case (case.mli in the working folder) in Game's own window. A click is a press
 * fed to MouseHelper where the mouse is, released by Game's own feed of the mouse state.
 */
public class GameScreensTest {

    /** Inside the Hall's transition to the Study. */
    private static final Vector2 InHallExit = new Vector2(1225, 300);
    /** The Study's start position for the Hall. */
    private static final Vector2 StudyStartFromHall = new Vector2(90, 400);

    private final ArrayList<Object> seen = new ArrayList<Object>();

    @Test
    public void titleLoadsTheCaseWhoseLocationsChangeUntilItEnds() throws SlickException {
        Game game = new Game("test") {
            private int step;
            private int frames;
            private Content firstContent;

            @Override
            public void update(GameContainer gc, int delta) throws SlickException {
                Case currentCase = Case.getInstance();
                FieldCharacter player = currentCase.getFieldCharacterManager().GetPlayerCharacter();
                if ((step == 0 && GameUiLoader.getInstance().isUiLoaded) || step == 2) {
                    // The title screen: click it, the second time loading through the render queue.
                    Settings.UseSharedContext = step == 0;
                    MouseHelper.Update(true, Mouse.getX(), gc.getHeight() - Mouse.getY());
                    step++;
                } else if (player != null && (step == 1 || currentCase.getContent() != firstContent)) {
                    if (StudyStartFromHall.equals(player.getPosition()) && currentCase.getSpriteManager().GetTextureFromId("LocationHall1") != null) {
                        seen.add(step);
                        firstContent = currentCase.getContent();
                        // End the case, which returns to the title.
                        currentCase.setIsFinished(true);
                        step++;
                    } else {
                        // Until the game screen has begun the Hall, which then changes to the Study.
                        player.setPosition(InHallExit);
                    }
                }
                if (step == 4 || ++frames > 1200) {
                    gc.exit();
                }
                super.update(gc, delta);
            }
        };
        CasePlay.Start(game);
        Settings.UseSharedContext = true;

        assertEquals("[1, 3]", seen.toString());
    }
}
