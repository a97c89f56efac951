/*
 * JUnit tests that drive GameScene battles end to end through Host. Each test builds a party with
 * encounter or fight, presses keys with Host.key and steps frames until the battle reaches a known
 * state. The numeric states are the screens a test waits for: 2 is the command menu, 5
 * single-target selection, 4 victory, 14 the defeat message and 40 a help page; command and settle
 * depend on them. Expected damage, healing and rewards are recomputed from unit stats with the
 * battle's formulas, so changes to those formulas or to the monster data break the tests. The
 * @After hook ends any unfinished battle, so the next test's new game starts from the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Battle jobs (GameScene). Each test starts a new game and enters a battle the way the map does:
 * EventScene.startBattle (1-3 monsters drawn from the ids, flee allowed), state 4 and the loading
 * screen. The keys are the player's. Monsters in /monster.bin: 0 has 40 HP, which the leader's
 * first attack always takes; 4 has 100 HP, which no single blow of his takes. The leader acts
 * before any monster (higher speed), and between him and these monsters neither side ever dodges.
 */
public class BattleTest {

	/**
	 * Static because encounter and the helpers share it; each test sets it anew.
	 */
	private static GameScene battle;

	private static Tank member(int i) {
		return (Tank) GameScreen.party[i];
	}

	// New game, optionally the villager's script (route 7) that brings the two companions, then the
	// encounter call of a monster that reaches the leader. Ends on the first member's command menu.
	private static void encounter(boolean companions, int id) {
		Host.newGame();
		battle = Host.engine.gameScene;
		if (companions) {
			Host.talk(7);
			assertEquals(3, GameScreen.partySize);
		}
		fight(id);
	}

	private static void fight(int id) {
		Host.engine.eventScene.startBattle(false, -1, new short[] { (short) id });
		// 300 frames covers the loading screen. The assertion fails if the command menu never
		// shows.
		assertTrue(Host.reach(battle, 2, 300));
	}

	// Command menu entry 0 attack, 1 skill, 2 item, 3 flee; the first use's help page is answered.
	private static void command(int entry) {
		assertEquals(2, battle.state);
		// The entry must be reachable by right presses alone, because the loop has no limit.
		while (battle.menuIndex != entry) {
			Host.key(-4);
		}
		Host.key(-5);
		// State 40 is the one-time help page. Key 48 (the digit 0) closes it and carries on with
		// the command.
		if (battle.state == 40) {
			Host.key(48);
		}
	}

	// Frames until the command menu, the victory screen or the defeat message.
	private static void settle() {
		// The loop stops early on any of the three states, so callers check which one was reached.
		for (int i = 0; i < 3000 && !(battle.state == 2 || battle.state == 4 || battle.state == 14); ++i) {
			Host.frames(1);
		}
	}

	// A test that stops inside a battle leaves it the way game over does (state 32), which clears
	// the battle data and the session before the title.
	@After
	public void leaveBattle() {
		if (Random.currentScene == battle) {
			battle.changeState(battle.state, (byte) 32);
			// The result of reach is not asserted, so cleanup itself never fails a test.
			Host.reach(Host.engine.titleScene, 1, 300);
		}
	}

	private static int left() {
		int n = 0;
		for (int i = 0; i < GameScene.monsters.length; ++i) {
			// Defeated monsters stay in the array with inPlay false, so this counts only those
			// still fighting.
			n += GameScene.monsters[i].inPlay ? 1 : 0;
		}
		return n;
	}

	// The leader's plain attack takes monster 0 out of play and out of the turn order.
	@Test
	public void attackDefeatsTheTarget() {
		encounter(false, 0);
		int monsters = GameScene.monsters.length;
		command(0);
		// Attack first opens single-target selection, and the confirm key then commits it.
		assertEquals(5, battle.state);
		Monster target = GameScene.monsters[GameScene.targetMonsterIndex];
		Host.key(-5);
		settle();
		assertTrue(target.hp <= 0);
		assertFalse(target.inPlay);
		assertFalse(GameScene.turnOrder.contains(target));
		assertEquals(monsters - 1, left());
		// With one monster, the kill wins the battle (4); otherwise the turn comes round to the
		// command menu again (2).
		assertEquals(monsters == 1 ? 4 : 2, battle.state);
	}

