package SOFD;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import org.microemu.MIDletBridge;

import harness.Phone;

/**
 * The demo clock of a level: 91 seconds that stop while the phone suspends the program, and
 * whose end returns to the hub's post-demo screen.
 */
class SofdDemoTimerTest {

	static final String C = SofdTest.C, T = "SellaNia.Countdown";

	@Test
	void suspendingStopsTheClockAndItsEndReturnsToTheHub() throws Exception {
		Phone phone = Phone.start();
		SofdTest.launch(phone);
		phone.awaitInt(C, "screenId", 18, 20000);
		phone.press(Phone.FIRE);
		phone.awaitInt(C, "screenId", 2, 5000);
		phone.press(Phone.FIRE);
		phone.await("level loaded", 20000, () -> (Boolean) phone.get(C, "loadingDone"));
		phone.press(Phone.FIRE);
		phone.awaitInt(C, "screenId", 8, 5000);
		phone.await("clock running", 3000, () -> (Boolean) phone.call(T, "isRunning"));
		assertEquals(91000, phone.getInt(T, "durationMs"));

		// the phone suspends the program: the clock stops; back, the game waits in its pause menu
		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		phone.await("clock stopped", 3000, () -> phone.getInt(T, "pauseStart") != -1);
		Thread.sleep(500);
		MIDletBridge.getMIDletAccess(phone.midlet).startApp();
		phone.awaitInt(C, "screenId", 14, 10000);
		phone.await("keys read again", 5000, () -> !(Boolean) phone.get(C, "paused"));
		phone.press(Phone.SOFT2);
		phone.awaitInt(C, "screenId", 8, 5000);
		phone.await("clock running again", 3000, () -> phone.getInt(T, "pauseStart") == -1);
		assertTrue((Long) phone.get(T, "pausedTotal") >= 500);

		// a shorter demo: its end leaves SOFD for the hub's post-demo screen
		phone.call(T, "startWithMinutes", 1);
		phone.await("hub post-demo screen", 15000, () -> SofdTest.hubState(phone) == 4);
	}
}
