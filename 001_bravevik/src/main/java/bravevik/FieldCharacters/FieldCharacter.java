/*
 * A character placed on the field that owns its position, hitbox, click rectangle and anchor
 * offset, and drives the standing and walking animations for five sprite directions. Animation ids
 * are kept in arrays indexed by FieldCharacterDirection ordinal, and the matching Animation
 * objects are fetched lazily from the case's animation manager. The state (Standing or Walking)
 * together with spriteDirection picks currentAnimation, which Draw renders. Update calls Begin on
 * its first run, ticks every animation of the current state and records mouse clicks on the click
 * rectangle. Height maps add an extra height that lifts the drawn sprite, the click rectangle and
 * the midpoint, and SaveToXml and the reader constructor write and read the same element sequence.
 */
package bravevik.FieldCharacters;

import java.io.IOException;
import java.util.ArrayList;

import bravevik.Animation;
import bravevik.CaseInformation.Case;
import bravevik.CaseInformation.CaseXmlReader;
import bravevik.CaseInformation.CaseXmlWriter;
import bravevik.Collisions.CollisionParameter;
import bravevik.Collisions.HitBox;
import bravevik.Encounter;
import bravevik.HeightMaps.HeightMap;
import bravevik.InteractiveElement;
import bravevik.Line;
import bravevik.Location;
import bravevik.MouseHelper;
import bravevik.Vector2;
import bravevik.ZOrderableObject;

import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.geom.Rectangle;

public class FieldCharacter implements InteractiveElement, ZOrderableObject {
	
	/**
	 * Indexed by FieldCharacterDirection ordinal; the lazy loaders read all five slots at once, so
	 * each array needs an entry for every direction.
	 */
	private String[] characterStandingAnimationIds;
	private String[] characterWalkingAnimationIds;
	
	/**
	 * Same indexing as the id arrays; a null slot means that set has not been fetched from the
	 * animation manager yet.
	 */
	private Animation[] characterStandingAnimations;
	private Animation[] characterWalkingAnimations;
	
	/**
	 * Update calls Begin while this is false, and Reset clears it, so the next Update after a
	 * Reset begins again.
	 */
	private boolean isBegun;
	
	/**
	 * Null until Begin or setState runs; while it is null, UpdateAnimation leaves currentAnimation
	 * unchanged.
	 */
	private FieldCharacterState state;
	/**
	 * Draw reads this without a null check, so it must be set by Begin, setState or
	 * setSpriteDirection first; it is null after construction and after Reset.
	 */
	private Animation currentAnimation;
	
	private Encounter clickEncounter;
	
	/**
	 * Set by SetExtraHeightFromHeightMaps and subtracted from the y of the draw position, the
	 * click rectangle and the midpoint, but not from the anchor.
	 */
	private int extraHeight;
	
	private String id;
	private Vector2 position;
	private HitBox hitBox;
	private CharacterDirection direction;
	/**
	 * Chooses which of the five animations is shown, while direction only controls the horizontal
	 * flip.
	 */
	private FieldCharacterDirection spriteDirection;
	/**
	 * Vertical offset added to position.y to give the anchor point and z order; a negative value
	 * makes GetZOrder return -1.
	 */
	private int anchorPosition;
	/**
	 * Offsets are relative to position; Update and the point methods add position to them and read
	 * them without null checks.
	 */
	private Rectangle clickRect;
	private String clickEncounterId;
	private boolean isClicked;
	private float scale;
	
	/**
	 * The id arrays are stored by reference and no animations are loaded here; state stays null
	 * until Begin or setState.
	 */
	public FieldCharacter(String characterId, String[] characterStandingAnimationIds, String[] characterWalkingAnimationIds) {
		this.id = characterId;
		this.characterStandingAnimationIds = characterStandingAnimationIds;
		this.characterWalkingAnimationIds = characterWalkingAnimationIds;
		
		characterStandingAnimations = new Animation[FieldCharacterDirection.values().length];
		characterWalkingAnimations = new Animation[FieldCharacterDirection.values().length];
		
		isBegun = false;
		
		position = new Vector2(0, 0);
		direction = CharacterDirection.Left;
		spriteDirection = FieldCharacterDirection.Side;
		scale = 1;
	}
	
