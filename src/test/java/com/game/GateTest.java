/*
 * Boots the MIDlet in the headless emulator and, with methods run in name order, first checks the
 * startup config and gate screen. It then walks the level grid with keys and exits, so b depends
 * on the state left by a.
 */
package com.game;

import static org.junit.Assert.*;

import com.game.device.DeviceConfig;
import com.game.engine.Engine;
import com.game.init.GateScreen;
import org.junit.*;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GateTest {
	@BeforeClass
	public static void boot() {
		T.boot();
	}

	@Test
	public void a_startReadsConfigAndShowsGate() {
		assertEquals(1, DeviceConfig.version);
		assertEquals("box", DeviceConfig.configName);
		assertEquals("E680", DeviceConfig.deviceModel);
		assertEquals(-1, GameScreen.state);
		assertEquals(176, Engine.screenWidth);
		assertEquals(220, Engine.screenHeight);
		assertSame(sMlt.app, Engine.mainCanvas);
		assertEquals(-1, sMlt.app.board.levelStars[2][2]);
	}

	@Test
	public void b_pagesByKeysThenExit() {
		GateScreen g = sMlt.app.board;
		// Each step is {key, expected level, expected page}: -4 right, -2 down, -1 up, -3 left,
		// plus digit keys. Down from 8 and up from 2 leave the selection unchanged.
		int[][] steps = { { -4, 2, 0 }, { -4, 3, 0 }, { -4, 4, 1 }, { -2, 7, 2 }, { -2, 7, 2 }, { -4, 8, 2 },
				{ '2', 5, 1 }, { -1, 2, 0 }, { -1, 2, 0 }, { '4', 1, 0 }, { -3, 1, 0 }, { '6', 2, 0 } };
		for (int[] s : steps) {
			T.key(s[0]);
			assertEquals("key " + s[0], s[1], g.selectedLevel);
			assertEquals("key " + s[0], s[2], g.currentPage);
		}
		assertEquals(-1, GameScreen.state);
		T.key(-7);
		// Exiting clears the MIDlet instance and the backend resource.
		T.waitFor(() -> sMlt.instance == null && core.Backend.resource == null);
	}
}
