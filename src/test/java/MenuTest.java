/*
 * Drives the map's menu bar through simulated key presses and checks the game state that each menu
 * job changes. Every test starts a fresh session with newGame, because inventory, party and flags
 * sit in static fields shared across tests. The open helper walks the bar to an icon, confirms it
 * and turns any tutorial pages. The pick helper then moves the list cursor to a record id through
 * GameScreen.highlightedItem. Waits go through Host.reach with a frame budget, while a bare state
 * check right after a key expects the change to happen within that single press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Menu jobs of the map's menu bar (EventScene state 2, right soft key on the map): status,
 * equipment, items, field skills, inlay, quest log and the system menu. Each test starts a new
 * game, opens the bar and picks its icon as a player does; the first use of icons 0-4 passes the
 * tutorial pages (state 70) with the "0" key.
 */
public class MenuTest {

	// New game until the map waits for the player.
	private static EventScene newGame() {
		// The scene is taken from the engine before newGame runs, and the tests keep reading the
		// state from this same object afterwards.
		EventScene scene = Host.start().eventScene;
		Host.newGame();
		// State 0 is the map waiting for the player; every later key sequence assumes it starts
		// from here.
		assertEquals(0, scene.state);
		return scene;
	}

	// Opens the bar, moves to the icon, confirms, turns the tutorial pages and waits for the screen.
	private static void open(EventScene scene, int icon, int screen) {
		Host.key(-7);
		assertTrue(Host.reach(scene, 2, 20));
		// Each -4 steps one icon to the right from icon 0 (status), so icon n needs n presses.
		for (int i = 0; i < icon; ++i) {
			Host.key(-4);
		}
		Host.key(-5);
		// The loop stops as soon as the scene leaves state 70, so screens whose tutorial was
		// already seen are not given stray "0" keys; five presses cover the longest run seen here.
		for (int i = 0; i < 5 && scene.state == 70; ++i) {
			Host.key(48);
		}
		assertTrue(Host.reach(scene, screen, 60));
	}

	// Moves the list cursor down to the first entry with the id.
	private static MonsterRecord pick(int id) {
		// The loop is bounded by the list size, so a missing id ends it and the assertion below
		// fails instead of the test hanging; -2 is down.
		for (int i = 0; i < GameScreen.displayList.size() && GameScreen.highlightedItem.recordIndex != id; ++i) {
			Host.key(-2);
		}
		assertEquals(id, GameScreen.highlightedItem.recordIndex);
		// The returned record is the very object the scene highlights, so tests can compare it by
		// identity with equipped slots or the inventory.
		return GameScreen.highlightedItem;
	}

	@Test
	public void statusShowsTutorialFirstThenChangesMember() {
		EventScene scene = newGame();
		// Three members are needed so the status screen has members to cycle through.
		Host.talk(7);
		assertEquals(3, GameScreen.partySize);
		Host.key(-7);
		assertTrue(Host.reach(scene, 2, 20));
		Host.key(-5);
		assertEquals(70, scene.state);
		Host.key(48);
		// Two "0" presses still leave the tutorial open, and the third closes it, so the status
		// tutorial has three pages.
		Host.key(48);
		assertEquals(70, scene.state);
		Host.key(48);
		assertTrue(Host.reach(scene, 9, 30));
		// This flag records that the status tutorial was seen, and it is why the second confirm
		// below skips state 70.
		assertEquals(1, GameConfigData.helpSeenFlags[1]);
		Host.key(-4);
		assertEquals(1, EventScene.cursorIndex);
		// From member 1, left goes to 0 and then wraps to 2, the last of three.
		Host.key(-3);
		Host.key(-3);
		assertEquals(2, EventScene.cursorIndex);
		Host.key(-7);
		assertTrue(Host.reach(scene, 2, 30));
		// Later uses open the screen at once.
		Host.key(-5);
		assertTrue(Host.reach(scene, 9, 30));
	}

	@Test
	public void equipAccessoryChangesStats() {
		EventScene scene = newGame();
		open(scene, 1, 10);
		Tank leader = GameScreen.party[0];
		// The counts are taken before the swap: old is accessory 80 in the inventory and spare is
		// 81.
		int maxHp = leader.maxHp, maxMp = leader.maxMp, old = Host.count(80), spare = Host.count(81);
		assertEquals(80, leader.accessoryId);
		// Three downs move to the accessory row, and confirm opens the piece list (state 11).
		Host.key(-2);
		Host.key(-2);
		Host.key(-2);
		Host.key(-5);
		assertTrue(Host.reach(scene, 11, 30));
		MonsterRecord piece = pick(81);
		Host.key(-5);
		assertTrue(Host.reach(scene, 10, 30));
		assertEquals(81, leader.accessoryId);
		assertTrue(piece == leader.accessory);
		// Swapping 80 for 81 lowers max hp by 30 and raises max mp by 20.
		assertEquals(maxHp - 30, leader.maxHp);
		assertEquals(maxMp + 20, leader.maxMp);
		// The removed piece returns to the inventory and the chosen one leaves it.
		assertEquals(old + 1, Host.count(80));
		assertEquals(spare - 1, Host.count(81));
	}

