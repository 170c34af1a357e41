/*
 * Draws a tile map into an off-screen image a little larger than the screen and copies it to a
 * given Graphics. initBuffer must run first to size the image from the screen and the map;
 * drawTiles then paints each cell's layers into it, and renderOffscreen copies it out, with
 * drawTile clamping every copy to the screen size.
 */
package com.game.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MapRenderer {

	private final TileMap map;

	private int tilesDown; // 逻辑区域高度
	private int tilesAcross; // 逻辑区域宽度
	private int clipX, clipY; // 缓冲区宽高
	private int tileSize; // 两格大小

	private Image buffer; // 缓冲区
	private Graphics bufferGraphics; // 缓冲图形上下文

	MapRenderer(TileMap map) {

		this.map = map;
	}

	public final void initBuffer() {

		tileSize = map.tileH << 1; // 两格宽
		// The empty loops round the screen size up to a whole number of tiles, then two tiles are
		// added and the map size caps the result: a 176-pixel screen with 16-pixel tiles gives
		// 208, or 160 on a 160-pixel-wide map.
		for (clipX = 0; clipX < Engine.screenWidth; clipX += map.tileH) { // 根据屏幕大小算出当前逻辑区域(缓冲区)

		}
		clipX += tileSize;
		if (clipX > TileMap.pixelWidthOf(map)) {
			clipX = TileMap.pixelWidthOf(map);
		}
		for (clipY = 0; clipY < Engine.screenHeight; clipY += map.tileH) {

		}
		clipY += tileSize;
		if (clipY > TileMap.pixelHeightOf(map)) {
			clipY = TileMap.pixelHeightOf(map);
		}
		tilesAcross = clipX / map.tileH;
		tilesDown = clipY / map.tileH;

		// The image is never smaller than the screen even when the map is, so on a 160-pixel map
		// tilesAcross is 10 but the buffer is 176 wide.
		clipX = clipX < Engine.screenWidth ? Engine.screenWidth : clipX;
		clipY = clipY < Engine.screenHeight ? Engine.screenHeight : clipY;

		buffer = Image.createImage(clipX, clipY);

		bufferGraphics = buffer.getGraphics();
	}

	public final void drawTiles() {
		// 把逻辑区域内的格子绘制到缓冲区
		for (int row = 0; row < tilesDown; row++) {
			for (int col = 0; col < tilesAcross; col++) {

				int tx = TileMap.tileXOf(map, row, col, 1); // 取格子第1层的x坐标
				int ty = TileMap.tileYOf(map, row, col, 1); // 取格子第1层的y坐标
				drawTile(bufferGraphics, TileMap.imageOf(map), tx, ty, map.tileH,
						map.tileH, 0, col * map.tileH, row * map.tileH);
				// tileAtLayer takes the column before the row, unlike tileXOf and tileYOf; layer 2
				// is drawn over layer 1 only where its value is positive.
				if (TileMap.tileAtLayer(map, col, row, 2) > 0) { // 格子第2层>0的，应该是有数据
					tx = TileMap.tileXOf(map, row, col, 2); // 取格子第2层的x坐标
					ty = TileMap.tileYOf(map, row, col, 2); // 取格子第2层的y坐标
					drawTile(bufferGraphics, TileMap.imageOf(map), tx, ty, map.tileH,
							map.tileH, 0, col * map.tileH, row * map.tileH);
				}
			}
		}
	}

	/**
	 * @param width
	 *            宽
	 * @param height
	 *            高
	 */
	private static void drawTile(Graphics g, Image img, int srcX, int srcY,
			int width, int height, int transform, int destX, int destY) {

		if (width <= 0 || height <= 0) {

			return;
		}

		if (width > Engine.screenWidth) {

			width = Engine.screenWidth;
		}

		if (height > Engine.screenHeight) {

			height = Engine.screenHeight;
		}

		Sprite.drawTransformed(g, img, srcX, srcY, width, height, transform,
				destX, destY);

	}

	static void renderOffscreen(MapRenderer r, Graphics g, int cx, int cy) {
		// With cx forced to 0, x and y are 0. Since initBuffer leaves clipX >= screenWidth and clipY >=
		// screenHeight, the last three calls get sizes <= 0 and are skipped.
		cx = 0;
		int x, y;
		int w, h;
		x = cx % r.clipX;
		y = 0 % r.clipY;
		w = r.clipX - x;
		h = r.clipY - y;

		drawTile(g, r.buffer, x, y, w, h, 0, 0, cy);
		drawTile(g, r.buffer, 0, y, Engine.screenWidth - w, h, 0, w, cy);

		drawTile(g, r.buffer, x, 0, w, Engine.screenHeight - h, 0, 0, cy + h);
		drawTile(g, r.buffer, 0, 0, Engine.screenWidth - w, Engine.screenHeight - h, 0, w, cy + h);

	}
}
