/*
 * Drives the hit, damage, pickup and score rules on a still canvas from Host.still, whose loop
 * never runs, so each test calls the game's own tick methods by name and reads the fields they
 * change. withShip places a ship with 10 health and gun level 1. spawn and spawnBoss add one enemy
 * or boss and return the live actor array from the actor list, so later asserts see every change
 * the game makes to it. kinds turns the pickup list into one comparable string.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The rules of hits, damage, pickups and score that play rests on. */
public class CombatRulesTest {

	/**
	 * Health sits in slot 2 and the main gun level in slot 3; the gun pickup test counts up from
	 * this 1, and the bomb test starts from this 10.
	 */
	static Host withShip(int x, int y) throws Exception {
		Host host = Host.still();
		host.player()[0] = x;
		host.player()[1] = y;
		host.player()[2] = 10;
		host.player()[3] = 1;
		host.set("playerActionSet", (byte) 0);
		host.set("moveState", (byte) 0);
		return host;
	}

	static int[] spawn(Host host, int set, int health, int x, int y) throws Exception {
		// The entry goes through the same spawnEvent path a level file's entries take, and the new
		// actor is appended last, so lastElement returns the array the game goes on updating.
		host.call("spawnEvent", EnemyRulesTest.enemy(set, health, x, y, 3000010));
		return (int[]) host.list("actors").lastElement();
	}

	/** Boss 0, standing still at (x, y). */
	static int[] spawnBoss(Host host, int x, int y) throws Exception {
		// bossWord(9, 0, 0, 0, 0) packs to plain 9, one step of duration 9 with direction, speed,
		// action and fire mask all zero, followed by a 0 word.
		host.call("spawnBoss", EnemyRulesTest.boss(x, y, EnemyRulesTest.bossWord(9, 0, 0, 0, 0), 0));
		return (int[]) host.list("actors").lastElement();
	}

