/*
 * Models one explorable scene and drives it frame by frame: a background, foreground elements,
 * hidden elements that appear when the player comes near, other characters, a following partner,
 * exits to other locations, height maps and cutscenes. Begin places the player at a start position
 * chosen by the previous location id, and it creates the tabs, eases and camera offset, so it must
 * run before Update or Draw. In Update, an active encounter, cutscene, interaction, evidence
 * selector or partner panel each take the whole frame before exits, clicks and walking are
 * handled; Draw then renders objects sorted by z-order. A click starts a background pathfinding
 * Runnable that searches a grid, trims the path and hands the waypoints back through fields
 * guarded by pathfindingValuesSyncObject. The XML constructor and SaveToXml read and write the
 * same element sequence.
 */
package bravevik;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import bravevik.CaseInformation.Case;
import bravevik.CaseInformation.CaseParseException;
import bravevik.CaseInformation.CaseXmlReader;
import bravevik.CaseInformation.CaseXmlWriter;
import bravevik.Collisions.CollisionParameter;
import bravevik.Collisions.HitBox;
import bravevik.Collisions.OverlapEntry;
import bravevik.EasingFunctions.EasingFunction;
import bravevik.EasingFunctions.LinearEase;
import bravevik.Events.LocationEventProvider;
import bravevik.FieldCharacters.CharacterDirection;
import bravevik.FieldCharacters.FieldCharacter;
import bravevik.FieldCharacters.FieldCharacterDirection;
import bravevik.FieldCharacters.FieldCharacterState;
import bravevik.GameUi.PartnerInformation;
import bravevik.GameUi.Tab;
import bravevik.GameUi.TabRow;
import bravevik.HeightMaps.HeightMap;

import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.geom.Rectangle;

public class Location {
	/**
	 * A hidden element counts as in range when the player's anchor is closer than this distance to
	 * the element's position, and any partner the element requires is the current partner.
	 */
	private static final int MaxDistanceToRevealHiddenElements = 200;
	/**
	 * Margin added on every side of an element's interaction bounds; once the walking player's
	 * anchor is inside that enlarged area, the interaction starts.
	 */
	private static final int MaxDistanceToStartInteractions = 150;
	/**
	 * Duration given to both partner-panel eases, which slide the panel in and then out.
	 */
	private static final int AnimationDuration = 200;
	
	/**
	 * Computed lazily from the background sprite size; the push-out search keeps its candidate
	 * positions inside this rectangle.
	 */
	private Rectangle bounds;
	
	private Sprite backgroundSprite;
	private FieldCharacter playerCharacter;
	/**
	 * Partner id recorded when an encounter starts; after the encounter ends, Update compares it
	 * with the current partner id to see whether the partner changed.
	 */
	private String previousPartnerCharacterId;
	/**
	 * Character that follows the player; any entry in characterList with the same id is skipped in
	 * updates, draws and collision tests, so that only one copy is active.
	 */
	private FieldCharacter partnerCharacter;
	private ArrayList<FieldCharacter> characterList;
	private ArrayList<ForegroundElement> foregroundElementList;
	private ArrayList<HiddenForegroundElement> hiddenForegroundElementList;
	private ArrayList<Transition> transitionList;
	private ArrayList<FieldCutscene> cutsceneList;
	private ArrayList<HeightMap> heightMapList;
	/**
	 * Used when Begin receives a null previous location id.
	 */
	private StartPosition startPositionFromMap;
	/**
	 * Start positions keyed by the id of the location the player came from.
	 */
	private HashMap<String, StartPosition> previousLocationIdToStartPositionDictionary;
	private Encounter currentEncounter;
	private ForegroundElement currentInteractiveForegroundElement;
	private FieldCutscene currentCutscene;
	private Tab evidenceTab;
	private EvidenceSelector evidenceSelector;
	private PartnerInformation partnerInformation;
	/**
	 * Horizontal offset passed to partnerInformation.Draw; it moves from the display width to 0
	 * during the in ease, then from 0 to minus the display width during the out ease.
	 */
	private int animationOffsetPartner;
	private EasingFunction inEasePartner;
	private EasingFunction outEasePartner;
	private Tab okTab;
	
	private static final float BackgroundScale = 1 / 1.5f;
	
	private static final float ForegroundScale = 2.5f;
	
	/**
	 * Player walking speed per second at scale 1; Update scales it by the character scale and by
	 * delta / 1000, so at scale 1 with delta 16 the player moves 300 * 16 / 1000 = 4.8 units in a
	 * frame.
	 */
	private static final int TwilightSpeed = 300;
	
	/**
	 * Element the player is walking toward; once the player is within interaction range, its
	 * interaction begins and this field is cleared.
	 */
	private InteractiveElement targetInteractiveElement;
	/**
	 * True while the player is moving toward targetPosition; both the frame loop and the
	 * pathfinding thread write it under the sync object.
	 */
	private boolean isTwilightWalking;
	
	/**
	 * Waypoints left after targetPosition; the pathfinding thread swaps in a new queue, and
	 * press-and-hold movement empties it.
	 */
	private Queue<Vector2> targetPositionQueue;
	private Vector2 targetPosition;
	/**
	 * Most recently launched pathfinding job; a finished job publishes its path only if it is
	 * still this one, so results from earlier clicks are dropped.
	 */
	private PerformPathfindingThread performPathfindingThread;
	/**
	 * True during press-and-hold movement, when the player walks straight at the mouse; it also
	 * stops a pending pathfinding result from replacing the direct target.
	 */
	private boolean movingDirectly;
	private final Object pathfindingValuesSyncObject = new Object();
		
	/**
	 * Top-left corner of the camera in location coordinates, clamped so that the view stays inside
	 * the background.
	 */
	private Vector2 drawingOffsetVector;

	private String id;
	public String getId()
	{
		return id;
	}
	public void setId(String value)
	{
		id = value;
	}
	
	private String backgroundTextureId;
	public String getBackgroundTextureId()
	{
		return backgroundTextureId;
	}
	public void setBackgroundTextureId(String value)
	{
		backgroundTextureId = value;
	}
	/**
	 * Looks up the sprite on first use and caches it, so the case's sprite manager must be able to
	 * resolve the id by the time Begin, Update or Draw first needs it.
	 */
	private Sprite getBackgroundSprite()
	{
		if (backgroundSprite == null)
		{
			backgroundSprite = Case.getInstance().getSpriteManager().GetSpriteFromId(getBackgroundTextureId());
		}
		return backgroundSprite;
	}
	/**
	 * Built once from the background sprite size, with its origin at (0, 0).
	 */
	private Rectangle getBounds()
	{
		if (bounds == null)
		{
			Sprite backgroundSprite = getBackgroundSprite();
			bounds = new Rectangle(0, 0, backgroundSprite.getWidth(), backgroundSprite.getHeight());
		}
		return bounds;
	}
	
	private HitBox areaHitBox;
	public HitBox getAreaHitBox()
	{
		return areaHitBox;
	}
	public void setAreaHitBox(HitBox value)
	{
		areaHitBox = value;
	}
	
	// Cutscene List Property
	public ArrayList<FieldCutscene> getCutsceneList()
	{
		if (cutsceneList == null)
		{
			cutsceneList = new ArrayList<FieldCutscene>();
			for (int i = 0; i < getCutsceneIdList().size(); i++)
			{
				cutsceneList.add(Case.getInstance().getFieldCutsceneManager().GetCutsceneFromId(getCutsceneIdList().get(i)));
			}
		}
		return cutsceneList;
	}
	
	private ArrayList<String> cutsceneIdList;
	public ArrayList<String> getCutsceneIdList()
	{
		return cutsceneIdList;
	}
	public void setCutsceneIdList(ArrayList<String> value)
	{
		cutsceneIdList = value;
	}
	
	/**
	 * Starts every collection empty; the background id, area hit box and a start position still
	 * have to be set before Begin can place the player.
	 */
	public Location()
	{
		// Initialize the lists
		foregroundElementList = new ArrayList<ForegroundElement>();
		hiddenForegroundElementList = new ArrayList<HiddenForegroundElement>();
		characterList = new ArrayList<FieldCharacter>();
		transitionList = new ArrayList<Transition>();
		previousLocationIdToStartPositionDictionary = new HashMap<String, StartPosition>();
		cutsceneIdList = new ArrayList<String>();
		heightMapList = new ArrayList<HeightMap>();
	}
	
	public void AddForegroundElement(ForegroundElement element)
	{
		foregroundElementList.add(element);
	}
	
	public void AddHiddenForegroundElement(HiddenForegroundElement element)
	{
		hiddenForegroundElementList.add(element);
	}
	
