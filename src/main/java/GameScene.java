/*
 * Runs a turn-based battle as a numbered state machine that three entry points share: keyPressed
 * sends each key to the handler for the current state, update advances turn logic and animation
 * timing once per tick, and render paints the shared frame plus the overlay for that state. A
 * party command goes from the command menu (state 2) through the skill, item or target pickers.
 * Attacks and skills then wait in state 15 and play out in state 9, 10 or 11, while healing skills
 * and items jump straight to those animation states. A monster's turn is chosen in state 3 and
 * waits in state 15 before it plays out in state 8. Attacks and skills close in state 16, healing
 * skills and items go straight back to the scheduler in state 3, and state 3 ends the battle with
 * the result screen (4) or defeat (14). Battle data lives in static fields read by all three
 * paths, so init must run with monsters already set and turnOrder empty.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Battle scene driven by state. keyPressed handles keys per state, update advances timing once per
 * tick, and render paints. Most battle data is static and lives here until state 32 or returnToMap
 * clears it.
 */
public class GameScene extends GameScreen {
  /**
   * Enemies of this battle. inPlay true means still in play; defeated ones stay in the array
   * with inPlay false.
   */
  public static Monster[] monsters;
  /**
   * Index into monsters of the enemy a party attack or skill hits. The pickers only leave it on a
   * monster still in play, and returnToMap and state 32 reset it to 0.
   */
  static public int targetMonsterIndex = 0;
  /**
   * Party slot that a monster's single-target action hits. State 3 sets it with the roll-derived
   * walk round the party, and states 15 and 8 read it when the action plays out.
   */
  static public int targetMemberIndex = 0;
  /**
   * Party member picked by the heal and item pickers (states 6 and 7). While it moves, the old
   * member's dead flag is set false and the new one's true, and render places the mirrored cursor
   * from its battleSlot.
   */
  static public Unit selectedUnit;
  /**
   * The monster whose turn state 3 set up. States 15 and 8 read it to choose its animation
   * columns, apply its attack or skill and return it to its resting column afterwards.
   */
  static public Monster actingMonster;
  /**
   * Every unit taking part, in turn order; defeated monsters are removed from it.
   */
  static public Vector turnOrder = new Vector();
  /**
   * Unit whose turn it is, picked by init and by state 3. Its unitType decides the handlers: 0, 1
   * and 2 are party slots with those indices, and 3 is a monster, which state 8 and render cast to
   * Monster.
   */
  static public Unit currentUnit;
  /**
   * Cursor over the four command-menu entries, kept in 0-3 by handleActionKey. State 15 also reads
   * it to tell a party attack (0) from a party skill (1).
   */
  public byte menuIndex = 0;
  /**
   * Gate for the escape command: while false, escape never rolls and always goes to the failure
   * notice in state 26.
   */
  static public boolean canEscape;

  /**
   * One animation per party slot. States 9 to 11 index it with state - 9, so its order must match
   * the order of party.
   */
  static Animation2[] partySprites = new Animation2[GameConfigData.maxPartySize];
  /**
   * Monster animations, read in state 8 at spriteIndex modulo the array length, so any spriteIndex
   * maps onto a loaded entry. releaseResources empties and nulls it.
   */
  static Animation2[] monsterSprites = null;
  /**
   * Effect cache indexed by effect id and filled on demand by loadEffect. Slot 14 holds the
   * plain-attack effect, which the critical-hit flash also reads.
   */
  static Animation2[] effectSprites = null;
  public byte attackMode; //0:普通攻击,1:全体技能,2:单体技能
  public byte deathCountdown = 4;
  /**
   * Splits each action animation into a wind-up half (false) and a recovery half (true). Each
   * branch that finishes an action and changes state sets it back to false, so the next action
   * starts with its wind-up.
   */
  public boolean strikeStarted;
  /**
   * Counted up in state 15 until it reaches 4 and then down in state 16 until it reaches 0, so
   * each side of an action waits about four ticks. The enemy pickers set it to 0 before entering
   * state 15.
   */
  public static byte timer;
  /**
   * Chooses the animation branch in states 8 to 11: 0 is a plain attack, 1 a skill, 3 a healing
   * skill and 15 an item. The escape command stores 2, which no animation branch uses.
   */
  public byte actionType;
  Image background = null;
  int shakeOffset = 0;
  boolean paused = false;
  int buttonGap = 27;
  /**
   * Distinct drops of this battle, one record per recordIndex, with dropCount counting repeats.
   * addDrop builds it, and the result screen handler sets it back to null.
   */
  public static Vector dropItems = null;
  public static Enumeration dropEnumerator;
  /**
   * Scratch reference that addDrop uses while it scans dropItems; it is null again once addDrop
   * returns.
   */
  public static MonsterRecord storedDrop;
  /**
   * Array copy of dropItems made by buildDropArray. Its length limits scrolling on the result
   * screen, and it is nulled when the results are accepted.
   */
  public static MonsterRecord[] dropArray;

  public GameScene() {
    mode = 2;
  }

  /**
   * Routes a key by the current state only. States without a case here, such as 0, 1, 3, 8 to 11,
   * 15, 16 and 32, ignore keys and only clear repaintPending.
   */
  public void keyPressed(int keyCode) {
    switch (state) {
      case 2:
        handleActionKey(keyCode);
        break;
      case 4:
        handleBattleResultKey(keyCode);
        break;
      case 5:
        handleEnemyTargetKey(keyCode);
        break;
      case 6:
        handleHealTargetKey(keyCode);
        break;
      case 7:
        handleItemTargetKey(keyCode);
        break;
      case 12:
        // In skill selection, the acting member's unitType picks the handler: 0 and 1 have their
        // own, and any other value uses the third.
        if (currentUnit.unitType == 0) {
          handleSkillListKeyA(keyCode);
          break;
        }
        if (currentUnit.unitType == 1) {
          handleSkillListKeyB(keyCode);
          break;
        }
        handleSkillListKeyC(keyCode);
        break;
      case 13:
        handleItemKey(keyCode);
        break;
      case 14:
        handleGameOverKey(keyCode);
        break;
      case 17:
        handleFirstLevelUpKey(keyCode);
        break;
      case 18:
        handleSecondLevelUpKey(keyCode);
        break;
      case 19:
        handleThirdLevelUpKey(keyCode);
        break;
      case 20:
        handleNoManaKey(keyCode);
        break;
      case 21:
        handleFullStatusKey(keyCode);
        break;
      case 22:
      // States 22 and 23 are both raised by the fullness checks in the item target picker, so both
      // return to the item list.
      case 23:
        handleFullItemKey(keyCode);
        break;
      case 24:
        handleInvalidTargetKey(keyCode);
        break;
      case 25:
        handleInvalidItemTargetKey(keyCode);
        break;
      case 26:
        handleEscapeFailedKey(keyCode);
        break;
      case 27:
        handleAllEnemiesTargetKey(keyCode);
        break;
      case 28:
        handleAllMembersTargetKey(keyCode);
        break;
      case 29:
        handleFirstLevelUpNoticeKey(keyCode);
        break;
      case 30:
        handleSecondLevelUpNoticeKey(keyCode);
        break;
      case 31:
        handleThirdLevelUpNoticeKey(keyCode);
        break;
      case 33:
        // The description view picks its key handler by the acting member's unitType, in the same
        // way as the skill list in state 12, so each detail view passes keys back to the matching
        // list.
        if (currentUnit.unitType == 0) {
          handleSkillDescriptionKeyA(keyCode);
          break;
        }
        if (currentUnit.unitType == 1) {
          handleSkillDescriptionKeyB(keyCode);
          break;
        }
        handleSkillDescriptionKeyC(keyCode);
        break;
      case 34:
        handleItemDescriptionKey(keyCode);
        break;
      case 40:
        handleHelpKey(keyCode);
        break;
      default:
        repaintPending = false;
        break;
    }
  }

  public void render() {
    if (repaintPending) {
      // Scene sprites are redrawn only when update() has asked for it since the last frame; the
      // per-state overlays below are drawn on every call.
      drawSortedSprites();
      repaintPending = false;
    }
    // Almost every state draws the bottom panel, the party statuses and a frame across the top
    // before its own overlay. State 1 clears the screen and state 40 draws only the help screen.
    switch (state) {
      // State 0 is the state init enters. It draws the battle frame and then calls clearBlack
      // until update moves on to the scheduler.
      case 0:
        drawBottomPanel();
        drawPartyStatuses();
        drawFrame(0, -5, 240, 32);
        clearBlack();
        break;
      // While in state 1 only a cleared screen is shown, as update counts down to returnToMap.
      case 1:
        clearScreen();
        break;
      case 2:
        drawBottomPanel();
        drawPartyStatuses();
        drawFrame(0, -5, 240, 32);
        drawUnitTitle(currentUnit);
        drawCommandMenu();
        break;
      case 3:
        drawBottomPanel();
        drawPartyStatuses();
        drawFrame(0, -5, 240, 32);
        break;
      case 4:
        drawBottomPanel();
        drawPartyStatuses();
        drawFrame(0, -5, 240, 32);
        drawBattleResult();
        break;
      case 5:
        drawBottomPanel();
        drawPartyStatuses();
        drawFrame(0, -5, 240, 32);
        // The cursor sits 10 px right of and 35 px above the targeted monster's sprite offset.
        drawMonsterInfo(monsters[targetMonsterIndex]);
        drawTargetCursor(engine, Monster.monsterPositions[monsters[targetMonsterIndex].spriteIndex][0] + 10,
                 Monster.monsterPositions[monsters[targetMonsterIndex].spriteIndex][1] - 35, false);
        break;
      case 6:
      case 7:
        drawBottomPanel();
        drawPartyStatuses();
        drawFrame(0, -5, 240, 32);
        drawUnitTitle(selectedUnit);
        // Party units are drawn mirrored from the right edge at x = 240 - table x - 25. The row is
        // partySize - battleSlot - 1, so battleSlot must stay below partySize.
        drawTargetCursor(engine, 240 - Unit.partyPositions[partySize - 1][partySize - selectedUnit.battleSlot - 1][0] - 25,
                 Unit.partyPositions[partySize - 1][partySize - selectedUnit.battleSlot - 1][1] - 35, true);
        break;
      case 8:
        drawBottomPanel();
        drawPartyStatuses();
        drawFrame(0, -5, 240, 32);
        // The cast needs currentUnit to be a Monster whenever state 8 is active, which holds
        // because only the monster branch of state 15 enters state 8.
        drawMonsterInfo( (Monster) currentUnit);
        break;
      case 9:
      case 10:
      case 11:
      case 15:
      case 16:
        drawBottomPanel();
        drawPartyStatuses();
        drawFrame(0, -5, 240, 32);
        break;
      case 12:
        drawBottomPanel();
        drawPartyStatuses();
        drawFrame(0, -5, 240, 32);
        drawUnitTitle(currentUnit);
        drawSkillPanel(currentUnit, 32, 56);
        break;
      case 13:
        drawBottomPanel();
        drawPartyStatuses();
        drawFrame(0, -5, 240, 32);
        drawUnitTitle(currentUnit);
        drawItemPanel(32, 56);
        break;
      case 14:
        drawBottomPanel();
        drawPartyStatuses();
        drawFrame(0, -5, 240, 32);
        // State 14 shows a fixed message until any confirm key moves on to state 32.
        drawMessage("游戏结束...");
        break;
      case 17:
        drawBottomPanel();
        drawPartyStatuses();
        drawFrame(0, -5, 240, 32);
        // States 17, 18 and 19 show the level-up panel of party slots 0, 1 and 2, in that order.
        drawLevelUp(party[0]);
        break;
      case 18:
        drawBottomPanel();
        drawPartyStatuses();
        drawFrame(0, -5, 240, 32);
        drawLevelUp(party[1]);
        break;
      case 19:
        drawBottomPanel();
        drawPartyStatuses();
        drawFrame(0, -5, 240, 32);
        drawLevelUp(party[2]);
        break;
      case 20:
        drawBottomPanel();
        drawPartyStatuses();
        drawFrame(0, -5, 240, 32);
        drawMessage("法力不足");
        break;
      case 21:
      case 22:
        drawBottomPanel();
        drawPartyStatuses();
        drawFrame(0, -5, 240, 32);
        drawMessage("属性已满");
        break;
      case 23:
        drawBottomPanel();
        drawPartyStatuses();
        drawFrame(0, -5, 240, 32);
        drawMessage("属性已满");
        break;
      case 24:
      case 25:
        drawBottomPanel();
        drawPartyStatuses();
        drawFrame(0, -5, 240, 32);
        drawMessage("无效目标");
        break;
      case 26:
        drawBottomPanel();
        drawPartyStatuses();
        drawFrame(0, -5, 240, 32);
        drawMessage("逃跑失败");
        break;
      case 27:
        drawBottomPanel();
        drawPartyStatuses();
        drawFrame(0, -5, 240, 32);
        // A skill that hits all enemies gets a cursor over every monster still in play; defeated
        // monsters stay in the array but are skipped.
        for (int i = 0; i < monsters.length; i++) {
          if (monsters[i].inPlay) {
            drawTargetCursor(engine, Monster.monsterPositions[monsters[i].spriteIndex][0] + 10,
                     Monster.monsterPositions[monsters[i].spriteIndex][1] - 35, false);
          }
        }
        break;
      case 28:
        drawBottomPanel();
        drawPartyStatuses();
        drawFrame(0, -5, 240, 32);
        // Every visible member still in play gets the mirrored cursor, placed with the same row
        // formula as states 6 and 7.
        for (int i = 0; i < partySize; i++) {
          if (party[i].inPlay && party[i].inParty) {
            drawTargetCursor(engine, 240 - Unit.partyPositions[partySize - 1][partySize - party[i].battleSlot - 1][0] - 25,
                     Unit.partyPositions[partySize - 1][partySize - party[i].battleSlot - 1][1] - 35, true);
          }
        }
        break;
      case 29:
      case 30:
      case 31:
        drawBottomPanel();
        drawPartyStatuses();
        drawFrame(0, -5, 240, 32);
        drawMessage("等级提升");
        break;
      case 32:
        drawBottomPanel();
        drawPartyStatuses();
        drawFrame(0, -5, 240, 32);
        drawMessage("游戏结束...");
        // State 32 draws its message and then clears the screen in the same frame, while update
        // counts the ticks before the switch to the title scene.
        clearScreen();
        break;
      case 33:
        drawBottomPanel();
        drawPartyStatuses();
        drawFrame(0, -5, 240, 32);
        drawUnitTitle(currentUnit);
        drawSkillPanel(currentUnit, 32, 56);
        break;
      case 34:
        drawBottomPanel();
        drawPartyStatuses();
        drawFrame(0, -5, 240, 32);
        drawUnitTitle(currentUnit);
        drawItemPanel(32, 56);
        break;
      case 40:
        drawHelp();
        break;
      default:
        break;
    }
  }

