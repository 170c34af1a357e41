/*
 * Checks that setting a 176×208 screen turns on Sprite's direct drawing. In that mode
 * drawTransformed must give the same pixels as Graphics.drawRegion for all eight transforms of a
 * 4×3 region. The test then switches direct drawing off again.
 */
package com.game;

import static org.junit.Assert.*;

import com.game.engine.Sprite;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class DirectDrawTest {
	@Test
	public void directDrawingOn208PixelScreenMatchesDrawRegion() {
		T.device();
		GameScreen.setScreenSize(176, 208);
		assertTrue((boolean) T.f(Sprite.class, "directDraw"));
		Image src = Image.createImage(7, 5);
		Graphics sg = src.getGraphics();
		for (int i = 0; i < 35; i++) {
			// Every one of the 35 pixels gets its own colour, so any misplaced pixel after
			// mirroring or rotation changes the result.
			sg.setColor(0x102030 + i * 0x070503);
			sg.fillRect(i % 7, i / 7, 1, 1);
		}
		for (int t = 0; t < 8; t++) {
			Image direct = Image.createImage(20, 20), plain = Image.createImage(20, 20);
			Sprite.drawTransformed(direct.getGraphics(), src, 2, 1, 4, 3, t, 6, 8);
			plain.getGraphics().drawRegion(src, 2, 1, 4, 3, t, 6, 8, 0);
			assertArrayEquals("transform " + t, T.rgb(plain), T.rgb(direct));
		}
		Sprite.setDirectGraphics(false);
		assertFalse((boolean) T.f(Sprite.class, "directDraw"));
	}
}
