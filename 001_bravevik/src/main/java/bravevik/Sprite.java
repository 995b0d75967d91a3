package bravevik;

import java.awt.image.BufferedImage;
import java.io.IOException;

import bravevik.CaseInformation.Case;
import bravevik.CaseInformation.CaseXmlReader;
import bravevik.CaseInformation.CaseXmlWriter;
import bravevik.PersistentThreads.RenderThread;

import org.newdawn.slick.Color;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.geom.Rectangle;

/**
 * A rectangle of a sprite sheet texture that the SpriteManager holds under the sheet id. A sprite
 * added from an image file keeps that image until saving packs it into a sheet. Drawing goes
 * through the render queue, so sprites appear in the order they are drawn.
 */
public class Sprite {

    private BufferedImage bufferedImage;
    private String spriteSheetImageId;
    private Rectangle spriteClipRect;

    public Sprite(BufferedImage bufferedImage) {
        this.bufferedImage = bufferedImage;
    }

    public BufferedImage getBufferedImage() {
        return bufferedImage;
    }

    public float getWidth() {
        return spriteClipRect != null ? spriteClipRect.getWidth() : bufferedImage.getWidth();
    }

    public float getHeight() {
        return spriteClipRect != null ? spriteClipRect.getHeight() : bufferedImage.getHeight();
    }

    /**
     * Sets where this sprite lies in a sheet. Called when saving packs the sprite into the sheet.
     */
    public void LoadSpriteSheet(String spriteSheetImageId, Rectangle spriteClipRect) {
        this.spriteSheetImageId = spriteSheetImageId;
        this.spriteClipRect = spriteClipRect;
    }

    public void Draw(GameContainer gc, Graphics g, Vector2 position) {
        Draw(gc, g, position, Color.white);
    }

    public void Draw(GameContainer gc, Graphics g, Vector2 position, Color color) {
        DrawCore(position, 0, 0, getWidth(), getHeight(), false, 1.0f, color);
    }

    public void Draw(GameContainer gc, Graphics g, Vector2 position, boolean flipHorizontally, float scale) {
        DrawCore(position, 0, 0, getWidth(), getHeight(), flipHorizontally, scale, Color.white);
    }

    /**
     * Draws the part of the sprite inside clipRect, given in sprite coordinates, with the clip
     * rectangle's corner at position. Parts of clipRect outside the sprite stay empty.
     */
    public void DrawClipped(GameContainer gc, Graphics g, Vector2 position, Rectangle clipRect) {
        float left = Math.max(clipRect.getX(), 0);
        float top = Math.max(clipRect.getY(), 0);
        float right = Math.min(clipRect.getX() + clipRect.getWidth(), getWidth());
        float bottom = Math.min(clipRect.getY() + clipRect.getHeight(), getHeight());
        if (right > left && bottom > top) {
            DrawCore(new Vector2(position.getX() + left - clipRect.getX(), position.getY() + top - clipRect.getY()),
                    left, top, right - left, bottom - top, false, 1.0f, Color.white);
        }
    }

    /**
     * Nothing is drawn while the sheet texture is not loaded yet.
     */
    private void DrawCore(Vector2 position, float x, float y, float width, float height, boolean flipHorizontally, float scale, Color color) {
        Image texture = Case.getInstance().getSpriteManager().GetTextureFromId(spriteSheetImageId);
        if (texture == null) {
            return;
        }
        RenderThread.getInstance().AddImageToRenderQueue(texture, (float) position.getX(), (float) position.getY(),
                (int) (spriteClipRect.getX() + x), (int) (spriteClipRect.getY() + y), (int) width, (int) height,
                flipHorizontally, false, scale, color);
    }

    public void SaveToXml(CaseXmlWriter writer) throws IOException {
        writer.StartElement("Sprite");
        writer.WriteTextElement("SpriteSheetImageId", spriteSheetImageId);
        writer.StartElement("SpriteClipRect");
        writer.WriteRectangleElement(spriteClipRect);
        writer.EndElement();
        writer.EndElement();
    }

    public Sprite(CaseXmlReader reader) {
        reader.StartElement("Sprite");
        spriteSheetImageId = reader.ReadTextElement("SpriteSheetImageId");
        reader.StartElement("SpriteClipRect");
        spriteClipRect = reader.ReadRectangleElement();
        reader.EndElement();
        reader.EndElement();
    }
}
