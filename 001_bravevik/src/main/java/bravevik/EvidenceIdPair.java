/*
 * Unordered pair of evidence ids, saved to and read from an EvidenceIdPair XML element. equals
 * treats (a, b) and (b, a) as the same pair, and hashCode uses XOR, which ignores order, so a
 * swapped pair matches the same key in hash-based maps and sets.
 */
package bravevik;

import java.io.IOException;

import bravevik.CaseInformation.CaseXmlReader;
import bravevik.CaseInformation.CaseXmlWriter;

public class EvidenceIdPair
{
    private String evidenceId1;
    private String evidenceId2;
    
    public String getEvidenceId1()
    {
        return evidenceId1;
    }
    public void setEvidenceId1(String value)
    {
        evidenceId1 = value;
    }
    public String getEvidenceId2()
    {
        return evidenceId2;
    }
    public void setEvidenceId2(String value)
    {
        evidenceId2 = value;
    }
    
    public EvidenceIdPair(String evidenceId1, String evidenceId2)
    {
        this.evidenceId1 = evidenceId1;
        this.evidenceId2 = evidenceId2;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof EvidenceIdPair))
            return false;
        
        EvidenceIdPair idPair = (EvidenceIdPair)obj;
        
        if (idPair == null)
            return false;
        
        // Example: ("knife", "note") equals ("note", "knife") through the second clause. This
        // side's ids must be non-null, since equals is called on them.
        return (getEvidenceId1().equals(idPair.getEvidenceId1()) && getEvidenceId2().equals(idPair.getEvidenceId2()))
                || (getEvidenceId1().equals(idPair.getEvidenceId2()) && getEvidenceId2().equals(idPair.getEvidenceId1()));
    }
    @Override
    public int hashCode()
    {
        // XOR gives the same value for either order, as equals needs; a pair whose two ids are
        // equal hashes to 0.
        return evidenceId1.hashCode() ^ evidenceId2.hashCode();
    }
    
    public void SaveToXml(CaseXmlWriter writer) throws IOException
    {
        writer.StartElement("EvidenceIdPair");
        
        writer.WriteTextElement("EvidenceId1", evidenceId1);
        writer.WriteTextElement("EvidenceId2", evidenceId2);
        
        writer.EndElement(); //EvidenceIdPair         
    }
    
    /**
     * Reads the two ids in the order SaveToXml writes them.
     */
    public EvidenceIdPair(CaseXmlReader reader)
    {
        reader.StartElement("EvidenceIdPair");
        
        evidenceId1 = reader.ReadTextElement("EvidenceId1");
        evidenceId2 = reader.ReadTextElement("EvidenceId2");
        
        reader.EndElement(); //EvidenceIdPair         
    }
}
