/*
 * Represents a placed object in a location: an optional sprite drawn at a position, any number of
 * attached animations, a click polygon that shows a hand cursor and records clicks, and an
 * optional encounter and zoomed view played when the element is interacted with. Each frame the
 * owner calls Update then Draw, optionally with a camera offset that shifts both drawing and click
 * testing into screen space. Interaction runs in two phases: the encounter first, then the zoomed
 * view once the encounter is finished or absent. GetZOrder and GetZOrderPoint feed depth sorting,
 * and SaveToXml and the reader constructor mirror each other element by element.
 */
package bravevik;

import java.io.IOException;
import java.util.ArrayList;

import bravevik.CaseInformation.Case;
import bravevik.CaseInformation.CaseParseException;
import bravevik.CaseInformation.CaseXmlReader;
import bravevik.CaseInformation.CaseXmlWriter;
import bravevik.Collisions.HitBox;

import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.geom.Polygon;
import org.newdawn.slick.geom.Rectangle;
import org.newdawn.slick.geom.Transform;

public class ForegroundElement implements InteractiveElement, ZOrderableObject {

    /**
     * Resolved from textureId on first use by getSprite; null until then, and stays null when
     * there is no texture.
     */
    private Sprite sprite;
    private String textureId;
    /**
     * Only carried to and from XML in this class; nothing here tests against it.
     */
    private HitBox hitBox;
    /* The area the player can click on */
    protected Polygon clickPolygon;
    /* Once we've clicked it, this will hold it's zoomed into state */
    protected ZoomedView zoomedView;
    /* The encounter started on interaction, if any */
    protected Encounter encounter;
    /* The position */
    protected Vector2 position;
    /* Offset from the element's position to the line around which we z sort this element; negative means no z sorting. */
    protected int anchorPosition;
    /* The line used for z sorting, if any. */
    protected Line zOrderLine;
    /**
     * Stored as passed in, not copied; Begin, Update, Draw and SaveToXml all iterate it, so it
     * must not be null when they are called.
     */
    private ArrayList<ForegroundElementAnimation> foregroundElementAnimationList;
    /**
     * Overwritten on every Update from the mouse state, so it is true only for the frame in which
     * a click landed on the polygon.
     */
    private boolean isClicked;

    public ForegroundElement() {
    }

    /**
     * A non-null conversation is wrapped in a new Encounter as a one-shot conversation; with null
     * there is no encounter, so getIsInteractive then depends only on zoomedView.
     */
    public ForegroundElement(String textureId, Vector2 position, int anchorPosition, Line zOrderLine, ArrayList<ForegroundElementAnimation> foregroundElementAnimationList, HitBox hitBox, Polygon clickPolygon, Conversation conversation, ZoomedView zoomedView) {
        this.textureId = textureId;
        this.position = position;
        this.anchorPosition = anchorPosition;
        this.zOrderLine = zOrderLine;
        this.hitBox = hitBox;
        this.clickPolygon = clickPolygon;
        this.zoomedView = zoomedView;
        if (conversation != null) {
            this.encounter = new Encounter();
            this.encounter.setOneShotConversation(conversation);
        }
        this.foregroundElementAnimationList = foregroundElementAnimationList;
    }

    /**
     * Looks the sprite up through the current case's sprite manager on the first call and caches
     * it, so the case must be loaded before the element is drawn.
     */
    private Sprite getSprite() {
        if (sprite == null && textureId != null) {
            sprite = Case.getInstance().getSpriteManager().GetSpriteFromId(textureId);
        }
        return sprite;
    }

    public boolean getIsClicked() {
        return isClicked;
    }

    public void setIsClicked(boolean isClicked) {
        this.isClicked = isClicked;
    }

    public boolean getIsInteractive() {
        return encounter != null || zoomedView != null;
    }

    /**
     * True when every part that exists has finished; an element with neither part counts as
     * finished straight away.
     */
    public boolean getIsInteractionFinished() {
        return (encounter == null || encounter.getIsFinished()) && (zoomedView == null || zoomedView.getIsFinished());
    }

    /**
     * Full screen only in the second phase: the encounter is absent or done while the zoomed view
     * is still running.
     */
    public boolean getIsInteractionFullScreen() {
        return (encounter == null || encounter.getIsFinished()) && (zoomedView != null && !zoomedView.getIsFinished());
    }

