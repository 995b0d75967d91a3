/*
 * A single cutscene sprite whose position and ARGB tint can each glide linearly toward a target.
 * Every property has an original value, a current value and an optional ease: SetTargetPosition
 * and SetTargetTint start eases from the current values, Update steps them by delta, Finish jumps
 * them to their end, and Reset restores the originals and drops the eases. Draw renders the sprite
 * at the current position with the current tint.
 */
package bravevik.DialogCutscenes;

import java.io.IOException;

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

public class DialogCutsceneAnimationElement {
	
	private String textureId;
	private Sprite sprite;
	private int originalXPosition;
	private int originalYPosition;
	/**
	 * Tint channels are integers that Draw passes to Slick's Color on a 0 to 255 scale.
	 */
	private int originalATint;
	private int originalRTint;
	private int originalGTint;
	private int originalBTint;
	/**
	 * A null ease means that property is not animating and keeps its current value.
	 */
	private EasingFunction xPositionEase;
	private EasingFunction yPositionEase;
	private EasingFunction aTintEase;
	private EasingFunction rTintEase;
	private EasingFunction gTintEase;
	private EasingFunction bTintEase;
	private int xPosition;
	private int yPosition;
	private int aTint;
	private int rTint;
	private int gTint;
	private int bTint;
	
	public Sprite getSprite() {
		// Looked up once from textureId through the sprite manager, then cached.
		if (this.sprite == null) {
			this.sprite = Case.getInstance().getSpriteManager().GetSpriteFromId(
					this.textureId);
		}
		return this.sprite;
	}

	public DialogCutsceneAnimationElement(String textureId, int x, int y, int a,
			int r, int g, int b) {
		this.textureId = textureId;
		this.sprite = null;
		this.originalXPosition = x;
		this.originalYPosition = y;
		this.originalATint = a;
		this.originalRTint = r;
		this.originalGTint = g;
		this.originalBTint = b;
		// Reset copies the originals into the current values and leaves all eases null.
		this.Reset();
	}
	
	public void Update(GameContainer gc, int delta) {
		if (this.xPositionEase != null) {
			this.xPositionEase.Update(gc, delta);
			// The ease value is a double truncated toward zero, so 12.9 becomes 12.
			this.xPosition = (int) this.xPositionEase.GetCurrentValue();
		}

		if (this.yPositionEase != null) {
			this.yPositionEase.Update(gc, delta);
			this.yPosition = (int) this.yPositionEase.GetCurrentValue();
		}

		if (this.aTintEase != null) {
			this.aTintEase.Update(gc, delta);
			this.aTint = (int) this.aTintEase.GetCurrentValue();
		}

		if (this.rTintEase != null) {
			this.rTintEase.Update(gc, delta);
			this.rTint = (int) this.rTintEase.GetCurrentValue();
		}

		if (this.gTintEase != null) {
			this.gTintEase.Update(gc, delta);
			this.gTint = (int) this.gTintEase.GetCurrentValue();
		}

		if (this.bTintEase != null) {
			this.bTintEase.Update(gc, delta);
			this.bTint = (int) this.bTintEase.GetCurrentValue();
		}
	}

	public void Draw(GameContainer gc, Graphics g) {
		// Slick's Color takes red, green, blue, then alpha, so the alpha channel is passed last.
		this.getSprite()
				.Draw(gc, g, new Vector2(this.xPosition, this.yPosition),
						new Color(this.rTint, this.gTint, this.bTint,
								this.aTint));
	}
	
	public void Finish() {
		// Eases stay set after finishing; the animation clears them with ClearEasingFunctions when
		// the next frame begins.
		if (this.xPositionEase != null) {
			this.xPositionEase.Finish();
			this.xPosition = (int) this.xPositionEase.GetCurrentValue();
		}

		if (this.yPositionEase != null) {
			this.yPositionEase.Finish();
			this.yPosition = (int) this.yPositionEase.GetCurrentValue();
		}

		if (this.aTintEase != null) {
			this.aTintEase.Finish();
			this.aTint = (int) this.aTintEase.GetCurrentValue();
		}

		if (this.rTintEase != null) {
			this.rTintEase.Finish();
			this.rTint = (int) this.rTintEase.GetCurrentValue();
		}

		if (this.gTintEase != null) {
			this.gTintEase.Finish();
			this.gTint = (int) this.gTintEase.GetCurrentValue();
		}

		if (this.bTintEase != null) {
			this.bTintEase.Finish();
			this.bTint = (int) this.bTintEase.GetCurrentValue();
		}
	}

	public void SetTargetPosition(int x, int y, int msDuration) {
		// Starting from the current value lets a retarget continue from where the element is now;
		// from x 50 to 150 over 1000 ms, x is 100 after 500 ms.
		this.xPositionEase = new LinearEase(this.xPosition, x, msDuration);
		this.xPositionEase.Begin();

		this.yPositionEase = new LinearEase(this.yPosition, y, msDuration);
		this.yPositionEase.Begin();
	}

	public void SetTargetTint(int a, int r, int g, int b, int msDuration) {
		// All four channels share one duration and move independently.
		this.aTintEase = new LinearEase(this.aTint, a, msDuration);
		this.aTintEase.Begin();

		this.rTintEase = new LinearEase(this.rTint, r, msDuration);
		this.rTintEase.Begin();

		this.gTintEase = new LinearEase(this.gTint, g, msDuration);
		this.gTintEase.Begin();

		this.bTintEase = new LinearEase(this.bTint, b, msDuration);
		this.bTintEase.Begin();
	}

	public void Reset() {
		this.xPosition = this.originalXPosition;
		this.yPosition = this.originalYPosition;
		this.aTint = this.originalATint;
		this.rTint = this.originalRTint;
		this.gTint = this.originalGTint;
		this.bTint = this.originalBTint;
		this.ClearEasingFunctions();
	}

	public void ClearEasingFunctions() {
		this.xPositionEase = null;
		this.yPositionEase = null;
		this.aTintEase = null;
		this.rTintEase = null;
		this.gTintEase = null;
		this.bTintEase = null;
	}

	/**
	 * Only the texture id and original values are written; current values and eases are runtime
	 * state.
	 */
	public void SaveToXml(CaseXmlWriter writer) throws IOException {
		writer.StartElement("DialogCutsceneAnimationElement");

		writer.WriteSpriteId("TextureId", this.textureId);

		writer.WriteIntElement("OriginalXPosition", this.originalXPosition);
		writer.WriteIntElement("OriginalYPosition", this.originalYPosition);
		writer.WriteIntElement("OriginalATint", this.originalATint);
		writer.WriteIntElement("OriginalRTint", this.originalRTint);
		writer.WriteIntElement("OriginalGTint", this.originalGTint);
		writer.WriteIntElement("OriginalBTint", this.originalBTint);

		writer.EndElement();
	}

	/**
	 * Only originals are read and Reset is not called, so the current position and tint stay at
	 * zero and the eases null until Reset copies the originals in.
	 */
	public DialogCutsceneAnimationElement(CaseXmlReader reader) {
		reader.StartElement("DialogCutsceneAnimationElement");

		this.textureId = reader.ReadTextElement("TextureId");

		this.originalXPosition = reader.ReadIntElement("OriginalXPosition");
		this.originalYPosition = reader.ReadIntElement("OriginalYPosition");
		this.originalATint = reader.ReadIntElement("OriginalATint");
		this.originalRTint = reader.ReadIntElement("OriginalRTint");
		this.originalGTint = reader.ReadIntElement("OriginalGTint");
		this.originalBTint = reader.ReadIntElement("OriginalBTint");
		
		reader.EndElement();
	}
	
}
