package bravevik;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bravevik.CaseInformation.Case;
import bravevik.Events.DialogEventProvider;
import bravevik.Events.EvidenceSelectorEventListener;
import bravevik.Events.EvidenceSelectorEventProvider;
import bravevik.GameUi.Arrow;
import bravevik.GameUi.ArrowDirection;
import bravevik.GameUi.Tab;
import bravevik.GameUi.TabRow;
import bravevik.PersistentThreads.RenderThread;

import org.telrara.jpurewave.SoundSystem;
import org.newdawn.slick.Font;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.geom.Rectangle;

/**
 * One line of dialog: the speaker's name and a text revealed letter by letter. The raw text may
 * hold tags such as {Emotion:Happy} that raise dialog events when the reveal reaches them (see
 * CreateForString). Interrogation lines offer back and forward arrows and tabs to press, present
 * evidence, use the partner and leave; a line that must be answered with evidence opens the
 * evidence selector once its text is shown.
 */
public class Dialog implements EvidenceSelectorEventListener
{
    private static final int MillisecondsPerLetter = 30;
    // The arrows sit in the paddings left and right of the text.
    private static final int BackArrowX = 8;
    private static final int ForwardArrowX = 925;
    private static final int ArrowY = 430;

    /**
     * Tags that raise an event, plus Wait, which pauses the reveal for its number of milliseconds.
     */
    private static final List<String> TagNames = Arrays.asList(
        "Emotion", "OtherEmotion", "NextFrame", "PlayerDamage", "OpponentDamage",
        "Shake", "MouthOff", "MouthOn", "Wait");

    private static Rectangle textAreaRect;
    private static float desiredPadding;
    private static Font textFont;

    /**
     * A tag found in the raw text, placed before the letter at position.
     */
    private static class DialogEvent
    {
        private int position;
        private String name;
        private String argument;

        private DialogEvent(int position, String name, String argument)
        {
            this.position = position;
            this.name = name;
            this.argument = argument;
        }
    }

    private String speakerName;
    private String text;
    private ArrayList<DialogEvent> eventList = new ArrayList<DialogEvent>();
    private String filePath;
    private int delayBeforeContinuing;
    private boolean isInterrogation;
    private boolean shouldPresentEvidenceAutomatically;
    private boolean canNavigateBack;
    private boolean canNavigateForward;

    // Start and end of each wrapped line in text, worked out on the first Draw.
    private ArrayList<int[]> lineList;

    private int lettersShown;
    private int nextEventIndex;
    private int msSinceLastLetter;
    private int msPauseRemaining;
    private int msSinceTextComplete;
    private boolean isTextComplete;

    private Arrow downArrow;
    private Arrow backArrow;
    private Arrow forwardArrow;
    private Tab pressForInfoTab;
    private Tab presentEvidenceTab;
    private Tab usePartnerTab;
    private Tab endTab;
    private EvidenceSelector evidenceSelector;
    private boolean evidencePresented;

    private boolean isFinished;
    /**
     * A plain line finishes when all its text is shown; an automatic one after its delay too; one
     * that must be answered with evidence once evidence is presented or the selector is canceled.
     */
    public boolean getIsFinished() { return isFinished; }

    /**
     * False while the evidence selector is still sliding out.
     */
    public boolean getIsReadyToHide() { return evidenceSelector == null || !evidenceSelector.getIsShowing(); }

    public boolean getIsAutomatic() { return delayBeforeContinuing >= 0; }

    /**
     * True while no letters are being revealed: during a Wait and once the text is complete.
     */
    public boolean getIsAudioPaused() { return msPauseRemaining > 0 || isTextComplete; }

    public static void Initialize(int textAreaLeft, int textAreaTop, int textAreaWidth, int textAreaHeight, float desiredPadding, Font textFont)
    {
        Dialog.textAreaRect = new Rectangle(textAreaLeft, textAreaTop, textAreaWidth, textAreaHeight);
        Dialog.desiredPadding = desiredPadding;
        Dialog.textFont = textFont;
    }

    private Dialog()
    {
    }

