/*
 * Keeps a rating for each of nine levels (three pages of three) and drives the level-select grid
 * plus the pause, help, music and score-platform screens, all keyed on the shared static state.
 * Ratings are read from record 1 of the record store named appTag when the screen is built, and
 * saveLevelResult writes them back after a level. update polls the script runner and the tile map,
 * and starts play once the map is open. handleKey and handlePointer switch on state and change it.
 * render paints whichever of these screens state selects. restartLevel hands selectedLevel to the
 * script as "map" before starting the game.
 */
package com.game.init;

import com.game.GameScreen;
import com.game.MainCanvas;
import com.game.sMlt;
import com.game.engine.Engine;
import com.game.engine.ScriptRunner;
import com.game.world.ColoredText;
import com.game.world.Npc;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The level-select (gate) screens and the other screens of the negative states: -1 the gate, -9
 * suspended, -10 help, -11 music, -116 score platform not loaded.
 */
public final class GateScreen extends GameScreen {
	/**
	 * Level n (1 to 9) sits on page (n-1)/3 at slot (n-1)%3, so level 5 is page 1, slot 1.
	 */
	private static final int PAGES = 3;
	private static final int LEVELS = 3; // 每页关卡数
	/**
	 * Cleared to 0 when key 7 leaves the -116 screen.
	 */
	public static int pendingAction;
	/**
	 * Overwritten on every update with the script runner's done flag.
	 */
	public boolean blocked;
	public int currentPage;
	/**
	 * One-based; selectLevel keeps it within 1..PAGES*LEVELS.
	 */
	public int selectedLevel = 1;
	public Image numberFont;
	/**
	 * -1 means no rating yet. Any other value r is drawn as r+1 squares. Flat index i maps to
	 * [i/3][i%3], which is also the byte order of the stored record.
	 */
	public byte[][] levelStars = new byte[PAGES][LEVELS];
	private Image levelImage;
	/**
	 * The state that suspendGame replaced; the first key on the -9 screen restores it.
	 */
	private int resumeState;
	/**
	 * Holds whether the previous update already saw state -10, so the help text is laid out only
	 * once per visit to help.
	 */
	private boolean helpReady;

