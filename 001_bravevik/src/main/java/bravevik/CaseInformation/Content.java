package bravevik.CaseInformation;

import java.io.IOException;
import java.util.HashMap;

import bravevik.Animation;
import bravevik.Area;
import bravevik.Conversation;
import bravevik.Encounter;
import bravevik.Location;

/**
 * This class contains all of the key components of a case's main storyline (areas, locations, encounters, and conversations).
 */
public class Content {

    /**
     * Each map is keyed by id. Adding under an existing id replaces that entry.
     */
    private HashMap<String, Area> areaByIdHashMap = new HashMap<String, Area>();
    private HashMap<String, Location> locationByIdHashMap = new HashMap<String, Location>();
    private HashMap<String, Encounter> encounterByIdHashMap = new HashMap<String, Encounter>();
    private HashMap<String, Conversation> conversationByIdHashMap = new HashMap<String, Conversation>();

    private String initialAreaId;
    private String initialLocationId;
    private Animation hiddenElementAnimation;

    public Content(){
    }

    public String getInitialAreaId() {
        return initialAreaId;
    }

    public void setInitialAreaId(String initialAreaId) {
        this.initialAreaId = initialAreaId;
    }

    public String getInitialLocationId() {
        return initialLocationId;
    }

    public void setInitialLocationId(String initialLocationId) {
        this.initialLocationId = initialLocationId;
    }

    public Animation getHiddenElementAnimation() {
        return hiddenElementAnimation;
    }

    public void setHiddenElementAnimation(Animation hiddenElementAnimation) {
        this.hiddenElementAnimation = hiddenElementAnimation;
    }

    /**
     * Map an area to its Id.
     * @param areaId Id of area.
     * @param area Area object corresponding to the Id. Can be null to overrite a previous entry.
     */
    public void AddArea(String areaId, Area area) {
        areaByIdHashMap.put(areaId, area);
    }

    /**
     * Get an area from its Id.
     * @param areaId Id of area
     * @return Area or null if area doesn't exist.
     */
    public Area GetAreaFromId(String areaId){
        return areaByIdHashMap.get(areaId);
    }

    /**
     * Map a location to its Id.
     * @param locationId Id of location.
     * @param location Location object corresponding to the Id. Can be null to overrite a previous entry.
     */
    public void AddLocation(String locationId, Location location) {
        locationByIdHashMap.put(locationId, location);
    }

    /**
     * Get a location from its Id.
     * @param locationId Id of location.
     * @return Location or null if location doesn't exist.
     */
    public Location GetLocationFromId(String locationId){
        return locationByIdHashMap.get(locationId);
    }

    /**
     * Map a encounter to its Id.
     * @param encounterId Id of encounter.
     * @param encounter Encounter object corresponding to the Id. Can be null to overrite a previous entry.
     */
    public void AddEncounter(String encounterId, Encounter encounter) {
        encounterByIdHashMap.put(encounterId, encounter);
    }

    /**
     * Get a encounter from its Id.
     * @param encounterId Id of encounter.
     * @return Encounter or null if encounter doesn't exist.
     */
    public Encounter GetEncounterFromId(String encounterId){
        return encounterByIdHashMap.get(encounterId);
    }

    /**
     * Map a conversation to an Id.
     * @param conversationId Id of conversation.
     * @param conversation Conversation object corresponding to the Id. Can be null to overrite a previous entry.
     */
    public void AddConversation(String conversationId, Conversation conversation) {
        conversationByIdHashMap.put(conversationId,conversation);
    }

    /**
     * Get a conversation from its Id.
     * @param conversationId Id of conversation.
     * @return Conversation or null if it doesn't exist.
     */
    public Conversation GetConversationFromId(String conversationId)
    {
        return conversationByIdHashMap.get(conversationId);
    }

