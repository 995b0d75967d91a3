package bravevik.GameUi;

import java.util.ArrayList;

import bravevik.EasingFunctions.EasingFunction;
import bravevik.EasingFunctions.QuadraticEase;
import bravevik.Events.ButtonArrayEventProvider;
import bravevik.Events.ButtonEventListener;
import bravevik.Events.ButtonEventProvider;
import bravevik.MouseHelper;
import bravevik.PersistentThreads.RenderThread;
import bravevik.Settings;

import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.UnicodeFont;
import org.newdawn.slick.geom.Rectangle;

/**
 * A menu of buttons under a header prompt, laid out in columns inside the menu area. The buttons
 * slide in one after another on Show and out on Close; the header leaves last, so the array is
 * closed once the header is gone. A click on a button raises the clicked event with its index, and
 * a click outside the menu area raises the canceled event.
 */
public class ButtonArray implements ButtonEventListener
{
    private static final int AnimationDuration = 200;
    private static final int AnimationStagger = 50;

    private static Rectangle areaRect;
    private static int horizontalPadding;
    private static Image headerImage;
    private static UnicodeFont headerFont;
    private static UnicodeFont buttonFont;

    private String headerText;
    private ArrayList<Button> buttonList = new ArrayList<Button>();
    private EasingFunction headerInEase;
    private EasingFunction headerOutEase;
    private int headerAnimationOffset;
    private int lastButtonOutIndex = -1;

    /**
     * The header image sits at the top left of the area, level with the tabs at its right, and the
     * buttons fill the area under it.
     */
    public static void Initialize(int areaLeft, int areaTop, int areaWidth, int areaHeight, int horizontalPadding, Image headerImage, UnicodeFont headerFont, UnicodeFont buttonFont)
    {
        ButtonArray.areaRect = new Rectangle(areaLeft, areaTop, areaWidth, areaHeight);
        ButtonArray.horizontalPadding = horizontalPadding;
        ButtonArray.headerImage = headerImage;
        ButtonArray.headerFont = headerFont;
        ButtonArray.buttonFont = buttonFont;
    }

    public ButtonArray(String headerText)
    {
        this.headerText = headerText;
        this.headerInEase = new QuadraticEase(Settings.DisplayBounds.getX(), 0, AnimationDuration);
        this.headerOutEase = new QuadraticEase(0, -Settings.DisplayBounds.getX(), AnimationDuration);
    }

    public int getCount()
    {
        return buttonList.size();
    }

    /**
     * True once Close has run its animation to the end; Show clears it.
     */
    public boolean getIsClosed()
    {
        return headerOutEase.getIsFinished();
    }

    private boolean getAcceptsInput()
    {
        return headerInEase.getIsFinished() && !headerOutEase.getIsStarted();
    }

    /**
     * Replaces the buttons. Rows are one line of the button font high and start under the header;
     * when the rows of the area are full, the next entry starts a new column.
     */
    public void Load(ArrayList<ButtonArrayLoadParameters> loadParametersList)
    {
        buttonList.clear();

        float top = areaRect.getY() + headerImage.getHeight();
        float rowHeight = buttonFont.getLineHeight();
        int rowCount = Math.max(1, (int)((areaRect.getY() + areaRect.getHeight() - top) / rowHeight));
        int columnCount = (loadParametersList.size() + rowCount - 1) / rowCount;
        float columnWidth = (areaRect.getWidth() - 2 * horizontalPadding) / Math.max(1, columnCount);

        for (int i = 0; i < loadParametersList.size(); i++)
        {
            ButtonArrayLoadParameters loadParameters = loadParametersList.get(i);
            Button button = new Button(i, loadParameters.text, loadParameters.showCheckBox, loadParameters.showLock);
            button.setPosition(areaRect.getX() + horizontalPadding + (i / rowCount) * columnWidth, top + (i % rowCount) * rowHeight, rowHeight);
            buttonList.add(button);
        }
    }

    public void Show()
    {
        lastButtonOutIndex = -1;
        headerOutEase.Reset();
        headerInEase.Begin();
        headerAnimationOffset = (int)headerInEase.GetCurrentValue();

        for (int i = 0; i < buttonList.size(); i++)
        {
            buttonList.get(i).Show((i + 1) * AnimationStagger);
        }

        ButtonEventProvider.RegisterListener(this);
    }

    /**
     * Makes the given button the last one to leave on Close, after the others in their order.
     */
    public void ReorderOutAnimations(int lastButtonOutIndex)
    {
        this.lastButtonOutIndex = lastButtonOutIndex;
    }

    public void Close()
    {
        // A click while the array closes does not start its close again.
        if (headerOutEase.getIsStarted())
        {
            return;
        }

        ButtonEventProvider.ClearListener(this);

        int outPosition = 0;
        for (int i = 0; i < buttonList.size(); i++)
        {
            if (i != lastButtonOutIndex)
            {
                buttonList.get(i).Close(outPosition++ * AnimationStagger);
            }
        }

        if (lastButtonOutIndex >= 0 && lastButtonOutIndex < buttonList.size())
        {
            buttonList.get(lastButtonOutIndex).Close(outPosition++ * AnimationStagger);
        }

        // The header starts with the last button, so it finishes last.
        headerOutEase.setAnimationStartDelay(Math.max(0, outPosition - 1) * AnimationStagger);
        headerOutEase.Begin();
    }

    public void Update(GameContainer gc, int delta)
    {
        EasingFunction headerEase = headerOutEase.getIsStarted() ? headerOutEase : headerInEase;
        headerEase.Update(gc, delta);
        headerAnimationOffset = (int)headerEase.GetCurrentValue();

        for (int i = 0; i < buttonList.size(); i++)
        {
            buttonList.get(i).Update(gc, delta);
        }

        // A click on a button was taken by the button above, so any click left outside the area
        // cancels.
        if (getAcceptsInput() && MouseHelper.ClickedAnywhere() && !MouseHelper.ClickedOnRect(areaRect))
        {
            MouseHelper.HandleClick();
            ButtonArrayEventProvider.RaiseCanceled(this);
        }
    }

    public void Draw(GameContainer gc, Graphics g)
    {
        float headerX = areaRect.getX() + headerAnimationOffset;
        RenderThread.getInstance().AddImageToRenderQueue(headerImage, headerX, areaRect.getY());
        RenderThread.getInstance().AddStringToRenderQueue(headerFont,
                headerX + horizontalPadding,
                areaRect.getY() + (headerImage.getHeight() - headerFont.getHeight(headerText)) / 2,
                headerText);

        for (int i = 0; i < buttonList.size(); i++)
        {
            buttonList.get(i).Draw(gc, g);
        }
    }

    @Override
    public void OnButtonClicked(Button sender, int selectedIndex)
    {
        if (buttonList.contains(sender))
        {
            ButtonArrayEventProvider.RaiseButtonClicked(this, selectedIndex);
        }
    }
}
