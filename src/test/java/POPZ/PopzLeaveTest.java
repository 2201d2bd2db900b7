package POPZ;

import harness.Phone;

import org.junit.jupiter.api.Test;

/** The main menu's first item leaves POPZ at once for the hub's offer of the full game. */
class PopzLeaveTest {

	@Test
	void theFirstItemLeavesForTheHub() throws Exception {
		Popz popz = Popz.start();
		popz.press(Phone.FIRE);
		popz.awaitState(2, 3000);
		popz.pick(1);
		popz.phone.await("the hub's end of the demo", 10000, () -> popz.hubState() == 4);
	}
}
