package POPZ;

import SellaNia.GameModule;
import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Display;

public final class BootController implements GameModule 
{
	static BootController instance;
	
	static BootCanvas canvas = null;
	static Display display = null;
	public static GloftGLMH game;
	
	public BootController(GloftGLMH midlet)
	{
		game = midlet;
		instance = this;
		canvas = new BootCanvas();
		try
		{
			// Each sleep blocks the caller for 1250 ms, so construction takes at least 2.5 s
			// before the canvas thread starts.
			Thread.sleep(1250L);
		}
		catch(Exception e) { }
		// resume(), which the hub calls right after, puts the canvas on the display. Set twice,
		// MicroEmulator hides it again after showing it, and the hidden canvas stays paused.
		try
		{
			Thread.sleep(1250L);
		}
		catch(Exception e) { }
        
		new Thread(canvas).start();
	}

	public final void resume() {
		display = Display.getDisplay(game);
		try
		{
			Thread.sleep(1250L);
		}
		catch(Exception e) { }
		display.setCurrent(canvas);
		try
		{
			Thread.sleep(1250L);
		}
		catch(Exception e) { }
	
		canvas.showNotify();
	}

	public final void pause() {
		canvas.hideNotify();
	}

	public final void destroy() {
		// restart() runs while game is still set; the reference is cleared only afterwards.
		game.restart();
		game = null;
        System.gc();
        if(canvas != null)
			BootCanvas.dispose(true);
	}

	// Maps a resource name into this game's resource folder
	public static String resolvePath(String s) {
		// A leading slash is not doubled: "/a.png" and "a.png" both become "/POPZ/a.png".
		if(s.indexOf("/") == 0)
			return (new StringBuffer()).append("/POPZ").append(s).toString();
		else
			return (new StringBuffer()).append("/POPZ/").append(s).toString();
	}
}
