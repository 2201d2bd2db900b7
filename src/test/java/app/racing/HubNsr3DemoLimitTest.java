package app.racing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import harness.Phone;

/** The demo race's time limit ends NSR3 and returns to the hub's post-demo screen. */
class HubNsr3DemoLimitTest {

	@Test
	void theRaceEndsTheDemoWhenItsNinetySecondsAreUp() throws Exception {
		Phone phone = HubNsr3Test.startNsr3();
		phone.press(Phone.RIGHT);
		phone.awaitInt(HubNsr3Test.D2, "gameState", 7, 10000);
		HubNsr3Test.driveToTheRace(phone);
		phone.await("demo clock", 5000, () -> phone.getInt(HubNsr3Test.D2, "timerStart") != -1);
		// the clock as it stands 89 seconds into the race
		phone.set(HubNsr3Test.D2, "timerStart", System.currentTimeMillis() - 89000);
		assertEquals(22, phone.getInt(HubNsr3Test.D2, "gameState"));
		phone.await("hub post-demo screen", 20000, () -> HubNsr3Test.hubState(phone) == 4);
		assertTrue(System.currentTimeMillis() - (Long) phone.get(HubNsr3Test.D2, "timerStart") > 90000);
	}
}
