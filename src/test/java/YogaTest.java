/*
 * These tests start a MIDlet under MicroEmulator's headless runner, stop its own render thread,
 * and then paint every frame themselves on an off-screen image. launch does the setup. press sends
 * a key and paints one frame, and frames paints without input. toStartScreen, toMenu and openItem
 * build on each other, and each begins with a fresh launch. dark counts near-black pixels in a
 * region, which the assertions take as proof that text was drawn. The tests read, and sometimes
 * set, the canvas's fields and state numbers directly.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MidletGenerico in MicroEmulator's headless mode, as the phone does, then presses the
 * device's keys and draws the frames on an off-screen 240 x 320 image.
 */
public class YogaTest {
    /**
     * Key codes handed to keyPressed; the canvas receives nothing but these integers.
     */
    static final int SELECT = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /**
     * Set afresh by each launch, so every helper below needs launch to have run first.
     */
    MidletGenerico midlet;
    GameCanvas canvas;
    Image screen;
    Graphics g;

    /** Starts the MIDlet, then pauses its render loop so that the test draws every frame. */
    void launch() throws Exception {
        // The system class loader loads the MIDlet from the test's own classpath; with a separate
        // loader the cast below and the direct field reads would not match the test's classes.
        Headless.main(new String[] {"--propertiesjad", "src/main/manifest/MANIFEST.MF", "--appclassloader", "system", "MidletGenerico"});
        midlet = (MidletGenerico) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        // The test expects pausing to end the render loop; join waits for that thread to finish,
        // after which frames come only from the test's paint calls.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        midlet.renderThread.join();
        Thread.sleep(100);
        // Every paint goes to this 240 x 320 image, and dark reads its pixels back from it.
        screen = Image.createImage(240, 320);
        g = screen.getGraphics();
    }