	// Loads all directions' animations the first time any of them is needed
	private Animation getCharacterStandingAnimationForDirection(FieldCharacterDirection spriteDirection) {
		// Loading goes through Case.getInstance(), so the case's animation manager must be
		// available when this first runs, which happens in Begin, setState, Update or Reset.
		if(characterStandingAnimations[spriteDirection.ordinal()] == null) {
			characterStandingAnimations[FieldCharacterDirection.Up.ordinal()] = Case.getInstance().getAnimationManager().GetAnimationFromId(characterStandingAnimationIds[FieldCharacterDirection.Up.ordinal()]);
			characterStandingAnimations[FieldCharacterDirection.DiagonalUp.ordinal()] = Case.getInstance().getAnimationManager().GetAnimationFromId(characterStandingAnimationIds[FieldCharacterDirection.DiagonalUp.ordinal()]);
			characterStandingAnimations[FieldCharacterDirection.Side.ordinal()] = Case.getInstance().getAnimationManager().GetAnimationFromId(characterStandingAnimationIds[FieldCharacterDirection.Side.ordinal()]);
			characterStandingAnimations[FieldCharacterDirection.DiagonalDown.ordinal()] = Case.getInstance().getAnimationManager().GetAnimationFromId(characterStandingAnimationIds[FieldCharacterDirection.DiagonalDown.ordinal()]);
			characterStandingAnimations[FieldCharacterDirection.Down.ordinal()] = Case.getInstance().getAnimationManager().GetAnimationFromId(characterStandingAnimationIds[FieldCharacterDirection.Down.ordinal()]);
		}
		
		return characterStandingAnimations[spriteDirection.ordinal()];
	}
	
	/**
	 * Mirrors the standing loader for the walking ids.
	 */
	private Animation getCharacterWalkingAnimationForDirection(FieldCharacterDirection spriteDirection) {
		if(characterWalkingAnimations[spriteDirection.ordinal()] == null) {
			characterWalkingAnimations[FieldCharacterDirection.Up.ordinal()] = Case.getInstance().getAnimationManager().GetAnimationFromId(characterWalkingAnimationIds[FieldCharacterDirection.Up.ordinal()]);
			characterWalkingAnimations[FieldCharacterDirection.DiagonalUp.ordinal()] = Case.getInstance().getAnimationManager().GetAnimationFromId(characterWalkingAnimationIds[FieldCharacterDirection.DiagonalUp.ordinal()]);
			characterWalkingAnimations[FieldCharacterDirection.Side.ordinal()] = Case.getInstance().getAnimationManager().GetAnimationFromId(characterWalkingAnimationIds[FieldCharacterDirection.Side.ordinal()]);
			characterWalkingAnimations[FieldCharacterDirection.DiagonalDown.ordinal()] = Case.getInstance().getAnimationManager().GetAnimationFromId(characterWalkingAnimationIds[FieldCharacterDirection.DiagonalDown.ordinal()]);
			characterWalkingAnimations[FieldCharacterDirection.Down.ordinal()] = Case.getInstance().getAnimationManager().GetAnimationFromId(characterWalkingAnimationIds[FieldCharacterDirection.Down.ordinal()]);
		}
		
		return characterWalkingAnimations[spriteDirection.ordinal()];
	}
	
	public String getId() {
		return id;
	}
	
	private void setId(String id) {
		this.id = id;
	}
	
	public Vector2 getPosition() {
		return position;
	}
	
	public void setPosition(Vector2 position) {
		this.position = position;
	}

