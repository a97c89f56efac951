import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Screen state machine for map, menus, shops, crafting, inlay, dialogue and credits. keyPressed
 * routes input by state, draw() advances timers and chooses the next state once per frame, and
 * update() paints what the current state shows. States below zero are timed transition frames that
 * accept no keys.
 */
public class EventScene extends GameScreen {
    public static byte menuLevel = 0;
    public static byte lastSlot = -1;
    public byte saveTick;
    static byte pageIndex2 = 0;
    /**
     * Shared by the dialogue typewriter (start delay, then character count) and the credits fade
     * (0..14 step counter). Every path that leaves those states puts it back to -2 so the next
     * dialogue starts with its two-frame delay.
     */
    static short scrollPos = -2;
    /**
     * Read as currentStrings[page][1] for dialogue text. The credits use its length as the number
     * of pages to fade through.
     */
    static String[][] currentStrings = null;
    static Enemy currentStage;
    static byte stageIndex;
    public static byte cursorX = 0;
    public static byte secondaryCursor = 0;
    public static byte subPage = 0;
    private boolean postInputRedraw = false;
    public boolean isInputDisabled;
    public Image image;
    public int value;
    public static Enemy pendingEnemy = null;
    /**
     * Static but assigned in the constructor, so the most recently built EventScene is the one the
     * renderer is bound to.
     */
    public static MapRenderer map_renderer;
    public static boolean eventPending = false;
    public static byte hoverIndex = 0;
    public byte cursorY = 0;
    static int[] valueTable = null;
    int fadeColor;
    boolean fadingOut;
    int fadeCount;
    static Image[] cgImages;
    int levelWarningTick = 0;
    public Vector activeNotes = new Vector<>();
    public Vector overlayEffects = new Vector<>();

    public EventScene() {
        map_renderer = new MapRenderer(this);
        this.state = 0;
        this.counter = 0;
    }

    // hands the key to the handler of the current state
    public void keyPressed(int i1) {
        switch (this.state) {
            case 0:
                handleMapKey(i1);
                break;
            case 2:
                handleMainMenuKey(i1);
                break;
            case 3:
                handleDialogKey(i1);
                break;
            case 5:
                handleSaveSlotKey(i1);
                break;
            case 6:
                handleLoadSlotKey(i1);
                break;
            case 9:
                handleStatusKey(i1);
                break;
            case 10:
                handleInfoKey(i1);
                break;
            case 11:
                handleItemMenuKey(i1);
                break;
            case 12:
                handleItemListKey(i1);
                break;
            case 13:
                handleItemTargetKey(i1);
                break;
            case 14:
                handleItemDetailKey(i1);
                break;
            case 15:
                handleStatFullKey(i1);
                break;
            case 16:
                handleTargetStatFullKey(i1);
                break;
            case 17:
                handleItemUsedUpKey(i1);
                break;
            case 18:
                handleOptionsKey(i1);
                break;
            case 19:
                handleShopListKey(i1);
                break;
            case 20:
                handleShopDetailKey(i1);
                break;
            case 21:
                handleBuyConfirmKey(i1);
                break;
            case 22:
                handleSellConfirmKey(i1);
                break;
            case 23:
                handleNoMoneyKey(i1);
                break;
            case 24:
                handleCraftSelectKey(i1);
                break;
            case 25:
                handleCraftListKey(i1);
                break;
            case 26:
                handleCraftDetailKey(i1);
                break;
            case 27:
                handleCraftNoMoneyKey(i1);
                break;
            case 28:
                handleCraftNoMaterialKey(i1);
                break;
            case 29:
                handleCraftDoneKey(i1);
                break;
            case 30:
                handleSkillListKey(i1);
                break;
            case 31:
                handleSkillTargetKey(i1);
                break;
            case 32:
                handleSkillDetailKey(i1);
                break;
            case 33:
                handleSkillStatFullKey(i1);
                break;
            case 34:
                handleNoManaKey(i1);
                break;
            case 35:
                handleTargetNoManaKey(i1);
                break;
            case 36:
                handleInlaySelectKey(i1);
                break;
            case 37:
                handleInlayListKey(i1);
                break;
            case 38:
                handleGemSelectKey(i1);
                break;
            case 39:
                handleGemListKey(i1);
                break;
            case 40:
                handleInlayConfirmKey(i1);
                break;
            case 41:
                handleInlayDoneKey(i1);
                break;
            case 42:
                handleBagFullKey(i1);
                break;
            case 43:
                handleTooltipKey(i1);
                break;
            case 44:
                handleSubPanelKey(i1);
                break;
            case 45:
                handleDetailKey(i1);
                break;
            case 46:
                handleCreditsScrollKey(i1);
                break;
            case 47:
                handleTitleKey(i1);
                break;
            case 48:
                handleCreditsKey(i1);
                break;
            case 57:
                handleSkillInfoKey(i1);
                break;
            case 58:
                handleItemInfoKey(i1);
                break;
            case 59:
                handleStatusInfoKey(i1);
                break;
            case 60:
                handleItemPromptKey(i1);
                break;
            case 61:
                handleShopPromptKey(i1);
                break;
            case 62:
                handleShopOptionKey(i1);
                break;
            case 63:
                handleCraftPromptKey(i1);
                break;
            case 64:
                handleCraftOptionKey(i1);
                break;
            case 65:
                handleInlayPromptKey(i1);
                break;
            case 66:
                handleInlayOptionKey(i1);
                break;
            case 69:
                handleReturnToMenuKey(i1);
                break;
            case 70:
                handleHelpKey(i1);
                break;
            case 71:
                handleExitKey(i1);
                break;
            // Transition and message states have no handler, so a key is dropped and the pending
            // redraw flag is cleared with it.
            default:
                this.needsRedraw = false;
                break;
        }
    }

