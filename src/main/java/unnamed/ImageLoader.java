package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Loads an image whose path does not end in ".png": the resource bytes are read whole and handed to
 * Image.createImage, so any format the platform decodes works. Returns null on failure.
 */
public final class ImageLoader {

    public static Image load(final String path) {
        try {
            final byte[] bytes = GameUtil.readAll(path);
            return Image.createImage(bytes, 0, bytes.length);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
