/*
 * Static registry that relays location exits, together with the destination, to each registered
 * listener in registration order.
 */
package bravevik.Events;

import java.util.ArrayList;

import bravevik.Location;

public class LocationEventProvider {
	private static ArrayList<LocationEventListener> listenerList = new ArrayList<LocationEventListener>();

	public static void RegisterListener(LocationEventListener listener) {
		// Avoid Listener List to autoextend itself
		if (!listenerList.contains(listener)) {
			listenerList.add(listener);	
		}
	}
	
	/**
	 * The list is static, so listeners stay registered across location changes until they are
	 * removed here.
	 */
	public static void ClearListener(LocationEventListener listener) {
		listenerList.remove(listener);
	}
	
	public static void RaiseExited(Location sender, Location targetLocation) {
		for( int i = 0; i < listenerList.size(); i++ ) {
			listenerList.get(i).OnLocationExited(sender, targetLocation);
		} 
	}
}
