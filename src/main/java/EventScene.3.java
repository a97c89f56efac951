// Key handlers for the menu and list screens of the event scene.
public class EventScene extends GameScreen {
   /**
    * stageIndex selects the row of GameConfigData.monsterGroupIdsA in handleModeKey, and the value
    * 6 locks tab switching there.
    */
   static byte stageIndex;
   public static byte cursorIndex = 0;
   public static byte cursorSlot = 0;
   public static byte fileVersion = 0;
   /**
    * dialogTimer is reset whenever the level check sends the target screen to state -38.
    */
   int dialogTimer = 0;

   private void handleSlotKey2(int key) {
      switch (key) {
         case -7:
            waitFlag = 0;
            changeState(state, (byte) -20);
            break;
         case -6:
         case -5:
            // Only shop entries react to confirm, and other entries ignore it.
            if (party[cursorIndex].items[selectedIndex].isShop) {
               // This compares the member's own partySize field, not the screen's partySize used
               // for cursor wrapping. A value below typeB goes to state 34. Otherwise fileVersion
               // and waitFlag are cleared before moving to state 31.
               if (party[cursorIndex].partySize < party[cursorIndex].items[selectedIndex].typeB) {
                  changeState(state, (byte) 34);
               } else {
                  fileVersion = 0;
                  waitFlag = 0;
                  changeState(state, (byte) 31);
               }
            }
            break;
         case -4:
            selectedIndex = 0;
            scrollPos = 0;
            cursorIndex += 1;
            cursorIndex %= partySize;
            break;
         case -3:
            selectedIndex = 0;
            scrollPos = 0;
            // Adding partySize - 1 and taking the remainder steps back one member without a
            // negative result: with partySize 4, member 0 becomes 3. The sum is narrowed to byte,
            // so it has to stay within byte range.
            cursorIndex += partySize - 1;
            cursorIndex %= partySize;
            break;
         case -2:
            selectedIndex = scrollIndex(-2, party[cursorIndex].phase2, pageSize, selectedIndex);
            break;
         case -1:
            selectedIndex = scrollIndex(-1, party[cursorIndex].phase2, pageSize, selectedIndex);
            break;
         case 51:
            keyHeld = 0;
            changeState(state, (byte) 57);
            break;
      }
   }

   /**
    * This is the menu variant of handleSlotKey2. Here -7 goes to state 30 instead of -20,
    * navigation keys clear keyHeld before delegating, -5 is forwarded as -6, and key 51 is
    * ignored.
    */
   private void handleSlotMenuKey(int key) {
      switch (key) {
         case -7:
            changeState(state, (byte) 30);
            break;
         case -6:
         case -5:
            handleSlotKey2(-6);
            break;
         case -4:
            keyHeld = 0;
            handleSlotKey2(-4);
            break;
         case -3:
            keyHeld = 0;
            handleSlotKey2(-3);
            break;
         case -2:
            keyHeld = 0;
            handleSlotKey2(-2);
            break;
         case -1:
            keyHeld = 0;
            handleSlotKey2(-1);
            break;
      }
   }

   private void handleSkipKey(int key) {
      switch (key) {
         case -7:
         case -6:
         case -5:
            waitFlag = 0;
            changeState(state, (byte) 32);
            break;
      }
   }

   private void handleBackKey(int key) {
      switch (key) {
         case -7:
         case -6:
         case -5:
            waitFlag = 0;
            changeState(state, (byte) 37);
            break;
      }
   }

