/*
 * Lists the player's equipment bag five rows at a time, with a details panel for the row under the
 * cursor, and drives a refine popup over it. handleKey records the key and itself handles confirm
 * (262144) and back (524288) while the view is idle. paint draws the list, details, scrollbar and
 * popup, then reloads the selection fields (selectedItem, upgradeLevel, quality, stoneId) and
 * applies up (4), down (8) and confirm (16). forgeStep moves the popup on: from the list it prices
 * the selected item; from the price check, if affordable, it raises refineLevel and takes stone,
 * charge and gold from the player.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Shop list where an item's refineLevel is raised for a price. The popup runs in steps: 0 is the
 * list, 1 is the price check and 2 is the result. handleKey only stores the key, and the end of
 * paint applies it.
 */
public final class ItemShopScreen implements Screen {

	/**
	 * Written by handleKey and read once at the end of paint. reset zeroes it, so a key acts only
	 * once.
	 */
	private int keyCode;

	private GameMenu2 view;

	private boolean closed;

	/**
	 * Absolute index into equipmentBag. firstIndex is the top visible row, so rows firstIndex to
	 * firstIndex + 4 are drawn.
	 */
	private int selectedIndex;

	private int firstIndex;

	private int itemCount;

	/**
	 * Emptied and rebuilt on every paint. The "&" codes are passed through to view.drawWrappedText
	 * along with the text.
	 */
	private StringBuffer detailText = new StringBuffer();

	/**
	 * Set by forgeStep when the popup opens: false for category 1 and true for any other category.
	 */
	private boolean forgeable;

	/**
	 * Only paint writes this, while the step 1 popup is shown. forgeStep reads it on the next
	 * confirm, so the value comes from the latest popup paint.
	 */
	private boolean affordable;

	private int stoneId;

	/**
	 * stoneCost, energyCost and goldCost are the three prices of one upgrade. forgeStep sets them and
	 * paint checks them.
	 */
	private int stoneCost = 0;

	private int energyCost = 200;

	private String stoneName;

	private int goldCost = 0;

	/**
	 * The selected item's refineLevel, refreshed in every paint before keys are applied.
	 */
	private int upgradeLevel = 0;

	/**
	 * The selected item's category. It chooses stoneId and stoneName at the end of paint.
	 */
	private int quality = 0;

	/**
	 * Loaded at the end of paint. When the bag is empty it keeps the last item loaded, but
	 * forgeStep checks itemCount before using it.
	 */
	private Crop selectedItem = null;

	/**
	 * Popup step: 0 list, 1 price check, 2 result. Only forgeStep and the back key change it.
	 */
	private int step;

	public ItemShopScreen() {
		this.view = GameScene.uiRenderer;
	}

