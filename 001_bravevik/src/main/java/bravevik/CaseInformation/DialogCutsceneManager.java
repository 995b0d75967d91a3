package bravevik.CaseInformation;

import java.io.IOException;
import java.util.HashMap;

import bravevik.DialogCutscenes.DialogCutsceneAnimation;
import bravevik.DialogCutscenes.DialogCutsceneAnimationElement;

/**
 * Keeps two independent id maps, one for animations and one for animation elements. Each map is
 * saved and loaded in its own container under DialogCutsceneManager.
 */
public class DialogCutsceneManager {

    /** Maps a DialogCutsceneAnimation object to an id. */
    private HashMap<String, DialogCutsceneAnimation> idToAnimationHashMap = new HashMap<String, DialogCutsceneAnimation>();

    /** Maps a DialogCutsceneAnimationElement object to an id. */
    private HashMap<String, DialogCutsceneAnimationElement> idToElementHashMap = new HashMap<String, DialogCutsceneAnimationElement>();

    /** Constructor. */
    public DialogCutsceneManager(){
    }

    /**
     * Add an animation to the hash map.
     * @param id Id to use for the animation.
     * @param animation Animation to add.
     */
    public void AddAnimation(String id, DialogCutsceneAnimation animation){
        // An existing id is replaced.
        idToAnimationHashMap.put(id, animation);
    }

    /**
     * Add a dialog cutscene animation element to the hash map.
     * @param id Id to use for the element.
     * @param element Element to add.
     */
    public void AddElement(String id, DialogCutsceneAnimationElement element){
        idToElementHashMap.put(id, element);
    }

    /**
     * Get an animation from an Id.
     * @param id Id to lookup for animation.
     * @return Animation, or null if animation doesn't exist for the given id.
     */
    public DialogCutsceneAnimation GetAnimationFromId(String id){
        return idToAnimationHashMap.get(id);
    }

    /**
     * Get an element from an Id.
     * @param id Id to lookup for element.
     * @return Element, or null if element doesn't exist for the given id.
     */
    public DialogCutsceneAnimationElement GetElementFromId(String id){
        return idToElementHashMap.get(id);
    }

    void SaveToXml(CaseXmlWriter writer) throws IOException {
        writer.StartElement("DialogCutsceneManager");

        writer.StartElement("IdToAnimationHashMap");
        // Takes a snapshot of the keys. HashMap order is unspecified, so entry order in the file
        // may vary, and the loader does not depend on it.
        String[] ids = idToAnimationHashMap.keySet().toArray(new String[]{});
        for (int i = 0; i < ids.length; i++) {
            writer.StartElement("Entry");
            String id = ids[i];
            writer.WriteTextElement("Id", id);
            idToAnimationHashMap.get(id).SaveToXml(writer);
            writer.EndElement();
        }
        writer.EndElement();

        writer.StartElement("IdToElementHashMap");
        // Reuses the array variable for the second map's keys.
        ids = idToElementHashMap.keySet().toArray(new String[]{});
        for (int i = 0; i < ids.length; i++) {
            writer.StartElement("Entry");
            String id = ids[i];
            writer.WriteTextElement("Id", id);
            idToElementHashMap.get(id).SaveToXml(writer);
            writer.EndElement();
        }
        writer.EndElement();

        writer.EndElement();
    }

    /**
     * Reads the format SaveToXml writes, where each Entry holds an Id followed by the object's own
     * element. Each loop ends with its container still open, and the EndElement after the loop
     * closes it.
     */
    public DialogCutsceneManager(CaseXmlReader reader){
        reader.StartElement("DialogCutsceneManager");

        reader.StartElement("IdToAnimationHashMap");
        reader.StartList("Entry");
        // A repeated id keeps the last one read.
        while (reader.MoveToNextListItem()) {
            String id = reader.ReadTextElement("Id");
            DialogCutsceneAnimation animation = new DialogCutsceneAnimation(reader);
            idToAnimationHashMap.put(id, animation);
        }
        reader.EndElement();

        reader.StartElement("IdToElementHashMap");
        reader.StartList("Entry");
        while (reader.MoveToNextListItem()) {
            String id = reader.ReadTextElement("Id");
            DialogCutsceneAnimationElement element = new DialogCutsceneAnimationElement(reader);
            idToElementHashMap.put(id, element);
        }
        reader.EndElement();

        reader.EndElement();
    }
}
