/*
 * Checks Notification's line breaking: with Arrow and Notification initialized on an empty Image
 * and a 20-point Dialog UnicodeFont, the list CasePlay.Get returns for "textLines" must hold the
 * long word alone.
 */
package bravevik;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import bravevik.GameUi.Arrow;

import org.junit.Test;
import org.newdawn.slick.Image;
import org.newdawn.slick.UnicodeFont;

public class NotificationTest {

    @Test(timeout = 10000)
    public void aWordWiderThanTheTextAreaTakesALineOfItsOwn() throws Exception {
        // An anonymous subclass reaches Image's protected constructor, so no image file is read.
        Image blank = new Image() { };
        Arrow.Initialize(blank, blank);
        Notification.Initialize(0, 0, 200, 100, 10, new UnicodeFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 20)));

        Notification notification = new Notification("Found: Supercalifragilisticexpialidocious note");
        assertEquals(Arrays.asList("Found:", "Supercalifragilisticexpialidocious", "note"), (ArrayList<String>) CasePlay.Get(notification, "textLines"));
    }
}
