/**
 * Moves a party member across a field map in 24-pixel tiles and runs its side of battle. On the
 * map, startMoving and stopMoving set mode and keepWalking. Each step call then probes ahead for
 * doors, sprite NPCs and still objects, moves moveScale pixels when the way is free, and drags the
 * shared static camera (scrollX, scrollY) once the tank passes the middle of a view 240 pixels
 * wide and 320 high, keeping playerCell in step with x and y. In battle, attack and useSkillOn set
 * the target's actionKind before calling its takeHit, which turns stats and the static
 * currentSkill into hpChange and hp. applyModifiers, levelUp and clampStats change the stats those
 * formulas read, while drawBattleSprite, drawHitPopup and drawEffect pick sprites, numbers and
 * effects by mode from shared GameScene and GameScreen state.
 */
public class Tank
  extends Unit {
  /**
   * One animation object is shared by every Tank, so animate sets its action and frame from this
   * instance's fields before each draw.
   */
  public static Animation2 animation;
  /**
   * scrollX and scrollY are static, so all Tank instances share one camera, and writes through
   * this move it for every tank. Screen position is map position minus these offsets, as
   * drawSprite shows.
   */
  public static short scrollX;
  public static short scrollY;
  /**
   * Holds the facing of the last step that scrolled the camera by a full step; clamped scrolls and
   * steps that do not scroll leave it unchanged.
   */
  public static byte lastDirection;
  public static short panX;
  public static short panY;
  /**
   * animate draws only while this is true; the constructor sets it and nothing shown here clears
   * it.
   */
  public boolean onMap;
  // per-direction block flags (0 = free, 1 = blocked), indexed by facing
  public byte[] blocked = new byte[4];
  /**
   * Counts steps taken while the event scene is in state 1, and goes back to 0 each time it
   * reaches 24 / moveScale.
   */
  public byte movementCounter = 0;

  /**
   * unitType 0, 1 and 2 set sortPriority to 3, 2 and 1. Any other value leaves sortPriority and
   * active unchanged.
   */
  public Tank(byte memberIndex) {
    // unitType also indexes GameScene.partySprites in drawBattleSprite and selects the growth
    // table in levelUp.
    this.unitType = memberIndex;
    switch (this.unitType) {
      case 0:
        this.sortPriority = 3;
        this.active = false;
        break;
      case 1:
        this.sortPriority = 2;
        this.active = false;
        break;
      case 2:
        this.sortPriority = 1;
        this.active = false;
        break;
    }
    this.onMap = true;
    // Because these offsets are static, building any Tank moves the shared camera back to the map
    // origin.
    this.scrollX = 0;
    this.scrollY = 0;
    setScale((byte)4, true);
    // The tank starts facing 2 and standing still, with walkStep 3, the same pair a blocked step
    // or stopMoving leaves behind.
    this.facing = 2;
    this.mode = 0;
    this.walkStep = 3;
    this.storyStage = 0;
  }

  /**
   * This rebuilds the six skills from the timers and adds each non-null record onto the current
   * stats, then refills hp and mp. A second call adds the records again, and nothing here
   * clamps the totals.
   */
  public void applyModifiers(MonsterRecord weaponRecord, MonsterRecord armorRecord, MonsterRecord helmetRecord, MonsterRecord accessoryRecord) {
    // New Skill objects replace the whole array, and skillCount goes back to initialSkillCount, so
    // skills counted up by levelUp are dropped until later level thresholds raise the count again.
    this.skills = new Skill[6];
    this.skills[0] = new Skill(this.skill0Id);
    this.skills[1] = new Skill(this.skill1Id);
    this.skills[2] = new Skill(this.skill2Id);
    this.skills[3] = new Skill(this.skill3Id);
    this.skills[4] = new Skill(this.skill4Id);
    this.skills[5] = new Skill(this.skill5Id);
    this.skillCount = this.initialSkillCount;
    // Records are applied in the order weapon, armor, helmet, accessory, but since all are plain
    // additions the order does not change the totals. Example: maxHp 100 with hpBonus 20 on the
    // weapon and 5 on the helmet ends at 125. clampStats is not called.
    if (weaponRecord != null) {
      // Each bonus goes to its stat: hpBonus to maxHp, mpBonus to maxMp, attackBonus
      // to attackPower, defenseBonus to defense, magicBonus to magic, accuracyBonus to accuracy, speedBonus to speed,
      // luckBonus to luck.
      this.maxHp += weaponRecord.hpBonus;
      this.maxMp += weaponRecord.mpBonus;
      this.attackPower += weaponRecord.attackBonus;
      this.defense += weaponRecord.defenseBonus;
      this.magic += weaponRecord.magicBonus;
      this.accuracy += weaponRecord.accuracyBonus;
      this.speed += weaponRecord.speedBonus;
      this.luck += weaponRecord.luckBonus;
    }
    if (armorRecord != null) {
      this.maxHp += armorRecord.hpBonus;
      this.maxMp += armorRecord.mpBonus;
      this.attackPower += armorRecord.attackBonus;
      this.defense += armorRecord.defenseBonus;
      this.magic += armorRecord.magicBonus;
      this.accuracy += armorRecord.accuracyBonus;
      this.speed += armorRecord.speedBonus;
      this.luck += armorRecord.luckBonus;
    }
    if (helmetRecord != null) {
      this.maxHp += helmetRecord.hpBonus;
      this.maxMp += helmetRecord.mpBonus;
      this.attackPower += helmetRecord.attackBonus;
      this.defense += helmetRecord.defenseBonus;
      this.magic += helmetRecord.magicBonus;
      this.accuracy += helmetRecord.accuracyBonus;
      this.speed += helmetRecord.speedBonus;
      this.luck += helmetRecord.luckBonus;
    }
    if (accessoryRecord != null) {
      this.maxHp += accessoryRecord.hpBonus;
      this.maxMp += accessoryRecord.mpBonus;
      this.attackPower += accessoryRecord.attackBonus;
      this.defense += accessoryRecord.defenseBonus;
      this.magic += accessoryRecord.magicBonus;
      this.accuracy += accessoryRecord.accuracyBonus;
      this.speed += accessoryRecord.speedBonus;
      this.luck += accessoryRecord.luckBonus;
    }
    // hp and mp are refilled from the new maxima, so every call also heals fully.
    this.hp = this.maxHp;
    this.mp = this.maxMp;
  }

  /**
   * Runs once per movement tick. Each of the four facings repeats the same sequence with its own
   * probe offsets, scroll edge and alignment axis, so a change to one case usually has to be
   * copied to the other three.
   */
  public void step() {
    // The tank advances one step only while mode is 1. Each facing first looks for something to
    // interact with. A match sets contactPending and touchedEntity and returns without moving, even in a
    // blocked direction, because blocked is checked only afterwards.
    if (this.mode == 1) {
      // facing indexes GameConfigData.dirDeltaX and dirDeltaY. Only values 0 to 3 do anything; any
      // other facing falls out of the switch with mode still 1.
      switch (this.facing) {
        case 0:
          // The door probe compares centres, and both sides add 12, so it reduces to |door.x - (x
          // + dx * moveScale)| < 24 and the same test for y. Example with a delta of 1 and
          // moveScale 4: a tank at x 48 probes 52, so a door at x 72 is 20 away and is touched,
          // and one at x 76 is 24 away and is not.
          for (int i = 0; i < EventScene.mapRenderer.mapData.doors.length; i++) {
            if ((EventScene.mapRenderer.mapData.doors[i] != null) &&
                    (Math.abs(EventScene.mapRenderer.mapData.doors[i].x + 12 -
                            (this.x + 12 + GameConfigData.dirDeltaX[this.facing] * this.moveScale)) < 24)) {
              if (Math.abs(EventScene.mapRenderer.mapData.doors[i].y + 12 -
                      (this.y + 12 + GameConfigData.dirDeltaY[this.facing] * this.moveScale)) < 24) {
                // contactPending is set but mode stays 1, so the next step probes again unless
                // something else changes mode.
                this.contactPending = true;
                EventScene.touchedEntity = EventScene.mapRenderer.mapData.doors[i];
                return;
              }
            }
          }
          // Doors are tested before sprite NPCs, and NPCs before still objects. The first hit
          // returns, so when several are in reach the earliest in this order, then in array order,
          // becomes touchedEntity.
          for (int i = 0; i < EventScene.mapRenderer.mapData.spriteNpcs.length; i++) {
            if ((EventScene.mapRenderer.mapData.spriteNpcs[i] != null) &&
                    (Math.abs(EventScene.mapRenderer.mapData.spriteNpcs[i].x + 12 -
                            (this.x + 12 + GameConfigData.dirDeltaX[this.facing] * this.moveScale)) < 24)) {
              if (Math.abs(EventScene.mapRenderer.mapData.spriteNpcs[i].y + 12 -
                      (this.y + 12 + GameConfigData.dirDeltaY[this.facing] * this.moveScale)) < 24) {
                // An enemy counts only when its routeId entry in Enemy.spriteNpcActive is set and
                // its chasePlayer is 0.
                if (Enemy.spriteNpcActive[EventScene.mapRenderer.mapData.spriteNpcs[i].routeId]) {
                  if (EventScene.mapRenderer.mapData.spriteNpcs[i].chasePlayer == 0) {
                    this.contactPending = true;
                    EventScene.touchedEntity = EventScene.mapRenderer.mapData.spriteNpcs[i];
                    return;
                  }
                }
              }
            }
          }
          // Still objects match by tile index rather than pixel distance, using playerCell as it
          // stood after the previous step; here the target is playerCell - cols, one row back in
          // the grid.
          for (int i = 0; i < EventScene.mapRenderer.mapData.stillObjects.length; i++) {
            if ((EventScene.mapRenderer.mapData.stillObjects[i] != null) &&
                    (EventScene.mapRenderer.mapData.stillObjects[i].cell == this.playerCell - EventScene.mapRenderer.mapData.cols)) {
              // routeId must be a valid index into Enemy.otherNpcActive. An inactive object is
              // skipped and does not stop the move.
              if (Enemy.otherNpcActive[EventScene.mapRenderer.mapData.stillObjects[i].routeId]) {
                this.contactPending = true;
                EventScene.touchedEntity = EventScene.mapRenderer.mapData.stillObjects[i];
                return;
              }
            }
          }
          // blocked is read only after all three probes miss, and it holds whatever setBlocked
          // wrote since the last clearBlocked.
          if (this.blocked[0] == 0) {
            this.y += GameConfigData.dirDeltaY[this.facing] * this.moveScale;
            // Scrolling starts once the tank's screen y is in the upper half of the 320-pixel view
            // and stops at scrollY 0. The else branch snaps to 0 when a full step would pass the
            // top edge.
            if (this.y - this.scrollY <= 160) {
              if (this.scrollY > 0) {
                if (this.scrollY - this.moveScale >= 0) {
                  this.lastDirection = 0;
                  this.scrollY += GameConfigData.dirDeltaY[this.facing] * this.moveScale;
                } else {
                  this.scrollY = 0;
                }
              }
            }
            // walkStep cycles through 0..5, one value per step; 3 is the value it is reset to
            // whenever the tank stops.
            this.walkStep += 1;
            if (this.walkStep > 5) {
              this.walkStep = 0;
            }
            // cell index of the tile under the sprite's centre
            this.playerCell = (short)((this.x + 12) / 24 +
                    (this.y + 12) / 24 * EventScene.mapRenderer.mapData.cols);
            // While a script runs (state 1), tilesLeft drops by one per 24 pixels; with moveScale 4
            // that is every sixth step. moveScale must be nonzero. Above 24 the quotient is 0 and
            // every step costs one.
            if (GameScreen.engine.eventScene.state == 1) {
              this.movementCounter += 1;
              if (this.movementCounter >= 24 / this.moveScale) {
                // The step is charged to the last event of the current group,
                // Enemy.events[groupStart + groupSize - 1]; groupSize must be at least 1 for that
                // index to stay inside the group.
                Enemy.events[Enemy.groupStart + Enemy.groupSize - 1].tilesLeft -= 1;
                this.movementCounter = 0;
              }
            }
            if (!EventScene.keepWalking) {
              // Outside battle, the tank stops only when y is a multiple of 24. In keepWalking it
              // stays in mode 1.
              if (this.y % 24 == 0) {
                this.mode = 0;
              }
            }
            // break skips the stop below, so after a move mode is whatever the alignment test
            // above left.
            break;
          }
          // Reached only when blocked[0] is set. The tank halts where it stands with the standing
          // walkStep 3, even between tile boundaries.
          this.mode = 0;
          this.walkStep = 3;
          break;
        case 1:
          // The same centre-distance probe as facing 0, now with this facing's deltas. A sprite
          // NPC whose chasePlayer is nonzero is skipped, so it neither triggers contact nor stops
          // the move.
          for (int i = 0; i < EventScene.mapRenderer.mapData.doors.length; i++) {
            if (EventScene.mapRenderer.mapData.doors[i] != null &&
                    (Math.abs(EventScene.mapRenderer.mapData.doors[i].x + 12 -
                            (this.x + 12 + GameConfigData.dirDeltaX[this.facing] * this.moveScale)) < 24)) {
              if (Math.abs(EventScene.mapRenderer.mapData.doors[i].y + 12 -
                      (this.y + 12 + GameConfigData.dirDeltaY[this.facing] * this.moveScale)) < 24) {
                this.contactPending = true;
                EventScene.touchedEntity = EventScene.mapRenderer.mapData.doors[i];
                return;
              }
            }
          }
          for (int i = 0; i < EventScene.mapRenderer.mapData.spriteNpcs.length; i++) {
            if (EventScene.mapRenderer.mapData.spriteNpcs[i] != null &&
                    (Math.abs(EventScene.mapRenderer.mapData.spriteNpcs[i].x + 12 -
                            (this.x + 12 + GameConfigData.dirDeltaX[this.facing] * this.moveScale)) < 24)) {
              if (Math.abs(EventScene.mapRenderer.mapData.spriteNpcs[i].y + 12 -
                      (this.y + 12 + GameConfigData.dirDeltaY[this.facing] * this.moveScale)) < 24) {
                if (Enemy.spriteNpcActive[EventScene.mapRenderer.mapData.spriteNpcs[i].routeId]) {
                  if (EventScene.mapRenderer.mapData.spriteNpcs[i].chasePlayer == 0) {
                    this.contactPending = true;
                    EventScene.touchedEntity = EventScene.mapRenderer.mapData.spriteNpcs[i];
                    return;
                  }
                }
              }
            }
          }
          for (int i = 0; i < EventScene.mapRenderer.mapData.stillObjects.length; i++) {
            if ((EventScene.mapRenderer.mapData.stillObjects[i] != null) &&
                    (EventScene.mapRenderer.mapData.stillObjects[i].cell == this.playerCell + 1)) {
              // The column test stops a tank in the last column from matching the object at
              // playerCell + 1, which is the first cell of the next row.
              if (this.playerCell % EventScene.mapRenderer.mapData.cols
                      != EventScene.mapRenderer.mapData.cols - 1) {
                if (Enemy.otherNpcActive[EventScene.mapRenderer.mapData.stillObjects[i].routeId]) {
                  this.contactPending = true;
                  EventScene.touchedEntity = EventScene.mapRenderer.mapData.stillObjects[i];
                  return;
                }
              }
            }
          }
          if (this.blocked[1] == 0) {
            this.x += GameConfigData.dirDeltaX[this.facing] * this.moveScale;
            // Scrolling right starts once the tank is 120 or more pixels into the 240-pixel view
            // and stops at pixelWidth - 240. Example with pixelWidth 480 and moveScale 4: scrollX
            // 238 passes the outer test (478 < 480), but 242 > 240 fails the inner one, so scrollX
            // is set to 240.
            if (this.x - this.scrollX >= 120) {
              if (this.scrollX + 240 < EventScene.mapRenderer.mapData.pixelWidth) {
                if (this.scrollX + this.moveScale <=
                        EventScene.mapRenderer.mapData.pixelWidth - 240) {
                  this.lastDirection = 1;
                  this.scrollX += GameConfigData.dirDeltaX[this.facing] * this.moveScale;
                } else {
                  this.scrollX = (short)(EventScene.mapRenderer.mapData.pixelWidth - 240);
                }
              }
            }
            this.walkStep += 1;
            if (this.walkStep > 5) {
              this.walkStep = 0;
            }
            // Example with cols 20: x 100 and y 60 give 112 / 24 + (72 / 24) * 20 = 4 + 60 = 64.
            this.playerCell = (short)((this.x + 12) / 24 +
                    (this.y + 12) / 24 * EventScene.mapRenderer.mapData.cols);
            if (GameScreen.engine.eventScene.state == 1) {
              this.movementCounter += 1;
              if (this.movementCounter >= 24 / this.moveScale) {
                Enemy.events[Enemy.groupStart + Enemy.groupSize - 1].tilesLeft -= 1;
                this.movementCounter = 0;
              }
            }
            if (!EventScene.keepWalking) {
              if (this.x % 24 == 0) {
                this.mode = 0;
              }
            }
            break;
          }
          this.mode = 0;
          this.walkStep = 3;
          break;
        case 2:
          for (int i = 0; i < EventScene.mapRenderer.mapData.doors.length; i++) {
            if ((EventScene.mapRenderer.mapData.doors[i] != null) &&
                    (Math.abs(EventScene.mapRenderer.mapData.doors[i].x + 12 -
                            (this.x + 12 + GameConfigData.dirDeltaX[this.facing] * this.moveScale)) < 24)) {
              if (Math.abs(EventScene.mapRenderer.mapData.doors[i].y + 12 -
                      (this.y + 12 + GameConfigData.dirDeltaY[this.facing] * this.moveScale)) < 24) {
                this.contactPending = true;
                EventScene.touchedEntity = EventScene.mapRenderer.mapData.doors[i];
                return;
              }
            }
          }
          for (int i = 0; i < EventScene.mapRenderer.mapData.spriteNpcs.length; i++) {
            if ((EventScene.mapRenderer.mapData.spriteNpcs[i] != null) &&
                    (Math.abs(EventScene.mapRenderer.mapData.spriteNpcs[i].x + 12 -
                            (this.x + 12 + GameConfigData.dirDeltaX[this.facing] * this.moveScale)) < 24)) {
              if (Math.abs(EventScene.mapRenderer.mapData.spriteNpcs[i].y + 12 -
                      (this.y + 12 + GameConfigData.dirDeltaY[this.facing] * this.moveScale)) < 24) {
                if (Enemy.spriteNpcActive[EventScene.mapRenderer.mapData.spriteNpcs[i].routeId]) {
                  if (EventScene.mapRenderer.mapData.spriteNpcs[i].chasePlayer == 0) {
                    this.contactPending = true;
                    EventScene.touchedEntity = EventScene.mapRenderer.mapData.spriteNpcs[i];
                    return;
                  }
                }
              }
            }
          }
          // The target cell is playerCell + cols, one row further on. No column test is needed,
          // because moving a whole row never wraps sideways.
          for (int i = 0; i < EventScene.mapRenderer.mapData.stillObjects.length; i++) {
            if ((EventScene.mapRenderer.mapData.stillObjects[i] != null) &&
                    (EventScene.mapRenderer.mapData.stillObjects[i].cell ==
                            this.playerCell + EventScene.mapRenderer.mapData.cols)) {
              if (Enemy.otherNpcActive[EventScene.mapRenderer.mapData.stillObjects[i].routeId]) {
                this.contactPending = true;
                EventScene.touchedEntity = EventScene.mapRenderer.mapData.stillObjects[i];
                return;
              }
            }
          }
          if (this.blocked[2] == 0) {
            this.y += GameConfigData.dirDeltaY[this.facing] * this.moveScale;
            // Scrolling down mirrors the right-hand case with the 320-pixel height: it starts at
            // 160 pixels into the view and clamps at pixelHeight - 320.
            if (this.y - this.scrollY >= 160) {
              if (this.scrollY + 320 < EventScene.mapRenderer.mapData.pixelHeight) {
                if (this.scrollY + this.moveScale <=
                        EventScene.mapRenderer.mapData.pixelHeight - 320) {
                  this.lastDirection = 2;
                  this.scrollY += GameConfigData.dirDeltaY[this.facing] * this.moveScale;
                } else {
                  this.scrollY = (short)(EventScene.mapRenderer.mapData.pixelHeight - 320);
                }
              }
            }
            this.walkStep += 1;
            if (this.walkStep > 5) {
              this.walkStep = 0;
            }
            this.playerCell = (short)((this.x + 12) / 24 +
                    (this.y + 12) / 24 * EventScene.mapRenderer.mapData.cols);
            if (GameScreen.engine.eventScene.state == 1) {
              this.movementCounter += 1;
              if (this.movementCounter >= 24 / this.moveScale) {
                Enemy.events[Enemy.groupStart + Enemy.groupSize - 1].tilesLeft -= 1;
                this.movementCounter = 0;
              }
            }
            if (!EventScene.keepWalking) {
              if (this.y % 24 == 0) {
                this.mode = 0;
              }
            }
            break;
          }
          this.mode = 0;
          this.walkStep = 3;
          break;
        case 3:
          for (int i = 0; i < EventScene.mapRenderer.mapData.doors.length; i++) {
            if ((EventScene.mapRenderer.mapData.doors[i] != null) &&
                    (Math.abs(EventScene.mapRenderer.mapData.doors[i].x + 12 -
                            (this.x + 12 + GameConfigData.dirDeltaX[this.facing] * this.moveScale)) < 24)) {
              if (Math.abs(EventScene.mapRenderer.mapData.doors[i].y + 12 -
                      (this.y + 12 + GameConfigData.dirDeltaY[this.facing] * this.moveScale)) < 24) {
                this.contactPending = true;
                EventScene.touchedEntity = EventScene.mapRenderer.mapData.doors[i];
                return;
              }
            }
          }
          for (int i = 0; i < EventScene.mapRenderer.mapData.spriteNpcs.length; i++) {
            if ((EventScene.mapRenderer.mapData.spriteNpcs[i] != null) &&
                    (Math.abs(EventScene.mapRenderer.mapData.spriteNpcs[i].x + 12 -
                            (this.x + 12 + GameConfigData.dirDeltaX[this.facing] * this.moveScale)) < 24)) {
              if (Math.abs(EventScene.mapRenderer.mapData.spriteNpcs[i].y + 12 -
                      (this.y + 12 + GameConfigData.dirDeltaY[this.facing] * this.moveScale)) < 24) {
                if (Enemy.spriteNpcActive[EventScene.mapRenderer.mapData.spriteNpcs[i].routeId]) {
                  if (EventScene.mapRenderer.mapData.spriteNpcs[i].chasePlayer == 0) {
                    this.contactPending = true;
                    EventScene.touchedEntity = EventScene.mapRenderer.mapData.spriteNpcs[i];
                    return;
                  }
                }
              }
            }
          }
          for (int i = 0; i < EventScene.mapRenderer.mapData.stillObjects.length; i++) {
            if ((EventScene.mapRenderer.mapData.stillObjects[i] != null) &&
                    (EventScene.mapRenderer.mapData.stillObjects[i].cell == this.playerCell - 1)) {
              // Column 0 is excluded so that playerCell - 1 cannot reach the last cell of the
              // previous row.
              if (this.playerCell % EventScene.mapRenderer.mapData.cols != 0) {
                if (Enemy.otherNpcActive[EventScene.mapRenderer.mapData.stillObjects[i].routeId]) {
                  this.contactPending = true;
                  EventScene.touchedEntity = EventScene.mapRenderer.mapData.stillObjects[i];
                  return;
                }
              }
            }
          }
          if (this.blocked[3] == 0) {
            this.x += GameConfigData.dirDeltaX[this.facing] * this.moveScale;
            // Scrolling left starts at 120 pixels or less into the view. The else branch snaps to
            // 0 when the step would take scrollX to 0 or below.
            if (this.x - this.scrollX <= 120) {
              if (this.scrollX > 0) {
                if (this.scrollX + GameConfigData.dirDeltaX[this.facing] * this.moveScale > 0) {
                  this.lastDirection = 3;
                  this.scrollX += GameConfigData.dirDeltaX[this.facing] * this.moveScale;
                } else {
                  this.scrollX = 0;
                }
              }
            }
            this.walkStep += 1;
            if (this.walkStep > 5) {
              this.walkStep = 0;
            }
            this.playerCell = (short)((this.x + 12) / 24 +
                    (this.y + 12) / 24 * EventScene.mapRenderer.mapData.cols);
            if (GameScreen.engine.eventScene.state == 1) {
              this.movementCounter += 1;
              if (this.movementCounter >= 24 / this.moveScale) {
                Enemy.events[Enemy.groupStart + Enemy.groupSize - 1].tilesLeft -= 1;
                this.movementCounter = 0;
              }
            }
            if (!EventScene.keepWalking) {
              if (this.x % 24 == 0) {
                this.mode = 0;
              }
            }
            break;
          }
          this.mode = 0;
          this.walkStep = 3;
          break;
      }
    }
  }

  /**
   * This enters battle mode. mode becomes 1 when EventScene.isBlocked(this) is false; otherwise the
   * tank stops.
   */
  public void startMoving() {
    EventScene.keepWalking = true;
    // keepWalking stays true even when isBlocked refuses the move, and it remains on until
    // stopMoving runs.
    if (!EventScene.isBlocked(this)) {
      this.mode = 1;
    } else {
      this.mode = 0;
      this.walkStep = 3;
    }
  }

  public void stopMoving() {
    // The stop takes effect at once, because the next step does nothing in mode 0, so the tank
    // stays wherever it is, possibly part way into a tile.
    EventScene.keepWalking = false;
    this.mode = 0;
    this.walkStep = 3;
  }

  public void setFacing(byte direction) {
    this.facing = direction;
  }

  /**
   * actionKind must be set before takeHit, which chooses damage or healing from it.
   */
  public void attack(Unit target) {
    // The attacker's phase restarts at 0, and its cooldown is set to its own attackPower before
    // the target resolves the hit.
    this.phase = 0;
    this.cooldown = this.attackPower;
    target.actionKind = 1;
    target.takeHit(this);
  }

  public void useSkillOn(Unit target) {
    // computeDamage runs before takeHit so that takeHit reads this action's currentSkill.damage.
    // currentSkill is static, so another action between the two calls would change what the target
    // receives.
    this.phase = 0;
    currentSkill.computeDamage(this, target);
    target.actionKind = 2;
    target.takeHit(this);
  }

  public void takeHit(Unit attacker) {
    // The caller sets actionKind just before this call: attack sets 1, useSkillOn sets 2.
    if (this.actionKind == 2) {
      // Any attacker other than unitType 3 makes a skill heal the target by currentSkill.damage,
      // capped at maxHp; only unitType 3 makes it hurt.
      if (attacker.unitType != 3) {
        // In the healing branch, hpChange records the amount actually restored, not the item's
        // damage. Example: hp 90, max 100 and damage 30 give hpChange 10 and hp 100.
        if (this.hp + currentSkill.damage < this.maxHp) {
          this.hp = (short)(this.hp + currentSkill.damage);
          this.hpChange = (int)currentSkill.damage;
        } else {
          this.hpChange = (this.maxHp - this.hp);
          this.hp = this.maxHp;
        }
      } else {
        // The minimum base of 5 is written back into the static currentSkill, so anything that
        // reads damage later in the same action sees the raised value.
        if (currentSkill.damage < 5L) {
          currentSkill.damage = 5L;
        }
        // multiplier is in tenths of the base damage, so 10 means 1.0x.
        int multiplier = 10;
        this.missed = false;
        this.critical = false;
        if (rollCritical(attacker)) {
          // The critical multiplier is in tenths. Accuracy 0 gives 2.0x; accuracy 200 gives 20 + 15 =
          // 35, which is 3.5x.
          multiplier = 20 + 30 * attacker.accuracy / 400;
        }
        // Skill damage adds 3 per attacker level. Example: level 10 and damage 20 with no critical
        // give 30 + 200 / 10 = 50. With a critical at accuracy 100 the multiplier is 20 + 3000 /
        // 400 = 27, so the result is 30 + 540 / 10 = 84.
        this.hpChange = (3 * attacker.level + (int)currentSkill.damage * multiplier / 10);
        // The miss roll comes after the critical roll and overrides it, so a missed critical still
        // deals 0.
        if (rollMiss(attacker, this)) {
          this.hpChange = 0;
        }
        // hp is a short, and a hit larger than the current hp leaves it at 0 rather than
        // negative.
        this.hp = (short)(this.hp - this.hpChange);
        if (this.hp < 0) {
          this.hp = 0;
        }
      }
    } else {
      // Every actionKind other than 2 takes the physical formula below.
      this.critical = false;
      this.missed = false;
      int multiplier = 10;
      if (rollCritical(attacker)) {
        multiplier = 20 + 30 * attacker.accuracy / 400;
      }
      // Twice the attacker's level, plus (2.1 x attacker attackPower - 0.3 x this unit's own
      // attackPower - defense), times the multiplier, times (450 - defense) / 450, then divided by
      // 10, with each division truncating in turn. Example: attacker level 5 and attackPower 50
      // against attackPower 20 and defense 30, no critical: 105 - 6 - 30 = 69, then 69 * 10 * 420
      // / 450 = 644, then 644 / 10 = 64, plus 10 gives 74.
      this.hpChange = (2 * attacker.level + (21 * attacker.attackPower / 10 -
              3 * this.attackPower / 10 - this.defense) * multiplier * (450 - this.defense) / 450 / 10);
      // This floor of 8 comes after all scaling. A negative base difference, or a defense above
      // 450 (which turns the scale negative), still deals 8. Only a successful miss roll brings
      // the hit to 0.
      if (this.hpChange < 8) {
        this.hpChange = 8;
      }
      if (rollMiss(attacker, this)) {
        this.hpChange = 0;
      }
      this.hp = (short)(this.hp - this.hpChange);
      if (this.hp < 0) {
        this.hp = 0;
      }
    }
  }

  public void animate() {
    // While onMap is false nothing is drawn and animFrame does not advance.
    if (this.onMap) {
      // The static animation is shared, so its action and frame are set from this tank's fields on
      // every call before drawing.
      this.animation.setAction(this.action);
      if (this.prevAction != this.action) {
        this.prevAction = this.action;
        this.animFrame = 0;
      }
      this.animation.setFrame(this.animFrame);
      drawSprite();
      // actionRepeatsLeft counts down once per completed loop, on the last frame.
      if (this.actionRepeatsLeft > 0 &&
              this.animFrame == this.animation.frameCount() - 1) {
        this.actionRepeatsLeft -= 1;
      }
      // frameCount must be above 0. animFrame wraps to 0 after the last frame, the same frame the
      // repeat check above tests.
      this.animFrame = (this.animFrame + 1) %
              this.animation.frameCount();
      render(this.overlayAction);
    }
  }

  private void drawSprite() {
    // The two calls differ only in the final flag, which mirror chooses. The +12 puts the draw
    // point at the centre of the 24-pixel tile.
    if (this.mirror == 1) {
      GameScreen.drawAnimation(this.animation, this.x - this.scrollX + 12,
              this.y - this.scrollY + 12, -1, true);
    } else {
      GameScreen.drawAnimation(this.animation, this.x - this.scrollX + 12,
              this.y - this.scrollY + 12, -1, false);
    }
  }

  public void snapToGrid() {
    // Puts the sprite's top-left on the corner of tile playerCell; the camera is not moved.
    // Example with cols 20: cell 45 is column 5, row 2, giving x 120 and y 48.
    this.x = ((short)(this.playerCell % EventScene.mapRenderer.mapData.cols * 24));
    this.y = ((short)(this.playerCell / EventScene.mapRenderer.mapData.cols * 24));
  }

  public void spawnAt(short cell, byte direction) {
    setFacing(direction);
    setFrame((short)-1, (short)-1);
    this.playerCell = cell;
    this.x = (short)(this.playerCell % EventScene.mapRenderer.mapData.cols * 24);
    this.y = (short)(this.playerCell / EventScene.mapRenderer.mapData.cols * 24);
    // x - 120 + 12 puts the tile's centre at the middle of the 240-pixel view, clamped to the map.
    // Example with pixelWidth 600: x 480 gives 372, and 372 + 240 > 600 pulls it back to 360,
    // while x 48 gives -60, which becomes 0.
    this.scrollX = (short)(this.x - 120 + 12);
    if (this.scrollX < 0) {
      this.scrollX = 0;
    } else if (this.scrollX + 240 > EventScene.mapRenderer.mapData.pixelWidth) {
      this.scrollX = (short)(EventScene.mapRenderer.mapData.pixelWidth - 240);
    }
    // The same centring on the 320-pixel height: y - 160 + 12, clamped to 0 and to pixelHeight -
    // 320.
    this.scrollY = (short)(this.y - 160 + 12);
    if (this.scrollY < 0) {
      this.scrollY = 0;
    } else if (this.scrollY + 320 > EventScene.mapRenderer.mapData.pixelHeight) {
      this.scrollY = (short)(EventScene.mapRenderer.mapData.pixelHeight - 320);
    }
  }

  public void centerCamera(byte direction) {
    setFacing(direction);
    setFrame((short)-1, (short)-1);
    // Unlike spawnAt, this keeps x, y and playerCell and only re-aims the camera, with the same
    // clamps.
    this.scrollX = (short)(this.x - 120 + 12);
    if (this.scrollX < 0) {
      this.scrollX = 0;
    } else if (this.scrollX + 240 > EventScene.mapRenderer.mapData.pixelWidth) {
      this.scrollX = (short)(EventScene.mapRenderer.mapData.pixelWidth - 240);
    }
    this.scrollY = (short)(this.y - 160 + 12);
    if (this.scrollY < 0) {
      this.scrollY = 0;
    } else if (this.scrollY + 320 > EventScene.mapRenderer.mapData.pixelHeight) {
      this.scrollY = (short)(EventScene.mapRenderer.mapData.pixelHeight - 320);
    }
  }

  public void clearBlocked() {
    // step only reads these flags, so this loop is how the shown code releases them.
    for (int i = 0; i < this.blocked.length; i++) {
      this.blocked[i] = 0;
    }
  }

  /**
   * The index is a facing from 0 to 3, and it blocks movement that way until clearBlocked runs.
   * Any other index throws.
   */
  public void setBlocked(byte direction) {
    this.blocked[direction] = 1;
  }

  public void levelUp() {
    // At level 99 the level stays the same; only hp and mp are refilled, with no stat
    // growth.
    if (this.level == 99) {
      this.hp = this.maxHp;
      this.mp = this.maxMp;
    } else {
      this.level += 1;
      // The first matching threshold wins. On any other level skillCount is left alone.
      if (this.level == this.skill1LearnLevel) {
        this.skillCount = 2;
      } else if (this.level == this.skill2LearnLevel) {
        this.skillCount = 3;
      } else if (this.level == this.skill3LearnLevel) {
        this.skillCount = 4;
      } else if (this.level == this.skill4LearnLevel) {
        this.skillCount = 5;
      } else if (this.level == this.skill5LearnLevel) {
        this.skillCount = 6;
      }
      // Growth depends on unitType. Any other value only gains the level and gets clamped.
      switch (this.unitType) {
        case 0:
          this.maxHp = ((short)(this.maxHp + 16));
          this.maxMp = ((short)(this.maxMp + 10));
          // Energy and mp are refilled before clampStats, which does not touch them.
          this.hp = this.maxHp;
          this.mp = this.maxMp;
          this.attackPower = ((short)(this.attackPower + 4));
          this.defense = ((short)(this.defense + 3));
          this.magic = ((short)(this.magic + 3));
          this.accuracy = ((short)(this.accuracy + 2));
          this.speed = ((short)(this.speed + 2));
          this.luck = ((short)(this.luck + 3));
          // Score above the old threshold carries over. nextLevelExp becomes the next threshold; for
          // example, reaching level 10 sets it to 300.
          this.exp -= this.nextLevelExp;
          if (this.exp < 0) {
            this.exp = 0;
          }
          // The threshold grows by 20 per level. The old nextLevelExp was read just above, so the
          // carry uses the threshold just crossed. Example: going from 9 to 10 with exp 290 and
          // old threshold 280 leaves exp 10.
          this.nextLevelExp = (100 + 20 * this.level);
          break;
        case 1:
          this.maxHp = ((short)(this.maxHp + 15));
          this.maxMp = ((short)(this.maxMp + 12));
          this.hp = this.maxHp;
          this.mp = this.maxMp;
          this.attackPower = ((short)(this.attackPower + 3));
          this.defense = ((short)(this.defense + 2));
          this.magic = ((short)(this.magic + 4));
          this.accuracy = ((short)(this.accuracy + 2));
          this.speed = ((short)(this.speed + 4));
          this.luck = ((short)(this.luck + 2));
          this.exp -= this.nextLevelExp;
          if (this.exp < 0) {
            this.exp = 0;
          }
          this.nextLevelExp = (100 + 20 * this.level);
          break;
        case 2:
          this.maxHp = ((short)(this.maxHp + 18));
          this.maxMp = ((short)(this.maxMp + 8));
          this.hp = this.maxHp;
          this.mp = this.maxMp;
          this.attackPower = ((short)(this.attackPower + 5));
          this.defense = ((short)(this.defense + 3));
          this.magic = ((short)(this.magic + 2));
          this.accuracy = ((short)(this.accuracy + 4));
          this.speed = ((short)(this.speed + 2));
          this.luck = ((short)(this.luck + 1));
          this.exp -= this.nextLevelExp;
          if (this.exp < 0) {
            this.exp = 0;
          }
          this.nextLevelExp = (100 + 20 * this.level);
          break;
      }
      // Runs after the switch for every unitType, so the short additions above are capped here at
      // 9999, or 777 for speed and luck.
      clampStats();
    }
  }

  /**
   * levelUp calls this after growth; applyModifiers does not.
   */
  public void clampStats() {
    // speed and luck are capped at 777 and the other stats at 9999. All of them are floored
    // at 0.
    this.maxHp = ((short)Math.max(0, Math.min(this.maxHp, 9999)));
    this.maxMp = ((short)Math.max(0, Math.min(this.maxMp, 9999)));
    this.attackPower = ((short)Math.max(0, Math.min(this.attackPower, 9999)));
    this.defense = ((short)Math.max(0, Math.min(this.defense, 9999)));
    this.magic = ((short)Math.max(0, Math.min(this.magic, 9999)));
    this.accuracy = ((short)Math.max(0, Math.min(this.accuracy, 9999)));
    this.speed = ((short)Math.max(0, Math.min(this.speed, 777)));
    this.luck = ((short)Math.max(0, Math.min(this.luck, 777)));
  }

  public void drawBattleSprite() {
    // slideX and slideY are the offsets of a mode-8 dash toward a monster. drawX and drawY become
    // the sprite's screen position and stay 0 unless the final switch sets them.
    int slideX = 0;
    int slideY = 0;
    int drawX = 0;
    int drawY = 0;
    // This is the target slot of the current monster. It picks the monsterPositions row, except for an
    // attack aimed at side 1, which always uses row 1.
    byte monsterSlot = GameScene.monsters[GameScene.targetMonsterIndex].spriteIndex;
    // monsterSlot is read on every call, so GameScene.monsters[targetMonsterIndex] must be
    // non-null even in modes that never use it.
    switch (this.mode) {
      case 8:
        if (GameScreen.engine.gameScene.actionType == 1) {
          if (currentSkill.movesToTarget == 1) {
            if (currentSkill.targetsAllEnemies) {
              // The slide spans the distance from the tank's home x (240 - px) to the monster's
              // drawn x (mx + 48), scaled by timer / 4 with the multiplication done first. At
              // timer 4 it is complete: with px 40 and mx 60, slideX is 240 - 60 - 40 - 48 = 92,
              // and drawX becomes 240 - 40 - 92 = 108 = 60 + 48.
              slideX =
                      ((240 - monsterPositions[1][0] -
                              partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][0] - 48) *
                              GameScene.timer / 4);
              // slideY makes drawY reach the monster's y at timer 4 the same way, and drawDepth
              // below follows it.
              slideY = ((partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][1] -
                      monsterPositions[1][1]) * GameScene.timer / 4);
            } else {
              slideX =
                      ((240 - monsterPositions[monsterSlot][0] -
                              partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][0] - 48) *
                              GameScene.timer / 4);
              slideY = ((partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][1] -
                      monsterPositions[monsterSlot][1]) * GameScene.timer / 4);
            }
          }
        } else if ((GameScreen.engine.gameScene.actionType == 0) && (!this.active)) {
          // In actionType 0 only an inactive tank slides. An active one keeps both offsets at 0
          // and stays in its home slot.
          slideX =
                  ((240 - monsterPositions[monsterSlot][0] -
                          partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][0] - 48) *
                          GameScene.timer / 4);
          slideY = ((partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][1] -
                  monsterPositions[monsterSlot][1]) * GameScene.timer / 4);
        }
        break;
    }
    // The row is picked by how many layers exist, and the column counts back from the end. With
    // partySize 3 and battleSlot 0 this reads partyPositions[2][2]. battleSlot must stay below
    // partySize.
    this.drawDepth = ((short)(partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][1] - slideY));
    switch (this.mode) {
      // Mode 2 sorts an inactive tank at its target monster's depth. Mode 3 does so for skills
      // that move to the target, using row 1's y for all-enemy skills.
      case 2:
        if (!this.active) {
          this.drawDepth = GameScene.monsters[GameScene.targetMonsterIndex].drawDepth;
        }
        break;
      case 3:
        if (currentSkill.movesToTarget == 1) {
          if (currentSkill.targetsAllEnemies) {
            this.drawDepth = monsterPositions[1][1];
          } else {
            this.drawDepth = GameScene.monsters[GameScene.targetMonsterIndex].drawDepth;
          }
        }
        break;
    }
    // The sprite is shared per unitType in GameScene.partySprites, so its action and frame are set
    // here on every call.
    GameScene.partySprites[this.unitType].setAction(this.action);
    // prevBattleAction plays the role for battle sprites that prevAction plays on the map: a frame change
    // restarts the cycle at time 0.
    if (this.prevBattleAction != this.action) {
      this.prevBattleAction = this.action;
      this.animFrame = 0;
    }
    GameScene.partySprites[this.unitType].setFrame(this.animFrame);
    // Modes not listed here leave k and m at 0, so the sprite draws at the origin. The same
    // happens in modes 2, 3 and 11 when the battle phase is neither 0 nor 1.
    switch (this.mode) {
      case 2:
      case 3:
      case 11:
        // In actionType 0 an inactive tank is drawn at its target monster's spot (x + 48) and an
        // active one at home. In actionType 1, movesToTarget 1 picks the monster spot (row 1 for
        // all-enemy skills) and 0 picks home.
        if (GameScreen.engine.gameScene.actionType == 0) {
          if (!this.active) {
            drawX = (monsterPositions[monsterSlot][0] + 48);
            drawY = monsterPositions[monsterSlot][1];
          } else {
            drawX =
                    (240 -
                            partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][0]);
            drawY = partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][1];
          }
        } else if (GameScreen.engine.gameScene.actionType == 1) {
          if (currentSkill.movesToTarget == 1) {
            if (currentSkill.targetsAllEnemies) {
              drawX = (monsterPositions[1][0] + 48);
              drawY = monsterPositions[1][1];
            } else {
              drawX = (monsterPositions[monsterSlot][0] + 48);
              drawY = monsterPositions[monsterSlot][1];
            }
          } else if (currentSkill.movesToTarget == 0) {
            drawX =
                    (240 - partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][0]);
            drawY = partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][1];
          }
        }
        break;
      // Modes 4 and 10 draw 10 pixels right of the home x.
      case 4:
      case 10:
        drawX = (240 - partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][0] + 10);
        drawY = partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][1];
        break;
      case 5:
      case 6:
      case 9:
      case 12:
      case 13:
      case 14:
      case 15:
        drawX = (240 - partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][0]);
        drawY = partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][1];
        break;
      // Mode 8 draws at home minus the slide, so it moves from home at timer 0 to the monster's
      // spot at timer 4.
      case 8:
        drawX = (240 - partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][0] - slideX);
        drawY = (partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][1] - slideY);
    }
    GameScreen.drawAnimation(GameScene.partySprites[this.unitType], drawX, drawY, -1, false);
    // This is the same animFrame that animate advances on the map. Here it wraps by the party
    // sprite's frame count, which must be above 0.
    this.animFrame = (this.animFrame + 1) % GameScene.partySprites[this.unitType].frameCount();
  }

  public void drawHitPopup() {
    // The effect is drawn first, at the tank's home slot, and the numbers below are drawn after
    // it.
    drawEffect(240 - partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][0],
            partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][1]);
    switch (this.mode) {
      case 4:
      case 10:
        // missed takes priority over critical, so a missed hit shows battleImages[3] whatever
        // critical says.
        if (this.missed) {
          drawFrameAt(240 - partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][0],
                  partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][1],
                  GameScreen.battleImages[3], this.counter);
        } else if ((this.critical) && (this.counter >= 8)) {
          // This is reached only with critical set and counter at 8 or more. Earlier frames of a
          // critical hit show the normal image below.
          drawNumber(this.hpChange,
                  240 - partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][0],
                  partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][1],
                  GameScreen.battleImages[5], this.counter);
        } else {
          drawNumber(this.hpChange,
                  240 - partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][0],
                  partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][1],
                  GameScreen.battleImages[4], this.counter);
        }
        // counter is passed as the frame of the popup and advances once per call in modes 4 and
        // 10; nothing here resets it.
        this.counter++;
        break;
      case 5:
      case 9:
        // This shows only during a mode-14 action by the current unit, and only for buffs or for
        // units with the selected unit's unitType.
        if ((GameScene.currentUnit.mode == 14) &&
                ((currentSkill.targetsAllAllies) || (GameScene.selectedUnit.unitType == this.unitType))) {
          drawNumber(this.hpChange,
                  240 - partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][0],
                  partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][1],
                  GameScreen.battleImages[6], this.counter);
          // counter advances only when the number is drawn, so a tank that does not qualify keeps
          // its counter.
          this.counter++;
        }
        break;
      case 14:
        // Unlike modes 5 and 9, this drops the currentUnit.mode test: it shows for all-ally skills
        // or for units of the selected unit's type.
        if ((currentSkill.targetsAllAllies) ||
                (GameScene.selectedUnit.unitType == this.unitType)) {
          drawNumber(this.hpChange,
                  240 - partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][0],
                  partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][1],
                  GameScreen.battleImages[6], this.counter);
          this.counter++;
        }
        break;
      case 15:
        if (this.lastHpGain > 0) {
          // Two numbers are stacked, with lastHpGain 20 pixels above lastMpGain. Each one advances counter,
          // so it moves twice per frame when both are shown.
          drawNumber(this.lastHpGain,
                  240 - partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][0],
                  partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][1] - 20,
                  GameScreen.battleImages[6], this.counter);
          this.counter++;
        }
        // An mp gain alone is drawn at the base y, and an hp gain alone 20 pixels above it.
        if (this.lastMpGain > 0) {
          drawNumber(this.lastMpGain,
                  240 - partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][0],
                  partyPositions[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.battleSlot + 1))][1],
                  GameScreen.battleImages[6], this.counter);
          this.counter++;
        }
        break;
    }
  }

  public void drawEffect(int screenX, int screenY) {
    // Each branch draws frame GameScene.currentUnit.phase of one effect sprite and stops once
    // phase reaches that sprite's frame count. The last argument is true in modes 4 and 10 and
    // false in modes 5, 14 and 15.
    switch (this.mode) {
      case 4:
        // actingMonster mode 3 uses the item's own effect; mode 2 uses the fixed effect sprite 14.
        if (GameScene.actingMonster.mode == 3) {
          if (GameScene.currentUnit.phase < GameScene.effectSprites[Unit.currentSkill.effectId].frameCount()) {
            GameScreen.drawAnimation(GameScene.effectSprites[Unit.currentSkill.effectId], screenX, screenY,
                    GameScene.currentUnit.phase, true);
          }
        } else if (GameScene.actingMonster.mode == 2) {
          if (GameScene.currentUnit.phase < GameScene.effectSprites[14].frameCount()) {
            GameScreen.drawAnimation(GameScene.effectSprites[14], screenX, screenY, GameScene.currentUnit.phase, true);
          }
        }
        break;
      // The same condition as the mode 5 and 9 popup: the current unit must be in mode 14, and the
      // skill must target all allies or the selected unit must share this unitType.
      case 5:
      case 14:
        if ((GameScene.currentUnit.mode == 14) &&
                ((currentSkill.targetsAllAllies) || (GameScene.selectedUnit.unitType == this.unitType))) {
          if (GameScene.currentUnit.phase < GameScene.effectSprites[Unit.currentSkill.effectId].frameCount()) {
            GameScreen.drawAnimation(GameScene.effectSprites[Unit.currentSkill.effectId], screenX, screenY,
                    GameScene.currentUnit.phase, false);
          }
        }
        break;
      case 10:
        if (GameScene.currentUnit.phase < GameScene.effectSprites[Unit.currentSkill.effectId].frameCount()) {
          GameScreen.drawAnimation(GameScene.effectSprites[Unit.currentSkill.effectId], screenX, screenY,
                  GameScene.currentUnit.phase, true);
        }
        break;
      // Mode 15 plays effectSprites[1] while the current unit's phase is below its frame count.
      case 15:
        if (GameScene.currentUnit.phase < GameScene.effectSprites[1].frameCount()) {
          if ((GameScreen.highlightedItem.hpBonus != 0) && (GameScreen.highlightedItem.mpBonus != 0)) {
            GameScreen.drawAnimation(GameScene.effectSprites[1], screenX, screenY,
                    GameScene.currentUnit.phase, false);
          } else {
            if ((GameScreen.highlightedItem.hpBonus != 0) && (GameScreen.highlightedItem.mpBonus == 0)) {
              GameScreen.drawAnimation(GameScene.effectSprites[1], screenX, screenY,
                      GameScene.currentUnit.phase, false);
            } else if ((GameScreen.highlightedItem.hpBonus == 0) && (GameScreen.highlightedItem.mpBonus != 0)) {
              GameScreen.drawAnimation(GameScene.effectSprites[1], screenX, screenY,
                      GameScene.currentUnit.phase, false);
            } else {
              GameScreen.drawAnimation(GameScene.effectSprites[1], screenX, screenY,
                      GameScene.currentUnit.phase, false);
            }
          }
        }
        break;
    }
  }
}