	public final void paint(Graphics g) {
		view.drawMenuBackground(g);

		GameScreen.hudSprite.drawFrame(g, 101, 6, 75, 0);
		for (int i = 0; i < 2; i++)
			GameScreen.hudSprite.drawFrame(g, 101 + i * 20, 14, i + 104, 0);
		GameScreen.hudSprite.drawFrame(g, 78, 12, 44, 0);
		GameScreen.hudSprite.drawFrame(g, 163, 12, -2147483604, 0);

		int outlineColor = 0;
		int textColor = 0;

		final int itemsPerPage = 5;
		itemCount = GameMenu2.getPlayer().equipmentBag.size();
		final int listStartY = view.listY + 15;

		try {
			// Row y is listStartY + (i - firstIndex) * 30. Example: with firstIndex 3, item 5 is
			// row 2 at listStartY + 60.
			for (int i = firstIndex; i < Math.min(firstIndex + itemsPerPage,
					itemCount); i++) {
				String itemName = GameMenu2.getPlayer().equipmentBag
						.loadItem(i).name;
				int iconIndex = GameMenu2.getPlayer().equipmentBag.loadItem(i).slot + 8;
				// Category sets both colors. Any other category keeps the colors of the row above,
				// or 0 for the first row drawn.
				switch (GameMenu2.getPlayer().equipmentBag.loadItem(i).category) {
				case 1:
					textColor = 16248265;
					outlineColor = 82715;
					break;
				case 2:
					textColor = 64776;
					outlineColor = 82715;
					break;
				case 3:
					textColor = 3842047;
					outlineColor = 468613;
					break;
				case 4:
					textColor = 16728575;
					outlineColor = 6752104;
					break;
				default:
					break;
				}

				if (i == selectedIndex) {

					// highlight bar behind the selected row
					g.setColor(11171649);
					g.fillRect(17, listStartY + (i - firstIndex) * 30 - 2, 196, 30);

					GameScreen.hudSprite.drawFrame(g, 23,
							listStartY + (i - firstIndex) * 30, 71, 0);

					// An equipped item gets a filled box behind its icon and its name wrapped in
					// corner brackets.
					if (GameMenu2.getPlayer().equipmentBag.loadItem(i).equipped) {
						g.setColor(16456961);

						g.fillRect(25, listStartY + (i - firstIndex) * 30 + 2,
								20, 20);
						itemName = "\u3010 " + itemName + " \u3011";
					}

					GameScreen.iconSprite.drawFrame(g, 26,
							listStartY + (i - firstIndex) * 30 + 3, iconIndex, 0);
					DrawUtil.drawOutlinedString(g, itemName, 56,
							listStartY + (i - firstIndex) * 30 + 3, 20, outlineColor,
							textColor);

					// refineLevel is shown only when positive, 6 * charWidth px to the right of the
					// name.
					if (GameMenu2.getPlayer().equipmentBag.loadItem(i).refineLevel > 0) {
						DrawUtil.drawOutlinedString(
								g,
								new StringBuffer()
										.append(GameMenu2.getPlayer().equipmentBag.loadItem(i).refineLevel)
										.append(GameScene.textTable[145]).toString(), 56 + 6
										* GameScene.charWidth, listStartY + (i - firstIndex)
										* 30 + 3, 20, outlineColor, textColor);
					}
				} else {
					// Same drawing as the selected row, without the highlight bar.
					GameScreen.hudSprite.drawFrame(g, 23,
							listStartY + (i - firstIndex) * 30, 71, 0);

					if (GameMenu2.getPlayer().equipmentBag.loadItem(i).equipped) {
						g.setColor(16456961);

						g.fillRect(25, listStartY + (i - firstIndex) * 30 + 2,
								20, 20);
						itemName = "\u3010 " + itemName + " \u3011";
					}

					GameScreen.iconSprite.drawFrame(g, 26,
							listStartY + (i - firstIndex) * 30 + 3, iconIndex, 0);
					DrawUtil.drawOutlinedString(g, itemName, 56,
							listStartY + (i - firstIndex) * 30 + 3, 20, outlineColor,
							textColor);
					if (GameMenu2.getPlayer().equipmentBag.loadItem(i).refineLevel > 0) {
						DrawUtil.drawOutlinedString(
								g,
								new StringBuffer()
										.append(GameMenu2.getPlayer().equipmentBag.loadItem(i).refineLevel)
										.append(GameScene.textTable[145]).toString(), 56 + 6
										* GameScene.charWidth, listStartY + (i - firstIndex)
										* 30 + 3, 20, outlineColor, textColor);
					}
				}
			}

			Crop info = null;
			// With an empty bag, info stays null and no details panel is drawn.
			if (itemCount != 0) {
				info = GameMenu2.getPlayer().equipmentBag.loadItem(selectedIndex);
			}

			if (info != null) {
				// StringBuffer.delete caps the end at the current length, so passing capacity
				// clears the whole buffer.
				detailText.delete(0, detailText.capacity());
				switch (info.category) {
				case 1:
					detailText.append("&2");
					break;
				case 2:
					detailText.append("&3");
					break;
				case 3:
					detailText.append("&4");
					break;
				case 4:
					detailText.append("&5");
					break;
				default:
					break;
				}
				// An equipped item gets textTable[146] after its name.
				if (info.equipped) {

					detailText.append(info.name)
							.append("  ")
							.append(GameScene.textTable[146])
							.append("&n")
							.append("&d");
				} else {
					detailText.append(info.name)
							.append("&n")
							.append("&d");
				}
				int bonus = 0;
				// statKind picks one stat to show as its base plus its refineBonus. A zero
				// bonus is left out.
				switch (info.statKind) {
				case 1:
					bonus = info.refineBonus(info.refineLevel, 1);
					detailText.append(GameScene.textTable[77]).append(":")
							.append(info.baseAttack);
					if (bonus != 0)
						detailText.append("+").append(bonus);
					break;
				case 2:
					bonus = info.refineBonus(info.refineLevel, 2);
					detailText.append(GameScene.textTable[78]).append(":")
							.append(info.baseHp);
					if (bonus != 0)
						detailText.append("+").append(bonus);
					break;
				case 3:
					bonus = info.refineBonus(info.refineLevel, 3);
					detailText.append(GameScene.textTable[79]).append(":")
							.append(info.baseMp);
					if (bonus != 0)
						detailText.append("+").append(bonus);
					break;
				case 4:
					bonus = info.refineBonus(info.refineLevel, 4);
					detailText.append(GameScene.textTable[80]).append(":")
							.append(info.baseDefense);
					if (bonus != 0)
						detailText.append("+").append(bonus);
					break;
				default:
					break;
				}
				detailText.append(" ").append("&n")
						.append(GameScene.textTable[151]).append(':')
						.append(info.level).append("&n");
				switch (info.category) {
				case 1:
					detailText.append("&2");
					break;
				case 2:
					detailText.append("&3");
					break;
				case 3:
					detailText.append("&4");
					break;
				case 4:
					detailText.append("&5");
					break;
				default:
					break;
				}
				// Each nonzero bonus stat gets its own line, in the category code picked just
				// above.
				if (info.bonusAttack != 0)
					detailText.append(GameScene.textTable[77]).append("+")
							.append(info.bonusAttack).append("&n");
				if (info.bonusHp != 0)
					detailText.append(GameScene.textTable[78]).append("+")
							.append(info.bonusHp).append("&n");
				if (info.bonusMp != 0)
					detailText.append(GameScene.textTable[79]).append("+")
							.append(info.bonusMp).append("&n");
				if (info.bonusDefense != 0)
					detailText.append(GameScene.textTable[80]).append("+")
							.append(info.bonusDefense).append("&n");

				detailText.append(" ").append("&n").append("&d")
						.append(info.description);

				view.drawWrappedText(g, detailText.toString(), 5,
						view.bottomBarY + 2, 230, 90);

			}
		} catch (Exception localIOException) {
		}
		// The scrollbar range is itemCount - 1, but at least 1, so an empty bag and a one-item bag
		// both pass 1.
		view.drawScrollbar(g, view.scrollbarX,
				view.scrollbarY, selectedIndex,
				Math.max(itemCount - 1, 1));

		switch (step) {

		case 1:
			// forgeable is false only for category 1. That item gets a message instead of prices.
			if (forgeable) {
				// popup window
				GameMenu2.drawDivider(g, 3, 67, 165, true);

				DrawUtil.drawOutlinedString(g,
						GameScene.textTable[156], 120, 72, 17,
						1314051, 16775472);

				// affordable is built from three checks in order. This one assigns it; the energy
				// and gold checks can only keep it or clear it. Moving this check later would
				// discard the earlier results.
				if (GameMenu2.getPlayer().itemBag.getCount(this.stoneId) < this.stoneCost) {
					String stoneCostText = GameMenu2.getPlayer().itemBag.getCount(this.stoneId)
							+ "/" + this.stoneCost;
					DrawUtil.drawOutlinedString(g,
							this.stoneName, 114,
							67 + GameScene.fontHeight + 10,
							24, 0, 16711680);
					DrawUtil.drawOutlinedString(g, ": ", 120,
							67 + GameScene.fontHeight + 10,
							17, 0, 16711680);
					DrawUtil.drawOutlinedString(g,
							stoneCostText, 120 + GameScene.charWidth,
							67 + GameScene.fontHeight + 10,
							20, 0, 16711680);
					this.affordable = false;
				} else {
					// When there is enough, the line reads stoneCost/stoneCost instead of the actual
					// count.
					String stoneCostText = this.stoneCost + "/" + this.stoneCost;
					DrawUtil.drawOutlinedString(g,
							this.stoneName, 114,
							67 + GameScene.fontHeight + 10,
							24, 0, 16777215);
					DrawUtil.drawOutlinedString(g, ": ", 120,
							67 + GameScene.fontHeight + 10,
							17, 0, 16777215);
					DrawUtil.drawOutlinedString(g,
							stoneCostText, 120 + GameScene.charWidth,
							67 + GameScene.fontHeight + 10,
							20, 0, 16777215);
					this.affordable = true;
				}

				// Energy here is player.charge, compared with energyCost.
				if (GameMenu2.getPlayer().charge < this.energyCost) {
					String energyCostText = GameMenu2.getPlayer().charge + "/"
							+ this.energyCost;
					DrawUtil.drawOutlinedString(g, GameScene.textTable[157],
							114,
							67 + 2 * GameScene.fontHeight + 10,
							24, 0, 16711680);
					DrawUtil.drawOutlinedString(g, ": ", 120,
							67 + 2 * GameScene.fontHeight + 10,
							17, 0, 16711680);
					DrawUtil.drawOutlinedString(g,
							energyCostText, 120 + GameScene.charWidth,
							67 + 2 * GameScene.fontHeight + 10,
							20, 0, 16711680);
					this.affordable = false;
				} else {
					String energyCostText = this.energyCost + "/" + this.energyCost;
					DrawUtil.drawOutlinedString(g, GameScene.textTable[157],
							114,
							67 + 2 * GameScene.fontHeight + 10,
							24, 0, 16777215);
					DrawUtil.drawOutlinedString(g, ": ", 120,
							67 + 2 * GameScene.fontHeight + 10,
							17, 0, 16777215);
					DrawUtil.drawOutlinedString(g,
							energyCostText, 120 + GameScene.charWidth,
							67 + 2 * GameScene.fontHeight + 10,
							20, 0, 16777215);
					if (this.affordable == true) {
						this.affordable = true;
					} else {
						this.affordable = false;
					}
				}

				String goldCostText;
				// The gold line shows only goldCost, not the player's gold; it is drawn in red
				// when the player has less.
				if (GameMenu2.getPlayer().gold < this.goldCost) {
					goldCostText = this.goldCost + "";
					DrawUtil.drawOutlinedString(g,
							GameScene.textTable[158], 114,
							77 + 3 * GameScene.fontHeight, 24,
							0, 16711680);
					DrawUtil.drawOutlinedString(g, ": ", 120,
							77 + 3 * GameScene.fontHeight,
							17, 0, 16711680);
					DrawUtil.drawOutlinedString(g,
							goldCostText, 120 + GameScene.charWidth,
							77 + 3 * GameScene.fontHeight,
							20, 0, 16711680);

					this.affordable = false;
				} else {
					goldCostText = this.goldCost + "";
					DrawUtil.drawOutlinedString(g,
							GameScene.textTable[158], 114,
							77 + 3 * GameScene.fontHeight, 24,
							0, 16777215);
					DrawUtil.drawOutlinedString(g, ": ", 120,
							77 + 3 * GameScene.fontHeight,
							17, 0, 16777215);
					DrawUtil.drawOutlinedString(g,
							goldCostText, 120 + GameScene.charWidth,
							77 + 3 * GameScene.fontHeight,
							20, 0, 16777215);

					if (this.affordable == true) {
						this.affordable = true;
					} else {
						this.affordable = false;
					}
				}
				if (!this.forgeable) {
					this.affordable = false;
				}
				DrawUtil.drawOutlinedString(g, goldCostText, 120,
						577 + 2 * GameScene.fontHeight, 17, 0,
						16777215);

				DrawUtil.drawWrappedText(
						g,
						GameScene.textTable[159],
						0,
						4,
						13,
						87 + 3 * GameScene.fontHeight + 10,
						195,
						GameCanvas.getInstance().font.getHeight(), false,
						16777215, 16777215);

				break;
			} else {
				GameMenu2.drawTwoLineDialog(g, GameScene.textTable[38],
						GameScene.textTable[152]);
				break;
			}
		case 2:
			// Step 2 uses the affordable value from the last step 1 paint to choose between two
			// dialogs. forgeStep charged the player only in the affordable case.
			if (!affordable) {
				GameMenu2.drawTwoLineDialog(g, GameScene.textTable[38],
						GameScene.textTable[153]);
			} else {
				GameMenu2.drawTwoLineDialog(g, GameScene.textTable[154],
						GameScene.textTable[155]);
			}
			break;
		default:
			break;
		}

		// Selection data is refreshed before keys are applied, so forgeStep prices the item now
		// under the cursor.
		int key = this.keyCode;
		this.itemCount = GameMenu2.getPlayer().equipmentBag.size();

		// With an empty bag the selection fields keep their old values.
		if (this.itemCount > 0)
			try {
				this.selectedItem = GameMenu2.getPlayer().equipmentBag
						.loadItem(this.selectedIndex);

				this.upgradeLevel = GameMenu2.getPlayer().equipmentBag
						.loadItem(this.selectedIndex).refineLevel;

				this.quality = GameMenu2.getPlayer().equipmentBag
						.loadItem(this.selectedIndex).category;
				this.itemCount = GameMenu2.getPlayer().equipmentBag.size();

				// Category 1 keeps the stoneId and stoneName from earlier. forgeStep stops for
				// that category before using them.
				switch (this.quality) {
				case 2:
					this.stoneId = 2004;
					this.stoneName = GameScene.textTable[93];
					break;
				case 3:
					this.stoneId = 2005;
					this.stoneName = GameScene.textTable[94];
					break;
				case 4:
					this.stoneId = 2006;
					this.stoneName = GameScene.textTable[95];
					break;
				default:
					break;
				}
			} catch (Exception e) {
			}

		// 16 confirms like 262144 does in handleKey. 4 moves up and 8 moves down, each scrolling
		// the window by one row when the cursor leaves it.
		switch (key) {
		case 16:
			this.forgeStep();
			this.reset();
			return;
		case 4:
			this.selectedIndex--;
			// At index 0, pressing up stays at 0. firstIndex drops only when the cursor moves
			// above the window.
			if (this.selectedIndex <= 0) {
				this.selectedIndex = 0;
			}

			if (this.selectedIndex < this.firstIndex) {
				this.firstIndex--;
			}
			this.reset();
			// Resets the view's text position so the new item's details start from the top.
			this.view.resetTextPosition();
			return;
		case 8:
			this.selectedIndex++;
			// Example: itemCount 7, firstIndex 0, cursor 4. Down moves it to 5, which is past
			// firstIndex + 4, so firstIndex becomes 1.
			if (this.selectedIndex >= this.itemCount) {
				this.selectedIndex = this.itemCount - 1;
			}
			// With an empty bag, itemCount - 1 is -1, so this step puts the cursor back at 0.
			if (this.selectedIndex < 0) {
				this.selectedIndex = 0;
			}
			if (this.selectedIndex > this.firstIndex + 4) {
				this.firstIndex++;
			}
			this.reset();
			this.view.resetTextPosition();
			return;
		default:
			break;
		}
	}

