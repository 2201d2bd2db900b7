package POPZ;

import harness.Phone;

/**
 * The joined program on the harness's phone, with POPZ picked in the hub as a user picks it:
 * Spanish, no sound, POPZ in the game list, "try". POPZ's canvas is read through its static
 * fields (POPZ.BootCanvas), keys go in through the display.
 */
final class Popz {

	static final String CANVAS = "POPZ.BootCanvas";

	final Phone phone;

	private Popz(Phone phone) {
		this.phone = phone;
	}

	/** Starts the phone and goes from the hub into POPZ, up to POPZ's title screen (state 18). */
	static Popz start() throws Exception {
		Popz popz = new Popz(Phone.start());
		Phone p = popz.phone;
		long end = System.currentTimeMillis() + 60000;
		while (p.get(p.midlet, "popzScreen") == null) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the hub did not start POPZ");
			Object hub = p.get(p.midlet, "game");
			int state = hub == null ? -1 : p.getInt(hub, "state");
			if (state == 13)
				p.press(Phone.FIRE);                                   // language: Spanish
			else if (state == 0)
				p.press(Phone.SOFT2);                                  // sound: no
			else if (state == 2)
				p.press(p.getInt(hub, "menuIndex") == 2 ? Phone.FIRE : Phone.DOWN);
			else if (state == 3)
				p.press(Phone.FIRE);
			else if (state == 9)
				p.press(p.getInt(hub, "yesNoIndex") == 0 ? Phone.FIRE : Phone.UP);   // "try"
			else
				Thread.sleep(100);
		}
		popz.awaitState(18, 60000);
		return popz;
	}

	int state() throws Exception {
		return phone.getInt(CANVAS, "state");
	}

	void awaitState(int state, long timeoutMs) throws Exception {
		phone.awaitInt(CANVAS, "state", state, timeoutMs);
	}

	/** The hub's screen once POPZ has handed the display back, else -1. */
	int hubState() throws Exception {
		Object hub = phone.get(phone.midlet, "game");
		return hub == null ? -1 : phone.getInt(hub, "state");
	}

	Object get(String field) throws Exception {
		return phone.get(CANVAS, field);
	}

	int getInt(String field) throws Exception {
		return phone.getInt(CANVAS, field);
	}

	void press(int... keys) throws Exception {
		for (int k : keys)
			phone.press(k);
	}

	/** From the stage title (state 9) to play, past the stage's dialogue (state 21). */
	void startTheStage() throws Exception {
		phone.await("the start prompt", 30000, () -> getInt("frame") > 112);
		press(Phone.FIRE);
		awaitState(21, 5000);
		phone.await("the stage's dialogue read", 10000, () -> {
			press(Phone.FIRE);
			return state() == 8;
		});
	}

	/** Moves the menu cursor to the row showing item and picks it. */
	void pick(int item) throws Exception {
		int[][] menus = (int[][]) get("menuItems");
		int[] row = menus[getInt("currentMenu")];
		int target = 0;
		while (row[target] != item)
			target++;
		while (getInt("selectedRow") != target)
			phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
	}
}
