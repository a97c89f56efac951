import java.io.DataInputStream;

public class Skill {
	public byte level;
	public byte kind;
	public byte skillId;
	public byte cost;
	public byte range;
	public short basePower;
	public short extraPower;
	public byte rank;
	public byte element;
	public byte formulaType;
	public byte target;
	public byte flag;
	public boolean isAttack;
	public boolean isHeal;
	public boolean isBuff;
	public long damage;

	public Skill() {
	}

	public Skill(byte id) {
		this.loadSkill(id);
	}

	public void loadSkill(byte id) {
		// level, skillId and rank all take the id.
		this.rank = this.skillId = (byte) (this.level = id);
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/skill.bin"));

		try {
			// Header: an unused short, then the record size used as the stride.
			stream.readShort();
			// skip to this skill's fixed-size record
			stream.skipBytes(this.level * stream.readShort());
			this.kind = stream.readByte();
			this.cost = stream.readByte();
			this.range = stream.readByte();
			this.element = stream.readByte();
			this.basePower = stream.readShort();
			this.extraPower = stream.readShort();
			this.formulaType = stream.readByte();
			this.flag = stream.readByte();
			this.target = stream.readByte();
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Kinds 1, 2 and 3 set one flag each; other kinds set none, and no flag is ever cleared
		// here.
		if (this.kind == 1) {
			this.isAttack = true;
		} else if (this.kind == 2) {
			this.isHeal = true;
		} else if (this.kind == 3) {
			this.isBuff = true;
		}

	}

	public void computeDamage(Unit attacker, Unit defender) {
		// Any other formulaType leaves damage from the last call. Multiplication comes before the
		// truncating division: formula 2 with basePower 50, attacker attackPower 40, defender
		// attackPower 20 and defense 30 gives (50 + 100 - 6 - 30) * 420 / 450 = 106.
		switch (this.formulaType) {
			case 1:
				this.damage = (this.basePower + 25 * attacker.magic / 10 - 3 * defender.magic / 10 - defender.defense)
						* (450 - defender.defense) / 450;
				// Results below 5 are raised to 5, which also covers negative results against high
				// defense.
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
				// Formula 3 ignores the defender and has no minimum.
				this.damage = (long) (this.basePower + 25 * attacker.magic / 10);
				break;
			case 10:
				this.damage = (this.basePower + 26 * attacker.magic / 10 + 28 * attacker.visionRange / 10 - defender.defense)
						* (450 - defender.defense) / 450;
				if (this.damage < 5L) {
					this.damage = 5L;
				}
				break;
			case 11:
				this.damage = (this.basePower + 26 * attacker.magic / 10 + 28 * attacker.armor / 10 - defender.defense)
						* (450 - defender.defense) / 450;
				if (this.damage < 5L) {
					this.damage = 5L;
				}
				break;
			case 12:
				this.damage = (this.basePower + 26 * attacker.magic / 10 + 28 * attacker.reach / 10 - defender.defense)
						* (450 - defender.defense) / 450;
				if (this.damage < 5L) {
					this.damage = 5L;
				}
		}

	}
}
