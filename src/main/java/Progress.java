/*
 * Runs the game's front end as one state machine keyed on the inherited state byte: the logo and
 * boot sequences, the sound prompt, the animated title, the start menu with its options, help,
 * credits and exit pages, and the save-slot loader. keyPressed, update and render each switch on
 * the same state value, so a new state needs a case in each method that should react to it, plus
 * entries in loadStateImages and releaseStateImages, which enterState calls with the old and new
 * state. update moves between states when tick counters run out, and key presses move between them
 * through the handle methods; every state change in this class goes through changeState. A new
 * game is built from /general.bin by createNewParty, and a saved one is read from the record store
 * by loadSaveRecords and loadGame, which expect the same record layout.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Fields used here but not declared here, such as state, stateTimer, holdTimer, slideStep, engine,
 * party and the image arrays, come from GameScreen or its supertypes.
 */
public class Progress extends GameScreen {
    /**
     * One cursor shared by the start menu (0..6), the options page (0..1) and the sound prompt
     * (0..1). Handlers that leave a page set it so the next page opens on a chosen item. For
     * example, leaving options sets 3, which is the options item in handleStartMenuKeys.
     */
    private byte menuIndex = 0;
    public Image backgroundImage;
    /**
     * One flag byte per save slot, index 0..2 for records 1..3. A value of -1 marks a slot with no
     * save, and handleLoadSlotKeys only loads a slot whose value is above -1. The array is static,
     * so its values outlive any one instance, and each loadSaveRecords call refills it.
     */
    static byte[] slotLevels = new byte[3];
    /**
     * Holds the long that follows each slot's flag byte. loadSaveRecords writes an entry only for
     * a record longer than one byte, so an empty slot keeps whatever value it held before.
     */
    static long[] saveTimes = new long[3];
    /**
     * Tick of the title sequence that drawIntro draws. Only the state 14 branch of render raises
     * it, so other states that call drawIntro show the title frozen at its current value, normally
     * past 105, where only the faded-in background is left.
     */
    int introTimer = 0;
    /**
     * Color passed to fillTranslucentRect over the background once introTimer passes 80. drawIntro
     * sets it on every frame in that range before using it, so this initial value is never drawn.
     */
    int fadeColor = -16777216;
    /**
     * Top-left position of the two-frame blink that drawIntro draws from startMenuImages[11]
     * between introTimer 36 and 64.
     */
    int blinkX = 141;
    int blinkY = 139;
    public final int fieldS = 52;
    public final int fieldT = 83;
    /**
     * Top of logo image 9 in drawBootAnimation before the shared 34-pixel shift, so the image
     * lands at y 107.
     */
    public final int image9Y = 73;
    long lastSaveTime = 0L;
    /**
     * Copied into the seventh entry of most bootAnimFrames rows. Because bootAnimFrames is an
     * instance field, each row takes the value speedLimit holds when a Progress is constructed.
     */
    public static int speedLimit = 40;
    /**
     * Row of bootAnimFrames that drawBootAnimation draws. It is static, and update only raises it.
     */
    public static int bootAnimFrame = 0;
    int[] redPalette = new int[]{35, 88, 140};
    /**
     * Horizontal centres of the three boot columns. drawBootAnimation draws with HCENTER, so these
     * are centre x values, not left edges.
     */
    int[] columnX = new int[]{48, 119, 191};
    int[] bluePalette = new int[]{51, 103, 156};
    int[] yellowPalette = new int[]{89, 160, 229};
    int[] whitePalette = new int[]{74, 181, 286};
    /**
     * Vertical offsets for ordinary boot images, added to 134 in drawBootAnimation. The
     * bootAnimFrames initializer reads this array, and field initializers run in source order, so
     * it must stay declared above bootAnimFrames or that initializer would index a null array.
     */
    int[] imageYOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
    int[] offsetsB = new int[]{16, 12, 2, -8, -12};
    /**
     * For image 8 entries, these offset values pick a frame by equality instead of moving the
     * image. The bootAnimFrames initializer also reads this array, so it too must stay above
     * bootAnimFrames.
     */
    int[] image8FrameCodes = new int[]{18, 15, -2, 0};
    int baseY = 72;
    // Intro board frames: image index and vertical offset for each of the three columns
    public int[][] bootAnimFrames = new int[][]{
            {5, imageYOffsets[6], 3, imageYOffsets[6], 4, imageYOffsets[6], 500},
            {5, imageYOffsets[2], 3, imageYOffsets[2], 4, imageYOffsets[2], speedLimit},
            {5, imageYOffsets[1], 3, imageYOffsets[1], 4, imageYOffsets[1], speedLimit},
            {5, imageYOffsets[0], 3, imageYOffsets[0], 4, imageYOffsets[0], speedLimit, 5},
            {-1, image8FrameCodes[0], -1, image8FrameCodes[0], -1, image8FrameCodes[0], speedLimit},
            {-1, image8FrameCodes[0], 8, image8FrameCodes[0], -1, image8FrameCodes[0], speedLimit},
            {-1, image8FrameCodes[0], 8, image8FrameCodes[1], -1, image8FrameCodes[0], speedLimit},
            {-1, image8FrameCodes[0], 8, image8FrameCodes[2], -1, image8FrameCodes[0], speedLimit},
            {-1, image8FrameCodes[0], 8, image8FrameCodes[3], -1, image8FrameCodes[0], speedLimit},
            {-1, image8FrameCodes[0], 8, image8FrameCodes[0], -1, image8FrameCodes[0], speedLimit},
            {-1, image8FrameCodes[0], 8, image8FrameCodes[1], 8, image8FrameCodes[0], speedLimit, 4},
            {-1, image8FrameCodes[0], 8, image8FrameCodes[2], 8, image8FrameCodes[1], speedLimit},
            {8, image8FrameCodes[0], 8, image8FrameCodes[3], 8, image8FrameCodes[2], speedLimit},
            {8, image8FrameCodes[1], 8, image8FrameCodes[0], 8, image8FrameCodes[3], speedLimit},
            {8, image8FrameCodes[2], 8, image8FrameCodes[1], 8, image8FrameCodes[0], speedLimit},
            {8, image8FrameCodes[3], 8, image8FrameCodes[2], 8, image8FrameCodes[1], speedLimit},
            {8, image8FrameCodes[0], 8, image8FrameCodes[3], 8, image8FrameCodes[2], speedLimit},
            {8, image8FrameCodes[1], 8, image8FrameCodes[0], 8, image8FrameCodes[3], speedLimit},
            {8, image8FrameCodes[2], 5, imageYOffsets[0], 8, image8FrameCodes[0], speedLimit},
            {8, image8FrameCodes[3], 5, imageYOffsets[1], 8, image8FrameCodes[1], speedLimit},
            {8, image8FrameCodes[0], 5, imageYOffsets[2], 8, image8FrameCodes[2], speedLimit},
            {8, image8FrameCodes[1], 5, imageYOffsets[3], 8, image8FrameCodes[3], speedLimit},
            {8, image8FrameCodes[2], 5, imageYOffsets[4], 8, image8FrameCodes[0], speedLimit},
            {8, image8FrameCodes[3], 5, imageYOffsets[5], 8, image8FrameCodes[1], speedLimit},
            {6, imageYOffsets[0], 5, imageYOffsets[6], 8, image8FrameCodes[2], speedLimit},
            {6, imageYOffsets[1], 5, imageYOffsets[6], 8, image8FrameCodes[3], speedLimit},
            {6, imageYOffsets[2], 5, imageYOffsets[6], 8, image8FrameCodes[0], speedLimit},
            {6, imageYOffsets[3], 5, imageYOffsets[6], 8, image8FrameCodes[1], speedLimit},
            {6, imageYOffsets[4], 5, imageYOffsets[6], 8, image8FrameCodes[2], speedLimit},
            {6, imageYOffsets[5], 5, imageYOffsets[6], 8, image8FrameCodes[3], speedLimit},
            {7, imageYOffsets[0], 5, imageYOffsets[6], 6, imageYOffsets[6], speedLimit},
            {7, imageYOffsets[1], 5, imageYOffsets[6], 6, imageYOffsets[6], speedLimit},
            {7, imageYOffsets[2], 5, imageYOffsets[6], 6, imageYOffsets[6], speedLimit},
            {7, imageYOffsets[6], 5, imageYOffsets[6], 6, imageYOffsets[6], 1000}};
    /**
     * Size of the soft-button images on the exit pages, 49 by 22. They are drawn flush to the
     * bottom corners, so the right one starts at x 191, y 298.
     */
    int buttonWidth = 49;
    int buttonHeight = 22;