   private void handleItemListKey(int key) {
      switch (key) {
         case -7:
            waitFlag = 0;
            changeState(state, (byte) -22);
            break;
         case -6:
         case -5:
            if (selectedItem != null) {
               // selectedRecord holds the chosen entry because rebuilding displayList below
               // reassigns selectedItem.
               selectedRecord = selectedItem;
               tabIndex = 5;
               selectedIndex = 0;
               scrollPos = 0;
               if (selectedRecord.typeA != 3 && selectedRecord.typeA != 4) {
                  buildKeyItemList((byte) 3);
               } else {
                  buildKeyItemList((byte) 4);
               }
               if (!displayList.isEmpty()) {
                  selectedItem = (MonsterRecord) displayList.elementAt(0);
               } else {
                  selectedItem = null;
               }
               changeState(state, (byte) 38);
            }
            break;
         case -4:
         case -3:
            // There are only two tabs here, so both directions toggle between tab 0 (party list)
            // and tab 1 (weapon list).
            if (tabIndex == 0) {
               tabIndex = 1;
            } else {
               tabIndex = 0;
            }
            if (tabIndex == 0) {
               buildPartyList((byte) 5);
            } else {
               buildWeaponList((byte) 5);
            }
            selectedIndex = 0;
            scrollPos = 0;
            if (!displayList.isEmpty()) {
               selectedItem = (MonsterRecord) displayList.elementAt(0);
            } else {
               selectedItem = null;
            }
            break;
         case -2:
            // Every rebuild in this screen sets selectedItem to null only when the list is empty,
            // so this guard keeps elementAt away from an empty displayList.
            if (selectedItem != null) {
               selectedIndex = scrollIndex(-2, displayList.size(), pageSize, selectedIndex);
               selectedItem = (MonsterRecord) displayList.elementAt(selectedIndex);
            }
            break;
         case -1:
            if (selectedItem != null) {
               selectedIndex = scrollIndex(-1, displayList.size(), pageSize, selectedIndex);
               selectedItem = (MonsterRecord) displayList.elementAt(selectedIndex);
            }
            break;
         case 51:
            keyHeld = 0;
            changeState(state, (byte) 65);
            break;
      }
   }

   /**
    * This is the menu variant of handleItemListKey. Here -7 goes to state 37, navigation keys
    * clear keyHeld before delegating, -5 is forwarded as -6, and key 51 is ignored.
    */
   private void handleItemMenuKey(int key) {
      switch (key) {
         case -7:
            changeState(state, (byte) 37);
            break;
         case -6:
         case -5:
            handleItemListKey(-6);
            break;
         case -4:
            keyHeld = 0;
            handleItemListKey(-4);
            break;
         case -3:
            keyHeld = 0;
            handleItemListKey(-3);
            break;
         case -2:
            keyHeld = 0;
            handleItemListKey(-2);
            break;
         case -1:
            keyHeld = 0;
            handleItemListKey(-1);
            break;
      }
   }

   private void handleCloseKey(int key) {
      switch (key) {
         case -7:
         case -6:
         case -5:
            waitFlag = 0;
            changeState(state, (byte) 39);
            break;
      }
   }

   private void handleDetailKey(int key) {
      switch (key) {
         case -7:
            // Leaving the detail screen restores tab 0 and rebuilds the party list with argument 5
            // before returning to state 37.
            tabIndex = 0;
            selectedIndex = 0;
            scrollPos = 0;
            buildPartyList((byte) 5);
            if (!displayList.isEmpty()) {
               selectedItem = (MonsterRecord) displayList.elementAt(0);
            } else {
               selectedItem = null;
            }
            changeState(state, (byte) 37);
            break;
         case -6:
         case -5:
            if (selectedItem != null) {
               // pendingItem records the entry to transfer, and handleTransferKey acts only while
               // it is non-null.
               pendingItem = selectedItem;
               changeState(state, (byte) 40);
            }
            break;
         case -2:
            if (selectedItem != null) {
               selectedIndex = scrollIndex(-2, displayList.size(), pageSize, selectedIndex);
               selectedItem = (MonsterRecord) displayList.elementAt(selectedIndex);
            }
            break;
         case -1:
            if (selectedItem != null) {
               selectedIndex = scrollIndex(-1, displayList.size(), pageSize, selectedIndex);
               selectedItem = (MonsterRecord) displayList.elementAt(selectedIndex);
            }
            break;
         case 51:
            keyHeld = 0;
            changeState(state, (byte) 66);
            break;
      }
   }

