package bravevik.GameUi;

import bravevik.MouseHelper;
import bravevik.PersistentThreads.RenderThread;

import org.telrara.jpurewave.SoundSystem;
import org.newdawn.slick.Color;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.UnicodeFont;
import org.newdawn.slick.geom.Rectangle;

/**
 * A labelled tab in one of two rows. It is clicked only while clickable and enabled; a disabled
 * tab is drawn dimmed and ignores the mouse.
 */
public class Tab
{
    private static final Color DisabledColor = new Color(255, 255, 255, 96);
    private static final Color HoverTextColor = new Color(255, 220, 100);

    private static int topRowY;
    private static int bottomRowY;
    private static Image tabImage;
    private static Image tabTopImage;
    private static UnicodeFont textFont;

    private Rectangle boundingRect;
    private boolean isClickable;
    private String text;
    private String clickSoundEffect;
    private TabRow row;
    private boolean isMouseOver;

    private boolean isClicked;
    /**
     * True only after the Update in which the tab was clicked, until the next Update or Reset.
     */
    public boolean getIsClicked() { return isClicked; }

    private boolean isEnabled = true;
    public void setIsEnabled(boolean value) { isEnabled = value; }

    /**
     * TabTop is the image of the top row (on the dialog box), Tab that of the bottom row.
     */
    public static void Initialize(int topRowY, int bottomRowY, Image tabImage, Image tabTopImage, UnicodeFont textFont)
    {
        Tab.topRowY = topRowY;
        Tab.bottomRowY = bottomRowY;
        Tab.tabImage = tabImage;
        Tab.tabTopImage = tabTopImage;
        Tab.textFont = textFont;
    }

    public Tab(int xPosition, boolean isClickable, String text)
    {
        this(xPosition, isClickable, text, false);
    }

    public Tab(int xPosition, boolean isClickable, String text, boolean isCancel)
    {
        this(xPosition, isClickable, text, isCancel, TabRow.Top);
    }

    /**
     * A cancel tab plays the cancel click sound.
     */
    public Tab(int xPosition, boolean isClickable, String text, boolean isCancel, TabRow row)
    {
        this.isClickable = isClickable;
        this.text = text;
        this.row = row;
        this.clickSoundEffect = isCancel ? "ButtonClick2" : "ButtonClick1";

        Image image = getImage();
        this.boundingRect = new Rectangle(xPosition, row == TabRow.Bottom ? bottomRowY : topRowY, image.getWidth(), image.getHeight());
    }

    /**
     * A click on the tab is taken from MouseHelper, so nothing under the tab sees it.
     */
    public void Update()
    {
        isClicked = false;
        isMouseOver = false;

        if (!isClickable || !isEnabled)
        {
            return;
        }

        if (MouseHelper.MouseOverRect(boundingRect) || MouseHelper.MouseDownOnRect(boundingRect))
        {
            isMouseOver = true;
            MouseHelper.SetToHandCursor();
        }

        if (MouseHelper.ClickedOnRect(boundingRect))
        {
            isClicked = true;
            MouseHelper.HandleClick();
            SoundSystem.getInstance().playSound(clickSoundEffect);
        }
    }

    public void Draw(GameContainer gc, Graphics g)
    {
        Color color = isEnabled ? Color.white : DisabledColor;
        RenderThread.getInstance().AddImageToRenderQueue(getImage(), boundingRect.getX(), boundingRect.getY(), color);
        RenderThread.getInstance().AddStringToRenderQueue(textFont,
                boundingRect.getX() + (boundingRect.getWidth() - textFont.getWidth(text)) / 2,
                boundingRect.getY() + (boundingRect.getHeight() - textFont.getHeight(text)) / 2,
                text,
                isEnabled && isMouseOver ? HoverTextColor : color);
    }

    public void Reset()
    {
        isClicked = false;
        isMouseOver = false;
    }

    private Image getImage()
    {
        return row == TabRow.Bottom ? tabImage : tabTopImage;
    }
}