    void SaveToXml(CaseXmlWriter writer) throws IOException {
        writer.StartElement("Content");

        // Takes a snapshot of the keys. HashMap iteration order is unspecified, so entry order in
        // the saved file can change between saves; the loader does not depend on it.
        String[] areaIds = areaByIdHashMap.keySet().toArray(new String[]{});
        String[] locationIds = locationByIdHashMap.keySet().toArray(new String[]{});
        String[] encounterIds = encounterByIdHashMap.keySet().toArray(new String[]{});
        String[] conversationIds = conversationByIdHashMap.keySet().toArray(new String[]{});

        writer.StartElement("AreaByIdHashMap");
        for (int i = 0; i < areaIds.length; i++) {
            String id = areaIds[i];
            // An id overwritten with null has nothing to save, here and in the maps below.
            if (areaByIdHashMap.get(id) == null) {
                continue;
            }
            // Each entry is an Entry element holding an Id followed by the object's own element,
            // which is the shape LoadFromXml expects.
            writer.StartElement("Entry");
            writer.WriteTextElement("Id", id);
            areaByIdHashMap.get(id).SaveToXml(writer);
            writer.EndElement();
        }
        writer.EndElement();

        writer.StartElement("LocationByIdHashMap");
        for (int i = 0; i < locationIds.length; i++) {
            String id = locationIds[i];
            if (locationByIdHashMap.get(id) == null) {
                continue;
            }
            writer.StartElement("Entry");
            writer.WriteTextElement("Id", id);
            locationByIdHashMap.get(id).SaveToXml(writer);
            writer.EndElement();
        }
        writer.EndElement();

        writer.StartElement("EncounterByIdHashMap");
        for (int i = 0; i < encounterIds.length; i++) {
            String id = encounterIds[i];
            if (encounterByIdHashMap.get(id) == null) {
                continue;
            }
            writer.StartElement("Entry");
            writer.WriteTextElement("Id", id);
            encounterByIdHashMap.get(id).SaveToXml(writer);
            writer.EndElement();
        }
        writer.EndElement();

        writer.StartElement("ConversationByIdHashMap");
        for (int i = 0; i < conversationIds.length; i++) {
            String id = conversationIds[i];
            if (conversationByIdHashMap.get(id) == null) {
                continue;
            }
            writer.StartElement("Entry");
            writer.WriteTextElement("Id", id);
            conversationByIdHashMap.get(id).SaveToXml(writer);
            writer.EndElement();
        }
        writer.EndElement();

        // These come after the four map containers, and the loader reads them last.
        writer.WriteTextElement("InitialAreaId", initialAreaId);
        writer.WriteTextElement("InitialLocationId", initialLocationId);
        // The animation is wrapped in HiddenElementAnimation so the loader can find it by name.
        writer.StartElement("HiddenElementAnimation");
        hiddenElementAnimation.SaveToXml(writer);
        writer.EndElement();

        writer.EndElement();
    }

    public Content(CaseXmlReader reader){

    }

    /**
     * SaveToXml writes the maps in the order Area, Location, Encounter, Conversation, and this
     * reads them in reverse. That works because each container is found by name among Content's
     * children. Entries are added to the current maps, and a repeated id keeps the last one read.
     */
    void LoadFromXml(CaseXmlReader reader) {
        reader.StartElement("Content");
        reader.StartElement("ConversationByIdHashMap");
        reader.StartList("Entry");
        // Each pass leaves one Entry open. After the Id is read, Entry is on top again, so the
        // item loader reads its own element from inside Entry.
        while (reader.MoveToNextListItem()) {
            String id = reader.ReadTextElement("Id");
            // Conversations come from a static factory, while the other kinds use a constructor
            // that takes the reader.
            Conversation conversation = Conversation.LoadFromXml(reader);
            conversationByIdHashMap.put(id, conversation);
        }
        // Closes ConversationByIdHashMap. The last Entry was already popped when the list ran out.
        reader.EndElement();

        reader.StartElement("EncounterByIdHashMap");
        reader.StartList("Entry");
        while (reader.MoveToNextListItem()) {
            String id = reader.ReadTextElement("Id");
            Encounter encounter = new Encounter(reader);
            encounterByIdHashMap.put(id, encounter);
        }
        reader.EndElement();

        reader.StartElement("LocationByIdHashMap");
        reader.StartList("Entry");
        while (reader.MoveToNextListItem()) {
            String id = reader.ReadTextElement("Id");
            Location location = new Location(reader);
            locationByIdHashMap.put(id, location);
        }
        reader.EndElement();

        reader.StartElement("AreaByIdHashMap");
        reader.StartList("Entry");
        while (reader.MoveToNextListItem()) {
            String id = reader.ReadTextElement("Id");
            Area area = new Area(reader);
            areaByIdHashMap.put(id, area);
        }
        reader.EndElement();

        initialAreaId = reader.ReadTextElement("InitialAreaId");
        initialLocationId = reader.ReadTextElement("InitialLocationId");
        reader.StartElement("HiddenElementAnimation");
            hiddenElementAnimation = new Animation(reader);
        reader.EndElement();

        reader.EndElement();
    }
}