	public HitBox getHitBox() {
		return hitBox;
	}
	
	public void setHitBox(HitBox hitBox) {
		this.hitBox = hitBox;
	}
	
	public CharacterDirection getDirection() {
		return direction;
	}
	
	public void setDirection(CharacterDirection direction) {
		this.direction = direction;
	}
	
	public FieldCharacterDirection getSpriteDirection() {
		return spriteDirection;
	}
	
	public void setSpriteDirection(FieldCharacterDirection spriteDirection) {
		// Update ticks all five animations of a state together, so switching direction continues
		// with an animation that has been advancing alongside the old one rather than restarting
		// it.
		if(spriteDirection != this.spriteDirection) {
			this.spriteDirection = spriteDirection;
			UpdateAnimation();
		}
	}
	
	public int getAnchorPosition() {
		return anchorPosition;
	}
	
	public void setAnchorPosition(int anchorPosition) {
		this.anchorPosition = anchorPosition;
	}
	
	public Rectangle getClickRect() {
		return clickRect;
	}
	
	public void setClickRect(Rectangle clickRect) {
		this.clickRect = clickRect;
	}
	
	public String getClickEncounterId() {
		return clickEncounterId;
	}
	
	public void setClickEncounterId(String clickEncounterId) {
		this.clickEncounterId = clickEncounterId;
	}
	
	public Encounter getClickEncounter() {
		// With no id set the result is null; otherwise the lookup runs once and the result is
		// cached in clickEncounter for later calls.
		if(getClickEncounterId() == null) {
			return null;
		}
		if(clickEncounter == null) {
			clickEncounter = Case.getInstance().getContent().GetEncounterFromId(getClickEncounterId());
		}
		return clickEncounter;
	}
	
	public boolean getIsClicked() {
		return isClicked;
	}
	
	private void setIsClicked(boolean isClicked) {
		this.isClicked = isClicked;
	}
	
	public float getScale() {
		return scale;
	}
	
	public void setScale(float scale) {
		this.scale = scale;
	}
	
	public FieldCharacterState getState() {
		return state;
	}
	
	public void setState(FieldCharacterState state) {
		// InitializeAnimations compares newState against the old field value, so the field must be
		// assigned only after it. Example: going from Standing to Walking resets the five standing
		// animations, begins the five walking ones, and then shows the walking animation for
		// spriteDirection.
		if(state != this.state) {
			InitializeAnimations(state);
			
			this.state = state;
			UpdateAnimation();
		}
	}
	
	public void Begin() {
		// InitializeAnimations acts only when the previous state is not already Standing; on the
		// first call state is null, so nothing is reset and the standing animations are begun.
		InitializeAnimations(FieldCharacterState.Standing);
		
		state = FieldCharacterState.Standing;
		// Guards UpdateAnimation, which indexes by spriteDirection.ordinal() and would throw on
		// null, for example after setSpriteDirection(null).
		if(spriteDirection == null) {
			spriteDirection = FieldCharacterDirection.Side;
		}
		UpdateAnimation();

		isBegun = true;
	}
	
	public void Update(GameContainer gc, int delta) {
		// Builds the click rectangle in world space, truncated to int. Example: position
		// (100,200), clickRect at (-20,-80) sized 40x80 and extraHeight 10 give a rectangle at
		// (80,110) sized 40x80.
		Rectangle adjustedClickRect = new Rectangle((int)(this.getPosition().getX() + this.getClickRect().getX()), (int)(this.getPosition().getY() + this.getClickRect().getY() - extraHeight), this.getClickRect().getWidth(), this.getClickRect().getHeight());
		
		this.Update(gc, delta, adjustedClickRect);
	}
	
