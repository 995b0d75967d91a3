/*
 * Holds dialog characters by id and drives them for the four character slots of a State: left,
 * left replacement, right and right replacement. UpdateForState and DrawForState route each slot's
 * id and emotion to the matching character, and skip slots whose id Utils.isNullOrWhiteSpace
 * reports as empty. SaveToXml and the package-private reader constructor share one nested layout:
 * DialogCharacterManager, then CharacterByIdHashMap, then one Entry per character holding its Id
 * followed by the character's own data.
 */
package bravevik.CaseInformation;

import java.io.IOException;
import java.util.HashMap;

import bravevik.DialogCharacter;
import bravevik.EasingFunctions.EasingFunction;
import bravevik.State;
import bravevik.Utils;

import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;

public class DialogCharacterManager {

    private HashMap<String,DialogCharacter> characterByIdHashMap = new HashMap<String, DialogCharacter>();

    public DialogCharacterManager()
    {
    }

    public void UpdateForState(State state, GameContainer gc, int delta)
    {
        Update(state.getLeftCharacterId(), state.getLeftCharacterEmotionId(), gc, delta);
        Update(state.getLeftReplacementCharacterId(), state.getLeftReplacementCharacterEmotionId(), gc, delta);
        Update(state.getRightCharacterId(), state.getRightCharacterEmotionId(), gc, delta);
        Update(state.getRightReplacementCharacterId(), state.getRightReplacementCharacterEmotionId(), gc, delta);
    }

    public void DrawForState(State state, GameContainer gc, Graphics g)
    {
        // Replacement slots always pass false for talking and mouth change, so only the two main
        // characters animate speech; isRightSide is false for both left slots and true for both
        // right ones.
        Draw(state.getLeftCharacterId(), state.getLeftCharacterEmotionId(), state.getIsLeftCharacterTalking(), state.getShouldLeftCharacterChangeMouth(), false, state.getLeftCharacterXOffsetEasingFunction(), gc, g);
        Draw(state.getLeftReplacementCharacterId(), state.getLeftReplacementCharacterEmotionId(), false, false, false, state.getLeftReplacementCharacterXOffsetEasingFunction(), gc, g);
        Draw(state.getRightCharacterId(), state.getRightCharacterEmotionId(), state.getIsRightCharacterTalking(), state.getShouldRightCharacterChangeMouth(), true, state.getRightCharacterXOffsetEasingFunction(), gc, g);
        Draw(state.getRightReplacementCharacterId(), state.getRightReplacementCharacterEmotionId(), false, false, true, state.getRightReplacementCharacterXOffsetEasingFunction(), gc, g);
    }

    public void Update(String characterId, String emotionId, GameContainer gc, int delta)
    {
        if (Utils.isNullOrWhiteSpace(characterId)){
            return;
        }
        // Any id that passes the blank check must have been added first: a missing id gives null
        // here and the next call throws NullPointerException.
        DialogCharacter characterToUpdate = characterByIdHashMap.get(characterId);
        characterToUpdate.Update(gc, delta, emotionId);
    }

    public void Draw(String characterId, String emotionId, boolean isTalking, boolean shouldChangeMouth, boolean isRightSide, EasingFunction characterXOffsetEasingFunction, GameContainer gc, Graphics g)
    {
        // A null easing function means no offset; otherwise the cast truncates toward zero, so
        // 12.7 becomes 12 and -3.9 becomes -3.
        int xOffset = (int) (characterXOffsetEasingFunction == null ? 0 : characterXOffsetEasingFunction.GetCurrentValue());
        if (Utils.isNullOrWhiteSpace(characterId)){
            return;
        }
        DialogCharacter characterToDraw = characterByIdHashMap.get(characterId);
        characterToDraw.Draw(gc, g, emotionId, isTalking, shouldChangeMouth, isRightSide, xOffset);
    }

    public void AddCharacter(String characterId, DialogCharacter character) {
        characterByIdHashMap.put(characterId, character);
    }

    public String GetCharacterNameFromId(String characterId) {
        DialogCharacter character = characterByIdHashMap.get(characterId);
        // An unknown id yields an empty string rather than null.
        return character != null ? character.getName() : "";
    }

    private DialogCharacter GetCharacterFromId(String characterId) {
        return characterByIdHashMap.get(characterId);
    }

    void SaveToXml(CaseXmlWriter writer) throws IOException {
        writer.StartElement("DialogCharacterManager");

        writer.StartElement("CharacterByIdHashMap");
        // Keys come out in HashMap iteration order, so the order of entries in the file may differ
        // from the order they were added.
        String[] ids = characterByIdHashMap.keySet().toArray(new String[]{});
        for (int i = 0; i < ids.length; i++) {
            writer.StartElement("Entry");
            String id = ids[i];
            writer.WriteTextElement("Id", id);
            characterByIdHashMap.get(id).SaveToXml(writer);
            writer.EndElement();
        }
        writer.EndElement();

        writer.EndElement();
    }

    DialogCharacterManager(CaseXmlReader reader){
        reader.StartElement("DialogCharacterManager");

        reader.StartElement("CharacterByIdHashMap");
        reader.StartList("Entry");
        // Each pass pops the previous Entry and pushes the next as the current element; after the
        // last one the list is dropped, so the following EndElement closes CharacterByIdHashMap.
        while (reader.MoveToNextListItem()) {
            String id = reader.ReadTextElement("Id");
            DialogCharacter character = new DialogCharacter(reader);
            // A repeated Id in the file replaces the earlier character.
            characterByIdHashMap.put(id, character);
        }
        reader.EndElement();

        reader.EndElement();
    }
}
