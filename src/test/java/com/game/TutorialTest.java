/*
 * Tests that play the tutorial through key presses and screen taps, checking the shown message,
 * the screen state, box positions and move counts at each step, and that pausing moves the screen
 * to state -9. Game state is static and shared between tests. The helpers read the app's private
 * fields by name, and text() joins the text box's lines into one string.
 */
package com.game;

import static org.junit.Assert.*;

import com.game.engine.Engine;
import com.game.world.*;
import org.junit.*;
import org.junit.runners.MethodSorters;

/**
 * The a_/b_ prefixes fix the run order, since the second test starts from whatever state the first
 * leaves behind.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {
	@BeforeClass
	public static void boot() {
		T.boot();
	}

	private static Object app(String field) {
		return T.f(sMlt.app, field);
	}

	private static String text() {
		return String.join("", (String[]) T.f(sMlt.app.textBox, "lines"));
	}

	@Test
	public void a_level1Script() {
		T.key(-5);
		T.state(7);
		Npc r = NpcManager.getNpcById(1);
		assertTrue((boolean) app("messageShown"));
		assertTrue(text().startsWith("红色箱子移动到红色旗帜上"));
		T.key(-2);
		T.state(4);
		assertEquals("选择红色箱子", app("message"));
		T.key(-5);
		assertEquals(4, GameScreen.state);
		T.tap(50, 70);
		T.waitFor(() -> (int) app("pendingCode") == 4);
		assertEquals("按右键推动红色箱子", app("message"));
		T.key(-3);
		T.key(-5);
		assertTrue(Npc.commandQueue.isEmpty());
		assertEquals(2, GameScreen.state);
		T.key(-4);
		T.state(7);
		assertEquals(190, r.posX);
		assertEquals(90, r.posY);
		assertTrue(Npc.moved);
		assertEquals(2, Npc.moveCount);
		assertTrue(text().startsWith("无色箱子为辅助作用"));
		T.key(-1);
		T.state(4);
		assertEquals("选择绿色箱子", app("message"));
		assertEquals(2, app("pendingSerial"));
		T.hold(-2, () -> MainCanvas.cursor.posY >= 170);
		T.key(-5);
		T.waitFor(() -> Engine.scriptRunner.isDone());
		assertFalse((boolean) app("messageShown"));
		assertEquals(2, GameScreen.state);
	}

	@Test
	public void b_suspendOnE680() {
		T.key(-5);
		T.state(4);
		T.c.keyPressed(-2);
		sMlt.instance.pauseApp();
		assertEquals(-9, GameScreen.state);
		// Saved so the test can check that neither the tap while paused nor the cooldown moves the
		// cursor.
		int y = MainCanvas.cursor.posY;
		T.tap(88, 100);
		assertEquals(-9, GameScreen.state);
		T.key(-6);
		assertEquals(4, GameScreen.state);
		// Right after resuming, a pause is ignored and state stays 4; only once cooldownTimer
		// reaches 0 does pauseApp switch to -9 again.
		sMlt.instance.pauseApp();
		assertEquals(4, GameScreen.state);
		T.waitFor(() -> (int) app("cooldownTimer") == 0);
		assertEquals(y, MainCanvas.cursor.posY);
		sMlt.instance.pauseApp();
		assertEquals(-9, GameScreen.state);
		T.key(-6);
		assertEquals(4, GameScreen.state);
	}
}
