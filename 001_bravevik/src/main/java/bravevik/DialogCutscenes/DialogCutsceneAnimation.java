/*
 * Plays a cutscene as a sequence of timed frames over a background sprite and a set of shared
 * elements. Elements are registered by id in the case-wide dialog cutscene manager and looked up
 * again through it, so this class and its frames move the same instances. Begin must run before
 * Update and Draw: it moves to the first frame, whose Begin gives elements new position and tint
 * targets. A frame that names a new background starts a cross-fade whose sprite is drawn over the
 * old one and becomes the background when its ease ends. MoveToNextFrame advances until the frames
 * run out, which sets the finished flag.
 */
package bravevik.DialogCutscenes;

import java.io.IOException;
import java.util.ArrayList;

import bravevik.CaseInformation.Case;
import bravevik.CaseInformation.CaseXmlReader;
import bravevik.CaseInformation.CaseXmlWriter;
import bravevik.EasingFunctions.EasingFunction;
import bravevik.EasingFunctions.LinearEase;
import bravevik.Sprite;
import bravevik.Vector2;

import org.newdawn.slick.Color;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;

public class DialogCutsceneAnimation {
	
	/**
	 * Resolved lazily from backgroundTextureId; Begin and Reset clear it, so the next access looks
	 * it up again.
	 */
	private Sprite backgroundSprite;
	/**
	 * Ids in the order elements were added; this is also the draw order, so later elements are
	 * drawn over earlier ones.
	 */
	private ArrayList<String> elementIdList;
	private ArrayList<DialogCutsceneAnimationElement> elementList;
	private ArrayList<DialogCutsceneAnimationFrame> frameList;
	/**
	 * Index of the current frame; Begin sets it to -1 so that its first MoveToNextFrame lands on
	 * frame 0.
	 */
	private int frameIndex;
	
	/**
	 * Incoming background during a cross-fade, null when no fade runs; wherever it is set back to
	 * null, the opacity is set to 0 and the ease to null as well.
	 */
	private Sprite replacementBackgroundSprite;
	/**
	 * Alpha of the incoming background, from 0 to 1 along its linear ease; 400 ms into a 1000 ms
	 * frame it is 0.4.
	 */
	private double replacementBackgroundSpriteOpacity;
	private EasingFunction replacementBackgroundSpriteOpacityEase;

	// Begin Property "Id"
	public String getId() {
		return this.id;
	}
	public void setId(String value) {
		this.id = value;
	}
	private String id;
	// End Property "Id"
	
	private int changeBackgroundCount;
	// Begin Property "ChangeBackgroundCount"
	public int getChangeBackgroundCount() {
		return this.changeBackgroundCount;
	}
	public void incrementChangeBackgroundCount() {
		this.changeBackgroundCount++;
	}
	// End Property "ChangeBackgroundCount"
	
	private String backgroundTextureId;
	// Begin Property "BackgroundTextureId"
	public String getBackgroundTextureId() {
		return this.backgroundTextureId;
	}
	public void setBackgroundTextureId(String value) {
		this.backgroundTextureId = value;
	}
	// End Property "BackgroundTextureId"
	
	public Sprite getBackgroundSprite() {
		if (this.backgroundSprite == null) {
			this.backgroundSprite = Case.getInstance().getSpriteManager()
					.GetSpriteFromId(this.getBackgroundTextureId());
		}
		return this.backgroundSprite;
	}
	
	public ArrayList<DialogCutsceneAnimationElement> getElementList() {
		// Built once on first use and cached, so ids added through AddElement after that call are
		// not included.
		if (this.elementList == null) {
			this.elementList = new ArrayList<DialogCutsceneAnimationElement>();
			for (int i = 0; i < this.elementIdList.size(); i++) {
				this.elementList.add(Case.getInstance()
						.getDialogCutsceneManager().GetElementFromId(
								this.elementIdList.get(i)));
			}
		}
		return this.elementList;
	}
	
