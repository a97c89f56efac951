/*
 * Test harness shared by the suites. start boots the MIDlet once per JVM and stops its loop, so
 * tests call Random.frame directly and nothing else changes the game between steps. key, hold and
 * frames supply input and time, while reach, settle and page wait for a given scene state or for
 * the map to be idle. title and newGame reset the session along the routes the game itself uses,
 * so each test can begin a fresh game wherever the last one stopped.
 */
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once in MicroEmulator's headless device, as the README's start
 * command does, then stops the engine's own thread so that each test steps the frames and sends
 * the keys itself.
 */
class Host {
	/**
	 * Null until the first call to start, and every other helper needs it set.
	 */
	static Random engine;

	static Random start() {
		if (engine == null) {
			System.setProperty("java.awt.headless", "true");
			// Runs MicroEmulator without a window on a 240x320 device. GameAppBase is loaded by
			// the system class loader, so the tests read the same static fields the game writes.
			Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "GameAppBase" });
			engine = GameScreen.engine;
			// The stopped loop thread may still be finishing a frame; frame is synchronized, so
			// the calls below wait for it.
			engine.pause();
			// The title's first state loads its images, then painting starts.
			for (int i = 0; i < 100 && engine.loading; ++i) {
				engine.frame();
			}
		}
		return engine;
	}

	static void frames(int count) {
		for (int i = 0; i < count; ++i) {
			engine.frame();
		}
	}

	// A key goes down and up as the canvas gets it, followed by a few frames.
	static void key(int keyCode) {
		engine.keyPressed(keyCode);
		engine.keyReleased(keyCode);
		// Three frames let the scene react to the press before the next key.
		frames(3);
	}

	// Steps frames until the scene is the current one in the given state; false after the limit.
	static boolean reach(GameScreen scene, int state, int limit) {
		for (int i = 0; i < limit; ++i) {
			// Checked before each frame, so a scene already in the state costs no frame.
			if (Random.currentScene == scene && scene.state == state) {
				return true;
			}
			engine.frame();
		}
		// The final check covers the state reached by the last frame.
		return Random.currentScene == scene && scene.state == state;
	}

	// Back to the title's main menu the way "return to title" (map state 56) goes: the script
	// state and the session are reset, then the title comes through the loading screen.
	static void title() {
		start();
		if (Random.currentScene != engine.titleScene) {
			// Reset only when leaving another scene, so script flags and the previous session do
			// not carry over.
			engine.eventScene.resetState();
			engine.eventScene.resetSession();
		}
		if (Random.currentScene != engine.titleScene || engine.titleScene.state != 1) {
			// Mode 13 is the loading transition used to return to the title.
			engine.sceneManager.loadSceneWithMode(Random.currentScene, engine.titleScene, (byte) 13);
			reach(engine.titleScene, 1, 500);
		}
	}

	// New game from the title's first entry, until the map waits for the player.
	static void newGame() {
		title();
		key(-6);
		for (int i = 0; i < 500 && Random.currentScene != engine.eventScene; ++i) {
			engine.frame();
		}
		settle();
	}

	// One frame, or the confirm key on a dialogue, caption or CG page of the map.
	static void page() {
		int state = engine.eventScene.state;
		// Only these map states wait for a key; anywhere else a plain frame moves time on.
		if (Random.currentScene == engine.eventScene && (state == 3 || state == 47 || state == 48)) {
			key(-5);
		} else {
			engine.frame();
		}
	}

	// Pages and frames until the map waits for the player (ten frames in state 0) or another
	// scene takes over.
	static void settle() {
		for (int i = 0, still = 0; i < 2000 && still < 10 && Random.currentScene == engine.eventScene; ++i) {
			// still counts consecutive frames in state 0 and resets on any other state, so a brief
			// pass through 0 between script steps is not taken as idle.
			still = engine.eventScene.state == 0 ? still + 1 : 0;
			page();
		}
	}

	// Runs the script of the map entity with the route, as walking into it does, then settles.
	static void talk(int route) {
		Enemy[] entities = EventScene.mapRenderer.mapData.entities;
		for (int i = 0; i < entities.length; ++i) {
			if (entities[i].routeId == route) {
				// Every entity with the route is triggered, in array order.
				engine.eventScene.triggerEvent(entities[i]);
			}
		}
		settle();
	}

	// An arrow held for some frames, then released.
	static void hold(int keyCode, int frames) {
		engine.keyPressed(keyCode);
		frames(frames);
		engine.keyReleased(keyCode);
		// The frame after release lets the scene see the key go up.
		frames(1);
	}

	// Pieces of the item id in the inventory: entries times their stack counts.
	static int count(int id) {
		int n = 0;
		for (int i = 0; i < GameScreen.inventory.size(); ++i) {
			MonsterRecord item = (MonsterRecord) GameScreen.inventory.elementAt(i);
			// Items stack, so one entry may hold several pieces.
			n += item.recordIndex == id ? item.count : 0;
		}
		return n;
	}
}
