/*
 * setPartnerId finds the partner in the current case and wraps its passive and active ability
 * descriptions into lines once, so Draw only lays out stored lines. Draw queues the background,
 * the profile sprite, the name and those lines on the render thread, one line height apart. The
 * static Initialize must run before either method, since both read the shared background image and
 * fonts.
 */
package bravevik.GameUi;

import java.util.ArrayList;

import bravevik.CaseInformation.Case;
import bravevik.Partner;
import bravevik.PersistentThreads.RenderThread;
import bravevik.Settings;
import bravevik.Sprite;
import bravevik.Vector2;

import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.UnicodeFont;

/**
 * A panel about a partner: profile image, name and the two ability descriptions, centred near the
 * top of the screen and drawn shifted by a horizontal offset so that callers can slide it.
 */
public class PartnerInformation
{
    private static final int PanelTop = 40;
    private static final int Margin = 20;

    private static Image backgroundImage;
    private static UnicodeFont nameFont;
    private static UnicodeFont descriptionFont;

    private Partner partner;
    private ArrayList<String> descriptionLines = new ArrayList<String>();

    public static void Initialize(Image backgroundImage, UnicodeFont nameFont, UnicodeFont descriptionFont)
    {
        PartnerInformation.backgroundImage = backgroundImage;
        PartnerInformation.nameFont = nameFont;
        PartnerInformation.descriptionFont = descriptionFont;
    }

    /**
     * Looks the partner up and wraps its ability descriptions to the panel's text column.
     */
    public void setPartnerId(String partnerId)
    {
        partner = Case.getInstance().getPartnerManager().GetPartnerFromId(partnerId);
        descriptionLines.clear();

        if (partner == null)
        {
            // An unknown id leaves no lines, and Draw then shows only the empty background.
            return;
        }

        // Example: a 600-pixel background gives a text column starting at 200 and 600 - 200 - 20 =
        // 380 pixels wide.
        float width = backgroundImage.getWidth() - getTextLeft() - Margin;
        String[] descriptions = { partner.getPassiveAbilityDescription(), partner.getActiveAbilityDescription() };
        for (String description : descriptions)
        {
            if (description == null)
            {
                continue;
            }

            String line = "";
            for (String word : description.split(" "))
            {
                // A line breaks only when it already has words, so a single word wider than the
                // column still gets a line of its own.
                if (!line.isEmpty() && descriptionFont.getWidth(line + " " + word) > width)
                {
                    descriptionLines.add(line);
                    line = word;
                }
                else
                {
                    line = line.isEmpty() ? word : line + " " + word;
                }
            }
            descriptionLines.add(line);
            // The empty line leaves a blank line after each description, separating the two
            // abilities.
            descriptionLines.add("");
        }
    }

    public void Draw(GameContainer gc, Graphics g, int xOffset)
    {
        // Example: a 960-wide display and a 600-wide background give (960 - 600) / 2 = 180, plus
        // xOffset.
        float left = (float)(Settings.DisplayBounds.getX() - backgroundImage.getWidth()) / 2 + xOffset;
        RenderThread.getInstance().AddImageToRenderQueue(backgroundImage, left, PanelTop);

        if (partner == null)
        {
            return;
        }

        // The sprite is fetched only when the partner has a profile image id.
        Sprite profileImage = partner.getProfileImageSpriteId() != null ? partner.getProfileImageSprite() : null;
        if (profileImage != null)
        {
            profileImage.Draw(gc, g, new Vector2(left + Margin, PanelTop + Margin));
        }

        float y = PanelTop + Margin;
        RenderThread.getInstance().AddStringToRenderQueue(nameFont, left + getTextLeft(), y, partner.getName());
        // The first description line starts one name line height plus half the margin (10 pixels)
        // below the name.
        y += nameFont.getLineHeight() + Margin / 2;

        for (String line : descriptionLines)
        {
            RenderThread.getInstance().AddStringToRenderQueue(descriptionFont, left + getTextLeft(), y, line);
            y += descriptionFont.getLineHeight();
        }
    }

    /**
     * The text column starts right of the profile image slot, a third of the panel.
     */
    private float getTextLeft()
    {
        return backgroundImage.getWidth() / 3;
    }
}
