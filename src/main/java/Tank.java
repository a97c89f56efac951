public class Tank
  extends Unit {
  /**
   * This field is static: one animation object serves every tank, so the frame and time set in
   * animate apply to all of them.
   */
  public static Animation2 animation;
  public static short scrollX;
  public static short scrollY;
  public static byte lastDirection;
  public static short spareX;
  public static short spareY;
  public boolean alive;
  // per-direction block flags (0 = free, 1 = blocked), indexed by facing
  public byte[] canMoveTo = new byte[4];
  public byte movementCounter = 0;

  /**
   * baseSpeed 0, 1 and 2 set frameDelay to 3, 2 and 1. Any other value leaves frameDelay and
   * active unchanged.
   */
  public Tank(byte paramByte) {
    this.baseSpeed = paramByte;
    switch (this.baseSpeed) {
      case 0:
        this.frameDelay = 3;
        this.active = false;
        break;
      case 1:
        this.frameDelay = 2;
        this.active = false;
        break;
      case 2:
        this.frameDelay = 1;
        this.active = false;
        break;
    }
    this.alive = true;
    // scrollX and scrollY are static, so constructing any tank resets the camera that all tanks
    // share.
    this.scrollX = 0;
    this.scrollY = 0;
    setScale((byte)4, true);
    this.facing = 2;
    this.mode = 0;
    this.globalLevel = 3;
    this.globalMode = 0;
  }

  /**
   * This rebuilds the six skills from the timers and adds each non-null record onto the current
   * stats, then refills energy and stamina. A second call adds the records again, and nothing here
   * clamps the totals.
   */
  public void applyModifiers(MonsterRecord record1, MonsterRecord record2, MonsterRecord record3, MonsterRecord record4) {
    this.items = new Skill[6];
    this.items[0] = new Skill(this.timerE);
    this.items[1] = new Skill(this.timerG);
    this.items[2] = new Skill(this.timerI);
    this.items[3] = new Skill(this.timerK);
    this.items[4] = new Skill(this.timerM);
    this.items[5] = new Skill(this.timerO);
    this.phase2 = this.timerQ;
    if (record1 != null) {
      // Fields map across by position, not by name: hp to maxEnergy, attack to maxStamina, defense
      // to attackPower, speed to defense, exp to speedBonus, gold to reach, spriteId to armor,
      // maxHp to visionRange.
      this.maxEnergy += record1.hp;
      this.maxStamina += record1.attack;
      this.attackPower += record1.defense;
      this.defense += record1.speed;
      this.speedBonus += record1.exp;
      this.reach += record1.gold;
      this.armor += record1.spriteId;
      this.visionRange += record1.maxHp;
    }
    if (record2 != null) {
      this.maxEnergy += record2.hp;
      this.maxStamina += record2.attack;
      this.attackPower += record2.defense;
      this.defense += record2.speed;
      this.speedBonus += record2.exp;
      this.reach += record2.gold;
      this.armor += record2.spriteId;
      this.visionRange += record2.maxHp;
    }
    if (record3 != null) {
      this.maxEnergy += record3.hp;
      this.maxStamina += record3.attack;
      this.attackPower += record3.defense;
      this.defense += record3.speed;
      this.speedBonus += record3.exp;
      this.reach += record3.gold;
      this.armor += record3.spriteId;
      this.visionRange += record3.maxHp;
    }
    if (record4 != null) {
      this.maxEnergy += record4.hp;
      this.maxStamina += record4.attack;
      this.attackPower += record4.defense;
      this.defense += record4.speed;
      this.speedBonus += record4.exp;
      this.reach += record4.gold;
      this.armor += record4.spriteId;
      this.visionRange += record4.maxHp;
    }
    this.energy = this.maxEnergy;
    this.stamina = this.maxStamina;
  }

  public void onSpawn() {
    // The tank advances one step only while mode is 1. Each facing first looks for something to
    // interact with. A match sets soundOn and currentStage and returns without moving, even in a
    // blocked direction, because canMoveTo is checked only afterwards.
    if (this.mode == 1) {
      switch (this.facing) {
        case 0:
          for (int i = 0; i < EventScene.gameState.mapData.friendlies.length; i++) {
            // Centres (+12) are compared with the spot one step ahead. A gap under 24 on both axes
            // means the two 24-pixel boxes overlap.
            if ((EventScene.gameState.mapData.friendlies[i] != null) &&
                    (Math.abs(EventScene.gameState.mapData.friendlies[i].x + 0 + 12 -
                            (this.x + 0 + 12 + GameConfigData.dirDeltaX[this.facing] * this.moveScale)) < 24)) {
              if (Math.abs(EventScene.gameState.mapData.friendlies[i].y + 0 + 12 -
                      (this.y + 0 + 12 + GameConfigData.dirDeltaY[this.facing] * this.moveScale)) < 24) {
                this.soundOn = true;
                EventScene.currentStage = EventScene.gameState.mapData.friendlies[i];
                return;
              }
            }
          }
          for (int i = 0; i < EventScene.gameState.mapData.enemies.length; i++) {
            if ((EventScene.gameState.mapData.enemies[i] != null) &&
                    (Math.abs(EventScene.gameState.mapData.enemies[i].x + 0 + 12 -
                            (this.x + 0 + 12 + GameConfigData.dirDeltaX[this.facing] * this.moveScale)) < 24)) {
              if (Math.abs(EventScene.gameState.mapData.enemies[i].y + 0 + 12 -
                      (this.y + 0 + 12 + GameConfigData.dirDeltaY[this.facing] * this.moveScale)) < 24) {
                // An enemy counts only when its encounterIndex entry in Enemy.activeEnemy is set and
                // its chasePlayer is 0.
                if (Enemy.activeEnemy[EventScene.gameState.mapData.enemies[i].encounterIndex]) {
                  if (EventScene.gameState.mapData.enemies[i].chasePlayer == 0) {
                    this.soundOn = true;
                    EventScene.currentStage = EventScene.gameState.mapData.enemies[i];
                    return;
                  }
                }
              }
            }
          }
          // Neutrals are matched by cell, not by pixels; for this facing that is the tile directly
          // above the current cell.
          for (int i = 0; i < EventScene.gameState.mapData.neutrals.length; i++) {
            if ((EventScene.gameState.mapData.neutrals[i] != null) &&
                    (EventScene.gameState.mapData.neutrals[i].cell == this.globalCounter - EventScene.gameState.mapData.cols)) {
              if (Enemy.activeEnemySprite[EventScene.gameState.mapData.neutrals[i].encounterIndex]) {
                this.soundOn = true;
                EventScene.currentStage = EventScene.gameState.mapData.neutrals[i];
                return;
              }
            }
          }
          if (this.canMoveTo[0] == 0) {
            this.y += GameConfigData.dirDeltaY[this.facing] * this.moveScale;
            // The camera follows once the tank is no more than 160 pixels (half the 320-pixel view
            // height) below the view top, and it stops at 0. A step that would pass 0 snaps to 0;
            // for example, scrollY 2 with moveScale 4 becomes 0.
            if (this.y - this.scrollY <= 160) {
              if (this.scrollY > 0) {
                if (this.scrollY - this.moveScale >= 0) {
                  // lastDirection changes only on a full scroll step, not when the camera snaps to
                  // an edge.
                  this.lastDirection = 0;
                  this.scrollY += GameConfigData.dirDeltaY[this.facing] * this.moveScale;
                } else {
                  this.scrollY = 0;
                }
              }
            }
            // globalLevel cycles through 0..5, one value per step; 3 is the value it is reset to
            // whenever the tank stops.
            this.globalLevel += 1;
            if (this.globalLevel > 5) {
              this.globalLevel = 0;
            }
            // cell index of the tile under the sprite's centre
            this.globalCounter = (short)((this.x + 12) / 24 +
                    (this.y + 12) / 24 * EventScene.gameState.mapData.cols);
            // While a script runs (state 1), lineIndex drops by one per 24 pixels; with moveScale 4
            // that is every sixth step. moveScale must be nonzero. Above 24 the quotient is 0 and
            // every step costs one.
            if (GameScreen.engine.eventScene.state == 1) {
              this.movementCounter += 1;
              if (this.movementCounter >= 24 / this.moveScale) {
                Enemy.items[Enemy.baseIndex + Enemy.itemOffset - 1].lineIndex -= 1;
                this.movementCounter = 0;
              }
            }
            if (!EventScene.battleMode) {
              // Outside battle, the tank stops only when y is a multiple of 24. In battleMode it
              // stays in mode 1.
              if (this.y % 24 == 0) {
                this.mode = 0;
              }
            }
            break;
          }
          // When blocked, the tank stops and takes the standing value 3.
          this.mode = 0;
          this.globalLevel = 3;
          break;
        case 1:
          for (int i = 0; i < EventScene.gameState.mapData.friendlies.length; i++) {
            if (EventScene.gameState.mapData.friendlies[i] != null &&
                    (Math.abs(EventScene.gameState.mapData.friendlies[i].x + 0 + 12 -
                            (this.x + 0 + 12 + GameConfigData.dirDeltaX[this.facing] * this.moveScale)) < 24)) {
              if (Math.abs(EventScene.gameState.mapData.friendlies[i].y + 0 + 12 -
                      (this.y + 0 + 12 + GameConfigData.dirDeltaY[this.facing] * this.moveScale)) < 24) {
                this.soundOn = true;
                EventScene.currentStage = EventScene.gameState.mapData.friendlies[i];
                return;
              }
            }
          }
          for (int i = 0; i < EventScene.gameState.mapData.enemies.length; i++) {
            if (EventScene.gameState.mapData.enemies[i] != null &&
                    (Math.abs(EventScene.gameState.mapData.enemies[i].x + 0 + 12 -
                            (this.x + 0 + 12 + GameConfigData.dirDeltaX[this.facing] * this.moveScale)) < 24)) {
              if (Math.abs(EventScene.gameState.mapData.enemies[i].y + 0 + 12 -
                      (this.y + 0 + 12 + GameConfigData.dirDeltaY[this.facing] * this.moveScale)) < 24) {
                if (Enemy.activeEnemy[EventScene.gameState.mapData.enemies[i].encounterIndex]) {
                  if (EventScene.gameState.mapData.enemies[i].chasePlayer == 0) {
                    this.soundOn = true;
                    EventScene.currentStage = EventScene.gameState.mapData.enemies[i];
                    return;
                  }
                }
              }
            }
          }
          for (int i = 0; i < EventScene.gameState.mapData.neutrals.length; i++) {
            if ((EventScene.gameState.mapData.neutrals[i] != null) &&
                    (EventScene.gameState.mapData.neutrals[i].cell == this.globalCounter + 1)) {
              // Without this guard, a tank on the right edge would match the first cell of the
              // next row.
              if (this.globalCounter % EventScene.gameState.mapData.cols
                      != EventScene.gameState.mapData.cols - 1) {
                if (Enemy.activeEnemySprite[EventScene.gameState.mapData.neutrals[i].encounterIndex]) {
                  this.soundOn = true;
                  EventScene.currentStage = EventScene.gameState.mapData.neutrals[i];
                  return;
                }
              }
            }
          }
          if (this.canMoveTo[1] == 0) {
            this.x += GameConfigData.dirDeltaX[this.facing] * this.moveScale;
            // Horizontal follow starts at 120 pixels (half the 240-pixel width). It stops at
            // pixelWidth - 240, so the view never passes the right edge.
            if (this.x - this.scrollX >= 120) {
              if (this.scrollX + 240 < EventScene.gameState.mapData.pixelWidth) {
                if (this.scrollX + this.moveScale <=
                        EventScene.gameState.mapData.pixelWidth - 240) {
                  this.lastDirection = 1;
                  this.scrollX += GameConfigData.dirDeltaX[this.facing] * this.moveScale;
                } else {
                  this.scrollX = (short)(EventScene.gameState.mapData.pixelWidth - 240);
                }
              }
            }
            this.globalLevel += 1;
            if (this.globalLevel > 5) {
              this.globalLevel = 0;
            }
            // Example with cols 10: x 30 and y 50 give 42/24 = 1 column plus 62/24 = 2 rows, which
            // is cell 21.
            this.globalCounter = (short)((this.x + 12) / 24 +
                    (this.y + 12) / 24 * EventScene.gameState.mapData.cols);
            if (GameScreen.engine.eventScene.state == 1) {
              this.movementCounter += 1;
              if (this.movementCounter >= 24 / this.moveScale) {
                Enemy.items[Enemy.baseIndex + Enemy.itemOffset - 1].lineIndex -= 1;
                this.movementCounter = 0;
              }
            }
            if (!EventScene.battleMode) {
              if (this.x % 24 == 0) {
                this.mode = 0;
              }
            }
            break;
          }
          this.mode = 0;
          this.globalLevel = 3;
          break;
        case 2:
          for (int i = 0; i < EventScene.gameState.mapData.friendlies.length; i++) {
            if ((EventScene.gameState.mapData.friendlies[i] != null) &&
                    (Math.abs(EventScene.gameState.mapData.friendlies[i].x + 0 + 12 -
                            (this.x + 0 + 12 + GameConfigData.dirDeltaX[this.facing] * this.moveScale)) < 24)) {
              if (Math.abs(EventScene.gameState.mapData.friendlies[i].y + 0 + 12 -
                      (this.y + 0 + 12 + GameConfigData.dirDeltaY[this.facing] * this.moveScale)) < 24) {
                this.soundOn = true;
                EventScene.currentStage = EventScene.gameState.mapData.friendlies[i];
                return;
              }
            }
          }
          for (int i = 0; i < EventScene.gameState.mapData.enemies.length; i++) {
            if ((EventScene.gameState.mapData.enemies[i] != null) &&
                    (Math.abs(EventScene.gameState.mapData.enemies[i].x + 0 + 12 -
                            (this.x + 0 + 12 + GameConfigData.dirDeltaX[this.facing] * this.moveScale)) < 24)) {
              if (Math.abs(EventScene.gameState.mapData.enemies[i].y + 0 + 12 -
                      (this.y + 0 + 12 + GameConfigData.dirDeltaY[this.facing] * this.moveScale)) < 24) {
                if (Enemy.activeEnemy[EventScene.gameState.mapData.enemies[i].encounterIndex]) {
                  if (EventScene.gameState.mapData.enemies[i].chasePlayer == 0) {
                    this.soundOn = true;
                    EventScene.currentStage = EventScene.gameState.mapData.enemies[i];
                    return;
                  }
                }
              }
            }
          }
          for (int i = 0; i < EventScene.gameState.mapData.neutrals.length; i++) {
            if ((EventScene.gameState.mapData.neutrals[i] != null) &&
                    (EventScene.gameState.mapData.neutrals[i].cell ==
                            this.globalCounter + EventScene.gameState.mapData.cols)) {
              if (Enemy.activeEnemySprite[EventScene.gameState.mapData.neutrals[i].encounterIndex]) {
                this.soundOn = true;
                EventScene.currentStage = EventScene.gameState.mapData.neutrals[i];
                return;
              }
            }
          }
          if (this.canMoveTo[2] == 0) {
            this.y += GameConfigData.dirDeltaY[this.facing] * this.moveScale;
            // This is the bottom-edge counterpart, limited at pixelHeight - 320.
            if (this.y - this.scrollY >= 160) {
              if (this.scrollY + 320 < EventScene.gameState.mapData.pixelHeight) {
                if (this.scrollY + this.moveScale <=
                        EventScene.gameState.mapData.pixelHeight - 320) {
                  this.lastDirection = 2;
                  this.scrollY += GameConfigData.dirDeltaY[this.facing] * this.moveScale;
                } else {
                  this.scrollY = (short)(EventScene.gameState.mapData.pixelHeight - 320);
                }
              }
            }
            this.globalLevel += 1;
            if (this.globalLevel > 5) {
              this.globalLevel = 0;
            }
            this.globalCounter = (short)((this.x + 12) / 24 +
                    (this.y + 12) / 24 * EventScene.gameState.mapData.cols);
            if (GameScreen.engine.eventScene.state == 1) {
              this.movementCounter += 1;
              if (this.movementCounter >= 24 / this.moveScale) {
                Enemy.items[Enemy.baseIndex + Enemy.itemOffset - 1].lineIndex -= 1;
                this.movementCounter = 0;
              }
            }
            if (!EventScene.battleMode) {
              if (this.y % 24 == 0) {
                this.mode = 0;
              }
            }
            break;
          }
          this.mode = 0;
          this.globalLevel = 3;
          break;
        case 3:
          for (int i = 0; i < EventScene.gameState.mapData.friendlies.length; i++) {
            if ((EventScene.gameState.mapData.friendlies[i] != null) &&
                    (Math.abs(EventScene.gameState.mapData.friendlies[i].x + 0 + 12 -
                            (this.x + 0 + 12 + GameConfigData.dirDeltaX[this.facing] * this.moveScale)) < 24)) {
              if (Math.abs(EventScene.gameState.mapData.friendlies[i].y + 0 + 12 -
                      (this.y + 0 + 12 + GameConfigData.dirDeltaY[this.facing] * this.moveScale)) < 24) {
                this.soundOn = true;
                EventScene.currentStage = EventScene.gameState.mapData.friendlies[i];
                return;
              }
            }
          }
          for (int i = 0; i < EventScene.gameState.mapData.enemies.length; i++) {
            if ((EventScene.gameState.mapData.enemies[i] != null) &&
                    (Math.abs(EventScene.gameState.mapData.enemies[i].x + 0 + 12 -
                            (this.x + 0 + 12 + GameConfigData.dirDeltaX[this.facing] * this.moveScale)) < 24)) {
              if (Math.abs(EventScene.gameState.mapData.enemies[i].y + 0 + 12 -
                      (this.y + 0 + 12 + GameConfigData.dirDeltaY[this.facing] * this.moveScale)) < 24) {
                if (Enemy.activeEnemy[EventScene.gameState.mapData.enemies[i].encounterIndex]) {
                  if (EventScene.gameState.mapData.enemies[i].chasePlayer == 0) {
                    this.soundOn = true;
                    EventScene.currentStage = EventScene.gameState.mapData.enemies[i];
                    return;
                  }
                }
              }
            }
          }
          for (int i = 0; i < EventScene.gameState.mapData.neutrals.length; i++) {
            if ((EventScene.gameState.mapData.neutrals[i] != null) &&
                    (EventScene.gameState.mapData.neutrals[i].cell == this.globalCounter - 1)) {
              // This is the same row-wrap guard for the left edge: cell - 1 from column 0 is the
              // last cell of the previous row.
              if (this.globalCounter % EventScene.gameState.mapData.cols != 0) {
                if (Enemy.activeEnemySprite[EventScene.gameState.mapData.neutrals[i].encounterIndex]) {
                  this.soundOn = true;
                  EventScene.currentStage = EventScene.gameState.mapData.neutrals[i];
                  return;
                }
              }
            }
          }
          if (this.canMoveTo[3] == 0) {
            this.x += GameConfigData.dirDeltaX[this.facing] * this.moveScale;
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
            this.globalLevel += 1;
            if (this.globalLevel > 5) {
              this.globalLevel = 0;
            }
            this.globalCounter = (short)((this.x + 12) / 24 +
                    (this.y + 12) / 24 * EventScene.gameState.mapData.cols);
            if (GameScreen.engine.eventScene.state == 1) {
              this.movementCounter += 1;
              if (this.movementCounter >= 24 / this.moveScale) {
                Enemy.items[Enemy.baseIndex + Enemy.itemOffset - 1].lineIndex -= 1;
                this.movementCounter = 0;
              }
            }
            if (!EventScene.battleMode) {
              if (this.x % 24 == 0) {
                this.mode = 0;
              }
            }
            break;
          }
          this.mode = 0;
          this.globalLevel = 3;
          break;
      }
    }
  }

  /**
   * This enters battle mode. mode becomes 1 when EventScene.isBlocked(this) is false; otherwise the
   * tank stops.
   */
  public void die() {
    EventScene.battleMode = true;
    if (!EventScene.isBlocked(this)) {
      this.mode = 1;
    } else {
      this.mode = 0;
      this.globalLevel = 3;
    }
  }

  /**
   * This leaves battle mode and stops the tank.
   */
  public void update() {
    EventScene.battleMode = false;
    this.mode = 0;
    this.globalLevel = 3;
  }

  public void setState(byte paramByte) {
    this.facing = paramByte;
  }

  /**
   * variant must be set before attackOther, which chooses damage or healing from it.
   */
  public void attack(Unit paramLD) {
    this.phase = 0;
    this.cooldown = this.attackPower;
    paramLD.variant = 1;
    paramLD.attackOther(this);
  }

  public void defendFrom(Unit paramLD) {
    this.phase = 0;
    defaultItem.computeDamage(this, paramLD);
    paramLD.variant = 2;
    paramLD.attackOther(this);
  }

  public void attackOther(Unit paramLD) {
    // The caller sets variant just before this call: attack sets 1, defendFrom sets 2.
    if (this.variant == 2) {
      if (paramLD.baseSpeed != 3) {
        // In the healing branch, lifetime records the amount actually restored, not the item's
        // damage. Example: energy 90, max 100 and damage 30 give lifetime 10 and energy 100.
        if (this.energy + defaultItem.damage < this.maxEnergy) {
          this.energy = (short)(int)(this.energy + defaultItem.damage);
          this.lifetime = (int)defaultItem.damage;
        } else {
          this.lifetime = (this.maxEnergy - this.energy);
          this.energy = this.maxEnergy;
        }
      } else {
        // The minimum base of 5 is written back into the static defaultItem, so anything that
        // reads damage later in the same action sees the raised value.
        if (defaultItem.damage < 5L) {
          defaultItem.damage = 5L;
        }
        int i = 10;
        this.chanceMiss = false;
        this.chanceHit = false;
        if (rollHit(paramLD)) {
          // The critical multiplier is in tenths. Reach 0 gives 2.0x; reach 200 gives 20 + 15 =
          // 35, which is 3.5x.
          i = 20 + 30 * paramLD.reach / 400;
        }
        // Example: level 4 and damage 20 with no critical give 12 + 20 = 32.
        this.lifetime = (3 * paramLD.level + (int)defaultItem.damage * i / 10);
        if (rollEscape(paramLD, this)) {
          this.lifetime = 0;
        }
        // energy is a short, and a hit larger than the current energy leaves it at 0 rather than
        // negative.
        this.energy = (short)(this.energy - this.lifetime);
        if (this.energy < 0) {
          this.energy = 0;
        }
      }
    } else {
      this.chanceHit = false;
      this.chanceMiss = false;
      int i = 10;
      if (rollHit(paramLD)) {
        i = 20 + 30 * paramLD.reach / 400;
      }
      // Damage is worked in tenths. The base difference is multiplied by i (10 means 1.0x) and
      // scaled by (450 - defense)/450, with every product taken before its division. Example:
      // attacker level 5, attackPower 50, own attackPower 20, defense 10, i 10 gives 105 - 6 - 10
      // = 89; then 89*10*440/450/10 = 87; plus 10 gives 97.
      this.lifetime = (2 * paramLD.level + (21 * paramLD.attackPower / 10 -
              3 * this.attackPower / 10 - this.defense) * i * (450 - this.defense) / 450 / 10);
      // This floor of 8 comes after all scaling. A negative base difference, or a defense above
      // 450 (which turns the scale negative), still deals 8. Only a successful escape roll brings
      // the hit to 0.
      if (this.lifetime < 8) {
        this.lifetime = 8;
      }
      if (rollEscape(paramLD, this)) {
        this.lifetime = 0;
      }
      this.energy = (short)(this.energy - this.lifetime);
      if (this.energy < 0) {
        this.energy = 0;
      }
    }
  }

  public void animate() {
    if (this.alive) {
      this.animation.setAction(this.frameCol);
      if (this.currentFrame != this.frameCol) {
        this.currentFrame = this.frameCol;
        this.elapsedTime = 0;
      }
      this.animation.setFrame(this.elapsedTime);
      drawSprite();
      // targetY counts down once per completed loop, on the last frame.
      if (this.targetY > 0 &&
              this.elapsedTime == this.animation.frameCount() - 1) {
        this.targetY -= 1;
      }
      this.elapsedTime = (this.elapsedTime + 1) %
              this.animation.frameCount();
      render(this.lastAction);
    }
  }

  private void drawSprite() {
    // The two calls differ only in the final flag, which frameRow chooses. The +12 puts the draw
    // point at the centre of the 24-pixel tile.
    if (this.frameRow == 1) {
      GameScreen.drawAnimation(this.animation, this.x - this.scrollX + 12,
              this.y - this.scrollY + 12, -1, true);
    } else {
      GameScreen.drawAnimation(this.animation, this.x - this.scrollX + 12,
              this.y - this.scrollY + 12, -1, false);
    }
  }

  /**
   * This moves the tank to the top-left of its current cell; for example, cols 10 and cell 23 give
   * x 72 and y 48.
   */
  public void snapToGrid() {
    this.x = ((short)(this.globalCounter % EventScene.gameState.mapData.cols * 24 * 1));
    this.y = ((short)(this.globalCounter / EventScene.gameState.mapData.cols * 24 * 1));
  }

  public void spawnAt(short paramShort, byte paramByte) {
    setState(paramByte);
    setFrame((short)-1, (short)-1);
    this.globalCounter = paramShort;
    this.x = (short)(this.globalCounter % EventScene.gameState.mapData.cols * 24 * 1);
    this.y = (short)(this.globalCounter / EventScene.gameState.mapData.cols * 24 * 1);
    // This centres the tile in the 240 by 320 view, then clamps the camera to the map edges. For
    // example, x 240 gives 240 - 120 + 12 = 132.
    this.scrollX = (short)(this.x - 120 + 12);
    if (this.scrollX < 0) {
      this.scrollX = 0;
    } else if (this.scrollX + 240 > EventScene.gameState.mapData.pixelWidth) {
      this.scrollX = (short)(EventScene.gameState.mapData.pixelWidth - 240);
    }
    this.scrollY = (short)(this.y - 160 + 12);
    if (this.scrollY < 0) {
      this.scrollY = 0;
    } else if (this.scrollY + 320 > EventScene.gameState.mapData.pixelHeight) {
      this.scrollY = (short)(EventScene.gameState.mapData.pixelHeight - 320);
    }
  }

  /**
   * This applies the same camera rule as spawnAt but keeps the current x and y.
   */
  public void resetPosition(byte paramByte) {
    setState(paramByte);
    setFrame((short)-1, (short)-1);
    this.scrollX = (short)(this.x - 120 + 12);
    if (this.scrollX < 0) {
      this.scrollX = 0;
    } else if (this.scrollX + 240 > EventScene.gameState.mapData.pixelWidth) {
      this.scrollX = (short)(EventScene.gameState.mapData.pixelWidth - 240);
    }
    this.scrollY = (short)(this.y - 160 + 12);
    if (this.scrollY < 0) {
      this.scrollY = 0;
    } else if (this.scrollY + 320 > EventScene.gameState.mapData.pixelHeight) {
      this.scrollY = (short)(EventScene.gameState.mapData.pixelHeight - 320);
    }
  }

  public void clearFireFlags() {
    for (int i = 0; i < this.canMoveTo.length; i++) {
      this.canMoveTo[i] = 0;
    }
  }

  /**
   * The index is a facing from 0 to 3, and it blocks movement that way until clearFireFlags runs.
   * Any other index throws.
   */
  public void setFireFlag(byte paramByte) {
    this.canMoveTo[paramByte] = 1;
  }

  public void levelUp() {
    // At level 99 the level stays the same; only energy and stamina are refilled, with no stat
    // growth.
    if (this.level == 99) {
      this.energy = this.maxEnergy;
      this.stamina = this.maxStamina;
    } else {
      this.level += 1;
      // The first matching threshold wins. On any other level phase2 is left alone.
      if (this.level == this.timerH) {
        this.phase2 = 2;
      } else if (this.level == this.timerJ) {
        this.phase2 = 3;
      } else if (this.level == this.timerL) {
        this.phase2 = 4;
      } else if (this.level == this.timerN) {
        this.phase2 = 5;
      } else if (this.level == this.timerP) {
        this.phase2 = 6;
      }
      // Growth depends on baseSpeed. Any other value only gains the level and gets clamped.
      switch (this.baseSpeed) {
        case 0:
          this.maxEnergy = ((short)(this.maxEnergy + 16));
          this.maxStamina = ((short)(this.maxStamina + 10));
          // Energy and stamina are refilled before clampStats, which does not touch them.
          this.energy = this.maxEnergy;
          this.stamina = this.maxStamina;
          this.attackPower = ((short)(this.attackPower + 4));
          this.defense = ((short)(this.defense + 3));
          this.speedBonus = ((short)(this.speedBonus + 3));
          this.reach = ((short)(this.reach + 2));
          this.armor = ((short)(this.armor + 2));
          this.visionRange = ((short)(this.visionRange + 3));
          // Score above the old threshold carries over. kills becomes the next threshold; for
          // example, reaching level 10 sets it to 300.
          this.score -= this.kills;
          if (this.score < 0) {
            this.score = 0;
          }
          this.kills = (100 + 20 * this.level);
          break;
        case 1:
          this.maxEnergy = ((short)(this.maxEnergy + 15));
          this.maxStamina = ((short)(this.maxStamina + 12));
          this.energy = this.maxEnergy;
          this.stamina = this.maxStamina;
          this.attackPower = ((short)(this.attackPower + 3));
          this.defense = ((short)(this.defense + 2));
          this.speedBonus = ((short)(this.speedBonus + 4));
          this.reach = ((short)(this.reach + 2));
          this.armor = ((short)(this.armor + 4));
          this.visionRange = ((short)(this.visionRange + 2));
          this.score -= this.kills;
          if (this.score < 0) {
            this.score = 0;
          }
          this.kills = (100 + 20 * this.level);
          break;
        case 2:
          this.maxEnergy = ((short)(this.maxEnergy + 18));
          this.maxStamina = ((short)(this.maxStamina + 8));
          this.energy = this.maxEnergy;
          this.stamina = this.maxStamina;
          this.attackPower = ((short)(this.attackPower + 5));
          this.defense = ((short)(this.defense + 3));
          this.speedBonus = ((short)(this.speedBonus + 2));
          this.reach = ((short)(this.reach + 4));
          this.armor = ((short)(this.armor + 2));
          this.visionRange = ((short)(this.visionRange + 1));
          this.score -= this.kills;
          if (this.score < 0) {
            this.score = 0;
          }
          this.kills = (100 + 20 * this.level);
          break;
      }
      clampStats();
    }
  }

  public void clampStats() {
    // armor and visionRange are capped at 777 and the other stats at 9999. All of them are floored
    // at 0.
    this.maxEnergy = ((short)Math.max(0, Math.min(this.maxEnergy, 9999)));
    this.maxStamina = ((short)Math.max(0, Math.min(this.maxStamina, 9999)));
    this.attackPower = ((short)Math.max(0, Math.min(this.attackPower, 9999)));
    this.defense = ((short)Math.max(0, Math.min(this.defense, 9999)));
    this.speedBonus = ((short)Math.max(0, Math.min(this.speedBonus, 9999)));
    this.reach = ((short)Math.max(0, Math.min(this.reach, 9999)));
    this.armor = ((short)Math.max(0, Math.min(this.armor, 777)));
    this.visionRange = ((short)Math.max(0, Math.min(this.visionRange, 777)));
  }

  public void drawEntity() {
    int i = 0;
    int j = 0;
    int k = 0;
    int m = 0;
    // This is the target slot of the current missile. It picks the spawnOffsets row, except for an
    // attack aimed at side 1, which always uses row 1.
    byte b = GameScene.missiles[GameScene.missileIndex].spriteIndex;
    switch (this.mode) {
      case 8:
        if (GameScreen.engine.gameScene.phase == 1) {
          if (defaultItem.target == 1) {
            if (defaultItem.isAttack) {
              // i and j slide the sprite from its home point (240 - frame x, frame y) toward the
              // target point (spawn x + 48, spawn y) in quarters of GameScene.timer. At timer 0
              // both are 0. At timer 4 the sprite stands exactly where modes 2 and 3 draw it.
              i =
                      ((240 - spawnOffsets[1][0] -
                              frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][0] - 48) *
                              GameScene.timer / 4);
              j = ((frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][1] -
                      spawnOffsets[1][1]) * GameScene.timer / 4);
            } else {
              i =
                      ((240 - spawnOffsets[b][0] -
                              frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][0] - 48) *
                              GameScene.timer / 4);
              j = ((frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][1] -
                      spawnOffsets[b][1]) * GameScene.timer / 4);
            }
          }
        } else if ((GameScreen.engine.gameScene.phase == 0) && (!this.active)) {
          i =
                  ((240 - spawnOffsets[b][0] -
                          frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][0] - 48) *
                          GameScene.timer / 4);
          j = ((frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][1] -
                  spawnOffsets[b][1]) * GameScene.timer / 4);
        }
        break;
    }
    // The row is picked by how many layers exist, and the column counts back from the end. With
    // partySize 3 and layerIndex 0 this reads frameTable[2][2]. layerIndex must stay below
    // partySize.
    this.turnCount2 = ((short)(frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][1] - j));
    switch (this.mode) {
      case 2:
        if (!this.active) {
          this.turnCount2 = GameScene.missiles[GameScene.missileIndex].turnCount2;
        }
        break;
      case 3:
        if (defaultItem.target == 1) {
          if (defaultItem.isAttack) {
            this.turnCount2 = spawnOffsets[1][1];
          } else {
            this.turnCount2 = GameScene.missiles[GameScene.missileIndex].turnCount2;
          }
        }
        break;
    }
    GameScene.sprites[this.baseSpeed].setAction(this.frameCol);
    // targetX plays the role for battle sprites that currentFrame plays on the map: a frame change
    // restarts the cycle at time 0.
    if (this.targetX != this.frameCol) {
      this.targetX = this.frameCol;
      this.elapsedTime = 0;
    }
    GameScene.sprites[this.baseSpeed].setFrame(this.elapsedTime);
    // Modes not listed here leave k and m at 0, so the sprite draws at the origin. The same
    // happens in modes 2, 3 and 11 when the battle phase is neither 0 nor 1.
    switch (this.mode) {
      case 2:
      case 3:
      case 11:
        if (GameScreen.engine.gameScene.phase == 0) {
          if (!this.active) {
            k = (spawnOffsets[b][0] + 48);
            m = spawnOffsets[b][1];
          } else {
            k =
                    (240 -
                            frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][0]);
            m = frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][1];
          }
        } else if (GameScreen.engine.gameScene.phase == 1) {
          if (defaultItem.target == 1) {
            if (defaultItem.isAttack) {
              k = (spawnOffsets[1][0] + 48);
              m = spawnOffsets[1][1];
            } else {
              k = (spawnOffsets[b][0] + 48);
              m = spawnOffsets[b][1];
            }
          } else if (defaultItem.target == 0) {
            k =
                    (240 - frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][0]);
            m = frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][1];
          }
        }
        break;
      case 4:
      case 10:
        // Modes 4 and 10 draw 10 pixels right of the home point.
        k = (240 - frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][0] + 10);
        m = frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][1];
        break;
      case 5:
      case 6:
      case 9:
      case 12:
      case 13:
      case 14:
      case 15:
        k = (240 - frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][0]);
        m = frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][1];
        break;
      case 8:
        k = (240 - frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][0] - i);
        m = (frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][1] - j);
    }
    GameScreen.drawAnimation(GameScene.sprites[this.baseSpeed], k, m, -1, false);
    this.elapsedTime = (this.elapsedTime + 1) % GameScene.sprites[this.baseSpeed].frameCount();
  }

  public void onIdle() {
    drawEffect(240 - frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][0],
            frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][1]);
    switch (this.mode) {
      case 4:
      case 10:
        if (this.chanceMiss) {
          drawFrameAt(240 - frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][0],
                  frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][1],
                  GameScreen.buttonImages[3], this.counter);
        } else if ((this.chanceHit) && (this.counter >= 8)) {
          // This is reached only with chanceHit set and counter at 8 or more. Earlier frames of a
          // critical hit show the normal image below.
          drawNumber(this.lifetime,
                  240 - frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][0],
                  frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][1],
                  GameScreen.buttonImages[5], this.counter);
        } else {
          drawNumber(this.lifetime,
                  240 - frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][0],
                  frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][1],
                  GameScreen.buttonImages[4], this.counter);
        }
        // counter drives the popup and advances once per call in this mode.
        this.counter++;
        break;
      case 5:
      case 9:
        // This shows only during a mode-14 action by the current unit, and only for buffs or for
        // units with the selected unit's baseSpeed.
        if ((GameScene.currentUnit.mode == 14) &&
                ((defaultItem.isBuff) || (((Unit) GameScene.selectedUnit).baseSpeed == this.baseSpeed))) {
          drawNumber(this.lifetime,
                  240 - frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][0],
                  frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][1],
                  GameScreen.buttonImages[6], this.counter);
          this.counter++;
        }
        break;
      case 14:
        if ((defaultItem.isBuff) ||
                (((Unit) GameScene.selectedUnit).baseSpeed == this.baseSpeed)) {
          drawNumber(this.lifetime,
                  240 - frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][0],
                  frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][1],
                  GameScreen.buttonImages[6], this.counter);
          this.counter++;
        }
        break;
      case 15:
        if (this.lastX > 0) {
          // Two numbers are stacked, with lastX 20 pixels above lastY. Each one advances counter,
          // so it moves twice per frame when both are shown.
          drawNumber(this.lastX,
                  240 - frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][0],
                  frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][1] - 20,
                  GameScreen.buttonImages[6], this.counter);
          this.counter++;
        }
        if (this.lastY > 0) {
          drawNumber(this.lastY,
                  240 - frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][0],
                  frameTable[(GameScreen.partySize - 1)][(GameScreen.partySize - (this.layerIndex + 1))][1],
                  GameScreen.buttonImages[6], this.counter);
          this.counter++;
        }
        break;
    }
  }

  public void drawEffect(int paramInt1, int paramInt2) {
    switch (this.mode) {
      case 4:
        // bossUnit mode 3 uses the item's own effect; mode 2 uses the fixed effect sprite 14.
        if (GameScene.bossUnit.mode == 3) {
          // The effect is stepped by currentUnit.phase and stops drawing after its last frame.
          if (GameScene.currentUnit.phase < GameScene.effectSprites[Unit.defaultItem.range].frameCount()) {
            GameScreen.drawAnimation(GameScene.effectSprites[Unit.defaultItem.range], paramInt1, paramInt2,
                    GameScene.currentUnit.phase, true);
          }
        } else if (GameScene.bossUnit.mode == 2) {
          if (GameScene.currentUnit.phase < GameScene.effectSprites[14].frameCount()) {
            GameScreen.drawAnimation(GameScene.effectSprites[14], paramInt1, paramInt2, GameScene.currentUnit.phase, true);
          }
        }
        break;
      case 5:
      case 14:
        if ((GameScene.currentUnit.mode == 14) &&
                ((defaultItem.isBuff) || (((Unit) GameScene.selectedUnit).baseSpeed == this.baseSpeed))) {
          if (GameScene.currentUnit.phase < GameScene.effectSprites[Unit.defaultItem.range].frameCount()) {
            GameScreen.drawAnimation(GameScene.effectSprites[Unit.defaultItem.range], paramInt1, paramInt2,
                    GameScene.currentUnit.phase, false);
          }
        }
        break;
      case 10:
        if (GameScene.currentUnit.phase < GameScene.effectSprites[Unit.defaultItem.range].frameCount()) {
          GameScreen.drawAnimation(GameScene.effectSprites[Unit.defaultItem.range], paramInt1, paramInt2,
                  GameScene.currentUnit.phase, true);
        }
        break;
      case 15:
        if (GameScene.currentUnit.phase < GameScene.effectSprites[1].frameCount()) {
          if ((GameScreen.shopItem.hp != 0) && (GameScreen.shopItem.attack != 0)) {
            GameScreen.drawAnimation(GameScene.effectSprites[1], paramInt1, paramInt2,
                    GameScene.currentUnit.phase, false);
          } else {
            if ((GameScreen.shopItem.hp != 0) && (GameScreen.shopItem.attack == 0)) {
              GameScreen.drawAnimation(GameScene.effectSprites[1], paramInt1, paramInt2,
                      GameScene.currentUnit.phase, false);
            } else if ((GameScreen.shopItem.hp == 0) && (GameScreen.shopItem.attack != 0)) {
              GameScreen.drawAnimation(GameScene.effectSprites[1], paramInt1, paramInt2,
                      GameScene.currentUnit.phase, false);
            } else {
              GameScreen.drawAnimation(GameScene.effectSprites[1], paramInt1, paramInt2,
                      GameScene.currentUnit.phase, false);
            }
          }
        }
        break;
    }
  }
}
