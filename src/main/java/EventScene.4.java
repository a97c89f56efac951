import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

/**
 * Key handlers for the monster list, material purchase, main menu and sound option screens, plus
 * writing a save slot.
 */
public class EventScene extends GameScreen {

    /**
     * Row of GameConfigData.monsterGroupIdsB used whenever a tab's list is rebuilt.
     */
    static byte stageIndex;
    public static byte modeFlag = 0;
    private boolean confirmed = false;
    public static MapRenderer gameState;
    /**
     * Shared by the main menu (5 entries) and the sound option menu (2 entries), so it still holds
     * the main menu value when the option menu opens.
     */
    public static byte menuIndex = 0;
    public byte cursor = 0;

    private static final byte STATE_SAVE_SUCCESS = (byte) 29;
    private static final byte STATE_ADD_PROMPT = (byte) 28;
    private static final byte STATE_ADD_FAILED = (byte) 27;
    private static final byte STATE_HELP = 69;
    private static final byte STATE_ABOUT = 71;
    private static final byte STATE_NEW_GAME = (byte) -29;
    private static final byte STATE_CONTINUE = (byte) -33;
    private static final byte STATE_MONSTER_LEVEL_UP = 25;
    private static final byte STATE_MONSTER_INFO = 26;
    private static final byte STATE_MONSTER_GET_SKILL = 63;
    private static final byte STATE_MONSTER_SKILL = 64;
    private static final byte STATE_CARD_AMOUNT = (byte) 2;
    /**
     * Negative codes are device key codes for arrows, fire and soft keys.
     */
    private static final int KEY_UP = -1;
    private static final int KEY_DOWN = -2;
    private static final int KEY_LEFT = -3;
    private static final int KEY_RIGHT = -4;
    private static final int KEY_SOFT_LEFT = -6;
    private static final int KEY_SOFT_RIGHT = -7;
    private static final int KEY_FIRE = -5;
    /**
     * 51 is the character code of '3', the same value as MIDP's Canvas.KEY_NUM3.
     */
    private static final int KEY_NUM3 = 51;

