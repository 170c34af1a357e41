/*
 * Shared static state and drawing helpers that the game's screens inherit through Engine.
 * setScreenSize records the display size and sets the key mode and font tweaks that drawSoftKeys,
 * drawNumber and the key mapper read, so it must run first for them to see the right values. Font
 * metrics come once from the small system font and feed wrapText and the soft-key layout.
 */
package com.game;

import com.game.engine.Engine;
import com.game.engine.MidiPlayer;
import com.game.engine.Sprite;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Engine {

	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	public static int fontHeight = font.getHeight(); // 一行字符的高度
	public static int cjkCharWidth = font.charWidth('宽'); // 一个汉字的宽度
	public static String appTag = "LX_Box"; // 程序标识
	public static Panel softKeyPanel;
	public static boolean paused = false; // 游戏ON/OFF

	/**
	 * The currentMode value that swaps the soft-key sides and turns on KeyMapper's remapping.
	 */
	public static byte modeLeft = (byte) 100;

	public static byte currentMode = 0; // 键模式的设置
	public static MidiPlayer music = new MidiPlayer();
	public static byte modeNone = 0;
	public static byte modeFull = 1;
	public static int state, helpReturnState;
	
	public static int lastTick, frameCount;

	public static Panel trailPanel;
	public boolean dirty = false; // 是否为脏
	

	public static boolean soundOn = false; // 音乐是否处于开的状态
	public static int pauseReturnState = 0;

	/**
	 * Heights 208, 205 and 149 switch on direct drawing or left-key mode, and nudge fontHeight by
	 * one pixel.
	 */
	public static void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;

		if (screenHeight == 208) {
			Sprite.setDirectGraphics(true);
		} else if (screenHeight == 205) {
			currentMode = modeLeft;
			// fontHeight shifts from its current value, so each call with this height moves it
			// another pixel.
			fontHeight++;
		} else if (screenHeight == 149) {
			currentMode = modeLeft;
			fontHeight--;
		}

		if (com.game.device.DeviceConfig.deviceModel.endsWith("D508")) {
			tileMap.setScrollEnabled(false);
		
		}
	}

	// 描边文字：y坐标固定为5，文字颜色固定为黑色
	public static void drawOutlinedText(Graphics canvas, String desc, int x,
			int y, int borderColor, int textColor, int anchor) {
		if (desc == null) {
			return;
		}
		// Four border copies, one pixel left, right, above and below the centre, give the outline
		// under the final black text.
		canvas.setColor(borderColor);
		canvas.drawString(desc, x - 1, 5, Graphics.HCENTER | Graphics.TOP);
		canvas.drawString(desc, x + 1, 5, Graphics.HCENTER | Graphics.TOP);
		canvas.drawString(desc, x, 4, Graphics.HCENTER | Graphics.TOP);
		canvas.drawString(desc, x, 6, Graphics.HCENTER | Graphics.TOP);

		canvas.setColor(0);
		canvas.drawString(desc, x, 5, Graphics.HCENTER | Graphics.TOP);
	}

	public static Image loadImage(String fname) {
		Image img = null;
		try {

			img = Image.createImage(fname);

		} catch (Exception ex) {
			System.out.println(fname + "==============有问题");
			img = null;
		}
		return img;
	}

	public static void drawNumber(Graphics g, Image imagenum, int num, int x,
			int y, int dir) {
		String n;
		int i;
		int num_w, num_h;
		int num_x, num_y;
		int c;
		num = Math.abs(num);
		if (imagenum == null)
			return;
		n = "" + num;
		num_x = x;
		num_y = y;
		num_w = 0;
		num_h = 0;
		c = 0;
		i = 0;
		num_w = imagenum.getWidth() / 10;
		for (i = 0; i < n.length(); i++) {
			// A one-character string's hashCode is its character code, so subtracting 48 maps
			// '0'..'9' to cells 0..9; '*' (42) becomes 58, which is cell 10.
			c = (n.substring(i, i + 1)).hashCode();
			if (c == 42) {
				c = 58;
			}
			c = c - 48;
			// The clip exposes one cell and the strip shifts left by c cells: with 8-pixel cells,
			// the '7' of 57 drawn at x 20 clips from 28 and draws the strip at 28 - 56 = -28.
			g.setClip(num_x + i * num_w, num_y, num_w, imagenum.getHeight());
			g.drawImage(imagenum, num_x + i * num_w - (c) * num_w, num_y, 0);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public static String[] wrapText(String str, int wrapLength) {
		Vector wrapTexts = new Vector();
		// The appended newline flushes the last line inside the loop; an empty string gives one
		// empty line, and wrapLength 0 splits at newlines only.
		String t = str + '\n';
		int fontWidth = 0;
		int start = 0;
		for (int i = 0; i < t.length(); i++) {
			/* 自动换行 */
			if (wrapLength != 0) {
				fontWidth += font.charWidth(t.charAt(i));
			}
			if (t.charAt(i) == '\n' || fontWidth > wrapLength) {
				wrapTexts.addElement(new String(t.substring(start, i)));
				start = i;
				if (t.charAt(start) == '\n') {
					start++;
				}
				// The overflowing character starts the next line, so its width counts there.
				fontWidth = start == i ? font.charWidth(t.charAt(i)) : 0;
			}
		}
		String[] a = new String[wrapTexts.size()];
		for (int i = 0; i < wrapTexts.size(); i++) {
			a[i] = (String) wrapTexts.elementAt(i);
		}
		return a;
	}

	public static void drawSoftKeys(Graphics g, String s0, String s1) {
		// Left mode puts s1 at the left and s0 right-aligned; otherwise the reverse, both a font
		// height above the bottom with 5-pixel insets.
		if (currentMode == modeLeft) {
			g.drawString(s1, 5, screenHeight - fontHeight, 0);
			g.drawString(s0, screenWidth - 5 - font.stringWidth(s0), screenHeight
					- fontHeight, 0);
		} else {
			g.drawString(s0, 5, screenHeight - fontHeight, 0);
			g.drawString(s1, screenWidth - 5 - font.stringWidth(s1), screenHeight
					- fontHeight, 0);
		}
	}

}
