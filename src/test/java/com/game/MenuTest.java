/*
 * Boots the game, starts level 1 and plays its tutorial, then drives the in-game menu. choose
 * opens the menu with -6, moves down entry times and confirms. Test a toggles music on entry 3 and
 * checks that the old player is closed on the next toggle. Test b walks the other entries: back to
 * play, the gate with the game paused, help, the menu frame after each return, leaving to the gate
 * from state 11, and restarting the level.
 */
package com.game;

import static org.junit.Assert.*;

import com.game.engine.Engine;
import com.game.world.*;
import javax.microedition.media.Player;
import org.junit.*;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void boot() {
		T.boot();
		T.key(-5);
		T.state(7);
		T.tutorial();
	}

	private static void choose(int entry, int state) {
		T.key(-6);
		T.state(3);
		for (int i = 0; i < entry; i++)
			T.key(-2);
		assertEquals(entry, T.f(sMlt.app, "menuIndex"));
		T.key(-5);
		T.state(state);
	}

	@Test
	public void a_musicOnAndOff() {
		choose(3, -11);
		assertFalse(GameScreen.soundOn);
		T.key(-5);
		assertTrue(GameScreen.soundOn);
		assertTrue(GameScreen.music.playing);
		T.key(-5);
		assertFalse(GameScreen.soundOn);
		assertFalse(GameScreen.music.playing);
		Player first = GameScreen.music.player;
		T.key(-5);
		// Switching music on again closes the earlier player instead of reusing it.
		assertEquals(Player.CLOSED, first.getState());
		T.key(-5);
		T.key(-7);
		assertEquals(2, GameScreen.state);
	}

	@Test
	public void b_menuEntries() {
		T.key(-6);
		T.state(3);
		T.key(-7);
		assertEquals(2, GameScreen.state);
		choose(0, 2);
		choose(1, -1);
		assertTrue(GameScreen.paused);
		T.key(-6);
		assertEquals(3, GameScreen.state);
		assertEquals(1, sMlt.app.menu.getFrame());
		T.key(-1);
		T.key(-1);
		assertEquals(5, sMlt.app.menu.getFrame());
		T.key(-5);
		T.state(-10);
		T.waitFor(() -> ((String[]) T.f(sMlt.app.textBox, "lines"))[0].startsWith("方向键"));
		T.key(-7);
		assertEquals(3, GameScreen.state);
		T.key(-1);
		T.key(-5);
		T.state(11);
		T.key(-7);
		assertEquals(3, GameScreen.state);
		assertEquals(4, sMlt.app.menu.getFrame());
		T.key(-5);
		T.state(11);
		T.key(-6);
		assertEquals(-1, GameScreen.state);
		// Leaving for the gate empties the box list and finishes the script.
		assertTrue(NpcManager.getNpcs().isEmpty());
		assertTrue(Engine.scriptRunner.isDone());
		T.key(-5);
		T.state(7);
		T.tutorial();
		assertEquals(2, Npc.moveCount);
		choose(2, 7);
		// The restart entry resets the move count and puts box 1 back at x 50.
		assertEquals(0, Npc.moveCount);
		assertEquals(50, NpcManager.getNpcById(1).posX);
	}
}
