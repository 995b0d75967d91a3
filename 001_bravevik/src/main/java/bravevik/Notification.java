/*
 * Shows a word-wrapped message, optionally with a partner panel, that slides in from the right,
 * waits for a click, and then slides out to the left. Initialize must run first, because the
 * constructor wraps and centers the text using the static text area and font it sets. Begin plays
 * a sound and starts the slide-in. Update steps through the slide-in, waiting, slide-out and
 * finished phases. Draw queues the text lines to the render thread at the current offsets. Reset
 * rewinds the arrow and all four eases so that Begin can replay the notification.
 */
package bravevik;

import java.util.ArrayList;
import java.util.Arrays;

import bravevik.EasingFunctions.EasingFunction;
import bravevik.EasingFunctions.LinearEase;
import bravevik.GameUi.Arrow;
import bravevik.GameUi.ArrowDirection;
import bravevik.GameUi.PartnerInformation;
import bravevik.PersistentThreads.RenderThread;

import org.telrara.jpurewave.SoundSystem;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.UnicodeFont;
import org.newdawn.slick.geom.Rectangle;

public class Notification
{
    private final int AnimationDuration = 200;
    /**
     * When a partner is present, only the text eases get this start delay, so the partner panel
     * moves ahead of the text both in and out.
     */
    private final int PartnerAnimationDelay = 200;

    /**
     * Shared by every notification and set only through Initialize.
     */
    private static Rectangle textAreaRect;
    private static float desiredPadding;
    private static UnicodeFont textFont;

    private ArrayList<String> textLines;
    private ArrayList<Vector2> textLinePositions;
    private PartnerInformation partnerInformation;
    private Arrow downArrow;

    /**
     * Horizontal pixel offsets added to the text and partner positions. They run from the display
     * width down to 0 when sliding in, and from 0 to minus the width when sliding out.
     */
    private int animationOffsetText;
    private int animationOffsetPartner;

    private EasingFunction inEaseText;
    private EasingFunction inEasePartner;
    private EasingFunction outEaseText;
    private EasingFunction outEasePartner;

    private String notificationSoundEffect = "";
    public String getNotificationSoundEffect() {
        // An empty string means that no effect has been chosen yet. The choice is made once, based
        // on whether a partner was given, and is then cached.
        if(notificationSoundEffect.equals("")) {
            notificationSoundEffect = partnerInformation != null ? "NewPartner" : "NewAddition";
        }
        return notificationSoundEffect;
    }

    private boolean isFinished;
    public boolean getIsFinished()
    {
        return this.isFinished;
    }

    public void setIsFinished(boolean value)
    {
        this.isFinished = value;
    }

    public static void Initialize(int textAreaLeft, int textAreaTop, int textAreaWidth, int textAreaHeight, float desiredPadding, UnicodeFont textFont)
    {
        Notification.textAreaRect = new Rectangle(textAreaLeft, textAreaTop, textAreaWidth, textAreaHeight);
        Notification.desiredPadding = desiredPadding;
        Notification.textFont = textFont;
    }

    public Notification(String rawNotificationText)
    {
        this(rawNotificationText, null);
    }

    public Notification(String rawNotificationText, String partnerId)
    {
        this.textLines = new ArrayList<>();
        this.textLinePositions = new ArrayList<>();

        // The usable line width is the area width minus the padding on both sides.
        double allowedWidth = Notification.textAreaRect.getWidth() - Notification.desiredPadding * 2.0f;
        // Splitting on single spaces turns repeated spaces into empty words, and an empty message
        // into one empty line.
        ArrayList<String> wordList = new ArrayList<>(Arrays.asList(rawNotificationText.split(" ")));
        while(wordList.size() > 0)
        {
            String curString = "";
            double curTextWidth = 0;
            boolean lineDone = false;
            boolean addSpace = false;
            while(!lineDone)
            {
                // Only words after the first on a line carry a leading space, and the width test
                // includes that space. For example, with an allowed width of 100 and word widths
                // of 40, 50 (with space) and 30 (with space), the first line is 40+50=90; 90+30 is
                // not below 100, so the third word starts a second line.
                String curWord = (addSpace ? " " : "") + wordList.get(0);
                double curWordWidth = Notification.textFont.getWidth(curWord);
                // A word wider than the whole line still takes a line of its own.
                if(curTextWidth + curWordWidth < allowedWidth || !addSpace)
                {
                    curString += curWord;
                    curTextWidth += curWordWidth;
                    wordList.remove(0);
                    addSpace = true;
                    if(wordList.isEmpty())
                    {
                        lineDone = true;
                    }
                }
                else
                {
                    lineDone = true;
                }
            }
            this.textLines.add(curString);
        }

        // The block is centered vertically by starting at the area's middle and moving up half of
        // each line's height.
        float yPosition = Notification.textAreaRect.getY() + Notification.textAreaRect.getHeight() / 2.0f;
        for(int i = 0; i < this.textLines.size(); ++i)
        {
            yPosition -= Notification.textFont.getHeight(this.textLines.get(i)) / 2;
        }
        for(int i = 0; i < this.textLines.size(); ++i)
        {
            Vector2 textLineSize = new Vector2(Notification.textFont.getWidth(this.textLines.get(i)), Notification.textFont.getHeight(this.textLines.get(i)));
            // Each line is centered horizontally on its own width, and later lines stack below by
            // their heights.
            this.textLinePositions.add(new Vector2(Notification.textAreaRect.getX() + Notification.textAreaRect.getWidth() / 2.0f - textLineSize.getX() / 2.0, yPosition));
            yPosition += textLineSize.getY();
        }

        if(partnerId != null)
        {
            this.partnerInformation = new PartnerInformation();
            this.partnerInformation.setPartnerId(partnerId);
        }

        this.downArrow = new Arrow(927, 505, ArrowDirection.Down, 10, false);

        // The in-eases run from the display width to 0, so the content enters from off-screen
        // right; the out-eases run from 0 to the negative width, so it leaves to the left.
        this.inEaseText = new LinearEase(Settings.DisplayBounds.getX(), 0.0f, AnimationDuration);
        if(partnerId != null)
        {
            this.inEaseText.setAnimationStartDelay(PartnerAnimationDelay);
        }
        this.inEasePartner = new LinearEase(Settings.DisplayBounds.getX(), 0.0f, AnimationDuration);
        this.outEaseText = new LinearEase(0.0f, -Settings.DisplayBounds.getX(), AnimationDuration);
        if(partnerId != null)
        {
            this.outEaseText.setAnimationStartDelay(PartnerAnimationDelay);
        }
        this.outEasePartner = new LinearEase(0.0f, -Settings.DisplayBounds.getX(), AnimationDuration);
    }