    public void Begin() {
        for (int i=0; i<foregroundElementAnimationList.size(); i++) {
            foregroundElementAnimationList.get(i).Begin();
        }
    }

    /**
     * Tests clicks against the polygon as stored, with no camera offset applied.
     */
    public void Update(GameContainer gc, int delta) {
        Update(gc, delta, clickPolygon);
    }

    public void Update(GameContainer gc, int delta, Vector2 offsetVector) {
        // Moves the polygon by the negated offset, truncated to whole pixels, so it lines up with
        // screen-space mouse coordinates; e.g. offset (100, 40) moves a vertex at (500, 300) to
        // (400, 260).
        Polygon adjustedClickPolygon = (Polygon) clickPolygon.transform(Transform.createTranslateTransform((int) -offsetVector.getX(), (int) -offsetVector.getY()));
        Update(gc, delta, adjustedClickPolygon);
    }

    /**
     * Animations advance first; then the hover or press cursor and the click flag are both derived
     * from the same adjusted polygon.
     */
    public void Update(GameContainer gc, int delta, Polygon adjustedClickPolygon) {
        for (int i=0; i<foregroundElementAnimationList.size(); i++) {
            foregroundElementAnimationList.get(i).Update(gc, delta);
        }
        
        // Show the hand cursor while hovering over or pressing on the element
        if (MouseHelper.MouseOverPolygon(adjustedClickPolygon)
                || MouseHelper.MouseDownOnPolygon(adjustedClickPolygon)) {
            MouseHelper.SetToHandCursor();
        }
        
        setIsClicked(MouseHelper.ClickedOnPolygon(adjustedClickPolygon));
    }

    /**
     * Draws only the sprite at its world position; unlike the offset overload it does not draw the
     * attached animations.
     */
    public void Draw(GameContainer gc, Graphics g) {
        if (textureId != null) {
            getSprite().Draw(gc, g, position);
        }
    }

    public void Draw(GameContainer gc, Graphics g, Vector2 offsetVector) {
        // World to screen by subtracting the camera offset, e.g. position (400, 300) with offset
        // (100, 0) draws at (300, 300); the animations are placed relative to this same point.
        Vector2 screenPosition = position.subtract(offsetVector);
        if (textureId != null) {
            getSprite().Draw(gc, g, screenPosition);
        }
        
        for (int i=0; i<foregroundElementAnimationList.size(); i++) {
            foregroundElementAnimationList.get(i).Draw(gc, g, screenPosition);
        }
    }

    /**
     * Starts both parts at once; UpdateInteraction and DrawInteraction then hold the zoomed view
     * back until the encounter finishes.
     */
    public void BeginInteraction() {
        if (encounter != null) {
            encounter.Begin();
        }
        if (zoomedView != null) {
            zoomedView.Begin();
        }
    }

    public void UpdateInteraction(GameContainer gc, int delta) throws CaseParseException {
        if (encounter != null && !encounter.getIsFinished()) {
            encounter.Update(gc, delta);
        }
        // Evaluated after the encounter update within the same call, so on the frame the encounter
        // finishes the zoomed view already gets its first update.
        if ((encounter == null || encounter.getIsFinished())
                && zoomedView != null && !zoomedView.getIsFinished()) {
            zoomedView.Update(gc, delta);
        }
    }

    /**
     * Draws at most one part per frame, the encounter taking precedence while it is unfinished.
     */
    public void DrawInteraction(GameContainer gc, Graphics g) throws SlickException {
        if (encounter != null && !encounter.getIsFinished()) {
            encounter.Draw(gc, g);
        } else if (zoomedView != null && !zoomedView.getIsFinished()) {
            zoomedView.Draw(gc, g);
        }
    }

    /**
     * Center of the click polygon's bounding box, not its centroid; e.g. minX 10 and width 30 give
     * x = 25.
     */
    public Vector2 GetCenterPoint() {
        return new Vector2(clickPolygon.getMinX() + clickPolygon.getWidth() / 2.0f, clickPolygon.getMinY() + clickPolygon.getHeight() / 2.0f);
    }

    public Rectangle GetBoundsForInteraction() {
        return new Rectangle(clickPolygon.getMinX(), clickPolygon.getMinY(), clickPolygon.getWidth(), clickPolygon.getHeight());
    }

    public void BeginInteraction(Location location) {
        location.BeginForegroundElementInteraction(this);
    }
    