	public void AddCharacter(FieldCharacter character)
	{
		characterList.add(character);		
	}
	
	/**
	 * Wraps the target id and hit box in a Transition; the target Location is looked up only when
	 * the player first touches that hit box.
	 */
	public void AddTransition(String targetLocationId, HitBox hitBox)
	{
		Transition transition = new Transition(targetLocationId);
		transition.setHitBox(hitBox);
		transitionList.add(transition);
	}
	
	/**
	 * A null previous id sets the default start position; any other id adds or replaces the entry
	 * for that id.
	 */
	public void AddStartPosition(String previousLocationId, Vector2 startPositionVector, CharacterDirection startPositionDirection) {
		StartPosition startPosition = new StartPosition(startPositionVector, startPositionDirection);
		if (previousLocationId != null) {
			previousLocationIdToStartPositionDictionary.put(previousLocationId, startPosition);
		} else {
			startPositionFromMap = startPosition;
		}
	}
	
	public void AddHeightMap(HeightMap heightMap) {
		heightMapList.add(heightMap);
	}
	
	/**
	 * Begin dereferences the result, so there must be a start position for the given previous id,
	 * or a default one when the id is null.
	 */
	private StartPosition GetStartPositionFromPreviousLocationId(String previousLocationId)
	{
		if (previousLocationId != null)
		{
			return previousLocationIdToStartPositionDictionary.get(previousLocationId);
		}
		else
		{
			return startPositionFromMap;
		}
	}
	
	/**
	 * Prepares the location for play: it fetches the player and partner, creates the UI pieces
	 * once, puts the player at the start position, restarts characters and foreground elements,
	 * clears any walk in progress and centres the camera.
	 */
	public void Begin(String previousLocationId) {
		if (playerCharacter == null)
		{
			playerCharacter = Case.getInstance().getFieldCharacterManager().GetPlayerCharacter();
		}
		
		// The partner is fetched again each time Begin runs, so a partner change made while the
		// player was elsewhere takes effect on entry.
		if(Case.getInstance().getPartnerManager().GetCurrentPartnerId() == null) {
			partnerCharacter = null;
		} else {
			partnerCharacter = Case.getInstance().getFieldCharacterManager().GetCharacterFromId(Case.getInstance().getPartnerManager().GetCurrentPartnerId());
		}
		
		if (evidenceTab == null)
		{
			// The evidence tab sits 183 units in from the right edge of the display.
			evidenceTab = new Tab((int)Settings.DisplayBounds.getX() - 183, true, "EVIDENCE", false, TabRow.Bottom);
		}
		if (evidenceSelector == null)
		{
			evidenceSelector = new EvidenceSelector(true, true);
		}
		
		if(partnerInformation == null) {
			partnerInformation = new PartnerInformation();
		}
		if(inEasePartner == null) {
			// The panel slides in from the right edge (x equal to the display width) to 0, and
			// slides out from 0 to minus the width.
			inEasePartner = new LinearEase(Settings.DisplayBounds.getX(), 0, AnimationDuration);
		}
		if(outEasePartner == null) {
			outEasePartner = new LinearEase(0, -Settings.DisplayBounds.getX(), AnimationDuration);
		}
		if(okTab == null) {
			okTab = new Tab((int)Settings.DisplayBounds.getX() - 183 - 7, true, "OK");
		}
		
		StartPosition startPosition = GetStartPositionFromPreviousLocationId(previousLocationId);	
		
		playerCharacter.Begin();
		playerCharacter.setPosition(startPosition.getPosition());
		playerCharacter.setState(FieldCharacterState.Standing);
		playerCharacter.setDirection(startPosition.getDirection());
		playerCharacter.setScale(1);
		
		// The partner starts on the player's exact spot, with the same state, facing and scale;
		// the follow logic in Update spreads them apart once the player walks.
		if(partnerCharacter != null) {
			partnerCharacter.Begin();
			partnerCharacter.setPosition(playerCharacter.getPosition());
			partnerCharacter.setState(playerCharacter.getState());
			partnerCharacter.setDirection(playerCharacter.getDirection());
			partnerCharacter.setScale(playerCharacter.getScale());
		}
		
		for(int i = 0; i < characterList.size(); i++)
		{
			characterList.get(i).Begin();
		}
		
		for(int i = 0; i < foregroundElementList.size(); i++) {
			foregroundElementList.get(i).Begin();
		}
		
		// A new queue and a zero target mean that no earlier walk carries over into this visit.
		targetInteractiveElement = null;
		isTwilightWalking = false;
		targetPositionQueue = new LinkedList<Vector2>();
		targetPosition = new Vector2(0, 0);
		
		// Figure out the drawing offset vector
		drawingOffsetVector = playerCharacter.GetMidPoint().subtract(Settings.DisplayBounds.scalarMultiply(0.5));
		if (drawingOffsetVector.getX() < 0)
		{
			drawingOffsetVector.setX(0);
		}
		else if (drawingOffsetVector.getX() > (getBackgroundSprite().getWidth() - Settings.DisplayBounds.getX()))
		{
			drawingOffsetVector.setX(getBackgroundSprite().getWidth() - Settings.DisplayBounds.getX());
		}
		if (drawingOffsetVector.getY() < 0)
		{
			drawingOffsetVector.setY(0);
		}
		else if (drawingOffsetVector.getY() > (getBackgroundSprite().getHeight() - Settings.DisplayBounds.getY()))
		{
			drawingOffsetVector.setY(getBackgroundSprite().getHeight() - Settings.DisplayBounds.getY());
		}
	}
	
