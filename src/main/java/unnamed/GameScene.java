/*
 * Runs the game's front end as one Screen. Its paint method switches on screenState across
 * resource loading, a four-part title sequence, the main menu, stage loading, the save and load
 * menus, text pages, a level picker and the exit screens. handleKey stores each key state in
 * keyAction and acts at once on codes 262144 and 524288; any other key stays in keyAction for the
 * next paint, and resetInput clears it so a press acts once. The title animation shares static
 * fade state that startFade sets and drawTransition advances each frame, and it moves sprites in
 * the static spritePositions table. loadResources must have filled resourceStrings and textTable
 * before the loading state runs, since that state copies and draws from them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene
implements Screen {
    /**
     * Copied from GameCanvas when loading finishes. drawTransition uses fontHeight to place the
     * title two font heights above the screen middle.
     */
    public static int fontHeight;
    public static int charWidth;
    /**
     * Selects the paint branch: 0 loading, 2 main menu, 3 stage loading, 4 nothing drawn once the
     * stage screen is pushed, 5 quit confirmation, 7 sound screen, 8 and 9 text screens, 11 level
     * picker, 12 title sequence, 24 save menu, 25 load menu, 26 continue-or-new prompt, 30 store
     * prompt, 31 exit screen. handleKey switches on the same values.
     */
    public int screenState = 0;
    /**
     * Painted on top of the title sequence and the main menu each frame.
     */
    private StarField overlay = new StarField(3);
    /**
     * Checked in the title and menu states to start or stop GameBootstrap.music.
     */
    public static boolean soundOn = false;
    /**
     * The loading state copies every resourceStrings entry into titleTexts, storyTexts and
     * stageNames, so the three arrays hold the same strings.
     */
    private static String[] stageNames;
    public static String[] titleTexts;
    public static String[] storyTexts;
    /**
     * Index 0 is drawn at the top of the backdrop and index 1 is aligned to its bottom edge. Both
     * are loaded in the loading state.
     */
    public static Image[] tileImages = new Image[2];
    public GameScreen gameScreen;
    /**
     * Static, so it is created once with the class and shared by every GameScene.
     */
    public static GameMenu2 uiRenderer = new GameMenu2();
    /**
     * Holds one record store name per save slot, in slot order. The loading state opens each one
     * as a RecordStorage.
     */
    private static String[] saveStoreNames = new String[]{"HyS60A1.1", "HyS60B1.1", "HyS60C1.1"};
    private static RecordStorage[] saveSlots;
    /**
     * Index into saveSlots, from 0 to 2. The save menu starts at 1 and its keys cycle only between
     * 1 and 2, while the load menu cycles through all three.
     */
    private int selectedSlot;
    /**
     * Created by the first constructor and shared by all instances. Saving and loading read and
     * write its data.
     */
    public static BattleScene player;
    /**
     * Frame countdown shared by the title states, the save delay and the ending backdrop.
     */
    private int timer;
    /**
     * Filled by loadResources from the first data file.
     */
    private static String[] resourceStrings;
    /**
     * Filled by loadResources from the second data file. Menus and prompts draw its entries by
     * fixed index.
     */
    public static String[] textTable;
    /**
     * Built by loadResources. Entry 2 is a fixed string, entries 0 and 1 come from textTable[1]
     * and textTable[2], and each entry from 3 on comes from textTable at its own index.
     */
    private static String[] menuItems = new String[8];
    /**
     * Overlay alpha from 0 to 255, used as the top byte of an ARGB fill over fadeColor. At 255 the
     * overlay covers the screen fully.
     */
    private static int fadeAlpha = 255;
    /**
     * Amount fadeAlpha moves per frame. startFade sets it.
     */
    private static int fadeStep = 0;
    private static int fadeColor = 0;
    private static boolean fadeIn;
    /**
     * Selects which title sequence runs, from 0 to 3. Paint state 12 switches on it, and
     * transitionParam picks the titleTexts entry.
     */
    private int transitionType;
    private int transitionPhase;
    private int transitionParam;
    private int transitionSpeed;
    private boolean transitionHold;
    /**
     * Step of drawTransition: 0 the title fades in, 1 the title holds and then darkens, 2 the
     * sprites fade in, 5 the sprites fade out, and 7 shows the backdrop under a clearing white
     * overlay. startTransition resets it to 0.
     */
    private int animState;
    private int frameCounter;
    /**
     * Frame count of the backdrop animation, incremented in drawBackdrop. Each sprite and
     * introAnim appear once it passes their threshold, and resetPositions jumps it to 100.
     */
    private int introFrame;
    /**
     * Loaded only while it is still null, so every instance shares one copy.
     */
    private static SpriteSheet introAnim = null;
    /**
     * Rows 0 to 3 hold the backdrop positions of sprites 0 to 3 (set 0), and rows 4 to 7 hold
     * their title-sequence positions (set 1). drawIntroSprite moves rows in place. resetPositions
     * rewrites only rows 0 to 3.
     */
    private static final int[][] spritePositions = new int[][]{{-65, 30}, {-150, 153}, {311, 160}, {-94, 185}, {-100, 30}, {-150, 153}, {311, 160}, {-94, 185}};
    public static TileSprite[] sprites = new TileSprite[4];
    /**
     * Frame 69 of this sprite, repeated, forms the main menu bar.
     */
    private static TileSprite logoSprite;
    /**
     * Next section number passed to GameBootstrap.loadSection. It is incremented on every loading
     * frame.
     */
    private int loadStep = 0;
    /**
     * Frame counter of the stage-loading screen. drawFade draws the closing squares while it is
     * between 0 and 20, and paint starts the loading steps once it reaches 10.
     */
    public int sceneTimer;
    /**
     * Set once the loading steps begin. It stops drawFade from drawing or counting.
     */
    private boolean sceneDone;
    /**
     * Loading step, incremented once per frame after sceneTimer reaches 10. Steps 0, 7 and 15 do
     * the work, and from 65 on the screen waits for key 16.
     */
    private int sceneStep;
    /**
     * Stays -1 until a stage is chosen. The level picker keeps it between 0 and 49.
     */
    public static int stageNumber;
    /**
     * Passed to GameScreen.startLevel at step 15 of stage loading, together with spawnX and
     * spawnY.
     */
    private int startMode;
    public static int spawnX;
    public static int spawnY;
    /**
     * Set from RandomUtil.sharedNextInt(8) on each resetStage.
     */
    public int loadingTextIndex;
    public static String stageName;
    /**
     * Column 3 of the matched scene row. A value of 100 or more skips marking the stage as opened.
     */
    private static int stageIndex;
    /**
     * Once true, the stage is no longer painted behind the loading screen.
     */
    private static boolean firstStageEntered = false;
    /**
     * Last key state from handleKey. Paint branches read it, and resetInput clears it.
     */
    private int keyAction;
    private static String[] creditLines = new String[]{"\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053", "wap.games.example"};
    /**
     * Loaded the first time the exit screen is drawn, then kept.
     */
    private Image lastImage;
    /**
     * Set by startNewGame. It is cleared when the loaded stage is entered or when a save runs.
     */
    private static boolean newGamePending;
    /**
     * Main menu position. The up and down keys wrap it within 0 to menuCount - 1.
     */
    public int menuCursor;
    public static byte menuCount = 7;
    /**
     * Text of the help or about page. drawTextPage splits it into lines at carriage returns.
     */
    private String pageText = "";
    /**
     * drawTextPage only ever sets this to a multiple of textLayout[1].
     */
    private int textScroll;
    private static int[] textLayout = new int[5];
    /**
     * Current page number, counted from 1. It is shared across instances and reset to 1 by
     * openTextPage.
     */
    private static int textPage = 1;
    /**
     * An 18 by 18 ARGB image built from colorA in the loading state. comboShadeImage is built the
     * same way from colorB.
     */
    public static Image cooldownImage;
    /**
     * A 240 by 16 strip built from colorC. drawShade tiles it vertically.
     */
    private static Image shadeImage;
    public static Image comboShadeImage;
    /**
     * 324 is 18 * 18, the size of the two square images, and 3840 is 240 * 16, the size of the
     * strip.
     */
    private int boxPixelCount;
    private int stripPixelCount;
    private int[] pixelsA;
    private int[] pixelsB;
    private int[] pixelsC;
    /**
     * ARGB fill values for pixelsA, pixelsB and pixelsC, in that order.
     */
    private static int colorA = -864551053;
    private static int colorB = -1216505201;
    private static int colorC = -1929379841;
    /**
     * Step size of the level picker. Key 512 toggles it between 1 and 10.
     */
    private int levelStep = 1;
    /**
     * Play time carried in the save summary. saveProgress adds the whole minutes since startTime.
     */
    private static int playHours;
    /**
     * One cached three-byte record 2 per slot, holding hours, minutes and the stage id.
     */
    private static byte[][] slotSummaries;
    private static int playMinutes;
    private static long startTime;
    /**
     * Whether each slot holds record 1. loadSaveSlots refreshes it.
     */
    private boolean[] slotExists;
    /**
     * Shared sub-step of the save and load menus: 0 choosing a slot, 1 confirming, and 2 saving,
     * which only the save menu uses.
     */
    private static int subState = 0;
    /**
     * Reused to build slot labels, so no new buffer is made each frame.
     */
    private static StringBuffer textBuffer = new StringBuffer();
    /**
     * Frames the message is still shown. drawMessageText counts it down on every call.
     */
    private int messageTimer;
    private String message;
    private int messageOutlineColor;
    private int messageTextColor;
    private static final int[][] OFF = new int[][]{{86, 10}, {142, 73}, {21, 80}, {96, 105}};

    /**
     * Resets animState and frameCounter so drawTransition starts at its title fade-in. param
     * indexes titleTexts, and hold becomes its hold flag.
     */
    private void startTransition(int type, int param, int speed, int ignored, boolean hold) {
        this.transitionType = type;
        this.transitionParam = param;
        this.transitionSpeed = speed;
        this.transitionPhase = 1;
        this.animState = 0;
        this.transitionHold = hold;
        this.frameCounter = 0;
    }

    /**
     * Draws one frame of a title sequence for titleTexts[index] and returns true once the sequence
     * is over, so the caller can start the next one. A run goes through states 0, 1, 2 and 5, and
     * through 7 as well when hold is true. Each state ends when the shared fadeAlpha crosses its
     * limit or timer runs out, and each ending calls startFade for the next state.
     */
    private boolean drawTransition(Graphics graphics, int index, boolean hold) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        switch (this.animState) {
            case 0: {
                GameScene.drawCenteredLine(graphics, titleTexts[index], 120, 160 - (GameScene.fontHeight << 1), 220, 15467, 3066583, 17);
                this.overlay.paint(graphics);
                DrawUtil.fillRegion(graphics, 0, 0, 240, 320, fadeAlpha << 24 | fadeColor);
                // Worked example: after startFade(0, true, 20), fadeStep is 12. Alpha 255 then
                // drops by 12 per frame and goes below 0 on the 22nd frame, which ends state 0.
                if ((fadeAlpha -= fadeStep) < 0) {
                    fadeAlpha = 0;
                    this.animState = 1;
                    this.timer = 80;
                }
                break;
            }
            case 1: {
                GameScene.drawCenteredLine(graphics, titleTexts[index], 120, 160 - (GameScene.fontHeight << 1), 220, 15467, 3066583, 17);
                this.overlay.paint(graphics);
                DrawUtil.fillRegion(graphics, 0, 0, 240, 320, fadeAlpha << 24 | fadeColor);
                // Over the last 15 timer values the overlay darkens again by fadeStep per frame.
                // With fadeStep 17 that adds up to 15 * 17 = 255, so the screen is fully dark when
                // state 2 starts.
                if (this.timer < 15) {
                    fadeAlpha = fadeAlpha + fadeStep;
                }
                // timer is tested before it drops, so a timer of 80 gives 81 frames in this state.
                if (this.timer-- == 0) {
                    this.animState = 2;
                    GameScene.startFade(0, true, 5);
                }
                break;
            }
            case 2: {
                ++this.frameCounter;
                graphics.setClip(0, 0, 240, 320);
                switch (index) {
                    case 0: {
                        this.drawIntroSprite(graphics, 1, 1, 30, 0, 1, 1000);
                        break;
                    }
                    case 1: {
                        this.drawIntroSprite(graphics, 2, 1, 30, 0, -1, 1000);
                        break;
                    }
                    case 2: {
                        this.drawIntroSprite(graphics, 0, 1, 30, 10, 1, 1000);
                        break;
                    }
                    case 3: {
                        this.drawIntroSprite(graphics, 3, 1, 30, 0, 1, 1000);
                    }
                }
                graphics.setClip(0, 70, 240, 100);
                graphics.setClip(0, 0, 240, 320);
                this.overlay.paint(graphics);
                DrawUtil.fillRegion(graphics, 0, 0, 240, 320, fadeAlpha << 24 | fadeColor);
                // Above 180 the alpha drops twice as fast. With fadeStep 51 from startFade(0,
                // true, 5), alpha 255 becomes 153, 102, 51, 0 and then -51, which ends the state.
                fadeAlpha = fadeAlpha > 180 ? (fadeAlpha -= fadeStep << 1) : (fadeAlpha -= fadeStep);
                if (fadeAlpha < 0) {
                    fadeAlpha = 0;
                    this.animState = 5;
                    // With hold, the sprites then fade out to white at fadeStep 15. Without it,
                    // they fade to black at fadeStep 25.
                    if (hold) {
                        GameScene.startFade(0xFFFFFF, false, 17);
                        break;
                    }
                    GameScene.startFade(0, false, 10);
                }
                break;
            }
            case 5: {
                ++this.frameCounter;
                graphics.setClip(0, 0, 240, 320);
                switch (index) {
                    case 0: {
                        this.drawIntroSprite(graphics, 1, 1, 30, 0, 1, 1000);
                        break;
                    }
                    case 1: {
                        this.drawIntroSprite(graphics, 2, 1, 30, 0, -1, 1000);
                        break;
                    }
                    case 2: {
                        this.drawIntroSprite(graphics, 0, 1, 30, 10, 1, 1000);
                        break;
                    }
                    case 3: {
                        this.drawIntroSprite(graphics, 3, 1, 30, 0, 1, 1000);
                    }
                }
                graphics.setClip(0, 0, 240, 320);
                this.overlay.paint(graphics);
                DrawUtil.fillRegion(graphics, 0, 0, 240, 320, fadeAlpha << 24 | fadeColor);
                // Worked example without hold: fadeStep 25 raises alpha from 0 to 200 in steps of
                // 25, and the next frame adds 50 to reach 250. That passes 200 on the ninth frame,
                // so alpha snaps to 255 and the method returns true.
                fadeAlpha = fadeAlpha > 180 ? (fadeAlpha += fadeStep << 1) : (fadeAlpha += fadeStep);
                if (fadeAlpha > 200) {
                    fadeAlpha = 255;
                    // Only the hold sequence goes on to state 7. There a white overlay clears over
                    // the backdrop, and the method returns true after 51 frames, because timer
                    // drops before its check.
                    if (hold) {
                        this.animState = 7;
                        GameScene.startFade(0xFFFFFF, true, 15);
                        this.timer = 50;
                        break;
                    }
                    return true;
                }
                break;
            }
            case 7: {
                this.drawBackdrop(graphics);
                --this.timer;
                DrawUtil.fillRegion(graphics, 0, 0, 240, 320, fadeAlpha << 24 | fadeColor);
                if ((fadeAlpha -= fadeStep) > 0) {
                    fadeAlpha -= fadeStep;
                }
                if (fadeAlpha < 0) {
                    fadeAlpha = 0;
                }
                if (this.timer < 0) {
                    this.animState = 4;
                    return true;
                }
            }
        }
        // Blinks textTable[0] at the bottom of the screen. frameCount % 15 above 5 shows it on 9
        // of every 15 frames, and it does not appear before frame 11 after loading resets
        // frameCount. It is hidden during the backdrop state and the hold fade to white.
        if (this.animState != 7 && (this.animState != 5 || !hold) && GameCanvas.getInstance().frameCount % 15 > 5 && GameCanvas.getInstance().frameCount > 10) {
            graphics.setColor(4737096);
            graphics.drawString(textTable[0], 120, 314, 33);
        }
        return false;
    }

    /**
     * Draws the two tile images and then backdrop sprites 0 to 3. Each sprite appears once
     * introFrame passes its threshold (12, 3, 7 and 15) and slides until frame 16, 8, 13 or 19.
     * introAnim starts after frame 19.
     */
    private void drawBackdrop(Graphics graphics) {
        graphics.drawImage(tileImages[0], 0, 350, 36);
        graphics.drawImage(tileImages[0], 0, 0, 20);
        // Anchored TOP | LEFT (20) at 320 minus the image height, so its bottom edge meets the
        // screen bottom.
        graphics.drawImage(tileImages[1], 0, 320 - tileImages[1].getHeight(), 20);
        ++this.introFrame;
        if (this.introFrame > 12) {
            this.drawIntroSprite(graphics, 0, 0, 37, 20, 1, 16);
        }
        if (this.introFrame > 3) {
            this.drawIntroSprite(graphics, 1, 0, 63, 0, 1, 8);
        }
        if (this.introFrame > 7) {
            this.drawIntroSprite(graphics, 2, 0, 66, 0, -1, 13);
        }
        if (this.introFrame > 15) {
            this.drawIntroSprite(graphics, 3, 0, 50, 0, 1, 19);
        }
        if (this.introFrame > 19) {
            // Plays frame 0 of introAnim one part per call, then holds the last part. introFrame
            // 25 gives part 6, clamped to count - 1 when frame 0 has fewer parts.
            int part = this.introFrame - 19;
            if (part >= introAnim.getFramePartCount(0)) {
                part = introAnim.getFramePartCount(0) - 1;
            }
            introAnim.paintFrame(graphics, 117, 65, 0, part, 0);
        }
    }

    /**
     * Draws sprite index at row index + set*4 of spritePositions, then moves that row by
     * stepX*direction in x and stepY in y while introFrame is below untilFrame. Drawing comes before the move, so the first frame shows
     * the start position. The move writes into the shared static table, so positions persist
     * between calls and between instances.
     */
    private void drawIntroSprite(Graphics graphics, int index, int set, int stepX, int stepY, int direction, int untilFrame) {
        GameScene.sprites[index].drawFrame(graphics, GameScene.spritePositions[index + set * 4][0], GameScene.spritePositions[index + set * 4][1], 1, 0);
        if (this.introFrame < untilFrame) {
            GameScene.spritePositions[index + set * 4][0] = GameScene.spritePositions[index + set * 4][0] + stepX * direction;
            int[] position = GameScene.spritePositions[index + set * 4];
            position[1] = position[1] + stepY;
        }
    }

    /**
     * Draws one frame for screenState. In the interactive states it also acts on keyAction or
     * polls KeyQueue. Any Exception is printed and caught here, so it does not leave paint.
     */
    public final void paint(Graphics graphics) {
        int n;
        try {
            switch (this.screenState) {
                case 0: {
                    // loadSection is called with 0, 1, 2 ..., once per frame, until it returns
                    // true. loadStep also drives the progress bar out of 10.
                    if (GameBootstrap.loadSection(this.loadStep++)) {
                        // Reached on the frame when loadSection reports the last section, so this
                        // block runs once.
                        GameScene.saveSlots = new RecordStorage[3];
                        for (int i = 0; i < 3; ++i) {
                            GameScene.saveSlots[i] = new RecordStorage(saveStoreNames[i], 2);
                        }
                        GameScene.titleTexts = new String[GameScene.resourceStrings.length];
                        GameScene.storyTexts = new String[GameScene.resourceStrings.length];
                        GameScene.stageNames = new String[GameScene.resourceStrings.length];
                        for (int k = 0; k < GameScene.resourceStrings.length; ++k) {
                            GameScene.titleTexts[k] = GameScene.resourceStrings[k];
                            GameScene.storyTexts[k] = GameScene.resourceStrings[k];
                            GameScene.stageNames[k] = GameScene.resourceStrings[k];
                        }
                        // An IOException is printed and loading carries on, so the images after
                        // the failing one stay unset.
                        try {
                            tileImages[0] = Image.createImage("/res/tile/b1.png");
                            tileImages[1] = Image.createImage("/res/tile/m1.png");
                            GameScene.sprites[0] = (TileSprite)ResourceManager2.getInstance().acquire("/spt/110.xsp");
                            GameScene.sprites[1] = (TileSprite)ResourceManager2.getInstance().acquire("/spt/106.xsp");
                            GameScene.sprites[2] = (TileSprite)ResourceManager2.getInstance().acquire("/spt/101.xsp");
                            GameScene.sprites[3] = (TileSprite)ResourceManager2.getInstance().acquire("/spt/100.xsp");
                            if (GameScene.introAnim == null) {
                                introAnim = (SpriteSheet)ResourceManager2.getInstance().acquire("/ani/80.xan");
                            }
                            GameScene.logoSprite = (TileSprite)ResourceManager2.getInstance().acquire("/spt/75.xsp");
                        }
                        catch (IOException iOException) {
                            iOException.printStackTrace();
                        }
                        this.boxPixelCount = 324;
                        this.stripPixelCount = 3840;
                        this.pixelsA = new int[this.boxPixelCount];
                        this.pixelsB = new int[this.boxPixelCount];
                        this.pixelsC = new int[this.stripPixelCount];
                        for (int i = 0; i < this.boxPixelCount; ++i) {
                            this.pixelsA[i] = colorA;
                            this.pixelsB[i] = colorB;
                        }
                        for (int i = 0; i < this.stripPixelCount; ++i) {
                            this.pixelsC[i] = colorC;
                        }
                        // processAlpha is true, so the alpha byte of each ARGB value is kept when
                        // drawing.
                        cooldownImage = Image.createRGBImage(this.pixelsA, 18, 18, true);
                        comboShadeImage = Image.createRGBImage(this.pixelsB, 18, 18, true);
                        shadeImage = Image.createRGBImage(this.pixelsC, 240, 16, true);
                        this.pixelsC = null;
                        this.pixelsA = null;
                        this.pixelsB = null;
                        // Hands off to the title sequence: state 12, a black fade-in over 20
                        // steps, and sequence 0 on titleTexts[0].
                        this.screenState = 12;
                        GameScene.startFade(0, true, 20);
                        this.startTransition(0, 0, 4, 1, false);
                        // frameCount restarts here, so the blinking prompt in drawTransition waits
                        // its 10 frames from this point.
                        GameCanvas.getInstance().frameCount = 0;
                        GameCanvas.getInstance();
                        GameScene.fontHeight = GameCanvas.fontHeight;
                        GameCanvas.getInstance();
                        GameScene.charWidth = GameCanvas.charWidth;
                        System.gc();
                    }
                    // The loading screen is drawn every frame, including the frame that switches
                    // state.
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0xFFFF00);
                    graphics.drawString(textTable[183], 120, 245, 33);
                    GameMenu2.drawProgressBar(graphics, 250, 160, 240, this.loadStep, 10, 16775472);
                    break;
                }
                case 2: {
                    // With sound off, the menu stops any music that is still playing.
                    if (!GameScene.soundOn && GameBootstrap.music.isPlaying()) {
                        GameMenu2.stopMusic();
                    }
                    this.drawBackdrop(graphics);
                    // Frame 69 is drawn four times side by side to form the bar that the current
                    // item is printed on.
                    GameScene.logoSprite.drawFrame(graphics, 113, 270, 69, 0);
                    GameScene.logoSprite.drawFrame(graphics, 92, 270, 69, 0);
                    GameScene.logoSprite.drawFrame(graphics, 69, 270, 69, 0);
                    GameScene.logoSprite.drawFrame(graphics, 170, 270, -2147483579, 0);
                    // Default item color. Item 2 is drawn in 0xFF0000 instead.
                    n = 9391104;
                    if (this.menuCursor == 2) {
                        n = 0xFF0000;
                    }
                    // Centers the label vertically in the bar. For a bar 30 pixels high and a font
                    // 16 pixels high, y = 270 + 7 + 1 = 278.
                    DrawUtil.drawOutlinedString(graphics, menuItems[this.menuCursor], 120, 270 + (GameScene.logoSprite.getFrameHeight(69) - GameBootstrap.fontHeight) / 2 + 1, 17, n, 16775472);
                    this.overlay.paint(graphics);
                    // Keys 1 and 4 move up and keys 2 and 8 move down, with wrapping: moving up
                    // from 0 goes to menuCount - 1, which is 6.
                    switch (this.keyAction) {
                        case 1: 
                        case 4: {
                            --this.menuCursor;
                            if (this.menuCursor < 0) {
                                this.menuCursor = menuCount - 1;
                            }
                            this.resetInput();
                            break;
                        }
                        case 2: 
                        case 8: {
                            ++this.menuCursor;
                            if (this.menuCursor >= menuCount) {
                                this.menuCursor = 0;
                            }
                            this.resetInput();
                            break;
                        }
                        case 16: {
                            this.handleMainMenu();
                        }
                    }
                    this.drawMessageText(graphics);
                    break;
                }
                case 3: {
                    // The loading work waits until sceneTimer reaches 10, the frame where drawFade
                    // has fully closed its squares. Until then only drawFade runs.
                    if (this.sceneTimer >= 10) {
                        this.sceneDone = true;
                        // The scene is painted under the loading UI only at steps 30 and 45 to 60,
                        // and only until the first confirm sets firstStageEntered.
                        if (!firstStageEntered && (this.sceneStep == 30 || this.sceneStep >= 45 && this.sceneStep <= 60)) {
                            this.gameScreen.paint(graphics);
                            graphics.setClip(0, 0, 240, 320);
                        }
                        uiRenderer.drawLoadingScreen(graphics);
                        GameMenu2.drawProgressBar(graphics, 250, 160, 240, this.sceneStep, 65, 16775472);
                        // Step 0 frees the previous GameScreen. Step 7 then builds the new one
                        // from /res/scene/<stageNumber>.xsn and hands it to ScriptManager. The
                        // steps in between only advance the progress bar.
                        if (this.sceneStep == 0) {
                            if (this.gameScreen != null) {
                                this.gameScreen.release();
                                this.gameScreen = null;
                            }
                        } else if (this.sceneStep == 7) {
                            this.gameScreen = new GameScreen("/res/scene/" + GameScene.stageNumber + ".xsn", 61, 0);
                            ScriptManager.getInstance().setEngine(this.gameScreen);
                            this.gameScreen.load(this.gameScreen.path);
                            GameWorld.setController(player);
                        } else if (this.sceneStep == 15) {
                            this.gameScreen.readActors();
                            this.gameScreen.startLevel(player, this.startMode, GameScene.spawnX, GameScene.spawnY);
                            this.gameScreen.onEnter();
                            GameScreen.setGame(this);
                            GameMenu2.stopMusic();
                            GameScreen.setupPlayer();
                            System.gc();
                        } else if (this.sceneStep >= 65) {
                            uiRenderer.loadingDone = 1;
                            n = this.keyAction;
                            if (n == 16) {
                                this.screenState = 4;
                                uiRenderer.loadingDone = 0;
                                uiRenderer.clearScreenKeys();
                                this.gameScreen.playMusic();
                                GameCanvas.getInstance().pushScreen(this.gameScreen);
                                GameScene.newGamePending = false;
                                uiRenderer.resetScroll();
                                // Shows textTable[19] when the scene's level is more than one
                                // above the player's level.
                                if (this.gameScreen.sceneLevel > GameScreen.getPlayer().level + 1) {
                                    uiRenderer.addScrollText(textTable[19], 0, 0xFFFFFF);
                                }
                                this.screenState = 4;
                                this.sceneTimer = 10;
                                this.sceneDone = false;
                                GameScene.firstStageEntered = true;
                                // Clears the key queue after the push, so the confirming press is
                                // not left queued.
                                KeyQueue.getInstance().reset();
                            }
                        }
                        ++this.sceneStep;
                    }
                    // Called every frame. Once sceneDone is set, it does nothing.
                    this.drawFade(graphics);
                    break;
                }
                case 4: {
                    break;
                }
                case 5: {
                    GameMenu2.drawTwoLineDialog(graphics, "", "\u786e\u5b9a\u9000\u51fa\u6e38\u620f\uff1f");
                    break;
                }
                case 7: {
                    uiRenderer.drawSoundScreen(graphics);
                    break;
                }
                case 8: {
                    uiRenderer.drawTextScreen(graphics, 1);
                    break;
                }
                case 9: {
                    uiRenderer.drawTextScreen(graphics, 2);
                    break;
                }
                case 10: {
                    break;
                }
                case 11: {
                    DrawUtil.clearScreen(graphics, 0, 0, 240, 320, 0);
                    graphics.setColor(255);
                    graphics.drawRect(30, 20, 180, 270);
                    if (GameCanvas.getInstance().frameCount % 8 > 3) {
                        graphics.drawString("[  Level " + GameScene.stageNumber + "   ]", 120, 160, 17);
                    } else {
                        graphics.drawString("[   Level " + GameScene.stageNumber + "    ]", 120, 160, 17);
                    }
                    // Level picker: keys 1 and 2 move stageNumber by levelStep and wrap within 0
                    // to 49. With a step of 10, moving down from 3 goes to 49 and moving up from
                    // 45 goes to 0.
                    switch (n = KeyQueue.getInstance().getKeyState()) {
                        case 1: {
                            if (GameScene.stageNumber - this.levelStep >= 0) {
                                GameScene.stageNumber -= this.levelStep;
                            } else {
                                GameScene.stageNumber = 49;
                            }
                            KeyQueue.getInstance().clearKeyState();
                            break;
                        }
                        case 2: {
                            if (GameScene.stageNumber + this.levelStep < 50) {
                                GameScene.stageNumber += this.levelStep;
                            } else {
                                GameScene.stageNumber = 0;
                            }
                            KeyQueue.getInstance().clearKeyState();
                            break;
                        }
                        case 512: {
                            if (this.levelStep == 1) {
                                this.levelStep = 10;
                            } else {
                                this.levelStep = 1;
                            }
                            KeyQueue.getInstance().clearKeyState();
                            break;
                        }
                        // Key 16 starts the chosen stage at spawn 37, 150 in mode 0, then
                        // recomputes the player's stats.
                        case 16: {
                            GameWorld.clearRemoved();
                            this.startStage(GameScene.stageNumber, 37, 150, 0);
                            player.recalcStats(true);
                            KeyQueue.getInstance().clearKeyState();
                        }
                    }
                    break;
                }
                case 12: {
                    // Restarts the title music only when sound is on and nothing is playing.
                    if (GameScene.soundOn && !GameBootstrap.music.isPlaying()) {
                        GameBootstrap.music.stop();
                        GameBootstrap.music.play(0, -1);
                        GameBootstrap.music.resetVolume(80);
                    }
                    // The four title sequences run in order, each started when the previous one
                    // returns true: types 0 to 3 with titleTexts 0 to 3. Only the last is started
                    // with hold true, so only it ends with the white fade over the backdrop.
                    switch (this.transitionType) {
                        case 0: {
                            if (this.drawTransition(graphics, this.transitionParam, this.transitionHold)) {
                                GameScene.startFade(0, true, 15);
                                this.startTransition(1, 1, 5, 1, false);
                            }
                            break;
                        }
                        case 1: {
                            if (this.drawTransition(graphics, this.transitionParam, this.transitionHold)) {
                                GameScene.startFade(0, true, 15);
                                this.startTransition(2, 2, 6, 1, false);
                            }
                            break;
                        }
                        case 2: {
                            if (this.drawTransition(graphics, this.transitionParam, this.transitionHold)) {
                                GameScene.startFade(0, true, 15);
                                this.startTransition(3, 3, 7, 1, true);
                            }
                            break;
                        }
                        case 3: {
                            if (this.drawTransition(graphics, this.transitionParam, this.transitionHold)) {
                                // After the last sequence, resetPositions switches to the main
                                // menu.
                                this.resetPositions();
                            }
                        }
                    }
                    // Key 512 skips the rest of the title sequence and goes straight to the main
                    // menu.
                    n = KeyQueue.getInstance().pollKey();
                    switch (n) {
                        case 512: {
                            this.resetPositions();
                            KeyQueue.getInstance().clearKeyState();
                        }
                    }
                    break;
                }
                case 24: {
                    GameCanvas.getInstance();
                    // Centers a width of charWidth * 10 + 25. With charWidth 12 the margin is (240
                    // - 120 - 25) >> 1 = 47.
                    int margin = 240 - GameCanvas.charWidth * 10 - 25 >> 1;
                    GameMenu2.drawPanel(graphics, 0, 0, 240, 320, GameMenu2.panelColors, 15917006, true, false, true);
                    GameScreen.hudSprite.drawFrame(graphics, -3, -5, 72, 0);
                    GameScreen.hudSprite.drawFrame(graphics, 243, -5, -2147483576, 0);
                    GameScene.drawCornerFrames(graphics, 88, 87);
                    this.drawSlots(graphics, margin, 37, true);
                    // In subState 1 the prompt depends on whether the slot already holds a save.
                    // timer is held at 10, so the save runs on the 11th frame of subState 2.
                    switch (subState) {
                        case 1: {
                            if (!this.slotExists[this.selectedSlot]) {
                                DrawUtil.drawOutlinedString(graphics, textTable[8], 120, 286, 33, 16776960, 6106643);
                            } else {
                                DrawUtil.drawOutlinedString(graphics, textTable[9], 120, 286, 33, 16776960, 16711680);
                            }
                            this.timer = 10;
                            break;
                        }
                        case 2: {
                            // showMessage runs on every saving frame and restarts its timer each
                            // time, so the message stays up until the save is done.
                            this.showMessage(textTable[10], 2374762, 16711125);
                            // When timer runs out, the slot is written from the player's current
                            // position, the summaries are reloaded, and the menu returns to
                            // choosing with textTable[11] shown.
                            if (this.timer-- == 0) {
                                if (GameScene.newGamePending) {
                                    GameScene.newGamePending = false;
                                }
                                GameMenu2.gameScene.saveProgress(this.selectedSlot, player.posX, player.posY);
                                this.loadSaveSlots();
                                GameScene.subState = 0;
                                this.resetInput();
                                this.showMessage(textTable[11], 2374762, 16711125);
                            }
                        }
                    }
                    this.drawMessageText(graphics);
                    switch (this.keyAction) {
                        // Left from slot 1 wraps to 2 and right from 2 wraps to 1, so slot 0
                        // cannot be picked in this menu.
                        case 4: {
                            switch (GameScene.subState) {
                                case 0: {
                                    if (this.selectedSlot > 1) {
                                        --this.selectedSlot;
                                    } else {
                                        this.selectedSlot = 2;
                                    }
                                }
                            }
                            this.resetInput();
                            break;
                        }
                        case 8: {
                            switch (GameScene.subState) {
                                case 0: {
                                    if (this.selectedSlot < 2) {
                                        ++this.selectedSlot;
                                    } else {
                                        this.selectedSlot = 1;
                                    }
                                }
                            }
                            this.resetInput();
                            break;
                        }
                        // Key 16 steps from choosing to confirming, then from confirming to
                        // saving.
                        case 16: {
                            GameScene.advanceSubState();
                            this.resetInput();
                        }
                    }
                    break;
                }
                case 25: {
                    this.drawLoadMenu(graphics);
                    this.drawMessageText(graphics);
                    switch (this.keyAction) {
                        // In the load menu, left and right wrap through all three slots.
                        case 4: {
                            switch (GameScene.subState) {
                                case 0: {
                                    if (this.selectedSlot > 0) {
                                        --this.selectedSlot;
                                    } else {
                                        this.selectedSlot = 2;
                                    }
                                }
                            }
                            this.resetInput();
                            break;
                        }
                        case 8: {
                            switch (GameScene.subState) {
                                case 0: {
                                    if (this.selectedSlot < 2) {
                                        ++this.selectedSlot;
                                    } else {
                                        this.selectedSlot = 0;
                                    }
                                }
                            }
                            this.resetInput();
                            break;
                        }
                        // The first key 16 confirms the slot and the second press loads it.
                        case 16: {
                            this.loadSelectedSlot();
                            this.resetInput();
                        }
                    }
                    break;
                }
                case 26: {
                    GameMenu2.drawPanel(graphics, 0, 0, 240, 320, GameMenu2.panelColors, 15917006, true, false, true);
                    GameScreen.hudSprite.drawFrame(graphics, -3, -5, 72, 0);
                    GameScreen.hudSprite.drawFrame(graphics, 243, -5, -2147483576, 0);
                    GameScene.drawCornerFrames(graphics, 88, 87);
                    // Shown for New Game when a save already exists. Key 16 opens the load menu,
                    // and key 524288 in handleKey starts a new game.
                    DrawUtil.drawOutlinedString(graphics, textTable[12], 120, 110, 17, 16769208, 6106643);
                    this.drawMessageText(graphics);
                    switch (this.keyAction) {
                        case 16: {
                            this.showLoadMenu();
                        }
                    }
                    break;
                }
                case 30: {
                    DrawUtil.clearScreen(graphics, 0, 0, 240, 320, 0);
                    graphics.setClip(0, 0, 240, 320);
                    // Key 16 opens the store. Key 524288 in handleKey goes back to the main menu.
                    GameScene.drawCenteredLine(graphics, "\u662f\u5426\u8fdb\u5165\u66f4\u591a\u6e38\u620f\uff1f", 120, 130, 180, 16724655, 16773566, 17);
                    GameScene.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
                    switch (KeyQueue.getInstance().getKeyState()) {
                        case 16: {
                            this.openStore();
                        }
                    }
                    break;
                }
                case 31: {
                    if (GameBootstrap.music.isPlaying()) {
                        GameBootstrap.music.stop();
                    }
                    DrawUtil.clearScreen(graphics, 0, 0, 240, 320, 0);
                    graphics.setClip(0, 0, 240, 320);
                    if (this.lastImage == null) {
                        try {
                            this.lastImage = Image.createImage("/res/other/last.png");
                        }
                        catch (IOException iOException) {
                            iOException.printStackTrace();
                        }
                    }
                    // (240 - width) >> 1 centers the image horizontally: a width of 200 gives x
                    // 20. The height is centered the same way.
                    graphics.drawImage(this.lastImage, 240 - this.lastImage.getWidth() >> 1, 320 - this.lastImage.getHeight() >> 1, 0);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0xFFFFFF);
                    for (int i = 0; i < GameScene.creditLines.length; ++i) {
                        graphics.drawString(GameScene.creditLines[i], 120, 130 + i * 20, 17);
                    }
                    GameScene.drawSoftKeys(graphics, "\u786e\u5b9a", "\u9000\u51fa");
                    break;
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /** Draws the closing grid of black squares while a stage is loading. */
    public final void drawFade(Graphics graphics) {
        if (!this.sceneDone) {
            if (this.sceneTimer <= 20 && this.sceneTimer >= 0) {
                // abs is 10 at timer 0 and at timer 20, and 0 at timer 10. At timer 5, abs is 5,
                // so each square is 15 pixels wide and starts 5 pixels into its 30-pixel cell. At
                // timer 10 the 9 by 11 squares cover 270 by 330 pixels, the whole screen.
                int abs = Math.abs(10 - this.sceneTimer);
                for (int i = 0; i < 9; ++i) {
                    for (int k = 0; k < 11; ++k) {
                        graphics.setColor(0);
                        graphics.fillRect(i * 30 + abs, k * 30 + abs, 30 - abs * 3, 30 - abs * 3);
                    }
                }
            }
            // Counting goes on past 20, but no squares are drawn after that.
            ++this.sceneTimer;
        }
    }

    /**
     * Records the target stage and spawn point. resetStage then switches to the stage-loading
     * state, and the stage loads over the next frames in paint.
     */
    public final void startStage(int stage, int x, int y, int mode) {
        GameScene.stageNumber = stage;
        this.startMode = mode;
        GameScene.spawnX = x;
        GameScene.spawnY = y;
        this.resetStage();
    }

    private void resetStage() {
        // Sets up a fresh load. Step 0 and sceneTimer 0 make drawFade run again, and the old
        // GameScreen is marked closed until step 0 releases it.
        ScriptManager.clearScripts();
        this.sceneStep = 0;
        GameScene.stageName = GameScene.stageNameFor(GameScene.stageNumber);
        this.screenState = 3;
        this.sceneTimer = 0;
        this.loadingTextIndex = RandomUtil.sharedNextInt(8);
        this.sceneDone = false;
        GameMenu2.stopMusic();
        if (this.gameScreen != null) {
            this.gameScreen.setClosed(true);
        }
        // The scene index is also passed to DialogScreen: the stage is marked opened and becomes
        // the default, unless the index is 100 or more.
        if ((GameScene.stageIndex = GameScene.stageIndexFor(GameScene.stageNumber)) >= 100) {
            return;
        }
        DialogScreen.openedStages[GameScene.stageIndex] = 1;
        DialogScreen.defaultIndex = GameScene.stageIndex;
    }

    /**
     * Searches the scene table in order for a row whose column 0 equals stage and returns that
     * row's name. Returns null when no row matches.
     */
    public static String stageNameFor(int stage) {
        for (int i = 0; i < GameWorld.getSceneCount(); ++i) {
            if (GameWorld.getSceneValue(i, 0) == stage) {
                return GameWorld.getSceneName(i);
            }
        }
        return null;
    }

    /**
     * Uses the same search but returns column 3, also storing it in the static stageIndex. Returns
     * -1 and leaves stageIndex unchanged when no row matches.
     */
    public static int stageIndexFor(int stage) {
        for (int i = 0; i < GameWorld.getSceneCount(); ++i) {
            if (GameWorld.getSceneValue(i, 0) == stage) {
                return GameScene.stageIndex = GameWorld.getSceneValue(i, 3);
            }
        }
        return -1;
    }

    /**
     * Reports this screen as never closed.
     */
    public final boolean isClosed() {
        return false;
    }

    public final void refresh() {
        GameMenu2.showPauseScreen();
    }

    /**
     * stageNumber -1 means no stage is chosen yet. player is static and loaded only by the first
     * instance.
     */
    public GameScene() {
        GameScene.stageNumber = -1;
        GameMenu2.setGameScene(this);
        if (GameScene.player == null) {
            EntityDef entityDef = (EntityDef)ResourceManager2.getInstance().loadByExtension("/prop/self/7000.xut");
            GameScene.player = (BattleScene)ResourceManager.getInstance().createMover(entityDef);
        }
        // Sizes the slot caches for three slots of three bytes each. loadSaveSlots replaces a row
        // with the record it reads.
        GameScene.slotSummaries = new byte[3][3];
        this.slotExists = new boolean[3];
    }

    /**
     * Reads two data files in the same format: one count byte, then that many strings read with
     * readUTF. Each stream is closed in its finally block even when reading throws, and the
     * IOException reaches the caller. The method returns true whenever it returns.
     */
    public static boolean loadResources() throws IOException {
        int textCount;
        int stringCount;
        DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/res/data/_DESIGN9.xdb"));
        try {
            // & 0xFF reads the count as 0 to 255 instead of a negative byte, so a file holds at
            // most 255 strings.
            GameScene.resourceStrings = new String[stringCount = dataInputStream.readByte() & 0xFF];
            for (int i = 0; i < stringCount; ++i) {
                GameScene.resourceStrings[i] = dataInputStream.readUTF();
            }
        } finally {
            dataInputStream.close();
        }
        DataInputStream dataInputStream2 = new DataInputStream("".getClass().getResourceAsStream("/res/data/_DESIGN10.xdb"));
        try {
            GameScene.textTable = new String[textCount = dataInputStream2.readByte() & 0xFF];
            for (int i = 0; i < textCount; ++i) {
                GameScene.textTable[i] = dataInputStream2.readUTF();
            }
        } finally {
            dataInputStream2.close();
        }
        // For i below 2 the entry is textTable[i + 1], and for i above 2 it is textTable[i]. Entry
        // 2 is a fixed string, so menuItems[7] is textTable[7].
        for (int i = 0; i < 8; ++i) {
            int textIndex = i;
            if (i == 2) {
                GameScene.menuItems[i] = "\u66f4\u591a\u6e38\u620f";
                continue;
            }
            if (i > 2) {
                textIndex = i - 1;
            }
            GameScene.menuItems[i] = GameScene.textTable[textIndex + 1];
        }
        return true;
    }

    /**
     * fadeStep is 255 / steps in integer division, so steps must be nonzero; 20 gives 12 and 17
     * gives 15. A fade-in (fadingIn true) starts fully covered at 255 and is lowered by drawTransition. A
     * fade-out starts at 0.
     */
    private static void startFade(int color, boolean fadingIn, int steps) {
        GameScene.fadeColor = color;
        GameScene.fadeIn = fadingIn;
        GameScene.fadeStep = 255 / steps;
        if (GameScene.fadeIn) {
            GameScene.fadeAlpha = 255;
            return;
        }
        GameScene.fadeAlpha = 0;
    }

    /**
     * Every key state is saved in keyAction and forwarded to uiRenderer. Only codes 262144 and
     * 524288 are handled here, per state, and then cleared with resetInput.
     */
    public final void handleKey(KeyQueue keyQueue) {
        int key = keyQueue.getKeyState();
        this.keyAction = key;
        if (this.keyAction == 262144) {
            switch (this.screenState) {
                case 5: {
                    this.screenState = 31;
                    break;
                }
                case 2: {
                    this.handleMainMenu();
                    break;
                }
                case 26: {
                    this.showLoadMenu();
                    break;
                }
                case 24: {
                    GameScene.advanceSubState();
                    break;
                }
                case 25: {
                    this.loadSelectedSlot();
                    break;
                }
                case 30: {
                    this.openStore();
                    break;
                }
                // On the exit screen, 262144 requests the link and then quits.
                case 31: {
                    GameScene.openUrl("http://games.example/more", true);
                }
            }
            this.resetInput();
        } else if (this.keyAction == 524288) {
            switch (this.screenState) {
                case 5: {
                    this.returnToMenu();
                    break;
                }
                case 26: {
                    this.startNewGame();
                    break;
                }
                // In the save menu, 524288 returns to the game screen while choosing, and drops
                // back to choosing while confirming.
                case 24: {
                    switch (GameScene.subState) {
                        case 0: {
                            GameMenu2.gameScreen.setClosed(false);
                            GameCanvas.getInstance().pushScreen(GameMenu2.gameScreen);
                            break;
                        }
                        case 1: {
                            GameScene.subState = 0;
                        }
                    }
                    break;
                }
                case 25: {
                    switch (GameScene.subState) {
                        case 1: {
                            GameScene.subState = 0;
                            break;
                        }
                        case 0: {
                            this.returnToMenu();
                        }
                    }
                    break;
                }
                case 30: {
                    this.screenState = 2;
                    break;
                }
                case 31: {
                    // On the exit screen, 524288 quits.
                    GameMidlet2.getInstance().quit();
                }
            }
            this.resetInput();
        }
        GameScene.uiRenderer.setKeyState(key);
    }

    /**
     * Clears both the shared queue and keyAction, so the same press is not handled again on the
     * next frame.
     */
    public final void resetInput() {
        KeyQueue.getInstance().reset();
        this.keyAction = 0;
    }

    public final void setClosed(boolean closed) {
    }

    /**
     * The left label is anchored BOTTOM | LEFT (36) at the lower left and the right label BOTTOM |
     * RIGHT (40) at the lower right. A null label is skipped.
     */
    private static void drawSoftKeys(Graphics graphics, String leftLabel, String rightLabel) {
        if (leftLabel != null) {
            DrawUtil.drawOutlinedString(graphics, leftLabel, 3, 317, 36, 16724655, 16773566);
        }
        if (rightLabel != null) {
            DrawUtil.drawOutlinedString(graphics, rightLabel, 237, 317, 40, 16724655, 16773566);
        }
    }

    /**
     * Moves to the main menu and requests the link without quitting.
     */
    private void openStore() {
        this.resetPositions();
        GameScene.openUrl("http://games.example/more", false);
    }

    /**
     * Any exception from platformRequest is swallowed. When quit is true, the app quits whether or
     * not the request worked.
     */
    private static void openUrl(String url, boolean quit) {
        try {
            GameMidlet2.getInstance().platformRequest(url);
        }
        catch (Exception exception) {}
        if (quit) {
            GameMidlet2.getInstance().quit();
        }
    }

    /**
     * Switches to the exit screen. Music is stopped only when sound is on.
     */
    public final void showExitPrompt() {
        this.screenState = 31;
        if (GameScene.soundOn) {
            GameMenu2.stopMusic();
        }
    }

    public static boolean isNewGamePending() {
        return GameScene.newGamePending;
    }

    /**
     * Starts stage 0 at spawn 37, 300 in mode 0, resets play time to zero and restarts the clock
     * that saveProgress measures from.
     */
    public final void startNewGame() {
        GameWorld.clearRemoved();
        this.startStage(0, 37, 300, 0);
        GameScene.playMinutes = 0;
        GameScene.playHours = 0;
        GameScene.startTime = System.currentTimeMillis();
        GameScene.newGamePending = true;
    }

    /**
     * Item 0 first asks in state 26 when any slot holds record 1, and otherwise starts a new game
     * at once. The other items map to 1 load menu, 2 store, 3 sound screen, 4 help page, 5 about
     * page, 6 quit confirmation and 7 level picker.
     */
    private void handleMainMenu() {
        if (this.menuCursor == 0) {
            for (int i = 0; i < GameScene.saveSlots.length; ++i) {
                // The loop stops at the first slot found with data.
                if (!GameScene.saveSlots[i].hasData(1)) continue;
                this.screenState = 26;
                this.resetInput();
                return;
            }
            this.startNewGame();
        } else if (this.menuCursor == 1) {
            this.showLoadMenu();
        } else if (this.menuCursor == 6) {
            this.screenState = 5;
        } else if (this.menuCursor == 7) {
            this.screenState = 11;
        } else if (this.menuCursor == 4) {
            this.openTextPage(3);
        } else if (this.menuCursor == 5) {
            this.openTextPage(4);
        } else if (this.menuCursor == 3) {
            this.screenState = 7;
        } else if (this.menuCursor == 2) {
            this.openStore();
        }
        this.resetInput();
    }

    /**
     * Page 3 loads the help text into state 9 and page 4 loads the about text into state 8, each
     * passing textLayout to readHeaderText. Any other page number changes nothing.
     */
    public final void openTextPage(int page) {
        switch (page) {
            case 3: {
                this.pageText = GameScreen2.readHeaderText("/res/text/help.xff", GameScene.textLayout);
                this.textScroll = 0;
                this.screenState = 9;
                GameScene.textPage = 1;
                break;
            }
            case 4: {
                KeySequence.reset();
                this.pageText = GameScreen2.readHeaderText("/res/text/about.xff", GameScene.textLayout);
                this.textScroll = 0;
                this.screenState = 8;
                GameScene.textPage = 1;
            }
        }
    }

    /**
     * textLayout holds total lines, lines per page, x, y and line height. pageCount = (total - 1) /
     * perPage + 1, so 23 lines at 10 per page gives 3; perPage must be nonzero. textScroll counts
     * lines skipped.
     */
    public final void drawTextPage(Graphics graphics) {
        int pageCount = (GameScene.textLayout[0] - 1) / GameScene.textLayout[1] + 1;
        graphics.setColor(0);
        String text = this.pageText;
        int skip = this.textScroll;
        int linesLeft = GameScene.textLayout[1];
        int x = GameScene.textLayout[2];
        int y = GameScene.textLayout[3];
        int lineHeight = GameScene.textLayout[4];
        int lineStart = 0;
        int lineEnd;
        // Lines are separated by "\r\n"; skip the scrolled-off lines, then draw one page.
        do {
            // Worked example: for "a\r\nb\r\nc" with textScroll 1, "a" is skipped and lineStart
            // moves past "\r\n" to "b". Then "b" and "c" are drawn. The last line has no '\r', so
            // lineEnd is -1 and the loop stops.
            lineEnd = text.indexOf(13, lineStart);
            if (--skip < 0) {
                if (lineEnd == -1) {
                    graphics.drawString(text.substring(lineStart), x, y, 20);
                } else {
                    graphics.drawString(text.substring(lineStart, lineEnd), x, y, 20);
                }
                --linesLeft;
                y += lineHeight;
            }
            lineStart = lineEnd + 2;
        } while (lineEnd >= 0 && linesLeft > 0);
        GameCanvas.getInstance();
        int key = KeyQueue.getInstance().pollKey();
        // Key 1 turns back a page, wrapping from the first page to the last. Key 2 turns forward,
        // wrapping from the last page to the first. With 3 pages of 10 lines, going back from page
        // 1 sets textScroll to 20.
        if (key == 1) {
            if (GameScene.textPage > 1) {
                this.textScroll -= GameScene.textLayout[1];
                --GameScene.textPage;
            } else {
                this.textScroll = (pageCount - 1) * GameScene.textLayout[1];
                GameScene.textPage = pageCount;
            }
        } else if (key == 2) {
            if (GameScene.textPage < pageCount) {
                this.textScroll += GameScene.textLayout[1];
                ++GameScene.textPage;
            } else {
                this.textScroll = 0;
                GameScene.textPage = 1;
            }
        }
        DrawUtil.drawOutlinedString(graphics, new StringBuffer().append(GameScene.textPage).append("/").append(pageCount).toString(), 120, 285, 17, 16773566, 16724655);
        // Key 262144 only clears the queue and leaves the page open.
        if (key == 262144) {
            KeyQueue.getInstance().reset();
            return;
        }
        // Going back returns to the main menu when the current screen is a GameScreen or
        // GameScene. From any other screen it only resets menuScreen.mode.
        if (key == 524288) {
            if (GameCanvas.getInstance().currentScreen instanceof GameScreen) {
                this.textScroll = 0;
                this.screenState = 2;
                this.pageText = null;
                KeyQueue.getInstance().reset();
                return;
            }
            if (GameCanvas.getInstance().currentScreen instanceof GameScene) {
                this.pageText = null;
                this.screenState = 2;
                this.textScroll = 0;
                KeyQueue.getInstance().reset();
                return;
            }
            GameMenu2.menuScreen.mode = 0;
            this.pageText = null;
            this.textScroll = 0;
            KeyQueue.getInstance().reset();
        }
    }

    /**
     * Switches to the main menu. When sound is on and nothing is playing, it restarts the music
     * loop at volume 80.
     */
    public final void returnToMenu() {
        this.screenState = 2;
        if (GameScene.soundOn && !GameBootstrap.music.isPlaying()) {
            GameMenu2.stopMusic();
            GameBootstrap.music.play(0, -1);
            GameBootstrap.music.resetVolume(80);
        }
    }

    /**
     * Stacks the 16-pixel shadeImage strip from y downward until y + height is reached, so the last
     * strip can run up to 15 pixels past that. Nothing is drawn before the loading state has
     * created the image.
     */
    public static void drawShade(Graphics graphics, int y, int height) {
        if (shadeImage == null) {
            return;
        }
        for (int i = y; i < y + height; i += 16) {
            graphics.drawImage(shadeImage, 0, i, 0);
        }
    }

    /**
     * Finishes the backdrop animation at once. Rows 0 to 3 get the positions the slides end at:
     * sprite 1, for example, starts at -150 and after four moves of 63 reaches 102. introFrame 100
     * is past every threshold and every untilFrame, so the sprites show without moving and
     * introAnim shows its last part.
     */
    private void resetPositions() {
        this.returnToMenu();
        GameScene.spritePositions[0][0] = 46;
        GameScene.spritePositions[0][1] = 90;
        GameScene.spritePositions[1][0] = 102;
        GameScene.spritePositions[1][1] = 153;
        GameScene.spritePositions[2][0] = -19;
        GameScene.spritePositions[2][1] = 160;
        GameScene.spritePositions[3][0] = 56;
        GameScene.spritePositions[3][1] = 185;
        this.introFrame = 100;
    }

    /**
     * Wraps at width. x is always 120, the anchor TOP | HCENTER (17) and the line step font
     * height + 3, whatever x and anchor hold.
     */
    public static int drawCenteredLine(Graphics graphics, String text, int x, int y, int width, int outlineColor, int textColor, int anchor) {
        return GameScene.drawWrapped(graphics, text, width, 120, y, graphics.getFont().getHeight() + 3, 17, outlineColor, textColor, true);
    }

    /**
     * Draws text as lines at most maxWidth pixels wide, at x from y, lineHeight apart, and returns
     * the line count. A line ends at '\n' or '@', which is not drawn, or before the first character
     * that would overflow. When no break is found, including when even the first character is too
     * wide, the remainder is drawn as the last line, which ends the loop. Equal colors outlineColor
     * and textColor draw plain text; otherwise the text is outlined. An empty string still counts as one line.
     */
    public static int drawWrapped(Graphics graphics, String text, int maxWidth, int x, int y, int lineHeight, int anchor, int outlineColor, int textColor, boolean bl) {
        int lineCount = 0;
        while (true) {
            String line;
            Font font = graphics.getFont();
            int breakAt = 0;
            int lineWidth = 0;
            for (int i = 0; i < text.length(); ++i) {
                char c = text.charAt(i);
                // A break character ends the line and is consumed. breakAt points one past it, so
                // the next line starts after it.
                if (c == '\n' || c == '@') {
                    breakAt = i + 1;
                    break;
                }
                // Overflow breaks before the character that overflows. With maxWidth 20 and
                // 8-pixel characters the widths run 8, 16, 24, so the line keeps 2 characters and
                // the third starts the next line.
                if ((lineWidth += font.charWidth(c)) > maxWidth) {
                    breakAt = i;
                    break;
                }
            }
            if (breakAt == 0) {
                if (outlineColor == textColor) {
                    graphics.setColor(textColor);
                    graphics.drawString(text, x, y, anchor);
                } else {
                    DrawUtil.drawOutlinedString(graphics, text, x, y, anchor, outlineColor, textColor);
                }
                return lineCount + 1;
            }
            ++lineCount;
            // Keeps the break character out of the drawn text.
            if (text.charAt(breakAt - 1) == '\n' || text.charAt(breakAt - 1) == '@') {
                line = text.substring(0, breakAt - 1);
            } else {
                line = text.substring(0, breakAt);
            }
            if (outlineColor == textColor) {
                graphics.setColor(textColor);
                graphics.drawString(line, x, y, anchor);
            } else {
                DrawUtil.drawOutlinedString(graphics, line, x, y, anchor, outlineColor, textColor);
            }
            // text shrinks on each pass. Once no break is left, the breakAt == 0 branch draws the
            // remainder and ends the loop.
            text = text.substring(breakAt, text.length());
            y += lineHeight;
        }
    }

    /**
     * Draws text wrapped at 180 pixels from (30, 120), anchored TOP | LEFT, one font height per
     * line. It always returns true.
     */
    public static boolean drawInfoText(Graphics graphics, String text) {
        graphics.setClip(0, 0, 240, 320);
        GameScene.drawWrapped(graphics, text, 180, 30, 120, graphics.getFont().getHeight(), 20, 0xFFFFFF, 6900366, true);
        return true;
    }

    /**
     * A slot counts as present when record 1 exists. Its record 2 (hours, minutes, stage id) is
     * cached in slotSummaries for drawSlots. Empty slots keep their previous slotSummaries row.
     */
    private void loadSaveSlots() {
        for (int i = 0; i < GameScene.saveSlots.length; ++i) {
            if (GameScene.saveSlots[i].hasData(1)) {
                GameScene.slotSummaries[i] = GameScene.saveSlots[i].readRecord(2);
                this.slotExists[i] = true;
                continue;
            }
            this.slotExists[i] = false;
        }
    }

    /**
     * Opens the save menu at slot 1 with fresh slot summaries and no pending message.
     */
    public final void showSaveMenu() {
        this.screenState = 24;
        GameScene.subState = 0;
        this.selectedSlot = 1;
        this.loadSaveSlots();
        this.messageTimer = 0;
    }

    /**
     * Steps subState from 0 to 1 and from 1 to 2. At 2 it stays.
     */
    private static void advanceSubState() {
        switch (GameScene.subState) {
            case 0: {
                GameScene.subState = 1;
                break;
            }
            case 1: {
                GameScene.subState = 2;
            }
        }
    }

    /**
     * Opens the load menu with fresh summaries. selectedSlot keeps its last value.
     */
    private void showLoadMenu() {
        this.screenState = 25;
        GameScene.subState = 0;
        this.loadSaveSlots();
        this.messageTimer = 0;
    }

    /**
     * The left corner always uses frame 88, whatever leftFrame holds. A rightFrame of -1 omits the
     * right corner.
     */
    public static void drawCornerFrames(Graphics graphics, int leftFrame, int rightFrame) {
        GameScreen.hudSprite.drawFrame(graphics, 15, 295, 88, 0);
        if (rightFrame != -1) {
            GameScreen.hudSprite.drawFrame(graphics, 205, 295, rightFrame, 0);
        }
    }

    /**
     * Draws the panel. When no slot has a save, it shows only textTable[13] in the middle.
     * Otherwise it shows the slot list and, while confirming an existing slot, the textTable[12]
     * prompt.
     */
    private void drawLoadMenu(Graphics graphics) {
        GameCanvas.getInstance();
        int margin = 240 - GameCanvas.charWidth * 10 - 25 >> 1;
        GameMenu2.drawPanel(graphics, 0, 0, 240, 320, GameMenu2.panelColors, 15917006, true, false, true);
        GameScreen.hudSprite.drawFrame(graphics, -3, -5, 72, 0);
        GameScreen.hudSprite.drawFrame(graphics, 243, -5, -2147483576, 0);
        GameScene.drawCornerFrames(graphics, 88, 87);
        int slot = 0;
        // Stops at the first slot that exists. Reaching 3 means there are none.
        while (slot < this.slotExists.length && !this.slotExists[slot]) {
            ++slot;
        }
        if (slot == 3) {
            DrawUtil.drawOutlinedString(graphics, textTable[13], 120, 160, 33, 16776960, 6106643);
            return;
        }
        this.drawSlots(graphics, margin, 37, false);
        switch (GameScene.subState) {
            case 1: {
                if (!this.slotExists[this.selectedSlot]) break;
                DrawUtil.drawOutlinedString(graphics, textTable[12], 120, 286, 33, 16776960, 6106643);
            }
        }
    }

    /**
     * The first press moves to confirming, but only for a slot with record 1. The second press
     * loads record 1 into the player and play time from record 2, then restarts the clock.
     */
    private void loadSelectedSlot() {
        switch (GameScene.subState) {
            case 0: {
                if (!GameScene.saveSlots[this.selectedSlot].hasData(1)) break;
                GameScene.subState = 1;
                break;
            }
            case 1: {
                GameScene.player.loadData(GameScene.saveSlots[this.selectedSlot].readRecord(1));
                byte[] record = GameScene.saveSlots[this.selectedSlot].readRecord(2);
                GameScene.playHours = record[0];
                GameScene.playMinutes = record[1];
                GameScene.startTime = System.currentTimeMillis();
                // Slot 0 does not load a stage here. It sets the stage name and, when the scene
                // index is not 100, opens the dialog screen on that index.
                if (this.selectedSlot == 0) {
                    GameScene.stageName = GameScene.stageNameFor(GameScene.stageNumber);
                    if ((GameScene.stageIndex = GameScene.stageIndexFor(GameScene.stageNumber)) != 100) {
                        DialogScreen.defaultIndex = GameScene.stageIndex;
                        uiRenderer.showDialogScreen(1);
                        break;
                    }
                    break;
                }
                // Other slots go through resetStage, which loads stageNumber with the startMode
                // and spawn point left from the last startStage.
                this.resetStage();
            }
        }
    }

    /**
     * Draws three 62-pixel panels, 70 pixels apart from y 37, with margin as the left and right
     * margin. When saving is true (the save menu), slot 0 gets dim colors. The second line reads: stage name,
     * hours, textTable[17], minutes, textTable[18]. An unmatched stage id appends "null".
     */
    private void drawSlots(Graphics graphics, int margin, int top, boolean saving) {
        int outlineColor = 0;
        int textColor = 0;
        int fillColor = 0;
        int slot = 0;
        while (slot < 3) {
            // The selection colors take priority over the dim colors of slot 0.
            if (this.selectedSlot == slot) {
                outlineColor = 16726545;
                textColor = 16776938;
                fillColor = 12951933;
            } else if (saving && slot == 0) {
                outlineColor = 6380889;
                textColor = 2697255;
                fillColor = 11171648;
            } else {
                outlineColor = 1186095;
                textColor = 16776960;
                fillColor = 11171648;
            }
            // The panel height is 82 - 20 = 62, so with the 70-pixel step there is an 8-pixel gap
            // between panels.
            GameMenu2.drawPanel(graphics, margin, 37 + slot * 70, 240 - 2 * margin, 82 - 20, GameMenu2.shadowColors, fillColor, true, false, false);
            if (this.slotExists[slot]) {
                GameScene.textBuffer.delete(0, GameScene.textBuffer.length());
                if (slot == 0) {
                    GameScene.textBuffer.append(textTable[14]);
                } else if (slot == 1) {
                    GameScene.textBuffer.append(textTable[15]);
                } else {
                    GameScene.textBuffer.append(textTable[16]);
                }
                DrawUtil.drawOutlinedString(graphics, GameScene.textBuffer.toString(), margin + 12, 37 + slot * 70 + 28, 36, outlineColor, textColor);
                GameScene.textBuffer.delete(0, GameScene.textBuffer.length());
                GameScene.textBuffer.append(GameScene.stageNameFor(GameScene.slotSummaries[slot][2])).append(" ");
                GameScene.textBuffer.append(GameScene.slotSummaries[slot][0]).append(" ");
                GameScene.textBuffer.append(textTable[17]).append(" ");
                GameScene.textBuffer.append(GameScene.slotSummaries[slot][1]).append(" ");
                GameScene.textBuffer.append(textTable[18]);
                DrawUtil.drawOutlinedString(graphics, GameScene.textBuffer.toString(), margin + 25, 37 + slot * 70 + 25 + GameBootstrap.fontHeight + 3, 36, outlineColor, textColor);
            } else {
                DrawUtil.drawOutlinedString(graphics, textTable[13], 120, 37 + slot * 70 + 45, 33, outlineColor, textColor);
            }
            ++slot;
        }
        // Marks the selected panel with hudSprite frame 75, drawn 5 pixels above the panel's top.
        GameScreen.hudSprite.drawFrame(graphics, margin + 130, 37 + this.selectedSlot * 70 - 5, 75, 0);
    }

    /**
     * Writes record 1 with player.saveData(x, y) and record 2 with three bytes: hours,
     * minutes and the scene's sceneId. Whole minutes since startTime are added and startTime
     * restarts, so leftover seconds are dropped on each save (90 seconds adds 1 minute).
     */
    public final void saveProgress(int slot, int x, int y) {
        GameScene.saveSlots[slot].writeRecord(GameScene.player.saveData(x, y), 1);
        int minutes = (int)((System.currentTimeMillis() - GameScene.startTime) / 60000L);
        GameScene.startTime = System.currentTimeMillis();
        GameScene.playMinutes += minutes;
        GameScene.playHours += GameScene.playMinutes / 60;
        // The result is kept at 1 or more. For example, playMinutes 58 plus 2 gives 60: one hour
        // is added and 60 % 60 = 0 is stored as 1.
        GameScene.playMinutes = Math.max(GameScene.playMinutes % 60, 1);
        // Each value is cast to byte, so values above 127 wrap and read back negative in
        // loadSelectedSlot.
        GameScene.saveSlots[slot].writeRecord(new byte[]{(byte)GameScene.playHours, (byte)GameScene.playMinutes, (byte)this.gameScreen.sceneId}, 2);
        // Refreshes the cached summaries so the menu shows the new save at once.
        this.loadSaveSlots();
    }

    /**
     * Draws the message centered while messageTimer is positive. The timer drops on every call, so
     * a message lasts 15 calls after showMessage.
     */
    private void drawMessageText(Graphics graphics) {
        if (this.messageTimer-- > 0) {
            graphics.setClip(0, 0, 240, 320);
            DrawUtil.drawOutlinedString(graphics, this.message, 120, 160, 17, this.messageOutlineColor, this.messageTextColor);
        }
    }

    /**
     * Starts a 15-frame message that drawMessageText shows.
     */
    private void showMessage(String text, int color, int shadow) {
        this.messageTimer = 15;
        this.message = text;
        this.messageOutlineColor = 2374762;
        this.messageTextColor = 16711125;
    }
}