    /**
     * Animation advances once per paint call, so n counts frames; n of 0 paints nothing.
     */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.paint(g);
        }
    }

    /**
     * The frame right after the key is painted before the caller asserts anything.
     */
    void press(int code) {
        canvas.keyPressed(code);
        canvas.paint(g);
    }

    void toStartScreen() throws Exception {
        launch();
        // Paints with no bound until screenState reaches 0, then once more so the start screen
        // itself is on the image.
        while (canvas.screenState != 0) {
            canvas.paint(g);
        }
        canvas.paint(g);
    }

    void toMenu(boolean sound) throws Exception {
        toStartScreen();
        // FIRE leaves the start screen. SELECT then turns the music on and BACK leaves it off, as
        // selectTurnsTheMusicOnAndBackLeavesItOff checks.
        press(FIRE);
        press(sound ? SELECT : BACK);
    }

    /** Moves down to the menu item, lets the mat settle and opens it. */
    void openItem(int item) throws Exception {
        // Always without sound, so no player is running while an item is tested.
        toMenu(false);
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        frames(10);
        press(SELECT);
    }

    /** Counts the near-black pixels of a region: only the font sheets draw them. */
    int dark(int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        // With offset 0 and scan length w, the region fills rgb row by row.
        screen.getRGB(rgb, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            int c = rgb[i];
            // Only the three colour bytes are summed; alpha is masked away. For example, black
            // (0,0,0) counts, and (60,60,60), which sums to 180, does not.
            if (((c >> 16) & 255) + ((c >> 8) & 255) + (c & 255) < 150) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void launchShowsTheLogoThenTheStartScreenWithItsPrompt() throws Exception {
        launch();
        // Right after launch the canvas is in state 6, and it stays there until the logo has
        // played.
        assertEquals(6, canvas.screenState);
        while (canvas.screenState == 6) {
            canvas.paint(g);
        }
        assertEquals("the four logo frames played", 3, canvas.logoFrame);
        // Paints until blinkTick is back at 0 and then one frame more, the point at which the
        // prompt is expected in the bottom strip.
        while (canvas.blinkTick != 0) {
            canvas.paint(g);
        }
        canvas.paint(g);
        assertEquals(0, canvas.screenState);
        assertTrue(dark(0, 300, 120, 20) > 20);
    }

    @Test
    public void anyKeyOnTheStartScreenAsksForSound() throws Exception {
        toStartScreen();
        // UP rather than FIRE, to show that a key other than fire also leaves the start screen.
        press(UP);
        assertEquals(7, canvas.screenState);
        assertTrue(dark(0, 160, 240, 20) > 20);
    }

    @Test
    public void selectTurnsTheMusicOnAndBackLeavesItOff() throws Exception {
        toMenu(true);
        assertEquals(1, canvas.screenState);
        assertNotNull(canvas.musicPlayer);
        assertEquals(Player.STARTED, canvas.musicPlayer.getState());
        // Gives the running player time for its media time to move past 0.
        Thread.sleep(300);
        assertTrue("the music plays", canvas.musicPlayer.getMediaTime() > 0);
        // toMenu relaunches, so this second run starts with no player.
        toMenu(false);
        assertEquals(1, canvas.screenState);
        assertNull(canvas.musicPlayer);
    }

    @Test
    public void menuWrapsRoundAndOpensTheItemUnderTheCursor() throws Exception {
        toMenu(false);
        // From the first item, UP wraps to index 3; DOWN from 3 wraps back to 0 below.
        press(UP);
        assertEquals(3, canvas.menuIndex);
        assertTrue(canvas.slideUp);
        press(SELECT);
        assertEquals("select is ignored while the mat moves", 1, canvas.screenState);
        frames(10);
        press(DOWN);
        assertEquals(0, canvas.menuIndex);
        press(DOWN);
        assertEquals(1, canvas.menuIndex);
        frames(10);
        press(SELECT);
        assertEquals(4, canvas.screenState);

        // The ф of инфо comes from the lowercase block of the sheet, between у and х.
        int[] drawn = new int[20 * 19], slot = new int[20 * 19];
        Image a = Image.createImage(20, 19), b = Image.createImage(20, 19);
        GameCanvas.comicFont.drawText(a.getGraphics(), "ф", 0, 0);
        Graphics slotGraphics = b.getGraphics();
        // The clip is the width of slot 22, from its offset to the next one's. If the offsets were
        // 100 and 112, only 12 columns would show.
        slotGraphics.clipRect(0, 0, CyrillicFont.OFFSETS_WIDE[23] - CyrillicFont.OFFSETS_WIDE[22], 19);
        // Shifting the sheet left by the slot's offset puts slot 22 at x 0. Anchor 20 is TOP |
        // LEFT. The pixels drawText produced for ф must then match exactly.
        slotGraphics.drawImage(GameCanvas.comicFont.image, -CyrillicFont.OFFSETS_WIDE[22], 0, 20);
        a.getRGB(drawn, 0, 20, 0, 0, 20, 19);
        b.getRGB(slot, 0, 20, 0, 0, 20, 19);
        assertArrayEquals(slot, drawn);
    }

    @Test
    public void lessonsShowEachPoseAndReturnToTheMenu() throws Exception {
        openItem(0);
        assertEquals(2, canvas.screenState);
        // Eight entries; the FIRE and RIGHT loop below relies on this count to walk past the last
        // one.
        assertEquals(8, canvas.entries.size());
        assertTrue(canvas.showingText);
        assertTrue(canvas.textLines.length > 1);
        assertTrue(canvas.textLines[0].startsWith("СУКХАСАНА:"));
        frames(30);
        assertTrue(dark(35, 100, 170, 40) > 50);

        press(FIRE);
        assertFalse(canvas.showingText);
        assertEquals("СУКХАСАНА", canvas.currentHeading);
        int sprite = canvas.currentSprite;
        // Two sprite periods are enough for the sprite number to change.
        frames(2 * canvas.spriteSpeed);
        assertTrue(canvas.currentSprite != sprite);
        frames(8 * canvas.textSpeed);
        assertTrue(canvas.line1, canvas.line1.startsWith("1. Сяд"));
        assertTrue(dark(57, 269, 100, 11) > 10);

        press(RIGHT);
        assertEquals(1, canvas.entryIndex);
        assertTrue(canvas.showingText);
        assertTrue(canvas.textLines[0].startsWith("Б.КОНАСАНА:"));
        press(RIGHT);
        press(LEFT);
        assertEquals("the first left replays the pose", 1, canvas.entryIndex);
        assertTrue(canvas.showingText);
        press(LEFT);
        press(LEFT);
        assertEquals(0, canvas.entryIndex);

        // From index 0, eight rounds of FIRE then RIGHT pass the last entry and return to the
        // menu.
        for (int i = 0; i < 8; i++) {
            press(FIRE);
            press(RIGHT);
        }
        assertEquals(1, canvas.screenState);
        frames(1);

        // SELECT on the menu opens the lessons again, and BACK then leaves them.
        press(SELECT);
        frames(1);
        assertEquals(2, canvas.screenState);
        press(BACK);
        assertEquals(1, canvas.screenState);
        frames(1);
    }

    @Test
    public void instructionsAreWrappedAndSelectClosesThePanel() throws Exception {
        openItem(1);
        assertEquals(4, canvas.screenState);
        frames(30);
        assertTrue(canvas.introLines.length > 1);
        assertTrue(dark(35, 100, 170, 40) > 50);
        press(SELECT);
        frames(30);
        assertEquals(1, canvas.screenState);
        frames(1);
    }

    @Test
    public void infoDrawsTheCreditsInBothFontsAndBackClosesIt() throws Exception {
        openItem(2);
        assertEquals(3, canvas.screenState);
        frames(30);
        assertTrue("GridFont line", dark(40, 114, 160, 12) > 20);
        assertTrue("CyrillicFont line", dark(40, 126, 160, 11) > 10);
        // A character the grid has no cell for takes the fallback glyph instead of throwing.
        GameCanvas.arialFont.drawTextCentered(g, "Йога", 200);
        press(BACK);
        frames(30);
        assertEquals(1, canvas.screenState);
        frames(1);
    }

    @Test
    public void exitClosesThePlayerAndEndsTheMidlet() throws Exception {
        toMenu(true);
        Player player = canvas.musicPlayer;
        press(UP);
        frames(10);
        press(SELECT);
        // Exiting must close the player the menu started and end the MIDlet in the emulator.
        assertEquals(Player.CLOSED, player.getState());
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MidletGenerico);

        toMenu(false);
        canvas.musicOn = true; // chosen, but the player could not be created
        // BACK on the menu must still end the MIDlet although musicOn is set and musicPlayer is
        // null.
        press(BACK);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MidletGenerico);
    }

    @Test
    public void resumeRunsOneRenderLoopOnTheSameCanvas() throws Exception {
        launch();
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        // launch already paused the MIDlet, so this start, pause, start sequence checks that
        // restarting neither doubles the loop nor replaces the canvas.
        access.startApp();
        access.pauseApp();
        access.startApp();
        // Polls for up to 100 × 50 ms, that is 5 s, for the running loop to reach state 0 by
        // itself.
        for (int i = 0; i < 100 && canvas.screenState != 0; i++) {
            Thread.sleep(50);
        }
        assertEquals("the loop animates the logo", 0, canvas.screenState);
        assertSame(canvas, midlet.canvas);
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        int loops = 0;
        // Counts GameCanvas.run frames across all live threads; exactly one means only one render
        // loop survived the restarts.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                    loops++;
                }
            }
        }
        assertEquals(1, loops);
        Thread.sleep(100);
        canvas.keyPressed(FIRE);
        for (int i = 0; i < 40 && canvas.screenState != 7; i++) {
            Thread.sleep(50);
        }
        assertEquals(7, canvas.screenState);
        // Stops the loop again and waits for it, so its thread does not run on into the next test.
        access.pauseApp();
        midlet.renderThread.join();
    }

    @Test
    public void wrapTextBreaksAtMarksAndSpacesAndSplitsLongWords() throws Exception {
        toStartScreen();
        CyrillicFont font = GameCanvas.smallFont;
        // Trailing spaces, the lone ^ and the blank line yield no lines of their own, which leaves
        // three lines.
        assertArrayEquals(new String[] {"аб", "вг", "де"}, font.wrapText("аб \nвг ^\n\nде", 200));
        assertArrayEquals(new String[] {"аб", "вг"}, font.wrapText("аб\nвг", 200));
        // Width 30 holds ааа but not ааа ббб, so the break falls at the space.
        assertArrayEquals(new String[] {"ааа", "ббб"}, font.wrapText("ааа ббб", 30));
        // A single word wider than 20 is cut into two pieces of four letters.
        assertArrayEquals(new String[] {"аааа", "аааа"}, font.wrapText("аааааааа", 20));
        assertEquals(0, font.wrapText("", 100).length);
    }

    @Test
    public void aLeftPressAfterTheFiveSecondsStartsANewWindow() throws Exception {
        openItem(0);
        press(FIRE);
        press(LEFT);
        press(LEFT);
        // Moves the stored time 6 s into the past, beyond the 5000 ms window checked below, so
        // this LEFT counts as the first of a new window and stays at entry 0.
        canvas.lastBackPressTime -= 6000L;
        press(LEFT);
        assertEquals(0, canvas.entryIndex);
        assertEquals(2, canvas.screenState);
        assertTrue(System.currentTimeMillis() - canvas.lastBackPressTime < 5000L);
        press(LEFT);
        press(LEFT);
        assertEquals("left before the first pose returns to the menu", 1, canvas.screenState);
    }

    @Test
    public void theEndOfTheStepsAsksAtHalfSpeedAndReplaysTheFrames() throws Exception {
        openItem(0);
        press(FIRE);
        boolean lastStepTyped = false;
        // Bounded at 5000 frames. line3 is checked on every frame because later pages overwrite
        // it.
        for (int n = 0; !canvas.questionMode && n < 5000; n++) {
            canvas.paint(g);
            lastStepTyped |= canvas.line3.equals("каждой рукой.");
        }
        assertTrue(canvas.questionMode);
        assertTrue("every page was typed", lastStepTyped);
        assertEquals(canvas.scriptLines.length, canvas.scriptIndex);
        // The division is integer division: a spriteSpeed of 5 would give an animSpeed of 2.
        assertEquals(canvas.spriteSpeed / 2, canvas.animSpeed);
        frames(1);
        assertEquals("the frames start again", 0, canvas.spriteCursor);
        frames(canvas.animSpeed);
        assertEquals(1, canvas.spriteCursor);
        assertTrue(dark(57, 281, 126, 11) > 10);
        // Two thousand idle frames leave the halved speed in place; only a key restores it.
        frames(2000);
        assertEquals(canvas.spriteSpeed / 2, canvas.animSpeed);
        press(RIGHT);
        assertFalse(canvas.questionMode);
        assertEquals(canvas.spriteSpeed, canvas.animSpeed);

        // A page that fills the third slot waits as well: the fourth pose's third step follows one.
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        assertEquals("ВРКСАНА", canvas.currentHeading);
        boolean thirdStepTyped = false;
        // Here it is line2 that must be typed before the question mode starts.
        for (int n = 0; !canvas.questionMode && n < 5000; n++) {
            canvas.paint(g);
            thirdStepTyped |= canvas.line2.equals("сложите руки вместе.");
        }
        assertTrue(thirdStepTyped);
    }
}
