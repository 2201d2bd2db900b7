package SellaNia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The demo timer's rules, as the modules use them: resume() stops it, pause() starts it again. */
class CountdownTest {

	@Test
	void expiresOnlyStrictlyAfterItsDurationAndNotWhileStopped() {
		assertFalse(Countdown.isRunning());
		assertFalse(Countdown.isExpired());

		Countdown.startWithMinutes(91);
		assertTrue(Countdown.isRunning());
		assertEquals(91000, Countdown.durationMs);
		assertFalse(Countdown.isExpired());

		// Stopped, the elapsed time is frozen: set it to exactly the duration.
		Countdown.resume();
		long stoppedAt = Countdown.pauseStart;
		Countdown.startTime = stoppedAt - Countdown.durationMs;
		assertFalse(Countdown.isExpired());
		Countdown.startTime--;
		assertTrue(Countdown.isExpired());

		// A second stop keeps the first moment; restarting skips the stopped span.
		Countdown.startTime++;
		Countdown.resume();
		assertEquals(stoppedAt, Countdown.pauseStart);
		Countdown.pauseStart -= 5000;
		Countdown.startTime -= 5000;
		Countdown.pause();
		assertEquals(-1, Countdown.pauseStart);
		assertTrue(Countdown.pausedTotal >= 5000);
		assertFalse(Countdown.isExpired());

		// Starting again clears the stopped time.
		Countdown.startWithMinutes(1);
		assertEquals(0, Countdown.pausedTotal);
		assertFalse(Countdown.isExpired());
	}
}
