import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Menu, dialog and battle-setup screens of one scene. Most fields are static, so every instance
 * shares them.
 */
public class EventScene extends GameScreen {
    static byte dialogIndex = 0;
    /**
     * -2 means none of the current row's text has been revealed.
     */
    static short textCursor = -2;
    static String[][] dialogs = (String[][])null;
    static byte groupIndex;
    public static byte memberIndex = 0;
    public static byte subIndex = 0;
    public static byte targetIndex = 0;
    public static MapRenderer mapRenderer;
    public static byte ctlIndex = 0;
    public byte cursor = 0;
    int drawX;
    boolean fadeIn;
    int alpha;
    static Image[] stageImages;

    private void showMainMenu(int x, int y) {
        drawWindow(x, y, true);

        // Three options, 17 pixels apart, starting 78 pixels below the window top.
        for(int i = 0; i < 3; ++i) {
            if(optionIndex == i) {
                drawClippedImage(4730117, x + 18, y + 78 + i * 17 * 1, 140, 17, 8, 8);
                // engine.tick / 3 % 2 switches between 0 and 1 every 3 ticks, so the pointer bobs
                // one pixel left and back.
                drawRegion(menuImages[11], x + 3 - engine.tick / 3 % 2, y + 78 + i * 17 * 1, menuImages[11].getWidth(), menuImages[11].getHeight(), 0, 0);
                // The label strip holds 13-pixel frames. Rows 1 to 3 are the plain labels and rows
                // 4 to 6 the highlighted labels for the same options.
                drawRegion(menuImages[13], x + 88 - 15, y + 80 + i * 17 * 1, 29, 13, 0, (i + 4) * 13 * 1);
            } else {
                drawRegion(menuImages[13], x + 88 - 15, y + 80 + i * 17 * 1, 29, 13, 0, (i + 1) * 13 * 1);
            }
        }

    }