	private void forgeStep() {
		// Confirm moves the popup on: 0 prices the item and opens 1; 1 goes to 2 and applies the
		// refine if affordable; 2 goes back to 0.
		switch (step) {
		case 0:
			if (itemCount > 0) {

				step = 1;
				if (selectedItem.category == 1) {
					forgeable = false;
					return;
				}
				// Example: refineLevel 2, item level 4, category 3 give stoneCost 3, energyCost 3^3 =
				// 27 and goldCost 4 * 3 * 5 * 3 = 180.
				stoneCost = upgradeLevel + 1;
				energyCost = 1;
				goldCost = selectedItem.level
						* selectedItem.category * 5 * (upgradeLevel + 1);
				// Three multiplications give (upgradeLevel + 1)^3. This exceeds int range once
				// upgradeLevel + 1 passes 1290.
				for (int i = 1; i <= 3; i++) {
					energyCost = energyCost * (upgradeLevel + 1);
				}
				forgeable = true;
				return;
			}
			// nothing to buy: falls through and closes the popup

		case 2:
			step = 0;
			return;
		case 1:
			// A forgeable item goes to the result step even when it is not affordable; only the
			// affordable case changes the item and the player.
			if (forgeable) {
				step = 2;
				if (affordable) {
					// The raised item is written back to its bag slot before recalcStats, so the
					// stats are recalculated after the slot is updated.
					selectedItem.refineLevel++;
					GameMenu2.getPlayer().equipmentBag.setEntry(
							selectedItem, this.selectedIndex);
					GameMenu2.getPlayer().recalcStats(false);
					// stoneCost stones are taken from the item bag slot that findIndex returns for
					// stoneId.
					GameMenu2.getPlayer().itemBag.consume(
							GameMenu2.getPlayer().itemBag
									.findIndex(stoneId), stoneCost);

					GameMenu2.getPlayer().charge -= energyCost;

					GameMenu2.getPlayer().gold -= goldCost;
					// Energy (charge) is clamped at zero after the charge.
					if (GameMenu2.getPlayer().charge <= 0) {
						GameMenu2.getPlayer().charge = 0;
					}

					return;
				}

			} else
				step = 0;
			return;
		default:
			break;
		}
	}