    /**
     * The sort key is the anchor line's y, e.g. y 300 with anchor 50 yields 350; a negative anchor
     * yields -1 to mean no sorting.
     */
    public int GetZOrder() {
        if (anchorPosition >= 0) {
            return (int)position.getY() + anchorPosition;
        } else {
            return -1;
        }
    }

    public boolean IsVisible() {
        return textureId != null;
    }

    public Line GetZOrderLine() {
        return zOrderLine;
    }

    /**
     * Horizontal middle of the sprite at the anchor height, so a sprite is needed whenever the
     * anchor is non-negative; a negative anchor returns (0, -1) as the no-sorting marker.
     */
    public Vector2 GetZOrderPoint() {
        if (anchorPosition >= 0) {
            return new Vector2(position.getX() + getSprite().getWidth() / 2.0f, position.getY() + anchorPosition);
        } else {
            return new Vector2(0, -1);
        }
    }
    
    /**
     * Writes child elements in a fixed order that the reader constructor consumes in the same
     * order, so any change here must be mirrored there. Null optional parts are omitted, while
     * Position, AnchorPosition, ClickPolygon and the Animations list are always written.
     */
    public void SaveToXml(CaseXmlWriter writer) throws IOException {
        writer.StartElement("ForegroundElement");
        if (textureId != null) {
            writer.WriteSpriteId("TextureId", textureId);
        }
        writer.StartElement("Position");
        position.SaveToXml(writer);
        writer.EndElement();
        writer.WriteIntElement("AnchorPosition", anchorPosition);
        if (hitBox != null) {
            writer.StartElement("HitBox");
            hitBox.SaveToXml(writer);
            writer.EndElement();
        }
        writer.StartElement("ClickPolygon");
        writer.WritePolygonElement(clickPolygon);
        writer.EndElement();
        if (zoomedView != null) {
            writer.StartElement("ZoomedView");
            zoomedView.SaveToXml(writer);
            writer.EndElement();
        }
        if (encounter != null) {
            writer.StartElement("Encounter");
            encounter.SaveToXml(writer);
            writer.EndElement();
        }
        
        writer.StartElement("Animations");
        for (int i=0; i<foregroundElementAnimationList.size(); i++) {
            writer.StartElement("Entry");
            foregroundElementAnimationList.get(i).SaveToXml(writer);
            writer.EndElement();
        }
        writer.EndElement();
        
        if (zOrderLine != null) {
            writer.StartElement("ZOrderLine");
            zOrderLine.SaveToXml(writer);
            writer.EndElement();
        }
        writer.EndElement();
    }

    /**
     * Starts from an empty animation list so an Animations element with no entries still leaves a
     * usable list; optional elements are probed with ElementExists before being entered.
     */
    public ForegroundElement(CaseXmlReader reader) {
        foregroundElementAnimationList = new ArrayList<ForegroundElementAnimation>();
        
        reader.StartElement("ForegroundElement");
        if (reader.ElementExists("TextureId")) {
            textureId = reader.ReadTextElement("TextureId");
        }
        reader.StartElement("Position");
        position = new Vector2(reader);
        reader.EndElement();
        anchorPosition = reader.ReadIntElement("AnchorPosition");
        if (reader.ElementExists("HitBox")) {
            reader.StartElement("HitBox");
                hitBox = new HitBox(reader);
            reader.EndElement();
        }
        reader.StartElement("ClickPolygon");
            clickPolygon = reader.ReadPolygonElement();
        reader.EndElement();
        if (reader.ElementExists("ZoomedView")) {
            reader.StartElement("ZoomedView");
            zoomedView = new ZoomedView(reader);
            reader.EndElement();
        }
        if (reader.ElementExists("Encounter")) {
            reader.StartElement("Encounter");
            encounter = new Encounter(reader);
            reader.EndElement();
        }
        
        reader.StartElement("Animations");
        reader.StartList("Entry");
        // Each list item is parsed by the ForegroundElementAnimation reader constructor, which
        // enters and leaves its own wrapper element.
        while (reader.MoveToNextListItem()) {
            foregroundElementAnimationList.add(new ForegroundElementAnimation(reader));
        }
        reader.EndElement();
        
        if (reader.ElementExists("ZOrderLine")) {
            reader.StartElement("ZOrderLine");
            zOrderLine = new Line(reader);
            reader.EndElement();
        }
        reader.EndElement();
    }
}
