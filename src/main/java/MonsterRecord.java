import java.io.DataInputStream;

public class MonsterRecord {
	short recordIndex;
	byte typeA;
	short recordKey;
	byte typeB;
	byte flagC;
	short hp;
	short attack;
	short defense;
	short speed;
	short exp;
	short gold;
	short spriteId;
	byte sizeA;
	short maxHp;
	byte ready;
	short maxMp;
	byte rank;
	short mp;
	short skillId;
	short dropRate;
	byte classType;
	short price;
	byte element;
	byte kind;
	boolean isBoss;
	boolean isShop;
	byte category;
	byte armor;
	short lifetime;
	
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
	/**
	 * Record id starts at id*recordSize in dataBytes and uses 31 bytes, offsets 0 to 30, so
	 * recordSize must be at least 31.
	 */
	public void loadRecord(short id){
		mp=id;
		recordKey=id;
		recordIndex=id;
		typeA=dataBytes[id*recordSize];
		typeB=dataBytes[id*recordSize+1];
		flagC=dataBytes[id*recordSize+2];
		hp=readShort(id*recordSize+3);
		attack=readShort(id*recordSize+5);
		defense=readShort(id*recordSize+7);
		speed=readShort(id*recordSize+9);
		exp=readShort(id*recordSize+11);
		gold=readShort(id*recordSize+13);
		spriteId=readShort(id*recordSize+15);
		maxHp=readShort(id*recordSize+17);
		maxMp=readShort(id*recordSize+19);
		skillId=readShort(id*recordSize+21);
		rank=dataBytes[id*recordSize+23];
		dropRate=readShort(id*recordSize+24);
		classType=dataBytes[id*recordSize+26];
		price=readShort(id*recordSize+27);
		element=dataBytes[id*recordSize+29];
		kind=dataBytes[id*recordSize+30];
		ready=1;
		
		// kind 7 to 9 marks a boss and 10 a shop; both flags are cleared first.
		isBoss=isShop=false;
		if ((kind>=7)&&(kind<=9)) {
			isBoss=true;
		}else if (kind==10) {
			isShop=true;
		}
	}
	/**
	 * Reads a big-endian signed short. The masks stop sign extension of each byte, so 0x01,0x2C
	 * gives 300 and 0xFF,0xFE gives -2.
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
