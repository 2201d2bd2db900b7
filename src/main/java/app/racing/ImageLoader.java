/*
 * Thin wrappers over Image.createImage. Only the path form differs: it goes through
 * GameLoader.resourcePath, so "/x.png" loads "/NSR3/x.png".
 */
package app.racing;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader {

    public static Image createImage(String path) throws IOException {
        return Image.createImage(GameLoader.resourcePath(path));
    }

    public static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    public static Image createBlankImage(int width, int height) {
        return Image.createImage(width, height);
    }
}
