/*
 * JUnit tests that play the opening maps through Host: walking with held arrows, scrolling,
 * drawing into the engine's buffer, NPC movement, dialogue, captions, CG pages, doors, scripted
 * gifts and battles, and the ending. They rely on map 5's fixed layout with 24-pixel tiles, so
 * positions are written as cell x 24, and each held frame moves the leader 4 pixels. The scene
 * states name the map's modes: 0 free walking, 1 a running script, 3 dialogue, 47 caption, 48 CG,
 * 46 ending scroll, and 4 and 51 around a battle. The tests wait on these states with Host.reach.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Map jobs (EventScene state 0 and the scripts it starts). Each test starts a new game on map 5,
 * where the leader stands on row 18, column 6 (x 144, y 432) facing up, below the row of NPCs on
 * row 16, and walks with held arrows as a player does.
 */
public class MapTest {

	/**
	 * Shared by the helpers and set by start in each test.
	 */
	private static EventScene scene;

	// New game; the opening caption is turned until the map waits for the player.
	private static Tank start() {
		Host.newGame();
		scene = Host.engine.eventScene;
		assertEquals(0, scene.state);
		assertEquals(5, EventScene.mapRenderer.mapId);
		assertEquals(144, leader().x);
		assertEquals(432, leader().y);
		return leader();
	}

	private static Tank leader() {
		return (Tank) GameScreen.party[0];
	}

	// An arrow held until the leader meets something that starts a script.
	private static void bump(int keyCode) {
		Host.engine.keyPressed(keyCode);
		// Up to 120 frames, stopping once the state leaves 0; the assertion then requires a script
		// (state 1).
		for (int i = 0; i < 120 && scene.state == 0; ++i) {
			Host.frames(1);
		}
		Host.engine.keyReleased(keyCode);
		assertEquals(1, scene.state);
	}

	private static Enemy npc(int route) {
		Enemy[] enemies = EventScene.mapRenderer.mapData.spriteNpcs;
		for (int i = 0; i < enemies.length; ++i) {
			// Slots may be null, so those are skipped.
			if (enemies[i] != null && enemies[i].routeId == route) {
				return enemies[i];
			}
		}
		return null;
	}

