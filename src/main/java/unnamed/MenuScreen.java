/*
 * Shows a pause menu over the frozen game scene. Each paint redraws the map, actors and HUD
 * beneath a shade. In mode 0 it draws a list of itemCount labels with a cursor. In mode 1 it runs
 * the action of the entry under the cursor: resume, sound screen, text screen, return to menu,
 * exit dialog or mission picker. handleKey stores the key in pressedKey and forwards it to the
 * shared GameMenu2 view. Paint then acts on pressedKey, moving the cursor or calling updateMenu,
 * which switches mode or raises the showMessage/showInfo dialogs, while closeMenu backs out one
 * level.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen implements Screen {
	/**
	 * Index of the highlighted entry; key codes 4 and 8 in paint clamp it to 0..itemCount-1, so
	 * with itemCount at 6 it stays within 0–5.
	 */
	private int cursor;
	/**
	 * Amount each mission-picker key moves missionNumber by; key 512 inside the picker flips it
	 * between 1 and 10.
	 */
	private int missionStep;

	/**
	 * Static, so the chosen mission survives between menu instances; the picker keeps it within
	 * 0–49.
	 */
	private static int missionNumber;

	private String[] labels;
	public static byte itemCount = 6;
	/**
	 * 0 draws the entry list; 1 runs the action of the cursor entry inside paint.
	 */
	public int mode;
	public GameScreen parent;
	private boolean closed;
	/**
	 * Key code stored by handleKey and acted on at the end of the next paint; resetKeys zeroes it
	 * so a key acts once.
	 */
	private int pressedKey;
	/**
	 * showMessage and showInfo are set by the first press on entries 4 and 3; while set, paint
	 * draws a dialog over the menu and closeMenu dismisses it instead of leaving.
	 */
	private boolean showMessage;
	private boolean showInfo;
	/**
	 * The panel geometry is set by layoutPanel and stays 0 until it runs.
	 */
	private int panelX;
	private int panelY;
	private int panelWidth;
	private int panelHeight;
	private GameMenu2 view;
	public static boolean cheatsEnabled = false;

	public final boolean isClosed() {
		return this.closed;
	}

	public final void setClosed(final boolean closed) {
		this.closed = closed;
	}

	public MenuScreen(final GameScreen parent) {
		this.cursor = 0;
		this.missionStep = 1;
		this.labels = new String[7];
		this.view = GameScene.uiRenderer;
		this.parent = parent;
		for (int i = 0; i < 5; ++i) {
			this.labels[i] = GameScene.textTable[i + 44];
		}
		this.labels[5] = GameScene.textTable[6];
		this.labels[6] = GameScene.textTable[49];
	}

	public final void paint(final Graphics g) {
		if (this.closed) {
			return;
		}
		// The scene is redrawn under the menu every frame and Monster.pause is called each time,
		// so monsters stay paused while the menu shows.
		this.parent.tileMap.draw(g);
		Monster.pause();
		this.parent.drawActors(g);
		GameWorld.drawHud(g);
		this.parent.drawItemSlots(g);
		GameScreen.hudSprite.drawFrame(g, 0, 268, 40, 0);
		this.parent.drawStatusHud(g);
		this.parent.drawPopup(g);
		GameScene.drawShade(g, 0, 320);
		switch (this.mode) {
		case 0:
			GameMenu2.drawPanel(g, this.panelX, this.panelY, this.panelWidth,
					this.panelHeight, GameMenu2.highlightColors, 9791024, true, false, false);
			// Rows are fontHeight + 2 apart, starting 13 below panelY; with fontHeight 12, row 2
			// sits at panelY + 41 and its cursor frame 2 pixels higher.
			for (int i = 0; i < MenuScreen.itemCount; ++i) {
				// Entry 3 is greyed out on stage index 100
				if (i == 3 && GameScene.stageIndexFor(this.parent.sceneId) == 100) {
					DrawUtil.drawOutlinedString(g, this.labels[i], this.panelX + 28,
							this.panelY + 4 + 9 + i * (2 + GameScene.fontHeight), 20, 0, 4737096);
					if (i == this.cursor) {
						GameScreen.hudSprite.drawFrame(g, this.panelX + 8,
								this.panelY + 4 + 9 + i * (2 + GameScene.fontHeight) - 2, 74, 0);
					}
				} else if (i == this.cursor) {
					DrawUtil.drawOutlinedString(g, this.labels[i], this.panelX + 28,
							this.panelY + 4 + 9 + i * (2 + GameScene.fontHeight), 20, 1314051, 16775472);
					GameScreen.hudSprite.drawFrame(g, this.panelX + 8,
							this.panelY + 4 + 9 + i * (2 + GameScene.fontHeight) - 2, 74, 0);
				} else {
					DrawUtil.drawOutlinedString(g, this.labels[i], this.panelX + 25,
							this.panelY + 4 + 9 + i * (2 + GameScene.fontHeight), 20, 9391104, 0);
				}
			}
			break;
		case 1:
			switch (this.cursor) {
			// Entry 0 resumes play: it unfreezes the view, resumes monsters and closes this menu
			// within the same paint.
			case 0:
				this.view.screenType = 0;
				GameMenu2.setScreenFrozen(false);
				Monster.resume();
				this.mode = 0;
				this.closed = true;
				break;
			case 1:
				this.view.drawSoundScreen(g);
				break;
			case 2:
				this.view.drawTextScreen(g, 2);
				break;
			// Entry 4 pops this screen, closes the game screen and goes back to the main menu.
			case 4:
				this.mode = 0;
				GameCanvas.getInstance().popScreen();
				GameMenu2.gameScreen.setClosed(true);
				GameMenu2.gameScene.returnToMenu();
				break;
			case 5:
				GameMenu2.drawTwoLineDialog(g, "", "确定退出游戏？");
				break;
			case 6:
				// Mission selection: left/right change the number, 512 toggles the step between 1 and 10
				DrawUtil.clearScreen(g, 0, 0, 240, 320, 0);
				g.setColor(255);
				g.drawRect(30, 20, 180, 270);
				if (GameCanvas.getInstance().frameCount % 8 > 3) {
					g.drawString("[  Mission " + MenuScreen.missionNumber + "   ]", 120, 160, 17);
				} else {
					g.drawString("[   Mission " + MenuScreen.missionNumber + "    ]", 120, 160, 17);
				}
				// Stepping below 0 wraps to 49 and reaching 50 wraps to 0: 5 with step 10 becomes
				// 49, and 45 with step 10 becomes 0.
				switch (KeyQueue.getInstance().getKeyState()) {
				case 1:
					MenuScreen.missionNumber = ((MenuScreen.missionNumber - this.missionStep >= 0) ? (MenuScreen.missionNumber - this.missionStep)
							: 49);
					KeyQueue.getInstance().clearKeyState();
					break;
				case 2:
					MenuScreen.missionNumber = ((MenuScreen.missionNumber + this.missionStep < 50) ? (MenuScreen.missionNumber + this.missionStep)
							: 0);
					KeyQueue.getInstance().clearKeyState();
					break;
				case 512:
					this.missionStep = ((this.missionStep == 1) ? 10 : 1);
					KeyQueue.getInstance().clearKeyState();
					break;
				case 16:
					// Key 16 loads task 9000 plus the mission number and shows a banner naming
					// that task number.
					TaskManager.getInstance().loadTask(9000 + MenuScreen.missionNumber);
					this.view.addBanner(
							GameScene.textTable[147] + ":" + (9000 + MenuScreen.missionNumber), 20, 16777215,
							16777215);
					KeyQueue.getInstance().clearKeyState();
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		}
		if (this.mode == 0) {
			this.view.drawBanners(g);
		}
		if (this.showMessage) {
			GameMenu2.drawTwoLineDialog(g, "", GameScene.textTable[83]);
		}
		if (this.showInfo) {
			GameMenu2.drawTwoLineDialog(g, GameMenu2.splitInHalf(GameScene.textTable[192])[0],
					GameMenu2.splitInHalf(GameScene.textTable[192])[1]);
		}
		GameMenu2.drawPendingMessage(g);
		// Keys 1 and 2 are only cleared here, key 4096 returns without clearing, and key 512
		// without cheats stays uncleared.
		switch (this.pressedKey) {
		case 1:
			this.resetKeys();
			return;
		case 2:
			this.resetKeys();
			return;
		case 4:
			switch (this.mode) {
			case 0:
				--this.cursor;
				if (this.cursor < 0) {
					this.cursor = 0;
				}
				this.resetKeys();
				break;
			default:
				break;
			}
			return;
		case 8:
			switch (this.mode) {
			case 0:
				++this.cursor;
				if (this.cursor > MenuScreen.itemCount - 1) {
					this.cursor = MenuScreen.itemCount - 1;
				}
				this.resetKeys();
				break;
			default:
				break;
			}
			return;
		case 16:
			this.updateMenu();
			this.resetKeys();
			return;
		case 4096:
			return;
		case 512:
			// Key 512 acts only while cheatsEnabled is set.
			if (MenuScreen.cheatsEnabled) {
				GameMenu2.getPlayer().addExp(GameMenu2.getPlayer().expToNext);
				return;
			}
			break;
		// Key 262144 arrives here only when handleKey left it pending because the view was not
		// idle; updateMenu then clears it.
		case 262144:
			this.updateMenu();
			break;
		default:
			break;
		}
	}

	/**
	 * Centres the panel in the 240x320 screen: with charWidth 12, fontHeight 12 and six entries it
	 * is 95x102 at (72, 109), the odd 145 halved down by integer division.
	 */
	public final void layoutPanel() {
		GameCanvas.getInstance();
		this.panelWidth = GameCanvas.charWidth * 5 + 35;
		GameCanvas.getInstance();
		this.panelHeight = GameCanvas.fontHeight * MenuScreen.itemCount + 30;
		this.panelX = (240 - this.panelWidth) / 2;
		this.panelY = (320 - this.panelHeight) / 2;
	}

	/**
	 * Applies the confirm key: mode 0 chooses the action of the cursor entry, mode 1 returns to
	 * the list, and every path ends by clearing the keys.
	 */
	private void updateMenu() {
		switch (this.mode) {
		case 0:
			if (this.cursor == 0) {
				this.mode = 1;
			}
			// Returning to the main menu (entry 4) takes two presses: the first shows the message, the second, with a key
			// other than 16, stops the music when it plays and returns to the menu.
			if (this.cursor == 4) {
				if (!this.showMessage) {
					this.showMessage = true;
				} else if (this.pressedKey != 16) {
					this.showMessage = false;
					this.mode = 0;
					if (GameBootstrap.music.isPlaying()) {
						GameMenu2.stopMusic();
					}
					// closeMenu runs with mode already 0, so it takes the full leave path:
					// unfreezing, resuming monsters and resetting the cursor.
					this.closeMenu();
					this.closed = true;
					GameMenu2.gameScreen.setClosed(true);
					GameMenu2.gameScene.returnToMenu();
				}
			}
			if (this.cursor == 2) {
				this.mode = 1;
				GameMenu2.gameScene.openTextPage(3);
			}
			if (this.cursor == 1) {
				this.mode = 1;
			}
			if (this.cursor == 6) {
				this.mode = 1;
			}
			if (this.cursor == 5) {
				this.mode = 1;
			}
			// Entry 3 is refused on stages with index 100 or more; otherwise the first press shows
			// an info dialog and the second closes the menu and opens dialog screen 1.
			if (this.cursor == 3) {
				if (GameScene.stageIndexFor(this.parent.sceneId) >= 100) {
					GameMenu2.setPendingMessage(GameScene.textTable[193]);
					break;
				}
				if (!this.showInfo) {
					this.showInfo = true;
					break;
				}
				this.mode = 1;
				this.showInfo = false;
				this.closed = true;
				this.view.showDialogScreen(1);
				Monster.resume();
				break;
			}
			break;
		case 1:
			// A confirm in mode 1 returns to the list, except on entry 5: key 16 keeps its dialog
			// up and key 262144 closes both screens and shows the exit prompt.
			this.mode = 0;
			if (this.cursor == 5 && this.pressedKey == 16) {
				this.mode = 1;
			}
			if (this.cursor == 5 && this.pressedKey == 262144) {
				this.closeMenu();
				this.closed = true;
				GameMenu2.gameScreen.setClosed(true);
				GameMenu2.gameScene.showExitPrompt();
				break;
			}
			break;
		}
		this.resetKeys();
	}

	/**
	 * Backs out one level: mode 1 returns to the list. In mode 0 an open dialog is dismissed
	 * first, and only with none open does the menu unfreeze, resume monsters, reset the cursor and
	 * flag a view transition.
	 */
	private void closeMenu() {
		switch (this.mode) {
		case 0:
			if (this.showInfo || this.showMessage) {
				this.showMessage = false;
				this.showInfo = false;
				break;
			}
			this.view.screenType = 0;
			GameMenu2.setScreenFrozen(false);
			Monster.resume();
			if (!this.view.transitionPending) {
				this.view.transitionPending = true;
			}
			this.cursor = 0;
			if (!(GameCanvas.getInstance().currentScreen instanceof GameScreen)) {
				GameCanvas.getInstance().currentScreen.setClosed(true);
				break;
			}
			break;
		case 1:
			this.mode = 0;
			break;
		}
	}

	@Override
	public final void handleKey(final KeyQueue keyQueue) {
		final int key = keyQueue.getKeyState();
		this.pressedKey = key;
		if (GameMenu2.consumeKey(key)) {
			this.resetKeys();
		}
		if (this.view.isIdle()) {
			if (this.pressedKey == 262144) {
				this.updateMenu();
				this.resetKeys();
			} else if (this.pressedKey == 524288) {
				this.closeMenu();
				this.resetKeys();
			}
		}
		this.view.setKeyState(key);
	}

	/**
	 * Clears the queue, pressedKey and the view's keyState together, so neither this screen nor
	 * the view sees the same key again.
	 */
	public final void resetKeys() {
		KeyQueue.getInstance().reset();
		KeyQueue.getInstance();
		this.pressedKey = 0;
		KeyQueue.getInstance();
		this.view.keyState = 0;
	}

	@Override
	public final void refresh() {
		GameMenu2.showPauseScreen();
	}

}