   /**
    * This is the menu variant of handleDetailKey. Here -7 goes to state 39 without rebuilding the
    * party list, and -4 and -3 are ignored.
    */
   private void handleDetailMenuKey(int key) {
      switch (key) {
         case -7:
            changeState(state, (byte) 39);
            break;
         case -6:
         case -5:
            handleDetailKey(-6);
            break;
         case -2:
            keyHeld = 0;
            handleDetailKey(-2);
            break;
         case -1:
            keyHeld = 0;
            handleDetailKey(-1);
            break;
      }
   }

   // The '0' key sets a save slot flag, depending on the current event, after enough presses
   private void handleCodeEntryKey(int key) {
      switch (key) {
         case '0':
            // Events 1 and 2 need three presses: eventCount goes 1, 2, then 3, which passes the >
            // 2 test. Event 5 needs two presses, and events 3 and 4 fire on the first. eventCount
            // is reset only when an event fires.
            if (eventFlag == 1) {
               eventCount += 1;
               if (eventCount > 2) {
                  GameConfigData.saveSlotFlags[1] = 1;
                  eventCount = 0;
                  cursorIndex = 0;
                  waitFlag = 0;
                  changeState(state, (byte) -3);
               }
            } else if (eventFlag == 2) {
               eventCount += 1;
               if (eventCount > 2) {
                  GameConfigData.saveSlotFlags[2] = 1;
                  eventCount = 0;
                  cursorIndex = 0;
                  scrollPos = 0;
                  selectedIndex = 0;
                  cursorSlot = 0;
                  // cursorIndex was zeroed just above, so hero is always party[0] here.
                  hero = party[cursorIndex];
                  waitFlag = 0;
                  changeState(state, (byte) -5);
               }
            } else if (eventFlag == 3) {
               GameConfigData.saveSlotFlags[3] = 1;
               tabIndex = 0;
               selectedIndex = 0;
               scrollPos = 0;
               // The panel is drawn before the list is rebuilt and the state changes.
               drawPanel(156, 90, 140, GameConfigData.paddedLineHeight);
               buildPartyList((byte) 3);
               if (!displayList.isEmpty()) {
                  selectedItem = (MonsterRecord) displayList.elementAt(0);
               } else {
                  selectedItem = null;
               }
               waitFlag = 0;
               changeState(state, (byte) -11);
            } else if (eventFlag == 4) {
               GameConfigData.saveSlotFlags[4] = 1;
               cursorIndex = 0;
               selectedIndex = 0;
               scrollPos = 0;
               drawPanel(156, 114, 140, GameConfigData.paddedLineHeight);
               waitFlag = 0;
               changeState(state, (byte) -19);
            } else if (eventFlag == 5) {
               eventCount += 1;
               if (eventCount > 1) {
                  GameConfigData.saveSlotFlags[5] = 1;
                  eventCount = 0;
                  tabIndex = 0;
                  selectedIndex = 0;
                  scrollPos = 0;
                  drawPanel(156, 90, 140, GameConfigData.paddedLineHeight);
                  buildPartyList((byte) 5);
                  if (!displayList.isEmpty()) {
                     selectedItem = (MonsterRecord) displayList.elementAt(0);
                  } else {
                     selectedItem = null;
                  }
                  waitFlag = 0;
                  changeState(state, (byte) -21);
               }
            }
            break;
      }
   }

   private void handleHelpKey(int key) {
      switch (key) {
         case -7:
            changeState(state, (byte) 44);
            break;
      }
   }

   private void handleInfoKey(int key) {
      switch (key) {
         case -7:
            changeState(state, (byte) 44);
            break;
         case -6:
            // Only -6 opens state 56, and -5 is ignored here.
            changeState(state, (byte) 56);
            break;
      }
   }

