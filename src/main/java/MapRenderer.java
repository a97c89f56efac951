/*
 * Keeps a 288 by 360 off-screen image as a wrap-around tile cache for a 240 by 320 view. loadMap
 * creates the MapData, and initBuffer makes a fresh cache and marks the first frame. On its first
 * call updateView draws the whole view; after that it draws only the tile columns and rows that
 * scroll into view. It then copies the visible area to the screen in one to four pieces. Tiles are
 * placed at tile * 24 modulo the buffer size, the same mapping updateView uses for scroll
 * positions.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapRenderer {
	public short mapId;
	public MapData mapData;
	public byte frameDelay;
	public byte idleFrames;
	public byte walkFrames;
	public byte attackFrames;
	public byte hurtFrames;
	public byte monsterCount;
	public Image buffer;
	Graphics bufferGraphics;
	public int viewTileX;
	public int viewTileY;
	public int viewTileEndX;
	public int viewTileEndY;
	public boolean firstFrame;
	private final EventScene host;

	public MapRenderer(EventScene host) {
		this.host = host;
		this.mapData = null;
	}

	public void loadMap(short mapId) {
		this.mapId = mapId;
		// Map data is read only when none is held, so a different map loads only after mapData is
		// set back to null.
		if (this.mapData == null) {
			this.mapData = new MapData("/map/" + mapId + ".ff", "/map/" + mapId + ".npc", this.mapId);
		}

		// These timings are the same for every map.
		this.frameDelay = 15;
		this.idleFrames = 30;
		this.walkFrames = 33;
		this.attackFrames = 33;
		this.hurtFrames = 33;
	}

	public void initBuffer() {
		// Makes the next updateView draw the full view into the new buffer.
		this.firstFrame = true;
		this.buffer = null;
		this.buffer = Image.createImage(288, 360);
		this.bufferGraphics = this.buffer.getGraphics();
		// Party slot 0 is spawned only when Unit.playerCell is 0.
		if (Unit.playerCell == 0) {
			GameScreen.party[0].spawnAt((short) 366, (byte) 0);
		}

	}

	public void updateView(int px, int py) {
		int tileLeft = px / 24;
		int tileTop = py / 24;
		int tileRight = (px + 240) / 24;
		int tileBottom = (py + 320) / 24;
		if (this.firstFrame) {
			this.firstFrame = false;
			this.drawTiles(tileLeft, tileTop, tileRight, tileBottom);
			this.viewTileX = tileLeft;
			this.viewTileY = tileTop;
			this.viewTileEndX = tileRight;
			this.viewTileEndY = tileBottom;
		}

		// only the newly exposed columns/rows are drawn into the wrap-around buffer
		if (tileLeft != this.viewTileX || tileRight != this.viewTileEndX) {
			if (tileRight > this.viewTileEndX) {
				this.drawTiles(this.viewTileEndX + 1, tileTop, tileRight, tileBottom);
			} else if (tileLeft < this.viewTileX) {
				this.drawTiles(tileLeft, tileTop, this.viewTileX - 1, tileBottom);
			}

			this.viewTileX = tileLeft;
			this.viewTileEndX = tileRight;
		}

		if (tileTop != this.viewTileY || tileBottom != this.viewTileEndY) {
			if (tileBottom > this.viewTileEndY) {
				this.drawTiles(tileLeft, this.viewTileEndY + 1, tileRight, tileBottom);
			} else if (tileTop < this.viewTileY) {
				this.drawTiles(tileLeft, tileTop, tileRight, this.viewTileY - 1);
			}

			this.viewTileY = tileTop;
			this.viewTileEndY = tileBottom;
		}

		// the view may wrap around the buffer edges, so it is copied in up to four parts
		int startX = px % 288;
		int startY = py % 360;
		int endX = (px + 240) % 288;
		int endY = (py + 320) % 360;
		if (endX > startX) {
			if (endY > startY) {
				this.blitBuffer(startX, startY, 240, 320, 0, 0);
			} else {
				this.blitBuffer(startX, startY, 240, 320 - endY, 0, 0);
				this.blitBuffer(startX, 0, 240, endY, 0, 320 - endY);
			}
		} else if (endY > startY) {
			this.blitBuffer(startX, startY, 240 - endX, 320, 0, 0);
			this.blitBuffer(0, startY, endX, 320, 240 - endX, 0);
		} else {
			this.blitBuffer(startX, startY, 240 - endX, 320 - endY, 0, 0);
			this.blitBuffer(startX, 0, 240 - endX, endY, 0, 320 - endY);
			this.blitBuffer(0, startY, endX, 320 - endY, 240 - endX, 0);
			this.blitBuffer(0, 0, endX, endY, 240 - endX, 320 - endY);
		}

	}

	public void drawTiles(int tileLeft, int tileTop, int tileRight, int tileBottom) {
		int dx = tileLeft * 24 % 288;
		int dy = tileTop * 24 % 360;

		// Stops at the map's last row and column, so any part of the range past the edge is cut
		// off.
		for (int ty = tileTop; ty <= tileBottom && ty < this.mapData.tiles.length; ++ty) {
			int curX = dx;

			for (int tx = tileLeft; tx <= tileRight && tx < this.mapData.tiles[ty].length; ++tx) {
				short tileIdx = this.mapData.tiles[ty][tx];
				// Index 255 marks an empty cell; indexes past the region table are skipped too. Their
				// slot is cleared to the new buffer's white, so no tile drawn there earlier stays.
				if (tileIdx != 255 && tileIdx < Animation.tileImages.length) {
					this.bufferGraphics.drawImage(Animation.tileImages[tileIdx], curX, dy, 0);
				} else {
					this.bufferGraphics.setColor(0xFFFFFF);
					this.bufferGraphics.fillRect(curX, dy, 24, 24);
				}

				curX += 24;
				// Wraps x the same way as px % 288; 288 is twelve tiles.
				if (curX >= 288) {
					curX -= 288;
				}
			}

			dy += 24;
			if (dy >= 360) {
				dy -= 360;
			}
		}

	}

	public void blitBuffer(int srcX, int srcY, int w, int h, int dx, int dy) {
		GameScreen.drawImageRegion(this.buffer, dx, dy, w, h, srcX, srcY);
	}
}