	public GateScreen() {
		// Every slot starts unrated, so a missing or short record leaves the remaining levels at
		// -1.
		for (int i = 0; i < PAGES * LEVELS; i++) {
			levelStars[i / LEVELS][i % LEVELS] = -1;
		}
		try {
			// The second argument creates the store if it is absent; only record 1 is read.
			RecordStore rs = RecordStore.openRecordStore(appTag, true);
			if (rs.getNumRecords() > 0) {
				byte[] data = rs.getRecord(1);
				// Bytes beyond the ninth are ignored; a shorter record fills only the first slots.
				for (int i = 0; i < data.length && i < PAGES * LEVELS; i++) {
					levelStars[i / LEVELS][i % LEVELS] = data[i];
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadImages();
	}

	private void loadImages() {
		numberFont = loadImage("/res/num.png");
		levelImage = loadImage("/res/lv.png");
	}

	/**
	 * The digit image stays, since the win screen draws its numbers with it.
	 */
	public void releaseImages() {
		levelImage = null;
	}

	/**
	 * A fromGame of true sets paused, which shows the left "继续" soft key and lets key 6 return to
	 * the game. The page follows the selected level, e.g. level 7 gives page 2.
	 */
	public void loadGate(boolean fromGame) {
		paused = fromGame;
		loadImages();
		currentPage = (selectedLevel - 1) / LEVELS;
		state = -1;
	}

	public void reset() {
		loadGate(false);
	}

	public void restartLevel() {
		ScriptRunner.setVariable("map", selectedLevel);
		// Box serials start at 1 again before the map spawns its boxes.
		Npc.nextNpcId = 1;
		// Cleared so the gate reached after this level does not offer a resume.
		paused = false;
		sMlt.app.startGame();
	}

	/**
	 * Keeps only the best rating: a stored 1 is not lowered by a later 0. All nine bytes are then
	 * written, replacing record 1 when one exists and otherwise adding it, which in a fresh store
	 * becomes record 1. The gate is shown afterwards with paused off.
	 */
	public void saveLevelResult(byte rating) {
		int page = (selectedLevel - 1) / LEVELS;
		int level = (selectedLevel - 1) % LEVELS;
		if (rating > levelStars[page][level]) {
			levelStars[page][level] = rating;
		}
		byte[] data = new byte[PAGES * LEVELS];
		for (int i = 0; i < data.length; i++) {
			data[i] = levelStars[i / LEVELS][i % LEVELS];
		}
		try {
			RecordStore rs = RecordStore.openRecordStore(appTag, true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadGate(false);
	}

	public void showMusicSettings(int from) {
		state = -11;
	}

	public void suspendGame() {
		// Any later key on the -9 screen restores this state.
		resumeState = state;
		state = -9;
	}

	public void update() {
		blocked = Engine.scriptRunner.isDone();
		// State 1 waits here until the tile map reports it is opened, then the new game starts.
		if (state == 1 && Engine.tileMap.isOpened()) {
			sMlt.app.startNewGame();
		}
		if (state == -10 && !helpReady) {
			// The help width leaves room for two CJK characters. The <1 … > markers colour the
			// text they enclose.
			sMlt.app.textBox.setText("方向键推动选中的箱子，箱子会一直滑到被挡住为止。\n"
					+ "5键或点击选择箱子，把每个<1彩色箱子>推到<1同色旗帜>上即可过关。\n"
					+ "上下键滚动，右软键返回", screenWidth - (cjkCharWidth << 1));
		}
		helpReady = state == -10;
	}

	public void handleKey(int key) {
		switch (state) {
		// Each action takes an abstract code (1 to 7) or a digit key code ('2', '8', '4', '6',
		// '5'). Up and down move by a whole page of three, left and right by one. Example: from
		// level 2, down gives 5; from level 8, down asks for 11, which selectLevel rejects.
		case -1:
			switch (key) {
			case 1:
			case 50:
				selectLevel(selectedLevel - LEVELS);
				break;
			case 2:
			case 56:
				selectLevel(selectedLevel + LEVELS);
				break;
			case 3:
			case 52:
				selectLevel(selectedLevel - 1);
				break;
			case 4:
			case 54:
				selectLevel(selectedLevel + 1);
				break;
			case 5:
			case 53:
				restartLevel();
				break;
			case 6:
				// 回到暂停的游戏
				if (paused) {
					paused = false;
					// Returns to the level that was being played, not the one browsed to on the
					// gate, and lands on menu entry 1.
					selectedLevel = sMlt.app.savedLevel;
					releaseImages();
					backToMenu(pauseReturnState, 1);
				}
				break;
			case 7:
				// The cleanup thread is started before exitApp.
				new CleanupThread(this).start();
				sMlt.exitApp();
			}
			break;
		case -9:
			// Any key at all resumes.
			state = resumeState;
			break;
		case -10:
			if (key == 1 || key == 50) {
				ColoredText.startScrollUp();
			} else if (key == 2 || key == 56) {
				ColoredText.startScrollDown();
			} else if (key == 7) {
				// Back to the state help was opened from; entry 5 is highlighted if that state is
				// the menu.
				backToMenu(helpReturnState, 5);
			}
			break;
		case -11:
			if (key == 7) {
				// Key 7 leaves the music screen for state 2, not for the screen it was opened
				// from.
				state = 2;
			} else if (key == 5 || key == 53 || key == 6) {
				// Switching on reloads the music resource before playing; switching off only stops
				// the player.
				soundOn = !soundOn;
				if (soundOn) {
					music.replace("/res/music.mid");
					music.play();
				} else {
					music.stop();
				}
			}
			break;
		case -116:
			if (key == 7) {
				pendingAction = 0;
				state = 8;
			}
		}
	}

	private void selectLevel(int level) {
		// Out-of-range targets are ignored, so moves at the ends of the grid do nothing rather
		// than wrap.
		if (level >= 1 && level <= PAGES * LEVELS) {
			selectedLevel = level;
			currentPage = (level - 1) / LEVELS;
		}
	}

	/**
	 * Back to the open game menu, with the entry that left it chosen.
	 */
	private static void backToMenu(int returnState, int entry) {
		state = returnState;
		// The menu is reset and given entry only when returning to state 3; other return states
		// just change state.
		if (returnState == 3) {
			sMlt.app.menu.resetFrame(0);
			sMlt.app.menu.setActionAndFrame(2, entry);
		}
	}

	public void handlePointer() {
		if (state != -1) {
			return;
		}
		for (int i = 0; i < LEVELS; i++) {
			// Each level owns a 48×48 square centred on its cell at mid-height. On a 176×220
			// screen the first square spans x 5..52 and y 86..133. A hit starts that level at
			// once, without first selecting it.
			if (MainCanvas.isTouchInside(cellX(i) - 24, screenHeight / 2 - 24, 48, 48)) {
				selectedLevel = currentPage * LEVELS + i + 1;
				restartLevel();
				return;
			}
		}
	}

	private static int cellX(int i) {
		// The width is split into three columns, with integer division. For 176 pixels each column
		// is 58 wide, giving centres at 29, 87 and 145.
		return screenWidth / LEVELS * i + screenWidth / LEVELS / 2;
	}

	public void render(Graphics g) {
		// The clip is reset to the whole screen before clearing, so earlier clipping cannot hide
		// part of the screen.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(16777215);
		int y = screenHeight / 2;
		switch (state) {
		case -1:
			drawOutlinedText(g, "选择关卡 " + (currentPage + 1) + "/" + PAGES, screenWidth / 2, 5, 16776960, 0, 0);
			for (int i = 0; i < LEVELS; i++) {
				int x = cellX(i);
				int level = currentPage * LEVELS + i + 1;
				if (levelImage != null) {
					g.drawImage(levelImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
				}
				drawNumber(g, numberFont, level, x - 8, y - 6, 10);
				// The selected level is framed in red (0xFF0000), the others in white.
				g.setColor(level == selectedLevel ? 16711680 : 16777215);
				g.drawRect(x - 25, y - 25, 50, 50);
				// 评价：0到2，画1到3个方块
				for (int s = 0; s <= levelStars[currentPage][i]; s++) {
					g.fillRect(x - 16 + s * 12, y + 30, 8, 8);
				}
			}
			if (softKeyPanel != null) {
				// Cell 0 of the soft-key panel goes in the bottom-left corner and cell 1 in the
				// bottom-right.
				softKeyPanel.drawFrame(g, 0, screenHeight - softKeyPanel.height, 0);
				softKeyPanel.drawFrame(g, screenWidth - softKeyPanel.width, screenHeight - softKeyPanel.height, 1);
			}
			g.setColor(16777215);
			// The left label is empty unless a game is paused behind the gate.
			drawSoftKeys(g, paused ? "继续" : "", "退出");
			break;
		case -9:
			g.drawString("游戏暂停", screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
			g.drawString("按任意键继续", screenWidth / 2, y + fontHeight + 2, Graphics.HCENTER | Graphics.TOP);
			break;
		case -10:
			sMlt.app.textBox.draw(g, 5, 5);
			g.setColor(16777215);
			drawSoftKeys(g, "", "返回");
			break;
		case -11:
			g.drawString(soundOn ? "音乐：开" : "音乐：关", screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
			drawSoftKeys(g, "切换", "返回");
			break;
		case -116:
			g.drawString("积分平台未载入", screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
			drawSoftKeys(g, "", "返回");
		}
	}
}
