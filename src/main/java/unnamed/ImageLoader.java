package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads an image whose path does not end in ".png": the resource bytes are read whole and handed to
 * Image.createImage, so any format the platform decodes works. Returns null on failure.
 */
public final class ImageLoader {

    public static Image load(final String path) {
        try {
            final DataInputStream in = GameUtil.openStream(path);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            final byte[] bytes = out.toByteArray();
            return Image.createImage(bytes, 0, bytes.length);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
