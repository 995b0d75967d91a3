/*
 * An element with no texture, marked only by a sparkle animation, which the player finds by
 * clicking on it. With no texture and no animations, IsVisible is false and drawing is replaced by
 * the sparkle, while the click test comes from the inherited Update. A click latches isDiscovered;
 * requiredPartnerId and playerIsInRange are stored for callers to read. XML is written under its
 * own element name with only position, anchor, polygon, partner id and interaction parts.
 */
package bravevik;

import java.io.IOException;
import java.util.ArrayList;

import bravevik.CaseInformation.Case;
import bravevik.CaseInformation.CaseXmlReader;
import bravevik.CaseInformation.CaseXmlWriter;

import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.geom.Polygon;

public class HiddenForegroundElement extends ForegroundElement {

    /**
     * Obtained through Clone on the case's hidden-element animation rather than using that
     * animation directly.
     */
    private Animation sparkleAnimation;
    /**
     * Lets Update start the sparkle itself if Begin was never called.
     */
    private boolean isBegun;
    private String requiredPartnerId;
    private boolean isDiscovered;
    private boolean playerIsInRange;
      
    public HiddenForegroundElement(Vector2 position, Conversation conversation, ZoomedView zoomedView, String requiredPartnerId) {
        // No texture and an anchor of 0, so the z order is just the y position; the null click
        // polygon passed here is replaced below.
        super(null, position, 0, null, new ArrayList<ForegroundElementAnimation>(), null, null, conversation, zoomedView);
        
        // A fixed 30-by-30 square spanning -15 to 15 on both axes.
        Polygon polygon = new Polygon();
        polygon.addPoint(-15, -15);
        polygon.addPoint(-15, 15);
        polygon.addPoint(15, 15);
        polygon.addPoint(15, -15);
        
        clickPolygon = polygon;
        this.requiredPartnerId = requiredPartnerId;
        isDiscovered = false;
        isBegun = false;
    }
    
    /**
     * @return the position
     */
    public Vector2 getPosition() {
        return position;
    }
    
    /**
     * @return the requiredPartnerId
     */
    public String getRequiredPartnerId() {
        return requiredPartnerId;
    }

    /**
     * @param requiredPartnerId the requiredPartnerId to set
     */
    private void setRequiredPartnerId(String requiredPartnerId) {
        this.requiredPartnerId = requiredPartnerId;
    }

    /**
     * @return the isDiscovered
     */
    public boolean getIsDiscovered() {
        return isDiscovered;
    }

    /**
     * @param isDiscovered the isDiscovered to set
     */
    private void setIsDiscovered(boolean isDiscovered) {
        this.isDiscovered = isDiscovered;
    }

    /**
     * @return the playerIsInRange
     */
    public boolean getPlayerIsInRange() {
        return playerIsInRange;
    }

    /**
     * @param playerIsInRange the playerIsInRange to set
     */
    public void setPlayerIsInRange(boolean playerIsInRange) {
        this.playerIsInRange = playerIsInRange;
    }
    
    @Override
    public void Begin() {
        // Does not call the base Begin; both constructors give the base an empty animation list,
        // so there is nothing to start there.
        sparkleAnimation = Case.getInstance().getContent().getHiddenElementAnimation().Clone();
        sparkleAnimation.Begin();
        isBegun = true;
    }
    
    @Override
    public void Update(GameContainer gc, int delta, Polygon adjustedClickPolygon) {
        super.Update(gc, delta, adjustedClickPolygon);
        if (!isBegun) {
            Begin();
        }
        sparkleAnimation.Update(gc, delta);
        // Discovery is only ever set to true, so once found the element stays discovered.
        if (getIsClicked()) {
            setIsDiscovered(true);
        }
    }
    
    @Override
    public void Draw(GameContainer gc, Graphics g) {
        // The sparkle is drawn 20 pixels up and left of the position, e.g. position (200, 150)
        // draws at (180, 130).
        sparkleAnimation.Draw(gc, g, new Vector2(position.getX() - 20, position.getY() - 20), false, 1.0f);
    }
    
    @Override
    public void Draw(GameContainer gc, Graphics g, Vector2 offsetVector) {
        sparkleAnimation.Draw(gc, g, new Vector2(position.getX() - 20, position.getY() - 20).subtract(offsetVector), false, 1.0f);
    }
    
    @Override
    public void SaveToXml(CaseXmlWriter writer) throws IOException {
        writer.StartElement("HiddenForegroundElement");
        writer.StartElement("Position");
        position.SaveToXml(writer);
        writer.EndElement();
        writer.WriteIntElement("AnchorPosition", anchorPosition);
        writer.StartElement("ClickPolygon");
        writer.WritePolygonElement(clickPolygon);
        writer.EndElement();
        if (requiredPartnerId != null) {
            writer.WriteTextElement("RequiredPartnerId", requiredPartnerId);
        }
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
        writer.EndElement();
    }
    
    HiddenForegroundElement(CaseXmlReader reader) {
        // Base fields start null and are filled from XML below; with no conversation passed, any
        // encounter comes only from an Encounter element.
        super(null, null, 0, null, new ArrayList<ForegroundElementAnimation>(), null, null, null, null);
        reader.StartElement("HiddenForegroundElement");
        reader.StartElement("Position");
        position = new Vector2(reader);
        reader.EndElement();
        anchorPosition = reader.ReadIntElement("AnchorPosition");
        reader.StartElement("ClickPolygon");
        clickPolygon = reader.ReadPolygonElement();
        reader.EndElement();
        if (reader.ElementExists("RequiredPartnerId")) {
            requiredPartnerId = reader.ReadTextElement("RequiredPartnerId");
        }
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
        reader.EndElement();
    }
    
}