    private void drawDialog() {
        fillRect(0, 0, 0, 240, 320, 0);

        int j;
        // Some stages show a picture at the top with the text centred below it
        if(Unit.globalMode == 0 && SpriteTable.sprites[SpriteTable.baseIndex + SpriteTable.slot - 1].maxTicks == 1) {
            drawRegion(stageImages[0], 120 - stageImages[0].getWidth() / 2, 0, stageImages[0].getWidth(), stageImages[0].getHeight(), 0, 0);
            // Until markTextShown sets fadeIn the text is drawn at once. After that it is drawn
            // only while textCursor is above 0.
            if(!fadeIn) {
                for(j = 0; j < dialogs[alpha].length; ++j) {
                    // Centres the text block in the space below the picture; 320 - (320 - h) / 2
                    // is the midpoint between h and the bottom. With h 200, fontHeight 12 and 3
                    // lines, the block starts at 260 - 18 = 242, giving lines at 242, 254 and 266.
                    drawText(dialogs[alpha][j], drawX, GameData.smallFont, 120, 320 - (320 - stageImages[0].getHeight()) / 2 - GameData.fontHeight * dialogs[engine.scene.alpha].length / 2 + j * GameData.fontHeight, 1);
                }
            } else if(textCursor > 0) {
                for(j = 0; j < dialogs[alpha].length; ++j) {
                    drawText(dialogs[alpha][j], drawX, GameData.smallFont, 120, 320 - (320 - stageImages[0].getHeight()) / 2 - GameData.fontHeight * dialogs[engine.scene.alpha].length / 2 + j * GameData.fontHeight, 1);
                }
            }
        } else if(Unit.globalMode == 0 && SpriteTable.sprites[SpriteTable.baseIndex + SpriteTable.slot - 1].maxTicks == 13) {
            drawRegion(stageImages[1], 120 - stageImages[1].getWidth() / 2, 0, stageImages[1].getWidth(), stageImages[1].getHeight(), 0, 0);
            if(!fadeIn) {
                for(j = 0; j < dialogs[alpha].length; ++j) {
                    drawText(dialogs[alpha][j], drawX, GameData.smallFont, 120, 320 - (320 - stageImages[1].getHeight()) / 2 - GameData.fontHeight * dialogs[engine.scene.alpha].length / 2 + j * GameData.fontHeight, 1);
                }
            } else if(textCursor > 0) {
                for(j = 0; j < dialogs[alpha].length; ++j) {
                    drawText(dialogs[alpha][j], drawX, GameData.smallFont, 120, 320 - (320 - stageImages[1].getHeight()) / 2 - GameData.fontHeight * dialogs[engine.scene.alpha].length / 2 + j * GameData.fontHeight, 1);
                }
            }
        } else if(Unit.globalMode == 16 && SpriteTable.sprites[SpriteTable.baseIndex + SpriteTable.slot - 1].maxTicks == 10) {
            drawRegion(stageImages[2], 120 - stageImages[2].getWidth() / 2, 0, stageImages[2].getWidth(), stageImages[2].getHeight(), 0, 0);
            if(!fadeIn) {
                for(j = 0; j < dialogs[alpha].length; ++j) {
                    drawText(dialogs[alpha][j], drawX, GameData.smallFont, 120, 320 - (320 - stageImages[2].getHeight()) / 2 - GameData.fontHeight * dialogs[engine.scene.alpha].length / 2 + j * GameData.fontHeight, 1);
                }
            } else if(textCursor > 0) {
                for(j = 0; j < dialogs[alpha].length; ++j) {
                    drawText(dialogs[alpha][j], drawX, GameData.smallFont, 120, 320 - (320 - stageImages[2].getHeight()) / 2 - GameData.fontHeight * dialogs[engine.scene.alpha].length / 2 + j * GameData.fontHeight, 1);
                }
            }
        } else if(Unit.globalMode == 23 && SpriteTable.sprites[SpriteTable.baseIndex + SpriteTable.slot - 1].maxTicks == 5) {
            drawRegion(stageImages[3], 120 - stageImages[3].getWidth() / 2, 0, stageImages[3].getWidth(), stageImages[3].getHeight(), 0, 0);
            if(!fadeIn) {
                for(j = 0; j < dialogs[alpha].length; ++j) {
                    drawText(dialogs[alpha][j], drawX, GameData.smallFont, 120, 320 - (320 - stageImages[3].getHeight()) / 2 - GameData.fontHeight * dialogs[engine.scene.alpha].length / 2 + j * GameData.fontHeight, 1);
                }
            } else if(textCursor > 0) {
                for(j = 0; j < dialogs[alpha].length; ++j) {
                    drawText(dialogs[alpha][j], drawX, GameData.smallFont, 120, 320 - (320 - stageImages[3].getHeight()) / 2 - GameData.fontHeight * dialogs[engine.scene.alpha].length / 2 + j * GameData.fontHeight, 1);
                }
            }
        } else if(Unit.globalMode != 44 || SpriteTable.sprites[SpriteTable.baseIndex + SpriteTable.slot - 1].maxTicks != 22) {
            if(!fadeIn) {
                for(j = 0; j < dialogs[alpha].length; ++j) {
                    // Without a picture the block is centred on the screen middle, 160, with 2
                    // pixels between lines. With fontHeight 12 and 3 lines the first line is at
                    // 160 - 6 - 7 * 2 = 140, then 154 and 168.
                    drawText(dialogs[alpha][j], drawX, GameData.smallFont, 120, 160 - GameData.fontHeight / 2 - (GameData.fontHeight + 2) / 2 * (dialogs[alpha].length - 1) + j * (GameData.fontHeight + 2), 1);
                }
            } else if(textCursor > 0) {
                for(j = 0; j < dialogs[alpha].length; ++j) {
                    drawText(dialogs[alpha][j], drawX, GameData.smallFont, 120, 160 - GameData.fontHeight / 2 - (GameData.fontHeight + 2) / 2 * (dialogs[alpha].length - 1) + j * (GameData.fontHeight + 2), 1);
                }
            }

        } else {
            drawRegion(stageImages[4], 120 - stageImages[4].getWidth() / 2, 0, stageImages[4].getWidth(), stageImages[4].getHeight(), 0, 0);
            if(!fadeIn) {
                for(j = 0; j < dialogs[alpha].length; ++j) {
                    drawText(dialogs[alpha][j], drawX, GameData.smallFont, 120, 320 - (320 - stageImages[4].getHeight()) / 2 - GameData.fontHeight * dialogs[engine.scene.alpha].length / 2 + j * GameData.fontHeight, 1);
                }
            } else if(textCursor > 0) {
                for(j = 0; j < dialogs[alpha].length; ++j) {
                    drawText(dialogs[alpha][j], drawX, GameData.smallFont, 120, 320 - (320 - stageImages[4].getHeight()) / 2 - GameData.fontHeight * dialogs[engine.scene.alpha].length / 2 + j * GameData.fontHeight, 1);
                }
            }

        }
    }

