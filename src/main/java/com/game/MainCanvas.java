/*
 * Runs a box-pushing puzzle through one shared integer `state`, which picks what update, key
 * handling, touch handling and render do. Negative states go to the gate screen, 1 paints sprites,
 * 2 is play with a selected box, 3 is the in-game menu, 4 is cursor selection, 5 is the win
 * screen, 7 is hint text, 8 to 10 submit the score, and 11 confirms exit. Touches are turned into
 * key codes and sent through handleKeyPress, so both inputs share one path. Scripts in
 * Engine.scriptRunner call the read and show methods, which can suspend the runner until a given
 * key or object is picked. The constructor, then startGame, then startNewGame must run in that
 * order, because rendering needs the header, cursor and menu sprites that they create.
 */
package com.game;

import upload.ScoreUploader;

import com.game.device.DeviceConfig;
import com.game.engine.Engine;
import com.game.engine.ResourceArchive;
import com.game.engine.ScriptRunner;
import com.game.engine.Sprite;
import com.game.engine.SpriteManager;
import com.game.init.GateScreen;
import com.game.state.ResourceChecker;
import com.game.state.StateListener;
import com.game.world.ColoredText;
import com.game.world.Npc;
import com.game.world.NpcManager;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends GameScreen implements StateListener {

    /**
     * Last mapped key code, stored statically by handleKeyPress and read by its switch.
     */
    private static int keyCode;
    public ResourceArchive archive;
    private SpriteManager renderer = new SpriteManager();
    public GateScreen board = new GateScreen();
    /**
     * Static cursor used in state 4: update moves it, reloadSelection and key 53 pick the box
     * under it.
     */
    public static Sprite cursor;
    /**
     * Held-direction flags: set on press in state 4, cleared on release or by resetMovement, and
     * read by update to move the cursor each frame.
     */
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean leftPressed;
    private static boolean rightPressed;
    public Sprite menu;
    /**
     * Current menu frame, kept in 0 to frameCount-1 by wrapping; render reads it in state 3 to
     * choose what to do.
     */
    private int menuIndex;
    private Sprite winAnim;
    public Sprite startAnim;
    /**
     * Particle sprites for the win screen: render adds two each frame and removes each one when it
     * reaches its last frame.
     */
    private Vector effects = new Vector();
    private int scrollStep = 10;
    /**
     * Set true by startNewGame; key 5 only enters cursor mode, and touches only turn into moves,
     * while it is true.
     */
    public static boolean boxStopped = false;
    private int flagCount;
    /**
     * Count shown on the win screen; it rises by one on even frames until it equals Npc.moveCount,
     * e.g. 12 moves take about 24 frames.
     */
    private int animStep;
    private Sprite headerAnim;
    private Image levelIcon;
    public Sprite changeAnim;
    public Sprite okAnim;
    private Sprite curAnim;
    public static boolean debugFlag = false;
    /**
     * Cleared whenever a key press finishes a running script.
     */
    public boolean busy = false;
    /**
     * Script text drawn as a banner; render shows it only when messageShown is set and it is
     * longer than 4 characters.
     */
    private String message = "";
    /**
     * Serial of the object the script waits for; handleTouch sets it to -1 once the matching
     * object is touched.
     */
    private int pendingSerial;
    /**
     * Set by readMessageFlag; while true, state 2 only takes the pendingCode key and state 4 only
     * selects the pendingSerial object.
     */
    private boolean messageShown;
    /**
     * Key the suspended script waits for; set to -1 after a match, which matchesKey rejects.
     */
    private int pendingCode;
    private Sprite inforAnim;
    private Image alertIcon;
    /**
     * Indexed by script argument 0 in showHint.
     */
    private String[] hintTexts = new String[]{"<1红色箱子>移动到<1红色旗帜>上\n<2绿色箱子>移动到<2绿色旗子>上\n。。。。", "<4无色箱子>为辅助作用，没有对应旗子"};
    public ColoredText textBox = new ColoredText();

    /**
     * Counts down to 0 in update; resetMovement sets it to 10 so that board.suspendGame runs at
     * most once per 10 updates.
     */
    private int cooldownTimer = 0;
    /**
     * Static score computed in startWinPhase, shown in state 8 and submitted in state 9.
     */
    private static int score = 0;
    /**
     * Reset to 0 when submitting from state 8, then counted up by render in state 9.
     */
    private int uploadTimer = 0;
    /**
     * Server reply split into lines in state 9 and drawn in state 10.
     */
    private String[] uploadAnswer;

    /**
     * Last touch point; isTouchInside reads these instead of parameters, so handleTouch stores
     * them before any test.
     */
    private static int touchX;
    private static int touchY;

    public int savedLevel = 0;

    /**
     * Loads the NPC table from the data archive, then swaps in the config archive for the script
     * runner; negative state hands control to the gate screen.
     */
    public MainCanvas() {
        this.archive = new ResourceArchive("/data.z1");
        Npc.loadNpcTable(this.archive);
        this.archive = new ResourceArchive("/config.z1");
        Engine.scriptRunner = new ScriptRunner(this.archive, 0, false);
        Image sureImage = loadImage("/res/sure.png");
        softKeyPanel = new Panel(this, sureImage, 64, 24);
        if (currentMode == modeLeft) {
            modeNone = 1;
            modeFull = 0;
        }

        this.curAnim = new Sprite();
        this.curAnim.loadAnimationDefault("/cur.at");
        // Replaces the gate screen made by the field initializer, so any state set on the earlier
        // one is dropped.
        this.board = new GateScreen();
        // Negative states are driven by the gate screen.
        state = -1;
    }

    /**
     * Frees the gate screen's images before loading the main archive, then builds the sprites that
     * drawHud and state 4 need. The archive is set to null at the end, so later reads of it find
     * null.
     */
    public final void startGame() {
        state = 1;
        this.board.releaseImages();
        this.archive = null;
        this.archive = new ResourceArchive("/main.z1");
        cursor = new Sprite();
        cursor.loadAnimation("/choice.at", this.archive);
        trailPanel = new Panel(this, this.archive.getImage("/show.png"), 20, 20);
        this.headerAnim = new Sprite();
        this.headerAnim.loadAnimation("/title.at", this.archive);
        this.changeAnim = new Sprite();
        this.changeAnim.loadAnimation("/change.at", this.archive);
        this.levelIcon = this.archive.getImage("/level.png");
        Engine.tileMap.setActive(true);
        // The main script is loaded, the runner reset, then loaded again; keep this sequence.
        Engine.scriptRunner.loadMain(this.archive);
        Engine.scriptRunner.reset();
        Engine.scriptRunner.loadMain(this.archive);
        this.inforAnim = new Sprite();
        this.inforAnim.loadAnimationDefault("/infor.at");
        loadImage("/res/buy.png");
        this.alertIcon = loadImage("/res/alert.png");
        this.archive = null;
    }

    /**
     * Each frame steps the script, lowers the cooldown, advances frameCount, moves the cursor,
     * updates the gate screen and, in state 2, moves the current box.
     */
    public final void update() {
        if (Engine.scriptRunner != null) {
            Engine.scriptRunner.step();
        }

        --this.cooldownTimer;
        if (this.cooldownTimer < 0) {
            this.cooldownTimer = 0;
        }

        // Wrapping to 0 keeps the counter far from int overflow; render's modulo tests keep
        // working after the wrap.
        if (frameCount > 90000000) {
            frameCount = 0;
        } else {
            ++frameCount;
        }

        // While a direction is held in state 4, the cursor moves scrollStep (10) each update and
        // wraps to the opposite side. For example, going above 0 places it at Engine.screenHeight
        // - 10.
        if (state == 4) {
            if (upPressed) {
                cursor.posY -= this.scrollStep;
                if (cursor.posY < 0) {
                    cursor.posY = Engine.screenHeight - 10;
                }
            }

            if (downPressed) {
                cursor.posY += this.scrollStep;
                if (cursor.posY > Engine.screenHeight) {
                    cursor.posY = 10;
                }
            }

            if (leftPressed) {
                cursor.posX -= this.scrollStep;
                if (cursor.posX < 0) {
                    cursor.posX = Engine.screenWidth - 10;
                }
            }

            if (rightPressed) {
                cursor.posX += this.scrollStep;
                if (cursor.posX > Engine.screenWidth) {
                    cursor.posX = 10;
                }
            }
        }

        if (this.board != null) {
            this.board.update();
        }

        // Box movement only advances while in play state 2.
        switch (state) {
            case 2:
                if (Engine.currentNpc != null) {
                    Engine.currentNpc.updateMove();
                }
                break;
        }

    }

    /**
     * Key codes: 1 or 50 is up, 2 or 56 down, 3 or 52 left, 4 or 54 right, 5 or 53 select, and 6
     * and 7 are the left and right soft keys.
     */
    public final void handleKeyPress(int rawKey) {
        keyCode = KeyMapper.mapKeyCode(rawKey);
        // While a script waits for a specific key, other keys are ignored.
        if (state == 2 && this.messageShown && !Engine.scriptRunner.isDone() && !matchesKey(keyCode, this.pendingCode)) {
            return;
        }

        MainCanvas canvas = this;
        switch (state) {
            case 2:
                if (Engine.currentNpc != null) {
                    // Any key finishes a script that is running without a message, so the player
                    // can skip it.
                    if (!Engine.scriptRunner.isDone() && !canvas.messageShown) {
                        canvas.busy = false;
                        Engine.scriptRunner.finish();
                    }

                    // Direction keys are only queued on Npc here; the box moves later, during
                    // update.
                    switch (keyCode) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 50:
                        case 52:
                        case 54:
                        case 56:
                            if (Engine.currentNpc != null) {
                                Npc.queueCommand(keyCode);
                            }
                            break;
                        // Entering cursor mode puts the cursor on the current box and clears
                        // Npc.moved, so drawMoveEffect stops playing.
                        case 5:
                        case 53:
                            if (boxStopped) {
                                state = 4;
                                Npc.moved = false;
                                if (Engine.currentNpc != null) {
                                    cursor.posX = Engine.currentNpc.posX;
                                    cursor.posY = Engine.currentNpc.posY;
                                }
                            }
                            break;
                        // Starts menu action 1; render moves to state 3 once that action reaches
                        // its last frame.
                        case 6:
                            canvas.menu.setAction(1);
                    }

                    // The key has already been acted on; a match then resumes the suspended script
                    // and clears pendingCode.
                    if (this.messageShown && matchesKey(keyCode, this.pendingCode)) {
                        Engine.scriptRunner.run();
                        this.pendingCode = -1;
                        return;
                    }
                }
                break;
            // Menu keys: up and down wrap menuIndex (with 5 frames, up from 0 gives 4), select or
            // 6 plays action 3, which render waits on before acting, and 7 closes the menu.
            case 3:
                switch (keyCode) {
                    case 1:
                    case 50:
                        this.menuIndex -= 1;
                        if (this.menuIndex < 0) {
                            this.menuIndex = this.menu.getFrameCount() - 1;
                        }

                        this.menu.setFrame(this.menuIndex);
                        return;
                    case 2:
                    case 56:
                        ++this.menuIndex;
                        if (this.menuIndex > this.menu.getFrameCount() - 1) {
                            this.menuIndex = 0;
                        }

                        this.menu.setFrame(this.menuIndex);
                        return;
                    default:
                        return;
                    case 5:
                    case 6:
                    case 53:
                        this.menu.resetFrame(0);
                        this.menu.setAction(3);
                        return;
                    case 7:
                        state = 2;
                        this.menu.resetFrame(0);
                        this.menu.setAction(0);
                        return;
                }
            // Presses only set the held flags; update does the moving and handleKeyRelease clears
            // them.
            case 4:
                if (!Engine.scriptRunner.isDone() && !this.messageShown) {
                    this.busy = false;
                    Engine.scriptRunner.finish();
                }

                switch (keyCode) {
                    case 1:
                    case 50:
                        upPressed = true;
                        return;
                    case 2:
                    case 56:
                        downPressed = true;
                        return;
                    case 3:
                    case 52:
                        leftPressed = true;
                        return;
                    case 4:
                    case 54:
                        rightPressed = true;
                        return;
                    // In the selection state, pressing select picks the object under the cursor.
                    // While a message is shown, it only goes ahead when that object's serial
                    // equals pendingSerial; otherwise the state stays at 4.
                    case 5:
                    case 53:
                        Engine.currentNpc = NpcManager.findNpcUnder(cursor);
                        if (this.messageShown) {
                            if (Engine.currentNpc == null || Engine.currentNpc.serial != this.pendingSerial) {
                                return;
                            }

                            Engine.scriptRunner.run();
                        }

                        // State 2 needs a current box, so selecting empty space keeps the canvas
                        // in state 4.
                        if (Engine.currentNpc != null) {
                            state = 2;
                        }
                    default:
                        return;
                }
            // Only key 7 leaves the win screen; clearing winAnim also lets startWinPhase run
            // again.
            case 5:
                switch (keyCode) {
                    case 7:
                        canvas.menu.setAction(0);
                        canvas.winAnim = null;
                        this.messageShown = false;
                        state = 8;
                        break;
                }
                break;
            // Any key resumes the script after a hint.
            case 7:
                Engine.scriptRunner.run();
                break;
            // Key 6 submits the score, going to upload state 9 when ResourceChecker reports
            // resources loaded and to gate state -116 otherwise. Key 7 saves the rating frame that
            // startWinPhase chose.
            case 8:
                switch (keyCode) {
                    case 6:
                        canvas.uploadTimer = 0;
                        GateScreen.pendingAction = 3;
                        if (ResourceChecker.isResourceLoaded()) {
                            state = 9;
                        } else {
                            state = -116;
                        }
                        break;
                    case 7:
                        canvas.board.saveLevelResult((byte)canvas.startAnim.getFrame());
                        canvas.startAnim = null;
                }
                break;
            // Any key in the result screen saves the same rating and drops startAnim.
            case 10:
                canvas.board.saveLevelResult((byte)canvas.startAnim.getFrame());
                canvas.startAnim = null;
                break;
            // Key 6 clears sprites, caches, the script and the board; key 7 goes back to the menu
            // at action 2, frame 4.
            case 11:
                switch (keyCode) {
                    case 6:
                        SpriteManager.clear();
                        Sprite.clearCache();
                        Engine.scriptRunner.reset();
                        canvas.board.reset();
                        break;
                    case 7:
                        state = 3;
                        Engine.mainCanvas.menu.resetFrame(0);
                        Engine.mainCanvas.menu.setActionAndFrame(2, 4);
                }
                break;
            // Keys in negative states go to the gate screen; other states ignore them.
            default:
                if (state < 0) {
                    canvas.board.handleKey(keyCode);
                }
        }

    }

    /**
     * Every release stops text scrolling. In state 4, releasing a direction re-picks the box under
     * the cursor, so the selection follows the cursor.
     */
    public final void handleKeyRelease(int rawKey) {
        ColoredText.stopScroll();
        int releasedKey = KeyMapper.mapKeyCode(rawKey);
        switch (state) {
            case 4:
                switch (releasedKey) {
                    case 1:
                    case 50:
                        upPressed = false;
                        reloadSelection();
                        return;
                    case 2:
                    case 56:
                        downPressed = false;
                        reloadSelection();
                        return;
                    case 3:
                    case 52:
                        leftPressed = false;
                        reloadSelection();
                        return;
                    case 4:
                    case 54:
                        rightPressed = false;
                        reloadSelection();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }

    }

    /**
     * A touch first sends key 49 so that states reacting to any key (7, 10 and script finishing)
     * react to touches; state -9 ignores pointers entirely.
     */
    public final void handlePointerPress(int x, int y) {
        if (state != -9) {
            this.handleKeyPress(49);
            this.handleTouch(x, y);
        }
    }

    public final void handleBack() {
        // Sends a release for raw code -200, which at least stops text scrolling.
        this.handleKeyRelease(-200);
    }

    public final void handlePointerRelease(int x, int y) {
        // The press has already acted on this touch; the release only records where it ended.
        touchX = x;
        touchY = y;
    }

    /**
     * Touches are turned into key presses by region and state; state 3 reacts only to the two
     * corners.
     */
    private void handleTouch(int x, int y) {
        touchX = x;
        touchY = y;
        // The two 64x64 corners at the Engine.screenHeight - 64 row act as soft keys: the left one
        // sends 6 and the right one sends 7. They are checked before any other touch handling.
        if (isTouchInside(0, Engine.screenHeight - 64, 64, 64)) {
            this.handleKeyPress(6);
        } else if (isTouchInside(Engine.screenWidth - 64, Engine.screenHeight - 64, 64, 64)) {
            this.handleKeyPress(7);
        } else {
            Npc touched;
            if (state != 3) {
                if (state == 2) {
                    if ((touched = NpcManager.getNpcAt(x, y)) != null) {
                        // When the board is blocked any touched box becomes current; otherwise
                        // only the box with pendingSerial is taken, which resumes the script.
                        if (this.board.blocked) {
                            Engine.currentNpc = touched;
                        } else if (touched.serial == this.pendingSerial) {
                            Engine.scriptRunner.run();
                            Engine.currentNpc = touched;
                            this.pendingSerial = -1;
                        }
                    } else if (boxStopped) {
                        int targetY = y;
                        int targetX = x;
                        MainCanvas canvas = this;
                        // A touch in the small area around the origin acts as select and enters
                        // cursor mode.
                        if (isTouchInside(-10, -20, 20, 20)) {
                            canvas.handleKeyPress(53);
                            return;
                        }

                        if (targetX < 0) {
                            canvas.handleKeyPress(52);
                        }

                        // Translate the touch into a direction key relative to the selected box.
                        if (Math.abs(0 + Engine.currentNpc.posX - targetX) > Math.abs(0 + Engine.currentNpc.posY - targetY)) {
                            if (targetY > Engine.currentNpc.posY - Engine.tileMap.tileH / 2 && targetY < Engine.currentNpc.posY + Engine.tileMap.tileH / 2) {
                                if (Engine.currentNpc.posX < targetX) {
                                    canvas.handleKeyPress(54);
                                } else if (Engine.currentNpc.posX >= targetX) {
                                    canvas.handleKeyPress(52);
                                }
                            }
                        } else if (targetX > Engine.currentNpc.posX - Engine.tileMap.tileW / 2 && targetX < Engine.currentNpc.posX + Engine.tileMap.tileW / 2) {
                            if (Engine.currentNpc.posY < targetY) {
                                canvas.handleKeyPress(56);
                            } else if (Engine.currentNpc.posY >= targetY) {
                                canvas.handleKeyPress(50);
                            }
                        }
                    }
                } else if (state == 4) {
                    if ((touched = NpcManager.getNpcAt(x, y)) != null) {
                        Engine.currentNpc = touched;
                        // Key 53 picks what is under the cursor, so the cursor goes to the touched box.
                        cursor.posX = touched.posX;
                        cursor.posY = touched.posY;
                        this.handleKeyPress(53);
                    }
                } else if (state == 5) {
                    // A fixed 62x23 rectangle on the win screen acts as soft key 7.
                    if (isTouchInside(141, 202, 62, 23)) {
                        this.handleKeyPress(7);
                    }
                } else if (state < 0) {
                    // The gate screen reads the touch through touchX and touchY.
                    this.board.handlePointer();
                }
            }

        }
    }

    /**
     * Edges are inclusive, so a 64-wide area at x 0 accepts 0 to 64; it tests the stored touch,
     * not a passed point.
     */
    public static boolean isTouchInside(int x, int y, int width, int height) {
        if (touchX >= x && touchX <= x + width && touchY >= y && touchY <= y + height) {
            return true;
        } else {
            return false;
        }
    }

    public final void render(Graphics graphics) {
        graphics.setFont(font);
        // A negative state is drawn by the gate screen, 0 to 99 by this canvas, and 100 or more
        // draws nothing here.
        if (state < 0) {
            this.board.render(graphics);
        } else if (state < 100) {
            MainCanvas canvas = this;
            int menuY;
            int value;
            int pointY;
            int[] point;
            switch (state) {
                case 1:
                    this.renderer.paintAll(graphics);
                    break;
                case 2:
                    canvas.drawHud(graphics);
                    if (!canvas.messageShown) {
                        // The menu is centred, 5 pixels higher on one device model.
                        menuY = Engine.screenHeight / 2;
                        if (DeviceConfig.deviceModel.equals("KG90N")) {
                            menuY = Engine.screenHeight / 2 - 5;
                        }

                        canvas.menu.paintAnimation(graphics, Engine.screenWidth / 2, menuY);
                        // When the opening action 1 ends, the menu opens with its first entry
                        // selected.
                        if (canvas.menu.getAction() == 1 && canvas.menu.isLastFrame()) {
                            state = 3;
                            canvas.menuIndex = 0;
                            canvas.menu.setAction(2);
                        }
                    }

                    // The selection marker is drawn on the current box only while no move command
                    // is running.
                    if (Npc.currentCommand < 0 && Engine.currentNpc != null) {
                        Engine.mainCanvas.curAnim.paintAnimation(graphics, Engine.currentNpc.posX, Engine.currentNpc.posY);
                        drawMoveEffect(graphics);
                    }
                    break;
                case 3:
                    canvas.drawHud(graphics);
                    menuY = Engine.screenHeight / 2;
                    if (DeviceConfig.deviceModel.equals("KG90N")) {
                        menuY = Engine.screenHeight / 2 - 5;
                    }

                    canvas.menu.paintAnimation(graphics, Engine.screenWidth / 2, menuY);
                    if (canvas.menu.getAction() == 3 && canvas.menu.isLastFrame()) {
                        canvas.menu.setAction(0);
                        // menuIndex picks the action: 0 resumes, 1 pauses, 2 restarts, 3 opens
                        // music settings, 4 asks to exit, and 5 shows the text box. Choice 5 saves
                        // the current state in helpReturnState before switching to -10.
                        switch (canvas.menuIndex) {
                            case 0:
                                state = 2;
                                break;
                            case 1:
                                canvas.pauseGame();
                                break;
                            case 2:
                                canvas.board.restartLevel();
                                break;
                            case 3:
                                canvas.board.showMusicSettings(1);
                                break;
                            case 4:
                                state = 11;
                                break;
                            case 5:
                                helpReturnState = state;
                                canvas.textBox.resetScroll();
                                state = -10;
                        }
                    }
                    break;
                case 4:
                    canvas.drawHud(graphics);
                    // The info strip is drawn only while the gate screen's currentPage is below 2.
                    if (canvas.board.currentPage < 2) {
                        value = Engine.screenHeight - 17;
                        graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
                        graphics.setColor(1841428);
                        graphics.fillRect(-1, value, Engine.screenWidth + 2, 20);
                        if (frameCount % 6 < 3) {
                            graphics.setColor(3011279);
                        } else {
                            graphics.setColor(16711680);
                        }

                        int infoY = Engine.screenHeight / 2;
                        if (DeviceConfig.deviceModel.equals("KG90N")) {
                            infoY = Engine.screenHeight / 2 - 5;
                        }

                        canvas.inforAnim.paintAnimation(graphics, Engine.screenWidth / 2, infoY);
                    }

                    cursor.paintAnimation(graphics, cursor.posX, cursor.posY);
                    break;
                case 5:
                    canvas.drawHud(graphics);
                    drawMoveEffect(graphics);

                    // Removing an element and stepping index back keeps the next particle from
                    // being skipped.
                    int index;
                    Sprite effect;
                    for(index = 0; index < canvas.effects.size(); ++index) {
                        (effect = (Sprite)canvas.effects.elementAt(index)).paint(graphics);
                        if (effect.isLastFrame()) {
                            canvas.effects.removeElementAt(index);
                            index--;
                        }
                    }

                    if (canvas.winAnim != null) {
                        canvas.winAnim.posX = Engine.screenWidth / 2;
                        canvas.winAnim.posY = Engine.screenHeight / 2;
                        canvas.winAnim.paintAnimation(graphics, canvas.winAnim.posX, canvas.winAnim.posY);
                    }

                    // Once the win animation finishes it is held on frame 1, which starts the
                    // count below.
                    if (canvas.winAnim != null && canvas.winAnim.isLastFrame()) {
                        canvas.winAnim.setFrame(1);
                    }

                    // Two particles are added each frame, with file names built from
                    // randomRange(1, 3) and random positions.
                    for(index = 0; index < 2; ++index) {
                        Sprite particle = new Sprite();
                        value = Engine.randomRange(1, 3);
                        particle.loadAnimationDefault(new StringBuffer().append("/par").append(value).append(".at").toString());
                        particle.posX = Engine.randomRange(20, Engine.screenWidth);
                        particle.posY = Engine.randomRange(20, Engine.screenHeight);
                        canvas.effects.addElement(particle);
                    }

                    // The rating animation appears only after animStep has counted up to the move
                    // count.
                    if (canvas.winAnim != null && canvas.winAnim.getFrame() == 1) {
                        canvas.startAnim.posX = Engine.screenWidth / 2;
                        canvas.startAnim.posY = Engine.screenHeight / 2 + 25;
                        if (frameCount % 2 == 0 && canvas.animStep < Npc.moveCount) {
                            ++canvas.animStep;
                        }

                        if (canvas.animStep == Npc.moveCount) {
                            canvas.startAnim.paintAnimation(graphics, canvas.startAnim.posX, canvas.startAnim.posY);
                            if (canvas.startAnim.isLastFrame()) {
                                canvas.startAnim.setPlaying(false);
                            }
                        }

                        // Anchor points 6 and 7 of win action 14 place the move count and the par
                        // value.
                        menuY = (point = canvas.winAnim.getPoint(14, 6))[0];
                        value = point[1];
                        drawNumber(graphics, canvas.board.numberFont, canvas.animStep, menuY + 10, value - 2, 10);
                        value = (point = canvas.winAnim.getPoint(14, 7))[0];
                        pointY = point[1];
                        drawNumber(graphics, canvas.board.numberFont, Engine.tileMap.getPar(), value + 10, pointY - 2, 10);
                    }
                    break;
                case 7:
                    canvas.drawHud(graphics);
                    // Panel height is lines times (fontHeight + 3) plus 20; e.g. 3 lines at height
                    // 12 give 65.
                    value = canvas.textBox.getLineCount() * (fontHeight + 3) + 20;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Engine.screenWidth, value);
                    graphics.setColor(16776960);
                    canvas.textBox.draw(graphics, 5, 5);
                    break;
                case 8:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
                    graphics.setColor(16777215);
                    // The left soft key (6) submits and the right one (7) continues, matching
                    // handleKeyPress in state 8.
                    graphics.drawString(new StringBuffer().append("您当前的积分为:").append(score).toString(), 5, 0, 0);
                    graphics.drawString("是否提交成绩？", 5, 5 + (fontHeight + 2), 0);
                    graphics.drawString("选择 是 提交成绩", 5, 5 + ((fontHeight << 1) + 2), 0);
                    graphics.drawString("选择 否 继续游戏", 5, 5 + (fontHeight * 3 + 2), 0);
                    drawSoftKeys(graphics, "是", "否");
                    break;
                case 9:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
                    graphics.setColor(16777215);
                    ++canvas.uploadTimer;
                    // The submit call runs only on the 10th frame of state 9, so the waiting text
                    // is painted for nine frames first. It also runs only once per entry, because
                    // state moves to 10 right after.
                    if (canvas.uploadTimer == 10) {
                        String[] response = ScoreUploader.submitScore(score, "0");
                        canvas.uploadAnswer = wrapText(response[1], Engine.screenWidth - 20);
                        state = 10;
                    }
                    graphics.drawString("积分上传中", Engine.screenWidth / 2, Engine.screenHeight / 2, 17);
                    break;
                case 10:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
                    graphics.setColor(16777215);
                    // Reply lines stack down from the screen centre, fontHeight + 2 apart.
                    for (int i = 0; i < canvas.uploadAnswer.length; i++) {
                        graphics.drawString(canvas.uploadAnswer[i], Engine.screenWidth / 2, Engine.screenHeight / 2 + i * (fontHeight + 2), 17);
                    }
                    drawSoftKeys(graphics, "", "返回");
                    break;
                case 11:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
                    graphics.setColor(16776960);
                    graphics.drawString("确认退出", Engine.screenWidth / 2, Engine.screenHeight / 2, 17);
                    drawSoftKeys(graphics, "是", "否");
            }

            // The script banner is drawn over any state from 0 to 99 and flashes between two
            // colours every 3 frames.
            if (canvas.messageShown && canvas.message != null && canvas.message.length() > 4) {
                graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
                graphics.setColor(1841428);
                graphics.fillRect(-1, 36, Engine.screenWidth + 2, fontHeight + 8);
                if (frameCount % 6 < 3) {
                    graphics.setColor(3011279);
                } else {
                    graphics.setColor(16711680);
                }

                graphics.drawString(canvas.message, Engine.screenWidth / 2, 40, 17);
            }

        }
    }

    /**
     * Plays okAnim on the current box once per move, shaking the map on each frame change, then
     * clears Npc.moved and rewinds. Engine.currentNpc must be set while Npc.moved is true.
     */
    private static void drawMoveEffect(Graphics graphics) {
        if (Npc.moved) {
            Engine.mainCanvas.okAnim.paintAnimation(graphics, Engine.currentNpc.posX, Engine.currentNpc.posY);
            if (Engine.mainCanvas.okAnim.isFrameChanged()) {
                Engine.tileMap.shake(4, 4);
            }

            if (Engine.mainCanvas.okAnim.isLastFrame()) {
                Npc.moved = false;
                Engine.mainCanvas.okAnim.resetFrame(0);
            }
        }

    }

    /**
     * Draws map, boxes and header in that order; header points 5, 6 and 7 place the level, move
     * count and flag count. changeAnim is held on frame 1 after its first play.
     */
    public final void drawHud(Graphics graphics) {
        Engine.tileMap.render(graphics);
        Engine.npcManager.render(graphics);
        this.headerAnim.posX = Engine.screenWidth / 2;
        this.headerAnim.posY = -2;
        this.headerAnim.paint(graphics);
        int[] levelPoint = this.headerAnim.getPoint(0, 5);
        int[] movesPoint = this.headerAnim.getPoint(0, 6);
        int[] countPoint = this.headerAnim.getPoint(0, 7);
        drawNumber(graphics, this.levelIcon, this.board.selectedLevel, levelPoint[0] + 10, levelPoint[1] - 2, 10);
        drawNumber(graphics, this.levelIcon, Npc.moveCount, movesPoint[0] + 10, movesPoint[1] - 1, 10);
        // flagCount is set in startNewGame from NpcManager.countFlags().
        drawNumber(graphics, this.levelIcon, this.flagCount, countPoint[0] + 32, countPoint[1] + 5, 10);
        if (this.changeAnim.isLastFrame()) {
            this.changeAnim.setFrame(1);
        }

        this.changeAnim.paintAnimation(graphics, countPoint[0] + 15, countPoint[1] + 2);
    }

    /**
     * The script pauses until an object with serial pendingSerial is selected by touch or by the
     * cursor.
     */
    public final void readPendingMessage() {
        this.message = Engine.scriptRunner.getArg(0);
        this.pendingSerial = Engine.scriptRunner.getIntArg(1);
        Engine.scriptRunner.suspend();
    }

    /**
     * Script argument 0 is the banner and argument 1 the awaited key; handleKeyPress resumes the
     * runner when matchesKey accepts a press.
     */
    public final void readPendingCode() {
        this.message = Engine.scriptRunner.getArg(0);
        this.pendingCode = Engine.scriptRunner.getIntArg(1);
        Engine.scriptRunner.suspend();
    }

    /**
     * While the flag is false, pending key and object checks are skipped and no banner is drawn.
     */
    public final void readMessageFlag() {
        this.messageShown = Engine.scriptRunner.isTrueArg(0);
    }

    public final void showHint() {
        this.textBox.resetScroll();
        // The script's argument 0 indexes hintTexts, so it must be 0 or 1. The text wraps at
        // Engine.screenWidth minus two CJK character widths.
        this.textBox.setText(new StringBuffer().append(this.hintTexts[Engine.scriptRunner.getIntArg(0)]).append("\n任意键继续").toString(), Engine.screenWidth - (cjkCharWidth << 1));
        // State 7 draws the text box, and any key resumes the script.
        state = 7;
    }

    /**
     * Clears all boxes and returns to state 1, where the sprite renderer paints.
     */
    public static void resetGame() {
        NpcManager.clearNpcs();
        state = 1;
    }

    /**
     * Engine.currentNpc becomes null when nothing is under the cursor.
     */
    private static void reloadSelection() {
        Engine.currentNpc = NpcManager.findNpcUnder(cursor);
    }

    /**
     * Resets counters and selects box id 1 before running the script, then enters play state 2
     * with a fresh menu and okAnim.
     */
    public final void startNewGame() {
        this.menu = new Sprite();
        this.menu.loadAnimationDefault("/gameMenu.at");
        this.menu.setAction(0);
        this.message = "";
        Npc.nextNpcId = 1;
        boxStopped = true;
        this.animStep = 0;
        Npc.moveCount = 0;
        Engine.currentNpc = NpcManager.getNpcById(1);
        Npc.commandQueue.removeAllElements();
        Engine.scriptRunner.run();
        this.changeAnim.setAction(0);
        // Objects are counted after Engine.scriptRunner.run(), so flagCount reflects the board as
        // it stands after that call.
        this.flagCount = NpcManager.countFlags();
        state = 2;
        Npc.moved = false;
        this.okAnim = new Sprite();
        this.okAnim.loadAnimationDefault("/ok.at");
        this.okAnim.resetFrame(0);
    }

    // Accepts either the keypad digit or the direction code for the expected key.
    private static boolean matchesKey(int key, int expected) {
        // Codes with no case here, such as 6 or -1, are never matched.
        switch (expected) {
            case 1:
                if (key == 50 || key == 1) {
                    return true;
                }
                break;
            case 2:
                if (key == 56 || key == 2) {
                    return true;
                }
                break;
            case 3:
                if (key == 52 || key == 3) {
                    return true;
                }
                break;
            case 4:
                if (key == 54 || key == 4) {
                    return true;
                }
                break;
            case 5:
                if (key == 53 || key == 5) {
                    return true;
                }
                break;
            default:
                break;
            case 7:
                if (key == 7) {
                    return true;
                }
        }

        return false;
    }

    /**
     * Stores the current state in pauseReturnState and the level in savedLevel, then opens the
     * gate screen.
     */
    public final void pauseGame() {
        pauseReturnState = state;
        // savedLevel keeps the level that was selected before the gate screen loads.
        this.savedLevel = this.board.selectedLevel;
        this.board.loadGate(true);
    }

    /**
     * Stops cursor movement at once. Example: a call with cooldown 0 sets it to 10, so calls in
     * the next 9 updates skip suspendGame; state -9 skips it too.
     */
    public final void resetMovement() {
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
        if (state != -9 && this.cooldownTimer < 1) {
            this.cooldownTimer = 10;
            this.board.suspendGame();
        }
    }

    /**
     * The null check on winAnim lets this run once per win, until key 7 in state 5 clears it.
     */
    public final void startWinPhase() {
        if (NpcManager.allMatched() && this.winAnim == null) {
            MainCanvas canvas = this;
            state = 5;
            canvas.winAnim = new Sprite();
            canvas.winAnim.loadAnimationDefault("/win.at");
            canvas.startAnim = new Sprite();
            canvas.startAnim.loadAnimationDefault("/start.at");
            canvas.startAnim.setPlaying(true);
            canvas.startAnim.resetFrame(0);
            // Rating by moves against Engine.tileMap.getPar(): with a value of 30, 30 moves
            // gives frame 2, 45 gives frame 1, and 50 or more gives frame 0.
            if (Npc.moveCount <= Engine.tileMap.getPar()) {
                canvas.startAnim.setFrame(2);
            } else if (Npc.moveCount < Engine.tileMap.getPar() + 20) {
                canvas.startAnim.setFrame(1);
            } else {
                canvas.startAnim.setFrame(0);
            }

            // Score is 2 for each levelStars entry above 1, plus 2; e.g. 3 such entries give 8.
            score = 0;

            for (int row = 0; row < canvas.board.levelStars.length; ++row) {
                for (int col = 0; col < canvas.board.levelStars[row].length; ++col) {
                    if (canvas.board.levelStars[row][col] > 1) {
                        score += 2;
                    }
                }
            }

            score += 2;
        }

    }
}
