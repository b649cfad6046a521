/*
 * Runs the in-game screen. Each paint call first decides whether game logic may advance. On the
 * play screen it then updates actors, camera, scripts and shake, and draws the map, actors, HUD,
 * combo counter, boss popup, letterbox bars, messages, banners, damage flash and fade. The same
 * paint call then advances a full-screen text sequence through textPhase until it reaches 10,
 * while repeated handleTextEvent calls start that sequence and learn when it has finished. Sprites
 * and images are static and are filled in batches by loadImages, and the shared scene comes from
 * setGame; paint dereferences both, so they must be in place before the first play frame.
 */
package unnamed;

import hello.PropPath;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏主画布
public final class GameScreen extends GameWorld {
    /**
     * The base world is built from path with the fixed values 61 and 0.
     */
    public GameScreen(String path, int type, int subtype) {
        super(path, 61, 0);
    }

    // 进入游戏
    @Override
    public final void onEnter() {
        super.onEnter();
        // Zeroing frameCount makes paint skip all drawing on the first two play-screen logic
        // frames after each entry.
        frameCount = 0;
        GameScene.player.cancelAction();
        GameMenu2.setGameScreen(this);
        shakeTimer = 0;
        // Screen type 0 selects the play branch in paint, and handleKey also requires it before it
        // opens either menu.
        GameScene.uiRenderer.screenType = 0;
        // Clearing closed resumes painting after startStage has stopped it.
        closed = false;
        frozen = false;
    }

    // 游戏各界面加载图片
    public static void loadImages(int step) {
        // Steps 1 to 5 each load one batch of shared assets, and any other value loads nothing. An
        // IOException from any load prints its trace and abandons the rest of that step, while
        // fields already assigned keep their new values. Step 4 also catches any exception from
        // its animation load on its own.
        try {
            switch (step) {
                case 1: {
                    preloadPool(PropPath.propPath(8001, 6), 30);
                    preloadPool(PropPath.propPath(8002, 6), 40);
                    preloadPool(PropPath.propPath(8003, 6), 20);
                    preloadPool(PropPath.propPath(3020, 2), 20);
                    preloadPool(PropPath.propPath(3003, 2), 20);
                    preloadPool(PropPath.propPath(2016, 1), 20);
                } break;
                case 2: {
                    // Every acquire here is preceded by a getInstance call whose result is
                    // discarded, and each result is cast to the sprite type expected for that
                    // path.
                    ResourceManager2.getInstance();
                    counterSprite = (TileSprite) ResourceManager2.acquire("/spt/74.xsp");
                    ResourceManager2.getInstance();
                    iconSprite = (TileSprite) ResourceManager2.acquire("/spt/76.xsp");
                    ResourceManager2.getInstance();
                    hudSprite = (TileSprite) ResourceManager2.acquire("/spt/75.xsp");
                    ResourceManager2.getInstance();
                    panelSprite = (TileSprite) ResourceManager2.acquire("/spt/79.xsp");
                    ResourceManager2.getInstance();
                    animation = (SpriteSheet) ResourceManager2.acquire("/ani/79.xan");
                    ResourceManager2.getInstance();
                    // resources mixes TileSprite entries (0, 1, 5, 7) with Image entries (2 to 4,
                    // 6, 8 to 12), so each reader must cast by index.
                    resources[0] = (TileSprite) ResourceManager2.acquire("/spt/100.xsp");
                    ResourceManager2.getInstance();
                    resources[1] = (TileSprite) ResourceManager2.acquire("/spt/101.xsp");
                } break;
                case 3: {
                    resources[2] = Image.createImage("/res/spt/102.png");
                    resources[3] = Image.createImage("/res/spt/103.png");
                    resources[4] = Image.createImage("/res/spt/104.png");
                    ResourceManager2.getInstance();
                    resources[5] = (TileSprite) ResourceManager2.acquire("/spt/106.xsp");
                    ResourceManager2.getInstance();
                    resources[7] = (TileSprite) ResourceManager2.acquire("/spt/110.xsp");
                    resources[6] = Image.createImage("/res/spt/107.png");
                    resources[8] = Image.createImage("/res/spt/114.png");
                    resources[9] = Image.createImage("/res/spt/113.png");
                    resources[10] = Image.createImage("/res/spt/108.png");
                    resources[11] = Image.createImage("/res/spt/105.png");
                    resources[12] = Image.createImage("/res/spt/109.png");
                    images[0] = Image.createImage("/res/spt/116.png");
                    images[1] = Image.createImage("/res/spt/117.png");
                } break;
                case 4: {
                    // Preloads ids 1000 to 1083 with kind 0 and 2000 to 2017 with kind 1, passing
                    // 10 for each.
                    for (int n = 0; n < 84; n++) preloadPool(PropPath.propPath(n + 1000, 0), 10);
                    for (int n = 0; n < 18; n++) preloadPool(PropPath.propPath(n + 2000, 1), 10);
                    try {
                        ResourceManager2.getInstance();
                        dialogAnimation = (SpriteSheet) ResourceManager2.acquire("/ani/70.xan");
                    } catch (Exception e) { e.printStackTrace(); }
                } break;
                case 5: {
                    // Covers ids 3001 to 3023 with kind 2. n of 2 and 19 are skipped because they
                    // give 3003 and 3020, which step 1 already preloads with 20.
                    for (int n = 0; n < 23; ++n) {
                        if (n != 19 && n != 2) {
                            preloadPool(PropPath.propPath(n + 3001, 2), 1);
                        }
                    }
                } break;
            }
        } catch (IOException e) { e.printStackTrace(); }
    }

    // 开始关卡
    public final void startLevel(BattleScene player, int mode, int x, int y) {
        // The player is put into this world in order: controller stored, player attached, spawned
        // at x and y, given the combat mode and a fresh object id, and only then made the focus.
        GameWorld.controller = player;
        GameScene.player.attach(this);
        GameScene.player.spawn(0, x, y);
        GameScene.player.setCombatMode(mode);
        GameScene.player.typeId = this.nextObjectId();
        setFocus(GameScene.player);
    }

    public static void setupPlayer() {
        GameScene.player.setupPlayer();
    }

    // 设置游戏场景
    public static void setGame(GameScene scene) {
        // paint calls drawFade and writes sceneTimer on this scene every play frame, and
        // startStage delegates to it, so it must be set first.
        game = scene;
    }

    // 震屏
    public final void shakeCamera(int duration, int shakeLevel) {
        // A negative shakeLevel ignores the call completely, including the duration.
        if (shakeLevel < 0) return;
        // shakeTimer is static, and paint counts it down once per play logic frame. With duration
        // 3, stopShake is skipped while the timer reads 3, 2 and 1 and called when it reads 0, so
        // the shake spans three frames. A later call restarts the count.
        this.getCamera().startShake(shakeLevel);
        shakeTimer = duration;
    }

    // 屏幕闪烁
    public final void flashRed(int duration, int color) {
        // Every call restarts a 15-frame flash in the same fixed colour.
        flashTime = 15;
        flashColor = 16711680;
    }