    /**
     * Monster list screen: up and down move the selection, left and right switch among six tabs,
     * and fire opens the selected entry.
     */
    private void handleListKey(int key) {
        switch (key) {
            case KEY_UP:

                // selectedItem is null only when the list is empty, so this test keeps elementAt
                // from running on an empty list; wrapIndex's result is used as an index and must
                // stay inside displayList.
                if (selectedItem != null) {
                    listOffset = wrapIndex(KEY_UP, displayList.size(), pageSize, listOffset);
                    selectedItem = (MonsterRecord) displayList.elementAt(listOffset);

                }

                break;

            case KEY_DOWN:

                if (selectedItem != null) {
                    listOffset = wrapIndex(KEY_DOWN, displayList.size(), pageSize, listOffset);
                    selectedItem = (MonsterRecord) displayList.elementAt(listOffset);

                }

                break;

            // Steps forward through tabs 0 to 5 and wraps 5 back to 0.
            case KEY_RIGHT:
                tabIndex++;
                tabIndex %= 6;
                switch (tabIndex) {
                    case 0:

                        if (!displayList.isEmpty()) {
                            displayList.removeAllElements();
                        }
                        for (int i = 0; i < GameConfigData.monsterGroupIdsB[stageIndex].length; i++) {
                            loadSound(GameConfigData.monsterGroupIdsB[stageIndex][i]);
                        }

                        break;
                    case 1:

                        if (!displayList.isEmpty()) {
                            displayList.removeAllElements();
                        }
                        for (int i = 0; i < GameConfigData.monsterGroupIdsB[stageIndex].length; i++) {
                            handleSoftKey(GameConfigData.monsterGroupIdsB[stageIndex][i]);
                        }

                        break;
                    case 2:

                        if (!displayList.isEmpty()) {
                            displayList.removeAllElements();
                        }
                        for (int i = 0; i < GameConfigData.monsterGroupIdsB[stageIndex].length; i++) {
                            handleKeyRelease(GameConfigData.monsterGroupIdsB[stageIndex][i]);
                        }

                        break;
                    case 3:

                        if (!displayList.isEmpty()) {
                            displayList.removeAllElements();
                        }
                        for (int i = 0; i < GameConfigData.monsterGroupIdsB[stageIndex].length; i++) {
                            filterByKind(GameConfigData.monsterGroupIdsB[stageIndex][i]);
                        }

                        break;
                    case 4:

                        if (!displayList.isEmpty()) {
                            displayList.removeAllElements();
                        }
                        for (int i = 0; i < GameConfigData.monsterGroupIdsB[stageIndex].length; i++) {
                            handleDetailKey(GameConfigData.monsterGroupIdsB[stageIndex][i]);
                        }

                        break;
                    case 5:

                        if (!displayList.isEmpty()) {
                            displayList.removeAllElements();
                        }
                        for (int i = 0; i < GameConfigData.monsterGroupIdsB[stageIndex].length; i++) {
                            resetDialog(GameConfigData.monsterGroupIdsB[stageIndex][i]);
                        }

                        break;
                }

                // After any tab change the list position and scroll return to the top, and
                // selectedItem is null when the new tab has no entries.
                listOffset = 0;
                scrollPos = 0;
                if (!displayList.isEmpty()) {
                    selectedItem = (MonsterRecord) displayList.elementAt(0);
                } else {
                    selectedItem = null;
                }

                break;

            case KEY_LEFT:
                // Adding 5 before the modulo steps back one without going negative, e.g. 0 becomes
                // 5 and 3 becomes 2.
                tabIndex += 5;
                tabIndex %= 6;
                switch (tabIndex) {
                    case 0:

                        if (!displayList.isEmpty()) {
                            displayList.removeAllElements();
                        }
                        for (int i = 0; i < GameConfigData.monsterGroupIdsB[stageIndex].length; i++) {
                            loadSound(GameConfigData.monsterGroupIdsB[stageIndex][i]);
                        }

                        break;
                    case 1:

                        if (!displayList.isEmpty()) {
                            displayList.removeAllElements();
                        }
                        for (int i = 0; i < GameConfigData.monsterGroupIdsB[stageIndex].length; i++) {
                            handleSoftKey(GameConfigData.monsterGroupIdsB[stageIndex][i]);
                        }

                        break;
                    case 2:

                        if (!displayList.isEmpty()) {
                            displayList.removeAllElements();
                        }
                        for (int i = 0; i < GameConfigData.monsterGroupIdsB[stageIndex].length; i++) {
                            handleKeyRelease(GameConfigData.monsterGroupIdsB[stageIndex][i]);
                        }

                        break;
                    case 3:

                        if (!displayList.isEmpty()) {
                            displayList.removeAllElements();
                        }
                        for (int i = 0; i < GameConfigData.monsterGroupIdsB[stageIndex].length; i++) {
                            filterByKind(GameConfigData.monsterGroupIdsB[stageIndex][i]);

                        }

                        break;
                    case 4:

                        if (!displayList.isEmpty()) {
                            displayList.removeAllElements();
                        }
                        for (int i = 0; i < GameConfigData.monsterGroupIdsB[stageIndex].length; i++) {
                            handleDetailKey(GameConfigData.monsterGroupIdsB[stageIndex][i]);

                        }

                        break;
                    case 5:

                        if (!displayList.isEmpty()) {
                            displayList.removeAllElements();
                        }
                        for (int i = 0; i < GameConfigData.monsterGroupIdsB[stageIndex].length; i++) {
                            resetDialog(GameConfigData.monsterGroupIdsB[stageIndex][i]);

                        }

                        break;

                }

                listOffset = 0;
                scrollPos = 0;
                if (!displayList.isEmpty()) {
                    selectedItem = (MonsterRecord) displayList.elementAt(0);
                } else {
                    selectedItem = null;
                }

                break;

            case KEY_SOFT_RIGHT:

                // activeKey is cleared before every state change that leaves these screens.
                activeKey = 0;
                changeState(state, (byte) -18);
                break;

            case KEY_SOFT_LEFT:
            case KEY_FIRE:

                // Opens the selected entry and lists what it requires.
                if (selectedItem != null) {
                    currentRecord = selectedItem;
                    tabIndex = 5;
                    listOffset = 0;
                    scrollPos = 0;
                    if (!displayList.isEmpty()) {
                        displayList.removeAllElements();
                    }
                    listMaterials(currentRecord);
                    if (!displayList.isEmpty()) {
                        selectedItem = (MonsterRecord) displayList.elementAt(0);
                    } else {
                        selectedItem = null;
                    }

                    changeState(state, STATE_MONSTER_INFO);
                }

                break;

            case KEY_NUM3:

                subIndex = 0;
                changeState(state, STATE_MONSTER_GET_SKILL);
                break;

            default:
                break;
        }
    }

