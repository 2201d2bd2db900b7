/*
 * Starts POPZ from the hub, begins a new game with items 2 and 31, and skips stage 0 by putting
 * the player just short of its exit, so that stage 1, the stage with the companion, is played. The
 * steps run in one fixed order, and each builds on the game state the step before it left. The
 * static popz is shared with putAhead, which moves the enemy next to the companion on the same
 * ground so the walk and the shot have a target.
 */
package POPZ;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import harness.Phone;

import org.junit.jupiter.api.Test;

/**
 * The companion of stage 1, from the hub: the right soft key switches to it and its intro plays
 * until 5 ends it, the camera follows it, it walks, aims (states 46..50) and its shot hits an enemy.
 */
class PopzCompanionTest {

	/**
	 * Static so that putAhead can reach the phone without taking it as a parameter.
	 */
	static Popz popz;

	@Test
	void theCompanionIsSwitchedToMovesAimsAndShootsAnEnemy() throws Exception {
		popz = Popz.start();
		popz.press(Phone.FIRE);
		popz.awaitState(2, 5000);
		popz.pick(2);
		popz.pick(31);
		popz.awaitState(9, 10000);
		popz.startTheStage();
		Object player = popz.get("player");
		// The exit lies at tile 27, and tiles are 24 pixels wide. Holding RIGHT for 400 ms from 20
		// pixels short of it reaches the results screen (state 15) without playing through stage
		// 0.
		popz.phone.set(player, "posX", 27 * 24 - 20);
		popz.phone.press(Phone.RIGHT, 400);
		popz.awaitState(15, 10000);
		// FIRE on the results screen leads to stage 1's title (state 9).
		popz.press(Phone.FIRE);
		popz.awaitState(9, 10000);
		popz.startTheStage();
		assertEquals(1, popz.getInt("stage"));
		Object companion = popz.get("companion");
		assertNotNull(companion, "stage 1 has the companion");
		assertEquals(150, popz.phone.getInt(companion, "hp"));

		popz.press(Phone.SOFT2);
		assertTrue((Boolean) popz.phone.get("POPZ.Entity", "rightPlayerActive"), "switched");
		// FIRE is sent only once the timer shows 7, the held intro; after that the timer is
		// expected to count down to 0.
		popz.phone.await("the intro held", 3000, () -> popz.getInt("switchTimer") == 7);
		popz.press(Phone.FIRE);
		popz.phone.await("the intro's end", 3000, () -> popz.getInt("switchTimer") == 0);
		assertEquals(companion, popz.get("focusEntity"), "the camera follows the companion");

		Object[] objects = (Object[]) popz.get("objects");
		int i = 0;
		// Finds the first object of kind 27, the enemy kind. If none exists, the loop runs past
		// the array and throws.
		while (objects[i] == null || popz.phone.getInt(objects[i], "kind") != 27)
			i++;
		Object enemy = objects[i];
		// Keeps the enemy well off to the right while the companion walks left and aims.
		putAhead(enemy, companion, 300);
		int x = popz.phone.getInt(companion, "posX"), px = popz.phone.getInt(player, "posX");
		// Holding LEFT moves only the active character: the companion moves, and the player's x is
		// checked as unchanged.
		popz.phone.press(Phone.LEFT, 300);
		assertTrue(popz.phone.getInt(companion, "posX") < x, "the companion walks");
		assertEquals(px, popz.phone.getInt(player, "posX"), "the player stays");

		popz.press(Phone.FIRE);
		assertEquals(48, popz.phone.getInt(companion, "state"), "aims ahead");
		// The first FIRE aims straight ahead at 90; one UP takes 30 off the angle and moves to
		// state 47.
		assertEquals(90, popz.phone.getInt("POPZ.Entity", "aimAngle"));
		popz.press(Phone.UP);
		assertEquals(47, popz.phone.getInt(companion, "state"), "aims higher");
		assertEquals(60, popz.phone.getInt("POPZ.Entity", "aimAngle"));
		// Screen y grows downward, so an end y smaller than the start y means the aim line points
		// up.
		assertTrue(popz.phone.getInt("POPZ.Entity", "lineY2") < popz.phone.getInt("POPZ.Entity", "lineY1"));
		popz.press(Phone.DOWN);
		// DOWN restores the level aim, and RIGHT turns the companion, which faced left after its
		// walk, so the line now ends to the right of its start.
		popz.press(Phone.RIGHT);
		assertTrue(popz.phone.getInt("POPZ.Entity", "lineX2") > popz.phone.getInt("POPZ.Entity", "lineX1"), "turned");

		// The enemy is moved to 100 pixels ahead, and the next FIRE shoots it; a hit leaves the
		// enemy at 10 hp.
		putAhead(enemy, companion, 100);
		popz.press(Phone.FIRE);
		popz.phone.await("the shot hits", 2000, () -> popz.phone.getInt(enemy, "hp") == 10);
	}

	/** Puts the enemy on the companion's ground, dx to its right. */
	static void putAhead(Object enemy, Object companion, int dx) throws Exception {
		popz.phone.set(enemy, "posX", popz.phone.getInt(companion, "posX") + dx);
		popz.phone.set(enemy, "posY", popz.phone.getInt(companion, "posY"));
	}
}
