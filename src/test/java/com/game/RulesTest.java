/*
 * Checks level-1 rules without the MIDlet, using a game loaded by T.game up to its first hint.
 * JUnit builds a new instance for each test, so each starts from a fresh load. r and g are boxes 1
 * and 2.
 */
package com.game;

import static org.junit.Assert.*;

import com.game.engine.*;
import com.game.world.*;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class RulesTest {
	private MainCanvas app = T.game();
	private Npc r = NpcManager.getNpcById(1), g = NpcManager.getNpcById(2);

	private static Sprite flag(int colour) {
		for (Object o : NpcManager.getNpcs())
			if (((Sprite) o).kind == 1 && ((Sprite) o).color == colour)
				return (Sprite) o;
		throw new AssertionError();
	}

	private static void to(Sprite s, int x, int y) {
		s.posX = x;
		s.posY = y;
	}

	/**
	 * Queues one direction, runs up to 30 updates until nothing is pending, then checks the
	 * current box's position and the move count.
	 */
	private void push(int key, int x, int y, int moves) {
		Npc.queueCommand(key);
		for (int i = 0; i < 30 && !(Npc.currentCommand < 0 && Npc.commandQueue.isEmpty()); i++)
			app.update();
		assertEquals(x, Engine.currentNpc.posX);
		assertEquals(y, Engine.currentNpc.posY);
		assertEquals(moves, Npc.moveCount);
	}

	@Test
	public void npcSlidesUntilStoppedAndCountsMoves() {
		Engine.scriptRunner.finish();
		GameScreen.state = 2;
		assertSame(r, Engine.currentNpc);
		push(2, 50, 150, 1);
		// The second push to the right is blocked, so neither position nor count changes.
		push(4, 210, 150, 2);
		push(4, 210, 150, 2);
		push(1, 210, 90, 3);
		push(3, 30, 90, 4);
		assertFalse(Npc.moved);
		// Of six queued commands, only four are kept.
		for (int i = 0; i < 6; i++)
			Npc.queueCommand(1);
		assertEquals(4, Npc.commandQueue.size());
	}

	@Test
	public void matchingAndDrawOrder() {
		Sprite rf = flag(1), gf = flag(2);
		assertEquals(2, NpcManager.countFlags());
		assertFalse(NpcManager.allMatched());
		// allMatched holds only when every box sits on the flag of its own colour; swapped boxes
		// do not count.
		to(r, rf.posX, rf.posY);
		assertFalse(NpcManager.allMatched());
		assertEquals(1, app.changeAnim.getFrame());
		to(g, rf.posX, rf.posY);
		to(r, gf.posX, gf.posY);
		assertFalse(NpcManager.allMatched());
		to(g, gf.posX, gf.posY);
		to(r, rf.posX, rf.posY);
		assertTrue(NpcManager.allMatched());
		assertEquals(2, app.changeAnim.getFrame());
		// With the green box overlapping the red flag, the pixel at (100,122) shows 0xFF28B43C.
		// After rf gets frame interval 0 and priority 1, painting drops it from the sprite list
		// and that pixel changes.
		to(g, 100, 120);
		to(rf, 100, 125);
		Image img = Image.createImage(176, 220);
		SpriteManager.paintAll(img.getGraphics());
		assertEquals(0xFF28B43C, T.rgb(img)[122 * 176 + 100]);
		to(g, 150, 200);
		to(r, 100, 120);
		to(gf, 100, 125);
		rf.frameInterval = 0;
		rf.priority = 1;
		SpriteManager.paintAll(img.getGraphics());
		assertFalse(SpriteManager.getSprites().contains(rf));
		assertNotEquals(0xFF28B43C, T.rgb(img)[122 * 176 + 100]);
	}

	@Test
	public void ratingAgainstParAndKeyMatching() {
		to(r, flag(1).posX, flag(1).posY);
		GameScreen.state = 2;
		app.startWinPhase();
		assertEquals(2, GameScreen.state);
		to(g, flag(2).posX, flag(2).posY);
		assertEquals(3, Engine.tileMap.getPar());
		// Against par 3, 3 moves rate 2, 4 to 22 moves rate 1 and 23 rate 0. winAnim is cleared
		// each time so startWinPhase runs again. The first call, with only one box placed, leaves
		// state 2.
		for (int[] c : new int[][] { { 3, 2 }, { 4, 1 }, { 22, 1 }, { 23, 0 } }) {
			T.set(app, "winAnim", null);
			GameScreen.state = 2;
			Npc.moveCount = c[0];
			app.startWinPhase();
			assertEquals(5, GameScreen.state);
			assertEquals("moves " + c[0], c[1], app.startAnim.getFrame());
		}
		// Codes 1 to 5 and 7 match themselves, codes 1 to 5 also match their digit key, code 6
		// matches nothing, and no code matches the next code.
		int[] digit = { 0, '2', '8', '4', '6', '5' };
		for (int e = 1; e <= 7; e++)
			for (int k : new int[] { e, digit[e % 6], e % 7 + 1 })
				assertEquals(e + " " + k, e != 6 && (k == e || e < 6 && k == digit[e]), T.call(MainCanvas.class, "matchesKey", k, e));
	}
}
