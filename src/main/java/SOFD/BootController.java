package SOFD;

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
	
		// Runs only after both 1250 ms waits, about 2.5 s after resume is called.
		BootCanvas.resume();
	}

	public final void pause() {
		// The midlet is told it is paused before the canvas pauses.
		game.notifyPaused();
		BootCanvas.pause();
	}

	public final void destroy() {
		game.restart();
		game = null;
        System.gc();
        // Disposal happens only if the canvas was started; game is already null here.
        if(canvas != null && BootCanvas.started)
			BootCanvas.dispose(true);
	}

	// Maps a resource name into this game's resource folder
	public static String resolvePath(String s) {
		// "/a.png" and "a.png" both become "/SOFD/a.png".
		if(s.indexOf("/") == 0)
			return (new StringBuffer()).append("/SOFD").append(s).toString();
		else
			return (new StringBuffer()).append("/SOFD/").append(s).toString();
	}
}
