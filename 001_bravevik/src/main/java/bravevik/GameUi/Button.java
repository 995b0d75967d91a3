package bravevik.GameUi;

import bravevik.EasingFunctions.EasingFunction;
import bravevik.EasingFunctions.QuadraticEase;
import bravevik.Events.ButtonEventProvider;
import bravevik.MouseHelper;
import bravevik.PersistentThreads.RenderThread;
import bravevik.Settings;

import org.telrara.jpurewave.SoundSystem;
import org.newdawn.slick.Color;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.UnicodeFont;
import org.newdawn.slick.geom.Rectangle;

/**
 * One entry of a ButtonArray: a check mark slot, the text and an optional lock. It slides in from
 * the right on Show and out to the left on Close, and takes clicks only while it rests in place.
 */
public class Button
{
    private static final int AnimationDuration = 200;
    private static final int IconSpacing = 8;
    private static final Color HoverTextColor = new Color(255, 220, 100);

    private static UnicodeFont textFont;
    private static Image checkMarkImage;
    private static Image lockImage;

    private int index;
    private String text;
    private boolean showCheckMark;
    private boolean showLock;
    private Rectangle boundingRect;
    private EasingFunction inEase;
    private EasingFunction outEase;
    private int animationOffset;
    private boolean isMouseOver;

    public static void Initialize(UnicodeFont textFont, Image checkMarkImage, Image lockImage)
    {
        Button.textFont = textFont;
        Button.checkMarkImage = checkMarkImage;
        Button.lockImage = lockImage;
    }

    /**
     * The index is the one raised with the click.
     */
    public Button(int index, String text, boolean showCheckMark, boolean showLock)
    {
        this.index = index;
        this.text = text;
        this.showCheckMark = showCheckMark;
        this.showLock = showLock;
        this.inEase = new QuadraticEase(Settings.DisplayBounds.getX(), 0, AnimationDuration);
        this.outEase = new QuadraticEase(0, -Settings.DisplayBounds.getX(), AnimationDuration);
        this.animationOffset = (int)Settings.DisplayBounds.getX();
    }

    /**
     * Places the button with its top left corner at the given point. The clickable area covers
     * the check mark slot, the text and the lock.
     */
    public void setPosition(float x, float y, float height)
    {
        float width = checkMarkImage.getWidth() + IconSpacing + textFont.getWidth(text) + (showLock ? IconSpacing + lockImage.getWidth() : 0);
        boundingRect = new Rectangle(x, y, width, height);
    }

    public void Show(int animationDelay)
    {
        outEase.Reset();
        inEase.setAnimationStartDelay(animationDelay);
        inEase.Begin();
        animationOffset = (int)inEase.GetCurrentValue();
    }

    public void Close(int animationDelay)
    {
        outEase.setAnimationStartDelay(animationDelay);
        outEase.Begin();
    }

    public void Update(GameContainer gc, int delta)
    {
        isMouseOver = false;

        if (outEase.getIsStarted())
        {
            outEase.Update(gc, delta);
            animationOffset = (int)outEase.GetCurrentValue();
        }
        else if (!inEase.getIsFinished())
        {
            inEase.Update(gc, delta);
            animationOffset = (int)inEase.GetCurrentValue();
        }
        else
        {
            if (MouseHelper.MouseOverRect(boundingRect) || MouseHelper.MouseDownOnRect(boundingRect))
            {
                isMouseOver = true;
                MouseHelper.SetToHandCursor();
            }

            if (MouseHelper.ClickedOnRect(boundingRect))
            {
                MouseHelper.HandleClick();
                SoundSystem.getInstance().playSound("ButtonClick4");
                ButtonEventProvider.RaiseClicked(this, index);
            }
        }
    }

    public void Draw(GameContainer gc, Graphics g)
    {
        float x = boundingRect.getX() + animationOffset;
        float y = boundingRect.getY();
        float height = boundingRect.getHeight();

        if (showCheckMark)
        {
            RenderThread.getInstance().AddImageToRenderQueue(checkMarkImage, x, y + (height - checkMarkImage.getHeight()) / 2);
        }

        // The check mark slot is kept even when empty, so the texts line up.
        x += checkMarkImage.getWidth() + IconSpacing;
        RenderThread.getInstance().AddStringToRenderQueue(textFont, x, y + (height - textFont.getHeight(text)) / 2, text, isMouseOver ? HoverTextColor : Color.white);

        if (showLock)
        {
            RenderThread.getInstance().AddImageToRenderQueue(lockImage, x + textFont.getWidth(text) + IconSpacing, y + (height - lockImage.getHeight()) / 2);
        }
    }
}
