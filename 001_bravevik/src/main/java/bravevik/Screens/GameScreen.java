package bravevik.Screens;

import bravevik.CaseInformation.Case;
import bravevik.CaseInformation.CaseParseException;
import bravevik.CaseInformation.Content;
import bravevik.Events.LocationEventListener;
import bravevik.Events.LocationEventProvider;
import bravevik.Location;

import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;

/**
 * Plays the loaded case: begins its initial location, enters the target of each exit, and
 * finishes back to the title when the case is finished.
 */
public class GameScreen extends Screen implements LocationEventListener {

    private Location currentLocation;

    @Override
    public void Init() throws SlickException {
        super.Init();
        nextScreenId = "TitleScreen";
        LocationEventProvider.RegisterListener(this);
        Content content = Case.getInstance().getContent();
        currentLocation = content.GetLocationFromId(content.getInitialLocationId());
        currentLocation.Begin(null);
    }

    @Override
    public void Update(GameContainer gc, int delta) throws SlickException {
        try {
            currentLocation.Update(gc, delta);
        } catch (CaseParseException ex) {
            throw new SlickException(ex.getMessage(), ex);
        }
        if (Case.getInstance().getIsFinished()) {
            LocationEventProvider.ClearListener(this);
            isFinished = true;
        }
    }

    @Override
    public void Draw(GameContainer gc, Graphics g) throws SlickException {
        try {
            currentLocation.Draw(gc, g);
        } catch (CaseParseException ex) {
            throw new SlickException(ex.getMessage(), ex);
        }
    }

    /**
     * The target location starts at the position it keeps for the location left.
     */
    public void OnLocationExited(Location sender, Location targetLocation) {
        currentLocation = targetLocation;
        currentLocation.Begin(sender.getId());
    }
}
