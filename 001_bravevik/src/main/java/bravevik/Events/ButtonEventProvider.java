/*
 * Static registry that relays button clicks to each registered listener in the order they were
 * added. Registration ignores a listener that is already present, so no listener is called twice
 * for one click.
 */
package bravevik.Events;

import java.util.ArrayList;

import bravevik.GameUi.Button;

public class ButtonEventProvider {
	private static ArrayList<ButtonEventListener> listenerList = new ArrayList<ButtonEventListener>();

	public static void RegisterListener(ButtonEventListener listener) {
		// Avoid Listener List to autoextend itself
		if (!listenerList.contains(listener)) {
			listenerList.add(listener);	
		}
	}
	
	public static void ClearListener(ButtonEventListener listener) {
		listenerList.remove(listener);
	}
	
	public static void RaiseClicked(Button sender, int selectedIndex) {
		for( int i = 0; i < listenerList.size(); i++ ) {
			listenerList.get(i).OnButtonClicked(sender, selectedIndex);
		} 
	}
}