    /**
     * This returns the closed flag; while it is set paint draws nothing.
     */
    public final boolean isClosed() { return closed; }
    public final void setClosed(boolean closed) { this.closed = closed; }

    public final void refresh() { GameMenu2.showPauseScreen(); }

    // 开始关卡
    public final void startStage(int stage, int x, int y, int mode) {
        // The shared scene from setGame does the stage work, and the arguments pass through in the
        // same order.
        game.startStage(stage, x, y, mode);
        // Painting stops after a stage is started here, until the flag is cleared through
        // setClosed(false) or onEnter.
        closed = true;
    }

    // 按键处理
    public final void handleKey(KeyQueue keyQueue) {
        // Reads the key state once per call. The two key codes open the menu screen or the game
        // menu only while the renderer is idle and showing screen type 0. While it is idle,
        // resetKeys runs for either code even if the screen type is another value. The locally
        // captured state is still handed to the renderer afterwards, so it sees this call's key
        // even though resetKeys has just zeroed its keyState.
        int keyState = keyQueue.getKeyState();
        lastKey = keyState;
        if (GameScene.uiRenderer.isIdle()) {
            if (lastKey == 262144) {
                switch (GameScene.uiRenderer.screenType) {
                    case 0: GameScene.uiRenderer.showMenuScreen(); break;
                    default: break;
                }
                this.resetKeys();
            } else if (lastKey == 524288) {
                switch (GameScene.uiRenderer.screenType) {
                    case 0: GameScene.uiRenderer.showGameMenu(); break;
                    default: break;
                }
                this.resetKeys();
            }
        }
        GameScene.uiRenderer.setKeyState(keyState);
    }

    // 重置按键信息
    public final void resetKeys() {
        // Clears the shared KeyQueue singleton, this screen's lastKey and the renderer's keyState
        // together, so none of the three keeps an old key.
        KeyQueue.getInstance().reset();
        lastKey = 0;
        GameScene.uiRenderer.keyState = 0;
    }

