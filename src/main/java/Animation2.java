/*
 * Loads a sprite-sheet description from a resource of big-endian shorts and paints one animation
 * frame of it at a time. The constructor reads three tables in a fixed order: regions, then
 * variable-length frames, then action ranges, each preceded by its count. Callers pick an action
 * with setAction, set the frame from their own counter with setFrame, may flip the drawing with
 * toggleMirror, and then call paint with a Graphics already translated to the anchor.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet with actions. The callers keep their own frame counter and set it before each
 * paint, so this class holds no clock; one frame lasts one tick.
 */
class Animation2 {
	/**
	 * The sheet every region is cut from; it is passed in, not loaded here.
	 */
	Image image;
	// [region] = {x, y, width, height} in the sheet
	short[][] regions;
	// [frame] = triples {region, centreX, centreY}, each region centred on the anchor + offset
	short[][] frames;
	// [action] = {firstFrame, frameCount}
	public short[][] actionRanges;
	/**
	 * Must be a valid row of actionRanges before paint or frameCount is called.
	 */
	int action;
	/**
	 * paint reduces this modulo the action length, so it may grow freely but must stay
	 * non-negative.
	 */
	int frame;
	/**
	 * When set, paint reflects each part's x about the anchor and draws it with TRANS_MIRROR.
	 */
	boolean mirror;

	Animation2(String spritePath, Image image) {
		this.image = image;
		// The reads below follow the file layout exactly, and readShort is big-endian.
		DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(spritePath));

		try {
			short regionCount = in.readShort();
			this.regions = new short[regionCount][4];

			for (int i = 0; i < regionCount; ++i) {
				for (int j = 0; j < 4; ++j) {
					this.regions[i][j] = in.readShort();
				}
			}

			short frameTotal = in.readShort();
			this.frames = new short[frameTotal][];

			for (int i = 0; i < frameTotal; ++i) {
				// The length counts shorts, three per part, so a two-part frame stores 6.
				short frameLength = in.readShort();
				this.frames[i] = new short[frameLength];

				for (int k = 0; k < frameLength; ++k) {
					this.frames[i][k] = in.readShort();
				}
			}

			short actionCount = in.readShort();
			this.actionRanges = new short[actionCount][2];

			for (int i = 0; i < actionCount; ++i) {
				this.actionRanges[i][0] = in.readShort();
				this.actionRanges[i][1] = in.readShort();
			}

			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// The frame index is left alone; the callers restart their own time.
	public void setAction(int action) {
		this.action = action;
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}

	public int frameCount() {
		return this.actionRanges[this.action][1];
	}

	public int currentFrame() {
		return this.frame;
	}

	public void toggleMirror() {
		this.mirror = !this.mirror;
	}

	// Paints the current frame around the origin of g, which drawAnimation has translated to the
	// anchor. The frame is taken modulo the action's length, so an action change without a reset
	// stays in range.
	public void paint(Graphics g) {
		// Example: action {10, 4} with frame 9 picks frames[10 + 9 % 4], which is frames[11].
		short[] parts = this.frames[this.actionRanges[this.action][0] + this.frame % this.actionRanges[this.action][1]];

		for (int part = 0; part < parts.length / 3; ++part) {
			short[] region = this.regions[parts[part * 3]];
			// Part offsets give the region's centre, so half the width and height are subtracted
			// to get the top-left corner. Centre (0, -20) on a 16x32 region gives left -8 and top
			// -36.
			int left = parts[part * 3 + 1] - region[2] / 2;
			int top = parts[part * 3 + 2] - region[3] / 2;
			if (this.mirror) {
				// This reflects the box about x = 0. With width 16, left 2 gives -2 - 16 = -18, so
				// the span [2, 18) becomes [-18, -2).
				left = -left - region[2];
			}

			g.drawRegion(this.image, region[0], region[1], region[2], region[3],
					this.mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, left, top, Graphics.TOP | Graphics.LEFT);
		}
	}
}
