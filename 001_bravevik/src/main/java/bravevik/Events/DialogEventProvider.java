/*
 * Static hub that fans each dialog event out to every registered DialogEventListener, with one
 * Raise method per callback. Listeners live in a single shared list for the life of the program,
 * so each must be removed with ClearListener when its owner goes away, or it keeps receiving
 * events. Dispatch is synchronous and follows registration order. A listener that throws stops
 * later listeners from hearing that event.
 */
package bravevik.Events;

import java.util.ArrayList;

import bravevik.Dialog;
import bravevik.DirectNavigationDirection;

public class DialogEventProvider {
	private static ArrayList<DialogEventListener> listenerList = new ArrayList<DialogEventListener>();

	public static void RegisterListener(DialogEventListener listener) {
		// Avoid Listener List to autoextend itself
		if (!listenerList.contains(listener)) {
			listenerList.add(listener);	
		}
	}
	
	/**
	 * Removing a listener that was never registered has no effect, because ArrayList.remove then
	 * just returns false.
	 */
	public static void ClearListener(DialogEventListener listener) {
		listenerList.remove(listener);
	}
	
	public static void RaiseSpeakerEmotionChanged(Dialog sender, String newEmotionId) {
		// The size is read on each pass, so a listener registered by a callback during this loop
		// is also called for the current event.
		for( int i = 0; i < listenerList.size(); i++ ) {
			listenerList.get(i).OnDialogSpeakerEmotionChanged(sender, newEmotionId);
		} 
	}
	
	public static void RaiseOtherEmotionChanged(Dialog sender, String newEmotionId) {
		for( int i = 0; i < listenerList.size(); i++ ) {
			listenerList.get(i).OnDialogOtherEmotionChanged(sender, newEmotionId);
		} 
	}
	
	public static void RaiseNextFrame(Dialog sender) {
		for( int i = 0; i < listenerList.size(); i++ ) {
			listenerList.get(i).OnDialogNextFrame(sender);
		} 
	}
	
	public static void RaisePlayerDamaged(Dialog sender) {
		for( int i = 0; i < listenerList.size(); i++ ) {
			listenerList.get(i).OnDialogPlayerDamaged(sender);
		} 
	}
	
	public static void RaiseOpponentDamaged(Dialog sender) {
		for( int i = 0; i < listenerList.size(); i++ ) {
			listenerList.get(i).OnDialogOpponentDamaged(sender);
		} 
	}
	
	public static void RaiseSpeakerStartedShaking(Dialog sender) {
		for( int i = 0; i < listenerList.size(); i++ ) {
			listenerList.get(i).OnDialogSpeakerStartedShaking(sender);
		} 
	}
	
	public static void RaiseSpeakerMouthStateChanged(Dialog sender, boolean isOn) {
		for( int i = 0; i < listenerList.size(); i++ ) {
			listenerList.get(i).OnDialogSpeakerMouthStateChanged(sender, isOn);
		} 
	}
	
	public static void RaiseDirectlyNavigated(Dialog sender, DirectNavigationDirection direction) {
		for( int i = 0; i < listenerList.size(); i++ ) {
			listenerList.get(i).OnDialogDirectlyNavigated(sender, direction);
		} 
	}
	
	public static void RaisePressForInfoClicked(Dialog sender) {
		for( int i = 0; i < listenerList.size(); i++ ) {
			listenerList.get(i).OnDialogPressForInfoClicked(sender);
		} 
	}
	
	public static void RaiseUsePartner(Dialog sender) {
		for( int i = 0; i < listenerList.size(); i++ ) {
			listenerList.get(i).OnDialogUsePartner(sender);
		} 
	}
	
	/**
	 * The evidenceId is forwarded exactly as given; nothing here checks it against null or unknown
	 * ids.
	 */
	public static void RaiseEvidencePresented(Dialog sender, String evidenceId) {
		for( int i = 0; i < listenerList.size(); i++ ) {
			listenerList.get(i).OnDialogEvidencePresented(sender, evidenceId);
		} 
	}
	
	public static void RaiseEndRequested(Dialog sender) {
		for( int i = 0; i < listenerList.size(); i++ ) {
			listenerList.get(i).OnDialogEndRequested(sender);
		} 
	}
}
