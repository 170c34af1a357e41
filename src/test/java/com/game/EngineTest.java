/*
 * Exercises engine parts without running the MIDlet, after setting up the emulator device once. It
 * covers key mapping per handset and mode, the effect of screen size on mode and font height, text
 * wrapping and colour markers, config decompression and splitting, data tables and archives from
 * test resources, script conditions and execution, and tile-map collision, layers and shake.
 * Private members are reached through T's reflection helpers.
 */
package com.game;

import static org.junit.Assert.*;

import com.game.device.DeviceConfig;
import com.game.engine.*;
import com.game.world.ColoredText;
import java.io.*;
import javax.microedition.lcdui.*;
import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest {
	@BeforeClass
	public static void device() {
		T.device();
	}

	/**
	 * Sets the handset model, then checks each pair of raw code and expected mapped code. The
	 * message names the model and raw code.
	 */
	private static void map(String model, int... pairs) {
		DeviceConfig.deviceModel = model;
		for (int i = 0; i < pairs.length; i += 2)
			assertEquals(model + " " + pairs[i], pairs[i + 1], KeyMapper.mapKeyCode(pairs[i]));
	}

	@Test
	public void keyMapperByHandsetAndMode() {
		GameScreen.currentMode = 0;
		map("E680", -1, 1, -4, 4, -5, 5, -6, 6, -7, 7, '5', '5', 20, 5, 11, 7, 22, 6, 21, 7, 'y', 'y');
		// These models map raw codes 22 and 21 the other way round from E680.
		map("E2", 22, 7, 21, 6);
		map("V8", 22, 7, 21, 6);
		map("E62", 'y', '3', 'm', '0', 'u', '*', 'j', '#', 't', '2', -4, 4);
		// In the left-handed mode the directions are remapped: -2 becomes 3, -5 becomes 4 and -6
		// becomes 2.
		GameScreen.currentMode = GameScreen.modeLeft;
		map("E680", -1, 1, -2, 3, -5, 4, -6, 2, -3, 3, -7, 7, 20, 5);
		// currentMode is static, so it is set back for the tests that follow.
		GameScreen.currentMode = 0;
	}

	@Test
	public void screenHeights() {
		int fh = GameScreen.fontHeight;
		// A 240×205 screen switches to the left mode and raises the font height by one. 240×149
		// keeps the base height, and 176×220 leaves mode 0 alone. None of the three turns on
		// direct drawing.
		GameScreen.setScreenSize(240, 205);
		assertEquals(240, Engine.screenWidth);
		assertEquals(205, Engine.screenHeight);
		assertEquals(GameScreen.modeLeft, GameScreen.currentMode);
		assertEquals(fh + 1, GameScreen.fontHeight);
		GameScreen.setScreenSize(240, 149);
		assertEquals(fh, GameScreen.fontHeight);
		GameScreen.currentMode = 0;
		GameScreen.setScreenSize(176, 220);
		assertEquals(0, GameScreen.currentMode);
		assertEquals(fh, GameScreen.fontHeight);
		assertFalse((boolean) T.f(Sprite.class, "directDraw"));
	}

	@Test
	public void wrapText() {
		// Width 0 still splits at newlines and keeps the empty line. Empty text gives one empty
		// line, and a width of three 'a' characters breaks seven into 3, 3 and 1.
		assertArrayEquals(new String[] { "ab", "", "c" }, GameScreen.wrapText("ab\n\nc", 0));
		assertArrayEquals(new String[] { "" }, GameScreen.wrapText("", 30));
		int w = GameScreen.font.charWidth('a') * 3;
		assertArrayEquals(new String[] { "aaa", "aaa", "a" }, GameScreen.wrapText("aaaaaaa", w));
	}

	@Test
	public void coloredTextMarkers() {
		ColoredText t = new ColoredText();
		// A digit after '<' opens a colour that lasts until '>'. Marker characters are removed,
		// and unmarked text is white.
		t.setText("a<1bc>d\n<2e>x<y", 1000);
		assertArrayEquals(new String[] { "abcd", "exy" }, (String[]) T.f(t, "lines"));
		int[][] c = (int[][]) T.f(t, "lineColors");
		assertArrayEquals(new int[] { 0xFFFFFF, 0xFF0000, 0xFF0000, 0xFFFFFF }, c[0]);
		assertArrayEquals(new int[] { 0x00FF00, 0xFFFFFF, 0xFFFFFF }, c[1]);
		// '<' before a non-colour digit is dropped while the digit and a later '>' stay. An
		// unclosed "<1" colours the rest of the line, and a trailing '<' disappears.
		t.setText("a<8b>c<1de", 1000);
		assertArrayEquals(new String[] { "a8b>cde" }, (String[]) T.f(t, "lines"));
		assertEquals(0xFF0000, ((int[][]) T.f(t, "lineColors"))[0][6]);
		t.setText("x<", 1000);
		assertArrayEquals(new String[] { "x" }, (String[]) T.f(t, "lines"));
	}

	@Test
	public void deviceConfigLzssAndSplit() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] packed = { 7, 'a', 'b', 'c', (byte) 0xEE, (byte) 0xF2 };
		// decompress returns the number of bytes written (8 here) and -1 for empty input.
		assertEquals(8, T.call(DeviceConfig.class, "decompress", new ByteArrayInputStream(packed), out));
		assertEquals("abcabcab", out.toString());
		assertEquals(-1, T.call(DeviceConfig.class, "decompress", new ByteArrayInputStream(new byte[0]), out));
		// Splitting on '^' drops the text after the last separator, so "d" is not returned.
		assertArrayEquals(new String[] { "a|b", "c", "" }, (String[]) T.call(DeviceConfig.class, "split", "a|b^c^^d", '^'));
		assertEquals("LX_Box|011^LX^MM^1^true^0^0^0^box^", T.call(DeviceConfig.class, "readConfig", "/ppm.o"));
	}

	@Test
	public void dataTableOnNpcTable() {
		DataTable t = new DataTable("/Npc.xls", new ResourceArchive("/data.z1"));
		// Row 10, past the last row, reads as an empty string and as the same byte as cell (0,0).
		// A non-string cell read as a string ends with the marker text.
		assertEquals(10, t.rowCount);
		assertEquals("box1", t.getString(1, 2));
		assertEquals("red box", t.getString(1, 1));
		assertEquals("flag4", t.getString(9, 2));
		assertEquals(0, t.getByte(2, 3));
		assertEquals(2, t.getByte(2, 4));
		assertEquals(1, t.getByte(9, 3));
		assertEquals(4, t.getByte(9, 4));
		assertEquals(9, t.getByte(9, 0));
		assertEquals("", t.getString(10, 2));
		assertEquals(t.getByte(0, 0), t.getByte(10, 4));
		assertTrue(t.getString(1, 3).endsWith("(非String类型吧！)"));
	}

	@Test
	public void resourceArchiveEntriesAndText() {
		ResourceArchive a = new ResourceArchive("/main.z1");
		// Entry names keep their leading slash. A missing entry gives null, and an archive that
		// cannot be found contains nothing.
		assertTrue(a.contains("/1.map"));
		assertFalse(a.contains("1.map"));
		assertNull(a.getBytes("/none"));
		assertNull(a.getString("/none"));
		assertEquals(40, a.getImage("/tile.png").getWidth());
		assertFalse(new ResourceArchive("/none.z1").contains("/1.map"));
		assertTrue(a.getString("/1.s").contains("\r3:选择红色箱子,1\r"));
		assertEquals("ini.s\r-1:map,rad", new ResourceArchive("/config.z1").getString("/ini.s"));
	}

	private static boolean cond(ScriptRunner s, String c) {
		return (boolean) T.call(s, "checkCondition", c);
	}

	@Test
	public void scriptConditions() {
		ScriptRunner s = new ScriptRunner(new ResourceArchive("/config.z1"), 0, false);
		// Variable names are matched regardless of case, and an unset variable reads as 0. '|' is
		// or, '&' is and, and a bare name with no comparison is false.
		ScriptRunner.setVariable("MAP", 3);
		String wrong = "";
		for (String c : new String[] { "map==3", "Map==3", "gold==0", "map==1|map==3", "map==3&rad==0", "map<5", "map>2" })
			wrong += cond(s, c) ? "" : c + " ";
		for (String c : new String[] { "map==4", "map", "map==1|rad==1", "map==3&rad==1", "map<3", "map>20" })
			wrong += cond(s, c) ? c + " " : "";
		assertEquals("", wrong);
	}

	@Test
	public void scriptVariablesSkipsAndWaits() {
		ScriptRunner s = new ScriptRunner(new ResourceArchive("/config.z1"), 0, false);
		ScriptRunner.setVariable("map", 3);
		s.reset();
		// Five lines remain from the inserted text. Four steps set rad to 5 and gold to 7 without
		// ever setting rad to 6. A wait then keeps rad at 5 for nine more steps before it becomes
		// 9.
		T.call(s, "insertLines", "x\r-100:map==3,1\r-102:rad,5\r-100:map==4,1\r-102:rad,6\r-1:gold\r-102:gold,7\r-5:1\r-102:rad,9", 0);
		assertEquals(5, s.lineCount);
		for (int i = 0; i < 4; i++)
			s.step();
		assertTrue(cond(s, "rad==5") && cond(s, "gold==7"));
		for (int i = 0; i < 9; i++)
			s.step();
		assertTrue(cond(s, "rad==5"));
		s.step();
		assertTrue(cond(s, "rad==9"));
		s.step();
		assertTrue(s.isDone());
		s.reset();
		// A "-7" line ends the script at once, so rad keeps its earlier value of 9.
		T.call(s, "insertLines", "x\r-7\r-102:rad,1", 0);
		s.step();
		s.step();
		assertTrue(s.isDone() && cond(s, "rad==9"));
	}

	private static int tile(TileMap m, int x, int y, int layer) {
		return (int) T.call(m, "tileAt", x, y, layer);
	}

	@Test
	public void tileMapWalkableTilesAndLayers() {
		// Collisions hit only walkable tiles and never outside the 240×320 map or while the map is
		// inactive. Level 1 has par 3. shake(6,8) moves offsetY to -6 after two renders and is
		// still shaking after six.
		TileMap m = new TileMap();
		m.loadMap("/1.map", new ResourceArchive("/main.z1"), 1);
		Sprite s = new Sprite();
		assertTrue(m.triggerCollision(30, 70, s));
		assertTrue(m.triggerCollision(219, 299, s));
		assertFalse(m.triggerCollision(10, 70, s));
		assertFalse(m.triggerCollision(210, 70, s));
		assertFalse(m.triggerCollision(-1, 70, s));
		assertFalse(m.triggerCollision(240, 70, s));
		assertFalse(m.triggerCollision(30, 320, s));
		assertEquals(0, tile(m, 1, 3, 1));
		assertEquals(1, tile(m, 0, 3, 1));
		assertEquals(-1, tile(m, 1, 3, 2));
		short[][] g = m.getCollisionGrid();
		assertEquals(-1, g[0][0]);
		assertEquals(-2, g[3][1]);
		assertEquals(1, g[3][2]);
		assertEquals(6, g[4][9]);
		assertEquals(5, g[12][5]);
		assertEquals(3, m.getPar());
		m.setActive(false);
		assertFalse(m.triggerCollision(30, 70, s));
		m.setScrollEnabled(true);
		assertNotNull(T.f(m, "scroller"));
		m.setScrollEnabled(false);
		m.shake(6, 8);
		Graphics screen = Image.createImage(240, 320).getGraphics();
		m.render(screen);
		m.render(screen);
		assertEquals(-6, m.offsetY);
		for (int i = 0; i < 4; i++)
			m.render(screen);
		assertTrue((boolean) T.f(m, "shaking"));
	}
}