    private void drawScrollText() {
        fillRect(0, 0, 0, 240, 320, 0);

        // Lines move up as the offset grows
        for(int i = 0; i < GameData.scrollLines.length; ++i) {
            // Each offset step raises the text by 2 pixels. At offset 0 the first line sits at
            // 324, just below the 320-pixel screen, so the scroll starts from an empty screen.
            drawText(GameData.scrollLines[i], 16777215, GameData.smallFont, 120, 320 - offset * 2 + i * GameData.fontHeight + 4, 1);
        }

    }

    private void advanceText(int key) {
        // Key -2 leaves the dialog unchanged.
        if(key != -2) {
            // Entry 0 of each dialog row is the head name and entry 1 is the text. The row is
            // finished once the cursor reaches the text length.
            if(textCursor < dialogs[dialogIndex][1].length()) {
                // A cursor on a page boundary (0, 20, 40 with a 20-character page) moves one step,
                // which starts the next page instead of skipping over it.
                if(textCursor % (2 * GameData.charsPerRow) == 0) {
                    textCursor = (short)(textCursor + 1);
                } else {
                    // Jump to the end of the current page
                    textCursor = (short)(textCursor + 2 * GameData.charsPerRow - textCursor % (2 * GameData.charsPerRow) - 1);
                    // Clamps to the last character, so a short final page of 15 characters stops
                    // at 14 instead of running past the text.
                    if(textCursor >= dialogs[dialogIndex][1].length()) {
                        textCursor = (short)(dialogs[dialogIndex][1].length() - 1);
                    }
                }
            } else {
                ++dialogIndex;
                if(dialogIndex >= dialogs.length) {
                    textCursor = -2;
                    dialogIndex = 0;
                    // After the last row the dialog fields go back to their starting values, so
                    // the next dialog begins at row 0 with no text revealed.
                    changeState(state, (byte)1);
                } else {
                    loadHead(dialogs[dialogIndex][0]);
                    // -2 is the not-started value. The next key press then fills the first page,
                    // as worked above.
                    textCursor = -2;
                }
            }
        }

    }

    private void onMainMenuKey(int key) {
        switch(key) {
        case -7:
            optionIndex = 0;
            changeState(state, (byte)0);
            break;
        case -6:
        case -5:
            if(optionIndex == 0) {
                // The list is emptied before the ids are processed, so entries from an earlier
                // visit don't remain.
                displayList = null;
                displayList = new Vector<>();
                int j;
                // Group 6 opens on tab 5 and passes each id to resetDialog. Every other group
                // opens on tab 0 and passes each id to loadSound.
                if(groupIndex == 6) {
                    tabIndex = 5;

                    for(j = 0; j < GameData.monsterGroupIdsA[groupIndex].length; ++j) {
                        resetDialog(GameData.monsterGroupIdsA[groupIndex][j]);
                    }
                } else {
                    tabIndex = 0;

                    for(j = 0; j < GameData.monsterGroupIdsA[groupIndex].length; ++j) {
                        loadSound(GameData.monsterGroupIdsA[groupIndex][j]);
                    }
                }

                listIndex = 0;
                pageStart = 0;
                if(!displayList.isEmpty()) {
                    selectedItem = (MonsterRecord)displayList.elementAt(0);
                } else {
                    selectedItem = null;
                }

                showPanel(156, 90, 140, GameData.paddedLineHeight);
                offset = 0;
                changeState(state, (byte)-13);
            } else if(optionIndex == 1) {
                tabIndex = 0;
                listIndex = 0;
                pageStart = 0;
                buildPartyList((byte)4);
                if(!displayList.isEmpty()) {
                    selectedItem = (MonsterRecord)displayList.elementAt(0);
                } else {
                    selectedItem = null;
                }

                showPanel(156, 90, 140, GameData.paddedLineHeight);
                offset = 0;
                changeState(state, (byte)-15);
            } else {
                displayList = null;
                displayList = new Vector<>();
                tabIndex = 0;

                for(int j = 0; j < GameData.monsterGroupIdsB[groupIndex].length; ++j) {
                    loadSound(GameData.monsterGroupIdsB[groupIndex][j]);
                }

                listIndex = 0;
                pageStart = 0;
                if(!displayList.isEmpty()) {
                    selectedItem = (MonsterRecord)displayList.elementAt(0);
                } else {
                    selectedItem = null;
                }

                showPanel(156, 90, 140, GameData.paddedLineHeight);
                offset = 0;
                changeState(state, (byte)-17);
            }
            break;
        case -2:
            optionIndex = (short)((optionIndex + 1) % 3);
            break;
        case -1:
            // Adding 2 modulo 3 steps back one place without going negative, so 0 becomes 2.
            optionIndex = (short)((optionIndex + 2) % 3);
            break;
        default:
            break;
        }

    }

