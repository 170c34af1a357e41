package com.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into equal cells, side by side; drawFrame draws one cell.
 */
public final class Panel {
	public int width;
	public int height;
	private Image image;

	public Panel(MainCanvas canvas, Image image, int width, int height) {
		this.image = image;
		this.width = width;
		this.height = height;
	}

	public final void drawFrame(Graphics g, int x, int y, int cell) {
		if (image == null) {
			return;
		}
		int columns = image.getWidth() / width;
		g.drawRegion(image, cell % columns * width, cell / columns * height,
				width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
