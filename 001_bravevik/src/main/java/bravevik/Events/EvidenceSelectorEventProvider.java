/*
 * Static registry that relays evidence presentations from an evidence selector to each registered
 * listener, in registration order.
 */
package bravevik.Events;

import java.util.ArrayList;

import bravevik.EvidenceSelector;

public class EvidenceSelectorEventProvider {
	private static ArrayList<EvidenceSelectorEventListener> listenerList = new ArrayList<EvidenceSelectorEventListener>();

	/**
	 * Registering the same listener twice keeps only one entry, so that listener hears each
	 * presentation once.
	 */
	public static void RegisterListener(EvidenceSelectorEventListener listener) {
		// Avoid Listener List to autoextend itself
		if (!listenerList.contains(listener)) {
			listenerList.add(listener);	
		}
	}
	
	public static void ClearListener(EvidenceSelectorEventListener listener) {
		listenerList.remove(listener);
	}
	
	/**
	 * Every listener is notified in turn; one can stop the rest from hearing the event only by
	 * throwing.
	 */
	public static void RaiseEvidencePresented(EvidenceSelector sender, String evidenceId) {
		for( int i = 0; i < listenerList.size(); i++ ) {
			listenerList.get(i).OnEvidenceSelectorEvidencePresented(sender, evidenceId);
		}
	}
}
