import java.util.Vector;

import javax.microedition.lcdui.Image;

public class FieldScreen extends BaseCanvas {
    public static byte prevSelection = -1;
    static byte pageIndex2 = 0;
    static short scrollPos = -2;
    static String[][] currentStrings = null;
    static Actor actor;
    public static byte state = 0;
    public boolean inputLocked;
    public Image screenBg;
    public int screenIndex;
    public static Actor currentPlayer = null;
    public static GameState gameState;
    public static byte menuIndex = 0;
    public byte cursor = 0;
    static int[] drawOrder = (int[]) null;
    int fadeColor;
    public Vector activeNotes = new Vector();
    public Vector overlayEffects = new Vector();

    public void keyUp(int keyCode) {
        // Key releases reach the field only on screen state 0.
        if (screenState == 0) {
            fieldKeyUp(keyCode);
        }
    }

    public void setMain(Main main) {
        this.main = main;
        // gameState must already be set, since its map group and id pick the selection.
        prevSelection = (byte) Main.indexOf(gameState.mapGroup, gameState.mapId);
    }

    public void releaseImages() {
        // Animation, frame, sprite and buffer references are cleared alongside UI images 1, 7, 10,
        // 11 and 19 to 22 and font images 0 and 1.
        for (int i = 0; i < players.length; i++) {
            Tank tank = players[i];
            Tank.animation = null;
        }
        for (int i = 0; i < Actor.animations.length; i++) {
            Actor.animations[i] = null;
        }
        for (int i = 0; i < Actor.frames.length; i++) {
            Actor.frames[i] = null;
        }
        for (int i = 0; i < Actor.dirFrames.length; i++) {
            Actor.dirFrames[i] = null;
        }
        gameState.buffer = null;
        Unit.sprite = null;
        int[] indices = {1, 7, 10, 11, 19, 20, 21, 22};
        clearImages(images, indices);
        int[] fontIndices = {0, 1};
        clearImages(fontImages, fontIndices);
    }

