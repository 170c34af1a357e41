/*
 * Drives the booted game by touch in name order. a starts level 1 by tapping its gate cell. b
 * picks boxes with the cursor and by tapping, pushes box 1 with a tap to its right and opens the
 * menu from the bottom-left corner. c checks that a tap on the right soft corner advances exactly
 * one screen: from the win screen to 8, then to the gate, without exiting.
 */
package com.game;

import static org.junit.Assert.*;

import com.game.engine.Engine;
import com.game.world.*;
import org.junit.*;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest {
	@BeforeClass
	public static void boot() {
		T.boot();
	}

	@Test
	public void a_levelStartsByTouch() {
		// A tap on the title lies outside every cell and changes nothing.
		T.tap(88, 30);
		assertEquals(-1, GameScreen.state);
		// (49, 90) falls inside the first cell's 48×48 square, so the level starts without a prior
		// selection.
		T.tap(176 / 6 + 20, 110 - 20);
		assertEquals(1, GameScreen.state);
		assertEquals(1, sMlt.app.board.selectedLevel);
		T.state(7);
	}

	@Test
	public void b_choosingByCursorAndTouch() {
		Npc r = NpcManager.getNpcById(1);
		T.key(-5);
		T.state(4);
		T.hold(-4, () -> MainCanvas.cursor.posX >= 50);
		T.hold(-2, () -> MainCanvas.cursor.posY >= 70);
		assertEquals(70, MainCanvas.cursor.posY);
		T.key(-5);
		assertEquals(2, GameScreen.state);
		assertSame(r, Engine.currentNpc);
		T.waitFor(() -> (int) T.f(sMlt.app, "pendingCode") == 4);
		T.tap(150, 70);
		T.state(7);
		// Tapping to the right of the chosen box slides it right until it stops at x 190.
		assertEquals(190, r.posX);
		T.key(-5);
		T.state(4);
		T.hold(-2, () -> MainCanvas.cursor.posY >= 170);
		T.key(-5);
		assertEquals(2, Engine.currentNpc.serial);
		T.waitFor(() -> Engine.scriptRunner.isDone() && !Npc.moved);
		T.tap(190, 90);
		assertSame(r, Engine.currentNpc);
		T.tap(10, 210);
		T.state(3);
		T.key(-7);
		assertEquals(2, GameScreen.state);
	}

	@Test
	public void c_softCornerTapActsOnce() {
		T.key(-5);
		T.state(4);
		T.hold(-4, () -> MainCanvas.cursor.posX == 50);
		T.hold(-2, () -> MainCanvas.cursor.posY >= 170);
		T.key(-5);
		assertEquals(2, Engine.currentNpc.serial);
		T.key(-4);
		T.state(5);
		T.tap(170, 215);
		assertEquals(8, GameScreen.state);
		T.tap(170, 215);
		assertEquals(-1, GameScreen.state);
		// The second tap returns to the gate instead of exiting the MIDlet.
		assertNotNull(sMlt.instance);
	}
}
