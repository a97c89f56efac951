/*
 * Builds a map from two resource streams. The map stream loads tileset images, cuts regions on the
 * map's own tileset into tile images, reads the animation frame tables into Animation's static
 * arrays, then reads the tile grid and placed animations. The npc stream marks blocked cells and
 * lists entities. Each entity takes its fields from a fixed-size record in /eventNPC.bin and is
 * then copied into one of three lists by drawMode. After loading, a switch on the map id and
 * Unit.storyStage picks the buff skills.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MapData {
	public short pixelWidth;
	public short pixelHeight;
	public byte cols;
	public byte rows;
	public short[] buffSkills = new short[3];
	public boolean hasBuffSkills = false;
	public short[][] tiles;
	/**
	 * One flag per cell in row-major order, at index row * cols + col.
	 */
	public boolean[] passable;
	public Enemy[] entities;
	public Enemy[] doors;
	public Enemy[] spriteNpcs;
	public Enemy[] stillObjects;
	public Animation[] animations;
	/**
	 * Static, so it holds the tileset of the most recently loaded map.
	 */
	public static byte tilesetIndex;
	/**
	 * Holds one event record between loadEventData and its parse; cleared after each entity.
	 */
	byte[] eventData = null;

	public MapData() {
	}

	public MapData(String mapPath, String npcPath, short mapId) {
		this.load(mapPath, npcPath, mapId);
	}

	public void load(String mapPath, String npcPath, short mapId) {
		// Both streams are opened together; the map stream is read to its end before the npc
		// stream is touched.
		DataInputStream mapIn = new DataInputStream(this.getClass().getResourceAsStream(mapPath));
		DataInputStream npcIn = new DataInputStream(this.getClass().getResourceAsStream(npcPath));

		try {
			// The first two bytes are read and ignored.
			mapIn.readByte();
			mapIn.readByte();
			tilesetIndex = (byte) mapIn.readShort();
			// Each image id names a file /mapImg/<id>.png; an image that fails to load leaves a
			// null slot, since loadImage returns null.
			short imageCount = mapIn.readShort();
			Animation.mapImages = new Image[imageCount];

			for (int i = 0; i < imageCount; ++i) {
				short imageId = mapIn.readShort();
				Animation.mapImages[i] = this.loadImage("/mapImg/" + imageId + ".png");
			}

			short regionCount = mapIn.readShort();
			Animation.regions = new short[regionCount][];
			Animation.tileImages = new Image[regionCount];

			for (int i = 0; i < regionCount; ++i) {
				// A region entry holds image index, source x, source y, width, height and, when it
				// is six long, a Sprite transform.
				byte regionLength = mapIn.readByte();
				Animation.regions[i] = new short[regionLength];

				for (int j = 0; j < regionLength; ++j) {
					Animation.regions[i][j] = mapIn.readShort();
				}

				// regions on the map's own tileset are cut out into separate tile images
				if (Animation.regions[i][0] == tilesetIndex) {
					// Regions on other images get no image here and stay null in Animation.tileImages;
					// Animation.update draws them from mapImages.
					Animation.tileImages[i] = Image.createImage(Animation.regions[i][3], Animation.regions[i][4]);
					Animation.tileImages[i].getGraphics().drawRegion(Animation.mapImages[Animation.regions[i][0]],
							Animation.regions[i][1], Animation.regions[i][2], Animation.regions[i][3],
							Animation.regions[i][4], regionLength < 6 ? Sprite.TRANS_NONE : Animation.regions[i][5], 0, 0, 0);
				}
			}

			// the whole tileset is not kept once its tiles are cut out
			if (tilesetIndex < Animation.mapImages.length) {
				Animation.mapImages[tilesetIndex] = null;
			}

			short animationCount = mapIn.readShort();
			// Each animation has room for five frames; a frame count above 5 throws
			// ArrayIndexOutOfBoundsException, which the outer handler catches, ending the load.
			Animation.frames = new short[animationCount][5][];
			Animation.frameCounts = new short[animationCount];

			for (int i = 0; i < animationCount; ++i) {
				Animation.frameCounts[i] = mapIn.readShort();

				for (int j = 0; j < Animation.frameCounts[i]; ++j) {
					short frameLength = mapIn.readShort();
					Animation.frames[i][j] = new short[frameLength];

					for (int k = 0; k < frameLength; ++k) {
						Animation.frames[i][j][k] = mapIn.readShort();
					}
				}
			}

			// Rows come before columns in the file; tiles are stored row by row as unsigned bytes,
			// 0 to 255, and MapRenderer treats 255 as an empty cell.
			this.rows = mapIn.readByte();
			this.cols = mapIn.readByte();
			this.pixelWidth = (short) (this.cols * 24);
			this.pixelHeight = (short) (this.rows * 24);
			this.tiles = new short[this.rows][this.cols];

			for (int i = 0; i < this.rows; ++i) {
				for (int j = 0; j < this.cols; ++j) {
					this.tiles[i][j] = (short) mapIn.readUnsignedByte();
				}
			}

			// The old array is dropped before the gc call so its memory can be reclaimed before
			// the new one is allocated.
			this.animations = null;
			System.gc();
			short placedCount = mapIn.readShort();
			this.animations = new Animation[placedCount];

			for (int i = 0; i < placedCount; ++i) {
				// Java evaluates arguments left to right, so each record is animation index, then
				// row, then column, matching the constructor's (index, tileY, tileX) order.
				this.animations[i] = new Animation(mapIn.readShort(), mapIn.readByte(), mapIn.readByte());
			}

			mapIn.close();
			// Every cell starts passable; the npc file then lists blocked cells as row, column
			// byte pairs. With 20 columns, row 3 column 5 clears index 65.
			this.passable = new boolean[this.rows * this.cols];

			for (int i = 0; i < this.passable.length; ++i) {
				this.passable[i] = true;
			}

			short blockedCount = npcIn.readShort();

			for (int i = 0; i < blockedCount; ++i) {
				byte row = npcIn.readByte();
				byte col = npcIn.readByte();
				this.passable[row * this.cols + col] = false;
			}

			// Each entity record is route id, row, column; cell and homeCell take the cell index,
			// and x, y the tile's top-left pixel.
			this.entities = new Enemy[npcIn.readShort()];

			for (int i = 0; i < this.entities.length; ++i) {
				this.entities[i] = new Enemy();
				this.entities[i].routeId = npcIn.readShort();
				byte row = npcIn.readByte();
				byte col = npcIn.readByte();
				this.entities[i].cell = this.entities[i].homeCell = (short) (col + row * this.cols);
				this.entities[i].x = (short) (col * 24);
				this.entities[i].y = (short) (row * 24);
				// Fetches this route's fixed-size event record from /eventNPC.bin into eventData.
				this.loadEventData(this.entities[i].routeId);
				DataInputStream eventIn = new DataInputStream(new ByteArrayInputStream(this.eventData));

				// Errors here are caught for each entity, so a bad record leaves that entity
				// partly filled and the loop goes on to the next.
				try {
					// The record's leading short is skipped.
					eventIn.readShort();
					this.entities[i].facing = eventIn.readByte();
					this.entities[i].drawMode = eventIn.readByte();
					this.entities[i].npcSpriteId = eventIn.readShort();
					this.entities[i].npcImageId = eventIn.readShort();
					this.entities[i].action = eventIn.readByte();
					this.entities[i].mirror = eventIn.readByte();
					this.entities[i].imageNo = eventIn.readByte();
					this.entities[i].areaWidth = eventIn.readByte();
					this.entities[i].areaHeight = eventIn.readByte();
					this.entities[i].chasePlayer = eventIn.readByte();

					// route entries marked -2 are filled in from the event record
					for (int j = 0; j < Enemy.encounterData[this.entities[i].routeId].length; ++j) {
						if (Enemy.encounterData[this.entities[i].routeId][j] == -2) {
							Enemy.encounterData[this.entities[i].routeId][j] = eventIn.readShort();
						} else {
							eventIn.readShort();
						}
					}

					if (this.entities[i].areaWidth > 0 && this.entities[i].areaHeight > 0) {
						this.entities[i].setArea(this.cols);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					this.eventData = null;
				}
			}

			// Byte counters, so a kind with more than 127 entities wraps negative.
			byte doorCount = 0;
			byte spriteNpcCount = 0;
			byte stillObjectCount = 0;

			// The first pass counts each drawMode so the arrays can be sized exactly; entities
			// with any other drawMode go into none of the three lists.
			for (int i = 0; i < this.entities.length; ++i) {
				if (this.entities[i].drawMode == 0) {
					++doorCount;
				} else if (this.entities[i].drawMode == 1) {
					++spriteNpcCount;
				} else if (this.entities[i].drawMode == 2) {
					++stillObjectCount;
				}
			}

			this.doors = new Enemy[doorCount];
			// The enemy list has GameConfigData.maxPartySize - 1 extra slots that stay null here.
			this.spriteNpcs = new Enemy[spriteNpcCount + (GameConfigData.maxPartySize - 1)];
			this.stillObjects = new Enemy[stillObjectCount];
			int doorIdx = 0;
			int spriteNpcIdx = 0;
			int stillObjectIdx = 0;

			// The second pass copies each entity into a fresh Enemy in its list. Doors get
			// position, cell and sprite ids only; still objects add facing and spriteSlot; sprite
			// NPCs also take action, mirror, imageNo, area and chasePlayer.
			for (int src = 0; src < this.entities.length; ++src) {
				if (this.entities[src].drawMode == 0) {
					this.doors[doorIdx] = new Enemy();
					this.doors[doorIdx].routeId = this.entities[src].routeId;
					this.doors[doorIdx].x = this.entities[src].x;
					this.doors[doorIdx].y = this.entities[src].y;
					this.doors[doorIdx].cell = this.doors[doorIdx].homeCell = this.entities[src].cell;
					this.doors[doorIdx].npcSpriteId = this.entities[src].npcSpriteId;
					this.doors[doorIdx].npcImageId = this.entities[src].npcImageId;
					this.doors[doorIdx].drawMode = 0;
					if (this.doors[doorIdx].areaWidth > 0 && this.doors[doorIdx].areaHeight > 0) {
						this.doors[doorIdx].setArea(this.cols);
					}

					++doorIdx;
				} else if (this.entities[src].drawMode == 1) {
					this.spriteNpcs[spriteNpcIdx] = new Enemy();
					this.spriteNpcs[spriteNpcIdx].routeId = this.entities[src].routeId;
					this.spriteNpcs[spriteNpcIdx].x = this.entities[src].x;
					this.spriteNpcs[spriteNpcIdx].y = this.entities[src].y;
					this.spriteNpcs[spriteNpcIdx].cell = this.spriteNpcs[spriteNpcIdx].homeCell = this.entities[src].cell;
					this.spriteNpcs[spriteNpcIdx].npcSpriteId = this.entities[src].npcSpriteId;
					this.spriteNpcs[spriteNpcIdx].npcImageId = this.entities[src].npcImageId;
					this.spriteNpcs[spriteNpcIdx].drawMode = 1;
					this.spriteNpcs[spriteNpcIdx].facing = this.entities[src].facing;
					// spriteSlot starts as the npc image id.
					this.spriteNpcs[spriteNpcIdx].spriteSlot = this.entities[src].npcImageId;
					this.spriteNpcs[spriteNpcIdx].action = this.entities[src].action;
					this.spriteNpcs[spriteNpcIdx].mirror = this.entities[src].mirror;
					this.spriteNpcs[spriteNpcIdx].imageNo = this.entities[src].imageNo;
					this.spriteNpcs[spriteNpcIdx].areaWidth = this.entities[src].areaWidth;
					this.spriteNpcs[spriteNpcIdx].areaHeight = this.entities[src].areaHeight;
					this.spriteNpcs[spriteNpcIdx].chasePlayer = this.entities[src].chasePlayer;
					if (this.spriteNpcs[spriteNpcIdx].areaWidth > 0 && this.spriteNpcs[spriteNpcIdx].areaHeight > 0) {
						this.spriteNpcs[spriteNpcIdx].setArea(this.cols);
					}

					++spriteNpcIdx;
				} else if (this.entities[src].drawMode == 2) {
					this.stillObjects[stillObjectIdx] = new Enemy();
					this.stillObjects[stillObjectIdx].routeId = this.entities[src].routeId;
					this.stillObjects[stillObjectIdx].x = this.entities[src].x;
					this.stillObjects[stillObjectIdx].y = this.entities[src].y;
					this.stillObjects[stillObjectIdx].cell = this.stillObjects[stillObjectIdx].homeCell = this.entities[src].cell;
					this.stillObjects[stillObjectIdx].npcSpriteId = this.entities[src].npcSpriteId;
					this.stillObjects[stillObjectIdx].npcImageId = this.entities[src].npcImageId;
					this.stillObjects[stillObjectIdx].drawMode = 2;
					this.stillObjects[stillObjectIdx].facing = this.entities[src].facing;
					this.stillObjects[stillObjectIdx].spriteSlot = this.entities[src].npcImageId;
					if (this.stillObjects[stillObjectIdx].areaWidth > 0 && this.stillObjects[stillObjectIdx].areaHeight > 0) {
						this.stillObjects[stillObjectIdx].setArea(this.cols);
					}

					++stillObjectIdx;
				}
			}

			npcIn.close();
		} catch (Exception e) {
			// Fields not yet reached keep their earlier values, which are null on a new MapData.
			e.printStackTrace();
		}

		// This runs even after a failed load. Each case picks three buff skill ids by
		// Unit.storyStage; ids can repeat, and where hasBuffSkills is set false, buffSkills is not
		// written.
		switch (mapId) {
			case 4:
			case 5:
			case 6:
				if (Unit.storyStage < 10) {
					this.buffSkills[0] = 12;
					this.buffSkills[1] = 13;
					this.buffSkills[2] = 14;
					this.hasBuffSkills = true;
				} else {
					this.buffSkills[0] = 21;
					this.buffSkills[1] = 22;
					this.buffSkills[2] = 23;
					this.hasBuffSkills = true;
				}
				break;
			case 7:
			case 8:
			case 9:
				if (Unit.storyStage < 10) {
					this.hasBuffSkills = false;
				} else {
					this.buffSkills[0] = 24;
					this.buffSkills[1] = 25;
					this.buffSkills[2] = 25;
					this.hasBuffSkills = true;
				}
				break;
			case 10:
			case 11:
			case 12:
			case 13:
				if (Unit.storyStage < 7) {
					this.buffSkills[0] = 0;
					this.buffSkills[1] = 1;
					this.buffSkills[2] = 1;
					this.hasBuffSkills = true;
				} else {
					this.buffSkills[0] = 6;
					this.buffSkills[1] = 7;
					this.buffSkills[2] = 7;
					this.hasBuffSkills = true;
				}
				break;
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
				if (Unit.storyStage < 18) {
					this.hasBuffSkills = false;
				} else {
					this.buffSkills[0] = 33;
					this.buffSkills[1] = 34;
					this.buffSkills[2] = 34;
					this.hasBuffSkills = true;
				}
				break;
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
				if (Unit.storyStage < 15) {
					this.hasBuffSkills = false;
				} else {
					this.buffSkills[0] = 27;
					this.buffSkills[1] = 28;
					this.buffSkills[2] = 28;
					this.hasBuffSkills = true;
				}
				break;
			// Maps 24 to 29 get the same skills at every story stage.
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
				this.buffSkills[0] = 8;
				this.buffSkills[1] = 9;
				this.buffSkills[2] = 10;
				this.hasBuffSkills = true;
				break;
			case 30:
			case 31:
			case 32:
			case 33:
				if (Unit.storyStage < 11) {
					this.buffSkills[0] = 2;
					this.buffSkills[1] = 3;
					this.buffSkills[2] = 4;
					this.hasBuffSkills = true;
				} else if (Unit.storyStage >= 11 && Unit.storyStage < 16) {
					this.buffSkills[0] = 15;
					this.buffSkills[1] = 16;
					this.buffSkills[2] = 17;
					this.hasBuffSkills = true;
				} else {
					this.buffSkills[0] = 30;
					this.buffSkills[1] = 31;
					this.buffSkills[2] = 32;
					this.hasBuffSkills = true;
				}
				break;
			case 34:
			case 35:
				if (Unit.storyStage < 11) {
					this.hasBuffSkills = false;
				} else {
					this.buffSkills[0] = 18;
					this.buffSkills[1] = 19;
					this.buffSkills[2] = 19;
					this.hasBuffSkills = true;
				}
				break;
			default:
				this.hasBuffSkills = false;
		}

	}

	/**
	 * Reads the second header short as the record size, skips index records and reads one into
	 * eventData; any exception is ignored here.
	 */
	private void loadEventData(short index) {
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/eventNPC.bin"));

		try {
			stream.readShort();
			short recordSize = stream.readShort();
			stream.skipBytes(index * recordSize);
			this.eventData = new byte[recordSize];
			stream.readFully(this.eventData, 0, this.eventData.length);
			stream.close();
		} catch (Exception e) {
		}

	}

	/**
	 * Returns null when the image cannot be read, after printing the trace.
	 */
	private Image loadImage(String path) {
		Image image = null;

		try {
			image = Image.createImage(path);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return image;
	}
}