  /**
   * Advances the current state by one tick. Picker states only ask for a sprite repaint, state 3
   * schedules the next turn, states 8 to 11 step an action animation, and states 15 and 16 are
   * short timed waits before and after an action.
   */
  public void update() {
    switch (state) {
      case 0:
        // Leaves on the tick when stateTimer passes 4, so starting from 0 the entry state lasts
        // five ticks before the first turn is scheduled.
        if (++stateTimer > 4) {
          stateTimer = 0;
          menuIndex = 0;
          changeState(state, (byte) 3);
        }
        break;
      case 1:
        // The same five-tick wait, after which returnToMap ends the battle and loads the map
        // scene.
        if (++stateTimer > 4) {
          stateTimer = 0;
          menuIndex = 0;
          returnToMap();
        }
        break;
      case 2:
      // Picker states change only through their key handlers; each tick here just keeps the
      // sprites repainting.
      case 5:
      case 6:
      case 7:
      case 27:
      case 28:
        repaintPending = true;
        break;
      // Turn scheduler. A round ends when every drawable has hasActed set; all are then unpaused.
      // The first unit in turnOrder order that is unpaused and still in play becomes currentUnit.
      // If no such unit is found, currentUnit keeps its last value.
      case 3: {
        // The repaint request is set first, so the battlefield is redrawn even when this tick
        // moves into another state.
        repaintPending = true;
        boolean finishedTurnBatch = true;
        for (int l = 0; l < turnOrder.size(); l++) {
          // An empty turnOrder vector counts as a finished round.
          finishedTurnBatch &= ( (Unit) turnOrder.elementAt(l)).hasActed;
        }
        if (finishedTurnBatch) {
          for (int l = 0; l < turnOrder.size(); l++) {
            ( (Unit) turnOrder.elementAt(l)).hasActed = false;
          }
        }
        for (int l = 0; l < turnOrder.size(); l++) {
          if (!( (Unit) turnOrder.elementAt(l)).hasActed &&
              ( (Unit) turnOrder.elementAt(l)).inPlay) {
            currentUnit = (Unit) turnOrder.elementAt(l);
            break;
          }
        }
        // currentSkill is cleared so that no skill carries over into the new turn. Victory is
        // tested before defeat, so a tick on which both sides are down counts as a win.
        try {
          Unit.currentSkill = null;
          if (allMonstersDefeated()) {
            // Each rolled drop goes into the inventory and is counted into dropItems.
            // buildDropArray runs after each addition, so dropArray matches dropItems when the
            // loop ends.
            if (Monster.rolledDrops != null) {
              for (int i = 0; i < Monster.rolledDrops.length; i++) {
                GameScreen.addItemObject(Monster.rolledDrops[i]);
                addDrop(Monster.rolledDrops[i]);
                buildDropArray();
              }
            }
            // The track is only restarted when it differs from the one playing, so the victory
            // music does not restart if it is already on.
            GameScene.musicTrack = 6;
            if (playingTrack != GameScene.musicTrack) {
              playingTrack = GameScene.musicTrack;
              playSound(GameScene.musicTrack, -1);
            }
            // The result list is laid out and its cursor and scroll reset before state 4 shows the
            // drops.
            layoutList(156, 75, 140, GameConfigData.paddedLineHeight);
            selection = 0;
            scrollTop = 0;
            changeState(state, (byte) 4);
            break;
          }
          if (noActiveUnits()) {
            GameScene.musicTrack = 8;
            if (playingTrack != GameScene.musicTrack) {
              playingTrack = GameScene.musicTrack;
              playSound(GameScene.musicTrack, -1);
            }
            changeState(state, (byte) 14);
            break;
          }
          // A party member (unitType 0 to 2) gets the command menu with its cursor reset. A
          // monster (3) has its action decided here. Any other unitType leaves the state at 3.
          switch (currentUnit.unitType) {
            case 0:
            case 1:
            case 2:
              menuIndex = 0;
              changeState(state, (byte) 2);
              break;
            case 3: {
              for (int i = 0; i < turnOrder.size(); i++) {
                if ( ( (Unit) turnOrder.elementAt(i)).inPlay) {
                  ( (Unit) turnOrder.elementAt(i)).mode = 9;
                }
              }
              actingMonster = (Monster) currentUnit;
              actingMonster.mode = 8;
              // One roll picks the monster's action. Below skillChanceA it uses skills[0]; from
              // skillChanceA + skillChanceB upward it attacks normally; anything between uses
              // skills[1]. With skillChanceA 30 and skillChanceB 20, rolls 0-29 give the first
              // skill, 30-49 the second skill and 50 and up a plain attack.
              int roll = Random.between(0, 99);
              if (roll < actingMonster.skillChanceA) {
                Unit.currentSkill = actingMonster.skills[0];
                // movesToTarget 0 or 1 picks the monster's first animation column. Any other value
                // leaves action as it was.
                switch (Unit.currentSkill.movesToTarget) {
                  case 0:
                    actingMonster.action = 0;
                    break;
                  case 1:
                    actingMonster.action = 1;
                    break;
                  default:
                    break;
                }
                if (!Unit.currentSkill.targetsAllEnemies) {
                  // Every living member goes to mode 5 first; the single target found below is set
                  // again and recorded in targetMemberIndex.
                  for (int i = 0; i < partySize; i++) {
                    if (party[i].inPlay && party[i].inParty) {
                      party[i].mode = 5;
                    }
                  }
                  // Starts at a roll-derived slot and walks once round the party, wrapping with %,
                  // to the first member still in play and visible. With partySize 3 and a roll of
                  // 47 it tries slots 2, 0, 1. If none qualifies, targetMemberIndex keeps its previous
                  // value.
                  for (int i = roll % partySize; i < roll % partySize + partySize; i++) {
                    if (party[i % partySize].inPlay && party[i % partySize].inParty) {
                      party[i % partySize].mode = 5;
                      targetMemberIndex = i % partySize;
                      break;
                    }
                  }
                  // attackMode 2 tells state 15 that the skill hits only the member in
                  // targetMemberIndex.
                  attackMode = 2;
                }
                else {
                  for (int i = 0; i < partySize; i++) {
                    if (party[i].inPlay && party[i].inParty) {
                      party[i].mode = 5;
                    }
                  }
                  // attackMode 1 tells state 15 that every member still in play is hit.
                  attackMode = 1;
                }
                // Effects are cached by slot. effectId picks both the slot and the image, and effectSpriteId
                // picks the sprite file. Plain attacks always use slot 14, so effectSprites needs
                // at least 15 slots.
                loadEffect(actingMonster.skills[0].effectId, actingMonster.skills[0].effectSpriteId,
                           actingMonster.skills[0].effectId);
              }
              else if (roll >= actingMonster.skillChanceA + actingMonster.skillChanceB ||
                       roll < actingMonster.skillChanceA) {
                // Plain attack: the first column is 0 when the monster is active and 1 otherwise.
                // The target comes from the same wrapping walk as a single-target skill, which
                // needs partySize above zero for roll % partySize.
                if (actingMonster.active) {
                  actingMonster.action = 0;
                }
                else {
                  actingMonster.action = 1;
                }
                for (int i = 0; i < partySize; i++) {
                  if (party[i].inPlay && party[i].inParty) {
                    party[i].mode = 5;
                  }
                }
                for (int i = roll % partySize; i < roll % partySize + partySize; i++) {
                  if (party[i % partySize].inPlay && party[i % partySize].inParty) {
                    party[i % partySize].mode = 5;
                    targetMemberIndex = i % partySize;
                    break;
                  }
                }
                // attackMode 0 makes state 15 set up the attack animation, and the attack uses the
                // shared effect in slot 14.
                attackMode = 0;
                loadEffect(14, 14, 14);
              }
              else {
                // Rolls from skillChanceA up to, but not including, skillChanceA + skillChanceB
                // land here and use skills[1], with the same targeting rules as skills[0].
                Unit.currentSkill = actingMonster.skills[1];
                switch (Unit.currentSkill.movesToTarget) {
                  case 0:
                    actingMonster.action = 0;
                    break;
                  case 1:
                    actingMonster.action = 1;
                    break;
                  default:
                    break;
                }
                if (!Unit.currentSkill.targetsAllEnemies) {
                  for (int i = 0; i < partySize; i++) {
                    if (party[i].inPlay && party[i].inParty) {
                      party[i].mode = 5;
                    }
                  }
                  for (int i = roll % partySize; i < roll % partySize + partySize; i++) {
                    if (party[i % partySize].inPlay && party[i % partySize].inParty) {
                      party[i % partySize].mode = 5;
                      targetMemberIndex = i % partySize;
                      break;
                    }
                  }
                  attackMode = 2;
                }
                else {
                  for (int i = 0; i < partySize; i++) {
                    if (GameScreen.party[i].inPlay && party[i].inParty) {
                      GameScreen.party[i].mode = 5;
                    }
                  }
                  attackMode = 1;
                }
                loadEffect(actingMonster.skills[1].effectId, actingMonster.skills[1].effectSpriteId,
                           actingMonster.skills[1].effectId);
              }
              // State 15 then counts timer up to 4 before it sets the monster's animation columns
              // and hands over to state 8.
              changeState(state, (byte) 15);
              break;
            }
            default:
              break;
          }
          break;
        }
        catch (Exception ex) {
          // If an exception is thrown, its trace is printed and the tick ends. If no state change
          // happened before it, state 3 runs again on the next tick.
          ex.printStackTrace();
          break;
        }
      }
      case 8:
        repaintPending = true;
        // Monster actions: state 15 sets actionType 0 for a plain attack and 1 for either skill.
        switch (actionType) {
          case 0:
            // The monster animation runs in two halves, split by strikeStarted. The first half waits
            // until phase reaches the second duration entry of the current frame column, then
            // steps to the next column and applies the hit. The second half waits out that column
            // and returns everyone to idle before state 16.
            actingMonster.phase++;
            if (!strikeStarted) {
              if (actingMonster.phase >=
                  monsterSprites[actingMonster.spriteIndex % monsterSprites.length].actionRanges[actingMonster.action][1]) {
                // The hit lands at the end of the wind-up. attack applies the damage, and the
                // target's counter, mode and column are reset so that its hit animation starts
                // from the beginning.
                actingMonster.mode = 2;
                actingMonster.action++;
                actingMonster.attack(party[targetMemberIndex]);
                party[targetMemberIndex].counter = 0;
                party[targetMemberIndex].mode = 4;
                party[targetMemberIndex].action = 2;
                actingMonster.phase = 0;
                strikeStarted = true;
              }
              break;
            }
            if (actingMonster.phase >=
                monsterSprites[actingMonster.spriteIndex % monsterSprites.length].actionRanges[actingMonster.action][1]) {
              // Recovery: once the next column's duration has passed, the monster goes back to
              // column 0 or 1 depending on active. State 16 then takes out any member whose hp is
              // gone.
              if (actingMonster.active) {
                actingMonster.action = 0;
              }
              else {
                actingMonster.action = 1;
              }
              actingMonster.mode = 8;
              party[targetMemberIndex].mode = 5;
              party[targetMemberIndex].action = 0;
              actingMonster.phase = 0;
              strikeStarted = false;
              changeState(state, (byte) 16);
            }
            break;
          case 1:
            actingMonster.phase++;
            // A skill that hits every member applies useSkillOn to each one in play at the end of
            // the wind-up. Single-target skills skip to the block after this branch.
            if (Unit.currentSkill.targetsAllEnemies) {
              if (!strikeStarted) {
                if (actingMonster.phase >=
                    monsterSprites[actingMonster.spriteIndex % monsterSprites.length].actionRanges[actingMonster.action][1]) {
                  actingMonster.mode = 3;
                  actingMonster.action++;
                  for (int i = 0; i < partySize; i++) {
                    if (party[i].inPlay && party[i].inParty) {
                      actingMonster.useSkillOn(party[i]);
                      party[i].mode = 10;
                      party[i].action = 2;
                      party[i].counter = 0;
                    }
                  }
                  actingMonster.phase = 0;
                  strikeStarted = true;
                }
                break;
              }
              // The == test fires on exactly one tick, 15 before the recovery column ends, and
              // zeroes every living member's counter once more.
              if (actingMonster.phase ==
                  monsterSprites[actingMonster.spriteIndex % monsterSprites.length].actionRanges[actingMonster.action][1] - 15) {
                for (int i = 0; i < partySize; i++) {
                  if (party[i].inPlay && party[i].inParty) {
                    party[i].counter = 0;
                  }
                }
              }
              if (actingMonster.phase >=
                  monsterSprites[actingMonster.spriteIndex % monsterSprites.length].actionRanges[actingMonster.action][1]) {
                // The monster goes back to the column chosen by the skill's movesToTarget, the
                // same rule state 3 used to pick its first column.
                switch (Unit.currentSkill.movesToTarget) {
                  case 0:
                    actingMonster.action = 0;
                    break;
                  case 1:
                    actingMonster.action = 1;
                    break;
                  default:
                    break;
                }
                actingMonster.mode = 8;
                for (int i = 0; i < partySize; i++) {
                  if (party[i].inPlay && party[i].inParty) {
                    party[i].mode = 5;
                    party[i].action = 0;
                  }
                }
                actingMonster.phase = 0;
                strikeStarted = false;
                changeState(state, (byte) 16);
              }
              break;
            }
            // Single-target skill: the same two halves as the plain attack, but useSkillOn
            // replaces attack and the monster takes mode 3 for the strike.
            if (!strikeStarted) {
              if (actingMonster.phase >=
                  monsterSprites[actingMonster.spriteIndex % monsterSprites.length].actionRanges[actingMonster.action][1]) {
                actingMonster.mode = 3;
                actingMonster.action++;
                actingMonster.useSkillOn(party[targetMemberIndex]);
                party[targetMemberIndex].counter = 0;
                party[targetMemberIndex].mode = 4;
                party[targetMemberIndex].action = 2;
                actingMonster.phase = 0;
                strikeStarted = true;
              }
              break;
            }
            if (actingMonster.phase ==
                monsterSprites[actingMonster.spriteIndex % monsterSprites.length].actionRanges[actingMonster.action][1] - 15) {
              party[targetMemberIndex].counter = 0;
            }
            if (actingMonster.phase >=
                monsterSprites[actingMonster.spriteIndex % monsterSprites.length].actionRanges[actingMonster.action][1]) {
              switch (Unit.currentSkill.movesToTarget) {
                case 0:
                  actingMonster.action = 0;
                  break;
                case 1:
                  actingMonster.action = 1;
                  break;
                default:
                  break;
              }
              actingMonster.mode = 8;
              party[targetMemberIndex].mode = 5;
              party[targetMemberIndex].action = 0;
              actingMonster.phase = 0;
              strikeStarted = false;
              changeState(state, (byte) 16);
            }
            break;
          default:
            break;
        }
        break;
      case 9:
      case 10:
      case 11:
        // States 9, 10 and 11 belong to party slots 0, 1 and 2. state - 9 is that slot, and it
        // also indexes partySprites.
        repaintPending = true;
        switch (actionType) {
          case 0:
            // Plain attack: attack was already applied in state 15, so the wind-up only moves the
            // target into its hit pose when the strike column begins.
            party[state - 9].phase++;
            if (!strikeStarted) {
              if (party[state - 9].phase >=
                  partySprites[state - 9].actionRanges[party[state - 9].action][1]) {
                party[state - 9].mode = 2;
                party[state - 9].action++;
                monsters[targetMonsterIndex].mode = 4;
                monsters[targetMonsterIndex].counter = 0;
                monsters[targetMonsterIndex].action = 2;
                strikeStarted = true;
                party[state - 9].phase = 0;
              }
              break;
            }
            if (party[state - 9].phase >=
                partySprites[state - 9].actionRanges[party[state - 9].action][1]) {
              party[state - 9].mode = 8;
              if (party[state - 9].active) {
                party[state - 9].action = 0;
              }
              else {
                party[state - 9].action = 1;
              }
              // When the target's hp is gone, deathCountdown works as a countdown. At 4 the death pose
              // (mode 6, column 3) is set. Each later tick takes one off while phase stays past
              // the duration, and at 0 the monster is dropped from turnOrder and deathCountdown goes back to
              // 4. Starting from 4, that is five ticks of death pose before removal, so deathCountdown must
              // be 4 when an action begins.
              if (monsters[targetMonsterIndex].hp <= 0) {
                if (deathCountdown == 4) {
                  monsters[targetMonsterIndex].mode = 6;
                  monsters[targetMonsterIndex].action = 3;
                }
                if (deathCountdown > 0) {
                  deathCountdown--;
                }
                else {
                  monsters[targetMonsterIndex].inPlay = false;
                  party[state - 9].mode = 8;
                  turnOrder.removeElement(monsters[targetMonsterIndex]);
                  party[state - 9].phase = 0;
                  deathCountdown = 4;
                  strikeStarted = false;
                  changeState(state, (byte) 16);
                }
              }
              else {
                // The target survived, so it returns to column 0 and mode 5 and the action ends at
                // once through state 16.
                monsters[targetMonsterIndex].action = 0;
                monsters[targetMonsterIndex].mode = 5;
                party[state - 9].mode = 8;
                party[state - 9].phase = 0;
                strikeStarted = false;
                changeState(state, (byte) 16);
              }
            }
            break;
          case 1:
            // Skill: useSkillOn already ran in state 15, so this branch only animates. The first
            // block handles skills that hit every enemy.
            party[state - 9].phase++;
            if (Unit.currentSkill.targetsAllEnemies) {
              if (!strikeStarted) {
                if (party[state - 9].phase >=
                    partySprites[state - 9].actionRanges[party[state - 9].action][1]) {
                  party[state - 9].mode = 3;
                  party[state - 9].action++;
                  for (int i = 0; i < monsters.length; i++) {
                    if (monsters[i].inPlay) {
                      monsters[i].mode = 10;
                      monsters[i].counter = 0;
                      monsters[i].action = 2;
                    }
                  }
                  strikeStarted = true;
                  party[state - 9].phase = 0;
                  // deathCountdown is reset when a group strike begins, so the shared countdown
                  // below always starts from 4.
                  deathCountdown = 4;
                }
                break;
              }
              // At 15 ticks before the column ends, each monster still in play gets counter 99 or
              // 0. For slot 2, every column except 12, 13, 16 and 17 gives 99. For slot 0, only
              // columns 10 to 13, 16 and 17 give 99. For slot 1, only 16 and 17 give 99.
              if (party[state - 9].phase ==
                  partySprites[state - 9].actionRanges[party[state - 9].action][1] - 15) {
                for (int i = 0; i < monsters.length; i++) {
                  if (monsters[i].inPlay) {
                    if (state - 9 == 2) {
                      if (party[state - 9].action != 16 &&
                          party[state - 9].action != 17 &&
                          party[state - 9].action != 12 &&
                          party[state - 9].action != 13) {
                        monsters[i].counter = 99;
                      }
                      else {
                        monsters[i].counter = 0;
                      }
                    }
                    else if (state - 9 == 0 &&
                             (party[state - 9].action == 12 ||
                              party[state - 9].action == 13 ||
                              party[state - 9].action == 16 ||
                              party[state - 9].action == 17 ||
                              party[state - 9].action == 10 ||
                              party[state - 9].action == 11) ||
                             state - 9 == 1 &&
                             (party[state - 9].action == 16 ||
                              party[state - 9].action == 17)) {
                      monsters[i].counter = 99;
                    }
                    else {
                      monsters[i].counter = 0;
                    }
                  }
                }
              }
              if (party[state - 9].phase >=
                  partySprites[state - 9].actionRanges[party[state - 9].action][1]) {
                // The loop checks hp on every monster, whether or not it is still in play.
                // Surviving monsters go back to mode 5 and column 0 on each tick after the column
                // ends.
                int deadCount = 0;
                switch (Unit.currentSkill.movesToTarget) {
                  case 0:
                    party[state - 9].action = 0;
                    break;
                  case 1:
                    party[state - 9].action = 1;
                    break;
                  default:
                    break;
                }
                // Every monster with no hp left is counted, and the deathCountdown countdown below then
                // applies to the whole group at once.
                for (int i = 0; i < monsters.length; i++) {
                  if (monsters[i].hp <= 0) {
                    if (deathCountdown == 4) {
                      monsters[i].mode = 7;
                      monsters[i].action = 3;
                    }
                    deadCount++;
                  }
                  else {
                    monsters[i].mode = 5;
                    monsters[i].action = 0;
                  }
                }
                if (deadCount > 0) {
                  if (deathCountdown > 0) {
                    deathCountdown--;
                  }
                  else {
                    // When the countdown ends, every monster without hp is taken out of play and
                    // off turnOrder together, and the survivors are reset.
                    for (int i = 0; i < monsters.length; i++) {
                      if (monsters[i].hp <= 0) {
                        monsters[i].inPlay = false;
                        turnOrder.removeElement(monsters[i]);
                      }
                      else {
                        monsters[i].action = 0;
                        monsters[i].mode = 5;
                      }
                    }
                    party[state - 9].mode = 8;
                    party[state - 9].phase = 0;
                    deathCountdown = 4;
                    strikeStarted = false;
                    changeState(state, (byte) 16);
                  }
                }
                else {
                  // No monster fell, so all of them return to mode 5 and column 0 and the action
                  // ends through state 16.
                  for (int i = 0; i < monsters.length; i++) {
                    monsters[i].action = 0;
                    monsters[i].mode = 5;
                  }
                  party[state - 9].mode = 8;
                  party[state - 9].phase = 0;
                  strikeStarted = false;
                  changeState(state, (byte) 16);
                }
              }
              break;
            }
            if (!strikeStarted) {
              // Single-target skill: like the plain attack, but the member takes mode 3 for the
              // strike and the target's counter follows the rule below.
              if (party[state - 9].phase >=
                  partySprites[state - 9].actionRanges[party[state - 9].action][1]) {
                party[state - 9].mode = 3;
                party[state - 9].action++;
                monsters[targetMonsterIndex].mode = 4;
                monsters[targetMonsterIndex].counter = 0;
                monsters[targetMonsterIndex].action = 2;
                strikeStarted = true;
                party[state - 9].phase = 0;
              }
              break;
            }
            // Same counter rule as the group strike, except that for slot 0 columns 10 and 11 give
            // 0 here, not 99.
            if (party[state - 9].phase ==
                partySprites[state - 9].actionRanges[party[state - 9].action][1] - 15) {
              if (state - 9 == 2) {
                if (party[state - 9].action != 16 &&
                    party[state - 9].action != 17 &&
                    party[state - 9].action != 12 &&
                    party[state - 9].action != 13) {
                  monsters[targetMonsterIndex].counter = 99;
                }
                else {
                  monsters[targetMonsterIndex].counter = 0;
                }
              }
              else if (state - 9 == 0 &&
                       (party[state - 9].action == 12 ||
                        party[state - 9].action == 13 ||
                        party[state - 9].action == 16 ||
                        party[state - 9].action == 17) ||
                       state - 9 == 1 &&
                       (party[state - 9].action == 16 ||
                        party[state - 9].action == 17)) {
                monsters[targetMonsterIndex].counter = 99;
              }
              else {
                monsters[targetMonsterIndex].counter = 0;
              }
            }
            if (party[state - 9].phase >=
                partySprites[state - 9].actionRanges[party[state - 9].action][1]) {
              // The member returns to the column picked by the skill's movesToTarget, and the
              // target's death countdown then runs as for a plain attack.
              switch (Unit.currentSkill.movesToTarget) {
                case 0:
                  party[state - 9].action = 0;
                  break;
                case 1:
                  party[state - 9].action = 1;
                  break;
                default:
                  break;
              }
              if (monsters[targetMonsterIndex].hp <= 0) {
                if (deathCountdown == 4) {
                  monsters[targetMonsterIndex].mode = 6;
                  monsters[targetMonsterIndex].action = 3;
                }
                if (deathCountdown > 0) {
                  deathCountdown--;
                }
                else {
                  monsters[targetMonsterIndex].inPlay = false;
                  turnOrder.removeElement(monsters[targetMonsterIndex]);
                  party[state - 9].mode = 8;
                  party[state - 9].phase = 0;
                  deathCountdown = 4;
                  strikeStarted = false;
                  changeState(state, (byte) 16);
                }
              }
              else {
                monsters[targetMonsterIndex].action = 0;
                monsters[targetMonsterIndex].mode = 5;
                party[state - 9].mode = 8;
                party[state - 9].phase = 0;
                strikeStarted = false;
                changeState(state, (byte) 16);
              }
            }
            break;
          case 3:
            // Healing skill, entered straight from the heal pickers with no state 15 wait. The
            // heal was applied on confirm, and the turn ends directly in state 3, so state 16 and
            // its clearEffects do not run.
            party[state - 9].phase++;
            if (party[state - 9].phase == partySprites[state - 9].
                actionRanges[party[state - 9].action][1] - 15) {
              for (int i = 0; i < partySize; i++) {
                if (party[i].inPlay && party[i].inParty) {
                  party[i].counter = 0;
                }
              }
            }
            // The == test needs phase to land exactly on the column's duration. Every visible
            // member in play then has its column and phase reset to 0.
            if (party[state - 9].phase == partySprites[state - 9].
                actionRanges[party[state - 9].action][1]) {
              party[state - 9].mode = 5;
              for (int i = 0; i < partySize; i++) {
                if (party[i].inPlay && party[i].inParty) {
                  party[i].action = 0;
                  party[i].phase = 0;
                }
              }
              // Effects are rewound to frame 0 but stay loaded, because this path skips state 16,
              // which is where they are normally released.
              for (int j = 0; j < effectSprites.length; j++) {
                if (effectSprites[j] != null) {
                  effectSprites[j].setFrame(0);
                }
              }
              // hasActed marks that this unit has acted in the current round.
              currentUnit.hasActed = true;
              changeState(state, (byte) 3);
            }
            break;
          case 15:
            // Items run on fixed ticks instead of sprite durations. handleItemTargetKey zeroes
            // phase, counters reset on tick 9, and on tick 24 everyone settles and the turn ends
            // in state 3.
            party[state - 9].phase++;
            if (party[state - 9].phase == 9) {
              for (int i = 0; i < partySize; i++) {
                if (party[i].inPlay && party[i].inParty) {
                  party[i].counter = 0;
                }
              }
            }
            if (party[state - 9].phase == 24) {
              for (int i = 0; i < partySize; i++) {
                if (party[i].inPlay && party[i].inParty) {
                  party[i].mode = 5;
                  party[i].action = 0;
                  party[i].phase = 0;
                }
              }
              for (int j = 0; j < effectSprites.length; j++) {
                if (effectSprites[j] != null) {
                  effectSprites[j].setFrame(0);
                }
              }
              currentUnit.hasActed = true;
              changeState(state, (byte) 3);
            }
            break;
          default:
            break;
        }
        break;
      case 15:
        repaintPending = true;
        // Waits until timer reaches 4. Then a party member's attack or skill is applied and its
        // animation state entered, or a monster's animation is set up for state 8.
        timer++;
        if (timer >= 4) {
          if (currentUnit.unitType == 0) {
            if (menuIndex == 0) {
              // Party attacks and skills take effect here, before any animation; states 9 to 11
              // only play the result out.
              party[0].action = 4;
              party[0].mode = 11;
              monsters[targetMonsterIndex].mode = 12;
              party[0].attack(monsters[targetMonsterIndex]);
            }
            else if (menuIndex == 1) {
              // The animation column is read from the slot's table at the list selection, so
              // selection must still hold the skill chosen in state 12. The skill's mp cost is
              // taken here as it lands.
              party[0].action = GameConfigData.hero0SkillActions[selection];
              party[0].mode = 11;
              party[0].mp -= Unit.currentSkill.mpCost;
              if (Unit.currentSkill.targetsAllEnemies) {
                for (int i = 0; i < monsters.length; i++) {
                  if (monsters[i].inPlay) {
                    party[0].useSkillOn(monsters[i]);
                    monsters[i].mode = 13;
                  }
                }
              }
              else {
                party[0].useSkillOn(monsters[targetMonsterIndex]);
                monsters[targetMonsterIndex].mode = 12;
              }
            }
            changeState(state, (byte) 9);
            break;
          }
          if (currentUnit.unitType == 1) {
            if (menuIndex == 0) {
              party[1].action = 4;
              monsters[targetMonsterIndex].mode = 12;
              party[1].mode = 11;
              party[1].attack(monsters[targetMonsterIndex]);
            }
            else if (menuIndex == 1) {
              party[1].action = GameConfigData.hero1SkillActions[selection];
              party[1].mode = 11;
              party[1].mp -= Unit.currentSkill.mpCost;
              if (Unit.currentSkill.targetsAllEnemies) {
                for (int i = 0; i < monsters.length; i++) {
                  if (monsters[i].inPlay) {
                    party[1].useSkillOn(monsters[i]);
                    monsters[i].mode = 13;
                  }
                }
              }
              else {
                party[1].useSkillOn(monsters[targetMonsterIndex]);
                monsters[targetMonsterIndex].mode = 12;
              }
            }
            changeState(state, (byte) 10);
            break;
          }
          if (currentUnit.unitType == 2) {
            if (menuIndex == 0) {
              party[2].action = 4;
              monsters[targetMonsterIndex].mode = 12;
              party[2].mode = 11;
              party[2].attack(monsters[targetMonsterIndex]);
            }
            else if (menuIndex == 1) {
              party[2].action = GameConfigData.hero2SkillActions[selection];
              party[2].mode = 11;
              party[2].mp -= Unit.currentSkill.mpCost;
              if (Unit.currentSkill.targetsAllEnemies) {
                for (int i = 0; i < monsters.length; i++) {
                  if (monsters[i].inPlay) {
                    party[2].useSkillOn(monsters[i]);
                    monsters[i].mode = 13;
                  }
                }
              }
              else {
                party[2].useSkillOn(monsters[targetMonsterIndex]);
                monsters[targetMonsterIndex].mode = 12;
              }
            }
            changeState(state, (byte) 11);
            break;
          }
          // unitType is none of 0, 1 or 2 here, so the acting unit is the monster picked in state
          // 3. actionType tells state 8 whether it attacks (0) or uses a skill (1).
          if (attackMode == 0) {
            // actionType tells state 8 to run the plain-attack branch. The target is put in mode
            // 12 and column 0 while the monster winds up.
            actionType = 0;
            actingMonster.action = 4;
            actingMonster.mode = 11;
            party[targetMemberIndex].mode = 12;
            party[targetMemberIndex].action = 0;
          }
          else {
            actionType = 1;
            // Column 6 belongs to skills[0] and column 8 to skills[1]; the two are told apart by
            // comparing references.
            if (Unit.currentSkill == actingMonster.skills[0]) {
              actingMonster.action = 6;
            }
            else {
              actingMonster.action = 8;
            }
            if (attackMode == 2) {
              // A single-target skill marks only the member in targetMemberIndex. A skill that
              // hits everyone gives mode 13 to every member in play.
              actingMonster.mode = 11;
              GameScreen.party[targetMemberIndex].mode = 12;
              party[targetMemberIndex].action = 0;
            }
            else {
              actingMonster.mode = 11;
              for (int i = 0; i < partySize; i++) {
                if (GameScreen.party[i].inPlay && GameScreen.party[i].inParty) {
                  GameScreen.party[i].mode = 13;
                }
              }
            }
          }
          changeState(state, (byte) 8);
        }
        break;
      case 16:
        repaintPending = true;
        // Counts timer down from the 4 left by state 15. At 0 the turn is settled: downed units
        // are taken out, the rest return to mode 5, effects are released and the scheduler
        // resumes, unless the help for a first downed member is due.
        timer--;
        if (timer <= 0) {
          for (int i = 0; i < partySize; i++) {
            // A downed member is taken out of turn order (inPlay false, hasActed true) and its
            // hp is clamped at 0. While helpSeenFlags[9] is still 0, this also queues the
            // prompt of state 40.
            if (party[i].hp <= 0) {
              party[i].mode = 6;
              party[i].inPlay = false;
              party[i].hasActed = true;
              party[i].hp = 0;
              party[i].action = 3;
              if (GameConfigData.helpSeenFlags[9] == 0) {
                helpChapter = 9;
              }
            }
            else {
              party[i].mode = 5;
              party[i].action = 0;
            }
          }
          for (int i = 0; i < monsters.length; i++) {
            // Monsters without hp are removed here even if their death countdown did not run to
            // the end. removeElement does nothing for one that is already gone.
            if (monsters[i].hp <= 0) {
              monsters[i].mode = -128;
              monsters[i].inPlay = false;
              turnOrder.removeElement(monsters[i]);
            }
            // Only monsters in mode 6 or 7 keep their mode; every other monster is set to mode 5.
            if (monsters[i].mode != 6 && monsters[i].mode != 7) {
              monsters[i].mode = 5;
            }
          }
          // Marking currentUnit makes the scheduler skip it until every unit in turnOrder has
          // acted and the round resets.
          currentUnit.hasActed = true;
          for (int j = 0; j < monsters.length; j++) {
            monsters[j].action = 0;
          }
          for (int j = 0; j < effectSprites.length; j++) {
            if (effectSprites[j] != null) {
              effectSprites[j].setFrame(0);
            }
          }
          // clearEffects empties the whole effect cache, so the next action loads its sprite again
          // through loadEffect.
          clearEffects();
          // A member downed this turn while helpSeenFlags[9] is 0 sends play to the help prompt in
          // state 40. handleHelpKey returns to state 3 after the prompt's second page.
          if (GameConfigData.helpSeenFlags[9] == 0 && helpChapter == 9) {
            helpChapter = 9;
            changeState(state, (byte) 40);
            return;
          }
          changeState(state, (byte) 3);
        }
        break;
      case 32:
        // After five ticks the event scene is reset and the title scene is loaded. The battle
        // statics are then cleared, so the next init starts with no monsters and an empty
        // turnOrder.
        if (++stateTimer > 4) {
          stateTimer = 0;
          engine.eventScene.resetState();
          engine.eventScene.resetSession();
          clearEffects();
          engine.sceneManager.loadSceneWithMode(this, engine.titleScene, (byte) 13);
          targetMonsterIndex = 0;
          targetMemberIndex = 0;
          monsters = null;
          selectedUnit = null;
          actingMonster = null;
          turnOrder.removeAllElements();
        }
        break;
      case 33:
      case 34:
        repaintPending = true;
        // While a description is shown, scrollTick cycles through 0 to 100. The list handlers set
        // it back to 0 whenever the selection moves.
        scrollTick = ++scrollTick % 101;
        break;
      default:
        break;
    }
  }