	// Skill 0 on one monster, then skill 2 on all: MP is paid, and each hit is the caster's level
	// times 3 plus the skill damage (formula 2). Vision 0 rules out critical hits, and 1000 HP
	// outlasts the monsters' two rounds.
	@Test
	public void skillsHitOneOrAllEnemies() {
		encounter(false, 4);
		Tank leader = member(0);
		leader.luck = 0;
		// Raising maxHp as well keeps the new hp from being capped at the old maximum.
		leader.hp = leader.maxHp = 1000;
		command(1);
		// State 12 is the skill list. Its first entry, skill 0, is single-target and leads on to
		// selection (5).
		assertEquals(12, battle.state);
		Host.key(-5);
		assertEquals(5, battle.state);
		Monster target = GameScene.monsters[GameScene.targetMonsterIndex];
		int before = target.hp;
		Host.key(-5);
		settle();
		// The leader starts with 40 MP, and skill 0 costs 5.
		assertEquals(40 - 5, leader.mp);
		// A basePower of 30 is skill 0's damage in the data.
		assertHit(leader, target, before, 30);

		command(1);
		// Two presses down reach skill 2, which hits all enemies and so goes to confirmation (27)
		// instead of target selection.
		Host.key(-2);
		Host.key(-2);
		Host.key(-5);
		assertEquals(27, battle.state);
		Monster[] monsters = GameScene.monsters;
		// HP and inPlay are recorded before the blow, so monsters already out of play are left out
		// of the check.
		int[] energy = new int[monsters.length];
		boolean[] inPlay = new boolean[monsters.length];
		for (int i = 0; i < monsters.length; ++i) {
			energy[i] = monsters[i].hp;
			inPlay[i] = monsters[i].inPlay;
		}
		Host.key(-5);
		settle();
		// The MP is cumulative: 40 minus 5 for skill 0 and 12 for skill 2 leaves 23.
		assertEquals(40 - 5 - 12, leader.mp);
		for (int i = 0; i < monsters.length; ++i) {
			if (inPlay[i]) {
				assertHit(leader, monsters[i], energy[i], 25);
			}
		}
	}

	private static void assertHit(Tank caster, Monster target, int before, int basePower) {
		// Example: basePower 30, caster attack 20, target attack 10 and defence 5 give (30 + 50 -
		// 3 - 5) x 445 / 450, which is 72 x 445 / 450 = 71 in integer arithmetic; a level-1 caster
		// adds 3, for 74.
		int damage = (basePower + 25 * caster.attackPower / 10 - 3 * target.attackPower / 10 - target.defense)
				* (450 - target.defense) / 450;
		assertEquals(3 * caster.level + damage, target.hpChange);
		// hpChange holds the last hit's amount, so hp must have dropped by exactly that.
		assertEquals(before - target.hpChange, target.hp);
	}

