/*
 * Callback for an image button click, passing only the button that was clicked.
 */
package bravevik.Events;

import bravevik.GameUi.ImageButton;

public interface ImageButtonEventListener {
	public void OnButtonClicked(ImageButton sender);
}
