/*
 * Builds an encounter from one interrogation and one conversation and sets up the static UI it
 * uses, without a game window. It then calls the encounter's listener methods directly, as its
 * button array and evidence selector would. Private fields are read by name through CasePlay.Get
 * to see which conversation was chosen and whether one is running.
 */
package bravevik;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import bravevik.CaseInformation.Case;
import bravevik.GameUi.Arrow;
import bravevik.GameUi.Button;
import bravevik.GameUi.ButtonArray;
import bravevik.GameUi.Tab;

import org.junit.Test;
import org.newdawn.slick.Image;
import org.newdawn.slick.UnicodeFont;

public class EncounterTest {

    /**
     * An encounter built through its Add methods, the way a case is made before it is saved.
     */
    @Test
    public void builtEncounterTakesTheClickedEntryAndEvidenceWithNoReplyLeavesTheMenu() throws Exception {
        // Case is reset first, since the encounter works against the shared Case singleton.
        Case.getInstance().Reset();
        MouseHelper.Initialize();
        Image blank = new Image() { };
        UnicodeFont font = new UnicodeFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 20));
        Tab.Initialize(385, 562, blank, blank, font);
        Arrow.Initialize(blank, blank);
        Button.Initialize(font, blank, blank);
        ButtonArray.Initialize(3, 363, 954, 174, 30, blank, font, font);
        // No off-screen image without the game's window.
        boolean usePBuffers = Settings.UsePBuffers;
        Settings.UsePBuffers = false;
        EvidenceSelector.Initialize(blank, blank, blank, font);
        // Put back at once, so later tests see the setting as it was before.
        Settings.UsePBuffers = usePBuffers;

        Encounter encounter = new Encounter();
        Interrogation interrogation = new Interrogation();
        interrogation.setName("Alibi");
        interrogation.setIsEnabled(true);
        Conversation conversation = new Conversation();
        conversation.setName("Hello");
        conversation.setIsEnabled(true);
        encounter.AddInterrogation(interrogation);
        encounter.AddConversation(conversation);
        encounter.Begin();

        // The menu lists conversations first, whatever order they were added in.
        encounter.OnButtonArrayButtonClicked((ButtonArray) CasePlay.Get(encounter, "mainMenuButtonArray"), 1);
        // The clicked entry is stored as the encounter's next conversation.
        assertSame(interrogation, CasePlay.Get(encounter, "nextConversation"));

        // The encounter was given no reply for Knife, so presenting it leaves no current
        // conversation.
        encounter.OnEvidenceSelectorEvidencePresented((EvidenceSelector) CasePlay.Get(encounter, "evidenceSelector"), "Knife");
        assertNull(CasePlay.Get(encounter, "currentConversation"));
    }
}
