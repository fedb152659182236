/*
 * Runs a column-based brick matching game on one full-screen MIDP canvas, together with its menus,
 * help pages, ranking tables and asset loading. The run loop repaints at a capped rate. Each paint
 * advances the tick counters, applies the keys gathered by keyPressed and keyReleased, and
 * dispatches on the static screen number to a draw method that both renders that screen and
 * handles its keys. Nearly all state is static and shared: board, cursor, score, level, timers,
 * effects and key bits. Screen changes go through setScreen, and the ranking tables live in a
 * record store that is prepared before the first read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is also the Runnable for the game thread, so run and paint drive the same static
 * state, and game logic only runs from paint through renderScreen.
 */
public final class BrickEngine
extends Canvas
implements Runnable {
    /**
     * The name-entry form. A new one is created each time setScreen enters screen 13, and it is
     * then shown in place of this canvas.
     */
    public static HighScoreForm rankingScreen;
    /**
     * Key bits reported by keyPressed since the last frame. updateKeys adds them to keyState and
     * clears them, so keys reach the draw methods once per frame.
     */
    public static int pendingKeys;
    /**
     * Key bits reported by keyReleased since the last frame; updateKeys removes them from
     * keyState.
     */
    public static int releasedKeys;
    /**
     * Bits that were both pressed and released within one frame; updateKeys removes them from
     * keyState on the frame after they were added.
     */
    public static int tappedKeys;
    /**
     * Bits of the keys counted as down in the current frame. Draw methods test keyState &
     * ~prevKeyState & mask, which is nonzero only on the first frame a key in the mask goes down.
     */
    public static int keyState;
    public static int prevKeyState;
    /**
     * Per-screen frame counter, zeroed by setScreen. The splash, loading and timed screens use it
     * as their step or countdown, and drawLoading also uses it as a pixel position.
     */
    public static int frame;
    /**
     * Increments on every paint and is set back to 0 when it reaches 6, so it cycles 1 to 5 and
     * then 0; animFrame advances on each wrap.
     */
    public static byte tick;
    public static byte animFrame;
    /**
     * Index of the highlighted menu item or page. drawLoading reuses it as a burst animation
     * counter, and drawRanking uses it as the table index.
     */
    public static byte selected;
    /**
     * First visible text line on the scrolling screens; drawLoading reuses it as the step of its
     * intro animation.
     */
    public static byte scrollPos;
    public static BrickBoard board;
    public static Piece cursor;
    public static Graphics gfx;
    /**
     * Screen number read by renderScreen. The value -1 makes the run loop exit and shut down.
     */
    public static byte screen;
    public static Image[] images;
    public static boolean soundOn;
    /**
     * Set when a thrown brick lands without a removal. The next drawGame draws the cursor column 2
     * px higher for that one frame and then clears it.
     */
    public static boolean bounced;
    /**
     * Recomputed every game frame by checkColumnsFull. If a row drop falls due while this is true,
     * the game ends.
     */
    public static boolean anyColumnFull;
    public static boolean[] columnFull;
    /**
     * Vertical offsets chosen by tick parity, so the bricks of a full column shake by one pixel.
     */
    public static byte[] bobOffsets;
    public static final Font font = Font.getDefaultFont();
    public static final int fontHeight = font.getHeight();
    public static String[] menuItems;
    public static String[] textLines;
    /**
     * Game mode, 0 or 1. Mode 1 runs the clock, raises the level on the same board instead of
     * building a new one, uses its own drop intervals and ranks into table 1.
     */
    public static byte mode;
    public static boolean paused;
    /**
     * Guards paint against re-entry while renderScreen is running.
     */
    public static boolean painting;
    /**
     * Set when a removed sprite finishes its burst; drawGame then calls dropColumns once and
     * clears it.
     */
    public static boolean needRebuild;
    public static byte level;
    /**
     * Score drawn in the HUD and used for ranking. It is set from score at stage clear and at game
     * over.
     */
    public static int shownScore;
    /**
     * Running score, raised by removals and combo bonuses during play.
     */
    public static int score;
    /**
     * Target for the current level. progress counts toward it, and the side bar shows progress as
     * a share of goal.
     */
    public static int goal;
    public static int progress;
    /**
     * Play clock for mode 1. tickTimer counts frameCount to 20 for each second; drawRanking reuses
     * frameCount for its colour pulse.
     */
    public static byte minutes;
    public static byte seconds;
    public static byte frameCount;
    /**
     * Number of removals in the current chain; it is reset after 15 idle frames.
     */
    public static byte combo;
    /**
     * Number of frames in a row with no landed bricks waiting.
     */
    public static byte idleTicks;
    /**
     * Frames since the last row was added; compared with getDropInterval.
     */
    public static byte dropTimer;
    public static long lastFrameTime;
    /**
     * True from construction until loadResources finishes; paint draws nothing in the meantime.
     */
    public static boolean loading;
    /**
     * Set by drawLoading once all packed images are loaded and the progress bar is full.
     */
    public static boolean assetsLoaded;
    /**
     * Shared between initRecordStore and saveRanking(true), which adds to the store that
     * initRecordStore has open.
     */
    private static RecordStore recordStore;
    /**
     * Two tables, index 0 for mode 0 and index 1 for mode 1, each with ten names and ten values
     * kept highest first by insertRanking.
     */
    public static String[][] rankNames;
    public static int[][] rankScores;
    private static Image logoImage;
    /**
     * One flag per score digit, index 0 for the last digit. markChangedDigits sets a flag when
     * that digit differs from shownScore.
     */
    public static boolean[] digitChanged;
    /**
     * Set to 2 whenever score digits change; levelFlash is set to 2 in the same way when the level
     * changes.
     */
    public static byte digitFlash;
    public static byte levelFlash;
    /**
     * Level digit flags: index 0 for the ones digit, and index 1 as well when the tens digit
     * changes.
     */
    public static boolean[] levelDigitChanged;
    /**
     * Current portrait animation at the bottom left and the animation beside the top left. Each
     * has a 20-frame countdown in the matching timer.
     */
    public static byte effectType;
    public static byte sideEffectType;
    public static byte effectTimer;
    public static byte sideEffectTimer;
    /**
     * Floating combo bonus, stored as x, y, combo value and frames left. drawGame moves y up 2 px
     * per frame while frames remain.
     */
    public static int[] bonusPos;
    /**
     * While frozen, no rows are added. freezeTimer counts down once per tick cycle, and lineY
     * holds the y positions of the four scrolling freeze lines.
     */
    public static boolean frozen;
    public static byte freezeTimer;
    public static byte[] lineY;
    /**
     * Rows the held bricks must travel, down to the cursor or up when thrown, at 10 px per row.
     */
    public static byte pendingDown;
    public static byte pendingUp;
    /**
     * Frames a key has been held since the last press; drives the repeat of left and right moves
     * in drawGame.
     */
    public static int holdTicks;
    public static boolean keyHeld;
    /**
     * Loaded data files, indexed by getDataIndex. The static block allocates one slot, which holds
     * the packed image file.
     */
    public static byte[][] assetData;
    /**
     * Line index of the first '>' found by the last wrapText call; drawHelp draws item icons from
     * that line on.
     */
    private static byte highlightLine;

    /**
     * loading set to true means the resources still have to be loaded by run on the game
     * thread.
     */
    public BrickEngine() {
        loading = true;
        level = 0;
        frame = 0;
        goal = GameData.firstGoal;
        // Screen 1 is the splash sequence run by drawSplash.
        screen = 1;
        // All drawing uses fixed coordinates for a 176 x 204 area.
        this.setFullScreenMode(true);
    }

    /**
     * Called once from run, before the frame loop starts. Both ranking tables must be filled with
     * the default label before initRecordStore runs, because a new store writes them out through
     * saveRanking. loadRanking then replaces them with stored values when record 1 can be read.
     * The 53 image slots match the 53 entries of the packed image table.
     */
    private void loadResources() {
        images = new Image[53];
        rankNames = new String[2][10];
        for (int i = 0; i < 10; ++i) {
            rankNames[0][i] = GameData.menuLabels[11];
            rankNames[1][i] = GameData.menuLabels[11];
        }
        rankScores = new int[2][10];
        this.initRecordStore();
        this.loadRanking();
        // The first splash image is a plain resource file, because the packed data is not loaded
        // yet.
        logoImage = loadImage("/cmcc.png");
    }

    /**
     * Game thread. Resources load here rather than in the constructor, and paint draws nothing
     * while loading is still true. Each pass repaints synchronously, then waits until at least
     * 30 ms have passed since the pass began, which caps the rate at about 33 frames per second.
     * While paused the loop keeps this timing but skips the repaint. Exceptions are printed and
     * the loop goes on; setting screen to -1 is the only way out.
     */
    public final void run() {
        if (loading) {
            this.loadResources();
            loading = false;
        }
        while (screen != -1) {
            lastFrameTime = System.currentTimeMillis();
            try {
                if (!paused) {
                    this.repaint();
                    this.serviceRepaints();
                    Thread.yield();
                }
                Thread.sleep(3L);
                // busy-wait until the 30 ms frame budget has passed
                while (System.currentTimeMillis() - lastFrameTime < 30L) {
                }
                Thread.sleep(1L);
            }
            catch (Exception exception) {
                System.out.println("run error!");
                exception.printStackTrace();
            }
        }
        // After the loop ends, sound is stopped and memory is reclaimed; the application is then
        // destroyed if BrickMIDlet.game is set.
        this.shutdown();
        if (BrickMIDlet.game != null) {
            BrickMIDlet.instance.destroyApp(true);
        }
    }

    /**
     * Stops sound and runs the garbage collector, with a 50 ms pause before, between and after
     * these steps; interrupted sleeps are ignored.
     */
    public final void shutdown() {
        try {
            Thread.sleep(50L);
        }
        catch (Exception exception) {
        }
        stopSound();
        try {
            Thread.sleep(50L);
        }
        catch (Exception exception) {
        }
        System.gc();
        try {
            Thread.sleep(50L);
        }
        catch (Exception exception) {
        }
    }

    /**
     * Draws nothing while resources load, while paused, or while a previous render is still
     * running. The Graphics is stored in gfx for helpers such as clearBackground. A garbage
     * collection is requested when free memory drops below 10000 bytes.
     */
    public final void paint(Graphics graphics) {
        if (loading) {
            return;
        }
        if (paused || painting) {
            return;
        }
        painting = true;
        gfx = graphics;
        this.renderScreen();
        if (Runtime.getRuntime().freeMemory() < 10000L) {
            System.gc();
        }
        painting = false;
    }

    /**
     * Each call is one game frame: tick and animFrame advance, updateKeys applies the keys, and
     * the draw method of the current screen runs. Screen 13 has no case because that screen is the
     * name-entry form, shown in place of the canvas. Screens 10, 12 and 14 draw over the previous
     * frame without clearing it.
     */
    public final void renderScreen() {
        ++tick;
        if (tick == 6) {
            // Example: animFrame 15 plus 1, masked with 0xF, gives 0. So animFrame cycles 0 to 15,
            // one step every six frames.
            animFrame = (byte)(animFrame + 1 & 0xF);
            tick = 0;
        }
        updateKeys();
        switch (screen) {
            case 1: {
                this.drawSplash(gfx);
                return;
            }
            case 2: {
                this.drawLoading(gfx);
                return;
            }
            case 3: {
                this.drawMainMenu(gfx);
                return;
            }
            case 4: {
                this.drawRanking(gfx);
                return;
            }
            case 5: {
                this.drawHelp(gfx);
                return;
            }
            case 6: {
                this.drawInfo(gfx);
                return;
            }
            case 7: {
                this.drawModeSelect(gfx);
                return;
            }
            case 8: {
                this.drawGame(gfx);
                return;
            }
            case 9: {
                this.drawReady(gfx);
                return;
            }
            case 10: {
                this.drawStageClear(gfx);
                return;
            }
            case 11: {
                this.drawPauseMenu(gfx);
                return;
            }
            case 12: {
                this.drawGameOver(gfx);
                return;
            }
            case 14: {
                this.drawLevelUp(gfx);
                return;
            }
            case 15: {
                this.drawResult(gfx);
                return;
            }
        }
    }

    /**
     * Uses gfx, so it only works during paint.
     */
    public static final void clearBackground() {
        gfx.setColor(89, 125, 171);
        gfx.fillRect(0, 0, 176, 204);
    }

    /**
     * Advances one step per paint through frame 0 to 3. Steps 0 to 2 each sleep until at least
     * 2000 ms have passed since the step began, which holds the game thread. Step 1 loads the
     * packed data file, which must be in assetData before step 2 decodes packed image 1; step 3
     * moves to the loading screen.
     */
    private final void drawSplash(Graphics obj) {
        long start = System.currentTimeMillis();
        switch (frame) {
            case 0: {
                // Anchor 3 centres the image on (88, 102).
                obj.drawImage(logoImage, 88, 102, 3);
                break;
            }
            case 1: {
                logoImage = loadImage("/logo.png");
                obj.setColor(0xFFFFFF);
                obj.fillRect(0, 0, 176, 204);
                obj.drawImage(logoImage, 88, 102, 3);
                loadDataFile("/png_pixels.dat");
                break;
            }
            case 2: {
                // Dropping the logo reference lets the collection reclaim it before the first
                // packed image is decoded.
                logoImage = null;
                System.gc();
                images[1] = loadPackedImage(1);
                break;
            }
            case 3: {
                this.setScreen((byte)2);
                return;
            }
        }
        ++frame;
        long elapsed = System.currentTimeMillis() - start;
        if (elapsed < 2000L) {
            try {
                Thread.sleep(2000L - elapsed);
            }
            catch (Exception exception) {
            }
        }
    }

    /**
     * Has two phases. The first loads the packed images while a progress bar grows. The second
     * plays an intro in which the title image images[49] is revealed in strips, with scrollPos as
     * the stage and frame as the pixel offset, and ends on the main menu.
     */
    private final void drawLoading(Graphics graphics) {
        byte[] widths;
        // Loads one packed image per frame for indices 0 to 52, skipping index 1, which the splash
        // already loaded; frames 53 to 85 only advance the counter. The bar at x 45 is frame
        // pixels wide, so it grows to 86 px before assetsLoaded is set and frame restarts at 0.
        if (!assetsLoaded) {
            if (frame < 53) {
                if (frame != 1) {
                    images[frame] = loadPackedImage(frame);
                }
                ++frame;
            } else if (frame < 86) {
                ++frame;
            } else {
                assetsLoaded = true;
                frame = 0;
            }
            clearBackground();
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(45, 97, frame, 2);
        } else {
            // Strip widths of the title image: 61 px for the first, then three of 36 px.
            widths = new byte[4];
            widths[0] = 61;
            widths[1] = 36;
            widths[2] = 36;
            widths[3] = 36;
            graphics.drawImage(images[1], 0, 0, 0);
            switch (scrollPos) {
                case 0: {
                    // Stage 0 anchors the image by its bottom-left corner (anchor 36) at y =
                    // frame, so it slides down 4 px per frame until its bottom reaches its own
                    // height, its resting place. The clip is 20 px taller so the overshoot in the
                    // next stage stays visible.
                    graphics.setClip(2, 0, widths[0], images[49].getHeight() + 20);
                    graphics.drawImage(images[49], 2, frame, 36);
                    if (frame >= images[49].getHeight()) {
                        frame = images[49].getHeight();
                        ++scrollPos;
                    }
                    frame += 4;
                    break;
                }
                case 1: {
                    // Stage 1 starts 4 px past rest and rises 2 px per frame until the bottom is 6
                    // px above rest; frame is then set to 100 for the next stage.
                    graphics.setClip(2, 0, widths[0], images[49].getHeight() + 20);
                    graphics.drawImage(images[49], 2, frame, 36);
                    if (frame <= images[49].getHeight() - 6) {
                        frame = 100;
                        ++scrollPos;
                    }
                    frame -= 2;
                    break;
                }
                case 2: {
                    // Stage 2 keeps the first strip fixed while the second strip is clipped at x
                    // 60 + frame and drawn with a matching image offset, so it slides in from the
                    // right by 7 px per frame. Example: frame 93 places it at x 153. The stage
                    // ends once frame reaches 0 or below.
                    graphics.setClip(2, 0, widths[0], images[49].getHeight());
                    graphics.drawImage(images[49], 2, 0, 0);
                    int edge = 2 + (widths[0] - 3);
                    graphics.setClip(edge + frame, 0, widths[1], images[49].getHeight());
                    graphics.drawImage(images[49], edge + frame - widths[0], 0, 0);
                    if (frame <= 0) {
                        frame = 100;
                        ++scrollPos;
                    }
                    frame -= 7;
                    break;
                }
                case 3: {
                    // Stage 3 slides in the third strip the same way, with its edge at x 96. While
                    // selected runs 0 to 7 it plays the eight 36 px frames of images[0], with the
                    // clip at x 42.
                    graphics.setClip(2, 0, widths[0] + widths[1], images[49].getHeight());
                    graphics.drawImage(images[49], 2, 0, 0);
                    int edge = 2 + (widths[0] + widths[1] - 3);
                    graphics.setClip(edge + frame, 0, widths[1], images[49].getHeight());
                    graphics.drawImage(images[49], edge + frame - (widths[0] + widths[1]), 0, 0);
                    if (selected < 8) {
                        int burstX = edge - (widths[1] + 18);
                        int burstY = (images[49].getHeight() >> 1) - (images[0].getHeight() >> 1);
                        graphics.setClip(burstX, burstY, 36, 36);
                        graphics.drawImage(images[0], burstX - selected * 36, burstY, 0);
                    }
                    if (frame <= 0) {
                        frame = 100;
                        ++scrollPos;
                        selected = 0;
                    }
                    frame -= 7;
                    if (selected < 10) {
                        ++selected;
                    }
                    break;
                }
                case 4: {
                    // Stage 4 does the same for the fourth strip, with its edge at x 132. Its end
                    // sets frame to 0, which stage 5 does not read.
                    graphics.setClip(2, 0, widths[0] + (widths[1] << 1), images[49].getHeight());
                    graphics.drawImage(images[49], 2, 0, 0);
                    int edge = 2 + (widths[0] + (widths[1] << 1) - 3);
                    graphics.setClip(edge + frame, 0, widths[1], images[49].getHeight());
                    graphics.drawImage(images[49], edge + frame - (widths[0] + (widths[1] << 1)), 0, 0);
                    if (selected < 8) {
                        int burstX = edge - (widths[1] + 18);
                        int burstY = (images[49].getHeight() >> 1) - (images[0].getHeight() >> 1);
                        graphics.setClip(burstX, burstY, 36, 36);
                        graphics.drawImage(images[0], burstX - selected * 36, burstY, 0);
                    }
                    if (frame <= 0) {
                        frame = 0;
                        ++scrollPos;
                        selected = 0;
                    }
                    frame -= 7;
                    if (selected < 10) {
                        ++selected;
                    }
                    break;
                }
                case 5: {
                    // Stage 5 draws the whole image and finishes the burst by the last strip. Once
                    // selected reaches 20 it opens the main menu.
                    graphics.drawImage(images[49], 2, 0, 0);
                    int edge = 2 + (widths[0] + widths[1] * 3 - 3);
                    if (selected < 8) {
                        int burstX = edge - (widths[1] + 18);
                        int burstY = (images[49].getHeight() >> 1) - (images[0].getHeight() >> 1);
                        graphics.setClip(burstX, burstY, 36, 36);
                        graphics.drawImage(images[0], burstX - selected * 36, burstY, 0);
                    }
                    if (selected < 20) {
                        ++selected;
                        break;
                    }
                    this.setScreen((byte)3);
                    return;
                }
            }
        }
        // Pauses 10 ms in both phases, on top of the run loop's frame timing.
        try {
            Thread.sleep(10L);
        }
        catch (Exception exception) {
        }
    }

    /**
     * Levels up on the running board. goal is only ever raised, never reset, so each target is the
     * previous target plus the new level * 1500; going from level 2 to 3 adds 4500. progress
     * restarts at 0. levelDigitChanged[0] is set on every level up, and levelDigitChanged[1] as well when the
     * old level is a multiple of 10, including 0.
     */
    public final void nextLevel() {
        if (level % 10 == 0) {
            levelDigitChanged[0] = true;
            levelDigitChanged[1] = true;
        } else {
            levelDigitChanged[0] = true;
        }
        levelFlash = 2;
        ++level;
        progress = 0;
        goal += level * 1500;
        board.clampLevel();
        // Any running freeze ends at the level change.
        frozen = false;
        freezeTimer = 0;
    }

    /**
     * Builds a fresh board of 8 columns by 16 rows for the current level. goal gets level * 1500
     * added, which is 0 for a new game at level 0, so the first target is GameData.firstGoal.
     */
    public final void startLevel() {
        board = new BrickBoard(8, 16, 4, level);
        board.fillBoard();
        goal += level * 1500;
        frozen = false;
        freezeTimer = 0;
        idleTicks = 0;
        progress = 0;
    }

    /**
     * Three help pages share this screen, and selected is both the page and its title label. Left
     * and right change the page and wrap that page's text again at 174 px, up and down scroll by
     * one line, and keyCode -21 returns to the main menu. Seven lines at 20 px spacing fit,
     * starting at y 25.
     */
    private final void drawHelp(Graphics graphics) {
        clearBackground();
        // The shift binds looser than the subtraction, so this is (166 - width) / 2. Example: a 60
        // px label gives 53. The left arrow's right edge then sits at x 53 (anchor 10) and the
        // right arrow's left edge at x 123 (anchor 6), each bobbing 2 px with animFrame parity.
        int arrowOffset = 166 - font.stringWidth(menuItems[1]) >> 1;
        graphics.drawImage(images[5], arrowOffset - (animFrame & 1) * 2, 5 + (fontHeight >> 1), 10);
        drawShadowText(graphics, 255, 255, 255, menuItems[selected], 1, 41, 190, 88, 5, 17, font);
        graphics.drawImage(images[6], 176 - arrowOffset + (animFrame & 1) * 2, 5 + (fontHeight >> 1), 6);
        int y = 5;
        y += 20;
        byte top = scrollPos;
        graphics.setColor(0xFFFFFF);
        for (int i = top; i < top + 7 && i != textLines.length; ++i) {
            if (selected == 1) {
                // the item list on the controls page gets an icon per line
                if (i == highlightLine) {
                    // The six lines from highlightLine on each get their own icon at x 2, with the
                    // text indented to x 20.
                    graphics.drawImage(images[17], 2, y + 3, 0);
                    graphics.drawString(textLines[i], 20, y, 0);
                } else if (i == highlightLine + 1) {
                    graphics.drawImage(images[24], 2, y + 3, 0);
                    graphics.drawString(textLines[i], 20, y, 0);
                } else if (i == highlightLine + 2) {
                    graphics.drawImage(images[13], 2, y + 3, 0);
                    graphics.drawString(textLines[i], 20, y, 0);
                } else if (i == highlightLine + 3) {
                    graphics.drawImage(images[26], 2, y + 3, 0);
                    graphics.drawString(textLines[i], 20, y, 0);
                } else if (i == highlightLine + 4) {
                    graphics.drawImage(images[27], 2, y + 3, 0);
                    graphics.drawString(textLines[i], 20, y, 0);
                } else if (i == highlightLine + 5) {
                    graphics.drawImage(images[25], 2, y + 3, 0);
                    graphics.drawString(textLines[i], 20, y, 0);
                } else {
                    graphics.drawString(textLines[i], 2, y, 0);
                }
            } else {
                graphics.drawString(textLines[i], 2, y, 0);
            }
            y += 20;
        }
        // images[16] holds two halves. At the top of a text longer than seven lines only its right
        // half shows, at the last scroll position only its left half shows, and in between the
        // whole image shows.
        int arrowX = 88 - (images[16].getWidth() >> 1);
        int arrowY = 203 - images[16].getHeight();
        if (scrollPos == 0) {
            if (7 < textLines.length) {
                int clipY = 203 - images[16].getHeight();
                graphics.setClip(88, clipY, images[16].getWidth() >> 1, images[16].getHeight());
                graphics.drawImage(images[16], 88 - (images[16].getWidth() >> 1), clipY, 0);
            }
        } else if (scrollPos == textLines.length - 7) {
            graphics.setClip(arrowX, arrowY, images[16].getWidth() >> 1, images[16].getHeight());
            graphics.drawImage(images[16], arrowX, arrowY, 0);
        } else {
            graphics.setClip(0, 0, 176, 204);
            graphics.drawImage(images[16], arrowX, arrowY, 0);
        }
        graphics.setClip(0, 0, 176, 204);
        drawShadowText(graphics, 255, 255, 0, GameData.buttonLabels[0], 1, 41, 190, 2, 202, 36, font);
        // The up group (keyCode -1, key 2 or UP) scrolls back. The down group (keyCode -2, key 8
        // or DOWN) scrolls on until the last seven lines show. Example: 10 lines allow scrollPos 0
        // to 3, and a text of 7 lines or fewer never scrolls.
        if ((keyState & ~prevKeyState & 0x201) != 0 && scrollPos > 0) {
            --scrollPos;
        }
        if ((keyState & ~prevKeyState & 0x8002) != 0 && scrollPos < textLines.length - 7) {
            ++scrollPos;
        }
        // The left group (keyCode -3, key 4 or LEFT) calls moveSelection, which wraps over the
        // three page labels. scrollPos restarts, and the new page's text is wrapped again, which
        // also updates highlightLine.
        if ((keyState & ~prevKeyState & 0x804) != 0) {
            scrollPos = 0;
            this.moveSelection(selected, -1);
            switch (selected) {
                case 0: {
                    textLines = null;
                    textLines = wrapText("\u987d\u76ae\u7684XO\u5c06\u4e0e\u597d\u53cbHANA MARU\u8fdb\u884c\u4e00\u573a\u51b0\u5757\u7684\u78b0\u649e\u5927\u6bd4\u62fc\uff01\u5728\u6e38\u620f\u4e2d\uff0cHANAMARU\u5c06\u4f1a\u4e0d\u65ad\u5730\u6dfb\u52a0\u51b0\u5757\u6765\u963b\u6321XO\uff0c\u800cXO\u5fc5\u987b\u8fd0\u7528\u7075\u6d3b\u7684\u5934\u8111\uff0c\u5de7\u5999\u5730\u5229\u7528\u7279\u6548\u51b0\u5757\u5f15\u53d1\u8fde\u51fb\u6548\u679c\uff0c\u5c3d\u5feb\u5730\u6d88\u9664\u51b0\u5757\u8fc7\u5173\uff01", font, 174);
                    break;
                }
                case 1: {
                    textLines = null;
                    textLines = wrapText("\u4e0a/2\uff1a\u91ca\u653e\u51b0\u5757\uff1b\n\u4e0b/8\uff1a\u5438\u53d6\u51b0\u5757\uff1b\n\u5de6/4\uff1a\u73a9\u5bb6\u5411\u5de6\u79fb\u52a8\uff1b\n\u53f3/6\uff1a\u73a9\u5bb6\u5411\u53f3\u79fb\u52a8\uff1b\n\n\u6e38\u620f\u9053\u5177\uff1a\n>\u666e\u901a\u51b0\u5757\n>\u540c\u8272\u5168\u6d88\u51b0\u5757\n>\u4e0d\u53ef\u6d88\u53bb\u51b0\u5757\n>\u6d88\u53bb\u4e00\u884c\u51b0\u5757\n>\u6d88\u53bb\u4e00\u5217\u51b0\u5757\n>\u65f6\u95f4\u505c\u987f", font, 174);
                    break;
                }
                case 2: {
                    textLines = null;
                    textLines = wrapText("\u6e38\u620f\u4e2d4\u4e2a\u4ee5\u4e0a\u540c\u79cd\u51b0\u5757\u78b0\u649e\u5728\u4e00\u8d77\u4fbf\u4f1a\u6d88\u53bb\uff0c\u51b0\u5757\u7684\u81ea\u52a8\u586b\u5145\u7a7a\u9699\u4f1a\u5f15\u53d1\u8fde\u73af\u78b0\u649e\uff01\u51b0\u5757\u4f1a\u968f\u65f6\u95f4\u5411\u4e0b\u79fb\u52a8\uff01\n\u6e38\u620f\u5171\u5206\u4e24\u4e2a\u6a21\u5f0f\uff1a\n\u666e\u901a\u6a21\u5f0f\uff1a\u6bcf\u4e00\u5173\u5f00\u59cb\u6709\u56db\u884c\u51b0\u5757\uff0c\u6bcf\u4e00\u5173\u5f97\u5230\u4e00\u5b9a\u5206\u6570\u4fbf\u4f1a\u8fdb\u5165\u4e0b\u4e00\u5173;\n\u6311\u6218\u6a21\u5f0f\uff1a\u6ca1\u6709\u5173\u5361\u8bbe\u5b9a\uff0c\u51b0\u5757\u4e0b\u843d\u901f\u5ea6\u9010\u6e10\u53d8\u5feb\uff0c\u6311\u6218\u73a9\u5bb6\u7684\u751f\u5b58\u65f6\u95f4;\n", font, 174);
                    break;
                }
            }
        }
        // The right group (keyCode -4, key 6 or RIGHT) does the same in the other direction.
        if ((keyState & ~prevKeyState & 0x2008) != 0) {
            scrollPos = 0;
            this.moveSelection(selected, 1);
            switch (selected) {
                case 0: {
                    textLines = null;
                    textLines = wrapText("\u987d\u76ae\u7684XO\u5c06\u4e0e\u597d\u53cbHANA MARU\u8fdb\u884c\u4e00\u573a\u51b0\u5757\u7684\u78b0\u649e\u5927\u6bd4\u62fc\uff01\u5728\u6e38\u620f\u4e2d\uff0cHANAMARU\u5c06\u4f1a\u4e0d\u65ad\u5730\u6dfb\u52a0\u51b0\u5757\u6765\u963b\u6321XO\uff0c\u800cXO\u5fc5\u987b\u8fd0\u7528\u7075\u6d3b\u7684\u5934\u8111\uff0c\u5de7\u5999\u5730\u5229\u7528\u7279\u6548\u51b0\u5757\u5f15\u53d1\u8fde\u51fb\u6548\u679c\uff0c\u5c3d\u5feb\u5730\u6d88\u9664\u51b0\u5757\u8fc7\u5173\uff01", font, 174);
                    break;
                }
                case 1: {
                    textLines = null;
                    textLines = wrapText("\u4e0a/2\uff1a\u91ca\u653e\u51b0\u5757\uff1b\n\u4e0b/8\uff1a\u5438\u53d6\u51b0\u5757\uff1b\n\u5de6/4\uff1a\u73a9\u5bb6\u5411\u5de6\u79fb\u52a8\uff1b\n\u53f3/6\uff1a\u73a9\u5bb6\u5411\u53f3\u79fb\u52a8\uff1b\n\n\u6e38\u620f\u9053\u5177\uff1a\n>\u666e\u901a\u51b0\u5757\n>\u540c\u8272\u5168\u6d88\u51b0\u5757\n>\u4e0d\u53ef\u6d88\u53bb\u51b0\u5757\n>\u6d88\u53bb\u4e00\u884c\u51b0\u5757\n>\u6d88\u53bb\u4e00\u5217\u51b0\u5757\n>\u65f6\u95f4\u505c\u987f", font, 174);
                    break;
                }
                case 2: {
                    textLines = null;
                    textLines = wrapText("\u6e38\u620f\u4e2d4\u4e2a\u4ee5\u4e0a\u540c\u79cd\u51b0\u5757\u78b0\u649e\u5728\u4e00\u8d77\u4fbf\u4f1a\u6d88\u53bb\uff0c\u51b0\u5757\u7684\u81ea\u52a8\u586b\u5145\u7a7a\u9699\u4f1a\u5f15\u53d1\u8fde\u73af\u78b0\u649e\uff01\u51b0\u5757\u4f1a\u968f\u65f6\u95f4\u5411\u4e0b\u79fb\u52a8\uff01\n\u6e38\u620f\u5171\u5206\u4e24\u4e2a\u6a21\u5f0f\uff1a\n\u666e\u901a\u6a21\u5f0f\uff1a\u6bcf\u4e00\u5173\u5f00\u59cb\u6709\u56db\u884c\u51b0\u5757\uff0c\u6bcf\u4e00\u5173\u5f97\u5230\u4e00\u5b9a\u5206\u6570\u4fbf\u4f1a\u8fdb\u5165\u4e0b\u4e00\u5173;\n\u6311\u6218\u6a21\u5f0f\uff1a\u6ca1\u6709\u5173\u5361\u8bbe\u5b9a\uff0c\u51b0\u5757\u4e0b\u843d\u901f\u5ea6\u9010\u6e10\u53d8\u5feb\uff0c\u6311\u6218\u73a9\u5bb6\u7684\u751f\u5b58\u65f6\u95f4;\n", font, 174);
                    break;
                }
            }
        }
        // keyCode -21 (bit 0x200000) drops the text and returns to the main menu.
        if ((keyState & ~prevKeyState & 0x200000) != 0) {
            textLines = null;
            this.setScreen((byte)3);
        }
    }

    /**
     * Shows the about text that drawMainMenu wrapped, with the same seven-line scrolling, arrow
     * halves and back key as the help pages. setScreen builds no labels for screen 6, so menuItems
     * still holds the main menu labels and the title is the label of the item that opened this
     * screen.
     */
    private final void drawInfo(Graphics graphics) {
        clearBackground();
        drawShadowText(graphics, 255, 255, 255, menuItems[4], 1, 41, 190, 88, 5, 17, font);
        int y = 5;
        y += 20;
        byte top = scrollPos;
        graphics.setColor(0xFFFFFF);
        for (int i = top; i < top + 7 && i != textLines.length; ++i) {
            graphics.drawString(textLines[i], 2, y, 0);
            y += 20;
        }
        int arrowX = 88 - (images[16].getWidth() >> 1);
        int arrowY = 203 - images[16].getHeight();
        if (scrollPos == 0) {
            if (7 < textLines.length) {
                int clipY = 203 - images[16].getHeight();
                graphics.setClip(88, clipY, images[16].getWidth() >> 1, images[16].getHeight());
                graphics.drawImage(images[16], 88 - (images[16].getWidth() >> 1), clipY, 0);
            }
        } else if (scrollPos == textLines.length - 7) {
            graphics.setClip(arrowX, arrowY, images[16].getWidth() >> 1, images[16].getHeight());
            graphics.drawImage(images[16], arrowX, arrowY, 0);
        } else {
            graphics.setClip(0, 0, 176, 204);
            graphics.drawImage(images[16], arrowX, arrowY, 0);
        }
        graphics.setClip(0, 0, 176, 204);
        drawShadowText(graphics, 255, 255, 0, GameData.buttonLabels[0], 1, 41, 190, 2, 202, 36, font);
        if ((keyState & ~prevKeyState & 0x201) != 0 && scrollPos > 0) {
            --scrollPos;
        }
        if ((keyState & ~prevKeyState & 0x8002) != 0 && scrollPos < textLines.length - 7) {
            ++scrollPos;
        }
        if ((keyState & ~prevKeyState & 0x200000) != 0) {
            textLines = null;
            this.setScreen((byte)3);
        }
    }

    /**
     * Handles keys before drawing, so a change of selection shows in the same frame. Up or left
     * goes back and down or right goes forward, wrapping over the six items. The fire group
     * (keyCode -5, key 5 or FIRE) or keyCode -22 activates the item.
     */
    private final void drawMainMenu(Graphics obj) {
        if ((keyState & ~prevKeyState & 0x201) != 0 || (keyState & ~prevKeyState & 0x804) != 0) {
            this.moveSelection(selected, -1);
        }
        if ((keyState & ~prevKeyState & 0x8002) != 0 || (keyState & ~prevKeyState & 0x2008) != 0) {
            this.moveSelection(selected, 1);
        }
        if ((keyState & ~prevKeyState & 0x1010) != 0 || (keyState & ~prevKeyState & 0x400000) != 0) {
            switch (selected) {
                case 0: {
                    selected = 0;
                    this.setScreen((byte)7);
                    break;
                }
                // The text for help page 0 is wrapped here because setScreen(5) resets selected to
                // 0, which is that page.
                case 1: {
                    textLines = wrapText("\u987d\u76ae\u7684XO\u5c06\u4e0e\u597d\u53cbHANA MARU\u8fdb\u884c\u4e00\u573a\u51b0\u5757\u7684\u78b0\u649e\u5927\u6bd4\u62fc\uff01\u5728\u6e38\u620f\u4e2d\uff0cHANAMARU\u5c06\u4f1a\u4e0d\u65ad\u5730\u6dfb\u52a0\u51b0\u5757\u6765\u963b\u6321XO\uff0c\u800cXO\u5fc5\u987b\u8fd0\u7528\u7075\u6d3b\u7684\u5934\u8111\uff0c\u5de7\u5999\u5730\u5229\u7528\u7279\u6548\u51b0\u5757\u5f15\u53d1\u8fde\u51fb\u6548\u679c\uff0c\u5c3d\u5feb\u5730\u6d88\u9664\u51b0\u5757\u8fc7\u5173\uff01", font, 174);
                    this.setScreen((byte)5);
                    break;
                }
                case 2: {
                    // Sound is toggled in place and the slot 2 label is swapped, without leaving
                    // the menu.
                    soundOn = !soundOn;
                    if (soundOn) {
                        menuItems[2] = GameData.menuLabels[2];
                        break;
                    }
                    menuItems[2] = GameData.menuLabels[10];
                    break;
                }
                case 3: {
                    this.setScreen((byte)4);
                    break;
                }
                case 4: {
                    textLines = wrapText(GameData.aboutText, font, 174);
                    this.setScreen((byte)6);
                    break;
                }
                case 5: {
                    // Set directly rather than through setScreen, so no menu is built; the run
                    // loop ends after this frame.
                    screen = -1;
                    break;
                }
            }
        }
        // images[1] is the backdrop, and images[49] is the title at the final position of the
        // loading intro.
        obj.drawImage(images[1], 0, 0, 0);
        obj.drawImage(images[49], 2, 0, 0);
        int arrowOffset = 166 - font.stringWidth(menuItems[0]) >> 1;
        obj.drawImage(images[5], arrowOffset - (animFrame & 1) * 2, 167 + (fontHeight >> 1), 10);
        drawShadowText(obj, 141, 255, 212, menuItems[selected], 0, 103, 69, 88, 167, 17, font);
        obj.drawImage(images[6], 176 - arrowOffset + (animFrame & 1) * 2, 167 + (fontHeight >> 1), 6);
        // Anchor 40 right-aligns this button label in the bottom-right corner; other screens draw
        // buttonLabels[0] in the bottom-left corner with anchor 36.
        drawShadowText(obj, 255, 255, 0, GameData.buttonLabels[1], 1, 41, 190, 174, 202, 40, font);
    }

    /**
     * Moves selected by step, wrapping over count items, but only when current equals selected.
     * Adding count before the modulo keeps the result non-negative: with 6 items, 0 and step -1
     * give (0 + 6 - 1) % 6 = 5.
     */
    public final void wrapSelection(byte current, int count, int step) {
        if (current == selected) {
            selected = (byte)((selected + count + step) % count);
        }
    }

    /**
     * Wraps over however many labels the current screen put into menuItems.
     */
    public final void moveSelection(byte current, int step) {
        this.wrapSelection(current, menuItems.length, step);
    }

    /**
     * Does nothing if the screen is already current. Otherwise it stops sound and, when leaving
     * the name-entry screen 13, puts BrickMIDlet.game back on the display. It then prepares
     * menuItems or a sound for the new screen and finally zeroes frame, selected and scrollPos.
     * Screens without a case keep the previous menuItems.
     */
    public final void setScreen(byte next) {
        if (screen == next) {
            return;
        }
        stopSound();
        switch (screen) {
            case 13: {
                Display.getDisplay(BrickMIDlet.instance).setCurrent(BrickMIDlet.game);
                break;
            }
            default: {
                break;
            }
        }
        switch (next) {
            case 3: {
                // The main menu gets six labels, with label 10 instead of label 2 in the sound
                // slot when sound is off; mode returns to 0.
                menuItems = new String[6];
                for (int i = 0; i < menuItems.length; ++i) {
                    if (i == 2 && !soundOn) {
                        menuItems[i] = GameData.menuLabels[10];
                    } else {
                        menuItems[i] = GameData.menuLabels[i];
                    }
                }
                mode = 0;
                break;
            }
            // The ranking and mode select screens both use labels 8 and 9, one per table or mode.
            case 4: {
                menuItems = new String[2];
                for (int i = 0; i < menuItems.length; ++i) {
                    menuItems[i] = GameData.menuLabels[i + 8];
                }
                break;
            }
            case 7: {
                menuItems = new String[2];
                for (int i = 0; i < menuItems.length; ++i) {
                    menuItems[i] = GameData.menuLabels[i + 8];
                }
                break;
            }
            case 5: {
                menuItems = new String[3];
                for (int i = 0; i < menuItems.length; ++i) {
                    menuItems[i] = GameData.menuLabels[i + 14];
                }
                break;
            }
            case 11: {
                menuItems = new String[2];
                for (int i = 0; i < menuItems.length; ++i) {
                    menuItems[i] = GameData.menuLabels[i + 6];
                }
                break;
            }
            // Stage clear, level up and game over only start a sound, which playEffectSound skips
            // when sound is off.
            case 10: {
                playEffectSound((byte)3);
                break;
            }
            case 14: {
                playEffectSound((byte)3);
                break;
            }
            case 12: {
                playEffectSound((byte)4);
                break;
            }
            case 13: {
                // The form is given the rank position, an empty name and shownScore, and replaces
                // the canvas on the display.
                rankingScreen = new HighScoreForm();
                rankingScreen.setRecord(findRankPosition(), "", shownScore);
                Display.getDisplay(BrickMIDlet.instance).setCurrent(rankingScreen);
                break;
            }
        }
        // These resets come last, so every screen starts at frame 0. A caller that needs another
        // selected value sets it after this call, as finishGame does.
        frame = 0;
        selected = 0;
        scrollPos = 0;
        screen = next;
    }

    /**
     * Shows one of the two ten-entry tables, chosen with left and right, six rows at a time with
     * scrollPos 0 to 4. Table 0 lists plain scores. Table 1 holds packed time and score values;
     * for it, frame counts once per tick cycle up to 60, so the column switches every 30 counts
     * between the score (label 19) and the time (label 20).
     */
    public final void drawRanking(Graphics obj) {
        int y = 5;
        int scoreColor = 65280;
        int headerColor = 16776960;
        // While frameCount is 1 to 10 the score colour is raised by frame * 16 from pure green,
        // and above 10 it is lowered by that amount. frameCount restarts at each switch.
        if (frameCount > 0) {
            if (frameCount <= 10) {
                scoreColor += frame << 4;
            } else {
                scoreColor -= frame << 4;
            }
        }
        clearBackground();
        int arrowOffset = 166 - font.stringWidth(menuItems[0]) >> 1;
        obj.drawImage(images[5], arrowOffset - (animFrame & 1) * 2, 5 + (fontHeight >> 1), 10);
        drawShadowText(obj, 255, 255, 255, menuItems[selected], 1, 41, 190, 88, 5, 17, font);
        obj.drawImage(images[6], 176 - arrowOffset + (animFrame & 1) * 2, 5 + (fontHeight >> 1), 6);
        y += 20;
        obj.setColor(headerColor);
        obj.drawString(GameData.menuLabels[17], 0, 25, 0);
        obj.drawString(GameData.menuLabels[18], 32, 25, 0);
        if (selected == 0) {
            obj.drawString(GameData.menuLabels[19], 174, 25, 24);
        } else if (frame >= 30) {
            obj.drawString(GameData.menuLabels[19], 174, 25, 24);
        } else {
            obj.drawString(GameData.menuLabels[20], 174, 25, 24);
        }
        y += 20;
        byte top = scrollPos;
        obj.setColor(0xFFFFFF);
        // The loop also stops after entry 10, the end of the table.
        for (int i = top; i < top + 6 && i != 10; ++i) {
            obj.setColor(0xFFFFFF);
            obj.drawString(String.valueOf(i + 1), 2, y, 0);
            obj.drawString(rankNames[selected][i], 32, y, 0);
            obj.setColor(scoreColor);
            if (selected == 0) {
                obj.drawString(String.valueOf(rankScores[selected][i]), 174, y, 24);
            } else if (frame >= 30) {
                obj.drawString(formatRankValue(rankScores[selected][i], 0), 174, y, 24);
            } else {
                obj.drawString(formatRankValue(rankScores[selected][i], 1), 174, y, 24);
            }
            y += 20;
        }
        int arrowX = 88 - (images[16].getWidth() >> 1);
        int arrowY = 203 - images[16].getHeight();
        obj.setColor(65280);
        // Ten rows never fit in six, so at scrollPos 0 only the right half of images[16] shows, at
        // 4 only the left half shows, and in between both halves show.
        if (scrollPos == 0) {
            int clipY = 203 - images[16].getHeight();
            obj.setClip(88, clipY, images[16].getWidth() >> 1, images[16].getHeight());
            obj.drawImage(images[16], 88 - (images[16].getWidth() >> 1), clipY, 0);
        } else if (scrollPos == 4) {
            obj.setClip(arrowX, arrowY, images[16].getWidth() >> 1, images[16].getHeight());
            obj.drawImage(images[16], arrowX, arrowY, 0);
        } else {
            obj.setClip(0, 0, 176, 204);
            obj.drawImage(images[16], arrowX, arrowY, 0);
        }
        obj.setClip(0, 0, 176, 204);
        drawShadowText(obj, 255, 255, 0, GameData.buttonLabels[0], 1, 41, 190, 2, 202, 36, font);
        // Only table 1 animates. tick equals 2 once every six frames, so a full 60-count cycle
        // takes 360 frames.
        if (selected == 1) {
            if (tick == 2) {
                ++frame;
            }
            if (frame == 60) {
                frame = 0;
            }
            if (frame == 30 || frame == 59) {
                frameCount = 0;
            }
            if (frameCount <= 20) {
                ++frameCount;
            }
        }
        if ((keyState & ~prevKeyState & 0x201) != 0 && scrollPos > 0) {
            --scrollPos;
        }
        if ((keyState & ~prevKeyState & 0x8002) != 0 && scrollPos < 4) {
            ++scrollPos;
        }
        // Changing tables restarts the scrolling and the animation.
        if ((keyState & ~prevKeyState & 0x804) != 0) {
            scrollPos = 0;
            frameCount = 0;
            frame = 0;
            this.moveSelection(selected, -1);
        }
        if ((keyState & ~prevKeyState & 0x2008) != 0) {
            scrollPos = 0;
            frameCount = 0;
            frame = 0;
            this.moveSelection(selected, 1);
        }
        if ((keyState & ~prevKeyState & 0x200000) != 0) {
            this.setScreen((byte)3);
        }
    }

    /**
     * After 30 frames the level is raised, and the ready screen builds a new board for it.
     * shownScore takes the current score; it is the value that is shown and ranked.
     */
    public final void drawStageClear(Graphics graphics) {
        ++frame;
        if (frame == 30) {
            shownScore = score;
            dropTimer = 0;
            ++level;
            this.setScreen((byte)9);
        }
        // The clear image is centred on (88, 102) over the last game frame.
        graphics.drawImage(images[48], 88, 102, 3);
    }

    /**
     * Reached when a column is full at a row drop. After 60 frames the score is fixed in
     * shownScore, and the result screen decides about the ranking.
     */
    public final void drawGameOver(Graphics obj) {
        ++frame;
        if (frame == 60) {
            shownScore = score;
            this.setScreen((byte)15);
        }
        obj.drawImage(images[47], 110, 102, 3);
    }

    /**
     * Up or left and down or right cycle between the two modes. Activating one stores the mode and
     * resets the per-game state before the ready screen, which builds the board. keyCode -21
     * returns to the main menu with mode 0.
     */
    public final void drawModeSelect(Graphics obj) {
        if ((keyState & ~prevKeyState & 0x201) != 0 || (keyState & ~prevKeyState & 0x804) != 0) {
            this.moveSelection(selected, -1);
        }
        if ((keyState & ~prevKeyState & 0x8002) != 0 || (keyState & ~prevKeyState & 0x2008) != 0) {
            this.moveSelection(selected, 1);
        }
        if ((keyState & ~prevKeyState & 0x1010) != 0 || (keyState & ~prevKeyState & 0x400000) != 0) {
            switch (selected) {
                case 0: {
                    mode = 0;
                    break;
                }
                case 1: {
                    mode = 1;
                    break;
                }
            }
            // These statics outlive a game, so each new game starts them again here, and goal
            // returns to the first target.
            level = 0;
            selected = 0;
            dropTimer = 0;
            shownScore = 0;
            score = 0;
            goal = GameData.firstGoal;
            progress = 0;
            minutes = 0;
            seconds = 0;
            frameCount = 0;
            this.setScreen((byte)9);
        }
        if ((keyState & ~prevKeyState & 0x200000) != 0) {
            mode = 0;
            this.setScreen((byte)3);
        }
        obj.drawImage(images[1], 0, 0, 0);
        obj.drawImage(images[49], 2, 0, 0);
        int arrowOffset = 166 - font.stringWidth(menuItems[0]) >> 1;
        obj.drawImage(images[5], arrowOffset - (animFrame & 1) * 2, 167 + (fontHeight >> 1), 10);
        drawShadowText(obj, 141, 255, 212, menuItems[selected], 0, 103, 69, 88, 167, 17, font);
        obj.drawImage(images[6], 176 - arrowOffset + (animFrame & 1) * 2, 167 + (fontHeight >> 1), 6);
        // Both button labels are drawn, one at the bottom left and one at the bottom right.
        drawShadowText(obj, 255, 255, 0, GameData.buttonLabels[0], 1, 41, 190, 2, 202, 36, font);
        drawShadowText(obj, 255, 255, 0, GameData.buttonLabels[1], 1, 41, 190, 174, 202, 40, font);
    }

    /**
     * Plays one frame per call of a special brick animation. sprite.effectFrame is the frame index and
     * stops at 8, or at 10 for kinds 25 to 27. The 32-pixel frame is centred on the cell centre
     * (vx + 7, vy + 5) of the 15 x 10 cell.
     */
    public static final void drawBlock(Graphics graphics, Sprite sprite) {
        switch (sprite.image) {
            case 19: {
                if (sprite.effectFrame == 8) break;
                // The strip is shifted left by effectFrame * 32 so that the clip shows one frame:
                // at effectFrame 3 the image starts 96 px left of the clip.
                graphics.setClip(sprite.vx + 7 - 16, sprite.vy + 5 - 16, 32, 32);
                graphics.drawImage(images[3], sprite.vx + 7 - 16 - sprite.effectFrame * 32, sprite.vy + 5 - 16, 0);
                ++sprite.effectFrame;
                break;
            }
            case 20: {
                if (sprite.effectFrame == 8) break;
                graphics.setClip(sprite.vx + 7 - 16, sprite.vy + 5 - 16, 32, 32);
                graphics.drawImage(images[3], sprite.vx + 7 - 16 - sprite.effectFrame * 32, sprite.vy + 5 - 16, 0);
                ++sprite.effectFrame;
                break;
            }
            case 23: {
                if (sprite.effectFrame == 8) break;
                graphics.setClip(sprite.vx + 7 - 16, sprite.vy + 5 - 16, 32, 32);
                graphics.drawImage(images[3], sprite.vx + 7 - 16 - sprite.effectFrame * 32, sprite.vy + 5 - 16, 0);
                ++sprite.effectFrame;
                break;
            }
            case 24: {
                if (sprite.effectFrame == 8) break;
                graphics.setClip(sprite.vx + 7 - 16, sprite.vy + 5 - 16, 32, 32);
                graphics.drawImage(images[3], sprite.vx + 7 - 16 - sprite.effectFrame * 32, sprite.vy + 5 - 16, 0);
                ++sprite.effectFrame;
                break;
            }
            case 21: {
                if (sprite.effectFrame == 8) break;
                graphics.setClip(sprite.vx + 7 - 16, sprite.vy + 5 - 16, 32, 32);
                graphics.drawImage(images[3], sprite.vx + 7 - 16 - sprite.effectFrame * 32, sprite.vy + 5 - 16, 0);
                ++sprite.effectFrame;
                break;
            }
            case 29: {
                if (sprite.effectFrame == 8) break;
                graphics.setClip(sprite.vx + 7 - 16, sprite.vy + 5 - 16, 32, 32);
                graphics.drawImage(images[3], sprite.vx + 7 - 16 - sprite.effectFrame * 32, sprite.vy + 5 - 16, 0);
                ++sprite.effectFrame;
                break;
            }
            case 25: {
                if (sprite.effectFrame == 10) break;
                graphics.setClip(sprite.vx + 7 - 16, sprite.vy + 5 - 16, 32, 32);
                graphics.drawImage(images[32], sprite.vx + 7 - 16 - sprite.effectFrame * 32, sprite.vy + 5 - 16, 0);
                ++sprite.effectFrame;
                break;
            }
            case 26: {
                if (sprite.effectFrame == 10) break;
                // Kind 26 also plays ten 10 px tall frames of images[31] across the 120 px board
                // row at x 47, as well as the images[4] frames in a 34 px clip.
                graphics.setClip(47, sprite.vy, 120, 10);
                graphics.drawImage(images[31], 47, sprite.vy - sprite.effectFrame * 10, 0);
                graphics.setClip(sprite.vx + 7 - 16, sprite.vy + 5 - 16, 34, 34);
                graphics.drawImage(images[4], sprite.vx + 7 - 16 - sprite.effectFrame * 32, sprite.vy + 5 - 16, 0);
                ++sprite.effectFrame;
                break;
            }
            case 27: {
                if (sprite.effectFrame == 10) break;
                // Kind 27 also shows images[30] at the sprite's x and at y 20, for its first three
                // frames only.
                if (sprite.effectFrame < 3) {
                    graphics.setClip(0, 0, 176, 204);
                    graphics.drawImage(images[30], sprite.vx, 20, 0);
                }
                graphics.setClip(sprite.vx + 7 - 16, sprite.vy + 5 - 16, 32, 32);
                graphics.drawImage(images[7], sprite.vx + 7 - 16 - sprite.effectFrame * 32, sprite.vy + 5 - 16, 0);
                ++sprite.effectFrame;
            }
        }
    }

    /**
     * Draws the game frame underneath, where drawGame only renders because screen is not 8, then
     * tiles image 22 over it and shows a two-item menu. Item 0 or keyCode -21 resumes play. Item 1
     * ends the game through the result screen, which checks the ranking.
     */
    private final void drawPauseMenu(Graphics graphics) {
        // Holding animFrame and tick at 0 keeps the brick and arrow animations still while paused.
        animFrame = 0;
        tick = 0;
        this.drawGame(graphics);
        graphics.setClip(0, 0, 176, 204);
        tileBackground(graphics, 22);
        int arrowOffset = 166 - font.stringWidth(menuItems[0]) >> 1;
        graphics.drawImage(images[5], arrowOffset - (animFrame & 1) * 2, 167 + (fontHeight >> 1), 10);
        drawShadowText(graphics, 141, 255, 212, menuItems[selected], 0, 103, 69, 88, 167, 17, font);
        graphics.drawImage(images[6], 176 - arrowOffset + (animFrame & 1) * 2, 167 + (fontHeight >> 1), 6);
        drawShadowText(graphics, 255, 255, 0, GameData.buttonLabels[0], 1, 41, 190, 2, 202, 36, font);
        drawShadowText(graphics, 255, 255, 0, GameData.buttonLabels[1], 1, 41, 190, 174, 202, 40, font);
        if ((keyState & ~prevKeyState & 0x201) != 0 || (keyState & ~prevKeyState & 0x804) != 0) {
            this.moveSelection(selected, -1);
        }
        if ((keyState & ~prevKeyState & 0x8002) != 0 || (keyState & ~prevKeyState & 0x2008) != 0) {
            this.moveSelection(selected, 1);
        }
        if ((keyState & ~prevKeyState & 0x1010) != 0 || (keyState & ~prevKeyState & 0x400000) != 0) {
            switch (selected) {
                case 0: {
                    this.setScreen((byte)8);
                    break;
                }
                case 1: {
                    this.setScreen((byte)15);
                    break;
                }
            }
        }
        if ((keyState & ~prevKeyState & 0x200000) != 0) {
            this.setScreen((byte)8);
        }
    }

    /**
     * Used in mode 1 when progress reaches the goal. For 50 frames it draws a text over the last
     * game frame; then nextLevel raises the level and goal on the same board and play resumes.
     * dropTimer restarts, so the next row waits a full interval.
     */
    private final void drawLevelUp(Graphics graphics) {
        ++frame;
        if (frame == 50) {
            dropTimer = 0;
            this.nextLevel();
            this.setScreen((byte)8);
        }
        drawShadowText(graphics, 255, 255, 255, "\u7b49\u7ea7\u63d0\u5347\uff01", 1, 41, 190, 110, 92, 17, font);
    }

    /**
     * Shows label 12 for 30 frames. It then starts music track 2, builds the board with
     * startLevel, creates a new cursor piece and enters the game screen. Stage clear also passes
     * through here, so each new level in mode 0 gets a fresh board.
     */
    private final void drawReady(Graphics graphics) {
        clearBackground();
        drawShadowText(graphics, 255, 255, 255, GameData.menuLabels[12], 1, 41, 190, 88, 92, 17, font);
        ++frame;
        if (frame == 30) {
            playMusic((byte)2);
            this.startLevel();
            cursor = new Piece((byte)0, 104, 181, (byte)4, (byte)2);
            this.setScreen((byte)8);
        }
    }

    /**
     * After 20 frames, images 1 and 49 are reloaded if missing, because the main menu draws them.
     * The game then goes to the main menu if the result does not place, or to the name-entry
     * screen 13 if it does.
     */
    private final void drawResult(Graphics graphics) {
        clearBackground();
        drawShadowText(graphics, 255, 255, 255, GameData.menuLabels[12], 1, 41, 190, 88, 92, 17, font);
        ++frame;
        if (frame == 20) {
            if (images[1] == null) {
                images[1] = loadPackedImage(1);
            }
            if (images[49] == null) {
                images[49] = loadPackedImage(49);
            }
            if (findRankPosition() == 0) {
                this.setScreen((byte)3);
                return;
            }
            this.setScreen((byte)13);
        }
    }

    /**
     * Pads the value to six digits for the HUD: 4250 gives "004250". Values of 1,000,000 or more
     * show as "999999".
     */
    public static final String formatNumber(int value) {
        String text;
        if (value < 10) {
            text = new StringBuffer().append("00000").append(value).toString();
        } else if (value < 100) {
            text = new StringBuffer().append("0000").append(value).toString();
        } else if (value < 1000) {
            text = new StringBuffer().append("000").append(value).toString();
        } else if (value < 10000) {
            text = new StringBuffer().append("00").append(value).toString();
        } else if (value < 100000) {
            text = new StringBuffer().append("0").append(value).toString();
        } else if (value < 1000000) {
            text = new StringBuffer().append("").append(value).toString();
        } else {
            text = "999999";
        }
        return text;
    }

    /**
     * Pads to two digits: 7 gives "07", 42 gives "42", and 100 or more gives "99".
     */
    public static final String formatTwoDigits(int value) {
        String text;
        if (value < 10) {
            text = new StringBuffer().append("0").append(value).toString();
        } else if (value < 100) {
            text = new StringBuffer().append("").append(value).toString();
        } else {
            text = "99";
        }
        return text;
    }

    /**
     * Compares the six-digit forms of shownScore and score and flags each differing position,
     * counted from the right. Example: shownScore 950 and score 1000 give "000950" and "001000".
     * Positions 1, 2 and 3 differ, so digitChanged[1] to [3] are set and digitFlash becomes 2.
     * Nothing happens while the two values are equal.
     */
    public static final void markChangedDigits() {
        if (score == shownScore) {
            return;
        }
        String shown = formatNumber(shownScore);
        String current = formatNumber(score);
        int length = current.length();
        for (int i = 0; i < length; ++i) {
            if (current.charAt(i) - 48 != shown.charAt(i) - 48) {
                digitChanged[length - 1 - i] = true;
                digitFlash = 2;
            }
        }
    }

    /**
     * Sets the portrait animation type for 20 game frames; a new call restarts the countdown.
     */
    public static final void triggerEffect(int type) {
        effectType = (byte)type;
        effectTimer = 20;
    }

    /**
     * Draws the portrait animation at the bottom left, centred on x 23 with its bottom at y 190,
     * then the side animation near the top left with its bottom at y 52. Types 0, 2 and 3 and
     * unknown types use a strip of two half-width frames picked by animFrame parity; types 1 and 4
     * use a single image. Each timer only counts down on the game screen, so pausing holds the
     * current animation, and type 0 never times out.
     */
    public static final void drawEffects(Graphics graphics) {
        switch (effectType) {
            case 0: {
                int half = images[37].getWidth() >> 1;
                graphics.setClip(23 - (half >> 1), 190 - images[37].getHeight(), half, images[37].getHeight());
                graphics.drawImage(images[37], 23 - (animFrame & 1) * half - (half >> 1), 190, 36);
                break;
            }
            case 1: {
                graphics.drawImage(images[38], 23, 190, 33);
                break;
            }
            case 2: {
                int half = images[41].getWidth() >> 1;
                graphics.setClip(23 - (half >> 1), 190 - images[41].getHeight(), half, images[41].getHeight());
                graphics.drawImage(images[41], 23 - (animFrame & 1) * half - (half >> 1), 190, 36);
                break;
            }
            case 3: {
                int half = images[39].getWidth() >> 1;
                graphics.setClip(23 - (half >> 1), 190 - images[39].getHeight(), half, images[39].getHeight());
                graphics.drawImage(images[39], 23 - (animFrame & 1) * half - (half >> 1), 190, 36);
                break;
            }
            case 4: {
                graphics.drawImage(images[40], 23, 190, 33);
                break;
            }
            default: {
                int half = images[37].getWidth() >> 1;
                graphics.setClip(23 - (half >> 1), 190 - images[37].getHeight(), half, images[37].getHeight());
                graphics.drawImage(images[37], 23 - (animFrame & 1) * half - (half >> 1), 190, 36);
            }
        }
        if (screen == 8 && effectType != 0 && --effectTimer == 0) {
            effectType = 0;
        }
        int x = 0;
        int y = 52 - images[36].getHeight();
        int offset;
        // images[36] is a strip of frames whose widths are listed in GameData.sideFrameWidths
        switch (sideEffectType) {
            // Type 0 alternates the first two strip frames with animFrame; types 1 and 2 show the
            // third frame.
            case 0: {
                if ((animFrame & 1) == 0) {
                    graphics.setClip(0, y, GameData.sideFrameWidths[0], images[36].getHeight());
                    offset = 0;
                    break;
                }
                graphics.setClip(0, y, GameData.sideFrameWidths[1], images[36].getHeight());
                offset = GameData.sideFrameWidths[0];
                break;
            }
            case 1: {
                graphics.setClip(0, y, GameData.sideFrameWidths[2], images[36].getHeight());
                offset = GameData.sideFrameWidths[0] + GameData.sideFrameWidths[1];
                break;
            }
            case 2: {
                graphics.setClip(0, y, GameData.sideFrameWidths[2], images[36].getHeight());
                offset = GameData.sideFrameWidths[0] + GameData.sideFrameWidths[1];
                break;
            }
            case 3: {
                x = 2;
                y += 3;
                // Types 3 and 4 show the fourth frame at x 2 and 3 px lower. While the timer is 3,
                // 2 or 1, the frame sits that many pixels further left.
                if (sideEffectTimer > 0 & sideEffectTimer < 4) {
                    x = 2 - sideEffectTimer;
                }
                graphics.setClip(x, y, GameData.sideFrameWidths[3], images[36].getHeight());
                offset = GameData.sideFrameWidths[0] + GameData.sideFrameWidths[1] + GameData.sideFrameWidths[2];
                break;
            }
            case 4: {
                x = 2;
                y += 3;
                if (sideEffectTimer > 0 & sideEffectTimer < 4) {
                    x = 2 - sideEffectTimer;
                }
                graphics.setClip(x, y, GameData.sideFrameWidths[3], images[36].getHeight());
                offset = GameData.sideFrameWidths[0] + GameData.sideFrameWidths[1] + GameData.sideFrameWidths[2];
                break;
            }
            // Unknown types alternate the first two frames with tick parity, which changes every
            // frame.
            default: {
                if ((tick & 1) == 0) {
                    graphics.setClip(0, y, GameData.sideFrameWidths[0], images[36].getHeight());
                    offset = 0;
                    break;
                }
                graphics.setClip(0, y, GameData.sideFrameWidths[1], images[36].getHeight());
                offset = GameData.sideFrameWidths[0];
            }
        }
        graphics.drawImage(images[36], x - offset, y, 0);
        graphics.setClip(0, 0, 176, 204);
        // Type 4 adds a two-frame overlay, images 42 and 43, chosen by animFrame parity.
        if (sideEffectType == 4) {
            graphics.drawImage(images[42 + (animFrame & 1)], 6, y + 3, 36);
        }
        if (screen == 8 && sideEffectType != 0 && --sideEffectTimer == 0) {
            sideEffectType = 0;
        }
    }

    /**
     * Sets the side animation type for 20 game frames.
     */
    public static final void setSideEffect(int type) {
        sideEffectType = (byte)type;
        sideEffectTimer = 20;
    }

    /**
     * The frame count runs down in drawGame, which shows the bonus only while combo is nonzero.
     */
    public static final void setBonus(int x, int y, int value, int duration) {
        bonusPos[0] = x;
        bonusPos[1] = y;
        bonusPos[2] = value;
        bonusPos[3] = duration;
    }

    /**
     * Starts a freeze of the given number of countdown steps. The four lines start 3 px apart and
     * scroll upward in drawGame, wrapping back to y 12.
     */
    public static final void startFreeze(int duration) {
        frozen = true;
        freezeTimer = (byte)duration;
        lineY[0] = 12;
        lineY[1] = 9;
        lineY[2] = 6;
        lineY[3] = 3;
    }

    public static final void stopFreeze() {
        frozen = false;
        freezeTimer = 0;
    }

    /**
     * Called once per game frame; only mode 1 keeps time, counting 20 frames as one second of
     * clock time. Example: 1200 frames add one minute.
     */
    public static final void tickTimer() {
        if (mode == 0) {
            return;
        }
        ++frameCount;
        if (frameCount == 20) {
            ++seconds;
            frameCount = 0;
        }
        if (seconds == 60) {
            seconds = 0;
            ++minutes;
        }
    }

    /**
     * Gives the seconds as two digits, for example "05" for 5.
     */
    public static final String formatSeconds() {
        String text;
        if (seconds < 10) {
            text = new StringBuffer().append("0").append(seconds).toString();
        } else {
            text = String.valueOf(seconds);
        }
        return text;
    }

    /**
     * Renders the game screen and, only while screen is 8, advances play by one frame. The drawing
     * covers the background, the top row, the freeze lines, the bricks, the special animations,
     * the cursor, the bonus, the effects and the HUD. The logic then moves the cursor and the
     * bricks, removes expired bricks, adds rows, tests landed bricks for matches, pays combos and
     * reads the keys.
     */
    private final void drawGame(Graphics obj) {
        obj.setColor(7517422);
        obj.fillRect(0, 0, 176, 204);
        obj.drawImage(images[28], 0, 0, 0);
        obj.drawImage(images[52], 45, 10, 0);
        obj.drawImage(images[52], 45, 198, 0);
        // The cursor column is filled first so that the bricks draw over it; its colour follows
        // the held variant.
        this.drawCursorColumn(obj, 7522286);
        // The top row of eight bricks from board.bricks sits at y 0 in 15 px columns from x 47.
        // While freezeTimer is exactly 49, overlays 44 and 45 flash on it at ticks 3 and 4.
        for (int i = 0; i < 8; ++i) {
            byte target = board.bricks[i].image;
            int x = 47 + i * 15;
            obj.drawImage(images[target], x, 0, 0);
            if (freezeTimer == 49) {
                if (tick == 3) {
                    obj.drawImage(images[44], x, 0, 0);
                }
                if (tick == 4) {
                    obj.drawImage(images[45], x, 0, 0);
                }
            }
        }
        if (frozen && freezeTimer < 47) {
            if (freezeTimer > 25) {
                obj.setColor(0xFF0000);
            } else {
                obj.setColor(0xFFFFFF);
            }
            obj.drawLine(45, lineY[0], 165, lineY[0]);
            if (freezeTimer > 10) {
                obj.drawLine(45, lineY[1], 165, lineY[1]);
            }
            if (freezeTimer > 20) {
                obj.drawLine(45, lineY[2], 165, lineY[2]);
            }
            if (freezeTimer > 30) {
                obj.drawLine(45, lineY[3], 165, lineY[3]);
            }
            if ((tick & 1) == 0) {
                --lineY[0];
                if (lineY[0] < 0) {
                    lineY[0] = 12;
                }
                --lineY[1];
                if (lineY[1] < 0) {
                    lineY[1] = 12;
                }
                --lineY[2];
                if (lineY[2] < 0) {
                    lineY[2] = 12;
                }
                --lineY[3];
                if (lineY[3] < 0) {
                    lineY[3] = 12;
                }
            }
        }
        Enumeration enumeration = board.brickMap.elements();
        while (enumeration.hasMoreElements()) {
            Sprite sprite = (Sprite)enumeration.nextElement();
            // A sprite with marked set is being removed. It plays the 8-frame, 36-pixel burst from
            // images[0] around its cell and is not drawn as a brick.
            if (sprite.marked) {
                if (sprite.kind <= 5 && sprite.effectFrame != 8) {
                    int x = sprite.vx + 7 - 18;
                    int y = sprite.vy + 5 - 18;
                    obj.setClip(x, y, 36, 36);
                    obj.drawImage(images[0], x - sprite.effectFrame * 36, y, 0);
                    obj.setClip(0, 0, 176, 204);
                    ++sprite.effectFrame;
                }
                continue;
            }
            // A brick gets one of these offsets: 2 px up in the cursor column on a bounce frame, 3
            // px down on the frame it reaches the cursor, or the shake of a full column when its
            // row is less than the column height. The offsets that come from flags last one frame.
            if (bounced && sprite.col == cursor.column) {
                obj.drawImage(images[sprite.image], sprite.vx, sprite.vy - 2, 0);
            } else if (sprite.arrived) {
                obj.drawImage(images[sprite.image], sprite.vx, sprite.vy + 3, 0);
                sprite.arrived = false;
            } else if (columnFull[sprite.col] && sprite.row < board.columnHeights[sprite.col]) {
                obj.drawImage(images[sprite.image], sprite.vx, sprite.vy + bobOffsets[tick & 1], 0);
            } else {
                obj.drawImage(images[sprite.image], sprite.vx, sprite.vy, 0);
            }
            // On animFrame 2, overlays 44 and 45 are laid on every brick at ticks 1 and 2.
            if (animFrame == 2) {
                if (tick == 1) {
                    obj.drawImage(images[44], sprite.vx, sprite.vy, 0);
                    continue;
                }
                if (tick == 2) {
                    obj.drawImage(images[45], sprite.vx, sprite.vy, 0);
                }
            }
        }
        if (bounced) {
            bounced = false;
        }
        // Special bricks play their animations after the regular bricks, so they draw on top.
        int specialCount = board.specialBricks.size();
        for (int i = 0; i < specialCount; ++i) {
            drawBlock(obj, (Sprite)board.specialBricks.elementAt(i));
        }
        // drawBlock leaves its clip set, so the full clip is restored before the cursor is drawn.
        obj.setClip(0, 0, 176, 204);
        if (cursor.arrived) {
            obj.drawImage(images[2], cursor.x, cursor.y + 3, 0);
            cursor.arrived = false;
        } else {
            obj.drawImage(images[2], cursor.x, cursor.y, 0);
        }
        // While a combo runs and the bonus has frames left, the combo payout (combo + level - 1) *
        // 32 shows at the centre. The combo image and count rise 2 px per frame from bonusPos.
        // Example: combo 2 at level 0 shows +32.
        if (combo != 0 && bonusPos[3] > 0) {
            bonusPos[3]--;
            bonusPos[1] -= 2;
            int bonusX = bonusPos[0] - (images[46].getWidth() >> 1);
            int bonusY = bonusPos[1];
            obj.setColor(0xFF0000);
            obj.drawString("+", 88, 122, 24);
            drawShadowText(obj, 255, 255, 255, String.valueOf(combo + level - 1 << 5), 249, 10, 16, 88, 122, 0, font);
            obj.drawImage(images[46], bonusX, bonusY, 0);
            int countX = bonusX + (images[46].getWidth() + 6);
            int countY = bonusY + images[46].getHeight();
            drawThickShadowText(obj, 255, 255, 255, String.valueOf(combo), 249, 10, 16, countX, countY, 33, font);
        }
        // Reaching the goal leaves the game screen: mode 1 goes to the level up screen on the same
        // board, and mode 0 goes to stage clear and then a new board.
        if (progress >= goal) {
            if (mode == 1) {
                this.setScreen((byte)14);
            } else {
                this.setScreen((byte)10);
            }
        }
        drawEffects(obj);
        // Mode 1 draws the minutes, then a colon placed after one or two digit widths, then the
        // seconds from formatSeconds.
        if (mode == 1) {
            NumberDrawer.drawNumber(obj, images[35], (byte)35, 21, 61, String.valueOf(minutes));
            int colonX;
            if (minutes < 10) {
                colonX = 21 + (NumberDrawer.getDigitWidth((byte)35) + 2);
            } else {
                colonX = 21 + ((NumberDrawer.getDigitWidth((byte)35) << 1) + 2);
            }
            obj.setColor(65280);
            obj.drawString(":", colonX, 61 + images[35].getHeight() + 3, 36);
            int secondsX = colonX + (font.stringWidth(":") + 1);
            NumberDrawer.drawNumber(obj, images[35], (byte)35, secondsX, 61, formatSeconds());
        }
        NumberDrawer.drawLevel(obj, (byte)33, 7, 81, 9);
        NumberDrawer.drawNumberHighlight(obj, (byte)34, 3, 106, 4, formatNumber(shownScore));
        obj.drawImage(images[51], 167, 0, 0);
        // The bar image is revealed from y 208 upward in proportion to progress: progress 750 of a
        // goal of 1500 shows 104 px.
        int barHeight = progress * 208 / goal;
        obj.setClip(167, 208 - barHeight, 9, barHeight);
        obj.drawImage(images[8], 167, 0, 0);
        obj.setClip(0, 0, 176, 204);
        // Everything from here on changes game state, so it runs only on the game screen; the
        // pause screen reuses the drawing above.
        if (screen != 8) {
            return;
        }
        int arrowY = 204 - images[16].getHeight() - ((animFrame & 1) << 1);
        obj.setClip(168, arrowY, images[16].getWidth() >> 1, images[16].getHeight());
        obj.drawImage(images[16], 168 - (images[16].getWidth() >> 1), arrowY, 0);
        // The move queued last frame is applied before the sprites move. The held bricks shift 15
        // px in updateSlidingBlock in this same pass, so they and the cursor change column
        // together.
        this.applyCursorCommand();
        enumeration = board.brickMap.elements();
        while (enumeration.hasMoreElements()) {
            Sprite sprite = (Sprite)enumeration.nextElement();
            // A removed sprite counts its frames down. At zero it adds 50 to score and progress,
            // records a pending drop in its column, leaves brickMap, clears its grid cell and
            // skips the rest of the loop.
            if (sprite.marked) {
                sprite.frames--;
                if (sprite.frames == 0) {
                    sprite.hit = true;
                    score += 50;
                    progress += 50;
                    board.pendingDrops[sprite.col]++;
                    if (!needRebuild) {
                        needRebuild = true;
                    }
                    board.brickMap.remove(new Integer(sprite.id));
                    board.grid[sprite.row][sprite.col] = -1;
                    continue;
                }
            }
            // Motion 2 slides held bricks, down to pendingDown rows below startY or up to
            // pendingUp rows above it. The targets are recomputed every frame, so a change to
            // pendingUp changes the target of a brick already moving. Example: startY 60 with
            // pendingDown 5 gives 110. Motion 3 moves a brick dropRows rows up from startY.
            switch (sprite.motion) {
                case 2: {
                    switch (sprite.direction) {
                        case 0: {
                            sprite.targetY = (short)(sprite.startY + pendingDown * 10);
                            break;
                        }
                        case 2: {
                            sprite.targetY = (short)(sprite.startY - pendingUp * 10);
                            break;
                        }
                    }
                    this.updateSlidingBlock(sprite);
                    break;
                }
                case 3: {
                    sprite.targetY = (short)(sprite.startY - sprite.dropRows * 10);
                    this.updateFallingBlock(sprite);
                    break;
                }
            }
            // The grid is rebuilt from sprite positions every frame. Each cell holds the sprite's
            // id, which is the same value used as its brickMap key.
            board.grid[sprite.row][sprite.col] = sprite.id;
        }
        // Full columns are checked after this frame's moves and before the drop timer, so the
        // game-over decision sees the current heights.
        this.checkColumnsFull();
        if (!frozen) {
            ++dropTimer;
            // Each time the interval is reached, a row is added unless some column is full, which
            // ends the game instead. pendingUp is lowered by one, which shortens any throw in
            // flight by 10 px.
            if (dropTimer == this.getDropInterval()) {
                dropTimer = 0;
                if (anyColumnFull) {
                    this.setScreen((byte)12);
                    return;
                }
                board.addRow();
                --pendingUp;
                setSideEffect(1);
            }
        } else {
            // While frozen, the countdown moves once per tick cycle, that is every six frames, so
            // a freezeTimer of 50 lasts about 300 frames.
            if (freezeTimer > 0 && tick == 2) {
                --freezeTimer;
            }
            if (freezeTimer == 0) {
                stopFreeze();
            }
        }
        // After removals, the special list is cleared and the columns are closed up once, even
        // when several sprites expired in the same frame.
        if (needRebuild) {
            board.specialBricks.removeAllElements();
            board.dropColumns();
            needRebuild = false;
        }
        // While landed bricks wait in landedBricks, each one is tested for removal, starting from
        // the end of the list. The effects are chosen when the first element is reached, and then
        // the list is cleared. After 15 frames with no waiting bricks, a combo of 2 or more pays
        // (combo + level - 1) * 32, and the combo restarts. Example: combo 3 at level 2 pays 128.
        int landedCount = board.landedBricks.size();
        if (landedCount == 0) {
            // The mask keeps the counter in 0 to 127, within its byte.
            idleTicks = (byte)(idleTicks + 1 & 0x7F);
            if (idleTicks == 15) {
                idleTicks = 0;
                if (combo >= 2) {
                    score += combo + level - 1 << 5;
                    progress += combo + level - 1 << 5;
                }
                combo = 0;
            }
        } else {
            idleTicks = 0;
            for (int i = landedCount - 1; i >= 0; --i) {
                Sprite sprite = (Sprite)board.landedBricks.elementAt(i);
                boolean removed = board.tryRemove(sprite.col, sprite.row, sprite.variant);
                if (removed) {
                    ++combo;
                    playEffectSound((byte)2);
                    // The floating bonus shows from the second removal of a chain on.
                    if (combo > 1) {
                        setBonus(110, 102, combo, 10);
                    }
                } else if (sprite.thrown) {
                    bounced = true;
                    sprite.thrown = false;
                }
                if (i == 0) {
                    if (combo > 0) {
                        if (combo == 1) {
                            triggerEffect(1);
                            setSideEffect(3);
                        } else {
                            triggerEffect(2);
                            setSideEffect(4);
                        }
                    }
                    board.landedBricks.removeAllElements();
                }
            }
        }
        // Score digits are flagged against shownScore, then the mode 1 clock advances one frame.
        markChangedDigits();
        tickTimer();
        // Up throws the held bricks and down picks up from the cursor column; both act only on the
        // first frame of a press.
        if ((keyState & ~prevKeyState & 0x201) != 0) {
            this.queueCursorCommand((byte)2, (byte)2);
        }
        if ((keyState & ~prevKeyState & 0x8002) != 0) {
            this.queueCursorCommand((byte)2, (byte)0);
        }
        // left/right repeat while the key is held
        if ((keyState & ~prevKeyState & 0x804) != 0 || (keyState & 0x804) != 0 && holdTicks > 3) {
            // After more than three held frames the shift is queued every frame;
            // queueCursorCommand ignores it while the cursor is not ready.
            this.queueCursorCommand((byte)2, (byte)3);
        }
        if ((keyState & ~prevKeyState & 0x2008) != 0 || (keyState & 0x2008) != 0 && holdTicks > 3) {
            this.queueCursorCommand((byte)2, (byte)1);
        }
        // keyCode -22 opens the pause menu.
        if ((keyState & ~prevKeyState & 0x400000) != 0) {
            this.setScreen((byte)11);
        }
    }

    /**
     * Gives the number of frames between added rows for the current level, from the table of the
     * current mode; levels past the end of the table use 5. A smaller value brings rows faster.
     */
    public final byte getDropInterval() {
        byte interval;
        if (mode == 0) {
            if (level < GameData.dropIntervals.length) {
                interval = GameData.dropIntervals[level];
            } else {
                interval = 5;
            }
        } else if (level < GameData.challengeDropIntervals.length) {
            interval = GameData.challengeDropIntervals[level];
        } else {
            interval = 5;
        }
        return interval;
    }

    /**
     * Outlines text by drawing it at the four 1 px neighbours in the shadow colour, then in the
     * main colour on top. The font is set on the Graphics and stays set afterwards.
     */
    public static final void drawShadowText(Graphics graphics, int red, int green, int blue, String text, int shadowRed, int shadowGreen, int shadowBlue, int x, int y, int anchor, Font font) {
        graphics.setFont(font);
        graphics.setColor(shadowRed, shadowGreen, shadowBlue);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(red, green, blue);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Works like drawShadowText but also draws at the four 2 px neighbours, which gives a
     * two-pixel outline.
     */
    public static final void drawThickShadowText(Graphics graphics, int red, int green, int blue, String text, int shadowRed, int shadowGreen, int shadowBlue, int x, int y, int anchor, Font font) {
        graphics.setFont(font);
        graphics.setColor(shadowRed, shadowGreen, shadowBlue);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x - 2, y, anchor);
        graphics.drawString(text, x + 2, y, anchor);
        graphics.drawString(text, x, y - 2, anchor);
        graphics.drawString(text, x, y + 2, anchor);
        graphics.setColor(red, green, blue);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Opens the clip to the whole screen, then tiles the image left to right and row by row until
     * the row start passes y 204.
     */
    public static final void tileBackground(Graphics graphics, int imageIndex) {
        graphics.setClip(0, 0, 176, 204);
        int width = images[imageIndex].getWidth();
        int height = images[imageIndex].getHeight();
        int x = 0;
        int y = 0;
        while (y <= 204) {
            graphics.drawImage(images[imageIndex], x, y, 0);
            if ((x += width) >= 176) {
                x = 0;
                y += height;
            }
        }
    }

    /**
     * Ignored while cursor.ready is false, that is, while held bricks are still travelling. A move
     * right or left is refused at the board edge, or when the held bricks plus the target column's
     * height would exceed 16 rows. The sprites in board.heldBricks start their one-column
     * shift here; the cursor itself moves in applyCursorCommand on the next frame.
     */
    public final void queueCursorCommand(byte command, byte direction) {
        if (!cursor.ready) {
            return;
        }
        switch (command) {
            case 2: {
                switch (direction) {
                    case 0: {
                        this.pickUpBricks();
                        break;
                    }
                    case 1: {
                        // Example: holding 3 bricks beside a column 14 high gives 17, so the move
                        // is refused.
                        if (cursor.column + 1 >= 8 || cursor.heldCount + board.columnHeights[cursor.column + 1] > 16) {
                            return;
                        }
                        for (int i = 0; i < board.heldBricks.size(); ++i) {
                            Sprite sprite = (Sprite)board.heldBricks.elementAt(i);
                            sprite.motion = 2;
                            sprite.direction = 1;
                        }
                        break;
                    }
                    case 2: {
                        this.throwBricks();
                        break;
                    }
                    case 3: {
                        if (cursor.column - 1 < 0 || cursor.heldCount + board.columnHeights[cursor.column - 1] > 16) {
                            return;
                        }
                        for (int i = 0; i < board.heldBricks.size(); ++i) {
                            Sprite sprite = (Sprite)board.heldBricks.elementAt(i);
                            sprite.motion = 2;
                            sprite.direction = 3;
                        }
                        break;
                    }
                }
                break;
            }
        }
        // A refused move returns before this point and queues nothing. Pick-up and throw are
        // stored too, and applyCursorCommand clears them without moving.
        cursor.command = command;
        cursor.direction = direction;
    }

    /**
     * Marks each column whose height reaches 16 rows; the cursor column also counts the held
     * bricks. Example: a height of 13 with 3 held is full. While any column is full, effect 3 and
     * side effect 1 restart every frame.
     */
    public final boolean checkColumnsFull() {
        anyColumnFull = false;
        for (int i = 0; i < 8; ++i) {
            columnFull[i] = false;
            if (i == cursor.column) {
                if (board.columnHeights[i] + cursor.heldCount >= 16) {
                    anyColumnFull = true;
                    columnFull[i] = true;
                }
            } else if (board.columnHeights[i] >= 16) {
                anyColumnFull = true;
                columnFull[i] = true;
            }
        }
        if (anyColumnFull) {
            triggerEffect(3);
            setSideEffect(1);
        }
        return anyColumnFull;
    }

    /**
     * Picks up bricks from the cursor's column. When nothing is held, the kind is taken from the
     * top of the column. At most capacity - heldCount bricks are taken. pendingDown is computed before
     * the height is lowered and sets how far the bricks travel, at 10 px per row. The cursor stays
     * locked until they arrive.
     */
    public final void pickUpBricks() {
        int space = cursor.capacity - cursor.heldCount;
        if (cursor.heldVariant == -1) {
            cursor.heldVariant = board.topType(cursor.column);
        }
        int taken = board.countMatches(cursor.heldVariant, cursor.column, space);
        if (taken == 0) {
            return;
        }
        cursor.ready = false;
        // Example: a column height of 10 with nothing held gives 6 rows, or 60 px of travel.
        pendingDown = (byte)(16 - board.columnHeights[cursor.column] - cursor.heldCount);
        board.columnHeights[cursor.column] -= taken;
    }

    /**
     * Does nothing when nothing is held. Otherwise it locks the cursor and sets pendingUp to the
     * empty rows between the column top and the held stack; the last returning brick unlocks the
     * cursor in updateSlidingBlock. Example: a column height of 8 with 3 held gives 5 rows, or 50
     * px.
     */
    public final void throwBricks() {
        if (cursor.heldCount == 0) {
            return;
        }
        cursor.ready = false;
        board.markFalling();
        pendingUp = (byte)(16 - board.columnHeights[cursor.column] - cursor.heldCount);
    }

    /**
     * Moves a sprite up by the step size for its motion until it reaches targetY, and snaps
     * exactly onto that target. On landing the sprite is queued in landedBricks if matchOnLanding
     * is set. col and row are derived again from pixels: vx 77 is column 2, and vy 60
     * is row 4.
     */
    public final void updateFallingBlock(Sprite sprite) {
        if (!sprite.hit && sprite.motion != 0) {
            sprite.vy -= GameData.moveSteps[sprite.motion];
            int overshoot;
            if ((overshoot = sprite.targetY - sprite.vy) >= 0) {
                sprite.motion = 0;
                sprite.dropRows = 0;
                sprite.vy += overshoot;
                if (sprite.matchOnLanding) {
                    board.landedBricks.addElement(sprite);
                    sprite.matchOnLanding = false;
                }
            }
            sprite.col = (byte)((sprite.vx - 45 - 2) / 15);
            sprite.row = (byte)((sprite.vy - 10 - 10) / 10);
        }
    }

    /**
     * Fills the cursor's column from y 20 downward over the rows the held bricks do not occupy, at
     * 10 px per row: with 4 held it is 120 px tall. The colour follows the held variant 0 to 5,
     * and the default colour is used when nothing is held (-1).
     */
    public final void drawCursorColumn(Graphics graphics, int color) {
        switch (cursor.heldVariant) {
            case 0: {
                graphics.setColor(163, 152, 190);
                break;
            }
            case 1: {
                graphics.setColor(102, 165, 245);
                break;
            }
            case 2: {
                graphics.setColor(170, 191, 169);
                break;
            }
            case 3: {
                graphics.setColor(122, 200, 187);
                break;
            }
            case 4: {
                graphics.setColor(159, 158, 245);
                break;
            }
            case 5: {
                graphics.setColor(100, 200, 245);
                break;
            }
            default: {
                graphics.setColor(138, 196, 246);
                break;
            }
        }
        graphics.fillRect(47 + cursor.column * 15, 20, 15, 10 * (16 - cursor.heldCount));
    }

    /**
     * For a queued right (1) or left (3) move, shifts the cursor one 15 px column and clears the
     * command. Directions 0 and 2 are cleared without moving, and command 0 means nothing is
     * queued.
     */
    public final void applyCursorCommand() {
        switch (cursor.command) {
            case 0: {
                return;
            }
            case 2: {
                switch (cursor.direction) {
                    case 1: {
                        cursor.x += 15;
                        cursor.column++;
                        break;
                    }
                    case 3: {
                        cursor.x -= 15;
                        cursor.column--;
                        break;
                    }
                }
                cursor.command = 0;
                break;
            }
        }
    }

    /**
     * Index 0 moves the sprite down to the cursor and index 2 moves it back up into the column.
     * Indices 1 and 3 shift it one column right or left in a single frame. Each arrival at the
     * cursor adds one to cursor.heldCount. Each return subtracts one from heldCount and adds one to the
     * column height, and the last return frees the cursor and queues the brick for a match test.
     */
    public final void updateSlidingBlock(Sprite sprite) {
        if (sprite.motion != 0) {
            switch (sprite.direction) {
                case 0: {
                    sprite.vy += GameData.moveSteps[sprite.motion];
                    int overshoot;
                    if ((overshoot = sprite.vy - sprite.targetY) >= 0) {
                        cursor.ready = true;
                        cursor.heldCount++;
                        sprite.motion = 0;
                        sprite.vy -= overshoot;
                        cursor.arrived = true;
                        sprite.arrived = true;
                    }
                    break;
                }
                case 1: {
                    // The horizontal shift completes in one frame and sets no arrival flags.
                    sprite.vx += 15;
                    sprite.motion = 0;
                    break;
                }
                case 2: {
                    sprite.vy -= GameData.moveSteps[sprite.motion];
                    int overshoot;
                    if ((overshoot = sprite.targetY - sprite.vy) >= 0) {
                        sprite.hit = false;
                        sprite.motion = 0;
                        sprite.vy += overshoot;
                        cursor.heldCount--;
                        board.columnHeights[cursor.column]++;
                        if (cursor.heldCount == 0) {
                            sprite.thrown = true;
                            cursor.ready = true;
                            cursor.heldVariant = -1;
                            board.landedBricks.addElement(sprite);
                            board.heldBricks.removeAllElements();
                        }
                    }
                    break;
                }
                case 3: {
                    sprite.vx -= 15;
                    sprite.motion = 0;
                    break;
                }
            }
            sprite.col = (byte)((sprite.vx - 45 - 2) / 15);
            sprite.row = (byte)((sprite.vy - 10 - 10) / 10);
        }
    }

    /**
     * Called by the system for key events. It only ORs the mapped bit into pendingKeys, which
     * updateKeys applies on the next frame, and starts hold counting.
     */
    public final void keyPressed(int keyCode) {
        pendingKeys |= mapKey(keyCode, this.getGameAction(keyCode));
        keyHeld = true;
    }

    /**
     * The release takes effect on the next frame; hold counting stops and restarts from 0.
     */
    public final void keyReleased(int keyCode) {
        releasedKeys |= mapKey(keyCode, this.getGameAction(keyCode));
        keyHeld = false;
        holdTicks = 0;
    }

    /**
     * Called once per frame from renderScreen. prevKeyState is saved before any change so that
     * draw methods can detect fresh presses, and holdTicks grows by one per frame while keyHeld is
     * set.
     */
    private static final void updateKeys() {
        if (keyHeld) {
            ++holdTicks;
        }
        prevKeyState = keyState;
        keyState &= ~releasedKeys;
        keyState &= ~tappedKeys;
        // keys pressed and released within one frame stay down for exactly one frame
        tappedKeys = pendingKeys & releasedKeys;
        keyState |= pendingKeys;
        pendingKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Raw key codes are checked first: -1 to -5 map to bits 1, 2, 4, 8 and 16, -21 and -22 map to
     * 0x200000 and 0x400000, and the digit, star and pound keys map to their own bits. Other keys
     * fall back to the game action, which shares the bit of key 2, 4, 6, 8 or 5. So a mask such as
     * 0x201 covers a key code, a digit key and an action together, and unknown keys give 0.
     */
    private static final int mapKey(int keyCode, int gameAction) {
        switch (keyCode) {
            case -22:
                return 4194304;
            case -21:
                return 2097152;
            case -5:
                return 16;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case KEY_POUND:
                return 524288;
            case KEY_STAR:
                return 262144;
            case KEY_NUM0:
                return 131072;
            case KEY_NUM1:
                return 256;
            case KEY_NUM2:
                return 512;
            case KEY_NUM3:
                return 1024;
            case KEY_NUM4:
                return 2048;
            case KEY_NUM5:
                return 4096;
            case KEY_NUM6:
                return 8192;
            case KEY_NUM7:
                return 16384;
            case KEY_NUM8:
                return 32768;
            case KEY_NUM9:
                return 65536;
            default:
                switch (gameAction) {
                    case UP:
                        return 512;
                    case LEFT:
                        return 2048;
                    case RIGHT:
                        return 8192;
                    case DOWN:
                        return 32768;
                    case FIRE:
                        return 4096;
                    default:
                        return 0;
                }
        }
    }

    /**
     * Packs play time and score into one value for the mode 1 table: 1:30 with score 500 gives 130
     * * 100000 + 500 = 13000500. The time is the high part, so as long as the score stays within
     * five digits, a longer time ranks above a shorter one whatever the scores.
     */
    public static final int computeScore() {
        return (minutes * 100 + seconds) * 100000 + shownScore;
    }

    /**
     * Gives minutes and zero-padded seconds: 1 minute 5 seconds gives "1:05".
     */
    public static final String formatTime() {
        String text;
        if (seconds < 10) {
            text = new StringBuffer().append(minutes).append(":0").append(seconds).toString();
        } else {
            text = new StringBuffer().append(minutes).append(":").append(seconds).toString();
        }
        return text;
    }

    /**
     * Splits a packed ranking value for display. The value is padded with zeros to eight digits.
     * Part 0 returns everything after the first three characters, which are the five score
     * digits. Part 1 builds "m:ss" from the first three characters. Example: 20501234 gives
     * "01234" for part 0 and "2:05" for part 1, and 4203300 gives "03300" and "0:42". This layout
     * holds only while the minutes are one digit. Zero marks an empty slot and shows as "0" or
     * "0:00".
     */
    public static final String formatRankValue(int value, int part) {
        String text = String.valueOf(value + 100000000).substring(1);
        if (part == 0) {
            if (value == 0) {
                return "0";
            }
            return text.substring(3);
        }
        if (value == 0) {
            return "0:00";
        }
        return new StringBuffer().append(text.substring(0, 1)).append(":").append(text.substring(1, 3)).toString();
    }

    /**
     * Returns the 1-based place where the new result would go, which is the first entry it
     * strictly beats, or 0 if it beats none. Mode 0 compares shownScore and mode 1 the packed
     * value from computeScore. Example: scores 5000, 3000, 0 and so on, with shownScore 3000, give
     * place 3, since a tie goes below the existing entry.
     */
    private static final int findRankPosition() {
        if (mode == 0) {
            for (int i = 0; i < 10; ++i) {
                if (shownScore > rankScores[0][i]) {
                    return i + 1;
                }
            }
        } else {
            for (int i = 0; i < 10; ++i) {
                if (computeScore() > rankScores[1][i]) {
                    return i + 1;
                }
            }
        }
        return 0;
    }

    /**
     * Reads record 1 of the existing store and fills both tables in order, each as ten pairs of a
     * UTF name and an int. Returns false when the store cannot be opened or the record is null,
     * which leaves the default tables. A read error part way through keeps the entries read so far
     * and still returns true.
     */
    private final boolean loadRanking() {
        byte[] record;
        try {
            recordStore = RecordStore.openRecordStore("brick", false);
            record = recordStore.getRecord(1);
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception closeException) {
                }
            }
            return false;
        }
        if (record == null) {
            System.out.println("readRanking data===null!");
            return false;
        }
        ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
        DataInputStream dataStream = new DataInputStream(byteStream);
        try {
            for (int i = 0; i < 10; ++i) {
                rankNames[0][i] = dataStream.readUTF();
                rankScores[0][i] = dataStream.readInt();
            }
            for (int i = 0; i < 10; ++i) {
                rankNames[1][i] = dataStream.readUTF();
                rankScores[1][i] = dataStream.readInt();
            }
            byteStream.close();
        }
        catch (Exception exception) {
        }
        System.gc();
        return true;
    }

    /**
     * Writes both tables in the layout that loadRanking reads. With addRecord, the data is added
     * to the store that is already open, which creates record 1 in a new store, and that store
     * stays the one initRecordStore goes on adding to. Otherwise record 1 is overwritten through a
     * separate open and close.
     */
    private static final void saveRanking(boolean addRecord) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            for (int i = 0; i < 10; ++i) {
                dataStream.writeUTF(rankNames[0][i]);
                dataStream.writeInt(rankScores[0][i]);
            }
            for (int i = 0; i < 10; ++i) {
                dataStream.writeUTF(rankNames[1][i]);
                dataStream.writeInt(rankScores[1][i]);
            }
            byteStream.close();
        }
        catch (Exception exception) {
            System.out.println("BrickEngine saveRanking write error!!");
            exception.printStackTrace();
        }
        byte[] data = byteStream.toByteArray();
        try {
            if (addRecord) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore = RecordStore.openRecordStore("brick", false);
                recordStore.setRecord(1, data, 0, data.length);
                recordStore.closeRecordStore();
            }
        }
        catch (Exception exception) {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception closeException) {
                }
            }
            System.out.println("BrickEngine saveRanking error!!");
            exception.printStackTrace();
        }
    }

    /**
     * Opens the store, creating it if needed, and leaves a store with exactly three records as it
     * is. Any other count rebuilds the store: an existing one is deleted and created again, record
     * 1 gets the current tables through saveRanking(true), and records 2 and 3 each get one byte
     * of value 1. Errors close the store and are otherwise ignored.
     */
    private final void initRecordStore() {
        byte[] placeholder = new byte[1];
        try {
            int numRecords;
            recordStore = RecordStore.openRecordStore("brick", true);
            if ((numRecords = recordStore.getNumRecords()) == 3) {
                if (recordStore.getRecord(2).length <= 1) {
                }
            } else {
                // unexpected layout: recreate the store with the ranking record and two flag records
                if (numRecords > 0) {
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore("brick");
                    recordStore = RecordStore.openRecordStore("brick", true);
                }
                placeholder[0] = 1;
                // Record ids in a new store follow the order of addition, so the ranking becomes
                // record 1, the id that loadRanking and saveRanking(false) use.
                saveRanking(true);
                recordStore.addRecord(placeholder, 0, 1);
                recordStore.addRecord(placeholder, 0, 1);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception closeException) {
                }
            }
        }
    }

    /**
     * Inserts at a 1-based position into the table of the current mode, shifting the entries below
     * down by one so that the last one falls off; position 0 changes nothing. Example: position 3
     * moves the entries at indices 2 to 8 to indices 3 to 9 and writes index 2.
     */
    public static final void insertRanking(int position, String name, int value) {
        int table = mode == 0 ? 0 : 1;
        if (position > 0) {
            for (int i = 9; i >= position; --i) {
                rankNames[table][i] = rankNames[table][i - 1];
                rankScores[table][i] = rankScores[table][i - 1];
            }
            --position;
            rankNames[table][position] = name;
            rankScores[table][position] = value;
        }
    }

    /**
     * With save, writes the tables to record 1 and shows the ranking screen on the table of the
     * mode just played; selected is set after setScreen because setScreen zeroes it. Without save,
     * returns to the main menu.
     */
    public static final void finishGame(boolean save) {
        if (save) {
            saveRanking(false);
            BrickMIDlet.game.setScreen((byte)4);
            selected = mode;
            return;
        }
        BrickMIDlet.game.setScreen((byte)3);
    }

    /**
     * Closes the current sound only when a different track is current, then loads the requested
     * track; it does not read soundOn.
     */
    public static final void playMusic(byte track) {
        if (SoundPlayer.currentSound != track) {
            SoundPlayer.closeSound();
        }
        SoundPlayer.loadTrack(track);
    }

    /**
     * Effect sounds are skipped while sound is off.
     */
    public static final void playEffectSound(byte track) {
        if (!soundOn) {
            return;
        }
        SoundPlayer.playTrack(track);
    }

    public static final void stopSound() {
        SoundPlayer.stopSound();
    }

    /**
     * While paused, run stops repainting and paint returns at once, so the game state stays as it
     * was.
     */
    public final void pauseGame() {
        paused = true;
    }

    public final void resumeGame() {
        if (paused) {
            paused = false;
        }
    }

    /**
     * Loads an image from a resource path; on failure the error is printed and null is returned.
     */
    public static final Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        }
        catch (Exception exception) {
            System.out.println(new StringBuffer().append("[CANVAS] Error loading image: ").append(path).toString());
            System.out.println(exception);
        }
        return image;
    }

    /**
     * Reads into target in chunks of up to 512 bytes until it is full or the stream ends, and
     * returns the count read, which is below target.length only at the end of the stream.
     */
    public static final int readFully(byte[] target, InputStream inputStream) throws Exception {
        int offset = 0;
        int remaining = target.length;
        byte[] chunk = new byte[512];
        int read;
        for (; remaining > 0; remaining -= read) {
            int toRead = remaining > 512 ? 512 : remaining;
            if ((read = inputStream.read(chunk, 0, toRead)) < 0) {
                break;
            }
            System.arraycopy(chunk, 0, target, offset, read);
            offset += read;
        }
        return offset;
    }

    /**
     * The lookup goes through the String class, so the leading slash makes the path an absolute
     * resource name.
     */
    public static final InputStream openResource(String path) throws Exception {
        return path.getClass().getResourceAsStream(path);
    }

    /**
     * Returns false for an unknown path. Otherwise it reads the length header, then the payload
     * one byte at a time, into assetData at the path's index, and returns true even if reading
     * fails part way.
     */
    public static final boolean loadDataFile(String path) {
        int index = getDataIndex(path);
        if (index == -1) {
            return false;
        }
        InputStream inputStream = path.getClass().getResourceAsStream(path);
        try {
            // 4-byte big-endian length header followed by the payload
            int size = (inputStream.read() & 0xFF) << 24 | (inputStream.read() & 0xFF) << 16 | (inputStream.read() & 0xFF) << 8 | inputStream.read() & 0xFF;
            byte[] data = new byte[size];
            for (int i = 0; i < size; ++i) {
                data[i] = (byte)inputStream.read();
            }
            assetData[index] = data;
            inputStream.close();
        }
        catch (IOException iOException) {
            System.out.println("readData  Error!!");
        }
        return true;
    }

    /**
     * Maps the nine known data file paths to indices 0 to 8, and any other path to -1.
     */
    public static final int getDataIndex(String path) {
        if (path == "/png_pixels.dat") {
            return 0;
        }
        if (path == "/BASIC_ANIM.pak") {
            return 1;
        }
        if (path == "/FONT.pak") {
            return 2;
        }
        if (path == "/PROFILE.pak") {
            return 3;
        }
        if (path == "/SCRIPT.pak") {
            return 4;
        }
        if (path == "/SOUND.pak") {
            return 5;
        }
        if (path == "/SPRITE.pak") {
            return 6;
        }
        if (path == "/TEXT.pak") {
            return 7;
        }
        if (path != "/TILESET.pak") {
            return -1;
        }
        return 8;
    }

    public static final Image loadPackedImage(int index) {
        Image image = null;
        // the pack starts with a table of 16-bit image sizes, image data begins at byte 106
        byte[] data = assetData[0];
        // The size of entry index is the big-endian 16-bit value at bytes 2 * index and 2 * index
        // + 1.
        int size = (data[index << 1] & 0xFF) << 8 | data[(index << 1) + 1] & 0xFF;
        // The first 106 bytes are the size table for all 53 images at two bytes each, and the
        // image data follows in table order. Example: if entries 0 and 1 hold 300 and 500 bytes,
        // image 2 starts at byte 906.
        int offset = 106 + getPackedOffset(data, index);
        byte[] imageBytes = new byte[size];
        System.arraycopy(data, offset, imageBytes, 0, size);
        try {
            image = Image.createImage(imageBytes, 0, size);
        }
        catch (Exception exception) {
            System.out.println(new StringBuffer().append("loadImage error!!!==").append(exception).toString());
        }
        return image;
    }

    /**
     * Sums the sizes of all entries before index, so index 0 gives 0.
     */
    private static int getPackedOffset(byte[] data, int index) {
        int offset = 0;
        int position = 0;
        for (int i = 0; i < index; ++i) {
            offset += (data[position] & 0xFF) << 8 | data[position + 1] & 0xFF;
            position += 2;
        }
        return offset;
    }

    /**
     * Cuts text into exactly count pieces, each ending at the next separator, which is dropped;
     * the text must hold at least count separators.
     */
    public static final String[] splitString(String text, char separator, int count) {
        String[] parts = new String[count];
        for (int i = 0; i < count; ++i) {
            int index = text.indexOf(separator);
            parts[i] = text.substring(0, index);
            text = text.substring(index + 1);
        }
        return parts;
    }

    /**
     * Wraps greedily by character width. When adding a character makes the line wider than
     * maxWidth, a newline is inserted before that character in the buffer and the new line starts
     * with its width; inserted shifts later insertion points past the newlines already added. The
     * line count covers explicit and inserted breaks plus the last line, and a final newline is
     * appended so that splitString finds one separator per line. Returns null for a null text or
     * font.
     */
    public static final String[] wrapText(String text, Font font, int maxWidth) {
        if (text == null || font == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer(text);
        char[] chars = text.toCharArray();
        int length = chars.length;
        int lineWidth = 0;
        int lineCount = 0;
        int inserted = 0;
        // markerSeen limits highlightLine to the first '>', counted in wrapped lines. A text
        // without a '>' leaves highlightLine as the previous call set it.
        boolean markerSeen = false;
        for (int i = 0; i < length; ++i) {
            if (chars[i] == '\n') {
                ++lineCount;
                lineWidth = 0;
            } else {
                // remember the line where the '>' item list starts
                if (chars[i] == '>' && !markerSeen) {
                    highlightLine = (byte)lineCount;
                    markerSeen = true;
                }
                // Example: with 12 px characters and a width of 174, 14 characters make 168 px and
                // the 15th would make 180, so the 15th starts the next line.
                if ((lineWidth += font.charWidth(chars[i])) > maxWidth) {
                    buffer = buffer.insert(i + inserted, '\n');
                    ++lineCount;
                    ++inserted;
                    lineWidth = font.charWidth(chars[i]);
                }
            }
        }
        ++lineCount;
        return splitString(buffer.append('\n').toString(), '\n', lineCount);
    }

    static {
        // Key bits and scores start at zero, sound starts on, and assetData has room for one data
        // file.
        pendingKeys = 0;
        releasedKeys = 0;
        tappedKeys = 0;
        keyState = 0;
        prevKeyState = 0;
        scrollPos = 0;
        gfx = null;
        soundOn = true;
        columnFull = new boolean[8];
        bobOffsets = new byte[]{0, -1};
        needRebuild = false;
        shownScore = 0;
        score = 0;
        goal = 0;
        progress = 0;
        combo = 0;
        idleTicks = 0;
        lastFrameTime = 0L;
        loading = false;
        assetsLoaded = false;
        logoImage = null;
        digitChanged = new boolean[6];
        digitFlash = 0;
        levelFlash = 0;
        levelDigitChanged = new boolean[2];
        bonusPos = new int[4];
        lineY = new byte[4];
        pendingDown = 0;
        pendingUp = 0;
        holdTicks = 0;
        keyHeld = false;
        assetData = new byte[1][];
        highlightLine = 0;
    }
}
