/*
 * Plays one animation, looked up by id from the current case, at a position relative to its owning
 * element. Begin must be called first because it resolves and caches the animation that Update and
 * Draw use directly. SaveToXml and the reader constructor write and read the same id and position.
 */
package bravevik;

import java.io.IOException;

import bravevik.CaseInformation.Case;
import bravevik.CaseInformation.CaseXmlReader;
import bravevik.CaseInformation.CaseXmlWriter;

import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;

public class ForegroundElementAnimation {
    
    private String animationId;
    private Animation animation;
    private Vector2 position;
    
    public ForegroundElementAnimation(String animationId, Vector2 position) {
        this.animationId = animationId;
        this.position = position;
    }
    
    private Animation getAnimation() {
        if (animation == null) {
            animation = Case.getInstance().getAnimationManager().GetAnimationFromId(animationId);
        }
        return animation;
    }
    
    public void Begin() {
        getAnimation().Begin();
    }
    
    public void Update(GameContainer gc, int delta) {
        animation.Update(gc, delta);
    }
    
    public void Draw(GameContainer gc, Graphics g, Vector2 offsetVector) {
        // Adds the owner's screen position, so position is an offset within the element; e.g. (10,
        // 5) on an element drawn at (300, 200) lands at (310, 205).
        animation.Draw(gc, g, position.add(offsetVector), false, 1.0f);
    }
    
    public void SaveToXml(CaseXmlWriter writer) throws IOException {
        writer.StartElement("ForegroundElementAnimation");
        writer.WriteTextElement("AnimationId", animationId);
        writer.StartElement("Position");
        position.SaveToXml(writer);
        writer.EndElement();
        writer.EndElement();
    }
    
    public ForegroundElementAnimation(CaseXmlReader reader) {
        reader.StartElement("ForegroundElementAnimation");
        animationId = reader.ReadTextElement("AnimationId");
        reader.StartElement("Position");
        position = new Vector2(reader);
        reader.EndElement();
        reader.EndElement();
    }
    
}