    private void markTextShown(int key) {
        if(key != -2) {
            // Any key other than -2 sets fadeIn. From then on drawDialog shows the text only while
            // textCursor is above 0.
            fadeIn = true;
        }

    }

    public void dealCards(boolean random, int boss, short[] requestedIds) {
        int j;
        int k;
        if(!random) {
            int count = requestedIds.length;
            offset = 0;
            Battle.missiles = new Monster[RandomUtil.randomBetween(1, 3)];
            mapRenderer.missileCount = (byte)Battle.missiles.length;
            int[] order = RandomUtil.shuffle(Battle.missiles.length);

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

            for(j = 0; j < Battle.missiles.length; ++j) {
                Battle.missiles[j] = new Monster();
                // Picks among the non-negative ids, so the same id can fill several slots.
                // requestedIds needs at least one non-negative id.
                Battle.missiles[j].init(requestedIds[RandomUtil.randomBetween(0, count - 1)]);
                // order is a shuffle over the slot count, so each monster gets a different sprite
                // position. A single monster always takes position 1.
                Battle.missiles[j].spriteIndex = (byte)(order[j] - 1);
                if(Battle.missiles.length == 1) {
                    Battle.missiles[j].spriteIndex = 1;
                }
            }

            // Reorders the monsters by sprite position, so array order matches the position order.
            for(j = 0; j < Battle.missiles.length - 1; ++j) {
                for(k = 0; k < Battle.missiles.length - 1 - j; ++k) {
                    if(Battle.missiles[k].spriteIndex > Battle.missiles[k + 1].spriteIndex) {
                        Monster tmp = Battle.missiles[k];
                        Battle.missiles[k] = Battle.missiles[k + 1];
                        Battle.missiles[k + 1] = tmp;
                    }
                }
            }

            // Only visible tanks are switched to mode 5 before the state change.
            for(j = 0; j < partySize; ++j) {
                if(((Tank)party[j]).visible) {
                    party[j].mode = 5;
                }
            }

            Battle.canEscape = true;
            changeState(state, (byte)4);
        } else {
            // In this branch the ids are used in the given order, not drawn at random. Every entry
            // other than -1 takes one slot, so requestedIds must hold at most boss such entries;
            // fewer leave null slots at the end. Other negative ids are not skipped here.
            Battle.missiles = new Monster[boss];
            mapRenderer.missileCount = (byte)boss;
            int filled = 0;

            for(k = 0; k < requestedIds.length; ++k) {
                if(requestedIds[k] != -1) {
                    Battle.missiles[filled] = new Monster();
                    Battle.missiles[filled].init(requestedIds[k]);
                    Battle.missiles[filled].spriteIndex = (byte)filled;
                    // When the base sprite's team is 1, every monster shares position 1.
                    if(SpriteTable.sprites[SpriteTable.baseIndex].team == 1) {
                        Battle.missiles[filled].spriteIndex = 1;
                    }

                    ++filled;
                }
            }

            // Escape is allowed only when the monsters were drawn at random.
            Battle.canEscape = false;

            for(j = 0; j < partySize; ++j) {
                if(((Tank)party[j]).visible) {
                    party[j].mode = 5;
                }
            }

            changeState(state, (byte)4);
        }
    }