   private void handleTransferKey(int key) {
      switch (key) {
         case -7:
            changeState(state, (byte) 39);
            break;
         case -6:
         case -5:
            if (pendingItem != null) {
               // This case acts only while a transfer is pending, and the selected record and
               // entry are passed to equipItem.
               equipItem(selectedRecord, selectedItem);
               // typeA 3 or 4 builds the key-item list with argument 4, and every other typeA uses
               // 3. This is the same rule handleItemListKey uses.
               if (selectedRecord.typeA != 3 && selectedRecord.typeA != 4) {
                  buildKeyItemList((byte) 3);
               } else {
                  buildKeyItemList((byte) 4);
               }
               // If the pending entry is no longer found, selection and pendingItem move together
               // to the first entry. On an empty list both become null.
               if (!containsItem(pendingItem)) {
                  if (!displayList.isEmpty()) {
                     selectedIndex = 0;
                     scrollPos = 0;
                     selectedItem = (MonsterRecord) displayList.elementAt(selectedIndex);
                     pendingItem = selectedItem;
                  } else {
                     selectedItem = null;
                     pendingItem = null;
                  }
               }
               // If sizeA is still below hp, the equip flow stays open. Otherwise the list for the
               // next screen is rebuilt from typeA: 0 to 2 give the party list and 3 or 4 the
               // weapon list. Any other typeA keeps the key-item list built above.
               if (selectedRecord.sizeA < selectedRecord.hp) {
                  changeState(state, (byte) 41);
               } else {
                  if (selectedRecord.typeA == 0 || selectedRecord.typeA == 1 || selectedRecord.typeA == 2) {
                     buildPartyList((byte) 5);
                  } else if (selectedRecord.typeA == 3 || selectedRecord.typeA == 4) {
                     buildWeaponList((byte) 5);
                  }
                  changeState(state, (byte) 42);
               }
            }
            break;
      }
   }

   private void handleRetryKey(int key) {
      switch (key) {
         case -7:
         case -6:
         case -5:
            waitFlag = 0;
            changeState(state, (byte) 39);
            break;
      }
   }

   private void handleExitKey(int key) {
      switch (key) {
         case -7:
         case -6:
         case -5:
            waitFlag = 0;
            changeState(state, (byte) 37);
            break;
      }
   }

   private void handleCursorKey(int key) {
      switch (key) {
         case -7:
            waitFlag = 0;
            changeState(state, (byte) -4);
            break;
         case -4:
            // With partySize 3, stepping forward from 2 gives 0, and stepping back from 0 gives (0
            // + 2) % 3 = 2. partySize must be nonzero.
            cursorIndex = (byte) ((cursorIndex + 1) % partySize);
            break;
         case -3:
            cursorIndex = (byte) ((cursorIndex + partySize - 1) % partySize);
            break;
         default:
            break;
      }
   }

   private void handleStageKey(int key) {
      switch (key) {
         case -7:
            waitFlag = 0;
            scrollPos = 0;
            changeState(state, (byte) -6);
            break;
         case -6:
         case -5:
            // Read this before selectedIndex is reset below. Rows 0 to 3 pick the party, weapon,
            // armor or accessory list for member cursorIndex and set the matching tabIndex. Any
            // other value leaves displayList and tabIndex unchanged.
            switch (selectedIndex) {
               case 0:
                  GameScreen.buildPartyList(cursorIndex);
                  tabIndex = 0;
                  break;
               case 1:
                  GameScreen.buildWeaponList(cursorIndex);
                  tabIndex = 1;
                  break;
               case 2:
                  GameScreen.buildArmorList(cursorIndex);
                  tabIndex = 2;
                  break;
               case 3:
                  GameScreen.buildAccessoryList(cursorIndex);
                  tabIndex = 3;
                  break;
            }
            selectedIndex = 0;
            scrollPos = 0;
            if (!displayList.isEmpty()) {
               selectedItem = (MonsterRecord) displayList.elementAt(0);
            } else {
               selectedItem = null;
            }
            drawPanel(156, 90, 140, GameConfigData.paddedLineHeight);
            waitFlag = 0;
            changeState(state, (byte) -7);
            break;
         case -4:
            cursorIndex = (byte) ((cursorIndex + 1) % partySize);
            // Changing member resets hero, the scroll position and the row cursor, so no row
            // position carries over from another member.
            hero = party[cursorIndex];
            scrollPos = 0;
            selectedIndex = 0;
            cursorSlot = 0;
            break;
         case -3:
            cursorIndex = (byte) ((cursorIndex + partySize - 1) % partySize);
            hero = party[cursorIndex];
            scrollPos = 0;
            selectedIndex = 0;
            cursorSlot = 0;
            break;
         case -2:
         case -1:
            // The row is a fixed list of four entries, paged at 110 / (charWidth + 4) rows; with
            // charWidth 6 that is 11 rows per page. cursorSlot and selectedIndex are kept equal,
            // so the confirm case reads the chosen row from selectedIndex.
            cursorSlot = (byte) scrollIndex(key, 4, 110 / (GameConfigData.charWidth + 4), selectedIndex);
            selectedIndex = (short) cursorSlot;
            break;
         case 51:
            changeState(state, (byte) 59);
            keyHeld = 0;
            break;
      }
   }

