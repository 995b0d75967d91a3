/*
 * Keeps the case's field cutscenes in one map keyed by id, filled by AddCutscene while a case is
 * built or by the reader constructor while one is loaded. GetCutsceneFromId serves the lookups.
 * SaveToXml nests each entry as an Id element followed by the cutscene's own XML, and the reader
 * constructor must read those elements in exactly that order.
 */
package bravevik.CaseInformation;

import java.io.IOException;
import java.util.HashMap;

import bravevik.FieldCutscene;

/**
 * Holds the field cutscenes by id. Locations name the cutscenes they run by these ids.
 */
public class FieldCutsceneManager {

    private HashMap<String, FieldCutscene> cutsceneByIdHashMap = new HashMap<String, FieldCutscene>();

    public FieldCutsceneManager() {
    }

    public void AddCutscene(String cutsceneId, FieldCutscene cutscene) {
        // An id that is already held has its cutscene replaced, not duplicated.
        cutsceneByIdHashMap.put(cutsceneId, cutscene);
    }

    /**
     * @return The cutscene, or null if none has the given id.
     */
    public FieldCutscene GetCutsceneFromId(String cutsceneId) {
        return cutsceneByIdHashMap.get(cutsceneId);
    }

    void SaveToXml(CaseXmlWriter writer) throws IOException {
        writer.StartElement("FieldCutsceneManager");

        writer.StartElement("CutsceneByIdHashMap");
        // The keys are copied into an array before the loop walks them. Entries are written in the
        // map's order, which the reader does not rely on.
        String[] ids = cutsceneByIdHashMap.keySet().toArray(new String[]{});
        for (int i = 0; i < ids.length; i++) {
            writer.StartElement("Entry");
            writer.WriteTextElement("Id", ids[i]);
            cutsceneByIdHashMap.get(ids[i]).SaveToXml(writer);
            writer.EndElement();
        }
        writer.EndElement();

        writer.EndElement();
    }

    FieldCutsceneManager(CaseXmlReader reader) {
        reader.StartElement("FieldCutsceneManager");

        reader.StartElement("CutsceneByIdHashMap");
        reader.StartList("Entry");
        while (reader.MoveToNextListItem()) {
            String id = reader.ReadTextElement("Id");
            // The reader stops at the end of the Entry list. A repeated Id keeps the cutscene read
            // last.
            cutsceneByIdHashMap.put(id, new FieldCutscene(reader));
        }
        reader.EndElement();

        reader.EndElement();
    }
}
