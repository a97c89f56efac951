/*
 * Draws one placed map animation per call from the frame and region tables that MapData.load
 * stores in the static arrays. Each update advances a frame counter shared by every instance, then
 * draws each part of the current frame as a region of a map image, centred on the tile and shifted
 * by the scroll position in Tank.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class Animation {
	public static Image[] tileImages;
	public static Image[] mapImages;
	public static short[][] regions;
	public static short[][][] frames;
	public static short[] frameCounts;
	/**
	 * Shared by all instances, so every placed animation shows the same frame number, reduced
	 * modulo its own frame count.
	 */
	public static short frameIndex;
	public static int tick;
	int animationIndex;
	int tileX;
	int tileY;
	int regionIndex;
	int offsetX;
	int offsetY;
	int imageIndex;
	int srcX;
	int srcY;
	int width;
	int height;
	int screenX;
	int screenY;

	Animation(short animationIndex, int tileY, int tileX) {
		this.animationIndex = animationIndex;
		this.tileY = tileY;
		this.tileX = tileX;
	}

	public void update() {
		// tick is shared too: each instance's update adds one, and the frame steps forward when
		// tick reaches 1 and when it reaches 30.
		++tick;
		if (tick >= 60) {
			tick = 0;
			frameIndex %= frameCounts[this.animationIndex];
		} else if (tick >= 30) {
			if (tick == 30) {
				++frameIndex;
			}

			frameIndex %= frameCounts[this.animationIndex];
		} else if (tick >= 0) {
			if (tick == 1) {
				++frameIndex;
			}

			frameIndex %= frameCounts[this.animationIndex];
		}

		GameScreen.graphics.setClip(0, 0, 240, 320);

		// each frame entry is a triple: region index, x offset, y offset
		for (int part = 0; part < frames[this.animationIndex][frameIndex].length / 3; ++part) {
			this.regionIndex = frames[this.animationIndex][frameIndex][part * 3];
			this.offsetX = frames[this.animationIndex][frameIndex][part * 3 + 1];
			this.offsetY = frames[this.animationIndex][frameIndex][part * 3 + 2];
			this.imageIndex = regions[this.regionIndex][0];
			this.srcX = regions[this.regionIndex][1];
			this.srcY = regions[this.regionIndex][2];
			this.width = regions[this.regionIndex][3];
			this.height = regions[this.regionIndex][4];
			// Centres the region on the tile and adds the part offset; e.g. tileX 3, width 40,
			// offsetX 0 gives 72 - 20 + 0 + 12 = 64.
			this.screenX = this.tileX * 24 - this.width / 2 + this.offsetX + 12;
			this.screenY = this.tileY * 24 - this.height / 2 + this.offsetY + 12;
			// Only parts that overlap the 240 by 320 view are drawn.
			if (this.screenX > Tank.scrollX - this.width && this.screenX < Tank.scrollX + 240
					&& this.screenY > Tank.scrollY - this.height && this.screenY < Tank.scrollY + 320) {
				GameScreen.graphics.drawRegion(mapImages[this.imageIndex], this.srcX, this.srcY, this.width, this.height,
						regions[this.regionIndex].length < 6 ? Sprite.TRANS_NONE : regions[this.regionIndex][5],
						this.screenX - Tank.scrollX, this.screenY - Tank.scrollY, 0);
			}
		}

	}
}
