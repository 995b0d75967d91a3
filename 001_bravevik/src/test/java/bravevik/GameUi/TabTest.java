package bravevik.GameUi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bravevik.MouseHelper;

import org.junit.Test;
import org.newdawn.slick.Image;

public class TabTest {
    /**
     * An image of a given size without a GL texture; the controls only read its size here.
     */
    static Image SizedImage(final int imageWidth, final int imageHeight) {
        return new Image() {
            @Override
            public int getWidth() { return imageWidth; }

            @Override
            public int getHeight() { return imageHeight; }
        };
    }

    /**
     * Presses and releases at one point, as the input thread feeds MouseHelper.
     */
    static void Click(int x, int y) {
        MouseHelper.Update(true, x, y);
        MouseHelper.Update(false, x, y);
    }

    @Test
    public void disabledTabIgnoresClicksUntilEnabled() {
        Tab.Initialize(385, 562, SizedImage(183, 38), SizedImage(183, 38), null);
        Tab tab = new Tab(777, true, "EXIT");
        MouseHelper.Initialize();
        Click(800, 400);

        tab.setIsEnabled(false);
        tab.Update();
        assertFalse(tab.getIsClicked());

        tab.setIsEnabled(true);
        tab.Update();
        assertTrue(tab.getIsClicked());
    }
}