    /**
     * Tags are written {Name} or {Name:Argument}: {Emotion:Id} (speaker's emotion), {OtherEmotion:Id}
     * (the other side's emotion), {NextFrame}, {PlayerDamage}, {OpponentDamage}, {Shake},
     * {MouthOff}, {MouthOn} and {Wait:Milliseconds}. Braces holding any other name stay in the
     * text. A delay below 0 makes a dialog that waits for a click.
     */
    public static Dialog CreateForString(
        String speakerName,
        String rawDialog,
        String filePath,
        int delayBeforeContinuing,
        boolean isInterrogation,
        boolean isPassive,
        boolean isInConfrontation,
        boolean canNavigateBack,
        boolean canNavigateForward,
        boolean shouldPresentEvidenceAutomatically)
    {
        Dialog dialog = new Dialog();

        dialog.speakerName = speakerName;
        dialog.filePath = filePath;
        dialog.delayBeforeContinuing = delayBeforeContinuing;
        dialog.isInterrogation = isInterrogation;
        dialog.canNavigateBack = canNavigateBack;
        dialog.canNavigateForward = canNavigateForward;
        dialog.shouldPresentEvidenceAutomatically = shouldPresentEvidenceAutomatically;

        StringBuilder text = new StringBuilder();
        int i = 0;
        while (i < rawDialog.length())
        {
            int tagEnd = rawDialog.indexOf('}', i);
            if (rawDialog.charAt(i) == '{' && tagEnd > i)
            {
                String[] tag = rawDialog.substring(i + 1, tagEnd).split(":", 2);
                if (TagNames.contains(tag[0]))
                {
                    dialog.eventList.add(new DialogEvent(text.length(), tag[0], tag.length > 1 ? tag[1] : null));
                    i = tagEnd + 1;
                    continue;
                }
            }

            text.append(rawDialog.charAt(i));
            i++;
        }
        dialog.text = text.toString();

        if (isInterrogation)
        {
            // The tabs sit in the bottom row, below the text, 190 pixels apart from the right
            // edge. Passive statements cannot be pressed, and a confrontation cannot be left.
            int tabX = (int)Settings.DisplayBounds.getX() - 183;
            if (!isInConfrontation)
            {
                dialog.endTab = new Tab(tabX, true, "EXIT", true, TabRow.Bottom);
            }
            dialog.presentEvidenceTab = new Tab(tabX - 190, true, "PRESENT EVIDENCE", false, TabRow.Bottom);
            dialog.usePartnerTab = new Tab(tabX - 190 * 2, true, "USE PARTNER", false, TabRow.Bottom);
            if (!isPassive)
            {
                dialog.pressForInfoTab = new Tab(tabX - 190 * 3, true, "PRESS", false, TabRow.Bottom);
            }
            dialog.backArrow = new Arrow(BackArrowX, ArrowY, ArrowDirection.Left, 10, true);
            dialog.forwardArrow = new Arrow(ForwardArrowX, ArrowY, ArrowDirection.Right, 10, true);
        }
        else
        {
            dialog.downArrow = new Arrow(927, 505, ArrowDirection.Down, 10, false);
        }

        return dialog;
    }

    /**
     * Starts the line over; plays its voice file when it has one.
     */
    public void Begin()
    {
        Reset();

        if (presentEvidenceTab != null)
        {
            presentEvidenceTab.setIsEnabled(Case.getInstance().getEvidenceManager().getHasEvidence());
            usePartnerTab.setIsEnabled(Case.getInstance().getPartnerManager().GetCurrentPartnerId() != null);
            backArrow.setIsEnabled(canNavigateBack);
            forwardArrow.setIsEnabled(canNavigateForward);
        }

        if (filePath != null)
        {
            SoundSystem.getInstance().playDialog(filePath);
        }
    }

    public void Update(GameContainer gc, int delta)
    {
        if (evidenceSelector != null && evidenceSelector.getIsShowing())
        {
            evidenceSelector.Update(gc, delta);

            // A selector closed without a presentation was canceled. A line that must be answered
            // with evidence then asks to end.
            if (!evidenceSelector.getIsShowing())
            {
                EvidenceSelectorEventProvider.ClearListener(this);

                if (!evidencePresented && shouldPresentEvidenceAutomatically)
                {
                    isFinished = true;
                    DialogEventProvider.RaiseEndRequested(this);
                }
            }

            return;
        }

        if (!isTextComplete)
        {
            if (msPauseRemaining > 0)
            {
                msPauseRemaining -= delta;
            }
            else
            {
                msSinceLastLetter += delta;
                while (!isTextComplete && msPauseRemaining <= 0 && msSinceLastLetter >= MillisecondsPerLetter)
                {
                    msSinceLastLetter -= MillisecondsPerLetter;
                    RevealNextLetter(false);
                }
            }
        }
        else if (getIsAutomatic())
        {
            msSinceTextComplete += delta;
            if (msSinceTextComplete >= delayBeforeContinuing)
            {
                isFinished = true;
            }
        }
        else if (shouldPresentEvidenceAutomatically)
        {
            if (!isFinished)
            {
                OpenEvidenceSelector();
            }
        }
        else if (isInterrogation)
        {
            // Keeps the tabs' hover state current; a click on one is taken here too.
            UpdateInterrogationControls();
            backArrow.Update(gc, delta);
            forwardArrow.Update(gc, delta);
        }
        else
        {
            downArrow.Update(gc, delta);
        }
    }

