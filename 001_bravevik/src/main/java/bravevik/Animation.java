/*
 * Plays a looping sequence of frames, each a sprite id held for a number of milliseconds, and
 * draws the current frame's sprite. Update adds each call's elapsed time and steps past every
 * frame that time covers, keeping the leftover for the next frame; Draw shows whichever frame that
 * leaves current. A frame's sprite is looked up from the case's sprite manager the first time it
 * is drawn. SaveToXml and the reader constructor write and read the same Animation, FrameList and
 * Entry nesting.
 */
package bravevik;

import java.io.IOException;
import java.util.ArrayList;

import bravevik.CaseInformation.Case;
import bravevik.CaseInformation.CaseXmlReader;
import bravevik.CaseInformation.CaseXmlWriter;

import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;

/**
 * A looping list of frames, each a sprite id shown for a number of milliseconds.
 */
public class Animation {

    private ArrayList<Frame> frameList;
    private int frameIndex;
    private int msElapsedInFrame;

    public Animation() {
        frameList = new ArrayList<Frame>();
    }

    public void AddFrame(int msDuration, String spriteId) {
        frameList.add(new Frame(msDuration, spriteId));
    }

    public void Begin() {
        Reset();
    }

    /**
     * Rewinds to the first frame.
     */
    public void Reset() {
        frameIndex = 0;
        msElapsedInFrame = 0;
    }

    public void Update(GameContainer gc, int delta) {
        msElapsedInFrame += delta;
        // A single frame never changes, so its duration does not matter.
        while (frameList.size() > 1 && msElapsedInFrame >= frameList.get(frameIndex).msDuration) {
            // Leftover time carries over: with frames of 100 and 200 ms, 90 ms already elapsed and
            // a delta of 250, the 340 ms passes frame 0 to leave 240, then frame 1 to leave 40 on
            // frame 0.
            msElapsedInFrame -= frameList.get(frameIndex).msDuration;
            // The modulo wraps the last frame back to the first.
            frameIndex = (frameIndex + 1) % frameList.size();
        }
    }

    /**
     * Draws the current frame with its top left corner at position.
     */
    public void Draw(GameContainer gc, Graphics g, Vector2 position, boolean flipHorizontally, float scale) {
        frameList.get(frameIndex).getSprite().Draw(gc, g, position, flipHorizontally, scale);
    }

    /**
     * The copy shares the frames and has its own position in them.
     */
    public Animation Clone() {
        Animation animation = new Animation();
        // The Frame objects are shared too, so a sprite that one copy looks up is cached for every
        // copy.
        animation.frameList = frameList;
        return animation;
    }

    public void SaveToXml(CaseXmlWriter writer) throws IOException {
        writer.StartElement("Animation");
        writer.StartElement("FrameList");
        for (int i = 0; i < frameList.size(); i++) {
            writer.StartElement("Entry");
            writer.WriteIntElement("MsDuration", frameList.get(i).msDuration);
            writer.WriteSpriteId("SpriteId", frameList.get(i).spriteId);
            writer.EndElement();
        }
        writer.EndElement();
        writer.EndElement();
    }

    public Animation(CaseXmlReader reader) {
        this();
        reader.StartElement("Animation");
        reader.StartElement("FrameList");
        reader.StartList("Entry");
        while (reader.MoveToNextListItem()) {
            frameList.add(new Frame(reader.ReadIntElement("MsDuration"), reader.ReadTextElement("SpriteId")));
        }
        reader.EndElement();
        reader.EndElement();
    }

    private static class Frame {
        private int msDuration;
        private String spriteId;
        private Sprite sprite;

        private Frame(int msDuration, String spriteId) {
            this.msDuration = msDuration;
            this.spriteId = spriteId;
        }

        private Sprite getSprite() {
            if (sprite == null) {
                // The sprite is looked up on first draw and kept; a null result is looked up again
                // on the next draw.
                sprite = Case.getInstance().getSpriteManager().GetSpriteFromId(spriteId);
            }
            return sprite;
        }
    }
}
