/*
 * Keeps the case's field animations in one map keyed by id, filled by AddAnimation while a case is
 * built or by the reader constructor while one is loaded. GetAnimationFromId looks them up.
 * SaveToXml writes each entry as an Id element followed by the animation's own XML, and the reader
 * constructor reads that same order back.
 */
package bravevik.CaseInformation;

import java.io.IOException;
import java.util.HashMap;

import bravevik.Animation;

/**
 * Holds the field animations by id.
 */
public class AnimationManager {

    private HashMap<String, Animation> animationByIdHashMap = new HashMap<String, Animation>();

    public AnimationManager() {
    }

    public void AddAnimation(String animationId, Animation animation) {
        // Adding under an id already held replaces its animation.
        animationByIdHashMap.put(animationId, animation);
    }

    /**
     * @return The animation, or null if none has the given id.
     */
    public Animation GetAnimationFromId(String animationId) {
        return animationByIdHashMap.get(animationId);
    }

    void SaveToXml(CaseXmlWriter writer) throws IOException {
        writer.StartElement("AnimationManager");

        writer.StartElement("AnimationByIdHashMap");
        // The ids come out in the map's own order, not the order they were added in. The reader
        // does not depend on that order.
        String[] ids = animationByIdHashMap.keySet().toArray(new String[]{});
        for (int i = 0; i < ids.length; i++) {
            writer.StartElement("Entry");
            writer.WriteTextElement("Id", ids[i]);
            animationByIdHashMap.get(ids[i]).SaveToXml(writer);
            writer.EndElement();
        }
        writer.EndElement();

        writer.EndElement();
    }

    AnimationManager(CaseXmlReader reader) {
        reader.StartElement("AnimationManager");

        reader.StartElement("AnimationByIdHashMap");
        reader.StartList("Entry");
        while (reader.MoveToNextListItem()) {
            String id = reader.ReadTextElement("Id");
            // The Id has to be read before the animation, because the writer puts it first. A
            // repeated id keeps the animation read last.
            animationByIdHashMap.put(id, new Animation(reader));
        }
        reader.EndElement();

        reader.EndElement();
    }
}
