/**
 * Plain data holder with public fields. Each instance gets its own three-element monsterIds array.
 */
public class ItemStats {
	/**
	 * Public fields with no checks, so any caller may store any value in the field's range: -128
	 * to 127 for byte fields and -32768 to 32767 for short ones.
	 */
	public short type;
	public byte minStage;
	public byte maxStage;
	public byte storyStage;
	public byte targetKind;
	public short targetId;
	public boolean unlocked;
	public byte facing;
	public byte tilesLeft;
	public byte action;
	public short repeats;
	public byte mirror;
	public byte holdLastFrame;
	public short cell;
	public short dialogId;
	public byte scrollDirection;
	public byte scrollSpeed;
	public short scrollSteps;
	public byte monsterCount;
	public short[] monsterIds=new short[3];
	public short mapId;
	public boolean shake;
	public byte flashKind;
	public short effectX;
	public short effectY;
	public short imageFileId;
	public short spriteFileId;
	public byte shopIndex;
	public byte increase;
	public short rangeBonus;
	/**
	 * amount is the only int field, so it is the only one that can hold values beyond the short
	 * range.
	 */
	public int amount;
	public byte layer;
	public boolean visible;
	public boolean effectStarted;
	public boolean done;
	public boolean joined;
}