   /**
    * This is the menu variant of handleStageKey. Here -7 goes to state 10 instead of -6,
    * navigation keys clear keyHeld first, and key 51 is ignored.
    */
   private void handleStageMenuKey(int key) {
      switch (key) {
         case -7:
            changeState(state, (byte) 10);
            break;
         case -6:
         case -5:
            handleStageKey(-6);
            break;
         case -4:
            keyHeld = 0;
            handleStageKey(-4);
            break;
         case -3:
            keyHeld = 0;
            handleStageKey(-3);
            break;
         case -2:
            keyHeld = 0;
            handleStageKey(-2);
            break;
         case -1:
            keyHeld = 0;
            handleStageKey(-1);
            break;
      }
   }

   private void handleSelectTargetKey(int key) {
      switch (key) {
         case -7:
            waitFlag = 0;
            changeState(state, (byte) -9);
            break;
         case -6:
         case -5:
            // selectedItem is used here without a null check, so this confirm path expects a
            // selected entry. hero must also be a Unit for the casts to succeed.
            if (selectedItem.requiredLevel > ((Unit) hero).level) {
               // An entry whose requiredLevel is above the hero's level goes to state -38 and
               // restarts dialogTimer.
               dialogTimer = 0;
               changeState(state, (byte) -38);
            } else {
               playSound(9, 1);
               // These are reference comparisons. The drop is added only when the chosen entry is
               // none of the hero's four stat slots.
               if (selectedItem != hero.primaryStat
                  && selectedItem != hero.secondaryStat
                  && selectedItem != ((Unit) hero).tertiaryStat
                  && selectedItem != hero.bonusStat) {
                  addDrop(selectedItem);
               }
               waitFlag = 0;
               changeState(state, (byte) -9);
            }
            break;
         case -2:
            if (selectedItem != null) {
               selectedIndex = scrollIndex(-2, displayList.size(), pageSize, selectedIndex);
               selectedItem = (MonsterRecord) displayList.elementAt(selectedIndex);
            }
            break;
         case -1:
            if (selectedItem != null) {
               selectedIndex = scrollIndex(-1, displayList.size(), pageSize, selectedIndex);
               selectedItem = (MonsterRecord) displayList.elementAt(selectedIndex);
            }
            break;
         case 51:
            keyHeld = 0;
            changeState(state, (byte) 60);
            break;
      }
   }

   /**
    * This is the menu variant of handleSelectTargetKey. Here -7 goes to state 11, and -5 is
    * forwarded as -6, so the same null expectation on selectedItem applies.
    */
   private void handleTargetMenuKey(int key) {
      switch (key) {
         case -7:
            changeState(state, (byte) 11);
            break;
         case -6:
         case -5:
            handleSelectTargetKey(-6);
            break;
         case -2:
            keyHeld = 0;
            handleSelectTargetKey(-2);
            break;
         case -1:
            keyHeld = 0;
            handleSelectTargetKey(-1);
            break;
      }
   }