    /**
     * Paints the full frame only when draw() or a handler has asked for it, then adds the state's
     * own overlay on every call. Footer text is layered over the panel drawn just before it, so
     * the order of calls within a case matters.
     */
    public void update() {
        if (this.needsRedraw) {
            renderFrame();
            this.needsRedraw = false;
        }
        switch (this.state) {
            // Timed warning that is driven from here, not from draw(), because draw() has no case
            // for this state. Its length therefore depends on how often update() runs.
            case -38:
                drawScrollBar(320, 58, 1);
                drawPrompt(32, 56);
                drawBox(0, 144, 240, 32);
                drawText("\u89d2\u8272\u7b49\u7ea7\u4e0d\u591f", 0, GameConfigData.smallFont, 120, (320 - GameConfigData.fontHeight) / 2, 1);
                // The counter is tested before it is incremented, so the warning stays up for 32
                // calls (0..31) before returning to state 11. The counter is reset so the next
                // warning starts fresh.
                if (levelWarningTick > 30) {
                    levelWarningTick = 0;
                    changeState(this.state, (byte) 11);
                }
                levelWarningTick++;
                return;
            // Panel opening frames. In draw(), each of these counts 10 ticks and then enters the
            // real menu state.
            case -36:
            case -34:
            case -32:
            case -30:
            case -28:
            case -26:
            case -23:
            case -17:
            case -15:
            case -13:
                drawPanelOpening();
                return;
            // Panel closing frames. In draw(), each of these counts 10 ticks and then either
            // starts the matching opening frame or drops back to the main menu.
            case -35:
            case -33:
            case -31:
            case -29:
            case -27:
            case -25:
            case -24:
            case -18:
            case -16:
            case -14:
                drawPanelClosing();
                return;
            // Same as the closing and opening groups below, but drawn over the side bar because
            // they belong to menus opened from state 2.
            case -22:
            case -20:
            case -12:
            case -9:
            case -7:
            case -6:
            case -4:
                drawScrollBar(320, 58, 1);
                drawPanelClosing();
                return;
            case -21:
            case -19:
            case -11:
            case -10:
            case -8:
            case -5:
            case -3:
                drawScrollBar(320, 58, 1);
                drawPanelOpening();
                return;
            // tick runs 0..4 here, so the bar argument goes 5,4,3,2,1 and ends at the width 1 that
            // state 2 draws. State -1 runs the same range the other way (1..5) before returning to
            // the map.
            case -2:
                drawScrollBar(320, 58, 5 - this.tick);
                return;
            case -1:
                drawScrollBar(320, 58, 1 + this.tick);
                return;
            case 0:
                drawBackground();
                // Blanks the map for the single frame before draw() clears isInputDisabled and
                // starts the queued entity event.
                if (this.isInputDisabled) {
                    fillRect(0, 0, 0, 240, 320, 0);
                    return;
                }
                return;
            case 2:
                drawScrollBar(320, 58, 1);
                return;
            case 3:
                drawDialogue();
                return;
            case 4:
                clearScreen();
                return;
            case 5:
            case 6:
                drawSaveSlots(32, 56);
                return;
            case 7:
                drawSaveSlots(32, 56);
                drawFooter("\u4fdd\u5b58\u4e2d");
                return;
            case 8:
                drawSaveSlots(32, 56);
                drawFooter("\u4fdd\u5b58\u6210\u529f");
                return;
            case 9:
                drawScrollBar(320, 58, 1);
                drawMenu(32, 56);
                return;
            case 10:
            case 59:
                drawScrollBar(320, 58, 1);
                drawInfo(32, 56);
                return;
            case 11:
            case 12:
            case 14:
            case 58:
            case 60:
                drawScrollBar(320, 58, 1);
                drawPrompt(32, 56);
                return;
            case 13:
                drawScrollBar(320, 58, 1);
                drawPrompt(32, 56);
                drawFooter("\u8bf7\u9009\u62e9\u76ee\u6807\u4eba\u7269");
                return;
            case 15:
            case 16:
                drawScrollBar(320, 58, 1);
                drawPrompt(32, 56);
                drawFooter("\u5c5e\u6027\u5df2\u6ee1");
                return;
            case 17:
                drawScrollBar(320, 58, 1);
                drawPrompt(32, 56);
                drawFooter("\u8be5\u7269\u54c1\u5df2\u7528\u5b8c");
                return;
            case 18:
                drawOptions(32, 56);
                return;
            case 19:
            case 20:
            case 61:
            case 62:
                drawPrompt(32, 56);
                return;
            case 21:
                drawPrompt(32, 56);
                drawFooter("\u662f\u5426\u4e70\u5165");
                return;
            case 22:
                drawPrompt(32, 56);
                drawFooter("\u662f\u5426\u5356\u51fa");
                return;
            case 23:
                drawPrompt(32, 56);
                drawFooter("\u91d1\u94b1\u4e0d\u8db3");
                return;
            case 24:
                drawStatus(32, 56);
                drawFooter("\u9009\u62e9\u9700\u8981\u5408\u6210\u7684\u9053\u5177");
                return;
            case 25:
            case 26:
            case 63:
            case 64:
                drawStatus(32, 56);
                return;
            case 27:
                drawStatus(32, 56);
                drawFooter("\u91d1\u94b1\u4e0d\u8db3");
                return;
            case 28:
                drawStatus(32, 56);
                drawFooter("\u6750\u6599\u4e0d\u8db3");
                return;
            case 29:
                drawStatus(32, 56);
                drawFooter("\u5408\u6210\u6210\u529f");
                return;
            case 30:
            case 32:
            case 57:
                drawScrollBar(320, 58, 1);
                drawUnitInfo(party[cursorX], 32, 56);
                return;
            case 31:
                drawScrollBar(320, 58, 1);
                drawUnitInfo(party[cursorX], 32, 56);
                drawFooter("\u8bf7\u9009\u62e9\u76ee\u6807\u4eba\u7269");
                return;
            case 33:
                drawScrollBar(320, 58, 1);
                drawUnitInfo(party[cursorX], 32, 56);
                drawFooter("\u5c5e\u6027\u5df2\u6ee1");
                return;
            case 34:
                drawScrollBar(320, 58, 1);
                drawUnitInfo(party[cursorX], 32, 56);
                drawFooter("\u6cd5\u529b\u4e0d\u8db3");
                return;
            case 35:
                drawScrollBar(320, 58, 1);
                drawUnitInfo(party[cursorX], 32, 56);
                drawFooter("\u6cd5\u529b\u4e0d\u8db3");
                return;
            case 36:
                drawScrollBar(320, 58, 1);
                drawStatus(32, 56);
                drawFooter("\u9009\u62e9\u9700\u8981\u9576\u5d4c\u7684\u9053\u5177");
                return;
            case 37:
            case 39:
            case 65:
            case 66:
                drawScrollBar(320, 58, 1);
                drawStatus(32, 56);
                return;
            case 38:
                drawScrollBar(320, 58, 1);
                drawStatus(32, 56);
                drawFooter("\u9009\u62e9\u9700\u8981\u9576\u5d4c\u7684\u7075\u77f3");
                return;
            case 40:
                drawScrollBar(320, 58, 1);
                drawStatus(32, 56);
                drawFooter("\u786e\u8ba4\u9576\u5d4c\uff1f");
                return;
            case 41:
                drawScrollBar(320, 58, 1);
                drawStatus(32, 56);
                drawFooter("\u9576\u5d4c\u6210\u529f");
                return;
            case 42:
                drawScrollBar(320, 58, 1);
                drawStatus(32, 56);
                drawFooter("\u5bb9\u91cf\u5df2\u6ee1\u5b58\u5165\u80cc\u5305");
                return;
            case 43:
                drawFooter(this.tooltipText);
                return;
            case 44:
                drawSubPanel(32, 56);
                return;
            case 45:
                drawDetail(32, 56);
                return;
            // The ending text scrolls until draw() sets postInputRedraw. After that the screen is
            // cleared and only the prompt is shown.
            case 46:
                if (!this.postInputRedraw) {
                    drawBackground2();
                    return;
                }
                fillRect(0, 0, 0, 240, 320, 0);
                // Drawn on even ticks only, so the prompt blinks at half the frame rate.
                if (this.tick % 2 == 0) {
                    drawText("\u6309\u4efb\u610f\u952e\u8fd4\u56de...", 16777215, GameConfigData.smallFont, 120, 160, 1);
                    return;
                }
                return;
            case 47:
                drawTitle();
                return;
            case 48:
                drawCredits();
                return;
            case 49:
                drawFade();
                return;
            case 50:
                clearScreen();
                return;
            case 51:
                drawFade();
                return;
            case 52:
                clearScreen();
                return;
            case 53:
                drawFade();
                return;
            case 54:
                drawFade();
                return;
            case 55:
                drawSaveSlots(32, 56);
                clearScreen();
                return;
            case 56:
                drawSubPanel(32, 56);
                clearScreen();
                return;
            case 69:
                fillRect(0, 0, 0, 240, 320, 0);
                String str = "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f";
                // The prompt is eight characters long, so its width is charWidth * 8 for centring.
                // Changing the text means changing this count too.
                int i = GameConfigData.charWidth * 8;
                drawText(str, 16777215, GameConfigData.smallFont, (240 - i) / 2, 160, 0);
                GameScreen.drawText("\u786e\u5b9a", 16777215, GameConfigData.smallFont, 0, 320 - GameConfigData.fontHeight, 0);
                // Right-aligned by subtracting the width of the two-character label from the
                // 240-pixel screen width.
                GameScreen.drawText("\u53d6\u6d88", 16777215, GameConfigData.smallFont, 240 - (2 * GameConfigData.charWidth), 320 - GameConfigData.fontHeight, 0);
                return;
            case 70:
                drawHelp();
                return;
            case 71:
                engine.titleScene.shutdown();
                return;
            default:
                return;
        }
    }


