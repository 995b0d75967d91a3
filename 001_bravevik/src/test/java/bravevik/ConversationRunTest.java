/*
 * Builds Conversation, Interrogation and Confrontation scripts through their builder calls, then
 * runs them with the helpers below. It checks which branch ran by the emotion that each line's tag
 * leaves in the shared State. Flags, the current partner and dialog events all go through static
 * singletons: Case, MouseHelper and DialogEventProvider. So each test resets Case and sets up the
 * static UI before it begins a conversation. A test acts on a running interrogation by raising
 * dialog events with the dialog it currently shows as sender.
 */
package bravevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bravevik.CaseInformation.Case;
import bravevik.CaseInformation.CaseParseException;
import bravevik.Events.DialogEventProvider;
import bravevik.GameUi.Arrow;
import bravevik.GameUi.Tab;

import org.junit.Before;
import org.junit.Test;
import org.newdawn.slick.Image;

/**
 * Runs conversations frame by frame the way Encounter does, with the speaker on the left. Each line
 * starts with an {Emotion:...} tag, so the left character's emotion tells which line was shown.
 */
public class ConversationRunTest {
    /**
     * A fresh State for each test, with Witness as the left character. Begin hands it to the
     * conversation, so the emotion changes land here.
     */
    private State state;

    @Before
    public void setUp() {
        // Case is a singleton shared across tests. Resetting it keeps a flag such as Met, set by
        // an earlier run, from sending a conversation down a different branch.
        Case.getInstance().Reset();
        MouseHelper.Initialize();
        // A bare Image subclass with no texture behind it, used for both images of Tab and Arrow.
        // Tab gets a null font.
        Image blank = new Image() { };
        Tab.Initialize(385, 562, blank, blank, null);
        Arrow.Initialize(blank, blank);

        state = new State();
        state.setLeftCharacterId("Witness");
    }

    /**
     * One frame of 1000 ms, long enough to show any line here, with a click or without.
     */
    private static void Frame(Conversation conversation, boolean click) throws CaseParseException {
        // Press and release are both fed before Update, so the conversation sees a whole click
        // within this frame. MouseHelper.HandleClick runs after the update, as at the end of a
        // game frame.
        if (click) {
            MouseHelper.Update(true, 10, 10);
            MouseHelper.Update(false, 10, 10);
        }
        conversation.Update(null, 1000);
        MouseHelper.HandleClick();
    }

    /**
     * Begins the next line once the current one is done, and shows it.
     */
    private static void ShowNext(Conversation conversation) throws CaseParseException {
        // The first frame moves on from the finished line and starts the next one. The second,
        // 1000 ms long, reveals that line, and its leading Emotion tag sets the left emotion.
        Frame(conversation, false);
        Frame(conversation, false);
    }

    private static void RunToEnd(Conversation conversation) throws CaseParseException {
        // Capped at 50 frames, so a conversation that never finishes fails the assertion below
        // instead of looping. Every frame clicks, which pushes each line through.
        for (int i = 0; i < 50 && !conversation.getIsFinished(); i++) {
            Frame(conversation, true);
        }
        assertTrue(conversation.getIsFinished());
    }

    private static Dialog CurrentDialog(Conversation conversation) {
        // Valid only while the running action is a shown line; otherwise the cast throws. The
        // events below use this dialog as their sender.
        return ((Conversation.ShowDialogAction)conversation.currentContinuousAction).dialog;
    }