   /**
    * Confirming spends maxTicks and adds the entry by recordIndex. Both confirm and -7 end in
    * state 19.
    */
   private void handleDrainKey(int key) {
      switch (key) {
         case -7:
            changeState(state, (byte) 19);
            break;
         case -6:
         case -5:
            // The full maxMp is subtracted with no check here. The confirm case of handleModeKey
            // compares maxTicks with maxMp before choosing between states 21 and 23.
            Unit.maxTicks -= selectedItem.maxMp;
            addItem(selectedItem.recordIndex);
            changeState(state, (byte) 19);
            break;
      }
   }

   private void handleRefillKey(int key) {
      switch (key) {
         case -7:
            changeState(state, (byte) 20);
            break;
         case -6:
         case -5:
            // This is integer division: maxMp 10 adds 2, and maxMp 3 adds 0.
            Unit.maxTicks += selectedItem.maxMp / 4;
            removeItemObject(selectedItem);
            // While copies remain, the list and selection stay as they are. Once the last copy is
            // removed, the current tab's list is rebuilt the same way handleTabKey builds it, and
            // selection falls to the first entry or to null.
            if (!containsItem(selectedItem)) {
               switch (tabIndex) {
                  case 0:
                     buildPartyList((byte) 4);
                     break;
                  case 1:
                     buildWeaponList((byte) 4);
                     break;
                  case 2:
                     buildArmorList((byte) 4);
                     break;
                  case 3:
                     buildAccessoryList((byte) 4);
                     break;
                  case 4:
                     buildSpecialList();
                     break;
                  case 5:
                     buildKeyItemList((byte) 0);
                     break;
               }
               if (!displayList.isEmpty()) {
                  selectedIndex = 0;
                  scrollPos = 0;
                  selectedItem = (MonsterRecord) displayList.elementAt(selectedIndex);
               } else {
                  selectedItem = null;
               }
            }
            changeState(state, (byte) 20);
            break;
      }
   }

   private void handleWaitKey(int key) {
      switch (key) {
         case -7:
         case -6:
         case -5:
            waitFlag = 0;
            changeState(state, (byte) 19);
      }
   }

