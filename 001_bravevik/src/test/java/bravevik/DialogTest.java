/*
 * Checks how a Dialog reveals its text over time and fires an event for each inline tag, such as
 * {Emotion:Happy} or {Shake}, as the reveal reaches it. The test registers itself with the static
 * DialogEventProvider before each test and clears itself after. It records each event as a string,
 * so the list order is the order in which the tags were reached.
 */
package bravevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bravevik.Events.DialogEventListener;
import bravevik.Events.DialogEventProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DialogTest implements DialogEventListener {
    /**
     * Filled by the listener methods at the bottom. JUnit makes a new instance for each test, so
     * every test starts with an empty list.
     */
    private List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        DialogEventProvider.RegisterListener(this);
    }

    @After
    public void tearDown() {
        DialogEventProvider.ClearListener(this);
    }

    /**
     * Only the delay before continuing varies between tests; every boolean after it is false.
     */
    private static Dialog Create(String rawDialog, int delayBeforeContinuing) {
        return Dialog.CreateForString("Witness", rawDialog, null, delayBeforeContinuing, false, false, false, false, false, false);
    }

    @Test
    public void markupRaisesItsEventsAsTheRevealReachesThem() {
        Dialog dialog = Create("{Emotion:Happy}Hi{Wait:500} {OtherEmotion:Sad}{NextFrame}{PlayerDamage}{OpponentDamage}"
                + "{Shake}{MouthOff}there{MouthOn}{Unknown}", -1);
        dialog.Begin();

        // 60 ms shows two letters; the third step meets the Wait and pauses.
        dialog.Update(null, 60);
        // This 30 ms step reaches the Wait tag, so the reveal pauses and so does the audio.
        dialog.Update(null, 30);
        assertEquals(Arrays.asList("Emotion:Happy"), events);
        assertTrue(dialog.getIsAudioPaused());

        // The 500 ms update ends the wait, and the 10000 ms update reveals the rest, firing each
        // remaining tag in text order. {Unknown} fires nothing.
        dialog.Update(null, 500);
        dialog.Update(null, 10000);
        assertEquals(Arrays.asList("Emotion:Happy", "OtherEmotion:Sad", "NextFrame", "PlayerDamage", "OpponentDamage",
                "Shake", "MouthOff", "MouthOn"), events);
        assertTrue(dialog.getIsFinished());
    }

    @Test
    public void clickShowsTheRestThenLeavesTheFinishedLineToTheCaller() {
        Dialog dialog = Create("{Emotion:A}A long line.{Wait:5000}{Emotion:B}", -1);
        dialog.Begin();

        // A click during the reveal shows the whole line at once, still firing the Emotion:B tag
        // past the wait, and returns true. A click on the finished line returns false, leaving it
        // to the caller.
        assertTrue(dialog.HandleClick());
        assertTrue(dialog.getIsFinished());
        assertEquals(Arrays.asList("Emotion:A", "Emotion:B"), events);
        assertFalse(dialog.HandleClick());
    }

    @Test
    public void automaticDialogFinishesAfterItsDelay() {
        Dialog dialog = Create("Hi", 200);
        dialog.Begin();

        // Hi is revealed within this 1000 ms update, yet the line is not finished, though far more
        // than 200 ms pass. The delay is served by the following update.
        dialog.Update(null, 1000);
        assertFalse(dialog.getIsFinished());
        dialog.Update(null, 200);
        assertTrue(dialog.getIsFinished());
    }

    /**
     * Each method records one event as a string. The navigation, press, partner, evidence and end
     * events are not tested here, so they record nothing.
     */
    public void OnDialogSpeakerEmotionChanged(Dialog sender, String newEmotionId) { events.add("Emotion:" + newEmotionId); }
    public void OnDialogOtherEmotionChanged(Dialog sender, String newEmotionId) { events.add("OtherEmotion:" + newEmotionId); }
    public void OnDialogNextFrame(Dialog sender) { events.add("NextFrame"); }
    public void OnDialogPlayerDamaged(Dialog sender) { events.add("PlayerDamage"); }
    public void OnDialogOpponentDamaged(Dialog sender) { events.add("OpponentDamage"); }
    public void OnDialogSpeakerStartedShaking(Dialog sender) { events.add("Shake"); }
    public void OnDialogSpeakerMouthStateChanged(Dialog sender, boolean isOn) { events.add(isOn ? "MouthOn" : "MouthOff"); }
    public void OnDialogDirectlyNavigated(Dialog sender, DirectNavigationDirection direction) { }
    public void OnDialogPressForInfoClicked(Dialog sender) { }
    public void OnDialogUsePartner(Dialog sender) { }
    public void OnDialogEvidencePresented(Dialog sender, String evidenceId) { }
    public void OnDialogEndRequested(Dialog sender) { }
}