    @Test
    public void conversationTakesTheFlagBranchAndLocksItself() throws CaseParseException {
        Conversation conversation = new Conversation();
        conversation.ShowDialog(CharacterPosition.Left, "{Emotion:Greeting}Hello.", null);
        conversation.BeginBranchOnFlag("Met");
        conversation.BranchIfTrue();
        conversation.ShowDialog(CharacterPosition.Left, "{Emotion:Again}You again.", null);
        conversation.BranchIfFalse();
        conversation.ShowDialog(CharacterPosition.Left, "{Emotion:New}Nice to meet you.", null);
        conversation.SetFlag("Met");
        conversation.EndBranchOnFlag();
        conversation.LockConversation();

        // First run: Met is unset, so the false branch shows New and sets Met, and
        // LockConversation then marks the conversation locked.
        conversation.Begin(state);
        RunToEnd(conversation);
        assertEquals("New", state.getLeftCharacterEmotionId());
        assertTrue(Case.getInstance().getFlagManager().IsFlagSet("Met"));
        assertTrue(conversation.getIsLocked());
        assertTrue(conversation.getHasBeenCompleted());

        // Second run of the same object: Met is now set, so the true branch shows Again.
        conversation.Begin(state);
        RunToEnd(conversation);
        assertEquals("Again", state.getLeftCharacterEmotionId());
    }

    @Test
    public void interrogationNavigatesAndTakesItsBranches() throws CaseParseException {
        // Two statements sit inside one repeat. The first has a press branch and a Knife branch
        // that exits the repeat; the second has a Friend partner branch. The wrong-evidence,
        // wrong-partner and end-requested blocks come after the last statement.
        Interrogation interrogation = new Interrogation();
        interrogation.BeginInterrogationRepeat();
        interrogation.ShowInterrogation(CharacterPosition.Left, "{Emotion:One}First statement.", null);
        interrogation.BeginPressForInfo();
        interrogation.ShowDialog(CharacterPosition.Left, "{Emotion:Pressed}Why?", null);
        interrogation.EndPressForInfo();
        interrogation.BeginPresentEvidence("Knife");
        interrogation.ShowDialog(CharacterPosition.Left, "{Emotion:Caught}That knife!", null);
        interrogation.ExitInterrogationRepeat();
        interrogation.EndPresentEvidence();
        interrogation.EndShowInterrogationBranches();
        interrogation.ShowInterrogation(CharacterPosition.Left, "{Emotion:Two}Second statement.", null);
        interrogation.BeginUsePartner("Friend");
        interrogation.ShowDialog(CharacterPosition.Left, "{Emotion:Helped}Oh, you.", null);
        interrogation.EndUsePartner();
        interrogation.EndShowInterrogationBranches();
        interrogation.BeginWrongEvidencePresented();
        interrogation.ShowDialog(CharacterPosition.Left, "{Emotion:WrongEvidence}So?", null);
        interrogation.EndWrongEvidencePresented();
        interrogation.BeginWrongPartnerUsed();
        interrogation.ShowDialog(CharacterPosition.Left, "{Emotion:WrongPartner}Who?", null);
        interrogation.EndWrongPartnerUsed();
        interrogation.BeginEndRequested();
        interrogation.ShowDialog(CharacterPosition.Left, "{Emotion:Bye}Bye.", null);
        interrogation.EndEndRequested();
        interrogation.EndInterrogationRepeat();

        interrogation.Begin(state);
        ShowNext(interrogation);
        assertEquals("One", state.getLeftCharacterEmotionId());

        // Pressing shows the press branch, which leads on to the next statement.
        DialogEventProvider.RaisePressForInfoClicked(CurrentDialog(interrogation));
        ShowNext(interrogation);
        assertEquals("Pressed", state.getLeftCharacterEmotionId());
        // The click finishes the Pressed line, and ShowNext then brings up the statement after the
        // first one.
        Frame(interrogation, true);
        ShowNext(interrogation);
        assertEquals("Two", state.getLeftCharacterEmotionId());

        // Back and Forward each move by one statement, from Two to One and back to Two.
        DialogEventProvider.RaiseDirectlyNavigated(CurrentDialog(interrogation), DirectNavigationDirection.Back);
        ShowNext(interrogation);
        assertEquals("One", state.getLeftCharacterEmotionId());
        DialogEventProvider.RaiseDirectlyNavigated(CurrentDialog(interrogation), DirectNavigationDirection.Forward);
        ShowNext(interrogation);
        assertEquals("Two", state.getLeftCharacterEmotionId());

        // Wrong evidence runs its block, then returns to the statement it was presented at.
        DialogEventProvider.RaiseEvidencePresented(CurrentDialog(interrogation), "Spoon");
        ShowNext(interrogation);
        assertEquals("WrongEvidence", state.getLeftCharacterEmotionId());
        Frame(interrogation, true);
        ShowNext(interrogation);
        assertEquals("Two", state.getLeftCharacterEmotionId());

        // The partner branch ends past the last statement, so the testimony starts over.
        Case.getInstance().getPartnerManager().SetCurrentPartner("Friend");
        DialogEventProvider.RaiseUsePartner(CurrentDialog(interrogation));
        ShowNext(interrogation);
        assertEquals("Helped", state.getLeftCharacterEmotionId());
        Frame(interrogation, true);
        ShowNext(interrogation);
        assertEquals("One", state.getLeftCharacterEmotionId());

        // With no current partner the Friend branch does not match, so the wrong-partner block
        // runs. It then returns to One, the statement the partner was used at.
        Case.getInstance().getPartnerManager().SetCurrentPartner(null);
        DialogEventProvider.RaiseUsePartner(CurrentDialog(interrogation));
        ShowNext(interrogation);
        assertEquals("WrongPartner", state.getLeftCharacterEmotionId());
        Frame(interrogation, true);
        ShowNext(interrogation);
        assertEquals("One", state.getLeftCharacterEmotionId());

        // Knife at the first statement matches its branch. ExitInterrogationRepeat leaves the
        // repeat, so the run finishes and counts as completed.
        DialogEventProvider.RaiseEvidencePresented(CurrentDialog(interrogation), "Knife");
        ShowNext(interrogation);
        assertEquals("Caught", state.getLeftCharacterEmotionId());
        RunToEnd(interrogation);
        assertTrue(interrogation.getHasBeenCompleted());
    }

