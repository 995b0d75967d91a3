/*
 * Callback contract through which a dialog reports presentation changes (emotions, mouth state,
 * shaking, frame advances), damage to the player or the opponent, and player actions (navigation,
 * pressing, partner, evidence, ending). Each call passes the dialog as its sender.
 */
package bravevik.Events;

import bravevik.Dialog;
import bravevik.DirectNavigationDirection;

public interface DialogEventListener {
	public void OnDialogSpeakerEmotionChanged(Dialog sender, String newEmotionId);
	public void OnDialogOtherEmotionChanged(Dialog sender, String newEmotionId);

	public void OnDialogNextFrame(Dialog sender);

	public void OnDialogPlayerDamaged(Dialog sender);
	public void OnDialogOpponentDamaged(Dialog sender);

	public void OnDialogSpeakerStartedShaking(Dialog sender);
	public void OnDialogSpeakerMouthStateChanged(Dialog sender, boolean isOn);

	public void OnDialogDirectlyNavigated(Dialog sender, DirectNavigationDirection direction);
	public void OnDialogPressForInfoClicked(Dialog sender);
	public void OnDialogUsePartner(Dialog sender);
	public void OnDialogEvidencePresented(Dialog sender, String evidenceId);

	public void OnDialogEndRequested(Dialog sender);
}