	/**
	 * Runs one frame. The first active mode (encounter, cutscene, foreground interaction, evidence
	 * selector, partner panel) updates and usually returns early. Only when none of them holds the
	 * frame are exits, the evidence tab, clicks, walking, the partner and the camera processed.
	 */
	public void Update(GameContainer gc, int delta) throws CaseParseException {
		// Handle the encounter animation if necessary
		if(currentEncounter != null) {
			currentEncounter.Update(gc, delta);
			if(!currentEncounter.getIsFinished()) return;
			String currentPartnerId = Case.getInstance().getPartnerManager().GetCurrentPartnerId();
			
			// If the encounter changed the partner, the new partner takes over the position,
			// state, facing and scale of its copy among the field characters, when there is one.
			// Otherwise it appears on top of the player.
			if(!Utils.equals(previousPartnerCharacterId, currentPartnerId)) {
				if(currentPartnerId != null) {
					partnerCharacter = Case.getInstance().getFieldCharacterManager().GetCharacterFromId(currentPartnerId);

					FieldCharacter partnerCharacterInField = null;
					for(int i=0; i < characterList.size(); i++) {
						FieldCharacter fieldCharacter = characterList.get(i);
						if(Utils.equals(fieldCharacter.getId(), currentPartnerId)) {
							partnerCharacterInField = fieldCharacter;
							break;
						}
					}
					if(partnerCharacterInField != null) {
						partnerCharacter.setPosition(partnerCharacterInField.getPosition());
						partnerCharacter.setState(partnerCharacterInField.getState());
						partnerCharacter.setDirection(partnerCharacterInField.getDirection());
						partnerCharacter.setScale(partnerCharacterInField.getScale());

						// The field copy is reset here; from now on its id matches the partner's,
						// so Update and Draw skip it.
						partnerCharacterInField.Reset();
					} else {
						partnerCharacter.setPosition(playerCharacter.getPosition());
						partnerCharacter.setState(playerCharacter.getState());
						partnerCharacter.setDirection(playerCharacter.getDirection());
						partnerCharacter.setScale(playerCharacter.getScale());
					}
					partnerCharacter.Begin();
					
				} else {
					partnerCharacter = null;
				}
			}
			
			currentEncounter.Reset();
			currentEncounter = null;
			MouseHelper.HandleClick();
		}
		
		// Handle the cutscene animation if necessary
		if (currentCutscene != null)
		{
			currentCutscene.Update(gc, delta);
			if (!currentCutscene.getIsFinished())
			{
				return;
			}
			else
			{
				currentCutscene = null;
				MouseHelper.HandleClick();
			}
		}
		else
		{
			// Starts the first enabled, not yet completed cutscene in list order and ends the
			// frame, so that nothing else reacts on the frame the cutscene begins.
			for (int i = 0; i < getCutsceneList().size(); i++)
			{
				FieldCutscene cutscene = getCutsceneList().get(i);
				if (cutscene.getIsEnabled() && !cutscene.getHasCompleted())
				{
					currentCutscene = cutscene;
					currentCutscene.Begin();
					return;
				}
			}
		}
		
		// Handle the interactive foreground element if necessary
		if (currentInteractiveForegroundElement != null)
		{
			currentInteractiveForegroundElement.UpdateInteraction(gc, delta);
			if (!currentInteractiveForegroundElement.getIsInteractionFinished())
			{
				return;
			}
			else
			{
				currentInteractiveForegroundElement = null;
				MouseHelper.HandleClick();
			}
		}

		// Handle the evidence selector
		if (evidenceSelector.getIsShowing())
		{
			evidenceSelector.Update(gc, delta);
			// The selector may have closed during its own update; only then does the code go on to
			// look for a combination conversation.
			if (evidenceSelector.getIsShowing())
			{
				return;
			}
			if (evidenceSelector.getEvidenceCombinationConversation() != null)
			{
				// Let's do an Encounter for the evidence combination conversation
				Encounter evidenceCombinationEncounter = new Encounter();
				evidenceCombinationEncounter.setOneShotConversation(evidenceSelector.getEvidenceCombinationConversation());
				currentEncounter = evidenceCombinationEncounter;
				previousPartnerCharacterId = Case.getInstance().getPartnerManager().GetCurrentPartnerId();
				currentEncounter.Begin();
				return;
			}
		}

		// Handle the partner information panel animation if necessary
		if (inEasePartner.getIsStarted())
		{
			okTab.setIsEnabled(false);
			if (!inEasePartner.getIsFinished()) {
				inEasePartner.Update(gc, delta);
				animationOffsetPartner = (int)inEasePartner.GetCurrentValue();
				return;
			}
			else if(outEasePartner.getIsStarted() && !outEasePartner.getIsFinished()) {
				outEasePartner.Update(gc, delta);
				animationOffsetPartner = (int)outEasePartner.GetCurrentValue();
				return;
			} else if (!outEasePartner.getIsFinished()) {
				okTab.setIsEnabled(true);
				okTab.Update();
				if(okTab.getIsClicked()) {
					outEasePartner.Begin();
				}
				return;
			}
			else {
				inEasePartner.Reset();
				outEasePartner.Reset();
			}
		}
			
		// Exits are checked before any input is handled; touching the first matching hit box
		// raises the exit event and ends the frame.
		for (int i = 0; i < transitionList.size(); i++)
		{
			Transition transition = transitionList.get(i);
			CollisionParameter param = new CollisionParameter();
			if (playerCharacter.IsCollision(transition.getHitBox(), param))
			{
				OnExited(transition.getTargetLocation());
				return;
			}
		}

		// The tab can only be clicked while the case holds some evidence.
		evidenceTab.setIsEnabled(Case.getInstance().getEvidenceManager().getHasEvidence());
		evidenceTab.Update();
		if (evidenceTab.getIsClicked())
		{
			evidenceSelector.Begin();
			evidenceSelector.Show();
			return;
		}
		
		// Update the characters and foreground elements
		for(int i = 0; i < characterList.size(); i++) {
			FieldCharacter character = characterList.get(i);
			// The partner's field copy is not updated, but its click flag is still read on the
			// next line, so clicking it still targets it.
			if(partnerCharacter == null || !Utils.equals(partnerCharacter.getId(), character.getId())) {
				character.Update(gc, delta, drawingOffsetVector);
			}
			if (character.getIsClicked()) {
				SetTargetInteractiveElement(character);
			}
		}
		for (int i = 0; i < foregroundElementList.size(); i++) {
			ForegroundElement foregroundElement = foregroundElementList.get(i);
			foregroundElement.Update(gc, delta, drawingOffsetVector);
			// A non-interactive foreground element can be clicked without the player walking
			// toward it.
			if(foregroundElement.getIsClicked() && foregroundElement.getIsInteractive()) {
				SetTargetInteractiveElement(foregroundElement);
			}
		}
		for(int i = 0; i < hiddenForegroundElementList.size(); i++) {
			HiddenForegroundElement hiddenForegroundElement = hiddenForegroundElementList.get(i);
			// Once discovered, an element stays in range. Otherwise distance decides: with the
			// anchor at (0, 0) and the element at (120, 160), the distance is exactly 200, which
			// is not below the limit, so the element stays hidden.
			if (hiddenForegroundElement.getIsDiscovered() ||
					((playerCharacter.GetAnchorPosition().subtract(hiddenForegroundElement.getPosition()).length() < MaxDistanceToRevealHiddenElements) &&
					(hiddenForegroundElement.getRequiredPartnerId() == null || Utils.equals(hiddenForegroundElement.getRequiredPartnerId(), Case.getInstance().getPartnerManager().GetCurrentPartnerId())))) {
				hiddenForegroundElement.setPlayerIsInRange(true);
				hiddenForegroundElement.Update(gc, delta, drawingOffsetVector);
				if (hiddenForegroundElement.getIsClicked() && hiddenForegroundElement.getIsInteractive()) {
					SetTargetInteractiveElement(hiddenForegroundElement);
				}
			} else {
				hiddenForegroundElement.setPlayerIsInRange(false);
			}
		}
		
		// Figure out what's going on with input
		if(MouseHelper.ClickedAnywhere()) {
			targetInteractiveElement = null;
			// Converts the mouse position from screen to location coordinates by adding the camera
			// offset.
			Vector2 clickPoint = MouseHelper.GetMousePosition().add(drawingOffsetVector);
				
			Vector2 endPosition = clickPoint.Clone();
			// Each height map that reports an offset for the clicked point shifts the target
			// toward that map's base point; the offsets add up across maps in list order.
			for(int i = 0; i < heightMapList.size(); i++) {
				HeightMap heightMap = heightMapList.get(i);
				Vector2 heightMapOffset = heightMap.GetBasePointOffsetFromHeightenedPoint(endPosition);
				if(heightMapOffset != null) {
					endPosition = endPosition.add(heightMapOffset);
				}
			}
			
			StartPlayerOnPath(endPosition);
		} else if(MouseHelper.PressedAndHeldAnywhere()) {
			// The mouse point is moved down by the player's extra height, so that the direct
			// target lines up with the character's base rather than the raised point that was
			// drawn.
			Vector2 endPosition = MouseHelper.GetMousePosition().add(drawingOffsetVector).add(new Vector2(0, playerCharacter.GetExtraHeight()));
				
			synchronized(pathfindingValuesSyncObject) {
				// Setting movingDirectly here means any pathfinding job still running will drop
				// its result instead of replacing this target.
				movingDirectly = true;
				targetPositionQueue.clear();
				targetPosition = endPosition;
				isTwilightWalking = true;
			}
		} else if(movingDirectly) {
			// When the button is released after direct movement, the player stops; a path-based
			// walk keeps going.
			isTwilightWalking = false;
		}
		
		// Everything in this block reads or writes the walking fields that the pathfinding thread
		// also publishes, so it runs under the same lock.
		synchronized(pathfindingValuesSyncObject) {
			// See if we need to stop walking and interact with the foreground element
			if(isTwilightWalking && targetInteractiveElement != null) {
				Rectangle boundsForInteraction = targetInteractiveElement.GetBoundsForInteraction();
				Vector2 playerAnchorPosition = playerCharacter.GetAnchorPosition();
				// Each axis passes when the anchor lies within the margin before the bounds' start
				// or within width plus margin after it. For bounds x = 100 and width 50, the x
				// test accepts anchors in (-50, 100) or (100, 300).
				if(((playerAnchorPosition.getX() < boundsForInteraction.getX() && playerAnchorPosition.getX() > boundsForInteraction.getX() - MaxDistanceToStartInteractions) ||
						(playerAnchorPosition.getX() > boundsForInteraction.getX() && playerAnchorPosition.getX() < boundsForInteraction.getX() + boundsForInteraction.getWidth() + MaxDistanceToStartInteractions)) &&
						((playerAnchorPosition.getY() < boundsForInteraction.getY() && playerAnchorPosition.getY() > boundsForInteraction.getY() - MaxDistanceToStartInteractions) ||
						(playerAnchorPosition.getY() > boundsForInteraction.getY() && playerAnchorPosition.getY() < boundsForInteraction.getY() + boundsForInteraction.getHeight() + MaxDistanceToStartInteractions))) {
					targetInteractiveElement.BeginInteraction(this);
					isTwilightWalking = false;
					targetInteractiveElement = null;
				}
			}
			
			float scaledTwilightSpeed = TwilightSpeed * playerCharacter.getScale();
			
			// Walk towards the current target position if necessary
			if (isTwilightWalking) {
				Vector2 currentPlayerPosition = playerCharacter.GetAnchorPosition();
				boolean reachedTargetPosition = true;
				if(!targetPosition.equals(currentPlayerPosition)) {
					// The step has length speed * delta / 1000 and points at the target; at scale
					// 1 and delta 20, that is 6 units.
					Vector2 characterDelta = targetPosition.subtract(currentPlayerPosition).normalize().scalarMultiply(scaledTwilightSpeed * delta / 1000.0f);
					Vector2 newPosition = new Vector2(playerCharacter.getPosition().getX() + characterDelta.getX(), playerCharacter.getPosition().getY() + characterDelta.getY());
					playerCharacter.setPosition(newPosition);
					playerCharacter.setState(FieldCharacterState.Walking);
					CollisionParameter param = new CollisionParameter();
					// After the step, the player is pushed out of the area hit box along the
					// reported overlap axis by the overlap distance.
					if(playerCharacter.IsCollision(getAreaHitBox(), param)) {
						param.OverlapAxis = param.OverlapAxis.normalize();
						newPosition = new Vector2((float)(playerCharacter.getPosition().getX() + param.OverlapAxis.getX() * param.OverlapDistance), (float)(playerCharacter.getPosition().getY() + param.OverlapAxis.getY() * param.OverlapDistance));
						playerCharacter.setPosition(newPosition);
					}
					// The player is then pushed out of each overlapping character in turn; the
					// partner's field copy is not an obstacle for the player.
					for(int i=0; i < characterList.size(); i++) {
						FieldCharacter character = characterList.get(i);
						if((partnerCharacter == null || !Utils.equals(partnerCharacter.getId(), character.getId())) && playerCharacter.IsCollision(character, param)) {
							param.OverlapAxis = param.OverlapAxis.normalize();
							newPosition = new Vector2((float)(playerCharacter.getPosition().getX() + param.OverlapAxis.getX() * param.OverlapDistance), (float)(playerCharacter.getPosition().getY() + param.OverlapAxis.getY() * param.OverlapDistance));
							playerCharacter.setPosition(newPosition);
						}
					}
					
					// The target counts as reached when, after moving, the direction to it points
					// 90 degrees or more away from the step just taken, which means the player has
					// passed it; the clamp keeps the dot product inside acos's domain despite
					// rounding.
					Vector2 directionVector = targetPosition.subtract(playerCharacter.GetAnchorPosition()).normalize();
					double angleBetween = Math.acos(Math.min(Math.max(directionVector.dot(characterDelta.normalize()), -1), 1));
					reachedTargetPosition = (angleBetween >= Math.PI / 2);
					
					if(!reachedTargetPosition) {
						// Measures the heading counter-clockwise from the right, flipping the
						// angle when y is positive, because y grows downward. A heading of (0, -1)
						// gives π/2 and shows Up; (0, 1) gives 3π/2 and shows Down. Each of the
						// eight sectors spans π/4.
						double angleToHorizontal = Math.acos(directionVector.getX());
						if(directionVector.getY() > 0) {
							angleToHorizontal = 2 * Math.PI - angleToHorizontal;
						}

						if (angleToHorizontal <= 0.125 * Math.PI || angleToHorizontal > 1.875 * Math.PI) {
							playerCharacter.setSpriteDirection(FieldCharacterDirection.Side);
							playerCharacter.setDirection(CharacterDirection.Right);
						} else if (angleToHorizontal > 0.125 * Math.PI && angleToHorizontal <= 0.375 * Math.PI) {
							playerCharacter.setSpriteDirection(FieldCharacterDirection.DiagonalUp);
							playerCharacter.setDirection(CharacterDirection.Right);
						} else if (angleToHorizontal > 0.375 * Math.PI && angleToHorizontal <= 0.625 * Math.PI) {
							// Straight up and straight down keep the previous left or right
							// facing, and change only the sprite.
							playerCharacter.setSpriteDirection(FieldCharacterDirection.Up);
						}  else if (angleToHorizontal > 0.625 * Math.PI && angleToHorizontal <= 0.875 * Math.PI) {
							playerCharacter.setSpriteDirection(FieldCharacterDirection.DiagonalUp);
							playerCharacter.setDirection(CharacterDirection.Left);
						}  else if (angleToHorizontal > 0.875 * Math.PI && angleToHorizontal <= 1.125 * Math.PI) {
							playerCharacter.setSpriteDirection(FieldCharacterDirection.Side);
							playerCharacter.setDirection(CharacterDirection.Left);
						}  else if (angleToHorizontal > 1.125 * Math.PI && angleToHorizontal <= 1.375 * Math.PI) {
							playerCharacter.setSpriteDirection(FieldCharacterDirection.DiagonalDown);
							playerCharacter.setDirection(CharacterDirection.Left);
						}  else if (angleToHorizontal > 1.375 * Math.PI && angleToHorizontal <= 1.625 * Math.PI) {
							playerCharacter.setSpriteDirection(FieldCharacterDirection.Down);
						}  else if (angleToHorizontal > 1.625 * Math.PI && angleToHorizontal <= 1.875 * Math.PI) {
							playerCharacter.setSpriteDirection(FieldCharacterDirection.DiagonalDown);
							playerCharacter.setDirection(CharacterDirection.Right);
						}
							
						// On a path walk, moving less than 1 unit in a frame means the player is
						// blocked, so the walk stops; direct movement keeps pushing against the
						// obstacle.
						if (!movingDirectly && playerCharacter.GetAnchorPosition().subtract(currentPlayerPosition).length() < 1) {
							playerCharacter.setState(FieldCharacterState.Standing);
							isTwilightWalking = false;
						}
					}
				}
				
				if(reachedTargetPosition) {
					// When the queue is empty, the player is snapped onto the final target so that
					// overshoot does not leave it off the mark.
					Vector2 nextTargetPosition = targetPositionQueue.poll();
					if(nextTargetPosition == null) {
						playerCharacter.SetPositionByAnchorPosition(targetPosition);
						playerCharacter.setState(FieldCharacterState.Standing);
						isTwilightWalking = false;
					} else {
						targetPosition = nextTargetPosition;
					}
				}
			} else {
				playerCharacter.setState(FieldCharacterState.Standing);
			}
				
			// Update the player character
			playerCharacter.Update(gc, delta);
			
			// The partner moves while the player walks, and keeps moving until it closes the gap.
			// With click widths 60 and 40, the allowed gap is 30 + 20 + 20 = 70.
			if(partnerCharacter != null && (isTwilightWalking || partnerCharacter.getState() == FieldCharacterState.Walking)){
				Vector2 playerCharacterAnchorPoint = playerCharacter.GetAnchorPosition();
				Vector2 partnerCharacterAnchorPoint = partnerCharacter.GetAnchorPosition();
				Vector2 separationDisplacement = playerCharacterAnchorPoint.subtract(partnerCharacterAnchorPoint);
				int maximumSeparationDisplacement = (int)(playerCharacter.getClickRect().getWidth() / 2 + partnerCharacter.getClickRect().getWidth() / 2 + 20);
				if(separationDisplacement.length() > maximumSeparationDisplacement) {
					partnerCharacter.setState(FieldCharacterState.Walking);
					float movementDistance = scaledTwilightSpeed * delta / 1000.0f;
					// The step is cut short so the partner stops at the allowed gap: with a gap of
					// 72 and a 4.8 step, it moves only 2. The 0.001 floor keeps a step from
					// reaching zero.
					if(separationDisplacement.length() - movementDistance < maximumSeparationDisplacement) {
						movementDistance = (float)(separationDisplacement.length() - maximumSeparationDisplacement); 
						if(movementDistance < 0.001f) {
							movementDistance = 0.001f;
						}
					}
					Vector2 movementDisplacement = separationDisplacement.normalize().scalarMultiply(movementDistance);
					partnerCharacter.setPosition(partnerCharacter.getPosition().add(movementDisplacement));
				} else {
					partnerCharacter.setState(FieldCharacterState.Standing);
				}
				
				// The partner turns to face the player horizontally; with zero horizontal
				// separation, it keeps its facing.
				if(separationDisplacement.getX() < 0) {
					partnerCharacter.setDirection(CharacterDirection.Left);
				} else if (separationDisplacement.getX() > 0) {
					partnerCharacter.setDirection(CharacterDirection.Right);
				}
			}
			
			if(partnerCharacter != null) {
				partnerCharacter.Update(gc, delta);
			}
		}
				
		// Update the extra heights for the characters
		for(int i=0; i < characterList.size(); i++) {
			FieldCharacter character = characterList.get(i);
			if(partnerCharacter == null || !Utils.equals(partnerCharacter.getId(), character.getId())) {
				character.SetExtraHeightFromHeightMaps(heightMapList);
			}
		}
		playerCharacter.SetExtraHeightFromHeightMaps(heightMapList);
		if(partnerCharacter != null) {
			partnerCharacter.SetExtraHeightFromHeightMaps(heightMapList);
		}
		
		// Position the camera
		drawingOffsetVector = playerCharacter.GetMidPoint().subtract(Settings.DisplayBounds.scalarMultiply(0.5));
		if (drawingOffsetVector.getX() < 0)
		{
			drawingOffsetVector.setX(0);
		}
		else if (drawingOffsetVector.getX() > (getBackgroundSprite().getWidth() - Settings.DisplayBounds.getX()))
		{
			drawingOffsetVector.setX(getBackgroundSprite().getWidth() - Settings.DisplayBounds.getX());
		}
		if (drawingOffsetVector.getY() < 0)
		{
			drawingOffsetVector.setY(0);
		}
		else if (drawingOffsetVector.getY() > (getBackgroundSprite().getHeight() - Settings.DisplayBounds.getY()))
		{
			drawingOffsetVector.setY(getBackgroundSprite().getHeight() - Settings.DisplayBounds.getY());
		}
	}
		
