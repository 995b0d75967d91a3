/*
 * Shows one sprite over the whole screen, drawn from the origin, until a click anywhere, and saves
 * or loads only that sprite's id inside a ZoomedView element. The sprite is looked up lazily on
 * first use, so a view read from XML keeps just the id until it is drawn. Begin clears the
 * finished flag, so one view can be shown more than once.
 */
package bravevik;

import java.io.IOException;

import bravevik.CaseInformation.Case;
import bravevik.CaseInformation.CaseXmlReader;
import bravevik.CaseInformation.CaseXmlWriter;

import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;

/**
 * A full-screen close-up of a foreground element, shown until the player clicks.
 */
public class ZoomedView {

    private String backgroundSpriteId;
    private Sprite backgroundSprite;
    private boolean isFinished;

    public ZoomedView(String backgroundSpriteId) {
        this.backgroundSpriteId = backgroundSpriteId;
    }

    /**
     * Looked up once through the case's sprite manager and cached; if the lookup gives null, it is
     * tried again on the next call.
     */
    private Sprite getBackgroundSprite() {
        if (backgroundSprite == null) {
            backgroundSprite = Case.getInstance().getSpriteManager().GetSpriteFromId(backgroundSpriteId);
        }
        return backgroundSprite;
    }

    public boolean getIsFinished() {
        return isFinished;
    }

    /**
     * Needed before each showing, because Update only ever sets the flag and nothing else clears
     * it.
     */
    public void Begin() {
        isFinished = false;
    }

    public void Update(GameContainer gc, int delta) {
        if (MouseHelper.ClickedAnywhere()) {
            isFinished = true;
        }
    }

    public void Draw(GameContainer gc, Graphics g) {
        getBackgroundSprite().Draw(gc, g, new Vector2(0, 0));
    }

    public void SaveToXml(CaseXmlWriter writer) throws IOException {
        writer.StartElement("ZoomedView");
        writer.WriteSpriteId("BackgroundSpriteId", backgroundSpriteId);
        writer.EndElement();
    }

    public ZoomedView(CaseXmlReader reader) {
        reader.StartElement("ZoomedView");
        backgroundSpriteId = reader.ReadTextElement("BackgroundSpriteId");
        reader.EndElement();
    }
}
