/*
 * Drives a full-screen 240 × 320 menu viewer as a state machine on screenState. A thread in run()
 * asks for a repaint every 20 ms, and each paint() both draws the current screen and advances the
 * shared frame counters, so every animation speed is counted in painted frames. Key presses become
 * small action codes in keyPressed, and handleAction uses them to change screenState, set
 * needsInit and drop images the next screen does not draw. The next paint then loads that screen's
 * resources before drawing. The usual path is logo (6), start (0), music question (7), main menu
 * (1), then poses (2), intro (4), credits (3) or exit; the poses screen plays sprite frames from
 * resource sheets while it types out step text.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Runnable, so a thread can call run() to keep repaints coming; paint and the key handlers read
 * and write the same public fields.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * On the poses screen, true shows the description panel for the current entry in place of the
     * animation; a left or right press while it is up only closes it.
     */
    public boolean showingText = false;
    public byte textPageIndex = 0;
    /**
     * Line count of textLines; the panel loop stops once index textLength − 1 has been drawn.
     */
    public short textLength = 0;
    public String[] textLines = null;
    /**
     * Next row of scriptLines to type; row 0 of each entry becomes the heading.
     */
    public int scriptIndex = 0;
    /**
     * Set whenever screenState changes, so the first paint of the new screen loads its images and
     * fonts; each case clears it after loading.
     */
    public boolean needsInit = true;
    // 0 start, 1 main menu, 2 poses, 3 credits, 4 intro, 6 logo, 7 music question
    public short screenState = 6;
    /**
     * Main menu selection, kept in 0..3 by the wrap at the end of the menu branch of handleAction.
     */
    public byte menuIndex = 0;
    public byte introPage = 0;
    public short introLineCount = 0;
    /**
     * Last page index of the intro text at ten lines per page.
     */
    public byte maxIntroPage = 0;
    public String[] introLines = null;
    public Image bgStartImage;
    public Image bgMenusImage;
    public Image buttonImage;
    public Image titleImage;
    public Image flowerImage;
    public Image flowerImage2;
    public Image plantsImage;
    public Image plantsImage2;
    public Image matImage;
    public Image arrowUpImage;
    public Image arrowDownImage;
    public Image mat2Image;
    public Image logoImage;
    public Image arrowRightImage;
    public Image arrowLeftImage;
    public Image okImage;
    public Image exitImage;
    public Image backImage;
    /**
     * Sprite sheets indexed by frame id / maxSprites, sized from NumMaxPNGs, so every sheet index
     * in the data must be below maxPngs.
     */
    public Image[] spriteImages;
    /**
     * Static fonts are shared by all instances; the credits and intro screens set them to null on
     * leaving, and the next screen that needs them loads them again.
     */
    public static GridFont arialFont;
    public static CyrillicFont comicFont;
    public static CyrillicFont smallFont;
    /**
     * Time of the first of two left presses on the poses screen; 0 means none is pending.
     */
    public long lastBackPressTime = 0L;
    public MidletGenerico midlet;
    /**
     * Counts frames towards the next sprite frame and wraps at animSpeed.
     */
    public int animTick = 0;
    /**
     * Counts frames towards the next revealed character and wraps at textSpeed.
     */
    public int textTick = 0;
    public int flashTick = 0;
    /**
     * Cycles 0..19, so the start prompt is drawn on half the frames.
     */
    public int blinkTick = 0;
    /**
     * How many pixels the menu mat is rolled up, from 0 to 19.
     */
    public int slideOffset = 0;
    /**
     * Frames a finished page of typed text stays on screen before the next page starts.
     */
    public int pauseCounter = 0;
    public int imageHeight = 0;
    public int buttonWidth = 0;
    public int buttonHeight = 0;
    public int plantHeight = 0;
    public int plantWidth = 0;
    public int matHeight = 0;
    public int okWidth = 0;
    public int okHeight = 0;
    public int exitWidth = 0;
    public int exitHeight = 0;
    public int backWidth = 0;
    public int backHeight = 0;
    /**
     * Column of the four-frame logo strip being drawn.
     */
    public int logoFrame = 0;
    /**
     * Frames since the logo screen began; it wraps at 80 and runs on every screen.
     */
    public int logoTimer = 0;
    public boolean slideUp = false;
    public boolean slideDown = false;
    /**
     * Set by a key on the credits or intro screen so that later paints run the closing animation.
     */
    public boolean transition = false;
    /**
     * Frames per sprite frame and frames per typed character, read from the application properties
     * on the start screen.
     */
    public int spriteSpeed = 0;
    public int textSpeed = 0;
    /**
     * Size of the spriteImages array and the number of frames in each sheet.
     */
    public int maxPngs = 0;
    public int maxSprites = 0;
    public Image mat3Image;
    /**
     * Growth step of animateOpen and shrink step of animateClose; screens set them to 0 before the
     * animation begins.
     */
    public short openStep = 0;
    public short closeStep = 0;
    public String fileText = "";
    /**
     * Column within the current sheet, which is spriteId reduced below maxSprites.
     */
    public int currentSprite = 0;
    public String currentLine = "";
    /**
     * The wrapped rows of the current step text that drawTextBox types out.
     */
    public String[] scriptLines;
    public TextTokenizer textParser;
    public String currentText = "";
    public boolean firstLine = true;
    public boolean reloadText = false;
    public String line1 = "";
    public String line2 = "";
    public String line3 = "";
    public String currentHeading = "";
    public int textStart = 0;
    public int textEnd = 0;
    public int randX = 0;
    public int randY = 0;
    /**
     * Created on the start screen; drawStars needs it, so stars can be drawn only after that
     * screen has run its set-up.
     */
    public Random random;
    public int shade = 0;
    /**
     * One string for each text between '<' markers in the poses resource, and one entry for each
     * pose.
     */
    public Vector entries;
    public String nextEntry = "";
    public int entryIndex = 0;
    /**
     * Table passed with the arial.png sheet to GridFont when the credits screen builds arialFont.
     */
    public final byte[] fontWidths = {
    5, 2, 3, 4, 5, 5, 5, 2, 3, 3, 3, 5, 2, 2, 2, 3, 4, 3, 4, 4, 5, 4, 4, 4, 4, 4, 2, 2, 4, 4, 4, 6,
    8, 7, 4, 5, 5, 5, 4, 5, 5, 1, 4, 5, 4, 7, 5, 5, 4, 5, 5, 4, 5, 5, 7, 9, 5, 5, 6, 2, 3, 2, 3, 5,
    2, 4, 4, 4, 4, 4, 3, 4, 4, 1, 2, 4, 1, 7, 4, 4, 4, 4, 3, 4, 2, 4, 5, 5, 4, 5, 3, 3, 2, 3, 4, 4,
    7, 7, 7, 7, 7, 7, 9, 5, 5, 5, 5, 5, 3, 2, 2, 3, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4,
    4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 2, 2, 3, 3, 4, 4, 4, 4, 4, 4, 4, 5, 4, 4, 4, 4, 4, 5, 4, 5};
    /**
     * Sheet indices already loaded for the current entry, kept as strings so loadSprite skips
     * duplicates.
     */
    public Vector loadedSprites;
    /**
     * Frame ids of the current entry as strings, in play order.
     */
    public Vector spriteIds;
    /**
     * Next position in spriteIds to play; rebuilding the list resets it to 0.
     */
    public int spriteCursor = 0;
    public int spriteIndex = 0;
    /**
     * Absolute frame number: spriteId / maxSprites picks the sheet, and the remainder picks the
     * column.
     */
    public int spriteId = 0;
    /**
     * Which of the three text rows is being typed; only one is true at a time.
     */
    public boolean readingLine1 = false;
    public boolean readingLine2 = false;
    public boolean readingLine3 = false;
    /**
     * Characters of lineText shown so far, raised by one each time textTick reaches textSpeed − 1.
     */
    public int charCount = 0;
    /**
     * Tells the active row to fetch its text from scriptLines before it starts revealing.
     */
    public boolean newLine = false;
    public String lineText = "";
    /**
     * True once a page is full or cut short by '#', which starts the pause.
     */
    public boolean lineDone = false;
    /**
     * Allows the switch to question mode to happen only when it is true; paint sets it again once
     * every frame id has played.
     */
    public boolean firstPass = true;
    /**
     * Frames per sprite frame now in use; it is spriteSpeed normally and half that in question
     * mode.
     */
    public int animSpeed = 0;
    /**
     * After the whole script is typed, the entry replays its frames at double speed with the
     * question label shown.
     */
    public boolean questionMode = false;
    public boolean musicOn = false;
    public Player musicPlayer;
    public VolumeControl volume;
    /**
     * Keeps the music from starting again each time the menu is reopened.
     */
    public boolean musicNotStarted = true;
    /**
     * Index into TextResources.poseSteps; it moves in step with entryIndex.
     */
    public int entryOffset = 0;

    /**
     * The first paint runs the logo screen, since screenState starts at 6 and needsInit at true.
     */
    public GameCanvas(MidletGenerico midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        repaint();
    }

    /**
     * Each call loads resources for the current screen if needsInit is set, draws it, then
     * advances the shared counters at the bottom.
     */
    public final void paint(Graphics g) {
        switch (screenState) {
            case 0: {
                if (needsInit) {
                    // Asks for a collection before loading, because earlier screens null the
                    // images they held.
                    System.gc();
                    try {
                        comicFont = new CyrillicFont("/comicsans_14_contorno_rc.png", CyrillicFont.CHARSET, CyrillicFont.OFFSETS_WIDE);
                        smallFont = new CyrillicFont("/arial_9_negro_rc.png", CyrillicFont.CHARSET, CyrillicFont.OFFSETS_NARROW);
                        bgStartImage = Image.createImage("/bg_inicio.png");
                        bgMenusImage = Image.createImage("/bg_menus.png");
                    } catch (Exception e) { }
                    // Places bg_menus.png directly below bg_inicio.png, so the two images stack
                    // from the top of the screen.
                    imageHeight = bgStartImage.getHeight();
                    needsInit = false;
                    // Integer.parseInt throws NumberFormatException if a property is missing or
                    // not a number, and nothing here catches it.
                    spriteSpeed = Integer.parseInt(midlet.getAppProperty("VelocSprites"));
                    animSpeed = spriteSpeed;
                    textSpeed = Integer.parseInt(midlet.getAppProperty("VelocTexto"));
                    maxPngs = Integer.parseInt(midlet.getAppProperty("NumMaxPNGs"));
                    maxSprites = Integer.parseInt(midlet.getAppProperty("NumMaxSprites"));
                    random = new Random();
                }
                // Clip is reset to the full screen because the helper methods leave narrower clips
                // behind.
                g.setClip(0, 0, 240, 320);
                g.drawImage(bgStartImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                g.drawImage(bgMenusImage, 0, imageHeight, Graphics.LEFT | Graphics.TOP);
                drawStars(g, 139, 249);
                // blinkTick runs 0..19, so the prompt is drawn for 10 frames and hidden for the
                // next 10.
                if (blinkTick < 10) {
                    comicFont.drawTextCentered(g, TextResources.menuLabels[0][0], 300);
                }
                break;
            }
            // Main menu: a rolling mat carries the label of the selected item, with arrows above
            // and below it and OK and exit buttons at the bottom.
            case 1: {
                if (needsInit) {
                    System.gc();
                    try {
                        bgMenusImage = Image.createImage("/bg_menus.png");
                        buttonImage = Image.createImage("/boton.png");
                        titleImage = Image.createImage("/titulo.png");
                        flowerImage = Image.createImage("/flor.png");
                        flowerImage2 = Image.createImage("/flor2.png");
                        plantsImage = Image.createImage("/plantas.png");
                        plantsImage2 = Image.createImage("/plantas2.png");
                        matImage = Image.createImage("/esterilla.png");
                        arrowUpImage = Image.createImage("/flechaArriba.png");
                        arrowDownImage = Image.createImage("/flechaAbajo.png");
                        mat3Image = Image.createImage("/esterilla3.png");
                        okImage = Image.createImage("/ok.png");
                        exitImage = Image.createImage("/salir.png");
                        // musicNotStarted has the player start once per run, however often the
                        // menu is reopened. setLoopCount(-1) repeats it indefinitely, and 20 is on
                        // VolumeControl's 0 to 100 scale.
                        if (musicOn && musicNotStarted) {
                            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/musica.midi"), "audio/midi");
                            musicPlayer.setLoopCount(-1);
                            musicPlayer.start();
                            volume = (VolumeControl) musicPlayer.getControl("VolumeControl");
                            volume.setLevel(20);
                            musicNotStarted = false;
                        }
                    } catch (Exception e) { }
                    // flashTick is reset here, but only the counter code at the end of paint reads
                    // it.
                    flashTick = 0;
                    // The button and image sizes are cached for the layout in drawButtons and
                    // drawDecorations, so these images must have loaded.
                    buttonWidth = buttonImage.getWidth();
                    buttonHeight = buttonImage.getHeight();
                    plantHeight = plantsImage.getHeight();
                    plantWidth = plantsImage.getWidth();
                    matHeight = matImage.getHeight();
                    okWidth = okImage.getWidth();
                    okHeight = okImage.getHeight();
                    exitWidth = exitImage.getWidth();
                    exitHeight = exitImage.getHeight();
                    needsInit = false;
                }
                g.setClip(0, 0, 240, 320);
                // The mat rolls up, then back down, when the menu entry changes
                if (slideUp) {
					// Trace of a roll: 5, 10 and 15 going up; at 15 the next step would be 20, so
					// the offset is set to 19 and the roll-down block in the same frame makes it
					// 14; then 9, 4 and 0. The value 19 is never drawn.
					if (slideOffset + 5 <= 19) {
                        slideOffset += 5;
					} else {
						slideOffset = 19;
						slideUp = false;
						slideDown = true;
					}
				}
                if (slideDown) {
					if (slideOffset - 5 >= 0) {
                        slideOffset -= 5;
					} else {
						slideOffset = 0;
						slideDown = false;
					}
				}
                g.setClip(0, 0, 240, 320);
                drawImageCentered(g, bgMenusImage);
                drawStars(g, 139, 108);
                g.setClip(0, 0, 240, 320);
                g.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                drawDecorations(g);
                // The clip keeps the top matHeight − slideOffset rows of the mat, so raising
                // slideOffset rolls it up from the bottom.
                g.setClip(0, 320 - buttonHeight - 4 - matHeight, 240, matHeight - slideOffset);
                g.drawImage(matImage, 0, 320 - buttonHeight - 4 - matHeight, Graphics.LEFT | Graphics.TOP);
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                // Dark edge at the lower end of the visible mat: top + matHeight − slideOffset
                // works out to 320 − buttonHeight − 4 − slideOffset.
                g.drawLine(0, 320 - buttonHeight - 4 - slideOffset, 240, 320 - buttonHeight - 4 - slideOffset);
                g.setClip(0, 0, 240, 320);
                g.drawImage(flowerImage, -14, 230, Graphics.LEFT | Graphics.TOP);
                g.drawImage(flowerImage, 2, 238, Graphics.LEFT | Graphics.TOP);
                // The label is left out while the mat moves, so the new text appears only once the
                // roll has ended.
                if (!slideUp && !slideDown) {
                    comicFont.drawTextCentered(g, TextResources.mainMenuItems[menuIndex][0], 266);
                }
                // Mode 0 draws the exit label on the right button.
                drawButtons(g, 0);
                drawArrows(g);
                break;
            }
            // Poses: the first load reads the entry list and sprite sheets for entry 0; the reload
            // block rebuilds frames on entry changes and for question mode.
            case 2: {
                int pos;
                int i;
                if (needsInit) {
                    System.gc();
                    try {
                        mat2Image = Image.createImage("/esterilla2.png");
                        // The array is created empty; loadSprite fills only the sheets that the
                        // entry's frame ids use.
                        spriteImages = new Image[maxPngs];
                        smallFont = new CyrillicFont("/arial_9_negro_rc.png", CyrillicFont.CHARSET, CyrillicFont.OFFSETS_NARROW);
                        arrowRightImage = Image.createImage("/flechaDer.png");
                        arrowLeftImage = Image.createImage("/flechaIzq.png");
                        backImage = Image.createImage("/volver.png");
                        mat3Image = Image.createImage("/esterilla3.png");
                    } catch (Exception e2) { }
                    backHeight = backImage.getHeight();
                    entryIndex = 0;
                    needsInit = false;
                    // readResource returns null if reading fails, and the tokenizer then receives
                    // null.
                    fileText = readResource("/fichero_0.txt");
                    textParser = new TextTokenizer(fileText, "<");
                    entries = new Vector();
                    loadedSprites = new Vector();
                    spriteIds = new Vector();
                    // The first token is the text before the first '<', which is skipped.
                    textParser.nextToken();
                    // Takes tokens until the tokenizer returns null; each one becomes a pose
                    // entry.
                    for (nextEntry = textParser.nextToken(); nextEntry != null; nextEntry = textParser.nextToken()) {
                        entries.addElement(nextEntry);
                    }
                    // Each entry starts with a comma separated list of sprite frames before '>'
                    currentLine = entries.elementAt(entryIndex).toString().substring(0, entries.elementAt(entryIndex).toString().indexOf(">"));
                    // Each step finds the comma after pos and moves just past it, so the list must
                    // end with a comma. For "3,4,5," pos is 0, 2, 4 and then 6, which equals the
                    // length and stops the loop. Without the final comma, indexOf returns −1 and
                    // substring throws.
                    for (spriteCursor = 0, pos = 0; pos < currentLine.length(); pos = currentLine.indexOf(",", pos + 1) + 1) {
                        // Only the first id sets the frame shown before playback starts.
                        if (pos == 0) {
                            spriteId = Integer.parseInt(currentLine.substring(pos, currentLine.indexOf(",", pos + 1)));
                            // Repeated subtraction gives spriteId mod maxSprites for ids of 0 or
                            // more, and it needs maxSprites > 0 to end. With maxSprites 4, id 9
                            // goes 9 → 5 → 1.
                            for (currentSprite = spriteId; currentSprite >= maxSprites; currentSprite -= maxSprites) { }
                        }
                        spriteIds.addElement(currentLine.substring(pos, currentLine.indexOf(",", pos + 1)));
                    }
                    textStart = fileText.indexOf(">") + 2;
                    textEnd = fileText.indexOf("<", 2);
                    // The typed steps come from TextResources by entryOffset, not from the file
                    // text.
                    currentText = TextResources.poseSteps[entryOffset];
                    scriptLines = smallFont.wrapText(currentText, 135);
                    // loadSprite skips sheets listed in loadedSprites, so ids that share a sheet
                    // load it only once.
                    for (scriptIndex = 0, pos = 0; pos < spriteIds.size(); pos++) {
                        loadSprite(Integer.parseInt((String) spriteIds.elementAt(pos)));
                    }
                    readingLine1 = false;
                    readingLine2 = false;
                    readingLine3 = false;
                    line1 = "";
                    line2 = "";
                    line3 = "";
                    textTick = 0;
                    charCount = 0;
                    flashTick = 0;
                    firstLine = true;
                    reloadText = false;
                    firstPass = true;
                    animSpeed = spriteSpeed;
                    questionMode = false;
                    lineDone = false;
                    openStep = 0;
                    // The screen opens on the description panel of entry 0.
                    showingText = true;
                    textLines = smallFont.wrapText(TextResources.poseDescriptions[0][0], 170);
                    textLength = (short) textLines.length;
                    textPageIndex = 0;
                }
                // Set by the left and right keys, which clear spriteIds first, and by drawTextBox
                // when it switches to question mode; otherwise parsing would add the ids to an old
                // list.
                if (reloadText) {
                    currentLine = entries.elementAt(entryIndex).toString().substring(0, entries.elementAt(entryIndex).toString().indexOf(">"));
                    for (spriteCursor = 0, pos = 0; pos < currentLine.length(); pos = currentLine.indexOf(",", pos + 1) + 1) {
                        if (pos == 0) {
                            spriteId = Integer.parseInt(currentLine.substring(pos, currentLine.indexOf(",", pos + 1)));
                            for (currentSprite = spriteId; currentSprite >= maxSprites; currentSprite -= maxSprites) { }
                        }
                        spriteIds.addElement(currentLine.substring(pos, currentLine.indexOf(",", pos + 1)));
                    }
                    // In question mode only the frame list is rebuilt; the sheets, text and typing
                    // state stay as they are, so the same frames replay.
                    if (!questionMode) {
                        firstLine = true;
                        // Sheets are dropped before reloading; the key handler has already emptied
                        // loadedSprites, so loadSprite loads them again.
                        for (pos = 0; pos < spriteImages.length; pos++) {
                            if (spriteImages[pos] != null) {
                                spriteImages[pos] = null;
                            }
                        }
                        textStart = entries.elementAt(entryIndex).toString().indexOf(">", 0) + 2;
                        textEnd = entries.elementAt(entryIndex).toString().length();
                        if (entries.elementAt(entryIndex).toString().indexOf("&", textStart + 2) != -1) {
                            textEnd -= 1;
                        }
                        // poseSteps must have an element at entryOffset for every entry reached.
                        currentText = TextResources.poseSteps[entryOffset];
                        scriptLines = smallFont.wrapText(currentText, 135);
                        for (scriptIndex = 0, pos = 0; pos < spriteIds.size(); pos++) {
                            loadSprite(Integer.parseInt((String) spriteIds.elementAt(pos)));
                        }
                        lineDone = false;
                        readingLine1 = false;
                        readingLine2 = false;
                        readingLine3 = false;
                        textTick = 0;
                        charCount = 0;
                        line1 = "";
                        line2 = "";
                        line3 = "";
                        firstLine = true;
                    }
                    reloadText = false;
                }
                if (showingText) {
                    g.setClip(0, 0, 240, 320);
                    drawImageCentered(g, bgMenusImage);
                    // Keeps returning true once open, because openStep stops growing. It is reset
                    // only when the screen initialises, so later entries open without the
                    // animation.
                    if (animateOpen(g, 112, 148)) {
                        g.setClip(0, 0, 240, 320);
                        // The heading joins the label with a 1-based entry number, so entryIndex 0
                        // shows as 1.
                        comicFont.drawTextCentered(g, new StringBuffer(TextResources.menuLabels[5][0]).append(" ").append(entryIndex + 1).toString(), 74);
                        // pos starts at −1 so the loop runs at least once when there are lines.
                        // With 14 lines, page 0 draws 0–9 and stops at i = 10, and page 1 draws
                        // 10–13 and stops after pos reaches 13. With 0 lines nothing is drawn.
                        pos = -1;
                        i = 0;
                        while (pos < textLength - 1 && i < 10) {
                            pos = textPageIndex * 10 + i;
                            smallFont.drawText(g, textLines[pos], 35, 100 + smallFont.lineHeight * i);
                            i++;
                        }
                    }
                    // The animation is not drawn while the panel is up, but the counters at the
                    // end of paint still advance.
                    break;
                }
                // animTick runs 0..animSpeed − 1, so a new frame is taken once every animSpeed
                // frames, and only if animSpeed is at least 1. When every id has played, the last
                // frame stays and firstPass is set again.
                if (animTick == animSpeed - 1) {
                    if (spriteCursor < spriteIds.size()) {
                        spriteId = Integer.parseInt((String) spriteIds.elementAt(spriteCursor++));
                        currentSprite = spriteId;
                    } else if (spriteCursor == spriteIds.size()) {
                        firstPass = true;
                    }
                    for (; currentSprite >= maxSprites; currentSprite -= maxSprites) { }
                }
                // One more character is revealed each time textTick completes a cycle of textSpeed
                // frames.
                if (textTick == textSpeed - 1) {
                    charCount += 1;
                }
                g.setClip(0, 0, 240, 320);
                drawImageCentered(g, bgMenusImage);
                g.setClip(0, 0, 240, 320);
                drawStars(g, 139, 108);
                // Worked case: with maxSprites 4 and spriteId 9, the frame comes from sheet 2 at
                // column 1.
                drawSpriteFrame(g, 50, 106, currentSprite, spriteImages[spriteId / maxSprites]);
                g.setClip(0, 0, 240, 320);
                g.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                // Anchored at its bottom edge, so the mat sits on the bottom of the screen
                // whatever its height.
                g.drawImage(mat2Image, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                g.drawImage(flowerImage, 6, 230, Graphics.LEFT | Graphics.TOP);
                drawTextBox(g);
                // Both arrows sit 13 px above the top of the back button.
                g.drawImage(arrowLeftImage, 0, 320 - backHeight - 13, Graphics.LEFT | Graphics.BOTTOM);
                g.drawImage(arrowRightImage, 240, 320 - backHeight - 13, Graphics.RIGHT | Graphics.BOTTOM);
                g.drawImage(backImage, 239, 318, Graphics.RIGHT | Graphics.BOTTOM);
                break;
            }
            // Credits: a mat opens, the lines appear once it is fully open, and any select or back
            // press starts the mat closing back to the menu.
            case 3: {
                if (needsInit) {
                    System.gc();
                    needsInit = false;
                    try {
                        mat3Image = Image.createImage("/esterilla3.png");
                        backImage = Image.createImage("/volver.png");
                        arialFont = new GridFont("/arial.png", fontWidths, (byte) 1, (byte) 14);
                        smallFont = new CyrillicFont("/arial_9_negro_rc.png", CyrillicFont.CHARSET, CyrillicFont.OFFSETS_NARROW);
                    } catch (Exception e3) { }
                    // Both steps are reset so the open and close animations start from their first
                    // frame.
                    openStep = 0;
                    closeStep = 0;
                    backWidth = backImage.getWidth();
                    backHeight = backImage.getHeight();
                }
                g.setClip(0, 0, 240, 320);
                drawImageCentered(g, bgMenusImage);
                drawButtons(g, 1);
                g.setClip(0, 0, 240, 320);
                g.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                if (transition) {
                    // Once the close animation ends, the screen returns to the menu and releases
                    // what it loaded; the menu set-up loads its own images again.
                    if (animateClose(g, 17, 40, mat3Image)) {
                        transition = false;
                        needsInit = true;
                        screenState = 1;
                        mat3Image = null;
                        backImage = null;
                        arialFont = null;
                        smallFont = null;
                    }
                    break;
                }
                if (animateOpen(g, 112, 148)) {
                    // The lines alternate between the two fonts at fixed heights between 114 and
                    // 186.
                    comicFont.drawTextCentered(g, TextResources.mainMenuItems[2][0], 74);
                    arialFont.drawTextCentered(g, TextResources.creditLines[0][0], 114);
                    smallFont.drawTextCentered(g, TextResources.creditLines[0][1], 126);
                    arialFont.drawTextCentered(g, TextResources.creditLines[0][2], 138);
                    arialFont.drawTextCentered(g, TextResources.creditLines[0][3], 152);
                    smallFont.drawTextCentered(g, TextResources.creditLines[0][4], 162);
                    smallFont.drawTextCentered(g, TextResources.creditLines[0][5], 174);
                    arialFont.drawTextCentered(g, TextResources.creditLines[0][6], 186);
                    g.setClip(0, 0, 240, 320);
                }
                break;
            }
            // Intro: the text is wrapped once on entry and shown ten lines per page inside the
            // open mat, with page arrows when there is more than one page.
            case 4: {
                if (needsInit) {
                    System.gc();
                    try {
                        mat3Image = Image.createImage("/esterilla3.png");
                        backImage = Image.createImage("/volver.png");
                        smallFont = new CyrillicFont("/arial_9_negro_rc.png", CyrillicFont.CHARSET, CyrillicFont.OFFSETS_NARROW);
                        arrowUpImage = Image.createImage("/flechaArriba.png");
                        arrowDownImage = Image.createImage("/flechaAbajo.png");
                    } catch (Exception e4) { }
                    introLines = smallFont.wrapText(TextResources.introText[0], 170);
                    introLineCount = (short) introLines.length;
                    // With 23 lines, (23 − 1) / 10 = 2 gives pages 0 to 2; with 20 lines it gives
                    // pages 0 and 1.
                    maxIntroPage = (byte) ((introLines.length - 1) / 10);
                    introPage = 0;
                    openStep = 0;
                    closeStep = 0;
                    backWidth = backImage.getWidth();
                    backHeight = backImage.getHeight();
                    needsInit = false;
                }
                g.setClip(0, 0, 240, 320);
                drawImageCentered(g, bgMenusImage);
                drawButtons(g, 1);
                g.setClip(0, 0, 240, 320);
                g.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                if (transition) {
                    if (animateClose(g, 17, 40, mat3Image)) {
                        transition = false;
                        mat3Image = null;
                        screenState = 1;
                        needsInit = true;
                        introLines = null;
                        backImage = null;
                        smallFont = null;
                    }
                    break;
                }
                if (animateOpen(g, 112, 148)) {
                    g.setClip(0, 0, 240, 320);
                    comicFont.drawTextCentered(g, TextResources.mainMenuItems[1][0], 74);
                    int k = -1;
                    int j = 0;
                    while (k < introLineCount - 1 && j < 10) {
                        k = introPage * 10 + j;
                        smallFont.drawText(g, introLines[k], 35, 100 + smallFont.lineHeight * j);
                        j++;
                    }
                    g.setClip(0, 0, 240, 320);
                    // The first page shows only the down arrow, the last page only the up arrow,
                    // and pages in between show both; each break leaves the switch after drawing.
                    if (maxIntroPage != 0) {
                        if (introPage == 0) {
                            // mat3Image is centred on y 160, so 160 plus half its height is its
                            // bottom edge, and the arrows sit 9 and 17 px above it.
                            drawImageCenteredX(g, arrowDownImage, 160 + (mat3Image.getHeight() >> 1) - 9);
                            break;
                        }
                        if (introPage == maxIntroPage) {
                            drawImageCenteredX(g, arrowUpImage, 160 + (mat3Image.getHeight() >> 1) - 17);
                            break;
                        }
                        drawImageCenteredX(g, arrowDownImage, 160 + (mat3Image.getHeight() >> 1) - 9);
                        drawImageCenteredX(g, arrowUpImage, 160 + (mat3Image.getHeight() >> 1) - 17);
                    }
                }
                break;
            }
            // Logo: the strip steps through its four frames and after 80 frames moves on to the
            // start screen.
            case 6: {
                if (needsInit) {
                    System.gc();
                    try {
                        logoImage = Image.createImage("/logoZed.png");
                    } catch (Exception e5) { }
                    logoFrame = 0;
                    needsInit = false;
                    logoTimer = 0;
                }
                // The logo image is a strip of four equal frames, so width / 8 is half of one
                // frame, which centres that frame on x 120.
                drawLogoFrame(g, 120 - logoImage.getWidth() / 8, 160 - logoImage.getHeight() / 2, logoFrame);
                // Frames change at ticks 10, 20 and 30, and frame 3 stays until the screen
                // changes.
                if (logoTimer == 10) {
                    logoFrame = 1;
                } else if (logoTimer == 20) {
                    logoFrame = 2;
                } else if (logoTimer == 30) {
                    logoFrame = 3;
                }
                // logoTimer is raised after this check, so ticks 0 to 79 are painted, which is 80
                // frames, before the start screen.
                if (logoTimer == 79) {
                    needsInit = true;
                    logoImage = null;
                    screenState = 0;
                    break;
                }
                break;
            }
            // Music question: select turns the music on and back turns it off; both go to the
            // menu.
            case 7: {
                if (needsInit) {
                    needsInit = false;
                }
                g.setClip(0, 0, 240, 320);
                drawImageCentered(g, bgMenusImage);
                drawStars(g, 139, 108);
                comicFont.drawTextCentered(g, TextResources.menuLabels[2][0], 160);
                // The two answer labels are drawn at the lower left and lower right, near the
                // soft-key corners.
                comicFont.drawTextCenteredAt(g, TextResources.menuLabels[3][0], 20, 300);
                comicFont.drawTextCenteredAt(g, TextResources.menuLabels[4][0], 220, 300);
                break;
            }
            default:
                break;
        }
        // All counters advance once per paint, whatever the screen, so the speeds are in painted
        // frames.
        animTick += 1;
        flashTick += 1;
        blinkTick += 1;
        logoTimer += 1;
        textTick += 1;
        // Each counter wraps at its limit; animTick and textTick stay below animSpeed and
        // textSpeed.
        if (animTick >= animSpeed) {
            animTick = 0;
        }
        if (blinkTick >= 20) {
            blinkTick = 0;
        }
        if (flashTick >= 3) {
            flashTick = 0;
        }
        if (textTick >= textSpeed) {
            textTick = 0;
        }
        // logoTimer wraps at 80, one tick after the logo screen checks 79.
        if (logoTimer == 80) {
            logoTimer = 0;
        }
    }

    /**
     * Sheets hold maxSprites equal columns. The clip is set to one column at (x, y) and the sheet
     * is shifted left by i columns: with a 400 px sheet and 4 columns, column 2 is drawn with the
     * sheet at x − 200.
     */
    private void drawSpriteFrame(Graphics g, int x, int y, int i, Image image) {
        g.setClip(x, y, image.getWidth() / maxSprites, image.getHeight());
        g.drawImage(image, x - image.getWidth() * i / maxSprites, y, Graphics.LEFT | Graphics.TOP);
    }

    // Types the script out character by character over three lines; '#' ends a page early
    private void drawTextBox(Graphics g) {
        // Only at the start of an entry: row 0 becomes the heading and typing begins with the next
        // row.
        if (firstLine) {
            currentHeading = scriptLines[scriptIndex];
            scriptIndex += 1;
            newLine = true;
            readingLine1 = true;
            firstLine = false;
        }
        // While charCount is below the row length a growing prefix is shown. When it reaches the
        // length, a final '#' ends the page early and is never shown; otherwise typing moves to
        // row 2 with charCount back at 0. For "Inhale#" the row shows "Inhale" and then stops.
        if (scriptIndex < scriptLines.length && readingLine1 && !lineDone) {
            if (newLine) {
                lineText = scriptLines[scriptIndex];
                newLine = false;
            }
            if (lineText.length() != 0 && charCount < lineText.length()) {
                line1 = lineText.substring(0, charCount);
            } else if (charCount == lineText.length()) {
                if (lineText.charAt(charCount - 1) == '#') {
                    lineDone = true;
                } else {
                    line1 = lineText.substring(0, charCount);
                    readingLine1 = false;
                    readingLine2 = true;
                    newLine = true;
                    charCount = 0;
                }
                // The consumed row is skipped in both cases, so the next page starts after it.
                scriptIndex += 1;
            }
        }
        if (scriptIndex < scriptLines.length && readingLine2 && !lineDone) {
            if (newLine) {
                lineText = scriptLines[scriptIndex];
                newLine = false;
            }
            if (lineText.length() != 0 && charCount < lineText.length()) {
                line2 = lineText.substring(0, charCount);
            } else if (charCount == lineText.length()) {
                if (lineText.charAt(charCount - 1) == '#') {
                    lineDone = true;
                } else {
                    line2 = lineText.substring(0, charCount);
                    readingLine2 = false;
                    readingLine3 = true;
                    newLine = true;
                    charCount = 0;
                }
                scriptIndex += 1;
            }
        }
        // Row 3 always ends the page, and it also leaves out a final '#'.
        if (scriptIndex < scriptLines.length && readingLine3 && !lineDone) {
            if (newLine) {
                lineText = scriptLines[scriptIndex];
                newLine = false;
            }
            if (lineText.length() != 0 && charCount < lineText.length()) {
                line3 = lineText.substring(0, charCount);
            } else if (charCount == lineText.length()) {
                if (lineText.charAt(charCount - 1) != '#') {
                    line3 = lineText.substring(0, charCount);
                }
                lineDone = true;
                scriptIndex += 1;
            }
        }
        // The finished page stays for 20 calls, then all rows are cleared and typing restarts on
        // row 1 with the next script row.
        if (lineDone) {
            pauseCounter += 1;
            if (pauseCounter == 20) {
                lineDone = false;
                pauseCounter = 0;
                readingLine3 = false;
                readingLine2 = false;
                readingLine1 = true;
                newLine = true;
                line1 = "";
                line2 = "";
                line3 = "";
                charCount = 0;
                // After the last page of the first run, question mode halves animSpeed and empties
                // spriteIds for the reload. scriptIndex stays past the end, so no row is typed
                // again and only the heading and the label are shown.
                if (scriptIndex >= scriptLines.length && firstPass) {
                    line1 = "";
                    line2 = "";
                    animSpeed = spriteSpeed / 2;
                    reloadText = true;
                    questionMode = true;
                    spriteIds.removeAllElements();
                    firstPass = false;
                }
            }
        }
        g.setClip(0, 0, 240, 320);
        // The heading is drawn in lower case, on the line above the three typed rows.
        comicFont.drawTextCentered(g, currentHeading.toLowerCase(), 242);
        smallFont.drawText(g, line1, 57, 269);
        smallFont.drawText(g, line2, 57, 281);
        smallFont.drawText(g, line3, 57, 293);
        if (questionMode) {
            // The label is drawn in upper case on the row 2 line; rows 1 and 2 were cleared when
            // the pause ended.
            smallFont.drawTextCentered(g, TextResources.menuLabels[1][0].toUpperCase(), 281);
        }
    }

    /**
     * Frame ids 5, 6 and 9 with maxSprites 4 give sheets 1, 1 and 2, so sprite_1.png and
     * sprite_2.png each load once. An index is recorded even when its load fails, so it is not
     * tried again for this entry.
     */
    private void loadSprite(int i) {
        spriteIndex = i / maxSprites;
        boolean notLoaded = true;
        for (int j = 0; j < loadedSprites.size(); j++) {
            if (spriteIndex == Integer.parseInt(loadedSprites.elementAt(j).toString())) {
                notLoaded = false;
            }
        }
        if (notLoaded) {
            try {
                spriteImages[spriteIndex] = Image.createImage(new StringBuffer("/sprite_").append(spriteIndex).append(".png").toString());
            } catch (Exception exception) { }
            loadedSprites.addElement(new StringBuffer().append(spriteIndex).toString());
        }
    }

    /**
     * Fills the whole screen with a solid colour, then shows one quarter of the logo strip through
     * a clip, in the same way as drawSpriteFrame.
     */
    private void drawLogoFrame(Graphics g, int x, int y, int i) {
        g.setClip(0, 0, 240, 320);
        g.setColor(10079232);
        g.fillRect(0, 0, 240, 320);
        g.setClip(x, y, logoImage.getWidth() / 4, logoImage.getHeight());
        g.drawImage(logoImage, x - logoImage.getWidth() * i / 4, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Grows a square clip 16 px per frame around the centre, starting at 17 × 17, and shows mat3Image
     * through it. It reports done once the clip is at least 240 × 310. Around (112, 148) that
     * takes 19 steps, since 17 + 16 × 19 = 321. Callers reset openStep to 0 before reuse.
     */
    private boolean animateOpen(Graphics g, int centerX, int centerY) {
        // Each step adds 8 px on every side, so the square grows by 16 px per frame.
        g.setClip(centerX - openStep * 8, centerY - openStep * 8, 17 + openStep * 8 * 2, 17 + openStep * 8 * 2);
        drawImageCentered(g, mat3Image);
        if (g.getClipWidth() >= 240 && g.getClipHeight() >= 310) {
            return true;
        }
        openStep += 1;
        return false;
    }

    /**
     * Starts with the clip on the image at (x, y) and removes 8 px from each side per frame. A 200
     * × 240 image would reach width ≤ 0 after 13 steps and height ≤ 0 after 15; both are needed,
     * so it takes 15. When drawImageCentered places a 206 × 240 image, its corner is at (17, 40),
     * where the credits and intro screens start the clip.
     */
    private boolean animateClose(Graphics g, int x, int y, Image image) {
        g.setClip(x + closeStep * 8, y + closeStep * 8, image.getWidth() - closeStep * 8 * 2, image.getHeight() - closeStep * 8 * 2);
        drawImageCentered(g, image);
        if (g.getClipWidth() <= 0 && g.getClipHeight() <= 0) {
            return true;
        }
        closeStep += 1;
        return false;
    }

    /**
     * Flowers are placed at fixed positions along the left and right bottom edges, and the two
     * plant images sit just inside the buttons.
     */
    private void drawDecorations(Graphics g) {
        g.drawImage(flowerImage, -10, 272, Graphics.LEFT | Graphics.TOP);
        g.drawImage(flowerImage, 0, 272, Graphics.LEFT | Graphics.TOP);
        g.drawImage(flowerImage, 15, 268, Graphics.LEFT | Graphics.TOP);
        g.drawImage(flowerImage, 30, 276, Graphics.LEFT | Graphics.TOP);
        g.drawImage(flowerImage, 40, 286, Graphics.LEFT | Graphics.TOP);
        g.drawImage(flowerImage, 55, 292, Graphics.LEFT | Graphics.TOP);
        g.drawImage(flowerImage2, 150, 292, Graphics.LEFT | Graphics.TOP);
        g.drawImage(flowerImage2, 165, 286, Graphics.LEFT | Graphics.TOP);
        g.drawImage(flowerImage2, 175, 276, Graphics.LEFT | Graphics.TOP);
        g.drawImage(flowerImage2, 190, 268, Graphics.LEFT | Graphics.TOP);
        g.drawImage(flowerImage2, 205, 272, Graphics.LEFT | Graphics.TOP);
        g.drawImage(flowerImage2, 208, 255, Graphics.LEFT | Graphics.TOP);
        g.drawImage(flowerImage2, 220, 245, Graphics.LEFT | Graphics.TOP);
        g.drawImage(plantsImage, buttonWidth, 320 - plantHeight, Graphics.LEFT | Graphics.TOP);
        g.drawImage(plantsImage2, 240 - buttonWidth - plantWidth, 320 - plantHeight, Graphics.LEFT | Graphics.TOP);
    }

    private void drawArrows(Graphics g) {
        // The arrows sit above and below the menu label at y 266.
        drawImageCenteredX(g, arrowUpImage, 253);
        drawImageCenteredX(g, arrowDownImage, 293);
    }

    private void drawButtons(Graphics g, int i) {
        // The two button images overhang the screen by 3 px at the bottom corners.
        g.drawImage(buttonImage, -3, 320, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(buttonImage, 243, 320, Graphics.RIGHT | Graphics.BOTTOM);
        g.drawImage(okImage, buttonWidth / 2 - okWidth, 320 - buttonHeight / 2 - okHeight / 2 + 2, Graphics.LEFT | Graphics.TOP);
        // Mode 0 labels the right button with exit and any other mode with back, so backImage must
        // be loaded in those modes.
        if (i == 0) {
            g.drawImage(exitImage, 240 - buttonWidth / 2 - exitWidth / 2, 320 - buttonHeight / 2 - exitHeight / 2 + 2, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(backImage, 241 - buttonWidth / 2 - backWidth / 2, 320 - buttonHeight / 2 + 2 - backHeight / 2, Graphics.LEFT | Graphics.TOP);
        }
    }

    private static void drawImageCenteredX(Graphics g, Image image, int y) {
        // Centres an image on the 240 px width, with its top at y.
        g.drawImage(image, 120 - image.getWidth() / 2, y, Graphics.LEFT | Graphics.TOP);
    }

    private String readResource(String s) {
        // If the resource is missing, getResourceAsStream returns null; read then throws
        // NullPointerException, which is caught, close fails and is ignored, and the method
        // returns null.
        InputStream inputstream = getClass().getResourceAsStream(s);
        StringBuffer buffer = new StringBuffer();
        try {
            int i;
            while ((i = inputstream.read()) != -1) {
                // Each byte becomes one char, so a multi-byte character in the file turns into
                // several separate chars.
                buffer.append((char) i);
            }
        } catch (Exception exception) {
            try {
                inputstream.close();
            } catch (Exception exception1) { }
            return null;
        } catch (Error error) {
            try {
                inputstream.close();
            } catch (Exception exception1) { }
            throw error;
        }
        try {
            inputstream.close();
        } catch (Exception exception2) { }
        return buffer.toString();
    }

    private static void drawImageCentered(Graphics g, Image image) {
        // Centres an image on the screen centre (120, 160).
        g.drawImage(image, 120 - image.getWidth() / 2, 160 - image.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
    }

    public final void run() {
        // The loop ends once the midlet is paused, so this thread has to be started again to
        // resume. repaint() only asks for a paint, so the frame rate can be below 50 per second.
        while (!midlet.paused) {
            try {
                repaint();
                Thread.sleep(20L);
            } catch (Exception exception) { }
        }
    }

    // Actions: 0 select, 1 exit/back, 2 left, 3 right, 4 up, 5 down
    public final void keyPressed(int code) {
        // On the start screen any key counts as select.
        if (screenState == 0) {
            handleAction((byte) 0);
            return;
        }
        // Key codes 6 and 7, positive or negative, mean select and back before game actions are
        // checked.
        switch (Math.abs(code)) {
            case 6: {
                handleAction((byte) 0);
                break;
            }
            case 7: {
                handleAction((byte) 1);
                break;
            }
            default: {
                // MIDP number keys have the codes of the characters '0' to '9', so this check
                // ignores them instead of mapping them to game actions.
                if (Character.isDigit((char) code)) {
                    break;
                }
                switch (getGameAction(code)) {
                    case UP:
                        handleAction((byte) 4);
                        break;
                    case LEFT:
                        handleAction((byte) 2);
                        break;
                    case RIGHT:
                        handleAction((byte) 3);
                        break;
                    case DOWN:
                        handleAction((byte) 5);
                        break;
                    case FIRE:
                        handleAction((byte) 0);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void handleAction(byte action) {
        switch (screenState) {
            // Any action on the start screen moves to the music question and drops the start
            // background.
            case 0: {
                bgStartImage = null;
                screenState = 7;
                needsInit = true;
                break;
            }
            case 1: {
                // Select is ignored while the mat is rolling. Each choice drops the menu images
                // that the next screen does not draw: poses keeps the first flower, the title and
                // the background, while intro and credits keep the button and OK images for
                // drawButtons.
                if (action == 0 && !slideDown && !slideUp) {
                    switch (menuIndex) {
                        case 0:
                            arrowDownImage = null;
                            arrowUpImage = null;
                            entryOffset = 0;
                            matImage = null;
                            plantsImage2 = null;
                            plantsImage = null;
                            buttonImage = null;
                            okImage = null;
                            exitImage = null;
                            flowerImage2 = null;
                            screenState = 2;
                            break;
                        case 1:
                            arrowDownImage = null;
                            arrowUpImage = null;
                            matImage = null;
                            flowerImage = null;
                            flowerImage2 = null;
                            plantsImage = null;
                            plantsImage2 = null;
                            screenState = 4;
                            break;
                        case 2:
                            arrowDownImage = null;
                            arrowUpImage = null;
                            matImage = null;
                            flowerImage = null;
                            flowerImage2 = null;
                            plantsImage = null;
                            plantsImage2 = null;
                            screenState = 3;
                            break;
                        case 3:
                            exitApp();
                            break;
                        default:
                            break;
                    }
                    needsInit = true;
                } else if (action == 1) {
                    exitApp();
                } else if (action == 4) {
                    // Up from 0 gives −1, which Java's % leaves at −1, so it is set to 3; down
                    // from 3 gives 4 % 4 = 0.
                    menuIndex -= 1;
                    // A press during the roll-down changes the label without starting a new roll.
                    if (!slideDown) {
                        slideUp = true;
                    }
                } else if (action == 5) {
                    menuIndex += 1;
                    if (!slideDown) {
                        slideUp = true;
                    }
                }
                menuIndex = (byte) (menuIndex % 4);
                if (menuIndex < 0) {
                    menuIndex = 3;
                }
                break;
            }
            case 2: {
                // Left closes an open panel. Otherwise it reopens the panel: the first press marks
                // the time and reloads the current entry, and a second press within 5000 ms goes
                // back one entry, or to the menu from entry 0. A press after that window restarts
                // the timer.
                if (action == 2) {
                    if (showingText) {
                        showingText = false;
                    } else {
                        reloadText = true;
                        showingText = true;
                        questionMode = false;
                        animSpeed = spriteSpeed;
                        // A second press within five seconds goes to the previous entry
                        if (lastBackPressTime == 0L) {
                            markBackTime();
                        } else if (System.currentTimeMillis() - lastBackPressTime < 5000L) {
                            if (entryIndex - 1 < 0) {
                                needsInit = true;
                                screenState = 1;
                                smallFont = null;
                                for (int k2 = 0; k2 < spriteImages.length; k2++) {
                                    spriteImages[k2] = null;
                                }
                                flowerImage = null;
                                arrowRightImage = null;
                                arrowLeftImage = null;
                                backImage = null;
                            } else {
                                entryIndex -= 1;
                                entryOffset -= 1;
                                // Description texts are in row 0 of poseDescriptions, indexed by
                                // entry.
                                textLines = smallFont.wrapText(TextResources.poseDescriptions[0][entryIndex], 170);
                                textLength = (short) textLines.length;
                                textPageIndex = 0;
                            }
                            lastBackPressTime = 0L;
                        } else {
                            lastBackPressTime = 0L;
                            markBackTime();
                        }
                        // Both lists are emptied so the reload rebuilds frame ids and loads the
                        // sheets again.
                        spriteIds.removeAllElements();
                        loadedSprites.removeAllElements();
                    }
                } else if (action == 3) {
                    if (showingText) {
                        showingText = false;
                    } else {
                        reloadText = true;
                        showingText = true;
                        questionMode = false;
                        animSpeed = spriteSpeed;
                        entryIndex++;
                        entryOffset++;
                        spriteIds.removeAllElements();
                        loadedSprites.removeAllElements();
                        // Reaching entries.size() means the last entry has been passed, so the
                        // screen returns to the menu.
                        if (entryIndex != entries.size()) {
                            textLines = smallFont.wrapText(TextResources.poseDescriptions[0][entryIndex], 170);
                            textLength = (short) textLines.length;
                            textPageIndex = 0;
                        } else {
                            needsInit = true;
                            screenState = 1;
                            smallFont = null;
                            for (int k3 = 0; k3 < spriteImages.length; k3++) {
                                spriteImages[k3] = null;
                            }
                            flowerImage = null;
                            arrowRightImage = null;
                            arrowLeftImage = null;
                            backImage = null;
                        }
                    }
                } else if (action == 1) {
                    needsInit = true;
                    screenState = 1;
                    smallFont = null;
                    for (int k4 = 0; k4 < spriteImages.length; k4++) {
                        spriteImages[k4] = null;
                    }
                    flowerImage = null;
                    arrowRightImage = null;
                    arrowLeftImage = null;
                    backImage = null;
                    mat3Image = null;
                } else if (showingText) {
                    showingText = false;
                }
                break;
            }
            // Select and back both start the closing animation; the credits branch in paint
            // changes the screen when it ends.
            case 3: {
                if (action == 0) {
                    transition = true;
                    break;
                }
                if (action == 1) {
                    transition = true;
                }
                break;
            }
            case 4: {
                if (action == 0) {
                    transition = true;
                    break;
                }
                if (action == 1) {
                    // The arrows are dropped early, and the menu set-up loads them again.
                    arrowUpImage = null;
                    arrowDownImage = null;
                    transition = true;
                    break;
                }
                // Paging works only when there is more than one page, and it stops at the first
                // and last pages.
                if (maxIntroPage > 0) {
                    switch (action) {
                        case 4: {
                            if (introPage == 0) {
                                break;
                            }
                            introPage -= 1;
                            break;
                        }
                        case 5: {
                            if (introPage == maxIntroPage) {
                                break;
                            }
                            introPage += 1;
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case 7: {
                if (action == 0) {
                    // The answer is saved in musicOn, which the menu set-up reads to start the
                    // player once.
                    musicOn = true;
                    needsInit = true;
                    screenState = 1;
                    // The background is dropped here, and the menu set-up loads bg_menus.png
                    // again.
                    bgMenusImage = null;
                    break;
                }
                if (action == 1) {
                    musicOn = false;
                    needsInit = true;
                    screenState = 1;
                    bgMenusImage = null;
                }
                break;
            }
            default:
                break;
        }
    }

    private void markBackTime() {
        lastBackPressTime = System.currentTimeMillis();
    }

    /**
     * The player exists only if music was chosen and it could be created, so it is released only
     * in that case.
     */
    private void exitApp() {
        if (musicPlayer != null) {
            try {
                // A failure to stop is ignored, so close still runs.
                musicPlayer.stop();
            } catch (Exception ignored) { }
            musicPlayer.close();
            musicPlayer = null;
        }
        // notifyDestroyed tells the platform the midlet has ended without calling destroyApp,
        // which is why the player is released just above.
        midlet.notifyDestroyed();
    }

    /**
     * New random positions on each call make the stars flicker from frame to frame. Taking %
     * before Math.abs keeps values in range: nextInt() % 40 lies in −39..39, so the absolute value
     * is 0..39.
     */
    private void drawStars(Graphics g, int x, int y) {
        for (int i = 0; i < 1100; i++) {
            randX = Math.abs(random.nextInt() % 40);
            randY = Math.abs(random.nextInt() % 52);
            // The shade grows down the 52-row box: row 0 gives 20 and row 47 gives 255.
            shade = randY * 5 + 20;
            // Rows 48 to 51 would give 260 to 275, so they are clamped to the colour limit of 255.
            if (shade > 255) {
                shade = 255;
            }
            // Red follows the shade, green is 128 plus half of it, and blue stays at 255.
            g.setColor(shade, 128 + (int) (shade * 0.5), 255);
            g.drawLine(x + randX, y + randY, x + randX, y + randY + 2);
        }
        g.setColor(16777215);
        // Then 120 white 2 × 2 dots fall in a 60 × 8 strip that starts 10 px left of the box and
        // 47 px below its top.
        for (int i = 0; i < 120; i++) {
            randX = Math.abs(random.nextInt() % 60);
            randY = Math.abs(random.nextInt() % 8);
            g.drawLine(x - 10 + randX, y + 47 + randY, x - 10 + randX, y + 47 + randY + 1);
            g.drawLine(x - 10 + randX + 1, y + 47 + randY, x - 10 + randX + 1, y + 47 + randY + 1);
        }
    }
}