    /**
     * Clears subIndex before delegating navigation to handleListKey; fire and the left soft key
     * both act as handleListKey's open key.
     */
    private void handleMenuKey(int key) {
        switch (key) {
            case KEY_UP:

                subIndex = 0;

                handleListKey(KEY_UP);
                break;

            case KEY_DOWN:

                subIndex = 0;

                handleListKey(KEY_DOWN);
                break;

            case KEY_LEFT:

                subIndex = 0;

                handleListKey(KEY_LEFT);
                break;

            case KEY_RIGHT:

                subIndex = 0;

                handleListKey(KEY_RIGHT);
                break;

            case KEY_SOFT_RIGHT:

                changeState(state, STATE_MONSTER_LEVEL_UP);
                break;

            case KEY_SOFT_LEFT:
            case KEY_FIRE:

                handleListKey(KEY_SOFT_LEFT);
                break;

            default:
                break;
        }
    }

    /**
     * Material screen for currentRecord: up and down move through the listed materials, the right
     * soft key returns to tab 0 of the list, and fire buys.
     */
    private void handlePurchaseKey(int key) {

        switch (key) {
            case KEY_UP:

                if (selectedItem != null) {
                    listOffset = wrapIndex(KEY_UP, displayList.size(), pageSize, listOffset);
                    selectedItem = (MonsterRecord) displayList.elementAt(listOffset);
                }
                break;

            case KEY_DOWN:

                if (selectedItem != null) {
                    listOffset = wrapIndex(KEY_DOWN, displayList.size(), pageSize, listOffset);
                    selectedItem = (MonsterRecord) displayList.elementAt(listOffset);
                }
                break;

            case KEY_SOFT_RIGHT:

                tabIndex = 0;
                listOffset = 0;
                scrollPos = 0;
                if (!displayList.isEmpty()) {
                    displayList.removeAllElements();
                }
                for (int i = 0; i < GameConfigData.monsterGroupIdsB[stageIndex].length; i++) {
                    loadSound(GameConfigData.monsterGroupIdsB[stageIndex][i]);

                }

                if (!displayList.isEmpty()) {
                    selectedItem = (MonsterRecord) displayList.elementAt(0);
                } else {
                    selectedItem = null;
                }
                changeState(state, STATE_MONSTER_LEVEL_UP);
                break;

            case KEY_SOFT_LEFT:
            case KEY_FIRE:

                // The cost check comes first and leads to its own state; equal values pass, e.g.
                // maxTicks 100 with cost 100 leaves 0.
                if (Unit.maxTicks < currentRecord.maxStamina) {

                    activeKey = 0;
                    changeState(state, STATE_ADD_FAILED);

                } else {

                    // Checks every required material before anything is spent.
                    for (int i = 0; i < displayList.size(); i++) {
                        MonsterRecord item = (MonsterRecord) displayList.elementAt(i);
                        // Each listed item is compared against all three material ids; a shortfall
                        // in any one returns before maxTicks or any material is touched.
                        if (item.recordIndex == currentRecord.skillId && countItem(item) < currentRecord.rank) {
                            activeKey = 0;
                            changeState(state, STATE_ADD_PROMPT); // Not enough of the first material
                            return;
                        }
                        if (item.recordIndex == currentRecord.dropRate && countItem(item) < currentRecord.classType) {
                            activeKey = 0;
                            changeState(state, STATE_ADD_PROMPT); // Not enough of the second material
                            return;
                        }
                        if (item.recordIndex == currentRecord.price && countItem(item) < currentRecord.element) {
                            activeKey = 0;
                            changeState(state, STATE_ADD_PROMPT); // Not enough of the third material
                            return;
                        }
                    }

                    // Pay the cost and consume the materials.
                    Unit.maxTicks -= currentRecord.maxStamina;
                    // Each onCancel call consumes one unit, using the same counts checked above:
                    // rank for skillId, classType for dropRate, element for price.
                    for (int j = 0; j < currentRecord.rank; j++) {
                        onCancel(currentRecord.skillId);
                    }
                    for (int j = 0; j < currentRecord.classType; j++) {
                        onCancel(currentRecord.dropRate);
                    }

                    for (int j = 0; j < currentRecord.element; j++) {
                        onCancel(currentRecord.price);
                    }
                    // Runs only after the cost and every material have been taken.
                    consumeRecord(currentRecord);

                    activeKey = 0;
                    changeState(state, STATE_SAVE_SUCCESS);
                }
                break;

            case KEY_NUM3:

                subIndex = 0;
                changeState(state, STATE_MONSTER_SKILL);
                break;

            default:
                break;
        }

    }