    public Progress() {
        mode = 1;
    }

    @Override
    public void keyPressed(int keyCode) {
        // Routes a key to the handler for the current state. The boot animation (-7), the pause
        // before the sound prompt (-6), the logo states, the title intro (14) and the short
        // transition states 8 to 13 ignore keys, so they advance only through update or render.
        switch (state) {
            case -8:
                handleExitPageKeys(keyCode);
                return;
            case -7:
            case -6:
                return;
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
            case 0:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            default:
                return;
            case 1:
                handleStartMenuKeys(keyCode);
                return;
            case 2:
                // Help resets slideStep on every key before its handler runs.
                this.slideStep = 0;
                handleHelpKeys(keyCode);
                return;
            case 3:
                handleLoadSlotKeys(keyCode);
                return;
            case 4:
                handleAboutKeys(keyCode);
                return;
            case 5:
                handleOptionKeys(keyCode);
                return;
            case 6:
                handleConfirmKeys(keyCode);
                return;
            case 7:
                handlePressAnyKey(keyCode);
                return;
            case 15:
                handleExitConfirmKeys(keyCode);
                return;
            case 16:
                handleExitKeys(keyCode);
                return;
        }
    }

    @Override
    public void render() {
        // Draws the frame for the current state. States 8 to 13 draw the page being left or
        // entered and then call clearScreen or clearBlack over it, while update counts off five
        // ticks before moving on.
        switch (state) {
            case -8:
                fillRect(0, 0, 0, 240, 320, 0);
                // Logo image 2 is drawn whole and centred on the 240 by 320 screen, with the two
                // button images below it in the bottom corners.
                drawImageRegion(logoImages[2], (120 - (logoImages[2].getWidth() / 2)), ((320 - logoImages[2].getHeight()) / 2), logoImages[2].getWidth(), logoImages[2].getHeight(), 0, 0);
                drawImageRegion(logoImages[15], 0, (320 - this.buttonHeight), this.buttonWidth, this.buttonHeight, 0, 0);
                drawImageRegion(logoImages[16], (240 - this.buttonWidth), (320 - this.buttonHeight), this.buttonWidth, this.buttonHeight, 0, 0);
                return;
            case -7:
                drawBootAnimation();
                return;
            case -6:
                drawPromptBackground();
                return;
            case -5:
                return;
            case -4:
            case -3:
            default:
                return;
            case -2:
            case -1:
            case 0:
                // The position is worked out from the size of startMenuImages[0] while
                // logoImages[0] is drawn, so startMenuImages[0] must already be loaded in these
                // states.
                drawLogo((240 - startMenuImages[0].getWidth()) / 2, (320 - startMenuImages[0].getHeight()) / 2);
                return;
            case 1:
                drawStartMenu();
                return;
            case 2:
                drawIntro();
                drawStoryPage();
                return;
            case 3:
                drawLoadSlotScreen();
                return;
            case 4:
                drawCredits();
                return;
            case 5:
                drawOptions();
                return;
            case 6:
                drawSoundPrompt();
                return;
            case 7:
                drawStartAnimation();
                return;
            case 8:
                drawLogo((240 - startMenuImages[0].getWidth()) / 2, (320 - startMenuImages[0].getHeight()) / 2);
                clearScreen();
                return;
            case 9:
                clearBlack();
                return;
            case 10:
                drawPause();
                clearScreen();
                return;
            case 11:
                drawStartMenu();
                clearBlack();
                return;
            case 12:
                drawLoadSlotScreen();
                clearBlack();
                return;
            case 13:
                drawStartMenu();
                clearScreen();
                return;
            case 14:
                drawIntro();
                // introTimer advances here, once per rendered frame, and nowhere else in this
                // class. Once it reaches 106 the title moves to state 7 and waits for a key.
                this.introTimer++;
                if (this.introTimer > 105) {
                    changeState(this.state, (byte) 7);
                    return;
                }
                return;
            case 15:
                drawExitDialog();
                return;
            case 16:
                fillRect(0, 0, 0, 240, 320, 0);
                // The x value centres a four-character string. For example, a charWidth of 12
                // gives (240 - 48) / 2 = 96.
                drawText("是否退出", 16777215, GameConfigData.smallFont, (240 - (GameConfigData.charWidth * 4)) / 2, 160, 0);
                // The two arrows sit in the bottom-left and bottom-right corners, 12 pixels apart
                // from the screen edges on the right side.
                drawArrow(0, 308, (byte) 0);
                drawArrow(228, 308, (byte) 1);
                return;
        }
    }