	private static int pixel(int x, int y) throws Exception {
		// The buffer is private to Random, so reflection reads the last painted frame.
		java.lang.reflect.Field field = Random.class.getDeclaredField("buffer");
		field.setAccessible(true);
		int[] rgb = new int[1];
		((Image) field.get(Host.engine)).getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is masked off, so black is 0 and white is 0xffffff.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void heldArrowWalksScrollsAndTheMapDraws() throws Exception {
		Tank leader = start();
		// The door (row 18, column 1) and the notice board (row 16, column 4) are black boxes on the
		// white floor.
		Enemy door = EventScene.mapRenderer.mapData.doors[0];
		Enemy board = EventScene.mapRenderer.mapData.stillObjects[0];
		// Map to screen: subtract the scroll, then add an offset into the object's box.
		assertEquals(0, pixel(door.x - Tank.scrollX + 20, door.y - Tank.scrollY + 10));
		assertEquals(0, pixel(board.x - Tank.scrollX + 12, board.y - Tank.scrollY + 4));
		assertEquals(0xffffff, pixel(30, 20));
		// An empty cell (255) twelve columns right of the first one drawn reuses that column's
		// buffer slot, where the bottom wall row is black.
		int left = Tank.scrollX / 24;
		// tiles is indexed [row][column].
		EventScene.mapRenderer.mapData.tiles[19][left + 12] = 255;

		int scrollX = Tank.scrollX;
		Host.hold(-4, 8);
		assertEquals(1, leader.facing);
		// 8 held frames at 4 px give x 176, one tile plus 8 px, while the view scrolled only 6
		// frames' worth, 24 px.
		assertEquals(144 + 8 * 4, leader.x);
		assertEquals(432, leader.y);
		assertEquals(scrollX + 6 * 4, Tank.scrollX);
		// Ten frames later x is still 176, off the 24-pixel grid, so release stops the leader
		// where he is.
		Host.frames(10);
		assertEquals(176, leader.x);
		Host.hold(-1, 6);
		assertEquals(0, leader.facing);
		// Six frames up move 24 px, one tile, from 432 to 408.
		assertEquals(408, leader.y);

		// The wolf (row 8, column 10, 5 x 5 area) moves only inside its area while the leader is away.
		Enemy wolf = npc(11);
		for (int i = 0; i < 150; ++i) {
			Host.frames(1);
			// The wolf's 24-pixel box must fit between the area edges.
			assertTrue(wolf.x >= wolf.areaLeft && wolf.x <= wolf.areaRight - 24);
			assertTrue(wolf.y >= wolf.areaTop && wolf.y <= wolf.areaBottom - 24);
		}
		assertEquals(0, scene.state);

		Host.hold(-4, 6);
		// (scrollX + 240) / 24 is the column at the right edge of the screen, so column left + 12
		// is now drawn.
		assertTrue((Tank.scrollX + 240) / 24 >= left + 12);
		// The emptied cell paints as white floor; the column before it still shows the wall.
		assertEquals(0xffffff, pixel((left + 12) * 24 - Tank.scrollX + 4, 19 * 24 - Tank.scrollY + 12));
		assertEquals(0, pixel((left + 11) * 24 - Tank.scrollX + 4, 19 * 24 - Tank.scrollY + 12));
	}

	@Test
	public void chasingWolfSidestepsAWall() {
		Tank leader = start();
		// The leader stands in the wolf's area below and right of it, and the wolf faces a wall
		// below.
		leader.x = 240;
		leader.y = 240;
		Enemy wolf = npc(11);
		wolf.x = 216;
		wolf.y = 144;
		wolf.facing = 2;
		// passable is row-major with 20 columns, so 7 x 20 + 9 is row 7, column 9. That is right
		// below the wolf at (216, 144), which is column 9, row 6.
		EventScene.mapRenderer.mapData.passable[7 * 20 + 9] = false;
		for (int i = 0; i < 10 && wolf.x == 216 && wolf.y == 144; ++i) {
			Host.frames(1);
		}
		// Its first step goes right along the wall.
		assertEquals(217, wolf.x);
		assertEquals(144, wolf.y);
	}

	@Test
	public void moveIntoAWallOnlyTurnsTheLeader() {
		Tank leader = start();
		// Row 19 below the start cell is the map's wall row.
		Host.hold(-2, 12);
		assertEquals(2, leader.facing);
		assertEquals(144, leader.x);
		assertEquals(432, leader.y);
		assertEquals(0, leader.mode);
		assertEquals(0, scene.state);

		// Up column 1 to row 1 and on into the map's top wall row.
		Host.hold(-1, 6);
		Host.hold(-3, 30);
		// From row 17 to row 1 is 16 tiles at 6 frames each, plus 12 frames pushing into the wall.
		Host.hold(-1, 16 * 6 + 12);
		assertEquals(0, leader.facing);
		assertEquals(24, leader.x);
		assertEquals(24, leader.y);
		assertEquals(0, scene.state);
	}

	@Test
	public void talkingToAnNpcPagesItsDialogue() {
		start();
		// Bumping up stops the leader on row 17 (y 408), facing the NPC.
		bump(-1);
		assertEquals(408, leader().y);
		Host.frames(1);
		// One more frame moves the script into dialogue (state 3).
		assertEquals(3, scene.state);
		assertEquals("清虚子", EventScene.currentStrings[EventScene.dialogPage][0]);
		assertEquals("年轻人，你终于醒了。", EventScene.currentStrings[EventScene.dialogPage][1]);
		assertNotNull(scene.portraitImage);
		// The typewriter shows one more character a frame up to the end of the text.
		assertTrue(EventScene.revealStep < 5);
		Host.frames(20);
		// revealStep stops at 10, the number of characters in the text.
		assertEquals(10, EventScene.revealStep);
		Host.key(-5);
		assertEquals(1, EventScene.dialogPage);
		assertEquals("道长，这里是哪里？", EventScene.currentStrings[1][1]);
		// Two presses are needed here: the first completes the reveal and the second turns the
		// page.
		Host.key(-5);
		Host.key(-5);
		assertEquals(2, EventScene.dialogPage);
		Host.key(-5);
		Host.key(-5);
		assertTrue(Host.reach(scene, 0, 10));
		// currentStrings is cleared when the dialogue ends.
		assertNull(EventScene.currentStrings);
	}

	@Test
	public void noticeBoardShowsItsCaption() {
		start();
		Host.hold(-1, 6);
		// 12 frames left is two tiles, to column 4 below the board.
		Host.hold(-3, 12);
		bump(-1);
		Host.frames(1);
		assertEquals(47, scene.state);
		assertEquals("告示：商店营业中", EventScene.currentStrings[0][0]);
		Host.key(-5);
		assertTrue(Host.reach(scene, 0, 10));
	}

	@Test
	public void storyNpcShowsCgPages() {
		start();
		Host.hold(-1, 6);
		// 24 frames left is four tiles, to column 2.
		Host.hold(-3, 24);
		bump(-1);
		Host.frames(1);
		assertEquals(48, scene.state);
		assertNotNull(EventScene.cgImages[0]);
		assertEquals("很久以前，", EventScene.currentStrings[0][0]);
		Host.frames(20);
		Host.key(-5);
		Host.frames(20);
		assertEquals(48, scene.state);
		// Confirming after the text is shown moves cgPage to 1.
		assertEquals(1, scene.cgPage);
		Host.key(-5);
		assertTrue(Host.reach(scene, 0, 40));
		// The CG images are released on leaving.
		assertNull(EventScene.cgImages[0]);
	}

	@Test
	public void doorsChangeToTheSecondMapAndBack() {
		Tank leader = start();
		// Left from column 6 bumps the door at column 1 on the same row.
		bump(-3);
		assertTrue(Host.reach(scene, 0, 200));
		assertEquals(6, EventScene.mapRenderer.mapId);
		// playerCell is row x 12 + column on the 12-column second map: row 13, column 5 gives 161.
		assertEquals(13 * 12 + 5, Unit.playerCell);
		assertEquals(5 * 24, leader.x);
		assertEquals(13 * 24, leader.y);
		assertEquals(0, leader.facing);

		bump(-2);
		assertTrue(Host.reach(scene, 0, 200));
		assertEquals(5, EventScene.mapRenderer.mapId);
		// Back on map 5, the leader lands at column 2, row 18, beside the door and facing right
		// (1).
		assertEquals(2 * 24, leader.x);
		assertEquals(18 * 24, leader.y);
		assertEquals(1, leader.facing);
	}

	@Test
	public void npcGivesCompanionsGoldAndItems() {
		start();
		int gold = Unit.gold;
		Host.hold(-1, 6);
		// 60 frames right is ten tiles, to column 16.
		Host.hold(-4, 60);
		bump(-1);
		for (int i = 0; i < 100 && scene.state != 0; ++i) {
			Host.page();
		}
		assertEquals(0, scene.state);
		assertEquals(3, EventScene.partySize);
		assertTrue(((Tank) GameScreen.party[1]).inParty && ((Tank) GameScreen.party[2]).inParty);
		assertEquals(gold + 5000, Unit.gold);
		assertEquals(5, Host.count(118));
		assertEquals(3, Host.count(121));
		assertEquals(2, Host.count(122));
		// The giving NPC is switched off once its script ends.
		assertFalse(Enemy.spriteNpcActive[7]);
	}

	@Test
	public void scriptedBattleHasItsMonstersAndTheScriptGoesOn() {
		Tank leader = start();
		Host.hold(-1, 6);
		// 72 frames right is twelve tiles, to column 18 (x 432), the position checked after the
		// battle.
		Host.hold(-4, 72);
		bump(-1);
		for (int i = 0; i < 100 && Random.currentScene != Host.engine.gameScene; ++i) {
			Host.page();
		}
		assertTrue(Random.currentScene == Host.engine.gameScene);
		assertEquals(2, GameScene.monsters.length);
		assertEquals(2, GameScene.monsters[0].characterId);
		assertEquals(4, GameScene.monsters[1].characterId);
		assertFalse(GameScene.canEscape);

		// The battle's own way out (its state 1) returns to the map in state 51; the script then
		// hides the bandit.
		GameScene battle = Host.engine.gameScene;
		battle.changeState(battle.state, (byte) 1);
		assertTrue(Host.reach(scene, 51, 100));
		assertTrue(Host.reach(scene, 0, 100));
		assertFalse(Enemy.spriteNpcActive[8]);
		assertEquals(432, leader.x);
		assertEquals(408, leader.y);
	}

	@Test
	public void secondMapNpcWaitsWalksTheLeaderAndAdvancesTheQuest() {
		Tank leader = start();
		bump(-3);
		assertTrue(Host.reach(scene, 0, 200));
		bump(-1);
		assertEquals(11 * 24, leader.y);
		// At least three steps, then continues until a script is running.
		for (int i = 0; i < 50 && scene.state != 1 || i < 3; ++i) {
			Host.page();
		}
		// Event 11 waits 20 painted frames, then event 0 walks the leader two tiles right.
		int waited = 0;
		while (scene.state == 1 && leader.x == 5 * 24 && waited < 100) {
			Host.frames(1);
			++waited;
		}
		// The window around 20 allows for the frames that page and the loop start use up.
		assertTrue(waited >= 15 && waited < 30);
		assertTrue(Host.reach(scene, 0, 100));
		assertEquals(7 * 24, leader.x);
		assertEquals(11 * 24, leader.y);
		assertEquals(1, Unit.storyStage);
	}

	@Test
	public void endingScrollsAndGoesBackToTheTitle() {
		start();
		// Right from the start cell bumps the trigger that leads to the ending.
		bump(-4);
		for (int i = 0; i < 100 && scene.state != 46; ++i) {
			Host.page();
		}
		assertEquals(46, scene.state);
		// Keys do nothing while the text still scrolls.
		Host.key(-5);
		assertEquals(46, scene.state);
		for (int i = 0; i < 100 && Random.currentScene == scene; ++i) {
			// Ten frames of scrolling between presses, until the scene changes.
			Host.frames(10);
			Host.key(-5);
		}
		assertTrue(Host.reach(Host.engine.titleScene, 1, 200));
		// The finished game is cleared: a new game starts on the new-game cell with its opening.
		assertNull(Enemy.events);
		assertEquals(0, Unit.playerCell);
	}

	@Test
	public void chasingWolfStartsABattleAndTheMapResumes() {
		Tank leader = start();
		Host.hold(-4, 30);
		// Up column 11 into the wolf's area (rows 6-10, columns 8-12); it chases until it touches.
		Host.engine.keyPressed(-1);
		// Holds up until the leader is above row 10 or a battle has started the change of state.
		for (int i = 0; i < 200 && scene.state == 0 && leader.y > 10 * 24; ++i) {
			Host.frames(1);
		}
		Host.engine.keyReleased(-1);
		// With no input, the wolf keeps chasing until contact changes the state.
		for (int i = 0; i < 300 && scene.state == 0; ++i) {
			Host.frames(1);
		}
		assertEquals(4, scene.state);
		// The wolf is switched off, so it does not trigger again when the map resumes.
		assertFalse(npc(11).active);
		// Accepts either the battle reaching state 3 or merely being current.
		assertTrue(Host.reach(Host.engine.gameScene, 3, 100) || Random.currentScene == Host.engine.gameScene);
		int monsters = GameScene.monsters.length;
		assertTrue(monsters >= 1 && monsters <= 3);
		for (int i = 0; i < monsters; ++i) {
			// Wolf encounters draw only monster ids 0 and 1.
			assertTrue(GameScene.monsters[i].characterId == 0 || GameScene.monsters[i].characterId == 1);
		}
		assertTrue(GameScene.canEscape);

		int x = leader.x;
		int y = leader.y;
		GameScene battle = Host.engine.gameScene;
		battle.changeState(battle.state, (byte) 1);
		assertTrue(Host.reach(scene, 51, 100));
		assertTrue(Host.reach(scene, 0, 100));
		assertEquals(5, EventScene.mapRenderer.mapId);
		assertEquals(x, leader.x);
		assertEquals(y, leader.y);
		Host.hold(-3, 6);
		// A 6-frame hold left moves a full tile, so walking works again.
		assertEquals(x - 24, leader.x);
	}
}
