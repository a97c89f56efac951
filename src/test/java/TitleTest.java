/*
 * Exercises the title scene's menu by key presses on the shared engine, reading its private
 * menuIndex through reflection. The title helper reaches the menu from any point: on the first run
 * it passes the boot prompt and intro and starts a game, then Host.title resets the session. Tests
 * rely on that reset, seeing zero gold, cleared help flags and a one-member party. Because the
 * exit tests destroy the MIDlet, the MIDlet context is captured once and backToMenu re-registers
 * it after every test, so tests can run in any order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/**
 * The title scene's main menu (Progress state 1): new game, continue, more games, sound, story/help,
 * about and exit, plus the sound prompt at boot, driven by keys through the engine.
 */
public class TitleTest {
	/**
	 * This is captured from the first start, before any exit test has removed the context from the
	 * bridge.
	 */
	private static MIDletContext context;

	// To the main menu. Host.title() resets the party of a game, so before the first game the boot's
	// sound prompt and intro are passed as a player does and a game is started.
	private static Progress title() throws Exception {
		Host.start();
		if (context == null) {
			context = MIDletBridge.getMIDletContext(Host.engine.midlet);
		}
		Progress title = Host.engine.titleScene;
		// A null leader means no game has been started yet in this run.
		if (GameScreen.party[0] == null) {
			// The sound prompt (6) only appears on boot; if it is not reached, the menu wait below
			// still applies.
			if (Host.reach(title, 6, 100)) {
				Host.key(-7);
				assertTrue(Host.reach(title, 7, 400));
				Host.key(-5);
			}
			assertTrue(Host.reach(title, 1, 500));
			entry(0);
			Host.newGame();
		}
		Host.title();
		return title;
	}

	// Moves the menu cursor with the right key until the given entry is highlighted.
	private static void entry(int index) throws Exception {
		java.lang.reflect.Field field = Progress.class.getDeclaredField("menuIndex");
		field.setAccessible(true);
		// Byte boxing matches the field's type, and seven presses are enough to reach any entry
		// before the assertion reports a miss.
		for (int i = 0; i < 7 && ((Byte) field.get(Host.engine.titleScene)).byteValue() != index; ++i) {
			Host.key(-4);
		}
		assertEquals(index, ((Byte) field.get(Host.engine.titleScene)).byteValue());
	}

	// The exit tests destroy the MIDlet, and MicroEmulator then makes its launcher the current MIDlet
	// (after a second exit none, and images no longer load). The shared engine is made usable again
	// with the game's MIDlet current, and the menu is left on its first entry, where Host.newGame()
	// expects it.
	@After
	public void backToMenu() throws Exception {
		// This clears the exit flag and reattaches the canvas so later key presses reach the
		// engine again.
		Host.engine.exitRequested = false;
		Host.engine.midlet.canvas = Host.engine;
		if (context != null) {
			MIDletBridge.registerMIDletContext(context);
			MIDletBridge.setCurrentMIDlet(Host.engine.midlet);
		}
		title();
		entry(0);
	}

	@Test
	public void newGameStartsOnMap5WithTheStartingParty() throws Exception {
		Progress title = title();
		EventScene map = Host.engine.eventScene;
		// Dirty values that the new game must reset.
		GameScreen.party[0].hp = 1;
		GameScreen.party[0].level = 9;
		GameConfigData.helpSeenFlags[0] = 1;
		GameScreen.playTime = 90000L;
		entry(0);
		// The left soft key (-6) confirms on the title and starts the new-game transition (11).
		Host.key(-6);
		assertEquals(11, title.state);
		assertTrue(Host.reach(Host.engine.sceneManager, Host.engine.sceneManager.state, 20));
		// The map passes through 53 for a new game before waiting for input (0).
		assertTrue(Host.reach(map, 53, 100));
		assertTrue(Host.reach(map, 0, 20));

		assertEquals(5, EventScene.mapRenderer.mapId);
		// Play time restarted instead of continuing from 90000.
		assertTrue(GameScreen.playTime < 25);
		// The return to the title emptied the purse; the new game has the first game's gold.
		assertEquals(500, Unit.gold);
		for (int i = 0; i < GameConfigData.helpSeenFlags.length; ++i) {
			assertEquals(0, GameConfigData.helpSeenFlags[i]);
		}
		// /general.bin: three level-1 heroes at full hp, the leader shown.
		for (int i = 0; i < 3; ++i) {
			assertEquals(1, GameScreen.party[i].level);
			assertEquals(GameScreen.party[i].maxHp, GameScreen.party[i].hp);
		}
		// The second hero's max hp comes from the starting data.
		assertEquals(90, GameScreen.party[1].maxHp);
		assertTrue(GameScreen.party[0].onMap && GameScreen.party[0].inParty);
	}

