/*
 * Checks that a shown ButtonArray with three text entries reports a click on a row as that row's
 * index, and a click outside it as a cancel. Both arrive through the static
 * ButtonArrayEventProvider. The test is itself the listener and keeps the last sender and index it
 * was given.
 */
package bravevik.GameUi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;

import bravevik.Events.ButtonArrayEventListener;
import bravevik.Events.ButtonArrayEventProvider;
import bravevik.MouseHelper;

import org.junit.After;
import org.junit.Test;
import org.newdawn.slick.UnicodeFont;

public class ButtonArrayTest implements ButtonArrayEventListener {
    private ButtonArray clickedSender;
    /**
     * Stays -1 until a click event arrives.
     */
    private int clickedIndex = -1;
    private ButtonArray canceledSender;

    @After
    public void tearDown() {
        // Unregisters even when an assertion fails. The provider is static and would otherwise
        // keep calling this instance in later tests.
        ButtonArrayEventProvider.ClearListener(this);
    }

    @Test
    public void choiceRaisesClickedWithItsIndexAndClickOutsideCancels() {
        UnicodeFont font = new UnicodeFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 20));
        Button.Initialize(font, TabTest.SizedImage(24, 24), TabTest.SizedImage(24, 24));
        ButtonArray.Initialize(3, 363, 954, 174, 30, TabTest.SizedImage(320, 60), font, font);

        ArrayList<ButtonArrayLoadParameters> entries = new ArrayList<ButtonArrayLoadParameters>();
        for (String text : new String[] { "First", "Second", "Third" }) {
            ButtonArrayLoadParameters entry = new ButtonArrayLoadParameters();
            entry.text = text;
            entries.add(entry);
        }
        ButtonArray buttonArray = new ButtonArray("Talk About...");
        buttonArray.Load(entries);
        buttonArray.Show();
        ButtonArrayEventProvider.RegisterListener(this);
        MouseHelper.Initialize();
        buttonArray.Update(null, 1000);

        // The rows start under the 60 px header; the second row is one line lower.
        TabTest.Click(80, 363 + 60 + font.getLineHeight() * 3 / 2);
        // The click reaches the array on the next update. With a line height of 20, the click is
        // at y 363 + 60 + 30 = 453, the middle of the second row, and arrives as index 1.
        buttonArray.Update(null, 16);
        assertSame(buttonArray, clickedSender);
        assertEquals(1, clickedIndex);
        assertNull(canceledSender);

        // The point (480, 100) lies far above the array's top at y 363, so it hits no row and
        // cancels.
        TabTest.Click(480, 100);
        buttonArray.Update(null, 16);
        assertSame(buttonArray, canceledSender);
        buttonArray.Close();
    }

    @Override
    public void OnButtonArrayButtonClicked(ButtonArray sender, int selectedIndex) {
        clickedSender = sender;
        clickedIndex = selectedIndex;
    }

    @Override
    public void OnButtonArrayCanceled(ButtonArray sender) {
        canceledSender = sender;
    }
}