    public void changeScreenResources(byte fromState, byte toState) {
        // The previous screen's images are freed only when entering one of these states; the new
        // screen's images always load.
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
            case 2:
            case 18:
                unloadScreen(fromState);
                break;
            default:
                break;
        }
        loadScreen(toState);
    }

    /**
     * Each list here must match the load list of its paired state in loadScreen, which is the id
     * one above; for example -22 frees what -21 loads. Otherwise images leak or stay null.
     */
    public void unloadScreen(byte screenId) {
        switch (screenId) {
            case -35:
            case -31: {
                int[] indices = {1, 7, 19, 20, 21, 22};
                clearImages(images, indices);
                break;
            }
            case -33:
            case -29:
            case -25: {
                int[] indices = {10};
                clearImages(images, indices);
                break;
            }
            case -27: {
                int[] indices = {2};
                clearImages(fontImages, indices);
                break;
            }
            case -24: {
                int[] indices = {10};
                clearImages(images, indices);
                int[] fontIndices = {1};
                clearImages(fontImages, fontIndices);
                break;
            }
            case -22: {
                int[] indices = {2, 4, 5, 6, 7, 9, 14, 16, 17, 18, 19};
                clearImages(images, indices);
                break;
            }
            case -20: {
                int[] indices = {0, 1, 5, 6, 7, 8, 10, 12, 14, 15, 16, 19};
                clearImages(images, indices);
                break;
            }
            case -18:
            case -16:
            case -14: {
                int[] indices = {2, 4, 5, 6, 7, 9, 13, 14, 16, 17, 18, 19};
                clearImages(images, indices);
                break;
            }
            case -12: {
                int[] indices = {0, 1, 2, 4, 5, 6, 7, 9, 12, 14, 16, 17, 18, 19, 23};
                clearImages(images, indices);
                break;
            }
            case -9: {
                int[] indices = {2, 6, 9, 16, 17};
                clearImages(images, indices);
                break;
            }
            case -7: {
                int[] indices = {1, 10, 12};
                clearImages(images, indices);
                break;
            }
            case -6: {
                int[] indices = {1, 4, 5, 7, 10, 12, 14, 18, 19, 23};
                clearImages(images, indices);
                break;
            }
            case -4: {
                int[] indices = {0, 1, 4, 5, 7, 10, 12, 16, 19};
                clearImages(images, indices);
                break;
            }
            case -1: {
                int[] indices = {11};
                clearImages(images, indices);
                break;
            }
            case 3:
                screenBg = null;
                break;
            case 18: {
                int[] indices = {11, 13};
                clearImages(images, indices);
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
                loadImages(images, indices, "normalUI");
                break;
            }
            case -34:
            case -30: {
                int[] indices = {1, 7, 19, 20, 21, 22};
                loadImages(images, indices, "normalUI");
                break;
            }
            case -26: {
                int[] indices = {2};
                loadImages(fontImages, indices, "out");
                break;
            }
            case -23: {
                int[] indices = {10};
                loadImages(images, indices, "normalUI");
                int[] fontIndices = {1};
                loadImages(fontImages, fontIndices, "out");
                break;
            }
            case -21: {
                int[] indices = {2, 4, 5, 6, 7, 9, 14, 16, 17, 18, 19};
                loadImages(images, indices, "normalUI");
                break;
            }
            case -19: {
                int[] indices = {0, 1, 5, 6, 7, 8, 10, 12, 14, 15, 16, 19};
                loadImages(images, indices, "normalUI");
                break;
            }
            case -17:
            case -15:
            case -13: {
                int[] indices = {2, 4, 5, 6, 7, 9, 13, 14, 16, 17, 18, 19};
                loadImages(images, indices, "normalUI");
                break;
            }
            case -11: {
                int[] indices = {0, 1, 2, 4, 5, 6, 7, 9, 12, 14, 16, 17, 18, 19, 23};
                loadImages(images, indices, "normalUI");
                break;
            }
            case -10: {
                int[] indices = {1, 10, 12};
                loadImages(images, indices, "normalUI");
                break;
            }
            case -8: {
                int[] indices = {2, 6, 9, 16, 17};
                loadImages(images, indices, "normalUI");
                break;
            }
            case -5: {
                int[] indices = {1, 4, 5, 7, 10, 12, 14, 18, 19, 23};
                loadImages(images, indices, "normalUI");
                break;
            }
            case -3: {
                int[] indices = {0, 1, 4, 5, 7, 10, 12, 16, 19};
                loadImages(images, indices, "normalUI");
                break;
            }
            case -2: {
                int[] indices = {11};
                loadImages(images, indices, "normalUI");
                break;
            }
            // Loading the portrait needs currentStrings set and pageIndex2 within its rows.
            case 3:
                loadPortrait(currentStrings[pageIndex2][0]);
                break;
            case 18: {
                int[] indices = {11, 13};
                loadImages(images, indices, "normalUI");
                break;
            }
            default:
                break;
        }
    }

    public void updateBusyFlag(byte fromState, byte toState) {
        // Only state 1 clears busy. State 49 is idle only while the base sprite equals 10.
        switch (toState) {
            case 1:
                busy = false;
                break;
            case 49:
                busy = Actor.sprites[Actor.baseIndex].sprite != 10;
                break;
            default:
                busy = true;
                break;
        }
    }

    public void loadPortrait(String name) {
        screenBg = null;
        // Boss 14 uses portrait 2, boss 15 uses 7 and boss 16 uses 13; any other boss index i uses
        // /head/i.png. With no match, screenBg stays null.
        for (int i = 0; i < Texts.bossNameTexts.length; i++) {
            if (name.equals(Texts.bossNameTexts[i])) {
                if (i == 14) {
                    screenBg = loadImage("/head/2.png");
                } else if (i == 15) {
                    screenBg = loadImage("/head/7.png");
                } else {
                    if (i != 16) {
                        screenBg = loadImage("/head/" + i + ".png");
                        break;
                    }
                    screenBg = loadImage("/head/13.png");
                }
            }
        }
        // This leaves screenIndex at the matching boss index, or at the table length when the name
        // is no boss.
        for (screenIndex = 0; screenIndex < Texts.bossNameTexts.length; screenIndex++) {
            if (name.equals(Texts.bossNameTexts[screenIndex])) {
                break;
            }
        }
    }

    public void enterMap(short mapId) {
        // The old map reference is dropped before loading, so it can be reclaimed before the new
        // one is built.
        gameState.map = null;
        gameState.loadMap(mapId);
        players[0].mode = 0;
        // The direction keys act only while globalLevel is 3.
        Unit.globalLevel = 3;
    }

    private void fieldKeyDown(int command) {
        if (inputLocked) {
            return;
        }
        switch (command) {
            case -7:
                prepareMenu();
                menuIndex = 0;
                menuOffset = 0;
                // The menu is filled with item ids 0 to 99 before switching.
                for (int i = 0; i < 100; i++) {
                    BaseCanvas.addItem((short) i);
                }
                changeScreen(screenState, (byte) -2);
                break;
            case -6:
                menuIndex = 0;
                break;
            // Keys -1 to -4 select player states 0, 2, 3 and 1 respectively, then respawn in
            // place.
            case -4:
                if (Unit.globalLevel == 3) {
                    players[0].setState((byte) 1);
                    players[0].die();
                    players[0].spawnAt((short) -1, (short) -1);
                }
                break;
            case -3:
                if (Unit.globalLevel == 3) {
                    players[0].setState((byte) 3);
                    players[0].die();
                    players[0].spawnAt((short) -1, (short) -1);
                }
                break;
            case -2:
                if (Unit.globalLevel == 3) {
                    players[0].setState((byte) 2);
                    players[0].die();
                    players[0].spawnAt((short) -1, (short) -1);
                }
                break;
            case -1:
                if (Unit.globalLevel == 3) {
                    players[0].setState((byte) 0);
                    players[0].die();
                    players[0].spawnAt((short) -1, (short) -1);
                }
                break;
            default:
                break;
        }
    }

    private void fieldKeyUp(int command) {
        switch (command) {
            case -4:
            case -3:
            case -2:
            case -1:
                players[0].update();
                break;
            default:
                break;
        }
    }

    // Stops the lead player and returns true when the tile ahead in the unit's direction is off the map or blocked.
    public static boolean isBlocked(Unit unit) {
        switch (unit.direction) {
            // Tiles are 24 pixels and are numbered column + row * width. Here an index of at least
            // width means the lead player is not on the top row. With x 50, y 30 and width 10, the
            // column is (50 + 12) / 24 = 2, the row is 1 and the index is 12.
            case 0:
                if ((players[0].x + 12) / 24 + players[0].y / 24 * gameState.map.width >= gameState.map.width
                        && gameState.map.passable[(players[0].x + 12) / 24 + (players[0].y + 24) / 24 * gameState.map.width - gameState.map.width]) {
                    break;
                }
                players[0].bump((byte) 0);
                return true;
            case 1:
                // A remainder of width - 1 is the rightmost column, so moving right stops there.
                if ((players[0].x / 24 + (players[0].y + 12) / 24 * gameState.map.width) % gameState.map.width != gameState.map.width - 1
                        && gameState.map.passable[players[0].x / 24 + (players[0].y + 12) / 24 * gameState.map.width + 1]) {
                    break;
                }
                players[0].bump((byte) 1);
                return true;
            case 2:
                // Moving down is allowed only above the last row.
                if (players[0].x / 24 + players[0].y / 24 * gameState.map.width < (gameState.map.height - 1) * gameState.map.width
                        && gameState.map.passable[(players[0].x + 12) / 24 + players[0].y / 24 * gameState.map.width + gameState.map.width]) {
                    break;
                }
                players[0].bump((byte) 2);
                return true;
            case 3:
                // The column is taken from x + 20; a remainder of 0 is the leftmost column.
                if (((players[0].x + 24 - 4) / 24 + (players[0].y + 12) / 24 * gameState.map.width) % gameState.map.width != 0
                        && gameState.map.passable[(players[0].x + 24 - 4) / 24 + (players[0].y + 12) / 24 * gameState.map.width - 1]) {
                    break;
                }
                players[0].bump((byte) 3);
                return true;
            default:
                break;
        }
        return false;
    }

    private void resetMovingNpcs() {
        for (int i = 0; i < gameState.map.npcs.length; i++) {
            if (gameState.map.npcs[i] != null && gameState.map.npcs[i].keepMoving) {
                gameState.map.npcs[i].onSpawn();
                gameState.map.npcs[i].spawnAt((short) -1, (short) -1);
            }
        }
    }

    private void updateNpcs() {
        // The last two npc slots are skipped. Every slot before them must be non-null because it
        // is dereferenced without a check.
        for (int i = 0; i < gameState.map.npcs.length - 2; i++) {
            if ((gameState.map.npcs[i].chaseMode == 0 && Actor.used[gameState.map.npcs[i].routeIndex]
                    || gameState.map.npcs[i].chaseMode == 1 && Actor.used[gameState.map.npcs[i].routeIndex] && gameState.map.npcs[i].active2)
                    && gameState.map.npcs[i].totalExperience > 0 && gameState.map.npcs[i].sprite > 0) {
                gameState.map.npcs[i].updateBehavior();
            }
        }
    }

    private void drawField() {
        int drawIndex;
        int orderValue;
        // During the shake phase the map is offset by 2 pixels in a four-frame cycle. Each
        // translate must be undone by the mirrored one after drawing, or the graphics origin
        // drifts every frame.
        if (tickPhase >= 5) {
            if (main.frameCount % 4 == 0) {
                graphics.translate(-2, -2);
            } else if (main.frameCount % 4 == 1) {
                graphics.translate(2, 2);
            } else if (main.frameCount % 4 == 2) {
                graphics.translate(2, -2);
            } else {
                graphics.translate(-2, 2);
            }
        }
        Tank.scrollX = (short) Math.max(0, Tank.scrollX);
        Tank.scrollY = (short) Math.max(0, Tank.scrollY);
        gameState.drawMap(Tank.scrollX, Tank.scrollY);
        if (tickPhase >= 5) {
            if (main.frameCount % 4 == 0) {
                graphics.translate(2, 2);
            } else if (main.frameCount % 4 == 1) {
                graphics.translate(-2, -2);
            } else if (main.frameCount % 4 == 2) {
                graphics.translate(-2, 2);
            } else {
                graphics.translate(2, -2);
            }
        }
        // Each key packs index, kind (thousands digit) and position, so sorting orders drawing by position.
        drawOrder = new int[gameState.map.units.length + gameState.map.npcs.length + gameState.map.objects.length + 1 + gameState.map.effects.length + activeNotes.size()];
        drawIndex = 0;
        for (int i = 0; i < gameState.map.units.length; i++) {
            if (gameState.map.units[i] != null) {
                // With index 3, x 48 and y 72 the key is 3 + 48 * 10000 + 72 * 1000000 = 72480003,
                // so the y term dominates and lower sprites sort later and draw over higher ones.
                drawOrder[drawIndex] = i + gameState.map.units[i].x * 10000 + gameState.map.units[i].y * 1000000;
            }
            drawIndex++;
        }
        for (int i = 0; i < gameState.map.npcs.length; i++) {
            if (gameState.map.npcs[i] != null) {
                drawOrder[drawIndex] = i + 1000 + gameState.map.npcs[i].x * 10000 + gameState.map.npcs[i].y * 1000000;
            }
            drawIndex++;
        }
        for (int i = 0; i < gameState.map.objects.length; i++) {
            if (gameState.map.objects[i] != null) {
                drawOrder[drawIndex] = i + 2000 + gameState.map.objects[i].x * 10000 + gameState.map.objects[i].y * 1000000;
            }
            drawIndex++;
        }
        for (int i = 0; i < 1; i++) {
            drawOrder[drawIndex] = i + 3000 + players[i].x * 10000 + players[i].y * 1000000;
            drawIndex++;
        }
        for (int i = 0; i < activeNotes.size(); i++) {
            drawOrder[drawIndex] = i + 4000 + ((Popup) activeNotes.elementAt(i)).posX * 10000 + ((Popup) activeNotes.elementAt(i)).posY * 1000000;
            drawIndex++;
        }
        for (int i = 0; i < gameState.map.effects.length; i++) {
            drawOrder[drawIndex] = i + 5000 + gameState.map.effects[i].tileX * 24 * 10000 + gameState.map.effects[i].tileY * 24 * 1000000;
            drawIndex++;
        }
        sortDrawOrder(drawOrder);
        for (int i = 0; i < drawOrder.length; i++) {
            // Entries decode as kind = key / 1000 % 10 and index = key % 1000. Npcs and objects
            // decode with % 100, so their indices must stay below 100; any index of 1000 or more
            // would spill into the kind digit.
            if (drawOrder[i] / 1000 % 10 == 5) {
                if (tickPhase >= 5) {
                    if (main.frameCount % 4 == 0) {
                        graphics.translate(-2, -2);
                    } else if (main.frameCount % 4 == 1) {
                        graphics.translate(2, 2);
                    } else if (main.frameCount % 4 == 2) {
                        graphics.translate(2, -2);
                    } else {
                        graphics.translate(-2, 2);
                    }
                }
                gameState.map.effects[drawOrder[i] % 1000].render();
                if (tickPhase >= 5) {
                    if (main.frameCount % 4 == 0) {
                        graphics.translate(2, 2);
                    } else if (main.frameCount % 4 == 1) {
                        graphics.translate(-2, -2);
                    } else if (main.frameCount % 4 == 2) {
                        graphics.translate(-2, 2);
                    } else {
                        graphics.translate(2, -2);
                    }
                }
            } else if (drawOrder[i] / 1000 % 10 == 4) {
                ((Popup) activeNotes.elementAt(drawOrder[i] % 1000)).draw(false);
            } else if (drawOrder[i] / 1000 % 10 == 3) {
                players[drawOrder[i] % 1000].render();
            } else if (drawOrder[i] / 1000 % 10 == 2) {
                // Objects are culled to the 240x320 view with a 24-pixel margin on the left and
                // top and 48 on the right and bottom. They are also drawn only while their
                // routeIndex flag in unusedFlags is set.
                if (gameState.map.objects[drawOrder[i] % 100].x < Tank.scrollX - 24
                        || gameState.map.objects[drawOrder[i] % 100].x >= Tank.scrollX + 240 + 48 || gameState.map.objects[drawOrder[i] % 100].y < Tank.scrollY - 24
                        || gameState.map.objects[drawOrder[i] % 100].y >= Tank.scrollY + 320 + 48 || !Actor.unusedFlags[gameState.map.objects[drawOrder[i] % 100].routeIndex]) {
                    continue;
                }
                gameState.map.objects[drawOrder[i] % 100].render();
            } else if (drawOrder[i] / 1000 % 10 == 1) {
                // Npcs get a 120-pixel left margin instead of 24.
                if (gameState.map.npcs[drawOrder[i] % 100] == null || gameState.map.npcs[drawOrder[i] % 100].x < Tank.scrollX - 120
                        || gameState.map.npcs[drawOrder[i] % 100].x >= Tank.scrollX + 240 + 48 || gameState.map.npcs[drawOrder[i] % 100].y < Tank.scrollY - 24
                        || gameState.map.npcs[drawOrder[i] % 100].y >= Tank.scrollY + 320 + 48) {
                    continue;
                }
                // This is the same visibility rule updateNpcs uses before running behaviour.
                if (gameState.map.npcs[drawOrder[i] % 100].chaseMode == 0
                        && Actor.used[gameState.map.npcs[drawOrder[i] % 100].routeIndex]
                        || gameState.map.npcs[drawOrder[i] % 100].chaseMode == 1
                        && Actor.used[gameState.map.npcs[drawOrder[i] % 100].routeIndex]
                        && gameState.map.npcs[drawOrder[i] % 100].active2) {
                    gameState.map.npcs[drawOrder[i] % 100].render();
                }
            } else if (drawOrder[i] / 1000 % 10 == 0
                    && gameState.map.units[drawOrder[i] % 1000].x >= Tank.scrollX - 24
                    && gameState.map.units[drawOrder[i] % 1000].x < Tank.scrollX + 240 + 48
                    && gameState.map.units[drawOrder[i] % 1000].y >= Tank.scrollY - 24
                    && gameState.map.units[drawOrder[i] % 1000].y < Tank.scrollY + 320 + 48
                    && gameState.map.units[drawOrder[i] % 1000].bodyWidth != 25) {
                gameState.map.units[drawOrder[i] % 1000].render();
            }
        }
        for (int i = 0; i < overlayEffects.size(); i++) {
            ((Popup) overlayEffects.elementAt(i)).draw(true);
        }
        // Phases 1 to 3 flash a full-screen colour on frames 0 and 2 of every five, using colour
        // tickPhase % 5 - 1. Phase 4 flashes colours 1 and 2 on frames 0 and 1.
        switch (tickPhase % 5) {
            case 1:
            case 2:
            case 3:
                if (main.frameCount % 5 == 0 || main.frameCount % 5 == 2) {
                    fillRect(Texts.BATTLE_ENTRY_COLORS[tickPhase % 5 - 1], 0, 0, 240, 320, 0);
                }
                break;
            case 4:
                if (main.frameCount % 5 < 2) {
                    fillRect(Texts.BATTLE_ENTRY_COLORS[1 + main.frameCount % 5], 0, 0, 240, 320, 0);
                }
                break;
            default:
                break;
        }
        if (selectedIndex > 0) {
            // This counts down once per drawn frame and stops at 0.
            selectedIndex--;
        }
        // drawOrder is rebuilt on every call and released here.
        drawOrder = (int[]) null;
    }

    private void sortDrawOrder(int[] array) {
        // This is an in-place ascending insertion sort. An empty or one-element array is left
        // unchanged.
        for (int step = 1; step < array.length; step++) {
            int key = array[step];
            int pos = step - 1;
            while (pos >= 0) {
                if (key < array[pos]) {
                    array[pos + 1] = array[pos];
                    // When the key is smaller than every earlier entry, the loop ends without
                    // reaching the else branch, so the key is written to slot 0 here.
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

    public void setState(Actor target) {
        players[0].mode = 0;
        Unit.globalLevel = 3;
        if (Actor.sprites == null) {
            // The head is loaded and the player recorded only when no sprites are loaded yet. The
            // switch to screen 1 always happens.
            loadHead(target);
            currentPlayer = target;
        }
        changeScreen(screenState, (byte) 1);
    }

    private void drawCaption() {
        drawBar(0, 144, 240, 32);
        // The text is centred at x 120 and centred vertically on the 320-pixel screen.
        drawText(currentStrings[pageIndex2][0], 0, Texts.fontImages, 120, (320 - Texts.fontHeight) / 2, 1);
    }

    private void closeDialog(int command) {
        // Command -2 keeps the dialog open. Any other command resets paging and returns to screen
        // 1.
        if (command != -2) {
            scrollPos = -2;
            pageIndex2 = 0;
            changeScreen(screenState, (byte) 1);
        }
    }

    private void drawFrame(int x, int y, int width, int height) {
        // These are five nested rectangles, each inset one pixel, with coloured bands separated by
        // black. The width and height need to be at least 8.
        fillRect(9004355, x, y, width, height, 0);
        fillRect(0, x + 1, y + 1, width - 2, height - 2, 0);
        fillRect(14198405, x + 2, y + 2, width - 4, height - 4, 0);
        fillRect(0, x + 3, y + 3, width - 6, height - 6, 0);
        fillRect(15252830, x + 4, y + 4, width - 8, height - 8, 0);
    }

    private void drawDialog(boolean hasBg, int baseX, boolean rightAlign, int width, int height,
                            int borderLeft, int borderTop) {
        if (hasBg) {
            drawClippedImage(screenBg, 0, 320 - borderTop - (Texts.fontHeight * 2 + 22),
                    borderLeft, borderTop, 0, 0);
        }
        drawFrame(baseX + (rightAlign ? 0 : -width), 320 - height - (Texts.fontHeight * 2 + 22), width, height);
        // Trimming rewrites the stored name in currentStrings, so after one frame it no longer
        // equals the boss text and is not trimmed again.
        for (int i = 0; i < Texts.bossNameTexts.length; i++) {
            if (currentStrings[pageIndex2][0].equals(Texts.bossNameTexts[i])) {
                if (i == 8 || i == 9 || i == 10 || i == 13) {
                    currentStrings[pageIndex2][0] = new StringBuffer(currentStrings[pageIndex2][0]).delete(2, 4).toString();
                } else if (i == 11 || i == 12) {
                    currentStrings[pageIndex2][0] = new StringBuffer(currentStrings[pageIndex2][0]).delete(3, 5).toString();
                } else if (i == 16) {
                    currentStrings[pageIndex2][0] = new StringBuffer(currentStrings[pageIndex2][0]).delete(4, 6).toString();
                }
            }
        }
        drawText(currentStrings[pageIndex2][0], 0, Texts.fontImages, baseX + width / 2 * (rightAlign ? 1 : -1),
                320 - height - (Texts.fontHeight * 2 + 22) + (height - Texts.fontHeight) / 2, 1);
    }

    private void drawMessage() {
        // scrollPos -2 shows only a small frame and -1 a wider one; text appears from 0 upward.
        if (scrollPos < -1) {
            drawDarkFrame(80, 290, 80, 30);
            return;
        }
        if (scrollPos < 0) {
            drawDarkFrame(40, 290, 160, 30);
            return;
        }
        // The portrait is drawn only when loadPortrait found a boss name, since screenIndex
        // otherwise ends equal to the table length.
        drawDialog(screenIndex < Texts.bossNameTexts.length, 240, false, Texts.charWidth * 4 + 20, Texts.fontHeight + 8, 86, 130);
        drawDarkFrame(0, 320 - (Texts.fontHeight * 2 + 22), 240, Texts.fontHeight * 2 + 22);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        // scrollPos - 1 is the count of characters revealed. A page holds two rows of charsPerRow
        // characters. With charsPerRow 10 and scrollPos 15, the offset is 14, so row one shows
        // characters 0 to 9 and row two shows 10 to 14.
        if ((scrollPos - 1) % (2 * Texts.charsPerRow) < Texts.charsPerRow) {
            graphics.drawSubstring(currentStrings[pageIndex2][1], (scrollPos - 1) / (2 * Texts.charsPerRow) * (2 * Texts.charsPerRow), (scrollPos - 1) % (2 * Texts.charsPerRow) + 1, Texts.marginX, Texts.bottomLimitY, 0);
        } else {
            graphics.drawSubstring(currentStrings[pageIndex2][1], (scrollPos - 1) / (2 * Texts.charsPerRow) * (2 * Texts.charsPerRow), Texts.charsPerRow, Texts.marginX, Texts.bottomLimitY, 0);
        }
        // The second row is drawn only once the revealed count passes the first row. At scrollPos
        // 0, Java's signed remainder gives -1, so nothing is drawn.
        if ((scrollPos - 1) % (2 * Texts.charsPerRow) >= Texts.charsPerRow) {
            graphics.drawSubstring(currentStrings[pageIndex2][1], (scrollPos - 1) / (2 * Texts.charsPerRow) * (2 * Texts.charsPerRow) + Texts.charsPerRow, (scrollPos - 1) % (2 * Texts.charsPerRow) + 1 - Texts.charsPerRow, Texts.marginX, Texts.bottomLimitY + Texts.fontHeight + 3, 0);
        }
    }
}
