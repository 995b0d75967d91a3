/*
 * Callback fired when a location is left, naming the location being moved to.
 */
package bravevik.Events;

import bravevik.Location;

public interface LocationEventListener {
	public void OnLocationExited(Location sender, Location targetLocation);
}
