/*
 * Callback for a button click, carrying the clicked button and an index.
 */
package bravevik.Events;

import bravevik.GameUi.Button;

public interface ButtonEventListener {
	public void OnButtonClicked(Button sender, int selectedIndex);
}
