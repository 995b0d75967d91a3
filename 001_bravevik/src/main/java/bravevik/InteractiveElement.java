/*
 * Contract for player-interactable objects: center point, interaction bounds, and starting
 * interaction through a location.
 */
package bravevik;

import org.newdawn.slick.geom.Rectangle;

public interface InteractiveElement {
    public Vector2 GetCenterPoint();
    public Rectangle GetBoundsForInteraction();
    public void BeginInteraction(Location location);
}