	public void Update(GameContainer gc, int delta, Vector2 offsetVector) {
		// Same rectangle with offsetVector subtracted; this should be the same offset passed to
		// Draw so that clicks line up with the drawn sprite.
		Rectangle adjustedClickRect = new Rectangle((int)(this.getPosition().getX() - offsetVector.getX() + this.getClickRect().getX()), (int)(this.getPosition().getY() - offsetVector.getY() + this.getClickRect().getY() - extraHeight), this.getClickRect().getWidth(), this.getClickRect().getHeight());
		
		this.Update(gc, delta, adjustedClickRect);
	}
	
	public void Update(GameContainer gc, int delta, Rectangle adjustedClickRect) {
		// Lazy start, so a character added without an explicit Begin still gets a state and an
		// animation.
		if(!isBegun) {
			Begin();
		}
		
		// Ticks every direction of the current state, not only the visible one, to keep the five
		// animations in step for direction changes.
		if(state == FieldCharacterState.Standing) {
			getCharacterStandingAnimationForDirection(FieldCharacterDirection.Up).Update(gc, delta);
			getCharacterStandingAnimationForDirection(FieldCharacterDirection.DiagonalUp).Update(gc, delta);
			getCharacterStandingAnimationForDirection(FieldCharacterDirection.Side).Update(gc, delta);
			getCharacterStandingAnimationForDirection(FieldCharacterDirection.DiagonalDown).Update(gc, delta);
			getCharacterStandingAnimationForDirection(FieldCharacterDirection.Down).Update(gc, delta);
		} else if(state == FieldCharacterState.Walking) {
			getCharacterWalkingAnimationForDirection(FieldCharacterDirection.Up).Update(gc, delta);
			getCharacterWalkingAnimationForDirection(FieldCharacterDirection.DiagonalUp).Update(gc, delta);
			getCharacterWalkingAnimationForDirection(FieldCharacterDirection.Side).Update(gc, delta);
			getCharacterWalkingAnimationForDirection(FieldCharacterDirection.DiagonalDown).Update(gc, delta);
			getCharacterWalkingAnimationForDirection(FieldCharacterDirection.Down).Update(gc, delta);
		}
		
		// The hand cursor appears only when a click encounter resolves; isClicked is still
		// recorded for every character.
		if(getClickEncounter() != null && (MouseHelper.MouseOverRect(adjustedClickRect) || MouseHelper.MouseDownOnRect(adjustedClickRect))) {
			MouseHelper.SetToHandCursor();
		}
		
		// Overwritten on each call, so it reflects only the most recent Update.
		setIsClicked(MouseHelper.ClickedOnRect(adjustedClickRect));
	}
	
	public void Draw(GameContainer gc, Graphics g) {
		// Draws at position raised by extraHeight; the flag is true when facing Right, and scale
		// is passed through.
		currentAnimation.Draw(gc, g, this.getPosition().subtract(new Vector2(0, extraHeight)), getDirection() == CharacterDirection.Right, getScale());
	}
	
	public void Draw(GameContainer gc, Graphics g, Vector2 offsetVector) {
		// Like the other Draw, with offsetVector also subtracted.
		currentAnimation.Draw(gc, g, this.getPosition().subtract(offsetVector).subtract(new Vector2(0, extraHeight)), getDirection() == CharacterDirection.Right, getScale());
	}
	
	public void Reset() {
		// Resets only the current state's animation set. State and spriteDirection are kept, and
		// Draw has nothing to render until the next Update runs Begin.
		ResetAnimations();
		currentAnimation = null;
		
		setIsClicked(false);
		
		isBegun = false;
	}
	
	public Vector2 GetAnchorPosition() {
		// Horizontal centre of the click rectangle at y plus anchorPosition, ignoring extraHeight.
		// Example: position (100,200), clickRect x -20 width 40 and anchorPosition 5 give
		// (100,205).
		return new Vector2(this.getPosition().getX() + this.getClickRect().getX() + this.getClickRect().getWidth() / 2f, this.getPosition().getY() + this.getAnchorPosition());
	}
	