    /**
     * Fire and the left soft key both go through handlePurchaseKey's buy path.
     */
    private void handleBuildKey(int key) {
        switch (key) {
            case KEY_SOFT_RIGHT:

                changeState(state, STATE_MONSTER_INFO);
                break;

            case KEY_SOFT_LEFT:
            case KEY_FIRE:

                handlePurchaseKey(KEY_SOFT_LEFT);
                break;

            case KEY_DOWN:

                subIndex = 0;

                handlePurchaseKey(KEY_DOWN);
                break;

            case KEY_UP:

                subIndex = 0;

                handlePurchaseKey(KEY_UP);
                break;

            default:
                break;
        }
    }

    /**
     * All three keys lead back to STATE_MONSTER_INFO.
     */
    private void handleCancelKey(int key) {
        switch (key) {
            case KEY_SOFT_RIGHT:

                activeKey = 0;
                changeState(state, STATE_MONSTER_INFO);
                break;

            case KEY_SOFT_LEFT:

                activeKey = 0;
                changeState(state, STATE_MONSTER_INFO);
                break;

            case KEY_FIRE:

                activeKey = 0;
                changeState(state, STATE_MONSTER_INFO);
                break;

            default:
                break;
        }
    }

    /**
     * Same behaviour as handleCancelKey.
     */
    private void handleConfirmKey(int key) {
        switch (key) {
            case KEY_SOFT_RIGHT:

                activeKey = 0;
                changeState(state, STATE_MONSTER_INFO);
                break;

            case KEY_SOFT_LEFT:

                activeKey = 0;
                changeState(state, STATE_MONSTER_INFO);
                break;

            case KEY_FIRE:

                activeKey = 0;
                changeState(state, STATE_MONSTER_INFO);
                break;

            default:
                break;
        }
    }