	/**
	 * Draws the field under any overlay. Foreground elements and in-range hidden elements always
	 * join the z-ordered set; characters join it only when no cutscene is running. The
	 * interaction, or else the encounter, is then drawn on top.
	 */
	public void Draw(GameContainer gc, Graphics g) throws SlickException, CaseParseException {
		// Don't draw anything if the foreground element is fullscreen
		if (currentInteractiveForegroundElement == null || !currentInteractiveForegroundElement.getIsInteractionFullScreen())
		{
			// Clip the background to the camera drawing bounds
			getBackgroundSprite().DrawClipped(
					gc, g,
					new Vector2(0, 0),
					new Rectangle((float)drawingOffsetVector.getX(), (float)drawingOffsetVector.getY(), (float)Settings.DisplayBounds.getX(), (float)Settings.DisplayBounds.getY()));
			
			ArrayList<ZOrderableObject> objectsInZOrder = new ArrayList<ZOrderableObject>();
			
			for(int i=0; i < foregroundElementList.size(); i++) {
				ForegroundElement foregroundElement = foregroundElementList.get(i);
				if(foregroundElement.IsVisible()) {
					objectsInZOrder.add(foregroundElement);
				}
			}
			for(int i=0; i < hiddenForegroundElementList.size(); i++) {
				HiddenForegroundElement hiddenForegroundElement = hiddenForegroundElementList.get(i);
				if(hiddenForegroundElement.getPlayerIsInRange()) {
					objectsInZOrder.add(hiddenForegroundElement);
				}
			}
			
			// Draw the cutscene if we have one and that's it
			if (currentCutscene != null)
			{
				// During a cutscene, characters are left out of the sort, and the cutscene draws
				// over the elements itself; the UI tabs and panels are not drawn.
				Collections.sort(objectsInZOrder, new ZOrderableObjectComparator());
				for(int i=0; i < objectsInZOrder.size(); i++) {
					objectsInZOrder.get(i).Draw(gc, g, drawingOffsetVector);
				}
				
				currentCutscene.Draw(gc, g, drawingOffsetVector);
				return;
			}
			else {
				if(partnerCharacter != null) {
					objectsInZOrder.add(partnerCharacter);
				}
				for(int i=0; i < characterList.size(); i++) {
					FieldCharacter character = characterList.get(i);
					if(partnerCharacter == null || !Utils.equals(partnerCharacter.getId(), character.getId())) {
						objectsInZOrder.add(character);
					}
				}
				objectsInZOrder.add(playerCharacter);
				
				// Objects are sorted by ascending z-order, so lower values are drawn first and
				// appear behind.
				Collections.sort(objectsInZOrder, new ZOrderableObjectComparator());
				
				for(int i=0; i < objectsInZOrder.size(); i++) {
					objectsInZOrder.get(i).Draw(gc, g, drawingOffsetVector);
				}
				
				// Draw the evidence selector panel or the partner info panel if necessary, otherwise draw the evidence tab
				if (evidenceSelector.getIsShowing())
				{
					evidenceSelector.Draw(gc, g);
				}
				else if (inEasePartner.getIsStarted())
				{
					partnerInformation.Draw(gc, g, animationOffsetPartner);
					okTab.Draw(gc, g);
				}
				else
				{
					evidenceTab.Draw(gc, g);
				}
			}
		}
		// Draw the foreground element interaction
		if (currentInteractiveForegroundElement != null)
		{
			currentInteractiveForegroundElement.DrawInteraction(gc, g);
		}
		// Or maybe we have an encounter we want to draw
		else if (currentEncounter != null)
		{
			currentEncounter.Draw(gc, g);
		}
	}
	/**
	 * Orders by ascending GetZOrder, using the difference of the two values.
	 */
	private class ZOrderableObjectComparator implements Comparator<ZOrderableObject> {
		public int compare(ZOrderableObject object1, ZOrderableObject object2) {
			return object1.GetZOrder() - object2.GetZOrder();
		}
	}
	