    private void onStateKey(int key) {
        switch(key) {
        case -7:
            setIndicator((int)mapRenderer.mapId);
            playSound(soundIndex, -1);
            offset = 0;
            changeState(state, (byte)-1);
            break;
        case -6:
        case -5:
            this.runMenuAction();
            break;
        case -4:
            ++ctlIndex;
            ctlIndex = (byte)(ctlIndex % 7);
            break;
        case -3:
            // Adding 6 modulo 7 steps back one entry without going negative.
            ctlIndex = (byte)(ctlIndex + 6);
            ctlIndex = (byte)(ctlIndex % 7);
        // -3 falls through into these empty cases, which do nothing.
        case -2:
        case -1:
        }

    }

    private void runMenuAction() {
        switch(ctlIndex) {
        case 0:
            // Each of entries 0 to 4 is gated by the save slot flag at index entry + 1. A zero
            // flag stores that index in pendingStage and opens state 70 instead of the screen.
            if(GameData.saveSlotFlags[1] == 0) {
                pendingStage = 1;
                changeState(state, (byte)70);
                break;
            }

            memberIndex = 0;
            offset = 0;
            changeState(state, (byte)-3);
            break;
        case 1:
            if(GameData.saveSlotFlags[2] == 0) {
                pendingStage = 2;
                changeState(state, (byte)70);
                break;
            }

            memberIndex = 0;
            pageStart = 0;
            listIndex = 0;
            subIndex = 0;
            hero = party[memberIndex];
            offset = 0;
            changeState(state, (byte)-5);
            break;
        case 2:
            if(GameData.saveSlotFlags[3] == 0) {
                pendingStage = 3;
                changeState(state, (byte)70);
                break;
            }

            tabIndex = 0;
            listIndex = 0;
            pageStart = 0;
            showPanel(156, 90, 140, GameData.paddedLineHeight);
            buildPartyList((byte)3);
            if(!displayList.isEmpty()) {
                selectedItem = (MonsterRecord)displayList.elementAt(0);
            } else {
                selectedItem = null;
            }

            offset = 0;
            changeState(state, (byte)-11);
            break;
        case 3:
            if(GameData.saveSlotFlags[4] == 0) {
                pendingStage = 4;
                changeState(state, (byte)70);
                break;
            }

            memberIndex = 0;
            listIndex = 0;
            pageStart = 0;
            showPanel(156, 114, 140, GameData.paddedLineHeight);
            offset = 0;
            changeState(state, (byte)-19);
            break;
        case 4:
            if(GameData.saveSlotFlags[5] == 0) {
                pendingStage = 5;
                changeState(state, (byte)70);
                break;
            }

            tabIndex = 0;
            listIndex = 0;
            pageStart = 0;
            showPanel(156, 90, 140, GameData.paddedLineHeight);
            buildPartyList((byte)5);
            if(!displayList.isEmpty()) {
                selectedItem = (MonsterRecord)displayList.elementAt(0);
            } else {
                selectedItem = null;
            }

            offset = 0;
            changeState(state, (byte)-21);
            break;
        case 5:
            enterStage((int)Unit.globalMode);
            changeState(state, (byte)43);
            break;
        case 6:
            ctlIndex = 0;
            offset = 0;
            changeState(state, (byte)-23);
        }

    }

    private void onOptionKey(int key) {
        switch(key) {
        case -7:
            offset = 0;
            changeState(state, (byte)-31);
            break;
        case -6:
        case -5:
            changeState(state, (byte)7);
            break;
        case -4:
        case -3:
        default:
            break;
        case -2:
            ++cursor;
            if(cursor > 2) {
                cursor = 0;
            }

            // Moving the cursor cycles over the three entries 0 to 2. It calls enterStage for the
            // new target straight away and clears hoverIndex.
            enterStage((int)menuTargets[cursor]);
            hoverIndex = 0;
            break;
        case -1:
            --cursor;
            if(cursor < 0) {
                cursor = 2;
            }

            enterStage((int)menuTargets[cursor]);
            hoverIndex = 0;
        }

    }

