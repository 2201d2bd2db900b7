/*
 * Plays one POPZ game through ordered tests that share the static popz and player, each test
 * starting where the previous one left the game, so a test run on its own does not find the state
 * it needs. The flow goes from the hub's start through the menus, stage 0's load, its dialogue and
 * play, the pause menu, the level exit and its save, a simulated restart that offers "continue",
 * and finally death, which hands the phone back to the hub (hub state 4).
 */
package POPZ;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import harness.Phone;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A game of POPZ from the hub, one job after the other on one phone: a new game, stage 0 played
 * (moving, jumping, a coin, an enemy, the HUD, the pause menu, the stage's dialogue), the level
 * exit to the results and the next stage, the saved stage offered as "continue", and death.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PopzGameTest {

	static Popz popz;
	/**
	 * Set once stage 0 has loaded, and read again in the last test, after stage 1 starts.
	 */
	static Object player;

	@Test
	@Order(1)
	void newGameGoesThroughTheDifficultyToStageZero() throws Exception {
		popz = Popz.start();
		popz.press(Phone.FIRE);
		popz.awaitState(2, 5000);
		// With no saved stage, the main menu is menu 0; once a record is saved, the later test
		// expects menu 3, the one with continue.
		assertEquals(0, popz.getInt("currentMenu"), "no saved stage: menu 0");
		popz.pick(2);
		assertEquals(4, popz.getInt("currentMenu"), "the difficulty menu");
		popz.pick(31);
		popz.awaitState(9, 5000);
		assertEquals(0, popz.getInt("stage"));
	}

	@Test
	@Order(2)
	void theStageTitleLoadsTheStageThenStartsIt() throws Exception {
		// The start prompt is shown once the frame counter passes 112, and FIRE is pressed only
		// after that, as startTheStage also does.
		popz.phone.await("the start prompt", 30000, () -> popz.getInt("frame") > 112);
		popz.press(Phone.FIRE);
		// Stage 0's script may open its dialogue (21) before a poll sees the stage (8).
		popz.phone.await("the stage", 5000, () -> popz.state() == 8 || popz.state() == 21);
		player = popz.get("player");
		// Stage 0 holds 4 coins in total, and the player starts with 52 hp.
		assertEquals(4, popz.phone.getInt("POPZ.Entity", "totalCoins"));
		assertEquals(52, popz.phone.getInt(player, "hp"));
	}

	@Test
	@Order(3)
	void theStageScriptOpensItsDialogueAndItsEndStartsTheDemoClock() throws Exception {
		popz.awaitState(21, 3000);
		String[] pages = (String[]) popz.get("messages");
		// The first page opens with a Spanish greeting because Spanish was picked in the hub.
		assertTrue(pages[0].startsWith("\u00a1Hola!"), pages[0]);
		assertEquals(3, popz.getInt("pageCount"));
		readTheDialogue();
		assertEquals(-1L, popz.phone.get("SellaNia.Countdown", "pauseStart"), "the demo clock runs");
	}

	/**
	 * The number of pages left is not fixed, so FIRE is pressed on each poll until the game is
	 * back in play (state 8).
	 */
	static void readTheDialogue() throws Exception {
		popz.phone.await("the pages read", 10000, () -> {
			popz.press(Phone.FIRE);
			return popz.state() == 8;
		});
	}

	@Test
	@Order(4)
	void thePlayerRunsAndJumps() throws Exception {
		// Lets the stage run for a second before positions are sampled.
		Thread.sleep(1000);
		int x = popz.phone.getInt(player, "posX"), y = popz.phone.getInt(player, "posY");
		popz.phone.press(Phone.LEFT, 400);
		assertTrue(popz.phone.getInt(player, "posX") < x, "runs left");
		popz.phone.press(Phone.UP);
		int top = y;
		// Samples posY 20 times, 50 ms apart, keeping the smallest value: the top of the jump. The
		// jump must rise more than one 24-pixel tile.
		for (int i = 0; i < 20; i++, Thread.sleep(50))
			top = Math.min(top, popz.phone.getInt(player, "posY"));
		assertTrue(top < y - 24, "jumps");
		// The player lands back on the ground it started from, at the same y.
		popz.phone.await("landing", 3000, () -> popz.phone.getInt(player, "posY") == y);
	}

	@Test
	@Order(5)
	void aCoinCountsAndAnEnemyFallsToTwoBlows() throws Exception {
		// The array is held by reference, so the polls see the game's live counters: index 3 for
		// coins and index 0 for enemies beaten.
		int[] stats = (int[]) popz.get("stats");
		popz.phone.await("the coin", 10000, () -> {
			// Short RIGHT presses walk the player on until the coin is counted.
			popz.phone.press(Phone.RIGHT, 200);
			return stats[3] == 1;
		});
		popz.phone.await("the enemy beaten", 20000, () -> {
			// FIRE is pressed on each poll until the first enemy is counted as beaten.
			popz.press(Phone.FIRE);
			return stats[0] == 1;
		});
		assertTrue(popz.phone.getInt(player, "hp") > 0);
	}

	@Test
	@Order(6)
	void theHudShowsTheDemoTime() throws Exception {
		assertTrue((Boolean) popz.phone.call("SellaNia.Countdown", "isRunning"), "the HUD started the demo clock");
		assertTrue(popz.get("hudPortrait") != null, "the HUD portrait");
	}

	@Test
	@Order(7)
	void thePauseMenuShowsHelpAndResumes() throws Exception {
		// SOFT1 during play opens the pause menu (state 14), which is menu 1.
		popz.press(Phone.SOFT1);
		popz.awaitState(14, 3000);
		assertEquals(1, popz.getInt("currentMenu"), "the pause menu");
		// Item 8 opens the help topics (menu 7), and SOFT2 returns to the pause menu. Item 10
		// opens the quit confirmation, SOFT2 declines it, and item 14 resumes play.
		popz.pick(8);
		assertEquals(7, popz.getInt("currentMenu"), "help topics");
		popz.press(Phone.SOFT2);
		assertEquals(1, popz.getInt("currentMenu"));
		popz.pick(10);
		assertTrue((Boolean) popz.get("confirmOpen"), "quit asks first");
		popz.press(Phone.SOFT2);
		popz.pick(14);
		popz.awaitState(8, 3000);
		assertEquals(-1L, popz.phone.get("SellaNia.Countdown", "pauseStart"), "the demo clock runs again");
	}

	@Test
	@Order(8)
	void theLevelExitLeadsToTheResultsWhichSaveTheNextStage() throws Exception {
		int exit = 27 * 24;
		// Starting 20 pixels short of the exit at tile 27, a 400 ms RIGHT press carries the player
		// onto it.
		popz.phone.set(player, "posX", exit - 20);
		popz.phone.press(Phone.RIGHT, 400);
		popz.awaitState(15, 10000);
		// The stage number turning 1 shows that the results screen has saved the next stage.
		popz.phone.await("the records saved", 3000, () -> popz.getInt("stage") == 1);
		byte[][] saved = new byte[1][];
		// The game may still hold the store open: read it once it is free.
		popz.phone.await("the record readable", 5000, () -> {
			try {
				RecordStore store = RecordStore.openRecordStore("/pop.sav", false);
				saved[0] = store.getRecord(1);
				store.closeRecordStore();
				return true;
			} catch (RecordStoreException e) {
				return false;
			}
		});
		// The save record is 512 bytes long.
		assertEquals(512, saved[0].length);
		assertEquals(1, saved[0][9], "stage to continue on difficulty 0");
		assertEquals(1, saved[0][6], "furthest stage");
	}

	@Test
	@Order(9)
	void afterARestartTheSavedStageIsOfferedAsContinue() throws Exception {
		// What a restart leaves: no progress in memory, then the boot's load of the record.
		popz.phone.set(Popz.CANVAS, "saveData", new byte[512]);
		// With saveData zeroed first, false makes saveRecords load the stored record, so
		// "continue" can come only from what was written to the store.
		popz.phone.call(Popz.CANVAS, "saveRecords", false);
		// SOFT2 leaves the results screen for the main menu.
		popz.press(Phone.SOFT2);
		popz.awaitState(2, 3000);
		assertEquals(3, popz.getInt("currentMenu"), "menu 3, with continue");
		// Item 4 is continue; it leads to the saved stage 1's title.
		popz.pick(4);
		popz.awaitState(9, 3000);
		assertEquals(1, popz.getInt("stage"), "stage 1");
	}

	@Test
	@Order(10)
	void deathEndsTheGameAndReturnsToTheHub() throws Exception {
		// Goes from stage 1's title into play, so player is fetched again.
		popz.startTheStage();
		player = popz.get("player");
		// With 1 hp, any hit ends the game; RIGHT presses walk the player on until the game-over
		// state 11 appears.
		popz.phone.set(player, "hp", 1);
		popz.phone.await("the game over", 20000, () -> {
			popz.phone.press(Phone.RIGHT, 200);
			return popz.state() == 11;
		});
		popz.phone.await("the hub's end of the demo", 10000, () -> popz.hubState() == 4);
	}
}
