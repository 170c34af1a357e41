/*
 * Stand-in for the Nokia UI API's DirectGraphics (no registry serves it): only drawImage, drawn
 * through MIDP Graphics.drawRegion. The manipulation is a sum of flips (8192 horizontal, 16384
 * vertical) and a counter-clockwise rotation in degrees (90, 180, 270).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		if (anchor == 0) {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
	}

	static int transform(int manipulation) {
		boolean flipH = (manipulation & 8192) != 0;
		boolean flipV = (manipulation & 16384) != 0;
		int degrees = (manipulation & 0x1FFF) % 360;
		if (flipV) {
			// a vertical flip is a horizontal flip turned half round
			flipH = !flipH;
			degrees = (degrees + 180) % 360;
		}
		switch (degrees) {
		case 90:
			return flipH ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
		case 180:
			return flipH ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
		case 270:
			return flipH ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
		default:
			return flipH ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		}
	}
}