  public void keyReleased(int keyCode) {}

  /**
   * Stores the shared engine, builds turnOrder and picks the first unit that can act. It then sets
   * draw depths for monsters and visible members and enters state 0, passing -128 as the old
   * state.
   */
  public void init(Random engine) {
    GameScene.engine = engine;
    // Needs monsters already set and turnOrder empty; see buildTurnOrder.
    buildTurnOrder();
    // The same search the scheduler uses: the first unit in turnOrder that has not acted and is
    // still in play becomes currentUnit.
    for (int i = 0; i < turnOrder.size(); i++) {
      if (!( (Unit) turnOrder.elementAt(i)).hasActed && ( (Unit) turnOrder.elementAt(i)).inPlay) {
        currentUnit = (Unit) turnOrder.elementAt(i);
        break;
      }
    }
    for (int i = 0; i < partySize; i++) {
      if (party[i].inParty) {
        // Visible members start this battle from animation frame 0.
        party[i].animFrame = 0;
      }
    }
    for (int i = 0; i < turnOrder.size(); i++) {
      // Monsters take their drawDepth from the second entry of their position row, so
      // drawSortedSprites layers them by that value together with the party members.
      if ( ( (Unit) turnOrder.elementAt(i)).unitType == 3) {
        ( (Monster) turnOrder.elementAt(i)).drawDepth =
            Unit.monsterPositions[ ( (Monster) turnOrder.elementAt(i)).spriteIndex][1];
      }
    }
    // 为可见的队员依次分配站位
    int layer = 0;
    // Layers are handed out in party order to visible members only. drawDepth, used as draw depth,
    // comes from row partySize - layer after layer has been incremented. That is the same row as partySize
    // - battleSlot - 1, which is used when drawing. With partySize 2, the first visible member gets
    // layer 0 and row 1, and the second gets layer 1 and row 0.
    for (int i = 0; i < party.length; i++) {
      if (party[i].inParty) {
        party[i].battleSlot = (byte) layer;
        layer++;
        party[i].drawDepth = Unit.partyPositions[GameScreen.partySize - 1][GameScreen.partySize - layer][1];
      }
    }
    // Entering state 0 goes through enterState, which releases images of the old state -128 (none
    // are listed for it) and loads any for state 0.
    changeState( (byte) -128, (byte) 0);
  }