    /**
     * All three keys rebuild tab 0 from the top and return to STATE_MONSTER_LEVEL_UP.
     */
    private void handleResetKey(int key) {
        switch (key) {
            case KEY_SOFT_RIGHT:

                activeKey = 0;
                tabIndex = 0;
                listOffset = 0;
                scrollPos = 0;
                if (!displayList.isEmpty()) {
                    displayList.removeAllElements();
                }
                for (int i = 0; i < GameConfigData.monsterGroupIdsB[stageIndex].length; i++) {
                    loadSound(GameConfigData.monsterGroupIdsB[stageIndex][i]);

                }

                if (!displayList.isEmpty()) {
                    selectedItem = (MonsterRecord) displayList.elementAt(0);
                } else {
                    selectedItem = null;
                }
                changeState(state, STATE_MONSTER_LEVEL_UP);
                break;

            case KEY_SOFT_LEFT:

                activeKey = 0;
                tabIndex = 0;
                listOffset = 0;
                scrollPos = 0;
                if (!displayList.isEmpty()) {
                    displayList.removeAllElements();
                }
                for (int i = 0; i < GameConfigData.monsterGroupIdsB[stageIndex].length; i++) {
                    loadSound(GameConfigData.monsterGroupIdsB[stageIndex][i]);

                }

                if (!displayList.isEmpty()) {
                    selectedItem = (MonsterRecord) displayList.elementAt(0);
                } else {
                    selectedItem = null;
                }
                changeState(state, STATE_MONSTER_LEVEL_UP);
                break;

            case KEY_FIRE:

                activeKey = 0;
                tabIndex = 0;
                listOffset = 0;
                scrollPos = 0;
                if (!displayList.isEmpty()) {
                    displayList.removeAllElements();
                }
                for (int i = 0; i < GameConfigData.monsterGroupIdsB[stageIndex].length; i++) {
                    loadSound(GameConfigData.monsterGroupIdsB[stageIndex][i]);

                }

                if (!displayList.isEmpty()) {
                    selectedItem = (MonsterRecord) displayList.elementAt(0);
                } else {
                    selectedItem = null;
                }
                changeState(state, STATE_MONSTER_LEVEL_UP);
                break;

            default:
                break;
        }
    }

    /**
     * Every handled key goes to STATE_CARD_AMOUNT.
     */
    private void handleBackKey2(int key) {
        switch (key) {
            case KEY_SOFT_RIGHT:

                changeState(state, STATE_CARD_AMOUNT);
                break;

            case KEY_SOFT_LEFT:

                changeState(state, STATE_CARD_AMOUNT);
                break;

            case KEY_FIRE:

                changeState(state, STATE_CARD_AMOUNT);
                break;

            default:
                break;
        }
    }

    private void handleSlotKey(int key) {
        switch (key) {
            case KEY_DOWN:

                // repeatTimer restarts on each handled key.
                repeatTimer = 0;
                menuIndex++;
                menuIndex %= 5;
                break;

            case KEY_UP:

                repeatTimer = 0;
                // Adding 4 before the modulo steps back one within the five entries, e.g. 0
                // becomes 4.
                menuIndex += 4;
                menuIndex %= 5;
                break;

            case KEY_SOFT_RIGHT:

                repeatTimer = 0;
                activeKey = 0;
                changeState(state, (byte) -24);
                break;

            case KEY_SOFT_LEFT:

                repeatTimer = 0;
                applyMenuSelection();
                break;

            case KEY_FIRE:

                repeatTimer = 0;
                applyMenuSelection();
                break;

            default:
                break;
        }
    }

    /**
     * Acts on the currently selected main menu entry.
     */
    private void applyMenuSelection() {
        // Entries 0 and 1 do the same setup and differ only in the target state; progress is reset
        // before the list is filtered with slot 0's stored mode.
        if (menuIndex == 0) {
            progress.reset();
            cursor = 0;
            filterByKind((int) globalModes[cursor]);

            activeKey = 0;
            subIndex = 0;
            changeState(state, STATE_NEW_GAME);
        } else if (menuIndex == 1) {
            progress.reset();
            cursor = 0;
            filterByKind((int) globalModes[cursor]);
            activeKey = 0;
            subIndex = 0;
            changeState(state, STATE_CONTINUE);

        } else if (menuIndex == 2) {
            activeKey = 0;
            changeState(state, (byte) -25);
        } else if (menuIndex == 3) {
            changeState(state, STATE_ABOUT);
        } else if (menuIndex == 4) {
            changeState(state, STATE_HELP);
        }
    }