	@Test
	public void itemHealsThenReportsStatFullAndUsedUp() {
		EventScene scene = newGame();
		open(scene, 2, 12);
		// Four rights move from tab 0 to tab 4, where potion 96 is listed.
		for (int tab = 0; tab < 4; ++tab) {
			Host.key(-4);
		}
		assertEquals(4, scene.tab);
		MonsterRecord potion = pick(96);
		// Key 51 ("3") opens state 58 from the list, and the right soft key returns to 12 without
		// using anything.
		Host.key(51);
		assertEquals(58, scene.state);
		Host.key(-7);
		assertEquals(12, scene.state);
		// Two confirms lead through 13 to 14; each further confirm there applies the potion to the
		// leader.
		Host.key(-5);
		assertEquals(13, scene.state);
		Host.key(-5);
		assertEquals(14, scene.state);
		Tank leader = GameScreen.party[0];
		int pieces = Host.count(96);
		// Full hp: the heal is refused and nothing is spent.
		Host.key(-5);
		assertEquals(15, scene.state);
		assertEquals(pieces, Host.count(96));
		Host.key(-5);
		assertEquals(14, scene.state);
		leader.hp = 10;
		Host.key(-5);
		// The heal is hpBonus plus hpBonus*magic/400 in integer maths; for example, with hpBonus
		// 100 and magic 80 it gives 10 + 100 + 20 = 130.
		assertEquals(10 + potion.hpBonus + potion.hpBonus * leader.magic / 400, leader.hp);
		assertEquals(pieces - 1, Host.count(96));
		// This spends the rest of the stack, and the 99 bound keeps a non-consuming heal from
		// looping forever.
		for (int i = 0; i < 99 && Host.count(96) > 0; ++i) {
			leader.hp = 10;
			Host.key(-5);
		}
		leader.hp = 10;
		Host.key(-5);
		// With no potions left, the use ends in state 17 and hp stays at 10.
		assertEquals(17, scene.state);
		assertEquals(10, leader.hp);
	}

	@Test
	public void fieldHealPaysMpAndChecksTarget() {
		EventScene scene = newGame();
		open(scene, 3, 30);
		Tank leader = GameScreen.party[0];
		// One down selects the second skill; scene.selection indexes leader.skills directly.
		Host.key(-2);
		Skill heal = leader.skills[scene.selection];
		assertTrue(heal.targetsOneAlly);
		Host.key(-5);
		assertEquals(31, scene.state);
		Host.key(-5);
		assertEquals(32, scene.state);
		int mp = leader.mp;
		// At full hp the cast is refused (33) before any mp is paid.
		Host.key(-5);
		assertEquals(33, scene.state);
		assertEquals(mp, leader.mp);
		Host.key(-5);
		leader.hp = 10;
		Host.key(-5);
		assertEquals(32, scene.state);
		// Only the 2*magic part varies, between 90% and 110%; with basePower 20 and magic 50, hp
		// ends between 10+20+90 and 10+20+110.
		assertTrue(leader.hp >= 10 + heal.basePower + 2 * leader.magic * 9 / 10);
		assertTrue(leader.hp <= 10 + heal.basePower + 2 * leader.magic * 11 / 10);
		assertEquals(mp - heal.mpCost, leader.mp);
		// With mp one short of the cost, the cast is refused (35) and hp is untouched.
		leader.mp = (short) (heal.mpCost - 1);
		leader.hp = 10;
		Host.key(-5);
		assertEquals(35, scene.state);
		assertEquals(10, leader.hp);
		Host.key(-5);
		Host.key(-7);
		Host.key(-5);
		// After the refusal is dismissed and the screen backed out, the next confirm lands in 34.
		assertEquals(34, scene.state);
	}

	@Test
	public void inlayStoneFillsThePiece() {
		EventScene scene = newGame();
		// A stone is added before the menu opens so the stone list is built with it; stones
		// includes any the new game already holds.
		GameScreen.addItem((short) 124);
		int stones = Host.count(124);
		open(scene, 4, 37);
		// Piece 0 starts with one free slot (0 of 1 upgrades).
		MonsterRecord piece = pick(0);
		int attack = piece.attackBonus;
		assertEquals(0, piece.upgrades);
		assertEquals(1, piece.maxUpgrades);
		Host.key(-5);
		assertTrue(Host.reach(scene, 39, 50));
		// State 39 lists the stones; 124 is the one that was added.
		pick(124);
		Host.key(-5);
		assertEquals(40, scene.state);
		Host.key(-5);
		// Inlaying adds 3 attack, fills the slot and spends one stone, all on the second confirm.
		assertEquals(attack + 3, piece.attackBonus);
		assertEquals(1, piece.upgrades);
		assertEquals(stones - 1, Host.count(124));
		// Its one slot is filled: the piece leaves the list of pieces to inlay.
		assertEquals(42, scene.state);
		assertTrue(Host.reach(scene, 37, 50));
		assertFalse(GameScreen.displayList.contains(piece));
	}

