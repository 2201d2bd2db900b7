package POPZ;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import harness.Phone;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * POPZ's demo clock, on one phone: a suspend holds the game and the clock and a resume opens the
 * pause menu; the clock running out ends the demo and hands the phone back to the hub.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PopzDemoTest {

	static Popz popz;

	@Test
	@Order(1)
	void aSuspendHoldsTheGameAndTheClock() throws Exception {
		popz = Popz.start();
		popz.press(Phone.FIRE);
		popz.awaitState(2, 3000);
		popz.pick(2);
		popz.pick(31);
		popz.awaitState(9, 3000);
		popz.startTheStage();
		assertEquals(-1L, popz.phone.get("SellaNia.Countdown", "pauseStart"), "the clock runs");

		popz.phone.call(popz.phone.midlet, "pauseApp");
		assertTrue((Boolean) popz.get("paused"));
		assertNotEquals(-1L, popz.phone.get("SellaNia.Countdown", "pauseStart"), "the clock stopped");
		int frame = popz.getInt("lastFrame");
		Thread.sleep(500);
		assertEquals(frame, popz.getInt("lastFrame"), "no frames while suspended");

		popz.phone.call(popz.phone.midlet, "startApp");
		popz.awaitState(14, 5000);
		assertEquals(-1L, popz.phone.get("SellaNia.Countdown", "pauseStart"), "the clock runs again");
		popz.pick(14);
		popz.awaitState(8, 3000);
	}

	@Test
	@Order(2)
	void theClockRunningOutEndsTheDemo() throws Exception {
		popz.phone.call("SellaNia.Countdown", "startWithMinutes", 2);
		popz.phone.await("the hub's end of the demo", 10000, () -> popz.hubState() == 4);
	}
}