    private void onSubMenuKey(int key) {
        switch(key) {
        case -7:
            offset = 0;
            changeState(state, (byte)-35);
            break;
        case -6:
        case -5:
            // Confirm only works when the slot flag under the cursor is not negative.
            if(SaveSlots.slotFlags[engine.scene.cursor] > -1) {
                changeState(state, (byte)55);
            }
            break;
        case -4:
        case -3:
        default:
            break;
        case -2:
            ++cursor;
            if(cursor > 2) {
                cursor = 0;
            }

            enterStage((int)menuTargets[cursor]);
            hoverIndex = 0;
            break;
        case -1:
            --cursor;
            if(cursor < 0) {
                cursor = 2;
            }

            enterStage((int)menuTargets[cursor]);
            hoverIndex = 0;
        }

    }

    private void onItemListKey(int key) {
        switch(key) {
        case -7:
            offset = 0;
            changeState(state, (byte)-12);
            break;
        case -6:
        case -5:
            // Only items of typeA 8, 9 or 10 can be used from this list. The item is kept in
            // pendingItem, and the choice of party member starts at member 0.
            if(selectedItem != null && (selectedItem.typeA == 8 || selectedItem.typeA == 9 || selectedItem.typeA == 10)) {
                pendingItem = selectedItem;
                memberIndex = 0;
                changeState(state, (byte)13);
            }
            break;
        case -4:
            ++tabIndex;
            tabIndex %= 6;
            if(tabIndex == 0) {
                buildPartyList((byte)3);
            } else if(tabIndex == 1) {
                buildWeaponList((byte)3);
            } else if(tabIndex == 2) {
                buildArmorList((byte)3);
            } else if(tabIndex == 3) {
                buildAccessoryList((byte)3);
            } else if(tabIndex == 4) {
                buildSpecialList();
            } else {
                buildKeyItemList((byte)0);
            }

            pageStart = 0;
            listIndex = 0;
            if(!displayList.isEmpty()) {
                selectedItem = (MonsterRecord)displayList.elementAt(0);
            } else {
                selectedItem = null;
            }
            break;
        case -3:
            // Adding 5 modulo 6 steps back one tab, so 0 becomes 5.
            tabIndex += 5;
            tabIndex %= 6;
            if(tabIndex == 0) {
                buildPartyList((byte)3);
            } else if(tabIndex == 1) {
                buildWeaponList((byte)3);
            } else if(tabIndex == 2) {
                buildArmorList((byte)3);
            } else if(tabIndex == 3) {
                buildAccessoryList((byte)3);
            } else if(tabIndex == 4) {
                buildSpecialList();
            } else {
                buildKeyItemList((byte)0);
            }

            pageStart = 0;
            listIndex = 0;
            if(!displayList.isEmpty()) {
                selectedItem = (MonsterRecord)displayList.elementAt(0);
            } else {
                selectedItem = null;
            }
            break;
        case -2:
            // A null selection means the list is empty, so moving through it is skipped.
            if(selectedItem != null) {
                listIndex = wrapIndex(-2, displayList.size(), listLimit, listIndex);
                selectedItem = (MonsterRecord)displayList.elementAt(listIndex);
            }
            break;
        case -1:
            if(selectedItem != null) {
                listIndex = wrapIndex(-1, displayList.size(), listLimit, listIndex);
                selectedItem = (MonsterRecord)displayList.elementAt(listIndex);
            }
            break;
        // In MIDP, 51 is the key code of the 3 key.
        case 51:
            hoverIndex = 0;
            changeState(state, (byte)58);
        }

    }

    private void onListKey(int key) {
        switch(key) {
        case -7:
            changeState(state, (byte)12);
            break;
        case -6:
        case -5:
            // Confirm is passed on as -6, which onItemListKey handles the same way as -5. Unlike
            // there, -7 here leads to state 12.
            this.onItemListKey(-6);
            break;
        case -4:
            hoverIndex = 0;
            this.onItemListKey(-4);
            break;
        case -3:
            hoverIndex = 0;
            this.onItemListKey(-3);
            break;
        case -2:
            hoverIndex = 0;
            this.onItemListKey(-2);
            break;
        case -1:
            hoverIndex = 0;
            this.onItemListKey(-1);
        }

    }