    @Test
    public void endRequestedLeavesTheInterrogationUncompleted() throws CaseParseException {
        // A minimal interrogation with one statement and an empty wrong-evidence block. Ending it
        // through the end-requested block finishes the run but does not mark it completed.
        Interrogation interrogation = new Interrogation();
        interrogation.BeginInterrogationRepeat();
        interrogation.ShowInterrogation(CharacterPosition.Left, "{Emotion:One}Statement.", null);
        interrogation.EndShowInterrogationBranches();
        interrogation.BeginWrongEvidencePresented();
        interrogation.EndWrongEvidencePresented();
        interrogation.BeginEndRequested();
        interrogation.ShowDialog(CharacterPosition.Left, "{Emotion:Bye}Bye.", null);
        interrogation.EndEndRequested();
        interrogation.EndInterrogationRepeat();

        interrogation.Begin(state);
        ShowNext(interrogation);
        DialogEventProvider.RaiseEndRequested(CurrentDialog(interrogation));
        RunToEnd(interrogation);
        assertEquals("Bye", state.getLeftCharacterEmotionId());
        assertFalse(interrogation.getHasBeenCompleted());
    }

    @Test
    public void confrontationDamageLowersTheNamedSide() throws CaseParseException {
        Confrontation confrontation = new Confrontation();
        // The left speaker's line has two OpponentDamage tags and the right speaker's line one
        // PlayerDamage tag. Each tag takes one point from the side it names, whoever is speaking.
        confrontation.ShowDialog(CharacterPosition.Left, "Take that!{OpponentDamage} And that!{OpponentDamage}", null);
        confrontation.ShowDialog(CharacterPosition.Right, "Ouch.{PlayerDamage}", null);

        confrontation.Begin(state);
        // Read after Begin, so the comparison starts from whatever health Begin gives the player.
        int fullHealth = confrontation.getPlayerHealth();
        RunToEnd(confrontation);
        assertEquals(fullHealth - 1, confrontation.getPlayerHealth());
        assertEquals(fullHealth - 2, confrontation.getOpponentHealth());
    }
}