	public Vector2 GetMidPoint() {
		// Centre of the click rectangle, lifted by extraHeight unlike the anchor point.
		return new Vector2(this.getPosition().getX() + this.getClickRect().getX() + this.getClickRect().getWidth() / 2f, this.getPosition().getY() + this.getClickRect().getY() + this.getClickRect().getHeight() / 2f - extraHeight);
	}
	
	public Vector2 GetCenterPoint() {
		return GetAnchorPosition();
	}
	
	public int GetExtraHeight() {
		return extraHeight;
	}
	
	public void SetExtraHeightFromHeightMaps(ArrayList<HeightMap> heightMapList) {
		// Starts from zero on every call, then adds the height of each map whose bounding polygon
		// holds the anchor, so overlapping maps stack; an empty list leaves zero.
		extraHeight = 0;
		
		Vector2 characterPosition = GetAnchorPosition();
		for(int i = 0; i < heightMapList.size(); i++) {
			HeightMap heightMap = heightMapList.get(i);
			
			if(heightMap.IsPointInBoundingPolygon(characterPosition)) {
				extraHeight += heightMapList.get(i).GetHeightAtPoint(characterPosition);
			}
		}
	}
	
	public Rectangle GetBoundsForInteraction() {
		// The hitbox's bounding box is offset from the anchor point here, not from position as in
		// the collision methods.
		Rectangle hitboxBoundingBox = getHitBox().GetBoundingBox();
		return new Rectangle((float)GetAnchorPosition().getX() + hitboxBoundingBox.getX(), (float)GetAnchorPosition().getY() + hitboxBoundingBox.getY(), hitboxBoundingBox.getWidth(), hitboxBoundingBox.getHeight());
	}
	
	public void BeginInteraction(Location location) {
		location.BeginCharacterEncounter(this);
	}
	
	public void SetPositionByAnchorPosition(Vector2 targetPosition) {
		// Shifts position by target minus the current anchor, so GetAnchorPosition equals
		// targetPosition afterwards. Example: anchor (100,205) and target (150,205) move position
		// by (50,0).
		setPosition(getPosition().add(targetPosition.subtract(GetAnchorPosition())));
	}
	
	public boolean IsCollision(FieldCharacter character, CollisionParameter param) {
		// Both hitboxes are placed at their owners' positions; the HitBox overload below uses a
		// zero offset, treating that hitbox as already in world coordinates.
		return getHitBox().IsCollision(getPosition(), character.getHitBox(), character.getPosition(), param);
	}
	
	public boolean IsCollision(HitBox hitBox, CollisionParameter param) {
		return getHitBox().IsCollision(getPosition(), hitBox, new Vector2(0, 0), param);
	}
	
	public boolean TestCollisionAtPosition(Vector2 position, FieldCharacter character, CollisionParameter param) {
		// Same test with this hitbox placed at a trial position instead of the current one,
		// without moving the character.
		return getHitBox().IsCollision(position, character.getHitBox(), character.getPosition(), param);
	}
	
	public boolean TestCollisionAtPosition(Vector2 position, HitBox hitBox, CollisionParameter param) {
		return getHitBox().IsCollision(position, hitBox, new Vector2(0, 0), param);
	}
	
	public FieldCharacter Clone() {
		// The constructor's defaults apply to position (0,0), direction Left, sprite direction
		// Side, scale 1, no click encounter and no state. The id arrays, hitbox and click
		// rectangle are shared by reference with the original.
		FieldCharacter cloneCharacter = new FieldCharacter(this.getId(), characterStandingAnimationIds, characterWalkingAnimationIds);
		cloneCharacter.setHitBox(this.getHitBox());
		cloneCharacter.setAnchorPosition(this.getAnchorPosition());
		cloneCharacter.setClickRect(this.getClickRect());
		
		return cloneCharacter;
	}
	