  /**
   * Expects monsterSprites to be non-null and leaves it null, so the next battle must load it again.
   */
  public void releaseResources() {
    for (int i = 0; i < partySprites.length; i++) {
      partySprites[i] = null;
    }
    for (int i = 0; i < monsterSprites.length; i++) {
      monsterSprites[i] = null;
    }
    monsterSprites = null;
    // Monster.spriteCache is emptied slot by slot; the array itself is kept.
    for (int i = 0; i < Monster.spriteCache.length; i++) {
      Monster.spriteCache[i] = null;
    }
  }

  public void release() {
    // Drops the background and clears battle images 0 to 7 and UI images 0, 1, 5, 7, 11 and 19.
    // releaseResources then empties the sprite caches and needs monsterSprites to still be set.
    background = null;
    int[] imageIds = {0, 1, 2, 3, 4, 5, 6, 7};
    clearImages(battleImages, imageIds);
    int[] iconIds = {0, 1, 5, 7, 11, 19};
    clearImages(GameScreen.uiImages, iconIds);
    releaseResources();
  }

  public void enterState(byte oldState, byte newState) {
    // The old state's images are released only when the new state is one of those listed; every
    // change then loads the new state's images. Going from 12 to 27 releases the skill list
    // images, while 12 to 20 keeps them and 20 back to 12 loads them again.
    switch (newState) {
      case 0:
      case 1:
      case 2:
      case 5:
      case 6:
      case 7:
      case 17:
      case 18:
      case 19:
      case 27:
      case 28:
        releaseStateImages(oldState);
        break;
      default:
        break;
    }
    loadStateImages(newState);
  }

