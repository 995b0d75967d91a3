package bravevik.Screens;

import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;

/**
 * A screen of the game. Game calls Init each time the screen becomes current, then Update and Draw
 * every frame until getIsFinished, and then switches to getNextScreenId (null ends the game).
 */
public abstract class Screen {

    protected boolean isFinished;
    protected String nextScreenId;

    public boolean getIsFinished() {
        return isFinished;
    }

    public String getNextScreenId() {
        return nextScreenId;
    }

    public void Init() throws SlickException {
        isFinished = false;
    }

    public abstract void Update(GameContainer gc, int delta) throws SlickException;

    public abstract void Draw(GameContainer gc, Graphics g) throws SlickException;
}
