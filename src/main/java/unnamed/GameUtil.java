/*
 * Shared helpers: one random source, string splitting, width-based wrapping, and loading of images
 * and resource bytes. PNG paths go straight to the platform image loader; other paths go to
 * ImageLoader.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameUtil {
    private static Random random;

    static {
        GameUtil.random = new Random();
    }

    public static int nextPositive() {
        return Math.abs(GameUtil.random.nextInt());
    }

    /**
     * Requires max >= min. For min 3 and max 5, the positive value is taken mod 3 and shifted,
     * giving 3, 4 or 5.
     */
    public static int randomRange(final int min, final int max) {
        return nextPositive() % (max - min + 1) + min;
    }

    public static String[] split(final String text, final String delimiter) {
        final Vector<String> vector = new Vector<String>();
        int start = 0;
        int index;
        // Each delimiter found closes a piece, and the search resumes after that delimiter, so
        // "a,,b" split on "," gives "a", "" and "b".
        for (index = text.indexOf(delimiter); index < text.length() && index != -1; index = text.indexOf(delimiter, index + delimiter.length())) {
            vector.addElement(text.substring(start, index));
            start = index + delimiter.length();
        }
        // The rest after the last delimiter is always added, so text without the delimiter yields
        // one piece, and a trailing delimiter yields a trailing empty piece.
        vector.addElement(text.substring(start));
        final String[] parts = new String[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            parts[i] = vector.elementAt(i);
        }
        return parts;
    }

    public static String[] wrapText(final Font font, final String text, final int maxWidth) {
        final Vector<String> vector = new Vector<String>();
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            // Greedy by character: a line is closed only when the next character would push it
            // past maxWidth, and that character starts the next line. An empty text gives one
            // empty line.
            if (font.stringWidth(sb.toString() + text.charAt(i)) > maxWidth) {
                vector.addElement(sb.toString());
                sb.delete(0, sb.length());
                sb.append(text.charAt(i));
            }
            else {
                sb.append(text.charAt(i));
            }
        }
        vector.addElement(sb.toString());
        final String[] lines = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }

    public static Image loadImage(final String path) {
        if (path.endsWith(".png")) {
            try {
                return Image.createImage(path);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
        }
        return ImageLoader.load(path);
    }

    /**
     * The whole resource as bytes. Throws when it cannot be read.
     */
    public static byte[] readAll(final String name) throws IOException {
        final DataInputStream in = openStream(name);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static DataInputStream openStream(final String name) {
        return new DataInputStream(name.getClass().getResourceAsStream(name));
    }
}