    /**
     * Does nothing while closed. Otherwise a logic frame runs only when canUpdate holds, and only
     * screen types 0 and 9 draw in it. The text sequence afterwards advances on every call that
     * reaches it, even while logic is paused, so fades and scrolls keep moving through hit pauses.
     * The play branch returns early on its first two frames, which also skips the text sequence.
     */
    public final void paint(Graphics graphics) {
        if (closed) return;
        // A frame runs game logic only when skipUpdate is not set, any positive hitPause has
        // counted down to zero, and animTimer allows it. A positive animTimer runs only the frames
        // where its decremented value is even, which is every other frame. For example, starting
        // from 4 it skips at 3, runs at 2, skips at 1 and runs at 0.
        final boolean canUpdate = !skipUpdate && (hitPause == 0 || --hitPause < 0) && (animTimer == 0 || animTimer < 0 || (--animTimer & 1) == 0);
        if (canUpdate) {
            switch (GameScene.uiRenderer.screenType) {
                case 0: {
                    this.updateActors();
                    if (focusActor != null) {
                        // Camera width and height are shifted into the 10-bit fixed-point units of
                        // actor positions, and the TileMap call below shifts the camera position
                        // back to pixels.
                        int leftX = focusActor.getLeftX(camera.width << 10);
                        int topY = focusActor.getTopY(camera.height << 10);
                        camera.setTarget(leftX, topY);
                    }
                    ScriptManager.updateScripts();
                    camera.update();
                    // The shake stops once the count set by shakeCamera runs out; after that
                    // stopShake runs every frame.
                    if (shakeTimer-- <= 0) camera.stopShake();
                    TileMap.setCamera(camera.x >> 10, camera.y >> 10);
                    ++frameCount;
                    // frameCount counts only play logic frames. After onEnter zeroes it, frames 1
                    // and 2 return here after updating but before anything is drawn.
                    if (frameCount <= 2) return;
                    // With the view locked, the map and its overlay layers are replaced by a full
                    // 240 by 320 fill in colour 0, but actors are still drawn on top of it.
                    if (!isViewLocked()) {
                        tileMap.draw(graphics);
                    } else {
                        graphics.setColor(0);
                        graphics.setClip(0, 0, 240, 320);
                        graphics.fillRect(0, 0, 240, 320);
                    }
                    // Overlay layers are drawn after the actors so they cover them, with the clip
                    // cut to the map view. Floating numbers and the HUD then go on top.
                    drawActors(graphics);
                    if (!isViewLocked()) {
                        graphics.setClip(0, 0, tileMap.viewWidth, tileMap.viewHeight);
                        for (int i = 0; i < tileMap.layerCount; i++) {
                            tileMap.layers[i].drawOverlay(graphics, TileMap.cameraX, TileMap.cameraY);
                        }
                    }
                    drawFloatingNumbers(graphics);
                    // 连击数
                    int hitCount;
                    // The streak counter appears from 3 hits. On a frame where the value differs
                    // from lastCounter, the number is drawn with 30 at 172, 83; otherwise with 10
                    // at 174, 86. lastCounter is updated every frame, even below 3, so reaching 3
                    // from a lower streak counts as a change.
                    if ((hitCount = GameScene.player.getStreak()) >= 3) {
                        counterSprite.drawFrame(graphics, 176, 86, 42, 0);
                        if (lastCounter != hitCount) {
                            DrawUtil.drawNumber(graphics, counterSprite, 30, 172, 83, hitCount, false);
                        } else {
                            DrawUtil.drawNumber(graphics, counterSprite, 10, 174, 86, hitCount, false);
                        }
                    }
                    lastCounter = hitCount;
                    // 更新关卡信息
                    GameWorld.drawHud(graphics);
                    // 显示物品和技能信息
                    this.drawItemSlots(graphics);
                    // 显示物品和技能锁定框
                    hudSprite.drawFrame(graphics, 0, 268, 40, 0);
                    // 显示其它属性信息
                    this.drawStatusHud(graphics);
                    // 绘制BOSS血量
                    this.drawPopup(graphics);
                    if (letterboxStep > 0) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, letterboxStep << 2);
                        // Bars are letterboxStep * 4 px tall. The bottom bar sits 3 px higher than
                        // a mirror of the top bar.
                        graphics.fillRect(0, 320 - (letterboxStep << 2) - 3, 240, 320);
                        // The prompt is centred at x 120 and y (49 - fontHeight) >> 1, since the
                        // shift binds after the subtraction; a 16 px font gives y 16. It shows
                        // only while bars are visible.
                        if (waiting) {
                            graphics.setColor(16777215);
                            graphics.drawString(GameScene.textTable[30], 120, 49 - GameBootstrap.fontHeight >> 1, 17);
                        }
                    }
                    if (waiting) {
                        // Growth stops at letterboxStep 14, because 13 * 4 = 52 is still below 54,
                        // giving 56 px bars. The height shrinks by one step per frame once waiting
                        // clears.
                        if (letterboxStep << 2 < 54) {
                            ++letterboxStep;
                        }
                    } else if (letterboxStep > 0) {
                        --letterboxStep;
                    }
                    // Speaker text, message, banners and scroll text are drawn after the bars so
                    // they sit on top of them.
                    GameScene.uiRenderer.drawSpeakerMessage(graphics);
                    // 绘制消息栏
                    GameScene.uiRenderer.updateMessage();
                    // 绘制关卡
                    GameScene.uiRenderer.drawBanners(graphics);
                    // 绘制滚动文字
                    GameScene.uiRenderer.drawScrollText(graphics);
                    // onTaskAccepted sets type 3 with a count of 5. The count drops once per play
                    // logic frame, and the action fires on the fifth, when it reaches 0. Types
                    // other than 0 and 3 only clear the pending flag. These fields are static, so
                    // a transition scheduled by one instance fires in whichever instance paints.
                    if (transitionPending) {
                        if (--transitionTimer <= 0) {
                            switch (transitionType) {
                                case 0: {
                                    GameScene.uiRenderer.showGameMenu();
                                    GameMenu.getInstance().showSkillsTab(3);
                                    GameMenu.getInstance().selectSkillById(0);
                                } break;
                                case 3: {
                                    GameScene.uiRenderer.showDialogScreen(0);
                                    GameScene.uiRenderer.resumeGameScreen();
                                    GameScene.uiRenderer.finishMessage();
                                    GameScene.player.endNpcTalk();
                                    KeyQueue.getInstance().reset();
                                } break;
                            }
                            transitionTimer = 0;
                            transitionPending = false;
                        }
                    }
                    // 伤害闪屏效果
                    if (flashTime > 0 && (--flashTime & 1) == 0) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(flashColor);
                        graphics.fillRect(0, 0, 240, 320);
                    }
                    // While a script keeps the engine waiting, sceneTimer is reset to 21 on every frame.
                    if (ScriptManager.getInstance().isScriptWaiting() ) {
                        game.sceneTimer = 21;
                    }
                    // The fade is drawn last in the play branch so it covers everything drawn
                    // there, though the text sequence below can still draw over it.
                    game.drawFade(graphics);
                } break;
                // The loading screen is drawn with no actor, camera or script update.
                case 9: GameScene.uiRenderer.drawLoadingScreen(graphics); break;
            }
        }
        if (!textActive) return;
        // Phase 0 prepares the sequence, and in modes 0, 4, 5 and 6 it fades over several calls.
        // Phase 1 shows the sequence, and 10 is the finished value handleTextEvent looks for. Any
        // phase without its own case falls to the default and becomes 10.
        switch (textPhase) {
            case 0: {
                switch (textMode) {
                    case 0: {
                        // Mode 0 fades in the fill with fadeAlpha shifted into the top byte,
                        // adding 12 per call. Starting from 0 it passes 160 on the 14th call, at
                        // 168, which then stays as the backdrop for the scroll.
                        DrawUtil.fillRegion(graphics, 0, 0, 240, 320, fadeAlpha << 24);
                        if ((fadeAlpha += 12) > 160) {
                            scrollSpeed = 1536;
                            // charsPerLine and the rounded-up line count size the text block. An
                            // empty string still counts as one line, because -1 / charsPerLine
                            // truncates to 0. textCounter is the number of frames needed to move
                            // textHeight + 220 px at scrollSpeed / 1024 px per frame. For example,
                            // 15 chars per line, 40 chars and a 14 px font give 3 lines, 48 px,
                            // and 268 * 1024 / 1536 = 178 frames. Drawing starts at y 270, so the
                            // block ends at 50 - textHeight, just above the clip top at 50.
                            int charsPerLine = 180 / GameBootstrap.charWidth;
                            int lines = (currentText.length() - 1) / charsPerLine + 1;
                            int textHeight = lines * (GameBootstrap.fontHeight + 2);
                            textCounter = (textHeight + 320 - 100 << 10) / scrollSpeed;
                            ++textPhase;
                            return;
                        }
                        break;
                    }
                    case 1: {
                        // Mode 1 skips the fade and sets up the same scroll on its first call.
                        DrawUtil.clearScreen(graphics, 0, 0, 240, 320, 0);
                        scrollSpeed = 1536;
                        int charsPerLine = 180 / GameBootstrap.charWidth;
                        int lines = (currentText.length() - 1) / charsPerLine + 1;
                        int textHeight = lines * (GameBootstrap.fontHeight + 2);
                        textCounter = (textHeight + 320 - 100 << 10) / scrollSpeed;
                        ++textPhase;
                        return;
                    }
                    case 2: {
                        DrawUtil.clearScreen(graphics, 0, 0, 240, 320, 0);
                        scrollSpeed = 1536;
                        int charsPerLine = 180 / GameBootstrap.charWidth;
                        int lines = (currentText.length() - 1) / charsPerLine + 1;
                        int textHeight = lines * (GameBootstrap.fontHeight + 2);
                        // Mode 2 uses 160 instead of 100 to match its 160 px clip. Text starts at
                        // y 275 and travels textHeight + 160 px, ending just above the clip top at
                        // 115.
                        textCounter = (textHeight + 320 - 160 << 10) / scrollSpeed;
                        ++textPhase;
                        return;
                    }
                    case 3: {
                        // Mode 3 reveals one character per 8 frames, so textCounter starts at
                        // length * 8; a 10-character text gives 80.
                        scrollSpeed = 8;
                        textCounter = currentText.length() * scrollSpeed;
                        ++textPhase;
                        return;
                    }
                    case 4: {
                        // Mode 4 raises fadeAlpha by 12 per call and finishes straight from phase
                        // 0. Starting from 0 it passes 255 on the 22nd call, at 264, and is
                        // clamped to 255. Modes 5 and 6 run the same count downward from the 255
                        // set by startText, reaching -9 on the 22nd call and clamping to 0.
                        DrawUtil.fillRegion(graphics, 0, 0, 240, 320, fadeAlpha << 24 | 16777215);
                        if ((fadeAlpha += 12) > 255) {
                            fadeAlpha = 255;
                            textPhase = 10;
                            return;
                        }
                        break;
                    }
                    case 5: {
                        DrawUtil.fillRegion(graphics, 0, 0, 240, 320, fadeAlpha << 24 | 16777215);
                        if ((fadeAlpha -= 12) < 0) {
                            fadeAlpha = 0;
                            textPhase = 10;
                            return;
                        }
                        break;
                    }
                    case 6: {
                        DrawUtil.fillRegion(graphics, 0, 0, 240, 320, fadeAlpha << 24);
                        if ((fadeAlpha -= 12) < 0) {
                            fadeAlpha = 0;
                            textPhase = 10;
                            return;
                        }
                        break;
                    }
                    case 7: {
                        DrawUtil.clearScreen(graphics, 0, 0, 240, 320, 0);
                        scrollSpeed = 1536;
                        // textCounter here is how many frames the line holds fully visible: 30 for
                        // the first title, 50 for the second and 35 for later ones.
                        if (textStep == 0) {
                            textCounter = 30;
                        } else if (textStep == 1) {
                            textCounter = 50;
                        } else {
                            textCounter = 35;
                        }
                        ++textPhase;
                        return;
                    }
                }
                break;
            }
            case 1: {
                switch (textMode) {
                    case 0: {
                        DrawUtil.fillRegion(graphics, 0, 0, 240, 320, fadeAlpha << 24);
                        // The backdrop stays at the fadeAlpha reached in phase 0 while the text
                        // scrolls over it.
                        drawTextScroll(graphics);
                        break;
                    }
                    case 1: {
                        DrawUtil.clearScreen(graphics, 0, 0, 240, 320, 0);
                        drawTextScroll(graphics);
                        break;
                    }
                    case 2: {
                        DrawUtil.clearScreen(graphics, 0, 0, 240, 320, 0);
                        // Works like drawTextScroll but with the lower clip, its own colours and
                        // start y 275, and it leaves skipUpdate alone. Running out of frames or
                        // key 512 ends it.
                        if (textCounter-- > 0) {
                            int lineHeight = GameBootstrap.fontHeight + 2;
                            graphics.setColor(207, 137, 32);
                            graphics.setClip(0, 115, 240, 160);
                            GameScene.drawWrapped(graphics, currentText, 180, 30, 275 - (scrollSpeed * scrollFrame++ >> 10), lineHeight, 20, 8781290, 8781290, true);
                            graphics.setClip(0, 0, 240, 320);
                            graphics.setColor(7583405);
                            if (GameCanvas.getInstance().frameCount % 9 < 5)
                                graphics.drawString(GameScene.textTable[0], 120, 315, 33);
                            int keyState = KeyQueue.getInstance().getKeyState();
                            if (keyState != 512) return;
                        }
                        textPhase = 10;
                        break;
                    }
                    case 3: {
                        // Shows length - textCounter / 8 characters, and Math.min keeps the end
                        // inside the string once the counter goes negative. With length 10, a
                        // count of 80 shows 0 characters and 72 shows 1. All 10 show from the call
                        // that reads 0 through the call that leaves -10, ten calls in all.
                        int min = Math.min(currentText.length(), currentText.length() - textCounter-- / scrollSpeed);
                        GameScene.drawInfoText(graphics, currentText.substring(0, min));
                        if (textCounter == -10) {
                            textPhase = 10;
                            break;
                        }
                        break;
                    }
                    case 7: {
                        DrawUtil.clearScreen(graphics, 0, 0, 240, 320, 0);
                        if (textCounter > 0) {
                            // overlayAlpha is a cover drawn over the line. It drops 10 per call to
                            // reveal the text, and sits at 0 while textCounter counts the hold
                            // frames down. It then rises 10 per call to hide the text, finishing
                            // once past 255 and clamped back to 255. From 255 the reveal takes 26
                            // calls, down to -5 and reset to 0, and a hold of 30 takes about 30
                            // more.
                            overlayAlpha -= 10;
                        } else {
                            overlayAlpha += 10;
                        }
                        if (overlayAlpha <= 0) {
                            --textCounter;
                            overlayAlpha = 0;
                        }
                        if (overlayAlpha >= 0 && overlayAlpha <= 255) {
                            graphics.setColor(207, 137, 32);
                            graphics.setClip(0, 115, 240, 160);
                            GameScene.drawCenteredLine(graphics, currentText, 120, 150, 180, 6098431, 9759996, 17);
                            DrawUtil.fillRegion(graphics, 0, 100, 240, 180, overlayAlpha << 24);
                        }
                        if (overlayAlpha > 255 && textCounter <= 0) {
                            overlayAlpha = 255;
                            textPhase = 10;
                        }
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(7583405);
                        if (GameCanvas.getInstance().frameCount % 9 < 5) {
                            graphics.drawString(GameScene.textTable[0], 120, 315, 33);
                        }
                        int keyState = KeyQueue.getInstance().getKeyState();
                        // Key 512 finishes this line with textStep 3, so handleTextEvent's next
                        // increment reaches 4 and reports the whole title sequence done.
                        if (keyState == 512) {
                            textPhase = 10;
                            textStep = 3;
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                DrawUtil.fillRegion(graphics, 0, 0, 240, 320, fadeAlpha << 24);
                if ((fadeAlpha -= 12) < 17) {
                    textPhase = 3;
                    break;
                }
                break;
            }
            default: {
                textPhase = 10;
                break;
            }
        }
    }

    // 依据当前地图播放背景音乐
    public final void playMusic() {
        if (GameScene.soundOn && !GameBootstrap.music.isPlaying()) {
            // Music starts only when GameScene.soundOn is set and nothing is already playing. Track
            // 0 is used for tileSet 2 and track 1 otherwise.
            if (tileSet == 2) {
                GameBootstrap.music.play(0, -1);
            } else {
                GameBootstrap.music.play(1, -1);
            }
            GameBootstrap.music.resetVolume(80);
        }
    }

    // 设置文字
    private void startText(String text, int mode) {
        // Every start clears the phase, fade and scroll position, so a new sequence never inherits
        // them. Modes 5 and 6 begin at full fadeAlpha because they fade downward. textStep and
        // overlayAlpha are not reset here.
        textActive = true;
        textMode = mode;
        textPhase = 0;
        fadeAlpha = 0;
        currentText = text;
        scrollFrame = 0;
        switch (textMode) {
            case 5:
            case 6: {
                fadeAlpha = 255;
                break;
            }
        }
    }

    // 完成文字
    private boolean isTextFinished() { return textPhase == 10; }

    // 文字事件
    public final boolean handleTextEvent(int event, int index) {
        // Works through repeated calls with the same event. The first call while inactive starts
        // the sequence and returns false. Later calls return false until paint sets phase 10, and
        // the call after that deactivates it, clears the renderer's keys and returns true. Events
        // 0 to 3 load storyTexts[index]; events 4 to 6 start with the current text, which their
        // fill-only modes never read. Unknown events only return false.
        switch (event) {
            case 0: {
                if (textActive) {
                    if (isTextFinished()) {
                        textActive = false;
                        currentText = null;
                        GameScene.uiRenderer.clearScreenKeys();
                        return true;
                    }
                } else {
                    // index must be valid for GameScene.storyTexts, and it is read only on the
                    // starting call.
                    currentText = GameScene.storyTexts[index];
                    startText(currentText, 0);
                }
                break;
            }
            case 1: {
                if (textActive) {
                    if (isTextFinished()) {
                        textActive = false;
                        currentText = null;
                        GameScene.uiRenderer.clearScreenKeys();
                        return true;
                    }
                } else {
                    currentText = GameScene.storyTexts[index];
                    startText(currentText, 1);
                }
                break;
            }
            case 2: {
                if (textActive) {
                    if (isTextFinished()) {
                        textActive = false;
                        currentText = null;
                        GameScene.uiRenderer.clearScreenKeys();
                        return true;
                    }
                } else {
                    currentText = GameScene.storyTexts[index];
                    startText(currentText, 2);
                }
                break;
            }
            case 3: {
                if (textActive) {
                    if (isTextFinished()) {
                        textActive = false;
                        currentText = null;
                        GameScene.uiRenderer.clearScreenKeys();
                        return true;
                    }
                } else {
                    currentText = GameScene.storyTexts[index];
                    startText(currentText, 3);
                }
                break;
            }
            case 4: {
                if (textActive) {
                    if (isTextFinished()) {
                        textActive = false;
                        GameScene.uiRenderer.clearScreenKeys();
                        currentText = null;
                        return true;
                    }
                } else {
                    startText(currentText, 4);
                }
                break;
            }
            case 5: {
                if (textActive) {
                    if (isTextFinished()) {
                        textActive = false;
                        GameScene.uiRenderer.clearScreenKeys();
                        currentText = null;
                        return true;
                    }
                } else {
                    startText(currentText, 5);
                }
                break;
            }
            case 6: {
                if (textActive) {
                    if (isTextFinished()) {
                        textActive = false;
                        GameScene.uiRenderer.clearScreenKeys();
                        currentText = null;
                        return true;
                    }
                } else {
                    startText(currentText, 6);
                }
                break;
            }
            // Event 7 plays titleTexts 31 to 34 in turn. Each finished line starts the next in the
            // same call, so paint continues with no inactive gap. True comes back only after the
            // fourth line, or after a skip that sets textStep to 3.
            case 7: {
                if (textActive) {
                    if (isTextFinished()) {
                        textActive = false;
                        GameScene.uiRenderer.clearScreenKeys();
                        ++textStep;
                        if (textStep == 1) startText(GameScene.titleTexts[32], 7);
                        else if (textStep == 2) startText(GameScene.titleTexts[33], 7);
                        else if (textStep == 3) startText(GameScene.titleTexts[34], 7);
                        else if (textStep == 4) return true;
                    }
                } else {
                    textStep = 0;
                    startText(GameScene.titleTexts[31], 7);
                }
                break;
            }
        }
        return false;
    }

    // 绘制滚动文字
    private void drawTextScroll(Graphics graphics) {
        // Called each frame from phase 1 in modes 0 and 1. Because of the post-decrement, a count
        // of 178 draws 178 frames. When the count runs out or key 512 is held, the phase becomes
        // 10 and skipUpdate is cleared, so a scroll that ends on a skipped frame cannot leave
        // logic paused.
        if (textCounter-- > 0) {
            // This sets skipUpdate for one frame in every 100, and that frame skips the game logic
            // update in paint.
            if (textCounter % 100 == 90) skipUpdate = true;
            else skipUpdate = false;
            int lineHeight = GameBootstrap.fontHeight + 2;
            graphics.setColor(207, 137, 32);
            graphics.setClip(0, 50, 240, 220);
            // The y position moves up scrollSpeed / 1024 px per frame. 1536 gives 1.5 px, with
            // scrollFrame counting frames since startText.
            GameScene.drawWrapped(graphics, currentText, 180, 30, 270 - (scrollSpeed * scrollFrame++ >> 10), lineHeight, 20, 15585537, 15585537, true);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(10132377);
            // The prompt is anchored bottom-centre at 120, 315 and blinks, shown on 5 of every 9
            // canvas frames.
            if (GameCanvas.getInstance().frameCount % 9 < 5)
                graphics.drawString(GameScene.textTable[0], 120, 315, 33);
            int keyState = KeyQueue.getInstance().getKeyState();
            if (keyState != 512) return;
        }
        textPhase = 10;
        skipUpdate = false;
    }

    // 绘制HUD2
    public final void drawStatusHud(final Graphics graphics) {
        // Bars are scaled to fixed pixel lengths: HP and MP reach 62 px at full, combo reaches 67
        // px at 60, and experience reaches 213 px at expToNext. For example, 50 of 200 HP gives 15
        // px. Each current/max pair is right-aligned at x 86 as max, separator, then current.
        DrawUtil.drawOutlinedString(graphics, GameScene.stageName, 120, 2, 17, 9791024, 16775472);
        if (GameMenu.firstPotionCount > 0) {
            drawNumber(graphics, 9, GameMenu.firstPotionCount, 209, 296, hudSprite.getFrameWidth(90));
        }
        if (GameMenu.secondPotionCount > 0) {
            drawNumber(graphics, 9, GameMenu.secondPotionCount, 227, 296, hudSprite.getFrameWidth(90));
        }
        drawBar(graphics, 1, GameScene.player.hp * 62 / GameScene.player.maxHp, 24, 293); // HP条
        drawBar(graphics, 0, GameScene.player.mp * 62 / GameScene.player.maxMp, 24, 308); // MP条
        drawBar(graphics, 4, GameScene.player.comboCount * 67 / 60, 158, 308); // 连击条
        drawBar(graphics, 3, GameScene.player.exp * 213 / GameScene.player.expToNext, 14, 316); // 屏幕下方长条
        // At exactly 60 the combo bar is drawn again over itself. Through counterBlink it switches
        // each call between colour set 4 at 62 px and colour set 0 at 67 px.
        if (GameScene.player.comboCount == 60) {
            if (counterBlink) {
                drawBar(graphics, 4, GameScene.player.comboCount * 62 / 60, 158, 308);
                counterBlink = !counterBlink;
            } else {
                drawBar(graphics, 0, GameScene.player.comboCount * 67 / 60, 158, 308);
                counterBlink = !counterBlink;
            }
        }
        drawNumber(graphics, 1, GameScene.player.maxHp, 86, 282, hudSprite.getFrameWidth(0));
        // drawNumber writes from the ones digit leftward, so the maximum ends at 86 and hpX is the
        // column just left of its highest digit. The separator goes there, and the current value
        // ends one separator width further left. With a 6 px digit and maxHp 250, the digits sit
        // at 86, 80 and 74, and the separator at 68.
        int hpX = 86 - hudSprite.getFrameWidth(0) * countDigits(GameScene.player.maxHp);
        hudSprite.drawFrame(graphics, hpX, 282, 42, 0);
        hpX -= hudSprite.getFrameWidth(42);
        drawNumber(graphics, 2, GameScene.player.hp, hpX, 282, hudSprite.getFrameWidth(0));
        drawNumber(graphics, 0, GameScene.player.maxMp, 86, 297, hudSprite.getFrameWidth(0));
        int mpX = 86 - hudSprite.getFrameWidth(0) * countDigits(GameScene.player.maxMp);
        hudSprite.drawFrame(graphics, mpX, 297, 42, 0);
        mpX -= hudSprite.getFrameWidth(42);
        drawNumber(graphics, 2, GameScene.player.mp, mpX, 297, hudSprite.getFrameWidth(0));
        // The level is shown one higher than the stored value.
        drawNumber(graphics, 3, GameScene.player.level + 1, 107, 304, hudSprite.getFrameWidth(0));
        hudSprite.drawFrame(graphics, 2, 313, 41, 0);
        hudSprite.drawFrame(graphics, 229, 313, 41, 0);
    }

    // 绘制物品栏
    public final void drawItemSlots(final Graphics graphics) {
        // For each of the eight slots, a cooldown of -1 shows a black square. Any other value
        // draws an icon for slots 0 to 6, with slots 5 and 6 picked by potion type. A positive
        // cooldown then draws cooldownImage through a clip whose height is cooldown * 16 / max, so
        // the cover shrinks as the cooldown falls. The clip is reset to the full screen after
        // every slot.
        for (int slot = 0; slot < 8; ++slot) {
            if (SkillRegistry.getCooldown(slot) != -1) {
                if (slot == 0) {
                    iconSprite.drawFrame(graphics, 99 + slot * 19, 286, 1, 0);
                }
                if (slot == 1) {
                    iconSprite.drawFrame(graphics, 99 + slot * 19 + 1, 286, 5, 0);
                }
                if (slot == 2) {
                    iconSprite.drawFrame(graphics, 99 + slot * 19, 286, 4, 0);
                }
                if (slot == 3) {
                    iconSprite.drawFrame(graphics, 99 + slot * 19 + 1, 286, 6, 0);
                }
                if (slot == 4) {
                    iconSprite.drawFrame(graphics, 99 + slot * 19, 286, 2, 0);
                }
                if (slot == 5) {
                    switch (GameMenu.firstPotionType) {
                        case 1: {
                            iconSprite.drawFrame(graphics, 99 + slot * 19, 286, 13, 0);
                            break;
                        }
                        case 2: {
                            iconSprite.drawFrame(graphics, 99 + slot * 19, 286, 12, 0);
                            break;
                        }
                    }
                }
                if (slot == 6) {
                    switch (GameMenu.secondPotionType) {
                        case 1: {
                            iconSprite.drawFrame(graphics, 99 + slot * 19, 286, 15, 0);
                            break;
                        }
                        case 2: {
                            iconSprite.drawFrame(graphics, 99 + slot * 19, 285, 14, 0);
                            break;
                        }
                    }
                }
            } else {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(105 + (slot << 4), 288, 16, 16);
                graphics.setClip(0, 0, 240, 320);
            }
            if (SkillRegistry.getCooldown(slot) > 0) {
                if (slot == 5) {
                    if (GameMenu.firstPotionType == 1) firstCooldownMax = 91;
                    else if (GameMenu.firstPotionType == 2) firstCooldownMax = 195;
                    // The cover height is cooldown * 16 / max. For example, 45 with a max of 91
                    // gives 7 px. firstCooldownMax is a field, so an unmatched firstPotionType keeps the value
                    // from an earlier frame.
                    if (firstCooldownMax != 0)
                        graphics.setClip(100 + slot * 19, 286, 16, (SkillRegistry.getCooldown(slot) << 4) / firstCooldownMax);
                } else if (slot == 6) {
                    int cooldownMax = 0;
                    if (GameMenu.secondPotionType == 1) cooldownMax = 91;
                    else if (GameMenu.secondPotionType == 2) cooldownMax = 195;
                    if (cooldownMax != 0)
                        graphics.setClip(100 + slot * 19, 286, 16, (SkillRegistry.getCooldown(slot) << 4) / cooldownMax);
                } else {
                    final int skillLevel = BattleScene.getSkillLevel(SkillRegistry.getSkillIdForSlot(slot));
                    // For skill slots, the max is the MP cost from the stat row for the slot's
                    // skill at its current level, so a cooldown equal to that cost covers all 16
                    // px.
                    graphics.setClip(100 + slot * 19, 286, 16, (SkillRegistry.getCooldown(slot) << 4) / SkillRegistry.getMpCost(Projectile.getStatRow(SkillRegistry.getSkillIdForSlot(slot), skillLevel)));
                }
                graphics.drawImage(GameScene.cooldownImage, 100 + slot * 19 - 2, 286, 20);
            }
            graphics.setClip(0, 0, 240, 320);
        }
        // The combo shade is drawn over its slot whenever comboCount is not exactly 60.
        if (GameScene.player.comboCount != 60) graphics.drawImage(GameScene.comboShadeImage, 136, 286, 20);
    }

    // 显示游戏中的血量蓝量
    private static void drawBar(final Graphics graphics, final int colorIndex, final int length, final int x, final int y) {
        // Draws three one-pixel rows in the colours of barColors[colorIndex], each ending one
        // pixel earlier than the row above. Length 10 at x gives rows ending at x + 13, x + 12 and
        // x + 11. A length of 0 draws nothing, not even the 3 px cap.
        if (length == 0) return;
        for (int i = 0; i < 3; i++) {
            graphics.setColor(barColors[colorIndex][i]);
            graphics.drawLine(x, y + i, x + length + 3 - i, y + i);
        }
    }

    // 显示游戏中的数字 1.字体 2.内容 3.x 4.y 5.间距
    public static void drawNumber(final Graphics graphics, final int digitSet, int value, int x, final int y, final int spacing) {
        // Negative values are drawn as 0. Digits come out ones first at x, stepping left by
        // spacing. The frame is digit + digitSet * 10, so each digit set is ten consecutive
        // hudSprite frames. For example, 305 with set 1 at x 86 and spacing 6 draws frame 15 at
        // 86, 10 at 80 and 13 at 74.
        value = Math.max(0, value);
        for (int digits = countDigits(value), i = 0; i < digits; ++i) {
            hudSprite.drawFrame(graphics, x, y, value % 10 + digitSet * 10, 0);
            value /= 10;
            x -= spacing;
        }
    }

    // 判断长度
    public static int countDigits(final int value) {
        // 0 counts as one digit. Negative values are counted by magnitude because Java division
        // truncates toward zero, so -45 gives 2, and no sign is counted.
        int count = 1;
        int rest = value;
        while ((rest /= 10) != 0) {
            ++count;
        }
        return count;
    }

    // 显示 BOSS 血量
    public final void showPopup(final String bossName, final int bossLevel, final int progressValue, final int progressMax, final int targetValue, final int targetMax, final boolean popupHighlight) {
        // Replaces all popup values and restarts it from phase 0 with the timer at 0, even while
        // one is showing.
        this.progressValue = progressValue;
        this.progressMax = progressMax;
        this.bossName = bossName;
        this.bossLevel = bossLevel;
        this.targetValue = targetValue;
        this.targetMax = targetMax;
        popupActive = true;
        popupPhase = 0;
        popupTimer = 0;
        this.popupHighlight = popupHighlight;
    }
    /**
     * Phase 0 runs up to timer 40, then phase 1 blinks the bars until timer 50 and hides the
     * popup. A progress value of 0 or less jumps straight to phase 1 with the timer at 40, leaving
     * only the final blink. When phase 0 ends, both phases run in the same call. Bar widths scale
     * to 78 px with 10-bit fixed point: 150 of 200 gives 153600 / 200 = 768, times 78 is 59904,
     * and shifted right 10 is 58.
     */
    public final void drawPopup(final Graphics graphics) {
        if (!popupActive) return;
        if (progressValue <= 0 && popupPhase == 0) {
            progressValue = 0;
            popupPhase = 1;
            popupTimer = 40;
        }
        final int valueWidth = (progressValue << 10) / progressMax * 78 >> 10;
        final int targetWidth = (targetValue << 10) / targetMax * 78 >> 10;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(11267584);
        // Name, level and suffix are anchored top-right at x 230, since anchor 24 is TOP | RIGHT.
        DrawUtil.drawOutlinedString(graphics, bossName + " " + bossLevel + GameScene.textTable[20], 230, 20, 24, 616760, 13886506);
        graphics.setColor(16777215);
        drawDivider(graphics, 80, 150, 40, true);
        drawDivider(graphics, 80, 150, 50, true);
        if (popupPhase == 0) {
            ++popupTimer;
            drawBox(graphics, 1, 80, valueWidth, 150, 40, true);
            drawBox(graphics, 3, 80, targetWidth, 150, 50, true);
            // Below a raw value of 50, not a share of progressMax, the value bar flashes to colour
            // set 0 on even timer counts.
            if (progressValue < 50 && popupTimer % 2 == 0) {
                drawBox(graphics, 0, 80, valueWidth, 150, 40, true);
            }
            drawPopupAnimation(graphics, targetWidth);
            if (popupTimer >= 40) popupPhase = 1;
        }
        if (popupPhase == 1) {
            ++popupTimer;
            if (popupTimer % 2 == 0 ) {
                drawBox(graphics, 4, 80, valueWidth, 150, 40, true);
                drawBox(graphics, 4, 80, targetWidth, 150, 50, true);
            } else {
                drawBox(graphics, 1, 80, valueWidth, 150, 40, true);
                drawBox(graphics, 3, 80, targetWidth, 150, 50, true);
            }
            drawPopupAnimation(graphics, targetWidth);
            if (popupTimer >= 50) {
                popupActive = false;
                popupPhase = 0;
                popupTimer = 0;
            }
        }
    }

    // 显示 BOSS 标记动画
    private void drawPopupAnimation(final Graphics graphics, final int targetWidth) {
        // Frame 23 is drawn whenever the target bar has width. With popupHighlight set, frame 15
        // also plays during phase 0, with its part chosen by the canvas frame count modulo its
        // part count.
        if (targetWidth > 0) dialogAnimation.paintFrame(graphics, 142, 58, 23, 0, 0);
        if (popupHighlight) {
            if (popupPhase == 0) {
                dialogAnimation.paintFrame(graphics, 142, 58, 15, GameCanvas.getInstance().frameCount % dialogAnimation.getFramePartCount(15), 0);
            }
        }
    }

    // 分割线（BOSS血量）
    private static void drawDivider(final Graphics graphics, final int length, final int x, final int y, final boolean highlight) {
        // Only y is read from the arguments, and the frame always spans x 150 to 235. Rows 0 and 4
        // are white lines. Rows 1 to 3 get a white line overdrawn in black one pixel shorter, plus
        // a short stroke at x 150. Each row ends one pixel earlier than the last, so the right
        // edge slants. This matches drawBox's outline for x 150 and length 80.
        int i = 0;
        while (i < 5) {
            graphics.setColor(16777215);
            graphics.drawLine(151, y + i, 235 - i, y + i);
            if (i == 1 || i == 2 || i == 3) {
                graphics.drawLine(150, y + i, 151, y + i + 1);
                graphics.setColor(0);
                graphics.drawLine(151, y + i, 235 - i - 1, y + i);
            }
            ++i;
        }
    }

    // 绘制边框（BOSS血量）
    public static void drawBox(final Graphics graphics, final int colorIndex, final int length, final int fill, final int x, final int y, final boolean highlight) {
        // Draws the outline across length + 5 px from x + 1, in white when highlight is set and in
        // black otherwise. Inside it go three fill rows from barColors[colorIndex], spanning fill
        // + 3, fill + 2 and fill + 1 px after x + 1. Unlike drawBar, a fill of 0 still draws those
        // short rows.
        int i = 0;
        while (i < 5) {
            if (highlight) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(0);
            }
            graphics.drawLine(x + 1, y + i, x + length + 5 - i, y + i);
            if (i == 1 || i == 2 || i == 3) {
                graphics.drawLine(x, y + i, x + 1, y + i + 1);
                graphics.setColor(0);
                graphics.drawLine(x + 1, y + i, x + length + 5 - i - 1, y + i);
            }
            ++i;
        }
        int row = 0;
        while (row < 3) {
            graphics.setColor(barColors[colorIndex][row]);
            graphics.drawLine(x + 1, y + 1 + row, x + 1 + fill + 3 - row, y + 1 + row);
            ++row;
        }
    }

    // 判断消息输出完毕
    public final boolean isMessageFinished() {
        return GameScene.uiRenderer.messageFinished;
    }

    // 显示字符串
    public final void showMessage(final int id, final String speakerName, final String messageText, final int messageMode) {
        // Null or empty text is ignored. In split mode the text is cut at separator 47 and read as
        // pairs starting from element 1: each odd element becomes a speaker name and the element
        // after it becomes that speaker's message. So five elements give the pairs (1, 2) and (3,
        // 4), and element 0 is dropped. Otherwise the single speaker and text are stored. Either
        // way the reveal restarts at character 0, and the screen is frozen unless waiting is set.
        if (messageText == null || "".equals(messageText)) return;
        GameScene.uiRenderer.messageMode = messageMode;
        GameScene.uiRenderer.dialogOpen = true;
        if (GameScene.uiRenderer.messageMode == TYPE_SPLIT) {
            final String[] split = DrawUtil.split(messageText, 47);
            GameScene.uiRenderer.speakerNames = new String[split.length / 2];
            GameScene.uiRenderer.messageTexts = new String[split.length / 2];
            int index = 0;
            for (int i = 1; i < split.length - 1; i += 2) {
                GameScene.uiRenderer.speakerNames[index] = split[i];
                GameScene.uiRenderer.messageTexts[index] = split[i + 1];
                ++index;
            }
            GameScene.uiRenderer.messageIndex = 0;
        } else {
            GameScene.uiRenderer.speakerName = speakerName;
            GameScene.uiRenderer.messageText = messageText;
        }
        GameScene.uiRenderer.charIndex = 0;
        GameScene.uiRenderer.messageFinished = false;
        if (!this.waiting) frozen = true;
    }

    public final int getScore() {
        return 0;
    }

    // 开启字符输出
    public final void showMessageBox(final int id, final String speakerName, final String messageText) {
        if (messageText == null || "".equals(messageText)) {
            return;
        }
        GameScene.uiRenderer.dialogOpen = true;
        GameScene.uiRenderer.speakerName = speakerName;
        GameScene.uiRenderer.messageText = messageText;
        GameScene.uiRenderer.charIndex = 0;
        GameScene.uiRenderer.messageFinished = false;
        if (!this.waiting) {
            frozen = true;
        }
    }

    // 显示通知
    public final void showText(final String text, final int duration, final int outlineColor, final int textColor) {
        // Banners are queued on the renderer and drawn by drawBanners during play frames.
        GameScene.uiRenderer.addBanner(text, duration, outlineColor, textColor);
    }

    /**
     * Rewards are applied in this order: optional completion banner, gold, experience, items, then
     * the script stage.
     */
    public final void onTaskCompleted(final ObjectDef task) {
        if (task.announcesCompletion()) {
            this.showText(task.name + GameScene.textTable[21], 15, 9791024, 16775472);
        }
        GameScene.player.addGold(task.getRewardMoney());
        GameScene.player.addExp(task.getRewardExp());
        for (int i = 0; i < task.getRewardItemIds().length; ++i) {
            final short itemId = task.getRewardItemIds()[i];
            // Ids below 2000 spawn as equipment drops, with getRewardCounts()[i] copies each. Only the first
            // copy is announced, and a missing drop stops that id's loop.
            if (itemId < 2000) {
                for (int j = 0; j < task.getRewardCounts()[i]; ++j) {
                    final PartCollector drop = this.spawnEquipmentDrop(itemId);
                    if (drop == null) {
                        System.out.println("任务掉落错!");
                        break;
                    }
                    drop.item.equipped = false;
                    GameScene.player.equipmentBag.addEntry(drop.item);
                    if (j == 0) {
                        this.showText(GameScene.textTable[22] + drop.item.name + "x" + task.getRewardCounts()[i], 15, 9791024, 16775472);
                    }
                    drop.leaveStage();
                }
            } else {
                // Ids of 2000 and above are added to itemBag as a count. The name is loaded only
                // for the banner, so a failed load leaves the count already added.
                GameScene.player.itemBag.addCount(itemId, task.getRewardCounts()[i]);
                try {
                    ResourceManager2.getInstance();
                    final EntityDef entityDef = (Entity) ResourceManager2.acquire(PropPath.propPath(itemId, 1));
                    if (entityDef != null) {
                        this.showText(GameScene.textTable[22] + entityDef.name + "x" + task.getRewardCounts()[i], 15, 9791024, 16775472);
                    } else {
                        System.out.println("任务掉落错!");
                    }
                } catch (Exception ex) { ex.printStackTrace(); }
            }
        }
        // The stage only moves forward; a task whose stage is not above the current one leaves it
        // unchanged.
        final int completeStage = task.getCompleteStage();
        final int stage = ScriptManager.getStage();
        if (completeStage > stage) ScriptManager.setStage(completeStage);
    }

    /**
     * Moves the script stage forward and shows the banner. It then schedules a type-3 transition
     * that paint fires five play frames later, and clears keys at once.
     */
    public final void onTaskAccepted(final ObjectDef task) {
        final int acceptStage = task.getAcceptStage();
        final int stage = ScriptManager.getStage();
        if (acceptStage > stage) ScriptManager.setStage(acceptStage);
        showText(GameScene.textTable[23] + task.name + GameScene.textTable[24], 20, 9791024, 16775472);
        transitionPending = true;
        transitionType = 3;
        transitionTimer = 5;
        resetKeys();
    }

    // 载入触发剧本
    @Override
    public final void loadScript(int scriptId, int triggerMode, int left, int top, int width, int height) {
        ScriptManager.getInstance().loadScript(scriptId, triggerMode, left, top, width, height);
    }

    public static BattleScene getPlayer() { return GameScene.player; }

    public final boolean isBefore(Mover first, Mover second) {
        // Movers are ordered by drawOrder, lowest first, and only equal values fall back to the base
        // ordering.
        if (first.drawOrder == second.drawOrder) return super.isBefore(first, second);
        else if (first.drawOrder < second.drawOrder) return true;
        return false;
    }

    /**
     * Five colour sets, one colour per row, indexed by colorIndex in drawBar and drawBox.
     */
    private static final int[][] barColors = { { 4820986, 152785, 1859009 }, { 15692862, 13567488, 11871266 }, { 2365695, 2365695, 2365695 }, { 15909668, 16704645, 15909668 }, { 12356863, 9789410, 12356863 } };
    private boolean closed;
    private int flashTime;
    private int flashColor = 16777215;
    private int lastKey;
    public static GameScene game;
    private static int transitionTimer;
    private static boolean transitionPending = false;
    private static int shakeTimer;
    private static int stageCounter;
    private static int transitionType;
    public static TileSprite hudSprite;
    public static TileSprite panelSprite;
    public static SpriteSheet animation;
    public static TileSprite iconSprite;
    public static Object[] resources;
    public static Image[] images;
    public static byte KIND_NONE = 0;
    public static byte KIND_LOW = 1;
    public static byte KIND_MID = 2;
    public static byte KIND_HIGH = 3;
    public static byte KIND_A = 4;
    public static byte KIND_B = 5;
    public static byte KIND_G = 7;
    public static byte KIND_H = 6;
    public static byte KIND_I = 8;
    public static byte KIND_J = 9;
    public static byte KIND_K = 10;
    public static byte KIND_L = 11;
    public static byte KIND_M = 12;
    public static SpriteSheet dialogAnimation;
    public static TileSprite counterSprite;
    /**
     * Play logic frames since onEnter; the first two draw nothing.
     */
    private int frameCount;
    /**
     * drawTextScroll sets this for one frame in every 100 and clears it when a scroll ends; while
     * it is set, paint skips game logic.
     */
    private boolean skipUpdate;
    private boolean textActive;
    private int textPhase;
    private int fadeAlpha;
    private int textMode;
    private String currentText;
    /**
     * Its meaning depends on the mode: frames left to scroll in modes 0 to 2, 8 per unrevealed
     * character in mode 3, and hold frames in mode 7.
     */
    private int textCounter;
    /**
     * 1536 for the scrolling modes, measured in 1/1024 px per frame; 8 in mode 3, the frames per
     * revealed character.
     */
    private int scrollSpeed;
    private int textStep;
    private int scrollFrame;
    /**
     * Static, and only clamped between lines, never reset, so each title line starts from the 255
     * the previous one ended at. It begins at 255 from the static initializer.
     */
    private static int overlayAlpha;
    /**
     * The streak from the previous play frame, compared against the current one to pick the
     * counter's draw style.
     */
    private int lastCounter;
    private boolean counterBlink;

    private int firstCooldownMax = 0;

    private boolean popupActive;
    private int popupPhase;
    private int popupTimer;
    private int progressValue = 150;
    private int progressMax = 200;
    private int targetValue = 150;
    private int targetMax = 200;
    private String bossName = null;
    private int bossLevel;
    private boolean popupHighlight;
    private int animTimer;

    /**
     * The message mode that showMessage reads as speaker/text pairs.
     */
    private static byte TYPE_SPLIT = 1;
    /**
     * Letterbox bar height in 4 px steps, where 0 means no bars.
     */
    private int letterboxStep;
    static {
        // The array sizes match the highest indices loadImages writes: 12 in resources and 1 in
        // images.
        GameScreen.stageCounter = 0;
        GameScreen.overlayAlpha = 255;
        GameScreen.transitionTimer = 0;
        GameScreen.resources = new Object[13];
        GameScreen.images = new Image[2];
    }
}
