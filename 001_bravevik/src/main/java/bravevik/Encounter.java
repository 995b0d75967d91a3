/*
 * Runs one dialog encounter: it fades in a darkened backdrop and dialog panel, slides the two
 * characters in, offers a menu of conversations, interrogations and confrontations, runs the
 * chosen conversation, lets the player present evidence, and slides everything out when closed.
 * The static Initialize must run before any instance draws, because every instance shares the
 * textures and the offscreen render target it sets. Begin starts a run and registers for
 * button-array and evidence-selector events, Update advances one frame, and Draw renders it. The
 * menu, the pending conversation and the pending button array pass control between those calls
 * through shared fields. SaveToXml and the reader constructor write and read the same element
 * order.
 */
package bravevik;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import bravevik.CaseInformation.Case;
import bravevik.CaseInformation.CaseParseException;
import bravevik.CaseInformation.CaseXmlReader;
import bravevik.CaseInformation.CaseXmlWriter;
import bravevik.EasingFunctions.EasingFunction;
import bravevik.EasingFunctions.LinearEase;
import bravevik.EasingFunctions.QuadraticEase;
import bravevik.Events.ButtonArrayEventListener;
import bravevik.Events.ButtonArrayEventProvider;
import bravevik.Events.EvidenceSelectorEventListener;
import bravevik.Events.EvidenceSelectorEventProvider;
import bravevik.GameUi.ButtonArray;
import bravevik.GameUi.ButtonArrayLoadParameters;
import bravevik.GameUi.Tab;
import bravevik.PersistentThreads.RenderThread;

import org.newdawn.slick.Color;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;

/**
 * Receives menu clicks and presented evidence through the two listener interfaces, but only while
 * registered between Begin and the next Reset.
 */
public class Encounter implements ButtonArrayEventListener, EvidenceSelectorEventListener {
	private static final String ExitText = "EXIT";
	private static final String PresentEvidenceText = "PRESENT EVIDENCE";
	private static final String MainMenuHeaderText = "Talk About...";
	/**
	 * Shared by every instance and set only by Initialize; renderTarget and renderTargetGraphics
	 * stay null when Settings.UsePBuffers is off.
	 */
	private static Image dialogBackgroundTexture;
	private static Image backgroundDarkeningTexture;
	private static Image renderTarget;
	private static Graphics renderTargetGraphics;

	private ArrayList<Conversation> conversationList;
	private ArrayList<Interrogation> interrogationList;
	private ArrayList<Confrontation> confrontationList;
	
	/**
	 * Holds every entry in menu order (conversations, then interrogations, then confrontations),
	 * so OnMainMenuButtonClicked can turn a visible button index into an entry.
	 */
	private ArrayList<Conversation> allConversationList;

	/**
	 * Maps an evidence id to the conversation played when that evidence is presented.
	 */
	private HashMap<String, Conversation> presentEvidenceConversationDictionary;
	private ButtonArray mainMenuButtonArray;
	/**
	 * Array to show once the current one closes; null there means switch to the evidence selector
	 * instead.
	 */
	private ButtonArray nextButtonArray;
	private ButtonArray currentButtonArray;
	/**
	 * Array to come back to after a conversation or the evidence selector ends; the main menu is
	 * used when this one is empty.
	 */
	private ButtonArray lastButtonArrayBeforeConversation;
	/**
	 * A close requested during an event is deferred and carried out at the start of the next
	 * button-array update.
	 */
	private boolean shouldCloseButtonArray;
	private State state;
	private Conversation nextConversation;
	private Conversation currentConversation;
	private Tab exitTab;
	private Tab presentEvidenceTab;
	private EvidenceSelector evidenceSelector;
	private EasingFunction backgroundOpacityInEase;
	private EasingFunction dialogBackgroundInEase;
	private EasingFunction leftCharacterInEase;
	private EasingFunction rightCharacterInEase;
	private EasingFunction backgroundOpacityOutEase;
	private EasingFunction dialogBackgroundOutEase;
	private EasingFunction leftCharacterOutEase;
	private EasingFunction rightCharacterOutEase;

	/**
	 * Alpha of the darkening texture, from 0 (hidden) to 255 (fully shown).
	 */
	private int backgroundOpacityAlphaValue;
	/**
	 * Vertical offset of the dialog panel, used only when the panel is drawn through the offscreen
	 * render target.
	 */
	private int dialogBackgroundYPosition;

