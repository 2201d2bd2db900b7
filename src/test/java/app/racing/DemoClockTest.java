package app.racing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/**
 * The demo race's clock (Display2.startTimer ... isTimeUp): 90 seconds of racing, the time spent
 * paused (pause menu, hidden canvas) left out.
 */
class DemoClockTest {

    static Object call(String name) throws Exception {
        Method m = Display2.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(null);
    }

    /** The clock started ago ms before now, with paused ms of it spent paused. */
    static void started(long ago, long paused) throws Exception {
        call("startTimer");
        Display2.timerStart -= ago;
        Display2.pausedTotal = paused;
    }

    @Test
    void ninetySecondsOfRacingEndTheDemo() throws Exception {
        started(88500, 0);
        assertEquals(false, call("isTimeUp"));
        assertEquals(1, call("secondsLeft"));
        started(90500, 0);
        assertEquals(true, call("isTimeUp"));
        assertEquals(0, call("secondsLeft"));
    }

    @Test
    void pausedTimeDoesNotCount() throws Exception {
        started(99500, 20000);
        assertEquals(false, call("isTimeUp"));
        assertEquals(10, call("secondsLeft"));
        // a pause that began 5 s ago holds the clock at 85 s
        started(90000, 0);
        Display2.pauseStart = System.currentTimeMillis() - 5000;
        assertEquals(false, call("isTimeUp"));
        call("pauseTimer");
        call("resumeTimer");
        assertEquals(-1L, Display2.pauseStart);
        assertEquals(5, (Display2.pausedTotal + 500) / 1000);
        assertEquals(false, call("isTimeUp"));
    }
}