	@Test
	public void mainGunShotsDamageAnEnemyAndSetTenShowsItsHitFlash() throws Exception {
		Host host = withShip(50, 60);
		int[] enemy = spawn(host, 10, 6, 60, 60);
		host.call("spawnPlayerShots", 1);
		host.call("collidePlayerShots");
		// Health 6 minus two shots of damage 1 leaves 4; each shot is removed when it hits and
		// leaves one spark, hence the empty bullet list and the two particles.
		assertEquals("two shots of damage 1", 4, enemy[5]);
		assertEquals(0, host.list("playerBullets").size());
		assertEquals("sparks", 2, host.list("particles").size());
		// Slot 29 is the hit flash counter set to 1 by the hit; one drawActors pass draws the
		// flash and counts it down to 0.
		assertEquals(1, enemy[29]);
		host.call("drawActors");
		assertEquals("the counter runs out", 0, enemy[29]);
		Graphics g = (Graphics) host.get("graphics");
		// The clip is read from the shared graphics after drawing, so it is the last area
		// drawActors clipped to: 20 by 14 at (50, 53), centred on the enemy at (60, 60).
		assertArrayEquals("the flash is drawn over the enemy", new int[] { 50, 53, 20, 14 },
				new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
	}

	@Test
	public void enemyShotsHurtTheShipWhichTakesItsHitPose() throws Exception {
		Host host = withShip(40, 60);
		// The shot is placed exactly on the ship, so checkEnemyShotHits must count it: the ship
		// loses 4 of its 10 health, enters moveState 3, keeps the 4 in hitDamage, and the shot is
		// consumed.
		host.call("spawnShot", 40, 60, 3, 14);
		host.call("checkEnemyShotHits");
		assertEquals("a large shot does 4", 6, host.player()[2]);
		assertEquals(3, host.num("moveState"));
		assertEquals(4, host.num("hitDamage"));
		assertEquals(0, host.list("enemyShots").size());
	}

	@Test
	public void rammingDestroysAnEnemyAndCostsTwoHealthAndABossFiveOnBothSides() throws Exception {
		Host host = withShip(40, 60);
		// The enemy at (44, 60) and the boss at (60, 60) both reach the ship at (40, 60), so one
		// checkRamming call costs 2 for the enemy and 5 for the boss: 10 - 2 - 5 = 3.
		int[] enemy = spawn(host, 3, 5, 44, 60);
		int[] boss = spawnBoss(host, 60, 60);
		host.call("checkRamming");
		assertEquals(0, enemy[5]);
		assertEquals(40 - 5, boss[2]);
		assertEquals(10 - 2 - 5, host.player()[2]);
	}

	@Test
	public void bossesAreHitOnlyOnPartsWithABoxAndFlashThere() throws Exception {
		Host host = withShip(20, 60);
		int[] boss = spawnBoss(host, 100, 60);
		// The fin above the body has no box; the body has.
		host.list("playerBullets").addElement(new int[] { 98, 43, 4, 2, 0, 0, 1, 1, 0, 0, 0 });
		// A bullet is an 11-int array with its position first; with the boss at (100, 60), (98,
		// 43) lies over the fin and leaves health at 40.
		host.call("collidePlayerShots");
		assertEquals(40, boss[2]);
		// Emptying the list first keeps the missed bullet from being tested again on the next
		// call.
		host.list("playerBullets").removeAllElements();
		// At (90, 60) the shot lands on a boxed part: health drops from 40 to 39, flash counter
		// slot 18 becomes 1, and the first part offset reads {34, 0}.
		host.list("playerBullets").addElement(new int[] { 90, 60, 4, 2, 0, 0, 1, 1, 0, 0, 0 });
		host.call("collidePlayerShots");
		assertEquals(39, boss[2]);
		assertEquals(1, boss[18]);
		assertArrayEquals(new byte[] { 34, 0 }, ((byte[][]) host.get("partOffsets"))[0]);
	}

	@Test
	public void destroyedEnemiesScoreByTheirSetAndDropTheirPickups() throws Exception {
		Host host = withShip(20, 60);
		// updateEnemy on an actor already at 0 health takes the destroy path at once; set 10 is
		// worth 500 and drops four pickups, kinds 15, 17, 16 and 16 in that order.
		host.call("updateEnemy", spawn(host, 10, 0, 80, 60));
		assertEquals(500, host.num("score"));
		assertEquals("weapon, score items", "[15, 17, 16, 16]", kinds(host));
		// Clearing the pickups keeps the two drop lists apart; set 4 adds 300 and a single kind
		// 16, and both destroyed enemies leave the actor list.
		host.list("pickups").removeAllElements();
		host.call("updateEnemy", spawn(host, 4, 0, 80, 60));
		assertEquals(500 + 300, host.num("score"));
		assertEquals("[16]", kinds(host));
		assertEquals(0, host.list("actors").size());
	}

	@Test
	public void aBossWithoutHealthExplodesForThreeThousandDropsItemsAndLeaves() throws Exception {
		Host host = withShip(20, 60);
		int[] boss = spawnBoss(host, 100, 60);
		// The script is started once with health intact; only then is health zeroed, and the next
		// call sets state slot 7 to 2 and adds 3000.
		host.call("updateBossAction", boss);
		boss[2] = 0;
		host.call("updateBossAction", boss);
		assertEquals(2, boss[7]);
		assertEquals(3000, host.num("score"));
		// Forty-three further ticks play out the explosion, after which the boss is removed, seven
		// items lie dropped and bossCounter is back to 0.
		for (int tick = 0; tick < 43; tick++) {
			host.call("updateBossAction", boss);
		}
		assertEquals(0, host.list("actors").size());
		assertEquals("[16, 16, 16, 16, 17, 17, 18]", kinds(host));
		assertEquals("its health bar slot is free", 0, host.num("bossCounter"));
	}

	@Test
	public void gunPickupsRaiseTheMainGunUpToThree() throws Exception {
		Host host = withShip(40, 60);
		// Gun level starts at 1, so the first two pickups take it to 3 and the third is capped
		// there; all three still score 500 each, 1500 in all.
		for (int i = 0; i < 3; i++) {
			host.call("addPickup", 40, 60, 14, 7);
			host.call("collectPickups");
		}
		assertEquals(3, host.player()[3]);
		assertEquals(1500, host.num("score"));
	}

	@Test
	public void aWeaponPickupGivesTheSubWeaponOfItsClipAndASwitchDropsPowerToItsTier() throws Exception {
		Host host = withShip(40, 60);
		host.player()[9] = 1;
		host.player()[7] = 95;
		// Slot 9 holds the sub-weapon and slot 7 its power; the pickup's own slot 4, set after
		// addPickup, chooses which sub-weapon it grants.
		host.call("addPickup", 40, 60, 15, 7);
		((int[]) host.list("pickups").elementAt(0))[4] = 9;
		host.call("collectPickups");
		// Switching from sub-weapon 1 to 2 cuts power from 95 to 70.
		assertEquals("spread", 2, host.player()[9]);
		assertEquals(70, host.player()[7]);
		host.call("addPickup", 40, 60, 15, 7);
		((int[]) host.list("pickups").elementAt(0))[4] = 20;
		host.call("collectPickups");
		assertEquals("flame", 3, host.player()[9]);
	}

	@Test
	public void scoreItemsAddPowerWithASubWeaponAndCountDoubleAbove130() throws Exception {
		Host host = withShip(40, 60);
		// With no sub-weapon (slot 9 at 0) a kind 18 item adds no power, only 400 score.
		host.call("addPickup", 40, 60, 18, 16);
		host.call("collectPickups");
		assertEquals(0, host.player()[7]);
		assertEquals(400, host.num("score"));
		host.player()[9] = 1;
		// At power 129 a kind 17 item adds 2, giving 131, past 130, and shotCount 2 marks a
		// started burst; this item and the kind 16 after it add 400 between them, 800 in all.
		host.player()[7] = 129;
		host.call("addPickup", 40, 60, 17, 16);
		host.call("collectPickups");
		assertEquals(131, host.player()[7]);
		assertEquals("a burst starts past 130", 2, host.num("shotCount"));
		host.call("addPickup", 40, 60, 16, 16);
		host.call("collectPickups");
		assertEquals(400 + 200 + 200, host.num("score"));
		// updateBars turns power 100 into the three bar widths 15, 13 and 6.
		host.player()[7] = 100;
		host.call("updateBars");
		assertArrayEquals("the power bar fills tier by tier", new int[] { 15, 13, 6 },
				new int[] { host.num("powerBarLow"), host.num("powerBarMiddle"), host.num("powerBarHigh") });
	}

	@Test
	public void theBombCostsThreeHealthClearsShotsAndHurtsEveryEnemy() throws Exception {
		Host host = withShip(40, 60);
		int[] enemy = spawn(host, 3, 5, 100, 30);
		int[] boss = spawnBoss(host, 100, 90);
		host.call("spawnShot", 100, 30, 3, 9);
		// key holds the pressed key code, and 53 is the value of KEY_NUM5, the bomb key;
		// handleInput reads it as a tick would. The bomb costs 3 of 10 health, takes all 5 of the
		// enemy's health and 10 of the boss's 40, and clears the enemy shot.
		host.set("key", 53);
		host.call("handleInput");
		assertEquals(7, host.player()[2]);
		assertEquals(0, enemy[5]);
		assertEquals(30, boss[2]);
		assertEquals(0, host.list("enemyShots").size());
		// At exactly 3 health handleInput leaves health unchanged, so no bomb goes off.
		host.player()[2] = 3;
		host.set("key", 53);
		host.call("handleInput");
		assertEquals("no bomb at 3 health", 3, host.player()[2]);
	}

	static String kinds(Host host) throws Exception {
		// Joins slot 2 of each pickup, its kind, in list order and in the same bracketed,
		// comma-separated form as List.toString, so a whole drop list compares as one string.
		StringBuilder s = new StringBuilder();
		for (Object o : host.list("pickups")) {
			s.append(s.length() == 0 ? "" : ", ").append(((int[]) o)[2]);
		}
		return "[" + s + "]";
	}
}