    private void onConfirmKey(int key) {
        switch(key) {
        case -7:
        case -6:
        case -5:
            offset = 0;
            changeState(state, (byte)14);
        }

    }

    private void onPlayKey(int key) {
        switch(key) {
        case -7:
            memberIndex = 0;
            changeState(state, (byte)12);
            break;
        case -6:
        case -5:
            if(pendingItem != null) {
                // Refuse items that would restore only values that are already full
                if(party[memberIndex].stamina == party[memberIndex].maxStamina && party[memberIndex].energy == party[memberIndex].maxEnergy) {
                    if(selectedItem.hp != 0 && selectedItem.typeA != 9) {
                        changeState(state, (byte)15);
                        return;
                    }

                    if(selectedItem.attack != 0 && selectedItem.typeA != 9) {
                        changeState(state, (byte)16);
                        return;
                    }
                } else if(party[memberIndex].stamina == party[memberIndex].maxStamina) {
                    if(selectedItem.hp != 0 && selectedItem.attack == 0 && selectedItem.typeA != 9) {
                        changeState(state, (byte)15);
                        return;
                    }
                } else if(party[memberIndex].energy == party[memberIndex].maxEnergy && selectedItem.attack != 0 && selectedItem.hp == 0 && selectedItem.typeA != 9) {
                    changeState(state, (byte)16);
                    return;
                }

                playSound(10, 1);
                applyItem(party[memberIndex], selectedItem);
                buildSpecialList();
                // Once the item is used up it is missing from the rebuilt list. The selection then
                // moves to the first remaining entry, or to null if the list is empty.
                if(!containsItem(pendingItem)) {
                    pendingItem = null;
                    if(!displayList.isEmpty()) {
                        listIndex = 0;
                        pageStart = 0;
                        selectedItem = (MonsterRecord)displayList.elementAt(listIndex);
                    } else {
                        selectedItem = null;
                    }
                }
                break;
            }

            changeState(state, (byte)17);
            break;
        case -4:
            // Needs partySize above 0, because the remainder divides by it.
            memberIndex = (byte)((memberIndex + 1) % partySize);
            break;
        case -3:
            // Adding partySize - 1 steps back one member without going negative.
            memberIndex = (byte)((memberIndex + partySize - 1) % partySize);
        case -2:
        case -1:
        }

    }

    private void onWaitKey(int key) {
        switch(key) {
        case -7:
        case -6:
        case -5:
            changeState(state, (byte)30);
        }

    }

    private void onSceneKey(int key) {
        switch(key) {
        case -7:
        case -6:
        case -5:
            changeState(state, (byte)32);
        }

    }

    private void onPauseKey(int key) {
        switch(key) {
        case -7:
        case -6:
        case -5:
            changeState(state, (byte)32);
        }

    }

    private void onHelpKey(int key) {
        switch(key) {
        case -7:
        case -6:
        case -5:
            changeState(state, (byte)14);
        }

    }

    private void onSettingsKey(int key) {
        switch(key) {
        case -7:
        case -6:
        case -5:
            changeState(state, (byte)14);
        }

    }

    private void onExitKey(int key) {
        switch(key) {
        case -7:
        case -6:
        case -5:
            changeState(state, (byte)14);
        }

    }

    private void onTargetKey(int key) {
        switch(key) {
        case -7:
            targetIndex = 0;
            changeState(state, (byte)30);
            break;
        case -6:
        case -5:
            // The casting member's energy must cover the item's cost, otherwise state 35 follows.
            // A target already at full stamina is refused with state 33. A successful use stays in
            // this state.
            if(party[memberIndex].energy >= party[memberIndex].items[listIndex].cost) {
                if(party[targetIndex].stamina == party[targetIndex].maxStamina) {
                    changeState(state, (byte)33);
                    return;
                }

                playSound(10, 1);
                applyItem((Unit)party[targetIndex], (int)party[memberIndex].items[listIndex].power);
            } else {
                changeState(state, (byte)35);
            }

            return;
        case -4:
            targetIndex = (byte)((targetIndex + 1) % partySize);
            break;
        case -3:
            targetIndex = (byte)((targetIndex + partySize - 1) % partySize);
        case -2:
        case -1:
        }

    }
}
