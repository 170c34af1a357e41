/*
 * Stand-in for the Nokia UI API's DirectUtils (no registry serves it): only the member the game
 * calls. It hands out a DirectGraphics that draws through plain MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
