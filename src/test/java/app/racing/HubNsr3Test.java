package app.racing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;

import harness.Phone;

/**
 * NSR3's jobs as a new user meets them on one phone: picked in the hub (Portuguese, so /TEXT_1),
 * then NSR3's splash, menus, garage, race and results, back to the hub's post-demo screen. After
 * each job no exception may have come out of NSR3's code: Display2 catches and logs what its
 * updates and paints throw, and a screen that throws is not drawn.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HubNsr3Test {

	static final String D2 = "app.racing.Display2";
	static Phone phone;
	/** What NSR3's code threw, as MicroEmulator logs what a MIDlet catches. */
	static final List<Throwable> thrown = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		Logger.addAppender(event -> {
			Throwable t = event.getThrowable();
			if (t != null && t.getStackTrace().length > 0 && java.util.Arrays.stream(t.getStackTrace())
					.anyMatch(e -> e.getClassName().startsWith("app.racing.")))
				thrown.add(t);
		});
		phone = startNsr3();
	}

	@AfterEach
	void nothingThrown() {
		List<Throwable> seen = List.copyOf(thrown);
		thrown.clear();
		assertTrue(seen.isEmpty(), () -> "NSR3 threw " + seen.get(0) + " at " + seen.get(0).getStackTrace()[0]);
	}

	/** Starts the phone and picks NSR3's demo in the hub; returns once NSR3's splash is up. */
	static Phone startNsr3() throws Exception {
		Phone phone = Phone.start();
		phone.await("hub language prompt", 20000, () -> hubState(phone) == 13);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.await("hub sound prompt", 10000, () -> hubState(phone) == 0);
		phone.press(Phone.SOFT1);
		phone.await("hub menu", 10000, () -> hubState(phone) == 2);
		phone.press(Phone.FIRE);
		phone.await("hub carousel", 10000, () -> hubState(phone) == 3);
		phone.press(Phone.FIRE);
		phone.await("demo or buy", 10000, () -> hubState(phone) == 9);
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.await("NSR3 splash", 30000, () -> phone.current() != null
				&& phone.current().getClass().getName().equals(D2) && phone.getInt(D2, "gameState") == 6);
		return phone;
	}

	static int hubState(Phone phone) throws Exception {
		Object game = phone.get(phone.get("SellaNia.GloftGLMH", "instance"), "game");
		return game == null ? -1 : phone.getInt(game, "state");
	}

	static int d2(String field) throws Exception {
		return phone.getInt(D2, field);
	}

	static Object player(String field) throws Exception {
		return phone.get(phone.get(D2, "player"), field);
	}

	static void awaitD2(String field, int value) throws Exception {
		phone.awaitInt(D2, field, value, 30000);
	}

	/** Presses key and keeps it down (several keys may be down at once). */
	static void down(int key) {
		display().keyPressed(key);
	}

	static void up(int key) throws InterruptedException {
		display().keyReleased(key);
		Thread.sleep(100);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess();
	}

	/** From the main menu, with PLAY DEMO selected, to the first update of the race (phase 6). */
	static void driveToTheRace(Phone p) throws Exception {
		phone = p;
		phone.press(Phone.FIRE);
		awaitD2("gameState", 33);
		phone.press(Phone.FIRE);
		phone.await("event map", 10000, () -> d2("garageScreen") == 4);
		phone.press(Phone.FIRE);
		awaitD2("gameState", 20);
		awaitD2("sequenceStep", 51);
		phone.press(Phone.FIRE);
		awaitD2("gameState", 22);
		awaitD2("phase", 4);
		while (d2("phase") == 4) {
			Thread.sleep(1100);
			phone.press(Phone.FIRE);
		}
		awaitD2("phase", 6);
	}

	@Test
	@Order(1)
	void bootLoadsFontsTextsAndTheSplash() throws Exception {
		assertNotNull(phone.get(D2, "font"));
		assertNotNull(phone.get(D2, "backgroundImage3"));
		assertEquals("APERTE UMA TECLA", phone.call(D2, "getString", 18));
		assertEquals(false, phone.get(D2, "showKmh"));   // Portuguese: speeds in MPH
	}

	@Test
	@Order(2)
	void anyKeyOpensTheMainMenuOnPlayDemo() throws Exception {
		phone.press(Phone.RIGHT);
		awaitD2("gameState", 7);
		assertArrayEquals(new int[] {370, 369, 21, 22, 23, 24, 25}, (int[]) phone.get(D2, "menuItems"));
		assertEquals(1, d2("menuCursor"));
	}

	@Test
	@Order(3)
	void helpTurnsItsPagesAndGoesBack() throws Exception {
		for (int i = 0; i < 3; i++)
			phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		awaitD2("gameState", 9);
		assertEquals(241, d2("menuCursor"));
		phone.press(Phone.RIGHT);
		awaitD2("menuCursor", 242);
		phone.press(Phone.SOFT2);
		awaitD2("gameState", 7);
		assertEquals(4, d2("menuCursor"));
	}

	@Test
	@Order(4)
	void creditsScrollAndGoBack() throws Exception {
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		awaitD2("gameState", 10);
		phone.await("credits scroll", 20000, () -> d2("creditLine") > 303);
		phone.press(Phone.SOFT2);
		awaitD2("gameState", 7);
	}

	@Test
	@Order(5)
	void aLockedItemOpensTheFullVersionPanel() throws Exception {
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		assertEquals(21, ((int[]) phone.get(D2, "menuItems"))[d2("menuCursor")]);
		phone.press(Phone.FIRE);
		awaitD2("gameState", 8);
		assertEquals(177, d2("headerTextId"));
		phone.press(Phone.SOFT2);
		awaitD2("gameState", 7);
	}

	@Test
	@Order(6)
	void exitAsksYesOrNoAndNoStays() throws Exception {
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		assertEquals(25, ((int[]) phone.get(D2, "menuItems"))[d2("menuCursor")]);
		phone.press(Phone.FIRE);
		awaitD2("gameState", 11);
		assertEquals("SAIR DO JOGO?", phone.call(D2, "getString", d2("headerTextId")));
		assertEquals("NAO", phone.call(D2, "getString", ((int[]) phone.get(D2, "menuItems"))[d2("menuCursor")]));
		phone.press(Phone.FIRE);
		awaitD2("gameState", 7);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		assertEquals(369, ((int[]) phone.get(D2, "menuItems"))[d2("menuCursor")]);
	}

	@Test
	@Order(7)
	void playDemoOpensTheGarageOnTheCarsWithTheirStats() throws Exception {
		phone.press(Phone.FIRE);
		awaitD2("gameState", 33);
		assertEquals(1, d2("garageScreen"));
		int[][] stats = (int[][]) phone.get(D2, "carParts");
		assertEquals(1200, stats[0][0]);
		assertEquals(190 * 204, stats[0][2]);
		phone.press(Phone.RIGHT);
		awaitD2("selectedCar", 1);
		phone.press(Phone.LEFT);
		awaitD2("selectedCar", 0);
	}

	@Test
	@Order(8)
	void theEventMapStartsTheRaceLoadingWithATip() throws Exception {
		phone.press(Phone.FIRE);
		phone.await("event map", 10000, () -> d2("garageScreen") == 4);
		assertEquals(1, d2("buttonState"));
		assertEquals(65, d2("creditsIndex"));
		phone.press(Phone.FIRE);
		awaitD2("gameState", 20);
		phone.await("first load step", 10000, () -> d2("sequenceStep") > 0);
		int tip = d2("tipTextId");
		assertTrue(tip >= 274 && tip <= 286, "tip " + tip);
		awaitD2("sequenceStep", 51);
	}

	@Test
	@Order(9)
	void theRaceStartsAfterTheBriefingAndTheCountdown() throws Exception {
		phone.press(Phone.FIRE);
		awaitD2("gameState", 22);
		awaitD2("phase", 4);
		assertArrayEquals(new int[] {-1, 0, 103, 104}, (int[]) phone.get(D2, "sceneScript"));
		while (d2("phase") == 4) {
			Thread.sleep(1100);
			phone.press(Phone.FIRE);
		}
		assertEquals(5, d2("phase"));
		// revving through the countdown gives the start boost
		down(Phone.FIRE);
		awaitD2("phase", 6);
		Thread.sleep(300);
		assertTrue((Boolean) player("boostActive"));
		// the race is drawn with its HUD, not as the backdrop of a menu
		assertEquals(false, phone.get(D2, "dirty2"));
		assertEquals(3, d2("maxPlayers"));
	}

	@Test
	@Order(10)
	void theCarAcceleratesSteersAndBrakes() throws Exception {
		phone.await("speed", 5000, () -> (Integer) player("speedKmh") > 60);
		int heading = (Integer) player("heading");
		down(Phone.LEFT);
		Thread.sleep(300);
		up(Phone.LEFT);
		// a left turn raises the heading (4096 per turn)
		assertTrue(((Integer) player("heading") - heading + 2048 & 4095) - 2048 > 50);
		up(Phone.FIRE);
		int speed = (Integer) player("speedKmh");
		phone.press(Phone.DOWN, 700);
		assertTrue((Integer) player("speedKmh") < speed - 20);
	}

	@Test
	@Order(11)
	void opponentsRaceAndTheHudCountsLapsAndPlaces() throws Exception {
		Object[] opponents = (Object[]) phone.get(D2, "aiCars");
		for (int i = 0; i < 3; i++) {
			assertTrue((Boolean) phone.get(opponents[i], "active"));
			assertTrue((Integer) phone.get(opponents[i], "speedKmh") > 0);
		}
		assertEquals(0, player("currentLap"));
		assertEquals(1, ((byte[]) phone.get("app.racing.Track", "groupEndA"))[0]);
		int place = (Integer) player("position");
		assertTrue(place >= 0 && place <= 3);
		int ahead = 0;
		for (int i = 0; i < 3; i++)
			if ((Integer) phone.get(opponents[i], "progress") > (Integer) player("progress"))
				ahead++;
		assertTrue(place >= ahead);
	}

	@Test
	@Order(12)
	void thePauseMenuHoldsTheDemoClockAndResumes() throws Exception {
		phone.press(Phone.SOFT1);
		awaitD2("gameState", 23);
		assertArrayEquals(new int[] {370, 253, 23, 258}, (int[]) phone.get(D2, "menuItems"));
		Thread.sleep(200);
		assertTrue(phone.getInt(D2, "pauseStart") != -1);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		awaitD2("gameState", 9);
		phone.press(Phone.SOFT2);
		awaitD2("gameState", 23);
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		awaitD2("gameState", 22);
	}

	@Test
	@Order(13)
	void anotherScreenPausesTheRaceAndComingBackOpensThePauseMenu() throws Exception {
		Display display = Display.getDisplay(phone.midlet);
		Displayable canvas = phone.current();
		display.setCurrent(new Form(""));
		phone.await("paused", 5000, () -> (Boolean) phone.get(D2, "gamePaused"));
		display.setCurrent(canvas);
		awaitD2("gameState", 23);
		assertTrue(!(Boolean) phone.get(D2, "gamePaused"));
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		awaitD2("gameState", 22);
	}

	/**
	 * Drives the race to its end as a user does: 5 held, an arrow toward the next junction of the
	 * route (the one after it once there), 8 to slow down for it. When the car stands or only creeps
	 * (against a wall or a car: under 60 units in a second), 8 backs it off, with the arrow that
	 * swings its nose toward the junction (reversing swaps them), and it goes on.
	 */
	static void driveTheRace() throws Exception {
		byte[] route = ((byte[][]) phone.get("app.racing.Track", "tailIds"))[d2("currentPiece")];
		Object[] junctions = (Object[]) phone.get("app.racing.Track", "segments");
		long end = System.currentTimeMillis() + 85000, moving = System.currentTimeMillis();
		int pedal = 0, arrow = 0, lastX = (Integer) player("posX"), lastY = (Integer) player("posY");
		while (d2("phase") == 6) {
			assertTrue(System.currentTimeMillis() < end, "the race ends by driving");
			int next = (Integer) player("currentSection"), dx = 0, dy = 0, x = (Integer) player("posX"), y = (Integer) player("posY");
			for (int k = 0; k < 2 && Math.abs(dx) + Math.abs(dy) < 300; k++) {
				dx = phone.getInt(junctions[route[(next + k) % route.length]], "posX") - x;
				dy = phone.getInt(junctions[route[(next + k) % route.length]], "posY") - y;
			}
			int turn = ((int) Math.round(Math.atan2(dy, dx) * 2048 / Math.PI) - (Integer) player("heading") + 6144) % 4096 - 2048;
			int speed = (Integer) player("speedKmh");
			if (Math.abs(x - lastX) + Math.abs(y - lastY) > 60) {
				moving = System.currentTimeMillis();
				lastX = x;
				lastY = y;
			} else if (System.currentTimeMillis() - moving > 1000) {
				pedal = hold(pedal, 0);
				arrow = hold(arrow, turn > 0 ? Phone.RIGHT : Phone.LEFT);
				// 8 reverses a stopped car; pressed again when it only braked
				for (int i = 0; i < 2 && !(Boolean) player("reversed"); i++) {
					up(56);
					down(56);
					Thread.sleep(200);
				}
				Thread.sleep(500);
				up(56);
				moving = System.currentTimeMillis();
				lastX = (Integer) player("posX");
				lastY = (Integer) player("posY");
			}
			pedal = hold(pedal, speed > 70 && Math.abs(dx) + Math.abs(dy) < 1200 ? 56 : 53);
			arrow = hold(arrow, turn > 60 ? Phone.LEFT : turn < -60 ? Phone.RIGHT : 0);
			Thread.sleep(30);
		}
		hold(pedal, 0);
		hold(arrow, 0);
	}

	/** Holds the key want (0 for none) instead of held; returns it. */
	static int hold(int held, int want) {
		if (want != held) {
			if (held != 0)
				display().keyReleased(held);
			if (want != 0)
				down(want);
		}
		return want;
	}

	@Test
	@Order(14)
	void theResultsLeadBackToTheHubsPostDemoScreen() throws Exception {
		driveTheRace();
		awaitD2("phase", 7);
		// the place is the race's: one for each opponent further on; the reward is the place's
		int place = (Integer) player("position"), ahead = 0;
		for (int i = 0; i < d2("maxPlayers"); i++)
			if ((Integer) phone.get(((Object[]) phone.get(D2, "aiCars"))[i], "progress") > (Integer) player("progress"))
				ahead++;
		assertEquals(ahead, place);
		short[][] reward = (short[][]) phone.get(D2, "eventRewards"), step = (short[][]) phone.get(D2, "rewardSteps");
		assertEquals(place < 3 ? reward[0][0] - place * step[0][0] : 0, phone.getInt(D2, "raceReward"));
		Thread.sleep(2200);
		phone.press(Phone.FIRE);
		phone.await("hub post-demo screen", 20000, () -> hubState(phone) == 4);
		assertEquals(0, phone.getInt("SellaNia.GloftGLMH", "lastGame"));
	}
}
