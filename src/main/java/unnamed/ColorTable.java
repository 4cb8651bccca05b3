package unnamed;

/**
 * Colour markers in text. A marker character is not drawn; the characters after it are drawn in
 * colors[indexOf(marker)] until the next marker. 'D' is the default colour (white, the colour a
 * text box starts with), so "见到R妖怪D要小心" draws 妖怪 in red.
 */
public final class ColorTable {
    /** The marker characters: D default (white), R red, G green, Y yellow. */
    public static final char[] chars = { 'D', 'R', 'G', 'Y' };
    /** RGB colour of each marker, in the order of chars. */
    public static final int[] colors = { 0xFFFFFF, 0xFF0000, 0x00FF00, 0xFFFF00 };

    /**
     * Returns the position of c in chars, or -1 when c is not a marker.
     */
    public static int indexOf(char c) {
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == c) {
                return i;
            }
        }
        return -1;
    }
}