    private void handleOptionKey(int key) {
        switch (key) {
            case KEY_SOFT_RIGHT:

                activeKey = 0;
                changeState(state, (byte) -27);
                break;

            case KEY_SOFT_LEFT:
            case KEY_FIRE:

                // Entry 0 turns the music on, entry 1 turns it off.
                if (menuIndex == 0) {
                    // Turns music on only when it is off, so pressing again does not restart the
                    // track; any menuIndex other than 0 takes the off branch below.
                    if (!mainTheme) {
                        mainTheme = true;
                        handleDetailKey((int) gameState.droppedItems);
                        playMusic(musicId, -1);
                    }
                    break;
                }
                mainTheme = false;
                stopMusic();
                break;

            case KEY_DOWN:
            case KEY_UP:

                // With two entries, up and down both toggle, e.g. 1 becomes 0; a leftover main
                // menu value such as 3 becomes 0.
                menuIndex++;
                menuIndex %= 2;
                break;

            default:
                break;
        }
    }

    /**
     * Runs on any key except down, and only while confirmed is set.
     */
    private void commitChanges(int key) {

        if (key != KEY_DOWN && confirmed) {
            // Cleared first so that a later key press does not start the transition a second time.
            confirmed = false;

            // The player is stopped before release, and both happen before the transition begins.
            engine.musicPlayer.stop();
            engine.musicPlayer.release();

            engine.transition.begin(this, engine.scene, (byte) 1);
        }

    }

    /**
     * Writes slot key as one record: the fields below are written in a fixed order, so the code
     * that reads the record back must use the same order and widths, and any field added here
     * changes every offset after it.
     */
    public void loadSound(int key) {

        byte[] data = null;

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);

