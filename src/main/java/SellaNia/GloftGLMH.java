/*
 * Runs a MIDlet that starts with a GameScreen menu and can hand control to one of four game
 * modules. Each start method tears down the menu and its 240x320 off-screen buffer through
 * clearScreen, then builds that module and resumes it. While the menu exists, the platform
 * lifecycle callbacks leave the modules alone. Otherwise the callbacks go to the first non-null
 * module in the order NSR, BLB, POPZ, SOFD. restart drops every module reference and rebuilds the
 * menu.
 */
package SellaNia;

import app.racing.GameLoader;
import BLB2.BlbLoader;
import POPZ.BootController;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GloftGLMH extends MIDlet {

	public static  GloftGLMH	 instance;
	public  GameScreen 		game;
	public static   boolean		soundOn;

	/**
	 * Indexed by purchaseId 0 to 3 in openFullVersionUrl, so this order fixes which purchase maps
	 * to which product.
	 */
	String	[]	productCodes		= {"NSR3", "BLB2", "POPZ", "SOFD" };


	public static boolean ready;

	public static   String			languageCode;
	/**
	 * Both default to -1 and are copied into the new GameScreen by restart.
	 */
	public static int					savedLanguage = -1;
	public static int					lastGame = -1;


	public Image						screenBuffer	= null;
	public Graphics				screenGraphics	= null;
	
	public GameModule nsrScreen = null;
	public GameModule blbScreen = null;
	public GameModule popzScreen = null;
	public GameModule sofdScreen = null;  

	/** The MIDlet constructor. */
	public GloftGLMH() {
		instance = this;
		createBuffer();
		game = new GameScreen( this );
	}
	public final void startNsr() {
		// Clearing first stops the menu and releases the buffer before the loader is allocated.
		clearScreen();

		nsrScreen = new GameLoader(this);
		nsrScreen.resume();
	}

	public final void startBlb() {
		clearScreen();

		blbScreen = new BlbLoader(this);
		blbScreen.resume();
	}

	public final void startPopz() {
		clearScreen();

		popzScreen = new BootController(this);
		popzScreen.resume();
	}

	public final void startSofd() {
		clearScreen();

		sofdScreen = new SOFD.BootController(this);
		sofdScreen.resume();
	}

	public void startApp() {
		try {
			// Empty branch: while the menu is active, resuming is left to it.
			if (game != null);
			else if (nsrScreen != null) {
				nsrScreen.resume();
			}
			else if (blbScreen != null) {
				blbScreen.resume();
			}
			else if (popzScreen != null) {
				popzScreen.resume();
			}
			else if (sofdScreen != null) {
				sofdScreen.resume();
			}
		} catch (Throwable t) {

		}
	}

		public void pauseApp() {
			try {
				if (game != null);
				else if (nsrScreen != null) {
					nsrScreen.pause();
				}
				else if (blbScreen != null) {
					blbScreen.pause();
				}
				else if (popzScreen != null) {
					popzScreen.pause();
				}
				else if (sofdScreen != null) {
					sofdScreen.pause();
				}
			} catch (Throwable t) {}
		}

		public void destroyApp( boolean unconditional ) {
			try {
				// With the menu active, destroying the app goes through quit, which calls
				// notifyDestroyed.
				if (game != null)
					quit();
				else if (nsrScreen != null) {
					nsrScreen.destroy();
				}
				else if (blbScreen != null) {
					blbScreen.destroy();
				}
				else if (popzScreen != null) {
					popzScreen.destroy();
				}
				else if (sofdScreen != null) {
					sofdScreen.destroy();
				}
			} catch (Throwable t) {}
		}


		final void clearScreen() {
			Display.getDisplay( this ).setCurrent( null );

			if( game != null ) {
				// The flag is set before the reference is dropped, so the running GameScreen can
				// see that it must stop.
				game.exitRequested = true;
				game = null;
			}
			clearImages();
			System.gc();

		} //enddef
		final void quit() {
			clearScreen();
			notifyDestroyed();

		} //enddef

		public final void restart() {
			nsrScreen = null;
			blbScreen = null;
			popzScreen = null;
			sofdScreen = null;
			createBuffer();
			game = new GameScreen( this );
			game.menuIndex = lastGame;
			GameScreen.languageIndex = savedLanguage;
			game.setState( GameScreen.STATE_CONTINUATION );
			game.frameCounter = 0;
		}

		final void openFullVersionUrl( int purchaseId ) {
			if( game != null )
				clearScreen();

			String url;

			// Ids above 3 use the operator URL property; for example, id 1 reads
			// "Full-Version-URL-BLB2".
			if( purchaseId > 3 ) {
				url = this.getAppProperty( "URL-OPERATOR" );
			} else {
				url = this.getAppProperty( "Full-Version-URL-" + productCodes[ purchaseId ] );
			}
			try {
				platformRequest( url );
			} catch( Exception e ) {
			}
		} //enddef

		final void clearImages() {
			screenBuffer = null;
			screenGraphics = null;
		} //enddef

		final void createBuffer() {
			try {
				// Garbage collection runs before the allocation so memory freed by clearImages can
				// be reused; if creation throws, both fields keep their previous values.
				System.gc();
				screenBuffer = Image.createImage( 240, 320 );
				screenGraphics = screenBuffer.getGraphics();

			} catch( Exception e ) {
			}
		} //enddef
	}