	@Test
	public void continueListsTheSlotsAndRestoresTheSavedGame() throws Exception {
		title();
		entry(0);
		Host.newGame();
		EventScene map = Host.engine.eventScene;
		Tank leader = GameScreen.party[0];
		// Moving one cell makes the saved position differ from the new-game cell.
		leader.spawnAt((short) (Unit.playerCell + 1), (byte) 1);
		Unit.gold = 1234;
		Unit.storyStage = 2;
		GameScreen.addItem((short) 96);
		int items = GameScreen.inventory.size();
		short cell = Unit.playerCell;
		int x = leader.x;
		int energy = GameScreen.party[1].maxHp;
		long time = GameScreen.playTime;
		// As the system menu's save does: the slots are read, then the slot under the cursor is written.
		Progress.loadSaveRecords();
		// Slots are loaded first so that writing slot 2 leaves the other slots intact.
		map.saveGame(2);

		// Playing on elsewhere, then back to the title, which resets the session. The slot list
		// must come from the store, as after a restart: the writer's copies in memory are dropped.
		map.enterMap((short) 6);
		leader.hp = 1;
		Progress.saveTimes[2] = 0L;
		GameScreen.slotQuestIndices[2] = -1;
		Progress title = title();
		// Zero gold shows that the title reset ran.
		assertEquals(0, Unit.gold);

		entry(1);
		Host.key(-6);
		assertEquals(3, title.state);
		// The slot list is read back from the store: level, time and quest index 2, matching
		// storyStage 2.
		assertEquals(leader.level, Progress.slotLevels[2]);
		assertEquals(time, Progress.saveTimes[2]);
		assertEquals(2, GameScreen.slotQuestIndices[2]);
		Host.key(-2);
		Host.key(-2);
		// Two downs select slot 2, and the hint becomes that stage's quest text (the same string
		// object).
		assertEquals(2, map.cursor);
		assertSame(GameConfigData.questLogTexts[2], title.hintText);
		// Confirming loads the slot: state 12, then the map passes through 54 to 0.
		Host.key(-6);
		assertEquals(12, title.state);
		assertTrue(Host.reach(Host.engine.sceneManager, Host.engine.sceneManager.state, 20));
		assertTrue(Host.reach(map, 54, 100));
		assertTrue(Host.reach(map, 0, 20));

		leader = GameScreen.party[0];
		assertEquals(5, EventScene.mapRenderer.mapId);
		assertEquals(cell, Unit.playerCell);
		assertEquals(x, leader.x);
		// The save was taken at full hp, so the hp of 1 set afterwards is gone.
		assertEquals(leader.maxHp, leader.hp);
		assertEquals(energy, GameScreen.party[1].maxHp);
		assertEquals(1234, Unit.gold);
		assertEquals(2, Unit.storyStage);
		assertEquals(items, GameScreen.inventory.size());
		// Play time resumes from the save, plus fewer than 25 for the frames spent loading.
		assertTrue(GameScreen.playTime >= time && GameScreen.playTime < time + 25);
	}

