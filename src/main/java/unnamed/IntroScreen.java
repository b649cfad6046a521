/*
 * Draws a full-screen panel with a two-line text entry and an animation. It loops an idle
 * animation until a key confirms, then plays a one-shot animation and marks itself finished.
 * handleKey acts only while the shared uiRenderer is idle: key 262144 starts playback from state
 * 0, and key 524288 unfreezes the screen, closes the current and game screens and returns to the
 * menu with cursor 1. Both branches clear pending input through reset. paint advances the playback
 * frame, so playback speed follows the rate of paint calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IntroScreen implements Screen {

    private int lastKey;
    /**
     * Captured from GameScene when this screen is constructed, so a later reassignment of
     * GameScene.uiRenderer is not seen here.
     */
    private GameMenu2 uiRenderer = GameScene.uiRenderer;
    private boolean finished;
    private int state;
    private int frame;

    public final void paint(Graphics g) {
        GameMenu2.drawPanel(g, 0, 0, 240, 320, GameMenu2.panelColors, 0xf8c082, false, true, false);
        
        GameScene.drawCornerFrames(g, 88, -1);

        DrawUtil.drawOutlinedString(g, GameMenu2.splitInHalf(GameScene.textTable[31])[0], 120, 160, 17, 0x243c6a, 0xfefdd5);
        // The second half of the text is drawn one fontHeight below the first.
        DrawUtil.drawOutlinedString(g, GameMenu2.splitInHalf(GameScene.textTable[31])[1], 120, 160 + GameScene.fontHeight, 17, 0x243c6a, 0xfefdd5);

        SpriteSheet animation = (SpriteSheet)ResourceManager2.getInstance().loadByExtension("/ani/0.xan");


        switch (this.state) {
            case 0:
                // The idle part is frameCount modulo the part count of animation 24; e.g. 6 parts
                // and frameCount 14 give part 2.
                int idleFrame = GameCanvas.getInstance().frameCount % animation.getFramePartCount(24);
                animation.paintFrame(g, 240 / 2, 176 - GameScene.fontHeight / 2 - 13, 24, idleFrame, 0);
                break;

            case 1:
                animation.paintFrame(g, 240 / 2, 176 - GameScene.fontHeight / 2 - 13, 26, this.frame, 0);
                this.frame++;

                // State 1 plays animation 26 once. It finishes one frame before the last part,
                // shows the menu again and reports the screen as finished through isClosed.
                if (this.frame >= animation.getFramePartCount(26) - 1) {
                    this.frame = 0;

                    // Completion respawns the player and sets screenType 0 before isClosed starts
                    // returning true.
                    GameMenu2.getPlayer().respawn(true);
                    GameScene.uiRenderer.screenType = 0;
                    this.finished = true;
                }
                break;
        }
    }

    public final void handleKey(KeyQueue input) {
        this.lastKey = input.getKeyState();

        if (this.uiRenderer.isIdle()) {
            // Pressing this key again while already in state 1 does not restart playback; it only
            // clears input.
            if (this.lastKey == 262144) {
                if (this.state == 0) {
                    this.frame = 0;
                    this.state = 1;
                }
                this.reset();
            } else if (this.lastKey == 524288) {
                this.uiRenderer.screenType = 0;

                GameMenu2.setScreenFrozen(false);

                GameCanvas.getInstance().currentScreen.setClosed(true);
                GameMenu2.gameScreen.setClosed(true);

                GameMenu2.gameScene.menuCursor = 1;
                GameMenu2.gameScene.returnToMenu();

                this.reset();
            }
        }
    }

    /**
     * Clears the queued keys, this screen's lastKey and the renderer's keyState, so the handled
     * key is not left pending in any of them.
     */
    public final void reset() {
        KeyQueue.getInstance().reset();
        KeyQueue.getInstance();
        this.lastKey = 0;
        KeyQueue.getInstance();

        this.uiRenderer.keyState = 0;
    }

    public final void refresh() {
        GameMenu2.showPauseScreen();
    }

    public final boolean isClosed() {
        return this.finished;
    }

    public final void setClosed(boolean closed) {
        this.finished = closed;
    }
}
