package com.game;

import com.game.engine.Engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet's one canvas and its main loop: ten updates a second, each followed by a repaint.
 * Events that arrive before the game exists are dropped.
 */
public final class LoadingCanvas extends Canvas implements Runnable {
	public Thread thread;

	public LoadingCanvas(sMlt midlet) {
		setFullScreenMode(true);
	}

	public void run() {
		// The screen size is taken once the canvas is shown in full screen mode.
		while (!isShown() && sMlt.instance != null) {
			pause(20);
		}
		GameScreen.setScreenSize(getWidth(), getHeight());
		MainCanvas app = new MainCanvas();
		Engine.mainCanvas = app;
		sMlt.app = app;
		while (sMlt.instance != null) {
			long start = System.currentTimeMillis();
			synchronized (this) {
				app.update();
			}
			repaint();
			serviceRepaints();
			pause(100 - (System.currentTimeMillis() - start));
		}
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis > 0 ? millis : 1);
		} catch (InterruptedException e) {
		}
	}

	protected synchronized void paint(Graphics g) {
		if (sMlt.app == null) {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(16777215);
			g.drawString("载入中...", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
		} else {
			sMlt.app.render(g);
		}
	}

	protected synchronized void keyPressed(int keyCode) {
		if (sMlt.app != null) {
			sMlt.app.handleKeyPress(keyCode);
		}
	}

	protected synchronized void keyReleased(int keyCode) {
		if (sMlt.app != null) {
			sMlt.app.handleKeyRelease(keyCode);
		}
	}

	protected synchronized void pointerPressed(int x, int y) {
		if (sMlt.app != null) {
			sMlt.app.handlePointerPress(x, y);
		}
	}

	protected synchronized void pointerReleased(int x, int y) {
		if (sMlt.app != null) {
			sMlt.app.handlePointerRelease(x, y);
		}
	}

	protected synchronized void hideNotify() {
		if (sMlt.app != null) {
			sMlt.app.handleBack();
		}
	}
}
