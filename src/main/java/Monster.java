/*
 * Loads a battle monster from a fixed-size record in /monster.bin, draws it and its hit numbers
 * during battle, and resolves incoming physical and skill hits. loadMonster calls readRecord to
 * fill bData and parses it into the inherited Unit stats. It then rolls up to three item drops
 * against the first party member's luck and level, and adds gold and experience to shared static
 * totals. render and drawHitPopup choose screen positions from the battle mode, the scene's attack
 * mode and the target's slot. attackTarget and useSkillOn set the target's actionKind before
 * calling takeHit, because takeHit branches on it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class Monster extends Unit {

	public byte typeId;
	public static Animation2[] spriteCache = new Animation2[250];
	/**
	 * Static list of drop records rolled by loadMonster calls; each successful drop grows it by
	 * one, and nothing in this class clears it.
	 */
	public static MonsterRecord[] rolledDrops = null;
	/**
	 * Summed over every monster loaded; as a short, the total wraps to negative past 32767.
	 */
	public static short totalExperience = 0;
	public static short totalGold = 0;

	public byte spriteIndex, skillIdA, skillChanceA, skillIdB, skillChanceB;
	public static short baseGold, expGain;
	public short dropIdA;
	public byte dropRateA;
	public short dropIdB;
	public byte dropRateB;
	public short dropIdC;
	public byte dropRateC;

	/**
	 * Raw record bytes, held only from readRecord until the end of loadMonster, which sets it back
	 * to null.
	 */
	byte[] bData = null;

	public void stopMoving() {

	}

	public void setFacing(byte state) {
	}

	public void render() {
		int approachX = 0;
		int approachY = 0;
		int drawX = 0;
		int drawY = 0;
		// Mirrors the target's layer index so the last layer maps to row 0 of partyPositions.
		int targetRow = GameScreen.partySize
				- GameScreen.party[GameScene.targetMemberIndex].battleSlot - 1;
		switch (mode) {
		// Mode 8 slides the monster toward its target in quarters of GameScene.timer: approachX =
		// (192 - monsterX - partyX) * timer / 4. At timer 4 the drawn x reaches 192 - partyX, the
		// same spot that modes 2, 3 and 11 use (240 - partyX - 48). Example: monsterX 40, partyX
		// 30, timer 2 gives 122 * 2 / 4 = 61, so it is drawn at 101.
		case 8:
			// Attack mode 1 aims at partyPositions[0][0]. Attack mode 2 and the fallback branch
			// aim at partyPositions[partySize - 1][targetRow].
			if (currentSkill != null && GameScreen.engine.gameScene.attackMode == 1) {
				if (currentSkill.movesToTarget == 1) {
					approachX = (192 - monsterPositions[spriteIndex][0] - partyPositions[0][0][0])
							* GameScene.timer / 4;
					approachY = (partyPositions[0][0][1] - monsterPositions[spriteIndex][1])
							* GameScene.timer / 4;

				}

			} else if (currentSkill != null
					&& GameScreen.engine.gameScene.attackMode == 2) {
				if (currentSkill.movesToTarget == 1) {
					approachX = (192 - monsterPositions[spriteIndex][0] - partyPositions[GameScreen.partySize - 1][targetRow][0])
							* GameScene.timer / 4;
					approachY = (partyPositions[GameScreen.partySize - 1][targetRow][1] - monsterPositions[spriteIndex][1])
							* GameScene.timer / 4;

				}

			} else {

				// With no skill or another attack mode, only monsters whose type left active false
				// in loadMonster approach; active ones stay in place.
				if (!GameScene.actingMonster.active) {
					approachX = (192 - monsterPositions[spriteIndex][0] - partyPositions[GameScreen.partySize - 1][targetRow][0])
							* GameScene.timer / 4;
					approachY = (partyPositions[GameScreen.partySize - 1][targetRow][1] - monsterPositions[spriteIndex][1])
							* GameScene.timer / 4;
				}
			}
			break;

		}
		// drawDepth follows the drawn y, so an approaching monster's depth moves with it.
		drawDepth = (short) (monsterPositions[spriteIndex][1] + approachY);
		switch (mode) {
		case 2:
			// A non-active monster takes the depth of the party member it targets.
			if (!GameScene.actingMonster.active) {
				drawDepth = GameScreen.party[GameScene.targetMemberIndex].drawDepth;
			}
			break;
		case 3:
			// A skill that moves to its target takes the y of slot [0][0] in attack mode 1, and
			// the target member's depth otherwise.
			if (currentSkill.movesToTarget == 1) {
				if (GameScreen.engine.gameScene.attackMode == 1)
					drawDepth = partyPositions[0][0][1];
				else
					drawDepth = GameScreen.party[GameScene.targetMemberIndex].drawDepth;
			}

			break;
		}
		GameScene.monsterSprites[spriteIndex % GameScene.monsterSprites.length]
				.setAction(action);
		// The frame restarts only when the action changes, so a repeated action keeps cycling
		// through its frames.
		if (prevBattleAction != action) {
			prevBattleAction = action;
			animFrame = 0;
		}
		GameScene.monsterSprites[spriteIndex % GameScene.monsterSprites.length]
				.setFrame(animFrame);

		// Modes 2, 3 and 11 draw either at the monster's own spot or at the target's spot minus
		// 48, using the same skill and attack-mode checks as the mode 8 approach.
		switch (mode) {
		case 2:
		case 3:
		case 11:
			if (currentSkill != null && GameScreen.engine.gameScene.attackMode == 1) {
				if (currentSkill.movesToTarget == 0) {
					drawX = monsterPositions[spriteIndex][0];
					drawY = monsterPositions[spriteIndex][1];

				} else {
					drawX = 240 - partyPositions[0][0][0] - 48;
					drawY = partyPositions[0][0][1];
				}

			} else if (currentSkill != null
					&& GameScreen.engine.gameScene.attackMode == 2) {
				if (currentSkill.movesToTarget == 0) {
					drawX = monsterPositions[spriteIndex][0];
					drawY = monsterPositions[spriteIndex][1];

				} else {
					drawX = 240
							- partyPositions[GameScreen.partySize - 1][targetRow][0]
							- 48;
					drawY = partyPositions[GameScreen.partySize - 1][targetRow][1];
				}

			} else {
				if (GameScene.actingMonster.active) {
					drawX = monsterPositions[spriteIndex][0];
					drawY = monsterPositions[spriteIndex][1];
				} else {
					drawX = 240
							- partyPositions[GameScreen.partySize - 1][targetRow][0]
							- 48;
					drawY = partyPositions[GameScreen.partySize - 1][targetRow][1];

				}
			}
			break;

		// Modes 4 and 10, the modes in which drawHitPopup draws numbers, shift the sprite 10
		// pixels left.
		case 4:
		case 10:

			drawX = monsterPositions[spriteIndex][0] - 10;
			drawY = monsterPositions[spriteIndex][1];
			break;
		case 5:
		case 6:
		case 7:
		case 9:
		case 12:
		case 13:
			drawX = monsterPositions[spriteIndex][0];
			drawY = monsterPositions[spriteIndex][1];
			break;
		case 8:

			drawX = monsterPositions[spriteIndex][0] + approachX;
			drawY = monsterPositions[spriteIndex][1] + approachY;
			break;
		}
			// Sprite id 102 passes false as the last drawAnimation argument; every other id passes
			// true.
			if (battleSpriteId == 102) {
				GameScreen.drawAnimation(
						GameScene.monsterSprites[spriteIndex
								% GameScene.monsterSprites.length], drawX, drawY,
						-1, false);
			} else {
				GameScreen.drawAnimation(
						GameScene.monsterSprites[spriteIndex
								% GameScene.monsterSprites.length], drawX, drawY,
						-1, true);
			}
		// Advances one frame per render call and wraps at the sprite's frame count.
		animFrame = (animFrame + 1)
				% GameScene.monsterSprites[spriteIndex
						% GameScene.monsterSprites.length].frameCount();
	}

	/**
	 * Draws the hit effect on the monster, then in modes 4 and 10 a number or miss image 20 pixels
	 * to its right, stepped by counter, which rises once per call. Image 3 marks a miss. A
	 * critical uses 7 or 5 (negative or positive hpChange) only once counter reaches 8; before
	 * that, and for ordinary hits, 6 or 4 are used. Both modes end with the same image choice;
	 * only the order of the checks differs.
	 */
	public void drawHitPopup() {
		drawHitEffect(monsterPositions[spriteIndex][0], monsterPositions[spriteIndex][1]);
		switch (mode) {
		case 4:
			if (missed) {
				drawFrameAt(
						monsterPositions[spriteIndex][0] + 20,
						monsterPositions[spriteIndex][1],
						GameScreen.battleImages[3], counter);
			} else if (critical && counter >= 8) {
				// A negative hpChange is shown as its absolute value with its own image.
				if (hpChange < 0) {
					drawNumber(-hpChange,
							monsterPositions[spriteIndex][0] + 20,
							monsterPositions[spriteIndex][1],
							GameScreen.battleImages[7], counter);
				} else {
					drawNumber(hpChange,
							monsterPositions[spriteIndex][0] + 20,
							monsterPositions[spriteIndex][1],
							GameScreen.battleImages[5], counter);
				}

			} else {
				if (hpChange < 0) {
					drawNumber(-hpChange,
							monsterPositions[spriteIndex][0] + 20,
							monsterPositions[spriteIndex][1],
							GameScreen.battleImages[6], counter);
				} else {
					drawNumber(hpChange,
							monsterPositions[spriteIndex][0] + 20,
							monsterPositions[spriteIndex][1],
							GameScreen.battleImages[4], counter);
				}

			}
			counter++;
			break;
		case 10:
			if (critical && counter >= 8) {
				if (missed) {
					drawFrameAt(
							monsterPositions[spriteIndex][0] + 20,
							monsterPositions[spriteIndex][1],
							GameScreen.battleImages[3], counter);
				} else if (hpChange < 0) {
					drawNumber(-hpChange,
							monsterPositions[spriteIndex][0] + 20,
							monsterPositions[spriteIndex][1],
							GameScreen.battleImages[7], counter);
				} else {
					drawNumber(hpChange,
							monsterPositions[spriteIndex][0] + 20,
							monsterPositions[spriteIndex][1],
							GameScreen.battleImages[5], counter);
				}

			} else {
				if (missed) {
					drawFrameAt(
							monsterPositions[spriteIndex][0] + 20,
							monsterPositions[spriteIndex][1],
							GameScreen.battleImages[3], counter);
				} else if (hpChange < 0) {
					drawNumber(-hpChange,
							monsterPositions[spriteIndex][0] + 20,
							monsterPositions[spriteIndex][1],
							GameScreen.battleImages[6], counter);
				} else {
					drawNumber(hpChange,
							monsterPositions[spriteIndex][0] + 20,
							monsterPositions[spriteIndex][1],
							GameScreen.battleImages[4], counter);
				}
			}
			counter++;
			break;
		}

	}

	/**
	 * Effect frames follow the current unit's phase and stop drawing once phase reaches the
	 * effect's frame count. In mode 4, a current unit in mode 3 shows this monster's currentSkill
	 * effect and one in mode 2 shows effect 14. Mode 10 always shows the skill effect.
	 */
	public void drawHitEffect(int x, int y) {
		switch (mode) {
		case 4:
			if (GameScene.currentUnit.mode == 3) {
				if (GameScene.currentUnit.phase < GameScene.effectSprites[currentSkill.effectId]
						.frameCount())
					GameScreen.drawAnimation(
							GameScene.effectSprites[currentSkill.effectId], x, y,
							GameScene.currentUnit.phase, false);

			} else if (GameScene.currentUnit.mode == 2) {
				if (GameScene.currentUnit.phase < GameScene.effectSprites[14]
						.frameCount())
					GameScreen.drawAnimation(GameScene.effectSprites[14], x, y,
							GameScene.currentUnit.phase, false);
			}

			break;
		case 10:
			if (GameScene.currentUnit.phase < GameScene.effectSprites[currentSkill.effectId]
					.frameCount())
				GameScreen.drawAnimation(
						GameScene.effectSprites[currentSkill.effectId], x, y,
						GameScene.currentUnit.phase, false);
			break;
		}
	}

	public void attack(Unit target) {

		// Resets phase and restores cooldown before each attack.
		phase = 0;
		cooldown = attackPower;
		attackTarget(target);
	}

	public void startMoving() {

	}

	public void step() {

	}

	// Reads the fixed-size record of the given monster from /monster.bin into bData.
	private void readRecord(int id) {
		DataInputStream dis = new DataInputStream(getClass()
				.getResourceAsStream("/monster.bin"));
		try {
			dis.readShort();
			// The file starts with an ignored short and a short record size, followed by the
			// records back to back. Example: with size 38, id 3 starts at byte 4 + 114 = 118.
			short blockSize = dis.readShort();
			dis.skipBytes(blockSize * id);
			bData = new byte[blockSize];
			dis.readFully(bData, 0, bData.length);
			dis.close();

		} catch (Exception e) {

		} finally {
			dis = null;
		}

	}

	public void loadMonster(short monsterId) {
		unitType = 3;

		readRecord(monsterId);

		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
				bData));

		try {
			// The (byte) cast keeps only the low 8 bits, so id 200 becomes -56 and matches none of
			// the cases below.
			characterId = typeId = (byte) (monsterId);

			// Only these ids set active; render and drawing use actingMonster.active to pick between
			// fixed and moving positions.
			switch (typeId) {
			case 3:
			case 5:
			case 7:
			case 46:
			case 58:
			case 61:
			case 64:
			case 67:

				active = true;
				break;
			default:
				active = false;
				break;
			}
			// Mode 5 draws the monster at its fixed position.
			this.mode = 5;

			// Fields are read in record order: two shorts, a byte, ten shorts, four skill bytes
			// and three short/byte drop pairs, which is 38 bytes in all. Reordering any read
			// shifts every later field.
			this.battleSpriteId = dis.readShort();
			this.battleImageId = dis.readShort();
			this.level = dis.readByte();
			this.hp = this.maxHp = dis.readShort();
			this.mp = this.maxMp = dis.readShort();
			this.attackPower = dis.readShort();
			this.defense = dis.readShort();
			this.magic = dis.readShort();
			this.accuracy = dis.readShort();
			this.speed = dis.readShort();

			this.luck = dis.readShort();
			// baseGold and expGain are static, so each load overwrites them with the latest
			// monster's values.
			baseGold = dis.readShort();
			expGain = dis.readShort();
			this.skills = new Skill[2];
			// Each skill slot is an id byte followed by a chance byte.
			skillIdA = dis.readByte();
			skills[0] = new Skill(skillIdA);
			skillChanceA = dis.readByte();
			skillIdB = dis.readByte();
			skills[1] = new Skill(skillIdB);
			skillChanceB = dis.readByte();

			dropIdA = dis.readShort();
			dropRateA = dis.readByte();
			dropIdB = dis.readShort();
			dropRateB = dis.readByte();
			dropIdC = dis.readShort();
			dropRateC = dis.readByte();
			sortPriority = 0;

			dis.close();
			// One independent roll is made for each of the three drop slots.
			int rollA = Random.between(0, 100), rollB = Random.between(
					0, 100), rollC = Random.between(0, 100);

			// Drop chance scales with the leader's luck and the level gap, never below 10
			short itemIdx = -1, itemIdx2 = -1, itemIdx3 = -1;
			// Example: with rate 20, leader luck 30 and the leader 2 levels above this monster,
			// the chance is 20 + 600/150 - 20*2/10 = 20.
			if (rollA < ((dropRateA + ((dropRateA * GameScreen.party[0].luck) / 150) - ((dropRateA * (GameScreen.party[0].level - level)) / 10)) < 10 ? 10
					: (dropRateA + ((dropRateA * GameScreen.party[0].luck) / 150) - ((dropRateA * (GameScreen.party[0].level - level)) / 10)))) {
				itemIdx = dropIdA;
			}

			if (rollB < ((dropRateB + ((dropRateB * GameScreen.party[0].luck) / 150) - ((dropRateB * (GameScreen.party[0].level - level)) / 10)) < 10 ? 10
					: (dropRateB + ((dropRateB * GameScreen.party[0].luck) / 150) - ((dropRateB * (GameScreen.party[0].level - level)) / 10)))) {
				itemIdx2 = dropIdB;
			}

			if (rollC < ((dropRateC + ((dropRateC * GameScreen.party[0].luck) / 150) - ((dropRateC * (GameScreen.party[0].level - level)) / 10)) < 10 ? 10
					: (dropRateC + ((dropRateC * GameScreen.party[0].luck) / 150) - ((dropRateC * (GameScreen.party[0].level - level)) / 10)))) {
				itemIdx3 = dropIdC;
			}

			// Each successful drop is appended by copying rolledDrops into an array one longer, so
			// drops pile up across loadMonster calls in the order A, B, C per monster.
			if (itemIdx >= 0) {
				if (rolledDrops == null) {
					rolledDrops = new MonsterRecord[1];
					rolledDrops[0] = new MonsterRecord();
					rolledDrops[0].loadRecord(itemIdx);

				} else {
					MonsterRecord[] grown = new MonsterRecord[rolledDrops.length + 1];
					System.arraycopy(rolledDrops, 0, grown, 0,
							rolledDrops.length);

					grown[grown.length - 1] = new MonsterRecord();
					grown[grown.length - 1].loadRecord(itemIdx);
					rolledDrops = null;
					rolledDrops = grown;
				}

			}

			if (itemIdx2 >= 0) {
				if (rolledDrops == null) {
					rolledDrops = new MonsterRecord[1];
					rolledDrops[0] = new MonsterRecord();
					rolledDrops[0].loadRecord(itemIdx2);

				} else {
					MonsterRecord[] grown = new MonsterRecord[rolledDrops.length + 1];
					System.arraycopy(rolledDrops, 0, grown, 0,
							rolledDrops.length);

					grown[grown.length - 1] = new MonsterRecord();
					grown[grown.length - 1].loadRecord(itemIdx2);
					rolledDrops = null;
					rolledDrops = grown;
				}

			}
			
			if (itemIdx3 >= 0) {
				if (rolledDrops == null) {
					rolledDrops = new MonsterRecord[1];
					rolledDrops[0] = new MonsterRecord();
					rolledDrops[0].loadRecord(itemIdx3);

				} else {
					MonsterRecord[] grown = new MonsterRecord[rolledDrops.length + 1];
					System.arraycopy(rolledDrops, 0, grown, 0,
							rolledDrops.length);

					grown[grown.length - 1] = new MonsterRecord();
					grown[grown.length - 1].loadRecord(itemIdx3);
					rolledDrops = null;
					rolledDrops = grown;
				}

			}
			
			// Only visible party members with inPlay count; if none do, maxLevel stays 0 and
			// gold rises with this monster's level.
			byte maxLevel=0;
			for (int i = 0; i < GameScreen.partySize; i++) {
				if(GameScreen.party[i].inPlay&&GameScreen.party[i].inParty)
				if(maxLevel<GameScreen.party[i].level)
					maxLevel=GameScreen.party[i].level;
			}
			// Example: baseGold 50, maxLevel 12, level 10, stage 3 gives 60 - 20 - 10 = 30 gold,
			// floored at 1.
			short goldToGain = (short) ((baseGold * 12 / 10)
					- ((baseGold * 2 * (maxLevel - level)) / 10) - ((baseGold * 2 * (EventScene.mapRenderer.monsterCount - 2)) / 10));
			// The floor applies after the short cast, so every monster adds at least 1 gold.
			if(goldToGain<1)
				goldToGain=1;
			Monster.totalGold += goldToGain;
			Monster.totalExperience += expGain;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on failure, so bData never outlives one load.
			bData = null;
		}

	}

	public void attackTarget(Unit target) {
		// actionKind 1 selects the physical branch of takeHit.
		target.actionKind = 1;
		target.takeHit(this);
	}

	public void useSkillOn(Unit target) {
		phase = 0;
		// computeDamage runs before takeHit, whose branch 2 reads skill damage.
		currentSkill.computeDamage(this, target);

		target.actionKind = 2;
		target.takeHit(this);
	}

	public void takeHit(Unit attacker) {
		// actionKind is set by the caller first: 1 from attackTarget, 2 from useSkillOn.
		switch (actionKind) {
		case 1:
			// Cleared before the rolls so flags from an earlier hit do not carry over.
			critical = missed = false;
			int critFactor = 10;
			int modifier = 10;
			if (rollCritical(attacker)) {

				// Example: accuracy 200 gives 20 + 15 = 35, so the hit multiplier is 35/10 = 3.5
				// against 1.0 otherwise.
				critFactor = 20 + (30 * attacker.accuracy / 400);

			}
			// Defense both subtracts from the attack term and scales the result by (450 - defense)
			// / 450. Example with no critical: attacker level 5 and attack 100, own attack 40,
			// defense 50. This gives 210 - 12 - 50 = 148, times 10 times 400 = 592000, / 450 =
			// 1315, / 10 = 131, plus 10 gives 141.
			hpChange = ((attacker.level * 2) + (((21 * attacker.attackPower / 10) - (3 * attackPower / 10)) - defense)
					* critFactor * (450 - defense)
					/ 450 / modifier);
			// The floor of 8 applies before the miss roll, which can still set the damage to 0.
			if (hpChange < 8)
				hpChange = 8;
			if (rollMiss(attacker, this)) {
				hpChange = 0;
			}
			hp -= hpChange;

			break;
		case 2:
			// Skill damage below 5 is raised to 5 and stored back in the skill.
			if (currentSkill.damage < 5)
				currentSkill.damage = 5;

			modifier = 10;
			missed = critical = false;
			if (rollCritical(attacker)) {
				// As in case 1, the multiplier is in tenths: accuracy 200 gives 20 + 15 = 35, which
				// is 3.5x.
				modifier = 20 + (30 * attacker.accuracy / 400);
			}
			// The (int) cast applies to the damage only. Level 5, damage 40 and no critical gives
			// 15 + 400 / 10 = 55; this branch has no floor of 8 as the physical branch does.
			hpChange = (attacker.level * 3) + (int) currentSkill.damage * modifier
					/ 10;

			if (rollMiss(attacker, this)) {
				hpChange = 0;
			}
			hp -= hpChange;

			break;
		}
	}
}
