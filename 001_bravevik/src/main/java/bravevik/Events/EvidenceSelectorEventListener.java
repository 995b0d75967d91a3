package bravevik.Events;

import bravevik.EvidenceSelector;

public interface EvidenceSelectorEventListener {
	/**
	 * Called for every EvidenceSelector; evidenceId names the presented evidence.
	 */
	public void OnEvidenceSelectorEvidencePresented(EvidenceSelector sender, String evidenceId);
}
