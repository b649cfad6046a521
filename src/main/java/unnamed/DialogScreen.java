/*
 * Shows a stage-selection screen with two states: state 0 draws the task panel, and state 1 draws
 * a 24-slot map with lock markers, the cursor, the current task's location and info text.
 * handleKey only records the key bits and handles the two mode keys (262144, 524288). paint draws
 * first and then acts on the recorded bits, which moves the cursor or starts the selected stage.
 * Both paths call clearState after acting, which zeroes this screen's and the owner's key state so
 * one press is used once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DialogScreen implements Screen {
	/**
	 * Set in handleKey and read at the end of paint, so cursor movement and stage start happen
	 * during painting, not during key handling.
	 */
	private int keyState;

	private GameMenu2 owner;
	// Map positions of the selectable regions
	private static final short stagePoints[][] = { 
		{ 204, 97 }, { 200, 15 }, { 168, 40 }, { 188, 83 }, { 183, 116 }, { 182, 142 }, { 157, 169 },
		{ 121, 164 }, { 114, 132 }, { 142, 110 }, { 121, 86 }, { 127, 31 }, { 85, 12 }, { 40, 9 }, { 60, 44 },
		{ 17, 48 }, { 33, 78 }, { 16, 103 }, { 13, 140 }, { 49, 129 }, { 73, 97 }, { 87, 124 }, { 73, 155 },
		{ 44, 172 } };
	private boolean closed;
	private TaskManager taskManager;
	private TaskEntry selectedEntry;
	private ObjectDef selectedTask;
	public static byte[] openedStages = new byte[24];
	/**
	 * Starting cursor slot, and the slot that gets the location marker when the task list is
	 * empty.
	 */
	public static int defaultIndex = 1;
	private int originX = 0;
	private int originY = 0;
	private int panelHeight;
	private int panelY;
	public boolean menuEnabled;
	private GameScreen gameScreen;
	/**
	 * 0 shows the task panel and 1 shows the map; key 524288 switches between them only while
	 * menuEnabled is true.
	 */
	public int state;
	private boolean confirmVisible;
	private int selection;  // 选中的区域
	/**
	 * Upper bound for the cursor: the first locked slot, so one locked slot past the unlocked ones
	 * can be picked; paint draws it with the unlocked frame.
	 */
	private int maxSelection;
	/**
	 * Decremented once per map paint; the hint is shown while it is positive and its low two bits
	 * are 0 or 1. Starting at 6, values 5 and 1 are shown, 4 is shown, 3 and 2 are not, and the
	 * hint stops at 0.
	 */
	public static int blinkTimer;

	public DialogScreen() {
		this.taskManager = TaskManager.getInstance();
		this.owner = GameScene.uiRenderer;
		this.gameScreen = GameMenu2.gameScreen;
		this.originX = 0;
		this.originY = 0;
		this.panelHeight = this.owner.listHeight;
		this.panelY = this.owner.bottomBarY;
		this.maxSelection = findFirstLockedIndex();
		if (this.maxSelection == 1 || this.maxSelection == 2)
			this.maxSelection = 3;
		this.selection = defaultIndex;
		GameMenu.getInstance().loadTaskInfo();
	}

	/**
	 * Finds the scene-table row whose column 3 equals slot and returns its column 0; -1 when none
	 * matches.
	 */
	private static int getIdForSlot(int slot) {
		for (int i = 0; i < GameWorld.getSceneCount(); i++) {
			if (GameWorld.getSceneValue(i, 3) == slot) {
				return GameWorld.getSceneValue(i, 0);
			}
		}
		return -1;
	}

	/**
	 * Returns the first slot from 3 upward whose scene is not unlocked, or 24 when all are set;
	 * slots 0 to 2 are never checked, so the result is never below 3.
	 */
	private static int findFirstLockedIndex() {
		for (int i = 0; i < stagePoints.length; i++) {
			if (i < 3)
				continue;
			if (!GameWorld.isSceneUnlocked(getIdForSlot(i)))
				return i;
		}
		return stagePoints.length;
	}

	public final void paint(Graphics g) {
		switch (this.state) {
		case 1: 
			// The map waits until sceneTimer reaches 10 and only the fade is drawn before that;
			// input is acted on only from 20.
			if (GameMenu2.gameScene.sceneTimer >= 10) {
				this.owner.drawMenuBackground(g);
				int x = this.originX + 3;
				int y = this.originY + 3;
				int textY = this.panelY;
				g.setColor(15786193);
				g.fillRect(x, y, 234, this.panelHeight + 28);
				GameScreen.panelSprite.drawFrame(g, x + 3, y + 4, 0, 0);
				g.setColor(247, 241, 178);
				textY += 15;
				// Places the labels left of the centre x=120 so the values, drawn at 120+charWidth
				// after the colon, form a second column.
				int textX = 120 - 5 * GameBootstrap.charWidth - GameScreen.panelSprite.getFrameWidth(4);
				g.drawString(GameScene.textTable[121], textX, -11 + textY, 20);
				GameScreen.panelSprite.drawFrame(g, textX + 9 * GameBootstrap.charWidth / 2, -11 + textY - 3, 4, 0);
				g.drawString("\uff1a", textX + 5 * GameBootstrap.charWidth
						+ GameScreen.panelSprite.getFrameWidth(4), -11 + textY, 20);
				g.drawString(GameScene.stageNameFor(getIdForSlot(this.selection)),
						120 + GameBootstrap.charWidth, -11 + textY, 20);
				textY += GameScene.fontHeight;
				g.drawString(GameScene.textTable[122], textX, -11 + textY + 10, 20);
				g.drawString("\uff1a", textX + 5 * GameBootstrap.charWidth
						+ GameScreen.panelSprite.getFrameWidth(4), -11 + textY + 10, 20);
				GameScreen.panelSprite.drawFrame(g, textX + 9 * GameBootstrap.charWidth / 2,
						-11 + textY + 12, 5, 0);
				// Only the first task in the manager is used; its location stage supplies both the
				// location text and the map marker.
				int size = this.taskManager.tasks.size();
				int stageIndex;
				if (size > 0) {
					this.selectedEntry = (TaskEntry) this.taskManager.tasks.elementAt(0);
					// A completed task's location comes from getLocationStageIds()[1], an open one's
					// from [0].
					if (this.selectedEntry.isComplete()) {
						this.selectedTask = this.selectedEntry.task;
						g.drawString(GameScene.stageNameFor(this.selectedTask.getLocationStageIds()[1]),
								120 + GameBootstrap.charWidth, -11 + textY + 10, 20);
						stageIndex = GameScene.stageIndexFor(this.selectedTask.getLocationStageIds()[1]);
					} else {
						this.selectedTask = this.selectedEntry.task;
						g.drawString(GameScene.stageNameFor(this.selectedTask.getLocationStageIds()[0]),
								120 + GameBootstrap.charWidth, -11 + textY + 10, 20);
						stageIndex = GameScene.stageIndexFor(this.selectedTask.getLocationStageIds()[0]);
					}
					// stageIndexFor can return values of 100 or more, and these map to the same
					// row after subtracting 100; 105 becomes row 5.
					if (stageIndex >= 100) {
						stageIndex -= 100;
					}
					GameScreen.animation.paintFrame(g, x + stagePoints[stageIndex][0] + 9, y + stagePoints[stageIndex][1] + 17, 1,
							GameCanvas.getInstance().frameCount
									% GameScreen.animation.getFramePartCount(1),
							0);
				} else {
					GameScreen.animation.paintFrame(g, x + stagePoints[defaultIndex][0] + 9, y + stagePoints[defaultIndex][1] + 17, 1,
							GameCanvas.getInstance().frameCount
									% GameScreen.animation.getFramePartCount(1),
							0);
					g.drawString(GameScene.stageName, 120 + GameBootstrap.charWidth, -11 + textY + 10, 20);
				}
				textY += GameScene.fontHeight;
				g.setColor(1985015);
				g.drawString(GameScene.textTable[84], 120, -11 + textY + 12, 17);
				GameScreen.hudSprite.drawFrame(g, this.originX - 3, this.originY - 5, 72, 0);
				GameScreen.hudSprite.drawFrame(g, this.originX + 240 + 3, this.originY - 5, -2147483576, 0);
				// Slots 0 to 2 are not drawn. The cursor marker uses animation row 0 and sits 6
				// pixels lower than the task marker, which uses row 1.
				for (int i = 0; i < stagePoints.length; i++) {
					if (i == 0 || i == 1 || i == 2) {
						continue;
					}
					if (GameWorld.isSceneUnlocked(getIdForSlot(i)) || i == this.maxSelection) {
						GameScreen.panelSprite.drawFrame(g, x + stagePoints[i][0] + 3, y + stagePoints[i][1] + 4, 1, 0);
					} else {
						GameScreen.panelSprite.drawFrame(g, x + stagePoints[i][0] + 3, y + stagePoints[i][1] + 4, 2, 0);
					}
					if (i == this.selection) {
						GameScreen.animation.paintFrame(g, x + stagePoints[i][0] + 9, y + stagePoints[i][1] + 23, 0,
								GameCanvas.getInstance().frameCount
										% GameScreen.animation.getFramePartCount(0),
								0);
					}
				}
				DrawUtil.drawOutlinedString(g, GameScene.textTable[160], 10, 315, 36, 0, 16777215);
				DrawUtil.drawOutlinedString(g, GameScene.textTable[123], 235, 315, 40, 0, 16777215);
				// Pre-decrement means the timer keeps falling below zero on later frames, but the
				// hint stays hidden once it is non-positive.
				if (--blinkTimer > 0 && (blinkTimer & 3) <= 1) {
					DrawUtil.drawOutlinedString(g, GameScene.textTable[161], 120, 315, 33, 0, 16777215);
				}
				GameMenu2.gameScene.drawFade(g);
			} else {
				GameMenu2.gameScene.drawFade(g);
			}
			break;
		case 0: 
			this.owner.drawMenuBackground(g);
			for (int i = 0; i < 2; i++) {
				GameScreen.hudSprite.drawFrame(g, 101 + i * 20, 14, i + 102, 0);
			}
			GameScreen.hudSprite.drawFrame(g, 78, 12, 44, 0);
			GameScreen.hudSprite.drawFrame(g, 163, 12, -2147483604, 0);
			GameMenu.getInstance().drawTaskPanel(g);
			GameScreen.hudSprite.drawFrame(g, 218, 298, 87, 0);
		}
		if (this.confirmVisible) {
			GameMenu2.drawTwoLineDialog(g, "", GameScene.textTable[83]);
		}
		// Cursor and start keys are ignored while the confirm dialog is up.
		if (GameMenu2.gameScene.sceneTimer >= 20 && !this.confirmVisible) {
			switch (keyState) {
			case 1:
				if (this.state == 1) {
					// Clamps run in order: to maxSelection, to the last slot (23), then up to 3.
					// With selection 5 and maxSelection 5, the value goes 6, then back to 5.
					this.selection++;
					if (this.selection > this.maxSelection) {
						this.selection = this.maxSelection;
					}
					if (this.selection >= stagePoints.length) {
						this.selection = stagePoints.length - 1;
					}
					if (this.selection <= 3) {
						this.selection = 3;
					}
					// Consumes the press so one press moves one slot, even though paint runs every
					// frame.
					this.clearState();
				}
				return;
			case 2:
				if (this.state == 1) {
					this.selection--;
					// Moving down only needs the lower clamp, since the value only decreases.
					if ( this.selection <= 3) {
						this.selection = 3;
					}
					this.clearState();
				}
				return;
			case 16:
				switch (this.state) {
				case 1:

					// Starts the selected stage through the main canvas when it exists, otherwise
					// through gameScene directly.
					if (this.gameScreen != null) {
						this.gameScreen.startStage(getIdForSlot(this.selection), 80, 200, 1);
						this.gameScreen.setClosed(true);
					} else {
						GameMenu2.gameScene.startStage(getIdForSlot(this.selection), 80, 200, 1);
					}
					// Sets screen type 9, unfreezes the screen and flags a transition, then marks
					// this screen closed.
					this.owner.screenType = 9;
					GameMenu2.setScreenFrozen(false);
					if (!this.owner.transitionPending) {
						this.owner.transitionPending = true;
					}
					this.closed = true;
					return;
				case 0:
					return;
				}
				return;
			}
		}
	}

	public final void handleKey(KeyQueue keyQueue) {
		int keys = keyQueue.getKeyState();
		this.keyState = keys;
		if (this.owner.isIdle()) {
			// Acts only in map state with menuEnabled. The first press shows the confirm dialog,
			// and a second press closes this screen and any game screen, then returns to the menu.
			if (this.keyState == 262144) {
				if (this.menuEnabled && this.state == 1) {
					if (!this.confirmVisible) {
						this.confirmVisible = true;
					} else {
						this.confirmVisible = false;
						this.closed = true;
						if (GameMenu2.gameScreen != null) {
							GameMenu2.gameScreen.setClosed(true);
						}
						GameMenu2.gameScene.returnToMenu();
					}
				}
				this.clearState();
			} else if (this.keyState == 524288) {
				if (this.confirmVisible) {
					this.confirmVisible = false;
				} else if (this.menuEnabled) {
					switch (this.state) {
					case 0:
						this.state = 1;
						break;
					case 1:
						this.state = 0;
						break;
					}
				} else {
					this.owner.screenType = 0;
					GameMenu2.setScreenFrozen(false);
					if (!this.owner.transitionPending) {
						this.owner.transitionPending = true;
					}
					if (!(GameCanvas.getInstance().currentScreen instanceof GameScreen)) {
						GameCanvas.getInstance().currentScreen.setClosed(true);
					}
				}
				this.clearState();
			}
		}
		// While the menu's confirm dialog is up, every key read here is discarded.
		if (this.menuEnabled && this.confirmVisible) {
			this.clearState();
		}
		// The owner gets the raw bits read on entry, even when clearState has just zeroed its
		// keyState.
		this.owner.setKeyState(keys);
	}

	public final void clearState() {
		// Resets the queue itself too, so the same press is not read again on the next frame.
		KeyQueue.getInstance().reset();
		KeyQueue.getInstance();
		this.keyState = 0;
		KeyQueue.getInstance();
		this.owner.keyState = 0;
	}

	public final void refresh() {
		// Refreshing defers entirely to GameMenu2's pause screen.
		GameMenu2.showPauseScreen();
	}

	public final boolean isClosed() {
		return this.closed;
	}

	public final void setClosed(boolean closed) {
		this.closed = closed;
	}
}