    @Override
    public void update() {
        // Advances the timed states. Most follow one pattern: a counter is raised each tick and,
        // once it passes its limit, set back to 0 before changeState, so the next state starts
        // counting from zero.
        switch (state) {
            case -7:
                // stateTimer is not reset during the run. So after the first 20 ticks the board
                // advances one row every tick until it reaches the last row.
                if (++this.stateTimer > 20) {
                    bootAnimFrame++;
                }
                // bootAnimFrame is static and is not reset here, so re-entering this state starts
                // on the last row. The hold then lasts 50 ticks, then music starts and state 14
                // begins.
                if (bootAnimFrame >= this.bootAnimFrames.length - 1) {
                    this.stateTimer = 0;
                    if (++this.holdTimer > 50) {
                        this.holdTimer = 0;
                        if (soundEnabled) {
                            playSound(0, -1);
                        }
                        changeState(this.state, (byte) 14);
                        return;
                    }
                    return;
                }
                return;
            case -6:
                // State -6 shows the prompt background for 21 ticks and then opens the sound
                // prompt, state 6.
                if (++this.stateTimer > 20) {
                    this.stateTimer = 0;
                    changeState(this.state, (byte) 6);
                    return;
                }
                return;
            case -5:
            case -4:
            case -3:
                return;
            case -2:
                // State -2 is the last fixed logo. On its 51st tick the title music starts if
                // sound is on, and the start menu opens directly without the title intro.
                if (++this.slideStep > 50) {
                    this.slideStep = 0;
                    if (soundEnabled) {
                        playSound(0, -1);
                    }
                    changeState(this.state, (byte) 1);
                    return;
                }
                return;
            case -1:
                if (++this.slideStep > 50) {
                    this.slideStep = 0;
                    changeState(this.state, (byte) -2);
                    return;
                }
                return;
            case 0:
                // State 0 steps through numbered logo files. Every 51 ticks it raises logoNumber
                // and replaces logoImages[0] with /logo/<logoNumber>.png, staying in state 0 while
                // the load returns an image. The first null result moves on to state -1. For
                // example, with logoNumber at 5 the next file tried is /logo/6.png.
                if (++this.slideStep > 50) {
                    this.slideStep = 0;
                    logoImages[0] = null;
                    this.logoNumber++;
                    logoImages[0] = loadImage(new StringBuffer().append("/logo/").append(this.logoNumber).append(".png").toString());
                    if (logoImages[0] != null) {
                        return;
                    }
                    changeState(this.state, (byte) -1);
                    return;
                }
                return;
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            default:
                return;
            case 3:
                // scrollTick cycles through 0..100 while the slot screen is shown.
                this.scrollTick++;
                this.scrollTick %= 101;
                return;
            case 8:
                // State 8 lasts five ticks, then clears engine.loading and moves to state 9.
                if (++this.stateTimer > 4) {
                    this.stateTimer = 0;
                    engine.loading = false;
                    changeState(this.state, (byte) 9);
                    return;
                }
                return;
            case 9:
                if (++this.stateTimer > 4) {
                    this.stateTimer = 0;
                    // After five ticks, state 9 switches this screen to -6, which leads on to the
                    // sound prompt, and hands this screen and titleScene to the scene manager.
                    changeState(this.state, (byte) -6);
                    engine.sceneManager.loadScene(this, engine.titleScene);
                    return;
                }
                return;
            case 10:
                if (++this.stateTimer > 4) {
                    this.stateTimer = 0;
                    // State 10 clears menuIndex and slideStep so that the sound prompt opens on
                    // item 0.
                    this.menuIndex = 0;
                    this.slideStep = 0;
                    changeState(this.state, (byte) 6);
                    return;
                }
                return;
            // New game: after 4 ticks the party is built, save slot flags and play time are
            // cleared, the gold is the first game's 500 again, and the event scene starts on map 5.
            case 11:
                if (++this.stateTimer > 4) {
                    this.stateTimer = 0;
                    // createNewParty ends by calling resetProgress, so the NPC and encounter
                    // tables are already reset when the help flags, play time and gold are set
                    // below.
                    createNewParty();
                    for (int slot = 0; slot < GameConfigData.helpSeenFlags.length; slot++) {
                        GameConfigData.helpSeenFlags[slot] = 0;
                    }
                    playTime = 0L;
                    Unit.gold = 500;
                    engine.eventScene.openingEventPending = true;
                    engine.eventScene.enterMap((short) 5);
                    engine.sceneManager.loadSceneWithMode(this, engine.eventScene, (byte) 53);
                    return;
                }
                return;
            case 12:
                if (++this.stateTimer > 4) {
                    this.stateTimer = 0;
                    this.menuIndex = 0;
                    // Reads the slot under the load screen's cursor. handleLoadSlotKeys only leads
                    // here when that slot's flag is above -1.
                    loadGame(engine.eventScene.cursor);
                    engine.sceneManager.loadSceneWithMode(this, engine.eventScene, (byte) 54);
                    return;
                }
                return;
            case 13:
                if (++this.stateTimer > 4) {
                    // State 13 returns to the start menu after five ticks.
                    this.stateTimer = 0;
                    changeState(this.state, (byte) 1);
                    return;
                }
                return;
        }
    }

    @Override
    public void keyReleased(int keyCode) {
    }

    @Override
    public void init(Random canvas) {
        // Keeps the engine passed in. update, the key handlers and the drawing code reach the
        // event scene, the tick counter and the scene manager through it.
        engine = canvas;
    }

    @Override
    public void release() {
        // Drops the background image and the same image set that state 3 loads, whichever state
        // the screen is in.
        this.backgroundImage = null;
        clearImages(startMenuImages, new int[]{1, 2, 5, 6, 7});
        clearImages(menuImages, new int[]{1});
        clearImages(uiImages, new int[]{1, 7, 11, 19, 20, 21, 22});
    }

    @Override
    public void enterState(byte oldState, byte newState) {
        // The old state's images are released only when entering one of the listed states.
        // Entering 11 or 12 keeps them, so 1 -> 11 still has the menu cursor that drawStartMenu
        // needs, and 3 -> 12 still has the images drawLoadSlotScreen needs. Entering 14 likewise
        // keeps the boot images loaded for -7.
        switch (newState) {
            case -8:
            case -7:
            case -6:
            case -2:
            case -1:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
                releaseStateImages(oldState);
                break;
        }
        // Runs for every new state, after any release. If the old state's case clears an image the
        // new state also lists, that image is loaded again here.
        loadStateImages(newState);
    }

