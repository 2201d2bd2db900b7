/*
 * Creates MIDP images for this game from resource paths mapped into its folder or from encoded
 * bytes.
 */
package POPZ;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{
	public static Image loadImage(String s)
        throws IOException
    {
        // Both "a.png" and "/a.png" resolve to "/POPZ/a.png".
        return Image.createImage(BootController.resolvePath(s));
	}

    public static Image decodeImage(byte[] data, int offset, int length)
    {
        return Image.createImage(data, offset, length);
    }
}