	// Resets the animations of the current state and begins those of the new one
	private void InitializeAnimations(FieldCharacterState newState) {
		// Both branches key off the old state, so with a null old state nothing is reset.
		if(state != newState) {
			if(state == FieldCharacterState.Standing) {
				getCharacterStandingAnimationForDirection(FieldCharacterDirection.Up).Reset();
				getCharacterStandingAnimationForDirection(FieldCharacterDirection.DiagonalUp).Reset();
				getCharacterStandingAnimationForDirection(FieldCharacterDirection.Side).Reset();
				getCharacterStandingAnimationForDirection(FieldCharacterDirection.DiagonalDown).Reset();
				getCharacterStandingAnimationForDirection(FieldCharacterDirection.Down).Reset();
			} else if(state == FieldCharacterState.Walking) {
				getCharacterWalkingAnimationForDirection(FieldCharacterDirection.Up).Reset();
				getCharacterWalkingAnimationForDirection(FieldCharacterDirection.DiagonalUp).Reset();
				getCharacterWalkingAnimationForDirection(FieldCharacterDirection.Side).Reset();
				getCharacterWalkingAnimationForDirection(FieldCharacterDirection.DiagonalDown).Reset();
				getCharacterWalkingAnimationForDirection(FieldCharacterDirection.Down).Reset();
			}
			
			if(newState == FieldCharacterState.Standing) {
				getCharacterStandingAnimationForDirection(FieldCharacterDirection.Up).Begin();
				getCharacterStandingAnimationForDirection(FieldCharacterDirection.DiagonalUp).Begin();
				getCharacterStandingAnimationForDirection(FieldCharacterDirection.Side).Begin();
				getCharacterStandingAnimationForDirection(FieldCharacterDirection.DiagonalDown).Begin();
				getCharacterStandingAnimationForDirection(FieldCharacterDirection.Down).Begin();
			} else if(newState == FieldCharacterState.Walking) {
				getCharacterWalkingAnimationForDirection(FieldCharacterDirection.Up).Begin();
				getCharacterWalkingAnimationForDirection(FieldCharacterDirection.DiagonalUp).Begin();
				getCharacterWalkingAnimationForDirection(FieldCharacterDirection.Side).Begin();
				getCharacterWalkingAnimationForDirection(FieldCharacterDirection.DiagonalDown).Begin();
				getCharacterWalkingAnimationForDirection(FieldCharacterDirection.Down).Begin();
			}
		}
	}
	
	private void UpdateAnimation() {
		// With state null, neither branch runs and currentAnimation keeps its previous value.
		if(state == FieldCharacterState.Standing) {
			currentAnimation = getCharacterStandingAnimationForDirection(spriteDirection);
		}
		else if(state == FieldCharacterState.Walking) {
			currentAnimation = getCharacterWalkingAnimationForDirection(spriteDirection);
		}
	}
	
	private void ResetAnimations() {
		// Only the set for the current state is touched; with a null state, nothing is reset.
		if(state == FieldCharacterState.Standing) {
			getCharacterStandingAnimationForDirection(FieldCharacterDirection.Up).Reset();
			getCharacterStandingAnimationForDirection(FieldCharacterDirection.DiagonalUp).Reset();
			getCharacterStandingAnimationForDirection(FieldCharacterDirection.Side).Reset();
			getCharacterStandingAnimationForDirection(FieldCharacterDirection.DiagonalDown).Reset();
			getCharacterStandingAnimationForDirection(FieldCharacterDirection.Down).Reset();
		}
		else if(state == FieldCharacterState.Walking) {
			getCharacterWalkingAnimationForDirection(FieldCharacterDirection.Up).Reset();
			getCharacterWalkingAnimationForDirection(FieldCharacterDirection.DiagonalUp).Reset();
			getCharacterWalkingAnimationForDirection(FieldCharacterDirection.Side).Reset();
			getCharacterWalkingAnimationForDirection(FieldCharacterDirection.DiagonalDown).Reset();
			getCharacterWalkingAnimationForDirection(FieldCharacterDirection.Down).Reset();
		}
	}
	