    /**
     * Nulls the images that belong to the state being left. Most cases undo the matching case of
     * loadStateImages, and some also clear images that earlier states loaded; for example, leaving
     * 7 clears the boot animation's logo images 1 and 3 to 10.
     */
    public void releaseStateImages(byte oldState) {
        switch (oldState) {
            case -8:
                clearImages(logoImages, new int[]{2, 13, 14, 15, 16});
                return;
            case -7:
            case -5:
            case -4:
            case -3:
            default:
                return;
            case -6:
            case -2:
            case -1:
                clearImages(logoImages, new int[]{0});
                return;
            case 0:
                // State 0 loads only logoImages[0], so that single slot is cleared directly.
                logoImages[0] = null;
                return;
            case 1:
                clearImages(startMenuImages, new int[]{1});
                return;
            case 2:
            case 4:
                clearImages(startMenuImages, new int[]{6});
                return;
            case 3:
                clearImages(startMenuImages, new int[]{2, 6});
                clearImages(menuImages, new int[]{1});
                clearImages(uiImages, new int[]{1, 7, 11, 19, 20, 21, 22});
                return;
            case 5:
                clearImages(startMenuImages, new int[]{3});
                logoImages[0] = null;
                return;
            case 6:
                clearImages(startMenuImages, new int[]{3});
                clearImages(logoImages, new int[]{11, 12});
                return;
            case 7:
                clearImages(startMenuImages, new int[]{4});
                clearImages(startMenuImages, new int[]{8, 9, 10, 11});
                // Clearing startMenuImages 8 to 11 here leaves drawIntro without its sliding
                // pieces in later states. By then introTimer is past 80, and drawIntro then draws
                // only backgroundImage and the fill.
                clearImages(logoImages, new int[]{0, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
                return;
        }
    }

    /**
     * Loads the images for the state being entered into the shared arrays, naming the image set in
     * the third argument. For example, state -8 loads logoImages 2, 15 and 16 from the logo set.
     */
    public void loadStateImages(byte newState) {
        switch (newState) {
            case -8:
                loadImages(logoImages, new int[]{2, 15, 16}, "logo");
                return;
            case -7:
                loadImages(startMenuImages, new int[]{0, 1, 2}, "startMenu");
                loadImages(logoImages, new int[]{1, 3, 4, 5, 6, 7, 8, 9, 10}, "logo");
                return;
            case -6:
                loadImages(logoImages, new int[]{0, 11, 12}, "logo");
                return;
            case -5:
            case -4:
            case -3:
            case 6:
            default:
                return;
            case -2:
                // States -2, -1 and 0 each put one fixed logo file into slot 0. In state 0, update
                // then swaps in further numbered files.
                logoImages[0] = loadImage("/logo/7.png");
                return;
            case -1:
                logoImages[0] = loadImage("/logo/6.png");
                return;
            case 0:
                logoImages[0] = loadImage("/logo/5.png");
                return;
            case 1:
                loadImages(startMenuImages, new int[]{1}, "startMenu");
                return;
            case 2:
            case 4:
                loadImages(startMenuImages, new int[]{6}, "startMenu");
                return;
            case 3:
                loadImages(startMenuImages, new int[]{2, 6}, "startMenu");
                loadImages(menuImages, new int[]{1}, "out");
                loadImages(uiImages, new int[]{1, 7, 11, 19, 20, 21, 22}, "normalUI");
                return;
            case 5:
            case 10:
                loadImages(startMenuImages, new int[]{3}, "startMenu");
                return;
            case 7:
                loadImages(startMenuImages, new int[]{4}, "startMenu");
                return;
            case 8:
            case 9:
                // Entering 8 or 9 replaces every image array with a new, empty one, discarding
                // every image loaded before. The array sizes bound the indices used elsewhere; for
                // example, logoImages holds 17 entries, and 16 is the highest logo index used.
                // Entering 9 right after 8 repeats the whole reset and reload.
                uiImages = new Image[25];
                menuImages = new Image[3];
                loadingImages = new Image[2];
                startMenuImages = new Image[12];
                battleImages = new Image[8];
                logoImages = new Image[17];
                GameScene.effectSprites = new Animation2[25];
                loadImages(uiImages, new int[]{3, 24}, "normalUI");
                loadImages(startMenuImages, new int[]{8, 9, 10, 11}, "startMenu");
                return;
            case 15:
                loadImages(logoImages, new int[]{13, 14}, "logo");
                return;
        }
    }

    @Override
    public void exitState(byte oldState, byte newState) {
    }

    /**
     * Keys -6 and -5 act on the highlighted item, and keys -4 and -3 step through the seven items
     * with wrap-around.
     */
    private void handleStartMenuKeys(int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
                switch (this.menuIndex) {
                    case 0:
                        // Both a new game and the load screen read the slot flags before changing
                        // state.
                        loadSaveRecords();
                        changeState(this.state, (byte) 11);
                        return;
                    case 1:
                        loadSaveRecords();
                        engine.eventScene.cursor = 0;
                        // The hint for slot 0 is set before the screen opens, matching the cursor
                        // reset just above.
                        setHint(slotQuestIndices[engine.eventScene.cursor]);
                        this.scrollTick = 0;
                        changeState(this.state, (byte) 3);
                        return;
                    case 2:
                        engine.exitRequested = true;
                        openLink();
                        return;
                    case 3:
                        // Options open on the item that matches the sound setting: 0 when sound is
                        // on and 1 when it is off, the same mapping handleOptionKeys applies.
                        if (!soundEnabled) {
                            this.menuIndex = 1;
                        } else {
                            this.menuIndex = 0;
                        }
                        changeState(this.state, (byte) 5);
                        return;
                    case 4:
                        changeState(this.state, (byte) 2);
                        return;
                    case 5:
                        changeState(this.state, (byte) 4);
                        return;
                    case 6:
                        changeState(this.state, (byte) 15);
                        return;
                    default:
                        return;
                }
            case -4:
                // From item 6, (6 + 1) % 7 wraps to 0.
                this.menuIndex = (byte) ((this.menuIndex + 1) % 7);
                return;
            case -3:
                // Adding 6 and taking mod 7 steps back by one without going negative: from item 0,
                // (0 + 6) % 7 gives 6, the last item.
                this.menuIndex = (byte) ((this.menuIndex + 6) % 7);
                return;
            default:
                return;
        }
    }

    /**
     * Key -7 returns to the menu on the load item. Keys -6 and -5 start loading only a slot whose
     * flag is above -1, so on an empty slot they do nothing.
     */
    private void handleLoadSlotKeys(int keyCode) {
        switch (keyCode) {
            case -7:
                this.menuIndex = 1;
                changeState(this.state, (byte) 1);
                return;
            case -6:
            case -5:
                if (slotLevels[engine.eventScene.cursor] > -1) {
                    changeState(this.state, (byte) 12);
                    return;
                }
                return;
            case -4:
            case -3:
            default:
                return;
            case -2:
                // The cursor wraps over the three slots, 0..2. Each move loads that slot's level
                // and restarts scrollTick.
                engine.eventScene.cursor++;
                if (engine.eventScene.cursor > 2) {
                    engine.eventScene.cursor = 0;
                }
                setHint(slotQuestIndices[engine.eventScene.cursor]);
                this.scrollTick = 0;
                return;
            case -1:
                engine.eventScene.cursor--;
                if (engine.eventScene.cursor < 0) {
                    engine.eventScene.cursor = 2;
                }
                setHint(slotQuestIndices[engine.eventScene.cursor]);
                this.scrollTick = 0;
                return;
        }
    }

    /**
     * Either -4 or -3 toggles between the two option items, and sound follows the new index at
     * once. Index 1 turns sound off and stops playback; index 0 turns it on and starts track 0,
     * but only if it was off.
     */
    private void handleOptionKeys(int keyCode) {
        switch (keyCode) {
            case -7:
                // Returns to the start menu on the options item, index 3.
                this.menuIndex = 3;
                changeState(this.state, (byte) 1);
                return;
            case -4:
            case -3:
                this.menuIndex = (byte) (this.menuIndex + 1);
                this.menuIndex = (byte) (this.menuIndex % 2);
                if (this.menuIndex != 0) {
                    if (this.menuIndex == 1) {
                        soundEnabled = false;
                        stopSounds();
                        return;
                    }
                    return;
                } else if (!soundEnabled) {
                    soundEnabled = true;
                    playSound(0, -1);
                    return;
                } else {
                    return;
                }
            case -2:
            default:
                return;
        }
    }

    private void handleHelpKeys(int keyCode) {
        if (keyCode == -7) {
            changeState(this.state, (byte) 1);
        }
    }

    private void handleAboutKeys(int keyCode) {
        if (keyCode == -7) {
            changeState(this.state, (byte) 1);
        }
    }

    /**
     * Answers the sound prompt, and both answers start the boot animation. Key -7 turns sound off
     * and stops playback; key -6 turns it on, if it was off, and calls playSound(14, 1). Keys -4
     * and -3 flip menuIndex between 0 and 1 without changing sound.
     */
    private void handleConfirmKeys(int keyCode) {
        switch (keyCode) {
            case -7:
                soundEnabled = false;
                stopSounds();
                changeState(this.state, (byte) -7);
                return;
            case -6:
                if (!soundEnabled) {
                    soundEnabled = true;
                    playSound(14, 1);
                }
                changeState(this.state, (byte) -7);
                return;
            case -5:
            default:
                return;
            case -4:
            case -3:
                this.menuIndex = (byte) (this.menuIndex + 1);
                this.menuIndex = (byte) (this.menuIndex % 2);
                return;
        }
    }

    /**
     * Any key, whatever its code, moves from state 7 to the start menu.
     */
    private void handlePressAnyKey(int keyCode) {
        changeState(this.state, (byte) 1);
    }

    /**
     * Key -7 goes back to the start menu, and keys -6 or -5 move to the confirmation page, state
     * 15.
     */
    private void handleExitKeys(int keyCode) {
        switch (keyCode) {
            case -7:
                changeState(this.state, (byte) 1);
                return;
            case -6:
            case -5:
                changeState(this.state, (byte) 15);
                return;
            default:
                return;
        }
    }

    /**
     * Fills slotLevels, saveTimes and slotQuestIndices for the three slots from the record store. Each
     * flag is first set to -1, so a slot that is never read counts as empty. If the store cannot
     * be opened, or is brand new, every flag stays -1. A failure partway through keeps the slots
     * already read.
     */
    public static void loadSaveRecords() {
        // Every flag is set to -1 before the store is touched, so each early return below leaves
        // all three slots empty.
        for (int i = 0; i < slotLevels.length; i++) {
            slotLevels[i] = -1;
        }
        RecordStore store;
        try {
            // The store is opened with creation allowed, so a first run reaches the branch for a
            // brand-new store instead of failing.
            store = RecordStore.openRecordStore("HaoTian3_RMS", true);
            if (store.getNumRecords() == 0) {
                // a new store gets three empty slots
                for (int i = 0; i < 3; i++) {
                    // Each placeholder record is a single byte of -1. On later runs its length of
                    // 1 skips the time and hint, and the -1 marks the slot empty.
                    byte[] data = {-1};
                    store.addRecord(data, 0, data.length);
                }
                store.closeRecordStore();
                return;
            }
        } catch (Exception e4) {
            e4.printStackTrace();
            return;
        }
        try {
            for (int i = 0; i < 3; i++) {
                // Record ids start at 1, so slot i is record i + 1. This relies on the three
                // records having been added first and in order, as the branch above does.
                byte[] record = store.getRecord(i + 1);
                slotLevels[i] = record[0];
                // A one-byte record is an empty slot. A longer record holds the flag byte, an
                // 8-byte long, and then the byte that loadGame reads as Unit.storyStage, which is
                // kept here in slotQuestIndices.
                if (record.length != 1) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(record);
                    DataInputStream in = new DataInputStream(bais);
                    in.skipBytes(1);
                    saveTimes[i] = in.readLong();
                    slotQuestIndices[i] = in.readByte();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the whole game from save slot `slot` (0..2 maps to record 1..3). Returns false only
     * when the store cannot be opened or has no records. After that it returns true even if
     * reading the record stops early; anything read before the failure stays applied.
     */
    public boolean loadGame(int slot) {
        RecordStore store = null;
        byte[] record;
        try {
            // The store is opened without creation, so a missing store throws RecordStoreException
            // and the method returns false.
            store = RecordStore.openRecordStore("HaoTian3_RMS", false);
            if (store.getNumRecords() == 0) {
                return false;
            }
            record = store.getRecord(slot + 1);
        } catch (RecordStoreException e6) {
            return false;
        } finally {
            // The finally block closes the store on every path out of the try, including both
            // returns.
            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException e9) {
                e9.printStackTrace();
            } catch (RecordStoreException e10) {
                e10.printStackTrace();
            }
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(record);
        DataInputStream in = new DataInputStream(bais);
        // Every party slot gets a fresh Tank before reading, so units the record does not cover
        // keep their constructor values.
        for (int i = 0; i < party.length; i++) {
            party[i] = new Tank((byte) i);
        }
        try {
            // Skips the slot flag byte that loadSaveRecords keeps in slotLevels.
            in.readByte();
            // playTime is the same long that loadSaveRecords shows as saveTimes, and storyStage is
            // the byte it shows as the slot hint.
            playTime = in.readLong();
            Unit.storyStage = in.readByte();
            // The record carries no field tags; each read takes the next bytes, so the order here
            // fixes the layout, and changing one field shifts every field after it.
            for (int i = 0; i < GameConfigData.helpSeenFlags.length; i++) {
                GameConfigData.helpSeenFlags[i] = in.readByte();
            }
            Unit.playerCell = in.readShort();
            party[0].facing = in.readByte();
            Unit.gold = in.readInt();
            byte mapID = in.readByte();
            for (int i = 0; i < Enemy.encounterData.length; i++) {
                for (int j = 0; j < Enemy.encounterData[i].length; j++) {
                    Enemy.encounterData[i][j] = in.readShort();
                }
            }
            // The map is reset with the saved id only after the routes are restored. party[0] is
            // placed afterwards, using the saved playerCell and facing.
            engine.eventScene.enterMap(mapID);
            party[0].onMap = true;
            party[0].spawnAt(Unit.playerCell, party[0].facing);
            // joinedMemberCount and partySize are stored values only; the loop below runs on
            // GameConfigData.maxPartySize, not on either of them.
            joinedMemberCount = in.readByte();
            partySize = in.readByte();
            // Only the first maxPartySize units are stored. This assumes maxPartySize is
            // no larger than party.length.
            for (int i = 0; i < GameConfigData.maxPartySize; i++) {
                party[i].characterId = in.readByte();
                party[i].mapSpriteId = in.readByte();
                party[i].battleSpriteId = in.readShort();
                party[i].battleImageId = in.readShort();
                party[i].level = in.readByte();
                party[i].skill0Id = in.readByte();
                party[i].skill0LearnLevel = in.readByte();
                party[i].skill1Id = in.readByte();
                party[i].skill1LearnLevel = in.readByte();
                party[i].skill2Id = in.readByte();
                party[i].skill2LearnLevel = in.readByte();
                party[i].skill3Id = in.readByte();
                party[i].skill3LearnLevel = in.readByte();
                party[i].skill4Id = in.readByte();
                party[i].skill4LearnLevel = in.readByte();
                party[i].skill5Id = in.readByte();
                party[i].skill5LearnLevel = in.readByte();
                party[i].initialSkillCount = in.readByte();
                party[i].weaponId = in.readShort();
                // weapon and accessory load their base record and then take their saved stat
                // values. bodyArmor and helmet are restored from their record index
                // alone.
                party[i].weapon = new MonsterRecord();
                party[i].weapon.loadRecord(party[i].weaponId);
                party[i].weapon.hpBonus = in.readShort();
                party[i].weapon.mpBonus = in.readShort();
                party[i].weapon.attackBonus = in.readShort();
                party[i].weapon.defenseBonus = in.readShort();
                party[i].weapon.magicBonus = in.readShort();
                party[i].weapon.accuracyBonus = in.readShort();
                party[i].weapon.speedBonus = in.readShort();
                party[i].weapon.luckBonus = in.readShort();
                party[i].weapon.upgrades = in.readByte();
                party[i].bodyArmorId = in.readShort();
                party[i].bodyArmor = new MonsterRecord();
                party[i].bodyArmor.loadRecord(party[i].bodyArmorId);
                party[i].helmetId = in.readShort();
                party[i].helmet = new MonsterRecord();
                party[i].helmet.loadRecord(party[i].helmetId);
                party[i].accessoryId = in.readShort();
                party[i].accessory = new MonsterRecord();
                party[i].accessory.loadRecord(party[i].accessoryId);
                party[i].accessory.hpBonus = in.readShort();
                party[i].accessory.mpBonus = in.readShort();
                party[i].accessory.attackBonus = in.readShort();
                party[i].accessory.defenseBonus = in.readShort();
                party[i].accessory.magicBonus = in.readShort();
                party[i].accessory.accuracyBonus = in.readShort();
                party[i].accessory.speedBonus = in.readShort();
                party[i].accessory.luckBonus = in.readShort();
                party[i].accessory.upgrades = in.readByte();
                party[i].timerA = in.readByte();
                party[i].timerB = in.readByte();
                party[i].timerC = in.readByte();
                party[i].timerD = in.readByte();
                // applyModifiers runs before hp through luck are read, so those ten fields end up
                // holding their stored values, whatever applyModifiers set them to.
                party[i].applyModifiers(party[i].weapon, party[i].bodyArmor, party[i].helmet, party[i].accessory);
                party[i].hp = in.readShort();
                party[i].mp = in.readShort();
                party[i].maxHp = in.readShort();
                party[i].maxMp = in.readShort();
                party[i].attackPower = in.readShort();
                party[i].defense = in.readShort();
                party[i].magic = in.readShort();
                party[i].accuracy = in.readShort();
                party[i].speed = in.readShort();
                party[i].luck = in.readShort();
                party[i].exp = in.readInt();
                party[i].nextLevelExp = in.readInt();
                party[i].inParty = in.readBoolean();
            }
            short itemCount = in.readShort();
            // The inventory is created on first use and then emptied, so a load replaces the items
            // instead of adding to them.
            if (inventory == null) {
                inventory = new Vector();
            }
            inventory.removeAllElements();
            for (int i = 0; i < itemCount; i++) {
                MonsterRecord item = new MonsterRecord();
                item.recordIndex = in.readShort();
                // The switch below reads itemType after loadRecord has run on the stored index, so
                // that index decides which byte layout follows.
                item.loadRecord(item.recordIndex);
                // Only item types 0, 1, 2 and 7 carry a stat block in the record. Every other type
                // stores just its index and the count byte.
                switch (item.itemType) {
                    case 0:
                    case 1:
                    case 2:
                    case 7:
                        item.hpBonus = in.readShort();
                        item.mpBonus = in.readShort();
                        item.attackBonus = in.readShort();
                        item.defenseBonus = in.readShort();
                        item.magicBonus = in.readShort();
                        item.accuracyBonus = in.readShort();
                        item.speedBonus = in.readShort();
                        item.luckBonus = in.readShort();
                        item.upgrades = in.readByte();
                        break;
                }
                // Each item ends with a count byte, whatever its type. A type 0 item takes 2 + 16
                // + 1 + 1 = 20 bytes, and an item without stats takes 2 + 1 = 3.
                item.count = in.readByte();
                inventory.addElement(item);
            }
        } catch (Exception e3) {
            // A read failure in the block above is printed and loading goes on. The second block
            // below still runs from wherever the stream stopped.
            e3.printStackTrace();
        }
        try {
            // Every party unit is snapped to the grid, including units the record did not fill,
            // before the NPC tables are read.
            for (int i = 0; i < party.length; i++) {
                party[i].snapToGrid();
            }
            // Four tables close the record: sprite NPC flags, other NPC flags, sprite NPC cells
            // and other NPC cells. Each table is read for the full length of its array.
            for (int i = 0; i < Enemy.spriteNpcActive.length; i++) {
                Enemy.spriteNpcActive[i] = in.readBoolean();
            }
            for (int i = 0; i < Enemy.otherNpcActive.length; i++) {
                Enemy.otherNpcActive[i] = in.readBoolean();
            }
            for (int i = 0; i < Enemy.spriteNpcCell.length; i++) {
                Enemy.spriteNpcCell[i] = in.readShort();
            }
            for (int i = 0; i < Enemy.otherNpcCell.length; i++) {
                Enemy.otherNpcCell[i] = in.readShort();
            }
        } catch (Exception e4) {
            e4.printStackTrace();
        }
        return true;
    }

    /**
     * Clears the screen to black and draws logoImages[0] whole, with its top-left corner at (x,
     * y).
     */
    private void drawLogo(int x, int y) {
        fillRect(0, 0, 0, 240, 320, 0);
        drawImageRegion(logoImages[0], x, y, logoImages[0].getWidth(), logoImages[0].getHeight(), 0, 0);
    }

    /**
     * startMenuImages[1] is a vertical strip of 13-pixel rows, one per start menu item. The row at
     * 13 * menuIndex is drawn, so item 4 is taken from source y 52.
     */
    private void drawMenuCursor(int x, int y) {
        drawImageRegion(startMenuImages[1], x, y, startMenuImages[1].getWidth(), 13, 0, 13 * this.menuIndex);
    }

    /**
     * Uses the same strip scheme for the slot label, 37 pixels wide, with the row chosen by the
     * event scene cursor; slot 2 is taken from source y 26.
     */
    private void drawSlotCursor(int x, int y) {
        drawImageRegion(startMenuImages[2], x, y, 37, 13, 0, 13 * engine.eventScene.cursor);
    }

    /**
     * Draws the option label row from startMenuImages[3], 36 pixels wide; menuIndex 1 is taken
     * from source y 13. The pause page uses it as well.
     */
    private void drawOptionCursor(int x, int y) {
        drawImageRegion(startMenuImages[3], x, y, 36, 13, 0, 13 * this.menuIndex);
    }

    /**
     * Two 10×9 cells: direction 0 uses the left cell, any other value the right.
     */
    private void drawMenuArrow(int x, int y, int direction) {
        if (direction == 0) {
            drawImageRegion(startMenuImages[5], x, y, 10, 9, 0, 0);
        } else {
            drawImageRegion(startMenuImages[5], x, y, 10, 9, 10, 0);
        }
    }

    /**
     * Draws the title sequence for the current introTimer t. Three pieces slide in from t 11, 21
     * and 1, a two-frame blink runs from 36 to 64, black bars close over the screen from 71 to 80,
     * and past 80 the background fades in under a translucent fill. It never changes introTimer
     * itself.
     */
    private void drawIntro() {
        fillRect(0, 0, 0, 240, 320, 0);
        if (this.introTimer <= 80) {
            if (this.introTimer > 10) {
                // Slides in from the left in quarter-width steps, where the step is min((t - 10) /
                // 2, 4). At t 11 the image sits fully off screen at x -w, and from t 18 on it
                // rests at x 0 when w is a multiple of 4. Its bottom edge, like that of the other
                // two pieces, is at 160 + h8 / 2, where h8 is image 8's height.
                drawImageRegion(startMenuImages[9], (-startMenuImages[9].getWidth()) + ((startMenuImages[9].getWidth() / 4) * ((this.introTimer - 10) / 2 < 5 ? (this.introTimer - 10) / 2 : 4)), (320 - (160 - (startMenuImages[8].getHeight() / 2))) - startMenuImages[9].getHeight(), startMenuImages[9].getWidth(), startMenuImages[9].getHeight(), 0, 0);
            }
            if (this.introTimer > 20) {
                // Enters from the right edge in the same four steps, starting at x 240 at t 21 and
                // stopping at 240 - 4 * (w / 4) from t 28, flush right when w is a multiple of 4.
                drawImageRegion(startMenuImages[10], 240 - ((startMenuImages[10].getWidth() / 4) * ((this.introTimer - 20) / 2 < 5 ? (this.introTimer - 20) / 2 : 4)), (320 - (160 - (startMenuImages[8].getHeight() / 2))) - startMenuImages[10].getHeight(), startMenuImages[10].getWidth(), startMenuImages[10].getHeight(), 0, 0);
            }
            if (this.introTimer > 0) {
                // Moves left in four steps of (w / 2 + 115) / 4. For example, w 100 gives steps of
                // 41 and a final x of 240 - 164 = 76, centred at 126, about 5 pixels right of the
                // screen centre. Its top is at 160 - h / 2, so it is centred on y 160.
                drawImageRegion(startMenuImages[8], 240 - ((((startMenuImages[8].getWidth() / 2) + 120) - 5) / 4) * (this.introTimer / 2 < 5 ? this.introTimer / 2 : 4), (320 - (160 - (startMenuImages[8].getHeight() / 2))) - startMenuImages[8].getHeight(), startMenuImages[8].getWidth(), startMenuImages[8].getHeight(), 0, 0);
            }
            if (this.introTimer > 35 && this.introTimer < 65) {
                // Shows the left or right half of image 11. ((t - 36) / 5) % 2 switches every five
                // ticks, so t 36 to 40 use the left half and 41 to 45 the right half.
                drawImageRegion(startMenuImages[11], this.blinkX, this.blinkY, startMenuImages[11].getWidth() / 2, startMenuImages[11].getHeight(), (startMenuImages[11].getWidth() / 2) * (((this.introTimer - 36) / 5) % 2), 0);
            }
            if (this.introTimer > 70 && this.introTimer <= 80) {
                // Each bar grows by 40 every two ticks: 40 at t 72 and 160 at t 78, when the top
                // and bottom bars meet at y 160 and the whole screen is black.
                fillRect(0, 0, 0, 240, 40 * ((this.introTimer - 70) / 2), 0);
                fillRect(0, 0, 320 - (40 * ((this.introTimer - 70) / 2)), 240, 40 * ((this.introTimer - 70) / 2), 0);
            }
        }
        if (this.introTimer > 80) {
            // From t 81 the centred background replaces the bars, so backgroundImage must be set
            // before the sequence reaches this point.
            drawImageRegion(this.backgroundImage, (240 - this.backgroundImage.getWidth()) / 2, (320 - this.backgroundImage.getHeight()) / 2, this.backgroundImage.getWidth(), this.backgroundImage.getHeight(), 0, 0);
        }
        if (this.introTimer > 80) {
            // The fill color changes every three ticks, at t 81, 84, 87, 90, 93, 96 and 99. The
            // chain tests the largest bound first, so each t picks exactly one value, and from t
            // 102 the color is 0.
            if (this.introTimer > 98) {
                this.fadeColor = 285212672;
            } else if (this.introTimer > 95) {
                this.fadeColor = 855638016;
            } else if (this.introTimer > 92) {
                this.fadeColor = 1426063360;
            } else if (this.introTimer > 89) {
                this.fadeColor = 1996488704;
            } else if (this.introTimer > 86) {
                this.fadeColor = -1728053248;
            } else if (this.introTimer > 83) {
                this.fadeColor = -1157627904;
            } else if (this.introTimer > 80) {
                this.fadeColor = -587202560;
            }
            if (this.introTimer > 101) {
                this.fadeColor = 0;
            }
            fillTranslucentRect(0, 0, 240, 320, this.fadeColor);
        }
    }

    private void drawKeyPrompt(int x, int y) {
        drawImageRegion(startMenuImages[4], x, y, startMenuImages[4].getWidth(), startMenuImages[4].getHeight(), 0, 0);
    }

    private void clearScreen2() {
        fillRect(0, 0, 0, 240, 320, 0);
    }

    private void drawStartAnimation() {
        drawIntro();
        // (tick % 25) / 13 is 0 for 0 to 12 and 1 for 13 to 24, so the prompt shows for 13 ticks
        // and hides for 12 in each 25-tick cycle.
        if ((engine.tick % 25) / 13 == 0) {
            drawKeyPrompt(90, 268);
        }
    }

    private void drawStartMenu() {
        drawIntro();
        drawMenuCursor(120 - (startMenuImages[1].getWidth() / 2), 268);
        // Both arrows bob with cursorOffsets[(tick / 3) % 4], changing every three ticks over four
        // entries. The offset is added on the left and subtracted on the right, so the two arrows
        // move in or out together around the label.
        drawMenuArrow(37 + cursorOffsets[(engine.tick / 3) % 4], 271, 0);
        drawMenuArrow(193 - cursorOffsets[(engine.tick / 3) % 4], 271, 1);
    }

    private void drawLoadSlotScreen() {
        drawIntro();
        drawSlotCursor(101, 268);
        drawMenuArrow(37 + cursorOffsets[(engine.tick / 3) % 4], 271, 0);
        drawMenuArrow(193 - cursorOffsets[(engine.tick / 3) % 4], 271, 1);
        // clearScreen2 blacks out everything drawn above, so the save panel at (32, 56) is drawn
        // on a black screen.
        clearScreen2();
        drawSavePanel(32, 56);
    }

    private void drawOptions() {
        drawIntro();
        drawOptionCursor(102, 268);
        drawMenuArrow(37 + cursorOffsets[(engine.tick / 3) % 4], 271, 0);
        drawMenuArrow(193 - cursorOffsets[(engine.tick / 3) % 4], 271, 1);
    }

    private void drawPause() {
        fillRect(0, 0, 0, 240, 320, 0);
        // The pause page draws the option label and arrows on black at y 153 and 155 instead of
        // over the title.
        drawOptionCursor(102, 153);
        drawMenuArrow(37 + cursorOffsets[(engine.tick / 3) % 4], 155, 0);
        drawMenuArrow(193 - cursorOffsets[(engine.tick / 3) % 4], 155, 1);
    }

    public void drawStoryPage() {
        clearScreen2();
        // Story lines fill a 228 by 308 area starting at (6, 6) on the cleared screen, with the
        // arrow in the bottom-right corner.
        drawTextArea(GameConfigData.storyTextLines, 16777215, 0, 6, 6, 228, 308);
        drawArrow(228, 308, (byte) 1);
    }

    private void drawCredits() {
        drawIntro();
        clearScreen2();
        // The about text uses the same area and arrow as the story page, also drawn over a full
        // clear.
        drawTextArea(GameConfigData.aboutTextLines, 16777215, 0, 6, 6, 228, 308);
        drawArrow(228, 308, (byte) 1);
    }

    /**
     * Builds a fresh party from /general.bin: a unit count, a short that is skipped, then one
     * block per unit in the order read below. Only the first unitCount units are filled, and
     * unitCount must not exceed party.length. Afterwards units 0 to 2 get their equipment applied
     * and their starting exp values, unit 0 is put on the map and joined, and the NPC and
     * encounter tables are reset.
     */
    private void createNewParty() {
        for (int i = 0; i < party.length; i++) {
            party[i] = new Tank((byte) i);
        }
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/general.bin"));
        try {
            short unitCount = in.readShort();
            in.readShort();
            for (int i = 0; i < unitCount; i++) {
                // characterId is copied from unitType, not read from the file.
                party[i].characterId = party[i].unitType;
                party[i].mapSpriteId = in.readByte();
                party[i].battleSpriteId = in.readShort();
                party[i].battleImageId = in.readShort();
                party[i].level = in.readByte();
                // A new unit starts full: current and max hp get the same value, and so do
                // current and max mp.
                party[i].maxHp = party[i].hp = in.readShort();
                party[i].maxMp = party[i].mp = in.readShort();
                party[i].attackPower = in.readShort();
                party[i].defense = in.readShort();
                party[i].magic = in.readShort();
                party[i].accuracy = in.readShort();
                party[i].speed = in.readShort();
                party[i].luck = in.readShort();
                party[i].timerA = in.readByte();
                party[i].timerB = in.readByte();
                party[i].timerC = in.readByte();
                party[i].timerD = in.readByte();
                party[i].weaponId = in.readShort();
                party[i].bodyArmorId = in.readShort();
                party[i].helmetId = in.readShort();
                party[i].accessoryId = in.readShort();
                // An id below 0 means that slot holds no item. No record is created then, so the
                // field keeps whatever the Tank constructor gave it.
                if (party[i].weaponId >= 0) {
                    party[i].weapon = new MonsterRecord();
                    party[i].weapon.loadRecord(party[i].weaponId);
                }
                if (party[i].bodyArmorId >= 0) {
                    party[i].bodyArmor = new MonsterRecord();
                    party[i].bodyArmor.loadRecord(party[i].bodyArmorId);
                }
                if (party[i].helmetId >= 0) {
                    party[i].helmet = new MonsterRecord();
                    party[i].helmet.loadRecord(party[i].helmetId);
                }
                if (party[i].accessoryId >= 0) {
                    party[i].accessory = new MonsterRecord();
                    party[i].accessory.loadRecord(party[i].accessoryId);
                }
                party[i].skill0Id = in.readByte();
                party[i].skill0LearnLevel = in.readByte();
                party[i].skill1Id = in.readByte();
                party[i].skill1LearnLevel = in.readByte();
                party[i].skill2Id = in.readByte();
                party[i].skill2LearnLevel = in.readByte();
                party[i].skill3Id = in.readByte();
                party[i].skill3LearnLevel = in.readByte();
                party[i].skill4Id = in.readByte();
                party[i].skill4LearnLevel = in.readByte();
                party[i].skill5Id = in.readByte();
                party[i].skill5LearnLevel = in.readByte();
                party[i].initialSkillCount = in.readByte();
            }
            in.close();
        } catch (Exception e) {
            // a missing or short file leaves the units as far as they were read
        }
        // Indices 0 to 2 are used whatever unitCount was, so party must hold at least three units.
        party[0].applyModifiers(party[0].weapon, party[0].bodyArmor, party[0].helmet, party[0].accessory);
        party[1].applyModifiers(party[1].weapon, party[1].bodyArmor, party[1].helmet, party[1].accessory);
        party[2].applyModifiers(party[2].weapon, party[2].bodyArmor, party[2].helmet, party[2].accessory);
        // Starting values for the three units: exp 0, nextLevelExp 100 for unit 0 and 120 for units 1
        // and 2.
        party[0].exp = 0;
        party[0].nextLevelExp = 100;
        party[1].exp = 0;
        party[1].nextLevelExp = 120;
        party[2].exp = 0;
        party[2].nextLevelExp = 120;
        party[0].onMap = true;
        party[0].inParty = true;
        // joinedMemberCount is raised by one from its current value; it is not set to a fixed
        // number here.
        joinedMemberCount++;
        resetProgress();
    }

    private void resetProgress() {
        // spriteNpcCell is indexed with spriteNpcActive's length, and otherNpcCell with
        // otherNpcActive's length, so each pair must be at least as long.
        for (int i = 0; i < Enemy.spriteNpcActive.length; i++) {
            Enemy.spriteNpcActive[i] = true;
            // A new game starts every NPC cell at -1, while loadGame reads these cells from the
            // record instead.
            Enemy.spriteNpcCell[i] = -1;
        }
        for (int i = 0; i < Enemy.otherNpcActive.length; i++) {
            Enemy.otherNpcActive[i] = true;
            Enemy.otherNpcCell[i] = -1;
        }
        // Every encounter entry becomes -2. This is the same table that loadGame fills with stored
        // shorts.
        for (int i = 0; i < Enemy.encounterData.length; i++) {
            for (int j = 0; j < Enemy.encounterData[i].length; j++) {
                Enemy.encounterData[i][j] = -2;
            }
        }
    }

    /**
     * On the final page, key -7 only requests exit, while keys -6 and -5 call openLink first and
     * then request exit.
     */
    private void handleExitPageKeys(int keyCode) {
        switch (keyCode) {
            case -7:
                engine.exitRequested = true;
                return;
            case -6:
            case -5:
                openLink();
                engine.exitRequested = true;
                return;
            default:
                return;
        }
    }

    /**
     * On the confirmation page, key -7 moves on to the final page -8, and key -6 returns to the
     * start menu.
     */
    private void handleExitConfirmKeys(int keyCode) {
        switch (keyCode) {
            case -7:
                changeState(this.state, (byte) -8);
                return;
            case -6:
                changeState(this.state, (byte) 1);
                return;
            default:
                return;
        }
    }

    /**
     * Draws logo 11 centred in the top half, at y (160 - h) / 2, and logoImages[0] from y 160,
     * shifted 5 pixels left of centre. For example, a 100-pixel-wide image is drawn at x 65.
     */
    private void drawPromptBackground() {
        int offsetX = 5;
        fillRect(0, 0, 0, 240, 320, 0);
        drawImageRegion(logoImages[11], 120 - (logoImages[11].getWidth() / 2), (160 - logoImages[11].getHeight()) / 2, logoImages[11].getWidth(), logoImages[11].getHeight(), 0, 0);
        int drawX = 120 - (logoImages[0].getWidth() / 2) - offsetX;
        drawImageRegion(logoImages[0], drawX, 160, logoImages[0].getWidth(), logoImages[0].getHeight(), 0, 0);
    }

    /**
     * Draws the current row of bootAnimFrames as three columns. Even entries are image indices and
     * odd entries are vertical offsets. The entries after the sixth are not read here.
     */
    private void drawBootAnimation() {
        // yShift moves the whole board down by 34. Ordinary images are centred on 134 plus their
        // offset, so an offset of 2 puts an image's centre at y 136.
        int yShift = 34;
        fillRect(0, 0, 0, 240, 320, 0);
        // logoImages[1] is drawn at the top of the screen, centred horizontally, behind the three
        // columns.
        drawImageRegion(logoImages[1], (240 - logoImages[1].getWidth()) / 2, 0, logoImages[1].getWidth(), logoImages[1].getHeight(), 0, 0);
        for (int column = 0; column < 3; column++) {
            // An image index of -1 leaves that column empty for the row.
            if (this.bootAnimFrames[bootAnimFrame][column * 2] != -1) {
                // Each column's x comes from columnX. Images 6 and 7 always sit in the first
                // and third column.
                int drawX = this.columnX[column];
                if (this.bootAnimFrames[bootAnimFrame][column * 2] == 6) {
                    drawX = this.columnX[0];
                } else if (this.bootAnimFrames[bootAnimFrame][column * 2] == 7) {
                    drawX = this.columnX[2];
                }
                // Image 8 is drawn by frame, chosen by its offset. image8FrameCodes[0] shows image 9
                // top-anchored at image9Y + 34, image8FrameCodes[1] shows image 8 centred at y 134, and
                // image8FrameCodes[2] shows image 10 top-anchored at y 106. image8FrameCodes[3] draws nothing.
                if (this.bootAnimFrames[bootAnimFrame][column * 2] == 8) {
                    // Images 9 and 10 are moved one pixel left in columns 1 and 2; image 8 itself
                    // is drawn without this shift.
                    int[] xOffsets = {0, -1, -1};
                    if (this.bootAnimFrames[bootAnimFrame][(column * 2) + 1] == this.image8FrameCodes[0]) {
                        graphics.drawImage(logoImages[9], drawX + xOffsets[column], this.image9Y + yShift, Graphics.HCENTER | Graphics.TOP);
                    } else if (this.bootAnimFrames[bootAnimFrame][(column * 2) + 1] == this.image8FrameCodes[1]) {
                        graphics.drawImage(logoImages[this.bootAnimFrames[bootAnimFrame][column * 2]], drawX, 100 + yShift, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (this.bootAnimFrames[bootAnimFrame][(column * 2) + 1] == this.image8FrameCodes[2]) {
                        graphics.drawImage(logoImages[10], drawX + xOffsets[column], 72 + yShift, Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    // Any image other than 8 is centred at its column x and at offset + 134; for
                    // example, offset 16 puts its centre at y 150.
                    graphics.drawImage(logoImages[this.bootAnimFrames[bootAnimFrame][column * 2]], drawX, this.bootAnimFrames[bootAnimFrame][(column * 2) + 1] + 100 + yShift, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    /**
     * Draws the prompt text centred on (120, 160), passing anchor argument 1, and the two 49 by 22
     * button images: 13 bottom-left and 14 bottom-right, laid out like page -8 with 15 and 16.
     */
    public void drawExitDialog() {
        fillRect(0, 0, 0, 240, 320, 0);
        drawText("确认退出", 16777215, GameConfigData.smallFont, 120, 160, 1);
        drawImageRegion(logoImages[13], 0, 320 - this.buttonHeight, this.buttonWidth, this.buttonHeight, 0, 0);
        drawImageRegion(logoImages[14], 240 - this.buttonWidth, 320 - this.buttonHeight, this.buttonWidth, this.buttonHeight, 0, 0);
    }

    /**
     * The sound prompt reuses the -6 background and adds logo 12 in the bottom-left corner, flush
     * with the bottom edge.
     */
    public void drawSoundPrompt() {
        drawPromptBackground();
        drawImageRegion(logoImages[12], 0, 320 - logoImages[12].getHeight(), logoImages[12].getWidth(), logoImages[12].getHeight(), 0, 0);
    }
}
