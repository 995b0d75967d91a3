/*
 * Checks that a cutscene animation frame with a background change makes that sprite the
 * animation's background after an update. The sprite's texture comes from a small PNG that the
 * test writes into data/ and removes again.
 */
package bravevik.DialogCutscenes;

import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import bravevik.CaseInformation.Case;

import org.junit.Test;

public class DialogCutsceneAnimationTest {

    /**
     * Sprite files are read from data/ under the working folder, so the test puts one there.
     */
    @Test
    public void theFirstFramesBackgroundFadesIn() throws Exception {
        Case.getInstance().Reset();
        File dataFolder = new File("data");
        // mkdir returns false when data already exists, so the folder is deleted afterwards only
        // if this test created it.
        boolean madeDataFolder = dataFolder.mkdir();
        File nightFile = new File(dataFolder, "DialogCutsceneAnimationTestNight.png");
        try {
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", nightFile);
            Case.getInstance().getSpriteManager().AddTexture("Night", nightFile.getName());
        } finally {
            nightFile.delete();
            if (madeDataFolder) {
                dataFolder.delete();
            }
        }

        DialogCutsceneAnimation animation = new DialogCutsceneAnimation();
        DialogCutsceneAnimationFrame frame = new DialogCutsceneAnimationFrame(100);
        frame.AddBackgroundChange("Night");
        animation.AddFrame(frame);
        animation.Begin();
        // The update runs 200 ms, longer than the 100 the frame was built with, before the
        // background is read.
        animation.Update(null, 200);

        // Checks for the very instance the sprite manager returns for Night, not merely an equal
        // one.
        assertSame(Case.getInstance().getSpriteManager().GetSpriteFromId("Night"), animation.getBackgroundSprite());
    }
}