   private void handleModeKey(int key) {
      switch (key) {
         case -7:
            waitFlag = 0;
            changeState(state, (byte) -14);
            break;
         case -6:
         case -5:
            if (selectedItem != null) {
               // With enough maxTicks the screen moves to state 21. Otherwise it clears waitFlag
               // and goes to state 23.
               if (Unit.maxTicks >= selectedItem.maxMp) {
                  changeState(state, (byte) 21);
               } else {
                  waitFlag = 0;
                  changeState(state, (byte) 23);
               }
            }
            break;
         case -4:
            // Tab switching is disabled when stageIndex is 6. Otherwise stageIndex must be a valid
            // row of GameConfigData.monsterGroupIdsA.
            if (stageIndex != 6) {
               tabIndex += 1;
               // There are five tabs, cycling forward, so tab 4 wraps to 0.
               tabIndex %= 5;
               switch (tabIndex) {
                  case 0:
                     if (!displayList.isEmpty()) {
                        displayList.removeAllElements();
                     }
                     // Tab 0 calls loadSound for each group id, where the other tabs call an add
                     // method for each id.
                     for (int i = 0; i < GameConfigData.monsterGroupIdsA[stageIndex].length; i += 1) {
                        loadSound(GameConfigData.monsterGroupIdsA[stageIndex][i]);
                     }
                     break;
                  case 1:
                     if (!displayList.isEmpty()) {
                        displayList.removeAllElements();
                     }
                     for (int i = 0; i < GameConfigData.monsterGroupIdsA[stageIndex].length; i += 1) {
                        addWeaponById(GameConfigData.monsterGroupIdsA[stageIndex][i]);
                     }
                     break;
                  case 2:
                     if (!displayList.isEmpty()) {
                        displayList.removeAllElements();
                     }
                     for (int i = 0; i < GameConfigData.monsterGroupIdsA[stageIndex].length; i += 1) {
                        addArmorById(GameConfigData.monsterGroupIdsA[stageIndex][i]);
                     }
                     break;
                  case 3:
                     if (!displayList.isEmpty()) {
                        displayList.removeAllElements();
                     }
                     for (int i = 0; i < GameConfigData.monsterGroupIdsA[stageIndex].length; i += 1) {
                        addAccessoryById(GameConfigData.monsterGroupIdsA[stageIndex][i]);
                     }
                     break;
                  case 4:
                     if (!displayList.isEmpty()) {
                        displayList.removeAllElements();
                     }
                     for (int i = 0; i < GameConfigData.monsterGroupIdsA[stageIndex].length; i += 1) {
                        addKeyItemById(GameConfigData.monsterGroupIdsA[stageIndex][i]);
                     }
                     break;
               }
               selectedIndex = 0;
               scrollPos = 0;
               if (!displayList.isEmpty()) {
                  selectedItem = (MonsterRecord) displayList.elementAt(0);
               } else {
                  selectedItem = null;
               }
            }
            break;
         case -3:
            if (stageIndex != 6) {
               // Adding 4 and taking modulo 5 steps back one tab without going negative, so tab 0
               // becomes 4.
               tabIndex += 4;
               tabIndex %= 5;
               switch (tabIndex) {
                  case 0:
                     if (!displayList.isEmpty()) {
                        displayList.removeAllElements();
                     }
                     for (int i = 0; i < GameConfigData.monsterGroupIdsA[stageIndex].length; i += 1) {
                        loadSound(GameConfigData.monsterGroupIdsA[stageIndex][i]);
                     }
                     break;
                  case 1:
                     if (!displayList.isEmpty()) {
                        displayList.removeAllElements();
                     }
                     for (int i = 0; i < GameConfigData.monsterGroupIdsA[stageIndex].length; i += 1) {
                        addWeaponById(GameConfigData.monsterGroupIdsA[stageIndex][i]);
                     }
                     break;
                  case 2:
                     if (!displayList.isEmpty()) {
                        displayList.removeAllElements();
                     }
                     for (int i = 0; i < GameConfigData.monsterGroupIdsA[stageIndex].length; i += 1) {
                        addArmorById(GameConfigData.monsterGroupIdsA[stageIndex][i]);
                     }
                     break;
                  case 3:
                     if (!displayList.isEmpty()) {
                        displayList.removeAllElements();
                     }
                     for (int i = 0; i < GameConfigData.monsterGroupIdsA[stageIndex].length; i += 1) {
                        addAccessoryById(GameConfigData.monsterGroupIdsA[stageIndex][i]);
                     }
                     break;
                  case 4:
                     if (!displayList.isEmpty()) {
                        displayList.removeAllElements();
                     }
                     for (int i = 0; i < GameConfigData.monsterGroupIdsA[stageIndex].length; i += 1) {
                        addKeyItemById(GameConfigData.monsterGroupIdsA[stageIndex][i]);
                     }
                     break;
               }
               selectedIndex = 0;
               scrollPos = 0;
               if (!displayList.isEmpty()) {
                  selectedItem = (MonsterRecord) displayList.elementAt(0);
               } else {
                  selectedItem = null;
               }
            }
            break;
         case -2:
            if (selectedItem != null) {
               selectedIndex = scrollIndex(-2, displayList.size(), pageSize, selectedIndex);
               selectedItem = (MonsterRecord) displayList.elementAt(selectedIndex);
            }
            break;
         case -1:
            if (selectedItem != null) {
               selectedIndex = scrollIndex(-1, displayList.size(), pageSize, selectedIndex);
               selectedItem = (MonsterRecord) displayList.elementAt(selectedIndex);
            }
            break;
         case 51:
            keyHeld = 0;
            changeState(state, (byte) 61);
            break;
      }
   }