        try {

            // These in-memory copies are updated before the bytes are stored, so they change even
            // when the store step fails.
            progress.portraits[key] = ((Tank) this.party[0]).character;
            progress.playTimes[key] = this.playTime;

            out.writeByte(((Tank) this.party[0]).character);
            out.writeLong(this.playTime);
            out.writeByte(Unit.health);

            for (int i = 0; i < GameConfigData.saveSlotFlags.length; i++) {
                out.writeByte(GameConfigData.saveSlotFlags[i]);
            }

            // Keeps globalModes[key] equal to the health byte written into this slot, which
            // applyMenuSelection later reads back through globalModes.
            globalModes[key] = Unit.health;

            out.writeShort(Unit.globalMode);
            out.writeByte(this.party[0].facing);
            out.writeInt(Unit.maxTicks);
            out.writeByte(gameState.droppedItems);

            for (int i = 0; i < Enemy.routes.length; i++) {
                for (int j = 0; j < Enemy.routes[i].length; j++) {
                    out.writeShort(Enemy.routes[i][j]);
                }
            }

            out.writeByte(this.soundFlag);
            out.writeByte(this.partySize);

            // Always writes defaultSlotCount members regardless of partySize, so party must hold
            // at least that many entries, each a Tank with at least six items.
            for (int i = 0; i < GameConfigData.defaultSlotCount; i++) {

                out.writeByte(((Tank) this.party[i]).team);
                out.writeByte(this.party[i].totalDamage);
                out.writeShort(this.party[i].offsetX);
                out.writeShort(this.party[i].offsetY);
                out.writeByte(((Tank) this.party[i]).character);
                out.writeByte(this.party[i].items[0].itemId);
                out.writeByte(this.party[i].timerF);
                out.writeByte(this.party[i].items[1].itemId);
                out.writeByte(this.party[i].timerH);
                out.writeByte(this.party[i].items[2].itemId);
                out.writeByte(this.party[i].timerJ);
                out.writeByte(this.party[i].items[3].itemId);
                out.writeByte(this.party[i].timerL);
                out.writeByte(this.party[i].items[4].itemId);
                out.writeByte(this.party[i].timerN);
                out.writeByte(this.party[i].items[5].itemId);
                out.writeByte(this.party[i].timerP);
                out.writeByte(this.party[i].phase2);
                out.writeShort(this.party[i].depth);
                out.writeShort(this.party[i].primaryStat.hp);
                out.writeShort(this.party[i].primaryStat.attack);
                out.writeShort(this.party[i].primaryStat.defense);
                out.writeShort(this.party[i].primaryStat.speed);
                out.writeShort(this.party[i].primaryStat.exp);
                out.writeShort(this.party[i].primaryStat.gold);
                out.writeShort(this.party[i].primaryStat.spriteId);
                out.writeShort(this.party[i].primaryStat.maxHp);
                out.writeByte(this.party[i].primaryStat.sizeA);
                out.writeShort(this.party[i].spawnX);
                out.writeShort(this.party[i].spawnY);
                out.writeShort(this.party[i].targetIndex);
                out.writeShort(this.party[i].bonusStat.hp);
                out.writeShort(this.party[i].bonusStat.attack);
                out.writeShort(this.party[i].bonusStat.defense);
                out.writeShort(this.party[i].bonusStat.speed);
                out.writeShort(this.party[i].bonusStat.exp);
                out.writeShort(this.party[i].bonusStat.gold);
                out.writeShort(this.party[i].bonusStat.spriteId);
                out.writeShort(this.party[i].bonusStat.maxHp);
                out.writeByte(this.party[i].bonusStat.sizeA);
                out.writeByte(this.party[i].timerA);
                out.writeByte(this.party[i].timerB);
                out.writeByte(this.party[i].timerC);
                out.writeByte(this.party[i].timerD);
                out.writeShort(this.party[i].energy);
                out.writeShort(this.party[i].stamina);
                out.writeShort(this.party[i].maxEnergy);
                out.writeShort(this.party[i].maxStamina);
                out.writeShort(this.party[i].attackPower);
                out.writeShort(this.party[i].defense);
                out.writeShort(this.party[i].speedBonus);
                out.writeShort(this.party[i].reach);
                out.writeShort(this.party[i].armor);
                out.writeShort(this.party[i].visionRange);
                out.writeInt(this.party[i].score);
                out.writeInt(this.party[i].kills);
                out.writeBoolean(((Tank) this.party[i]).visible);

            }

            // The loop uses the same cast value as the stored count, so the entry count and the
            // entries written agree as long as the size fits in a short.
            short count = (short) this.inventory.size();
            out.writeShort(count);

            for (int i = 0; i < count; i++) {
                MonsterRecord getRecord = (MonsterRecord) this.inventory.elementAt(i);
                out.writeShort(getRecord.recordIndex);

                // Only these kinds carry their own stats.
                switch (getRecord.typeA) {
                    case 0:
                    case 1:
                    case 2:
                    case 7:
                        out.writeShort(getRecord.hp);
                        out.writeShort(getRecord.attack);
                        out.writeShort(getRecord.defense);
                        out.writeShort(getRecord.speed);
                        out.writeShort(getRecord.exp);
                        out.writeShort(getRecord.gold);
                        out.writeShort(getRecord.spriteId);
                        out.writeShort(getRecord.maxHp);
                        out.writeByte(getRecord.sizeA);
                        break;
                    default:
                        break;
                }

                // Written for every entry, whether or not the stat block above was included.
                out.writeByte(getRecord.ready);
            }

            // Array lengths are not written, so the reader must know each length; resizing any of
            // these arrays changes the record layout.
            for (int i = 0; i < Enemy.used.length; i++) {
                out.writeBoolean(Enemy.used[i]);
            }

            for (int i = 0; i < Enemy.unusedFlags.length; i++) {
                out.writeBoolean(Enemy.unusedFlags[i]);
            }

            for (int i = 0; i < Enemy.counts.length; i++) {
                out.writeShort(Enemy.counts[i]);
            }

            for (int i = 0; i < Enemy.spareCounts.length; i++) {
                out.writeShort(Enemy.spareCounts[i]);
            }

            // Taken before the streams are closed; if any write above throws, data stays null, the
            // store step ends in its catch, and no record is written.
            data = byteStream.toByteArray();

            out.close();
            byteStream.close();

        } catch (Exception ignored) {
        }

        RecordStore store = null;

        try {
            // Opened with create set to true, so a missing store is created rather than failing.
            store = RecordStore.openRecordStore("HaoTian3_RMS", true);
            // setRecord only replaces a record that already exists, so record key + 1 must already
            // be in the store; record ids in a RecordStore start at 1, so slot 0 is record 1.
            store.setRecord(key + 1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ignored) {
            return;
        }

    }


}