  public void releaseStateImages(byte stateId) {
    // Each id list here matches the one loadStateImages uses for the same state, so a state's UI
    // images are cleared exactly as they were loaded.
    switch (stateId) {
      case 4: {
        int[] imageIds = {12, 16};
        clearImages(GameScreen.uiImages, imageIds);
        break;
      }
      case 12: {
        int[] imageIds = {6, 8, 10, 14, 15, 16};
        clearImages(GameScreen.uiImages, imageIds);
        break;
      }
      case 13: {
        int[] imageIds = {4, 6, 9, 14, 16, 17, 18};
        clearImages(GameScreen.uiImages, imageIds);
        break;
      }
      case 17:
      case 18:
      case 19: {
        int[] imageIds = {4, 6, 8, 12, 16};
        clearImages(GameScreen.uiImages, imageIds);
        break;
      }
      default:
        break;
    }
  }

  public void loadStateImages(byte stateId) {
    // States 17, 18 and 19 share one image list, so moving between level-up panels loads the same
    // ids.
    switch (stateId) {
      case 4: {
        int[] newImages = {12, 16};
        loadImages(GameScreen.uiImages, newImages, "normalUI");
        break;
      }
      case 12: {
        int[] newImages = {6, 8, 10, 14, 15, 16};
        loadImages(GameScreen.uiImages, newImages, "normalUI");
        break;
      }
      case 13: {
        int[] newImages = {4, 6, 9, 14, 16, 17, 18};
        loadImages(GameScreen.uiImages, newImages, "normalUI");
        break;
      }
      case 17:
      case 18:
      case 19: {
        int[] newImages = {4, 6, 8, 12, 16};
        loadImages(GameScreen.uiImages, newImages, "normalUI");
        break;
      }
      default:
        break;
    }
  }

  public void exitState(byte oldState, byte newState) {
    // Every state change ends with a repaint request, so the sprite layer is drawn on the next
    // frame whatever the new state.
    switch (newState) {
      default:
        repaintPending = true;
        return;
    }
  }

  public void clearEffects() {
    // Empties every cache slot but keeps the array and its length, so loadEffect refills each slot
    // the next time its effect is needed.
    for (int j = 0; j < effectSprites.length; j++) {
      effectSprites[j] = null;
    }
  }

  public void loadEffect(int index, int spriteID, int imageId) {
    // Loads only into an empty slot. A filled slot is kept even if spriteID or imageId differ from
    // what filled it, and index must be below effectSprites.length.
    if (effectSprites[index] == null) {
      effectSprites[index] = new Animation2("/effect/" + spriteID + ".sprite",
                                            loadImage("/effect/" + imageId + ".png"));
    }
  }

  /**
   * Ends the encounter without the victory screen. It restores visible members, clears battle data
   * and returns to the map scene in mode 51.
   */
  private void returnToMap() {
    // party[0] is reset to mode 0 before the map scene loads.
    party[0].mode = 0;
    Unit.walkStep = 3;
    for (int i = 0; i < partySize; i++) {
      // hasActed and prevAction are reset in every slot, visible or not. Only visible members
      // regenerate and restart their animation frame.
      party[i].hasActed = false;
      party[i].prevAction = -1;
      if (party[i].inParty) {
        party[i].regenerate();
        party[i].animFrame = 0;
      }
    }
    EventScene.menuLevel = 0;
    EventScene.prevSelection = (byte) Random.between(EventScene.mapRenderer.frameDelay,
                                    EventScene.mapRenderer.idleFrames);
    // Emptying turnOrder and nulling monsters here is what lets the next init build the turn order
    // without duplicates.
    turnOrder.removeAllElements();
    targetMonsterIndex = 0;
    targetMemberIndex = 0;
    monsters = null;
    actingMonster = null;
    selectedUnit = null;
    party[0].centerCamera(party[0].facing);
    engine.sceneManager.loadSceneWithMode(this, engine.eventScene, (byte) 51);
  }

  private void drawBackground() {
    // Drawn from y 27, where the top frame ends (drawn at y -5 with height 32), at the image's
    // full size.
    drawImageRegion(background, 0, 27,
                    background.getWidth(), background.getHeight(),
                    0, 0);
  }

  /**
   * Four entries spaced buttonGap + 26 apart, starting at x 27 (27, 80, 133, 186). The selected
   * entry is drawn 12 px higher, at y 221 instead of 233.
   */
  private void drawCommandMenu() {
    // 选中的菜单项抬高显示并画出箭头
    for (int i = 0; i < 4; i++) {
      if (i == menuIndex) {
        drawImageRegion(battleImages[1], 27 + (buttonGap + 26) * i, 221, 26, 26,
                        26 * i, 0);
        drawImageRegion(GameScreen.uiImages[11], 19 + (buttonGap + 26) * i, 228,
                        GameScreen.uiImages[11].getWidth(),
                        GameScreen.uiImages[11].getHeight(), 0, 0);
      }
      else {
        drawImageRegion(battleImages[1], 27 + (buttonGap + 26) * i, 233, 26, 26,
                        26 * i, 0);
      }
    }
  }

  private void drawPartyStatuses() {
    // Each visible member's status box is placed by its battleSlot, which init numbered from 0 in
    // party order.
    for (int i = 0; i < partySize; i++) {
      if (party[i].inParty) {
        drawPartyStatus(party[i], party[i].battleSlot);
      }
    }
  }

  private void drawSortedSprites() {
    // Works on a copy of turnOrder. Units are sorted by drawDepth so later ones paint over earlier
    // ones, the hit and target markers are placed, the screen shakes around the background, the
    // units are drawn and a critical hit flashes the screen.
    Unit[] sorted = new Unit[turnOrder.size()];
    for (int i = 0; i < sorted.length; i++) {
      sorted[i] = (Unit) turnOrder.elementAt(i);
    }
    // 按纵坐标排序，远处的单位先画
    int i = sorted.length;
    // Ascending drawDepth: a unit at depth 80 is drawn before one at depth 100 and so appears
    // beneath it.
    while (--i >= 0) {
      for (int j = 0; j < i; j++) {
        if (sorted[j].drawDepth > sorted[j + 1].drawDepth) {
          Unit tmp = sorted[j];
          sorted[j] = sorted[j + 1];
          sorted[j + 1] = tmp;
        }
        else if (sorted[j].drawDepth == sorted[j + 1].drawDepth) {
          // Units on the same drawDepth row are drawn in order of lower sortPriority first.
          if (sorted[j].sortPriority > sorted[j + 1].sortPriority) {
            Unit tmp = sorted[j];
            sorted[j] = sorted[j + 1];
            sorted[j + 1] = tmp;
          }
        }
      }
    }
    // overlayAfter 记录在哪个单位之后补画 overlayUnit 中单位的提示
    int[] overlayAfter = new int[3];
    int[] overlayUnit = new int[3];
    // At most three markers fit; each qualifying unit takes the next free entry. -1 marks an
    // unused entry, which the drawing loops never match.
    for (int k = 0; k < overlayAfter.length; k++) {
      overlayAfter[k] = -1;
      overlayUnit[k] = -1;
    }
    short overlayDepth = -1;
    int overlayCount = 0;
    for (int m = 0; m < sorted.length; m++) {
      // Units in mode 4, 10 or 15 get a popup. While the caster is in mode 14, its targets get one
      // too: every party unit for a targetsAllAllies skill, otherwise only selectedUnit, and the
      // caster itself.
      if (sorted[m].mode == 4 ||
          sorted[m].mode == 10 ||
          sorted[m].mode == 15) {
        overlayUnit[overlayCount] = m;
        overlayAfter[overlayCount] = m;
        overlayCount += 1;
        overlayDepth = sorted[m].drawDepth;
      }
      else if (sorted[m].mode == 5 && currentUnit.mode == 14 &&
               sorted[m].unitType != 3) {
        if (Unit.currentSkill.targetsAllAllies || selectedUnit == sorted[m]) {
          overlayUnit[overlayCount] = m;
          overlayAfter[overlayCount] = m;
          overlayCount += 1;
          overlayDepth = sorted[m].drawDepth;
        }
      }
      else if (currentUnit.mode == 14 &&
               sorted[m] == currentUnit) {
        overlayUnit[overlayCount] = m;
        overlayAfter[overlayCount] = m;
        overlayCount += 1;
        overlayDepth = sorted[m].drawDepth;
      }
      // overlayAfter slides forward to the last unit that shares the marked unit's drawDepth. The marker is
      // therefore drawn after every unit on that row and stays on top.
      if (overlayCount > 0 && overlayUnit[overlayCount - 1] != -1 &&
          sorted[m].drawDepth == overlayDepth) {
        overlayAfter[overlayCount - 1] = m;
      }
    }
    // 震屏效果：先偏移画背景，再复位
    for (int n = 0; n < sorted.length; n++) {
      // Frames 0, 4, 8 and 12 of the effect shift the view by -2, and frames 2, 6, 10 and 14 by
      // +2; from frame 16 on there is no shake. Only one shift is applied, however many units are
      // hit. The effect in slot effectId must be loaded while a screenEffect 1 skill is hitting.
      if ( (sorted[n].mode == 4 ||
            sorted[n].mode == 10)
          && Unit.currentSkill != null && Unit.currentSkill.screenEffect == 1) {
        if (effectSprites[Unit.currentSkill.effectId].currentFrame() % 4 == 0 &&
            effectSprites[Unit.currentSkill.effectId].currentFrame() < 16) {
          graphics.translate( -2, -2);
          break;
        }
        else if (effectSprites[Unit.currentSkill.effectId].currentFrame() % 4 == 2 &&
                 effectSprites[Unit.currentSkill.effectId].currentFrame() < 16) {
          graphics.translate(2, 2);
          break;
        }
      }
    }
    // The two translate loops surround drawBackground with opposite offsets, so only the
    // background moves and the units are drawn in their normal place.
    drawBackground();
    for (int n = 0; n < sorted.length; n++) {
      if ( (sorted[n].mode == 4 ||
            sorted[n].mode == 10)
          && Unit.currentSkill != null && Unit.currentSkill.screenEffect == 1) {
        if (effectSprites[Unit.currentSkill.effectId].currentFrame() % 4 == 0 &&
            effectSprites[Unit.currentSkill.effectId].currentFrame() < 16) {
          graphics.translate(2, 2);
          break;
        }
        else if (effectSprites[Unit.currentSkill.effectId].currentFrame() % 4 == 2 &&
                 effectSprites[Unit.currentSkill.effectId].currentFrame() < 16) {
          graphics.translate( -2, -2);
          break;
        }
      }
    }

    // A screenEffect 3 skill draws units normally until the first one that is casting or being hit (mode 3, 4
    // or 10). The screen is then filled with colour 0, and only acting units are drawn again on
    // top.
    if (Unit.currentSkill != null && Unit.currentSkill.screenEffect == 3) {
      // In this pass, popups whose anchor is a non-acting unit are drawn as soon as that unit is.
      int k = 0;
      while (k < sorted.length) {
        if (sorted[k].mode != 3 && sorted[k].mode != 4 && sorted[k].mode != 10) {
          if (sorted[k].unitType == 3) {
            ( (Monster) sorted[k]).render();
          }
          else if (sorted[k].unitType == 2) {
            party[2].drawBattleSprite();
          }
          else if (sorted[k].unitType == 1) {
            party[1].drawBattleSprite();
          }
          else {
            party[0].drawBattleSprite();
          }
          for (int k2 = 0; k2 < overlayAfter.length; k2++) {
            if (k == overlayAfter[k2]) {
              sorted[overlayUnit[k2]].drawHitPopup();
              break;
            }
          }
          k++;
          continue;
        }
        // 压暗画面，只画出参与施法和受击的单位
        fillRect(0, 0, 0, 240, 320, 0);
        // Every acting unit is drawn over the dark fill, along with every popup in the sorted
        // order.
        for (int n = 0; n < sorted.length; n++) {
          if (sorted[n].unitType == 3 &&
              (sorted[n].mode == 3 || sorted[n].mode == 4 || sorted[n].mode == 10)) {
            ( (Monster) sorted[n]).render();
          }
          else if (sorted[n].unitType == 2 &&
                   (sorted[n].mode == 3 || sorted[n].mode == 4 || sorted[n].mode == 10)) {
            party[2].drawBattleSprite();
          }
          else if (sorted[n].unitType == 1 &&
                   (sorted[n].mode == 3 || sorted[n].mode == 4 || sorted[n].mode == 10)) {
            party[1].drawBattleSprite();
          }
          else if (sorted[n].unitType == 0 &&
                   (sorted[n].mode == 3 || sorted[n].mode == 4 || sorted[n].mode == 10)) {
            party[0].drawBattleSprite();
          }
          for (int k2 = 0; k2 < overlayAfter.length; k2++) {
            if (n == overlayAfter[k2]) {
              sorted[overlayUnit[k2]].drawHitPopup();
              break;
            }
          }
        }
        // The dark pass runs once, at the first acting unit, and the loop then stops. Non-acting
        // units later in the sorted order are not drawn on this frame.
        break;
      }
    }
    else {
      // Monsters draw themselves. Party members are drawn through the party slot equal to their
      // unitType, so unitType 0 to 2 must match the index in party.
      for (int m = 0; m < sorted.length; m++) {
        if (sorted[m].unitType == 3) {
          ( (Monster) sorted[m]).render();
        }
        else if (sorted[m].unitType == 2) {
          party[2].drawBattleSprite();
        }
        else if (sorted[m].unitType == 1) {
          party[1].drawBattleSprite();
        }
        else {
          party[0].drawBattleSprite();
        }
        // After each unit, the popup anchored to that index is drawn, at most one per unit. This
        // keeps a popup above every unit on its row.
        for (int k2 = 0; k2 < overlayAfter.length; k2++) {
          if (m == overlayAfter[k2]) {
            sorted[overlayUnit[k2]].drawHitPopup();
            break;
          }
        }
      }
    }

    // 暴击时画面闪红
    for (int m = 0; m < sorted.length; m++) {
      // A plain attack, where the caster is in mode 2, flashes red on frames 1, 3 and 5 of effect
      // slot 14. A skill uses the same frames of its own effect. One flash per frame covers all
      // critical hits.
      if (sorted[m].mode == 4 || sorted[m].mode == 10) {
        if (currentUnit.mode == 2) {
          if (sorted[m].critical && (effectSprites[14].currentFrame() == 1 ||
                                      effectSprites[14].currentFrame() == 3 ||
                                      effectSprites[14].currentFrame() == 5)) {
            fillRect(0x00ff0000, 0, 0,
                     240, 320, 0);
            break;
          }
        }
        else if (sorted[m].critical &&
                 (effectSprites[Unit.currentSkill.effectId].currentFrame() == 1 ||
                  effectSprites[Unit.currentSkill.effectId].currentFrame() == 3 ||
                  effectSprites[Unit.currentSkill.effectId].currentFrame() == 5)) {
          fillRect(0x00ff0000, 0, 0, 240, 320, 0);
          break;
        }
      }
    }
    // The copy's references are nulled before the array goes out of scope.
    for (int itemIdx = 0; itemIdx < sorted.length; itemIdx++) {
      sorted[itemIdx] = null;
    }
  }