    /**
     * Per-frame logic. It sets needsRedraw for update(), counts ticks, and moves to the next state
     * when a timer runs out. tick and frameTick are always reset to 0 before changeState so the
     * next timed state starts counting from zero.
     */
    public void draw() {
        switch (this.state) {
            // Closing/opening pairs: a closing state such as -35 sets hoverIndex and enters its
            // opening state (-36), which then enters the target panel. tick > 9 means each phase
            // lasts 10 frames.
            case -36:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    changeState(this.state, (byte) 44);
                    return;
                }
                return;
            case -35:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    hoverIndex = (byte) 1;
                    changeState(this.state, (byte) -36);
                    return;
                }
                return;
            case -34:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    changeState(this.state, (byte) 6);
                    return;
                }
                return;
            case -33:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    changeState(this.state, (byte) -34);
                    return;
                }
                return;
            case -32:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    changeState(this.state, (byte) 44);
                    return;
                }
                return;
            case -31:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    hoverIndex = (byte) 0;
                    changeState(this.state, (byte) -32);
                    return;
                }
                return;
            case -30:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    changeState(this.state, (byte) 5);
                    return;
                }
                return;
            case -29:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    changeState(this.state, (byte) -30);
                    return;
                }
                return;
            case -28:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    changeState(this.state, (byte) 44);
                    return;
                }
                return;
            case -27:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    hoverIndex = (byte) 2;
                    changeState(this.state, (byte) -28);
                    return;
                }
                return;
            case -26:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    // The highlighted row of state 45 follows isSoundEnabled: 0 when sound is on,
                    // 1 when it is off.
                    if (!this.isSoundEnabled) {
                        hoverIndex = (byte) 1;
                    } else {
                        hoverIndex = (byte) 0;
                    }
                    changeState(this.state, (byte) 45);
                    return;
                }
                return;
            case -25:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    hoverIndex = (byte) 0;
                    changeState(this.state, (byte) -26);
                    return;
                }
                return;
            case -24:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    hoverIndex = (byte) 6;
                    changeState(this.state, (byte) 2);
                    return;
                }
                return;
            case -23:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    changeState(this.state, (byte) 44);
                    return;
                }
                return;
            case -22:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    this.selectedRecord = null;
                    this.listOffset = 0;
                    this.itemIndex = 0;
                    changeState(this.state, (byte) 2);
                    return;
                }
                return;
            case -21:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    changeState(this.state, (byte) 36);
                    return;
                }
                return;
            case -20:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    cursorX = (byte) 0;
                    this.itemIndex = 0;
                    this.tick = 0;
                    changeState(this.state, (byte) 2);
                    return;
                }
                return;
            case -19:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    changeState(this.state, (byte) 30);
                    return;
                }
                return;
            case -18:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    // Before entering state 18, listMode (2, 1 or 0 in the three exit paths) is
                    // set and the list is replaced with an empty Vector, so no records from the
                    // previous list remain.
                    this.listMode = 2;
                    this.itemIndex = 0;
                    this.listOffset = 0;
                    this.selectedRecord = null;
                    this.displayList = null;
                    this.displayList = new Vector<>();
                    changeState(this.state, (byte) 18);
                    return;
                }
                return;
            case -17:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    changeState(this.state, (byte) 24);
                    return;
                }
                return;
            case -16:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    this.listMode = 1;
                    this.itemIndex = 0;
                    this.listOffset = 0;
                    this.selectedRecord = null;
                    this.displayList = null;
                    this.displayList = new Vector<>();
                    changeState(this.state, (byte) 18);
                    return;
                }
                return;
            case -15:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    changeState(this.state, (byte) 20);
                    return;
                }
                return;
            case -14:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    this.listMode = 0;
                    this.itemIndex = 0;
                    this.listOffset = 0;
                    this.selectedRecord = null;
                    this.displayList = null;
                    this.displayList = new Vector<>();
                    changeState(this.state, (byte) 18);
                    return;
                }
                return;
            case -13:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    changeState(this.state, (byte) 19);
                    return;
                }
                return;
            case -12:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.selectedRecord = null;
                    this.listOffset = 0;
                    this.itemIndex = 0;
                    this.tick = 0;
                    changeState(this.state, (byte) 2);
                    return;
                }
                return;
            case -11:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    changeState(this.state, (byte) 12);
                    return;
                }
                return;
            case -10:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    changeState(this.state, (byte) 10);
                    return;
                }
                return;
            case -9:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    this.itemIndex = 0;
                    this.subIndex = 0;
                    changeState(this.state, (byte) -10);
                    return;
                }
                return;
            case -8:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    changeState(this.state, (byte) 11);
                    return;
                }
                return;
            case -7:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    changeState(this.state, (byte) -8);
                    return;
                }
                return;
            case -6:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    cursorX = (byte) 0;
                    this.subIndex = 0;
                    this.itemIndex = 0;
                    secondaryCursor = (byte) 0;
                    this.tick = 0;
                    changeState(this.state, (byte) 2);
                    return;
                }
                return;
            case -5:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    changeState(this.state, (byte) 10);
                    return;
                }
                return;
            case -4:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    cursorX = (byte) 0;
                    this.tick = 0;
                    changeState(this.state, (byte) 2);
                    return;
                }
                return;
            case -3:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 9) {
                    this.tick = 0;
                    changeState(this.state, (byte) 9);
                    return;
                }
                return;
            case -2:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                // The bar transitions last 5 frames (tick 1..5), half as long as the panel
                // transitions.
                if (this.tick > 4) {
                    this.tick = 0;
                    changeState(this.state, (byte) 2);
                    return;
                }
                return;
            case -1:
                this.needsRedraw = true;
                refreshOverlays();
                this.tick++;
                if (this.tick > 4) {
                    this.tick = 0;
                    changeState(this.state, (byte) 0);
                    return;
                }
                return;
            case 0:
                this.needsRedraw = true;
                updateSprites();
                party[0].refresh();
                canMove(party[0]);
                party[0].onSpawn();
                // Cleared after one frame. Only the first entity with routeIndex 0 gets setState
                // because of the break, and eventPending is cleared even when no entity matches.
                if (this.isInputDisabled) {
                    this.isInputDisabled = false;
                    for (int i = 0; i < map_renderer.mapData.entities.length; i++) {
                        if (map_renderer.mapData.entities[i].routeIndex == 0) {
                            setState(map_renderer.mapData.entities[i]);
                            break;
                        }
                    }
                    eventPending = false;
                }
                // A stage event can fire on the same frame as the entity event above. Both paths
                // clear eventPending.
                if (Unit.soundOn && party[0].mode == 1 && currentStage != null) {
                    setState(currentStage);
                    eventPending = false;
                }
                party[0].setFrame((short) -1, (short) -1);
                return;
            case 1:
                this.needsRedraw = true;
                tick();
                return;
            case 2:
                this.needsRedraw = true;
                refreshOverlays();
                return;
            case 3:
                this.needsRedraw = true;
                refreshOverlays();
                // Typewriter start: two frames of delay while scrollPos climbs from -2 to 0.
                if (scrollPos < -1) {
                    scrollPos++;
                    return;
                }
                if (scrollPos < 0) {
                    scrollPos++;
                    return;
                }
                // Advances one character per frame. It stops at every multiple of two rows (for
                // example, 20, 40 with charsPerRow 10) and at the end of the text. When scrollPos
                // is 0 the || short-circuits, so the page is not indexed on that frame.
                if (scrollPos == 0 || scrollPos % (2 * GameConfigData.charsPerRow) != 0 && scrollPos < currentStrings[pageIndex2][1].length()) {
                    scrollPos++;
                }
                // A page index of -1 is corrected only after the first character step. That step
                // never reads currentStrings, so the first indexed read already uses 0.
                if (pageIndex2 == -1) {
                    pageIndex2 = 0;
                }
                return;
            case 4:
                this.needsRedraw = true;
                this.frameTick++;
                if (this.frameTick > 4) {
                    this.frameTick = 0;
                    engine.sceneManager.loadScene(this, engine.loadingScene);
                    return;
                }
                return;
            case 5:
            case 6:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
                this.needsRedraw = true;
                refreshOverlays();
                // Animation counter that wraps inside 0..100.
                this.cycle = ++this.cycle % 101;
                return;
            case 7:
                this.needsRedraw = true;
                refreshOverlays();
                this.cycle = ++this.cycle % 101;
                // The "saving" footer stays for 21 frames. Then the call for slot cursorY is made
                // and the screen switches to the success footer. saveTick is a byte and is reset
                // at 21, so it never overflows.
                if (++saveTick > 20) {
                    saveTick = 0;
                    loadSound((int) cursorY);
                    changeState(this.state, (byte) 8);
                    return;
                }
                return;
            case 8:
                this.needsRedraw = true;
                refreshOverlays();
                this.cycle = ++this.cycle % 101;
                if (++saveTick > 20) {
                    saveTick = 0;
                    // After another 21 frames the slot's id from slotIds is passed on and the save
                    // slot list is shown again.
                    showMenuItem((int) this.slotIds[cursorY]);
                    changeState(this.state, (byte) 5);
                    return;
                }
                return;
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 25:
            case 26:
            case 30:
            case 32:
            case 37:
            case 39:
            case 40:
            case 43:
            case 44:
            case 45:
            case 47:
                this.needsRedraw = true;
                refreshOverlays();
                return;
            case 23:
                this.needsRedraw = true;
                this.tick++;
                // Message states like this stay for 40 frames and then return to the list they
                // came from.
                if (this.tick >= 40) {
                    this.tick = 0;
                    changeState(this.state, (byte) 19);
                    return;
                }
                return;
            case 24:
                this.needsRedraw = true;
                this.tick++;
                if (this.tick >= 40) {
                    this.tick = 0;
                    changeState(this.state, (byte) 25);
                    return;
                }
                return;
            case 27:
            case 28:
                this.needsRedraw = true;
                this.tick++;
                if (this.tick >= 40) {
                    this.tick = 0;
                    changeState(this.state, (byte) 26);
                    return;
                }
                return;
            case 29:
                this.needsRedraw = true;
                this.tick++;
                if (this.tick >= 40) {
                    this.tick = 0;
                    this.listOffset = 0;
                    this.itemIndex = 0;
                    this.subIndex = 0;
                    // The list is emptied and then refilled from the stage's monster group
                    // entries, so after crafting it is rebuilt from the table instead of being
                    // edited in place.
                    if (!this.displayList.isEmpty()) {
                        this.displayList.removeAllElements();
                    }
                    for (int i2 = 0; i2 < GameConfigData.monsterGroupIdsB[stageIndex].length; i2++) {
                        loadSound(GameConfigData.monsterGroupIdsB[stageIndex][i2]);
                    }
                    // elementAt(0) on an empty Vector throws, so an empty result leaves no
                    // selection instead.
                    if (!this.displayList.isEmpty()) {
                        this.selectedRecord = (MonsterRecord) this.displayList.elementAt(0);
                    } else {
                        this.selectedRecord = null;
                    }
                    changeState(this.state, (byte) 25);
                    return;
                }
                return;
            case 31:
                this.needsRedraw = true;
                this.tick++;
                if (this.tick >= 40) {
                    this.tick = 0;
                    changeState(this.state, (byte) 32);
                    return;
                }
                return;
            case 36:
            case 42:
                this.needsRedraw = true;
                this.tick++;
                if (this.tick >= 40) {
                    this.tick = 0;
                    changeState(this.state, (byte) 37);
                    return;
                }
                return;
            case 38:
            case 41:
                this.needsRedraw = true;
                this.tick++;
                if (this.tick >= 40) {
                    this.tick = 0;
                    changeState(this.state, (byte) 39);
                    return;
                }
                return;
            case 46:
                this.needsRedraw = true;
                if (!this.postInputRedraw) {
                    // The ending is finished once the last line has scrolled above the top at 2
                    // pixels per frame. For example, 10 lines of 16-pixel font give -160, which is
                    // passed when 320 - 2*tick < -160, at tick 241. postInputRedraw is never set
                    // back to false here.
                    if (320 - (this.tick * 2) < (-GameConfigData.endingLines.length * GameConfigData.fontHeight)) {
                        this.postInputRedraw = true;
                    } else {
                        this.postInputRedraw = false;
                    }
                }
                this.tick++;
                return;
            case 48:
                // The credit fade in steps scrollPos up to 14. Fading out steps it back to 0, and
                // only then does the next page begin.
                if (!this.fadingOut) {
                    if (scrollPos < 14) {
                        scrollPos++;
                        if (this.fadeColor < 16777215) {
                            // 986895 is 0x0F0F0F: 15 added to each RGB channel per step, so 14
                            // steps add 210 per channel.
                            this.fadeColor += 986895;
                        }
                    }
                    return;
                }
                if (scrollPos > 0) {
                    scrollPos--;
                    this.fadeColor -= 986895;
                    return;
                }
                this.fadingOut = false;
                this.fadeCount++;
                // After the last page, the colour and counters are reset and scrollPos goes back
                // to -2 for the next dialogue. The credit images at indexes 0..4 are released as
                // the screen leaves.
                if (this.fadeCount >= currentStrings.length) {
                    this.fadeColor = -16777216;
                    this.fadeCount = 0;
                    scrollPos = -2;
                    changeState(this.state, (byte) 49);
                    int[] iArr = {0, 1, 2, 3, 4};
                    clearImages(cgImages, iArr);
                }
                return;
            case 49:
                refreshOverlays();
                // These one-frame states exist to reset the shared scrollPos before the next state
                // reads it.
                scrollPos = -2;
                changeState(this.state, (byte) 1);
                return;
            case 50:
                refreshOverlays();
                scrollPos = -2;
                changeState(this.state, (byte) 48);
                return;
            case 51:
                refreshOverlays();
                scrollPos = -2;
                this.frameTick++;
                if (this.frameTick > 4) {
                    this.frameTick = 0;
                    if (Enemy.sprites != null) {
                        // While baseIndex is still inside Enemy.sprites, the screen goes back to
                        // state 1, which calls tick(), and returns here again. Only once baseIndex
                        // passes the end is Enemy.loaded set and the state reset before the map is
                        // shown. With no sprites at all, it goes straight to the map.
                        if (Enemy.baseIndex >= Enemy.sprites.length) {
                            Enemy.loaded = true;
                            resetState();
                            changeState(this.state, (byte) 0);
                            return;
                        }
                        changeState(this.state, (byte) 1);
                        return;
                    }
                    changeState(this.state, (byte) 0);
                    return;
                }
                return;
            case 52:
                this.needsRedraw = true;
                refreshOverlays();
                return;
            case 53:
                this.needsRedraw = true;
                refreshOverlays();
                this.frameTick++;
                if (this.frameTick > 4) {
                    this.frameTick = 0;
                    changeState(this.state, (byte) 0);
                    return;
                }
                return;
            case 54:
                this.needsRedraw = true;
                refreshOverlays();
                this.frameTick++;
                if (this.frameTick > 4) {
                    this.frameTick = 0;
                    changeState(this.state, (byte) 0);
                    return;
                }
                return;
            case 55:
                this.needsRedraw = true;
                refreshOverlays();
                this.cycle = ++this.cycle % 101;
                this.frameTick++;
                if (this.frameTick > 4) {
                    this.frameTick = 0;
                    // The slot is loaded before the scene is handed to saveManager, so the new
                    // scene starts from the loaded data.
                    loadGame(cursorY);
                    engine.sceneManager.loadSceneWithMode(this, engine.saveManager, (byte) 54);
                    return;
                }
                return;
            case 56:
                this.needsRedraw = true;
                refreshOverlays();
                this.frameTick++;
                if (this.frameTick > 4) {
                    this.frameTick = 0;
                    // The save data is flushed before close, and both happen before the title
                    // scene takes over.
                    engine.saveManager.flush();
                    engine.saveManager.close();
                    engine.sceneManager.loadSceneWithMode(this, engine.titleScene, (byte) 13);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
