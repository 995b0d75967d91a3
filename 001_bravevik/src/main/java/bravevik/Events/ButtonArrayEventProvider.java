/*
 * Global static registry that relays button array clicks and cancels to every registered listener,
 * in registration order. Because the list is static, a listener stays registered for the life of
 * the program until ClearListener removes it.
 */
package bravevik.Events;

import java.util.ArrayList;

import bravevik.GameUi.ButtonArray;

public class ButtonArrayEventProvider {
	private static ArrayList<ButtonArrayEventListener> listenerList = new ArrayList<ButtonArrayEventListener>();

	public static void RegisterListener(ButtonArrayEventListener listener) {
		// Avoid Listener List to autoextend itself
		if (!listenerList.contains(listener)) {
			listenerList.add(listener);	
		}
	}
	
	public static void ClearListener(ButtonArrayEventListener listener) {
		listenerList.remove(listener);
	}
	
	public static void RaiseButtonClicked(ButtonArray sender, int selectedIndex) {
		// The size is read again on each pass, so a listener added during this dispatch is also
		// called for the current event.
		for( int i = 0; i < listenerList.size(); i++ ) {
			listenerList.get(i).OnButtonArrayButtonClicked(sender, selectedIndex);
		} 
	}
	
	public static void RaiseCanceled(ButtonArray sender) {
		for( int i = 0; i < listenerList.size(); i++ ) {
			listenerList.get(i).OnButtonArrayCanceled(sender);
		} 
	}
}