  public void handleActionKey(int keyCode) {
    // Confirm keys run the highlighted command. -4 moves the cursor forward and -3 back, wrapping
    // in 0 to 3; adding 3 and taking % 4 steps back, so 0 becomes 3.
    switch (keyCode) {
      case -6:
      case -5:
        switch (menuIndex) {
          case 0:
            // The first use of each command goes through the prompt in state 40. handleHelpKey
            // then sets the flag and does what the command would have done here.
            if (GameConfigData.helpSeenFlags[6] == 0) {
              helpChapter = 6;
              changeState(state, (byte) 40);
              return;
            }
            // The attack picker starts on the first monster still in play; keys -2 and -1 move it
            // from there.
            actionType = 0;
            for (int i = 0; i < monsters.length; i++) {
              if (monsters[i].inPlay) {
                targetMonsterIndex = i;
                break;
              }
            }
            changeState(state, (byte) 5);
            break;
          case 1:
            if (GameConfigData.helpSeenFlags[7] == 0) {
              helpChapter = 7;
              changeState(state, (byte) 40);
              return;
            }
            actionType = 1;
            selection = 0;
            scrollTop = 0;
            layoutList(156, 114, 140, GameConfigData.paddedLineHeight);
            changeState(state, (byte) 12);
            break;
          case 2:
            if (GameConfigData.helpSeenFlags[8] == 0) {
              helpChapter = 8;
              changeState(state, (byte) 40);
              return;
            }
            // tab 4 and buildConsumableList fill displayList. An empty list leaves highlightedItem
            // null, and handleItemKey then only scrolls nothing or returns to the menu.
            actionType = 15;
            selection = 0;
            scrollTop = 0;
            tab = 4;
            layoutList(156, 90, 140, GameConfigData.paddedLineHeight);
            buildConsumableList();
            if (!displayList.isEmpty()) {
              highlightedItem = (MonsterRecord) displayList.elementAt(0);
            }
            else {
              highlightedItem = null;
            }
            changeState(state, (byte) 13);
            break;
          case 3: {
            actionType = 2;
            // maxLevel is the highest level among monsters in turnOrder, starting at 0. Escape
            // needs canEscape and a roll of at most 20 + 2 × (acting level - maxLevel): level 10
            // against 12 gives 16, so rolls 0 to 16 succeed.
            byte maxLevel = 0;
            for (int i = 0; i < turnOrder.size(); i++) {
              if ( ( (Unit) turnOrder.elementAt(i)).unitType == 3 &&
                  maxLevel < ( (Unit) turnOrder.elementAt(i)).level) {
                maxLevel = ( (Unit) turnOrder.elementAt(i)).level;
              }
            }
            // 逃跑成功率随与最高等级怪物的等级差变化
            if (canEscape && Random.between(0, 99) <= 20 + 2 * (currentUnit.level - maxLevel)) {
              // A successful escape gives up the battle's drops, experience and gold before
              // leaving through returnToMap.
              if (Monster.rolledDrops != null) {
                for (int i = 0; i < Monster.rolledDrops.length; i++) {
                  Monster.rolledDrops[i] = null;
                }
                Monster.rolledDrops = null;
              }
              Monster.totalExperience = 0;
              Monster.totalGold = 0;
              returnToMap();
              break;
            }
            // A failed escape shows the notice in state 26, whose handler marks the turn as spent.
            changeState(state, (byte) 26);
            break;
          }
          default:
            break;
        }
        break;
      case -4:
        menuIndex++;
        menuIndex %= 4;
        break;
      case -3:
        menuIndex += 3;
        menuIndex %= 4;
        break;
      default:
        break;
    }
  }

  public void handleEnemyTargetKey(int keyCode) {
    switch (keyCode) {
      case -7:
        // Cancel clears currentSkill, so a skill chosen before picking its target is dropped.
        Unit.currentSkill = null;
        changeState(state, (byte) 2);
        break;
      case -6:
      case -5:
        // Confirm puts every living member in mode 9 and the actor in mode 8, picks its first
        // column and loads its effect, then waits in state 15 with timer zeroed.
        for (int j = 0; j < partySize; j++) {
          if (party[j].inPlay && party[j].inParty) {
            party[j].mode = 9;
          }
        }
        if (currentUnit.unitType == 0) {
          switch (actionType) {
            case 0:
              if (party[0].active) {
                party[0].action = 0;
              }
              else {
                party[0].action = 1;
              }
              // A plain attack always uses effect slot 14, with sprite file and image 14.
              loadEffect(14, 14, 14);
              break;
            case 1:
              switch (Unit.currentSkill.movesToTarget) {
                case 0:
                  party[0].action = 0;
                  break;
                case 1:
                  party[0].action = 1;
                  break;
                default:
                  break;
              }
              // A skill's effect is cached under its effectId, so two skills sharing an effectId
              // share one slot.
              loadEffect(Unit.currentSkill.effectId,
                         Unit.currentSkill.effectSpriteId, Unit.currentSkill.effectId);
              break;
            default:
              break;
          }
          party[0].mode = 8;
        }
        else if (currentUnit.unitType == 1) {
          switch (actionType) {
            case 0:
              if (party[1].active) {
                party[1].action = 0;
              }
              else {
                party[1].action = 1;
              }
              loadEffect(14, 14, 14);
              break;
            case 1:
              switch (Unit.currentSkill.movesToTarget) {
                case 0:
                  party[1].action = 0;
                  break;
                case 1:
                  party[1].action = 1;
                  break;
                default:
                  break;
              }
              loadEffect(Unit.currentSkill.effectId,
                         Unit.currentSkill.effectSpriteId, Unit.currentSkill.effectId);
              break;
            default:
              break;
          }
          party[1].mode = 8;
        }
        else {
          switch (actionType) {
            case 0:
              if (party[2].active) {
                party[2].action = 0;
              }
              else {
                party[2].action = 1;
              }
              loadEffect(14, 14, 14);
              break;
            case 1:
              switch (Unit.currentSkill.movesToTarget) {
                case 0:
                  party[2].action = 0;
                  break;
                case 1:
                  party[2].action = 1;
                  break;
                default:
                  break;
              }
              loadEffect(Unit.currentSkill.effectId,
                         Unit.currentSkill.effectSpriteId, Unit.currentSkill.effectId);
              break;
            default:
              break;
          }
          party[2].mode = 8;
        }
        timer = 0;
        changeState(state, (byte) 15);
        break;
      case -2:
        targetMonsterIndex++;
        // Wraps, then recurses until it finds a monster still in play. At least one must have
        // inPlay, or the recursion never ends.
        if (targetMonsterIndex > monsters.length - 1) {
          targetMonsterIndex = 0;
        }
        if (!monsters[targetMonsterIndex].inPlay) {
          handleEnemyTargetKey(-2);
        }
        break;
      case -1:
        targetMonsterIndex--;
        if (targetMonsterIndex < 0) {
          targetMonsterIndex = monsters.length - 1;
        }
        if (!monsters[targetMonsterIndex].inPlay) {
          handleEnemyTargetKey(-1);
        }
        break;
      default:
        break;
    }
  }

  private void handleHealTargetKey(int keyCode) {
    switch (keyCode) {
      case -7:
        Unit.currentSkill = null;
        changeState(state, (byte) 2);
        break;
      case -6:
      case -5:
        // Confirm refuses a member out of play (notice 24) or already at full hp (notice 21).
        // Otherwise the skill is applied at once, mp is spent, and the animation starts straight
        // in the slot's state with actionType 3.
        if (!selectedUnit.inPlay) {
          changeState(state, (byte) 24);
          return;
        }
        if (selectedUnit.hp == selectedUnit.maxHp) {
          changeState(state, (byte) 21);
          return;
        }
        currentUnit.useSkillOn(selectedUnit);
        currentUnit.mode = 14;
        for (int i = 0; i < partySize; i++) {
          if (party[i].inPlay && party[i].inParty) {
            // Counter 99 goes to every member in play; the healing branch of states 9 to 11 zeroes
            // it again 15 ticks before the column ends.
            party[i].counter = 99;
          }
        }
        actionType = 3;
        currentUnit.mp -= Unit.currentSkill.mpCost;
        loadEffect(Unit.currentSkill.effectId, Unit.currentSkill.effectSpriteId,
                   Unit.currentSkill.effectId);
        // Skill id 1 starts the animation for slot 0, and ids 6, 9 and 11 for slot 1.
        switch (Unit.currentSkill.id) {
          case 1:
            if (currentUnit.unitType == 0) {
              party[0].action = GameConfigData.hero0SkillActions[selection];
              changeState(state, (byte) 9);
            }
            break;
          case 6:
          case 9:
          case 11:
            if (currentUnit.unitType == 1) {
              party[1].action = GameConfigData.hero1SkillActions[selection];
              changeState(state, (byte) 10);
            }
            break;
          default:
            break;
        }
        break;
      case -2:
        // -2 moves to the previous visible member: adding partySize - 1 and taking % partySize
        // steps back one, so with partySize 3 slot 0 goes to 2. The while loop needs at least one
        // visible member.
        for (int i = 0; i < partySize; i++) {
          if (party[i].inParty) {
            if (selectedUnit == party[i]) {
              party[i].dead = false;
              int i2 = (i + (partySize - 1)) % partySize;
              while (!party[i2].inParty) {
                i2 = (i2 + (partySize - 1)) % partySize;
              }
              party[i2].dead = true;
              selectedUnit = party[i2];
              break;
            }
          }
        }
        break;
      case -1:
        // -1 moves to the next visible member in the same way, wrapping from the last slot back to
        // 0.
        for (int i2 = 0; i2 < partySize; i2++) {
          if (party[i2].inParty) {
            if (selectedUnit == party[i2]) {
              party[i2].dead = false;
              int next = (i2 + 1) % partySize;
              while (!party[next].inParty) {
                next = (next + 1) % partySize;
              }
              party[next].dead = true;
              selectedUnit = party[next];
              break;
            }
          }
        }
        break;
      default:
        break;
    }
  }

