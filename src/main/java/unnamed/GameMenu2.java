/*
 * Draws and drives the shared overlays and menu chrome on a 240x320 screen. These include framed
 * panels, title bars, the sound toggle page, the speaker dialogue box, a scrolling ticker, queued
 * banners, wrapped multi-colour text with auto-scroll, small confirmation and quantity dialogs,
 * and the loading screen. The show methods build a screen, freeze the game screen, record
 * screenType and push the screen on GameCanvas. They keep it in a static field so that
 * clearScreenKeys can reset its input later. Dialogue runs in a loop: drawSpeakerMessage records
 * whether the text is fully shown, and updateMessage reveals more or closes on key 16. The ticker
 * and banners are ring buffers of 10 and 20 slots held in static arrays but indexed by instance
 * fields, and the music position is kept statically between stopMusic and resumeMusic.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu2 {
    /**
     * Set by setGameScreen. The show methods, finishMessage and resumeGameScreen read it, and only
     * setScreenFrozen checks it for null.
     */
    public static GameScreen gameScreen;
    /**
     * Set by setGameScene. drawTextScreen, showDialogScreen, drawSoundScreen and drawLoadingScreen
     * dereference it without a null check.
     */
    public static GameScene gameScene;
    public static MenuScreen menuScreen;
    private static ShopMenu shopMenu;
    private static ItemShopScreen itemShopScreen;
    private static DialogScreen dialogScreen;
    public static GameMenu gameMenu;
    private static IntroScreen helpScreen;
    /**
     * Starts true in the constructor and is cleared by the shop, item shop, travel and dialog show
     * methods. isIdle reads it.
     */
    public boolean transitionPending;
    /**
     * Only the value 16 makes updateMessage advance. clearScreenKeys puts it back to 0.
     */
    public int keyState;
    /**
     * Incremented once per drawTextScreen call.
     */
    private int frameCounter;
    /**
     * Codes written by the show methods: 1 menu, 3 game menu, 11 shop, 12 item shop, 13 travel, 14
     * dialog, 20 help.
     */
    public int screenType;
    public boolean dialogOpen;
    public boolean messageFinished;
    public String speakerName;
    public String messageText;
    public String[] speakerNames;
    public String[] messageTexts;
    /**
     * Mode 0 shows speakerName and messageText. Mode 1 steps through speakerNames and messageTexts
     * by messageIndex.
     */
    public int messageMode;
    public int messageIndex;
    /**
     * Number of characters revealed so far, passed to DrawUtil.drawWrappedText. It grows by 2 per
     * confirm key and goes back to 0 for each new line in mode 1.
     */
    public int charIndex;
    /**
     * Result of the last mode-0 drawWrappedText call. updateMessage closes the message once it is
     * true.
     */
    private boolean typingDone;
    private boolean lineComplete;
    /**
     * Four colours drawn as nested rectangles around the dialogue box, each one 1 px inside the
     * previous.
     */
    private static int[] borderColors;
    /**
     * Track position saved by stopMusic and replayed by resumeMusic.
     */
    private static int musicPosition;
    public boolean paused;
    /**
     * Ticker ring over 10 slots. readIndex is the slot before the next text to show, and the ring
     * is empty when it equals writeIndex.
     */
    private int readIndex;
    private int writeIndex;
    private static String[] scrollTexts;
    private static int[][] scrollStyles;
    /**
     * Ticker x position. It starts at the right edge (240) and moves 3 px left per frame.
     */
    private int scrollX;
    /**
     * Banner ring over 20 slots, using the same head-before-first and empty-when-equal scheme as
     * the ticker.
     */
    private int queueHead;
    private int queueTail;
    private static String[] bannerTexts;
    /**
     * Row 0 holds each banner's countdown, row 1 its outline colour and row 2 its fill colour.
     */
    private static int[][] bannerLayout;
    /**
     * Count of queued banners. addBanner caps it at 20 and drawBanners decrements it when one
     * expires.
     */
    private static int bannerCount;
    /**
     * Most recent banner text. addBanner uses it to drop an immediate repeat while banners are
     * still queued.
     */
    private static String lastBanner;
    /**
     * Edge line colours for drawPanel, from outside inwards. Three entries give a 3 px border.
     */
    public static final int[] panelColors;
    public static final int[] highlightColors;
    public static final int[] shadowColors;
    public static int menuCursor;
    public static int tickCounter;
    /**
     * Layout values for drawMenuBackground: title band at y 9, list frame from y 32 to 202, bottom
     * area from y 208 for 109 px.
     */
    private int topBarY;
    public int listY;
    public int listHeight;
    public int bottomBarY;
    private int bottomBarHeight;
    public int scrollbarX;
    public int scrollbarY;
    /**
     * Auto-scroll state for drawWrappedText. scrollOffset is how many pixels the text has moved
     * up, scrollWait is the delay before scrolling starts, scrollPause is the hold after the end
     * is shown, and scrollStep counts scroll steps.
     */
    private int scrollOffset;
    private int scrollStep;
    private int scrollPause;
    private int scrollWait;
    /**
     * Arrow x positions for drawQuantityDialog, switched between two pairs by animTick.
     */
    private int cursorX1;
    private int cursorX2;
    private int animTick;
    /**
     * Track length in pixels for drawScrollbar.
     */
    private int barHeight;
    private int iconPhase;
    private int iconIndex;
    private int iconInit;
    /**
     * When 1, drawLoadingScreen starts blinking its prompt.
     */
    public int loadingDone;
    private int blinkTick;
    /**
     * Set by setPendingMessage and cleared by consumeKey. While true, drawPendingMessage draws
     * pendingText.
     */
    private static boolean pendingMessage;
    private static String pendingText;

    public GameMenu2() {
    this.paused = false;
    this.readIndex = 0;
    this.writeIndex = 0;
    // The ticker starts off-screen at the right edge.
    this.scrollX = 240;
    this.queueHead = 0;
    this.queueTail = 0;
    this.topBarY = 9;
    this.listY = 32;
    this.listHeight = 170;
    this.bottomBarY = 208;
    this.bottomBarHeight = 109;
    this.scrollbarX = 218;
    this.scrollbarY = 37;
    this.scrollOffset = 0;
    this.scrollStep = 0;
    this.scrollWait = 0;
    this.barHeight = 125;
    this.iconPhase = 0;
    this.loadingDone = 0;

    // Stays true until a show method clears it, so while paused, waiting on a script or in a
    // dialog, isIdle reports busy.
    this.transitionPending = true;
    }
    static {
    borderColors = new int[] {4729353, 15585537,
        15585537, 11104268};
    // The ring sizes 10 and 20 are repeated as literals in the ticker and banner methods and must
    // match these lengths.
    scrollTexts = new String[10];
    scrollStyles = new int[2][10];
    bannerTexts = new String[20];
    bannerLayout = new int[3][20];
    panelColors = new int[] {16703342, 16703342, 3483397};
    highlightColors = new int[] {658181, 16500871, 16436368, 658181};
    shadowColors = new int[] {1836288, 15322819, 15322819, 2426624};
    }

    public static void setGameScreen(GameScreen screen) {
        gameScreen = screen;
    }

    public static void setGameScene(GameScene scene) {
        gameScene = scene;
    }

    public final void drawTextScreen(Graphics g, int title) {
        // Full-screen panel with the four corner sprites and no footer.
        drawPanel(g, 0, 0, 240, 320, panelColors, 16302210, false, true, false);
        g.setColor(10447664);
        g.fillRect(3, 9, 234, 29);
        g.setColor(5325658);
        g.drawLine(3, 12, 237, 12);
        g.drawLine(3, 35, 237, 35);

        // Title background frame. The frames drawn on it depend on the title argument.
        GameScreen.hudSprite.drawFrame(g, 101, 8, 75, 0);
        // Title frames: five for title 0, with the third nudged 4 px right, and two for other
        // values.
        if (title == 0) {
            for(int i = 0; i < 5; ++i) {
                if (i == 2) {
                    GameScreen.hudSprite.drawFrame(g, 101 + i * 20 + 4, 17, i + 80, 0);
                } else {
                    GameScreen.hudSprite.drawFrame(g, 101 + i * 20, 17, i + 80, 0);
                }
            }
        } else if (title == 1) {
            GameScreen.hudSprite.drawFrame(g, 101, 17, 83, 0);
            GameScreen.hudSprite.drawFrame(g, 121, 17, 84, 0);
        } else {
            GameScreen.hudSprite.drawFrame(g, 101, 17, 80, 0);
            GameScreen.hudSprite.drawFrame(g, 121, 17, 81, 0);
        }

        GameScreen.hudSprite.drawFrame(g, 78, 15, 44, 0);
        // Frame 44 with bit 31 set, drawn on the opposite side of the title from the plain frame
        // 44 at x 78.
        GameScreen.hudSprite.drawFrame(g, 163, 15, -2147483604, 0);
        ++this.frameCounter;
        GameScreen.hudSprite.drawFrame(g, 95, 290, -2147483602, 0);
        GameScreen.hudSprite.drawFrame(g, 145, 290, 46, 0);
        if (MenuScreen.cheatsEnabled) {
            g.setColor(16711680);
            g.setClip(0, 0, 240, 320);
            // Drawn with the clip reset to the full screen so that no earlier clip hides it.
            g.drawString("作弊开!!", 100, 100, 0);
        }

        // 秘籍按键序列检测
        int r = KeyQueue.getInstance().getKeyState();
        // Each frame's key state is appended to KeySequence. A match result of 0 raises
        // GameScene.menuCount to 8 and MenuScreen.itemCount to 7 and sets the flag checked above.
        KeySequence.addKey(r);
        r = KeySequence.matchPattern();
        if (r == 0) {
            GameScene.menuCount = 8;
            MenuScreen.itemCount = 7;
            MenuScreen.cheatsEnabled = true;
        }

        // The page content is drawn over the frame. Keys are cleared afterwards so that this
        // frame's input is not handled again.
        gameScene.drawTextPage(g);
        this.clearScreenKeys();
    }

    public final void drawSoundScreen(Graphics g) {
        drawPanel(g, 0, 0, 240, 320, panelColors, 16302210, false, true, false);
        g.setColor(10447664);
        g.fillRect(3, 9, 234, 29);
        g.setColor(5325658);
        g.drawLine(3, 12, 237, 12);
        g.drawLine(3, 35, 237, 35);

        GameScreen.hudSprite.drawFrame(g, 90, 8, 75, 0);
        for(int i = 0; i < 2; ++i) {
            GameScreen.hudSprite.drawFrame(g, 93 + i * 20, 17, i + 78, 0);
        }

        GameScreen.hudSprite.drawFrame(g, 70, 15, 44, 0);
        GameScreen.hudSprite.drawFrame(g, 155, 15, -2147483604, 0);
        GameScreen.hudSprite.drawFrame(g, 15, 292, 88, 0);
        g.getFont().charWidth('我');
        // Label from textTable 163. The value after it is textTable 164 when sound is on and 165
        // when it is off.
        DrawUtil.drawOutlinedString(g, GameScene.textTable[163], 65, 140, 20, 1314051, 16775472);
        if (GameScene.soundOn) {
            DrawUtil.drawOutlinedString(g, GameScene.textTable[164], 142, 140, 17, 1314051, 16775472);
        } else {
            DrawUtil.drawOutlinedString(g, GameScene.textTable[165], 142, 140, 17, 1314051, 16775472);
        }

        int rightArrowX = 0;
        int leftArrowX = 0;
        // The arrows breathe outward: for frameCount % 7 from 0 to 3 they sit at 125 and 160, and
        // from 4 to 6 at 122 and 163. For example, frame 10 gives 3 (inner) and frame 11 gives 4
        // (outer).
        if (GameCanvas.getInstance().frameCount % 7 <= 3) {
            leftArrowX = 125;
            rightArrowX = 160;
        } else if (GameCanvas.getInstance().frameCount % 7 > 3) {
            leftArrowX = 122;
            rightArrowX = 163;
        }

        GameScreen.hudSprite.drawFrame(g, leftArrowX, 145, -2147483603, 0);
        GameScreen.hudSprite.drawFrame(g, rightArrowX, 145, 45, 0);

        GameCanvas.getInstance();
        // Keys 1 and 2 both toggle the GameScene.soundOn flag.
        int key = KeyQueue.getInstance().pollKey();
        if (key == 1) {
            GameScene.soundOn = !GameScene.soundOn;
        } else if (key == 2) {
            GameScene.soundOn = !GameScene.soundOn;
        }

        // Confirm (16 or 262144) makes playback match the flag. If sound is on and silent, music
        // starts, through the menu parent's playMusic or from the start at volume 80. If sound is
        // off and playing, stopMusic saves the position and stops. It then returns to the caller
        // and resets the key queue so the confirm is not seen again.
        if (key == 262144 || key == 16) {
            Screen currentScreen = GameCanvas.getInstance().currentScreen;
            if (GameScene.soundOn && !GameBootstrap.music.isPlaying()) {
                if (currentScreen instanceof MenuScreen) {
                    ((MenuScreen)currentScreen).parent.playMusic();
                } else {
                    GameBootstrap.music.play(0, -1);
                    GameBootstrap.music.resetVolume(80);
                }
            } else if (!GameScene.soundOn && GameBootstrap.music.isPlaying()) {
                stopMusic();
            }

            if (currentScreen instanceof MenuScreen) {
                ((MenuScreen)currentScreen).mode = 0;
            } else {
                gameScene.returnToMenu();
            }
            KeyQueue.getInstance().reset();
        } else if (key == 524288) {
            GameScene.soundOn = GameBootstrap.music.isPlaying();
            if (GameCanvas.getInstance().currentScreen instanceof GameScreen) {
                gameScene.screenState = 2;
                KeyQueue.getInstance().reset();
            } else if (GameCanvas.getInstance().currentScreen instanceof GameScene) {
                gameScene.screenState = 2;
                KeyQueue.getInstance().reset();
            } else {
                menuScreen.mode = 0;
                KeyQueue.getInstance().reset();
            }
        }

    }

    /**
     * Clears keyState and the key state of whichever screen is current, so each input is handled for
     * one frame only. The screens are reached through the static fields that the show methods set.
     */
    public final void clearScreenKeys() {
    this.keyState = 0;
        if(GameCanvas.getInstance().currentScreen instanceof GameScreen) {
            gameScreen.resetKeys();
        } else if (GameCanvas.getInstance().currentScreen instanceof GameScene) {
            gameScene.resetInput();
        }

        // Travel screens are not kept in a static field, so their reset goes through the current
        // screen itself.
        if (GameCanvas.getInstance().currentScreen instanceof MenuScreen) {
            menuScreen.resetKeys();
        }

        if (GameCanvas.getInstance().currentScreen instanceof ShopMenu) {
            shopMenu.resetKeys();
        }

        if (GameCanvas.getInstance().currentScreen instanceof ItemShopScreen) {
            itemShopScreen.reset();
        }

        if (GameCanvas.getInstance().currentScreen instanceof TravelScreen) {
            ((TravelScreen)GameCanvas.getInstance().currentScreen).resetState();
        }

        if (GameCanvas.getInstance().currentScreen instanceof DialogScreen) {
            dialogScreen.clearState();
        }

        if (GameCanvas.getInstance().currentScreen instanceof GameMenu) {
            gameMenu.clearKeyState();
        }

        if (GameCanvas.getInstance().currentScreen instanceof IntroScreen) {
            helpScreen.reset();
        }

    }

    public final void setKeyState(int s) {
        this.keyState = s;
    }

    /**
     * The game screen is frozen before the menu screen is pushed; resumeGameScreen and
     * finishMessage set frozen back to false.
     */
    public final void showMenuScreen() {
        // The game screen becomes the menu's parent. layoutPanel runs before the push. Unlike the
        // other show methods, transitionPending and the text scroll state are left as they are.
        menuScreen = new MenuScreen(gameScreen);
        gameScreen.frozen = true;
        menuScreen.layoutPanel();
        this.screenType = 1;
        GameCanvas.getInstance().pushScreen(menuScreen);
    }

    /**
     * Each show method builds a new screen and keeps it in a static field that clearScreenKeys uses
     * for input reset. resetTextPosition restarts text scrolling for the new screen.
     */
    public final void showShopMenu() {
        shopMenu = new ShopMenu();
        setScreenFrozen(true);
        this.screenType = 11;
        GameCanvas.getInstance().pushScreen(shopMenu);
        this.resetTextPosition();
        this.transitionPending = false;
    }

    public final void showItemShopScreen() {
        itemShopScreen = new ItemShopScreen();
        setScreenFrozen(true);
        this.screenType = 12;
        GameCanvas.getInstance().pushScreen(itemShopScreen);
        this.resetTextPosition();
        this.transitionPending = false;
    }

    /**
     * The new TravelScreen is not stored, and clearScreenKeys reaches it through
     * GameCanvas.currentScreen.
     */
    public final void showTravelScreen() {
        setScreenFrozen(true);
        this.screenType = 13;
        GameCanvas.getInstance().pushScreen(new TravelScreen());
        this.resetTextPosition();
        this.transitionPending = false;
    }

    /**
     * transitionPending is left unchanged here, unlike the shop, travel and dialog screens.
     */
    public final void showHelpScreen() {
        helpScreen = new IntroScreen();
        setScreenFrozen(true);
        this.screenType = 20;
        GameCanvas.getInstance().pushScreen(helpScreen);
        this.resetTextPosition();
    }

    /**
     * Resumes from the position stopMusic stored; musicPosition starts at 0.
     */
    public static void resumeMusic() {
        // Nothing is played when sound is off or no music object exists.
        if (GameScene.soundOn && GameBootstrap.music != null && musicPosition >= 0) {
            GameBootstrap.music.play(musicPosition, -1);
            GameBootstrap.music.resetVolume(80);
        }

    }

    public static void showPauseScreen() {
        // Stopping first saves the track position for resumeMusic.
        stopMusic();
        GameCanvas.getInstance().pushScreen(new PauseScreen());
    }

    /**
     * The position is read before stop so that resumeMusic can resume from the same
     * place.
     */
    public static void stopMusic() {
        if (GameBootstrap.music != null) {
            musicPosition = GameBootstrap.music.getCurrentIndex();
            GameBootstrap.music.stop();
        }
    }

    public final void showDialogScreen(int type) {
        dialogScreen = new DialogScreen();
        // The state is set before the push, so the dialog sees its type on its first frame.
        dialogScreen.state = type;
        // Type 1 also resets the scene timer and enables the menu keys.
        if (dialogScreen.state == 1) {
            gameScene.sceneTimer = 0;
            dialogScreen.menuEnabled = true;
        }

        setScreenFrozen(true);
        this.screenType = 14;
        GameCanvas.getInstance().pushScreen(dialogScreen);
        this.resetTextPosition();
        this.transitionPending = false;
    }

    public final void showGameMenu() {
        gameMenu = new GameMenu();
        setScreenFrozen(true);
        this.screenType = 3;
        GameCanvas.getInstance().pushScreen(gameMenu);
    }

    /**
     * Example: with dialogOpen true and paused false, the result is idle only once
     * transitionPending has been cleared by a show method.
     */
    public final boolean isIdle() {
        // Not idle in two cases: paused while no script is waiting and no dialog is open, or a
        // transition is pending while paused, a script is waiting or a dialog is open. Idle in
        // every other case.
        if ((this.paused || ScriptManager.getInstance().isScriptWaiting() || this.dialogOpen) && (!ScriptManager.getInstance().isScriptWaiting() && !this.dialogOpen || this.transitionPending)) {
            return false;
        }

        return true;
    }

    public final void resumeGameScreen() {
        gameScreen.frozen = false;
        // Cancelling the player's current action keeps it from continuing after the screen closes.
        GameScreen.getPlayer().cancelAction();
    }

    public final void drawSpeakerMessage(Graphics g) {
        if (this.dialogOpen) {
            // The box spans the bottom 67 px of the screen, from y 253 to 320.
            int height = 67;
            int width = 240;
            int top = 253;
            int left = 0;
            String speaker;
            // In mode 1, messageIndex must be inside speakerNames. The speaker must not be null,
            // because equals is called on it.
            if (this.messageMode == 0) {
                speaker = this.speakerName;
            } else {
                speaker = this.speakerNames[this.messageIndex];
            }

            // The portrait is picked by comparing the speaker with textTable entries 166 to 176
            // and two literal names. Several matches would draw several portraits. Portraits are
            // drawn before the box so that the box covers their lower part.
            if (speaker.equals(GameScene.textTable[166])) {
                ((TileSprite)GameScreen.resources[GameScreen.KIND_LOW]).drawFrame(g, 125, 151, 0, 0);
            }

            if (speaker.equals(GameScene.textTable[167])) {
                ((TileSprite)GameScreen.resources[0]).drawFrame(g, 0, 158, 0, 0);
            }

            if (speaker.equals(GameScene.textTable[168])) {
                g.drawImage((Image)GameScreen.resources[GameScreen.KIND_MID], 160, 173, 20);
            }

            if (speaker.equals(GameScene.textTable[169])) {
                g.drawImage((Image)GameScreen.resources[GameScreen.KIND_HIGH], 160, 174, 20);
            }

            if (speaker.equals(GameScene.textTable[170])) {
                g.drawImage((Image)GameScreen.resources[GameScreen.KIND_A], 160, 173, 20);
            }

            // Only the two TileSprite portraits for KIND_B and KIND_G are checked for null. The
            // other resources are cast and drawn directly.
            if (speaker.equals(GameScene.textTable[171]) && GameScreen.resources[GameScreen.KIND_B] != null) {
                ((TileSprite)GameScreen.resources[GameScreen.KIND_B]).drawFrame(g, 240, 145, Integer.MIN_VALUE, 0);
            }

            if (speaker.equals(GameScene.textTable[172])) {
                g.drawImage((Image)GameScreen.resources[GameScreen.KIND_H], 160, 173, 20);
            }

            if (speaker.equals(GameScene.textTable[173]) && GameScreen.resources[GameScreen.KIND_G] != null) {
                ((TileSprite)GameScreen.resources[GameScreen.KIND_G]).drawFrame(g, 240, 177, Integer.MIN_VALUE, 0);
            }

            if (speaker.equals(GameScene.textTable[174])) {
                g.drawImage((Image)GameScreen.resources[GameScreen.KIND_I], 160, 173, 20);
            }

            if (speaker.equals(GameScene.textTable[175])) {
                g.drawImage((Image)GameScreen.resources[GameScreen.KIND_J], 160, 173, 20);
            }

            if (speaker.equals(GameScene.textTable[176])) {
                g.drawImage((Image)GameScreen.resources[GameScreen.KIND_K], 160, 173, 20);
            }

            if (speaker.equals("土地")) {
                g.drawImage((Image)GameScreen.resources[GameScreen.KIND_L], 160, 173, 20);
            }

            if (speaker.equals("太上老君")) {
                g.drawImage((Image)GameScreen.resources[GameScreen.KIND_M], 160, 173, 20);
            }

            g.setColor(8935435);
            g.fillRect(0, 253, 240, 67);

            // Each pass draws one rectangle and shrinks the bounds by 1 px on each side. After
            // four colours, left is 4, top is 257, width is 232 and height is 59, and the inner
            // fill below uses those values.
            for(int i = 0; i < borderColors.length; ++i) {
                g.setColor(borderColors[i]);
                g.drawRect(left, top, width - 1, height);
                ++left;
                ++top;
                width -= 2;
                height -= 2;
            }

            GameScreen.hudSprite.drawFrame(g, 0, 245, 43, 0);
            GameScreen.hudSprite.drawFrame(g, 240, 245, -2147483605, 0);
            g.setColor(8935435);
            // Fills a strip at x 9, 222 wide and 59 / 4 = 14 px tall, just inside the border.
            g.fillRect(left + 5, top, width - 10, height / 4);
            GameScreen.hudSprite.drawFrame(g, 160, 268, 107, 0);

            // The boolean returned by DrawUtil.drawWrappedText goes to typingDone in mode 0 and to
            // lineComplete in mode 1. updateMessage decides from these on the next key.
            if (this.messageMode == 0) {
                DrawUtil.drawOutlinedString(g, this.speakerName, 24, 258, 20, 5383223, 16772698);
                g.setColor(16777215);
                this.typingDone = DrawUtil.drawWrappedText(g, this.messageText, this.charIndex, 2, 24, 276, 190, GameCanvas.getInstance().font.getHeight(), false, 16777215, 16777215);
            } else {
                DrawUtil.drawOutlinedString(g, this.speakerNames[this.messageIndex], 24, 258, 20, 5383223, 16772698);
                g.setColor(16777215);
                this.lineComplete = DrawUtil.drawWrappedText(g, this.messageTexts[this.messageIndex], this.charIndex, 2, 24, 277, 190, GameCanvas.getInstance().font.getHeight(), false, 16777215, 16777215);
            }
        }

    }

    /**
     * Advances only when keyState is 16, and clearScreenKeys then resets it to 0, so each
     * setKeyState(16) gives exactly one step. typingDone and lineComplete come from the last
     * drawSpeakerMessage call.
     */
    public final void updateMessage() {
        if (this.dialogOpen) {
            switch(this.keyState) {
                case 16:
                    switch(this.messageMode) {
                        case 0:
                            // The first confirm after the text is fully shown closes the message.
                            // Otherwise two more characters are revealed.
                            if (this.typingDone) {
                                this.finishMessage();
                            } else {
                                this.charIndex += 2;
                            }
                            break;
                        case 1:
                            // Finishing a line moves to the next one from character 0. Example
                            // with three lines: after line index 2 completes, messageIndex becomes
                            // 3, which is at least the length, so the state is reset to mode 0 at
                            // index 0 and the message finishes.
                            if (this.lineComplete) {
                                this.charIndex = 0;
                                ++this.messageIndex;
                                this.lineComplete = false;
                                if (this.messageIndex >= this.messageTexts.length) {
                                    this.messageIndex = 0;
                                    this.typingDone = true;
                                    this.messageMode = 0;
                                    this.finishMessage();
                                }
                            } else {
                                this.charIndex += 2;
                            }
                    }

                    // Only inside case 16, so other key values stay in keyState.
                    this.clearScreenKeys();
            }
        }

    }

    public static void setScreenFrozen(boolean frozen) {
        // Unlike finishMessage and resumeGameScreen, this tolerates an unset game screen.
        if (gameScreen != null) {
            gameScreen.frozen = frozen;
        }

    }

    /**
     * Does what resumeGameScreen does, and also marks the message as finished and closed.
     */
    public final void finishMessage() {
        this.messageFinished = true;
        this.dialogOpen = false;
        gameScreen.frozen = false;
        GameScreen.getPlayer().cancelAction();
    }

    public final void addScrollText(String text, int style, int y) {
        // Advance first, then store, so writeIndex always names the newest slot.
        ++this.writeIndex;
        if (this.writeIndex >= 10) {
            this.writeIndex = 0;
        }

        // When the writer catches the reader, the reader moves on, dropping the oldest unread
        // text. At most 9 texts stay unread. Example: read 0 and write 9, then one add gives write
        // 0, which equals read, so read becomes 1 and the text in slot 1 is lost.
        if (this.readIndex == this.writeIndex && ++this.readIndex >= 10) {
            this.readIndex = 0;
        }

        scrollTexts[this.writeIndex] = text;
        // Every entry gets style 0 and white in the style rows.
        scrollStyles[0][this.writeIndex] = 0;
        scrollStyles[1][this.writeIndex] = 16777215;
    }

    /**
     * Empties the ring by making the indices equal. The stored texts stay in the array.
     */
    public final void resetScroll() {
        this.readIndex = 0;
        this.writeIndex = 0;
    }

    public final void drawScrollText(Graphics g) {
        if (this.writeIndex != this.readIndex) {
            // Only the oldest unread text is shown, in slot readIndex + 1 wrapped into 0 to 9.
            int index = this.readIndex + 1;
            if (index >= 10) {
                index -= 10;
            }

            String text = scrollTexts[index];
            GameScene.drawShade(g, 30, 28);
            this.scrollX -= 3;
            boolean finished;
            // A text is finished once its right end has passed x 0. For example, a 120 px text
            // starts at 240 and after 121 frames reaches -123, which is below -120, so it is
            // retired on that frame without being drawn.
            if (this.scrollX < -g.getFont().stringWidth(text)) {
                this.scrollX = 240;
                finished = true;
            } else {
                g.setColor(16716049);
                // Centres the text in the 28 px band starting at y 30. With fontHeight 16 that
                // gives y 36.
                g.drawString(text, this.scrollX, 30 + (28 - GameBootstrap.fontHeight) / 2, 20);
                finished = false;
            }

            if (finished) {
                this.scrollX = 240;
                if (++this.readIndex == 10) {
                    this.readIndex = 0;
                }
            }

        }
    }

    public final void addBanner(String text, int delay, int outlineColor, int color) {
        // An identical text is dropped only while it is the last one added and some banner is
        // still queued. New banners are refused while 20 are queued.
        if (lastBanner == null || bannerCount <= 0 || !lastBanner.equals(text)) {
            if (bannerCount < 20) {
                ++bannerCount;
                ++this.queueTail;
                lastBanner = text;
                if (this.queueTail >= 20) {
                    this.queueTail = 0;
                }

                // If the tail reaches the head, the head moves on so that the oldest slot is
                // overwritten.
                if (this.queueHead == this.queueTail && ++this.queueHead >= 20) {
                    this.queueHead = 0;
                }

                bannerTexts[this.queueTail] = text;
                // Row 0 is a countdown, not a position: delay plus the banner's place in the queue
                // times (charWidth + 1). With head 0, tail 3 and charWidth 12 this gives delay + 26,
                // so later banners appear later.
                bannerLayout[0][this.queueTail] = delay + (this.queueTail > this.queueHead ? this.queueTail - this.queueHead - 1 : 20 - this.queueHead + this.queueTail) * (GameBootstrap.charWidth + 1);
                // outlineColor is kept in row 1, and drawBanners reads that row as the outline
                // colour. When it equals color, the text is drawn without an outline.
                bannerLayout[1][this.queueTail] = outlineColor;
                bannerLayout[2][this.queueTail] = color;
            }
        }

    }

    public final void drawBanners(Graphics g) {
        if (this.queueTail != this.queueHead) {
            // When the tail has wrapped below the head, end is unrolled by 20. Example: head 18
            // and tail 2 give end 22, so slots 19, 0, 1 and 2 are visited.
            int end = this.queueTail;
            if (this.queueTail < this.queueHead) {
                end += 20;
            }

            for(int i = this.queueHead + 1; i <= end; ++i) {
                int slot = i;
                if (i >= 20) {
                    slot = i - 20;
                }

                // Every queued banner's countdown drops by one each frame. A banner is drawn only
                // while the countdown is 0 to 19, so it shows for 20 frames. centerY = 55 + 2 ×
                // delay, so it rises from y 93 to y 55.
                int delay = --bannerLayout[0][slot];
                if (delay >= 0) {
                    if (delay < 20) {
                        int centerY = 55 + (delay << 1);
                        String text = bannerTexts[slot];
                        int outlineColor = bannerLayout[1][slot];
                        int color = bannerLayout[2][slot];
                        // Characters per line come from the width of one wide glyph in a 200 px
                        // column. With a 12 px glyph that is 16.
                        int charsPerLine = 200 / g.getFont().charWidth('\u4f60');
                        // Ceiling division: 20 characters at 16 per line give 19 / 16 + 1 = 2
                        // lines. An empty text still counts as one empty line.
                        int lines = (text.length() - 1) / charsPerLine + 1;
                        // With 2 lines and fontHeight 16, the block starts 16 px above centerY, so
                        // it is centred on it.
                        int top = centerY - lines * GameBootstrap.fontHeight / 2;
                        g.setColor(color);

                        for(int line = 0; line < lines; ++line) {
                            int lineY = top + line * GameBootstrap.fontHeight + 5;
                            // Full lines take exactly charsPerLine characters, and the last line
                            // takes whatever remains.
                            if (line != lines - 1) {
                                String part = text.substring(charsPerLine * line, charsPerLine * line + charsPerLine);
                                if (color == outlineColor) {
                                    g.drawString(part, 120, lineY, 17);
                                } else {
                                    DrawUtil.drawOutlinedString(g, part, 120, lineY, 17, outlineColor, color);
                                }
                            } else if (color == outlineColor) {
                                g.drawString(text.substring(charsPerLine * line), 120, lineY, 17);
                            } else {
                                DrawUtil.drawOutlinedString(g, text.substring(charsPerLine * line), 120, lineY, 17, outlineColor, color);
                            }
                        }
                    }
                } else {
                    // Expiry always retires the head slot, so banners are expected to run out in
                    // queue order. The queue-position term in addBanner's countdown gives later
                    // banners more frames.
                    if (++this.queueHead == 20) {
                        this.queueHead = 0;
                    }
                    --bannerCount;
                }
            }

        }
    }

    public static void drawProgressBar(Graphics g, int x, int y, int width, int value, int max, int height) {
        // The border colour cycles over 6 frames, brightening to the value at step 3 and dimming
        // back.
        if (GameCanvas.getInstance().frameCount % 6 == 0) {
            g.setColor(5069396);
        } else if (GameCanvas.getInstance().frameCount % 6 == 1) {
            g.setColor(7437174);
        } else if (GameCanvas.getInstance().frameCount % 6 == 2) {
            g.setColor(9278865);
        } else if (GameCanvas.getInstance().frameCount % 6 == 3) {
            g.setColor(11712436);
        } else if (GameCanvas.getInstance().frameCount % 6 == 4) {
            g.setColor(9278865);
        } else if (GameCanvas.getInstance().frameCount % 6 == 5) {
            g.setColor(7437174);
        }

        g.drawRect(40, 250, 159, 9);
        g.setColor(2108495);
        g.fillRect(41, 251, 158, 8);
        // Values above max are clamped. max must be non-zero.
        if (value > max) {
            value = max;
        }

        g.setColor(16775472);
        // Fill width scales value to 154 px. For example, value 50 of max 200 gives 50 × 154 / 200
        // = 38 px.
        g.fillRect(43, 253, value * 154 / max, 4);
    }

    public static BattleScene getPlayer() {
        return GameScreen.getPlayer();
    }

    public final void drawWrappedText(Graphics g, String text, int x, int y, int width, int height) {
        int visibleHeight = height;
        // Only a positive scrollOffset adds extra lines. After the reset to -height, the window
        // counts only height.
        if (this.scrollOffset >= 0) {
            visibleHeight = height + this.scrollOffset;
        }

        // The clip height is rounded down to whole lines, plus 8 px. With height 112 and fontHeight
        // 16 that gives 120.
        g.setClip(x, y, 240, height / GameScene.fontHeight * GameScene.fontHeight + 8);
        int left = x + 2;
        int top = y - this.scrollOffset;
        int cellWidth = GameScene.charWidth;
        int lineHeight = GameScene.fontHeight;
        // With width 180 and charWidth 12, 15 characters fit on a line before it wraps.
        int charsPerLine = width / GameScene.charWidth;
        // Rows that fit in the window. The extra one added below also draws the row that is partly
        // visible under the window.
        int linesLeft = visibleHeight / GameScene.fontHeight;
        g.setColor(16249266);
        int length = text.length();
        int drawX = left;
        int drawY = top;
        int pos = 0;
        int consumed = 0;
        int column = 0;
        ++linesLeft;

        while(pos < length && linesLeft > 0) {
            char ch;
            if ((ch = text.charAt(pos)) == '&') {
                // '&' 后跟颜色代码，或 'n' 表示换行
                ++pos;
                ++consumed;
                char code;
                // A '&' needs a character after it, and a colour code needs one more after that.
                // Otherwise charAt throws StringIndexOutOfBoundsException. 'n' falls through the
                // switch, so the current colour is kept across the line break.
                switch(code = text.charAt(pos)) {
                    case '0':
                        g.setColor(16711680);
                        break;
                    case '1':
                        g.setColor(65280);
                        break;
                    case '2':
                        g.setColor(16248265);
                        break;
                    case '3':
                        g.setColor(64776);
                        break;
                    case '4':
                        g.setColor(3842047);
                        break;
                    case '5':
                        g.setColor(16728575);
                        break;
                    case 'd':
                        g.setColor(16249266);
                        break;
                    case 'h':
                        g.setColor(4473924);
                        break;
                    default:
                        break;
                }

                if (code == 'n') {
                    ++pos;
                    ++consumed;
                    --linesLeft;
                    column = 0;
                    drawX = left;
                    drawY += lineHeight;
                    continue;
                }

                ++pos;
                ++consumed;
                // The character after a colour code is drawn in the same pass, in the new colour.
                ch = text.charAt(pos);
            }

            // Each glyph is centred in a fixed cell. Subtraction binds before the shift, so a 7 px
            // glyph in a 12 px cell is drawn (12 - 7) >> 1 = 2 px in.
            g.drawChar(ch, drawX + (cellWidth - g.getFont().charWidth(ch) >> 1), drawY, 20);
            // Characters on the extra last row are not counted in consumed. consumed therefore
            // stays below length while text still overflows the window, and the scroll logic below
            // depends on that.
            if (linesLeft - 1 != 0) {
                ++consumed;
            }

            ++pos;
            ++column;
            // width must be at least one cell wide, or the modulo divides by zero.
            if (column % charsPerLine == 0) {
                --linesLeft;
                drawX = left;
                drawY += lineHeight;
                column = 0;
                continue;
            }

            drawX += cellWidth;
        }

        // While text overflows, scrollWait counts down from 50 and then scrollOffset rises 1 px
        // per call, with scrollPause reset to height / 2. When offset climbs back to 0 from below,
        // a new 50-frame wait starts at the top.
        if (consumed < length) {
            if (--this.scrollWait <= 0) {
                ++this.scrollOffset;
                ++this.scrollStep;
                this.scrollPause = height / 2;
                if (this.scrollOffset == 0) {
                    this.scrollWait = 50;
                }
            }
        } else if (this.scrollStep == 0) {
            this.scrollOffset = 0;
        } else if (this.scrollPause-- <= 0) {
            this.scrollOffset = -height;
        } else {
            ++this.scrollOffset;
            ++this.scrollStep;
        }

        // Full-screen clip is restored for the callers' later drawing.
        g.setClip(0, 0, 240, 320);
    }

    public final void resetTextPosition() {
        // Called when a new screen opens. The 50-frame wait lets the first lines be read before
        // scrolling.
        this.scrollOffset = 0;
        this.scrollStep = 0;
        this.scrollPause = 0;
        this.scrollWait = 50;
    }

    public static void drawPanel(Graphics g, int x, int y, int width, int height, int[] colors, int fillColor, boolean drawEdgeSprites, boolean drawCorners, boolean drawFooterBar) {
        g.setColor(fillColor);
        // The fill is inset by one pixel per border colour on every side. Three colours on 240x320
        // give a fill at 3,3 of size 234x314.
        int inset = colors.length << 1;
        g.fillRect(x + colors.length, y + colors.length, width - inset, height - inset);
        if (drawFooterBar) {
            g.setColor(11106116);
            g.fillRect(x, y + height - 30, width, 30);
        }

        // The border lines stop 9 px short of each corner, which leaves room for corner sprites.
        // Top and left use colors in order, and bottom and right use them reversed, so colors[0]
        // is the outermost line on all four sides.
        for(int i = 0; i < colors.length; ++i) {
            g.setColor(colors[i]);
            g.drawLine(x + 9, y + i, x + width - 9, y + i);
            g.drawLine(x + i, y + 9, x + i, y + height - 9);
            g.setColor(colors[colors.length - 1 - i]);
            g.drawLine(x + 9, y + height - colors.length + i, x + width - 9, y + height - colors.length + i);
            g.drawLine(x + width - colors.length + i, y + 9, x + width - colors.length + i, y + height - 9);
        }

        if (drawEdgeSprites) {
            GameScreen.hudSprite.drawFrame(g, x + 10, y - 1, -2147483599, 0);
            GameScreen.hudSprite.drawFrame(g, x + width - 10, y - 1, 49, 0);
            GameScreen.hudSprite.drawFrame(g, x + 10, y + 1 + height, -1073741775, 0);
            GameScreen.hudSprite.drawFrame(g, x + width - 10, y + 1 + height, 1073741873, 0);
        }

        // Corner sprites sit at fixed screen positions regardless of x and y, so they fit only a
        // full-screen panel.
        if (drawCorners) {
            GameScreen.hudSprite.drawFrame(g, -3, -5, 72, 0);      // 左上角
            GameScreen.hudSprite.drawFrame(g, 243, -5, -2147483576, 0); // 右上角
            GameScreen.hudSprite.drawFrame(g, -3, 325, 1073741896, 0);   // 左下角
            GameScreen.hudSprite.drawFrame(g, 243, 325, -1073741752, 0);  // 右下角
            GameScreen.hudSprite.drawFrame(g, 211, 290, 87, 0);
        }

    }

    public final void drawScrollbar(Graphics g, int x, int y, int position, int total) {
        GameScreen.hudSprite.drawFrame(g, x, y, 12332, 0);
        g.setColor(6374170);
        // The track is barHeight tall, with the cap frames drawn above and below it.
        g.fillRect(x + 6, y + 16, 6, this.barHeight);
        GameScreen.hudSprite.drawFrame(g, x, y + 20 + this.barHeight, 4140, 0);
        // Thumb offset is position × (barHeight − 16) / total. With barHeight 125, position 5 of
        // 10 gives 5 × 109 / 10 = 54 px. total must be non-zero.
        GameScreen.hudSprite.drawFrame(g, x + 3, y + 24 + position * (this.barHeight - 16) / total, 1073741876, 0);
        GameScreen.hudSprite.drawFrame(g, x + 3, y + 24 + position * (this.barHeight - 16) / total, 52, 0);
    }

    public static void drawDivider(Graphics g, int x, int y, int height, boolean drawLeftLabel) {
        // Two rules, at y and at y + height, each made of black, white and black lines.
        for(int row = 0; row < 2; ++row) {
            g.setColor(0);
            g.drawLine(x, y + row * height, x + 240, y + row * height);
            g.drawLine(x, y + 2 + row * height, x + 240, y + 2 + row * height);
            g.setColor(16777215);
            g.drawLine(x, y + 1 + row * height, x + 240, y + 1 + row * height);
        }

        g.setColor(9791024);
        g.fillRect(x, y + 3, 240, height - 3);
        // The right label (textTable 177) is placed two character cells plus 6 px from the right
        // edge. The left label (textTable 178) is optional.
        DrawUtil.drawOutlinedString(g, GameScene.textTable[177], x + 240 - 6 - 2 * GameScene.charWidth, y + height - GameScene.fontHeight, 20, 1314051, 16775472);
        if (drawLeftLabel) {
            DrawUtil.drawOutlinedString(g, GameScene.textTable[178], x + 3, y + height - GameScene.fontHeight, 20, 1314051, 16775472);
        }

    }

    public static void drawTwoLineDialog(Graphics g, String line1, String line2) {
    drawDivider(g, 0, 120, 80, true);
    // Anchor 17 is HCENTER | TOP in MIDP Graphics, so both lines are centred on x 120.
    DrawUtil.drawOutlinedString(g, line1, 120, 128, 17, 0, 16777215);
    DrawUtil.drawOutlinedString(g, line2, 120, 128 + 1 * GameScene.fontHeight, 17, 0, 16777215);
    }

    public final void drawQuantityDialog(Graphics g, String title, String itemName, int quantity, int unitPrice) {
    drawDivider(g, 3, 110, 100, true);
        ++this.animTick;
        // The arrows switch every third frame. With charWidth 12, tick 1 puts them at 107 and 155
        // and tick 4 at 109 and 153, so each steps 2 px inward and back.
        if (this.animTick % 6 == 1) {
            this.cursorX1 = 58 + 4 * GameScene.charWidth + 1;
            this.cursorX2 = 58 + 4 * GameScene.charWidth + 3 + 34 + 12;
        } else if (this.animTick % 6 == 4) {
            this.cursorX1 = 58 + 4 * GameScene.charWidth + 3;
            this.cursorX2 = 58 + 4 * GameScene.charWidth + 3 + 34 + 10;
        }

        DrawUtil.drawOutlinedString(g, title + " ：", 63, 120, 20, 0, 16777215);
        DrawUtil.drawOutlinedString(g, itemName, 58 + 4 * GameScene.charWidth, 120, 20, 0, 16777215);
        DrawUtil.drawOutlinedString(g, GameScene.textTable[179], 63, 120 + GameScene.fontHeight, 20, 0, 16777215);
        DrawUtil.drawOutlinedString(g, GameScene.textTable[180], 63, 120 + (GameScene.fontHeight << 1), 20, 0, 16777215);
        // The total shown is quantity × unitPrice, on the third row.
        DrawUtil.drawOutlinedString(g, quantity * unitPrice + "", 58 + 4 * GameScene.charWidth, 120 + (GameScene.fontHeight << 1), 20, 0, 16777215);
        GameScreen.hudSprite.drawFrame(g, cursorX1, 120 + GameScene.fontHeight + 4, -2147483603, 0);
        GameScreen.hudSprite.drawFrame(g, cursorX2, 120 + GameScene.fontHeight + 4, 45, 0);
        GameScreen.hudSprite.drawFrame(g, 58 + 4 * GameScene.charWidth + 8, 120 + GameScene.fontHeight, 50, 0);
        GameScreen.hudSprite.drawFrame(g, 58 + 4 * GameScene.charWidth + 8, 120 + GameScene.fontHeight + 20, 1073741874, 0);
        GameScreen.hudSprite.drawFrame(g, 58 + 4 * GameScene.charWidth + 8 + 34, 120 + GameScene.fontHeight, -2147483598, 0);
        GameScreen.hudSprite.drawFrame(g, 58 + 4 * GameScene.charWidth + 8 + 34, 120 + GameScene.fontHeight + 20, -1073741774, 0);
        DrawUtil.drawOutlinedString(g, quantity + "", 58 + 4 * GameScene.charWidth + 8 + 13, 120 + GameScene.fontHeight, 20, 0, 16777215);
    }

    public static void drawSingleLineDialog(Graphics g, String text, boolean highlight) {
    g.getFont().charWidth('\u6211');
    drawDivider(g, 3, 110, 100, true);
        // Highlighted text is drawn 10 px higher, at y 130 instead of 140.
        if (highlight) {
            DrawUtil.drawOutlinedString(g, text, 123, 130, 17, 1314051, 16775472);
        } else {
            DrawUtil.drawOutlinedString(g, text, 123, 140, 17, 1314051, 16775472);
        }

    }

    public final void drawLoadingScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(15909668);
        g.drawRect(12, 11, 216, 298);
        g.setColor(16704645);
        g.drawRect(13, 12, 214, 296);
        g.setColor(16777215);
        // iconInit ensures the random index is picked only once per instance. iconPhase ensures it
        // is then stepped forward once.
        if (this.iconInit == 0) {
            this.iconIndex = RandomUtil.sharedNextInt(8);
            if (this.iconPhase == 1) {
                this.iconIndex = this.iconIndex > 7 ? 0 : this.iconIndex + 1;
                if (this.iconIndex > 7) {
                    this.iconIndex = 0;
                }
            }

            this.iconInit = 1;
        }

        if (this.iconPhase == 0) {
            this.iconIndex = this.iconIndex > 7 ? 0 : this.iconIndex + 1;
            if (this.iconIndex > 7) {
                this.iconIndex = 0;
            }

            this.iconPhase = 1;
        }

        // Resetting every frame puts scrollWait back to 50, so the loading tip never starts to
        // scroll.
        this.resetTextPosition();
        // Tip from textTable 184 + loadingTextIndex, in a 180 px column of 7 font-height lines.
        this.drawWrappedText(g, GameScene.textTable[184 + gameScene.loadingTextIndex], 30, 36, 180, GameCanvas.getInstance().font.getHeight() * 7);
        g.setClip(0, 0, 240, 320);
        g.setColor(255);
        DrawUtil.drawOutlinedString(g, GameScene.stageName, 120, 213, 17, 9791024, 16775472);
        if (loadingDone == 1) {
            blinkTick++;
            // The prompt appears after 10 ticks and is shown for 2 frames then hidden for 2. Tick
            // 11 is hidden, 12 and 13 are shown, 14 and 15 are hidden.
            if (blinkTick > 10 && blinkTick % 4 < 2) {
                g.setColor(10132377);
                g.drawString(GameScene.textTable[181],
                        120,
                        270, 17 // 水平居中 + 顶部对齐
                );
            }
        }
    }

    /**
     * The second half takes the rest: "ABCDE" gives "AB" and "CDE".
     */
    public static String[] splitInHalf(String text) {
    String[] result = new String[2];
        int len = text.length();
        // An empty string gives two empty halves.
        int mid = len / 2;
        result[0] = text.substring(0, mid);
        result[1] = text.substring(mid, len);
        return result;
    }

    public final void drawMenuBackground(Graphics g) {
        drawPanel(g, 0, 0, 240, 320, panelColors, 15786193, false, false, false);
        g.setColor(10447664);
        g.fillRect(3, topBarY, 234, 23);
        g.setColor(5325658);
        g.drawLine(3, 12, 237, 12);
        g.drawLine(3, 29, 237, 29);

        // Frames at the top and bottom of the list area, y 32 and y 202. The 6 px strip drawn next
        // spans y 202 to 208, just above the bottom area.
        GameScreen.hudSprite.drawFrame(g, 3, listY, 106, 0);
        GameScreen.hudSprite.drawFrame(g, 237, listY + listHeight, -1073741718, 0);
        g.setColor(9391104);
        g.fillRect(3, bottomBarY - 6, 234, 6);
        GameScreen.hudSprite.drawFrame(g, -1, 305, 73, 0);
        GameScreen.hudSprite.drawFrame(g, 241, 305, -2147483575, 0);
        g.setColor(11171649);
        // The bottom area runs from y 208 for 109 px, reaching 317.
        g.fillRect(3, bottomBarY, 234, bottomBarHeight);
        GameScreen.hudSprite.drawFrame(g, -3, -5, 72, 0);      // 左上角
        GameScreen.hudSprite.drawFrame(g, 243, -5, -2147483576, 0); // 右上角
    }

    public static void setPendingMessage(String text) {
        pendingMessage = true;
        // The text stays on screen through drawPendingMessage until consumeKey dismisses it.
        pendingText = text;
    }

    public static void drawPendingMessage(Graphics g) {
        if (pendingMessage) {
            drawTwoLineDialog(g, "", pendingText);
        }
    }

    public static boolean consumeKey(int key) {
        // Only 16, 262144 and 524288 dismiss the message. true tells the caller the key was used
        // up. With no message pending, every key returns false.
        if (pendingMessage && (key == 16 || key == 262144 || key == 524288)) {
            pendingMessage = false;
            return true;
        } else {
            return false;
        }
    }
}