	/**
	 * Sets the interaction target and paths toward the element's centre point; Update starts the
	 * interaction once the player comes within range, which can happen before the path ends.
	 */
	private void SetTargetInteractiveElement(InteractiveElement interactiveElement) {
		targetInteractiveElement = interactiveElement;
		Vector2 endPosition = interactiveElement.GetCenterPoint();
		StartPlayerOnPath(endPosition);
	}
	/**
	 * Each call starts a new low-priority thread. Recording it as performPathfindingThread and
	 * clearing movingDirectly under the lock makes it the only job whose result will be accepted.
	 * The player keeps following any previous path until that result arrives.
	 */
	private void StartPlayerOnPath(Vector2 endPosition) {
		Vector2 currentPlayerPosition = playerCharacter.GetAnchorPosition();
		
		synchronized(pathfindingValuesSyncObject) {
			performPathfindingThread = new PerformPathfindingThread(this, currentPlayerPosition, endPosition);
			movingDirectly = false;
		}
		
		Thread t = new Thread(performPathfindingThread);
		t.setName("MLI Perform Pathfinding Thread");
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
		
		MouseHelper.HandleClick();
	}
	
	/**
	 * Runs one path search off the frame thread. It moves the goal to a passable spot, runs a grid
	 * search, trims waypoints and then publishes the queue under the shared lock; the search
	 * itself runs without holding the lock.
	 */
	private class PerformPathfindingThread implements Runnable {
		private Location location;
		private Vector2 startPosition;
		private Vector2 endPosition;
		
		public PerformPathfindingThread(Location location, Vector2 startPosition, Vector2 endPosition)
		{
			this.location = location;
			this.startPosition = startPosition;
			this.endPosition = endPosition;
		}
		
		public void run() {
			endPosition = FindClosestPassablePositionForCharacter(location.playerCharacter, endPosition);
			Queue<Vector2> targetPositionQueue = GetPathForCharacterBetweenPoints(location.playerCharacter, startPosition, endPosition);
			targetPositionQueue = RemoveUnnecessaryStepsFromPath(location.playerCharacter, startPosition, targetPositionQueue);
			
			synchronized(location.pathfindingValuesSyncObject) {
				// The result is dropped if press-and-hold movement started, or if a newer click
				// replaced this job, while it was running.
				if(!location.movingDirectly && location.performPathfindingThread == this) {
					location.targetPositionQueue = targetPositionQueue;
					location.targetPosition = location.targetPositionQueue.poll();
					
					if(location.targetPosition != null) {
						// The player faces the first waypoint and starts walking only if that
						// waypoint is more than 0.001 away; a nearer first waypoint leaves the
						// walking flag as it was.
						Vector2 displacementDelta = location.targetPosition.subtract(startPosition);
						if(displacementDelta.length() > 0.001) {
							if(displacementDelta.getX() < 0) {
								location.playerCharacter.setDirection(CharacterDirection.Left);
							} else if (displacementDelta.getX() > 0) {
								location.playerCharacter.setDirection(CharacterDirection.Right);
							}
							location.isTwilightWalking = true;
						}
					} else {
						location.isTwilightWalking = false;
					}
				}
			}
		}
		
