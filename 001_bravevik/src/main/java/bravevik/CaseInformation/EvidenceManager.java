package bravevik.CaseInformation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import bravevik.Conversation;
import bravevik.Evidence;
import bravevik.EvidenceIdPair;
import bravevik.Sprite;

/**
 * Holds the evidence by id in the order it was added, which is the order the evidence selector
 * shows it, and the conversation that each pair of evidence runs when combined.
 */
public class EvidenceManager {

    private ArrayList<String> idList = new ArrayList<String>();
    private HashMap<String, Evidence> evidenceByIdHashMap = new HashMap<String, Evidence>();
    private HashMap<EvidenceIdPair, Conversation> conversationByEvidenceIdPairHashMap = new HashMap<EvidenceIdPair, Conversation>();

    public EvidenceManager() {
    }

    /**
     * An existing id is replaced and keeps its place in the order.
     */
    public void AddEvidence(String evidenceId, Evidence evidence) {
        if (!evidenceByIdHashMap.containsKey(evidenceId)) {
            idList.add(evidenceId);
        }
        evidenceByIdHashMap.put(evidenceId, evidence);
    }

    /**
     * The pair is unordered, so combining the two pieces either way runs the conversation.
     */
    public void AddEvidenceCombination(String evidenceId1, String evidenceId2, Conversation conversation) {
        conversationByEvidenceIdPairHashMap.put(new EvidenceIdPair(evidenceId1, evidenceId2), conversation);
    }

    /**
     * @return The evidence, or null if none has the given id.
     */
    public Evidence GetEvidenceFromId(String evidenceId) {
        return evidenceByIdHashMap.get(evidenceId);
    }

    public ArrayList<String> GetIds() {
        return idList;
    }

    /**
     * Whether any evidence is visible.
     */
    public boolean getHasEvidence() {
        return GetVisibleCount() > 0;
    }

    /**
     * Combining is offered when the case has combinations and at least two pieces are visible.
     */
    public boolean getCanCombineEvidence() {
        return !conversationByEvidenceIdPairHashMap.isEmpty() && GetVisibleCount() >= 2;
    }

    private int GetVisibleCount() {
        int visibleCount = 0;
        for (int i = 0; i < idList.size(); i++) {
            if (IsEvidenceWithIdVisible(idList.get(i))) {
                visibleCount++;
            }
        }
        return visibleCount;
    }

    public void EnableEvidenceWithId(String evidenceId) {
        evidenceByIdHashMap.get(evidenceId).setIsEnabled(true);
    }

    public void DisableEvidenceWithId(String evidenceId) {
        evidenceByIdHashMap.get(evidenceId).setIsEnabled(false);
    }

    public boolean IsEvidenceWithIdEnabled(String evidenceId) {
        return evidenceByIdHashMap.get(evidenceId).getIsEnabled();
    }

    /**
     * Enabled evidence is visible unless it is hidden.
     */
    public boolean IsEvidenceWithIdVisible(String evidenceId) {
        Evidence evidence = evidenceByIdHashMap.get(evidenceId);
        return evidence.getIsEnabled() && !evidence.getIsHidden();
    }

    public Sprite GetSmallSpriteForId(String evidenceId) {
        return evidenceByIdHashMap.get(evidenceId).getSmallSprite();
    }

    public Sprite GetLargeSpriteForId(String evidenceId) {
        return evidenceByIdHashMap.get(evidenceId).getLargeSprite();
    }

    public String GetDescriptionForId(String evidenceId) {
        return evidenceByIdHashMap.get(evidenceId).getDescription();
    }

    /**
     * @return The conversation for the pair in either order, or null if the pair does not combine.
     */
    public Conversation GetConversationForEvidenceCombination(String evidenceId1, String evidenceId2) {
        return conversationByEvidenceIdPairHashMap.get(new EvidenceIdPair(evidenceId1, evidenceId2));
    }

    /**
     * Evidence entries are written in the order of the ids, which the loader keeps.
     */
    void SaveToXml(CaseXmlWriter writer) throws IOException {
        writer.StartElement("EvidenceManager");

        writer.StartElement("EvidenceByIdHashMap");
        for (int i = 0; i < idList.size(); i++) {
            writer.StartElement("Entry");
            writer.WriteTextElement("Id", idList.get(i));
            evidenceByIdHashMap.get(idList.get(i)).SaveToXml(writer);
            writer.EndElement();
        }
        writer.EndElement();

        writer.StartElement("ConversationByEvidenceIdPairHashMap");
        EvidenceIdPair[] idPairs = conversationByEvidenceIdPairHashMap.keySet().toArray(new EvidenceIdPair[]{});
        for (int i = 0; i < idPairs.length; i++) {
            writer.StartElement("Entry");
            idPairs[i].SaveToXml(writer);
            conversationByEvidenceIdPairHashMap.get(idPairs[i]).SaveToXml(writer);
            writer.EndElement();
        }
        writer.EndElement();

        writer.EndElement();
    }

    EvidenceManager(CaseXmlReader reader) {
        reader.StartElement("EvidenceManager");

        reader.StartElement("EvidenceByIdHashMap");
        reader.StartList("Entry");
        while (reader.MoveToNextListItem()) {
            String id = reader.ReadTextElement("Id");
            AddEvidence(id, new Evidence(reader));
        }
        reader.EndElement();

        reader.StartElement("ConversationByEvidenceIdPairHashMap");
        reader.StartList("Entry");
        while (reader.MoveToNextListItem()) {
            EvidenceIdPair idPair = new EvidenceIdPair(reader);
            conversationByEvidenceIdPairHashMap.put(idPair, Conversation.LoadFromXml(reader));
        }
        reader.EndElement();

        reader.EndElement();
    }
}
