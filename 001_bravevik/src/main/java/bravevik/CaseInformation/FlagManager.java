/*
 * Records which flags have been set as a set of ids; no method here clears one, and the set is
 * saved and read back as a list of Id entries.
 */
package bravevik.CaseInformation;

import java.io.IOException;
import java.util.HashSet;

/**
 * Keeps the ids of the flags that conversations have set. A flag never set counts as not set.
 */
public class FlagManager {

    private HashSet<String> setFlagIdHashSet = new HashSet<String>();

    public FlagManager() {
    }

    public void SetFlag(String flagId) {
        // Setting a flag that is already set changes nothing.
        setFlagIdHashSet.add(flagId);
    }

    public boolean IsFlagSet(String flagId) {
        return setFlagIdHashSet.contains(flagId);
    }

    void SaveToXml(CaseXmlWriter writer) throws IOException {
        writer.StartElement("FlagManager");

        writer.StartElement("SetFlagIdHashSet");
        // Set order is unspecified, so entries may come out in a different order each save;
        // reading them back does not depend on it.
        String[] ids = setFlagIdHashSet.toArray(new String[]{});
        for (int i = 0; i < ids.length; i++) {
            writer.StartElement("Entry");
            writer.WriteTextElement("Id", ids[i]);
            writer.EndElement();
        }
        writer.EndElement();

        writer.EndElement();
    }

    FlagManager(CaseXmlReader reader) {
        reader.StartElement("FlagManager");

        reader.StartElement("SetFlagIdHashSet");
        reader.StartList("Entry");
        while (reader.MoveToNextListItem()) {
            setFlagIdHashSet.add(reader.ReadTextElement("Id"));
        }
        reader.EndElement();

        reader.EndElement();
    }
}
