/*
 * Stand-in for the BLB2 module, a module whose game is not in this project. The hub launches it
 * like the other three modules; its canvas (BlbCanvas) shows a blank screen, and any key returns
 * to the hub through destroy(), as the other modules do when their game ends.
 */
package BLB2;

import SellaNia.GameModule;
import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Display;

public final class BlbLoader implements GameModule
{
	static BlbLoader instance;

	static BlbCanvas canvas = null;
	public static GloftGLMH game;

	public BlbLoader(GloftGLMH midlet)
	{
		game = midlet;
		instance = this;
		canvas = new BlbCanvas();
		Display.getDisplay(game).setCurrent(canvas);
	}

	public final void resume() {
		Display.getDisplay(game).setCurrent(canvas);
	}

	public final void pause() {
		// A blank screen has nothing to pause.
	}

	public final void destroy() {
		game.restart();
		game = null;
		canvas = null;
	}
}