		/**
		 * Repeats passes while a pass removes something and more than one waypoint is left. Each
		 * pass drops a waypoint whenever the straight line from the last kept point to the
		 * waypoint after it is clear. From start S, the path A, B, C becomes B, C when S to B is
		 * clear, and then C when S to C is clear.
		 */
		private Queue<Vector2> RemoveUnnecessaryStepsFromPath(FieldCharacter character, Vector2 startPosition, Queue<Vector2> pathPositionQueue) {
			Queue<Vector2> optimizedPath = null;
			boolean optimizationOccurred = true;
			while(pathPositionQueue.size() > 1 && optimizationOccurred) {
				Vector2 previousPosition = startPosition;
				Vector2 currentPosition = pathPositionQueue.remove();
				Vector2 nextPosition = pathPositionQueue.element();
				optimizationOccurred = false;
				optimizedPath = new LinkedList<Vector2>();
								
				while(!pathPositionQueue.isEmpty()) {
					if(IsCollisionBetweenTwoPositions(character, previousPosition, nextPosition)) {
						optimizedPath.add(currentPosition);
						previousPosition = currentPosition;
						currentPosition = pathPositionQueue.remove();
					} else {
						optimizationOccurred = true;
						if(pathPositionQueue.size() > 1) {
							optimizedPath.add(nextPosition);
							previousPosition = pathPositionQueue.remove();
							currentPosition = pathPositionQueue.remove();
						} else {
							currentPosition = pathPositionQueue.remove();
						}
					}
					nextPosition = pathPositionQueue.peek();
				}
				
				optimizedPath.add(currentPosition);
				pathPositionQueue = optimizedPath;
			}
			
			return pathPositionQueue;
		}
		private boolean IsCollisionBetweenTwoPositions(FieldCharacter character, Vector2 startPosition, Vector2 endPosition) {
			// Samples the segment every 10 units, starting at the start point, while the sampled
			// distance is below the total; for a length of 25, it tests offsets 0, 10 and 20. A
			// zero-length segment tests nothing and returns false.
			double totalDistance = endPosition.subtract(startPosition).length();
			double stepSize = 10;
			Vector2 directionVector = endPosition.subtract(startPosition).normalize().scalarMultiply(stepSize);
			
			Vector2 currentPosition = startPosition;
			for(double i=0; i < totalDistance; i += stepSize) {
				if(TestCollisionWithLocationElements(character, currentPosition)) {
					return true;
				}
				
				currentPosition = currentPosition.add(directionVector);
			}
			
			return false;
		}
		
		/**
		 * Returns the candidate found by the push-out search that is nearest to the requested
		 * position; if no candidate was found, it returns the character's current anchor, so the
		 * walk heads nowhere new.
		 */
		private Vector2 FindClosestPassablePositionForCharacter(FieldCharacter character, Vector2 position) {
			Stack<OverlapEntry> overlapEntries = new Stack<OverlapEntry>();
			Stack<Vector2> positions = new Stack<Vector2>();
			ArrayList<Vector2> possiblePositions = new ArrayList<Vector2>();
			positions.push(position);
			FindClosestPassablePositionForCharacter(character, position, overlapEntries, positions, possiblePositions);
			
			Vector2 closestPosition = character.GetAnchorPosition();
			double closestPositionDistance = Double.POSITIVE_INFINITY;
			for(int i=0; i < possiblePositions.size(); i++) {
				Vector2 possiblePosition = possiblePositions.get(i);
				double possiblePositionDistance = possiblePosition.subtract(position).length();
				if(possiblePositionDistance < closestPositionDistance) {
					closestPositionDistance = possiblePositionDistance;
					closestPosition = possiblePosition;
				}
			}
			
			return closestPosition;
		}
		
		/**
		 * Explores push-outs depth-first. A position that does not collide becomes a candidate.
		 * Otherwise, each overlap entry not already used on this branch moves the latest position
		 * by its axis times its distance and recurses, as long as the result stays inside the
		 * location bounds. The stacks are popped on return so that sibling branches start from the
		 * same state.
		 */
		private void FindClosestPassablePositionForCharacter(FieldCharacter character, Vector2 position, Stack<OverlapEntry> overlapEntriesThusFar, Stack<Vector2> positionsThusFar, ArrayList<Vector2> possiblePositions) {
			CollisionParameter param = new CollisionParameter();
			if(!TestCollisionWithLocationElements(character, position, param) && !possiblePositions.contains(position)) {
				possiblePositions.add(position);
			} else {
				for(int i=0; i < param.OverlapEntryList.size(); i++) {
					OverlapEntry overlapEntry = param.OverlapEntryList.get(i);
					if(!overlapEntriesThusFar.contains(overlapEntry)) {
						Vector2 newPosition = positionsThusFar.peek().add(overlapEntry.OverlapAxis.scalarMultiply(overlapEntry.OverlapDistance));
						
						Rectangle locationBounds = location.getBounds();
						if(newPosition.getX() >= locationBounds.getX() &&
								newPosition.getX() < locationBounds.getX() + locationBounds.getWidth() &&
								newPosition.getY() >= locationBounds.getY() &&
								newPosition.getY() < locationBounds.getY() + locationBounds.getHeight()) {
							positionsThusFar.push(newPosition);
							overlapEntriesThusFar.push(overlapEntry);
							FindClosestPassablePositionForCharacter(character, newPosition, overlapEntriesThusFar, positionsThusFar, possiblePositions);
							overlapEntriesThusFar.pop();
							positionsThusFar.pop();							
						}
					}
				}
			}
		}
		
		/**
		 * A* search over a grid with 20-unit steps, starting at the start point. It stops when the
		 * goal lies in the current node's tile. If the open set runs out first, the path is built
		 * to the visited node that came closest to the goal.
		 */
		private Queue<Vector2> GetPathForCharacterBetweenPoints(FieldCharacter character, Vector2 start, Vector2 goal) {
			ArrayList<Vector2> closedSet = new ArrayList<Vector2>();
			ArrayList<Vector2> openSet = new ArrayList<Vector2>();
			
			HashMap<Vector2, Vector2> cameFrom = new HashMap<Vector2, Vector2>();
		
			openSet.add(start);
			
			HashMap<Vector2, Double> gScore = new HashMap<Vector2, Double>();
			HashMap<Vector2, Double> hScore = new HashMap<Vector2, Double>();
			HashMap<Vector2, Double> fScore = new HashMap<Vector2, Double>();
			
			gScore.put(start, 0.0);
			hScore.put(start, HeuristicCostEstimate(start, goal));
			fScore.put(start, gScore.get(start) + hScore.get(start));
			
			double tileSize = 20;
			
			double closestPointDistance = Double.POSITIVE_INFINITY;
			Vector2 closestPoint = new Vector2(0, 0);
			while (!openSet.isEmpty()) {
				// The open set is a list that is scanned linearly for the lowest f score, so each
				// pick costs time in proportion to its size.
				Vector2 current = GetVectorWithLowestFScore(openSet, fScore);
				// Tiles are half-open squares centred on the node: the node (100, 100) covers x
				// and y in [90, 110).
				if (IsPointInTileAtPoint(goal, current, tileSize)) {
					closestPoint = current;
					break;
				}
				
				if(goal.subtract(current).length() < closestPointDistance) {
					closestPointDistance = goal.subtract(current).length();
					closestPoint = current;
				}
				
				openSet.remove(current);
				closedSet.add(current);
				
				ArrayList<Vector2> neighborNodes = GetNeighbors(character, current, goal, tileSize);
				for (int i = 0; i < neighborNodes.size(); i++) {
					Vector2 neighborNode = neighborNodes.get(i);
					if (closedSet.contains(neighborNode)) {
						continue;
					}
					
					// Moves are charged their Euclidean length: 20 for straight steps and about
					// 28.28 for diagonal ones.
					double tentativeGScore = gScore.get(current) + neighborNode.subtract(current).length();
					boolean tentativeIsBetter = false;
					
					if (!openSet.contains(neighborNode)) {
						openSet.add(neighborNode);
						hScore.put(neighborNode, HeuristicCostEstimate(neighborNode, goal));
						tentativeIsBetter = true;
					} else if (tentativeGScore < gScore.get(neighborNode)) {
						tentativeIsBetter = true;
					}
					
					if (tentativeIsBetter) {
						cameFrom.put(neighborNode, current);
						gScore.put(neighborNode, tentativeGScore);
						fScore.put(neighborNode, tentativeGScore + hScore.get(neighborNode));
					}
				}
			}
			
			return ReconstructPath(cameFrom, closestPoint, goal);
		}
		/**
		 * Straight-line distance to the goal, which never exceeds the cost of any grid path to it.
		 */
		private double HeuristicCostEstimate(Vector2 start, Vector2 end) {
			return end.subtract(start).length();
		}
		
		private boolean IsPointInTileAtPoint(Vector2 point, Vector2 tilePoint, double tileSize) {
			return (point.getX() - tilePoint.getX()) < tileSize / 2 &&
					(point.getX() - tilePoint.getX()) >= -tileSize / 2 &&
					(point.getY() - tilePoint.getY()) < tileSize / 2 &&
					(point.getY() - tilePoint.getY()) >= -tileSize / 2;
		}
		
