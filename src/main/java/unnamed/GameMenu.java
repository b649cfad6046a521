/*
 * Runs a five-tab in-game menu as a singleton Screen: a stats panel, an equipment list, an item
 * list, a skill list and a task panel, chosen by the tab field. handleKey only records the key in
 * keyState and handles the two keys that confirm or back out. paint draws the current tab and then
 * acts on keyState for navigation, so input is handled once per painted frame and shows on the
 * next one. The equipment, item and skill tabs share one small state machine in the state field (0
 * browsing, 1 a choice box or bar, 2 a prompt, 3 a result) and shared fields such as selected,
 * option, cost, canEnhance and success. A walkthrough started by startGuide holds back most keys
 * until the player focuses a given entry and then confirms a given option.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import hello.PropPath;

/**
 * Screen implementation driven by the canvas through handleKey, paint, refresh and the closed
 * flag; all menu behaviour lives in this one instance.
 */
public final class GameMenu
implements Screen {
    /**
     * Last key value stored by handleKey and read by paint and the tab handlers. clearKeyState
     * zeroes it once a key has been acted on, so the next frame does not act on the same key
     * again.
     */
    private int keyState;
    /**
     * Shared UI renderer taken from GameScene. It supplies list geometry, wrapped text, the
     * scrollbar and the idle flag that gates handleKey, and it gets the raw key at the end of each
     * handleKey.
     */
    private GameMenu2 view;
    /**
     * Its frozen flag is cleared when the menu is closed from state 0.
     */
    private GameScreen gameScreen;
    /**
     * The constructor assigns this on every call, so getInstance returns the GameMenu built most
     * recently.
     */
    private static GameMenu instance;
    /**
     * Origin added to the fixed coordinates used throughout; the constructor sets both offsets to
     * zero.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Copied once from the renderer in the constructor, so a later change to the renderer's layout
     * does not reach these fields.
     */
    private int contentTop;
    private int contentHeight;
    private int infoTop;
    private int scrollBarX;
    private int scrollBarY;
    /**
     * Active tab from 0 to 4. Keys 1 and 2 in paint step it and wrap around at both ends.
     */
    private int tab = 0;
    /**
     * Row index into whichever list the current tab shows. It is reset to 0 on a tab switch and
     * kept within the list by each handler.
     */
    private int selected;
    /**
     * Index of the first visible row. Handlers move it by one when selected leaves the visible
     * window.
     */
    private int scrollTop;
    /**
     * Highlighted entry in the option box. In states 2 and 3 it also decides which action runs and
     * which dialog paint draws.
     */
    private int option = 0;
    /**
     * Row pitch in pixels and number of visible rows; the bag and item lists scroll by these,
     * while the skill list uses a literal 5.
     */
    private int rowHeight = 30;
    private int visibleRows = 5;
    /**
     * Gold gained from the last equipment sale, shown in the state 3 result.
     */
    private int soldPrice;
    /**
     * Reused buffer for the detail text. It is emptied with delete(0, capacity()), and
     * StringBuffer clamps that end index to the current length.
     */
    private StringBuffer text = new StringBuffer();
    private boolean closed;
    /**
     * Shared dialog stage: 0 browsing the list, 1 option box or investment bar, 2 prompt or
     * outcome, 3 result of a confirmed action.
     */
    private int state;
    /**
     * Set by the equip action: true when the player's shown level meets the item's level.
     */
    private boolean levelOk;
    private boolean success;
    /**
     * Used by both flows. In the equipment tab it means the item may be enhanced. In the skill tab
     * it means the invested energy reached the cost.
     */
    private boolean canEnhance;
    /**
     * Refine level of currentItem, copied when the focus is loaded. It drives the enhance cost,
     * the success chance and the decompose yield.
     */
    private int enhanceLevel = 0;
    /**
     * cost is shared. handleBagOptions sets it to the cube of the next enhance level, and
     * rebuildSkillList overwrites it with the selected skill's cost on every idle frame of the
     * skill tab.
     */
    private int stoneCost = 0;
    private int cost = 1;
    private int quality = 0;
    /**
     * Item id of the stone matching currentItem's category: 2004, 2005 or 2006 for categories 2, 3
     * and 4. Category 1 leaves the previous value in place.
     */
    private int stoneId;
    /**
     * Equipment entry at selected. It is reloaded each idle frame on the equipment tab and
     * whenever the selection moves.
     */
    private Crop currentItem = null;
    private boolean canDecompose;
    private boolean canUse;
    /**
     * Computed while the enhance prompt is painted and read when the player confirms the
     * enhancement.
     */
    private boolean affordable;
    private String stoneName;
    /**
     * Number of stones handed out by the last decompose, shown with gainedName in the result
     * dialog.
     */
    private int gainedCount;
    private int bagSize;
    /**
     * The starting value is replaced by the item bag size the first time drawItemList runs.
     */
    private int itemCount = 7;
    private String itemName = "";
    private int itemIcon;
    /**
     * Public shortcut slots filled by the use action. The first slot takes type ids 2000 and 2001,
     * the second takes 2002 and 2003, and each records the bag count at that moment.
     */
    public static int firstPotionType;
    public static int secondPotionType;
    public static int firstPotionCount;
    public static int secondPotionCount;
    public static int potionMode = 0;
    /**
     * Values stored into the slot type fields; selling out a shortcut item puts 0 back into its
     * slot.
     */
    private static int potionSmall = 1;
    private static int potionLarge = 2;
    /**
     * Scratch entry for the row being drawn by drawItemList.
     */
    private Entity listItem = null;
    /**
     * Item bag entry at selected. It is reloaded when the selection changes and on every idle
     * frame of the items tab.
     */
    private Entity focusItem;
    /**
     * Quantity for combining or selling. handleItemOptions starts it at 0, and keys 1 and 2 keep
     * it between 1 and maxAmount.
     */
    private int amount = 1;
    private boolean combined;
    private int combinedCount;
    private String resultName;
    private int saleTotal;
    /**
     * Arrow x positions for the amount picker. They flip between two positions as blinkTick
     * advances.
     */
    private int amountLeftArrowX;
    private int amountRightArrowX;
    private int blinkTick;
    /**
     * Upper bound for amount: the bag count of focusItem when the combine or sell prompt opened.
     */
    private int maxAmount;
    /**
     * True when the selected skill is below level 3 and may take more energy.
     */
    private boolean canUpgrade;
    /**
     * Candidate skill ids in display order. rebuildSkillList keeps only the registered ones and
     * packs them to the front of the five parallel arrays that follow.
     */
    private int[] skillIds = new int[]{9, 6, 7, 8, 11};
    private int[] skillLevels;
    private String[] skillNames;
    private String[] skillDescriptions;
    /**
     * Maps a display row back to its skill id, for upgradeSkill and selectSkillById.
     */
    private int[] shownSkillIds;
    private int[] skillCosts;
    private int[] skillIcons;
    /**
     * Number of filled rows in the parallel skill arrays. Selection and scrolling on the skill tab
     * are bounded by it.
     */
    private int skillCount;
    /**
     * invested and remaining split the player's energy while the skill bar is open. Each press
     * moves 7 between them, and their sum stays at the starting charge until the upgrade is
     * confirmed.
     */
    private int invested;
    private int barLeftArrowX;
    private int barRightArrowX;
    private int remaining;
    /**
     * Reused buffer for each task panel line, emptied the same way as text.
     */
    private StringBuffer line;
    private String taskTitle;
    private int taskProgress;
    private int taskRequired;
    private int rewardMoney;
    private int rewardExp;
    private String taskLocation;
    private String taskDescription;
    /**
     * While true, updateGuide filters keys, and handleKey ignores the confirm and back keys.
     */
    private boolean guiding;
    /**
     * Type id the walkthrough waits for, the option index it then expects, which bag it watches (0
     * equipment, otherwise items) and how far it has got (0 waiting for the entry, 1 waiting for
     * the option, 2 done).
     */
    private int guideItemId;
    private int guideOption;
    private byte guideType;
    private int guideStep;
    /**
     * Definition loaded for guideItemId; its name is shown in the step 0 hint.
     */
    private EntityDef guideItem;
    private String gainedName;
    /**
     * Task data for the task panel. loadTaskInfo shows only the first entry's first target.
     */
    private TaskManager taskManager;
    private TaskEntry taskEntry;
    private ObjectDef task;
    private String taskTarget;
    /**
     * Option box labels. itemOptions has four entries, matched by option 0 to 3 in
     * handleItemOptions. equipOptions has six, matched by option 0 to 5 in handleBagOptions.
     */
    private String[] itemOptions;
    private String[] equipOptions;

    /**
     * Builds the menu from GameScene's text table and uiRenderer, so both must be ready first, and
     * registers itself as the singleton.
     */
    public GameMenu() {
        this.skillLevels = new int[]{0, 0, 0, 0, 0};
        this.skillNames = new String[5];
        this.skillDescriptions = new String[5];
        this.shownSkillIds = new int[5];
        this.skillCosts = new int[5];
        this.skillIcons = new int[5];
        this.barLeftArrowX = 0;
        this.barRightArrowX = 0;
        // This is only a starting value; rebuildSkillList replaces it with the player's energy.
        this.remaining = 10000;
        this.line = new StringBuffer();
        this.taskTitle = "";
        this.taskProgress = 0;
        this.taskRequired = 0;
        this.rewardMoney = 0;
        this.rewardExp = 0;
        this.taskLocation = "";
        this.taskDescription = "";
        this.taskManager = TaskManager.getInstance();
        this.taskTarget = GameScene.textTable[125];
        this.itemOptions = new String[]{GameScene.textTable[128], GameScene.textTable[129], GameScene.textTable[130], GameScene.textTable[131]};
        this.equipOptions = new String[]{GameScene.textTable[132], GameScene.textTable[133], GameScene.textTable[134], GameScene.textTable[135], GameScene.textTable[136], GameScene.textTable[137]};
        this.view = GameScene.uiRenderer;
        this.gameScreen = GameMenu2.gameScreen;
        this.offsetX = 0;
        this.offsetY = 0;
        this.contentTop = this.view.listY;
        this.contentHeight = this.view.listHeight;
        this.infoTop = this.view.bottomBarY;
        this.scrollBarX = this.view.scrollbarX;
        this.scrollBarY = this.view.scrollbarY;
        instance = this;
    }

    /**
     * Creates the menu lazily on first use; later calls return the same object until another
     * constructor call replaces it.
     */
    public static GameMenu getInstance() {
        if (instance == null) {
            instance = new GameMenu();
        }
        return instance;
    }

    /**
     * Draws the tab strip, the active tab and any dialog, and then handles navigation from
     * keyState. Drawing happens before input, so a key shows its effect on the following frame.
     */
    @Override
    public final void paint(Graphics graphics) {
        this.view.drawMenuBackground(graphics);
        // Tabs 0 to 3 sit 39 pixels apart from tabX, and tab 4 at tabX + 156 continues the same
        // spacing (4 * 39). Each tab is two sprite frames side by side. The active tab uses frame
        // numbers 8 lower and gets frame 75 drawn behind it, 3 pixels left and 8 pixels up.
        int tabX = this.offsetX + 23;
        int tabY = this.offsetY + 14;
        for (int i = 0; i < 4; ++i) {
            if (this.tab == i) {
                GameScreen.hudSprite.drawFrame(graphics, tabX + i * 39 - 3, tabY - 8, 75, 0);
                GameScreen.hudSprite.drawFrame(graphics, tabX + i * 39, tabY, 61 + (i << 1) - 8, 0);
                GameScreen.hudSprite.drawFrame(graphics, tabX + i * 39 + 15, tabY, 62 + (i << 1) - 8, 0);
                continue;
            }
            GameScreen.hudSprite.drawFrame(graphics, tabX + i * 39, tabY, 61 + (i << 1), 0);
            GameScreen.hudSprite.drawFrame(graphics, tabX + i * 39 + 14, tabY, 62 + (i << 1), 0);
        }
        if (this.tab == 4) {
            GameScreen.hudSprite.drawFrame(graphics, tabX + 156 - 3, tabY - 8, 75, 0);
            GameScreen.hudSprite.drawFrame(graphics, tabX + 156, tabY, 102, 0);
            GameScreen.hudSprite.drawFrame(graphics, tabX + 156 + 14, tabY, 103, 0);
        } else {
            GameScreen.hudSprite.drawFrame(graphics, tabX + 156, tabY, 100, 0);
            GameScreen.hudSprite.drawFrame(graphics, tabX + 156 + 14, tabY, 101, 0);
        }
        // Placed 22 pixels in from the far corner of the 240 by 320 area that this menu lays out.
        GameScreen.hudSprite.drawFrame(graphics, this.offsetX + 240 - 22, this.offsetY + 320 - 22, 87, 0);
        switch (this.tab) {
            case 0: {
                this.drawStatsPanel(graphics);
                break;
            }
            case 1: {
                this.drawBagList(graphics);
                // For the equipment tab, the overlay depends on state and option and uses the
                // outcome that handleBagOptions stored in levelOk, success, canEnhance and
                // canDecompose.
                switch (this.state) {
                    case 1: {
                        this.drawMenuBox(graphics, this.equipOptions, GameMenu2.highlightColors, 80);
                        break;
                    }
                    case 2: {
                        switch (this.option) {
                            case 0: {
                                // Equip outcome. A failed level check shows the two-line message
                                // ending in textTable[58]; both success values show textTable[56].
                                if (this.levelOk) {
                                    if (this.success) {
                                        GameMenu2.drawTwoLineDialog(graphics, "", GameScene.textTable[56]);
                                        break;
                                    }
                                    GameMenu2.drawTwoLineDialog(graphics, "", GameScene.textTable[56]);
                                    break;
                                }
                                GameMenu2.drawTwoLineDialog(graphics, GameScene.textTable[57], GameScene.textTable[58]);
                                break;
                            }
                            case 1: {
                                if (this.success) {
                                    GameMenu2.drawTwoLineDialog(graphics, "", GameScene.textTable[59]);
                                    break;
                                }
                                GameMenu2.drawTwoLineDialog(graphics, "", GameScene.textTable[60]);
                                break;
                            }
                            // Enhance prompt, reached after handleBagOptions set stoneCost and
                            // cost. Each requirement is shown as have/need, drawn in one colour
                            // when short and another when met. For example, 2 stones against a
                            // need of 3 shows 2/3, while a met need shows need/need, such as 3/3,
                            // and not the real count.
                            case 2: {
                                if (this.canEnhance) {
                                    int boxX = this.offsetX + 3;
                                    int boxY = this.offsetY + 67;
                                    GameMenu2.drawDivider(graphics, boxX, boxY, 185, true);
                                    DrawUtil.drawOutlinedString(graphics, GameScene.textTable[87], 120, boxY + 5, 17, 1314051, 16775472);
                                    // The affordable flag is worked out only here, while the enhance
                                    // dialog is painted, and handleBagOptions reads it when the
                                    // player confirms. The confirm step therefore depends on this
                                    // dialog having been drawn at least once since canEnhance was
                                    // set.
                                    if (GameMenu2.getPlayer().itemBag.getCount(this.stoneId) < this.stoneCost) {
                                        String stones = new StringBuffer().append(GameMenu2.getPlayer().itemBag.getCount(this.stoneId)).append("/").append(this.stoneCost).toString();
                                        DrawUtil.drawOutlinedString(graphics, this.stoneName, 114, boxY + GameScene.fontHeight + 10, 24, 0, 16711680);
                                        DrawUtil.drawOutlinedString(graphics, ": ", 120, boxY + GameScene.fontHeight + 10, 17, 0, 16711680);
                                        DrawUtil.drawOutlinedString(graphics, stones, 120 + GameScene.charWidth, boxY + GameScene.fontHeight + 10, 20, 0, 16711680);
                                        this.affordable = false;
                                    } else {
                                        String stones = new StringBuffer().append(this.stoneCost).append("/").append(this.stoneCost).toString();
                                        DrawUtil.drawOutlinedString(graphics, this.stoneName, 114, boxY + GameScene.fontHeight + 10, 24, 0, 16777215);
                                        DrawUtil.drawOutlinedString(graphics, ": ", 120, boxY + GameScene.fontHeight + 10, 17, 0, 16777215);
                                        DrawUtil.drawOutlinedString(graphics, stones, 120 + GameScene.charWidth, boxY + GameScene.fontHeight + 10, 20, 0, 16777215);
                                        this.affordable = true;
                                    }
                                    String costText;
                                    // Energy line: the player's charge against cost. A charge of
                                    // 10 against a cost of 27 shows 10/27 and clears affordable,
                                    // even if the stones were enough.
                                    if (GameMenu2.getPlayer().charge < this.cost) {
                                        costText = new StringBuffer().append(GameMenu2.getPlayer().charge).append("/").append(this.cost).toString();
                                        DrawUtil.drawOutlinedString(graphics, GameScene.textTable[88], 114, boxY + 2 * GameScene.fontHeight + 10, 24, 0, 16711680);
                                        DrawUtil.drawOutlinedString(graphics, ": ", 120, boxY + 2 * GameScene.fontHeight + 10, 17, 0, 16711680);
                                        DrawUtil.drawOutlinedString(graphics, costText, 120 + GameScene.charWidth, boxY + 2 * GameScene.fontHeight + 10, 20, 0, 16711680);
                                        this.affordable = false;
                                    } else {
                                        costText = new StringBuffer().append(this.cost).append("/").append(this.cost).toString();
                                        DrawUtil.drawOutlinedString(graphics, GameScene.textTable[88], 114, boxY + 2 * GameScene.fontHeight + 10, 24, 0, 16777215);
                                        DrawUtil.drawOutlinedString(graphics, ": ", 120, boxY + 2 * GameScene.fontHeight + 10, 17, 0, 16777215);
                                        DrawUtil.drawOutlinedString(graphics, costText, 120 + GameScene.charWidth, boxY + 2 * GameScene.fontHeight + 10, 20, 0, 16777215);
                                        if (this.affordable) {
                                            this.affordable = true;
                                        } else {
                                            this.affordable = false;
                                        }
                                    }
                                    if (!this.canEnhance) {
                                        this.affordable = false;
                                    }
                                    DrawUtil.drawOutlinedString(graphics, costText, 120, boxY + 500 + 10 + 2 * GameScene.fontHeight, 17, 0, 16777215);
                                    DrawUtil.drawWrappedText(graphics, GameScene.textTable[89], 0, 4, boxX + 15, boxY + 5 + 10 + 3 * GameScene.fontHeight + 5, 195, GameCanvas.getInstance().font.getHeight(), false, 16777215, 16777215);
                                    break;
                                }
                                GameMenu2.drawTwoLineDialog(graphics, GameScene.textTable[57], GameScene.textTable[61]);
                                break;
                            }
                            case 3: {
                                // Decompose prompt, or a refusal when handleBagOptions found a
                                // category 1 item.
                                if (this.canDecompose) {
                                    int boxX = this.offsetX + 3;
                                    int boxY = this.offsetY + 120;
                                    GameMenu2.drawDivider(graphics, boxX, boxY, 80, true);
                                    DrawUtil.drawOutlinedString(graphics, GameScene.textTable[90], 120, boxY + 8, 17, 0, 16777215);
                                    DrawUtil.drawOutlinedString(graphics, GameScene.textTable[91], 120, boxY + 8 + 1 * GameScene.fontHeight, 17, 0, 16777215);
                                    DrawUtil.drawOutlinedString(graphics, GameScene.textTable[92], 120, boxY + 8 + 2 * GameScene.fontHeight, 17, 0, 16777215);
                                    break;
                                }
                                GameMenu2.drawTwoLineDialog(graphics, GameScene.textTable[57], GameScene.textTable[62]);
                                break;
                            }
                            // Sale prompt. No action has run yet; confirming again in state 2
                            // sells currentItem for this price.
                            case 4: {
                                GameMenu2.drawSingleLineDialog(graphics, GameScene.textTable[63], false);
                                DrawUtil.drawOutlinedString(graphics, new StringBuffer().append(GameScene.textTable[85]).append(this.currentItem.price).toString(), 120, 163, 17, 1314051, 16775472);
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        // Results after the confirmed action ran in handleBagOptions state 2.
                        switch (this.option) {
                            case 2: {
                                // Reached when canEnhance was set but the stone or energy check
                                // failed. handleBagOptions moved to state 3 without rolling or
                                // charging anything.
                                if (!this.affordable) {
                                    GameMenu2.drawTwoLineDialog(graphics, GameScene.textTable[57], GameScene.textTable[64]);
                                    break;
                                }
                                if (this.success) {
                                    GameMenu2.drawTwoLineDialog(graphics, GameScene.textTable[65], GameScene.textTable[66]);
                                    break;
                                }
                                GameMenu2.drawTwoLineDialog(graphics, GameScene.textTable[67], GameScene.textTable[68]);
                                break;
                            }
                            case 3: {
                                // Decompose result. A success names the stone and count; a failure
                                // names the item id stoneId + 3 that was handed out instead.
                                if (this.success) {
                                    GameMenu2.drawTwoLineDialog(graphics, GameScene.textTable[70], new StringBuffer().append(GameScene.textTable[71]).append(this.gainedName).append("*").append(this.gainedCount).toString());
                                    break;
                                }
                                GameMenu2.drawTwoLineDialog(graphics, GameScene.textTable[72], new StringBuffer().append(GameScene.textTable[71]).append(this.gainedName).append(GameScene.textTable[73]).toString());
                                break;
                            }
                            case 4: {
                                GameMenu2.drawSingleLineDialog(graphics, new StringBuffer().append(GameScene.textTable[71]).append(this.soldPrice).append(GameScene.textTable[74]).toString(), false);
                                break;
                            }
                        }
                        break;
                    }
                }
                // Draws any hint set by GameMenu2.setPendingMessage, such as the walkthrough hints
                // from updateGuide.
                GameMenu2.drawPendingMessage(graphics);
                break;
            }
            case 2: {
                this.drawItemList(graphics);
                GameMenu2.drawPendingMessage(graphics);
                break;
            }
            case 3: {
                this.drawSkillList(graphics);
                break;
            }
            case 4: {
                this.drawTaskPanel(graphics);
                break;
            }
        }
        // The key is read after drawing. Tab switching below runs only in state 0 and not while
        // guiding, so an open dialog or a walkthrough keeps the tab fixed.
        int key = this.keyState;
        if (this.state == 0) {
            if (!this.guiding) {
                switch (key) {
                    case 1: {
                        --this.tab;
                        this.selected = 0;
                        this.scrollTop = 0;
                        this.option = 0;
                        if (this.tab < 0) {
                            this.tab = 4;
                        }
                        this.view.resetTextPosition();
                        this.clearKeyState();
                        break;
                    }
                    case 2: {
                        ++this.tab;
                        this.selected = 0;
                        this.option = 0;
                        this.scrollTop = 0;
                        if (this.tab > 4) {
                            this.tab = 0;
                        }
                        this.view.resetTextPosition();
                        this.clearKeyState();
                        break;
                    }
                }
            }
            // While browsing, the focused entry is reloaded every frame so currentItem, focusItem
            // and the task fields follow the current selection and bag contents.
            if (this.tab == 1 && GameMenu2.getPlayer().equipmentBag.size() > 0) {
                this.loadBagFocus();
            } else if (this.tab == 2 && GameMenu2.getPlayer().itemBag.size() > 0) {
                this.loadFocusItem();
            } else if (this.tab == 4) {
                this.loadTaskInfo();
            }
            // Rebuilt on every idle frame of the skill tab. This also resets remaining to the
            // player's charge and cost to the selected skill's cost, and the investing keys below
            // start from those values.
            if (this.tab == 3) {
                this.rebuildSkillList();
            }
        }
        switch (this.tab) {
            case 1: {
                // updateGuide runs before the tab handler, so a key it blocks is cleared before
                // the handler reads keyState.
                this.updateGuide();
                this.handleBagInput();
                return;
            }
            case 2: {
                this.updateGuide();
                this.handleItemListInput();
                return;
            }
            case 3: {
                switch (key) {
                    case 1: {
                        switch (this.state) {
                            // Key 1 with the bar open takes 7 back. If less than 7 was invested,
                            // the overshoot is returned as well. For example, with invested 3,
                            // invested becomes -4 and remaining +7, then remaining drops by 4, a
                            // net +3, and invested is 0.
                            case 1: {
                                this.invested -= 7;
                                this.remaining += 7;
                                if (this.invested < 0) {
                                    this.remaining += this.invested;
                                    this.invested = 0;
                                }
                                break;
                            }
                        }
                        return;
                    }
                    case 2: {
                        switch (this.state) {
                            case 1: {
                                // Key 2 moves 7 into the bar, or the whole remainder when below 7.
                                // Example: cost 20 and remaining 100. Presses give 7/93 and 14/86,
                                // then 21/79; the extra 1 is returned, leaving invested 20,
                                // remaining 80, canEnhance true and state 2.
                                if (this.remaining > 0 && this.remaining < 7) {
                                    this.invested += this.remaining;
                                    this.remaining = 0;
                                    if (this.invested >= this.cost) {
                                        this.remaining += this.invested - this.cost;
                                        this.invested = this.cost;
                                        this.canEnhance = true;
                                        this.state = 2;
                                    }
                                } else if (this.remaining == 0 && this.invested < this.cost) {
                                    this.state = 2;
                                    this.invested = 0;
                                } else {
                                    this.invested += 7;
                                    this.remaining -= 7;
                                    if (this.invested >= this.cost) {
                                        this.remaining += this.invested - this.cost;
                                        this.invested = this.cost;
                                        this.canEnhance = true;
                                        this.state = 2;
                                    }
                                }
                                if (this.invested < this.cost) {
                                    this.canEnhance = false;
                                }
                                return;
                            }
                        }
                        return;
                    }
                    // Keys 4 and 8 move the skill selection only while browsing. The key is
                    // cleared and the text scroll reset in every state.
                    case 4: {
                        switch (this.state) {
                            case 0: {
                                --this.selected;
                                if (this.selected < 0) {
                                    this.selected = 0;
                                }
                                if (this.selected < this.scrollTop) {
                                    --this.scrollTop;
                                }
                                break;
                            }
                        }
                        this.clearKeyState();
                        this.view.resetTextPosition();
                        return;
                    }
                    case 8: {
                        switch (this.state) {
                            case 0: {
                                ++this.selected;
                                if (this.selected > this.skillCount - 1) {
                                    this.selected = this.skillCount - 1;
                                }
                                // scrollTop + 4 is the last of the five rows drawSkillList shows,
                                // so moving past it scrolls by one.
                                if (this.selected > this.scrollTop + 4) {
                                    ++this.scrollTop;
                                }
                                break;
                            }
                        }
                        this.clearKeyState();
                        this.view.resetTextPosition();
                        return;
                    }
                    // Confirm opens the bar, keeps it open, or applies the upgrade, depending on
                    // state (see handleSkillConfirm).
                    case 16: {
                        this.handleSkillConfirm();
                        this.clearKeyState();
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Only switches to the skill tab. The selection stays as it was, and the list is rebuilt on
     * the next idle frame.
     */
    public final void showSkillsTab(int index) {
        this.tab = 3;
    }

    /**
     * Opens the item tab with the walkthrough's item focused. If several rows share guideItemId,
     * the last match wins. If none match, selected stays unchanged.
     */
    public final void showItemsTab() {
        this.tab = 2;
        for (int i = 0; i < GameMenu2.getPlayer().itemBag.size(); ++i) {
            try {
                if (GameMenu2.getPlayer().itemBag.loadEntry(i).typeId == this.guideItemId) {
                    this.selected = i;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Places the match third from the top when possible. For example, selected 6 gives
        // scrollTop 4; selected 1 gives 0.
        this.scrollTop = Math.max(this.selected - 2, 0);
        this.loadFocusItem();
    }

    /**
     * Same as showItemsTab but for the equipment bag, followed by loadBagFocus so the stone fields
     * match the focused item.
     */
    public final void showBagTab() {
        this.tab = 1;
        for (int i = 0; i < GameMenu2.getPlayer().equipmentBag.size(); ++i) {
            try {
                if (GameMenu2.getPlayer().equipmentBag.loadItem(i).typeId == this.guideItemId) {
                    this.selected = i;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.scrollTop = Math.max(this.selected - 2, 0);
        this.loadBagFocus();
    }

    /** Starts a guided walkthrough that waits for the given item and then the given menu option. */
    public final void startGuide(byte type, int itemId, int optionIndex) {
        // Resets the walkthrough to step 0. guideType 0 watches the equipment bag with
        // equipOptions, and any other value watches the item bag with itemOptions.
        this.guiding = true;
        this.guideItemId = itemId;
        this.guideType = type;
        this.guideStep = 0;
        this.guideOption = optionIndex;
        try {
            ResourceManager2.getInstance();
            // The definition is fetched with PropPath kind 0 for the equipment walkthrough and
            // kind 1 otherwise. If loading throws, the error is printed and guideItem keeps its
            // previous value.
            this.guideItem = (EntityDef) ResourceManager2.acquire(PropPath.propPath(this.guideItemId, this.guideType == 0 ? 0 : 1));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances the walkthrough on key 16. Step 0 needs the watched entry to be focused; step 1
     * needs the highlighted option to equal guideOption. On an advance the key is not cleared, so
     * the tab handler still acts on it and opens the box or runs the option.
     */
    private void updateGuide() {
        if (this.guiding) {
            switch (this.guideType) {
                case 0: {
                    if (this.guideStep == 0) {
                        if (this.currentItem != null && this.currentItem.typeId == this.guideItemId && this.keyState == 16) {
                            ++this.guideStep;
                            return;
                        }
                    } else if (this.guideStep == 1 && this.option == this.guideOption && this.keyState == 16) {
                        ++this.guideStep;
                        this.guiding = false;
                        return;
                    }
                    // Any of the keys 16, 1, 2, 262144 or 524288 that did not advance the
                    // walkthrough shows a hint and is cleared, so it never reaches the tab
                    // handler. Other keys pass through, which lets the player still move the
                    // selection.
                    if (this.keyState != 16 && this.keyState != 1 && this.keyState != 2 && this.keyState != 262144 && this.keyState != 524288) {
                        break;
                    }
                    // The hint names the item still to find at step 0, or the option still to pick
                    // at step 1.
                    switch (this.guideStep) {
                        case 0: {
                            GameMenu2.setPendingMessage(new StringBuffer().append(GameScene.textTable[148]).append(this.guideItem.name).toString());
                            break;
                        }
                        case 1: {
                            GameMenu2.setPendingMessage(new StringBuffer().append(GameScene.textTable[148]).append(this.equipOptions[this.guideOption]).toString());
                            break;
                        }
                    }
                    this.clearKeyState();
                    return;
                }
                // Same flow for the item bag: focusItem is checked in place of currentItem, and
                // itemOptions supplies the option name.
                case 1: {
                    if (this.guideStep == 0) {
                        if (this.focusItem != null && this.focusItem.typeId == this.guideItemId && this.keyState == 16) {
                            ++this.guideStep;
                            return;
                        }
                    } else if (this.guideStep == 1 && this.option == this.guideOption && this.keyState == 16) {
                        ++this.guideStep;
                        this.guiding = false;
                        return;
                    }
                    if (this.keyState != 16 && this.keyState != 1 && this.keyState != 2 && this.keyState != 262144 && this.keyState != 524288) {
                        break;
                    }
                    switch (this.guideStep) {
                        case 0: {
                            GameMenu2.setPendingMessage(new StringBuffer().append(GameScene.textTable[148]).append(this.guideItem.name).toString());
                            break;
                        }
                        case 1: {
                            GameMenu2.setPendingMessage(new StringBuffer().append(GameScene.textTable[148]).append(this.itemOptions[this.guideOption]).toString());
                            break;
                        }
                    }
                    this.clearKeyState();
                    break;
                }
            }
        }
    }

    /**
     * Draws the portrait, level, HP, MP and EXP bars with their numbers, the four core stats and
     * the four equipped-item slots, all read from the current player on every frame.
     */
    private void drawStatsPanel(Graphics graphics) {
        GameScene.sprites[3].drawFrame(graphics, this.offsetX + 13, this.contentTop + 2, 0, 0);
        GameScreen.hudSprite.drawFrame(graphics, this.offsetX + 25, this.contentTop + 86 + 10, 69, 0);
        GameScreen.hudSprite.drawFrame(graphics, this.offsetX + 25 + 66, this.contentTop + 86 + 10, -2147483579, 0);
        // Player level is stored zero-based, so 1 is added for display.
        DrawUtil.drawOutlinedString(graphics, new StringBuffer().append(GameMenu2.getPlayer().level + 1).append("").toString(), this.offsetX + 14 + 20 + 10, this.contentTop + 86 + 3 + 10, 20, 9391104, 16775472);
        DrawUtil.drawOutlinedString(graphics, GameScene.textTable[51], this.offsetX + 14 + 40 + 10, this.contentTop + 86 + 3 + 10, 20, 9391104, 16775472);
        // The bar fill uses 10-bit fixed point to keep the fraction in integer division. For
        // example, hp 50 and maxHp 200 give 51200 / 200 = 256, times 188 is 48128, and shifted
        // back 10 bits gives 47 pixels of 188. maxHp must be nonzero.
        int hpScaled = GameMenu2.getPlayer().hp << 10;
        GameScreen.drawBox(graphics, 1, 190, hpScaled / GameMenu2.getPlayer().maxHp * 188 >> 10, this.offsetX + 20, this.contentTop + this.contentHeight - 40, false);
        int hpX = this.offsetX + 150;
        int hpY = this.contentTop + this.contentHeight - 50;
        // The numbers are laid out leftward from hpX: the maximum, then a slash placed left by the
        // width of the maximum's digits, then the current value left of the slash. Three digits of
        // width 8 put the slash 24 pixels to the left.
        GameScreen.drawNumber(graphics, 1, GameScreen.getPlayer().maxHp, hpX, hpY, GameScreen.hudSprite.getFrameWidth(0));
        int hpSlashX = hpX - GameScreen.hudSprite.getFrameWidth(0) * GameScreen.countDigits(GameScreen.getPlayer().maxHp);
        GameScreen.hudSprite.drawFrame(graphics, hpSlashX, hpY, 42, 0);
        int hpValueX = hpSlashX - GameScreen.hudSprite.getFrameWidth(42);
        GameScreen.drawNumber(graphics, 2, GameScreen.getPlayer().hp, hpValueX, hpY, GameScreen.hudSprite.getFrameWidth(0));
        // Same fixed-point fill as the HP bar, so maxMp must be nonzero.
        int mpScaled = GameMenu2.getPlayer().mp << 10;
        GameScreen.drawBox(graphics, 0, 190, mpScaled / GameMenu2.getPlayer().maxMp * 188 >> 10, this.offsetX + 20, this.contentTop + this.contentHeight - 25, false);
        int mpX = this.offsetX + 150;
        int mpY = this.contentTop + this.contentHeight - 35;
        GameScreen.drawNumber(graphics, 0, GameScreen.getPlayer().maxMp, mpX, mpY, GameScreen.hudSprite.getFrameWidth(0));
        int mpSlashX = mpX - GameScreen.hudSprite.getFrameWidth(0) * GameScreen.countDigits(GameScreen.getPlayer().maxMp);
        GameScreen.hudSprite.drawFrame(graphics, mpSlashX, mpY, 42, 0);
        int mpValueX = mpSlashX - GameScreen.hudSprite.getFrameWidth(42);
        GameScreen.drawNumber(graphics, 2, GameScreen.getPlayer().mp, mpValueX, mpY, GameScreen.hudSprite.getFrameWidth(0));
        int expScaled = GameMenu2.getPlayer().exp << 10;
        // The EXP bar uses the same 10-bit fixed point, and expToNext must be nonzero.
        GameScreen.drawBox(graphics, 3, 190, expScaled / GameMenu2.getPlayer().expToNext * 188 >> 10, this.offsetX + 20, this.contentTop + this.contentHeight - 10, false);
        int expX = this.offsetX + 150;
        int expY = this.contentTop + this.contentHeight - 20;
        GameScreen.drawNumber(graphics, 3, GameScreen.getPlayer().expToNext, expX, expY, GameScreen.hudSprite.getFrameWidth(0));
        int expSlashX = expX - GameScreen.hudSprite.getFrameWidth(0) * GameScreen.countDigits(GameScreen.getPlayer().expToNext);
        GameScreen.hudSprite.drawFrame(graphics, expSlashX, expY, 42, 0);
        int expValueX = expSlashX - GameScreen.hudSprite.getFrameWidth(42);
        GameScreen.drawNumber(graphics, 2, GameScreen.getPlayer().exp, expValueX, expY, GameScreen.hudSprite.getFrameWidth(0));
        // Stat box: a filled panel with a two-pixel left edge and five doubled separators, 23
        // pixels apart, between the four label rows.
        int boxX = this.offsetX + 120;
        int boxY = this.contentTop + 20;
        graphics.setColor(9397557);
        graphics.fillRect(boxX - 7, boxY, 124, 90);
        graphics.setColor(15512671);
        graphics.drawLine(boxX - 9, boxY, boxX - 9, boxY + 90);
        graphics.drawLine(boxX - 8, boxY, boxX - 8, boxY + 90);
        for (int i = 0; i < 5; ++i) {
            graphics.drawLine(boxX - 7, boxY - 1 + i * 23, boxX + 116, boxY - 1 + i * 23);
            graphics.drawLine(boxX - 7, boxY - 2 + i * 23, boxX + 116, boxY - 2 + i * 23);
        }
        DrawUtil.drawOutlinedString(graphics, GameScene.textTable[52], boxX, boxY, 20, 3473668, 15851724);
        // Each value starts four character widths right of its label. The rows sit 23 pixels apart
        // (17 + 6, 34 + 12, 51 + 18), matching the separators.
        DrawUtil.drawOutlinedString(graphics, new StringBuffer().append(GameMenu2.getPlayer().attack).append("").toString(), boxX + (GameScene.charWidth << 2), boxY, 20, 9391104, 16775472);
        DrawUtil.drawOutlinedString(graphics, GameScene.textTable[53], boxX, boxY + 17 + 6, 20, 3473668, 15851724);
        DrawUtil.drawOutlinedString(graphics, new StringBuffer().append(GameMenu2.getPlayer().defense).append("").toString(), boxX + (GameScene.charWidth << 2), boxY + 17 + 6, 20, 9391104, 16775472);
        DrawUtil.drawOutlinedString(graphics, GameScene.textTable[54], boxX, boxY + 34 + 12, 20, 3473668, 15851724);
        DrawUtil.drawOutlinedString(graphics, new StringBuffer().append(GameMenu2.getPlayer().charge).append("").toString(), boxX + (GameScene.charWidth << 2), boxY + 34 + 12, 20, 9391104, 16775472);
        DrawUtil.drawOutlinedString(graphics, GameScene.textTable[55], boxX, boxY + 51 + 18, 20, 3473668, 15851724);
        DrawUtil.drawOutlinedString(graphics, new StringBuffer().append(GameMenu2.getPlayer().gold).append("").toString(), boxX + (GameScene.charWidth << 2), boxY + 51 + 18, 20, 9391104, 16775472);
        int slotX = this.offsetX + 25;
        int slotY = this.infoTop + 25;
        // i - 1 > 0 puts slots 0 and 1 in row 0 and slots 2 and 3 in row 1, while i % 2 picks the
        // column, 103 pixels apart, giving a 2 by 2 grid.
        for (int i = 0; i < 4; ++i) {
            int row = i - 1 > 0 ? 1 : 0;
            GameScreen.hudSprite.drawFrame(graphics, slotX + i % 2 * 103, slotY + row * 33, 71, 0);
        }
        try {
            int textColor = 0;
            int outlineColor = 0;
            // Each equipped item is drawn into the slot for its statKind 1 to 4. Colours come from
            // its category. Two equipped items with the same statKind would be drawn over each
            // other.
            for (int i = 0; i < GameMenu2.getPlayer().equipmentBag.size(); ++i) {
                Crop item = GameMenu2.getPlayer().equipmentBag.loadItem(i);
                if (!item.equipped) continue;
                switch (item.category) {
                    case 1: {
                        textColor = 16248265;
                        outlineColor = 82715;
                        break;
                    }
                    case 2: {
                        textColor = 64776;
                        outlineColor = 82715;
                        break;
                    }
                    case 3: {
                        textColor = 3842047;
                        outlineColor = 468613;
                        break;
                    }
                    case 4: {
                        textColor = 16728575;
                        outlineColor = 6752104;
                        break;
                    }
                }
                switch (item.statKind) {
                    case 1: {
                        graphics.setColor(16456961);
                        graphics.fillRect(slotX + 2, slotY + 2, 20, 20);
                        GameScreen.iconSprite.drawFrame(graphics, slotX + 2, slotY + 2, 8, 0);
                        DrawUtil.drawOutlinedString(graphics, item.name, slotX + 30, slotY + 3, 20, outlineColor, textColor);
                        break;
                    }
                    case 2: {
                        graphics.setColor(16456961);
                        graphics.fillRect(slotX + 103 + 2, slotY + 2, 20, 20);
                        GameScreen.iconSprite.drawFrame(graphics, slotX + 103 + 2, slotY + 2, 10, 0);
                        DrawUtil.drawOutlinedString(graphics, item.name, slotX + 103 + 30, slotY + 3, 20, outlineColor, textColor);
                        break;
                    }
                    case 3: {
                        graphics.setColor(16456961);
                        graphics.fillRect(slotX + 2, slotY + 33 + 2, 20, 20);
                        GameScreen.iconSprite.drawFrame(graphics, slotX + 2, slotY + 33 + 2, 9, 0);
                        DrawUtil.drawOutlinedString(graphics, item.name, slotX + 30, slotY + 33 + 3, 20, outlineColor, textColor);
                        break;
                    }
                    case 4: {
                        graphics.setColor(16456961);
                        graphics.fillRect(slotX + 103 + 2, slotY + 33 + 2, 20, 20);
                        GameScreen.iconSprite.drawFrame(graphics, slotX + 103 + 2, slotY + 33 + 2, 11, 0);
                        DrawUtil.drawOutlinedString(graphics, item.name, slotX + 103 + 30, slotY + 33 + 3, 20, outlineColor, textColor);
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Draws up to visibleRows equipment rows from scrollTop, then the detail text for selected and
     * the scrollbar. It also updates bagSize, which the input handler uses as well.
     */
    private void drawBagList(Graphics graphics) {
        BattleScene player = GameMenu2.getPlayer();
        this.bagSize = player.equipmentBag.size();
        int listX = this.offsetX + 23;
        int listY = this.contentTop + 15;
        int textColor = 0;
        int outlineColor = 0;
        try {
            // The bound min(scrollTop + visibleRows, bagSize) stops at the end of the list. For
            // example, scrollTop 3 with 6 items draws rows 3 to 5.
            for (int row = this.scrollTop; row < Math.min(this.scrollTop + this.visibleRows, this.bagSize); ++row) {
                Crop item = player.equipmentBag.loadItem(row);
                String name = item.name;
                // The icon frame is the item's slot number plus 8.
                int icon = item.slot + 8;
                // Name colours depend on category 1 to 4. For any other value the colours carry
                // over from the previous row.
                switch (item.category) {
                    case 1: {
                        textColor = 16248265;
                        outlineColor = 82715;
                        break;
                    }
                    case 2: {
                        textColor = 64776;
                        outlineColor = 82715;
                        break;
                    }
                    case 3: {
                        textColor = 3842047;
                        outlineColor = 468613;
                        break;
                    }
                    case 4: {
                        textColor = 16728575;
                        outlineColor = 6752104;
                        break;
                    }
                }
                // The selected row gets a filled highlight behind it. An equipped item gets a
                // filled icon background and bracket glyphs around its name, in either branch.
                if (row == this.selected) {
                    graphics.setColor(11171649);
                    graphics.fillRect(listX - 6, listY + (row - this.scrollTop) * this.rowHeight - 2, 196, 30);
                    GameScreen.hudSprite.drawFrame(graphics, listX, listY + (row - this.scrollTop) * this.rowHeight, 71, 0);
                    if (item.equipped) {
                        graphics.setColor(16456961);
                        graphics.fillRect(listX + 2, listY + (row - this.scrollTop) * this.rowHeight + 2, 20, 20);
                        name = new StringBuffer().append("\u3010 ").append(name).append(" \u3011").toString();
                    }
                    GameScreen.iconSprite.drawFrame(graphics, listX + 2, listY + (row - this.scrollTop) * this.rowHeight + 2, icon, 0);
                    DrawUtil.drawOutlinedString(graphics, name, listX + 35, listY + (row - this.scrollTop) * this.rowHeight + 3, 20, outlineColor, textColor);
                    // A refine level above 0 is appended after the name, six character widths to
                    // the right, with the textTable[75] suffix.
                    if (item.refineLevel > 0) {
                        DrawUtil.drawOutlinedString(graphics, new StringBuffer().append(GameMenu2.getPlayer().equipmentBag.loadItem(row).refineLevel).append(GameScene.textTable[75]).toString(), listX + 33 + GameScene.charWidth * 6, listY + (row - this.scrollTop) * this.rowHeight + 3, 20, outlineColor, textColor);
                    }
                } else {
                    GameScreen.hudSprite.drawFrame(graphics, listX, listY + (row - this.scrollTop) * this.rowHeight, 71, 0);
                    if (item.equipped) {
                        graphics.setColor(16456961);
                        graphics.fillRect(listX + 2, listY + (row - this.scrollTop) * this.rowHeight + 2, 20, 20);
                        name = new StringBuffer().append("\u3010 ").append(name).append(" \u3011").toString();
                    }
                    GameScreen.iconSprite.drawFrame(graphics, listX + 2, listY + (row - this.scrollTop) * this.rowHeight + 2, icon, 0);
                    DrawUtil.drawOutlinedString(graphics, name, listX + 35, listY + (row - this.scrollTop) * this.rowHeight + 3, 20, outlineColor, textColor);
                    if (item.refineLevel > 0) {
                        DrawUtil.drawOutlinedString(graphics, new StringBuffer().append(item.refineLevel).append(GameScene.textTable[75]).toString(), listX + 33 + GameScene.charWidth * 6, listY + (row - this.scrollTop) * this.rowHeight + 3, 20, outlineColor, textColor);
                    }
                }
            }
            // The detail text is rebuilt from scratch every frame. The &-prefixed tokens are
            // markers read by the renderer's drawWrappedText, and &n is placed wherever a new line
            // starts.
            if (this.bagSize != 0) {
                Crop item = GameMenu2.getPlayer().equipmentBag.loadItem(this.selected);
                if (item != null) {
                    // Clears the buffer before reuse, as explained on the text field.
                    this.text.delete(0, this.text.capacity());
                    // The opening marker depends on category 1 to 4. It is repeated further down
                    // before the bonus lines, so those share the name's styling.
                    switch (item.category) {
                        case 1: {
                            this.text.append("&2");
                            break;
                        }
                        case 2: {
                            this.text.append("&3");
                            break;
                        }
                        case 3: {
                            this.text.append("&4");
                            break;
                        }
                        case 4: {
                            this.text.append("&5");
                            break;
                        }
                    }
                    if (item.equipped) {
                        this.text.append(item.name).append(GameScene.textTable[76]).append("&n").append("&d");
                    } else {
                        this.text.append(item.name).append("&n").append("&d");
                    }
                    // The base stat shown depends on the slot: 1 attack, 2 HP, 3 MP, 4
                    // defense. The enhancement bonus is added after it only when it is nonzero.
                    switch (item.statKind) {
                        case 1: {
                            int bonus = item.refineBonus(item.refineLevel, 1);
                            this.text.append(GameScene.textTable[77]).append('\uff1a').append(item.baseAttack);
                            if (bonus != 0) {
                                this.text.append("+").append(bonus);
                            }
                            break;
                        }
                        case 2: {
                            int bonus = item.refineBonus(item.refineLevel, 2);
                            this.text.append(GameScene.textTable[78]).append('\uff1a').append(item.baseHp);
                            if (bonus != 0) {
                                this.text.append("+").append(bonus);
                            }
                            break;
                        }
                        case 3: {
                            int bonus = item.refineBonus(item.refineLevel, 3);
                            this.text.append(GameScene.textTable[79]).append('\uff1a').append(item.baseMp);
                            if (bonus != 0) {
                                this.text.append("+").append(bonus);
                            }
                            break;
                        }
                        case 4: {
                            int bonus = item.refineBonus(item.refineLevel, 4);
                            this.text.append(GameScene.textTable[80]).append('\uff1a').append(item.baseDefense);
                            if (bonus != 0) {
                                this.text.append("+").append(bonus);
                            }
                            break;
                        }
                    }
                    // Items for which isLateGame returns true show an extra marked line with the
                    // textTable[81] label and their description.
                    if (item.isLateGame()) {
                        this.text.append(" ").append("&n").append("&5").append(GameScene.textTable[81]).append(item.description);
                    }
                    // Required level line: the raw item level, the same value the equip check
                    // compares with the player's level + 1.
                    this.text.append(" ").append("&n").append(GameScene.textTable[82]).append(item.level).append("&n");
                    switch (item.category) {
                        case 1: {
                            this.text.append("&2");
                            break;
                        }
                        case 2: {
                            this.text.append("&3");
                            break;
                        }
                        case 3: {
                            this.text.append("&4");
                            break;
                        }
                        case 4: {
                            this.text.append("&5");
                            break;
                        }
                    }
                    // Each bonus stat gets its own line only when nonzero, so an item with no
                    // bonuses skips this block.
                    if (item.bonusAttack != 0) {
                        this.text.append(GameScene.textTable[77]).append('+').append(item.bonusAttack).append("&n");
                    }
                    if (item.bonusHp != 0) {
                        this.text.append(GameScene.textTable[78]).append('+').append(item.bonusHp).append("&n");
                    }
                    if (item.bonusMp != 0) {
                        this.text.append(GameScene.textTable[79]).append('+').append(item.bonusMp).append("&n");
                    }
                    if (item.bonusDefense != 0) {
                        this.text.append(GameScene.textTable[80]).append('+').append(item.bonusDefense).append("&n");
                    }
                    this.text.append(" ").append("&n").append("&d").append(item.description);
                    // The text is wrapped into a 230 by 90 box at the top of the info area.
                    this.view.drawWrappedText(graphics, this.text.toString(), this.offsetX + 5, this.infoTop + 2, 230, 90);
                }
            }
        }
        catch (Exception e) {
        }
        // At least 1 is passed as the scrollbar range, so an empty or one-item list still draws a
        // valid bar.
        this.view.drawScrollbar(graphics, this.scrollBarX, this.scrollBarY, this.selected, Math.max(this.bagSize - 1, 1));
    }

    /**
     * Handles keys for the equipment tab. Keys 4 and 8 move the list selection in state 0 or the
     * option in state 1, and key 16 steps handleBagOptions. When the selection changes, the focus
     * fields are reloaded.
     */
    private void handleBagInput() {
        this.bagSize = GameMenu2.getPlayer().equipmentBag.size();
        int key = this.keyState;
        int previous = this.selected;
        switch (key) {
            case 4: {
                switch (this.state) {
                    case 0: {
                        --this.selected;
                        if (this.selected < 0) {
                            this.selected = 0;
                        }
                        if (this.selected < this.scrollTop) {
                            --this.scrollTop;
                        }
                        this.clearKeyState();
                        break;
                    }
                    case 1: {
                        --this.option;
                        if (this.option < 0) {
                            this.option = 0;
                        }
                        this.clearKeyState();
                        break;
                    }
                }
                this.view.resetTextPosition();
                break;
            }
            case 8: {
                switch (this.state) {
                    case 0: {
                        ++this.selected;
                        // An empty bag makes bagSize - 1 equal -1, so the second clamp brings
                        // selected back to 0.
                        if (this.selected > this.bagSize - 1) {
                            this.selected = this.bagSize - 1;
                            if (this.selected < 0) {
                                this.selected = 0;
                            }
                        }
                        // Scrolls by one when selected passes the last visible row. For example,
                        // with scrollTop 0 and 5 rows, moving to row 5 makes scrollTop 1.
                        if (this.selected > this.scrollTop + this.visibleRows - 1) {
                            ++this.scrollTop;
                        }
                        this.clearKeyState();
                        break;
                    }
                    case 1: {
                        ++this.option;
                        // The option stays within 0 to 5, the six entries of equipOptions.
                        if (this.option > 5) {
                            this.option = 5;
                        }
                        this.clearKeyState();
                        break;
                    }
                }
                this.view.resetTextPosition();
                break;
            }
            case 16: {
                this.handleBagOptions();
                this.clearKeyState();
                break;
            }
        }
        // Reloads the focus only when the row changed. Category 2, 3 or 4 picks stone 2004, 2005
        // or 2006 and its name from textTable[93 + category - 2]; category 1 keeps the previous
        // stone.
        if (previous != this.selected && this.bagSize != 0) {
            try {
                this.view.resetTextPosition();
                this.currentItem = GameMenu2.getPlayer().equipmentBag.loadItem(this.selected);
                this.enhanceLevel = GameMenu2.getPlayer().equipmentBag.loadItem(this.selected).refineLevel;
                this.quality = GameMenu2.getPlayer().equipmentBag.loadItem(this.selected).category;
                switch (this.quality) {
                    case 2: {
                        this.stoneId = 2004;
                        this.stoneName = GameScene.textTable[93];
                        return;
                    }
                    case 3: {
                        this.stoneId = 2005;
                        this.stoneName = GameScene.textTable[94];
                        return;
                    }
                    case 4: {
                        this.stoneId = 2006;
                        this.stoneName = GameScene.textTable[95];
                        break;
                    }
                }
                return;
            }
            catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Each confirm moves the equipment dialog along. State 0 opens the option box. State 1 checks
     * or prepares the chosen option and shows a prompt in state 2. State 2 carries out the action
     * and moves to state 3 or back to 0. State 3 returns to the list.
     */
    private void handleBagOptions() {
        switch (this.state) {
            case 0: {
                this.state = 1;
                // An empty bag keeps the menu in state 0, so the option box never opens without a
                // focused item.
                if (GameMenu2.getPlayer().equipmentBag.size() == 0) {
                    this.state = 0;
                    return;
                }
                break;
            }
            case 1: {
                this.state = 2;
                // Option 4 has no case here: the state becomes 2 and paint shows the sale price,
                // and the sale happens on the next confirm.
                switch (this.option) {
                    case 0: {
                        // level is stored zero-based; the stats panel shows level + 1, and the
                        // same value is checked against currentItem.level.
                        if (GameMenu2.getPlayer().level + 1 >= this.currentItem.level) {
                            this.levelOk = true;
                            // Only an unequipped item is passed to equipmentBag.useEntry. Choosing
                            // equip on an equipped item reports success = false.
                            if (!this.currentItem.equipped) {
                                GameMenu2.getPlayer().equipmentBag.useEntry(this.selected);
                                this.success = true;
                                break;
                            }
                            this.success = false;
                            break;
                        }
                        this.levelOk = false;
                        break;
                    }
                    case 1: {
                        // Unequip only changes an equipped item. The entry is written back at its
                        // row and stats are recalculated. The bag is re-sorted in both cases, so
                        // the row order may change.
                        if (this.currentItem.equipped) {
                            this.currentItem.equipped = false;
                            GameMenu2.getPlayer().equipmentBag.setEntry(this.currentItem, this.selected);
                            GameMenu2.getPlayer().recalcStats(false);
                            this.success = true;
                        } else {
                            this.success = false;
                        }
                        GameMenu2.getPlayer().equipmentBag.sortByPriority();
                        break;
                    }
                    case 2: {
                        // Category 1 items cannot be enhanced, and the prompt shows the
                        // textTable[61] refusal.
                        if (this.currentItem.category == 1) {
                            this.canEnhance = false;
                            break;
                        }
                        // Stones needed equal the next level, and energy is its cube. For example,
                        // level 2 needs 3 stones and 27 energy; level 0 needs 1 and 1.
                        this.stoneCost = this.enhanceLevel + 1;
                        this.cost = 1;
                        // cost grows with the cube of the next level
                        for (int i = 1; i <= 3; ++i) {
                            this.cost *= this.enhanceLevel + 1;
                        }
                        this.canEnhance = true;
                        break;
                    }
                    case 3: {
                        // Category 1 items cannot be decomposed either. Other items are checked
                        // again in state 2, where the result depends on enhanceLevel.
                        if (this.currentItem.category == 1) {
                            this.canDecompose = false;
                            break;
                        }
                        this.canDecompose = true;
                        break;
                    }
                    // Option 5 closes the box and goes straight back to browsing.
                    case 5: {
                        this.state = 0;
                        this.option = 0;
                        break;
                    }
                }
                return;
            }
            case 2: {
                // Equip and unequip were already done in state 1, so confirming their message
                // returns to the list. The other options move to state 3 and are carried out
                // below.
                if (this.tab == 1 && (this.option == 0 || this.option == 1)) {
                    this.state = 0;
                    this.option = 0;
                } else {
                    this.state = 3;
                }
                switch (this.option) {
                    case 2: {
                        // Without canEnhance (a category 1 item) the flow returns to the list.
                        // With canEnhance but not affordable, nothing is rolled or charged and
                        // state 3 shows the shortfall message.
                        if (this.canEnhance) {
                            if (this.affordable) {
                                // Success chance depends on the level before the attempt. Levels 0
                                // to 4 always succeed, levels 5 to 7 need RandomUtil.sharedNextInt(100)
                                // <= 50, and level 8 and above need RandomUtil.sharedNextInt(100) <= 25.
                                if (this.enhanceLevel <= 4) {
                                    this.success = true;
                                    ++this.currentItem.refineLevel;
                                    GameMenu2.getPlayer().equipmentBag.setEntry(this.currentItem, this.selected);
                                } else if (this.enhanceLevel <= 7) {
                                    if (RandomUtil.sharedNextInt(100) <= 50) {
                                        this.success = true;
                                        ++this.currentItem.refineLevel;
                                        GameMenu2.getPlayer().equipmentBag.setEntry(this.currentItem, this.selected);
                                    } else {
                                        this.success = false;
                                    }
                                } else if (RandomUtil.sharedNextInt(100) <= 25) {
                                    this.success = true;
                                    ++this.currentItem.refineLevel;
                                    GameMenu2.getPlayer().equipmentBag.setEntry(this.currentItem, this.selected);
                                } else {
                                    this.success = false;
                                }
                                // Stones and energy are charged after any roll, whether or not the
                                // enhancement took. This only happens when canEnhance and affordable
                                // are both set.
                                GameMenu2.getPlayer().itemBag.consume(GameMenu2.getPlayer().itemBag.findIndex(this.stoneId), this.stoneCost);
                                // The bag is re-sorted and stats recalculated after the stones are
                                // consumed, so the new refine level counts right away.
                                GameMenu2.getPlayer().itemBag.sortById();
                                GameMenu2.getPlayer().recalcStats(false);
                                // Charge is reduced by the cubic cost and clamped at 0.
                                GameMenu2.getPlayer().charge -= this.cost;
                                if (GameMenu2.getPlayer().charge <= 0) {
                                    GameMenu2.getPlayer().charge = 0;
                                    return;
                                }
                            }
                            break;
                        }
                        this.state = 0;
                        this.option = 0;
                        return;
                    }
                    case 3: {
                        // Without canDecompose (a category 1 item) the flow goes back to the list.
                        if (this.canDecompose) {
                            // Only an item at enhanceLevel 0 rolls. With the level at zero, the
                            // threshold 2 * enhanceLevel + 10 is 10, so success means
                            // RandomUtil.sharedNextInt(100) returns at most 10.
                            if (this.enhanceLevel == 0) {
                                if (RandomUtil.sharedNextInt(100) <= 2 * this.enhanceLevel + 10) {
                                    this.success = true;
                                    this.gainedCount = 1;
                                    GameMenu2.getPlayer().itemBag.addCount(this.stoneId, this.gainedCount);
                                    GameMenu2.getPlayer().equipmentBag.removeAt(this.selected);
                                    try {
                                        this.gainedName = Inventory.loadSpecial(this.stoneId).name;
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    GameMenu2.getPlayer().equipmentBag.sortByPriority();
                                } else {
                                    this.success = false;
                                    // A failed roll hands out the item with id stoneId + 3 in
                                    // place of the stone. For a category 2 item that is 2007,
                                    // which the item tab can combine back into 2004.
                                    GameMenu2.getPlayer().itemBag.addCount(this.stoneId + 3, 1);
                                    GameMenu2.getPlayer().equipmentBag.removeAt(this.selected);
                                    GameMenu2.getPlayer().equipmentBag.sortByPriority();
                                    try {
                                        this.gainedName = Inventory.loadSpecial(this.stoneId + 3).name;
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // After a removal, the selection stays in range. For example,
                                // removing row 4 of 5 leaves bagSize 4 and selected 3, and
                                // scrollTop is capped at max(selected - 3, 0).
                                --this.bagSize;
                                if (this.selected >= this.bagSize) {
                                    this.selected = this.bagSize - 1;
                                }
                                if (this.selected < 0) {
                                    this.selected = 0;
                                }
                                if (this.scrollTop > Math.max(this.selected - 3, 0)) {
                                    this.scrollTop = Math.max(this.selected - 3, 0);
                                }
                                this.gainedCount = 1;
                            } else {
                                this.success = true;
                                // A refined item always yields the triangular number of its level,
                                // with no roll. Level 3 gives 3 * 4 / 2 = 6 stones, and level 1
                                // gives 1.
                                this.gainedCount = this.enhanceLevel * (this.enhanceLevel + 1) / 2;
                                GameMenu2.getPlayer().itemBag.addCount(this.stoneId, this.gainedCount);
                                GameMenu2.getPlayer().equipmentBag.removeAt(this.selected);
                                GameMenu2.getPlayer().equipmentBag.sortByPriority();
                                try {
                                    this.gainedName = Inventory.loadSpecial(this.stoneId).name;
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                                --this.bagSize;
                                if (this.selected >= this.bagSize) {
                                    this.selected = this.bagSize - 1;
                                }
                                if (this.selected < 0) {
                                    this.selected = 0;
                                }
                                if (this.scrollTop > Math.max(this.selected - 3, 0)) {
                                    this.scrollTop = Math.max(this.selected - 3, 0);
                                }
                            }
                            GameMenu2.getPlayer().recalcStats(false);
                            return;
                        }
                        this.state = 0;
                        this.option = 0;
                        return;
                    }
                    case 4: {
                        // Selling credits the full price at once, removes the entry and
                        // recalculates stats, in case the item was equipped.
                        GameMenu2.getPlayer().gold += this.currentItem.price;
                        this.soldPrice = this.currentItem.price;
                        GameMenu2.getPlayer().equipmentBag.removeAt(this.selected);
                        GameMenu2.getPlayer().equipmentBag.sortByPriority();
                        GameMenu2.getPlayer().recalcStats(false);
                        --this.bagSize;
                        if (this.selected >= this.bagSize) {
                            this.selected = this.bagSize - 1;
                        }
                        if (this.selected < 0) {
                            this.selected = 0;
                        }
                        if (this.scrollTop > Math.max(this.selected - 3, 0)) {
                            this.scrollTop = Math.max(this.selected - 3, 0);
                        }
                        break;
                    }
                }
                return;
            }
            // Confirming a result closes it and resets the option, so the next box opens at the
            // first entry.
            case 3: {
                this.state = 0;
                this.option = 0;
                break;
            }
        }
    }

    /**
     * Loads currentItem and its refine level, category, stone and bag size for the selected row.
     * paint calls this on every idle frame, and an exception from a bad index is swallowed,
     * leaving the previous values.
     */
    private void loadBagFocus() {
        try {
            this.currentItem = GameMenu2.getPlayer().equipmentBag.loadItem(this.selected);
            this.enhanceLevel = GameMenu2.getPlayer().equipmentBag.loadItem(this.selected).refineLevel;
            this.quality = GameMenu2.getPlayer().equipmentBag.loadItem(this.selected).category;
            this.bagSize = GameMenu2.getPlayer().equipmentBag.size();
            switch (this.quality) {
                case 2: {
                    this.stoneId = 2004;
                    this.stoneName = GameScene.textTable[93];
                    break;
                }
                case 3: {
                    this.stoneId = 2005;
                    this.stoneName = GameScene.textTable[94];
                    break;
                }
                case 4: {
                    this.stoneId = 2006;
                    this.stoneName = GameScene.textTable[95];
                    return;
                }
                default: {
                    return;
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Draws the item bag rows with counts, the selected entry's description, the scrollbar and the
     * state-dependent overlay. It also sets itemCount, which the input handler and the sale step
     * depend on.
     */
    private void drawItemList(Graphics graphics) {
        this.itemCount = GameMenu2.getPlayer().itemBag.size();
        int listX = this.offsetX + 23;
        int listY = this.contentTop + 15;
        int outlineColor = 0;
        try {
            for (int row = this.scrollTop; row < Math.min(this.scrollTop + this.visibleRows, this.itemCount); ++row) {
                this.listItem = GameMenu2.getPlayer().itemBag.loadEntry(row);
                this.itemName = this.listItem.name;
                this.itemIcon = this.listItem.iconIndex;
                // The count shown is the bag total for the type id, not a per-row stack.
                int count = GameMenu2.getPlayer().itemBag.getCount(this.listItem.typeId);
                int textColor;
                switch (this.listItem.category) {
                    case 1: {
                        textColor = 16248265;
                        outlineColor = 9391104;
                        break;
                    }
                    case 2: {
                        textColor = 64776;
                        outlineColor = 82715;
                        break;
                    }
                    case 3: {
                        textColor = 3842047;
                        outlineColor = 468613;
                        break;
                    }
                    case 4: {
                        textColor = 16728575;
                        outlineColor = 6752104;
                        break;
                    }
                    default: {
                        textColor = 9391104;
                    }
                }
                if (row == this.selected) {
                    graphics.setColor(11171649);
                    graphics.fillRect(listX - 6, listY + (row - this.scrollTop) * this.rowHeight - 2, 196, 30);
                    GameScreen.hudSprite.drawFrame(graphics, listX, listY + (row - this.scrollTop) * this.rowHeight, 71, 0);
                    GameScreen.iconSprite.drawFrame(graphics, listX + 3, listY + (row - this.scrollTop) * this.rowHeight + 2, this.itemIcon, 0);
                    DrawUtil.drawOutlinedString(graphics, this.itemName, listX + 28 + 8, listY + (row - this.scrollTop) * this.rowHeight + 3, 20, outlineColor, textColor);
                    DrawUtil.drawOutlinedString(graphics, new StringBuffer().append("\u00d7  ").append(count).toString(), listX + 28 + 8 + GameScene.charWidth * 6, listY + (row - this.scrollTop) * this.rowHeight + 3, 20, outlineColor, textColor);
                    continue;
                }
                GameScreen.hudSprite.drawFrame(graphics, listX, listY + (row - this.scrollTop) * this.rowHeight, 71, 0);
                GameScreen.iconSprite.drawFrame(graphics, listX + 3, listY + (row - this.scrollTop) * this.rowHeight + 2, this.itemIcon, 0);
                DrawUtil.drawOutlinedString(graphics, this.itemName, listX + 28 + 8, listY + (row - this.scrollTop) * this.rowHeight + 3, 20, outlineColor, textColor);
                DrawUtil.drawOutlinedString(graphics, new StringBuffer().append("\u00d7  ").append(count).toString(), listX + 28 + 8 + GameScene.charWidth * 6, listY + (row - this.scrollTop) * this.rowHeight + 3, 20, outlineColor, textColor);
            }
            // The description comes from the entry at selected and is drawn in the same info box
            // as on the equipment tab.
            Entity focus = GameMenu2.getPlayer().itemBag.loadEntry(this.selected);
            if (focus != null) {
                this.text.delete(0, this.text.capacity());
                this.text.append(focus.description);
                this.view.drawWrappedText(graphics, this.text.toString(), this.offsetX + 5, this.infoTop + 2, 230, 90);
            }
        }
        catch (Exception e) {
        }
        // At least 1 is passed as the range, as in drawBagList.
        this.view.drawScrollbar(graphics, this.scrollBarX, this.scrollBarY, this.selected, Math.max(this.itemCount - 1, 1));
        switch (this.state) {
            case 0: {
                return;
            }
            case 1: {
                this.drawMenuBox(graphics, this.itemOptions, GameMenu2.highlightColors, 80);
                return;
            }
            case 2: {
                switch (this.option) {
                    case 0: {
                        // Use outcome. canUse is true only for the four shortcut item types, and
                        // the message names the item placed in a slot.
                        if (this.canUse) {
                            GameMenu2.drawSingleLineDialog(graphics, new StringBuffer().append(GameScene.textTable[96]).append(this.focusItem.name).append(GameScene.textTable[97]).toString(), false);
                            break;
                        }
                        GameMenu2.drawSingleLineDialog(graphics, GameScene.textTable[98], false);
                        break;
                    }
                    // Combine picker. It shows the chosen amount and the amount / 3 results, so an
                    // amount of 7 shows 2. Arrows and frames surround the number.
                    case 1: {
                        if (this.canUse) {
                            String name = this.focusItem.name;
                            int count = this.amount;
                            String result = this.resultName;
                            int boxX = this.offsetX + 3;
                            int boxY = this.offsetY + 110;
                            GameMenu2.drawDivider(graphics, boxX, boxY, 100, true);
                            boxX += 50;
                            // The arrows move between two positions, one at tick % 6 == 1 and one
                            // at tick % 6 == 4, so they shift by 2 pixels every three painted
                            // frames.
                            ++this.blinkTick;
                            if (this.blinkTick % 6 == 1) {
                                this.amountLeftArrowX = boxX + 10 + GameScene.charWidth + 5;
                                this.amountRightArrowX = boxX + 10 + GameScene.charWidth + 35 + 10;
                            } else if (this.blinkTick % 6 == 4) {
                                this.amountLeftArrowX = boxX + 10 + GameScene.charWidth + 3;
                                this.amountRightArrowX = boxX + 10 + GameScene.charWidth + 35 + 12;
                            }
                            DrawUtil.drawOutlinedString(graphics, GameScene.textTable[102], boxX + 6, boxY + 10, 20, 0, 16777215);
                            DrawUtil.drawOutlinedString(graphics, new StringBuffer().append(GameScene.textTable[103]).append(name).toString(), boxX + 10 + GameScene.charWidth + 35 + 12 + 8, boxY + 10, 20, 0, 16777215);
                            DrawUtil.drawOutlinedString(graphics, new StringBuffer().append(GameScene.textTable[104]).append(result).toString(), 120, boxY + 10 + GameScene.fontHeight, 17, 0, 16777215);
                            DrawUtil.drawOutlinedString(graphics, new StringBuffer().append(GameScene.textTable[105]).append(count / 3).append(GameScene.textTable[103]).toString(), 120, boxY + 10 + 2 * GameScene.fontHeight, 17, 0, 16777215);
                            GameScreen.hudSprite.drawFrame(graphics, this.amountLeftArrowX, boxY + 10 + 4, -2147483603, 0);
                            GameScreen.hudSprite.drawFrame(graphics, this.amountRightArrowX, boxY + 10 + 4, 45, 0);
                            GameScreen.hudSprite.drawFrame(graphics, boxX + 10 + GameScene.charWidth + 8, boxY + 10, 50, 0);
                            GameScreen.hudSprite.drawFrame(graphics, boxX + 10 + GameScene.charWidth + 8, boxY + 10 + 20, 1073741874, 0);
                            GameScreen.hudSprite.drawFrame(graphics, boxX + 10 + GameScene.charWidth + 8 + 34, boxY + 10, -2147483598, 0);
                            GameScreen.hudSprite.drawFrame(graphics, boxX + 10 + GameScene.charWidth + 8 + 34, boxY + 10 + 20, -1073741774, 0);
                            DrawUtil.drawOutlinedString(graphics, new StringBuffer().append(count).append("").toString(), boxX + 10 + GameScene.charWidth + 8 + 13, boxY + 10, 20, 0, 16777215);
                            break;
                        }
                        GameMenu2.drawSingleLineDialog(graphics, GameScene.textTable[99], true);
                        break;
                    }
                    case 2: {
                        // Sale picker showing the item name, amount and unit price, drawn by the
                        // renderer.
                        this.view.drawQuantityDialog(graphics, GameScene.textTable[100], this.focusItem.name, this.amount, this.focusItem.price);
                        break;
                    }
                }
                return;
            }
            case 3: {
                switch (this.option) {
                    case 0: {
                        return;
                    }
                    // Combine result: the output name and count, or a message naming the item when
                    // fewer than 3 were chosen.
                    case 1: {
                        if (this.combined) {
                            GameMenu2.drawSingleLineDialog(graphics, new StringBuffer().append(GameScene.textTable[71]).append(this.resultName).append(" *").append(this.combinedCount).toString(), false);
                            return;
                        }
                        GameMenu2.drawSingleLineDialog(graphics, new StringBuffer().append(this.focusItem.name).append(GameScene.textTable[101]).toString(), false);
                        return;
                    }
                    case 2: {
                        // Sale result: saleTotal, the unit price times the amount sold.
                        GameMenu2.drawSingleLineDialog(graphics, new StringBuffer().append(GameScene.textTable[71]).append(this.saleTotal).append(GameScene.textTable[74]).toString(), false);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Refreshes focusItem from the selected row. paint calls this each idle frame, and a failed
     * load keeps the previous entry.
     */
    private void loadFocusItem() {
        try {
            this.focusItem = GameMenu2.getPlayer().itemBag.loadEntry(this.selected);
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Handles keys for the item tab. Keys 1 and 2 change the amount in state 2, keys 4 and 8 move
     * the list or option, and key 16 steps handleItemOptions. A moved selection reloads focusItem.
     */
    private void handleItemListInput() {
        int key = this.keyState;
        int previous = this.selected;
        switch (key) {
            case 1: {
                switch (this.state) {
                    case 2: {
                        // The amount never drops below 1. Because it starts at 0, the first key 1
                        // press sets it to 1.
                        --this.amount;
                        if (this.amount <= 0) {
                            this.amount = 1;
                        }
                        break;
                    }
                }
                this.clearKeyState();
                break;
            }
            case 2: {
                switch (this.state) {
                    case 2: {
                        ++this.amount;
                        // The amount is capped at the bag count recorded when the picker opened.
                        if (this.amount > this.maxAmount) {
                            this.amount = this.maxAmount;
                        }
                        break;
                    }
                }
                this.clearKeyState();
                break;
            }
            case 4: {
                switch (this.state) {
                    case 0: {
                        --this.selected;
                        if (this.selected < 0) {
                            this.selected = 0;
                        }
                        if (this.selected < this.scrollTop) {
                            --this.scrollTop;
                        }
                        this.clearKeyState();
                        break;
                    }
                    case 1: {
                        --this.option;
                        if (this.option < 0) {
                            this.option = 0;
                        }
                        this.clearKeyState();
                        break;
                    }
                }
                break;
            }
            case 8: {
                switch (this.state) {
                    case 0: {
                        ++this.selected;
                        if (this.selected > this.itemCount - 1) {
                            this.selected = this.itemCount - 1;
                            if (this.selected < 0) {
                                this.selected = 0;
                            }
                        }
                        // Scrolls one row when selected passes the last of the visibleRows rows.
                        if (this.selected > this.scrollTop + this.visibleRows - 1) {
                            ++this.scrollTop;
                        }
                        this.clearKeyState();
                        break;
                    }
                    case 1: {
                        ++this.option;
                        // The option stays within 0 to 3, the four entries of itemOptions.
                        if (this.option > 3) {
                            this.option = 3;
                        }
                        this.clearKeyState();
                        break;
                    }
                }
                break;
            }
            case 16: {
                this.handleItemOptions();
                this.clearKeyState();
                break;
            }
        }
        // Only a moved selection reloads focusItem and resets the text scroll.
        if (previous != this.selected) {
            this.view.resetTextPosition();
            try {
                this.focusItem = GameMenu2.getPlayer().itemBag.loadEntry(this.selected);
                return;
            }
            catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Each confirm moves the item dialog along, using the same state values as the equipment tab.
     * State 1 prepares use, combine or sell. State 2 carries out combine or sale. State 3 and the
     * use message return to the list.
     */
    private void handleItemOptions() {
        switch (this.state) {
            case 0: {
                this.state = 1;
                // An empty item bag keeps the menu browsing.
                if (GameMenu2.getPlayer().itemBag.size() == 0) {
                    this.state = 0;
                    return;
                }
                break;
            }
            case 1: {
                this.state = 2;
                switch (this.option) {
                    case 0: {
                        // Using an item only assigns it to a shortcut slot: 2000 and 2001 go to
                        // the first slot, 2002 and 2003 to the second, each with the current bag
                        // count. Other types set canUse false.
                        switch (this.focusItem.typeId) {
                            case 2000: {
                                firstPotionType = potionSmall;
                                firstPotionCount = GameMenu2.getPlayer().itemBag.getCount(2000);
                                this.canUse = true;
                                break;
                            }
                            case 2001: {
                                firstPotionType = potionLarge;
                                firstPotionCount = GameMenu2.getPlayer().itemBag.getCount(2001);
                                this.canUse = true;
                                break;
                            }
                            case 2002: {
                                secondPotionType = potionSmall;
                                secondPotionCount = GameMenu2.getPlayer().itemBag.getCount(2002);
                                this.canUse = true;
                                break;
                            }
                            case 2003: {
                                secondPotionType = potionLarge;
                                secondPotionCount = GameMenu2.getPlayer().itemBag.getCount(2003);
                                this.canUse = true;
                                break;
                            }
                            default: {
                                this.canUse = false;
                            }
                        }
                        break;
                    }
                    case 1: {
                        // Only ids 2004, 2005, 2007, 2008 and 2009 can be combined. The picker
                        // starts with amount 0 and a cap of the bag count.
                        if (this.focusItem.typeId >= 2004 && this.focusItem.typeId <= 2009 && this.focusItem.typeId != 2006) {
                            this.canUse = true;
                            this.amount = 0;
                            this.maxAmount = GameMenu2.getPlayer().itemBag.getCount(this.focusItem.typeId);
                        } else {
                            this.canUse = false;
                        }
                        if (this.canUse) {
                            // The result name is the same text that loadBagFocus uses for the
                            // stone this combination produces below: 2004 and 2008 give 2005, 2005
                            // and 2009 give 2006, and 2007 gives 2004.
                            switch (this.focusItem.typeId) {
                                case 2004: {
                                    this.resultName = GameScene.textTable[94];
                                    break;
                                }
                                case 2005: {
                                    this.resultName = GameScene.textTable[95];
                                    break;
                                }
                                case 2007: {
                                    this.resultName = GameScene.textTable[93];
                                    break;
                                }
                                case 2008: {
                                    this.resultName = GameScene.textTable[94];
                                    break;
                                }
                                case 2009: {
                                    this.resultName = GameScene.textTable[95];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 2: {
                        // The sale picker starts from amount 0 with the bag count as its cap. Its
                        // prompt is drawn by the renderer's quantity dialog.
                        this.amount = 0;
                        this.maxAmount = GameMenu2.getPlayer().itemBag.getCount(this.focusItem.typeId);
                        break;
                    }
                    case 3: {
                        this.state = 0;
                        this.option = 0;
                        break;
                    }
                }
                return;
            }
            case 2: {
                // The use message needs nothing more, so it returns to the list. Combine and sale
                // go to state 3 to show their result.
                if (this.option == 0) {
                    this.state = 0;
                } else {
                    this.state = 3;
                }
                switch (this.option) {
                    case 1: {
                        if (this.canUse) {
                            GameMenu2.getPlayer().itemBag.getCount(this.focusItem.typeId);
                            // three stones of one kind combine into one of the next kind
                            if (this.amount >= 3) {
                                switch (this.focusItem.typeId) {
                                    case 2004: {
                                        // Only whole groups of three are used, and the rest stays
                                        // in the bag. For example, an amount of 7 consumes 6 and
                                        // adds 2. consume works on the row index, which still
                                        // points at focusItem because selection cannot move in
                                        // state 2.
                                        this.combinedCount = this.amount / 3;
                                        GameMenu2.getPlayer().itemBag.consume(this.selected, this.combinedCount * 3);
                                        GameMenu2.getPlayer().itemBag.addCount(2005, this.combinedCount);
                                        break;
                                    }
                                    case 2005: {
                                        this.combinedCount = this.amount / 3;
                                        GameMenu2.getPlayer().itemBag.consume(this.selected, this.combinedCount * 3);
                                        GameMenu2.getPlayer().itemBag.addCount(2006, this.combinedCount);
                                        break;
                                    }
                                    case 2007: {
                                        this.combinedCount = this.amount / 3;
                                        GameMenu2.getPlayer().itemBag.consume(this.selected, this.combinedCount * 3);
                                        GameMenu2.getPlayer().itemBag.addCount(2004, this.combinedCount);
                                        break;
                                    }
                                    case 2008: {
                                        this.combinedCount = this.amount / 3;
                                        GameMenu2.getPlayer().itemBag.consume(this.selected, this.combinedCount * 3);
                                        GameMenu2.getPlayer().itemBag.addCount(2005, this.combinedCount);
                                        break;
                                    }
                                    case 2009: {
                                        this.combinedCount = this.amount / 3;
                                        GameMenu2.getPlayer().itemBag.consume(this.selected, this.combinedCount * 3);
                                        GameMenu2.getPlayer().itemBag.addCount(2006, this.combinedCount);
                                        break;
                                    }
                                }
                                this.combined = true;
                                break;
                            }
                            // Fewer than 3 chosen leaves the bag untouched and shows the
                            // not-enough message.
                            this.combined = false;
                            break;
                        }
                        // Without canUse the prompt was only a refusal, so confirming goes back to
                        // the list.
                        this.state = 0;
                        this.option = 0;
                        break;
                    }
                    case 2: {
                        // The count is read before consuming, so selling everything can be
                        // detected. For example, price 5 and amount 3 credit 15 gold.
                        int owned = GameMenu2.getPlayer().itemBag.getCount(this.focusItem.typeId);
                        this.saleTotal = this.focusItem.price * this.amount;
                        GameMenu2.getPlayer().gold += this.saleTotal;
                        GameMenu2.getPlayer().itemBag.consume(this.selected, this.amount);
                        // When the whole stack was sold the row disappears, so itemCount and the
                        // selection shrink. A shortcut slot holding that item type is also
                        // emptied.
                        if (this.amount == owned) {
                            --this.itemCount;
                            if (this.selected >= this.itemCount) {
                                this.selected = this.itemCount - 1;
                                if (this.selected < 0) {
                                    this.selected = 0;
                                }
                                if (this.scrollTop > Math.max(this.selected - 3, 0)) {
                                    this.scrollTop = Math.max(this.selected - 3, 0);
                                }
                            }
                            // && binds tighter than ||, so the first shortcut is cleared for small
                            // with 2000 or large with 2001.
                            if (firstPotionType == potionSmall && this.focusItem.typeId == 2000 || firstPotionType == potionLarge && this.focusItem.typeId == 2001) {
                                firstPotionType = 0;
                                firstPotionCount = 0;
                            }
                            if (secondPotionType == potionSmall && this.focusItem.typeId == 2002 || secondPotionType == potionLarge && this.focusItem.typeId == 2003) {
                                secondPotionType = 0;
                                secondPotionCount = 0;
                            }
                        }
                        break;
                    }
                }
                return;
            }
            case 3: {
                this.state = 0;
                this.option = 0;
                break;
            }
        }
    }

    /**
     * Draws the packed skill rows, the selected skill's full text built by rebuildSkillList, and
     * the investment bar or outcome for states 1 and 2.
     */
    private void drawSkillList(Graphics graphics) {
        SkillRegistry.getInstance();
        this.view.drawScrollbar(graphics, this.scrollBarX, this.scrollBarY, this.selected, Math.max(this.skillCount - 1, 1));
        int listX = this.offsetX + 23;
        int listY = this.contentTop + 15;
        // Rows and the five parallel arrays are indexed by display row, not by skill id.
        for (int row = this.scrollTop; row < Math.min(this.scrollTop + 5, this.skillCount); ++row) {
            int outlineColor = 14132038;
            int textColor = 9391104;
            if (row == this.selected) {
                outlineColor = 1314051;
                textColor = 16775472;
                graphics.setColor(11171649);
                graphics.fillRect(listX - 6, listY + (row - this.scrollTop) * this.rowHeight - 2, 196, 30);
            }
            GameScreen.hudSprite.drawFrame(graphics, listX, listY + (row - this.scrollTop) * this.rowHeight, 71, 0);
            GameScreen.iconSprite.drawFrame(graphics, listX + 3, listY + (row - this.scrollTop) * this.rowHeight + 4, this.skillIcons[row], 0);
            DrawUtil.drawOutlinedString(graphics, this.skillNames[row], listX + 28 + 5, listY + (row - this.scrollTop) * this.rowHeight + 3, 20, outlineColor, textColor);
        }
        this.view.drawWrappedText(graphics, this.skillDescriptions[this.selected], this.offsetX + 8, this.infoTop + 2, 230, 95);
        switch (this.state) {
            case 1: {
                // The bar fill is invested over cost in 10-bit fixed point, across 112 pixels. For
                // example, invested 14 and cost 20 give 14336 * 112 / 20 = 80281, which shifted
                // back is 78 pixels. cost must be nonzero.
                if (this.canUpgrade) {
                    // The width of one wide glyph from the current font sets the spacing of the
                    // cost and remaining values.
                    int glyphWidth = graphics.getFont().charWidth('\u6211');
                    int boxX = this.offsetX + 3;
                    int boxY = this.offsetY + 112;
                    GameMenu2.drawDivider(graphics, boxX, boxY, 95, false);
                    boxX += 30;
                    DrawUtil.drawOutlinedString(graphics, GameScene.textTable[109], boxX + 27, boxY + 10, 20, 0, 16777215);
                    DrawUtil.drawOutlinedString(graphics, new StringBuffer().append(this.cost).append("").toString(), boxX + 27 + glyphWidth * 6, boxY + 10, 20, 0, 16777215);
                    GameScreen.hudSprite.drawFrame(graphics, boxX + 29, boxY + 35, -2147483600, 0);
                    GameScreen.hudSprite.drawFrame(graphics, boxX + 29, boxY + 35 + 16, -1073741776, 0);
                    GameScreen.hudSprite.drawFrame(graphics, boxX + 29 + 112, boxY + 35, 48, 0);
                    GameScreen.hudSprite.drawFrame(graphics, boxX + 29 + 112, boxY + 35 + 16, 1073741872, 0);
                    for (int i = 0; i < 2; ++i) {
                        graphics.setColor(0);
                        graphics.drawLine(boxX + 29, boxY + 36 + i * 11, boxX + 29 + 112, boxY + 36 + i * 11);
                        graphics.drawLine(boxX + 29, boxY + 36 + 2 + i * 11, boxX + 29 + 112, boxY + 36 + 2 + i * 11);
                        graphics.setColor(16777215);
                        graphics.drawLine(boxX + 29, boxY + 36 + 1 + i * 11, boxX + 29 + 112, boxY + 36 + 1 + i * 11);
                    }
                    graphics.setColor(535338);
                    graphics.fillRect(boxX + 29, boxY + 39, 112, 8);
                    graphics.setColor(2797996);
                    graphics.fillRect(boxX + 29, boxY + 39, (this.invested << 10) * 112 / this.cost >> 10, 8);
                    // The arrows switch between a near and a far position at frameCount % 7 of 2
                    // and 5. They keep their last positions in between, and both start at x 0
                    // until the first switch.
                    if (GameCanvas.getInstance().frameCount % 7 == 2) {
                        this.barLeftArrowX = boxX + 21;
                        this.barRightArrowX = boxX + 21 + 112 + 8 + 8;
                    } else if (GameCanvas.getInstance().frameCount % 7 == 5) {
                        this.barLeftArrowX = boxX + 21 - 4;
                        this.barRightArrowX = boxX + 21 + 112 + 8 + 8 + 4;
                    }
                    GameScreen.hudSprite.drawFrame(graphics, this.barLeftArrowX, boxY + 38, -2147483603, 0);
                    GameScreen.hudSprite.drawFrame(graphics, this.barRightArrowX, boxY + 38, 45, 0);
                    DrawUtil.drawOutlinedString(graphics, GameScene.textTable[110], boxX + 25, boxY + 52, 20, 0, 16777215);
                    // Shows the energy not yet put into the bar.
                    DrawUtil.drawOutlinedString(graphics, new StringBuffer().append(this.remaining).append("").toString(), boxX + 20 + 11 + glyphWidth * 4, boxY + 52, 20, 0, 16777215);
                    return;
                }
                // A skill already at level 3 shows only the refusal text, and confirm then returns
                // to the list.
                GameMenu2.drawTwoLineDialog(graphics, "", GameScene.textTable[86]);
                return;
            }
            case 2: {
                // Outcome after investing: success when the cost was reached, otherwise the
                // shortfall message.
                if (this.canEnhance) {
                    GameMenu2.drawTwoLineDialog(graphics, "", GameScene.textTable[107]);
                    return;
                }
                GameMenu2.drawTwoLineDialog(graphics, GameScene.textTable[57], GameScene.textTable[108]);
                break;
            }
        }
    }

    /**
     * Confirm on the skill tab. State 0 opens the bar and checks the level limit. State 1 stays
     * open, or closes when the skill is maxed. State 2 applies the upgrade when the bar was
     * filled.
     */
    private void handleSkillConfirm() {
        switch (this.state) {
            case 0: {
                this.state = 1;
                // Skills stop at level 3, which is the same limit that controls the next-level
                // preview in rebuildSkillList.
                if (this.skillLevels[this.selected] >= 3) {
                    this.canUpgrade = false;
                    return;
                }
                this.canUpgrade = true;
                return;
            }
            case 1: {
                if (!this.canUpgrade) {
                    this.state = 0;
                    return;
                }
                // While the bar is open, confirm does nothing. Energy is moved with keys 1 and 2
                // in paint, and filling it moves to state 2.
                this.state = 1;
                return;
            }
            case 2: {
                this.state = 0;
                this.invested = 0;
                // Charge is only taken here, on confirming a filled bar. Closing or backing out
                // before this costs nothing.
                if (this.canEnhance) {
                    GameMenu2.getPlayer().charge -= this.cost;
                    BattleScene.upgradeSkill(this.shownSkillIds[this.selected]);
                }
                break;
            }
        }
    }

    /**
     * Rebuilds the packed skill arrays from the registered candidates in skillIds order, with the
     * stats of each skill's current level and a preview of the next level. It then sets
     * skillCount, remaining and cost for the selected row.
     */
    private void rebuildSkillList() {
        int count = 0;
        for (int i = 0; i < 5; ++i) {
            // The buffer is cleared at the start of each candidate, so the full text built for one
            // skill does not carry into the next.
            this.text.delete(0, this.text.capacity());
            if (!SkillRegistry.getInstance().isRegistered(this.skillIds[i], 0)) continue;
            // Column 1 of the skill's stat row is taken as its upgrade cost, while the name and
            // base label come from the same row.
            this.skillLevels[count] = BattleScene.getSkillLevel(this.skillIds[i]);
            this.skillNames[count] = Projectile.getName(Projectile.getStatRow(this.skillIds[i], this.skillLevels[count]));
            this.skillCosts[count] = Projectile.getStat(Projectile.getStatRow(this.skillIds[i], this.skillLevels[count]), 1);
            this.skillDescriptions[count] = Projectile.getLabel(Projectile.getStatRow(this.skillIds[i], this.skillLevels[count]));
            this.shownSkillIds[count] = this.skillIds[i];
            // Each known skill id has a fixed icon frame. An id outside this switch would keep
            // whatever icon was stored in that row before.
            switch (this.skillIds[i]) {
                case 6: {
                    this.skillIcons[count] = 2;
                    break;
                }
                case 7: {
                    this.skillIcons[count] = 6;
                    break;
                }
                case 8: {
                    this.skillIcons[count] = 1;
                    break;
                }
                case 9: {
                    this.skillIcons[count] = 4;
                    break;
                }
                case 11: {
                    this.skillIcons[count] = 5;
                    break;
                }
            }
            // Stat columns 2 to 5 give the value lines. A column is shown only when positive, so a
            // skill lacking a stat gets no line for it.
            short effect = Projectile.getStat(Projectile.getStatRow(this.skillIds[i], this.skillLevels[count]), 2);
            short duration = Projectile.getStat(Projectile.getStatRow(this.skillIds[i], this.skillLevels[count]), 3);
            short rate = Projectile.getStat(Projectile.getStatRow(this.skillIds[i], this.skillLevels[count]), 4);
            short extra = Projectile.getStat(Projectile.getStatRow(this.skillIds[i], this.skillLevels[count]), 5);
            this.text.append(this.skillDescriptions[count]).append("&n").append("&d");
            if (effect > 0) {
                this.text.append(GameScene.textTable[111]).append(effect).append("&n");
            }
            if (duration > 0) {
                this.text.append(GameScene.textTable[112]).append(duration).append(GameScene.textTable[144]).append("&n");
            }
            if (rate > 0) {
                this.text.append(GameScene.textTable[113]).append(rate).append("%").append("&n");
            }
            if (extra > 0) {
                this.text.append(GameScene.textTable[114]).append(extra).append("&n");
            }
            if (this.skillLevels[count] < 3) {
                // preview of the next level
                this.text.append("&n").append("&h").append(GameScene.textTable[143]).append("&n");
                short nextEffect = Projectile.getStat(Projectile.getStatRow(this.skillIds[i], this.skillLevels[count] + 1), 2);
                short nextDuration = Projectile.getStat(Projectile.getStatRow(this.skillIds[i], this.skillLevels[count] + 1), 3);
                short nextRate = Projectile.getStat(Projectile.getStatRow(this.skillIds[i], this.skillLevels[count] + 1), 4);
                short nextExtra = Projectile.getStat(Projectile.getStatRow(this.skillIds[i], this.skillLevels[count] + 1), 5);
                if (nextEffect > 0) {
                    this.text.append(GameScene.textTable[111]).append(nextEffect).append("&n");
                }
                if (nextDuration > 0) {
                    this.text.append(GameScene.textTable[112]).append(nextDuration).append("\u79d2").append("&n");
                }
                if (nextRate > 0) {
                    this.text.append(GameScene.textTable[113]).append(nextRate).append("%").append("&n");
                }
                if (nextExtra > 0) {
                    this.text.append(GameScene.textTable[114]).append(nextExtra).append("&n");
                }
            }
            // The slot's description is replaced by the full text built here, which includes the
            // stat lines and the next-level preview. This is what drawSkillList shows for the
            // selected row.
            this.skillDescriptions[count] = this.text.toString();
            ++count;
        }
        // skillCount bounds selection and drawing. remaining starts from the player's full charge,
        // and cost follows the selected row, so both are fresh each time the bar opens.
        this.skillCount = count;
        this.remaining = GameMenu2.getPlayer().charge;
        this.cost = this.skillCosts[this.selected];
    }

    /**
     * Rebuilds the list, then selects the row whose id matches; if no row matches, selected is
     * unchanged. scrollTop is set so the row is fourth from the top when possible.
     */
    public final void selectSkillById(int skillId) {
        this.rebuildSkillList();
        for (int i = 0; i < this.skillCount; ++i) {
            if (skillId != this.shownSkillIds[i]) continue;
            this.selected = i;
        }
        this.scrollTop = Math.max(this.selected - 3, 0);
    }

    /**
     * Draws the task title, five label-and-value lines from textTable[115] to [119], and the
     * description, all from fields that loadTaskInfo fills.
     */
    public final void drawTaskPanel(Graphics graphics) {
        int textX = this.offsetX + 60;
        int textY = this.contentTop + 10;
        DrawUtil.drawOutlinedString(graphics, this.taskTitle, 120, textY, 17, 11171649, 7355648);
        // line is emptied and refilled for each of the five rows, so no text carries over between
        // rows.
        for (int i = 0; i < 5; ++i) {
            this.line.delete(0, this.line.capacity());
            this.line.append(GameScene.textTable[i + 115]);
            switch (i) {
                case 0: {
                    this.line.append(this.taskTarget);
                    break;
                }
                case 1: {
                    // A required count of 0, which is also the value when no task is loaded, shows
                    // the textTable[126] text in place of progress/required.
                    if (this.taskRequired == 0) {
                        this.line.append(GameScene.textTable[126]);
                        break;
                    }
                    this.line.append(this.taskProgress).append('/').append(this.taskRequired);
                    break;
                }
                case 2: {
                    this.line.append(this.taskLocation);
                    break;
                }
                case 3: {
                    this.line.append(this.rewardMoney);
                    break;
                }
                case 4: {
                    this.line.append(this.rewardExp);
                    break;
                }
            }
            DrawUtil.drawOutlinedString(graphics, this.line.toString(), textX, textY + (i + 1) * GameScene.fontHeight + 4, 20, 11171649, 7355648);
        }
        this.view.drawWrappedText(graphics, this.taskDescription, this.offsetX + 5, this.infoTop + 2, 230, 90);
    }

    /**
     * Only the first task entry and its first target and count are shown. The location comes from
     * stage id 1 once the entry is complete and from stage id 0 before that.
     */
    public final void loadTaskInfo() {
        // The panel always reads entry 0 of the manager's task list, at index 0 of both the
        // required names and counts. For example, 3 of 10 collected shows 3/10.
        if (this.taskManager.tasks.size() > 0) {
            this.taskEntry = (TaskEntry) this.taskManager.tasks.elementAt(0);
            this.task = this.taskEntry.task;
            this.taskTitle = this.task.name;
            this.taskTarget = this.task.loadRequiredItemNames()[0];
            this.taskRequired = this.task.requiredCounts[0];
            this.taskProgress = this.taskEntry.progress[0];
            this.rewardMoney = this.task.getRewardMoney();
            this.rewardExp = this.task.getRewardExp();
            if (this.taskEntry.isComplete()) {
                this.taskLocation = GameScene.stageNameFor(this.task.getLocationStageIds()[1]);
            } else {
                this.taskLocation = GameScene.stageNameFor(this.task.getLocationStageIds()[0]);
            }
            this.taskDescription = this.task.getDescription();
        } else {
            this.taskTitle = GameScene.textTable[124];
            this.taskProgress = 0;
            this.taskRequired = 0;
            this.taskTarget = GameScene.textTable[125];
            this.taskLocation = GameScene.textTable[126];
            this.taskDescription = GameScene.textTable[127];
        }
        // A null first target name falls back to the placeholder text.
        if (this.taskTarget == null) {
            this.taskTarget = GameScene.textTable[125];
        }
    }

    /**
     * Runs the current tab's confirm step for key 262144. Tabs 0 and 4 have no confirm action.
     */
    private void confirmCurrentTab() {
        switch (this.tab) {
            case 1: {
                this.handleBagOptions();
                return;
            }
            case 2: {
                this.handleItemOptions();
                return;
            }
            case 3: {
                this.handleSkillConfirm();
                break;
            }
        }
    }

    @Override
    public final void handleKey(KeyQueue keyQueue) {
        int key = keyQueue.getKeyState();
        this.keyState = key;
        // A key taken by GameMenu2.consumeKey is cleared here, so paint does not act on it as
        // well.
        if (GameMenu2.consumeKey(key)) {
            this.clearKeyState();
        }
        // Confirm and back are ignored while the renderer is busy or a walkthrough is running, so
        // they cannot skip a walkthrough step.
        if (this.view.isIdle() && !this.guiding) {
            if (this.keyState == 262144) {
                this.confirmCurrentTab();
                this.clearKeyState();
            } else if (this.keyState == 524288) {
                switch (this.state) {
                    case 0: {
                        // Closing resets the tab and scroll positions, so the menu reopens on the
                        // stats tab. The renderer starts its transition and the game screen is
                        // unfrozen.
                        this.view.screenType = 0;
                        this.gameScreen.frozen = false;
                        if (!this.view.transitionPending) {
                            this.view.transitionPending = true;
                        }
                        this.tab = 0;
                        this.selected = 0;
                        this.option = 0;
                        this.scrollTop = 0;
                        // The screen underneath is reactivated unless it is the GameScreen.
                        if (!(GameCanvas.getInstance().currentScreen instanceof GameScreen)) {
                            GameCanvas.getInstance().currentScreen.setClosed(true);
                        }
                        break;
                    }
                    // Leaving the bar returns the list and drops invested. remaining is recomputed
                    // from charge on the next idle frame.
                    case 1: {
                        this.state = 0;
                        this.invested = 0;
                        break;
                    }
                    case 2: {
                        this.state = 0;
                        // On the skill tab, backing out of the outcome drops the investment, and
                        // remaining is topped up by cost before the next rebuild resets it.
                        if (this.tab == 3) {
                            this.invested = 0;
                            this.remaining += this.cost;
                        }
                        break;
                    }
                    case 3: {
                        this.state = 0;
                        break;
                    }
                }
                this.clearKeyState();
            }
        }
        // setKeyState receives the original key even if it was cleared above.
        this.view.setKeyState(key);
    }

    /**
     * Clears the shared key queue and both stored key states, so neither this menu nor the
     * renderer acts on the key again.
     */
    public final void clearKeyState() {
        KeyQueue.getInstance().reset();
        KeyQueue.getInstance();
        this.keyState = 0;
        GameMenu2 uiScreen = this.view;
        KeyQueue.getInstance();
        uiScreen.keyState = 0;
    }

    @Override
    public final void refresh() {
        GameMenu2.showPauseScreen();
    }

    @Override
    public final boolean isClosed() {
        return this.closed;
    }

    @Override
    public final void setClosed(boolean closed) {
        this.closed = closed;
    }

    /**
     * Draws a bottom-anchored option box and highlights labels[option]. The highlighted label is
     * shifted 3 pixels right and gets a pointer frame.
     */
    private void drawMenuBox(Graphics graphics, String[] labels, int[] colors, int width) {
        int boxX = this.offsetX + 48;
        // The box height is n lines plus 18 pixels of padding plus 2 pixels between lines, and the
        // box is anchored to the bottom edge. For example, 4 labels with a fontHeight of 16 give
        // 64 + 18 + 6 = 88.
        int boxHeight = labels.length * GameScene.fontHeight + 10 + 8 + 2 * (labels.length - 1);
        // The box's bottom edge sits 2 pixels above the 320-pixel bottom, so more labels make it
        // grow upward.
        int boxY = this.offsetY + 320 - 2 - boxHeight;
        GameMenu2.drawPanel(graphics, boxX, boxY, 80, boxHeight, colors, 9791024, true, false, false);
        for (int i = 0; i < labels.length; ++i) {
            // Rows are fontHeight + 2 apart, the same spacing used in the height formula above.
            if (i == this.option) {
                DrawUtil.drawOutlinedString(graphics, labels[i], boxX + 28, boxY + 4 + 5 + i * (2 + GameScene.fontHeight), 20, 1314051, 16775472);
                GameScreen.hudSprite.drawFrame(graphics, boxX + 8, boxY + 4 + 5 + i * (2 + GameScene.fontHeight) - 2, 74, 0);
                continue;
            }
            DrawUtil.drawOutlinedString(graphics, labels[i], boxX + 25, boxY + 4 + 5 + i * (2 + GameScene.fontHeight), 20, 9391104, 0);
        }
    }
}