	// Member 1's all-ally heal (skill 8, formula 3) and the leader's single heal (skill 1) on
	// member 2; the restored HP is capped at the maximum.
	@Test
	public void healSkillsRestoreAllies() {
		encounter(true, 4);
		// Enough HP that no lucky hit ends the battle before the second heal.
		GameScene.monsters[0].hp = 999;
		// The leader acts first, so member 1 is the next to command.
		command(0);
		Host.key(-5);
		settle();
		assertSame(member(1), GameScene.currentUnit);
		// HP is lowered only now, after any earlier blows, so those blows do not disturb the
		// expected values.
		member(0).hp = 50;
		member(2).hp = 60;
		command(1);
		// One press down reaches the all-ally heal, which goes to confirmation (28) and skips
		// target choice.
		Host.key(-2);
		Host.key(-5);
		assertEquals(28, battle.state);
		Host.key(-5);
		settle();
		// Example: magic 40 gives 50 + 100 = 150 restored to each ally, capped at maxHp.
		int heal = 50 + 25 * member(1).magic / 10;
		// Member 1 starts with 100 MP, and the heal costs 20.
		assertEquals(100 - 20, member(1).mp);
		assertEquals(Math.min(member(0).maxHp, 50 + heal), member(0).hp);
		assertEquals(Math.min(member(2).maxHp, 60 + heal), member(2).hp);

		assertSame(member(0), GameScene.currentUnit);
		member(2).hp = 60;
		command(1);
		Host.key(-2);
		Host.key(-5);
		// State 6 is ally selection, and up presses cycle through the party until member 2 is
		// chosen.
		assertEquals(6, battle.state);
		while (GameScene.selectedUnit != member(2)) {
			Host.key(-1);
		}
		Host.key(-5);
		assertTrue(Host.reach(battle, 3, 100));
		assertEquals(40 - 8, member(0).mp);
		// The single heal restores 60 plus 25 x magic / 10 on top of the 60 HP set above, capped
		// at maxHp. The leader pays 8 of 40 MP.
		assertEquals(Math.min(member(2).maxHp, 60 + 60 + 25 * member(0).magic / 10), member(2).hp);
	}

	// A potion on a fallen member is refused; on a living one it heals and is used up. The revive
	// item brings the fallen member back into play.
	@Test
	public void itemsHealAndRevive() {
		encounter(true, 4);
		// Two potions (record 96) and one revive item (104) go into the inventory before the turn.
		GameScreen.addItem((short) 96);
		GameScreen.addItem((short) 96);
		GameScreen.addItem((short) 104);
		// The steps below rely on member 2 holding the first turn in this fight.
		assertSame(member(2), GameScene.currentUnit);
		// member 1 as a knock-out leaves it (GameScene state 16)
		member(1).hp = 0;
		member(1).inPlay = false;
		member(0).hp = 40;
		command(2);
		// State 13 is the item list, and its first entry is the potion.
		assertEquals(13, battle.state);
		assertEquals(96, GameScreen.highlightedItem.recordIndex);
		Host.key(-5);
		assertEquals(7, battle.state);
		while (GameScene.selectedUnit != member(1)) {
			Host.key(-1);
		}
		Host.key(-5);
		// State 25 is the refusal message; confirming it returns to ally selection with the potion
		// kept.
		assertEquals(25, battle.state);
		Host.key(-5);
		assertEquals(7, battle.state);
		assertEquals(2, Host.count(96));
		while (GameScene.selectedUnit != member(0)) {
			Host.key(-1);
		}
		Host.key(-5);
		settle();
		// Example: magic 40 gives 40 + 60 + 6 = 106 before the cap.
		assertEquals(Math.min(member(0).maxHp, 40 + 60 + 60 * member(0).magic / 400), member(0).hp);
		assertEquals(1, Host.count(96));

		assertSame(member(0), GameScene.currentUnit);
		command(2);
		// One press down moves past the potion stack to the revive item.
		Host.key(-2);
		assertEquals(104, GameScreen.highlightedItem.recordIndex);
		Host.key(-5);
		while (GameScene.selectedUnit != member(1)) {
			Host.key(-1);
		}
		Host.key(-5);
		assertTrue(Host.reach(battle, 3, 100));
		assertTrue(member(1).inPlay);
		// The revive item restores 100 plus magic / 400 of 100, and the only one is used up.
		assertEquals(Math.min(member(1).maxHp, 100 + 100 * member(1).magic / 400), member(1).hp);
		assertEquals(0, Host.count(104));
	}

