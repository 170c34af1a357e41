/*
 * Plays level 1 through the booted MIDlet in name order. a starts the level from the gate, and b
 * pushes the green box left and reads the HUD colour. c wins with a right push. d first uploads
 * the score and returns to the gate, then replays and skips the upload. Each of d's ratings is
 * checked both in memory and in a freshly built GateScreen reading the record store.
 */
package com.game;

import static org.junit.Assert.*;

import com.game.engine.Engine;
import com.game.init.GateScreen;
import com.game.world.*;
import java.util.Vector;
import org.junit.*;
import org.junit.runners.MethodSorters;
import upload.ScoreUploader;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	@BeforeClass
	public static void boot() {
		T.boot();
	}

	private static Npc box(int serial) {
		return NpcManager.getNpcById(serial);
	}

	private static void settled() {
		// Settled means no command is running and none is queued.
		T.waitFor(() -> Npc.currentCommand < 0 && Npc.commandQueue.isEmpty());
	}

	@Test
	public void a_levelStartsByKey() {
		T.key(-5);
		assertEquals(1, GameScreen.state);
		T.state(7);
		assertEquals(1, Engine.currentNpc.serial);
		assertEquals(0, Npc.moveCount);
		assertEquals(5, NpcManager.getNpcs().size());
		assertEquals(2, T.f(sMlt.app, "flagCount"));
	}

	@Test
	public void b_boxSlidesByKeyAndHudCounts() {
		T.tutorial();
		Npc g = box(2);
		assertSame(g, Engine.currentNpc);
		assertEquals(2, Npc.moveCount);
		T.key(-3);
		settled();
		assertEquals(30, g.posX);
		assertEquals(170, g.posY);
		assertEquals(3, Npc.moveCount);
		int d = Npc.moveCount;
		// The pixel at (71,5) shifts with moves d: green is 255-18d and blue is 60+19d, so 3 moves
		// give 201 and 117.
		assertEquals(0xFFFF0000 | (255 - 18 * d) << 8 | 60 + 19 * d, T.shot()[5 * 176 + 71]);
	}

	@Test
	public void c_lastBoxOnFlagWins() {
		T.key(-4);
		T.waitFor(() -> Npc.moved);
		assertEquals(210, box(2).posX);
		T.waitFor(() -> (boolean) T.f(Engine.tileMap, "shaking"));
		T.state(5);
		assertEquals(4, Npc.moveCount);
		assertEquals(1, sMlt.app.startAnim.getFrame());
		assertEquals(2, sMlt.app.changeAnim.getFrame());
	}

	@Test
	public void d_scoreYesUploadsNoSkips() {
		Vector<?> sent = (Vector<?>) T.f(ScoreUploader.class, "scores");
		T.key(-7);
		T.state(8);
		T.key(-6);
		T.state(10);
		assertEquals(1, sent.size());
		assertTrue(((String[]) T.f(sMlt.app, "uploadAnswer"))[0].startsWith("已提交1次"));
		T.key(-5);
		assertEquals(-1, GameScreen.state);
		assertEquals(1, sMlt.app.board.levelStars[0][0]);
		// A new GateScreen reads the record store, so this proves the rating was persisted.
		assertEquals(1, new GateScreen().levelStars[0][0]);
		T.key(-5);
		T.state(7);
		T.tutorial();
		T.key(-4);
		T.state(5);
		assertEquals(2, sMlt.app.startAnim.getFrame());
		T.key(-7);
		T.state(8);
		T.key(-7);
		assertEquals(-1, GameScreen.state);
		assertEquals(1, sent.size());
		// The better replay raises the rating to 2 even though its upload was skipped.
		assertEquals(2, sMlt.app.board.levelStars[0][0]);
		assertEquals(2, new GateScreen().levelStars[0][0]);
	}
}