	@Test
	public void questLogShowsCurrentQuest() {
		EventScene scene = newGame();
		open(scene, 5, 43);
		assertNotNull(scene.hintText);
		// The hint is the quest-log text indexed by the current story stage.
		assertEquals(GameConfigData.questLogTexts[Unit.storyStage], scene.hintText);
		Host.key(-5);
		assertEquals(2, scene.state);
	}

	@Test
	public void saveWritesRecordThatLoadReadsBack() throws Exception {
		EventScene scene = newGame();
		open(scene, 6, 44);
		Tank leader = GameScreen.party[0];
		// These values are snapshotted so the load at the end can be checked against them.
		int hp = leader.hp, items = GameScreen.inventory.size();
		Host.key(-5);
		assertTrue(Host.reach(scene, 5, 30));
		// One down moves to slot 1 of the save list.
		Host.key(-2);
		assertEquals(1, scene.cursor);
		Host.key(-5);
		assertEquals(7, scene.state);
		assertTrue(Host.reach(scene, 5, 60));
		long time = Progress.saveTimes[1];
		// The slot as the store holds it: its flag is the level and its time the play time.
		Progress.saveTimes[1] = 0L;
		Progress.loadSaveRecords();
		assertEquals(leader.level, Progress.slotLevels[1]);
		assertEquals(time, Progress.saveTimes[1]);
		Host.key(-7);
		assertTrue(Host.reach(scene, 44, 30));
		// Damage and an empty inventory make the load prove it restores both.
		leader.hp = 1;
		GameScreen.inventory.removeAllElements();
		// Down moves to load, and state 6 is the slot list for loading.
		Host.key(-2);
		Host.key(-5);
		assertTrue(Host.reach(scene, 6, 30));
		assertEquals(leader.level, Progress.slotLevels[1]);
		Host.key(-2);
		Host.key(-5);
		assertEquals(55, scene.state);
		// Loading passes through 55 and then back to the map.
		assertTrue(Host.reach(scene, 0, 200));
		assertEquals(hp, GameScreen.party[0].hp);
		assertEquals(items, GameScreen.inventory.size());
		// Play time resumes from the saved value, plus fewer than 200 for the frames spent
		// loading.
		assertTrue(GameScreen.playTime >= time && GameScreen.playTime < time + 200);
	}

	@Test
	public void systemMenuSoundHelpAndReturnToTitle() {
		EventScene scene = newGame();
		open(scene, 6, 44);
		Host.key(-2);
		Host.key(-2);
		Host.key(-5);
		assertTrue(Host.reach(scene, 45, 30));
		boolean sound = GameScreen.soundEnabled;
		// The sound menu's cursor starts on the current setting: 0 when sound is on, 1 when it is
		// off.
		assertEquals(sound ? 0 : 1, EventScene.menuIndex);
		Host.key(-2);
		Host.key(-5);
		// Each down-and-confirm toggles sound, so two toggles restore the original setting.
		assertEquals(!sound, GameScreen.soundEnabled);
		Host.key(-2);
		Host.key(-5);
		assertEquals(sound, GameScreen.soundEnabled);
		Host.key(-7);
		assertTrue(Host.reach(scene, 44, 30));
		// Backing out leaves the system menu cursor on entry 2, the sound entry.
		assertEquals(2, EventScene.menuIndex);
		Host.key(-2);
		Host.key(-5);
		// The next entry opens state 71, and the right soft key closes it back to 44.
		assertEquals(71, scene.state);
		Host.key(-7);
		assertEquals(44, scene.state);
		Host.key(-2);
		Host.key(-5);
		// State 69 waits for the left soft key (-6), which returns to the title and resets the
		// session.
		assertEquals(69, scene.state);
		Host.key(-6);
		assertTrue(Host.reach(Host.engine.titleScene, 1, 300));
		assertEquals(0, GameScreen.inventory.size());
		// The reset empties the inventory and leaves one party member.
		assertEquals(1, GameScreen.partySize);
	}

	@Test
	public void pieceAboveLevelIsRefused() {
		EventScene scene = newGame();
		open(scene, 1, 10);
		Tank leader = GameScreen.party[0];
		int attack = leader.attackPower;
		MonsterRecord weapon = leader.weapon;
		Host.key(-5);
		assertTrue(Host.reach(scene, 11, 30));
		MonsterRecord piece = pick(1);
		// This piece needs a higher level than the leader has.
		assertTrue(piece.requiredLevel > leader.level);
		Host.key(-5);
		// The refusal shows as state -38, and the list then comes back as 11.
		assertEquals(-38, scene.state);
		assertTrue(Host.reach(scene, 11, 40));
		assertTrue(weapon == leader.weapon);
		assertEquals(attack, leader.attackPower);
		// Nothing was equipped: the weapon, its attack and the inventory are unchanged.
		assertTrue(GameScreen.inventory.contains(piece));
	}
}
