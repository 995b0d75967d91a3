package bravevik.CaseInformation;

import java.io.IOException;
import java.util.HashMap;

import bravevik.Partner;

/**
 * Holds the partners by id and the id of the current partner, which is null while there is none.
 */
public class PartnerManager {

    private HashMap<String, Partner> partnerByIdHashMap = new HashMap<String, Partner>();
    private String currentPartnerId;

    public PartnerManager() {
    }

    /**
     * Adds the partner under its own id. An existing id is replaced.
     */
    public void AddPartner(Partner partner) {
        partnerByIdHashMap.put(partner.getId(), partner);
    }

    /**
     * @return The partner, or null if none has the given id.
     */
    public Partner GetPartnerFromId(String partnerId) {
        return partnerByIdHashMap.get(partnerId);
    }

    public String GetCurrentPartnerId() {
        return currentPartnerId;
    }

    public void SetCurrentPartner(String partnerId) {
        currentPartnerId = partnerId;
    }

    /**
     * The current partner is written only when there is one, so a missing element stands for none.
     */
    void SaveToXml(CaseXmlWriter writer) throws IOException {
        writer.StartElement("PartnerManager");

        writer.StartElement("PartnerByIdHashMap");
        String[] ids = partnerByIdHashMap.keySet().toArray(new String[]{});
        for (int i = 0; i < ids.length; i++) {
            writer.StartElement("Entry");
            writer.WriteTextElement("Id", ids[i]);
            partnerByIdHashMap.get(ids[i]).SaveToXml(writer);
            writer.EndElement();
        }
        writer.EndElement();

        if (currentPartnerId != null) {
            writer.WriteTextElement("CurrentPartnerId", currentPartnerId);
        }

        writer.EndElement();
    }

    PartnerManager(CaseXmlReader reader) {
        reader.StartElement("PartnerManager");

        reader.StartElement("PartnerByIdHashMap");
        reader.StartList("Entry");
        while (reader.MoveToNextListItem()) {
            String id = reader.ReadTextElement("Id");
            partnerByIdHashMap.put(id, new Partner(reader));
        }
        reader.EndElement();

        if (reader.ElementExists("CurrentPartnerId")) {
            currentPartnerId = reader.ReadTextElement("CurrentPartnerId");
        }

        reader.EndElement();
    }
}