  private void handleItemTargetKey(int keyCode) {
    switch (keyCode) {
      case -7:
        changeState(state, (byte) 2);
        break;
      case -6:
      case -5:
        // With an empty list, confirm returns to the scheduler without marking the turn as acted,
        // so the same member gets the command menu again.
        if (displayList.size() > 0) {
          // Items of itemType 10 may target a member out of play and put it back in play (inPlay
          // true below). itemType 9 skips the fullness checks.
          if (!selectedUnit.inPlay && highlightedItem.itemType != 10) {
            changeState(state, (byte) 25);
            return;
          }
          // A full member refuses items that would only restore what is already full. Both full
          // blocks any hp or attack item; hp full blocks hp-only items; mp full blocks
          // attack-only items.
          if (selectedUnit.hp == selectedUnit.maxHp &&
              selectedUnit.mp == selectedUnit.maxMp) {
            if ( (highlightedItem.hpBonus != 0) && (highlightedItem.itemType != 9)) {
              changeState(state, (byte) 22);
              return;
            }
            if ( (highlightedItem.mpBonus != 0) && (highlightedItem.itemType != 9)) {
              changeState(state, (byte) 23);
              return;
            }
          }
          else if (selectedUnit.hp == selectedUnit.maxHp) {
            if ( (highlightedItem.hpBonus != 0) &&
                (highlightedItem.mpBonus == 0) && (highlightedItem.itemType != 9)) {
              changeState(state, (byte) 22);
              return;
            }
          }
          else if (selectedUnit.mp == selectedUnit.maxMp &&
                   (highlightedItem.mpBonus != 0) && (highlightedItem.hpBonus == 0) &&
                   (highlightedItem.itemType != 9)) {
            changeState(state, (byte) 23);
            return;
          }
          actionType = 15;
          // useItem runs before the animation; states 9 to 11 only play it out with actionType 15.
          GameScreen.useItem(selectedUnit, highlightedItem);
          if (highlightedItem.itemType == 10) {
            selectedUnit.inPlay = true;
          }
          for (int i = 0; i < partySize; i++) {
            if (party[i].inPlay && party[i].inParty) {
              // Counter 99 goes to every member in play, and the item branch of states 9 to 11
              // resets it on tick 9.
              party[i].counter = 99;
            }
          }
          selectedUnit.mode = 15;
          if ( (highlightedItem.hpBonus == 0) && (highlightedItem.mpBonus != 0)) {
            loadEffect(1, 1, 1);
          }
          else {
            loadEffect(1, 1, 1);
          }
          if (currentUnit.unitType == 0) {
            // phase is zeroed because the item animation counts fixed ticks from 0.
            party[0].phase = 0;
            changeState(state, (byte) 9);
            break;
          }
          if (currentUnit.unitType == 1) {
            party[1].phase = 0;
            changeState(state, (byte) 10);
            break;
          }
          party[2].phase = 0;
          changeState(state, (byte) 11);
          break;
        }
        changeState(state, (byte) 3);
        break;
      case -2:
        // -2 and -1 move the selection to the previous or next visible member, wrapping as in the
        // heal picker, and clear the dead flag of the member left.
        for (int j = 0; j < partySize; j++) {
          if (party[j].inParty) {
            if (selectedUnit == party[j]) {
              party[j].dead = false;
              int i = (j + (partySize - 1)) % partySize;
              while (!party[i].inParty) {
                i = (i + (partySize - 1)) % partySize;
              }
              party[i].dead = true;
              selectedUnit = party[i];
              return;
            }
          }
        }
        return;
      case -1:
        for (int j = 0; j < partySize; j++) {
          if (party[j].inParty) {
            if (selectedUnit == party[j]) {
              party[j].dead = false;
              int i = (j + 1) % partySize;
              while (!party[i].inParty) {
                i = (i + 1) % partySize;
              }
              party[i].dead = true;
              selectedUnit = party[i];
              return;
            }
          }
        }
        return;
      default:
        break;
    }
  }

  private void buildTurnOrder() {
    // Sized for every monster plus exactly partySize party members. If fewer than partySize members are
    // visible, the trailing slots stay null and the sort below reaches them.
    Unit[] units = new Unit[monsters.length + partySize];
    System.arraycopy(monsters, 0, units, 0, monsters.length);
    int memberCount = 0;
    for (int i = 0; i < partySize; i++) {
      if (party[i].inParty) {
        units[monsters.length + memberCount] = party[i];
        memberCount += 1;
      }
    }
    // Bubble sort into turn order: higher speed acts first, and ties go to the higher sortPriority.
    int i = units.length;
    while (--i >= 0) {
      for (int j = 0; j < i; j++) {
        if (units[j].speed < units[j + 1].speed) {
          Unit tmp = units[j];
          units[j] = units[j + 1];
          units[j + 1] = tmp;
        }
        else if (units[j].speed == units[j + 1].speed) {
          if (units[j].sortPriority < units[j + 1].sortPriority) {
            Unit tmp = units[j];
            units[j] = units[j + 1];
            units[j + 1] = tmp;
          }
        }
      }
    }
    // Appends without clearing, so turnOrder must already be empty when init runs (returnToMap and
    // state 32 empty it); otherwise units appear twice.
    for (int k = 0; k < units.length; k++) {
      turnOrder.addElement(units[k]);
    }
  }

  private void handleSkillListKeyA(int keyCode) {
    switch (keyCode) {
      case -7:
        changeState(state, (byte) 2);
        break;
      case -6:
      case -5:
        // Skill list for slot 0. Confirm refuses a skill whose mpCost is above the slot's mp
        // (notice 20), then stores the highlighted skill as currentSkill before routing to a
        // target picker.
        if (party[0].mp < party[0].skills[selection].mpCost) {
          changeState(state, (byte) 20);
          break;
        }
        Unit.currentSkill = party[0].skills[selection];
        // Checked in this order, so an item with several flags goes to the first match: targetsAllEnemies
        // (all enemies, state 27), targetsOneAlly (pick a member, state 6), targetsAllAllies (all members, state
        // 28), otherwise a single enemy (state 5).
        if (Unit.currentSkill.targetsAllEnemies) {
          changeState(state, (byte) 27);
          break;
        }
        if (Unit.currentSkill.targetsOneAlly) {
          // For a skill that targets one ally, the dead flag is cleared on every living member and
          // set on the caster, who is the first one selected.
          for (int i = 0; i < partySize; i++) {
            if (party[i].inPlay && party[i].inParty) {
              party[i].dead = false;
            }
          }
          party[0].dead = true;
          selectedUnit = party[0];
          changeState(state, (byte) 6);
          break;
        }
        if (Unit.currentSkill.targetsAllAllies) {
          changeState(state, (byte) 28);
          break;
        }
        // A single-enemy skill starts the picker on the first monster still in play.
        for (int i = 0; i < monsters.length; i++) {
          if (monsters[i].inPlay) {
            targetMonsterIndex = i;
            break;
          }
        }
        changeState(state, (byte) 5);
        break;
      case -2:
        // selection moves through the slot's skillCount entries by way of moveCursor, with
        // visibleRows rows on screen.
        selection = moveCursor(-2, party[0].skillCount, visibleRows, selection);
        break;
      case -1:
        selection = moveCursor(-1, party[0].skillCount, visibleRows, selection);
        break;
      // Key 51 opens the detail view (state 33). Its handler passes keys back here and resets
      // scrollTick when scrolling.
      case Canvas.KEY_NUM3:
        scrollTick = 0;
        changeState(state, (byte) 33);
        break;
      default:
        break;
    }
  }

  private void handleSkillDescriptionKeyA(int keyCode) {
    // Detail view keys reuse the list handler: cancel returns to the list, confirm acts as -6 on
    // the list, and moving resets scrollTick first.
    switch (keyCode) {
      case -7:
        changeState(state, (byte) 12);
        break;
      case -6:
      case -5:
        handleSkillListKeyA(-6);
        break;
      case -2:
        scrollTick = 0;
        handleSkillListKeyA(-2);
        break;
      case -1:
        scrollTick = 0;
        handleSkillListKeyA(-1);
        break;
      default:
        break;
    }
  }

  private void handleSkillListKeyB(int keyCode) {
    switch (keyCode) {
      case -7:
        changeState(state, (byte) 2);
        break;
      case -6:
      case -5:
        // Same flow as the slot 0 list, checked against party[1]'s mp and skills.
        if (party[1].mp < party[1].skills[selection].mpCost) {
          changeState(state, (byte) 20);
          break;
        }
        Unit.currentSkill = party[1].skills[selection];
        if (Unit.currentSkill.targetsAllEnemies) {
          changeState(state, (byte) 27);
          break;
        }
        if (Unit.currentSkill.targetsOneAlly) {
          for (int i = 0; i < partySize; i++) {
            if (party[i].inPlay && party[i].inParty) {
              party[i].dead = false;
            }
          }
          party[1].dead = true;
          selectedUnit = party[1];
          changeState(state, (byte) 6);
          break;
        }
        if (Unit.currentSkill.targetsAllAllies) {
          changeState(state, (byte) 28);
          break;
        }
        for (int i = 0; i < monsters.length; i++) {
          if (monsters[i].inPlay) {
            targetMonsterIndex = i;
            break;
          }
        }
        changeState(state, (byte) 5);
        break;
      case -2:
        selection = moveCursor(-2, party[1].skillCount, visibleRows, selection);
        break;
      case -1:
        selection = moveCursor(-1, party[1].skillCount, visibleRows, selection);
        break;
      case Canvas.KEY_NUM3:
        scrollTick = 0;
        changeState(state, (byte) 33);
        break;
      default:
        break;
    }
  }

  private void handleSkillDescriptionKeyB(int keyCode) {
    switch (keyCode) {
      case -7:
        changeState(state, (byte) 12);
        break;
      case -6:
      case -5:
        handleSkillListKeyB(-6);
        break;
      case -2:
        scrollTick = 0;
        handleSkillListKeyB(-2);
        break;
      case -1:
        scrollTick = 0;
        handleSkillListKeyB(-1);
        break;
      default:
        break;
    }
  }

  private void handleSkillListKeyC(int keyCode) {
    switch (keyCode) {
      case -7:
        changeState(state, (byte) 2);
        break;
      case -6:
      case -5:
        // Same flow for slot 2. keyPressed also sends here any unitType other than 0 and 1.
        if (party[2].mp < party[2].skills[selection].mpCost) {
          changeState(state, (byte) 20);
          break;
        }
        Unit.currentSkill = party[2].skills[selection];
        if (Unit.currentSkill.targetsAllEnemies) {
          changeState(state, (byte) 27);
          break;
        }
        if (Unit.currentSkill.targetsOneAlly) {
          for (int i = 0; i < partySize; i++) {
            if (party[i].inPlay && party[i].inParty) {
              party[i].dead = false;
            }
          }
          party[2].dead = true;
          selectedUnit = party[2];
          changeState(state, (byte) 6);
          break;
        }
        if (Unit.currentSkill.targetsAllAllies) {
          changeState(state, (byte) 28);
          break;
        }
        for (int i = 0; i < monsters.length; i++) {
          if (monsters[i].inPlay) {
            targetMonsterIndex = i;
            break;
          }
        }
        changeState(state, (byte) 5);
        break;
      case -2:
        selection = moveCursor(-2, party[2].skillCount, visibleRows, selection);
        break;
      case -1:
        selection = moveCursor(-1, party[2].skillCount, visibleRows, selection);
        break;
      case Canvas.KEY_NUM3:
        scrollTick = 0;
        changeState(state, (byte) 33);
        break;
      default:
        break;
    }
  }

  private void handleSkillDescriptionKeyC(int keyCode) {
    switch (keyCode) {
      case -7:
        changeState(state, (byte) 12);
        break;
      case -6:
      case -5:
        handleSkillListKeyC(-6);
        break;
      case -2:
        scrollTick = 0;
        handleSkillListKeyC(-2);
        break;
      case -1:
        scrollTick = 0;
        handleSkillListKeyC(-1);
        break;
      default:
        break;
    }
  }

  private void handleItemKey(int keyCode) {
    switch (keyCode) {
      case -7:
        changeState(state, (byte) 2);
        break;
      case -6:
      case -5:
        if (highlightedItem != null) {
          // The loop leaves selectedUnit on the last visible member, where the item target picker
          // starts.
          for (int i = 0; i < partySize; i++) {
            if (party[i].inParty) {
              selectedUnit = party[i];
            }
          }
          changeState(state, (byte) 7);
          break;
        }
        // Confirm with no highlighted item simply returns to the command menu.
        changeState(state, (byte) 2);
        break;
      case -2:
        // highlightedItem is null only when the list was empty, so scrolling is skipped then.
        if (highlightedItem != null) {
          selection = moveCursor(-2, displayList.size(), visibleRows, selection);
          highlightedItem = (MonsterRecord) displayList.elementAt(selection);
        }
        break;
      case -1:
        if (highlightedItem != null) {
          selection = moveCursor(-1, displayList.size(), visibleRows, selection);
          highlightedItem = (MonsterRecord) displayList.elementAt(selection);
        }
        break;
      case Canvas.KEY_NUM3:
        scrollTick = 0;
        changeState(state, (byte) 34);
        break;
      default:
        break;
    }
  }

  private void handleItemDescriptionKey(int keyCode) {
    switch (keyCode) {
      case -7:
        changeState(state, (byte) 13);
        break;
      case -6:
      case -5:
        handleItemKey(-6);
        break;
      case -2:
        scrollTick = 0;
        handleItemKey(-2);
        break;
      case -1:
        scrollTick = 0;
        handleItemKey(-1);
        break;
      default:
        break;
    }
  }

