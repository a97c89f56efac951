/*
 * Runs the field map and every non-battle screen as one state machine over the inherited state
 * byte. keyPressed hands each key to a per-state handler, update() counts timers and picks the
 * next state once per frame, and render() paints the result. Negative states are timed slide
 * frames that pair a closing panel with an opening one. Scripts are read per entity from bundled
 * event and dialogue resources into Enemy.events and Enemy.dialogLines, and state 1 runs them
 * through tick, advanceEventScript and applyEvent, which move actors, open dialogue, shops and
 * battles, and change flags, items and gold. enterState, unloadScreen and loadScreen load and free
 * each screen's images as the state changes, and saveGame and loadGame write and read one record
 * per slot in the same fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Screen state machine for map, menus, shops, crafting, inlay, dialogue and credits. keyPressed
 * routes input by state, update() advances timers and chooses the next state once per frame, and
 * render() paints what the current state shows. States below zero are timed transition frames that
 * accept no keys.
 */
public class EventScene extends GameScreen {
    public static byte menuLevel = 0;
    public static byte prevSelection = -1;
    /**
     * Frame counter for the save footers. State 7 counts it to 21 before writing the slot and
     * resets it, then state 8 counts it to 21 again before returning to the slot list.
     */
    public byte saveTick;
    /**
     * Row of currentStrings used by the dialogue, the caption and the portrait loader. It must
     * stay below currentStrings.length while states 3 and 47 are drawn, and the key handlers that
     * leave those states put it back to 0.
     */
    static byte dialogPage = 0;
    /**
     * Shared by two screens. In state 3 it is the typewriter position, starting at -2 for the two
     * opening frames. In state 48 it is the fade level, counted up to 14 and back down to 0. Every
     * exit that hands over to another reader puts it back to -2.
     */
    static short revealStep = -2;
    /**
     * Text of the current dialogue. In state 3 each row is a page, with the speaker name in column
     * 0 and the body in column 1. State 47 shows column 0 of the page, and state 48 treats each
     * row as the lines of one page. applyEvent types 5 to 7 point it at Enemy.dialogLines, and
     * resetState clears it.
     */
    static String[][] currentStrings = null;
    /**
     * Entity that update() triggers in state 0 when Unit.contactPending is set while the leader is
     * in mode 1. resetState sets it back to null.
     */
    static Enemy touchedEntity;
    /**
     * Row of GameConfigData.shopStockIds and craftableItemIds behind the shop and crafting lists,
     * set by applyEvent type 13. Row 6 is handled apart: its buy list is built from materials on
     * tab 5, and its tabs cannot be switched.
     */
    static byte shopIndex;
    /**
     * Party member shown or acting in the status, equipment, item-use and skill screens. It wraps
     * modulo partySize, and several closing slides put it back to 0.
     */
    public static byte cursorIndex = 0;
    /**
     * Row 0 to 3 of the equipment slot list. handleEquipKey keeps it equal to selection, and it
     * returns to 0 on a member change and when the equipment panel closes to the main menu.
     */
    public static byte equipTab = 0;
    /**
     * Target of a skill in state 32. It is kept apart from cursorIndex, which stays the caster,
     * and it wraps modulo partySize.
     */
    public static byte selectedMember = 0;
    /**
     * Set by update() in state 46 once the ending text has scrolled away. render then switches to
     * the blinking prompt. handleCreditsScrollKey reacts to keys only while it is true and clears
     * it again on the way to the title.
     */
    private boolean endingFinished = false;
    /**
     * While set on the map, handleMapKey ignores every key; update() clears it on the next map
     * frame.
     */
    public boolean openingEventPending;
    /**
     * Face of the current speaker. loadPortrait replaces it on every page, unloadScreen drops it
     * when state 3 is left, and drawSpeakerBox draws it at the lower left.
     */
    public Image portraitImage;
    /**
     * Set by loadPortrait to the position of the speaker's name in GameConfigData.characterNames,
     * or to that table's length when the name is absent.
     */
    public int speakerIndex;
    /**
     * Entity whose script triggerEvent started; resetState clears it when the script ends.
     */
    public static Enemy eventOwner = null;
    /**
     * Static renderer created by the constructor. Its mapData supplies the entities, sprite NPCs,
     * doors, objects and passability that every map method here reads.
     */
    public static MapRenderer mapRenderer;
    /**
     * Chooses how a type 0 event moves the leader: false calls startMoving and true calls step.
     * update() clears it in state 0 whenever it handles a pending opening event or a contact.
     */
    public static boolean keepWalking = false;
    /**
     * Shared cursor for the main menu (seven entries), the system menu (five) and the sound menu
     * (two). The closing slides that return to the system or main menu set it, so the returning
     * menu highlights the entry that opened the panel.
     */
    public static byte menuIndex = 0;
    /**
     * Save or load slot, 0 to 2. It indexes slotQuestIndices and Progress.slotLevels, and saveGame
     * and loadGame receive it as the slot, which is stored under record id slot + 1.
     */
    public byte cursor = 0;
    /**
     * Scratch array of packed draw keys. renderFrame builds and sorts it on each full frame and
     * sets it back to null at the end, so its contents never outlive that call.
     */
    static int[] drawOrder = null;
    /**
     * Text colour in state 48. Each fade-in step adds 986895 while the value is below 16777215,
     * and each fade-out step subtracts the same amount. Leaving after the last page sets it to
     * -16777216.
     */
    int fadeColor;
    /**
     * Set by a key in state 48. update() then fades the page out, and clears the flag before
     * fading in the next page.
     */
    boolean fadingOut;
    /**
     * Index of the page of currentStrings shown in state 48; it goes back to 0 after the last
     * page.
     */
    int cgPage;
    /**
     * Five picture slots for state 48. applyEvent type 6 loads at most one slot from the "CG" set,
     * and update() releases all five when state 48 ends.
     */
    static Image[] cgImages = new Image[5];
    /**
     * Counts render calls in state -38; handleEquipListKey zeroes it before entering that state.
     */
    int levelWarningTick = 0;
    /**
     * Effects started by type 12 events. renderFrame sorts them among the map objects, and
     * advanceEventScript empties the list whenever an event or group finishes.
     */
    public Vector mapEffects = new Vector();
    /**
     * Effects started by type 21 events. renderFrame draws them after all map objects, and they
     * are emptied together with mapEffects.
     */
    public Vector overlayEffects = new Vector();

    /**
     * Named state numbers. The remaining states appear as plain literals, and the negative ones
     * are the slide frames.
     */
    private static final byte STATE_CRAFT_DONE = 29;
    private static final byte STATE_CRAFT_NO_MATERIAL = 28;
    private static final byte STATE_CRAFT_NO_MONEY = 27;
    private static final byte STATE_RETURN_TO_MENU = 69;
    private static final byte STATE_HELP_TEXT = 71;
    private static final byte STATE_OPEN_SAVE = -29;
    private static final byte STATE_OPEN_LOAD = -33;
    private static final byte STATE_CRAFT_LIST = 25;
    private static final byte STATE_CRAFT_DETAIL = 26;
    private static final byte STATE_CRAFT_LIST_INFO = 63;
    private static final byte STATE_CRAFT_DETAIL_INFO = 64;
    private static final byte STATE_MAIN_MENU = 2;
    /**
     * Key codes as delivered to keyPressed and keyReleased. The negative values are the device's
     * arrow, fire and soft-key codes, and KEY_NUM3 equals the character '3', which opens the info
     * views.
     */
    private static final int KEY_UP = -1;
    private static final int KEY_DOWN = -2;
    private static final int KEY_LEFT = -3;
    private static final int KEY_RIGHT = -4;
    private static final int KEY_SOFT_LEFT = -6;
    private static final int KEY_SOFT_RIGHT = -7;
    private static final int KEY_FIRE = -5;
    private static final int KEY_NUM3 = 51;

    /**
     * Creates the static renderer and starts on the map in state 0. init must run before update or
     * render, since it supplies the engine used for scene changes and ticks.
     */
    public EventScene() {
        mapRenderer = new MapRenderer(this);
        this.state = 0;
        this.logoNumber = 0;
    }

    // hands the key to the handler of the current state
    public void keyPressed(int keyCode) {
        switch (this.state) {
            case 0:
                handleMapKey(keyCode);
                break;
            case STATE_MAIN_MENU:
                handleMainMenuKey(keyCode);
                break;
            case 3:
                handleDialogKey(keyCode);
                break;
            case 5:
                handleSaveSlotKey(keyCode);
                break;
            case 6:
                handleLoadSlotKey(keyCode);
                break;
            case 9:
                handleStatusKey(keyCode);
                break;
            case 10:
                handleEquipKey(keyCode);
                break;
            case 11:
                handleEquipListKey(keyCode);
                break;
            case 12:
                handleItemListKey(keyCode);
                break;
            case 13:
                handleItemTargetKey(keyCode);
                break;
            case 14:
                handleItemUseKey(keyCode);
                break;
            case 15:
                handleStatFullKey(keyCode);
                break;
            case 16:
                handleTargetStatFullKey(keyCode);
                break;
            case 17:
                handleItemUsedUpKey(keyCode);
                break;
            case 18:
                handleShopMenuKey(keyCode);
                break;
            case 19:
                handleShopListKey(keyCode);
                break;
            case 20:
                handleSellListKey(keyCode);
                break;
            case 21:
                handleBuyConfirmKey(keyCode);
                break;
            case 22:
                handleSellConfirmKey(keyCode);
                break;
            case 23:
                handleNoMoneyKey(keyCode);
                break;
            case 24:
                handleCraftSelectKey(keyCode);
                break;
            case STATE_CRAFT_LIST:
                handleCraftListKey(keyCode);
                break;
            case STATE_CRAFT_DETAIL:
                handleCraftDetailKey(keyCode);
                break;
            case STATE_CRAFT_NO_MONEY:
                handleCraftNoMoneyKey(keyCode);
                break;
            case STATE_CRAFT_NO_MATERIAL:
                handleCraftNoMaterialKey(keyCode);
                break;
            case STATE_CRAFT_DONE:
                handleCraftDoneKey(keyCode);
                break;
            case 30:
                handleSkillListKey(keyCode);
                break;
            case 31:
                handleSkillTargetKey(keyCode);
                break;
            case 32:
                handleSkillUseKey(keyCode);
                break;
            case 33:
                handleSkillStatFullKey(keyCode);
                break;
            case 34:
                handleNoManaKey(keyCode);
                break;
            case 35:
                handleTargetNoManaKey(keyCode);
                break;
            case 36:
                handleInlaySelectKey(keyCode);
                break;
            case 37:
                handleInlayListKey(keyCode);
                break;
            case 38:
                handleGemSelectKey(keyCode);
                break;
            case 39:
                handleGemListKey(keyCode);
                break;
            case 40:
                handleInlayConfirmKey(keyCode);
                break;
            case 41:
                handleInlayDoneKey(keyCode);
                break;
            case 42:
                handleBagFullKey(keyCode);
                break;
            case 43:
                handleTooltipKey(keyCode);
                break;
            case 44:
                handleSystemMenuKey(keyCode);
                break;
            case 45:
                handleSoundKey(keyCode);
                break;
            case 46:
                handleCreditsScrollKey(keyCode);
                break;
            case 47:
                handleCaptionKey(keyCode);
                break;
            case 48:
                handleCgSceneKey(keyCode);
                break;
            case 57:
                handleSkillInfoKey(keyCode);
                break;
            case 58:
                handleItemInfoKey(keyCode);
                break;
            case 59:
                handleEquipInfoKey(keyCode);
                break;
            case 60:
                handleEquipListInfoKey(keyCode);
                break;
            case 61:
                handleShopListInfoKey(keyCode);
                break;
            case 62:
                handleSellListInfoKey(keyCode);
                break;
            case STATE_CRAFT_LIST_INFO:
                handleCraftListInfoKey(keyCode);
                break;
            case STATE_CRAFT_DETAIL_INFO:
                handleCraftDetailInfoKey(keyCode);
                break;
            case 65:
                handleInlayListInfoKey(keyCode);
                break;
            case 66:
                handleGemListInfoKey(keyCode);
                break;
            case STATE_RETURN_TO_MENU:
                handleReturnToMenuKey(keyCode);
                break;
            case 70:
                handleHelpKey(keyCode);
                break;
            case STATE_HELP_TEXT:
                handleHelpTextKey(keyCode);
                break;
            // Covers every negative slide state and the timed message states. The key is dropped
            // and repaintPending cleared, which lasts only until update() sets it again.
            default:
                this.repaintPending = false;
                break;
        }
    }

    /**
     * Paints the full frame only when update() or a handler has asked for it, then adds the state's
     * own overlay on every call. Footer text is layered over the panel drawn just before it, so
     * the order of calls within a case matters.
     */
    public void render() {
        if (this.repaintPending) {
            renderFrame();
            this.repaintPending = false;
        }
        switch (this.state) {
            // Timed warning that is driven from here, not from update(), because update() has no case
            // for this state. Its length therefore depends on how often render() runs.
            case -38:
                drawMainMenu(320, 58, 1);
                drawItemPanel(32, 56);
                drawFrame(0, 144, 240, 32);
                drawText("\u89d2\u8272\u7b49\u7ea7\u4e0d\u591f", 0, GameConfigData.smallFont, 120, (320 - GameConfigData.fontHeight) / 2, 1);
                // levelWarningTick is tested before it is raised. The test fails while it counts 0
                // to 30 and passes on the 32nd call, when it is 31, after which the equipment list
                // state 11 takes over again.
                if (levelWarningTick > 30) {
                    levelWarningTick = 0;
                    changeState(this.state, (byte) 11);
                }
                levelWarningTick++;
                return;
            // Panel opening frames. In update(), each of these counts 10 ticks and then enters the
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
                drawPanelSlideIn();
                return;
            // Panel closing frames. In update(), each of these counts 10 ticks and then either
            // starts the matching opening frame or drops back to the main menu.
            case -35:
            case STATE_OPEN_LOAD:
            case -31:
            case STATE_OPEN_SAVE:
            case -27:
            case -25:
            case -24:
            case -18:
            case -16:
            case -14:
                drawPanelSlideOut();
                return;
            case -22:
            case -20:
            case -12:
            case -9:
            case -7:
            case -6:
            case -4:
                // These closing frames belong to panels that sit over the main menu, so the menu
                // is painted first and the panel slides out on top of it.
                drawMainMenu(320, 58, 1);
                drawPanelSlideOut();
                return;
            case -21:
            case -19:
            case -11:
            case -10:
            case -8:
            case -5:
            case -3:
                // The matching opening frames of those panels, again painted over the main menu.
                drawMainMenu(320, 58, 1);
                drawPanelSlideIn();
                return;
            case -2:
                // Opening of the main menu from the map. update() raises slideStep from 0 to 4
                // here, so the third argument runs 5, 4, 3, 2, 1.
                drawMainMenu(320, 58, 5 - this.slideStep);
                return;
            case -1:
                // Closing back to the map. The third argument rises from 1 to 5 as slideStep
                // counts up, the reverse of state -2.
                drawMainMenu(320, 58, 1 + this.slideStep);
                return;
            case 0:
                // On the map the full frame comes from renderFrame whenever repaintPending was
                // set; drawLastMenuIcon is drawn over it on every call.
                drawLastMenuIcon();
                // Blanks the map for the single frame before update() clears openingEventPending and
                // starts the queued entity event.
                if (this.openingEventPending) {
                    fillRect(0, 0, 0, 240, 320, 0);
                    return;
                }
                return;
            case STATE_MAIN_MENU:
                drawMainMenu(320, 58, 1);
                return;
            case 3:
                drawDialogue();
                return;
            case 4:
                // State 4 is the short wait after startBattle; update() loads the battle scene on
                // its fifth frame.
                clearScreen();
                return;
            case 5:
            case 6:
                // The save list (5) and the load list (6) share the panel at 32, 56, and update()
                // advances scrollTick for both.
                drawSavePanel(32, 56);
                return;
            case 7:
                drawSavePanel(32, 56);
                // States 7 and 8 keep the slot panel and add one footer each. The first shows
                // while saveTick counts to 21 before writing, the second for 21 more frames after
                // that.
                drawMessage("\u4fdd\u5b58\u4e2d");
                return;
            case 8:
                drawSavePanel(32, 56);
                drawMessage("\u4fdd\u5b58\u6210\u529f");
                return;
            case 9:
                drawMainMenu(320, 58, 1);
                // Status panel for party[cursorIndex], painted over the main menu.
                drawStatusPanel(32, 56);
                return;
            case 10:
            case 59:
                drawMainMenu(320, 58, 1);
                // State 59 is the info view of the equipment panel and paints the same picture as
                // state 10.
                drawEquipPanel(32, 56);
                return;
            case 11:
            case 12:
            case 14:
            case 58:
            case 60:
                drawMainMenu(320, 58, 1);
                // The equipment list (11), the item list (12), item use (14) and the info views 58
                // and 60 all paint the item panel over the main menu.
                drawItemPanel(32, 56);
                return;
            case 13:
                drawMainMenu(320, 58, 1);
                drawItemPanel(32, 56);
                // State 13 adds a footer prompt to the item panel and waits for a key;
                // handleItemTargetKey then opens member choice in state 14.
                drawMessage("\u8bf7\u9009\u62e9\u76ee\u6807\u4eba\u7269");
                return;
            case 15:
            case 16:
                drawMainMenu(320, 58, 1);
                drawItemPanel(32, 56);
                // States 15 and 16 share one footer. They differ only in which full-bar check of
                // handleItemUseKey led to them.
                drawMessage("\u5c5e\u6027\u5df2\u6ee1");
                return;
            case 17:
                drawMainMenu(320, 58, 1);
                drawItemPanel(32, 56);
                drawMessage("\u8be5\u7269\u54c1\u5df2\u7528\u5b8c");
                return;
            case 18:
                // The shop menu has no main menu beneath it, because applyEvent type 13 opens it
                // from a running script.
                drawShopMenu(32, 56);
                return;
            case 19:
            case 20:
            case 61:
            case 62:
                // For the same reason, the buy and sell lists and their info views draw the bare
                // item panel.
                drawItemPanel(32, 56);
                return;
            case 21:
                drawItemPanel(32, 56);
                drawMessage("\u662f\u5426\u4e70\u5165");
                return;
            case 22:
                drawItemPanel(32, 56);
                drawMessage("\u662f\u5426\u5356\u51fa");
                return;
            case 23:
                drawItemPanel(32, 56);
                drawMessage("\u91d1\u94b1\u4e0d\u8db3");
                return;
            case 24:
                // State 24 adds a footer prompt to the craft panel until 40 frames pass or a key
                // is pressed.
                drawCraftPanel(32, 56);
                drawMessage("\u9009\u62e9\u9700\u8981\u5408\u6210\u7684\u9053\u5177");
                return;
            case STATE_CRAFT_LIST:
            case STATE_CRAFT_DETAIL:
            case STATE_CRAFT_LIST_INFO:
            case STATE_CRAFT_DETAIL_INFO:
                drawCraftPanel(32, 56);
                return;
            case STATE_CRAFT_NO_MONEY:
                drawCraftPanel(32, 56);
                drawMessage("\u91d1\u94b1\u4e0d\u8db3");
                return;
            case STATE_CRAFT_NO_MATERIAL:
                drawCraftPanel(32, 56);
                drawMessage("\u6750\u6599\u4e0d\u8db3");
                return;
            case STATE_CRAFT_DONE:
                drawCraftPanel(32, 56);
                drawMessage("\u5408\u6210\u6210\u529f");
                return;
            case 30:
            case 32:
            case 57:
                drawMainMenu(320, 58, 1);
                // The skill panel belongs to party[cursorIndex], the caster; the target in state
                // 32 is selectedMember.
                drawSkillPanel(party[cursorIndex], 32, 56);
                return;
            case 31:
                drawMainMenu(320, 58, 1);
                drawSkillPanel(party[cursorIndex], 32, 56);
                drawMessage("\u8bf7\u9009\u62e9\u76ee\u6807\u4eba\u7269");
                return;
            case 33:
                drawMainMenu(320, 58, 1);
                drawSkillPanel(party[cursorIndex], 32, 56);
                drawMessage("\u5c5e\u6027\u5df2\u6ee1");
                return;
            case 34:
                drawMainMenu(320, 58, 1);
                drawSkillPanel(party[cursorIndex], 32, 56);
                drawMessage("\u6cd5\u529b\u4e0d\u8db3");
                return;
            case 35:
                drawMainMenu(320, 58, 1);
                drawSkillPanel(party[cursorIndex], 32, 56);
                drawMessage("\u6cd5\u529b\u4e0d\u8db3");
                return;
            case 36:
                drawMainMenu(320, 58, 1);
                // The inlay screens reuse the craft panel. Unlike the shop's crafting states, they
                // paint the main menu beneath it, since they open from main menu entry 4.
                drawCraftPanel(32, 56);
                drawMessage("\u9009\u62e9\u9700\u8981\u9576\u5d4c\u7684\u9053\u5177");
                return;
            case 37:
            case 39:
            case 65:
            case 66:
                drawMainMenu(320, 58, 1);
                drawCraftPanel(32, 56);
                return;
            case 38:
                drawMainMenu(320, 58, 1);
                drawCraftPanel(32, 56);
                drawMessage("\u9009\u62e9\u9700\u8981\u9576\u5d4c\u7684\u7075\u77f3");
                return;
            case 40:
                drawMainMenu(320, 58, 1);
                drawCraftPanel(32, 56);
                drawMessage("\u786e\u8ba4\u9576\u5d4c\uff1f");
                return;
            case 41:
                drawMainMenu(320, 58, 1);
                drawCraftPanel(32, 56);
                drawMessage("\u9576\u5d4c\u6210\u529f");
                return;
            case 42:
                drawMainMenu(320, 58, 1);
                drawCraftPanel(32, 56);
                drawMessage("\u5bb9\u91cf\u5df2\u6ee1\u5b58\u5165\u80cc\u5305");
                return;
            case 43:
                // Shows hintText; runMenuAction calls setHint with the story stage just before
                // entering this state.
                drawMessage(this.hintText);
                return;
            case 44:
                // System menu. State 45 below is the sound menu, which opens from its entry 2.
                drawOptionsPanel(32, 56);
                return;
            case 45:
                drawConfirmPanel(32, 56);
                return;
            // The ending text scrolls until update() sets endingFinished. After that the screen is
            // cleared and only the prompt is shown.
            case 46:
                if (!this.endingFinished) {
                    drawEndingText();
                    return;
                }
                fillRect(0, 0, 0, 240, 320, 0);
                // slideStep keeps rising in update(), so the prompt is drawn on even counts and
                // skipped on odd ones, blinking every other frame.
                if (this.slideStep % 2 == 0) {
                    drawText("\u6309\u4efb\u610f\u952e\u8fd4\u56de...", 16777215, GameConfigData.smallFont, 120, 160, 1);
                    return;
                }
                return;
            case 47:
                drawCaption();
                return;
            case 48:
                drawCgScene();
                return;
            case 49:
                // States 49 to 54 only clear the screen, to black or with clearScreen, while
                // update() decides within a few frames where to go.
                clearBlack();
                return;
            case 50:
                clearScreen();
                return;
            case 51:
                clearBlack();
                return;
            case 52:
                clearScreen();
                return;
            case 53:
                clearBlack();
                return;
            case 54:
                clearBlack();
                return;
            case 55:
                // States 55 and 56 paint their panel and then clearScreen; update() leaves both
                // for another scene after five frames.
                drawSavePanel(32, 56);
                clearScreen();
                return;
            case 56:
                drawOptionsPanel(32, 56);
                clearScreen();
                return;
            case STATE_RETURN_TO_MENU:
                // Drawn from scratch over black. The prompt is centred assuming eight characters:
                // with charWidth 12 it is 96 wide and starts at x 72. The two footer labels sit at
                // the bottom corners, next to the soft keys that handleReturnToMenuKey reads.
                fillRect(0, 0, 0, 240, 320, 0);
                String prompt = "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f";
                int promptWidth = GameConfigData.charWidth * 8;
                drawText(prompt, 16777215, GameConfigData.smallFont, (240 - promptWidth) / 2, 160, 0);
                GameScreen.drawText("\u786e\u5b9a", 16777215, GameConfigData.smallFont, 0, 320 - GameConfigData.fontHeight, 0);
                GameScreen.drawText("\u53d6\u6d88", 16777215, GameConfigData.smallFont, 240 - (2 * GameConfigData.charWidth), 320 - GameConfigData.fontHeight, 0);
                return;
            case 70:
                drawHelp();
                return;
            case STATE_HELP_TEXT:
                engine.titleScene.drawStoryPage();
                return;
            default:
                return;
        }
    }


