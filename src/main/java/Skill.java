/*
 * Loads one skill's fixed-size record from /skill.bin and computes its damage against a defender
 * from unit stats. kind decides which target flag is set, and formulaType picks the formula that
 * computeDamage leaves in damage.
 */
import java.io.DataInputStream;

public class Skill {
	public byte id;
	public byte kind;
	public byte nameIndex;
	public byte iconIndex;
	public byte effectId;
	public short basePower;
	public short mpCost;
	public byte descriptionIndex;
	public byte effectSpriteId;
	public byte formulaType;
	public byte movesToTarget;
	public byte screenEffect;
	public boolean targetsAllEnemies;
	public boolean targetsOneAlly;
	public boolean targetsAllAllies;
	public long damage;

	public Skill() {
	}

	public Skill(byte id) {
		this.loadSkill(id);
	}

	public void loadSkill(byte id) {
		// id, nameIndex and descriptionIndex all take the id.
		this.descriptionIndex = this.nameIndex = this.id = id;
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/skill.bin"));

		try {
			// The first short of the file is skipped; the second is the record size.
			stream.readShort();
			// skip to this skill's fixed-size record
			stream.skipBytes(this.id * stream.readShort());
			this.kind = stream.readByte();
			this.iconIndex = stream.readByte();
			this.effectId = stream.readByte();
			this.effectSpriteId = stream.readByte();
			this.basePower = stream.readShort();
			this.mpCost = stream.readShort();
			this.formulaType = stream.readByte();
			this.screenEffect = stream.readByte();
			this.movesToTarget = stream.readByte();
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Kinds 1, 2 and 3 each set one target flag; any other kind sets none.
		if (this.kind == 1) {
			this.targetsAllEnemies = true;
		} else if (this.kind == 2) {
			this.targetsOneAlly = true;
		} else if (this.kind == 3) {
			this.targetsAllAllies = true;
		}

	}

	/**
	 * Each formula uses whole-number arithmetic; the ones scaled by (450 - defense) / 450 have a
	 * floor of 5. E.g. formula 2, basePower 50, attackPower 100 against 40, defense 30: (50 + 250
	 * - 12 - 30) * 420 / 450 = 240. Formula 3 ignores the defender and has no floor; any other
	 * formulaType leaves damage as it was.
	 */
	public void computeDamage(Unit attacker, Unit defender) {
		switch (this.formulaType) {
			case 1:
				this.damage = (this.basePower + 25 * attacker.magic / 10 - 3 * defender.magic / 10 - defender.defense)
						* (450 - defender.defense) / 450;
				if (this.damage < 5L) {
					this.damage = 5L;
				}
				break;
			case 2:
				this.damage = (this.basePower + 25 * attacker.attackPower / 10 - 3 * defender.attackPower / 10 - defender.defense)
						* (450 - defender.defense) / 450;
				if (this.damage < 5L) {
					this.damage = 5L;
				}
				break;
			case 3:
				this.damage = this.basePower + 25 * attacker.magic / 10;
				break;
			case 10:
				this.damage = (this.basePower + 26 * attacker.magic / 10 + 28 * attacker.luck / 10 - defender.defense)
						* (450 - defender.defense) / 450;
				if (this.damage < 5L) {
					this.damage = 5L;
				}
				break;
			case 11:
				this.damage = (this.basePower + 26 * attacker.magic / 10 + 28 * attacker.speed / 10 - defender.defense)
						* (450 - defender.defense) / 450;
				if (this.damage < 5L) {
					this.damage = 5L;
				}
				break;
			case 12:
				this.damage = (this.basePower + 26 * attacker.magic / 10 + 28 * attacker.accuracy / 10 - defender.defense)
						* (450 - defender.defense) / 450;
				if (this.damage < 5L) {
					this.damage = 5L;
				}
		}

	}
}
