package bravevik;

import org.newdawn.slick.SlickException;
import org.newdawn.slick.UnicodeFont;
import org.newdawn.slick.font.effects.ColorEffect;

public class Utils {

    /**
     * Casts the object to the class, or returns null if it is not an instance of it.
     */
    public static <T> T as(Object object, Class<T> objectClass) {
        return objectClass.isInstance(object) ? objectClass.cast(object) : null;
    }

    /**
     * Two nulls are equal.
     */
    public static boolean equals(Object object1, Object object2) {
        return object1 == null ? object2 == null : object1.equals(object2);
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNullOrWhiteSpace(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Builds a white font with the ASCII and Latin-1 glyphs loaded. The glyphs go to GL textures,
     * so the calling thread must have a current GL context.
     */
    @SuppressWarnings("unchecked")
    public static UnicodeFont getUnicodeFont(java.awt.Font font, int size, boolean bold, boolean italic) throws SlickException {
        UnicodeFont unicodeFont = new UnicodeFont(font, size, bold, italic);
        unicodeFont.getEffects().add(new ColorEffect(java.awt.Color.white));
        unicodeFont.addAsciiGlyphs();
        unicodeFont.addGlyphs(0xA0, 0xFF);
        unicodeFont.loadGlyphs();
        return unicodeFont;
    }
}
