/*
 * Static registry that forwards image button clicks to every registered listener in order. Every
 * listener hears clicks from every image button and gets no index, so it must compare the sender
 * to tell buttons apart.
 */
package bravevik.Events;

import java.util.ArrayList;

import bravevik.GameUi.ImageButton;

public class ImageButtonEventProvider {
	private static ArrayList<ImageButtonEventListener> listenerList = new ArrayList<ImageButtonEventListener>();

	public static void RegisterListener(ImageButtonEventListener listener) {
		// Avoid Listener List to autoextend itself
		if (!listenerList.contains(listener)) {
			listenerList.add(listener);	
		}
	}
	
	public static void ClearListener(ImageButtonEventListener listener) {
		listenerList.remove(listener);
	}
	
	public static void RaiseClicked(ImageButton sender) {
		for( int i = 0; i < listenerList.size(); i++ ) {
			listenerList.get(i).OnButtonClicked(sender);
		} 
	}
}
