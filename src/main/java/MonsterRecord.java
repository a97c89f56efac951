/*
 * Decodes item records from a table that is loaded once into shared static storage. loadData reads
 * /item.bin into dataBytes and the name tables from /text.bin into GameConfigData. loadRecord(id)
 * then fills this instance from the record at offset id*recordSize, reading shorts big-endian
 * through readShort. loadRecord reads bytes 0 to 30 of a record, so records overlap unless
 * recordSize is at least 31. upgrades, materialKinds, dropCount and craftCost are not set by
 * loadRecord and keep their earlier values.
 */
import java.io.DataInputStream;

public class MonsterRecord {
	short recordIndex;
	byte itemType;
	short nameIndex;
	byte requiredLevel;
	byte maxUpgrades;
	short hpBonus;
	short mpBonus;
	short attackBonus;
	short defenseBonus;
	short magicBonus;
	short accuracyBonus;
	short speedBonus;
	byte upgrades;
	short luckBonus;
	byte count;
	short price;
	byte materialAmount1;
	short descriptionIndex;
	short materialId1;
	short materialId2;
	byte materialAmount2;
	short materialId3;
	byte materialAmount3;
	byte iconIndex;
	boolean markUp;
	boolean markDown;
	byte materialKinds;
	byte dropCount;
	short craftCost;
	
	/**
	 * Holds every record back to back and is shared by all instances; it stays null until loadData
	 * succeeds.
	 */
	static byte[]dataBytes=null;
	static short recordSize;
	/**
	 * Reads the item table from /item.bin (short count, short recordSize, then count records)
	 * and the five name tables from /text.bin (each a short n, then n strings). Called once at
	 * start-up, before the first loadRecord.
	 */
	static void loadData(){
		DataInputStream stream=new DataInputStream(MonsterRecord.class.getResourceAsStream("/item.bin"));
		try {
			short count=stream.readShort();
			recordSize=stream.readShort();
			dataBytes=new byte[count*recordSize];
			stream.readFully(dataBytes);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		stream=new DataInputStream(MonsterRecord.class.getResourceAsStream("/text.bin"));
		try {
			// item names, item descriptions, skill names, skill descriptions, monster names
			String[][] tables=new String[5][];
			for (int i=0;i<tables.length;i++) {
				tables[i]=new String[stream.readShort()];
				for (int j=0;j<tables[i].length;j++) {
					tables[i][j]=stream.readUTF();
				}
			}
			stream.close();
			GameConfigData.itemNames=tables[0];
			GameConfigData.itemDescriptions=tables[1];
			GameConfigData.skillNames=tables[2];
			GameConfigData.skillDescriptions=tables[3];
			GameConfigData.monsterNames=tables[4];
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void loadRecord(short id){
		// One id indexes the record, its name and its description alike.
		descriptionIndex=id;
		nameIndex=id;
		recordIndex=id;
		itemType=dataBytes[id*recordSize];
		requiredLevel=dataBytes[id*recordSize+1];
		maxUpgrades=dataBytes[id*recordSize+2];
		hpBonus=readShort(id*recordSize+3);
		mpBonus=readShort(id*recordSize+5);
		attackBonus=readShort(id*recordSize+7);
		defenseBonus=readShort(id*recordSize+9);
		magicBonus=readShort(id*recordSize+11);
		accuracyBonus=readShort(id*recordSize+13);
		speedBonus=readShort(id*recordSize+15);
		luckBonus=readShort(id*recordSize+17);
		price=readShort(id*recordSize+19);
		materialId1=readShort(id*recordSize+21);
		materialAmount1=dataBytes[id*recordSize+23];
		materialId2=readShort(id*recordSize+24);
		materialAmount2=dataBytes[id*recordSize+26];
		materialId3=readShort(id*recordSize+27);
		materialAmount3=dataBytes[id*recordSize+29];
		iconIndex=dataBytes[id*recordSize+30];
		// count starts at 1 for each loaded record.
		count=1;
		
		// iconIndex 7 to 9 sets markUp and 10 markDown; both flags are cleared first.
		markUp=markDown=false;
		if ((iconIndex>=7)&&(iconIndex<=9)) {
			markUp=true;
		}else if (iconIndex==10) {
			markDown=true;
		}
	}
	/**
	 * Joins two bytes big-endian, and masking drops sign extension. For example, 0x01,0xF4 gives
	 * 500, and 0xFF,0xFE gives -2 after the short cast.
	 */
	private short readShort(int offset){
		int result=0;
		result|=dataBytes[offset];
		result&=0xFF;
		result<<=8;
		result|=dataBytes[offset+1]&0xFF;
		return (short)result;
	}
}
