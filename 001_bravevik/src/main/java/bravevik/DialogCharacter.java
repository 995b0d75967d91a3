/*
 * Holds a character's sprite ids for each emotion and draws the conversation portrait, cycling its
 * mouth sprites while it talks. AddEmotion or the XML constructor fills two maps keyed by the same
 * emotion id. Update resets the mouth when the emotion changes, and Draw looks up both sprites by
 * id through the case's sprite manager on every call. SaveToXml writes the same element layout
 * that the reader constructor reads back.
 */
package bravevik;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import bravevik.CaseInformation.Case;
import bravevik.CaseInformation.CaseXmlReader;
import bravevik.CaseInformation.CaseXmlWriter;

import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;

/**
 * A conversation portrait. Each emotion has a base sprite and mouth sprites drawn over it, the
 * first of them the closed mouth. The portrait stands on the bottom of the screen at its side,
 * facing the middle: the sprites face right and are flipped on the right side.
 */
public class DialogCharacter {

    private String name;
    /**
     * Both maps share their keys: AddEmotion and the reader fill them together, and Draw and
     * SaveToXml read the mouth list for each key of the base map.
     */
    private HashMap<String, String> baseSpriteIdByEmotionId;
    private HashMap<String, ArrayList<String>> mouthSpriteIdListByEmotionId;
    private String currentEmotionId;
    /**
     * Kept between Draw calls so the mouth advances one step per change; Update resets it to 0 on
     * a new emotion and Draw resets it to 0 when not talking.
     */
    private int mouthIndex;

    public DialogCharacter(String name) {
        this.name = name;
        baseSpriteIdByEmotionId = new HashMap<String, String>();
        mouthSpriteIdListByEmotionId = new HashMap<String, ArrayList<String>>();
    }

    public String getName() {
        return name;
    }

    /**
     * Replaces any sprites already stored for the same emotion id. The list object itself is kept,
     * so later changes to it show up in Draw.
     */
    public void AddEmotion(String emotionId, String baseSpriteId, ArrayList<String> mouthSpriteIdList) {
        baseSpriteIdByEmotionId.put(emotionId, baseSpriteId);
        mouthSpriteIdListByEmotionId.put(emotionId, mouthSpriteIdList);
    }

    /**
     * A new emotion starts with the mouth closed.
     */
    public void Update(GameContainer gc, int delta, String emotionId) {
        if (!Utils.equals(emotionId, currentEmotionId)) {
            currentEmotionId = emotionId;
            mouthIndex = 0;
        }
    }

    /**
     * While talking, each mouth change shows the next mouth sprite in turn; otherwise the mouth is
     * closed. xOffset moves the portrait sideways.
     */
    public void Draw(GameContainer gc, Graphics g, String emotionId, boolean isTalking, boolean shouldChangeMouth, boolean isRightSide, int xOffset) {
        Sprite baseSprite = Case.getInstance().getSpriteManager().GetSpriteFromId(baseSpriteIdByEmotionId.get(emotionId));
        ArrayList<String> mouthSpriteIdList = mouthSpriteIdListByEmotionId.get(emotionId);

        // Not talking, or an emotion with no mouth sprites, pins the index to 0. Otherwise each
        // change steps the index and wraps: with three mouth sprites it goes 0, 1, 2, 0.
        if (!isTalking || mouthSpriteIdList.isEmpty()) {
            mouthIndex = 0;
        } else if (shouldChangeMouth) {
            mouthIndex = (mouthIndex + 1) % mouthSpriteIdList.size();
        }

        // On the right side the portrait's right edge meets DisplayBounds' x, and on the left side
        // it starts at 0; on both sides its bottom sits on DisplayBounds' y. For a 400-wide sprite
        // and an x of 1280, a right-side portrait starts at 880 before xOffset is added.
        Vector2 position = new Vector2(
                (isRightSide ? Settings.DisplayBounds.getX() - baseSprite.getWidth() : 0) + xOffset,
                Settings.DisplayBounds.getY() - baseSprite.getHeight());
        baseSprite.Draw(gc, g, position, isRightSide, 1.0f);
        // The mouth uses the same position and flip as the base, so it lines up only if the mouth
        // sprites share the base sprite's frame.
        if (!mouthSpriteIdList.isEmpty()) {
            Case.getInstance().getSpriteManager().GetSpriteFromId(mouthSpriteIdList.get(mouthIndex)).Draw(gc, g, position, isRightSide, 1.0f);
        }
    }

    public void SaveToXml(CaseXmlWriter writer) throws IOException {
        writer.StartElement("DialogCharacter");
        writer.WriteTextElement("Name", name);
        writer.StartElement("EmotionList");
        // Emotions are written in the HashMap's key order, which need not match the order they
        // were added.
        String[] emotionIds = baseSpriteIdByEmotionId.keySet().toArray(new String[0]);
        for (int i = 0; i < emotionIds.length; i++) {
            writer.StartElement("Entry");
            writer.WriteTextElement("EmotionId", emotionIds[i]);
            writer.WriteSpriteId("BaseSpriteId", baseSpriteIdByEmotionId.get(emotionIds[i]));
            writer.StartElement("MouthSpriteIdList");
            ArrayList<String> mouthSpriteIdList = mouthSpriteIdListByEmotionId.get(emotionIds[i]);
            for (int j = 0; j < mouthSpriteIdList.size(); j++) {
                writer.StartElement("Entry");
                writer.WriteSpriteId("SpriteId", mouthSpriteIdList.get(j));
                writer.EndElement();
            }
            writer.EndElement();
            writer.EndElement();
        }
        writer.EndElement();
        writer.EndElement();
    }

    /**
     * Reads the layout SaveToXml writes: a name, then one entry per emotion with its base sprite
     * id and its mouth sprite ids, kept in file order.
     */
    public DialogCharacter(CaseXmlReader reader) {
        baseSpriteIdByEmotionId = new HashMap<String, String>();
        mouthSpriteIdListByEmotionId = new HashMap<String, ArrayList<String>>();

        reader.StartElement("DialogCharacter");
        name = reader.ReadTextElement("Name");
        reader.StartElement("EmotionList");
        reader.StartList("Entry");
        while (reader.MoveToNextListItem()) {
            String emotionId = reader.ReadTextElement("EmotionId");
            baseSpriteIdByEmotionId.put(emotionId, reader.ReadTextElement("BaseSpriteId"));
            ArrayList<String> mouthSpriteIdList = new ArrayList<String>();
            reader.StartElement("MouthSpriteIdList");
            reader.StartList("Entry");
            while (reader.MoveToNextListItem()) {
                mouthSpriteIdList.add(reader.ReadTextElement("SpriteId"));
            }
            reader.EndElement();
            mouthSpriteIdListByEmotionId.put(emotionId, mouthSpriteIdList);
        }
        reader.EndElement();
        reader.EndElement();
    }
}