	// At level 99 the escape roll always succeeds (20 + 2 x the level gap out of 0-99): back to the
	// map with no rewards. In the scripted battle (route 8) flee always fails and the turn is lost.
	@Test
	public void fleeReturnsToMapOrLosesTheTurn() {
		encounter(false, 0);
		int gold = Unit.gold;
		member(0).level = 99;
		command(3);
		assertTrue(Host.reach(Host.engine.eventScene, 0, 300));
		assertEquals(gold, Unit.gold);
		// An exp of 0 shows that no experience was granted on the way out.
		assertEquals(0, member(0).exp);
		// monsters is null once the battle has been left.
		assertNull(GameScene.monsters);

		// Route 8 starts from the map the flee returned to, with no new game in between.
		Host.talk(8);
		assertTrue(Host.reach(battle, 2, 300));
		assertFalse(GameScene.canEscape);
		command(3);
		// State 26 is the can't-flee message, and confirming it ends the leader's turn.
		assertEquals(26, battle.state);
		Host.key(-5);
		assertTrue(member(0).hasActed);
		// The turn has moved on to a unit of type 3.
		assertEquals(3, GameScene.currentUnit.unitType);
	}

	// After the leader's turn every monster acts once, in turn order, and each blow or skill costs
	// the leader HP.
	@Test
	public void monstersTakeTheirTurns() {
		encounter(false, 4);
		Tank leader = member(0);
		leader.hp = leader.maxHp = 1000;
		command(0);
		Host.key(-5);
		int turns = 0;
		byte last = -1;
		int energy = leader.hp;
		// Entering state 15 marks a unit starting its action, and the step from 16 to 3 marks a
		// blow landing on the leader.
		for (int i = 0; i < 3000 && battle.state != 2; ++i) {
			if (battle.state == 15 && last != 15 && GameScene.currentUnit != leader) {
				// The leader is turnOrder element 0, so the n-th monster to act must be element n.
				// The first (turns = 0) is element 1.
				assertSame(GameScene.turnOrder.elementAt(1 + turns), GameScene.currentUnit);
				++turns;
			}
			if (battle.state == 3 && last == 16 && turns > 0) {
				// energy tracks hp between blows, so each blow's hpChange must equal the drop
				// since the previous one.
				assertEquals(energy - leader.hpChange, leader.hp);
				assertTrue(leader.hpChange > 0);
				energy = leader.hp;
			}
			last = battle.state;
			Host.frames(1);
		}
		// Each monster acted exactly once before the command menu came back.
		assertEquals(GameScene.monsters.length, turns);
		assertTrue(leader.hp < leader.maxHp);
		assertSame(leader, GameScene.currentUnit);
	}

	// Victory: experience and gold added, the drops in the inventory, a level-up with its gains and
	// the new skill (skill 3 at level 2, /general.bin), then back to the map. The leader's luck
	// of 300 makes each monster's potion drop certain (rate 40 + 40 x 300 / 150 out of 0-100).
	@Test
	public void victoryRewardsAndLevelUp() {
		Host.newGame();
		battle = Host.engine.gameScene;
		Tank leader = member(0);
		leader.luck = 300;
		fight(0);
		// The drops are already rolled when the command menu appears, so current holdings can be
		// counted first.
		MonsterRecord[] drops = Monster.rolledDrops;
		// With luck 300, every drop roll succeeds, giving at least one drop per monster.
		assertTrue(drops.length >= GameScene.monsters.length);
		int[] owned = new int[drops.length];
		for (int i = 0; i < drops.length; ++i) {
			owned[i] = Host.count(drops[i].recordIndex);
		}
		// One exp short of the threshold, so any reward gives exactly one level-up.
		leader.exp = leader.nextLevelExp - 1;
		int gold = Unit.gold;
		int maxEnergy = leader.maxHp;
		int attack = leader.attackPower;
		// Attacks repeat until no monster is left, since 1 to 3 may have been drawn.
		while (battle.state == 2) {
			command(0);
			Host.key(-5);
			settle();
		}
		assertEquals(4, battle.state);
		int experience = Monster.totalExperience;
		int goldWon = Monster.totalGold;
		assertTrue(experience > 0 && goldWon > 0);
		for (int i = 0; i < drops.length; ++i) {
			int n = 0;
			// Counts duplicates, so two drops of the same item add two to that item's total.
			for (int j = 0; j < drops.length; ++j) {
				n += drops[j].recordIndex == drops[i].recordIndex ? 1 : 0;
			}
			assertEquals(owned[i] + n, Host.count(drops[i].recordIndex));
		}
		Host.key(-5);
		// State 29 is the level-up screen after the rewards page; 17 follows it.
		assertEquals(29, battle.state);
		assertEquals(gold + goldWon, Unit.gold);
		assertEquals(2, leader.level);
		// Example: with a threshold T, an exp of T - 1 plus 25 minus T leaves 24, which is
		// experience - 1.
		assertEquals(experience - 1, leader.exp);
		assertEquals(100 + 20 * 2, leader.nextLevelExp);
		// The level-up gains are 16 max HP, 4 attack and a fourth skill.
		assertEquals(maxEnergy + 16, leader.maxHp);
		assertEquals(attack + 4, leader.attackPower);
		assertEquals(4, leader.skillCount);
		Host.key(-5);
		assertEquals(17, battle.state);
		Host.key(-5);
		assertTrue(Host.reach(Host.engine.eventScene, 0, 300));
		assertNull(GameScene.monsters);
	}