    /**
     * Returns whether the click was used here. A click while the text is still appearing shows it
     * all; on a finished interrogation line a click on a tab or arrow raises its event. Any other
     * click is cleared and reported as unused, and the caller moves on from a finished line.
     */
    public boolean HandleClick()
    {
        if (evidenceSelector != null && evidenceSelector.getIsShowing())
        {
            return true;
        }

        if (!isTextComplete)
        {
            Finish();
            MouseHelper.HandleClick();
            return true;
        }

        boolean used = isInterrogation && UpdateInterrogationControls();
        if (!used)
        {
            MouseHelper.HandleClick();
        }
        return used;
    }

    /**
     * Shows the rest of the text at once. The events still to come are raised; pauses are skipped.
     */
    public void Finish()
    {
        while (!isTextComplete)
        {
            RevealNextLetter(true);
        }
    }

    public void Draw(GameContainer gc, Graphics g) throws SlickException
    {
        float x = textAreaRect.getX() + desiredPadding;
        float y = textAreaRect.getY() + 10;

        if (!Utils.isNullOrEmpty(speakerName))
        {
            RenderThread.getInstance().AddStringToRenderQueue(textFont, x, y, speakerName);
        }

        if (lineList == null)
        {
            WrapLines();
        }

        for (int i = 0; i < lineList.size(); i++)
        {
            int[] line = lineList.get(i);
            if (lettersShown > line[0])
            {
                RenderThread.getInstance().AddStringToRenderQueue(textFont, x, y + (i + 1) * textFont.getLineHeight(), text.substring(line[0], Math.min(line[1], lettersShown)));
            }
        }

        if (evidenceSelector != null && evidenceSelector.getIsShowing())
        {
            evidenceSelector.Draw(gc, g);
        }
        else if (isFinished && isInterrogation)
        {
            backArrow.Draw(gc, g);
            forwardArrow.Draw(gc, g);

            if (pressForInfoTab != null)
            {
                pressForInfoTab.Draw(gc, g);
            }
            presentEvidenceTab.Draw(gc, g);
            usePartnerTab.Draw(gc, g);
            if (endTab != null)
            {
                endTab.Draw(gc, g);
            }
        }
        else if (isFinished && !getIsAutomatic() && downArrow != null)
        {
            downArrow.Draw(gc, g);
        }
    }

    public void Reset()
    {
        lettersShown = 0;
        nextEventIndex = 0;
        msSinceLastLetter = 0;
        msPauseRemaining = 0;
        msSinceTextComplete = 0;
        isTextComplete = false;
        isFinished = false;
        evidencePresented = false;

        if (evidenceSelector != null)
        {
            evidenceSelector.Reset();
        }
        EvidenceSelectorEventProvider.ClearListener(this);

        if (downArrow != null)
        {
            downArrow.Reset();
        }

        if (isInterrogation)
        {
            backArrow.Reset();
            forwardArrow.Reset();
            if (pressForInfoTab != null)
            {
                pressForInfoTab.Reset();
            }
            presentEvidenceTab.Reset();
            usePartnerTab.Reset();
            if (endTab != null)
            {
                endTab.Reset();
            }
        }
    }

    @Override
    public void OnEvidenceSelectorEvidencePresented(EvidenceSelector sender, String evidenceId)
    {
        if (sender != evidenceSelector)
        {
            return;
        }

        evidencePresented = true;
        isFinished = true;
        DialogEventProvider.RaiseEvidencePresented(this, evidenceId);
    }