	@Test
	public void continueOnAnEmptySlotDoesNothing() throws Exception {
		// A handset without saves: the store is created with three empty slots.
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; ++i) {
			RecordStore.deleteRecordStore(stores[i]);
		}
		Progress title = title();
		entry(1);
		Host.key(-6);
		assertEquals(3, title.state);
		assertEquals(-1, Progress.slotLevels[0]);
		// Neither confirm key loads an empty slot; ten frames later the title is still current in
		// state 3.
		Host.key(-6);
		Host.key(-5);
		Host.frames(10);
		assertSame(title, Random.currentScene);
		assertEquals(3, title.state);
		Host.key(-7);
		assertEquals(1, title.state);
	}

	@Test
	public void soundSwitchAppliesAtOnce() throws Exception {
		Progress title = title();
		entry(3);
		Host.key(-6);
		assertEquals(5, title.state);
		// One right press turns sound off if it was on, so every run starts from off.
		if (GameScreen.soundEnabled) {
			Host.key(-4);
		}
		assertFalse(GameScreen.soundEnabled);
		Player before = GameScreen.players[0];
		// Turning sound on starts sound 0 with a new Player.
		Host.key(-4);
		assertTrue(GameScreen.soundEnabled);
		assertEquals(0, GameScreen.currentSound);
		assertNotNull(GameScreen.players[0]);
		assertNotSame(before, GameScreen.players[0]);
		Host.key(-3);
		assertFalse(GameScreen.soundEnabled);
		Host.key(-7);
		assertEquals(1, title.state);
	}

	@Test
	public void soundPromptAtBoot() throws Exception {
		Progress title = title();
		// A boot as the engine makes it: nothing painted while loading, the title scene in state 8;
		// the prompt follows the logo.
		Host.engine.loading = true;
		title.changeState(title.state, (byte) 8);
		assertTrue(Host.reach(title, 6, 100));
		// Accepting the prompt enables sound, plays sound 14 and moves to state -7.
		Host.key(-6);
		assertTrue(GameScreen.soundEnabled);
		assertEquals(14, GameScreen.currentSound);
		assertEquals(-7, title.state);

		Host.engine.loading = true;
		title.changeState(title.state, (byte) 8);
		assertTrue(Host.reach(title, 6, 100));
		// Declining leaves sound off and continues to the intro (7), which a confirm passes to the
		// menu.
		Host.key(-7);
		assertFalse(GameScreen.soundEnabled);
		assertTrue(Host.reach(title, 7, 400));
		Host.key(-5);
		assertEquals(1, title.state);
	}

	@Test
	public void storyAndAboutPagesGoBackWithTheRightSoftKey() throws Exception {
		Progress title = title();
		entry(4);
		Host.key(-6);
		assertEquals(2, title.state);
		// Confirm does nothing on the story page; only the right soft key returns to the menu.
		Host.key(-5);
		Host.frames(10);
		assertEquals(2, title.state);
		Host.key(-7);
		assertEquals(1, title.state);

		entry(5);
		Host.key(-6);
		assertEquals(4, title.state);
		Host.key(-5);
		Host.frames(10);
		assertEquals(4, title.state);
		Host.key(-7);
		assertEquals(1, title.state);
	}

	@Test
	public void moreGamesRequestsThePageAndExits() throws Exception {
		title();
		entry(2);
		// keyPressed is called directly so the flag can be checked before a frame runs; one frame
		// then destroys the MIDlet, detaching the canvas and its context.
		Host.engine.keyPressed(-6);
		assertTrue(Host.engine.exitRequested);
		Host.frames(1);
		assertNull(Host.engine.midlet.canvas);
		assertNull(MIDletBridge.getMIDletContext(Host.engine.midlet));
	}

	@Test
	public void exitConfirmsThenDestroysTheMidlet() throws Exception {
		Progress title = title();
		entry(6);
		Host.key(-6);
		assertEquals(15, title.state);
		// The first right soft key only moves to state -8, and the second one requests the exit.
		Host.key(-7);
		assertEquals(-8, title.state);
		assertFalse(Host.engine.exitRequested);
		Host.engine.keyPressed(-7);
		assertTrue(Host.engine.exitRequested);
		Host.frames(1);
		assertNull(Host.engine.midlet.canvas);
		assertNull(MIDletBridge.getMIDletContext(Host.engine.midlet));
	}
}
