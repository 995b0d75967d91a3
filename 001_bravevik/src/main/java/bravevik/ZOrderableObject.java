package bravevik;

import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;

/**
 * Something in a location that is drawn in order of its z order, lowest first.
 */
public interface ZOrderableObject {
    public int GetZOrder();
    public void Draw(GameContainer gc, Graphics g, Vector2 offsetVector);
}