	// Defeat: the fallen leader's first knock-out help page, "game over", then the title.
	@Test
	public void defeatEndsAtTheTitle() {
		encounter(false, 4);
		// At 1 HP, the first monster blow fells the only member.
		member(0).hp = 1;
		command(0);
		Host.key(-5);
		// Help chapter 9 shows before the defeat message, and it takes two presses of 48 here.
		assertTrue(Host.reach(battle, 40, 1000));
		assertEquals(9, battle.helpChapter);
		Host.key(48);
		Host.key(48);
		assertTrue(Host.reach(battle, 14, 100));
		assertFalse(member(0).inPlay);
		Host.key(-5);
		// Confirming the defeat goes to state 32, the same exit leaveBattle uses.
		assertEquals(32, battle.state);
		assertTrue(Host.reach(Host.engine.titleScene, 1, 300));
		// The gold total and the drops are reset, so nothing carries over to the next battle.
		assertEquals(0, Monster.totalGold);
		assertNull(Monster.rolledDrops);
	}

	// The first attack, skill and item each open their help page; '0' goes on with the command.
	@Test
	public void helpPagesOnFirstUse() {
		encounter(false, 0);
		int[] entries = { 0, 1, 2 };
		// The states reached after each help page: 5 target selection, 12 skill list, 13 item
		// list.
		int[] next = { 5, 12, 13 };
		for (int i = 0; i < entries.length; ++i) {
			while (battle.menuIndex != entries[i]) {
				Host.key(-4);
			}
			Host.key(-5);
			assertEquals(40, battle.state);
			assertEquals(6 + i, battle.helpChapter);
			// The confirm key does not close a help page; only 48 does.
			Host.key(-5);
			assertEquals(40, battle.state);
			Host.key(48);
			assertEquals(next[i], battle.state);
			// The right soft key backs out to the command menu.
			Host.key(-7);
			assertEquals(2, battle.state);
		}
		// Help pages show only once, so back on attack the command goes straight to targeting.
		Host.key(-3);
		Host.key(-3);
		Host.key(-5);
		assertEquals(5, battle.state);
	}

	// Not enough MP: the skill is refused with a message and nothing is paid.
	@Test
	public void skillWithoutEnoughMpIsRefused() {
		encounter(false, 0);
		// 4 MP is one short of skill 0's cost of 5.
		member(0).mp = 4;
		command(1);
		Host.key(-5);
		// State 20 is the not-enough-MP message; confirming it returns to the skill list with the
		// same member to act.
		assertEquals(20, battle.state);
		assertEquals(4, member(0).mp);
		Host.key(-5);
		assertEquals(12, battle.state);
		assertSame(member(0), GameScene.currentUnit);
	}
}
