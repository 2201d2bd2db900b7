package app.racing;

public interface ScreenLayout {
    /**
     * Screen height less one sixteenth, read once when the interface initializes: 320 gives 300.
     */
    int CONTENT_HEIGHT = Display2.screenHeight - (Display2.screenHeight >> 1 >> 3);
    /**
     * Bottom of the blinking "press any key" prompt: the bottom of the content area.
     */
    int PROMPT_Y = CONTENT_HEIGHT;
}
