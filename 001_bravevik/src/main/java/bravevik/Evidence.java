/*
 * Holds one piece of case evidence: two sprite ids, a name, a description and enabled/hidden
 * flags. Its sprites are looked up through the case's sprite manager on first request and then
 * cached. SaveToXml and the reader constructor walk the same six child elements in the same order
 * inside an Evidence element, so a saved record reads back field for field; reordering one side
 * needs the same change on the other.
 */
package bravevik;

import java.io.IOException;

import bravevik.CaseInformation.Case;
import bravevik.CaseInformation.CaseXmlReader;
import bravevik.CaseInformation.CaseXmlWriter;

public class Evidence
{
    private String smallTextureId;
    private String largeTextureId;
    /**
     * Null until a getter first resolves it; once the manager returns a sprite it is cached, but a
     * null result is looked up again on the next call.
     */
    private Sprite smallSprite;
    private Sprite largeSprite;
    
    private String name;
    private String description;
    private boolean isEnabled;
    private boolean isHidden;
    
    public Sprite getSmallSprite()
    {
        // Lazy lookup; the case singleton must already have a sprite manager when this first runs.
        if (smallSprite == null)
            smallSprite = Case.getInstance().getSpriteManager().GetSpriteFromId(smallTextureId);
        
        return smallSprite;
    }
    public Sprite getLargeSprite()
    {
        if (largeSprite == null)
            largeSprite = Case.getInstance().getSpriteManager().GetSpriteFromId(largeTextureId);
        
        return largeSprite;
    }
    public String getName()
    {
        return name;
    }
    private void setName(String value)
    {
        name = value;
    }
    public String getDescription()
    {
        return description;
    }
    private void setDescription(String value)
    {
        description = value;
    }
    public boolean getIsEnabled()
    {
        return isEnabled;
    }
    public void setIsEnabled(boolean value)
    {
        isEnabled = value;
    }
    public boolean getIsHidden()
    {
        return isHidden;
    }
    public void setIsHidden(boolean value)
    {
        isHidden = value;
    }
    
    /**
     * New evidence starts disabled and not hidden; no sprite is fetched here, only the ids are
     * stored.
     */
    public Evidence(String smallTextureId, String largeTextureId, String name, String description)
    {
        this.smallTextureId = smallTextureId;
        this.largeTextureId = largeTextureId;
        this.name = name;
        this.description = description;
        this.isEnabled = false;
        this.isHidden = false;
    }
    
    /**
     * Sprite ids go through WriteSpriteId, while the reader constructor reads them back with
     * ReadTextElement; the element order must match that constructor.
     */
    public void SaveToXml(CaseXmlWriter writer) throws IOException
    {
        writer.StartElement("Evidence");
        
        writer.WriteSpriteId("SmallTextureId", smallTextureId);
        writer.WriteSpriteId("LargeTextureId", largeTextureId);
        writer.WriteTextElement("Name", name);
        writer.WriteTextElement("Description", description);
        writer.WriteBooleanElement("IsEnabled", isEnabled);
        writer.WriteBooleanElement("IsHidden", isHidden);
        
        writer.EndElement(); //Evidence
    }
    
    /**
     * Reads the elements in exactly the order SaveToXml writes them; both sprite caches stay null
     * until a getter asks for them.
     */
    public Evidence(CaseXmlReader reader)
    {
        reader.StartElement("Evidence");
        
        smallTextureId = reader.ReadTextElement("SmallTextureId");
        largeTextureId = reader.ReadTextElement("LargeTextureId");
        name = reader.ReadTextElement("Name");
        description = reader.ReadTextElement("Description");
        isEnabled = reader.ReadBooleanElement("IsEnabled");
        isHidden = reader.ReadBooleanElement("IsHidden");
        
        reader.EndElement(); //Evidence
    }
}
