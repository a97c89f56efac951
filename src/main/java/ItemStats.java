/**
 * Plain data holder with public fields. Each instance gets its own three-element slotCounts array.
 */
public class ItemStats {
	public short power;
	public byte kindA;
	public byte rankB;
	public byte slot;
	public byte tier;
	public short cost;
	public boolean unlocked;
	public byte quality;
	public byte lineIndex;
	public byte star;
	public short hpValue;
	public byte elemA;
	public byte elemB;
	public short atkValue;
	public short defValue;
	public byte dirA;
	public byte dirB;
	public short range;
	public byte cooldownType;
	public short[] slotCounts=new short[3];
	public short delay;
	public boolean isHidden;
	public byte kindB;
	public short mpCost;
	public short duration;
	public short healAmount;
	public short damageBonus;
	public byte targetType;
	public byte areaType;
	public short rangeBonus;
	public int flags;
	public byte layer;
	public boolean visible;
	public boolean enabled;
	public boolean active;
	public boolean locked;
}
