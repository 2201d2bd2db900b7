package app.racing;

public interface ScreenLayout {
    /**
     * Screen height less one sixteenth, read once when the interface initializes: 320 gives 300.
     */
    int CONTENT_HEIGHT = Display2.screenHeight - (Display2.screenHeight >> 1 >> 3);
}
