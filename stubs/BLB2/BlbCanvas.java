/*
 * The screen of the BLB2 stand-in (see BlbLoader): blank; any key ends the module.
 */
package BLB2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class BlbCanvas extends Canvas
{
	BlbCanvas()
	{
		setFullScreenMode(true);
	}

	protected final void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	protected final void keyPressed(int keyCode)
	{
		BlbLoader.instance.destroy();
	}
}
