/*
 * Draws a directional arrow that bounces along its direction and, when clickable, shows a hand
 * cursor while the mouse is over it. Each frame, Update restarts the gravity bounce ease when it
 * is not running, advances it, and keeps its value as a pixel offset. Draw adds that offset toward
 * the pointing direction. All arrows share images that the static Initialize sets.
 */
package bravevik.GameUi;

import bravevik.EasingFunctions.EasingFunction;
import bravevik.EasingFunctions.GravityBounceEase;
import bravevik.MouseHelper;
import bravevik.PersistentThreads.RenderThread;

import org.newdawn.slick.Color;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.geom.Rectangle;

/**
 * An arrow that bounces toward the way it points. The horizontal image points right and the
 * vertical one down; the other directions draw them flipped. A disabled arrow is drawn dimmed and
 * still.
 */
public class Arrow
{
    /**
     * Alpha 96 of 255 draws a disabled arrow faint.
     */
    private static final Color DisabledColor = new Color(255, 255, 255, 96);
    private static final int BounceDuration = 600;

    /**
     * Initialize must run before any arrow is updated or drawn, since both read these images
     * through getImage.
     */
    private static Image horizontalImage;
    private static Image verticalImage;

    private int xPosition;
    private int yPosition;
    private ArrowDirection direction;
    private boolean isClickable;
    private EasingFunction bounceEase;
    private int bounceOffset;

    private boolean isEnabled = true;
    public void setIsEnabled(boolean value) { isEnabled = value; }

    public static void Initialize(Image horizontalImage, Image verticalImage)
    {
        Arrow.horizontalImage = horizontalImage;
        Arrow.verticalImage = verticalImage;
    }

    public Arrow(int xPosition, int yPosition, ArrowDirection direction, int bounceDistance, boolean isClickable)
    {
        this.xPosition = xPosition;
        this.yPosition = yPosition;
        this.direction = direction;
        this.isClickable = isClickable;
        // The offset eases from 0 toward bounceDistance over one BounceDuration.
        this.bounceEase = new GravityBounceEase(0, bounceDistance, BounceDuration);
    }

    public void Update(GameContainer gc, int delta)
    {
        if (isEnabled)
        {
            // Restarted whenever it finishes, so the arrow keeps bouncing.
            if (!bounceEase.getIsStarted() || bounceEase.getIsFinished())
            {
                bounceEase.Begin();
            }

            bounceEase.Update(gc, delta);
            bounceOffset = (int)bounceEase.GetCurrentValue();
        }
        else
        {
            // Disabling stops advancing the ease where it is; only the drawn offset drops to 0.
            bounceOffset = 0;
        }

        UpdateState();
    }

    /**
     * Shows the hand cursor over a clickable, enabled arrow.
     */
    public void UpdateState()
    {
        if (isClickable && isEnabled)
        {
            // The hit area is the image at the arrow's resting position, so it does not follow the
            // bounce.
            Rectangle boundingRect = new Rectangle(xPosition, yPosition, getImage().getWidth(), getImage().getHeight());

            if (MouseHelper.MouseOverRect(boundingRect) || MouseHelper.MouseDownOnRect(boundingRect))
            {
                MouseHelper.SetToHandCursor();
            }
        }
    }

    public void Draw(GameContainer gc, Graphics g)
    {
        float x = xPosition;
        float y = yPosition;

        switch (direction)
        {
            case Left: x -= bounceOffset; break;
            case Right: x += bounceOffset; break;
            case Up: y -= bounceOffset; break;
            case Down: y += bounceOffset; break;
        }

        RenderThread.getInstance().AddImageToRenderQueue(getImage(), x, y, isEnabled ? Color.white : DisabledColor,
                direction == ArrowDirection.Left, direction == ArrowDirection.Up);
    }

    public void Reset()
    {
        // The restart is left to Update, which begins the ease again once it is not started or has
        // finished.
        bounceEase.Reset();
        bounceOffset = 0;
    }

    private Image getImage()
    {
        // Left and Right use the horizontal image, Up and Down the vertical one.
        return (direction == ArrowDirection.Left || direction == ArrowDirection.Right) ? horizontalImage : verticalImage;
    }
}