	public int GetZOrder() {
		// Z order is the anchor's y in whole units. Example: position y 200.7 and anchorPosition 5
		// give (int)200.7 + 5 = 205.
		if(anchorPosition >= 0) {
			return (int)position.getY() + anchorPosition;
		} else {
			return -1;
		}
	}
	
	public boolean IsVisible() {
		return true;
	}
	
	public Line GetZOrderLine() {
		// The character supplies only a z-order point and no line.
		return null;
	}
	
	public Vector2 GetZOrderPoint() {
		return GetAnchorPosition();
	}
	
	/**
	 * Writes elements in the exact order that the reader constructor consumes them; hitBox,
	 * clickRect, direction and spriteDirection are dereferenced without null checks.
	 */
	public void SaveToXml(CaseXmlWriter writer) throws IOException {
		writer.StartElement("FieldCharacter");
		
		writer.WriteTextElement("Id", id);
		
		writer.StartElement("CharacterStandingAnimationIds");
		
		// Each entry pairs the enum name with its id, so loading places entries by name rather
		// than by their position in the list.
		writer.StartElement("Entry");
		writer.WriteTextElement("Direction", FieldCharacterDirection.Up.name());
		writer.WriteTextElement("Id", characterStandingAnimationIds[FieldCharacterDirection.Up.ordinal()]);
		writer.EndElement();
		writer.StartElement("Entry");
		writer.WriteTextElement("Direction", FieldCharacterDirection.DiagonalUp.name());
		writer.WriteTextElement("Id", characterStandingAnimationIds[FieldCharacterDirection.DiagonalUp.ordinal()]);
		writer.EndElement();
		writer.StartElement("Entry");
		writer.WriteTextElement("Direction", FieldCharacterDirection.Side.name());
		writer.WriteTextElement("Id", characterStandingAnimationIds[FieldCharacterDirection.Side.ordinal()]);
		writer.EndElement();
		writer.StartElement("Entry");
		writer.WriteTextElement("Direction", FieldCharacterDirection.DiagonalDown.name());
		writer.WriteTextElement("Id", characterStandingAnimationIds[FieldCharacterDirection.DiagonalDown.ordinal()]);
		writer.EndElement();
		writer.StartElement("Entry");
		writer.WriteTextElement("Direction", FieldCharacterDirection.Down.name());
		writer.WriteTextElement("Id", characterStandingAnimationIds[FieldCharacterDirection.Down.ordinal()]);
		writer.EndElement();
		
		writer.EndElement();
		
		// Same five-entry layout as the standing list.
		writer.StartElement("CharacterWalkingAnimationIds");
		
		writer.StartElement("Entry");
		writer.WriteTextElement("Direction", FieldCharacterDirection.Up.name());
		writer.WriteTextElement("Id", characterWalkingAnimationIds[FieldCharacterDirection.Up.ordinal()]);
		writer.EndElement();
		writer.StartElement("Entry");
		writer.WriteTextElement("Direction", FieldCharacterDirection.DiagonalUp.name());
		writer.WriteTextElement("Id", characterWalkingAnimationIds[FieldCharacterDirection.DiagonalUp.ordinal()]);
		writer.EndElement();
		writer.StartElement("Entry");
		writer.WriteTextElement("Direction", FieldCharacterDirection.Side.name());
		writer.WriteTextElement("Id", characterWalkingAnimationIds[FieldCharacterDirection.Side.ordinal()]);
		writer.EndElement();
		writer.StartElement("Entry");
		writer.WriteTextElement("Direction", FieldCharacterDirection.DiagonalDown.name());
		writer.WriteTextElement("Id", characterWalkingAnimationIds[FieldCharacterDirection.DiagonalDown.ordinal()]);
		writer.EndElement();
		writer.StartElement("Entry");
		writer.WriteTextElement("Direction", FieldCharacterDirection.Down.name());
		writer.WriteTextElement("Id", characterWalkingAnimationIds[FieldCharacterDirection.Down.ordinal()]);
		writer.EndElement();
		
		writer.EndElement();

		writer.StartElement("Position");
		position.SaveToXml(writer);
		writer.EndElement();
		
		// HitBox writes its own element between Position and Direction, which the reader
		// constructor expects in the same place.
		hitBox.SaveToXml(writer);
		
		writer.WriteTextElement("Direction", direction.name());
		
		writer.WriteTextElement("SpriteDirection", spriteDirection.name());
		
		writer.WriteIntElement("AnchorPosition", anchorPosition);
		
		writer.StartElement("ClickRect");
		writer.WriteRectangleElement(clickRect);
		writer.EndElement();
		
		// Optional element; the reader checks for it with ElementExists.
		if(clickEncounterId != null) {
			writer.WriteTextElement("ClickEncounterId", clickEncounterId);
		}
		
		// The float scale is written as a double and narrowed back on load.
		writer.WriteDoubleElement("Scale", scale);
		
		writer.EndElement();
	}