		/**
		 * On ties, the first node in list order wins; the (0, 0) default is returned only for an
		 * empty set, which the search loop never passes.
		 */
		private Vector2 GetVectorWithLowestFScore(ArrayList<Vector2> openSet, HashMap<Vector2, Double> fScore) {
			double lowestFScore = Double.POSITIVE_INFINITY;
			Vector2 vectorWithLowestFScore = new Vector2(0, 0);
			for (int i = 0; i < openSet.size(); i++) {
				Vector2 currentVector = openSet.get(i);
				double currentFScore = fScore.get(currentVector);
				if (currentFScore < lowestFScore) {
					lowestFScore = currentFScore;
					vectorWithLowestFScore = currentVector;
				}
			}
			
			return vectorWithLowestFScore;
		}
		/**
		 * Tries the eight nodes one tile away. Any of them whose tile contains the goal is
		 * replaced by the goal itself, so the search can land exactly on it, and any that collides
		 * at its position is dropped.
		 */
		private ArrayList<Vector2> GetNeighbors(FieldCharacter character, Vector2 position, Vector2 goal, double tileSize) {
			ArrayList<Vector2> neighborNodes = new ArrayList<Vector2>();
			
			Vector2 topLeftNeighbor = new Vector2(position.getX() - tileSize, position.getY() - tileSize);
			if (IsPointInTileAtPoint(goal, topLeftNeighbor, tileSize)) {
				topLeftNeighbor = goal;
			}
			if (!TestCollisionWithLocationElements(character, topLeftNeighbor)) {
				neighborNodes.add(topLeftNeighbor);
			}
			
			Vector2 topNeighbor = new Vector2(position.getX(), position.getY() - tileSize);
			if (IsPointInTileAtPoint(goal, topNeighbor, tileSize)) {
				topNeighbor = goal;
			}
			if (!TestCollisionWithLocationElements(character, topNeighbor)) {
				neighborNodes.add(topNeighbor);
			}
			
			Vector2 topRightNeighbor = new Vector2(position.getX() + tileSize, position.getY() - tileSize);
			if (IsPointInTileAtPoint(goal, topRightNeighbor, tileSize)) {
				topRightNeighbor = goal;
			}
			if (!TestCollisionWithLocationElements(character, topRightNeighbor)) {
				neighborNodes.add(topRightNeighbor);
			}
			
			Vector2 leftNeighbor = new Vector2(position.getX() - tileSize, position.getY());
			if (IsPointInTileAtPoint(goal, leftNeighbor, tileSize)) {
				leftNeighbor = goal;
			}
			if (!TestCollisionWithLocationElements(character, leftNeighbor)) {
				neighborNodes.add(leftNeighbor);
			}
			
			Vector2 rightNeighbor = new Vector2(position.getX() + tileSize, position.getY());
			if (IsPointInTileAtPoint(goal, rightNeighbor, tileSize)) {
				rightNeighbor = goal;
			}
			if (!TestCollisionWithLocationElements(character, rightNeighbor)) {
				neighborNodes.add(rightNeighbor);
			}
			
			Vector2 bottomLeftNeighbor = new Vector2(position.getX() - tileSize, position.getY() + tileSize);
			if (IsPointInTileAtPoint(goal, bottomLeftNeighbor, tileSize)) {
				bottomLeftNeighbor = goal;
			}
			if (!TestCollisionWithLocationElements(character, bottomLeftNeighbor)) {
				neighborNodes.add(bottomLeftNeighbor);
			}
			
			Vector2 bottomNeighbor = new Vector2(position.getX(), position.getY() + tileSize);
			if (IsPointInTileAtPoint(goal, bottomNeighbor, tileSize)) {
				bottomNeighbor = goal;
			}
			if (!TestCollisionWithLocationElements(character, bottomNeighbor)) {
				neighborNodes.add(bottomNeighbor);
			}
			
			Vector2 bottomRightNeighbor = new Vector2(position.getX() + tileSize, position.getY() + tileSize);
			if (IsPointInTileAtPoint(goal, bottomRightNeighbor, tileSize)) {
				bottomRightNeighbor = goal;
			}
			if (!TestCollisionWithLocationElements(character, bottomRightNeighbor)) {
				neighborNodes.add(bottomRightNeighbor);
			}
			
			return neighborNodes;
		}
		
		private boolean TestCollisionWithLocationElements(FieldCharacter character, Vector2 position) {
			CollisionParameter param = new CollisionParameter();
			// Positions are given as anchor points, so the anchor's offset from the character's
			// position is subtracted first. With the character at (100, 200) and its anchor at
			// (120, 260), testing anchor (300, 400) checks position (280, 340).
			position = position.subtract(character.GetAnchorPosition().subtract(character.getPosition()));
			
			if(character.TestCollisionAtPosition(position, location.getAreaHitBox(), param)) {
				return true;
			}
			// The player counts as an obstacle only when the character being tested is someone
			// else.
			if(character != location.playerCharacter && character.TestCollisionAtPosition(position, location.playerCharacter, param)) {
				return true;
			}
			
			for(int i=0; i < location.characterList.size(); i++) {
				FieldCharacter characterToTest = location.characterList.get(i);
				// A character never collides with itself, and the partner's field copy is not an
				// obstacle for the player.
				if(character != characterToTest && !(character == location.playerCharacter &&
						location.partnerCharacter != null &&
						Utils.equals(location.partnerCharacter.getId(), characterToTest.getId())) &&
						character.TestCollisionAtPosition(position, characterToTest, param)) {
					return true;
				}
			}
			
			return false;
		}		
		/**
		 * Same tests as the overload above, but collision details go into the caller's param; the
		 * push-out search reads their overlap entries.
		 */
		private boolean TestCollisionWithLocationElements(FieldCharacter character, Vector2 position, CollisionParameter param) {
			position = position.subtract(character.GetAnchorPosition().subtract(character.getPosition()));
			
			if(character.TestCollisionAtPosition(position, location.getAreaHitBox(), param)) {
				return true;
			}
			if(character != location.playerCharacter && character.TestCollisionAtPosition(position, location.playerCharacter, param)) {
				return true;
			}
			for(int i=0; i < location.characterList.size(); i++) {
				FieldCharacter characterToTest = location.characterList.get(i);
				if(character != characterToTest &&
						!(character == location.playerCharacter &&
								location.partnerCharacter != null &&
								Utils.equals(location.partnerCharacter.getId(), characterToTest.getId())) &&
						character.TestCollisionAtPosition(position, characterToTest, param)) {
					return true;
				}
			}
			
			return false;
		}
		
		/**
		 * Builds the chain of predecessors from the search start up to currentNode, with
		 * currentNode itself left out, then appends goalNode as the final waypoint. A node without
		 * a predecessor, such as the start itself, yields an empty queue, which run treats as
		 * nothing to walk.
		 */
		private Queue<Vector2> ReconstructPath(HashMap<Vector2, Vector2> cameFrom, Vector2 currentNode, Vector2 goalNode) {
			Queue<Vector2> currentQueue = null;
			if (cameFrom.containsKey(currentNode)) {
				currentQueue = ReconstructPath(cameFrom, cameFrom.get(currentNode));
				currentQueue.add(goalNode);
			} else {
				currentQueue = new LinkedList<Vector2>();
			}
			return currentQueue;
		}
		
		/**
		 * Recursion ends at the search start, which has no predecessor and so is never added; each
		 * node after it is appended in order from start to end.
		 */
		private Queue<Vector2> ReconstructPath(HashMap<Vector2, Vector2> cameFrom, Vector2 currentNode) {
			Queue<Vector2> currentQueue = null;
			if (cameFrom.containsKey(currentNode)) {
				currentQueue = ReconstructPath(cameFrom, cameFrom.get(currentNode));
				currentQueue.add(currentNode);
			} else {
				currentQueue = new LinkedList<Vector2>();
			}
			return currentQueue;
		}
	}
	
	/**
	 * A character with no click encounter leaves currentEncounter null, so the next Update carries
	 * on as normal.
	 */
	public void BeginCharacterEncounter(FieldCharacter character) {
		
		currentEncounter = character.getClickEncounter();
		if(currentEncounter != null) {
			previousPartnerCharacterId = Case.getInstance().getPartnerManager().GetCurrentPartnerId();
			currentEncounter.Begin();
		}
	}
	/**
	 * The element is started before it is stored, and the next Update drives it until it reports
	 * that it is finished.
	 */
	public void BeginForegroundElementInteraction(ForegroundElement foregroundElement) {
		foregroundElement.BeginInteraction();
		currentInteractiveForegroundElement = foregroundElement;
	}
	
