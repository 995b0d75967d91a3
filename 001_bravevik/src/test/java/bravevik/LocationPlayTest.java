/*
 * Plays scripted scenes on the sample case through CasePlay. Each test passes Play a sequence of
 * Do steps that act, Until steps that wait on a condition, and ClickUntil steps that also click a
 * point. Field positions are turned into screen points with InView, and private fields of
 * locations, encounters and the selector are read by name with Get. The scenes rely on the case's
 * own ids: the Hall and Study, Tess, Rowan, Morgan and the note halves.
 */
package bravevik;

import static bravevik.CasePlay.Anywhere;
import static bravevik.CasePlay.ClickUntil;
import static bravevik.CasePlay.Do;
import static bravevik.CasePlay.Get;
import static bravevik.CasePlay.InView;
import static bravevik.CasePlay.LoadTheCase;
import static bravevik.CasePlay.Location;
import static bravevik.CasePlay.Play;
import static bravevik.CasePlay.Player;
import static bravevik.CasePlay.Until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import bravevik.CasePlay.Step;
import bravevik.CaseInformation.Case;
import bravevik.EasingFunctions.EasingFunction;
import bravevik.FieldCharacters.FieldCharacter;
import bravevik.GameUi.GameUiLoader;
import bravevik.Screens.TitleScreen;

import org.junit.Test;
import org.lwjgl.input.Mouse;

/**
 * Plays the sample case's field through Game's own classes (see the README's sample case).
 */
public class LocationPlayTest {

    /** The first entry of an encounter's menu, under the 60 pixels high prompt at y 363. */
    private static final Callable<Vector2> FirstMenuEntry = () -> new Vector2(45, 363 + 60 + GameUiLoader.getInstance().dialogFont.getLineHeight() / 2);
    /** EXIT in an encounter, and the selector's CANCEL. */
    private static final Vector2 RightTopTab = new Vector2(868, 404);
    /** PRESENT EVIDENCE in an encounter, and the selector's PRESENT, COMBINE WITH or COMBINE. */
    private static final Vector2 LeftTopTab = new Vector2(678, 404);
    /**
     * Same x as RightTopTab but lower: the field tab that the tests click to open the evidence
     * selector.
     */
    private static final Vector2 FieldEvidenceTab = new Vector2(868, 580);

    /**
     * Null while the field is being played; it holds a value while the location runs an encounter.
     */
    private static Object Encounter(String locationId) throws Exception {
        return Get(Location(locationId), "currentEncounter");
    }

    private static Step EnterStudy() {
        // Inside the Hall's transition to the Study.
        return Do(() -> Player().setPosition(new Vector2(1225, 300)));
    }

    private static boolean IsEnabled(String evidenceId) {
        return Case.getInstance().getEvidenceManager().IsEvidenceWithIdEnabled(evidenceId);
    }

    @Test
    public void aConversationMakesTessThePartnerWhoFollowsAClickedWalk() throws Exception {
        final Vector2 floor = new Vector2(300, 520);
        // A one-element array, because lambdas can only capture effectively final locals. The Do
        // step stores the partner's position here for the later check.
        final Vector2[] partnerStart = new Vector2[1];
        Play(ClickUntil(InView("Hall", 510, 390), "Tess's encounter", () -> Encounter("Hall") != null),
                ClickUntil(FirstMenuEntry, "Tess as the partner", () -> "Tess".equals(Case.getInstance().getPartnerManager().GetCurrentPartnerId())),
                ClickUntil(RightTopTab, "the field again", () -> Encounter("Hall") == null),
                Do(() -> partnerStart[0] = ((FieldCharacter) Get(Location("Hall"), "partnerCharacter")).GetAnchorPosition()),
                // A walk may stop short when a frame moves Vik less than a unit; a click within
                // the 20-pixel path tile he stands in starts no walk, so that counts as arrived.
                ClickUntil(InView("Hall", 300, 520), "Vik at the clicked point", () -> {
                    Vector2 offset = Player().GetAnchorPosition().subtract(floor);
                    return Math.abs(offset.getX()) < 10 && Math.abs(offset.getY()) < 10;
                }),
                Until("Tess beside Vik", () -> {
                    Vector2 partner = ((FieldCharacter) Get(Location("Hall"), "partnerCharacter")).GetAnchorPosition();
                    // Tess must have moved more than 100 units from where she stood after the
                    // conversation, and end within 81 of Vik.
                    return partner.subtract(partnerStart[0]).length() > 100 && partner.subtract(Player().GetAnchorPosition()).length() <= 81;
                }),
                // Combining evidence does not change the partner, so Tess stays beside Vik.
                Do(() -> {
                    Case.getInstance().getEvidenceManager().EnableEvidenceWithId("NoteLeft");
                    Case.getInstance().getEvidenceManager().EnableEvidenceWithId("NoteRight");
                }),
                ClickUntil(FieldEvidenceTab, "the evidence selector", () -> ((EvidenceSelector) Get(Location("Hall"), "evidenceSelector")).getIsShowing()),
                ClickUntil(LeftTopTab, "the whole note", () -> IsEnabled("WholeNote")),
                ClickUntil(Anywhere, "the field again", () -> Encounter("Hall") == null),
                Do(() -> assertTrue(((FieldCharacter) Get(Location("Hall"), "partnerCharacter")).GetAnchorPosition().subtract(Player().GetAnchorPosition()).length() <= 81)));
    }