	/**
	 * Reads what SaveToXml writes, in the same order. Directions are matched by enum name, so
	 * entry order is free, and any direction that is missing leaves a null id. A name that is not
	 * a constant makes valueOf throw IllegalArgumentException.
	 */
	public FieldCharacter(CaseXmlReader reader) {
		characterStandingAnimationIds = new String[FieldCharacterDirection.values().length];
		characterWalkingAnimationIds = new String[FieldCharacterDirection.values().length];
		
		characterStandingAnimations = new Animation[FieldCharacterDirection.values().length];
		characterWalkingAnimations = new Animation[FieldCharacterDirection.values().length];
		
		isBegun = false;
		
		// These defaults are placeholders that the values read below overwrite.
		position = new Vector2(0, 0);
		direction = CharacterDirection.Left;
		scale = 1;
		
		reader.StartElement("FieldCharacter");
		
		id = reader.ReadTextElement("Id");
		
		reader.StartElement("CharacterStandingAnimationIds");
		
		reader.StartList("Entry");
		
		while(reader.MoveToNextListItem()) {
			// This local shadows the direction field; the field is read later from the top-level
			// Direction element.
			FieldCharacterDirection direction = FieldCharacterDirection.valueOf(reader.ReadTextElement("Direction"));
			characterStandingAnimationIds[direction.ordinal()] = reader.ReadTextElement("Id");
		}
		
		reader.EndElement();
		
		reader.StartElement("CharacterWalkingAnimationIds");
		
		reader.StartList("Entry");
		
		while(reader.MoveToNextListItem()) {
			FieldCharacterDirection direction = FieldCharacterDirection.valueOf(reader.ReadTextElement("Direction"));
			characterWalkingAnimationIds[direction.ordinal()] = reader.ReadTextElement("Id");
		}
		
		reader.EndElement();

		reader.StartElement("Position");
		position = new Vector2(reader);
		reader.EndElement();
		
		hitBox = new HitBox(reader);
		
		direction = CharacterDirection.valueOf(reader.ReadTextElement("Direction"));
		
		spriteDirection = FieldCharacterDirection.valueOf(reader.ReadTextElement("SpriteDirection"));
		
		anchorPosition = reader.ReadIntElement("AnchorPosition");
		
		reader.StartElement("ClickRect");
		clickRect = reader.ReadRectangleElement();
		reader.EndElement();
		
		// When the element is absent, clickEncounterId stays null and getClickEncounter returns
		// null.
		if(reader.ElementExists("ClickEncounterId")) {
			clickEncounterId = reader.ReadTextElement("ClickEncounterId");
		}
		
		scale = (float)reader.ReadDoubleElement("Scale");
		
		reader.EndElement();
	}
}