    /**
     * Per-frame logic. It sets repaintPending for render(), counts ticks, and moves to the next state
     * when a timer runs out. tick and stateTimer are always reset to 0 before changeState so the
     * next timed state starts counting from zero.
     */
    public void update() {
        switch (this.state) {
            // Closing/opening pairs: a closing state such as -35 sets menuIndex and enters its
            // opening state (-36), which then enters the target panel. tick > 9 means each phase
            // lasts 10 frames.
            case -36:
                // Every slide frame sets repaintPending and steps the walking NPCs, so the map
                // keeps moving behind the panel; only the exit target differs from case to case.
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    changeState(this.state, (byte) 44);
                    return;
                }
                return;
            // Closing frame after the load list's right soft key. menuIndex 1 re-highlights the
            // load entry once -36 opens the system menu.
            case -35:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    menuIndex = 1;
                    changeState(this.state, (byte) -36);
                    return;
                }
                return;
            // Opening frame of the load list, reached from STATE_OPEN_LOAD; on its tenth frame
            // slot input begins in state 6.
            case -34:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    changeState(this.state, (byte) 6);
                    return;
                }
                return;
            // System menu entry 1 starts here. After ten frames -34 opens the load list, and
            // enterState frees the system menu's image as that happens.
            case STATE_OPEN_LOAD:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    changeState(this.state, (byte) -34);
                    return;
                }
                return;
            // Opening frame of the system menu after leaving the save list.
            case -32:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    changeState(this.state, (byte) 44);
                    return;
                }
                return;
            // Closing frame after the save list's right soft key; menuIndex 0 re-highlights the
            // save entry.
            case -31:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    menuIndex = 0;
                    changeState(this.state, (byte) -32);
                    return;
                }
                return;
            // Opening frame of the save list. It ends in state 5 with the slot cursor already
            // placed by runSystemMenuAction.
            case -30:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    changeState(this.state, (byte) 5);
                    return;
                }
                return;
            // System menu entry 0 starts here and leads through -30 into the save list.
            case STATE_OPEN_SAVE:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    changeState(this.state, (byte) -30);
                    return;
                }
                return;
            // Opening frame of the system menu after leaving the sound menu.
            case -28:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    changeState(this.state, (byte) 44);
                    return;
                }
                return;
            // Closing frame of the sound menu; menuIndex 2 re-highlights the sound entry.
            case -27:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    menuIndex = 2;
                    changeState(this.state, (byte) -28);
                    return;
                }
                return;
            case -26:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    // The highlighted row of state 45 follows soundEnabled: 0 when sound is on,
                    // 1 when it is off.
                    if (!this.soundEnabled) {
                        menuIndex = 1;
                    } else {
                        menuIndex = 0;
                    }
                    changeState(this.state, (byte) 45);
                    return;
                }
                return;
            // Closing of the system menu toward the sound menu. The 0 set here is overwritten at
            // the end of -26, so the current sound setting decides the starting row.
            case -25:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    menuIndex = 0;
                    changeState(this.state, (byte) -26);
                    return;
                }
                return;
            // Closing of the system menu. The main menu again highlights entry 6, the entry that
            // opened it.
            case -24:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    menuIndex = 6;
                    changeState(this.state, STATE_MAIN_MENU);
                    return;
                }
                return;
            // Opening frame of the system menu from the main menu; runMenuAction set menuIndex to
            // 0 beforehand.
            case -23:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    changeState(this.state, (byte) 44);
                    return;
                }
                return;
            // Closing of the inlay screens back to the main menu. The list state is cleared so the
            // next screen starts at the top.
            case -22:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    this.highlightedItem = null;
                    this.tab = 0;
                    this.selection = 0;
                    changeState(this.state, STATE_MAIN_MENU);
                    return;
                }
                return;
            // Opening of the inlay screens; state 36 shows its prompt before the list.
            case -21:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    changeState(this.state, (byte) 36);
                    return;
                }
                return;
            // Closing of the skill list; the caster and the list position return to 0.
            case -20:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    cursorIndex = 0;
                    this.selection = 0;
                    this.slideStep = 0;
                    changeState(this.state, STATE_MAIN_MENU);
                    return;
                }
                return;
            // Opening of the skill list for cursorIndex, which runMenuAction or handleHelpKey set
            // to 0.
            case -19:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    changeState(this.state, (byte) 30);
                    return;
                }
                return;
            case -18:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    // Before entering state 18, subSelection (2, 1 or 0 in the three exit paths) is
                    // set and the list is replaced with an empty Vector, so no records from the
                    // previous list remain.
                    this.subSelection = 2;
                    this.selection = 0;
                    this.tab = 0;
                    this.highlightedItem = null;
                    this.displayList = null;
                    this.displayList = new Vector();
                    changeState(this.state, (byte) 18);
                    return;
                }
                return;
            // Opening of the craft screens from the shop menu; state 24 shows its prompt first.
            case -17:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    changeState(this.state, (byte) 24);
                    return;
                }
                return;
            // Closing of the sell list. The shop menu reopens with its sell row (1) highlighted.
            case -16:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    this.subSelection = 1;
                    this.selection = 0;
                    this.tab = 0;
                    this.highlightedItem = null;
                    this.displayList = null;
                    this.displayList = new Vector();
                    changeState(this.state, (byte) 18);
                    return;
                }
                return;
            // Opening of the sell list; handleShopMenuKey built the list before starting it.
            case -15:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    changeState(this.state, (byte) 20);
                    return;
                }
                return;
            // Closing of the buy list. The shop menu reopens with its buy row (0) highlighted.
            case -14:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    this.subSelection = 0;
                    this.selection = 0;
                    this.tab = 0;
                    this.highlightedItem = null;
                    this.displayList = null;
                    this.displayList = new Vector();
                    changeState(this.state, (byte) 18);
                    return;
                }
                return;
            // Opening of the buy list, which handleShopMenuKey built just before.
            case -13:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    changeState(this.state, (byte) 19);
                    return;
                }
                return;
            // Closing of the item list back to the main menu; tab, selection and highlight are
            // cleared.
            case -12:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.highlightedItem = null;
                    this.tab = 0;
                    this.selection = 0;
                    this.slideStep = 0;
                    changeState(this.state, STATE_MAIN_MENU);
                    return;
                }
                return;
            // Opening of the item list, whose first tab runMenuAction has built.
            case -11:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    changeState(this.state, (byte) 12);
                    return;
                }
                return;
            // Second half of the return from the candidate list. After -9 closes the list, this
            // frame reopens the equipment panel, and enterState loads the panel's images on
            // arrival.
            case -10:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    changeState(this.state, (byte) 10);
                    return;
                }
                return;
            // Closing of the candidate list. selection and scrollTop go back to 0 before -10
            // reopens the equipment panel.
            case -9:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    this.selection = 0;
                    this.scrollTop = 0;
                    changeState(this.state, (byte) -10);
                    return;
                }
                return;
            // Opening of the candidate list for the chosen slot.
            case -8:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    changeState(this.state, (byte) 11);
                    return;
                }
                return;
            // Closing of the equipment panel toward the candidate list, which handleEquipKey has
            // already built.
            case -7:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    changeState(this.state, (byte) -8);
                    return;
                }
                return;
            // Closing of the equipment panel to the main menu; member, slot and list position are
            // all reset.
            case -6:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    cursorIndex = 0;
                    this.scrollTop = 0;
                    this.selection = 0;
                    equipTab = 0;
                    this.slideStep = 0;
                    changeState(this.state, STATE_MAIN_MENU);
                    return;
                }
                return;
            // Opening of the equipment panel from the main menu.
            case -5:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    changeState(this.state, (byte) 10);
                    return;
                }
                return;
            // Closing of the status panel to the main menu; the shown member returns to 0.
            case -4:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    cursorIndex = 0;
                    this.slideStep = 0;
                    changeState(this.state, STATE_MAIN_MENU);
                    return;
                }
                return;
            // Opening of the status panel.
            case -3:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 9) {
                    this.slideStep = 0;
                    changeState(this.state, (byte) 9);
                    return;
                }
                return;
            // The main menu slide is half as long as the panel slides: five frames, with slideStep
            // 1 to 5.
            case -2:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 4) {
                    this.slideStep = 0;
                    changeState(this.state, STATE_MAIN_MENU);
                    return;
                }
                return;
            // Closing of the main menu to the map, also five frames.
            case -1:
                this.repaintPending = true;
                stepMovingNpcs();
                this.slideStep++;
                if (this.slideStep > 4) {
                    this.slideStep = 0;
                    changeState(this.state, (byte) 0);
                    return;
                }
                return;
            // Map frame order: NPC behaviour runs first. The leader's blocked flag is then cleared
            // and recomputed against the tile ahead, so step() moves the leader with a flag that
            // matches its current facing.
            case 0:
                this.repaintPending = true;
                updateSprites();
                party[0].clearBlocked();
                isBlocked(party[0]);
                party[0].step();
                // Cleared after one frame. Only the first entity with routeId 0 gets triggerEvent
                // because of the break, and keepWalking is cleared even when no entity matches.
                if (this.openingEventPending) {
                    this.openingEventPending = false;
                    for (int i = 0; i < mapRenderer.mapData.entities.length; i++) {
                        if (mapRenderer.mapData.entities[i].routeId == 0) {
                            triggerEvent(mapRenderer.mapData.entities[i]);
                            break;
                        }
                    }
                    keepWalking = false;
                }
                // A stage event can fire on the same frame as the entity event above. Both paths
                // clear keepWalking.
                if (Unit.contactPending && party[0].mode == 1 && touchedEntity != null) {
                    triggerEvent(touchedEntity);
                    keepWalking = false;
                }
                // Each map frame ends by passing -1, -1 to setFrame, the pair applyEvent also uses
                // when an event finishes without holding its last frame.
                party[0].setFrame((short) -1, (short) -1);
                return;
            // Script state. tick() runs the event list one step, and it returns to the map once
            // Enemy.scriptDone is set, except while the ending plays.
            case 1:
                this.repaintPending = true;
                tick();
                return;
            // The main menu only keeps walking NPCs moving; its input comes through
            // handleMainMenuKey.
            case STATE_MAIN_MENU:
                this.repaintPending = true;
                stepMovingNpcs();
                return;
            case 3:
                this.repaintPending = true;
                stepMovingNpcs();
                // Typewriter start: two frames of delay while revealStep climbs from -2 to 0.
                if (revealStep < -1) {
                    revealStep++;
                    return;
                }
                if (revealStep < 0) {
                    revealStep++;
                    return;
                }
                // Advances one character per frame. It stops at every multiple of two rows (for
                // example, 20, 40 with charsPerRow 10) and at the end of the text. When revealStep
                // is 0 the || short-circuits, so the page is not indexed on that frame.
                if (revealStep == 0 || revealStep % (2 * GameConfigData.charsPerRow) != 0 && revealStep < currentStrings[dialogPage][1].length()) {
                    revealStep++;
                }
                if (dialogPage == -1) {
                    dialogPage = 0;
                }
                return;
            // stateTimer reaches 5 on the fifth frame, and the battle scene then takes over. In
            // this class only startBattle enters state 4, after filling GameScene.monsters.
            case 4:
                this.repaintPending = true;
                this.stateTimer++;
                if (this.stateTimer > 4) {
                    this.stateTimer = 0;
                    engine.sceneManager.loadScene(this, engine.gameScene);
                    return;
                }
                return;
            // The save and load lists and every info view advance scrollTick. Their handlers set
            // it back to 0 whenever the shown entry changes, so whatever reads it restarts from
            // zero.
            case 5:
            case 6:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case STATE_CRAFT_LIST_INFO:
            case STATE_CRAFT_DETAIL_INFO:
            case 65:
            case 66:
                this.repaintPending = true;
                stepMovingNpcs();
                // Pre-increment before the modulo: 100 becomes 101 % 101 = 0, so the value stays
                // within 0..100.
                this.scrollTick = ++this.scrollTick % 101;
                return;
            case 7:
                this.repaintPending = true;
                stepMovingNpcs();
                this.scrollTick = ++this.scrollTick % 101;
                // The "saving" footer stays for 21 frames. Then slot cursor is written by saveGame
                // and the screen switches to the success footer. saveTick is a byte and is reset
                // at 21, so it never overflows.
                if (++saveTick > 20) {
                    saveTick = 0;
                    saveGame(cursor);
                    changeState(this.state, (byte) 8);
                    return;
                }
                return;
            case 8:
                this.repaintPending = true;
                stepMovingNpcs();
                this.scrollTick = ++this.scrollTick % 101;
                if (++saveTick > 20) {
                    saveTick = 0;
                    // After another 21 frames the slot's quest index from slotQuestIndices is shown and the save
                    // slot list is shown again.
                    setHint(this.slotQuestIndices[cursor]);
                    changeState(this.state, (byte) 5);
                    return;
                }
                return;
            // Input-driven states with no timer; they change only through their key handlers.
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
            case STATE_CRAFT_LIST:
            case STATE_CRAFT_DETAIL:
            case 30:
            case 32:
            case 37:
            case 39:
            case 40:
            case 43:
            case 44:
            case 45:
            case 47:
                this.repaintPending = true;
                stepMovingNpcs();
                return;
            // Timed messages last 40 frames: slideStep counts 1 to 40 and the switch happens at
            // 40. A key can end them sooner. State 23 returns to the buy list.
            case 23:
                this.repaintPending = true;
                this.slideStep++;
                if (this.slideStep >= 40) {
                    this.slideStep = 0;
                    changeState(this.state, (byte) 19);
                    return;
                }
                return;
            // The crafting prompt gives way to the craft list after 40 frames.
            case 24:
                this.repaintPending = true;
                this.slideStep++;
                if (this.slideStep >= 40) {
                    this.slideStep = 0;
                    changeState(this.state, STATE_CRAFT_LIST);
                    return;
                }
                return;
            // Both crafting refusals return to the material screen.
            case STATE_CRAFT_NO_MONEY:
            case STATE_CRAFT_NO_MATERIAL:
                this.repaintPending = true;
                this.slideStep++;
                if (this.slideStep >= 40) {
                    this.slideStep = 0;
                    changeState(this.state, STATE_CRAFT_DETAIL);
                    return;
                }
                return;
            // Timing out rebuilds tab 0 exactly as handleCraftDoneKey does for a key, so both
            // routes land on the same list.
            case STATE_CRAFT_DONE:
                this.repaintPending = true;
                this.slideStep++;
                if (this.slideStep >= 40) {
                    this.slideStep = 0;
                    this.tab = 0;
                    this.selection = 0;
                    this.scrollTop = 0;
                    if (!this.displayList.isEmpty()) {
                        this.displayList.removeAllElements();
                    }
                    for (int i = 0; i < GameConfigData.craftableItemIds[shopIndex].length; i++) {
                        addWeaponToList(GameConfigData.craftableItemIds[shopIndex][i]);
                    }
                    if (!this.displayList.isEmpty()) {
                        this.highlightedItem = (MonsterRecord) this.displayList.elementAt(0);
                    } else {
                        this.highlightedItem = null;
                    }
                    changeState(this.state, STATE_CRAFT_LIST);
                    return;
                }
                return;
            // The target prompt for a skill opens member choice in state 32 after 40 frames.
            case 31:
                this.repaintPending = true;
                this.slideStep++;
                if (this.slideStep >= 40) {
                    this.slideStep = 0;
                    changeState(this.state, (byte) 32);
                    return;
                }
                return;
            // The inlay prompt (36) and the storage message (42) both lead to the equipment list
            // of state 37.
            case 36:
            case 42:
                this.repaintPending = true;
                this.slideStep++;
                if (this.slideStep >= 40) {
                    this.slideStep = 0;
                    changeState(this.state, (byte) 37);
                    return;
                }
                return;
            // The candidate prompt (38) and the success message (41) both lead to the candidate
            // list of state 39.
            case 38:
            case 41:
                this.repaintPending = true;
                this.slideStep++;
                if (this.slideStep >= 40) {
                    this.slideStep = 0;
                    changeState(this.state, (byte) 39);
                    return;
                }
                return;
            case 46:
                this.repaintPending = true;
                if (!this.endingFinished) {
                    // The ending is finished once the last line has scrolled above the top at 2
                    // pixels per frame. For example, 10 lines of 16-pixel font give -160, which is
                    // passed when 320 - 2*tick < -160, at tick 241. endingFinished is never set
                    // back to false here.
                    if (320 - (this.slideStep * 2) < (-GameConfigData.endingTextLines.length * GameConfigData.fontHeight)) {
                        this.endingFinished = true;
                    } else {
                        this.endingFinished = false;
                    }
                }
                // slideStep keeps climbing after the text is gone; render uses its parity to blink
                // the prompt.
                this.slideStep++;
                return;
            case 48:
                // The credit fade in steps revealStep up to 14. Fading out steps it back to 0, and
                // only then does the next page begin.
                if (!this.fadingOut) {
                    if (revealStep < 14) {
                        revealStep++;
                        // A step adds 986895 only while fadeColor is below 16777215. When
                        // revealStep enters at -2, the fade-in takes 16 steps to reach 14, while
                        // the fade-out takes 14.
                        if (this.fadeColor < 16777215) {
                            this.fadeColor += 986895;
                        }
                    }
                    return;
                }
                if (revealStep > 0) {
                    revealStep--;
                    this.fadeColor -= 986895;
                    return;
                }
                // Fully faded out. The next page begins with fadingOut cleared and revealStep at
                // 0, so it fades in on the following frames.
                this.fadingOut = false;
                this.cgPage++;
                // After the last page, the colour and counters are reset and revealStep goes back
                // to -2 for the next dialogue. The credit images at indexes 0..4 are released as
                // the screen leaves.
                if (this.cgPage >= currentStrings.length) {
                    this.fadeColor = -16777216;
                    this.cgPage = 0;
                    revealStep = -2;
                    changeState(this.state, (byte) 49);
                    int[] cgIndices = {0, 1, 2, 3, 4};
                    clearImages(cgImages, cgIndices);
                }
                return;
            // State 49 resumes the script in state 1 on its first frame.
            case 49:
                stepMovingNpcs();
                // These one-frame states exist to reset the shared revealStep before the next state
                // reads it.
                revealStep = -2;
                changeState(this.state, (byte) 1);
                return;
            // State 50 enters the picture screen on its first frame, with revealStep reset.
            case 50:
                stepMovingNpcs();
                revealStep = -2;
                changeState(this.state, (byte) 48);
                return;
            case 51:
                stepMovingNpcs();
                revealStep = -2;
                // revealStep is reset on each of these frames, but only the fifth one, when
                // stateTimer reaches 5, leaves the state.
                this.stateTimer++;
                if (this.stateTimer > 4) {
                    this.stateTimer = 0;
                    if (Enemy.events != null) {
                        // While groupStart is still inside Enemy.events, the screen goes back to
                        // state 1, which calls tick(), and returns here again. Only once groupStart
                        // passes the end is Enemy.loaded set and the state reset before the map is
                        // shown. With no sprites at all, it goes straight to the map.
                        if (Enemy.groupStart >= Enemy.events.length) {
                            Enemy.scriptDone = true;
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
            // Neither update() nor keyPressed leaves state 52.
            case 52:
                this.repaintPending = true;
                stepMovingNpcs();
                return;
            // States 53 and 54 wait five frames and then show the map. 54 is the mode passed when
            // state 55 reloads this scene after a load.
            case 53:
                this.repaintPending = true;
                stepMovingNpcs();
                this.stateTimer++;
                if (this.stateTimer > 4) {
                    this.stateTimer = 0;
                    changeState(this.state, (byte) 0);
                    return;
                }
                return;
            case 54:
                this.repaintPending = true;
                stepMovingNpcs();
                this.stateTimer++;
                if (this.stateTimer > 4) {
                    this.stateTimer = 0;
                    changeState(this.state, (byte) 0);
                    return;
                }
                return;
            case 55:
                this.repaintPending = true;
                stepMovingNpcs();
                // stateTimer reaches 5 on the fifth frame; until then the slot panel keeps
                // scrolling.
                this.scrollTick = ++this.scrollTick % 101;
                this.stateTimer++;
                if (this.stateTimer > 4) {
                    this.stateTimer = 0;
                    // The slot is loaded before the scene is handed to eventScene, so the new
                    // scene starts from the loaded data.
                    loadGame(cursor);
                    engine.sceneManager.loadSceneWithMode(this, engine.eventScene, (byte) 54);
                    return;
                }
                return;
            case 56:
                this.repaintPending = true;
                stepMovingNpcs();
                this.stateTimer++;
                if (this.stateTimer > 4) {
                    this.stateTimer = 0;
                    // The script state and then the session are reset, and both happen before the
                    // title scene takes over.
                    engine.eventScene.resetState();
                    engine.eventScene.resetSession();
                    engine.sceneManager.loadSceneWithMode(this, engine.titleScene, (byte) 13);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Draws the shop menu's three rows, 17 pixels apart from y + 78, and highlights the row at
     * subSelection with a rounded bar and a pointer. Each label is a 29x13 region of uiImages[13].
     * The last argument is (i + 1) * 13 for a plain row and (i + 4) * 13 for the highlighted one,
     * so rows 0 to 2 use 13..39 plain and 52..78 highlighted.
     */
    private void drawShopMenu(int x, int y) {
        drawPanelBase(x, y, true);

        for(int i = 0; i < 3; ++i) {
            if(subSelection == i) {
                fillRoundRect(4730117, x + 18, y + 78 + i * 17, 140, 17, 8, 8);
                // The pointer's x drops by one pixel on every other group of three engine ticks:
                // engine.tick / 3 % 2 is 0 for ticks 0..2 and 1 for ticks 3..5.
                drawImageRegion(uiImages[11], x + 3 - engine.tick / 3 % 2, y + 78 + i * 17, uiImages[11].getWidth(), uiImages[11].getHeight(), 0, 0);
                drawImageRegion(uiImages[13], x + 88 - 15, y + 80 + i * 17, 29, 13, 0, (i + 4) * 13);
            } else {
                drawImageRegion(uiImages[13], x + 88 - 15, y + 80 + i * 17, 29, 13, 0, (i + 1) * 13);
            }
        }

    }

    /**
     * Draws one page of state 48. For five stage and dialog pairs, read from the newest event of
     * the current group, a picture sits at the top centre and the page's lines are centred in the
     * space below it. For any other pair the lines are centred on a black screen. applyEvent type
     * 6 tests the same pairs to choose which cgImages slot to load, so the slot drawn here is the
     * one loaded there.
     */
    private void drawCgScene() {
        fillRect(0, 0, 0, 240, 320, 0);

        int j;
        // Some stages show a picture at the top with the text centred below it
        if(Unit.storyStage == 0 && Enemy.events[Enemy.groupStart + Enemy.groupSize - 1].dialogId == 1) {
            drawImageRegion(cgImages[0], 120 - cgImages[0].getWidth() / 2, 0, cgImages[0].getWidth(), cgImages[0].getHeight(), 0, 0);
            // Until handleCgSceneKey sets fadingOut the text is drawn at once. After that it is drawn
            // only while revealStep is above 0.
            if(!fadingOut) {
                for(j = 0; j < currentStrings[cgPage].length; ++j) {
                    // The lines are centred in the band below the picture. With a 200-pixel
                    // picture the band centre is 320 - 60 = 260, and three 16-pixel lines start 24
                    // above it, at 236, 252 and 268.
                    drawText(currentStrings[cgPage][j], fadeColor, GameConfigData.smallFont, 120, 320 - (320 - cgImages[0].getHeight()) / 2 - GameConfigData.fontHeight * currentStrings[cgPage].length / 2 + j * GameConfigData.fontHeight, 1);
                }
            } else if(revealStep > 0) {
                for(j = 0; j < currentStrings[cgPage].length; ++j) {
                    drawText(currentStrings[cgPage][j], fadeColor, GameConfigData.smallFont, 120, 320 - (320 - cgImages[0].getHeight()) / 2 - GameConfigData.fontHeight * currentStrings[cgPage].length / 2 + j * GameConfigData.fontHeight, 1);
                }
            }
        } else if(Unit.storyStage == 0 && Enemy.events[Enemy.groupStart + Enemy.groupSize - 1].dialogId == 13) {
            drawImageRegion(cgImages[1], 120 - cgImages[1].getWidth() / 2, 0, cgImages[1].getWidth(), cgImages[1].getHeight(), 0, 0);
            if(!fadingOut) {
                for(j = 0; j < currentStrings[cgPage].length; ++j) {
                    drawText(currentStrings[cgPage][j], fadeColor, GameConfigData.smallFont, 120, 320 - (320 - cgImages[1].getHeight()) / 2 - GameConfigData.fontHeight * currentStrings[cgPage].length / 2 + j * GameConfigData.fontHeight, 1);
                }
            } else if(revealStep > 0) {
                for(j = 0; j < currentStrings[cgPage].length; ++j) {
                    drawText(currentStrings[cgPage][j], fadeColor, GameConfigData.smallFont, 120, 320 - (320 - cgImages[1].getHeight()) / 2 - GameConfigData.fontHeight * currentStrings[cgPage].length / 2 + j * GameConfigData.fontHeight, 1);
                }
            }
        } else if(Unit.storyStage == 16 && Enemy.events[Enemy.groupStart + Enemy.groupSize - 1].dialogId == 10) {
            drawImageRegion(cgImages[2], 120 - cgImages[2].getWidth() / 2, 0, cgImages[2].getWidth(), cgImages[2].getHeight(), 0, 0);
            if(!fadingOut) {
                for(j = 0; j < currentStrings[cgPage].length; ++j) {
                    drawText(currentStrings[cgPage][j], fadeColor, GameConfigData.smallFont, 120, 320 - (320 - cgImages[2].getHeight()) / 2 - GameConfigData.fontHeight * currentStrings[cgPage].length / 2 + j * GameConfigData.fontHeight, 1);
                }
            } else if(revealStep > 0) {
                for(j = 0; j < currentStrings[cgPage].length; ++j) {
                    drawText(currentStrings[cgPage][j], fadeColor, GameConfigData.smallFont, 120, 320 - (320 - cgImages[2].getHeight()) / 2 - GameConfigData.fontHeight * currentStrings[cgPage].length / 2 + j * GameConfigData.fontHeight, 1);
                }
            }
        } else if(Unit.storyStage == 23 && Enemy.events[Enemy.groupStart + Enemy.groupSize - 1].dialogId == 5) {
            drawImageRegion(cgImages[3], 120 - cgImages[3].getWidth() / 2, 0, cgImages[3].getWidth(), cgImages[3].getHeight(), 0, 0);
            if(!fadingOut) {
                for(j = 0; j < currentStrings[cgPage].length; ++j) {
                    drawText(currentStrings[cgPage][j], fadeColor, GameConfigData.smallFont, 120, 320 - (320 - cgImages[3].getHeight()) / 2 - GameConfigData.fontHeight * currentStrings[cgPage].length / 2 + j * GameConfigData.fontHeight, 1);
                }
            } else if(revealStep > 0) {
                for(j = 0; j < currentStrings[cgPage].length; ++j) {
                    drawText(currentStrings[cgPage][j], fadeColor, GameConfigData.smallFont, 120, 320 - (320 - cgImages[3].getHeight()) / 2 - GameConfigData.fontHeight * currentStrings[cgPage].length / 2 + j * GameConfigData.fontHeight, 1);
                }
            }
        } else if(Unit.storyStage != 44 || Enemy.events[Enemy.groupStart + Enemy.groupSize - 1].dialogId != 22) {
            if(!fadingOut) {
                for(j = 0; j < currentStrings[cgPage].length; ++j) {
                    // Without a picture, lines are fontHeight + 2 apart around y 160. With a
                    // 16-pixel font and three lines, the first sits at 160 - 8 - 9 * 2 = 134, then
                    // 152 and 170.
                    drawText(currentStrings[cgPage][j], fadeColor, GameConfigData.smallFont, 120, 160 - GameConfigData.fontHeight / 2 - (GameConfigData.fontHeight + 2) / 2 * (currentStrings[cgPage].length - 1) + j * (GameConfigData.fontHeight + 2), 1);
                }
            } else if(revealStep > 0) {
                for(j = 0; j < currentStrings[cgPage].length; ++j) {
                    drawText(currentStrings[cgPage][j], fadeColor, GameConfigData.smallFont, 120, 160 - GameConfigData.fontHeight / 2 - (GameConfigData.fontHeight + 2) / 2 * (currentStrings[cgPage].length - 1) + j * (GameConfigData.fontHeight + 2), 1);
                }
            }

        } else {
            drawImageRegion(cgImages[4], 120 - cgImages[4].getWidth() / 2, 0, cgImages[4].getWidth(), cgImages[4].getHeight(), 0, 0);
            if(!fadingOut) {
                for(j = 0; j < currentStrings[cgPage].length; ++j) {
                    drawText(currentStrings[cgPage][j], fadeColor, GameConfigData.smallFont, 120, 320 - (320 - cgImages[4].getHeight()) / 2 - GameConfigData.fontHeight * currentStrings[cgPage].length / 2 + j * GameConfigData.fontHeight, 1);
                }
            } else if(revealStep > 0) {
                for(j = 0; j < currentStrings[cgPage].length; ++j) {
                    drawText(currentStrings[cgPage][j], fadeColor, GameConfigData.smallFont, 120, 320 - (320 - cgImages[4].getHeight()) / 2 - GameConfigData.fontHeight * currentStrings[cgPage].length / 2 + j * GameConfigData.fontHeight, 1);
                }
            }

        }
    }

    /**
     * Draws the ending text in white, rising two pixels per update from just below the screen.
     * Line i is at 324 + i * fontHeight - 2 * slideStep, so at slideStep 100 the first line is at
     * y 124.
     */
    private void drawEndingText() {
        fillRect(0, 0, 0, 240, 320, 0);

        // Lines move up as the offset grows
        for(int i = 0; i < GameConfigData.endingTextLines.length; ++i) {
            drawText(GameConfigData.endingTextLines[i], 16777215, GameConfigData.smallFont, 120, 320 - slideStep * 2 + i * GameConfigData.fontHeight + 4, 1);
        }

    }

    /**
     * Dialogue keys (state 3): any key but down either speeds up the reveal or turns the page.
     * update() pauses the reveal at every two-row page boundary and at the end of the text, and
     * this handler decides what a key does in each case.
     */
    private void handleDialogKey(int key) {
        if(key != KEY_DOWN) {
            if(revealStep < currentStrings[dialogPage][1].length()) {
                if(revealStep % (2 * GameConfigData.charsPerRow) == 0) {
                    // On a boundary, one step past it lets update() resume revealing the next two
                    // rows.
                    revealStep = (short)(revealStep + 1);
                } else {
                    // Jump to the end of the current page
                    revealStep = (short)(revealStep + 2 * GameConfigData.charsPerRow - revealStep % (2 * GameConfigData.charsPerRow) - 1);
                    // With charsPerRow 10 and revealStep 7, the jump gives 7 + 20 - 7 - 1 = 19,
                    // one short of the stop at 20, so update()'s next step lands on the boundary.
                    // For a 15-character page the result is cut to 14, and update() then stops at
                    // 15, the length.
                    if(revealStep >= currentStrings[dialogPage][1].length()) {
                        revealStep = (short)(currentStrings[dialogPage][1].length() - 1);
                    }
                }
            } else {
                // Page turn: the next row's portrait is loaded and revealStep returns to -2,
                // replaying the two opening frames of the box.
                ++dialogPage;
                if(dialogPage >= currentStrings.length) {
                    revealStep = -2;
                    dialogPage = 0;
                    // After the last page, state 1 lets tick() run the next scripted event.
                    changeState(state, (byte)1);
                } else {
                    loadPortrait(currentStrings[dialogPage][0]);
                    revealStep = -2;
                }
            }
        }

    }

    /**
     * Shop menu (state 18): up and down cycle subSelection over three rows, and the right soft key
     * returns straight to the map with subSelection 0. Confirm builds a list and starts its
     * opening slide. Row 0 lists shopIndex's stock (-13, then buy list 19). Row 1 calls
     * buildWeaponList(4), the call the sell list's weapon tab makes (-15, then sell list 20). Row
     * 2 lists the craftable ids (-17, then prompt 24).
     */
    private void handleShopMenuKey(int key) {
        switch(key) {
        case KEY_SOFT_RIGHT:
            subSelection = 0;
            changeState(state, (byte)0);
            break;
        case KEY_SOFT_LEFT:
        case KEY_FIRE:
            if(subSelection == 0) {
                displayList = null;
                displayList = new Vector();
                int j;
                // Group 6 opens on tab 5 and passes each id to addMaterialToList. Every other group
                // opens on tab 0 and passes each id to addWeaponToList.
                if(shopIndex == 6) {
                    // Row 6 stocks materials, so its list opens on tab 5, the tab where the craft
                    // list also uses addMaterialToList.
                    tab = 5;

                    for(j = 0; j < GameConfigData.shopStockIds[shopIndex].length; ++j) {
                        addMaterialToList(GameConfigData.shopStockIds[shopIndex][j]);
                    }
                } else {
                    tab = 0;

                    for(j = 0; j < GameConfigData.shopStockIds[shopIndex].length; ++j) {
                        addWeaponToList(GameConfigData.shopStockIds[shopIndex][j]);
                    }
                }

                selection = 0;
                scrollTop = 0;
                if(!displayList.isEmpty()) {
                    highlightedItem = (MonsterRecord)displayList.elementAt(0);
                } else {
                    highlightedItem = null;
                }

                // All three rows lay out the list with the same 156, 90, 140 and paddedLineHeight
                // that the item and inlay lists use; only the skill list passes 114 as the second
                // value.
                layoutList(156, 90, 140, GameConfigData.paddedLineHeight);
                slideStep = 0;
                changeState(state, (byte)-13);
            } else if(subSelection == 1) {
                tab = 0;
                selection = 0;
                scrollTop = 0;
                // The sell list opens with buildWeaponList(4), the same call handleSellListKey
                // makes for tab 0.
                buildWeaponList((byte)4);
                if(!displayList.isEmpty()) {
                    highlightedItem = (MonsterRecord)displayList.elementAt(0);
                } else {
                    highlightedItem = null;
                }

                layoutList(156, 90, 140, GameConfigData.paddedLineHeight);
                slideStep = 0;
                changeState(state, (byte)-15);
            } else {
                displayList = null;
                displayList = new Vector();
                tab = 0;

                for(int j = 0; j < GameConfigData.craftableItemIds[shopIndex].length; ++j) {
                    addWeaponToList(GameConfigData.craftableItemIds[shopIndex][j]);
                }

                selection = 0;
                scrollTop = 0;
                if(!displayList.isEmpty()) {
                    highlightedItem = (MonsterRecord)displayList.elementAt(0);
                } else {
                    highlightedItem = null;
                }

                layoutList(156, 90, 140, GameConfigData.paddedLineHeight);
                slideStep = 0;
                changeState(state, (byte)-17);
            }
            break;
        case KEY_DOWN:
            // Adding 1 modulo 3 wraps row 2 back to 0. The up case adds 2 instead, so row 0 goes
            // to 2.
            subSelection = (short)((subSelection + 1) % 3);
            break;
        case KEY_UP:
            subSelection = (short)((subSelection + 2) % 3);
            break;
        default:
            break;
        }

    }

    /**
     * Only starts the fade-out. update() in state 48 then steps revealStep down to 0 and moves to
     * the next page or leaves the screen.
     */
    private void handleCgSceneKey(int key) {
        if(key != KEY_DOWN) {
            // Any key other than -2 sets fadingOut. From then on drawCgScene shows the text only while
            // revealStep is above 0.
            fadingOut = true;
        }

    }

    /**
     * Fills GameScene.monsters and switches to state 4, which hands over to the battle scene five
     * frames later. A random encounter (scripted false) takes its monster count from
     * Random.between(1, 3) and its ids from requestedIds, and allows escape. A scripted battle
     * takes the ids in order into monsterCount slots and forbids escape. Both paths put every
     * member with inParty set into mode 5.
     */
    public void startBattle(boolean scripted, int monsterCount, short[] requestedIds) {
        int j;
        int k;
        if(!scripted) {
            // count starts at the number of ids and loses one for each negative id. After the
            // descending sort those are all at the end, so indexes 0..count - 1 hold only
            // non-negative ids. requestedIds is sorted in place, so the caller's array changes
            // order.
            int count = requestedIds.length;
            slideStep = 0;
            GameScene.monsters = new Monster[Random.between(1, 3)];
            mapRenderer.monsterCount = (byte)GameScene.monsters.length;
            int[] order = Random.permutation(GameScene.monsters.length);

            // Sort the ids in descending order so unused (negative) ids end up last
            for(j = 0; j < requestedIds.length - 1; ++j) {
                for(k = 0; k < requestedIds.length - 1 - j; ++k) {
                    if(requestedIds[k] < requestedIds[k + 1]) {
                        short tmp = requestedIds[k];
                        requestedIds[k] = requestedIds[k + 1];
                        requestedIds[k + 1] = tmp;
                    }
                }
            }

            for(j = 0; j < requestedIds.length; ++j) {
                if(requestedIds[j] < 0) {
                    --count;
                }
            }

            for(j = 0; j < GameScene.monsters.length; ++j) {
                GameScene.monsters[j] = new Monster();
                GameScene.monsters[j].loadMonster(requestedIds[Random.between(0, count - 1)]);
                // spriteIndex is one less than this slot's entry in order, or forced to 1 for a
                // lone monster. The sort below then arranges the monsters by spriteIndex, smallest
                // first.
                GameScene.monsters[j].spriteIndex = (byte)(order[j] - 1);
                if(GameScene.monsters.length == 1) {
                    GameScene.monsters[j].spriteIndex = 1;
                }
            }

            for(j = 0; j < GameScene.monsters.length - 1; ++j) {
                for(k = 0; k < GameScene.monsters.length - 1 - j; ++k) {
                    if(GameScene.monsters[k].spriteIndex > GameScene.monsters[k + 1].spriteIndex) {
                        Monster tmp = GameScene.monsters[k];
                        GameScene.monsters[k] = GameScene.monsters[k + 1];
                        GameScene.monsters[k + 1] = tmp;
                    }
                }
            }

            // Members marked inParty enter mode 5 before the scene changes; members beyond
            // partySize are not touched.
            for(j = 0; j < partySize; ++j) {
                if(party[j].inParty) {
                    party[j].mode = 5;
                }
            }

            // Random encounters allow escape, while the scripted branch below sets canEscape to
            // false.
            GameScene.canEscape = true;
            changeState(state, (byte)4);
        } else {
            // In this branch the ids are used in the given order, not drawn at random. Every entry
            // other than -1 takes one slot, so requestedIds must hold at most monsterCount such entries;
            // fewer leave null slots at the end. Other negative ids are not skipped here.
            GameScene.monsters = new Monster[monsterCount];
            mapRenderer.monsterCount = (byte)monsterCount;
            int filled = 0;

            // Example: ids {12, -1, 7} with monsterCount 2 put monster 12 in slot 0 with
            // spriteIndex 0 and monster 7 in slot 1 with spriteIndex 1, unless the event's own
            // monsterCount is 1.
            for(k = 0; k < requestedIds.length; ++k) {
                if(requestedIds[k] != -1) {
                    GameScene.monsters[filled] = new Monster();
                    GameScene.monsters[filled].loadMonster(requestedIds[k]);
                    GameScene.monsters[filled].spriteIndex = (byte)filled;
                    // When the event names one monster, it takes position 1.
                    if(Enemy.events[Enemy.groupStart].monsterCount == 1) {
                        GameScene.monsters[filled].spriteIndex = 1;
                    }

                    ++filled;
                }
            }

            GameScene.canEscape = false;

            for(j = 0; j < partySize; ++j) {
                if(party[j].inParty) {
                    party[j].mode = 5;
                }
            }

            changeState(state, (byte)4);
        }
    }

    /**
     * Main menu (state 2): left and right move menuIndex around seven entries, and confirm opens
     * the entry through runMenuAction. The right soft key restores the map music before the
     * closing slide -1 returns to the map. Up and down do nothing.
     */
    private void handleMainMenuKey(int key) {
        switch(key) {
        case KEY_SOFT_RIGHT:
            setMapMusic(mapRenderer.mapId);
            playSound(musicTrack, -1);
            slideStep = 0;
            changeState(state, (byte)-1);
            break;
        case KEY_SOFT_LEFT:
        case KEY_FIRE:
            this.runMenuAction();
            break;
        case KEY_RIGHT:
            ++menuIndex;
            menuIndex = (byte)(menuIndex % 7);
            break;
        case KEY_LEFT:
            // Adding 6 before the modulo steps back one with wraparound: entry 0 becomes 6.
            menuIndex = (byte)(menuIndex + 6);
            menuIndex = (byte)(menuIndex % 7);
        case KEY_DOWN:
        case KEY_UP:
        }

    }

    /**
     * Opens the screen for the highlighted main menu entry. Entries 0 to 4 reset the selection
     * state their screen reads and start its opening slide: status -3, equipment -5, items -11,
     * skills -19, inlay -21. Entry 5 shows the story hint in state 43, and entry 6 opens the
     * system menu through -23. handleHelpKey repeats the same preparation once a help chapter has
     * been read through.
     */
    private void runMenuAction() {
        switch(menuIndex) {
        case 0:
            // Each of entries 0 to 4 is gated by the save slot flag at index entry + 1. A zero
            // flag stores that index in helpChapter and opens state 70 instead of the screen.
            if(GameConfigData.helpSeenFlags[1] == 0) {
                helpChapter = 1;
                changeState(state, (byte)70);
                break;
            }

            cursorIndex = 0;
            slideStep = 0;
            changeState(state, (byte)-3);
            break;
        case 1:
            if(GameConfigData.helpSeenFlags[2] == 0) {
                helpChapter = 2;
                changeState(state, (byte)70);
                break;
            }

            cursorIndex = 0;
            scrollTop = 0;
            selection = 0;
            equipTab = 0;
            // hero is the member whose level and current equipment handleEquipListKey checks
            // against.
            hero = party[cursorIndex];
            slideStep = 0;
            changeState(state, (byte)-5);
            break;
        case 2:
            if(GameConfigData.helpSeenFlags[3] == 0) {
                helpChapter = 3;
                changeState(state, (byte)70);
                break;
            }

            tab = 0;
            selection = 0;
            scrollTop = 0;
            // Item lists open on tab 0, built by buildWeaponList(3), the same call
            // handleItemListKey makes for that tab. Here layoutList runs before the build.
            layoutList(156, 90, 140, GameConfigData.paddedLineHeight);
            buildWeaponList((byte)3);
            if(!displayList.isEmpty()) {
                highlightedItem = (MonsterRecord)displayList.elementAt(0);
            } else {
                highlightedItem = null;
            }

            slideStep = 0;
            changeState(state, (byte)-11);
            break;
        case 3:
            if(GameConfigData.helpSeenFlags[4] == 0) {
                helpChapter = 4;
                changeState(state, (byte)70);
                break;
            }

            cursorIndex = 0;
            selection = 0;
            scrollTop = 0;
            // The skill list is laid out with 114 instead of 90 as its second value.
            layoutList(156, 114, 140, GameConfigData.paddedLineHeight);
            slideStep = 0;
            changeState(state, (byte)-19);
            break;
        case 4:
            if(GameConfigData.helpSeenFlags[5] == 0) {
                helpChapter = 5;
                changeState(state, (byte)70);
                break;
            }

            tab = 0;
            selection = 0;
            scrollTop = 0;
            layoutList(156, 90, 140, GameConfigData.paddedLineHeight);
            // Inlay opens on tab 0, built by buildWeaponList(5), as handleInlayListKey does for
            // that tab.
            buildWeaponList((byte)5);
            if(!displayList.isEmpty()) {
                highlightedItem = (MonsterRecord)displayList.elementAt(0);
            } else {
                highlightedItem = null;
            }

            slideStep = 0;
            changeState(state, (byte)-21);
            break;
        case 5:
            setHint(Unit.storyStage);
            changeState(state, (byte)43);
            break;
        case 6:
            // The system menu opens with its first entry highlighted.
            menuIndex = 0;
            slideStep = 0;
            changeState(state, (byte)-23);
        }

    }

    /**
     * Save slot list (state 5): up and down cycle three slots, and confirm starts the save
     * sequence in state 7, which writes slot cursor after 21 frames. The right soft key closes
     * back to the system menu through -31.
     */
    private void handleSaveSlotKey(int key) {
        switch(key) {
        case KEY_SOFT_RIGHT:
            slideStep = 0;
            changeState(state, (byte)-31);
            break;
        case KEY_SOFT_LEFT:
        case KEY_FIRE:
            // Confirm goes straight to the saving footer with no slide, because the slot panel
            // stays on screen.
            changeState(state, (byte)7);
            break;
        case KEY_RIGHT:
        case KEY_LEFT:
        default:
            break;
        case KEY_DOWN:
            // cursor is a byte, so it is wrapped by hand after each step.
            ++cursor;
            if(cursor > 2) {
                cursor = 0;
            }

            // Moving the cursor cycles over the three entries 0 to 2. It calls setHint for the
            // new target straight away and clears scrollTick.
            setHint(slotQuestIndices[cursor]);
            scrollTick = 0;
            break;
        case KEY_UP:
            --cursor;
            if(cursor < 0) {
                cursor = 2;
            }

            setHint(slotQuestIndices[cursor]);
            scrollTick = 0;
        }

    }

    /**
     * Load slot list (state 6): the same cursor handling as the save list; the right soft key
     * closes through -35.
     */
    private void handleLoadSlotKey(int key) {
        switch(key) {
        case KEY_SOFT_RIGHT:
            slideStep = 0;
            changeState(state, (byte)-35);
            break;
        case KEY_SOFT_LEFT:
        case KEY_FIRE:
            // Only a slot whose Progress.slotLevels entry is above -1 can be chosen. saveGame
            // stores the leader's level there, and state 55 calls loadGame(cursor) five frames
            // later.
            if(Progress.slotLevels[cursor] > -1) {
                changeState(state, (byte)55);
            }
            break;
        case KEY_RIGHT:
        case KEY_LEFT:
        default:
            break;
        case KEY_DOWN:
            ++cursor;
            if(cursor > 2) {
                cursor = 0;
            }

            setHint(slotQuestIndices[cursor]);
            scrollTick = 0;
            break;
        case KEY_UP:
            --cursor;
            if(cursor < 0) {
                cursor = 2;
            }

            setHint(slotQuestIndices[cursor]);
            scrollTick = 0;
        }

    }

    /**
     * Item list (state 12): left and right cycle six tabs, each rebuilt by its builder (weapons,
     * armour, helmets and accessories with argument 3, then consumables, then key items with 0).
     * Up and down move within the list, key 3 opens the info view 58, and the right soft key
     * closes through -12.
     */
    private void handleItemListKey(int key) {
        switch(key) {
        case KEY_SOFT_RIGHT:
            slideStep = 0;
            changeState(state, (byte)-12);
            break;
        case KEY_SOFT_LEFT:
        case KEY_FIRE:
            // Only items of itemType 8, 9 or 10 can be used from this list. The item is kept in
            // selectedItem, and the choice of party member starts at member 0.
            if(highlightedItem != null && (highlightedItem.itemType == 8 || highlightedItem.itemType == 9 || highlightedItem.itemType == 10)) {
                selectedItem = highlightedItem;
                cursorIndex = 0;
                changeState(state, (byte)13);
            }
            break;
        case KEY_RIGHT:
            ++tab;
            tab %= 6;
            if(tab == 0) {
                buildWeaponList((byte)3);
            } else if(tab == 1) {
                buildArmorList((byte)3);
            } else if(tab == 2) {
                buildHelmetList((byte)3);
            } else if(tab == 3) {
                buildAccessoryList((byte)3);
            } else if(tab == 4) {
                buildConsumableList();
            } else {
                buildKeyItemList((byte)0);
            }

            scrollTop = 0;
            selection = 0;
            if(!displayList.isEmpty()) {
                highlightedItem = (MonsterRecord)displayList.elementAt(0);
            } else {
                highlightedItem = null;
            }
            break;
        case KEY_LEFT:
            // Adding 5 before % 6 steps back one tab: tab 0 becomes 5.
            tab += 5;
            tab %= 6;
            if(tab == 0) {
                buildWeaponList((byte)3);
            } else if(tab == 1) {
                buildArmorList((byte)3);
            } else if(tab == 2) {
                buildHelmetList((byte)3);
            } else if(tab == 3) {
                buildAccessoryList((byte)3);
            } else if(tab == 4) {
                buildConsumableList();
            } else {
                buildKeyItemList((byte)0);
            }

            scrollTop = 0;
            selection = 0;
            if(!displayList.isEmpty()) {
                highlightedItem = (MonsterRecord)displayList.elementAt(0);
            } else {
                highlightedItem = null;
            }
            break;
        case KEY_DOWN:
            if(highlightedItem != null) {
                // moveCursor returns the new index from the list size, the visible row count and
                // the old index, and the result indexes displayList directly.
                selection = moveCursor(KEY_DOWN, displayList.size(), visibleRows, selection);
                highlightedItem = (MonsterRecord)displayList.elementAt(selection);
            }
            break;
        case KEY_UP:
            if(highlightedItem != null) {
                selection = moveCursor(KEY_UP, displayList.size(), visibleRows, selection);
                highlightedItem = (MonsterRecord)displayList.elementAt(selection);
            }
            break;
        case KEY_NUM3:
            scrollTick = 0;
            changeState(state, (byte)58);
        }

    }

    /**
     * Info view of the item list (state 58). Navigation keys clear scrollTick and reuse
     * handleItemListKey, whose navigation cases never change state, so the view stays open while
     * the entry changes.
     */
    private void handleItemInfoKey(int key) {
        switch(key) {
        case KEY_SOFT_RIGHT:
            changeState(state, (byte)12);
            break;
        case KEY_SOFT_LEFT:
        case KEY_FIRE:
            // Confirm is passed on as -6, which handleItemListKey handles the same way as -5. Unlike
            // there, -7 here leads to state 12.
            this.handleItemListKey(KEY_SOFT_LEFT);
            break;
        case KEY_RIGHT:
            scrollTick = 0;
            this.handleItemListKey(KEY_RIGHT);
            break;
        case KEY_LEFT:
            scrollTick = 0;
            this.handleItemListKey(KEY_LEFT);
            break;
        case KEY_DOWN:
            scrollTick = 0;
            this.handleItemListKey(KEY_DOWN);
            break;
        case KEY_UP:
            scrollTick = 0;
            this.handleItemListKey(KEY_UP);
        }

    }

    /**
     * State 13 only shows a prompt. update() has no timer for it, so one of the three action keys
     * is needed to reach member choice in state 14.
     */
    private void handleItemTargetKey(int key) {
        switch(key) {
        case KEY_SOFT_RIGHT:
        case KEY_SOFT_LEFT:
        case KEY_FIRE:
            slideStep = 0;
            changeState(state, (byte)14);
        }

    }

    /**
     * Member choice for an item (state 14): left and right pick cursorIndex, confirm uses the
     * highlighted item on that member, and the right soft key returns to the list. With no
     * selectedItem, confirm shows state 17 instead.
     */
    private void handleItemUseKey(int key) {
        switch(key) {
        case KEY_SOFT_RIGHT:
            cursorIndex = 0;
            changeState(state, (byte)12);
            break;
        case KEY_SOFT_LEFT:
        case KEY_FIRE:
            if(selectedItem != null) {
                // Refuse items that would restore only values that are already full
                if(party[cursorIndex].mp == party[cursorIndex].maxMp && party[cursorIndex].hp == party[cursorIndex].maxHp) {
                    // Both bars full: an item with an hp bonus is refused (15), otherwise one with
                    // an mp bonus (16). Hp full alone refuses an item with only an hp bonus, and
                    // mp full alone refuses one with only an mp bonus. itemType 9 is never
                    // refused. Example: a member at full hp and half mp can still use an item with
                    // both bonuses.
                    if(highlightedItem.hpBonus != 0 && highlightedItem.itemType != 9) {
                        changeState(state, (byte)15);
                        return;
                    }

                    if(highlightedItem.mpBonus != 0 && highlightedItem.itemType != 9) {
                        changeState(state, (byte)16);
                        return;
                    }
                } else if(party[cursorIndex].hp == party[cursorIndex].maxHp) {
                    if(highlightedItem.hpBonus != 0 && highlightedItem.mpBonus == 0 && highlightedItem.itemType != 9) {
                        changeState(state, (byte)15);
                        return;
                    }
                } else if(party[cursorIndex].mp == party[cursorIndex].maxMp && highlightedItem.mpBonus != 0 && highlightedItem.hpBonus == 0 && highlightedItem.itemType != 9) {
                    changeState(state, (byte)16);
                    return;
                }

                // The sound plays before useItem, and the consumable list is rebuilt right after,
                // since the use can remove the item.
                playSound(10, 1);
                useItem(party[cursorIndex], highlightedItem);
                buildConsumableList();
                // containsItem is checked after the rebuild, so the selection moves only when the
                // last copy is gone. With selectedItem then null, the next confirm shows state 17.
                if(!containsItem(selectedItem)) {
                    selectedItem = null;
                    if(!displayList.isEmpty()) {
                        selection = 0;
                        scrollTop = 0;
                        highlightedItem = (MonsterRecord)displayList.elementAt(selection);
                    } else {
                        highlightedItem = null;
                    }
                }
                break;
            }

            changeState(state, (byte)17);
            break;
        case KEY_RIGHT:
            // Right and left wrap over partySize. Left adds partySize - 1, so the sum never goes
            // negative.
            cursorIndex = (byte)((cursorIndex + 1) % partySize);
            break;
        case KEY_LEFT:
            cursorIndex = (byte)((cursorIndex + partySize - 1) % partySize);
        case KEY_DOWN:
        case KEY_UP:
        }

    }

    /**
     * State 34 returns to the skill list; update() has no timer for it.
     */
    private void handleNoManaKey(int key) {
        switch(key) {
        case KEY_SOFT_RIGHT:
        case KEY_SOFT_LEFT:
        case KEY_FIRE:
            changeState(state, (byte)30);
        }

    }

    /**
     * State 33 returns to target choice in state 32.
     */
    private void handleSkillStatFullKey(int key) {
        switch(key) {
        case KEY_SOFT_RIGHT:
        case KEY_SOFT_LEFT:
        case KEY_FIRE:
            changeState(state, (byte)32);
        }

    }

    /**
     * State 35 returns to target choice in state 32, where another target can be chosen or the
     * right soft key used.
     */
    private void handleTargetNoManaKey(int key) {
        switch(key) {
        case KEY_SOFT_RIGHT:
        case KEY_SOFT_LEFT:
        case KEY_FIRE:
            changeState(state, (byte)32);
        }

    }

    /**
     * State 15 returns to member choice in state 14.
     */
    private void handleStatFullKey(int key) {
        switch(key) {
        case KEY_SOFT_RIGHT:
        case KEY_SOFT_LEFT:
        case KEY_FIRE:
            changeState(state, (byte)14);
        }

    }

    /**
     * State 16 also returns to member choice in state 14.
     */
    private void handleTargetStatFullKey(int key) {
        switch(key) {
        case KEY_SOFT_RIGHT:
        case KEY_SOFT_LEFT:
        case KEY_FIRE:
            changeState(state, (byte)14);
        }

    }

    /**
     * State 17 also returns to member choice in state 14.
     */
    private void handleItemUsedUpKey(int key) {
        switch(key) {
        case KEY_SOFT_RIGHT:
        case KEY_SOFT_LEFT:
        case KEY_FIRE:
            changeState(state, (byte)14);
        }

    }

    /**
     * Target choice for a skill (state 32): left and right move selectedMember over partySize
     * while cursorIndex stays the caster. The right soft key returns to the skill list with the
     * target reset.
     */
    private void handleSkillUseKey(int key) {
        switch(key) {
        case KEY_SOFT_RIGHT:
            selectedMember = 0;
            changeState(state, (byte)30);
            break;
        case KEY_SOFT_LEFT:
        case KEY_FIRE:
            // The casting member's mp must cover the skill's mpCost, otherwise state 35
            // follows. A target already at full hp is refused with state 33. A successful use stays in
            // this state.
            if(party[cursorIndex].mp >= party[cursorIndex].skills[selection].mpCost) {
                if(party[selectedMember].hp == party[selectedMember].maxHp) {
                    changeState(state, (byte)33);
                    return;
                }

                playSound(10, 1);
                // The mp check repeats on every confirm, because the screen stays in state 32
                // after a cast, when the caster's mp may already be lower.
                castHealSkill(party[selectedMember], party[cursorIndex].skills[selection].id);
            } else {
                changeState(state, (byte)35);
            }

            return;
        case KEY_RIGHT:
            selectedMember = (byte)((selectedMember + 1) % partySize);
            break;
        case KEY_LEFT:
            selectedMember = (byte)((selectedMember + partySize - 1) % partySize);
        case KEY_DOWN:
        case KEY_UP:
        }

    }

   /**
    * Skill list (state 30) for member cursorIndex: left and right change member and return the
    * list to the top, and up and down move through that member's skillCount entries. Key 3 opens
    * the info view 57, and the right soft key closes through -20.
    */
   private void handleSkillListKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
            slideStep = 0;
            changeState(state, (byte) -20);
            break;
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            // Only heal entries react to confirm, and other entries ignore it.
            if (party[cursorIndex].skills[selection].targetsOneAlly) {
               // A member whose mp is below the skill's mpCost goes to state 34. Otherwise
               // selectedMember and slideStep are cleared before moving to state 31.
               if (party[cursorIndex].mp < party[cursorIndex].skills[selection].mpCost) {
                  changeState(state, (byte) 34);
               } else {
                  selectedMember = 0;
                  slideStep = 0;
                  changeState(state, (byte) 31);
               }
            }
            break;
         case KEY_RIGHT:
            selection = 0;
            scrollTop = 0;
            cursorIndex += 1;
            cursorIndex %= partySize;
            break;
         case KEY_LEFT:
            selection = 0;
            scrollTop = 0;
            cursorIndex += partySize - 1;
            cursorIndex %= partySize;
            break;
         case KEY_DOWN:
            // moveCursor gets the member's skillCount as the list size, since the skill list is
            // not kept in displayList.
            selection = moveCursor(KEY_DOWN, party[cursorIndex].skillCount, visibleRows, selection);
            break;
         case KEY_UP:
            selection = moveCursor(KEY_UP, party[cursorIndex].skillCount, visibleRows, selection);
            break;
         case KEY_NUM3:
            scrollTick = 0;
            changeState(state, (byte) 57);
            break;
      }
   }

   /**
    * This is the menu variant of handleSkillListKey. Here -7 goes to state 30 instead of -20,
    * navigation keys clear scrollTick before delegating, -5 is forwarded as -6, and key 51 is
    * ignored.
    */
   private void handleSkillInfoKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
            changeState(state, (byte) 30);
            break;
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            handleSkillListKey(KEY_SOFT_LEFT);
            break;
         case KEY_RIGHT:
            scrollTick = 0;
            handleSkillListKey(KEY_RIGHT);
            break;
         case KEY_LEFT:
            scrollTick = 0;
            handleSkillListKey(KEY_LEFT);
            break;
         case KEY_DOWN:
            scrollTick = 0;
            handleSkillListKey(KEY_DOWN);
            break;
         case KEY_UP:
            scrollTick = 0;
            handleSkillListKey(KEY_UP);
            break;
      }
   }

   /**
    * State 31 shows the target prompt. A key, or 40 frames in update(), opens target choice.
    */
   private void handleSkillTargetKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            slideStep = 0;
            changeState(state, (byte) 32);
            break;
      }
   }

   /**
    * State 36 shows the inlay prompt. A key, or 40 frames in update(), opens the list.
    */
   private void handleInlaySelectKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            slideStep = 0;
            changeState(state, (byte) 37);
            break;
      }
   }

   /**
    * Inlay list (state 37) with two equipment tabs built with argument 5. Confirm remembers the
    * highlighted item in craftItem, builds its candidates on tab 5 and shows the prompt state 38.
    * Key 3 opens info 65, and the right soft key closes through -22.
    */
   private void handleInlayListKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
            slideStep = 0;
            changeState(state, (byte) -22);
            break;
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            if (highlightedItem != null) {
               // craftItem holds the chosen entry because rebuilding displayList below
               // reassigns highlightedItem.
               craftItem = highlightedItem;
               tab = 5;
               selection = 0;
               scrollTop = 0;
               if (craftItem.itemType != 3 && craftItem.itemType != 4) {
                  buildKeyItemList((byte) 3);
               } else {
                  buildKeyItemList((byte) 4);
               }
               if (!displayList.isEmpty()) {
                  highlightedItem = (MonsterRecord) displayList.elementAt(0);
               } else {
                  highlightedItem = null;
               }
               changeState(state, (byte) 38);
            }
            break;
         case KEY_RIGHT:
         case KEY_LEFT:
            // There are only two tabs here, so both directions toggle between tab 0 (weapon list)
            // and tab 1 (armor list).
            if (tab == 0) {
               tab = 1;
            } else {
               tab = 0;
            }
            if (tab == 0) {
               buildWeaponList((byte) 5);
            } else {
               buildArmorList((byte) 5);
            }
            selection = 0;
            scrollTop = 0;
            if (!displayList.isEmpty()) {
               highlightedItem = (MonsterRecord) displayList.elementAt(0);
            } else {
               highlightedItem = null;
            }
            break;
         case KEY_DOWN:
            // Every rebuild in this screen sets highlightedItem to null only when the list is empty,
            // so this guard keeps elementAt away from an empty displayList.
            if (highlightedItem != null) {
               selection = moveCursor(KEY_DOWN, displayList.size(), visibleRows, selection);
               highlightedItem = (MonsterRecord) displayList.elementAt(selection);
            }
            break;
         case KEY_UP:
            if (highlightedItem != null) {
               selection = moveCursor(KEY_UP, displayList.size(), visibleRows, selection);
               highlightedItem = (MonsterRecord) displayList.elementAt(selection);
            }
            break;
         case KEY_NUM3:
            scrollTick = 0;
            changeState(state, (byte) 65);
            break;
      }
   }

   /**
    * This is the menu variant of handleInlayListKey. Here -7 goes to state 37, navigation keys
    * clear scrollTick before delegating, -5 is forwarded as -6, and key 51 is ignored.
    */
   private void handleInlayListInfoKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
            changeState(state, (byte) 37);
            break;
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            handleInlayListKey(KEY_SOFT_LEFT);
            break;
         case KEY_RIGHT:
            scrollTick = 0;
            handleInlayListKey(KEY_RIGHT);
            break;
         case KEY_LEFT:
            scrollTick = 0;
            handleInlayListKey(KEY_LEFT);
            break;
         case KEY_DOWN:
            scrollTick = 0;
            handleInlayListKey(KEY_DOWN);
            break;
         case KEY_UP:
            scrollTick = 0;
            handleInlayListKey(KEY_UP);
            break;
      }
   }

   /**
    * State 38 shows the candidate prompt. A key, or 40 frames in update(), opens the candidate
    * list.
    */
   private void handleGemSelectKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            slideStep = 0;
            changeState(state, (byte) 39);
            break;
      }
   }

   /**
    * Candidate list (state 39) for craftItem: confirm asks in state 40, key 3 opens info 66, and
    * the right soft key returns to the equipment list.
    */
   private void handleGemListKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
            // Leaving the detail screen restores tab 0 and rebuilds the weapon list with argument 5
            // before returning to state 37.
            tab = 0;
            // tab, selection and scrollTop return to the top before the rebuild, so the equipment
            // list opens on its first entry.
            selection = 0;
            scrollTop = 0;
            buildWeaponList((byte) 5);
            if (!displayList.isEmpty()) {
               highlightedItem = (MonsterRecord) displayList.elementAt(0);
            } else {
               highlightedItem = null;
            }
            changeState(state, (byte) 37);
            break;
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            if (highlightedItem != null) {
               // selectedItem records the entry to transfer, and handleInlayConfirmKey acts only while
               // it is non-null.
               selectedItem = highlightedItem;
               changeState(state, (byte) 40);
            }
            break;
         case KEY_DOWN:
            if (highlightedItem != null) {
               selection = moveCursor(KEY_DOWN, displayList.size(), visibleRows, selection);
               highlightedItem = (MonsterRecord) displayList.elementAt(selection);
            }
            break;
         case KEY_UP:
            if (highlightedItem != null) {
               selection = moveCursor(KEY_UP, displayList.size(), visibleRows, selection);
               highlightedItem = (MonsterRecord) displayList.elementAt(selection);
            }
            break;
         case KEY_NUM3:
            scrollTick = 0;
            changeState(state, (byte) 66);
            break;
      }
   }

   /**
    * This is the menu variant of handleGemListKey. Here -7 goes to state 39 without rebuilding the
    * weapon list, and -4 and -3 are ignored.
    */
   private void handleGemListInfoKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
            changeState(state, (byte) 39);
            break;
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            handleGemListKey(KEY_SOFT_LEFT);
            break;
         case KEY_DOWN:
            scrollTick = 0;
            handleGemListKey(KEY_DOWN);
            break;
         case KEY_UP:
            scrollTick = 0;
            handleGemListKey(KEY_UP);
            break;
      }
   }

   // The '0' key sets a save slot flag, depending on the current event, after enough presses
   private void handleHelpKey(int key) {
      switch (key) {
         // The case label is the character '0', so it matches key code 48.
         case '0':
            // Events 1 and 2 need three presses: helpPage goes 1, 2, then 3, which passes the >
            // 2 test. Event 5 needs two presses, and events 3 and 4 fire on the first. helpPage
            // is reset only when an event fires.
            if (helpChapter == 1) {
               helpPage += 1;
               if (helpPage > 2) {
                  GameConfigData.helpSeenFlags[1] = 1;
                  helpPage = 0;
                  cursorIndex = 0;
                  slideStep = 0;
                  changeState(state, (byte) -3);
               }
            } else if (helpChapter == 2) {
               helpPage += 1;
               if (helpPage > 2) {
                  GameConfigData.helpSeenFlags[2] = 1;
                  helpPage = 0;
                  cursorIndex = 0;
                  scrollTop = 0;
                  selection = 0;
                  equipTab = 0;
                  // hero is set to member 0 here as well, as runMenuAction does for entry 1.
                  hero = party[cursorIndex];
                  slideStep = 0;
                  changeState(state, (byte) -5);
               }
            } else if (helpChapter == 3) {
               // Chapters 3 and 4 set their flag on the first press and open their screen at once.
               GameConfigData.helpSeenFlags[3] = 1;
               tab = 0;
               selection = 0;
               scrollTop = 0;
               layoutList(156, 90, 140, GameConfigData.paddedLineHeight);
               buildWeaponList((byte) 3);
               if (!displayList.isEmpty()) {
                  highlightedItem = (MonsterRecord) displayList.elementAt(0);
               } else {
                  highlightedItem = null;
               }
               slideStep = 0;
               changeState(state, (byte) -11);
            } else if (helpChapter == 4) {
               GameConfigData.helpSeenFlags[4] = 1;
               cursorIndex = 0;
               selection = 0;
               scrollTop = 0;
               layoutList(156, 114, 140, GameConfigData.paddedLineHeight);
               slideStep = 0;
               changeState(state, (byte) -19);
            } else if (helpChapter == 5) {
               helpPage += 1;
               if (helpPage > 1) {
                  GameConfigData.helpSeenFlags[5] = 1;
                  helpPage = 0;
                  tab = 0;
                  selection = 0;
                  scrollTop = 0;
                  layoutList(156, 90, 140, GameConfigData.paddedLineHeight);
                  buildWeaponList((byte) 5);
                  if (!displayList.isEmpty()) {
                     highlightedItem = (MonsterRecord) displayList.elementAt(0);
                  } else {
                     highlightedItem = null;
                  }
                  slideStep = 0;
                  changeState(state, (byte) -21);
               }
            }
            break;
      }
   }

   /**
    * Help text (state 71) leaves only on the right soft key, straight back to the system menu with
    * no slide.
    */
   private void handleHelpTextKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
            changeState(state, (byte) 44);
            break;
      }
   }

   /**
    * State 69: the left soft key goes to 56, which resets the script and session and hands over to
    * the title scene after five frames. The right soft key returns to the system menu, and fire
    * does nothing.
    */
   private void handleReturnToMenuKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
            changeState(state, (byte) 44);
            break;
         case KEY_SOFT_LEFT:
            changeState(state, (byte) 56);
            break;
      }
   }

   /**
    * Confirmation (state 40): the right soft key returns to the candidate list with nothing
    * changed.
    */
   private void handleInlayConfirmKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
            changeState(state, (byte) 39);
            break;
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            if (selectedItem != null) {
               // This case acts only while a transfer is pending, and the selected record and
               // entry are passed to enhanceItem.
               enhanceItem(craftItem, highlightedItem);
               // itemType 3 or 4 builds the key-item list with argument 4, and every other itemType uses
               // 3. This is the same rule handleInlayListKey uses.
               if (craftItem.itemType != 3 && craftItem.itemType != 4) {
                  buildKeyItemList((byte) 3);
               } else {
                  buildKeyItemList((byte) 4);
               }
               // If the pending entry is no longer found, selection and selectedItem move together
               // to the first entry. On an empty list both become null.
               if (!containsItem(selectedItem)) {
                  if (!displayList.isEmpty()) {
                     selection = 0;
                     scrollTop = 0;
                     highlightedItem = (MonsterRecord) displayList.elementAt(selection);
                     selectedItem = highlightedItem;
                  } else {
                     highlightedItem = null;
                     selectedItem = null;
                  }
               }
               // If upgrades is still below maxUpgrades, the equip flow stays open. Otherwise the list for the
               // next screen is rebuilt from itemType: 0 to 2 give the weapon list and 3 or 4 the
               // armor list. Any other itemType keeps the key-item list built above.
               if (craftItem.upgrades < craftItem.maxUpgrades) {
                  changeState(state, (byte) 41);
               } else {
                  if (craftItem.itemType == 0 || craftItem.itemType == 1 || craftItem.itemType == 2) {
                     buildWeaponList((byte) 5);
                  } else if (craftItem.itemType == 3 || craftItem.itemType == 4) {
                     buildArmorList((byte) 5);
                  }
                  changeState(state, (byte) 42);
               }
            }
            break;
      }
   }

   /**
    * State 41 returns to the candidate list on a key, or after 40 frames in update().
    */
   private void handleInlayDoneKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            slideStep = 0;
            changeState(state, (byte) 39);
            break;
      }
   }

   /**
    * State 42 returns to the equipment list, which handleInlayConfirmKey has already rebuilt for
    * item types 0 to 4.
    */
   private void handleBagFullKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            slideStep = 0;
            changeState(state, (byte) 37);
            break;
      }
   }

   /**
    * Status panel (state 9): left and right change the shown member with wraparound, and the right
    * soft key closes through -4. Up, down and confirm do nothing.
    */
   private void handleStatusKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
            slideStep = 0;
            changeState(state, (byte) -4);
            break;
         case KEY_RIGHT:
            cursorIndex = (byte) ((cursorIndex + 1) % partySize);
            break;
         case KEY_LEFT:
            cursorIndex = (byte) ((cursorIndex + partySize - 1) % partySize);
            break;
         default:
            break;
      }
   }

   /**
    * Equipment panel (state 10) for hero, party[cursorIndex]: up and down choose one of four
    * slots, and confirm lists candidates for that slot and opens them through -7 and -8. Left and
    * right switch member and return to slot 0, and key 3 opens info 59.
    */
   private void handleEquipKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
            slideStep = 0;
            scrollTop = 0;
            changeState(state, (byte) -6);
            break;
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            // Read this before selection is reset below. Rows 0 to 3 pick the weapon, armor,
            // helmet or accessory list for member cursorIndex and set the matching tab. Any
            // other value leaves displayList and tab unchanged.
            switch (selection) {
               case 0:
                  // The builders here receive the member index, where the item, shop and inlay
                  // lists pass 3, 4 or 5.
                  GameScreen.buildWeaponList(cursorIndex);
                  tab = 0;
                  break;
               case 1:
                  GameScreen.buildArmorList(cursorIndex);
                  tab = 1;
                  break;
               case 2:
                  GameScreen.buildHelmetList(cursorIndex);
                  tab = 2;
                  break;
               case 3:
                  GameScreen.buildAccessoryList(cursorIndex);
                  tab = 3;
                  break;
            }
            selection = 0;
            scrollTop = 0;
            if (!displayList.isEmpty()) {
               highlightedItem = (MonsterRecord) displayList.elementAt(0);
            } else {
               highlightedItem = null;
            }
            layoutList(156, 90, 140, GameConfigData.paddedLineHeight);
            slideStep = 0;
            changeState(state, (byte) -7);
            break;
         case KEY_RIGHT:
            cursorIndex = (byte) ((cursorIndex + 1) % partySize);
            hero = party[cursorIndex];
            scrollTop = 0;
            selection = 0;
            equipTab = 0;
            break;
         case KEY_LEFT:
            cursorIndex = (byte) ((cursorIndex + partySize - 1) % partySize);
            hero = party[cursorIndex];
            scrollTop = 0;
            selection = 0;
            equipTab = 0;
            break;
         case KEY_DOWN:
         case KEY_UP:
            // The row is a fixed list of four entries, paged at 110 / (charWidth + 4) rows; with
            // charWidth 6 that is 11 rows per page. equipTab and selection are kept equal,
            // so the confirm case reads the chosen row from selection.
            equipTab = (byte) moveCursor(key, 4, 110 / (GameConfigData.charWidth + 4), selection);
            selection = equipTab;
            break;
         case KEY_NUM3:
            changeState(state, (byte) 59);
            scrollTick = 0;
            break;
      }
   }

   /**
    * This is the menu variant of handleEquipKey. Here -7 goes to state 10 instead of -6,
    * navigation keys clear scrollTick first, and key 51 is ignored.
    */
   private void handleEquipInfoKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
            changeState(state, (byte) 10);
            break;
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            handleEquipKey(KEY_SOFT_LEFT);
            break;
         case KEY_RIGHT:
            scrollTick = 0;
            handleEquipKey(KEY_RIGHT);
            break;
         case KEY_LEFT:
            scrollTick = 0;
            handleEquipKey(KEY_LEFT);
            break;
         case KEY_DOWN:
            scrollTick = 0;
            handleEquipKey(KEY_DOWN);
            break;
         case KEY_UP:
            scrollTick = 0;
            handleEquipKey(KEY_UP);
            break;
      }
   }

   private void handleEquipListKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
            slideStep = 0;
            changeState(state, (byte) -9);
            break;
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            // highlightedItem is used here without a null check, so this confirm path expects a
            // selected entry.
            if (highlightedItem.requiredLevel > hero.level) {
               // An entry whose requiredLevel is above the hero's level goes to state -38 and
               // restarts levelWarningTick.
               levelWarningTick = 0;
               changeState(state, (byte) -38);
            } else {
               playSound(9, 1);
               // These are reference comparisons. The entry is equipped only when it is none of the
               // hero's four stat slots.
               if (highlightedItem != hero.weapon
                  && highlightedItem != hero.bodyArmor
                  && highlightedItem != hero.helmet
                  && highlightedItem != hero.accessory) {
                  equipItem(highlightedItem);
               }
               slideStep = 0;
               changeState(state, (byte) -9);
            }
            break;
         case KEY_DOWN:
            if (highlightedItem != null) {
               selection = moveCursor(KEY_DOWN, displayList.size(), visibleRows, selection);
               highlightedItem = (MonsterRecord) displayList.elementAt(selection);
            }
            break;
         case KEY_UP:
            if (highlightedItem != null) {
               selection = moveCursor(KEY_UP, displayList.size(), visibleRows, selection);
               highlightedItem = (MonsterRecord) displayList.elementAt(selection);
            }
            break;
         case KEY_NUM3:
            scrollTick = 0;
            changeState(state, (byte) 60);
            break;
      }
   }

   /**
    * This is the menu variant of handleEquipListKey. Here -7 goes to state 11, and -5 is
    * forwarded as -6, so the same null expectation on highlightedItem applies.
    */
   private void handleEquipListInfoKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
            changeState(state, (byte) 11);
            break;
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            handleEquipListKey(KEY_SOFT_LEFT);
            break;
         case KEY_DOWN:
            scrollTick = 0;
            handleEquipListKey(KEY_DOWN);
            break;
         case KEY_UP:
            scrollTick = 0;
            handleEquipListKey(KEY_UP);
            break;
      }
   }

   /**
    * Confirming spends gold and adds the entry by recordIndex. Both confirm and -7 end in
    * state 19.
    */
   private void handleBuyConfirmKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
            changeState(state, (byte) 19);
            break;
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            // The full price is subtracted with no check here. The confirm case of handleShopListKey
            // compares gold with price before choosing between states 21 and 23.
            Unit.gold -= highlightedItem.price;
            addItem(highlightedItem.recordIndex);
            changeState(state, (byte) 19);
            break;
      }
   }

   private void handleSellConfirmKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
            changeState(state, (byte) 20);
            break;
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            // This is integer division: price 10 adds 2, and price 3 adds 0.
            Unit.gold += highlightedItem.price / 4;
            removeItemObject(highlightedItem);
            // While copies remain, the list and selection stay as they are. Once the last copy is
            // removed, the current tab's list is rebuilt the same way handleSellListKey builds it, and
            // selection falls to the first entry or to null.
            if (!containsItem(highlightedItem)) {
               switch (tab) {
                  case 0:
                     buildWeaponList((byte) 4);
                     break;
                  case 1:
                     buildArmorList((byte) 4);
                     break;
                  case 2:
                     buildHelmetList((byte) 4);
                     break;
                  case 3:
                     buildAccessoryList((byte) 4);
                     break;
                  case 4:
                     buildConsumableList();
                     break;
                  case 5:
                     buildKeyItemList((byte) 0);
                     break;
               }
               if (!displayList.isEmpty()) {
                  selection = 0;
                  scrollTop = 0;
                  highlightedItem = (MonsterRecord) displayList.elementAt(selection);
               } else {
                  highlightedItem = null;
               }
            }
            changeState(state, (byte) 20);
            break;
      }
   }

   private void handleNoMoneyKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            slideStep = 0;
            changeState(state, (byte) 19);
      }
   }

   private void handleShopListKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
            slideStep = 0;
            changeState(state, (byte) -14);
            break;
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            if (highlightedItem != null) {
               // With enough gold the screen moves to state 21. Otherwise it clears slideStep
               // and goes to state 23.
               if (Unit.gold >= highlightedItem.price) {
                  changeState(state, (byte) 21);
               } else {
                  slideStep = 0;
                  changeState(state, (byte) 23);
               }
            }
            break;
         case KEY_RIGHT:
            // Tab switching is disabled when shopIndex is 6. Otherwise shopIndex must be a valid
            // row of GameConfigData.shopStockIds.
            if (shopIndex != 6) {
               tab += 1;
               tab %= 5;
               switch (tab) {
                  case 0:
                     if (!displayList.isEmpty()) {
                        displayList.removeAllElements();
                     }
                     // Tab 0 calls addWeaponToList for each group id, where the other tabs call an add
                     // method for each id.
                     for (int i = 0; i < GameConfigData.shopStockIds[shopIndex].length; i += 1) {
                        addWeaponToList(GameConfigData.shopStockIds[shopIndex][i]);
                     }
                     break;
                  case 1:
                     if (!displayList.isEmpty()) {
                        displayList.removeAllElements();
                     }
                     for (int i = 0; i < GameConfigData.shopStockIds[shopIndex].length; i += 1) {
                        addArmorToList(GameConfigData.shopStockIds[shopIndex][i]);
                     }
                     break;
                  case 2:
                     if (!displayList.isEmpty()) {
                        displayList.removeAllElements();
                     }
                     for (int i = 0; i < GameConfigData.shopStockIds[shopIndex].length; i += 1) {
                        addHelmetToList(GameConfigData.shopStockIds[shopIndex][i]);
                     }
                     break;
                  case 3:
                     if (!displayList.isEmpty()) {
                        displayList.removeAllElements();
                     }
                     for (int i = 0; i < GameConfigData.shopStockIds[shopIndex].length; i += 1) {
                        addAccessoryToList(GameConfigData.shopStockIds[shopIndex][i]);
                     }
                     break;
                  case 4:
                     if (!displayList.isEmpty()) {
                        displayList.removeAllElements();
                     }
                     for (int i = 0; i < GameConfigData.shopStockIds[shopIndex].length; i += 1) {
                        addConsumableToList(GameConfigData.shopStockIds[shopIndex][i]);
                     }
                     break;
               }
               selection = 0;
               scrollTop = 0;
               if (!displayList.isEmpty()) {
                  highlightedItem = (MonsterRecord) displayList.elementAt(0);
               } else {
                  highlightedItem = null;
               }
            }
            break;
         case KEY_LEFT:
            if (shopIndex != 6) {
               tab += 4;
               tab %= 5;
               switch (tab) {
                  case 0:
                     if (!displayList.isEmpty()) {
                        displayList.removeAllElements();
                     }
                     for (int i = 0; i < GameConfigData.shopStockIds[shopIndex].length; i += 1) {
                        addWeaponToList(GameConfigData.shopStockIds[shopIndex][i]);
                     }
                     break;
                  case 1:
                     if (!displayList.isEmpty()) {
                        displayList.removeAllElements();
                     }
                     for (int i = 0; i < GameConfigData.shopStockIds[shopIndex].length; i += 1) {
                        addArmorToList(GameConfigData.shopStockIds[shopIndex][i]);
                     }
                     break;
                  case 2:
                     if (!displayList.isEmpty()) {
                        displayList.removeAllElements();
                     }
                     for (int i = 0; i < GameConfigData.shopStockIds[shopIndex].length; i += 1) {
                        addHelmetToList(GameConfigData.shopStockIds[shopIndex][i]);
                     }
                     break;
                  case 3:
                     if (!displayList.isEmpty()) {
                        displayList.removeAllElements();
                     }
                     for (int i = 0; i < GameConfigData.shopStockIds[shopIndex].length; i += 1) {
                        addAccessoryToList(GameConfigData.shopStockIds[shopIndex][i]);
                     }
                     break;
                  case 4:
                     if (!displayList.isEmpty()) {
                        displayList.removeAllElements();
                     }
                     for (int i = 0; i < GameConfigData.shopStockIds[shopIndex].length; i += 1) {
                        addConsumableToList(GameConfigData.shopStockIds[shopIndex][i]);
                     }
                     break;
               }
               selection = 0;
               scrollTop = 0;
               if (!displayList.isEmpty()) {
                  highlightedItem = (MonsterRecord) displayList.elementAt(0);
               } else {
                  highlightedItem = null;
               }
            }
            break;
         case KEY_DOWN:
            if (highlightedItem != null) {
               selection = moveCursor(KEY_DOWN, displayList.size(), visibleRows, selection);
               highlightedItem = (MonsterRecord) displayList.elementAt(selection);
            }
            break;
         case KEY_UP:
            if (highlightedItem != null) {
               selection = moveCursor(KEY_UP, displayList.size(), visibleRows, selection);
               highlightedItem = (MonsterRecord) displayList.elementAt(selection);
            }
            break;
         case KEY_NUM3:
            scrollTick = 0;
            changeState(state, (byte) 61);
            break;
      }
   }

   /**
    * This is the menu variant of handleShopListKey. Here -7 goes to state 19 instead of -14, and
    * navigation keys clear scrollTick before delegating.
    */
   private void handleShopListInfoKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
            changeState(state, (byte) 19);
            break;
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            handleShopListKey(KEY_SOFT_LEFT);
            break;
         case KEY_RIGHT:
            scrollTick = 0;
            handleShopListKey(KEY_RIGHT);
            break;
         case KEY_LEFT:
            scrollTick = 0;
            handleShopListKey(KEY_LEFT);
            break;
         case KEY_DOWN:
            scrollTick = 0;
            handleShopListKey(KEY_DOWN);
            break;
         case KEY_UP:
            scrollTick = 0;
            handleShopListKey(KEY_UP);
            break;
      }
   }

   private void handleSellListKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
            changeState(state, (byte) -16);
            slideStep = 0;
            break;
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            if (highlightedItem != null) {
               changeState(state, (byte) 22);
            }
            break;
         case KEY_RIGHT:
            tab += 1;
            // There are six tabs here, one more than in handleShopListKey, so tab 5 wraps to 0.
            tab %= 6;
            switch (tab) {
               case 0:
                  buildWeaponList((byte) 4);
                  break;
               case 1:
                  buildArmorList((byte) 4);
                  break;
               case 2:
                  buildHelmetList((byte) 4);
                  break;
               case 3:
                  buildAccessoryList((byte) 4);
                  break;
               case 4:
                  buildConsumableList();
                  break;
               case 5:
                  buildKeyItemList((byte) 0);
                  break;
            }
            selection = 0;
            scrollTop = 0;
            if (!displayList.isEmpty()) {
               highlightedItem = (MonsterRecord) displayList.elementAt(0);
            } else {
               highlightedItem = null;
            }
            break;
         case KEY_LEFT:
            tab += 5;
            tab %= 6;
            switch (tab) {
               case 0:
                  buildWeaponList((byte) 4);
                  break;
               case 1:
                  buildArmorList((byte) 4);
                  break;
               case 2:
                  buildHelmetList((byte) 4);
                  break;
               case 3:
                  buildAccessoryList((byte) 4);
                  break;
               case 4:
                  buildConsumableList();
                  break;
               case 5:
                  buildKeyItemList((byte) 0);
                  break;
            }
            selection = 0;
            scrollTop = 0;
            if (!displayList.isEmpty()) {
               highlightedItem = (MonsterRecord) displayList.elementAt(0);
            } else {
               highlightedItem = null;
            }
            break;
         case KEY_DOWN:
            if (highlightedItem != null) {
               selection = moveCursor(KEY_DOWN, displayList.size(), visibleRows, selection);
               highlightedItem = (MonsterRecord) displayList.elementAt(selection);
            }
            break;
         case KEY_UP:
            if (highlightedItem != null) {
               selection = moveCursor(KEY_UP, displayList.size(), visibleRows, selection);
               highlightedItem = (MonsterRecord) displayList.elementAt(selection);
            }
            break;
         case KEY_NUM3:
            scrollTick = 0;
            changeState(state, (byte) 62);
            break;
      }
   }

   /**
    * This is the menu variant of handleSellListKey. Here -7 goes to state 20 instead of -16, and
    * navigation keys clear scrollTick before delegating.
    */
   private void handleSellListInfoKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
            changeState(state, (byte) 20);
            break;
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            handleSellListKey(KEY_SOFT_LEFT);
            break;
         case KEY_RIGHT:
            scrollTick = 0;
            handleSellListKey(KEY_RIGHT);
            break;
         case KEY_LEFT:
            scrollTick = 0;
            handleSellListKey(KEY_LEFT);
            break;
         case KEY_DOWN:
            scrollTick = 0;
            handleSellListKey(KEY_DOWN);
            break;
         case KEY_UP:
            scrollTick = 0;
            handleSellListKey(KEY_UP);
            break;
      }
   }

   private void handleCraftSelectKey(int key) {
      switch (key) {
         case KEY_SOFT_RIGHT:
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            slideStep = 0;
            changeState(state, STATE_CRAFT_LIST);
      }
   }

    private void handleCraftListKey(int key) {
        switch (key) {
            case KEY_UP:

                // highlightedItem is null only when the list is empty, so this test keeps elementAt
                // from running on an empty list; moveCursor's result is used as an index and must
                // stay inside displayList.
                if (highlightedItem != null) {
                    selection = moveCursor(KEY_UP, displayList.size(), visibleRows, selection);
                    highlightedItem = (MonsterRecord) displayList.elementAt(selection);

                }

                break;

            case KEY_DOWN:

                if (highlightedItem != null) {
                    selection = moveCursor(KEY_DOWN, displayList.size(), visibleRows, selection);
                    highlightedItem = (MonsterRecord) displayList.elementAt(selection);

                }

                break;

            case KEY_RIGHT:
                tab++;
                tab %= 6;
                switch (tab) {
                    case 0:

                        if (!displayList.isEmpty()) {
                            displayList.removeAllElements();
                        }
                        for (int i = 0; i < GameConfigData.craftableItemIds[shopIndex].length; i++) {
                            addWeaponToList(GameConfigData.craftableItemIds[shopIndex][i]);
                        }

                        break;
                    case 1:

                        if (!displayList.isEmpty()) {
                            displayList.removeAllElements();
                        }
                        for (int i = 0; i < GameConfigData.craftableItemIds[shopIndex].length; i++) {
                            addArmorToList(GameConfigData.craftableItemIds[shopIndex][i]);
                        }

                        break;
                    case 2:

                        if (!displayList.isEmpty()) {
                            displayList.removeAllElements();
                        }
                        for (int i = 0; i < GameConfigData.craftableItemIds[shopIndex].length; i++) {
                            addHelmetToList(GameConfigData.craftableItemIds[shopIndex][i]);
                        }

                        break;
                    case 3:

                        if (!displayList.isEmpty()) {
                            displayList.removeAllElements();
                        }
                        for (int i = 0; i < GameConfigData.craftableItemIds[shopIndex].length; i++) {
                            addAccessoryToList(GameConfigData.craftableItemIds[shopIndex][i]);
                        }

                        break;
                    case 4:

                        if (!displayList.isEmpty()) {
                            displayList.removeAllElements();
                        }
                        for (int i = 0; i < GameConfigData.craftableItemIds[shopIndex].length; i++) {
                            addConsumableToList(GameConfigData.craftableItemIds[shopIndex][i]);
                        }

                        break;
                    case 5:

                        if (!displayList.isEmpty()) {
                            displayList.removeAllElements();
                        }
                        for (int i = 0; i < GameConfigData.craftableItemIds[shopIndex].length; i++) {
                            addMaterialToList(GameConfigData.craftableItemIds[shopIndex][i]);
                        }

                        break;
                }

                // After any tab change the list position and scroll return to the top, and
                // highlightedItem is null when the new tab has no entries.
                selection = 0;
                scrollTop = 0;
                if (!displayList.isEmpty()) {
                    highlightedItem = (MonsterRecord) displayList.elementAt(0);
                } else {
                    highlightedItem = null;
                }

                break;

            case KEY_LEFT:
                tab += 5;
                tab %= 6;
                switch (tab) {
                    case 0:

                        if (!displayList.isEmpty()) {
                            displayList.removeAllElements();
                        }
                        for (int i = 0; i < GameConfigData.craftableItemIds[shopIndex].length; i++) {
                            addWeaponToList(GameConfigData.craftableItemIds[shopIndex][i]);
                        }

                        break;
                    case 1:

                        if (!displayList.isEmpty()) {
                            displayList.removeAllElements();
                        }
                        for (int i = 0; i < GameConfigData.craftableItemIds[shopIndex].length; i++) {
                            addArmorToList(GameConfigData.craftableItemIds[shopIndex][i]);
                        }

                        break;
                    case 2:

                        if (!displayList.isEmpty()) {
                            displayList.removeAllElements();
                        }
                        for (int i = 0; i < GameConfigData.craftableItemIds[shopIndex].length; i++) {
                            addHelmetToList(GameConfigData.craftableItemIds[shopIndex][i]);
                        }

                        break;
                    case 3:

                        if (!displayList.isEmpty()) {
                            displayList.removeAllElements();
                        }
                        for (int i = 0; i < GameConfigData.craftableItemIds[shopIndex].length; i++) {
                            addAccessoryToList(GameConfigData.craftableItemIds[shopIndex][i]);

                        }

                        break;
                    case 4:

                        if (!displayList.isEmpty()) {
                            displayList.removeAllElements();
                        }
                        for (int i = 0; i < GameConfigData.craftableItemIds[shopIndex].length; i++) {
                            addConsumableToList(GameConfigData.craftableItemIds[shopIndex][i]);

                        }

                        break;
                    case 5:

                        if (!displayList.isEmpty()) {
                            displayList.removeAllElements();
                        }
                        for (int i = 0; i < GameConfigData.craftableItemIds[shopIndex].length; i++) {
                            addMaterialToList(GameConfigData.craftableItemIds[shopIndex][i]);

                        }

                        break;

                }

                selection = 0;
                scrollTop = 0;
                if (!displayList.isEmpty()) {
                    highlightedItem = (MonsterRecord) displayList.elementAt(0);
                } else {
                    highlightedItem = null;
                }

                break;

            case KEY_SOFT_RIGHT:

                // slideStep is cleared before every state change that leaves these screens.
                slideStep = 0;
                changeState(state, (byte) -18);
                break;

            case KEY_SOFT_LEFT:
            case KEY_FIRE:

                // Opens the selected entry and lists what it requires.
                if (highlightedItem != null) {
                    craftItem = highlightedItem;
                    tab = 5;
                    selection = 0;
                    scrollTop = 0;
                    if (!displayList.isEmpty()) {
                        displayList.removeAllElements();
                    }
                    addUpgradeItems(craftItem);
                    if (!displayList.isEmpty()) {
                        highlightedItem = (MonsterRecord) displayList.elementAt(0);
                    } else {
                        highlightedItem = null;
                    }

                    changeState(state, STATE_CRAFT_DETAIL);
                }

                break;

            case KEY_NUM3:

                scrollTick = 0;
                changeState(state, STATE_CRAFT_LIST_INFO);
                break;

            default:
                break;
        }
    }

    /**
     * Clears scrollTick before delegating navigation to handleCraftListKey; fire and the left soft key
     * both act as handleCraftListKey's open key.
     */
    private void handleCraftListInfoKey(int key) {
        switch (key) {
            case KEY_UP:

                scrollTick = 0;

                handleCraftListKey(KEY_UP);
                break;

            case KEY_DOWN:

                scrollTick = 0;

                handleCraftListKey(KEY_DOWN);
                break;

            case KEY_LEFT:

                scrollTick = 0;

                handleCraftListKey(KEY_LEFT);
                break;

            case KEY_RIGHT:

                scrollTick = 0;

                handleCraftListKey(KEY_RIGHT);
                break;

            case KEY_SOFT_RIGHT:

                changeState(state, STATE_CRAFT_LIST);
                break;

            case KEY_SOFT_LEFT:
            case KEY_FIRE:

                handleCraftListKey(KEY_SOFT_LEFT);
                break;

            default:
                break;
        }
    }

    /**
     * Material screen for craftItem: up and down move through the listed materials, the right
     * soft key returns to tab 0 of the list, and fire buys.
     */
    private void handleCraftDetailKey(int key) {

        switch (key) {
            case KEY_UP:

                if (highlightedItem != null) {
                    selection = moveCursor(KEY_UP, displayList.size(), visibleRows, selection);
                    highlightedItem = (MonsterRecord) displayList.elementAt(selection);
                }
                break;

            case KEY_DOWN:

                if (highlightedItem != null) {
                    selection = moveCursor(KEY_DOWN, displayList.size(), visibleRows, selection);
                    highlightedItem = (MonsterRecord) displayList.elementAt(selection);
                }
                break;

            case KEY_SOFT_RIGHT:

                tab = 0;
                selection = 0;
                scrollTop = 0;
                if (!displayList.isEmpty()) {
                    displayList.removeAllElements();
                }
                for (int i = 0; i < GameConfigData.craftableItemIds[shopIndex].length; i++) {
                    addWeaponToList(GameConfigData.craftableItemIds[shopIndex][i]);

                }

                if (!displayList.isEmpty()) {
                    highlightedItem = (MonsterRecord) displayList.elementAt(0);
                } else {
                    highlightedItem = null;
                }
                changeState(state, STATE_CRAFT_LIST);
                break;

            case KEY_SOFT_LEFT:
            case KEY_FIRE:

                // The craftCost check comes first and leads to its own state; equal values pass, e.g.
                // gold 100 with craftCost 100 leaves 0.
                if (Unit.gold < craftItem.craftCost) {

                    slideStep = 0;
                    changeState(state, STATE_CRAFT_NO_MONEY);

                } else {

                    // Checks every required material before anything is spent.
                    for (int i = 0; i < displayList.size(); i++) {
                        MonsterRecord item = (MonsterRecord) displayList.elementAt(i);
                        // Each listed item is compared against all three material ids; a shortfall
                        // in any one returns before gold or any material is touched.
                        if (item.recordIndex == craftItem.materialId1 && countItem(item) < craftItem.materialAmount1) {
                            slideStep = 0;
                            changeState(state, STATE_CRAFT_NO_MATERIAL); // Not enough of the first material
                            return;
                        }
                        if (item.recordIndex == craftItem.materialId2 && countItem(item) < craftItem.materialAmount2) {
                            slideStep = 0;
                            changeState(state, STATE_CRAFT_NO_MATERIAL); // Not enough of the second material
                            return;
                        }
                        if (item.recordIndex == craftItem.materialId3 && countItem(item) < craftItem.materialAmount3) {
                            slideStep = 0;
                            changeState(state, STATE_CRAFT_NO_MATERIAL); // Not enough of the third material
                            return;
                        }
                    }

                    // Pay the cost and consume the materials.
                    Unit.gold -= craftItem.craftCost;
                    // Each removeItem call consumes one unit, using the same counts checked above:
                    // materialAmount1 for materialId1, materialAmount2 for materialId2, materialAmount3 for materialId3.
                    for (int j = 0; j < craftItem.materialAmount1; j++) {
                        removeItem(craftItem.materialId1);
                    }
                    for (int j = 0; j < craftItem.materialAmount2; j++) {
                        removeItem(craftItem.materialId2);
                    }

                    for (int j = 0; j < craftItem.materialAmount3; j++) {
                        removeItem(craftItem.materialId3);
                    }
                    addItemObject(craftItem);

                    slideStep = 0;
                    changeState(state, STATE_CRAFT_DONE);
                }
                break;

            case KEY_NUM3:

                scrollTick = 0;
                changeState(state, STATE_CRAFT_DETAIL_INFO);
                break;

            default:
                break;
        }

    }

    /**
     * Fire and the left soft key both go through handleCraftDetailKey's buy path.
     */
    private void handleCraftDetailInfoKey(int key) {
        switch (key) {
            case KEY_SOFT_RIGHT:

                changeState(state, STATE_CRAFT_DETAIL);
                break;

            case KEY_SOFT_LEFT:
            case KEY_FIRE:

                handleCraftDetailKey(KEY_SOFT_LEFT);
                break;

            case KEY_DOWN:

                scrollTick = 0;

                handleCraftDetailKey(KEY_DOWN);
                break;

            case KEY_UP:

                scrollTick = 0;

                handleCraftDetailKey(KEY_UP);
                break;

            default:
                break;
        }
    }

    /**
     * All three keys lead back to STATE_CRAFT_DETAIL.
     */
    private void handleCraftNoMoneyKey(int key) {
        switch (key) {
            case KEY_SOFT_RIGHT:

                slideStep = 0;
                changeState(state, STATE_CRAFT_DETAIL);
                break;

            case KEY_SOFT_LEFT:

                slideStep = 0;
                changeState(state, STATE_CRAFT_DETAIL);
                break;

            case KEY_FIRE:

                slideStep = 0;
                changeState(state, STATE_CRAFT_DETAIL);
                break;

            default:
                break;
        }
    }

    /**
     * Same behaviour as handleCraftNoMoneyKey.
     */
    private void handleCraftNoMaterialKey(int key) {
        switch (key) {
            case KEY_SOFT_RIGHT:

                slideStep = 0;
                changeState(state, STATE_CRAFT_DETAIL);
                break;

            case KEY_SOFT_LEFT:

                slideStep = 0;
                changeState(state, STATE_CRAFT_DETAIL);
                break;

            case KEY_FIRE:

                slideStep = 0;
                changeState(state, STATE_CRAFT_DETAIL);
                break;

            default:
                break;
        }
    }

    /**
     * All three keys rebuild tab 0 from the top and return to STATE_CRAFT_LIST.
     */
    private void handleCraftDoneKey(int key) {
        switch (key) {
            case KEY_SOFT_RIGHT:

                slideStep = 0;
                tab = 0;
                selection = 0;
                scrollTop = 0;
                if (!displayList.isEmpty()) {
                    displayList.removeAllElements();
                }
                for (int i = 0; i < GameConfigData.craftableItemIds[shopIndex].length; i++) {
                    addWeaponToList(GameConfigData.craftableItemIds[shopIndex][i]);

                }

                if (!displayList.isEmpty()) {
                    highlightedItem = (MonsterRecord) displayList.elementAt(0);
                } else {
                    highlightedItem = null;
                }
                changeState(state, STATE_CRAFT_LIST);
                break;

            case KEY_SOFT_LEFT:

                slideStep = 0;
                tab = 0;
                selection = 0;
                scrollTop = 0;
                if (!displayList.isEmpty()) {
                    displayList.removeAllElements();
                }
                for (int i = 0; i < GameConfigData.craftableItemIds[shopIndex].length; i++) {
                    addWeaponToList(GameConfigData.craftableItemIds[shopIndex][i]);

                }

                if (!displayList.isEmpty()) {
                    highlightedItem = (MonsterRecord) displayList.elementAt(0);
                } else {
                    highlightedItem = null;
                }
                changeState(state, STATE_CRAFT_LIST);
                break;

            case KEY_FIRE:

                slideStep = 0;
                tab = 0;
                selection = 0;
                scrollTop = 0;
                if (!displayList.isEmpty()) {
                    displayList.removeAllElements();
                }
                for (int i = 0; i < GameConfigData.craftableItemIds[shopIndex].length; i++) {
                    addWeaponToList(GameConfigData.craftableItemIds[shopIndex][i]);

                }

                if (!displayList.isEmpty()) {
                    highlightedItem = (MonsterRecord) displayList.elementAt(0);
                } else {
                    highlightedItem = null;
                }
                changeState(state, STATE_CRAFT_LIST);
                break;

            default:
                break;
        }
    }

    /**
     * Every handled key goes to STATE_MAIN_MENU.
     */
    private void handleTooltipKey(int key) {
        switch (key) {
            case KEY_SOFT_RIGHT:

                changeState(state, STATE_MAIN_MENU);
                break;

            case KEY_SOFT_LEFT:

                changeState(state, STATE_MAIN_MENU);
                break;

            case KEY_FIRE:

                changeState(state, STATE_MAIN_MENU);
                break;

            default:
                break;
        }
    }

    private void handleSystemMenuKey(int key) {
        switch (key) {
            case KEY_DOWN:

                // marqueeOffset restarts on each handled key.
                marqueeOffset = 0;
                menuIndex++;
                menuIndex %= 5;
                break;

            case KEY_UP:

                marqueeOffset = 0;
                menuIndex += 4;
                menuIndex %= 5;
                break;

            case KEY_SOFT_RIGHT:

                marqueeOffset = 0;
                slideStep = 0;
                changeState(state, (byte) -24);
                break;

            case KEY_SOFT_LEFT:

                marqueeOffset = 0;
                runSystemMenuAction();
                break;

            case KEY_FIRE:

                marqueeOffset = 0;
                runSystemMenuAction();
                break;

            default:
                break;
        }
    }

    /**
     * Acts on the currently selected main menu entry.
     */
    private void runSystemMenuAction() {
        if (menuIndex == 0) {
            Progress.loadSaveRecords();
            cursor = 0;
            setHint(slotQuestIndices[cursor]);

            slideStep = 0;
            scrollTick = 0;
            changeState(state, STATE_OPEN_SAVE);
        } else if (menuIndex == 1) {
            Progress.loadSaveRecords();
            cursor = 0;
            setHint(slotQuestIndices[cursor]);
            slideStep = 0;
            scrollTick = 0;
            changeState(state, STATE_OPEN_LOAD);

        } else if (menuIndex == 2) {
            slideStep = 0;
            changeState(state, (byte) -25);
        } else if (menuIndex == 3) {
            changeState(state, STATE_HELP_TEXT);
        } else if (menuIndex == 4) {
            changeState(state, STATE_RETURN_TO_MENU);
        }
    }

    private void handleSoundKey(int key) {
        switch (key) {
            case KEY_SOFT_RIGHT:

                slideStep = 0;
                changeState(state, (byte) -27);
                break;

            case KEY_SOFT_LEFT:
            case KEY_FIRE:

                // Entry 0 turns the music on, entry 1 turns it off.
                if (menuIndex == 0) {
                    if (!soundEnabled) {
                        soundEnabled = true;
                        setMapMusic(mapRenderer.mapId);
                        playSound(musicTrack, -1);
                    }
                    break;
                }
                soundEnabled = false;
                stopSounds();
                break;

            case KEY_DOWN:
            case KEY_UP:

                menuIndex++;
                menuIndex %= 2;
                break;

            default:
                break;
        }
    }

    /**
     * Runs on any key except down, and only while endingFinished is set.
     */
    private void handleCreditsScrollKey(int key) {

        if (key != KEY_DOWN && endingFinished) {
            endingFinished = false;

            // The sound is stopped before the transition begins.
            stopSounds();
            // The finished script and the session are reset, as state 56 does before the title.
            resetState();
            resetSession();

            engine.sceneManager.loadSceneWithMode(this, engine.titleScene, (byte) 1);
        }

    }

    /**
     * Writes the given slot as one record: the fields below are written in a fixed order, so the code
     * that reads the record back must use the same order and widths, and any field added here
     * changes every offset after it.
     */
    public void saveGame(int slot) {

        byte[] data = null;

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);

        try {

            Progress.slotLevels[slot] = this.party[0].level;
            Progress.saveTimes[slot] = this.playTime;

            out.writeByte(this.party[0].level);
            out.writeLong(this.playTime);
            out.writeByte(Unit.storyStage);

            for (int i = 0; i < GameConfigData.helpSeenFlags.length; i++) {
                out.writeByte(GameConfigData.helpSeenFlags[i]);
            }

            // Keeps slotQuestIndices[key] equal to the storyStage byte written into this slot, which
            // runSystemMenuAction later reads back through slotQuestIndices.
            slotQuestIndices[slot] = Unit.storyStage;

            out.writeShort(Unit.playerCell);
            out.writeByte(this.party[0].facing);
            out.writeInt(Unit.gold);
            out.writeByte(mapRenderer.mapId);

            for (int i = 0; i < Enemy.encounterData.length; i++) {
                for (int j = 0; j < Enemy.encounterData[i].length; j++) {
                    out.writeShort(Enemy.encounterData[i][j]);
                }
            }

            out.writeByte(this.joinedMemberCount);
            out.writeByte(this.partySize);

            // Always writes maxPartySize members regardless of partySize, so party must hold
            // at least that many entries, each a Tank with at least six items.
            for (int i = 0; i < GameConfigData.maxPartySize; i++) {

                out.writeByte(this.party[i].characterId);
                out.writeByte(this.party[i].mapSpriteId);
                out.writeShort(this.party[i].battleSpriteId);
                out.writeShort(this.party[i].battleImageId);
                out.writeByte(this.party[i].level);
                out.writeByte(this.party[i].skills[0].id);
                out.writeByte(this.party[i].skill0LearnLevel);
                out.writeByte(this.party[i].skills[1].id);
                out.writeByte(this.party[i].skill1LearnLevel);
                out.writeByte(this.party[i].skills[2].id);
                out.writeByte(this.party[i].skill2LearnLevel);
                out.writeByte(this.party[i].skills[3].id);
                out.writeByte(this.party[i].skill3LearnLevel);
                out.writeByte(this.party[i].skills[4].id);
                out.writeByte(this.party[i].skill4LearnLevel);
                out.writeByte(this.party[i].skills[5].id);
                out.writeByte(this.party[i].skill5LearnLevel);
                out.writeByte(this.party[i].skillCount);
                out.writeShort(this.party[i].weaponId);
                out.writeShort(this.party[i].weapon.hpBonus);
                out.writeShort(this.party[i].weapon.mpBonus);
                out.writeShort(this.party[i].weapon.attackBonus);
                out.writeShort(this.party[i].weapon.defenseBonus);
                out.writeShort(this.party[i].weapon.magicBonus);
                out.writeShort(this.party[i].weapon.accuracyBonus);
                out.writeShort(this.party[i].weapon.speedBonus);
                out.writeShort(this.party[i].weapon.luckBonus);
                out.writeByte(this.party[i].weapon.upgrades);
                out.writeShort(this.party[i].bodyArmorId);
                out.writeShort(this.party[i].helmetId);
                out.writeShort(this.party[i].accessoryId);
                out.writeShort(this.party[i].accessory.hpBonus);
                out.writeShort(this.party[i].accessory.mpBonus);
                out.writeShort(this.party[i].accessory.attackBonus);
                out.writeShort(this.party[i].accessory.defenseBonus);
                out.writeShort(this.party[i].accessory.magicBonus);
                out.writeShort(this.party[i].accessory.accuracyBonus);
                out.writeShort(this.party[i].accessory.speedBonus);
                out.writeShort(this.party[i].accessory.luckBonus);
                out.writeByte(this.party[i].accessory.upgrades);
                out.writeByte(this.party[i].timerA);
                out.writeByte(this.party[i].timerB);
                out.writeByte(this.party[i].timerC);
                out.writeByte(this.party[i].timerD);
                out.writeShort(this.party[i].hp);
                out.writeShort(this.party[i].mp);
                out.writeShort(this.party[i].maxHp);
                out.writeShort(this.party[i].maxMp);
                out.writeShort(this.party[i].attackPower);
                out.writeShort(this.party[i].defense);
                out.writeShort(this.party[i].magic);
                out.writeShort(this.party[i].accuracy);
                out.writeShort(this.party[i].speed);
                out.writeShort(this.party[i].luck);
                out.writeInt(this.party[i].exp);
                out.writeInt(this.party[i].nextLevelExp);
                out.writeBoolean(this.party[i].inParty);

            }

            short count = (short) this.inventory.size();
            out.writeShort(count);

            for (int i = 0; i < count; i++) {
                MonsterRecord item = (MonsterRecord) this.inventory.elementAt(i);
                out.writeShort(item.recordIndex);

                // Only these kinds carry their own stats.
                switch (item.itemType) {
                    case 0:
                    case 1:
                    case 2:
                    case 7:
                        out.writeShort(item.hpBonus);
                        out.writeShort(item.mpBonus);
                        out.writeShort(item.attackBonus);
                        out.writeShort(item.defenseBonus);
                        out.writeShort(item.magicBonus);
                        out.writeShort(item.accuracyBonus);
                        out.writeShort(item.speedBonus);
                        out.writeShort(item.luckBonus);
                        out.writeByte(item.upgrades);
                        break;
                    default:
                        break;
                }

                out.writeByte(item.count);
            }

            for (int i = 0; i < Enemy.spriteNpcActive.length; i++) {
                out.writeBoolean(Enemy.spriteNpcActive[i]);
            }

            for (int i = 0; i < Enemy.otherNpcActive.length; i++) {
                out.writeBoolean(Enemy.otherNpcActive[i]);
            }

            for (int i = 0; i < Enemy.spriteNpcCell.length; i++) {
                out.writeShort(Enemy.spriteNpcCell[i]);
            }

            for (int i = 0; i < Enemy.otherNpcCell.length; i++) {
                out.writeShort(Enemy.otherNpcCell[i]);
            }

            data = byteStream.toByteArray();

            out.close();
            byteStream.close();

        } catch (Exception ignored) {
        }

        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("HaoTian3_RMS", true);
            store.setRecord(slot + 1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ignored) {
            return;
        }

    }

    public boolean loadGame(int slot) {
        RecordStore store = null;

        boolean loaded;
        try {
            store = RecordStore.openRecordStore("HaoTian3_RMS", false);
            if (store.getNumRecords() == 0) {
                return false;
            }

            byte[] record = store.getRecord(slot + 1);
            ByteArrayInputStream byteInput = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(byteInput);

            for (int i = 0; i < party.length; ++i) {
                party[i] = new Tank((byte) i);
            }

            try {
                input.readByte();
                playTime = input.readLong();
                Unit.storyStage = input.readByte();

                for (int i = 0; i < GameConfigData.helpSeenFlags.length; ++i) {
                    GameConfigData.helpSeenFlags[i] = input.readByte();
                }

                Unit.playerCell = input.readShort();
                party[0].facing = input.readByte();
                Unit.gold = input.readInt();
                byte savedMapId = input.readByte();

                for (int i = 0; i < Enemy.encounterData.length; ++i) {
                    for (int j = 0; j < Enemy.encounterData[i].length; ++j) {
                        Enemy.encounterData[i][j] = input.readShort();
                    }
                }

                // The reset runs after the route table has been read and before the leader is
                // placed, and spawnAt uses the playerCell and facing read above.
                this.enterMap(savedMapId);
                party[0].onMap = true;
                party[0].spawnAt(Unit.playerCell, party[0].facing);
                joinedMemberCount = input.readByte();
                partySize = input.readByte();

                // Only maxPartySize members are restored. Any entries beyond that keep the
                // fresh Tank state from the loop above.
                for (int i = 0; i < GameConfigData.maxPartySize; ++i) {
                    party[i].characterId = input.readByte();
                    party[i].mapSpriteId = input.readByte();
                    party[i].battleSpriteId = input.readShort();
                    party[i].battleImageId = input.readShort();
                    party[i].level = input.readByte();
                    party[i].skill0Id = input.readByte();
                    party[i].skill0LearnLevel = input.readByte();
                    party[i].skill1Id = input.readByte();
                    party[i].skill1LearnLevel = input.readByte();
                    party[i].skill2Id = input.readByte();
                    party[i].skill2LearnLevel = input.readByte();
                    party[i].skill3Id = input.readByte();
                    party[i].skill3LearnLevel = input.readByte();
                    party[i].skill4Id = input.readByte();
                    party[i].skill4LearnLevel = input.readByte();
                    party[i].skill5Id = input.readByte();
                    party[i].skill5LearnLevel = input.readByte();
                    party[i].initialSkillCount = input.readByte();
                    party[i].weaponId = input.readShort();
                    party[i].weapon = new MonsterRecord();
                    party[i].weapon.loadRecord(party[i].weaponId);
                    party[i].weapon.hpBonus = input.readShort();
                    party[i].weapon.mpBonus = input.readShort();
                    party[i].weapon.attackBonus = input.readShort();
                    party[i].weapon.defenseBonus = input.readShort();
                    party[i].weapon.magicBonus = input.readShort();
                    party[i].weapon.accuracyBonus = input.readShort();
                    party[i].weapon.speedBonus = input.readShort();
                    party[i].weapon.luckBonus = input.readShort();
                    party[i].weapon.upgrades = input.readByte();
                    party[i].bodyArmorId = input.readShort();
                    party[i].bodyArmor = new MonsterRecord();
                    party[i].bodyArmor.loadRecord(party[i].bodyArmorId);
                    party[i].helmetId = input.readShort();
                    party[i].helmet = new MonsterRecord();
                    party[i].helmet.loadRecord(party[i].helmetId);
                    party[i].accessoryId = input.readShort();
                    party[i].accessory = new MonsterRecord();
                    party[i].accessory.loadRecord(party[i].accessoryId);
                    party[i].accessory.hpBonus = input.readShort();
                    party[i].accessory.mpBonus = input.readShort();
                    party[i].accessory.attackBonus = input.readShort();
                    party[i].accessory.defenseBonus = input.readShort();
                    party[i].accessory.magicBonus = input.readShort();
                    party[i].accessory.accuracyBonus = input.readShort();
                    party[i].accessory.speedBonus = input.readShort();
                    party[i].accessory.luckBonus = input.readShort();
                    party[i].accessory.upgrades = input.readByte();
                    party[i].timerA = input.readByte();
                    party[i].timerB = input.readByte();
                    party[i].timerC = input.readByte();
                    party[i].timerD = input.readByte();
                    party[i].applyModifiers(party[i].weapon, party[i].bodyArmor, party[i].helmet, party[i].accessory);
                    party[i].hp = input.readShort();
                    party[i].mp = input.readShort();
                    party[i].maxHp = input.readShort();
                    party[i].maxMp = input.readShort();
                    party[i].attackPower = input.readShort();
                    party[i].defense = input.readShort();
                    party[i].magic = input.readShort();
                    party[i].accuracy = input.readShort();
                    party[i].speed = input.readShort();
                    party[i].luck = input.readShort();
                    party[i].exp = input.readInt();
                    party[i].nextLevelExp = input.readInt();
                    party[i].inParty = input.readBoolean();
                }

                short itemCount = input.readShort();
                if (inventory == null) {
                    inventory = new Vector();
                }

                inventory.removeAllElements();

                for (int i = 0; i < itemCount; ++i) {
                    MonsterRecord item = new MonsterRecord();
                    item.recordIndex = input.readShort();
                    item.loadRecord(item.recordIndex);
                    // Types 0, 1, 2 and 7 deliberately fall through into default. They carry the
                    // full stat block plus the count byte, while every other type carries only the
                    // count byte. Every item is added either way.
                    switch (item.itemType) {
                    case 0:
                    case 1:
                    case 2:
                    case 7:
                        item.hpBonus = input.readShort();
                        item.mpBonus = input.readShort();
                        item.attackBonus = input.readShort();
                        item.defenseBonus = input.readShort();
                        item.magicBonus = input.readShort();
                        item.accuracyBonus = input.readShort();
                        item.speedBonus = input.readShort();
                        item.luckBonus = input.readShort();
                        item.upgrades = input.readByte();
                    default:
                        item.count = input.readByte();
                        inventory.addElement(item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                for (int i = 0; i < party.length; ++i) {
                    party[i].snapToGrid();
                }

                for (int i = 0; i < Enemy.spriteNpcActive.length; ++i) {
                    Enemy.spriteNpcActive[i] = input.readBoolean();
                }

                for (int i = 0; i < Enemy.otherNpcActive.length; ++i) {
                    Enemy.otherNpcActive[i] = input.readBoolean();
                }

                for (int i = 0; i < Enemy.spriteNpcCell.length; ++i) {
                    Enemy.spriteNpcCell[i] = input.readShort();
                }

                for (int i = 0; i < Enemy.otherNpcCell.length; ++i) {
                    Enemy.otherNpcCell[i] = input.readShort();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        } catch (RecordStoreException e) {
            loaded = false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                    e.printStackTrace();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
        }

        return loaded;
    }

    public void resetState() {
        Unit.contactPending = false;
        touchedEntity = null;
        Unit.walkStep = 3;
        Enemy.groupStart = 0;
        Enemy.scriptDone = false;
        Enemy.dialogLines = null;
        Enemy.events = null;
        currentStrings = (String[][]) null;
        eventOwner = null;
    }

    public void resetSession() {
        Unit.storyStage = 0;
        Unit.playerCell = 0;

        for (int i = 0; i < party.length; ++i) {
            party[i].weaponId = -1;
        }

        for (int i = 0; i < party.length; ++i) {
            party[i].bodyArmorId = -1;
        }

        for (int i = 0; i < party.length; ++i) {
            party[i].helmetId = -1;
        }

        for (int i = 0; i < party.length; ++i) {
            party[i].accessoryId = -1;
        }

        for (int i = 0; i < party.length; ++i) {
            party[i].hasActed = false;
        }

        partySize = 1;
        joinedMemberCount = 0;
        Unit.gold = 0;
        displayList = null;
        displayList = new Vector();
        inventory = null;
        inventory = new Vector();
        if (Monster.rolledDrops != null) {
            for (int i = 0; i < Monster.rolledDrops.length; ++i) {
                Monster.rolledDrops[i] = null;
            }

            Monster.rolledDrops = null;
        }

        Monster.totalGold = 0;
        Monster.totalExperience = 0;

        // Enemy.spriteNpcCell is indexed by spriteNpcActive.length, so it must be at least as long as
        // Enemy.spriteNpcActive. The same holds for otherNpcCell against otherNpcActive.
        for (int i = 0; i < Enemy.spriteNpcActive.length; ++i) {
            Enemy.spriteNpcActive[i] = true;
            Enemy.spriteNpcCell[i] = -1;
        }

        for (int i = 0; i < Enemy.otherNpcActive.length; ++i) {
            Enemy.otherNpcActive[i] = true;
            Enemy.otherNpcCell[i] = -1;
        }
    }

    private void loadDialogData(Enemy enemy) {
        DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/dialog" + enemy.drawMode + ".bin"));

        try {
            int headerSize = input.readShort();
            int start;
            int length;
            if (enemy.routeId > 0) {
                // For example, with routeId 2 this skips entry 0's end, reads entry 1's end as
                // start and entry 2's end, giving length = end2 - start. That consumes (2 + 1) * 4
                // = 12 table bytes.
                input.skipBytes((enemy.routeId - 1) * 4);
                start = input.readInt();
                length = input.readInt() - start;
            } else {
                start = 0;
                length = input.readInt();
            }

            enemy.dialogBytes = new byte[length];
            // skip the rest of the offset table, then up to this entry's data
            input.skipBytes(headerSize - (enemy.routeId + 1) * 4);
            input.skipBytes(start);
            input.readFully(enemy.dialogBytes, 0, length);
            input.close();
        } catch (Exception e) {
        }
    }

    private void parseDialogText(Enemy enemy) {
        if (enemy.dialogBytes != null) {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(enemy.dialogBytes));

            try {
                Enemy.dialogLines = new DialogLine[input.readByte()];

                for (int i = 0; i < Enemy.dialogLines.length; ++i) {
                    Enemy.dialogLines[i] = new DialogLine();
                    Enemy.dialogLines[i].id = input.readByte();
                    Enemy.dialogLines[i].lineTexts = new String[input.readByte()][];

                    for (int j = 0; j < Enemy.dialogLines[i].lineTexts.length; ++j) {
                        Enemy.dialogLines[i].lineTexts[j] = new String[input.readByte()];

                        for (int k = 0; k < Enemy.dialogLines[i].lineTexts[j].length; ++k) {
                            Enemy.dialogLines[i].lineTexts[j][k] = input.readUTF();
                        }
                    }
                }

                input.close();
            } catch (Exception e) {
            }

            enemy.dialogBytes = null;
        }
    }

    public void startEventScript(Enemy enemy) {
        this.parseEventData(enemy);
        Enemy.groupSize = 1;
        Enemy.grouped = false;

        this.changeState(this.state, (byte) 1);
    }

    private void parseEventData(Enemy enemy) {
        // Order matters here: eventBytes must be filled before it is wrapped below, and the dialog
        // bytes must be loaded before they are parsed.
        this.readEventResource(enemy);
        this.loadDialogData(enemy);
        this.parseDialogText(enemy);

        DataInputStream input = new DataInputStream(new ByteArrayInputStream(enemy.eventBytes));
        int offset = 0;
        Vector events = new Vector();

        try {
            while (offset < enemy.eventBytes.length) {
                ItemStats event = new ItemStats();
                event.type = input.readShort();
                event.joined = input.readBoolean();
                event.minStage = input.readByte();
                event.maxStage = input.readByte();
                switch (event.type) {
                case 0:
                    event.targetKind = input.readByte();
                    event.targetId = input.readShort();
                    event.facing = input.readByte();
                    event.tilesLeft = input.readByte();
                    event.action = input.readByte();
                    event.repeats = input.readShort();
                    event.mirror = input.readByte();
                    event.holdLastFrame = input.readByte();
                    break;
                case 1:
                    event.targetKind = input.readByte();
                    event.targetId = input.readShort();
                    event.cell = input.readShort();
                    event.action = input.readByte();
                    event.repeats = input.readShort();
                    event.mirror = input.readByte();
                    event.holdLastFrame = input.readByte();
                    event.unlocked = input.readBoolean();
                    break;
                case 2:
                    event.targetId = input.readShort();
                    break;
                case 3:
                    event.targetKind = input.readByte();
                    event.targetId = input.readShort();
                    event.unlocked = input.readBoolean();
                    break;
                case 4:
                    event.targetId = input.readShort();
                    break;
                case 5:
                    event.dialogId = input.readShort();
                    break;
                case 6:
                    event.dialogId = input.readShort();
                    break;
                case 7:
                    event.dialogId = input.readShort();
                    break;
                case 8:
                    event.scrollDirection = input.readByte();
                    event.scrollSpeed = input.readByte();
                    event.scrollSteps = input.readShort();
                    break;
                case 9:
                    event.monsterCount = input.readByte();

                    for (int i = 0; i < event.monsterIds.length; ++i) {
                        event.monsterIds[i] = input.readShort();
                    }
                    break;
                case 10:
                    event.mapId = input.readShort();
                    event.cell = input.readShort();
                    event.facing = input.readByte();
                    break;
                case 11:
                    event.shake = input.readBoolean();
                    event.flashKind = input.readByte();
                    event.repeats = input.readShort();
                    break;
                case 12:
                    event.effectX = input.readShort();
                    event.effectY = input.readShort();
                    event.imageFileId = input.readShort();
                    event.spriteFileId = input.readShort();
                    event.action = input.readByte();
                    event.repeats = input.readShort();
                    event.mirror = input.readByte();
                    break;
                case 13:
                    event.shopIndex = input.readByte();
                    break;
                case 14:
                    event.increase = input.readByte();
                    event.rangeBonus = input.readShort();
                    event.amount = input.readInt();
                    break;
                case 15:
                    event.increase = input.readByte();
                    event.amount = input.readInt();
                    break;
                case 18:
                    event.targetKind = input.readByte();
                    event.targetId = input.readShort();
                    event.layer = input.readByte();
                    event.repeats = input.readShort();
                    break;
                case 19:
                    event.increase = input.readByte();
                    event.targetId = input.readShort();
                    event.rangeBonus = input.readShort();
                    event.amount = input.readInt();
                    break;
                case 20:
                    event.visible = input.readBoolean();
                    break;
                case 21:
                    event.effectX = input.readShort();
                    event.effectY = input.readShort();
                    event.imageFileId = input.readShort();
                    event.spriteFileId = input.readShort();
                    event.action = input.readByte();
                    event.repeats = input.readShort();
                    event.mirror = input.readByte();
                    break;
                case 22:
                    event.targetId = input.readShort();

                    for (int i = 0; i < event.monsterIds.length; ++i) {
                        event.monsterIds[i] = input.readShort();
                    }
                    break;
                case 23:
                    event.storyStage = input.readByte();
                }

                // each event type has a fixed record size
                offset += GameConfigData.eventRecordSizes[event.type];
                events.addElement(event);
            }

            // This is assigned only after every record has parsed. On an exception Enemy.events
            // keeps its previous value.
            Enemy.events = new ItemStats[events.size()];

            for (int i = 0; i < Enemy.events.length; ++i) {
                Enemy.events[i] = (ItemStats) events.elementAt(i);
            }

            events.removeAllElements();
            return;
        } catch (Exception e) {
        } finally {
            enemy.eventBytes = null;
        }
    }

    private void readEventResource(Enemy enemy) {
        DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/event" + enemy.drawMode + ".bin"));

        try {
            int entryCount = input.readShort();

            for (int i = 0; i < entryCount; ++i) {
                int entryId = input.readShort();
                if (enemy.routeId == entryId) {
                    enemy.eventBytes = new byte[input.readInt()];
                    input.skip(input.readInt());
                    break;
                }

                input.skip(8L);
            }

            input.readFully(enemy.eventBytes);
            input.close();
        } catch (Exception e) {
        }
    }

    /**
     * Runs one step of a scripted event. Setting event.done marks the event as finished. Cases
     * that leave it false, such as the countdowns and effect waits, stay pending for later calls.
     */
    private void applyEvent(ItemStats event) {
        // Events whose range minStage..maxStage does not include the current mode are marked done with
        // no effect. With minStage 3, maxStage 5 and storyStage 6, the event is skipped.
        if (Unit.storyStage < event.minStage || Unit.storyStage > event.maxStage) {
            event.done = true;
            return;
        }
        Enemy enemy = null;
        Enemy companion = null;
switch (event.type) {
case 0: {                                                                                
                if (event.targetKind == 0) {
                    if (event.targetId == 0) {
                      
                        Unit unit = party[event.targetId];
                        if (unit != null) {
                            // actionRepeatsLeft of -1 means no countdown is running. Only then is it loaded
                            // from repeats, so repeated calls do not restart a countdown already
                            // in progress.
                            if (unit.actionRepeatsLeft == -1) {
                                unit.actionRepeatsLeft = event.repeats;
                            }
                            unit.holdLastFrame = event.holdLastFrame;
                            unit.setScale((byte) 4, false);
                            unit.setFacing(event.facing);
                            
                            if (event.tilesLeft == 0) {
                                unit.stopMoving();
                                unit.mode = 0;
                                // The step finishes when the countdown and animFrame both reach
                                // zero. It also finishes at once when repeats was -1 and actionRepeatsLeft
                                // therefore stayed idle.
                                if (unit.actionRepeatsLeft == 0 && unit.animFrame == 0) {
                                    event.done = true;
                                } else if (unit.actionRepeatsLeft == -1) {
                                    event.done = true;
                                }
                            } else {
                                if (!keepWalking) {
                                    unit.startMoving();
                                } else {
                                    unit.step();
                                }
                            }
                            if (event.done) {
                                unit.setScale(unit.savedScale, false);
                                unit.actionRepeatsLeft = -1;
                                // holdLastFrame 0 clears the frame with -1,-1. Any other value keeps the
                                // event's final frame, and animFrame is taken from column 1 of
                                // that frame's data minus one.
                                if (unit.holdLastFrame == 0) {
                                    unit.setFrame((short) -1, (short) -1);
                                } else {
                                    unit.setFrame(event.action, event.mirror);
                                    if (Tank.animation != null) {
                                        unit.animFrame = Tank.animation.actionRanges[unit.action][1] - 1;
                                    }
                                }
                            } else {
                                unit.setFrame(event.action, event.mirror);
                            }
                        } else {
                            event.done = true;
                        }
                        break;
                    } else if (event.targetId == 1) {                         
                        // Costs 1 and 2 address the two reserved slots counted back from the end
                        // of the enemy array. With 10 slots and maxPartySize 4, targetId 1 is
                        // index 7 and targetId 2 is index 8. Case 2 fills these same indexes.
                        enemy = mapRenderer.mapData.spriteNpcs[mapRenderer.mapData.spriteNpcs.length -(GameConfigData.maxPartySize - 1)];
                    } else if (event.targetId == 2) {                         
                        enemy = mapRenderer.mapData.spriteNpcs[mapRenderer.mapData.spriteNpcs.length -(GameConfigData.maxPartySize - 2)];
                    }
                    if (enemy != null) {
                        if (enemy.actionRepeatsLeft == -1) {
                            enemy.actionRepeatsLeft = event.repeats;
                        }
                        enemy.holdLastFrame = event.holdLastFrame;
                        enemy.setScale((byte) 4, false);
                        enemy.setFacing(event.facing);
                        
                        if (event.tilesLeft == 0) {
                            enemy.stopMoving();
                            enemy.mode = 0;

                            // Records the enemy's cell under its targetId after the update. Case 1
                            // writes the same table.
                            Enemy.spriteNpcCell[event.targetId] = enemy.cell;
                            if (enemy.actionRepeatsLeft == 0 && enemy.animFrame == 0) {
                                event.done = true;
                            } else if (enemy.actionRepeatsLeft == -1) {
                                event.done = true;
                            }
                        } else {
                            if (!enemy.continuousMove) {
                                enemy.startMoving();
                            } else {
                                enemy.step();
                            }
                        }
                        if (event.done) {
                            enemy.setScale(enemy.savedScale, false);
                            enemy.actionRepeatsLeft = -1;
                            if (enemy.holdLastFrame == 0) {
                                enemy.setFrame((short) -1, (short) -1);
                            } else {
                                enemy.setFrame(event.action, event.mirror);
                               
                                if (Enemy.animations[enemy.spriteSlot] != null) {
                                	enemy.animFrame = Enemy.animations[enemy.spriteSlot].actionRanges[enemy.action][1] - 1;
                                }
                            }
                        } else {
                            enemy.setFrame(event.action, event.mirror);
                        }                       
                    } else {
                        event.done = true;
                    }
                    break;
                } else {                                    
                    
                    // A nonzero targetKind applies the step to every enemy whose routeId equals targetId.
                    // The loop bound excludes the last two array slots. An empty slot marks the
                    // event done, but the loop still goes on to later slots.
                    for (int i = 0; i < mapRenderer.mapData.spriteNpcs.length - 2; i++) {
                        if (mapRenderer.mapData.spriteNpcs[i] != null) {
                            if (mapRenderer.mapData.spriteNpcs[i].routeId == event.targetId) {
                                if (mapRenderer.mapData.spriteNpcs[i].actionRepeatsLeft == -1) {
                                    mapRenderer.mapData.spriteNpcs[i].actionRepeatsLeft = event.repeats;
                                }
                                mapRenderer.mapData.spriteNpcs[i].holdLastFrame = event.holdLastFrame;
                                mapRenderer.mapData.spriteNpcs[i].setScale((byte) 4, false);
                                mapRenderer.mapData.spriteNpcs[i].setFacing(event.facing);
                                if (event.tilesLeft == 0) {
                                    mapRenderer.mapData.spriteNpcs[i].stopMoving();
                                    mapRenderer.mapData.spriteNpcs[i].mode = 0;
                                    Enemy.spriteNpcCell[event.targetId] = mapRenderer.mapData.spriteNpcs[i].cell;
                                    if (mapRenderer.mapData.spriteNpcs[i].actionRepeatsLeft == 0 && mapRenderer.mapData.spriteNpcs[i].animFrame == 0) {
                                        event.done = true;
                                    } else if (mapRenderer.mapData.spriteNpcs[i].actionRepeatsLeft == -1) {
                                        event.done = true;
                                    }
                                } else {
                                    if (!mapRenderer.mapData.spriteNpcs[i].continuousMove) {
                                        mapRenderer.mapData.spriteNpcs[i].startMoving();
                                    } else {
                                        mapRenderer.mapData.spriteNpcs[i].step();
                                    }
                                }
                                if (event.done) {
                                    mapRenderer.mapData.spriteNpcs[i].setScale(mapRenderer.mapData.spriteNpcs[i].savedScale, false);
                                    mapRenderer.mapData.spriteNpcs[i].actionRepeatsLeft = -1;
                                    if (mapRenderer.mapData.spriteNpcs[i].holdLastFrame == 0) {
                                        mapRenderer.mapData.spriteNpcs[i].setFrame((short) -1, (short) -1);
                                    } else {
                                        mapRenderer.mapData.spriteNpcs[i].setFrame(event.action, event.mirror);
                                        if (Enemy.animations[mapRenderer.mapData.spriteNpcs[i].spriteSlot] != null) {
                                            mapRenderer.mapData.spriteNpcs[i].animFrame = Enemy.animations[mapRenderer.mapData.spriteNpcs[i].spriteSlot].actionRanges[mapRenderer.mapData.spriteNpcs[i].action][1] - 1;
                                        }
                                    }
                                } else {
                                    mapRenderer.mapData.spriteNpcs[i].setFrame(event.action, event.mirror);
                                }
                            }
                        } else {
                            event.done = true;
                        }
                    }
                    break;
                }
            }
case 1: {                                           
                if (event.targetKind == 0) {                                 
                    Unit unit = party[event.targetId];
                    if (unit != null) {
                        party[event.targetId].onMap = true;
                        unit.playerCell = event.cell;
                        unit.x = (short) (unit.playerCell % mapRenderer.mapData.cols * 24);
                        unit.y = (short) (unit.playerCell / mapRenderer.mapData.cols * 24);
                        if (unit.actionRepeatsLeft == -1) {
                            unit.actionRepeatsLeft = event.repeats;
                        }
                        unit.holdLastFrame = event.holdLastFrame;
                        if (unit.actionRepeatsLeft == 0 && unit.animFrame == 0) {
                            event.done = true;
                        } else if (unit.actionRepeatsLeft == -1) {
                            event.done = true;
                        }
                        if (event.done) {
                            unit.actionRepeatsLeft = -1;
                            if (unit.holdLastFrame == 0) {
                                unit.setFrame((short) -1, (short) -1);
                            } else {
                                unit.setFrame(event.action, event.mirror);
                                unit.animFrame = Tank.animation.actionRanges[unit.action][1] - 1;
                            }
                        } else {
                            unit.setFrame(event.action, event.mirror);
                        }
                    } else {
                        event.done = true;
                    }
                    break;
                } else {                                    
                    // Entities on this route are split by drawMode. Mode 1 goes to spriteNpcActive/spriteNpcCell,
                    // and any other mode goes to otherNpcActive/otherNpcCell. Both are keyed by targetId.
                    for (int i = 0; i < mapRenderer.mapData.entities.length; i++) {
                        if (mapRenderer.mapData.entities[i].routeId == event.targetId &&
                                mapRenderer.mapData.entities[i].drawMode == 1) {
                            Enemy.spriteNpcActive[event.targetId] = true;
                            Enemy.spriteNpcCell[event.targetId] = event.cell;
                        } else if (mapRenderer.mapData.entities[i].routeId == event.targetId &&
                                mapRenderer.mapData.entities[i].drawMode != 1) {
                            Enemy.otherNpcActive[event.targetId] = true;
                            Enemy.otherNpcCell[event.targetId] = event.cell;
                        }
                    }
                    for (int i = 0; i < mapRenderer.mapData.spriteNpcs.length - 2; i++) {
                        if (mapRenderer.mapData.spriteNpcs[i] != null) {
                            if (mapRenderer.mapData.spriteNpcs[i].routeId == event.targetId) {
                                mapRenderer.mapData.spriteNpcs[i].cell = event.cell;
                                mapRenderer.mapData.spriteNpcs[i].x = 
                                        (short) (mapRenderer.mapData.spriteNpcs[i].cell % mapRenderer.mapData.cols * 24);
                                mapRenderer.mapData.spriteNpcs[i].y = 
                                        (short) (mapRenderer.mapData.spriteNpcs[i].cell / mapRenderer.mapData.cols * 24);
                                if (mapRenderer.mapData.spriteNpcs[i].actionRepeatsLeft == -1) {
                                    mapRenderer.mapData.spriteNpcs[i].actionRepeatsLeft = event.repeats;
                                }
                                mapRenderer.mapData.spriteNpcs[i].holdLastFrame = event.holdLastFrame;
                                if (mapRenderer.mapData.spriteNpcs[i].actionRepeatsLeft == 0 && mapRenderer.mapData.spriteNpcs[i].animFrame == 0) {
                                    event.done = true;
                                } else if (mapRenderer.mapData.spriteNpcs[i].actionRepeatsLeft == -1) {
                                    event.done = true;
                                }
                                if (event.done) {
                                    mapRenderer.mapData.spriteNpcs[i].actionRepeatsLeft = -1;
                                    if (mapRenderer.mapData.spriteNpcs[i].holdLastFrame == 0) {
                                        mapRenderer.mapData.spriteNpcs[i].setFrame((short) -1, (short) -1);
                                    } else {
                                        mapRenderer.mapData.spriteNpcs[i].setFrame(event.action, event.mirror);
                                        mapRenderer.mapData.spriteNpcs[i].animFrame = 
                                                Enemy.animations[mapRenderer.mapData.spriteNpcs[i].spriteSlot].actionRanges[mapRenderer.mapData.spriteNpcs[i].action][1] - 1;
                                    }
                                } else {
                                    mapRenderer.mapData.spriteNpcs[i].setFrame(event.action, event.mirror);
                                }
                            }
                        } else {
                            event.done = true;
                        }
                    }
                    break;
                }
            }
case 2: {                                                
                if (event.targetId == 1) {                   
                    if (Enemy.animations[event.targetId] != null) {                  
                        Enemy.animations[event.targetId] = null;
                    }
                    if (Enemy.animations[event.targetId] == null) {                  
                        Enemy.animations[event.targetId] = new Animation2("/npcSpx/" + party[event.targetId].mapSpriteId + ".sprite", loadImage("/npcSpx/" + party[event.targetId].mapSpriteId + ".png"));
                    }
                    companion = new Enemy();                  
                    // Route indexes 201 and 202 tag the two companions. Case 3 clears the matching
                    // Enemy.spriteNpcActive flags with targetKind 0 and targetId 1 or 2.
                    companion.routeId = 201;
                    companion.cell = Tank.playerCell;
                    companion.x = party[0].x;
                    companion.y = party[0].y;
                    companion.drawMode = 1;
                    companion.spriteSlot = 1;
                    companion.setFrame((short) -1, (short) -1);
                    
                    mapRenderer.mapData.spriteNpcs[mapRenderer.mapData.spriteNpcs.length -(GameConfigData.maxPartySize - 1)] = companion;
                    Enemy.spriteNpcActive[201] = true;
                } else if (event.targetId == 2) {                    
                    if (Enemy.animations[event.targetId] != null) {                  
                        Enemy.animations[event.targetId] = null;
                    }
                    if (Enemy.animations[event.targetId] == null) {                   
                        Enemy.animations[event.targetId] = new Animation2("/npcSpx/" + 18 + ".sprite", loadImage("/npcSpx/" + 18 + ".png"));
                    }
                    companion = new Enemy();                  
                    companion.routeId = 202;
                    companion.cell = Tank.playerCell;
                    companion.x = party[0].x;
                    companion.y = party[0].y;
                    companion.drawMode = 1;
                    companion.spriteSlot = 2;
                    companion.setFrame((short) -1, (short) -1);
                    mapRenderer.mapData.spriteNpcs[mapRenderer.mapData.spriteNpcs.length -(GameConfigData.maxPartySize - 2)] = companion;
                    Enemy.spriteNpcActive[202] = true;
                }
                event.done = true;
                break;
            }
// Case 3 clears the presence flags that cases 1 and 2 set. targetKind 0 uses the fixed companion flags,
// and any other targetKind uses the route's entity flags.
case 3: {                                              
                if (event.targetKind == 0) {
                    if (event.targetId == 0) {
                        party[event.targetId].onMap = false;
                    } else if (event.targetId == 1) {
                        Enemy.spriteNpcActive[201] = false;
                    } else if (event.targetId == 2) {
                        Enemy.spriteNpcActive[202] = false;
                    }
                } else {                                    
                    for (int i = 0; i < mapRenderer.mapData.entities.length; i++) {
                        if (mapRenderer.mapData.entities[i].routeId == event.targetId &&
                                mapRenderer.mapData.entities[i].drawMode == 1) {
                            Enemy.spriteNpcActive[event.targetId] = false;
                        } else if (mapRenderer.mapData.entities[i].routeId == event.targetId &&
                                mapRenderer.mapData.entities[i].drawMode != 1) {
                            Enemy.otherNpcActive[event.targetId] = false;
                        }
                    }
                }
                event.done = true;
                break;
            }
case 4: {                                                
                party[event.targetId].inParty = true;
                partySize++;
                joinedMemberCount++;
                event.done = true;
                break;
            }
case 5:
case 6:
case 7:
            {
                // Reset first so that, when no layer matches dialogId, no earlier text is left in
                // place.
                currentStrings = null;
                for (int i = 0; i < Enemy.dialogLines.length; i++) {
                	if (event.dialogId == Enemy.dialogLines[i].id) {
                        currentStrings = Enemy.dialogLines[i].lineTexts;
                        break;
                    }
                }
                
                switch (event.type) {
                case 5:
                	changeState(state,(byte) 3);
                	break;
                case 6:  
                	if(Unit.storyStage == 0 && Enemy.events[Enemy.groupStart+Enemy.groupSize-1].dialogId == 1){
                		int[] cgindex = {0};
                		loadImages(cgImages,cgindex,"CG");
                	}else
                	if(Unit.storyStage == 0 && Enemy.events[Enemy.groupStart+Enemy.groupSize-1].dialogId == 13){
                		int[] cgindex = {1};
                		loadImages(cgImages ,cgindex,"CG");
                	} else
                	if(Unit.storyStage == 16 && Enemy.events[Enemy.groupStart+Enemy.groupSize-1].dialogId == 10){
                		int[] cgindex = {2};
                		loadImages(cgImages ,cgindex,"CG");
                	} else
                	if(Unit.storyStage == 23 && Enemy.events[Enemy.groupStart+Enemy.groupSize-1].dialogId == 5){
                		int[] cgindex = {3};
                		loadImages(cgImages ,cgindex,"CG");
                	} else
                	if(Unit.storyStage == 44 && Enemy.events[Enemy.groupStart+Enemy.groupSize-1].dialogId == 22){
                		int[] cgindex = {4};
                		loadImages(cgImages ,cgindex,"CG");
                	}	

                	changeState(state,(byte) 48);                	
                	break;
                case 7:                                       
                	changeState(state,(byte) 47);
                	break;
                }
                
                event.done = true;
                break;
            }
case 8: {        
                // Scroll the view step by step along the event's direction
                if (Tank.panX == 0 && Tank.panY == 0) {
                    Tank.panX = Tank.scrollX;
                    Tank.panY = Tank.scrollY;
                }
                switch (event.scrollDirection) {
                case 0:
                case 2:
                    Tank.panY += event.scrollSpeed * GameConfigData.dirDeltaY[event.scrollDirection];
                    if (Tank.panY >= 0 && Tank.panY <= mapRenderer.mapData.pixelHeight - 320) {
                        Tank.scrollY = Tank.panY;
                    }
                    break;
                case 1:
                case 3:
                    Tank.panX += event.scrollSpeed * GameConfigData.dirDeltaX[event.scrollDirection];
                    if (Tank.panX >= 0 && Tank.panX <= mapRenderer.mapData.pixelWidth - 240) {
                        Tank.scrollX = Tank.panX;
                    }
                    break;
                }
                // scrollSteps counts the remaining steps, one per call. At zero both temporaries go back
                // to 0 so the next scroll event reseeds from the current view.
                event.scrollSteps--;
                if (event.scrollSteps <= 0) {
                    Tank.panX = 0;
                    Tank.panY = 0;
                    event.done = true;
                }
                break;
            }
case 9: {                                                  
                startBattle(true,event.monsterCount, event.monsterIds);
                event.done = true;
                break;
            }
case 10: {                                             
                // The next state is read from cell before the text advances and the scene
                // switches.
                short spawnCell = event.cell;
                enterMap(event.mapId);
                party[0].spawnAt(spawnCell,event.facing);
                Unit.contactPending = false;
                engine.sceneManager.loadSceneWithMode(this, engine.eventScene,(byte) 1);
                event.done = true;
                break;
            }
case 11: {                                          
                // screenEffectTicks of -1 means no wait is running. The wait kind is offset by 5 for
                // hidden events: shake with flashKind 2 gives 7.
                if (screenEffectTicks == -1) {
                    screenEffect = (byte) ((event.shake ? 5 : 0) + event.flashKind);
                    screenEffectTicks = event.repeats;
                    // A repeats value of -1 ends the event without starting a wait.
                    if (screenEffectTicks == -1) {
                        event.done = true;
                        break;
                    }
                }
                // The wait ends once screenEffectTicks reaches 0. Both fields are then reset so the
                // next case 11 event starts fresh.
                if (screenEffectTicks == 0) {
                    event.done = true;
                }
                if (event.done) {
                    screenEffect = 0;
                    screenEffectTicks = -1;
                }
                break;
            }
case 12: {                          
                // effectStarted makes effect creation happen only once per event. The effect is tagged
                // in eventIndex with the current index so later calls can find it again.
                if (!event.effectStarted) {
                    SpriteAnimation eff = new SpriteAnimation();
                    eff.eventIndex = (short) (Enemy.groupStart + Enemy.groupSize - 1);
                    mapEffects.addElement(eff);
                    eff.posX = (short) (event.effectX * 24);
                    eff.posY = (short) (event.effectY * 24); 
                    eff.imageFileId = event.imageFileId;
                    eff.spriteFileId = event.spriteFileId;
                    eff.action = event.action;
                    eff.loopsLeft = event.repeats;
                    eff.mirrored = event.mirror;

                    SpriteAnimation.sprite = new Animation2("/effect/" + eff.spriteFileId + ".sprite", loadImage("/effect/" + eff.imageFileId + ".png"));
                    eff.active = true;

                    event.effectStarted = true;
                }
                for (int i = 0; i < mapEffects.size(); i++) {
                    SpriteAnimation eff = (SpriteAnimation) mapEffects.elementAt(i);
                    if ((Enemy.groupStart + Enemy.groupSize - 1) == eff.eventIndex) {
                        if (eff.loopsLeft == 0) {
                            event.done = true;
                        }
                        if (event.done) {
                            eff.active = false;
                        }
                        break;
                    }
                }
                break;
            }
case 13: {              
                shopIndex = event.shopIndex;
                // Stages 2 to 5 set subSelection 2 before state 18 is entered.
                if (shopIndex == 2 || shopIndex == 3 ||
                        shopIndex == 4 || shopIndex == 5) {
                    subSelection = 2;
                }
                changeState(state,(byte) 18);
                event.done = true;
                break;
            }
case 14: {                       
                if (event.increase == 0) {                              
                    // amount gives the repeat count. Zero or less runs nothing, and the event is
                    // still marked done.
                    for (int i = 0; i < event.amount; i++) {
                        removeItem(event.rangeBonus);
                    }
                } else {                                    
                    for (int i = 0; i < event.amount; i++) {
                        addItem(event.rangeBonus);
                    }
                }
                event.done = true;
                break;
            }
case 15: {                                  
                if (event.increase == 0) {                              
                    // Subtraction stops at 0: with gold 3 and amount 5 the result is 0.
                    Tank.gold = Tank.gold - event.amount < 0 ? 0 : Tank.gold - event.amount;
                } else {                                    
                    Tank.gold += event.amount;
                }
                event.done = true;
                break;
            }
case 16: {                                            
                for (int i = 0; i < partySize; i++) {
                    party[i].levelUp();
                }
                event.done = true;
                break;
            }
case 17: {                                      
                musicTrack = 7;
                playingTrack = 7;
                playSound(musicTrack, -1);
                slideStep = 0;
                changeState(state,(byte) 46);
                event.done = true;
                break;
            }
case 18: {                                               
                Enemy companionNpc = null;
                if (event.targetKind == 0) {                                    
                    if (event.targetId == 0) {
                        Unit unit = party[event.targetId];
                        if (unit != null) {
                            unit.overlayAction = (byte) (event.layer - 1);
                            // repeatsLeft of -1 means idle. The first call resets the frame and loads
                            // the wait from repeats. A repeats value of -1 ends the event at once.
                            if (unit.repeatsLeft == -1) {
                                unit.frameIndex = 0;
                                unit.repeatsLeft = event.repeats;
                                if (unit.repeatsLeft == -1) {
                                    event.done = true;
                                    break;
                                }
                            }
                            if (unit.repeatsLeft == 0 && unit.frameIndex == 0) {
                                event.done = true;
                            }
                            if (event.done) {
                                unit.overlayAction = -1;
                                unit.frameIndex = 0;
                                unit.repeatsLeft = -1;
                            }
                        } else {
                            event.done = true;
                        }

                        break;
                    } else if (event.targetId == 1) {                         
                        companionNpc = mapRenderer.mapData.spriteNpcs[mapRenderer.mapData.spriteNpcs.length -(GameConfigData.maxPartySize - 1)];
                    } else if (event.targetId == 2) {                         
                        companionNpc = mapRenderer.mapData.spriteNpcs[mapRenderer.mapData.spriteNpcs.length -(GameConfigData.maxPartySize - 2)];
                    }
                    if (companionNpc != null) {
                        companionNpc.overlayAction = (byte) (event.layer - 1);
                        if (companionNpc.repeatsLeft == -1) {
                            companionNpc.frameIndex = 0;
                            companionNpc.repeatsLeft = event.repeats;
                            if (companionNpc.repeatsLeft == -1) {
                                event.done = true;
                                break;
                            }
                        }
                        if (companionNpc.repeatsLeft == 0 && companionNpc.frameIndex == 0) {
                            event.done = true;
                        }
                        if (event.done) {
                            companionNpc.overlayAction = -1;
                            companionNpc.frameIndex = 0;
                            companionNpc.repeatsLeft = -1;
                        }
                    } else {
                        event.done = true;
                    }
                } else {                                    
                    for (int i = 0; i < mapRenderer.mapData.spriteNpcs.length - 2; i++){
                        if (mapRenderer.mapData.spriteNpcs[i] != null) {
                            if (mapRenderer.mapData.spriteNpcs[i].routeId == event.targetId) {
                                mapRenderer.mapData.spriteNpcs[i].overlayAction = (byte) (event.layer - 1);
                                if (mapRenderer.mapData.spriteNpcs[i].repeatsLeft == -1) {
                                    mapRenderer.mapData.spriteNpcs[i].frameIndex = 0;
                                    mapRenderer.mapData.spriteNpcs[i].repeatsLeft = event.repeats;
                                    if (mapRenderer.mapData.spriteNpcs[i].repeatsLeft == -1) {
                                        event.done = true;
                                        break;
                                    }
                                }
                                if (mapRenderer.mapData.spriteNpcs[i].repeatsLeft == 0 && mapRenderer.mapData.spriteNpcs[i].frameIndex == 0) {
                                    event.done = true;
                                }
                                if (event.done) {
                                    mapRenderer.mapData.spriteNpcs[i].overlayAction = -1;
                                    mapRenderer.mapData.spriteNpcs[i].frameIndex = 0;
                                    mapRenderer.mapData.spriteNpcs[i].repeatsLeft = -1;
                                }
                            }
                        } else {
                            event.done = true;
                        }
                    }
                }
                break;
            }
case 19: {                                  
                // increase 0 subtracts amount and any other value adds it.
                int sign = 0;
                if (event.increase == 0) {
                    sign = -1;
                } else {
                    sign = 1;
                }
                Unit unit = party[event.targetId];
                switch (event.rangeBonus) {
                    case 1:
                        unit.level += sign * event.amount;
                        unit.level = (byte) Math.max(0, Math.min(unit.level, 99));
                        break;
                    case 2:
                        unit.hp += sign * event.amount;
                        unit.hp = (short) Math.max(0, Math.min(unit.hp, unit.maxHp));
                        break;
                    case 3:
                        unit.mp += sign * event.amount;
                        unit.mp = (short) Math.max(0, Math.min(unit.mp, unit.maxMp));
                        break;
                    case 4:
                        unit.attackPower += sign * event.amount;
                        break;
                    case 5:
                        unit.defense += sign * event.amount;
                        break;
                    case 6:
                        unit.magic += sign * event.amount;
                        break;
                    case 7:
                        unit.accuracy += sign * event.amount;
                        break;
                    case 8:
                        unit.speed += sign * event.amount;
                        break;
                    case 9:
                        unit.luck += sign * event.amount;
                        break;
                    case 10:
                        unit.exp += sign * event.amount;
                        if (unit.exp < 0) {
                            unit.exp = 0;
                        }
                        break;
                }
                ((Tank)unit).clampStats();
                event.done = true;
                break;
            }
case 20: {                                                         
                if (event.visible) {
                    for (int i = 0; i < mapRenderer.mapData.entities.length; i++) {
                        if (mapRenderer.mapData.entities[i].drawMode == 1) {
                            Enemy.spriteNpcActive[mapRenderer.mapData.entities[i].routeId] = true;
                        } else {
                            Enemy.otherNpcActive[mapRenderer.mapData.entities[i].routeId] = true;
                        }
                    }
                } else {
                    for (int i = 0; i < mapRenderer.mapData.entities.length; i++) {
                        if (mapRenderer.mapData.entities[i].drawMode == 1) {
                            Enemy.spriteNpcActive[mapRenderer.mapData.entities[i].routeId] = false;
                        } else {
                            Enemy.otherNpcActive[mapRenderer.mapData.entities[i].routeId] = false;
                        }
                    }
                }
                event.done = true;
                break;
            }
case 21: {                         
                if (!event.effectStarted) {
                    SpriteAnimation eff = new SpriteAnimation();
                    eff.eventIndex = (short) (Enemy.groupStart + Enemy.groupSize - 1);
                    overlayEffects.addElement(eff);
                    eff.posX = event.effectX;
                    eff.posY = event.effectY;
                    eff.imageFileId = event.imageFileId;
                    eff.spriteFileId = event.spriteFileId;
                    eff.action = event.action;
                    eff.loopsLeft = event.repeats;
                    eff.mirrored = event.mirror;
                    SpriteAnimation.sprite = new Animation2("/effect/" + eff.spriteFileId + ".sprite", loadImage("/effect/" + eff.imageFileId + ".png"));
                    eff.active = true;
                    event.effectStarted = true;
                }
                for (int i = 0; i < overlayEffects.size(); i++) {
                    SpriteAnimation eff = (SpriteAnimation) overlayEffects.elementAt(i);
                    if ((Enemy.groupStart + Enemy.groupSize - 1) == eff.eventIndex) {
                        if (eff.loopsLeft == 0) {
                            event.done = true;
                        }
                        if (event.done) {
                            eff.active = false;
                        }
                        break;
                    }
                }
                break;
            }
case 22: {                     
                // Copies the whole monsterIds array into route targetId. The route row must be at
                // least as long as monsterIds.
                for (int i = 0; i < event.monsterIds.length; i++) {
                    Enemy.encounterData[event.targetId][i] = event.monsterIds[i];
                }
                event.done = true;
                break;
            }
case 23: {                        
                Unit.storyStage = event.storyStage;
                event.done = true;
                break;
            }
}
    }

    // Moves past finished stage entries and starts every entry whose time window covers the
    // current time; entries marked as joined run together with the entry before them.
    private void advanceEventScript() {
        if (Enemy.events != null) {
            if (Enemy.grouped) {
                boolean groupDone = true;
                for (int i = 0; i < Enemy.groupSize; i++) {
                    // The group counts as finished only when every entry from groupStart through
                    // groupStart+groupSize-1 is finished; one unfinished entry keeps the whole group.
                    groupDone &= Enemy.events[Enemy.groupStart + i].done;
                }
                if (groupDone) {
                    for (int i = 0; i < mapEffects.size(); i++) {
                        SpriteAnimation.sprite = null;
                    }
                    for (int i = 0; i < overlayEffects.size(); i++) {
                        SpriteAnimation.sprite = null;
                    }
                    mapEffects.removeAllElements();
                    overlayEffects.removeAllElements();
                    Enemy.groupStart += Enemy.groupSize;
                }
                Enemy.groupSize = 1;
                Enemy.grouped = false;
            } else if (Enemy.events[Enemy.groupStart].done) {
                for (int i = 0; i < mapEffects.size(); i++) {
                    SpriteAnimation.sprite = null;
                }
                for (int i = 0; i < overlayEffects.size(); i++) {
                    SpriteAnimation.sprite = null;
                }
                mapEffects.removeAllElements();
                overlayEffects.removeAllElements();
                Enemy.groupStart++;
            }
            if (Enemy.groupStart >= Enemy.events.length) {
                Enemy.scriptDone = true;
                return;
            }
            while (Enemy.groupStart < Enemy.events.length) {
                // groupStart+groupSize-1 is the newest entry of the group: groupStart=2, groupSize=3 checks
                // events[4]. Both window ends are inclusive.
                if (Unit.storyStage >= Enemy.events[Enemy.groupStart + Enemy.groupSize - 1].minStage
                        && Unit.storyStage <= Enemy.events[Enemy.groupStart + Enemy.groupSize - 1].maxStage) {
                    if (!Enemy.events[Enemy.groupStart + Enemy.groupSize - 1].done) {
                        applyEvent(Enemy.events[Enemy.groupStart + Enemy.groupSize - 1]);
                    }
                    if (Enemy.groupStart + Enemy.groupSize == Enemy.events.length
                            || !Enemy.events[Enemy.groupStart + Enemy.groupSize].joined) {
                        return;
                    }
                    Enemy.groupSize++;
                    Enemy.grouped = true;
                } else {
                    if (Enemy.grouped) {
                        Enemy.groupStart += Enemy.groupSize;
                        Enemy.groupSize = 1;
                        Enemy.grouped = false;
                    } else {
                        Enemy.groupStart++;
                    }
                    if (Enemy.groupStart >= Enemy.events.length) {
                        Enemy.scriptDone = true;
                        return;
                    }
                }
            }
            return;
        }
    }

    public void tick() {
        advanceEventScript();
        if (state == 46) {
            return;
        }
        if (Enemy.scriptDone) {
            resetState();
            changeState(state, (byte) 0);
        }
    }

    public void keyReleased(int keyCode) {
        if (state == 0) {
            fieldKeyUp(keyCode);
        }
    }

    public void init(Random main) {
        this.engine = main;
        // mapRenderer must already be set, since its map group and id pick the selection.
        prevSelection = (byte) Random.between(mapRenderer.frameDelay, mapRenderer.idleFrames);
    }

    public void release() {
        for (int i = 0; i < party.length; i++) {
            Tank.animation = null;
        }
        for (int i = 0; i < Enemy.animations.length; i++) {
            Enemy.animations[i] = null;
        }
        for (int i = 0; i < Enemy.images.length; i++) {
            Enemy.images[i] = null;
        }
        for (int i = 0; i < Enemy.doorFrames.length; i++) {
            Enemy.doorFrames[i] = null;
        }
        mapRenderer.buffer = null;
        Unit.sprite = null;
        int[] indices = {1, 7, 10, 11, 19, 20, 21, 22};
        clearImages(uiImages, indices);
        int[] fontIndices = {0, 1};
        clearImages(menuImages, fontIndices);
    }

    public void enterState(byte fromState, byte toState) {
        switch (toState) {
            case -36:
            case -34:
            case -32:
            case -30:
            case -28:
            case -26:
            case -10:
            case -8:
            case 0:
            case 1:
            case STATE_MAIN_MENU:
            case 18:
                unloadScreen(fromState);
                break;
            default:
                break;
        }
        loadScreen(toState);
    }

    public void unloadScreen(byte screenId) {
        switch (screenId) {
            case -35:
            case -31: {
                int[] indices = {1, 7, 19, 20, 21, 22};
                clearImages(uiImages, indices);
                break;
            }
            case STATE_OPEN_LOAD:
            case STATE_OPEN_SAVE:
            case -25: {
                int[] indices = {10};
                clearImages(uiImages, indices);
                break;
            }
            case -27: {
                int[] indices = {2};
                clearImages(menuImages, indices);
                break;
            }
            case -24: {
                int[] indices = {10};
                clearImages(uiImages, indices);
                int[] fontIndices = {1};
                clearImages(menuImages, fontIndices);
                break;
            }
            case -22: {
                int[] indices = {2, 4, 5, 6, 7, 9, 14, 16, 17, 18, 19};
                clearImages(uiImages, indices);
                break;
            }
            case -20: {
                int[] indices = {0, 1, 5, 6, 7, 8, 10, 12, 14, 15, 16, 19};
                clearImages(uiImages, indices);
                break;
            }
            case -18:
            case -16:
            case -14: {
                int[] indices = {2, 4, 5, 6, 7, 9, 13, 14, 16, 17, 18, 19};
                clearImages(uiImages, indices);
                break;
            }
            case -12: {
                int[] indices = {0, 1, 2, 4, 5, 6, 7, 9, 12, 14, 16, 17, 18, 19, 23};
                clearImages(uiImages, indices);
                break;
            }
            case -9: {
                int[] indices = {2, 6, 9, 16, 17};
                clearImages(uiImages, indices);
                break;
            }
            case -7: {
                int[] indices = {1, 10, 12};
                clearImages(uiImages, indices);
                break;
            }
            case -6: {
                int[] indices = {1, 4, 5, 7, 10, 12, 14, 18, 19, 23};
                clearImages(uiImages, indices);
                break;
            }
            case -4: {
                int[] indices = {0, 1, 4, 5, 7, 10, 12, 16, 19};
                clearImages(uiImages, indices);
                break;
            }
            case -1: {
                int[] indices = {11};
                clearImages(uiImages, indices);
                break;
            }
            case 3:
                portraitImage = null;
                break;
            case 18: {
                int[] indices = {11, 13};
                clearImages(uiImages, indices);
                break;
            }
            default:
                break;
        }
    }

    public void loadScreen(byte screenId) {
        switch (screenId) {
            case -36:
            case -32:
            case -28: {
                int[] indices = {10};
                loadImages(uiImages, indices, "normalUI");
                break;
            }
            case -34:
            case -30: {
                int[] indices = {1, 7, 19, 20, 21, 22};
                loadImages(uiImages, indices, "normalUI");
                break;
            }
            case -26: {
                int[] indices = {2};
                loadImages(menuImages, indices, "out");
                break;
            }
            case -23: {
                int[] indices = {10};
                loadImages(uiImages, indices, "normalUI");
                int[] fontIndices = {1};
                loadImages(menuImages, fontIndices, "out");
                break;
            }
            case -21: {
                int[] indices = {2, 4, 5, 6, 7, 9, 14, 16, 17, 18, 19};
                loadImages(uiImages, indices, "normalUI");
                break;
            }
            case -19: {
                int[] indices = {0, 1, 5, 6, 7, 8, 10, 12, 14, 15, 16, 19};
                loadImages(uiImages, indices, "normalUI");
                break;
            }
            case -17:
            case -15:
            case -13: {
                int[] indices = {2, 4, 5, 6, 7, 9, 13, 14, 16, 17, 18, 19};
                loadImages(uiImages, indices, "normalUI");
                break;
            }
            case -11: {
                int[] indices = {0, 1, 2, 4, 5, 6, 7, 9, 12, 14, 16, 17, 18, 19, 23};
                loadImages(uiImages, indices, "normalUI");
                break;
            }
            case -10: {
                int[] indices = {1, 10, 12};
                loadImages(uiImages, indices, "normalUI");
                break;
            }
            case -8: {
                int[] indices = {2, 6, 9, 16, 17};
                loadImages(uiImages, indices, "normalUI");
                break;
            }
            case -5: {
                int[] indices = {1, 4, 5, 7, 10, 12, 14, 18, 19, 23};
                loadImages(uiImages, indices, "normalUI");
                break;
            }
            case -3: {
                int[] indices = {0, 1, 4, 5, 7, 10, 12, 16, 19};
                loadImages(uiImages, indices, "normalUI");
                break;
            }
            case -2: {
                int[] indices = {11};
                loadImages(uiImages, indices, "normalUI");
                break;
            }
            // Loading the portrait needs currentStrings set and dialogPage within its rows.
            case 3:
                loadPortrait(currentStrings[dialogPage][0]);
                break;
            case 18: {
                int[] indices = {11, 13};
                loadImages(uiImages, indices, "normalUI");
                break;
            }
            default:
                break;
        }
    }

    public void exitState(byte fromState, byte toState) {
        // Only state 1 clears repaintPending. State 49 leaves it clear only while the base event's
        // dialogId equals 10.
        switch (toState) {
            case 1:
                repaintPending = false;
                break;
            case 49:
                repaintPending = Enemy.events[Enemy.groupStart].dialogId != 10;
                break;
            default:
                repaintPending = true;
                break;
        }
    }

    public void loadPortrait(String name) {
        portraitImage = null;
        // Boss 14 uses portrait 2, boss 15 uses 7 and boss 16 uses 13; any other boss index i uses
        // /head/i.png. With no match, portraitImage stays null.
        for (int i = 0; i < GameConfigData.characterNames.length; i++) {
            if (name.equals(GameConfigData.characterNames[i])) {
                if (i == 14) {
                    portraitImage = loadImage("/head/2.png");
                } else if (i == 15) {
                    portraitImage = loadImage("/head/7.png");
                } else {
                    if (i != 16) {
                        portraitImage = loadImage("/head/" + i + ".png");
                        break;
                    }
                    portraitImage = loadImage("/head/13.png");
                }
            }
        }
        // This leaves speakerIndex at the matching boss index, or at the table length when the name
        // is no boss.
        for (speakerIndex = 0; speakerIndex < GameConfigData.characterNames.length; speakerIndex++) {
            if (name.equals(GameConfigData.characterNames[speakerIndex])) {
                break;
            }
        }
    }

    public void enterMap(short mapId) {
        mapRenderer.mapData = null;
        mapRenderer.loadMap(mapId);
        party[0].mode = 0;
        // The direction keys act only while walkStep is 3.
        Unit.walkStep = 3;
    }

    private void handleMapKey(int key) {
        if (openingEventPending) {
            return;
        }
        switch (key) {
            case KEY_SOFT_RIGHT:
                stopSounds();
                menuIndex = 0;
                slideStep = 0;
                for (int i = 0; i < 100; i++) {
                    GameScreen.addItem((short) i);
                }
                changeState(state, (byte) -2);
                break;
            case KEY_SOFT_LEFT:
                menuIndex = 0;
                break;
            case KEY_RIGHT:
                if (Unit.walkStep == 3) {
                    party[0].setFacing((byte) 1);
                    party[0].startMoving();
                    party[0].setFrame((short) -1, (short) -1);
                }
                break;
            case KEY_LEFT:
                if (Unit.walkStep == 3) {
                    party[0].setFacing((byte) 3);
                    party[0].startMoving();
                    party[0].setFrame((short) -1, (short) -1);
                }
                break;
            case KEY_DOWN:
                if (Unit.walkStep == 3) {
                    party[0].setFacing((byte) 2);
                    party[0].startMoving();
                    party[0].setFrame((short) -1, (short) -1);
                }
                break;
            case KEY_UP:
                if (Unit.walkStep == 3) {
                    party[0].setFacing((byte) 0);
                    party[0].startMoving();
                    party[0].setFrame((short) -1, (short) -1);
                }
                break;
            default:
                break;
        }
    }

    private void fieldKeyUp(int key) {
        switch (key) {
            case KEY_RIGHT:
            case KEY_LEFT:
            case KEY_DOWN:
            case KEY_UP:
                party[0].stopMoving();
                break;
            default:
                break;
        }
    }

    // Stops the lead player and returns true when the tile ahead in the unit's direction is off the map or blocked.
    public static boolean isBlocked(Unit unit) {
        switch (unit.facing) {
            case 0:
                if ((party[0].x + 12) / 24 + party[0].y / 24 * mapRenderer.mapData.cols >= mapRenderer.mapData.cols
                        && mapRenderer.mapData.passable[(party[0].x + 12) / 24 + (party[0].y + 24 - 4) / 24 * mapRenderer.mapData.cols - mapRenderer.mapData.cols]) {
                    break;
                }
                party[0].setBlocked((byte) 0);
                return true;
            case 1:
                if ((party[0].x / 24 + (party[0].y + 12) / 24 * mapRenderer.mapData.cols) % mapRenderer.mapData.cols != mapRenderer.mapData.cols - 1
                        && mapRenderer.mapData.passable[party[0].x / 24 + (party[0].y + 12) / 24 * mapRenderer.mapData.cols + 1]) {
                    break;
                }
                party[0].setBlocked((byte) 1);
                return true;
            case 2:
                if (party[0].x / 24 + party[0].y / 24 * mapRenderer.mapData.cols < (mapRenderer.mapData.rows - 1) * mapRenderer.mapData.cols
                        && mapRenderer.mapData.passable[(party[0].x + 12) / 24 + party[0].y / 24 * mapRenderer.mapData.cols + mapRenderer.mapData.cols]) {
                    break;
                }
                party[0].setBlocked((byte) 2);
                return true;
            case 3:
                if (((party[0].x + 24 - 4) / 24 + (party[0].y + 12) / 24 * mapRenderer.mapData.cols) % mapRenderer.mapData.cols != 0
                        && mapRenderer.mapData.passable[(party[0].x + 24 - 4) / 24 + (party[0].y + 12) / 24 * mapRenderer.mapData.cols - 1]) {
                    break;
                }
                party[0].setBlocked((byte) 3);
                return true;
            default:
                break;
        }
        return false;
    }

    private void stepMovingNpcs() {
        for (int i = 0; i < mapRenderer.mapData.spriteNpcs.length; i++) {
            if (mapRenderer.mapData.spriteNpcs[i] != null && mapRenderer.mapData.spriteNpcs[i].continuousMove) {
                mapRenderer.mapData.spriteNpcs[i].step();
                mapRenderer.mapData.spriteNpcs[i].setFrame((short) -1, (short) -1);
            }
        }
    }

    private void updateSprites() {
        for (int i = 0; i < mapRenderer.mapData.spriteNpcs.length - 2; i++) {
            if ((mapRenderer.mapData.spriteNpcs[i].chasePlayer == 0 && Enemy.spriteNpcActive[mapRenderer.mapData.spriteNpcs[i].routeId]
                    || mapRenderer.mapData.spriteNpcs[i].chasePlayer == 1 && Enemy.spriteNpcActive[mapRenderer.mapData.spriteNpcs[i].routeId] && mapRenderer.mapData.spriteNpcs[i].active)
                    && mapRenderer.mapData.spriteNpcs[i].areaWidth > 0 && mapRenderer.mapData.spriteNpcs[i].areaHeight > 0) {
                mapRenderer.mapData.spriteNpcs[i].updateBehavior();
            }
        }
    }

    private void renderFrame() {
        int drawIndex;
        if (screenEffect >= 5) {
            if (engine.tick % 4 == 0) {
                graphics.translate(-2, -2);
            } else if (engine.tick % 4 == 1) {
                graphics.translate(2, 2);
            } else if (engine.tick % 4 == 2) {
                graphics.translate(2, -2);
            } else {
                graphics.translate(-2, 2);
            }
        }
        Tank.scrollX = (short) Math.max(0, Tank.scrollX);
        Tank.scrollY = (short) Math.max(0, Tank.scrollY);
        mapRenderer.updateView(Tank.scrollX, Tank.scrollY);
        if (screenEffect >= 5) {
            if (engine.tick % 4 == 0) {
                graphics.translate(2, 2);
            } else if (engine.tick % 4 == 1) {
                graphics.translate(-2, -2);
            } else if (engine.tick % 4 == 2) {
                graphics.translate(-2, 2);
            } else {
                graphics.translate(2, -2);
            }
        }
        // Each key packs index, kind (thousands digit) and position, so sorting orders drawing by position.
        drawOrder = new int[mapRenderer.mapData.doors.length + mapRenderer.mapData.spriteNpcs.length + mapRenderer.mapData.stillObjects.length + 1 + mapRenderer.mapData.animations.length + mapEffects.size()];
        drawIndex = 0;
        for (int i = 0; i < mapRenderer.mapData.doors.length; i++) {
            if (mapRenderer.mapData.doors[i] != null) {
                drawOrder[drawIndex] = i + mapRenderer.mapData.doors[i].x * 10000 + mapRenderer.mapData.doors[i].y * 1000000;
            }
            drawIndex++;
        }
        for (int i = 0; i < mapRenderer.mapData.spriteNpcs.length; i++) {
            if (mapRenderer.mapData.spriteNpcs[i] != null) {
                drawOrder[drawIndex] = i + 1000 + mapRenderer.mapData.spriteNpcs[i].x * 10000 + mapRenderer.mapData.spriteNpcs[i].y * 1000000;
            }
            drawIndex++;
        }
        for (int i = 0; i < mapRenderer.mapData.stillObjects.length; i++) {
            if (mapRenderer.mapData.stillObjects[i] != null) {
                drawOrder[drawIndex] = i + 2000 + mapRenderer.mapData.stillObjects[i].x * 10000 + mapRenderer.mapData.stillObjects[i].y * 1000000;
            }
            drawIndex++;
        }
        for (int i = 0; i < 1; i++) {
            drawOrder[drawIndex] = i + 3000 + party[i].x * 10000 + party[i].y * 1000000;
            drawIndex++;
        }
        for (int i = 0; i < mapEffects.size(); i++) {
            drawOrder[drawIndex] = i + 4000 + ((SpriteAnimation) mapEffects.elementAt(i)).posX * 10000 + ((SpriteAnimation) mapEffects.elementAt(i)).posY * 1000000;
            drawIndex++;
        }
        for (int i = 0; i < mapRenderer.mapData.animations.length; i++) {
            drawOrder[drawIndex] = i + 5000 + mapRenderer.mapData.animations[i].tileX * 24 * 10000 + mapRenderer.mapData.animations[i].tileY * 24 * 1000000;
            drawIndex++;
        }
        sortDrawOrder(drawOrder);
        for (int i = 0; i < drawOrder.length; i++) {
            if (drawOrder[i] / 1000 % 10 == 5) {
                if (screenEffect >= 5) {
                    if (engine.tick % 4 == 0) {
                        graphics.translate(-2, -2);
                    } else if (engine.tick % 4 == 1) {
                        graphics.translate(2, 2);
                    } else if (engine.tick % 4 == 2) {
                        graphics.translate(2, -2);
                    } else {
                        graphics.translate(-2, 2);
                    }
                }
                mapRenderer.mapData.animations[drawOrder[i] % 1000].update();
                if (screenEffect >= 5) {
                    if (engine.tick % 4 == 0) {
                        graphics.translate(2, 2);
                    } else if (engine.tick % 4 == 1) {
                        graphics.translate(-2, -2);
                    } else if (engine.tick % 4 == 2) {
                        graphics.translate(-2, 2);
                    } else {
                        graphics.translate(2, -2);
                    }
                }
            } else if (drawOrder[i] / 1000 % 10 == 4) {
                ((SpriteAnimation) mapEffects.elementAt(drawOrder[i] % 1000)).draw(false);
            } else if (drawOrder[i] / 1000 % 10 == 3) {
                party[drawOrder[i] % 1000].animate();
            } else if (drawOrder[i] / 1000 % 10 == 2) {
                // Objects are culled to the 240x320 view with a 24-pixel margin on the left and
                // top and 48 on the right and bottom. They are also drawn only while their
                // routeId flag in otherNpcActive is set.
                if (mapRenderer.mapData.stillObjects[drawOrder[i] % 100].x < Tank.scrollX - 24
                        || mapRenderer.mapData.stillObjects[drawOrder[i] % 100].x >= Tank.scrollX + 240 + 48 || mapRenderer.mapData.stillObjects[drawOrder[i] % 100].y < Tank.scrollY - 24
                        || mapRenderer.mapData.stillObjects[drawOrder[i] % 100].y >= Tank.scrollY + 320 + 48 || !Enemy.otherNpcActive[mapRenderer.mapData.stillObjects[drawOrder[i] % 100].routeId]) {
                    continue;
                }
                mapRenderer.mapData.stillObjects[drawOrder[i] % 100].draw();
            } else if (drawOrder[i] / 1000 % 10 == 1) {
                if (mapRenderer.mapData.spriteNpcs[drawOrder[i] % 100] == null || mapRenderer.mapData.spriteNpcs[drawOrder[i] % 100].x < Tank.scrollX - 120
                        || mapRenderer.mapData.spriteNpcs[drawOrder[i] % 100].x >= Tank.scrollX + 240 + 48 || mapRenderer.mapData.spriteNpcs[drawOrder[i] % 100].y < Tank.scrollY - 24
                        || mapRenderer.mapData.spriteNpcs[drawOrder[i] % 100].y >= Tank.scrollY + 320 + 48) {
                    continue;
                }
                // This is the same visibility rule updateSprites uses before running behaviour.
                if (mapRenderer.mapData.spriteNpcs[drawOrder[i] % 100].chasePlayer == 0
                        && Enemy.spriteNpcActive[mapRenderer.mapData.spriteNpcs[drawOrder[i] % 100].routeId]
                        || mapRenderer.mapData.spriteNpcs[drawOrder[i] % 100].chasePlayer == 1
                        && Enemy.spriteNpcActive[mapRenderer.mapData.spriteNpcs[drawOrder[i] % 100].routeId]
                        && mapRenderer.mapData.spriteNpcs[drawOrder[i] % 100].active) {
                    mapRenderer.mapData.spriteNpcs[drawOrder[i] % 100].draw();
                }
            } else if (drawOrder[i] / 1000 % 10 == 0
                    && mapRenderer.mapData.doors[drawOrder[i] % 1000].x >= Tank.scrollX - 24
                    && mapRenderer.mapData.doors[drawOrder[i] % 1000].x < Tank.scrollX + 240 + 48
                    && mapRenderer.mapData.doors[drawOrder[i] % 1000].y >= Tank.scrollY - 24
                    && mapRenderer.mapData.doors[drawOrder[i] % 1000].y < Tank.scrollY + 320 + 48
                    && mapRenderer.mapData.doors[drawOrder[i] % 1000].npcSpriteId != 25) {
                mapRenderer.mapData.doors[drawOrder[i] % 1000].draw();
            }
        }
        for (int i = 0; i < overlayEffects.size(); i++) {
            ((SpriteAnimation) overlayEffects.elementAt(i)).draw(true);
        }
        // Phases 1 to 3 flash a full-screen colour on frames 0 and 2 of every five, using colour
        // screenEffect % 5 - 1. Phase 4 flashes colours 1 and 2 on frames 0 and 1.
        switch (screenEffect % 5) {
            case 1:
            case 2:
            case 3:
                if (engine.tick % 5 == 0 || engine.tick % 5 == 2) {
                    fillRect(GameConfigData.colorPalette[screenEffect % 5 - 1], 0, 0, 240, 320, 0);
                }
                break;
            case 4:
                if (engine.tick % 5 < 2) {
                    fillRect(GameConfigData.colorPalette[1 + engine.tick % 5], 0, 0, 240, 320, 0);
                }
                break;
            default:
                break;
        }
        if (screenEffectTicks > 0) {
            screenEffectTicks--;
        }
        drawOrder = (int[]) null;
    }

    private void sortDrawOrder(int[] array) {
        for (int step = 1; step < array.length; step++) {
            int key = array[step];
            int pos = step - 1;
            while (pos >= 0) {
                if (key < array[pos]) {
                    array[pos + 1] = array[pos];
                    if (pos == 0) {
                        array[0] = key;
                    }
                    pos--;
                } else {
                    array[pos + 1] = key;
                    pos = -1;
                }
            }
        }
    }

    public void triggerEvent(Enemy target) {
        party[0].mode = 0;
        Unit.walkStep = 3;
        if (Enemy.events == null) {
            // The events are loaded and the player recorded only when no event list is loaded yet.
            // The switch to screen 1 always happens.
            startEventScript(target);
            eventOwner = target;
        }
        changeState(state, (byte) 1);
    }

    private void drawCaption() {
        drawFrame(0, 144, 240, 32);
        drawText(currentStrings[dialogPage][0], 0, GameConfigData.smallFont, 120, (320 - GameConfigData.fontHeight) / 2, 1);
    }

    private void handleCaptionKey(int key) {
        if (key != KEY_DOWN) {
            revealStep = -2;
            dialogPage = 0;
            changeState(state, (byte) 1);
        }
    }

    private void drawNameFrame(int x, int y, int width, int height) {
        fillRect(9004355, x, y, width, height, 0);
        fillRect(0, x + 1, y + 1, width - 2, height - 2, 0);
        fillRect(14198405, x + 2, y + 2, width - 4, height - 4, 0);
        fillRect(0, x + 3, y + 3, width - 6, height - 6, 0);
        fillRect(15252830, x + 4, y + 4, width - 8, height - 8, 0);
    }

    private void drawSpeakerBox(boolean showPortrait, int baseX, boolean rightAlign, int width, int height,
                            int portraitWidth, int portraitHeight) {
        if (showPortrait) {
            drawImageRegion(portraitImage, 0, 320 - portraitHeight - (GameConfigData.fontHeight * 2 + 22),
                    portraitWidth, portraitHeight, 0, 0);
        }
        drawNameFrame(baseX + (rightAlign ? 0 : -width), 320 - height - (GameConfigData.fontHeight * 2 + 22), width, height);
        for (int i = 0; i < GameConfigData.characterNames.length; i++) {
            if (currentStrings[dialogPage][0].equals(GameConfigData.characterNames[i])) {
                if (i == 8 || i == 9 || i == 10 || i == 13) {
                    currentStrings[dialogPage][0] = new StringBuffer(currentStrings[dialogPage][0]).delete(2, 4).toString();
                } else if (i == 11 || i == 12) {
                    currentStrings[dialogPage][0] = new StringBuffer(currentStrings[dialogPage][0]).delete(3, 5).toString();
                } else if (i == 16) {
                    currentStrings[dialogPage][0] = new StringBuffer(currentStrings[dialogPage][0]).delete(4, 6).toString();
                }
            }
        }
        drawText(currentStrings[dialogPage][0], 0, GameConfigData.smallFont, baseX + width / 2 * (rightAlign ? 1 : -1),
                320 - height - (GameConfigData.fontHeight * 2 + 22) + (height - GameConfigData.fontHeight) / 2, 1);
    }

    private void drawDialogue() {
        // revealStep -2 shows only a small frame and -1 a wider one; text appears from 0 upward.
        if (revealStep < -1) {
            drawDarkFrame(80, 290, 80, 30);
            return;
        }
        if (revealStep < 0) {
            drawDarkFrame(40, 290, 160, 30);
            return;
        }
        // The portrait is drawn only when loadPortrait found a boss name, since speakerIndex
        // otherwise ends equal to the table length.
        drawSpeakerBox(speakerIndex < GameConfigData.characterNames.length, 240, false, GameConfigData.charWidth * 4 + 20, GameConfigData.fontHeight + 8, 86, 130);
        drawDarkFrame(0, 320 - (GameConfigData.fontHeight * 2 + 22), 240, GameConfigData.fontHeight * 2 + 22);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        // revealStep - 1 is the count of characters revealed. A page holds two rows of charsPerRow
        // characters. With charsPerRow 10 and revealStep 15, the offset is 14, so row one shows
        // characters 0 to 9 and row two shows 10 to 14.
        if ((revealStep - 1) % (2 * GameConfigData.charsPerRow) < GameConfigData.charsPerRow) {
            graphics.drawSubstring(currentStrings[dialogPage][1], (revealStep - 1) / (2 * GameConfigData.charsPerRow) * (2 * GameConfigData.charsPerRow), (revealStep - 1) % (2 * GameConfigData.charsPerRow) + 1, GameConfigData.marginX, GameConfigData.dialogTextY, 0);
        } else {
            graphics.drawSubstring(currentStrings[dialogPage][1], (revealStep - 1) / (2 * GameConfigData.charsPerRow) * (2 * GameConfigData.charsPerRow), GameConfigData.charsPerRow, GameConfigData.marginX, GameConfigData.dialogTextY, 0);
        }
        // The second row is drawn only once the revealed count passes the first row. At revealStep
        // 0, Java's signed remainder gives -1, so nothing is drawn.
        if ((revealStep - 1) % (2 * GameConfigData.charsPerRow) >= GameConfigData.charsPerRow) {
            graphics.drawSubstring(currentStrings[dialogPage][1], (revealStep - 1) / (2 * GameConfigData.charsPerRow) * (2 * GameConfigData.charsPerRow) + GameConfigData.charsPerRow, (revealStep - 1) % (2 * GameConfigData.charsPerRow) + 1 - GameConfigData.charsPerRow, GameConfigData.marginX, GameConfigData.dialogTextY + GameConfigData.fontHeight + 3, 0);
        }
    }
}
