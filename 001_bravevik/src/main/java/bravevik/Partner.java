/*
 * Holds a partner's id, name, sprite ids and ability texts. The two sprites are looked up lazily
 * through the current Case's sprite manager on first access and then cached. SaveToXml always
 * writes Id and Name and writes each optional field only when it is non-null. The reader
 * constructor reads the same elements in the same order and uses ElementExists so that absent
 * optional fields stay null.
 */
package bravevik;

import java.io.IOException;

import bravevik.CaseInformation.Case;
import bravevik.CaseInformation.CaseXmlReader;
import bravevik.CaseInformation.CaseXmlWriter;

public class Partner
{
    /**
     * Caches that stay null until their getters first resolve them from the matching sprite id.
     */
    private Sprite iconSprite;
    private Sprite profileImageSprite;

    private String id;
    private String name;
    private String iconSpriteId;
    private String profileImageSpriteId;
    private String passiveAbilityDescription;
    private String activeAbilityDescription;
    private String conversationActiveAbilityName;

    /**
     * Only id and name are set; the sprite ids and ability texts stay null until their setters run
     * or the XML supplies them.
     */
    public Partner(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconSpriteId() {
        return iconSpriteId;
    }

    public void setIconSpriteId(String iconSpriteId) {
        // Changing the id does not clear a sprite that getIconSprite already cached, so that
        // getter keeps returning the earlier sprite. The same holds for the profile image.
        this.iconSpriteId = iconSpriteId;
    }

    public Sprite getIconSprite() {
        // If the lookup returns null, the check repeats on the next call instead of caching the
        // null.
        if(this.iconSprite == null)
        {
            this.iconSprite = Case.getInstance().getSpriteManager().GetSpriteFromId(this.getIconSpriteId());
        }
        return this.iconSprite;
    }

    public String getProfileImageSpriteId() {
        return profileImageSpriteId;
    }

    public void setProfileImageSpriteId(String profileImageSpriteId) {
        this.profileImageSpriteId = profileImageSpriteId;
    }

    public Sprite getProfileImageSprite() {
        if(this.profileImageSprite == null)
        {
            this.profileImageSprite = Case.getInstance().getSpriteManager().GetSpriteFromId(this.getProfileImageSpriteId());
        }
        return this.profileImageSprite;
    }

    public String getPassiveAbilityDescription() {
        return passiveAbilityDescription;
    }

    public void setPassiveAbilityDescription(String passiveAbilityDescription) {
        this.passiveAbilityDescription = passiveAbilityDescription;
    }

    public String getActiveAbilityDescription() {
        return activeAbilityDescription;
    }

    public void setActiveAbilityDescription(String activeAbilityDescription) {
        this.activeAbilityDescription = activeAbilityDescription;
    }

    public String getConversationActiveAbilityName() {
        return conversationActiveAbilityName;
    }

    public void setConversationActiveAbilityName(String conversationActiveAbilityName) {
        this.conversationActiveAbilityName = conversationActiveAbilityName;
    }

    public void SaveToXml(CaseXmlWriter writer) throws IOException
    {
        writer.StartElement("Partner");

        // Id and Name are written even when null, while the fields below are skipped when null.
        writer.WriteTextElement("Id", this.id);
        writer.WriteTextElement("Name", this.name);
        if(this.iconSpriteId != null)
        {
            // Sprite ids are written with WriteSpriteId but read back with ReadTextElement in the
            // reader constructor.
            writer.WriteSpriteId("IconSpriteId", this.iconSpriteId);
        }
        if(this.profileImageSpriteId != null)
        {
            writer.WriteSpriteId("ProfileImageSpriteId", this.profileImageSpriteId);
        }
        if(this.passiveAbilityDescription != null)
        {
            writer.WriteTextElement("PassiveAbilityDescription", this.passiveAbilityDescription);
        }
        if(this.activeAbilityDescription != null)
        {
            writer.WriteTextElement("ActiveAbilityDescription", this.activeAbilityDescription);
        }
        if(this.conversationActiveAbilityName != null)
        {
            writer.WriteTextElement("ConversationActiveAbilityName", this.conversationActiveAbilityName);
        }

        writer.EndElement();
    }

    public Partner(CaseXmlReader reader)
    {
        reader.StartElement("Partner");

        this.id = reader.ReadTextElement("Id");
        this.name = reader.ReadTextElement("Name");
        // Each optional element is read only if present, so files written with null fields load
        // back with those fields null.
        if(reader.ElementExists("IconSpriteId"))
        {
            this.iconSpriteId = reader.ReadTextElement("IconSpriteId");
        }
        if(reader.ElementExists("ProfileImageSpriteId"))
        {
            this.profileImageSpriteId = reader.ReadTextElement("ProfileImageSpriteId");
        }
        if(reader.ElementExists("PassiveAbilityDescription"))
        {
            this.passiveAbilityDescription = reader.ReadTextElement("PassiveAbilityDescription");
        }
        if(reader.ElementExists("ActiveAbilityDescription"))
        {
            this.activeAbilityDescription = reader.ReadTextElement("ActiveAbilityDescription");
        }
        if(reader.ElementExists("ConversationActiveAbilityName"))
        {
            this.conversationActiveAbilityName = reader.ReadTextElement("ConversationActiveAbilityName");
        }

        reader.EndElement();
    }
}