   /**
    * This is the menu variant of handleModeKey. Here -7 goes to state 19 instead of -14, and
    * navigation keys clear keyHeld before delegating.
    */
   private void handleModeMenuKey(int key) {
      switch (key) {
         case -7:
            changeState(state, (byte) 19);
            break;
         case -6:
         case -5:
            handleModeKey(-6);
            break;
         case -4:
            keyHeld = 0;
            handleModeKey(-4);
            break;
         case -3:
            keyHeld = 0;
            handleModeKey(-3);
            break;
         case -2:
            keyHeld = 0;
            handleModeKey(-2);
            break;
         case -1:
            keyHeld = 0;
            handleModeKey(-1);
            break;
      }
   }

   private void handleTabKey(int key) {
      switch (key) {
         case -7:
            changeState(state, (byte) -16);
            waitFlag = 0;
            break;
         case -6:
         case -5:
            if (selectedItem != null) {
               changeState(state, (byte) 22);
            }
            break;
         case -4:
            tabIndex += 1;
            // There are six tabs here, one more than in handleModeKey, so tab 5 wraps to 0.
            tabIndex %= 6;
            switch (tabIndex) {
               case 0:
                  buildPartyList((byte) 4);
                  break;
               case 1:
                  buildWeaponList((byte) 4);
                  break;
               case 2:
                  buildArmorList((byte) 4);
                  break;
               case 3:
                  buildAccessoryList((byte) 4);
                  break;
               case 4:
                  buildSpecialList();
                  break;
               case 5:
                  buildKeyItemList((byte) 0);
                  break;
            }
            selectedIndex = 0;
            scrollPos = 0;
            if (!displayList.isEmpty()) {
               selectedItem = (MonsterRecord) displayList.elementAt(0);
            } else {
               selectedItem = null;
            }
            break;
         case -3:
            // Adding 5 and taking modulo 6 steps back one tab without going negative, so tab 0
            // becomes 5.
            tabIndex += 5;
            tabIndex %= 6;
            switch (tabIndex) {
               case 0:
                  buildPartyList((byte) 4);
                  break;
               case 1:
                  buildWeaponList((byte) 4);
                  break;
               case 2:
                  buildArmorList((byte) 4);
                  break;
               case 3:
                  buildAccessoryList((byte) 4);
                  break;
               case 4:
                  buildSpecialList();
                  break;
               case 5:
                  buildKeyItemList((byte) 0);
                  break;
            }
            selectedIndex = 0;
            scrollPos = 0;
            if (!displayList.isEmpty()) {
               selectedItem = (MonsterRecord) displayList.elementAt(0);
            } else {
               selectedItem = null;
            }
            break;
         case -2:
            if (selectedItem != null) {
               selectedIndex = scrollIndex(-2, displayList.size(), pageSize, selectedIndex);
               selectedItem = (MonsterRecord) displayList.elementAt(selectedIndex);
            }
            break;
         case -1:
            if (selectedItem != null) {
               selectedIndex = scrollIndex(-1, displayList.size(), pageSize, selectedIndex);
               selectedItem = (MonsterRecord) displayList.elementAt(selectedIndex);
            }
            break;
         case 51:
            keyHeld = 0;
            changeState(state, (byte) 62);
            break;
      }
   }

   /**
    * This is the menu variant of handleTabKey. Here -7 goes to state 20 instead of -16, and
    * navigation keys clear keyHeld before delegating.
    */
   private void handleTabMenuKey(int key) {
      switch (key) {
         case -7:
            changeState(state, (byte) 20);
            break;
         case -6:
         case -5:
            handleTabKey(-6);
            break;
         case -4:
            keyHeld = 0;
            handleTabKey(-4);
            break;
         case -3:
            keyHeld = 0;
            handleTabKey(-3);
            break;
         case -2:
            keyHeld = 0;
            handleTabKey(-2);
            break;
         case -1:
            keyHeld = 0;
            handleTabKey(-1);
            break;
      }
   }

   private void handleConfirmWaitKey(int key) {
      switch (key) {
         case -7:
         case -6:
         case -5:
            waitFlag = 0;
            changeState(state, (byte) 25);
      }
   }
}
