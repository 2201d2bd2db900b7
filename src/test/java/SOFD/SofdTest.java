/*
 * Drives SOFD on one emulated phone. start() boots the phone and launch() steers the hub from its
 * first start into SOFD's demo. The ordered tests then play through the splash, the menus, a
 * level, a death, the world map and the level's end, and finally leave for the hub. All tests
 * share the static phone, and each begins on the screen the one before left, so the Order values
 * must run in sequence. The helpers read and call members of SOFD.BootCanvas through Phone and
 * wait on its screenId until the expected screen appears.
 */
package SOFD;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Pattern;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import harness.Phone;

/** SOFD's jobs as a new user meets them, picking SOFD in the hub, on one phone. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SofdTest {

	/**
	 * Class name of SOFD's canvas. launch compares the current displayable's class to it, and
	 * every helper reaches SOFD's fields and methods through Phone by this name.
	 */
	static final String C = "SOFD.BootCanvas";

	/**
	 * One boot serves all tests, so a test that fails can leave the next one starting on the wrong
	 * screen.
	 */
	static Phone phone;

	@BeforeAll
	static void start() throws Exception {
		phone = Phone.start();
		// Runs before any test, so order 1 starts with SOFD's canvas already current.
		launch(phone);
	}

	/** From the hub's first start: language, sound, the carousel to SOFD, its demo. */
	static void launch(Phone phone) throws Exception {
		// Each await gates the next key, because a key pressed before the hub reaches the awaited
		// state could be taken by the screen before it. No DOWN is pressed at the language choice,
		// so the language under the cursor at first is the one chosen.
		phone.await("hub language choice", 30000, () -> hubState(phone) == 13);
		phone.press(Phone.FIRE);
		phone.await("hub sound prompt", 10000, () -> hubState(phone) == 0);
		phone.press(Phone.SOFT1);
		phone.await("hub menu", 15000, () -> hubState(phone) == 2);
		phone.press(Phone.FIRE);
		phone.await("hub carousel", 5000, () -> hubState(phone) == 3);
		// Three RIGHT presses move the carousel from its first game to SOFD's page.
		for (int i = 0; i < 3; i++)
			phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		phone.await("demo or buy", 5000, () -> hubState(phone) == 9);
		// In the demo-or-buy choice, buy is the default (HubTest checks yesNoIndex 1), so UP moves
		// to the demo before FIRE.
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		// Returns only once the current displayable is SOFD's canvas; 20 seconds allow for the
		// module to load.
		phone.await("SOFD's canvas", 20000, () -> phone.current() != null
				&& phone.current().getClass().getName().equals(C));
	}

	/**
	 * Gives -1 while the hub's game object is null, so a wait on a state keeps polling instead of
	 * throwing.
	 */
	static int hubState(Phone phone) throws Exception {
		Object game = phone.get(phone.get("SellaNia.GloftGLMH", "instance"), "game");
		return game == null ? -1 : phone.getInt(game, "state");
	}

	static int screen() throws Exception {
		return phone.getInt(C, "screenId");
	}

	/**
	 * Waits up to 20 seconds for the canvas's static screenId to equal id.
	 */
	static void awaitScreen(int id) throws Exception {
		phone.awaitInt(C, "screenId", id, 20000);
	}

	static Object player() throws Exception {
		return phone.get(C, "player");
	}

	/** The main menu's selected item (menuItems[0] = {3, 2, 8, 9, 10, 11}). */
	static void select(int index) throws Exception {
		while (phone.getInt(C, "menuCursor") != index)
			phone.press(Phone.RIGHT);
	}

	/**
	 * Calls getText(0, id) on the canvas; the first argument is 0 in every call here.
	 */
	static String text(int id) throws Exception {
		return (String) phone.call(C, "getText", 0, id);
	}

	@Test
	@Order(1)
	void bootLoadsTheDataAndShowsTheSplash() throws Exception {
		// Screen 18 is what boot shows first; the checks that follow need the font, the texts and
		// sinTable all loaded.
		awaitScreen(18);
		assertNotNull(phone.get(C, "font"));
		assertEquals("PULSA UNA TECLA", text(12));
		// A fixed entry of the computed table shows the table was filled during boot.
		assertEquals(256, ((int[]) phone.get(C, "sinTable"))[64]);
		// A fresh phone has no save to load.
		assertFalse((Boolean) phone.get(C, "saveLoaded"));
	}

	@Test
	@Order(2)
	void aKeyOnTheSplashOpensTheMainMenuAtPlay() throws Exception {
		phone.press(Phone.FIRE);
		awaitScreen(2);
		// The menu opens with the cursor on item 1 of menuItems[0], not on item 0.
		assertEquals(1, phone.getInt(C, "menuCursor"));
	}

	@Test
	@Order(3)
	void theLockedItemOpensTheDemoInfoPanel() throws Exception {
		// Item 2 is locked in the demo, so FIRE opens the info screen 33 instead of its content,
		// and SOFT2 returns to the menu.
		select(2);
		phone.press(Phone.FIRE);
		awaitScreen(33);
		phone.press(Phone.SOFT2);
		awaitScreen(2);
	}

	@Test
	@Order(4)
	void helpHasFourPages() throws Exception {
		select(3);
		phone.press(Phone.FIRE);
		awaitScreen(5);
		// SOFT1 turns the page and wraps: after presses 1 to 4, menuCursor reads 1, 2, 3 and 0,
		// which is what page % 4 gives.
		for (int page = 1; page <= 4; page++) {
			phone.press(Phone.SOFT1);
			assertEquals(page % 4, phone.getInt(C, "menuCursor"));
		}
		phone.press(Phone.SOFT2);
		awaitScreen(2);
	}

	@Test
	@Order(5)
	void creditsShowTheMidletVersion() throws Exception {
		select(4);
		phone.press(Phone.FIRE);
		awaitScreen(6);
		// text(30) is also passed as the failure message, so a failure shows the string that was
		// found.
		assertTrue(text(30).contains("1.0.0"), text(30));
		phone.press(Phone.SOFT2);
		awaitScreen(2);
	}

	@Test
	@Order(6)
	void quittingAsksFirst() throws Exception {
		select(5);
		phone.press(Phone.FIRE);
		// Quitting opens a popup of type 6 instead of leaving; SOFT2 closes it and the screen
		// stays 2.
		phone.await("confirm popup", 3000, () -> (Boolean) phone.get(C, "confirmOpen"));
		assertEquals(6, phone.getInt(C, "popupType"));
		phone.press(Phone.SOFT2);
		phone.await("popup closed", 3000, () -> !(Boolean) phone.get(C, "confirmOpen"));
		assertEquals(2, screen());
	}

	@Test
	@Order(7)
	void playLoadsLevelZeroWithATip() throws Exception {
		select(1);
		phone.press(Phone.FIRE);
		// Screen 9 shows while the level loads; tipIndex selects among the texts from id 74 on.
		awaitScreen(9);
		assertEquals(0, phone.getInt(C, "levelIndex"));
		assertEquals("CONSEJO: ATACA CON 5.", text(74 + phone.getInt(C, "tipIndex")));
		// FIRE is sent only once loadingDone is true; that key leaves screen 9 for play on screen
		// 8.
		phone.await("level loaded", 20000, () -> (Boolean) phone.get(C, "loadingDone"));
		phone.press(Phone.FIRE);
		awaitScreen(8);
		assertNotNull(player());
		assertEquals(60, phone.getInt(C, "health"));
	}

	@Test
	@Order(8)
	void thePlayerWalksAndTheOpeningDialogPages() throws Exception {
		Object player = player();
		// Walking is measured from the ground, so the test waits for landed first.
		phone.await("landed", 5000, () -> (Boolean) phone.get(player, "landed"));
		int x = phone.getInt(player, "posX");
		phone.press(Phone.RIGHT, 1500);
		assertTrue(phone.getInt(player, "posX") > x);
		// the trigger at x 150 starts action 1: a dialog longer than one page
		phone.await("dialog", 5000, () -> phone.getInt(C, "currentEvent") == 5);
		// More than two lines left means the dialog needs a second page, so FIRE must move
		// textFirstLine past 0.
		int lines = phone.getInt(C, "textLinesLeft");
		assertTrue(lines > 2, "lines " + lines);
		phone.press(Phone.FIRE);
		phone.await("next page", 3000, () -> phone.getInt(C, "textFirstLine") > 0);
		// At most ten more presses page through the rest, stopping as soon as dialogText is null
		// so that no extra FIRE reaches gameplay.
		for (int i = 0; i < 10 && phone.get(C, "dialogText") != null; i++)
			phone.press(Phone.FIRE);
		phone.await("dialog over", 5000, () -> !(Boolean) phone.call(C, "hasPendingActions"));
		assertEquals(-1, phone.getInt(C, "currentEvent"));
	}

	@Test
	@Order(9)
	void thePlayerJumpsAttacksAndTheHudSlidesIn() throws Exception {
		Object player = player();
		phone.press(Phone.UP);
		phone.await("in the air", 3000, () -> !(Boolean) phone.get(player, "landed"));
		phone.await("landed", 5000, () -> (Boolean) phone.get(player, "landed"));
		// A 50 ms FIRE is a plain attack; the 900 ms hold in the next test charges the weapon
		// instead.
		phone.press(Phone.FIRE, 50);
		// Attack state 16 can end between polls, so the HUD reaching offset 0 also counts here;
		// the next await requires the HUD to be fully in.
		phone.await("attack", 2000, () -> phone.getInt(player, "state") == 16
				|| phone.getInt(C, "hudOffsetY") == 0);
		phone.await("HUD shown", 3000, () -> phone.getInt(C, "hudOffsetY") == 0);
	}

	@Test
	@Order(10)
	void aChargedWeaponSpendsEnergy() throws Exception {
		int energy = phone.getInt(C, "energy");
		phone.press(Phone.FIRE, 900);
		phone.await("shards", 3000, () -> phone.get("SOFD.Actor", "shards") != null);
		// The charged weapon costs exactly 10 energy: 50 before gives 40 after.
		assertEquals(energy - 10, phone.getInt(C, "energy"));
	}

	@Test
	@Order(11)
	void anEnemyFallsToAttacksAndPaysOut() throws Exception {
		Object player = player();
		Object enemy = phone.call(C, "findActorById", 20);
		int budget = phone.getInt(C, "budget");
		// Up to 40 rounds. While the enemy is more than 30 away in x, the player walks 120 ms
		// toward it (a dx of -45 presses LEFT); within 30, a 50 ms FIRE attacks. The loop stops
		// once the enemy's life is 0.
		for (int i = 0; i < 40 && phone.getInt(enemy, "life") > 0; i++) {
			int dx = phone.getInt(enemy, "posX") - phone.getInt(player, "posX");
			if (Math.abs(dx) > 30)
				phone.press(dx > 0 ? Phone.RIGHT : Phone.LEFT, 120);
			else
				phone.press(Phone.FIRE, 50);
		}
		assertEquals(0, phone.getInt(enemy, "life"));
		assertTrue(phone.getInt(C, "budget") > budget);
	}

	@Test
	@Order(12)
	void theLeftSoftKeyPausesAndTheRightOneResumes() throws Exception {
		// In play, SOFT1 pauses on screen 14 and SOFT2 resumes on 8; the next test shows SOFT2 in
		// play opening upgrades on 31.
		phone.press(Phone.SOFT1);
		awaitScreen(14);
		phone.press(Phone.SOFT2);
		awaitScreen(8);
	}

	@Test
	@Order(13)
	void theRightSoftKeyOpensTheUpgradeMenu() throws Exception {
		phone.press(Phone.SOFT2);
		awaitScreen(31);
		phone.press(Phone.SOFT2);
		awaitScreen(8);
	}

	@Test
	@Order(14)
	void deathByTheFoePastTheGapEndsInTheCurtainThenUpgradesThenTheWorldMap() throws Exception {
		Object player = player();
		Object foe = phone.call(C, "findActorById", 21);
		// Places the player 60 to the left of foe 21 at height 300, past the gap.
		phone.call(player, "moveTo", phone.getInt(foe, "posX") - 60, 300);
		// Walks toward the foe in 200 ms steps for at most 40 seconds, until the player's life
		// reaches 0.
		for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end && phone.getInt(player, "life") > 0;)
			phone.press(phone.getInt(foe, "posX") > phone.getInt(player, "posX") ? Phone.RIGHT : Phone.LEFT, 200);
		assertEquals(0, phone.getInt(player, "life"));
		// Death shows screen 15. FIRE is pressed only after curtainState reaches 3, which leads to
		// upgrades on 31; SOFT2 then opens the map on 19.
		awaitScreen(15);
		phone.await("curtain closed", 10000, () -> phone.getInt(C, "curtainState") == 3);
		phone.press(Phone.FIRE);
		awaitScreen(31);
		phone.press(Phone.SOFT2);
		awaitScreen(19);
		phone.await("map shown", 10000, () -> phone.getInt(C, "mapState") == 0);
		assertEquals(1, phone.getInt(C, "maxLevelReached"));
	}

	@Test
	@Order(15)
	void theWorldMapStartsALevel() throws Exception {
		phone.press(Phone.LEFT);
		// LEFT moves the map cursor to level 0; the wait also requires clockDivider to be 2.
		phone.await("cursor at level 0", 5000, () -> phone.getInt(C, "mapLevel") == 0
				&& phone.getInt(C, "clockDivider") == 2);
		phone.press(Phone.FIRE);
		awaitScreen(9);
		assertEquals(0, phone.getInt(C, "levelIndex"));
		phone.await("level loaded", 20000, () -> (Boolean) phone.get(C, "loadingDone"));
		phone.press(Phone.FIRE);
		awaitScreen(8);
	}

	@Test
	@Order(16)
	void theFlagEndsTheLevelAndSavesTheProgress() throws Exception {
		Object player = player();
		// the frame's catch prints what it hides
		PrintStream err = System.err;
		// System.err is swapped for a buffer so the end of the test can search what the frame
		// printed.
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		// straight to the end: the trigger near the flag starts action 2 (a dialog, then the end)
		phone.call(player, "moveTo", 44 * 20 - 40, 300);
		phone.press(Phone.RIGHT, 600);
		phone.await("closing dialog", 5000, () -> phone.getInt(C, "currentEvent") == 5);
		// FIRE pages the closing dialog, at most ten times, while play stays on screen 8.
		for (int i = 0; i < 10 && screen() == 8; i++)
			phone.press(Phone.FIRE);
		awaitScreen(6);
		// The store is opened without create, so the level's end must already have written it.
		RecordStore store = RecordStore.openRecordStore("/dvseed.sav", false);
		byte[] saved = store.getRecord(1);
		store.closeRecordStore();
		// Bytes 14 and 16 of record 1 must read 0 and 1 after finishing level 0.
		assertEquals(0, saved[14]);
		assertEquals(1, saved[16]);
		int frame = phone.getInt(C, "screenTick");
		// Waits until screenTick passes frame + 1, so two more frames have run and anything they
		// caught is in the buffer.
		phone.await("a frame after", 3000, () -> phone.getInt(C, "screenTick") > frame + 1);
		// System.err is restored before the asserts, so a failed assert still leaves later output
		// on the real stream.
		System.setErr(err);
		// Matches an exception line directly followed by a stack frame in package SOFD, the shape
		// of a printed stack trace.
		assertFalse(Pattern.compile("Exception.*\n\tat SOFD\\.").matcher(printed.toString()).find(), printed.toString());
		assertFalse((Boolean) phone.get(C, "highlightMode"));
		assertFalse((Boolean) phone.get(C, "actionsBlocked"));
		assertEquals(null, phone.get(C, "dialogText"));
	}

	@Test
	@Order(17)
	void leavingReturnsToTheHubsPostDemoScreen() throws Exception {
		// SOFT2 leaves screen 6 for the main menu; item 0 there returns to the hub, which must
		// reach post-demo state 4.
		phone.press(Phone.SOFT2);
		awaitScreen(2);
		select(0);
		phone.press(Phone.FIRE);
		phone.await("hub post-demo screen", 15000, () -> hubState(phone) == 4);
		assertEquals(3, phone.getInt("SellaNia.GloftGLMH", "lastGame"));
	}
}