	/**
	 * Stores the key for paint. Confirm and back are handled here only while the view is idle, and
	 * the key is always passed on to the view.
	 */
	public final void handleKey(KeyQueue keyQueue) {
		int key = keyQueue.getKeyState();
		this.keyCode = key;

		if (this.view.isIdle()) {
			// Confirm and back act here only while the view is idle; otherwise only the stored
			// keyCode and the view see the key.
			if (this.keyCode == 262144) {
				this.forgeStep();
				this.reset();
			} else if (this.keyCode == 524288) {
				switch (this.step) {
				// Back from the list leaves the shop: it sets screenType 0, unfreezes the screen,
				// sets transitionPending, resets the cursor, and closes the current screen unless
				// it is a GameScreen.
				case 0:
					this.view.screenType = 0;

					GameMenu2.setScreenFrozen(false);

					if (!this.view.transitionPending) {
						this.view.transitionPending = true;
					}
					this.selectedIndex = 0;
					this.firstIndex = 0;

					if (!(GameCanvas.getInstance().currentScreen instanceof GameScreen)) {
						GameCanvas.getInstance().currentScreen.setClosed(true);
					}
					break;
				case 1:
					// Back from either popup step returns to the list. Nothing is charged in
					// either case.
					this.step = 0;
					break;
				case 2:
					this.step = 0;
					break;
				default:
					break;
				}

				this.reset();
			}
		}

		// Forwarded whether or not the key was handled above.
		this.view.setKeyState(key);
	}

	public final void reset() {
		// Clears the shared queue, keyCode and view.keyState, so the next paint does not apply the
		// same key again.
		KeyQueue.getInstance().reset();
		KeyQueue.getInstance();
		this.keyCode = 0;
		KeyQueue.getInstance();
		this.view.keyState = 0;
	}

	public final void refresh() {
		// Refreshing this screen shows the pause screen.
		GameMenu2.showPauseScreen();
	}

	public final boolean isClosed() {
		return closed;
	}

	public final void setClosed(boolean closed) {
		this.closed = closed;
	}

}
