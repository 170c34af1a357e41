/*
 * Helpers shared by the game tests. device prepares the emulator device alone, boot runs the
 * MIDlet on its own thread until the gate shows, and game builds a MainCanvas directly. Key and
 * pointer input goes through the canvas handlers. Once c is set, waitFor reads its condition while
 * holding the canvas lock, which the main loop holds during each update, so the condition never
 * sees a half-finished update. f, set and call reach private members declared directly on a class.
 */
package com.game;

import static org.junit.Assert.assertTrue;

import com.game.engine.Engine;
import com.game.world.Npc;
import java.io.File;
import java.lang.reflect.*;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.*;

public final class T {
	/**
	 * Set only by boot; while null, waitFor checks without locking.
	 */
	public static LoadingCanvas c;

	public static void device() {
		((org.microemu.app.Common) f(new org.microemu.app.Headless(), "emulator")).initParams(new java.util.ArrayList<>(),
				new org.microemu.app.util.DeviceEntry("d", null, "org/microemu/device/default/device.xml", true, false),
				org.microemu.device.j2se.J2SEDevice.class);
	}

	public static void boot() {
		// The emulator's main method blocks, so it runs on its own thread while waitFor polls for
		// the gate.
		new Thread(() -> org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
				"--propertiesjad", new File("src/test/resources/box.jad").getAbsolutePath(), "com.game.sMlt" })).start();
		waitFor(() -> sMlt.app != null && GameScreen.state == -1);
		c = (LoadingCanvas) Display.getDisplay(sMlt.instance).getCurrent();
	}

	// level 1 loaded without the MIDlet, as the main loop would, up to the first hint
	public static MainCanvas game() {
		device();
		GameScreen.setScreenSize(176, 220);
		MainCanvas a = sMlt.app = Engine.mainCanvas = new MainCanvas();
		a.board.restartLevel();
		// At most 20 updates, stopping once state 7 is reached.
		for (int i = 0; i < 20 && GameScreen.state != 7; i++)
			a.update();
		return a;
	}

	// checked between two updates of the main loop
	public static void waitFor(BooleanSupplier b) {
		// Polls every 5 ms and fails after 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (!(c == null ? b.getAsBoolean() : locked(b))) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
	}

	private static boolean locked(BooleanSupplier b) {
		synchronized (c) {
			return b.getAsBoolean();
		}
	}

	public static void state(int s) {
		waitFor(() -> GameScreen.state == s);
	}

	public static void key(int k) {
		// Press and release are sent back to back from the test thread; each handler takes the
		// canvas lock.
		c.keyPressed(k);
		c.keyReleased(k);
	}

	public static void tap(int x, int y) {
		c.pointerPressed(x, y);
		c.pointerReleased(x, y);
	}

	public static void hold(int k, BooleanSupplier until) {
		c.keyPressed(k);
		// The key stays down until the condition holds. release always returns true, so it runs
		// only after the condition, inside the same locked check.
		waitFor(() -> until.getAsBoolean() && release(k));
	}

	private static boolean release(int k) {
		c.keyReleased(k);
		return true;
	}

	// level 1 from its first hint to free play with the green box chosen
	public static void tutorial() {
		// Confirm the hint, tap to pick box 1, wait for pending code 4 and push right. Confirm
		// again, move the cursor down to y 170 and pick the green box. Then wait for free play
		// with the script done and nothing moving.
		key(-5);
		state(4);
		tap(50, 70);
		waitFor(() -> (int) f(sMlt.app, "pendingCode") == 4);
		key(-4);
		state(7);
		key(-5);
		state(4);
		hold(-2, () -> MainCanvas.cursor.posY >= 170);
		key(-5);
		waitFor(() -> GameScreen.state == 2 && Engine.scriptRunner.isDone() && !Npc.moved);
	}

	public static int[] shot() {
		Image img = Image.createImage(176, 220);
		// The render runs under the canvas lock so it does not overlap an update.
		synchronized (c) {
			sMlt.app.render(img.getGraphics());
		}
		return rgb(img);
	}

	public static int[] rgb(Image img) {
		int w = img.getWidth(), h = img.getHeight();
		int[] px = new int[w * h];
		img.getRGB(px, 0, w, 0, 0, w, h);
		return px;
	}

	private static <A extends AccessibleObject> A open(A a) {
		a.setAccessible(true);
		return a;
	}

	public static Object f(Object o, String name) {
		try {
			return field(o, name).get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void set(Object o, String name, Object v) {
		try {
			field(o, name).set(o, v);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object o, String name) throws NoSuchFieldException {
		// A Class argument looks up static fields. getDeclaredField does not search superclasses.
		return open((o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name));
	}

	public static Object call(Object o, String name, Object... args) {
		try {
			// The first declared method with the right name and argument count is used, without
			// checking parameter types. If none is found, an AssertionError naming the method is
			// thrown.
			for (Method m : (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length)
					return open(m).invoke(o, args);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError(name);
	}
}