	public class Transition
	{
		private String targetLocationId;
		
		private Location targetLocation;
		/**
		 * Looks up the target location by id on first access and caches it.
		 */
		public Location getTargetLocation()
		{
			if (targetLocation == null)
			{
				targetLocation = Case.getInstance().getContent().GetLocationFromId(targetLocationId);
			}
			return targetLocation;
		}
		
		private HitBox hitBox;
		public HitBox getHitBox()
		{
			return hitBox;
		}
		public void setHitBox(HitBox value)
		{
			hitBox = value;
		}
		
		public Transition(String targetLocationId)
		{
			this.targetLocationId = targetLocationId;
		}
		
		/**
		 * Writes the target id and then the hit box; the private reader constructor below expects
		 * that same order.
		 */
		private void SaveToXml(CaseXmlWriter writer) throws IOException {
			writer.StartElement("Transition");
			writer.WriteTextElement("TargetLocationId", targetLocationId);
			hitBox.SaveToXml(writer);
			writer.EndElement();
		}
		private Transition(CaseXmlReader reader) {
			reader.StartElement("Transition");
			targetLocationId = reader.ReadTextElement("TargetLocationId");
			hitBox = new HitBox(reader);
			reader.EndElement();
		}
	}
	
	public class StartPosition {
		private Vector2 position;
		public Vector2 getPosition() {
			return position;
		}
		private void setPosition(Vector2 position) {
			this.position = position;
		}
		
		private CharacterDirection direction;
		public CharacterDirection getDirection() {
			return direction;
		}
		private void setDirection(CharacterDirection direction) {
			this.direction = direction;
		}
		
		public StartPosition(Vector2 position, CharacterDirection direction) {
			this.position = position;
			this.direction = direction;
		}
		
		private void SaveToXml(CaseXmlWriter writer) throws IOException {
			writer.StartElement("StartPosition");
			writer.StartElement("Position");
			position.SaveToXml(writer);
			writer.EndElement();
			writer.WriteTextElement("Direction", direction.name());
			writer.EndElement();
		}
		
		private StartPosition(CaseXmlReader reader) {
			reader.StartElement("StartPosition");
			reader.StartElement("Position");
			position = new Vector2(reader);
			reader.EndElement();
			// The direction is stored by its enum constant name, so renaming a CharacterDirection
			// constant breaks existing files.
			direction = CharacterDirection.valueOf(reader.ReadTextElement("Direction"));
			reader.EndElement();
		}
	}
	
	private void OnExited(Location location)
	{
		// Hands this location and the destination to the exit event; other code decides what
		// happens next.
		LocationEventProvider.RaiseExited(this, location);
	}
	
	/**
	 * Writes each field in the order the reader constructor reads it, with every collection
	 * wrapped in list and Entry elements. Sprite ids written in between go into a sprite-manager
	 * group named after this location, and the group is closed before the Location element ends.
	 */
	public void SaveToXml(CaseXmlWriter writer) throws IOException
	{
		writer.StartElement("Location");
		Case.getInstance().getSpriteManager().StartGroup("Location" + id);
		writer.WriteTextElement("Id", id);
		writer.WriteSpriteId("BackgroundTextureId", backgroundTextureId);
		
		areaHitBox.SaveToXml(writer);
		
		writer.StartElement("CutsceneIdList");
		for(int i=0; i < cutsceneIdList.size(); i++) {
			writer.StartElement("Entry");
			writer.WriteTextElement("CutsceneId", cutsceneIdList.get(i));
			writer.EndElement();
		}
		writer.EndElement();
		
		writer.StartElement("ForegroundElementList");
		for (int i = 0; i < foregroundElementList.size(); i++)
		{
			writer.StartElement("Entry");
			foregroundElementList.get(i).SaveToXml(writer);
			writer.EndElement();
		}
		writer.EndElement();
		
		writer.StartElement("HiddenForegroundElementList");
		for(int i=0; i < hiddenForegroundElementList.size(); i++) {
			writer.StartElement("Entry");
			hiddenForegroundElementList.get(i).SaveToXml(writer);
			writer.EndElement();
		}
		writer.EndElement();
		
		writer.StartElement("CharacterList");
		for(int i = 0; i < characterList.size(); i++) {
			writer.StartElement("Entry");
			characterList.get(i).SaveToXml(writer);
			writer.EndElement();
		}
		writer.EndElement();
		
		writer.StartElement("TransitionList");
		for(int i = 0; i < transitionList.size(); i++) {
			writer.StartElement("Entry");
			transitionList.get(i).SaveToXml(writer);
			writer.EndElement();
		}
		writer.EndElement();
		
		writer.StartElement("PreviousLocationIdToStartPositionDictionary");
		// Keys are written in HashMap iteration order, so the entry order can differ between saves
		// of the same data.
		String[] locationIds = previousLocationIdToStartPositionDictionary.keySet().toArray(new String[0]);
		for(int i=0; i < locationIds.length; i++) {
			writer.StartElement("Entry");
			String locationId = locationIds[i];
			writer.WriteTextElement("LocationId", locationId);
			previousLocationIdToStartPositionDictionary.get(locationId).SaveToXml(writer);
			writer.EndElement();
		}
		writer.EndElement();
		
		// Written only when a default start position exists; the reader checks for the element
		// before reading it.
		if(startPositionFromMap != null) {
			writer.StartElement("StartPositionFromMap");
			startPositionFromMap.SaveToXml(writer);
			writer.EndElement();
		}
		
		writer.StartElement("HeightMapList");
		for(int i=0; i < heightMapList.size(); i++) {
			writer.StartElement("Entry");
			heightMapList.get(i).SaveToXml(writer);
			writer.EndElement();
		}
		writer.EndElement();
		
		
		Case.getInstance().getSpriteManager().EndGroup();
		writer.EndElement();
	}
	/**
	 * Reads the layout that SaveToXml writes, in the same order, starting from empty collections.
	 * Every list section except StartPositionFromMap has to be present for the reads to line up.
	 */
	public Location(CaseXmlReader reader) {
		// Initialize the lists
		foregroundElementList = new ArrayList<ForegroundElement>();
		hiddenForegroundElementList = new ArrayList<HiddenForegroundElement>();
		characterList = new ArrayList<FieldCharacter>();
		transitionList = new ArrayList<Transition>();
		previousLocationIdToStartPositionDictionary = new HashMap<String, StartPosition>();
		cutsceneIdList = new ArrayList<String>();
		heightMapList = new ArrayList<HeightMap>();
		
		reader.StartElement("Location");
		id = reader.ReadTextElement("Id");
		backgroundTextureId = reader.ReadTextElement("BackgroundTextureId");
		
		areaHitBox = new HitBox(reader);
		
		reader.StartElement("CutsceneIdList");
		reader.StartList("Entry");
		while(reader.MoveToNextListItem()) {
			cutsceneIdList.add(reader.ReadTextElement("CutsceneId"));
		}
		reader.EndElement();
		
		reader.StartElement("ForegroundElementList");
		reader.StartList("Entry");
		while (reader.MoveToNextListItem())
		{
			foregroundElementList.add(new ForegroundElement(reader));
		}
		reader.EndElement();
		
		reader.StartElement("HiddenForegroundElementList");
		reader.StartList("Entry");
		while(reader.MoveToNextListItem()) {
			hiddenForegroundElementList.add(new HiddenForegroundElement(reader));
		}
		reader.EndElement();
		
		reader.StartElement("CharacterList");
		reader.StartList("Entry");
		while(reader.MoveToNextListItem()) {
			characterList.add(new FieldCharacter(reader));
		}
		reader.EndElement();
		
		reader.StartElement("TransitionList");
		reader.StartList("Entry");
		while(reader.MoveToNextListItem()) {
			transitionList.add(new Transition(reader));
		}
		reader.EndElement();
		
		reader.StartElement("PreviousLocationIdToStartPositionDictionary");
		reader.StartList("Entry");
		while(reader.MoveToNextListItem()) {
			String locationId = reader.ReadTextElement("LocationId");
			StartPosition startPosition = new StartPosition(reader);
			previousLocationIdToStartPositionDictionary.put(locationId, startPosition);
		}
		reader.EndElement();
		
		if(reader.ElementExists("StartPositionFromMap")) {
			reader.StartElement("StartPositionFromMap");
			startPositionFromMap = new StartPosition(reader);
			reader.EndElement();
		}
		
		reader.StartElement("HeightMapList");
		reader.StartList("Entry");
		while(reader.MoveToNextListItem()) {
			heightMapList.add(HeightMap.LoadFromXml(reader));
		}
		reader.EndElement();
		
		reader.EndElement();
	}
}