    @Test
    public void clickingThePaintingShowsItsZoomedViewUntilAClick() throws Exception {
        // Clicking the painting opens its full-screen interaction; any later click closes it and
        // clears the current element.
        Play(ClickUntil(InView("Hall", 700, 190), "the zoomed painting", () -> {
                    ForegroundElement element = (ForegroundElement) Get(Location("Hall"), "currentInteractiveForegroundElement");
                    return element != null && element.getIsInteractionFullScreen();
                }),
                ClickUntil(Anywhere, "the field again", () -> Get(Location("Hall"), "currentInteractiveForegroundElement") == null));
    }

    @Test
    public void combinedHalvesGiveTheWholeNoteWhichRowanAnswers() throws Exception {
        // A one-element frame counter that the Until step below increments.
        final int[] frames = new int[1];
        Play(Do(() -> {
                    Case.getInstance().getEvidenceManager().EnableEvidenceWithId("NoteLeft");
                    Case.getInstance().getEvidenceManager().EnableEvidenceWithId("NoteRight");
                }),
                ClickUntil(FieldEvidenceTab, "the evidence selector", () -> ((EvidenceSelector) Get(Location("Hall"), "evidenceSelector")).getIsShowing()),
                ClickUntil(LeftTopTab, "the whole note", () -> IsEnabled("WholeNote")),
                ClickUntil(Anywhere, "the field again", () -> Encounter("Hall") == null),
                ClickUntil(InView("Hall", 955, 400), "Rowan's encounter", () -> Encounter("Hall") != null),
                // The first piece, the left half, is the wrong one.
                ClickUntil(LeftTopTab, "the wrong-evidence reply", () -> Rowan().getPresentWrongEvidenceConversation().getHasBeenCompleted()),
                ClickUntil(LeftTopTab, "the selector again", () -> Selector().getIsShowing()),
                ClickUntil(new Vector2(302, 43), "the whole note selected", () -> "WholeNote".equals(Get(Get(Selector(), "selectedItem"), "evidenceId"))),
                // The click that selected it is used up: the cursor on PRESENT does not present.
                Do(() -> Mouse.setCursorPosition((int) LeftTopTab.getX(), (int) (Settings.DisplayBounds.getY() - LeftTopTab.getY()))),
                Until("PRESENT only hovered", () -> {
                    // For ten frames the selector's out ease must not start, which shows that
                    // PRESENT was only hovered and did not act.
                    assertFalse(((EasingFunction) Get(Selector(), "outEase")).getIsStarted());
                    return ++frames[0] > 10;
                }),
                ClickUntil(LeftTopTab, "Rowan's reply to the whole note", () -> ((HashMap<String, Conversation>) Get(Rowan(), "presentEvidenceConversationDictionary")).get("WholeNote").getHasBeenCompleted()));
    }

    private static Encounter Rowan() {
        return Case.getInstance().getContent().GetEncounterFromId("RowanEncounter");
    }

    private static EvidenceSelector Selector() throws Exception {
        return (EvidenceSelector) Get(Rowan(), "evidenceSelector");
    }

    @Test
    public void theStudyCutsceneRunsOnceAndItsHiddenNoteShowsNearVik() throws Exception {
        final int[] frames = new int[1];
        // The Study's first hidden element, read from the location's list on each call.
        final Callable<HiddenForegroundElement> note = () -> ((ArrayList<HiddenForegroundElement>) Get(Location("Study"), "hiddenForegroundElementList")).get(0);
        Play(EnterStudy(),
                Until("the cutscene", () -> Get(Location("Study"), "currentCutscene") != null),
                ClickUntil(Anywhere, "the cutscene done", () -> Location("Study").getCutsceneList().get(0).getHasCompleted() && !note.call().getPlayerIsInRange()),
                ClickUntil(InView("Study", 700, 520), "the sparkle near Vik", () -> note.call().getPlayerIsInRange()),
                ClickUntil(InView("Study", 800, 520), "the note's conversation", () -> IsEnabled("NoteRight")),
                ClickUntil(Anywhere, "the field again", () -> Get(Location("Study"), "currentInteractiveForegroundElement") == null),
                // Back to the Hall and into the Study again: no cutscene.
                Do(() -> Player().setPosition(new Vector2(5, 300))),
                Until("the Hall", () -> Player().getPosition().getX() > 1000),
                EnterStudy(),
                Until("the Study", () -> Player().getPosition().getX() < 100),
                Until("no second cutscene", () -> {
                    assertNull(Get(Location("Study"), "currentCutscene"));
                    return ++frames[0] > 30;
                }));
    }

    @Test
    public void endCaseFinishesTheCaseBackToTheTitleWhereItLoadsAgain() throws Exception {
        // With the Study cutscene off and MorganWrapUp enabled, the test goes straight to Morgan's
        // encounter.
        Play(Do(() -> {
                    Location("Study").getCutsceneList().get(0).setIsEnabled(false);
                    Case.getInstance().getContent().GetConversationFromId("MorganWrapUp").setIsEnabled(true);
                }),
                EnterStudy(),
                ClickUntil(InView("Study", 630, 360), "Morgan's encounter", () -> Encounter("Study") != null),
                ClickUntil(FirstMenuEntry, "the title", () -> Get(CasePlay.game, "currentScreen") instanceof TitleScreen && Case.getInstance().getIsFinished()),
                // Loaded again, an encounter's PRESENT EVIDENCE opens the selector.
                LoadTheCase(),
                Do(() -> Case.getInstance().getEvidenceManager().EnableEvidenceWithId("NoteLeft")),
                ClickUntil(InView("Hall", 955, 400), "Rowan's encounter", () -> Encounter("Hall") != null),
                ClickUntil(LeftTopTab, "the selector", () -> Selector().getIsShowing()));
    }
}
