import java.util.Vector;

import javax.microedition.lcdui.Image;

public class EventScene extends GameScreen {
    public Vector activeNotes = new Vector();
    public Vector overlayEffects = new Vector();
    static String[][] currentStrings = null;
    static byte stageIndex;
    public static byte fileVersion = 0;
    static Image[] cgImages;
    public static MapRenderer gameState;
    public static boolean battleMode = false;
    public static byte menuIndex = 0;
    /**
     * Runs one step of a scripted event. Setting event.active marks the event as finished. Cases
     * that leave it false, such as the countdowns and effect waits, stay pending for later calls.
     */
    private void applyEvent(ItemStats event) {
        // Events whose range kindA..rankB does not include the current mode are marked done with
        // no effect. With kindA 3, rankB 5 and globalMode 6, the event is skipped.
        if (Unit.globalMode < event.kindA || Unit.globalMode > event.rankB) {
            event.active = true;
            return;
        }
        Enemy enemy = null;
        Enemy temp = null;
switch (event.power) {
case 0: {                                                                                
                if (event.tier == 0) {
                    if (event.cost == 0) {
                      
                        Unit unit = party[event.cost];
                        if (unit != null) {
                            // targetY of -1 means no countdown is running. Only then is it loaded
                            // from hpValue, so repeated calls do not restart a countdown already
                            // in progress.
                            if (unit.targetY == -1) {
                                unit.targetY = event.hpValue;
                            }
                            unit.gridX = (short) event.elemB;
                            unit.setScale((byte) 4, false);
                            unit.digitCount(event.quality);
                            
                            if (event.lineIndex == 0) {
                                unit.update();
                                unit.mode = 0;
                                // The step finishes when the countdown and elapsedTime both reach
                                // zero. It also finishes at once when hpValue was -1 and targetY
                                // therefore stayed idle.
                                if (unit.targetY == 0 && unit.elapsedTime == 0) {
                                    event.active = true;
                                } else if (unit.targetY == -1) {
                                    event.active = true;
                                }
                            } else {
                                if (!battleMode) {
                                    unit.die();
                                } else {
                                    unit.onSpawn();
                                }
                            }
                            if (event.active) {
                                // On completion, savedScale replaces the temporary scale 4 and the
                                // countdown returns to idle (-1).
                                unit.setScale(unit.savedScale, false);
                                unit.targetY = -1;
                                // gridX 0 clears the frame with -1,-1. Any other value keeps the
                                // event's final frame, and elapsedTime is taken from column 1 of
                                // that frame's data minus one.
                                if (unit.gridX == 0) {
                                    unit.setFrame((short) -1, (short) -1);
                                } else {
                                    unit.setFrame((short) event.star, (short) event.elemA);
                                    if (Tank.animation != null) {
                                        unit.elapsedTime = Tank.animation.frameData[unit.frameCol][1] - 1;
                                    }
                                }
                            } else {
                                unit.setFrame((short) event.star, (short) event.elemA);
                            }
                        } else {
                            event.active = true;
                        }
                        break;
                    } else if (event.cost == 1) {                         
                        // Costs 1 and 2 address the two reserved slots counted back from the end
                        // of the enemy array. With 10 slots and defaultSlotCount 4, cost 1 is
                        // index 7 and cost 2 is index 8. Case 2 fills these same indexes.
                        enemy = gameState.mapData.enemies[gameState.mapData.enemies.length -(GameConfig.defaultSlotCount - 1)];
                    } else if (event.cost == 2) {                         
                        enemy = gameState.mapData.enemies[gameState.mapData.enemies.length -(GameConfig.defaultSlotCount - 2)];
                    }
                    if (enemy != null) {
                        if (enemy.targetY == -1) {
                            enemy.targetY = event.hpValue;
                        }
                        enemy.gridX = (short) event.elemB;
                        enemy.setScale((byte) 4, false);
                        enemy.digitCount(event.quality);
                        
                        if (event.lineIndex == 0) {
                            enemy.update();
                            enemy.mode = 0;

                            // Records the enemy's cell under its cost after the update. Case 1
                            // writes the same table.
                            Enemy.counts[event.cost] = enemy.cell;
                            if (enemy.targetY == 0 && enemy.elapsedTime == 0) {
                                event.active = true;
                            } else if (enemy.targetY == -1) {
                                event.active = true;
                            }
                        } else {
                            if (!enemy.keepMoving) {
                                enemy.die();
                            } else {
                                enemy.onSpawn();
                            }
                        }
                        if (event.active) {
                            enemy.setScale(enemy.savedScale, false);
                            enemy.targetY = -1;
                            if (enemy.gridX == 0) {
                                enemy.setFrame((short) -1, (short) -1);
                            } else {
                                enemy.setFrame((short) event.star, (short) event.elemA);
                               
                                enemy.elapsedTime = Enemy.animations[enemy.layer].frameData[enemy.frameCol][1] - 1;
                                if (Enemy.animations[enemy.layer] != null) {
                                	enemy.elapsedTime = Enemy.animations[enemy.layer].frameData[enemy.frameCol][1] - 1;
                                }
                            }
                        } else {
                            enemy.setFrame((short) event.star, (short) event.elemA);
                        }                       
                    } else {
                        event.active = true;
                    }
                    break;
                } else {                                    
                    
                    // A nonzero tier applies the step to every enemy whose routeIndex equals cost.
                    // The loop bound excludes the last two array slots. An empty slot marks the
                    // event done, but the loop still goes on to later slots.
                    for (int i = 0; i < gameState.mapData.enemies.length - 2; i++) {
                        if (gameState.mapData.enemies[i] != null) {
                            if (gameState.mapData.enemies[i].routeIndex == event.cost) {
                                if (gameState.mapData.enemies[i].targetY == -1) {
                                    gameState.mapData.enemies[i].targetY = event.hpValue;
                                }
                                gameState.mapData.enemies[i].gridX = (short) event.elemB;
                                gameState.mapData.enemies[i].setScale((byte) 4, false);
                                gameState.mapData.enemies[i].digitCount(event.quality);
                                if (event.lineIndex == 0) {
                                    gameState.mapData.enemies[i].update();
                                    gameState.mapData.enemies[i].mode = 0;
                                    Enemy.counts[event.cost] = gameState.mapData.enemies[i].cell;
                                    if (gameState.mapData.enemies[i].targetY == 0 && gameState.mapData.enemies[i].elapsedTime == 0) {
                                        event.active = true;
                                    } else if (gameState.mapData.enemies[i].targetY == -1) {
                                        event.active = true;
                                    }
                                } else {
                                    if (!gameState.mapData.enemies[i].keepMoving) {
                                        gameState.mapData.enemies[i].die();
                                    } else {
                                        gameState.mapData.enemies[i].onSpawn();
                                    }
                                }
                                if (event.active) {
                                    gameState.mapData.enemies[i].setScale(gameState.mapData.enemies[i].savedScale, false);
                                    gameState.mapData.enemies[i].targetY = -1;
                                    if (gameState.mapData.enemies[i].gridX == 0) {
                                        gameState.mapData.enemies[i].setFrame((short) -1, (short) -1);
                                    } else {
                                        gameState.mapData.enemies[i].setFrame((short) event.star, (short) event.elemA);
                                        if (Enemy.animations[gameState.mapData.enemies[i].layer] != null) {
                                            gameState.mapData.enemies[i].elapsedTime = Enemy.animations[gameState.mapData.enemies[i].layer].frameData[gameState.mapData.enemies[i].frameCol][1] - 1;
                                        }
                                    }
                                } else {
                                    gameState.mapData.enemies[i].setFrame((short) event.star, (short) event.elemA);
                                }
                            }
                        } else {
                            event.active = true;
                        }
                    }
                    break;
                }
            }
case 1: {                                           
                if (event.tier == 0) {                                 
                    party[event.cost].active3 = true;
                    Unit unit = party[event.cost];
                    if (unit != null) {
                        unit.globalCounter = event.atkValue;
                        // Cell to pixels on 24-pixel tiles, evaluated as (cell % cols) * 24. With
                        // cell 53 and 20 columns, x = 13*24 = 312 and y = 2*24 = 48.
                        unit.x = (short) (unit.globalCounter % gameState.mapData.cols * 24);
                        unit.y = (short) (unit.globalCounter / gameState.mapData.cols * 24);
                        if (unit.targetY == -1) {
                            unit.targetY = event.hpValue;
                        }
                        unit.gridX = (short) event.elemB;
                        if (unit.targetY == 0 && unit.elapsedTime == 0) {
                            event.active = true;
                        } else if (unit.targetY == -1) {
                            event.active = true;
                        }
                        if (event.active) {
                            unit.targetY = -1;
                            if (unit.gridX == 0) {
                                unit.setFrame((short) -1, (short) -1);
                            } else {
                                unit.setFrame((short) event.star, (short) event.elemA);
                                unit.elapsedTime = Enemy.animations[unit.layer].frameData[unit.frameCol][1] - 1;
                            }
                        } else {
                            unit.setFrame((short) event.star, (short) event.elemA);
                        }
                    } else {
                        event.active = true;
                    }
                    break;
                } else {                                    
                    // Entities on this route are split by drawMode. Mode 1 goes to used/counts,
                    // and any other mode goes to unusedFlags/spareCounts. Both are keyed by cost.
                    for (int i = 0; i < gameState.mapData.entities.length; i++) {
                        if (gameState.mapData.entities[i].routeIndex == event.cost &&
                                gameState.mapData.entities[i].drawMode == 1) {
                            Enemy.used[event.cost] = true;
                            Enemy.counts[event.cost] = event.atkValue;
                        } else if (gameState.mapData.entities[i].routeIndex == event.cost &&
                                gameState.mapData.entities[i].drawMode != 1) {
                            Enemy.unusedFlags[event.cost] = true;
                            Enemy.spareCounts[event.cost] = event.atkValue;
                        }
                    }
                    for (int i = 0; i < gameState.mapData.enemies.length - 2; i++) {
                        if (gameState.mapData.enemies[i] != null) {
                            if (gameState.mapData.enemies[i].routeIndex == event.cost) {
                                gameState.mapData.enemies[i].cell = event.atkValue;
                                gameState.mapData.enemies[i].x = 
                                        (short) (gameState.mapData.enemies[i].cell % gameState.mapData.cols * 24);
                                gameState.mapData.enemies[i].y = 
                                        (short) (gameState.mapData.enemies[i].cell / gameState.mapData.cols * 24);
                                if (gameState.mapData.enemies[i].targetY == -1) {
                                    gameState.mapData.enemies[i].targetY = event.hpValue;
                                }
                                gameState.mapData.enemies[i].gridX = (short) event.elemB;
                                if (gameState.mapData.enemies[i].targetY == 0 && gameState.mapData.enemies[i].elapsedTime == 0) {
                                    event.active = true;
                                } else if (gameState.mapData.enemies[i].targetY == -1) {
                                    event.active = true;
                                }
                                if (event.active) {
                                    gameState.mapData.enemies[i].targetY = -1;
                                    if (gameState.mapData.enemies[i].gridX == 0) {
                                        gameState.mapData.enemies[i].setFrame((short) -1, (short) -1);
                                    } else {
                                        gameState.mapData.enemies[i].setFrame((short) event.star, (short) event.elemA);
                                        gameState.mapData.enemies[i].elapsedTime = 
                                                Enemy.animations[gameState.mapData.enemies[i].layer].frameData[gameState.mapData.enemies[i].frameCol][1] - 1;
                                    }
                                } else {
                                    gameState.mapData.enemies[i].setFrame((short) event.star, (short) event.elemA);
                                }
                            }
                        } else {
                            event.active = true;
                        }
                    }
                    break;
                }
            }
case 2: {                                                
                if (event.cost == 1) {                   
                    // The old animation is dropped first, so the following null check always loads
                    // a fresh one.
                    if (Enemy.animations[event.cost] != null) {                  
                        Enemy.animations[event.cost] = null;
                    }
                    if (Enemy.animations[event.cost] == null) {                  
                        Enemy.animations[event.cost] = new Animation2("/npcSpx/" + party[event.cost].scale + ".sprite", loadImage("/npcSpx/" + party[event.cost].scale + ".png"));
                    }
                    temp = new Enemy();                  
                    // Route indexes 201 and 202 tag the two companions. Case 3 clears the matching
                    // Enemy.used flags with tier 0 and cost 1 or 2.
                    temp.routeIndex = 201;
                    temp.cell = Tank.globalCounter;
                    // The companion appears at party[0]'s pixel position.
                    temp.x = party[0].x;
                    temp.y = party[0].y;
                    temp.drawMode = 1;
                    temp.layer = 1;
                    temp.setFrame((short) -1, (short) -1);
                    
                    gameState.mapData.enemies[gameState.mapData.enemies.length -(GameConfig.defaultSlotCount - 1)] = temp;
                    Enemy.used[201] = true;
                } else if (event.cost == 2) {                    
                    if (Enemy.animations[event.cost] != null) {                  
                        Enemy.animations[event.cost] = null;
                    }
                    if (Enemy.animations[event.cost] == null) {                   
                        Enemy.animations[event.cost] = new Animation2("/npcSpx/" + 18 + ".sprite", loadImage("/npcSpx/" + 18 + ".png"));
                    }
                    temp = new Enemy();                  
                    temp.routeIndex = 202;
                    temp.cell = Tank.globalCounter;
                    temp.x = party[0].x;
                    temp.y = party[0].y;
                    temp.drawMode = 1;
                    temp.layer = 2;
                    temp.setFrame((short) -1, (short) -1);
                    gameState.mapData.enemies[gameState.mapData.enemies.length -(GameConfig.defaultSlotCount - 2)] = temp;
                    Enemy.used[202] = true;
                }
                event.active = true;
                break;
            }
// Case 3 clears the presence flags that cases 1 and 2 set. Tier 0 uses the fixed companion flags,
// and any other tier uses the route's entity flags.
case 3: {                                              
                if (event.tier == 0) {
                    if (event.cost == 0) {
                        party[event.cost].active3 = false;
                    } else if (event.cost == 1) {
                        Enemy.used[201] = false;
                    } else if (event.cost == 2) {
                        Enemy.used[202] = false;
                    }
                } else {                                    
                    for (int i = 0; i < gameState.mapData.entities.length; i++) {
                        if (gameState.mapData.entities[i].routeIndex == event.cost &&
                                gameState.mapData.entities[i].drawMode == 1) {
                            Enemy.used[event.cost] = false;
                        } else if (gameState.mapData.entities[i].routeIndex == event.cost &&
                                gameState.mapData.entities[i].drawMode != 1) {
                            Enemy.unusedFlags[event.cost] = false;
                        }
                    }
                }
                event.active = true;
                break;
            }
case 4: {                                                
                ((Tank)party[event.cost]).visible = true;
                // partySize and count both grow by one per call, so running this twice for the
                // same member counts it twice.
                partySize++;
                count++;
                event.active = true;
                break;
            }
case 5:
case 6:
case 7:
            {
                // Reset first so that, when no layer matches defValue, no earlier text is left in
                // place.
                currentStrings = null;
                for (int i = 0; i < Enemy.layers.length; i++) {
                	if (event.defValue == Enemy.layers[i].id) {
                        currentStrings = Enemy.layers[i].strings;
                        break;
                    }
                }
                
                switch (event.power) {
                case 5:
                	changeState(state,(byte) 3);
                	break;
                case 6:  
                	// Only these five mode and sprite-kind pairs load a CG image, one index each.
                	// State 48 is entered whether or not an image was loaded.
                	if(Unit.globalMode == 0 && Enemy.sprites[Enemy.baseIndex+Enemy.slot-1].spriteKind == 1){
                		int[] cgindex = {0};
                		loadImages(cgImages,cgindex,"CG");
                	}else
                	if(Unit.globalMode == 0 && Enemy.sprites[Enemy.baseIndex+Enemy.slot-1].spriteKind == 13){
                		int[] cgindex = {1};
                		loadImages(cgImages ,cgindex,"CG");
                	} else
                	if(Unit.globalMode == 16 && Enemy.sprites[Enemy.baseIndex+Enemy.slot-1].spriteKind == 10){
                		int[] cgindex = {2};
                		loadImages(cgImages ,cgindex,"CG");
                	} else
                	if(Unit.globalMode == 23 && Enemy.sprites[Enemy.baseIndex+Enemy.slot-1].spriteKind == 5){
                		int[] cgindex = {3};
                		loadImages(cgImages ,cgindex,"CG");
                	} else
                	if(Unit.globalMode == 44 && Enemy.sprites[Enemy.baseIndex+Enemy.slot-1].spriteKind == 22){
                		int[] cgindex = {4};
                		loadImages(cgImages ,cgindex,"CG");
                	}	

                	changeState(state,(byte) 48);                	
                	break;
                case 7:                                       
                	changeState(state,(byte) 47);
                	break;
                }
                
                event.active = true;
                break;
            }
case 8: {        
                // Scroll the view step by step along the event's direction
                if (Tank.reserve == 0 && Tank.shotTimer == 0) {
                    Tank.reserve = Tank.scrollX;
                    Tank.shotTimer = Tank.scrollY;
                }
                switch (event.dirA) {
                case 0:
                case 2:
                    Tank.shotTimer += event.dirB * GameConfig.dirY[event.dirA];
                    // The target keeps moving even when it leaves the range, but scrollY only
                    // follows while it stays within 0..pixelHeight-320. With pixelHeight 640,
                    // scrollY stays between 0 and 320.
                    if (Tank.shotTimer >= 0 && Tank.shotTimer <= gameState.mapData.pixelHeight - 320) {
                        Tank.scrollY = Tank.shotTimer;
                    }
                    break;
                case 1:
                case 3:
                    Tank.reserve += event.dirB * GameConfig.dirX[event.dirA];
                    // Same rule horizontally: scrollX only follows while reserve stays within
                    // 0..pixelWidth-240.
                    if (Tank.reserve >= 0 && Tank.reserve <= gameState.mapData.pixelWidth - 240) {
                        Tank.scrollX = Tank.reserve;
                    }
                    break;
                }
                // range counts the remaining steps, one per call. At zero both temporaries go back
                // to 0 so the next scroll event reseeds from the current view.
                event.range--;
                if (event.range <= 0) {
                    Tank.reserve = 0;
                    Tank.shotTimer = 0;
                    event.active = true;
                }
                break;
            }
case 9: {                                                  
                dealCards(true,event.cooldownType, event.slotCounts);
                event.active = true;
                break;
            }
case 10: {                                             
                // The next state is read from atkValue before the text advances and the scene
                // switches.
                short nextState = event.atkValue;
                advanceText(event.delay);
                party[0].setState(nextState,event.quality);
                Unit.soundOn = false;
                engine.sceneManager.switchTo(this, engine.targetScene,(byte) 1);
                event.active = true;
                break;
            }
case 11: {                                          
                // selectedIndex of -1 means no wait is running. The wait kind is offset by 5 for
                // hidden events: isHidden with kindB 2 gives 7.
                if (selectedIndex == -1) {
                    waitKind = (byte) ((event.isHidden ? 5 : 0) + event.kindB);
                    selectedIndex = event.hpValue;
                    // An hpValue of -1 ends the event without starting a wait.
                    if (selectedIndex == -1) {
                        event.active = true;
                        break;
                    }
                }
                // The wait ends once selectedIndex reaches 0. Both fields are then reset so the
                // next case 11 event starts fresh.
                if (selectedIndex == 0) {
                    event.active = true;
                }
                if (event.active) {
                    waitKind = 0;
                    selectedIndex = -1;
                }
                break;
            }
case 12: {                          
                // enabled makes effect creation happen only once per event. The effect is tagged
                // in left with the current index so later calls can find it again.
                if (!event.enabled) {
                    SpriteAnimation eff = new SpriteAnimation();
                    eff.left = (short) (Enemy.baseIndex + Enemy.slot - 1);
                    activeNotes.addElement(eff);
                    // Here the position is given in tiles and scaled by 24. Case 21 stores the
                    // same fields as raw pixels.
                    eff.posX = (short) (event.mpCost * 24);
                    eff.posY = (short) (event.duration * 24); 
                    eff.originX = event.healAmount;
                    eff.originY = event.damageBonus;
                    eff.direction = event.star;
                    eff.loopsLeft = event.hpValue;
                    eff.mirrored = event.elemA;

                    // SpriteAnimation.sprite is static, so every new effect replaces the sprite
                    // for all effects.
                    SpriteAnimation.sprite = new Animation2("/effect/" + eff.originY + ".sprite", loadImage("/effect/" + eff.originX + ".png"));
                    eff.active = true;

                    event.enabled = true;
                }
                for (int i = 0; i < activeNotes.size(); i++) {
                    SpriteAnimation eff = (SpriteAnimation) activeNotes.elementAt(i);
                    if ((Enemy.baseIndex + Enemy.slot - 1) == eff.left) {
                        // The event ends when the effect has no loops left, and the effect is then
                        // switched off. Only the first effect with a matching tag is checked.
                        if (eff.loopsLeft == 0) {
                            event.active = true;
                        }
                        if (event.active) {
                            eff.active = false;
                        }
                        break;
                    }
                }
                break;
            }
case 13: {              
                stageIndex = event.targetType;
                // Stages 2 to 5 set subState 2 before state 18 is entered.
                if (stageIndex == 2 || stageIndex == 3 ||
                        stageIndex == 4 || stageIndex == 5) {
                    subState = 2;
                }
                changeState(state,(byte) 18);
                event.active = true;
                break;
            }
case 14: {                       
                if (event.areaType == 0) {                              
                    // flags gives the repeat count. Zero or less runs nothing, and the event is
                    // still marked done.
                    for (int i = 0; i < event.flags; i++) {
                        onCancel(event.rangeBonus);
                    }
                } else {                                    
                    for (int i = 0; i < event.flags; i++) {
                        onSelect(event.rangeBonus);
                    }
                }
                event.active = true;
                break;
            }
case 15: {                                  
                if (event.areaType == 0) {                              
                    // Subtraction stops at 0: with maxTicks 3 and flags 5 the result is 0.
                    Tank.maxTicks = Tank.maxTicks - event.flags < 0 ? 0 : Tank.maxTicks - event.flags;
                } else {                                    
                    Tank.maxTicks += event.flags;
                }
                event.active = true;
                break;
            }
case 16: {                                            
                for (int i = 0; i < partySize; i++) {
                    party[i].levelUp();
                }
                event.active = true;
                break;
            }
case 17: {                                      
                speedLevel = 7;
                speedTarget = 7;
                playSound(speedLevel, -1);
                scrollIndex = 0;
                changeState(state,(byte) 46);
                event.active = true;
                break;
            }
case 18: {                                               
                Enemy temp_enemy = null;
                if (event.tier == 0) {                                    
                    if (event.cost == 0) {
                        Unit unit = party[event.cost];
                        if (unit != null) {
                            // The stored action is one less than the event's layer.
                            unit.lastAction = (byte) (event.layer - 1);
                            // waitTime of -1 means idle. The first call resets the frame and loads
                            // the wait from hpValue. An hpValue of -1 ends the event at once.
                            if (unit.waitTime == -1) {
                                unit.frameIndex = 0;
                                unit.waitTime = event.hpValue;
                                if (unit.waitTime == -1) {
                                    event.active = true;
                                    // This break leaves the whole switch.
                                    break;
                                }
                            }
                            // The action is finished when both the wait and the frame index are
                            // back at 0. The actor is then returned to idle.
                            if (unit.waitTime == 0 && unit.frameIndex == 0) {
                                event.active = true;
                            }
                            if (event.active) {
                                unit.lastAction = -1;
                                unit.frameIndex = 0;
                                unit.waitTime = -1;
                            }
                        } else {
                            event.active = true;
                        }

                        break;
                    } else if (event.cost == 1) {                         
                        temp_enemy = gameState.mapData.enemies[gameState.mapData.enemies.length -(GameConfig.defaultSlotCount - 1)];
                    } else if (event.cost == 2) {                         
                        temp_enemy = gameState.mapData.enemies[gameState.mapData.enemies.length -(GameConfig.defaultSlotCount - 2)];
                    }
                    if (temp_enemy != null) {
                        temp_enemy.lastAction = (byte) (event.layer - 1);
                        if (temp_enemy.waitTime == -1) {
                            temp_enemy.frameIndex = 0;
                            temp_enemy.waitTime = event.hpValue;
                            if (temp_enemy.waitTime == -1) {
                                event.active = true;
                                break;
                            }
                        }
                        if (temp_enemy.waitTime == 0 && temp_enemy.frameIndex == 0) {
                            event.active = true;
                        }
                        if (event.active) {
                            temp_enemy.lastAction = -1;
                            temp_enemy.frameIndex = 0;
                            temp_enemy.waitTime = -1;
                        }
                    } else {
                        event.active = true;
                    }
                } else {                                    
                    for (int i = 0; i < gameState.mapData.enemies.length - 2; i++){
                        if (gameState.mapData.enemies[i] != null) {
                            if (gameState.mapData.enemies[i].routeIndex == event.cost) {
                                gameState.mapData.enemies[i].lastAction = (byte) (event.layer - 1);
                                if (gameState.mapData.enemies[i].waitTime == -1) {
                                    gameState.mapData.enemies[i].frameIndex = 0;
                                    gameState.mapData.enemies[i].waitTime = event.hpValue;
                                    // This break leaves only the enemy loop, so later enemies on
                                    // the route are not started. The case then ends at its own
                                    // break.
                                    if (gameState.mapData.enemies[i].waitTime == -1) {
                                        event.active = true;
                                        break;
                                    }
                                }
                                if (gameState.mapData.enemies[i].waitTime == 0 && gameState.mapData.enemies[i].frameIndex == 0) {
                                    event.active = true;
                                }
                                if (event.active) {
                                    gameState.mapData.enemies[i].lastAction = -1;
                                    gameState.mapData.enemies[i].frameIndex = 0;
                                    gameState.mapData.enemies[i].waitTime = -1;
                                }
                            }
                        } else {
                            event.active = true;
                        }
                    }
                }
                break;
            }
case 19: {                                  
                // areaType 0 subtracts flags and any other value adds it.
                int symbol = 0;
                if (event.areaType == 0) {
                    symbol = -1;
                } else {
                    symbol = 1;
                }
                Unit unit = party[event.cost];
                switch (event.rangeBonus) {
                    case 1:
                        unit.level += symbol * event.flags;
                        // The level is clamped to 0..99 before the byte cast so it cannot wrap.
                        // For example, 95 plus 10 gives 99.
                        unit.level = (byte) Math.max(0, Math.min(unit.level, 99));
                        break;
                    case 2:
                        unit.energy += symbol * event.flags;
                        unit.energy = (short) Math.max(0, Math.min(unit.maxEnergy, 9999));
                        break;
                    case 3:
                        unit.stamina += symbol * event.flags;
                        unit.stamina = (short) Math.max(0, Math.min(unit.maxStamina, 9999));
                        break;
                    case 4:
                        unit.attackPower += symbol * event.flags;
                        break;
                    case 5:
                        unit.defense += symbol * event.flags;
                        break;
                    case 6:
                        unit.speedBonus += symbol * event.flags;
                        break;
                    case 7:
                        unit.reach += symbol * event.flags;
                        break;
                    case 8:
                        unit.armor += symbol * event.flags;
                        break;
                    case 9:
                        unit.visionRange += symbol * event.flags;
                        break;
                    case 10:
                        unit.score += symbol * event.flags;
                        // Score is floored at 0 but has no upper bound here.
                        if (unit.score < 0) {
                            unit.score = 0;
                        }
                        break;
                }
                ((Tank)unit).clampStats();
                event.active = true;
                break;
            }
case 20: {                                                         
                if (event.visible) {
                    // visible sets or clears the presence flags of every entity on the map.
                    // drawMode picks which table each flag goes to.
                    for (int i = 0; i < gameState.mapData.entities.length; i++) {
                        if (gameState.mapData.entities[i].drawMode == 1) {
                            Enemy.used[gameState.mapData.entities[i].routeIndex] = true;
                        } else {
                            Enemy.unusedFlags[gameState.mapData.entities[i].routeIndex] = true;
                        }
                    }
                } else {
                    for (int i = 0; i < gameState.mapData.entities.length; i++) {
                        if (gameState.mapData.entities[i].drawMode == 1) {
                            Enemy.used[gameState.mapData.entities[i].routeIndex] = false;
                        } else {
                            Enemy.unusedFlags[gameState.mapData.entities[i].routeIndex] = false;
                        }
                    }
                }
                event.active = true;
                break;
            }
case 21: {                         
                if (!event.enabled) {
                    SpriteAnimation eff = new SpriteAnimation();
                    eff.left = (short) (Enemy.baseIndex + Enemy.slot - 1);
                    overlayEffects.addElement(eff);
                    eff.posX = event.mpCost;
                    eff.posY = event.duration;
                    eff.originX = event.healAmount;
                    eff.originY = event.damageBonus;
                    eff.direction = event.star;
                    eff.loopsLeft = event.hpValue;
                    eff.mirrored = event.elemA;
                    SpriteAnimation.sprite = new Animation2("/effect/" + eff.originY + ".sprite", loadImage("/effect/" + eff.originX + ".png"));
                    eff.active = true;
                    event.enabled = true;
                }
                for (int i = 0; i < overlayEffects.size(); i++) {
                    SpriteAnimation eff = (SpriteAnimation) overlayEffects.elementAt(i);
                    if ((Enemy.baseIndex + Enemy.slot - 1) == eff.left) {
                        if (eff.loopsLeft == 0) {
                            event.active = true;
                        }
                        if (event.active) {
                            eff.active = false;
                        }
                        break;
                    }
                }
                break;
            }
case 22: {                     
                // Copies the whole slotCounts array into route cost. The route row must be at
                // least as long as slotCounts.
                for (int i = 0; i < event.slotCounts.length; i++) {
                    Enemy.routes[event.cost][i] = event.slotCounts[i];
                }
                event.active = true;
                break;
            }
case 23: {                        
                // The new mode takes effect through the range check at the top for every later
                // event.
                Unit.globalMode = event.slot;
                event.active = true;
                break;
            }
}
    }
    
    
}
