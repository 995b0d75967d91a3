package bravevik.CaseInformation;

import java.io.IOException;
import java.util.HashMap;

import bravevik.FieldCharacters.FieldCharacter;

/**
 * Holds the player's field character and the other field characters by id. A partner walks in the
 * field as the character with the partner's id.
 */
public class FieldCharacterManager {

    private HashMap<String, FieldCharacter> characterByIdHashMap = new HashMap<String, FieldCharacter>();
    private FieldCharacter playerCharacter;

    public FieldCharacterManager() {
    }

    /**
     * An existing id is replaced.
     */
    public void AddCharacter(String characterId, FieldCharacter character) {
        characterByIdHashMap.put(characterId, character);
    }

    /**
     * @return The character, or null if none has the given id.
     */
    public FieldCharacter GetCharacterFromId(String characterId) {
        return characterByIdHashMap.get(characterId);
    }

    public FieldCharacter GetPlayerCharacter() {
        return playerCharacter;
    }

    public void SetPlayerCharacter(FieldCharacter playerCharacter) {
        this.playerCharacter = playerCharacter;
    }

    /**
     * The player character must be set, since every location places it.
     */
    void SaveToXml(CaseXmlWriter writer) throws IOException {
        writer.StartElement("FieldCharacterManager");

        writer.StartElement("CharacterByIdHashMap");
        String[] ids = characterByIdHashMap.keySet().toArray(new String[]{});
        for (int i = 0; i < ids.length; i++) {
            writer.StartElement("Entry");
            writer.WriteTextElement("Id", ids[i]);
            characterByIdHashMap.get(ids[i]).SaveToXml(writer);
            writer.EndElement();
        }
        writer.EndElement();

        writer.StartElement("PlayerCharacter");
        playerCharacter.SaveToXml(writer);
        writer.EndElement();

        writer.EndElement();
    }

    /**
     * Reads the format SaveToXml writes. A repeated id keeps the last one read.
     */
    FieldCharacterManager(CaseXmlReader reader) {
        reader.StartElement("FieldCharacterManager");

        reader.StartElement("CharacterByIdHashMap");
        reader.StartList("Entry");
        while (reader.MoveToNextListItem()) {
            String id = reader.ReadTextElement("Id");
            characterByIdHashMap.put(id, new FieldCharacter(reader));
        }
        reader.EndElement();

        reader.StartElement("PlayerCharacter");
        playerCharacter = new FieldCharacter(reader);
        reader.EndElement();

        reader.EndElement();
    }
}