    /**
     * Raises the events placed before the next letter, then shows it. A Wait stops the reveal
     * before the letter unless the rest is being skipped.
     */
    private void RevealNextLetter(boolean isSkipping)
    {
        while (nextEventIndex < eventList.size() && eventList.get(nextEventIndex).position <= lettersShown)
        {
            DialogEvent event = eventList.get(nextEventIndex++);

            if (event.name.equals("Wait"))
            {
                if (!isSkipping)
                {
                    msPauseRemaining = Integer.parseInt(event.argument.trim());
                    return;
                }
            }
            else
            {
                RaiseEvent(event);
            }
        }

        if (lettersShown < text.length())
        {
            // A voiced line makes no blips.
            if (!isSkipping && filePath == null && !Character.isWhitespace(text.charAt(lettersShown)))
            {
                SoundSystem.getInstance().playSound("LetterBlip");
            }

            lettersShown++;
        }

        if (lettersShown == text.length() && nextEventIndex == eventList.size())
        {
            isTextComplete = true;
            msPauseRemaining = 0;
            isFinished = !getIsAutomatic() && !shouldPresentEvidenceAutomatically;
        }
    }

    private void RaiseEvent(DialogEvent event)
    {
        switch (event.name)
        {
            case "Emotion": DialogEventProvider.RaiseSpeakerEmotionChanged(this, event.argument); break;
            case "OtherEmotion": DialogEventProvider.RaiseOtherEmotionChanged(this, event.argument); break;
            case "NextFrame": DialogEventProvider.RaiseNextFrame(this); break;
            case "PlayerDamage": DialogEventProvider.RaisePlayerDamaged(this); break;
            case "OpponentDamage": DialogEventProvider.RaiseOpponentDamaged(this); break;
            case "Shake": DialogEventProvider.RaiseSpeakerStartedShaking(this); break;
            case "MouthOff": DialogEventProvider.RaiseSpeakerMouthStateChanged(this, false); break;
            case "MouthOn": DialogEventProvider.RaiseSpeakerMouthStateChanged(this, true); break;
        }
    }

    private void OpenEvidenceSelector()
    {
        if (evidenceSelector == null)
        {
            evidenceSelector = new EvidenceSelector(true);
        }

        EvidenceSelectorEventProvider.RegisterListener(this);
        evidenceSelector.Begin();
        evidenceSelector.Show();
    }

    /**
     * Updates the tabs and checks the arrows of a finished interrogation line, and raises the event
     * of the one clicked. The click is used up so nothing else acts on it.
     */
    private boolean UpdateInterrogationControls()
    {
        if (!isFinished)
        {
            return false;
        }

        if (IsTabClicked(pressForInfoTab))
        {
            DialogEventProvider.RaisePressForInfoClicked(this);
        }
        else if (IsTabClicked(presentEvidenceTab))
        {
            OpenEvidenceSelector();
        }
        else if (IsTabClicked(usePartnerTab))
        {
            DialogEventProvider.RaiseUsePartner(this);
        }
        else if (IsTabClicked(endTab))
        {
            DialogEventProvider.RaiseEndRequested(this);
        }
        else if (canNavigateBack && IsArrowClicked(BackArrowX))
        {
            DialogEventProvider.RaiseDirectlyNavigated(this, DirectNavigationDirection.Back);
        }
        else if (canNavigateForward && IsArrowClicked(ForwardArrowX))
        {
            DialogEventProvider.RaiseDirectlyNavigated(this, DirectNavigationDirection.Forward);
        }
        else
        {
            return false;
        }

        MouseHelper.HandleClick();
        return true;
    }

    private static boolean IsTabClicked(Tab tab)
    {
        if (tab == null)
        {
            return false;
        }

        tab.Update();

        if (tab.getIsClicked())
        {
            tab.Reset();
            return true;
        }

        return false;
    }

    /**
     * An arrow's clickable area: a 50-pixel square from 10 pixels above and left of its position,
     * wide enough for its bounce.
     */
    private static boolean IsArrowClicked(int arrowX)
    {
        return MouseHelper.ClickedOnRect(new Rectangle(arrowX - 10, ArrowY - 10, 50, 50));
    }

    /**
     * Splits the text into lines at spaces, greedily, so each fits the text area between the
     * paddings.
     */
    private void WrapLines()
    {
        lineList = new ArrayList<int[]>();

        float allowedWidth = textAreaRect.getWidth() - desiredPadding * 2;
        int lineStart = 0;
        int lineEnd = 0;
        int wordStart = 0;
        while (wordStart < text.length())
        {
            int wordEnd = text.indexOf(' ', wordStart);
            if (wordEnd < 0)
            {
                wordEnd = text.length();
            }

            if (lineEnd > lineStart && textFont.getWidth(text.substring(lineStart, wordEnd)) >= allowedWidth)
            {
                lineList.add(new int[] { lineStart, lineEnd });
                lineStart = wordStart;
            }

            lineEnd = wordEnd;
            wordStart = wordEnd + 1;
        }

        lineList.add(new int[] { lineStart, text.length() });
    }
}
