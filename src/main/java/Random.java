/*
 * Runs the game as a Canvas. A loop thread calls frame about every 40 ms, which steps the current
 * scene and paints it into an off-screen image; repaint then copies that image to the display. The
 * constructor sets GameScreen.graphics, GameScreen.engine and the monster data before building the
 * scenes, so these exist before any scene's init runs. Key events are normalised by translateKey
 * and passed to the current scene under the same lock as frame, so input never interleaves with a
 * frame's logic. The class also supplies the random helpers between and permutation.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The engine: the canvas, the frame loop and the four scenes. Each frame runs the current scene's
 * update() (logic) and render() (painting) into a 240x320 buffer that GameScreen.graphics points at.
 * The buffer keeps the last frame, because the scenes repaint only when something changed.
 */
public class Random extends Canvas implements Runnable {
	/**
	 * One generator serves between and permutation. It is built without a seed, so runs differ.
	 */
	private static final java.util.Random generator = new java.util.Random();

	/**
	 * Static so that scenes and tests can switch or read it; frame reads it on every call.
	 */
	static GameScreen currentScene;

	GameAppBase midlet;
	Progress titleScene;
	EventScene eventScene;
	GameScene gameScene;
	LoadingScene sceneManager;
	public boolean running;
	// Set false by the title scene once its first state has loaded; until then nothing is painted.
	public boolean loading = true;
	public boolean exitRequested;
	public boolean flashWhite;
	/**
	 * Counts every frame, including those with nothing painted. It is incremented after the logic
	 * and the painting.
	 */
	public int tick;
	private Image buffer;
	private Thread thread;

	public Random(GameAppBase midlet) {
		this.setFullScreenMode(true);
		this.midlet = midlet;
		// The buffer is a fixed 240x320 whatever the real screen size, and paint draws it at the
		// top-left.
		this.buffer = Image.createImage(240, 320);
		GameScreen.graphics = this.buffer.getGraphics();
		GameScreen.graphics.setColor(0);
		GameScreen.graphics.fillRect(0, 0, 240, 320);
		GameScreen.engine = this;
		// The monster data is loaded before any scene exists.
		MonsterRecord.loadData();
		this.titleScene = new Progress();
		this.eventScene = new EventScene();
		this.gameScene = new GameScene();
		this.sceneManager = new LoadingScene();
		// The map and battle scenes are initialised by the loading scene when they are entered.
		this.sceneManager.init(this);
		this.titleScene.init(this);
		// -128 stands in as the previous state for the first change.
		this.titleScene.changeState((byte) -128, (byte) 8);
		currentScene = this.titleScene;
	}

	public void resume() {
		this.running = true;
		// A new thread starts only if none is alive. A resume that comes right after pause, while
		// the old loop is still in its frame, lets that loop carry on.
		if (this.thread == null || !this.thread.isAlive()) {
			this.thread = new Thread(this);
			this.thread.start();
		}
	}

	// The loop thread ends after its current frame.
	public void pause() {
		this.running = false;
	}

	public void hideNotify() {
		this.pause();
	}

	public void run() {
		while (this.running) {
			long start = System.currentTimeMillis();
			this.frame();
			this.repaint();
			this.serviceRepaints();
			// A 40 ms budget gives 25 frames a second. A 30 ms frame sleeps 10 ms, and a 45 ms
			// frame still sleeps 1 ms so that other threads get to run.
			long wait = 40 - (System.currentTimeMillis() - start);

			try {
				Thread.sleep(wait < 1 ? 1 : wait);
			} catch (InterruptedException e) {
			}
		}
	}

	// One frame: the current scene's logic, then its painting into the buffer.
	synchronized void frame() {
		// Exit is checked first, so a request made during a key or an update takes effect before
		// any more scene code runs.
		if (this.exitRequested) {
			this.running = false;
			currentScene.stopSounds();
			this.midlet.destroyApp(true);
			return;
		}

		currentScene.update();
		// currentScene is read again, so a scene switched to by update() is the one painted.
		if (!this.loading) {
			currentScene.render();
		}

		// Play time counts frames, 25 a second, while the map or a battle runs.
		if (currentScene == this.eventScene || currentScene == this.gameScene) {
			++GameScreen.playTime;
		}

		++this.tick;
	}

	protected void paint(Graphics g) {
		g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Synchronized with frame, so a key never arrives halfway through a scene's update or render.
	 */
	protected synchronized void keyPressed(int keyCode) {
		currentScene.keyPressed(this.translateKey(keyCode));
	}

	protected synchronized void keyReleased(int keyCode) {
		currentScene.keyReleased(this.translateKey(keyCode));
	}

	// The screens switch on the handset codes -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left
	// soft and -7 right soft, and on digits as they are. 2/8/4/6 are directions, 5 and * confirm
	// and # is the right soft key.
	private int translateKey(int keyCode) {
		switch (keyCode) {
		case KEY_NUM2:
			return -1;
		case KEY_NUM8:
			return -2;
		case KEY_NUM4:
			return -3;
		case KEY_NUM6:
			return -4;
		case KEY_NUM5:
		case KEY_STAR:
			return -5;
		case KEY_POUND:
			return -7;
		}

		// The remaining digits and the soft-key codes pass through before getGameAction can remap
		// them. For example, 0 stays 48, the key the tests use to close help pages.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == -6 || keyCode == -7) {
			return keyCode;
		}

		// The remaining codes, including the handset arrows, go through the device's game-action
		// mapping.
		switch (this.getGameAction(keyCode)) {
		case UP:
			return -1;
		case DOWN:
			return -2;
		case LEFT:
			return -3;
		case RIGHT:
			return -4;
		case FIRE:
			return -5;
		}

		// Codes with no game action are passed on unchanged.
		return keyCode;
	}

	// A uniform value in [min, max], both included; min when max <= min.
	public static int between(int min, int max) {
		// Example: between(3, 5) draws nextInt(3) and adds 3, giving 3, 4 or 5.
		return max <= min ? min : min + generator.nextInt(max - min + 1);
	}

	// The values 1..n in random order.
	public static int[] permutation(int n) {
		int[] values = new int[n];

		for (int i = 0; i < n; ++i) {
			// This is an inside-out Fisher–Yates shuffle: each new value i + 1 goes to a random
			// slot j ≤ i, and the value that was there moves to slot i. For n = 2 with j = 0 at i
			// = 1, the result is {2, 1}.
			int j = generator.nextInt(i + 1);
			values[i] = values[j];
			values[j] = i + 1;
		}

		return values;
	}
}
