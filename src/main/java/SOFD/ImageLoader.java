/*
 * Creates MIDP images for this game from mapped resource paths, from encoded bytes, or as blank
 * mutable images.
 */
package SOFD;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{
	public static Image loadImage(String s)
        throws IOException
    {
        // Both "a.png" and "/a.png" resolve to "/SOFD/a.png".
        return Image.createImage(BootController.resolvePath(s));
	}

    public static Image decodeImage(byte data[], int offset, int length)
    {
        return Image.createImage(data, offset, length);
    }

	public static Image createBlankImage(int width, int height) {
		return Image.createImage(width, height);
	}
}