	private boolean isFinished;
	// Begin Property "IsFinished"
	public boolean getIsFinished() {
		return this.isFinished;
	}
	public void setIsFinished(boolean value) {
		this.isFinished = value;
	}
	// End Property "IsFinished"

	public DialogCutsceneAnimation() {
		this.backgroundTextureId = null;
		this.elementIdList = new ArrayList<String>();
		this.frameList = new ArrayList<DialogCutsceneAnimationFrame>();
		this.changeBackgroundCount = 0;
	}
	
	public void AddElement(String id,
			DialogCutsceneAnimationElement element) {
		// Storing the element in the shared manager under id lets frames that name this id reach
		// the same object.
		Case.getInstance().getDialogCutsceneManager()
				.AddElement(id, element);
		this.elementIdList.add(id);
	}
	
	public void AddFrame(DialogCutsceneAnimationFrame frame) {
		this.frameList.add(frame);
	}
	
	public void Begin() {
		// Elements are not put back to their original values here; Reset does that.
		this.setIsFinished(false);
		this.backgroundSprite = null;
		this.replacementBackgroundSprite = null;
		this.replacementBackgroundSpriteOpacity = 0;
		this.replacementBackgroundSpriteOpacityEase = null;
		this.frameIndex = -1;
		// Starts frame 0; with no frames at all the animation is marked finished at once.
		this.MoveToNextFrame();
	}
	
	public void Update(GameContainer gc, int delta) {
		if (this.replacementBackgroundSprite != null) {
			// The ease is stepped before it is read, so the opacity reflects this update's delta.
			this.replacementBackgroundSpriteOpacityEase.Update(gc, delta);
			this.replacementBackgroundSpriteOpacity = this.replacementBackgroundSpriteOpacityEase
					.GetCurrentValue();
			if (this.replacementBackgroundSpriteOpacityEase
					.getIsFinished()) {
				// On completion the incoming sprite becomes the base background and the fade state
				// is cleared, so later Draw calls show it at full opacity.
				this.backgroundSprite = this.replacementBackgroundSprite;
				this.replacementBackgroundSprite = null;
				this.replacementBackgroundSpriteOpacity = 0;
				this.replacementBackgroundSpriteOpacityEase = null;
			}
		}

		ArrayList<DialogCutsceneAnimationElement> elementList = this
				.getElementList();
		for (int i = 0; i < elementList.size(); i++) {
			elementList.get(i).Update(gc, delta);
		}
	}
	
	public void Draw(GameContainer gc, Graphics g) {
		// Layers are drawn in order: background at the origin, then the fading sprite with a white
		// tint and the current alpha, then elements in list order.
		this.getBackgroundSprite().Draw(gc, g, new Vector2(0, 0));
		
		if (this.replacementBackgroundSprite != null) {
			this.replacementBackgroundSprite.Draw(gc, g, new Vector2(0, 0),
					new Color(1, 1, 1,
							(float) this.replacementBackgroundSpriteOpacity));
		}
		
		ArrayList<DialogCutsceneAnimationElement> elementList = this
				.getElementList();
		for (int i = 0; i < elementList.size(); i++) {
			elementList.get(i).Draw(gc, g);
		}
	}
	
	public void Reset() {
		ArrayList<DialogCutsceneAnimationElement> elementList = this
				.getElementList();
		for (int i = 0; i < elementList.size(); i++) {
			elementList.get(i).Reset();
		}
		// Clearing the cached sprite makes the next Draw look up backgroundTextureId again,
		// dropping any background a frame swapped in.
		this.backgroundSprite = null;
		this.replacementBackgroundSprite = null;
		this.replacementBackgroundSpriteOpacity = 0;
		this.replacementBackgroundSpriteOpacityEase = null;
	}
	
