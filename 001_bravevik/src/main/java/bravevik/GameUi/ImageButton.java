/*
 * A clickable image whose Update checks the mouse against a rectangle fixed at construction to the
 * image's position and size. Draw only queues the image on the render thread, tinted by the
 * enabled flag; the disabled check in Update happens before any hover or click handling.
 */
package bravevik.GameUi;

import bravevik.Events.ImageButtonEventProvider;
import bravevik.MouseHelper;
import bravevik.PersistentThreads.RenderThread;

import org.telrara.jpurewave.SoundSystem;
import org.newdawn.slick.Color;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.geom.Rectangle;

/**
 * A clickable image. A click while enabled raises ImageButtonEventProvider's clicked event; a
 * disabled button is drawn dimmed and ignores the mouse.
 */
public class ImageButton
{
    /**
     * White at alpha 96 of 255, so a disabled button's image is drawn partly transparent, not
     * recoloured.
     */
    private static final Color DisabledColor = new Color(255, 255, 255, 96);

    private Image image;
    private Rectangle boundingRect;

    private boolean isEnabled = true;
    public void setIsEnabled(boolean value) { isEnabled = value; }

    public ImageButton(Image image, int xPosition, int yPosition)
    {
        this.image = image;
        this.boundingRect = new Rectangle(xPosition, yPosition, image.getWidth(), image.getHeight());
    }

    public void Update()
    {
        if (!isEnabled)
        {
            return;
        }

        if (MouseHelper.MouseOverRect(boundingRect) || MouseHelper.MouseDownOnRect(boundingRect))
        {
            MouseHelper.SetToHandCursor();
        }

        if (MouseHelper.ClickedOnRect(boundingRect))
        {
            // The click is handed to MouseHelper before the event fires, as with Tab, so controls
            // checked later in the frame do not also act on it.
            MouseHelper.HandleClick();
            SoundSystem.getInstance().playSound("ButtonClick1");
            ImageButtonEventProvider.RaiseClicked(this);
        }
    }

    public void Draw(GameContainer gc, Graphics g)
    {
        RenderThread.getInstance().AddImageToRenderQueue(image, boundingRect.getX(), boundingRect.getY(), isEnabled ? Color.white : DisabledColor);
    }
}
