/*
 * Callback contract for a button array that reports either a chosen index or a cancel.
 */
package bravevik.Events;

import bravevik.GameUi.ButtonArray;

public interface ButtonArrayEventListener {
	public void OnButtonArrayButtonClicked(ButtonArray sender, int selectedIndex);
	public void OnButtonArrayCanceled(ButtonArray sender);
}
