package SellaNia;

/**
 * A game module the hub launches: GloftGLMH forwards the MIDlet's lifecycle to it, and destroy()
 * hands the display back to the hub.
 */
public interface GameModule {

	void resume();

	void pause();

	void destroy();
}