  private void handleHelpKey(int keyCode) {
    switch (keyCode) {
      // Only KEY_NUM0 leaves the prompt. Chapters 6 to 8 set their seen flag and then go on into
      // the command the player chose, as handleActionKey would have done.
      case Canvas.KEY_NUM0:
        if (helpChapter == 6) {
          GameConfigData.helpSeenFlags[6] = 1;
          actionType = 0;
          for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].inPlay) {
              targetMonsterIndex = i;
              break;
            }
          }
          changeState(state, (byte) 5);
          break;
        }
        if (helpChapter == 7) {
          GameConfigData.helpSeenFlags[7] = 1;
          actionType = 1;
          selection = 0;
          scrollTop = 0;
          layoutList(156, 114, 140, GameConfigData.paddedLineHeight);
          changeState(state, (byte) 12);
          break;
        }
        if (helpChapter == 8) {
          GameConfigData.helpSeenFlags[8] = 1;
          actionType = 15;
          selection = 0;
          scrollTop = 0;
          tab = 4;
          layoutList(156, 90, 140, GameConfigData.paddedLineHeight);
          buildConsumableList();
          if (!displayList.isEmpty()) {
            highlightedItem = (MonsterRecord) displayList.elementAt(0);
          }
          else {
            highlightedItem = null;
          }
          changeState(state, (byte) 13);
          break;
        }
        if (helpChapter == 9) {
          // Chapter 9 has two pages: the first press moves helpPage to 1, and the second sets the
          // seen flag and resumes the scheduler.
          helpPage++;
          if (helpPage > 1) {
            GameConfigData.helpSeenFlags[9] = 1;
            helpPage = 0;
            changeState(state, (byte) 3);
            break;
          }
          return;
        }
        break;
      default:
        break;
    }
  }

  private void handleNoManaKey(int keyCode) {
    switch (keyCode) {
      // Any of -7, -6 or -5 returns to the skill list so another skill can be chosen.
      case -7:
      case -6:
      case -5:
        changeState(state, (byte) 12);
        break;
      default:
        break;
    }
  }

  private void handleInvalidTargetKey(int keyCode) {
    switch (keyCode) {
      // Dismissing returns to the heal picker so another member can be chosen.
      case -7:
      case -6:
      case -5:
        changeState(state, (byte) 6);
        break;
      default:
        break;
    }
  }

  private void handleInvalidItemTargetKey(int keyCode) {
    switch (keyCode) {
      // Dismissing returns to the item target picker.
      case -7:
      case -6:
      case -5:
        changeState(state, (byte) 7);
        break;
      default:
        break;
    }
  }

  private void handleEscapeFailedKey(int keyCode) {
    switch (keyCode) {
      case -7:
      case -6:
      case -5:
        // The failure notice spends the turn: hasActed is set before the scheduler runs again.
        currentUnit.hasActed = true;
        changeState(state, (byte) 3);
        break;
      default:
        break;
    }
  }

  private void handleFullStatusKey(int keyCode) {
    switch (keyCode) {
      // The full-hp notice from the heal pickers returns to the skill list.
      case -7:
      case -6:
      case -5:
        changeState(state, (byte) 12);
        break;
      default:
        break;
    }
  }

  private void handleFullItemKey(int keyCode) {
    switch (keyCode) {
      // The full-stat notices from the item picker return to the item list.
      case -7:
      case -6:
      case -5:
        changeState(state, (byte) 13);
        break;
      default:
        break;
    }
  }

  private void handleAllEnemiesTargetKey(int keyCode) {
    switch (keyCode) {
      case -7:
        // Cancel returns to the skill list, not the command menu, and drops currentSkill.
        Unit.currentSkill = null;
        changeState(state, (byte) 12);
        break;
      case -6:
      case -5:
        // Confirm needs currentSkill to be set. The damage to every monster in play is applied
        // later in state 15, after timer counts up from 0.
        for (int j = 0; j < partySize; j++) {
          if (party[j].inPlay && party[j].inParty) {
            party[j].mode = 9;
          }
        }
        if (currentUnit.unitType == 0) {
          switch (Unit.currentSkill.movesToTarget) {
            case 0:
              party[0].action = 0;
              break;
            case 1:
              party[0].action = 1;
              break;
            default:
              break;
          }
          party[0].mode = 8;
        }
        else if (currentUnit.unitType == 1) {
          switch (Unit.currentSkill.movesToTarget) {
            case 0:
              party[1].action = 0;
              break;
            case 1:
              party[1].action = 1;
              break;
            default:
              break;
          }
          party[1].mode = 8;
        }
        else {
          switch (Unit.currentSkill.movesToTarget) {
            case 0:
              party[2].action = 0;
              break;
            case 1:
              party[2].action = 1;
              break;
            default:
              break;
          }
          party[2].mode = 8;
        }
        loadEffect(Unit.currentSkill.effectId,
                   Unit.currentSkill.effectSpriteId, Unit.currentSkill.effectId);
        timer = 0;
        changeState(state, (byte) 15);
        break;
      default:
        break;
    }
  }

  public void handleAllMembersTargetKey(int keyCode) {
    switch (keyCode) {
      case -7:
        Unit.currentSkill = null;
        changeState(state, (byte) 12);
        break;
      case -6:
      case -5: {
        // A bulk heal counts members in play and members at full hp; the comparison below refuses
        // the skill with notice 21.
        byte inPlayCount = 0;
        byte fullCount = 0;
        for (int i = 0; i < partySize; i++) {
          if (party[i].inPlay && party[i].inParty) {
            inPlayCount++;
            if (party[i].hp == party[i].maxHp) {
              fullCount++;
            }
          }
        }
        // inPlayCount counts members still in play and fullCount those already at full hp. Equal counts,
        // including none in play, mean there is nothing to heal.
        if (inPlayCount == fullCount) {
          changeState(state, (byte) 21);
          return;
        }
        for (int i = 0; i < partySize; i++) {
          if (party[i].inPlay && party[i].inParty) {
            // Every living member receives the skill and has its counter reset. The caster enters
            // mode 14, which drawSortedSprites uses to mark all targets of a targetsAllAllies
            // skill.
            currentUnit.useSkillOn(party[i]);
            party[i].counter = 0;
          }
        }
        currentUnit.mode = 14;
        actionType = 3;
        currentUnit.mp -= Unit.currentSkill.mpCost;
        loadEffect(Unit.currentSkill.effectId, Unit.currentSkill.effectSpriteId,
                   Unit.currentSkill.effectId);
        // Skill id 1 starts the animation for slot 0 and id 8 for slot 1.
        switch (Unit.currentSkill.id) {
          case 1:
            if (currentUnit.unitType == 0) {
              party[0].action = GameConfigData.hero0SkillActions[selection];
              changeState(state, (byte) 9);
            }
            return;
          case 8:
            if (currentUnit.unitType == 1) {
              party[1].action = GameConfigData.hero1SkillActions[selection];
              changeState(state, (byte) 10);
            }
            return;
          default:
            return;
        }
      }
      default:
        break;
    }
  }

  private void handleBattleResultKey(int keyCode) {
    switch (keyCode) {
      case -7:
      case -6:
      case -5:
        for (int i = 0; i < partySize; i++) {
          // Rewards go only to members that are visible and still in play. Experience and gold come
          // from the totals Monster kept during the battle, which are reset below.
          if (party[i].inParty && party[i].inPlay) {
            // Each member that is visible and in play gets the full experience total, so it is not
            // split among members.
            party[i].exp += Monster.totalExperience;
          }
        }
        Unit.gold += Monster.totalGold;
        // Drops were already added to the inventory in state 3; here only the battle's lists are
        // released.
        if (Monster.rolledDrops != null) {
          for (int i = 0; i < Monster.rolledDrops.length; i++) {
            Monster.rolledDrops[i] = null;
          }
          Monster.rolledDrops = null;
        }
        if (dropArray != null) {
          for (int i = 0; i < dropArray.length; i++) {
            dropArray[i] = null;
          }
          dropArray = null;
        }
        dropItems = null;
        Monster.totalExperience = 0;
        Monster.totalGold = 0;
        // Level-ups are checked slot by slot, and level 99 caps them. Each one leads through a
        // notice state (29 to 31) to its panel (17 to 19), whose handler checks the later slots;
        // slot 0 goes 29, then 17, then on to slot 1.
        if (party[0].exp >= party[0].nextLevelExp && party[0].level < 99) {
          party[0].levelUp();
          changeState(state, (byte) 29);
          return;
        }
        if (party[1].exp >= party[1].nextLevelExp && party[1].level < 99) {
          party[1].levelUp();
          changeState(state, (byte) 30);
          return;
        }
        if (party[2].exp >= party[2].nextLevelExp && party[2].level < 99) {
          party[2].levelUp();
          changeState(state, (byte) 31);
          return;
        }
        // With no level-up the battle closes through state 1, which returns to the map after its
        // wait.
        changeState(state, (byte) 1);
        break;
      case -2:
        // Scrolling needs dropArray; a battle without drops ignores these keys.
        if (dropArray != null) {
          selection = moveCursor(-2, dropArray.length, visibleRows, selection);
        }
        break;
      case -1:
        if (dropArray != null) {
          selection = moveCursor(-1, dropArray.length, visibleRows, selection);
        }
        break;
      default:
        break;
    }
  }

  private void handleFirstLevelUpKey(int keyCode) {
    switch (keyCode) {
      case -7:
      case -6:
      case -5:
        // After slot 0's panel, slots 1 and 2 are checked in that order; with neither ready the
        // battle ends through state 1.
        if (party[1].exp >= party[1].nextLevelExp && party[1].level < 99) {
          party[1].levelUp();
          changeState(state, (byte) 30);
          break;
        }
        if (party[2].exp >= party[2].nextLevelExp && party[2].level < 99) {
          party[2].levelUp();
          changeState(state, (byte) 31);
          break;
        }
        changeState(state, (byte) 1);
        break;
      default:
        break;
    }
  }

  private void handleSecondLevelUpKey(int keyCode) {
    switch (keyCode) {
      case -7:
      case -6:
      case -5:
        // After slot 1's panel only slot 2 remains to check.
        if (party[2].exp >= party[2].nextLevelExp && party[2].level < 99) {
          party[2].levelUp();
          changeState(state, (byte) 31);
          break;
        }
        changeState(state, (byte) 1);
        break;
      default:
        break;
    }
  }

  private void handleThirdLevelUpKey(int keyCode) {
    switch (keyCode) {
      case -7:
      case -6:
      case -5:
        // Slot 2 is the last, so its panel always leads to state 1.
        changeState(state, (byte) 1);
        break;
      default:
        break;
    }
  }

  private void handleGameOverKey(int keyCode) {
    switch (keyCode) {
      case -7:
      case -6:
      case -5:
        changeState(state, (byte) 32);
        break;
      default:
        break;
    }
  }

  private void handleThirdLevelUpNoticeKey(int keyCode) {
    switch (keyCode) {
      // Notice screens move to their panel on any key except -2.
      case -2:
        break;
      default:
        changeState(state, (byte) 19);
        break;
    }
  }

  private void handleSecondLevelUpNoticeKey(int keyCode) {
    switch (keyCode) {
      case -2:
        break;
      default:
        changeState(state, (byte) 18);
        break;
    }
  }

  private void handleFirstLevelUpNoticeKey(int keyCode) {
    switch (keyCode) {
      case -2:
        break;
      default:
        changeState(state, (byte) 17);
        break;
    }
  }

  private void drawTargetCursor(Random context, int x, int y, boolean flip) {
    int bobStep;
    // The cursor bobs 3 px to the left for four ticks out of every eight (tick % 8 from 4 to 7).
    // The clip limits drawing to the 28 by 28 cursor image.
    if ( (context.tick % 8) < 4) {
      bobStep = 0;
    }
    else {
      bobStep = 1;
    }
    // flip mirrors the cursor image for party members, which render places from the right edge.
    if (!flip) {
      graphics.setClip(x - bobStep * 3, y,
                       28, 28);
      graphics.drawImage(battleImages[2], x - bobStep * 3, y, 0);
    }
    else {
      graphics.setClip(x - bobStep * 3, y,
                       28, 28);
      graphics.drawRegion(battleImages[2], 0, 0, 28, 28, Sprite.TRANS_MIRROR, x - bobStep * 3,
                          y, 0);
    }
  }

  private boolean allMonstersDefeated() {
    // Monsters out of play count as defeated, and an empty monsters array also counts as all
    // defeated.
    for (int i = 0; i < monsters.length; i++) {
      if (monsters[i].inPlay) {
        return false;
      }
    }
    return true;
  }

  private boolean noActiveUnits() {
    // True when no visible member is still in play; state 3 treats this as defeat after checking
    // for victory.
    byte aliveCount = 0;
    for (int i = 0; i < partySize; i++) {
      if (party[i].inPlay && party[i].inParty) {
        aliveCount++;
      }
    }
    if (aliveCount == 0) {
      return true;
    }
    return false;
  }

  private void addDrop(MonsterRecord record) {
    // Drops are merged by recordIndex. A repeat raises dropCount on the stored record and the new
    // record is not kept, while a first drop is stored with dropCount 1. Two rolls of the same
    // record give one entry with dropCount 2.
    boolean isNew = true;

    if (dropItems != null) {
      dropEnumerator = dropItems.elements();
      while (dropEnumerator.hasMoreElements()) {
        storedDrop = (MonsterRecord) dropEnumerator.nextElement();
        if (record.recordIndex == storedDrop.recordIndex) {
          isNew = false;
          storedDrop.dropCount++;
          break;
        }
      }

      if (isNew) {
        record.dropCount = 1;
        dropItems.addElement(record);
      }

    }
    else {
      dropItems = new Vector();
      record.dropCount = 1;
      dropItems.addElement(record);
    }

    storedDrop = null;
  }

  private void buildDropArray() {
    // Copies dropItems into a new array in enumeration order. When dropItems is null, dropArray is
    // left as it was.
    if (dropItems != null) {
      dropArray = new MonsterRecord[dropItems.size()];
      dropEnumerator = dropItems.elements();
      int i = 0;
      while (dropEnumerator.hasMoreElements()) {
        dropArray[i] = (MonsterRecord) dropEnumerator.nextElement();
        i++;
      }
    }
  }
}