	/**
	 * Snaps the current frame to its end without advancing frameIndex; element eases stay set, so
	 * later Update calls keep the finished values.
	 */
	public void FinishCurrentFrame() {
		if (this.replacementBackgroundSprite != null) {
			this.backgroundSprite = this.replacementBackgroundSprite;
			this.replacementBackgroundSprite = null;
			this.replacementBackgroundSpriteOpacity = 0;
			this.replacementBackgroundSpriteOpacityEase = null;
		}

		ArrayList<DialogCutsceneAnimationElement> elementList = this
				.getElementList();
		for (int i = 0; i < elementList.size(); i++) {
			elementList.get(i).Finish();
		}
	}
	
	public void MoveToNextFrame() {
		this.frameIndex++;
		
		// An unfinished cross-fade is committed before the next frame starts, so skipping ahead
		// never leaves the old background showing.
		if (this.replacementBackgroundSprite != null) {
			this.backgroundSprite = this.replacementBackgroundSprite;
			this.replacementBackgroundSprite = null;
			this.replacementBackgroundSpriteOpacity = 0;
			this.replacementBackgroundSpriteOpacityEase = null;
		}

		ArrayList<DialogCutsceneAnimationElement> elementList = this
				.getElementList();
		for (int i = 0; i < elementList.size(); i++) {
			// Each element is snapped to its previous targets and its eases dropped, so the new
			// frame's eases start from final values rather than mid-way ones.
			elementList.get(i).Finish();
			elementList.get(i).ClearEasingFunctions();
		}

		if (this.frameIndex < this.frameList.size()) {

			DialogCutsceneAnimationFrame frame = 
					this.frameList.get(this.frameIndex);
			frame.Begin();

			if (frame.getNewBackgroundTextureId() != null) {
				this.replacementBackgroundSprite = Case.getInstance()
						.getSpriteManager()
						.GetSpriteFromId(frame.getNewBackgroundTextureId());
				// The new background fades in over exactly the frame's duration.
				this.replacementBackgroundSpriteOpacityEase = new LinearEase(
						0d, 1d, frame.getMsDuration());
				this.replacementBackgroundSpriteOpacityEase.Begin();
			}
		} else {
			// Past the last frame; isFinished stays true until Begin runs again.
			this.setIsFinished(true);
		}

	}
	
	/**
	 * Only element ids are written here, not the elements themselves; element and frame order are
	 * kept.
	 */
	public void SaveToXml(CaseXmlWriter writer) throws IOException {
		writer.StartElement("DialogCutsceneAnimation");

		writer.WriteTextElement("Id", this.id);
		
		writer.WriteSpriteId("BackgroundTextureId",
				this.backgroundTextureId);

		writer.StartElement("ElementIdList");
		for (int i = 0; i < this.elementIdList.size(); i++) {
			writer.StartElement("Entry");
			writer.WriteTextElement("ElementId", this.elementIdList.get(i));
			writer.EndElement();
		}
		writer.EndElement();

		writer.StartElement("FrameList");
		for (int i = 0; i < this.frameList.size(); i++) {
			writer.StartElement("Entry");
			this.frameList.get(i).SaveAsXml(writer);
			writer.EndElement();
		}
		writer.EndElement();

		writer.EndElement();
	}
	
	/**
	 * Reads in the order SaveToXml writes; only element ids are restored, and getElementList later
	 * resolves them through the manager.
	 */
	public DialogCutsceneAnimation(CaseXmlReader reader) {
		this.elementIdList = new ArrayList<String>();
		this.frameList = new ArrayList<DialogCutsceneAnimationFrame>();
		
		reader.StartElement("DialogCutsceneAnimation");

		this.id = reader.ReadTextElement("Id");
		
		this.backgroundTextureId = reader.ReadTextElement(
				"BackgroundTextureId");

		reader.StartElement("ElementIdList");
		reader.StartList("Entry");
		while (reader.MoveToNextListItem()) {
			this.elementIdList.add(reader.ReadTextElement("ElementId"));
		}
		reader.EndElement();

		reader.StartElement("FrameList");
		reader.StartList("Entry");
		while (reader.MoveToNextListItem()) {
			this.frameList.add(new DialogCutsceneAnimationFrame(reader));
		}
		reader.EndElement();

		reader.EndElement();
	}

}
