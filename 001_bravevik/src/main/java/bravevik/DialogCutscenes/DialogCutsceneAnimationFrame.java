/*
 * One timed step of a cutscene animation: over its duration it moves and recolours elements named
 * by id and may swap in a new background. Changes are collected in maps keyed by element id; Begin
 * looks each id up in the shared dialog cutscene manager and gives that element a target to ease
 * toward over msDuration. The owning animation reads the duration and the new background id to run
 * its own cross-fade. The same data is written to and read from case XML.
 */
package bravevik.DialogCutscenes;

import java.io.IOException;
import java.util.HashMap;

import bravevik.CaseInformation.Case;
import bravevik.CaseInformation.CaseXmlReader;
import bravevik.CaseInformation.CaseXmlWriter;
import bravevik.Vector2;

import org.newdawn.slick.Color;

public class DialogCutsceneAnimationFrame {

	/**
	 * Length of the frame in milliseconds; it times both the element eases and the background
	 * fade.
	 */
	private int msDuration;
	// Begin Property "MsDuration"
	public int getMsDuration() {
		return this.msDuration;
	}
	// End Property "MsDuration"

	private String newBackgroundTextureId;
	// Begin Property "NewBackgroundTextureId"
	public String getNewBackgroundTextureId() {
		return this.newBackgroundTextureId;
	}
	// End Property "NewBackgroundTextureId"

	private HashMap<String, Vector2> positionChangeHashMap;
	/**
	 * Tints are held as Slick Colors with float channels; Begin scales them back to integers from
	 * 0 to 255.
	 */
	private HashMap<String, Color> tintChangeHashMap;
	
	public DialogCutsceneAnimationFrame(int msDuration) {
		this.msDuration = msDuration;
		this.positionChangeHashMap = new HashMap<String, Vector2>();
		this.tintChangeHashMap = new HashMap<String, Color>();
	}

	public void AddPositionChange(String elementId, int newXPosition,
			int newYPosition) {
		// A second change for the same id replaces the first.
		this.positionChangeHashMap.put(elementId, new Vector2(newXPosition,
				newYPosition));
	}

	public void AddTintChange(String elementId, int newATint, int newRTint,
			int newGTint, int newBTint) {
		// Slick's int Color constructor takes red, green, blue, then alpha, so the alpha argument
		// goes last.
		this.tintChangeHashMap.put(elementId, new Color(newRTint, newGTint,
				newBTint, newATint));
	}

	public void AddBackgroundChange(String newBackgroundTextureId) {
		this.newBackgroundTextureId = newBackgroundTextureId;
	}

	public void Begin() {
		// Keys are copied to an array before the loop; HashMap order is unspecified, which is
		// harmless here because each id gets its own target.
		String[] positionChangeIds = this.positionChangeHashMap.keySet()
				.toArray(new String[0]);
		for (int i = 0; i < positionChangeIds.length; i++) {
			DialogCutsceneAnimationElement element = Case.getInstance()
					.getDialogCutsceneManager()
					.GetElementFromId(positionChangeIds[i]);
			Vector2 newPosition = this.positionChangeHashMap
					.get(positionChangeIds[i]);
			// Ids with no element in the manager are skipped.
			if (element != null) {
				element.SetTargetPosition((int) newPosition.getX(),
						(int) newPosition.getY(), this.msDuration);
			}
		}

		String[] tintChangeIds = this.tintChangeHashMap.keySet().toArray(
				new String[0]);
		for (int i = 0; i < tintChangeIds.length; i++) {
			DialogCutsceneAnimationElement element = Case.getInstance()
					.getDialogCutsceneManager()
					.GetElementFromId(tintChangeIds[i]);
			// Channels go back from 0 to 1 floats to integers by multiplying by 255 and
			// truncating, so a stored 1.0 becomes 255.
			Color newTint = this.tintChangeHashMap.get(tintChangeIds[i]);
			if (element != null) {
				// TODO: Extract magic numbers
				element.SetTargetTint((int) (255f * newTint.a),
						(int) (255f * newTint.r), (int) (255f * newTint.g),
						(int) (255f * newTint.b), this.msDuration);
			}
		}
	}
	
	void SaveAsXml(CaseXmlWriter writer) throws IOException {
		writer.StartElement("DialogCutsceneAnimationFrame");

		writer.WriteIntElement("MsDuration", this.msDuration);

		writer.StartElement("PositionChangeHashMap");
		// Entries are written in HashMap order, which can differ between saves of the same data.
		String[] ids = this.positionChangeHashMap.keySet().toArray(
				new String[0]);
		for (int i = 0; i < ids.length; i++) {
			writer.StartElement("Entry");
			String id = ids[i];
			writer.WriteTextElement("Id", id);
			writer.StartElement("PositionChange");
			this.positionChangeHashMap.get(id).SaveToXml(writer);
			writer.EndElement();
			writer.EndElement();
		}
		writer.EndElement();

		writer.StartElement("TintChangeHashMap");
		ids = this.tintChangeHashMap.keySet().toArray(new String[0]);
		for (int i = 0; i < ids.length; i++) {
			writer.StartElement("Entry");
			String id = ids[i];
			writer.WriteTextElement("Id", id);
			writer.StartElement("TintChange");
			writer.WriteColorElement(this.tintChangeHashMap.get(id));
			writer.EndElement();
			writer.EndElement();
		}
		writer.EndElement();
		
		// The background is optional in the XML, matched by the ElementExists check when reading.
		if (this.newBackgroundTextureId != null) {
			writer.WriteSpriteId("NewBackgroundTextureId",
					this.newBackgroundTextureId);
		}

		writer.EndElement();
	}
	
	/**
	 * Mirrors SaveAsXml element by element; each entry reads its id, then its nested position or
	 * colour.
	 */
	public DialogCutsceneAnimationFrame(CaseXmlReader reader) {
		this.positionChangeHashMap = new HashMap<String, Vector2>();
		this.tintChangeHashMap = new HashMap<String, Color>();
		
		reader.StartElement("DialogCutsceneAnimationFrame");

		this.msDuration = reader.ReadIntElement("MsDuration");

		reader.StartElement("PositionChangeHashMap");
		reader.StartList("Entry");
		while (reader.MoveToNextListItem()) {
			String id = reader.ReadTextElement("Id");
			reader.StartElement("PositionChange");
			Vector2 positionChange = new Vector2(reader);
			reader.EndElement();
			this.positionChangeHashMap.put(id, positionChange);
		}
		reader.EndElement();

		reader.StartElement("TintChangeHashMap");
		reader.StartList("Entry");
		while (reader.MoveToNextListItem()) {
			String id = reader.ReadTextElement("Id");
			reader.StartElement("TintChange");
			Color tintChange = reader.ReadColorElement();
			reader.EndElement();
			this.tintChangeHashMap.put(id, tintChange);
		}
		reader.EndElement();
		
		if (reader.ElementExists("NewBackgroundTextureId")) {
			this.newBackgroundTextureId = reader
					.ReadTextElement("NewBackgroundTextureId");
		}
		
		reader.EndElement();
	}

}