	private String id;
	private String initialLeftCharacterId;
	private String initialRightCharacterId;

	/**
	 * When set, Begin skips the menu and runs this conversation, and the encounter closes as soon
	 * as it finishes.
	 */
	private Conversation oneShotConversation;
	private Conversation presentWrongEvidenceConversation;

	private boolean isFinished;

	/**
	 * Must run before Draw is called on any instance.
	 */
	public static void Initialize(Image dialogBackgroundTexture, Image backgroundDarkeningTexture)
			throws SlickException {
		if (Settings.UsePBuffers) {
			// Makes an offscreen image the size of the display; if creating it throws, UsePBuffers
			// is turned off for the whole program and panels are drawn in place without sliding.
			try {
				renderTarget = new Image((int) Settings.DisplayBounds.getX(), (int) Settings.DisplayBounds.getY());
				renderTargetGraphics = renderTarget.getGraphics();
			} catch (Exception ex) {
				Settings.UsePBuffers = false;
				System.out.println("PBuffer failed to initialize, falling back on single-instance rendering...");
			}
		}

		Encounter.dialogBackgroundTexture = dialogBackgroundTexture;
		Encounter.backgroundDarkeningTexture = backgroundDarkeningTexture;
	}

	public Encounter() {
		conversationList = new ArrayList<Conversation>();
		interrogationList = new ArrayList<Interrogation>();
		confrontationList = new ArrayList<Confrontation>();
		allConversationList = new ArrayList<Conversation>();
		presentEvidenceConversationDictionary = new HashMap<String, Conversation>();
		mainMenuButtonArray = new ButtonArray(MainMenuHeaderText);
		currentButtonArray = mainMenuButtonArray;

		// Tabs sit against the right edge: with a display 960 wide the exit tab is at x 777 and
		// the evidence tab at 587 (960 - 366 - 7).
		exitTab = new Tab((int) Settings.DisplayBounds.getX() - 183, true, ExitText);
		presentEvidenceTab = new Tab((int) Settings.DisplayBounds.getX() - 366 - 7, true, PresentEvidenceText);

		InitializeEasingFunctions();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getInitialLeftCharacterId() {
		return initialLeftCharacterId;
	}

	public void setInitialLeftCharacterId(String initialLeftCharacterId) {
		this.initialLeftCharacterId = initialLeftCharacterId;
	}

	public String getInitialRightCharacterId() {
		return initialRightCharacterId;
	}

	public void setInitialRightCharacterId(String initialRightCharacterId) {
		this.initialRightCharacterId = initialRightCharacterId;
	}

	public Conversation getOneShotConversation() {
		return oneShotConversation;
	}

	public void setOneShotConversation(Conversation oneShotConversation) {
		this.oneShotConversation = oneShotConversation;
	}

	public Conversation getPresentWrongEvidenceConversation() {
		return presentWrongEvidenceConversation;
	}

	public void setPresentWrongEvidenceConversation(Conversation presentWrongEvidenceConversation) {
		this.presentWrongEvidenceConversation = presentWrongEvidenceConversation;
	}

	public boolean getIsFinished() {
		return isFinished;
	}

	public void setIsFinished(boolean isFinished) {
		this.isFinished = isFinished;
	}

	/**
	 * The Add methods keep allConversationList in menu order: conversations, then interrogations,
	 * then confrontations.
	 */
	public void AddConversation(Conversation conversation) {
		conversationList.add(conversation);
		// After the add, size - 1 is the count of earlier conversations, so the new one lands just
		// before the interrogations; with [C1, C2, I1], adding C3 inserts at 2 and gives [C1, C2,
		// C3, I1].
		allConversationList.add(conversationList.size() - 1, conversation);
	}

	public void AddInterrogation(Interrogation interrogation) {
		interrogationList.add(interrogation);
		// The index is the end of the interrogation block, so the new entry stays ahead of all
		// confrontations; with 2 conversations, 1 interrogation and [C1, C2, I1, K1], adding I2
		// inserts at 2 + 2 - 1 = 3.
		allConversationList.add(conversationList.size() + interrogationList.size() - 1, interrogation);
	}

	public void AddConfrontation(Confrontation confrontation) {
		confrontationList.add(confrontation);
		// Confrontations form the last block, so a plain append keeps the order.
		allConversationList.add(confrontation);
	}

	public void AddPresentEvidenceConversation(String evidenceId, Conversation conversation) {
		// A second conversation for the same evidence id replaces the first.
		presentEvidenceConversationDictionary.put(evidenceId, conversation);
	}

	/**
	 * Starts or restarts the encounter; it may be called again after an earlier run, since the
	 * selector is kept and Reset rewinds the eases and tabs.
	 */
	public void Begin() {
		if (evidenceSelector == null) {
			evidenceSelector = new EvidenceSelector(true);
		}

		// Reset removes this object as a listener, so the listeners are registered again below,
		// after it.
		Reset();

		// Each run gets a fresh State with both characters neutral.
		state = new State();

		state.setLeftCharacterId(getInitialLeftCharacterId());
		state.setLeftCharacterEmotionId("Neutral");
		state.setRightCharacterId(getInitialRightCharacterId());
		state.setRightCharacterEmotionId("Neutral");

		backgroundOpacityAlphaValue = 0;
		dialogBackgroundYPosition = 195;
		state.setLeftCharacterXOffsetEasingFunction(leftCharacterInEase);
		state.setRightCharacterXOffsetEasingFunction(rightCharacterInEase);

		leftCharacterInEase.Begin();
		rightCharacterInEase.Begin();

		// A side with no character has nothing to slide in, so its ease is finished at once.
		if (Utils.isNullOrEmpty(state.getLeftCharacterId())) {
			leftCharacterInEase.Finish();
		}

		if (Utils.isNullOrEmpty(state.getRightCharacterId())) {
			rightCharacterInEase.Finish();
		}

		backgroundOpacityInEase.Begin();
		dialogBackgroundInEase.Begin();

		ButtonArrayEventProvider.RegisterListener(this);
		EvidenceSelectorEventProvider.RegisterListener(this);
		
		// RefreshButtonArrays throws IllegalStateException when no menu entry is visible, which
		// ends Begin before isFinished is cleared.
		if (getOneShotConversation() == null) {
			RefreshButtonArrays();
		} else {
			BeginConversation(getOneShotConversation());
		}

		setIsFinished(false);
	}

	/**
	 * Advances one frame: the panel and backdrop transitions first, then exactly one of the
	 * evidence selector, the running conversation or the current button array.
	 */
	public void Update(GameContainer gc, int delta) throws CaseParseException {
		boolean formattingAnimationInProgress = false;

		// Picks the panel offset from whichever ease is active; once the out-ease finishes the
		// encounter reports itself finished, and with no ease running the panel rests at 0.
		if (dialogBackgroundInEase.getIsStarted() && !dialogBackgroundInEase.getIsFinished()) {
			dialogBackgroundInEase.Update(gc, delta);
			dialogBackgroundYPosition = (int) dialogBackgroundInEase.GetCurrentValue();
			formattingAnimationInProgress = true;
		} else if (dialogBackgroundOutEase.getIsStarted() && !dialogBackgroundOutEase.getIsFinished()) {
			dialogBackgroundOutEase.Update(gc, delta);
			dialogBackgroundYPosition = (int) dialogBackgroundOutEase.GetCurrentValue();
			formattingAnimationInProgress = true;
		} else if (dialogBackgroundOutEase.getIsFinished()) {
			setIsFinished(true);
			dialogBackgroundYPosition = (int) dialogBackgroundOutEase.GetCurrentValue();
			formattingAnimationInProgress = true;
		} else {
			dialogBackgroundYPosition = 0;
		}

		if (backgroundOpacityInEase.getIsStarted() && !backgroundOpacityInEase.getIsFinished()) {
			backgroundOpacityInEase.Update(gc, delta);
			backgroundOpacityAlphaValue = (int) backgroundOpacityInEase.GetCurrentValue();
		} else if (backgroundOpacityOutEase.getIsStarted()) {
			backgroundOpacityOutEase.Update(gc, delta);
			backgroundOpacityAlphaValue = (int) backgroundOpacityOutEase.GetCurrentValue();
		} else {
			backgroundOpacityAlphaValue = 255;
		}

		// The character eases are updated every frame whether or not they run; the state holds
		// whichever pair is in use.
		leftCharacterInEase.Update(gc, delta);
		leftCharacterOutEase.Update(gc, delta);

		rightCharacterInEase.Update(gc, delta);
		rightCharacterOutEase.Update(gc, delta);

		Case.getInstance().getDialogCharacterManager().UpdateForState(state, gc, delta);

		if (formattingAnimationInProgress) {
			// We don't want to accidentally swipe through dialog while we're in
			// a transition.
			MouseHelper.HandleClick();
		}

		if (evidenceSelector.getIsShowing()) {
			evidenceSelector.Update(gc, delta);

			// The selector hides itself when evidence is presented or it is dismissed;
			// nextButtonArray is non-null here, so SwapButtonArrays leaves
			// lastButtonArrayBeforeConversation unchanged.
			if (!evidenceSelector.getIsShowing()) {
				// Prep the next button array (main menu, most likely) if the
				// evidence selector is no longer showing.
				
				if (lastButtonArrayBeforeConversation.getCount() > 0) {
					nextButtonArray = lastButtonArrayBeforeConversation;
				} else {
					nextButtonArray = mainMenuButtonArray;
				}

				SwapButtonArrays();
			}
		} else if (currentConversation != null && dialogBackgroundInEase.getIsFinished()) {
			if (state.getCurrentAnimation() != null) {
				state.getCurrentAnimation().Update(gc, delta);
			}

			if (state.getLeftCharacterXOffsetEasingFunction() != null) {
				state.getLeftCharacterXOffsetEasingFunction().Update(gc, delta);
			}

			if (state.getRightCharacterXOffsetEasingFunction() != null) {
				state.getRightCharacterXOffsetEasingFunction().Update(gc, delta);
			}

			currentConversation.Update(gc, delta);

			// The finished conversation's state becomes the encounter's state, so character and
			// emotion changes made during it carry over.
			if (currentConversation.getIsFinished() && !formattingAnimationInProgress) {
				boolean shouldRunPresentWrongEvidenceConversation = currentConversation.getState()
						.getPresentWrongEvidenceRequested();
				
				state = currentConversation.getState();
				state.ResetForConversation();
				
				if (currentConversation != getOneShotConversation()) {
					// A wrong-evidence request chains into the wrong-evidence conversation with
					// the same state instead of going back to the menu.
					if (shouldRunPresentWrongEvidenceConversation && presentWrongEvidenceConversation != null) {
						currentConversation = presentWrongEvidenceConversation;
						currentConversation.Begin(state);
					} else {
						currentConversation = null;

						// Menu contents are rebuilt so entries completed by this conversation are
						// hidden or checked.
						RefreshButtonArrayContents();

						if (lastButtonArrayBeforeConversation.getCount() > 0) {
							nextButtonArray = lastButtonArrayBeforeConversation;
						} else {
							nextButtonArray = mainMenuButtonArray;
						}

						SwapButtonArrays();
					}
				} else {
					Close();
				}
			}
		} else if (currentConversation == null && currentButtonArray != null) {
			if (shouldCloseButtonArray) {
				currentButtonArray.Close();
				shouldCloseButtonArray = false;
			}

			currentButtonArray.Update(gc, delta);

			// A closed array leads to the pending conversation when one was chosen; otherwise the
			// next array is shown, and a null next array means the evidence tab was used, so the
			// selector opens.
			if (currentButtonArray.getIsClosed()) {
				if (nextConversation != null) {
					BeginNextConversation();
				} else {
					SwapButtonArrays();

					if (currentButtonArray == null) {
						evidenceSelector.Begin();
						evidenceSelector.Show();
					}
				}
			}

			// The tabs only react on the main menu while the selector is hidden.
			if (currentButtonArray == mainMenuButtonArray && !evidenceSelector.getIsShowing()) {
				exitTab.Update();

				if (exitTab.getIsClicked()) {
					Close();
				}

				presentEvidenceTab.Update();

				if (presentEvidenceTab.getIsClicked()) {
					// No button was clicked, so -1 skips reordering; the null next array later
					// opens the evidence selector.
					PrepNextButtonArray(null, -1);
				}
			}
		}
	}

	/**
	 * Draw order is the backdrop, the characters, the state's animation, then the panel with its
	 * contents on top.
	 */
	public void Draw(GameContainer gc, Graphics g) throws SlickException {
		RenderThread.getInstance().AddImageToRenderQueue(backgroundDarkeningTexture, 0, 0,
				new Color(255, 255, 255, backgroundOpacityAlphaValue));

		Case.getInstance().getDialogCharacterManager().DrawForState(state, gc, g);

		if (state.getCurrentAnimation() != null) {
			state.getCurrentAnimation().Draw(gc, g);
		}

		// The panel goes through the offscreen target only while it is sliding in or out and
		// PBuffers work; otherwise it is drawn at its resting place.
		boolean shouldDrawToRenderTarget = ((dialogBackgroundInEase.getIsStarted()
				&& !dialogBackgroundInEase.getIsFinished()) || dialogBackgroundOutEase.getIsStarted())
				&& Settings.UsePBuffers;

		if (shouldDrawToRenderTarget) {
			RenderThread.getInstance().UseIntermediateRenderTarget(renderTargetGraphics);
		}

		RenderThread.getInstance().AddImageToRenderQueue(dialogBackgroundTexture, 0, 0);

		// Only one panel content is drawn, in this priority: the selector, then the conversation,
		// then the button array.
		if (evidenceSelector.getIsShowing()) {
			evidenceSelector.Draw(gc, g);
		} else if (currentConversation != null) {
			currentConversation.Draw(gc, g);
		} else if (currentButtonArray != null) {
			currentButtonArray.Draw(gc, g);
		}

		if (currentButtonArray == mainMenuButtonArray && !evidenceSelector.getIsShowing() && currentConversation == null) {
			exitTab.Draw(gc, g);
			presentEvidenceTab.Draw(gc, g);
		}

		if (shouldDrawToRenderTarget) {
			RenderThread.getInstance().FinishUsingIntermediateRenderTarget();
			// The whole panel, contents included, is placed at the current offset, so it moves as
			// one piece.
			RenderThread.getInstance().AddImageToRenderQueue(renderTarget, 0, dialogBackgroundYPosition);
		}
	}

	/**
	 * Rewinds the tabs and all eight eases, and unregisters the listeners so a finished encounter
	 * receives no events.
	 */
	public void Reset() {
		exitTab.Reset();
		presentEvidenceTab.Reset();
		backgroundOpacityInEase.Reset();
		dialogBackgroundInEase.Reset();
		leftCharacterInEase.Reset();
		rightCharacterInEase.Reset();
		backgroundOpacityOutEase.Reset();
		dialogBackgroundOutEase.Reset();
		leftCharacterOutEase.Reset();
		rightCharacterOutEase.Reset();

		ButtonArrayEventProvider.ClearListener(this);
		EvidenceSelectorEventProvider.ClearListener(this);
		shouldCloseButtonArray = false;
	}

	/**
	 * Rebuilds the menu and shows it; an encounter must have at least one visible entry.
	 */
	private void RefreshButtonArrays() {
		RefreshButtonArrayContents();

		if (mainMenuButtonArray.getCount() >= 1) {
			nextButtonArray = mainMenuButtonArray;
			SwapButtonArrays();
		} else {
			throw new IllegalStateException("Encounter must have at least one line of dialog.");
		}
	}

	/**
	 * Rebuilds the main menu labels in allConversationList order; the visibility tests here decide
	 * which button index maps to which entry, so they must stay matched with the skip test in
	 * OnMainMenuButtonClicked.
	 */
	private void RefreshButtonArrayContents() {
		ArrayList<ButtonArrayLoadParameters> loadParametersList = new ArrayList<ButtonArrayLoadParameters>();

		for (int i = 0; i < conversationList.size(); i++) {
			Conversation conversation = conversationList.get(i);

			// Conversations are listed while enabled and not unlocked; one that needs a partner
			// disappears once completed, and any other shows a check mark after completion.
			if (conversation.getIsEnabled() && !conversation.getHasBeenUnlocked())
			{
				if (conversation.getRequiredPartnerId() != null && conversation.getHasBeenCompleted())
				{
					continue;
				}
	
				ButtonArrayLoadParameters loadParameters = new ButtonArrayLoadParameters();
				loadParameters.text = conversation.getName();
				loadParameters.showCheckBox = conversation.getHasBeenCompleted();
	
				// A lock is shown for a locked conversation, or when the wrong partner was used
				// and the required partner id resolves to a known partner.
				if (conversation.getIsLocked() || (conversation.getRequiredPartnerId() != null && conversation.getWrongPartnerUsed()
						&& Case.getInstance().getPartnerManager().GetPartnerFromId(conversation.getRequiredPartnerId()) != null)) {
					loadParameters.showLock = true;
				}
	
				loadParametersList.add(loadParameters);
			}
		}

		for (int i = 0; i < interrogationList.size(); i++) {
			Interrogation interrogation = interrogationList.get(i);

			// Interrogations and confrontations are listed only until completed, with a suffix
			// naming their kind.
			if (!interrogation.getHasBeenCompleted() && interrogation.getIsEnabled()) {
				ButtonArrayLoadParameters loadParameters = new ButtonArrayLoadParameters();
				loadParameters.text = interrogation.getName() + " (Interrogation)";

				if (interrogation.getRequiredPartnerId() != null && interrogation.getWrongPartnerUsed()
						&& Case.getInstance().getPartnerManager().GetPartnerFromId(interrogation.getRequiredPartnerId()) != null) {
					loadParameters.showLock = true;
				}

				loadParametersList.add(loadParameters);
			}
		}

		for (int i = 0; i < confrontationList.size(); i++) {
			Confrontation confrontation = confrontationList.get(i);

			if (!confrontation.getHasBeenCompleted() && confrontation.getIsEnabled()) {
				ButtonArrayLoadParameters loadParameters = new ButtonArrayLoadParameters();
				loadParameters.text = confrontation.getName() + " (Confrontation)";

				if (confrontation.getRequiredPartnerId() != null && confrontation.getWrongPartnerUsed()
						&& Case.getInstance().getPartnerManager().GetPartnerFromId(confrontation.getRequiredPartnerId()) != null) {
					loadParameters.showLock = true;
				}

				loadParametersList.add(loadParameters);
			}
		}

		mainMenuButtonArray.Load(loadParametersList);

		// The evidence tab is enabled only when the case holds some evidence.
		presentEvidenceTab.setIsEnabled(Case.getInstance().getEvidenceManager().getHasEvidence());
	}

	/**
	 * Records the array to show next and asks for the current one to close; -1 means the close did
	 * not come from a button, so no out-animation is reordered.
	 */
	private void PrepNextButtonArray(ButtonArray nextButtonArray, int buttonClickedId) {
		this.nextButtonArray = nextButtonArray;
		if (buttonClickedId != -1) {
			currentButtonArray.ReorderOutAnimations(buttonClickedId);
		}
		shouldCloseButtonArray = true;
	}

	/**
	 * Before leaving an array for the evidence selector (next is null), the current array is
	 * remembered so it can be returned to afterwards.
	 */
	private void SwapButtonArrays() {
		if (nextButtonArray == null) {
			lastButtonArrayBeforeConversation = currentButtonArray;
		}

		currentButtonArray = nextButtonArray;
		nextButtonArray = null;

		if (currentButtonArray != null) {
			currentButtonArray.Show();
		}
	}

	private void BeginConversation(Conversation conversation) {
		currentConversation = conversation;
		currentConversation.Begin(state);
	}

	/**
	 * Queues a conversation; it begins from Update only after the current array has finished
	 * closing.
	 */
	private void PrepNextConversation(Conversation nextConversation, int buttonClickedId) {
		this.nextConversation = nextConversation;
		currentButtonArray.ReorderOutAnimations(buttonClickedId);

		if (currentButtonArray != null) {
			lastButtonArrayBeforeConversation = currentButtonArray;
		}

		shouldCloseButtonArray = true;
	}

	private void BeginNextConversation() {
		currentConversation = nextConversation;
		nextConversation = null;
		currentConversation.Begin(state);
	}

	@Override
	public void OnButtonArrayButtonClicked(ButtonArray sender, int id) {
		if (sender == mainMenuButtonArray) {
			OnMainMenuButtonClicked(id);
		}
	}

	/**
	 * The clicked id counts only visible buttons, so it is widened into an index in
	 * allConversationList by skipping hidden entries up to it.
	 */
	private void OnMainMenuButtonClicked(int id) {
		int originalId = id;
		
		// Skip past entries that aren't shown in the button array.
		for (int i = 0; i <= id; i++) {
			Conversation conversation = allConversationList.get(i);
			
			if (!conversation.getIsEnabled() || conversation.getHasBeenUnlocked()
					|| conversation.getRequiredPartnerId() != null && conversation.getHasBeenCompleted()
					|| (conversation instanceof Interrogation || conversation instanceof Confrontation) && conversation.getHasBeenCompleted())
			{
				id++;
			}
		}
		
		// The original visible index is passed on because the out-animations are ordered by button
		// position.
		PrepNextConversation(allConversationList.get(id), originalId);
	}

	@Override
	public void OnButtonArrayCanceled(ButtonArray sender) {
	}

	@Override
	public void OnEvidenceSelectorEvidencePresented(EvidenceSelector sender, String evidenceId) {
		Conversation conversationToUse = null;
		
		// Events from any other selector are ignored.
		if (sender != evidenceSelector) {
			return;
		}
		
		if (presentEvidenceConversationDictionary.containsKey(evidenceId)) {
			conversationToUse = presentEvidenceConversationDictionary.get(evidenceId);
		} else {
			conversationToUse = getPresentWrongEvidenceConversation();
		}
		
		// The array open before the selector is kept so the selector's close in Update can return
		// to it.
		if (currentButtonArray != null) {
			lastButtonArrayBeforeConversation = currentButtonArray;
		}
		
		// With no wrong-evidence conversation either, the closed selector returns to the menu.
		if (conversationToUse != null) {
			BeginConversation(conversationToUse);
		}
	}

	/**
	 * Each ease runs for 250 with some delayed by 250: on entry the panel rises from 215 to 0 and
	 * the backdrop fades in first, then the characters slide in from half the display width off
	 * each side (from -480 and 480 on a display 960 wide); on exit the characters leave first,
	 * then the backdrop and panel follow.
	 */
	private void InitializeEasingFunctions() {
		backgroundOpacityInEase = new LinearEase(0, 255, 250);
		dialogBackgroundInEase = new QuadraticEase(185 + 30, 0, 250);

		leftCharacterInEase = new QuadraticEase(-Settings.DisplayBounds.getX() / 2, 0, 250);
		leftCharacterInEase.setAnimationStartDelay(250);

		rightCharacterInEase = new QuadraticEase(Settings.DisplayBounds.getX() / 2, 0, 250);
		rightCharacterInEase.setAnimationStartDelay(250);

		backgroundOpacityOutEase = new LinearEase(255, 0, 250);
		backgroundOpacityOutEase.setAnimationStartDelay(250);

		dialogBackgroundOutEase = new QuadraticEase(0, 185 + 30, 250);
		dialogBackgroundOutEase.setAnimationStartDelay(250);

		leftCharacterOutEase = new QuadraticEase(0, -Settings.DisplayBounds.getX() / 2, 250);
		rightCharacterOutEase = new QuadraticEase(0, Settings.DisplayBounds.getX() / 2, 250);
	}

	/**
	 * Starts every out-ease and hands the out-eases to the state so the characters slide off;
	 * Update marks the encounter finished once the panel's out-ease completes.
	 */
	private void Close() {
		backgroundOpacityOutEase.Begin();

		dialogBackgroundOutEase.Begin();

		leftCharacterOutEase.Begin();
		rightCharacterOutEase.Begin();
		state.setLeftCharacterXOffsetEasingFunction(leftCharacterOutEase);
		state.setRightCharacterXOffsetEasingFunction(rightCharacterOutEase);
	}

	/**
	 * Optional values are written only when set; the three lists store ids only, while the
	 * one-shot, wrong-evidence and evidence-mapped conversations are written in full. The element
	 * order must match the reader constructor.
	 */
	public void SaveToXml(CaseXmlWriter writer) throws IOException {
		writer.StartElement("Encounter");

		if (id != null) {
			writer.WriteTextElement("Id", id);
		}

		if (initialLeftCharacterId != null) {
			writer.WriteTextElement("InitialLeftCharacterId", initialLeftCharacterId);
		}

		if (initialRightCharacterId != null) {
			writer.WriteTextElement("InitialRightCharacterId", initialRightCharacterId);
		}

		if (oneShotConversation != null) {
			writer.StartElement("OneShotConversation");
			oneShotConversation.SaveToXml(writer);
			writer.EndElement();
		}

		if (presentWrongEvidenceConversation != null) {
			writer.StartElement("PresentWrongEvidenceConversation");
			presentWrongEvidenceConversation.SaveToXml(writer);
			writer.EndElement();
		}

		writer.StartElement("ConversationList");
		for (int i = 0; i < conversationList.size(); i++) {
			writer.StartElement("Entry");
			writer.WriteTextElement("ConversationId", conversationList.get(i).getId());
			writer.EndElement();
		}
		writer.EndElement();

		writer.StartElement("InterrogationList");
		for (int i = 0; i < interrogationList.size(); i++) {
			writer.StartElement("Entry");
			writer.WriteTextElement("InterrogationId", interrogationList.get(i).getId());
			writer.EndElement();
		}
		writer.EndElement();

		writer.StartElement("ConfrontationList");
		for (int i = 0; i < confrontationList.size(); i++) {
			writer.StartElement("Entry");
			writer.WriteTextElement("ConfrontationId", confrontationList.get(i).getId());
			writer.EndElement();
		}
		writer.EndElement();

		writer.StartElement("PresentEvidenceConversationDictionary");
		// Entries come out in the HashMap's key order, which is not defined, so that order can
		// change between saves.
		String[] evidenceIds = presentEvidenceConversationDictionary.keySet().toArray(new String[] {});
		for (int i = 0; i < evidenceIds.length; i++) {
			writer.StartElement("Entry");

			String evidenceId = evidenceIds[i];
			writer.WriteTextElement("EvidenceId", evidenceId);
			presentEvidenceConversationDictionary.get(evidenceId).SaveToXml(writer);

			writer.EndElement();
		}
		writer.EndElement();

		writer.EndElement();
	}

	/**
	 * Sets up the same fields as the no-argument constructor, then reads the elements in the order
	 * SaveToXml writes them.
	 */
	public Encounter(CaseXmlReader reader) {
		conversationList = new ArrayList<Conversation>();
		interrogationList = new ArrayList<Interrogation>();
		confrontationList = new ArrayList<Confrontation>();
		allConversationList = new ArrayList<Conversation>();
		presentEvidenceConversationDictionary = new HashMap<String, Conversation>();
		mainMenuButtonArray = new ButtonArray(MainMenuHeaderText);
		currentButtonArray = mainMenuButtonArray;

		exitTab = new Tab((int) Settings.DisplayBounds.getX() - 183, true, ExitText);
		presentEvidenceTab = new Tab((int) Settings.DisplayBounds.getX() - 366 - 7, true, PresentEvidenceText);

		InitializeEasingFunctions();

		reader.StartElement("Encounter");

		if (reader.ElementExists("Id")) {
			id = reader.ReadTextElement("Id");
		}

		if (reader.ElementExists("InitialLeftCharacterId")) {
			initialLeftCharacterId = reader.ReadTextElement("InitialLeftCharacterId");
		}

		if (reader.ElementExists("InitialRightCharacterId")) {
			initialRightCharacterId = reader.ReadTextElement("InitialRightCharacterId");
		}

		if (reader.ElementExists("OneShotConversation")) {
			reader.StartElement("OneShotConversation");
			oneShotConversation = Conversation.LoadFromXml(reader);
			reader.EndElement();
		}

		if (reader.ElementExists("PresentWrongEvidenceConversation")) {
			reader.StartElement("PresentWrongEvidenceConversation");
			presentWrongEvidenceConversation = Conversation.LoadFromXml(reader);
			reader.EndElement();
		}

		reader.StartElement("ConversationList");
		reader.StartList("Entry");

		while (reader.MoveToNextListItem()) {
			String conversationId = reader.ReadTextElement("ConversationId");
			// Ids are resolved through the case content, so that content must be loaded before any
			// encounter is read.
			Conversation conversation = Case.getInstance().getContent().GetConversationFromId(conversationId);
			conversationList.add(conversation);
			// Reading the lists block by block and appending gives allConversationList the same
			// order the Add methods keep.
			allConversationList.add(conversation);
		}

		reader.EndElement();

		reader.StartElement("InterrogationList");
		reader.StartList("Entry");

		while (reader.MoveToNextListItem()) {
			String interrogationId = reader.ReadTextElement("InterrogationId");
			// An id that resolves to something other than an Interrogation makes this cast throw
			// ClassCastException; the confrontation cast below works the same way.
			Interrogation interrogation = (Interrogation) Case.getInstance().getContent().GetConversationFromId(interrogationId);
			interrogationList.add(interrogation);
			allConversationList.add(interrogation);
		}

		reader.EndElement();

		reader.StartElement("ConfrontationList");
		reader.StartList("Entry");

		while (reader.MoveToNextListItem()) {
			String confrontationId = reader.ReadTextElement("ConfrontationId");
			Confrontation confrontation = (Confrontation) Case.getInstance().getContent().GetConversationFromId(confrontationId);
			confrontationList.add(confrontation);
			allConversationList.add(confrontation);
		}

		reader.EndElement();

		reader.StartElement("PresentEvidenceConversationDictionary");
		reader.StartList("Entry");

		while (reader.MoveToNextListItem()) {
			String evidenceId = reader.ReadTextElement("EvidenceId");
			// Each entry holds its conversation in full, read right after its evidence id.
			Conversation conversation = Conversation.LoadFromXml(reader);
			presentEvidenceConversationDictionary.put(evidenceId, conversation);
		}

		reader.EndElement();

		reader.EndElement();
	}
}
