package bravevik;

import java.io.IOException;

import bravevik.CaseInformation.CaseXmlReader;
import bravevik.CaseInformation.CaseXmlWriter;
import bravevik.PersistentThreads.RenderThread;

import org.newdawn.slick.Font;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;

/**
 * An interrogation fought with health: the player's and the opponent's health are shown in the
 * top corners, player on the left, and the dialog's damage events lower them. It cannot be left
 * part way, so it needs no end-requested block.
 */
public class Confrontation extends Interrogation
{
    private static final int InitialHealth = 5;
    private static final int HealthMargin = 10;

    private static Image healthCircleImage;
    private static Font numberingFont;

    private int playerHealth = InitialHealth;
    public int getPlayerHealth() { return playerHealth; }

    private int opponentHealth = InitialHealth;
    public int getOpponentHealth() { return opponentHealth; }

    public static void Initialize(Image healthCircleImage, Font numberingFont)
    {
        Confrontation.healthCircleImage = healthCircleImage;
        Confrontation.numberingFont = numberingFont;
    }

    public Confrontation()
    {
    }

    @Override
    protected boolean getCanExit()
    {
        return false;
    }

    /**
     * Both sides start at full health, and the dialogs reach this confrontation through the state.
     */
    @Override
    public void Begin(State state)
    {
        super.Begin(state);

        playerHealth = InitialHealth;
        opponentHealth = InitialHealth;

        state.setCurrentConfrontation(this);

        // Dialogs are built on their first Begin, so this reaches them in time.
        for (int i = 0; i < actionList.size(); i++)
        {
            ShowDialogAction showDialogAction = Utils.as(actionList.get(i), ShowDialogAction.class);
            if (showDialogAction != null)
            {
                showDialogAction.setIsInConfrontation(true);
            }
        }
    }

    public void DamagePlayer()
    {
        if (playerHealth > 0)
        {
            playerHealth--;
        }
    }

    public void DamageOpponent()
    {
        if (opponentHealth > 0)
        {
            opponentHealth--;
        }
    }

    @Override
    public void Draw(GameContainer gc, Graphics g) throws SlickException
    {
        super.Draw(gc, g);

        DrawHealth(HealthMargin, playerHealth);
        DrawHealth((float)Settings.DisplayBounds.getX() - HealthMargin - healthCircleImage.getWidth(), opponentHealth);
    }

    /**
     * The health circle with the number centred on it.
     */
    private void DrawHealth(float x, int health)
    {
        String healthText = Integer.toString(health);

        RenderThread.getInstance().AddImageToRenderQueue(healthCircleImage, x, HealthMargin);
        RenderThread.getInstance().AddStringToRenderQueue(numberingFont,
            x + (healthCircleImage.getWidth() - numberingFont.getWidth(healthText)) / 2.0f,
            HealthMargin + (healthCircleImage.getHeight() - numberingFont.getHeight(healthText)) / 2.0f,
            healthText);
    }

    @Override
    public void SaveToXml(CaseXmlWriter writer) throws IOException
    {
        writer.StartElement("Confrontation");
        SaveToXmlCore(writer);
        writer.EndElement();
    }

    public Confrontation(CaseXmlReader reader)
    {
        Initialize();

        reader.StartElement("Confrontation");
        LoadFromXmlCore(reader);
        reader.EndElement();
    }
}