    public void Begin()
    {
        this.setIsFinished(false);

        SoundSystem.getInstance().playSound(getNotificationSoundEffect());

        // The offsets start off-screen so that nothing shows in place before the first Update
        // applies the ease values.
        this.animationOffsetText = (int)Settings.DisplayBounds.getX();
        this.animationOffsetPartner = (int)Settings.DisplayBounds.getX();

        this.inEaseText.Begin();
        this.inEasePartner.Begin();
    }

    public void Update(GameContainer gc, int delta)
    {
        // The slide-out is checked first because the in-eases stay finished after they complete,
        // and testing them first would hide this phase.
        if((this.outEaseText.getIsStarted() && !this.outEaseText.getIsFinished()) ||
           (this.outEasePartner.getIsStarted() && !this.outEasePartner.getIsFinished()))
        {
            if(this.outEaseText.getIsStarted() && !this.outEaseText.getIsFinished())
            {
                this.outEaseText.Update(gc, delta);
                this.animationOffsetText = (int)this.outEaseText.GetCurrentValue();
            }

            if(this.outEasePartner.getIsStarted() && !this.outEasePartner.getIsFinished())
            {
                this.outEasePartner.Update(gc, delta);
                this.animationOffsetPartner = (int)this.outEasePartner.GetCurrentValue();
            }
        }
        else if(this.outEaseText.getIsFinished() && this.outEasePartner.getIsFinished())
        {
            // The notification finishes only once both slide-outs have completed.
            this.setIsFinished(true);
        }
        else if((this.inEaseText.getIsStarted() && !this.inEaseText.getIsFinished()) ||
                (this.inEasePartner.getIsStarted() && !this.inEasePartner.getIsFinished()))
        {
            if(this.inEaseText.getIsStarted() && !this.inEaseText.getIsFinished())
            {
                this.inEaseText.Update(gc, delta);
                this.animationOffsetText = (int)this.inEaseText.GetCurrentValue();
            }

            if(this.inEasePartner.getIsStarted() && !this.inEasePartner.getIsFinished())
            {
                this.inEasePartner.Update(gc, delta);
                this.animationOffsetPartner = (int)this.inEasePartner.GetCurrentValue();
            }
        }
        else
        {
            // In the waiting phase the arrow animates, and a click anywhere on the display starts
            // both slide-outs together.
            this.downArrow.Update(gc, delta);

            if(MouseHelper.ClickedAnywhere())
            {
                this.outEaseText.Begin();
                this.outEasePartner.Begin();
            }
        }
    }

    public void Draw(GameContainer gc, Graphics g)
    {
        // The arrow shows only while waiting: both slide-ins are done and no slide-out has begun.
        if(this.inEaseText.getIsFinished() && this.inEasePartner.getIsFinished() &&
           !this.outEaseText.getIsStarted() && !this.outEasePartner.getIsStarted())
        {
            this.downArrow.Draw(gc, g);
        }

        for(int i = 0; i < this.textLines.size(); ++i)
        {
            Vector2 textLinePosition = this.textLinePositions.get(i);
            // The text goes to the render thread's queue rather than through g, with only the x
            // shifted by the animation.
            RenderThread.getInstance().AddStringToRenderQueue(
                Notification.textFont,
                (float)textLinePosition.getX() + this.animationOffsetText,
                (float)textLinePosition.getY(), this.textLines.get(i)
            );
        }

        if(this.partnerInformation != null)
        {
            this.partnerInformation.Draw(gc, g, this.animationOffsetPartner);
        }
    }

    public void Reset()
    {
        // Offsets are left as they are here; Begin sets them again before the next slide-in.
        this.setIsFinished(false);

        this.downArrow.Reset();

        this.inEaseText.Reset();
        this.inEasePartner.Reset();
        this.outEaseText.Reset();
        this.outEasePartner.Reset();
    }
}
