package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Shop list where an item's seasonId is raised for a price. The popup runs in steps: 0 is the
 * list, 1 is the price check and 2 is the result. handleKey only stores the key, and the end of
 * paint applies it.
 */
public final class ItemShopScreen implements Screen {

	private int keyCode;

	private GameMenu2 game;

	private boolean active;

	private int selectedIndex;

	private int firstIndex;

	private int itemCount;

	private StringBuffer detailText = new StringBuffer();

	private boolean buying;

	/**
	 * Only paint writes this, while the step 1 popup is shown. buyStep reads it on the next
	 * confirm, so the value comes from the latest popup paint.
	 */
	private boolean affordable;

	private int itemId;

	/**
	 * cost, coinLimit and unitPrice are the three prices of one upgrade. buyStep sets them and
	 * paint checks them.
	 */
	private int cost = 0;

	private int coinLimit = 200;

	private String currencyName;

	private int unitPrice = 0;

	/**
	 * The selected item's seasonId, refreshed in every paint before keys are applied.
	 */
	private int level = 0;

	private int itemType = 0;

	private Crop selectedItem = null;

	private int step;

	public ItemShopScreen() {
		this.game = GameScene.uiRenderer;
	}

	public final void paint(Graphics g) {
		GameMenu2 game = this.game;
		game.drawSettings(g);

		GameScreen.hudSprite.drawFrame(g, 101, 6, 75, 0);
		for (int i = 0; i < 2; i++)
			GameScreen.hudSprite.drawFrame(g, 101 + i * 20, 14, i + 104, 0);
		GameScreen.hudSprite.drawFrame(g, 78, 12, 44, 0);
		// -2147483604 is 44 | 0x80000000: the frame drawn at x 78, with the top bit set that
		// paintFrame treats as horizontal mirroring.
		GameScreen.hudSprite.drawFrame(g, 163, 12, -2147483604, 0);

		int colorId = 0;
		int colorText = 0;

		final int itemsPerPage = 5;
		itemCount = GameMenu2.getManager().unitPool.size();
		final int listStartY = game.listY + 15;

		try {
			// Draws at most five rows starting at firstIndex, each 30 px tall. Example: firstIndex
			// 3 and i 5 draw at listStartY + 60.
			for (int i = firstIndex; i < Math.min(firstIndex + itemsPerPage,
					itemCount); i++) {
				String studentName = ((EntityDef) GameMenu2.getManager().unitPool
						.loadItem(i)).name;
				int iconIndex = GameMenu2.getManager().unitPool.loadItem(i).slot + 8;
				// For a category outside 1..4 the colors carry over from the previous row, or stay
				// 0 on the first row.
				switch (((Entity) GameMenu2.getManager().unitPool.loadItem(i)).category) {
				case 1:
					colorText = 16248265;
					colorId = 82715;
					break;
				case 2:
					colorText = 64776;
					colorId = 82715;
					break;
				case 3:
					colorText = 3842047;
					colorId = 468613;
					break;
				case 4:
					colorText = 16728575;
					colorId = 6752104;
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

					// An unlocked item gets a filled box behind its icon and its name wrapped in
					// corner brackets.
					if (GameMenu2.getManager().unitPool.loadItem(i).unlocked) {
						g.setColor(16456961);

						g.fillRect(25, listStartY + (i - firstIndex) * 30 + 2,
								20, 20);
						studentName = "\u3010 " + studentName + " \u3011";
					}

					GameScreen.iconSprite.drawFrame(g, 26,
							listStartY + (i - firstIndex) * 30 + 3, iconIndex, 0);
					DrawUtil.drawOutlinedString(g, studentName, 56,
							listStartY + (i - firstIndex) * 30 + 3, 20, colorId,
							colorText);

					// seasonId is shown only when positive, 6 * tileCount px to the right of the
					// name.
					if (GameMenu2.getManager().unitPool.loadItem(i).seasonId > 0) {
						DrawUtil.drawOutlinedString(
								g,
								new StringBuffer()
										.append(GameMenu2.getManager().unitPool.loadItem(i).seasonId)
										.append(GameScene.textTable[145]).toString(), 56 + 6
										* GameScene.tileCount, listStartY + (i - firstIndex)
										* 30 + 3, 20, colorId, colorText);
					}
				} else {
					GameScreen.hudSprite.drawFrame(g, 23,
							listStartY + (i - firstIndex) * 30, 71, 0);

					if (GameMenu2.getManager().unitPool.loadItem(i).unlocked) {
						g.setColor(16456961);

						g.fillRect(25, listStartY + (i - firstIndex) * 30 + 2,
								20, 20);
						studentName = "\u3010 " + studentName + " \u3011";
					}

					GameScreen.iconSprite.drawFrame(g, 26,
							listStartY + (i - firstIndex) * 30 + 3, iconIndex, 0);
					DrawUtil.drawOutlinedString(g, studentName, 56,
							listStartY + (i - firstIndex) * 30 + 3, 20, colorId,
							colorText);
					if (GameMenu2.getManager().unitPool.loadItem(i).seasonId > 0) {
						DrawUtil.drawOutlinedString(
								g,
								new StringBuffer()
										.append(GameMenu2.getManager().unitPool.loadItem(i).seasonId)
										.append(GameScene.textTable[145]).toString(), 56 + 6
										* GameScene.tileCount, listStartY + (i - firstIndex)
										* 30 + 3, 20, colorId, colorText);
					}
				}
			}

			Crop info = null;
			// An empty inventory leaves info null, so no detail text is drawn.
			if (itemCount != 0) {
				info = GameMenu2.getManager().unitPool.loadItem(selectedIndex);
			}

			if (info != null) {
				// delete with an end past the length stops at the length, so this empties the
				// buffer.
				detailText.delete(0, detailText.capacity());
				switch (((Entity) info).category) {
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
				if (info.unlocked) {

					detailText.append(((EntityDef) info).name)
							.append("  ")
							.append(GameScene.textTable[146])
							.append("&n")
							.append("&d");
				} else {
					detailText.append(((EntityDef) info).name)
							.append("&n")
							.append("&d");
				}
				int val = 0;
				// kind picks one stat to show as its base plus the computeYield bonus. A zero
				// bonus is left out.
				switch (info.minLevel) {
				case 1:
					val = info.computeYield(info.seasonId, 1);
					detailText.append(GameScene.textTable[77]).append(":")
							.append(((Entity) info).seasonId);
					if (val != 0)
						detailText.append("+").append(val);
					break;
				case 2:
					val = info.computeYield(info.seasonId, 2);
					detailText.append(GameScene.textTable[78]).append(":")
							.append(((Entity) info).buyPrice);
					if (val != 0)
						detailText.append("+").append(val);
					break;
				case 3:
					val = info.computeYield(info.seasonId, 3);
					detailText.append(GameScene.textTable[79]).append(":")
							.append(((Entity) info).harvestDays);
					if (val != 0)
						detailText.append("+").append(val);
					break;
				case 4:
					val = info.computeYield(info.seasonId, 4);
					detailText.append(GameScene.textTable[80]).append(":")
							.append(info.rewardA);
					if (val != 0)
						detailText.append("+").append(val);
					break;
				default:
					break;
				}
				detailText.append(" ").append("&n")
						.append(GameScene.textTable[151]).append(':')
						.append(info.level).append("&n");
				switch (((Entity) info).category) {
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
				// Each bonus line appears only for a nonzero value.
				if (info.growDays != 0)
					detailText.append(GameScene.textTable[77]).append("+")
							.append(info.growDays).append("&n");
				if (info.buyPrice != 0)
					detailText.append(GameScene.textTable[78]).append("+")
							.append(info.buyPrice).append("&n");
				if (info.harvestDays != 0)
					detailText.append(GameScene.textTable[79]).append("+")
							.append(info.harvestDays).append("&n");
				if (info.sellPrice != 0)
					detailText.append(GameScene.textTable[80]).append("+")
							.append(info.sellPrice).append("&n");

				detailText.append(" ").append("&n").append("&d")
						.append(((Entity) info).name2);

				game.drawWrappedText(g, detailText.toString(), 5,
						game.bottomBarY + 2, 230, 90);

			}
		} catch (Exception localIOException) {
		}
		// The max keeps the range at least 1 for an empty or single-item list.
		game.drawScrollbar(g, game.footerX,
				game.footerY, selectedIndex,
				Math.max(itemCount - 1, 1));

		switch (step) {

		case 1:
			// buying is false only for category 1. That item gets a message instead of prices.
			if (buying) {
				ItemShopScreen form2 = this;
				Graphics g3 = g;

				// popup window
				GameMenu2.drawDivider(g3, 3, 67, 165, true);

				DrawUtil.drawOutlinedString(g3,
						GameScene.textTable[156], 120, 72, 17,
						1314051, 16775472);

				// affordable is built from three checks in order. This one assigns it; the coin
				// and gold checks can only keep it or clear it. Moving this check later would
				// discard the earlier results.
				if (GameMenu2.getManager().enemyPool.getCount(form2.itemId) < form2.cost) {
					String costText = GameMenu2.getManager().enemyPool.getCount(form2.itemId)
							+ "/" + form2.cost;
					DrawUtil.drawOutlinedString(g3,
							form2.currencyName, 114,
							67 + GameScene.fontHeight + 10,
							24, 0, 16711680);
					DrawUtil.drawOutlinedString(g3, ": ", 120,
							67 + GameScene.fontHeight + 10,
							17, 0, 16711680);
					DrawUtil.drawOutlinedString(g3,
							costText, 120 + GameScene.tileCount,
							67 + GameScene.fontHeight + 10,
							20, 0, 16711680);
					form2.affordable = false;
				} else {
					// When there is enough, the line reads cost/cost instead of the actual count.
					String costText = form2.cost + "/" + form2.cost;
					DrawUtil.drawOutlinedString(g3,
							form2.currencyName, 114,
							67 + GameScene.fontHeight + 10,
							24, 0, 16777215);
					DrawUtil.drawOutlinedString(g3, ": ", 120,
							67 + GameScene.fontHeight + 10,
							17, 0, 16777215);
					DrawUtil.drawOutlinedString(g3,
							costText, 120 + GameScene.tileCount,
							67 + GameScene.fontHeight + 10,
							20, 0, 16777215);
					form2.affordable = true;
				}

				if (GameMenu2.getManager().charge < form2.coinLimit) {
					String priceText = GameMenu2.getManager().charge + "/"
							+ form2.coinLimit;
					DrawUtil.drawOutlinedString(g3, GameScene.textTable[157],
							114,
							67 + 2 * GameScene.fontHeight + 10,
							24, 0, 16711680);
					DrawUtil.drawOutlinedString(g3, ": ", 120,
							67 + 2 * GameScene.fontHeight + 10,
							17, 0, 16711680);
					DrawUtil.drawOutlinedString(g3,
							priceText, 120 + GameScene.tileCount,
							67 + 2 * GameScene.fontHeight + 10,
							20, 0, 16711680);
					form2.affordable = false;
				} else {
					String priceText = form2.coinLimit + "/" + form2.coinLimit;
					DrawUtil.drawOutlinedString(g3, GameScene.textTable[157],
							114,
							67 + 2 * GameScene.fontHeight + 10,
							24, 0, 16777215);
					DrawUtil.drawOutlinedString(g3, ": ", 120,
							67 + 2 * GameScene.fontHeight + 10,
							17, 0, 16777215);
					DrawUtil.drawOutlinedString(g3,
							priceText, 120 + GameScene.tileCount,
							67 + 2 * GameScene.fontHeight + 10,
							20, 0, 16777215);
					if (form2.affordable == true) {
						form2.affordable = true;
					} else {
						form2.affordable = false;
					}
				}

				String pricePerUnitText;
				if (GameMenu2.getManager().gold < form2.unitPrice) {
					pricePerUnitText = form2.unitPrice + "";
					DrawUtil.drawOutlinedString(g3,
							GameScene.textTable[158], 114,
							77 + 3 * GameScene.fontHeight, 24,
							0, 16711680);
					DrawUtil.drawOutlinedString(g3, ": ", 120,
							77 + 3 * GameScene.fontHeight,
							17, 0, 16711680);
					DrawUtil.drawOutlinedString(g3,
							pricePerUnitText, 120 + GameScene.tileCount,
							77 + 3 * GameScene.fontHeight,
							20, 0, 16711680);

					form2.affordable = false;
				} else {
					pricePerUnitText = form2.unitPrice + "";
					DrawUtil.drawOutlinedString(g3,
							GameScene.textTable[158], 114,
							77 + 3 * GameScene.fontHeight, 24,
							0, 16777215);
					DrawUtil.drawOutlinedString(g3, ": ", 120,
							77 + 3 * GameScene.fontHeight,
							17, 0, 16777215);
					DrawUtil.drawOutlinedString(g3,
							pricePerUnitText, 120 + GameScene.tileCount,
							77 + 3 * GameScene.fontHeight,
							20, 0, 16777215);

					if (form2.affordable == true) {
						form2.affordable = true;
					} else {
						form2.affordable = false;
					}
				}
				if (!form2.buying) {
					form2.affordable = false;
				}
				DrawUtil.drawOutlinedString(g3, pricePerUnitText, 120,
						577 + 2 * GameScene.fontHeight, 17, 0,
						16777215);

				DrawUtil.drawWrappedText(
						g3,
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

		// Selection data is refreshed before keys are applied, so buyStep prices the item now
		// under the cursor.
		ItemShopScreen form2 = this;
		int key = this.keyCode;
		form2.itemCount = GameMenu2.getManager().unitPool.size();

		if (form2.itemCount > 0)
			try {
				form2.selectedItem = GameMenu2.getManager().unitPool
						.loadItem(form2.selectedIndex);

				form2.level = GameMenu2.getManager().unitPool
						.loadItem(form2.selectedIndex).seasonId;

				form2.itemType = ((Entity) GameMenu2.getManager().unitPool
						.loadItem(form2.selectedIndex)).category;
				form2.itemCount = GameMenu2.getManager().unitPool.size();

				// Category 1 keeps the itemId and currencyName from earlier. buyStep stops for
				// that category before using them.
				switch (form2.itemType) {
				case 2:
					form2.itemId = 2004;
					form2.currencyName = GameScene.textTable[93];
					break;
				case 3:
					form2.itemId = 2005;
					form2.currencyName = GameScene.textTable[94];
					break;
				case 4:
					form2.itemId = 2006;
					form2.currencyName = GameScene.textTable[95];
					break;
				default:
					break;
				}
			} catch (Exception e) {
			}

		// Keys 16, 4 and 8 arrive through keyCode. Each path calls reset so one press acts once.
		switch (key) {
		case 16:
			form2.buyStep();
			form2.reset();
			return;
		case 4:
			form2.selectedIndex--;
			// Up clamps at 0 and scrolls only when the cursor leaves the top of the window.
			if (form2.selectedIndex <= 0) {
				form2.selectedIndex = 0;
			}

			if (form2.selectedIndex < form2.firstIndex) {
				form2.firstIndex--;
			}
			form2.reset();
			form2.game.resetTextPosition();
			return;
		case 8:
			form2.selectedIndex++;
			if (form2.selectedIndex >= form2.itemCount) {
				form2.selectedIndex = form2.itemCount - 1;
			}
			// With an empty list the clamp above gives -1, which this returns to 0.
			if (form2.selectedIndex < 0) {
				form2.selectedIndex = 0;
			}
			// Five rows are visible, so the window moves once the cursor passes firstIndex + 4.
			if (form2.selectedIndex > form2.firstIndex + 4) {
				form2.firstIndex++;
			}
			form2.reset();
			form2.game.resetTextPosition();
			return;
		default:
			break;
		}
	}

	/**
	 * Advances the popup one step on each confirm.
	 */
	private void buyStep() {
		switch (step) {
		case 0:
			if (itemCount > 0) {

				step = 1;
				if (((Entity) selectedItem).category == 1) {
					buying = false;
					return;
				}
				// Example: seasonId 2, item level 4, category 3 give cost 3, coinLimit 3^3 = 27
				// and unitPrice 4 * 3 * 5 * 3 = 180.
				cost = level + 1;
				coinLimit = 1;
				unitPrice = selectedItem.level
						* ((Entity) selectedItem).category * 5 * (level + 1);
				// Three multiplications give (level + 1)^3. This exceeds int range once level + 1
				// passes 1290.
				for (int i = 1; i <= 3; i++) {
					coinLimit = coinLimit * (level + 1);
				}
				buying = true;
				return;
			}
			// nothing to buy: falls through and closes the popup

		case 2:
			step = 0;
			return;
		case 1:
			if (buying) {
				step = 2;
				// When affordable is false, step 2 shows the failure text and nothing is charged.
				if (affordable) {
					selectedItem.seasonId++;
					GameMenu2.getManager().unitPool.setEntry(
							selectedItem, this.selectedIndex);
					GameMenu2.getManager().recalcStats(false);
					GameMenu2.getManager().enemyPool.consume(
							GameMenu2.getManager().enemyPool
									.findIndex(itemId), cost);

					GameMenu2.getManager().charge -= coinLimit;

					GameMenu2.getManager().gold -= unitPrice;
					// Coins are clamped at zero after the charge.
					if (GameMenu2.getManager().charge <= 0) {
						GameMenu2.getManager().charge = 0;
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
	 * Stores the key for paint. Confirm and back are handled here only while the game is idle, and
	 * the key is always passed on to the game.
	 */
	public final void handleKey(KeyQueue keyQueue) {
		ItemShopScreen form2 = this;
		int key = keyQueue.getKeyState();
		form2.keyCode = key;

		if (form2.game.isIdle()) {
			// This confirm does the same as key 16 in paint.
			if (form2.keyCode == 262144) {
				form2.buyStep();
				form2.reset();
			} else if (form2.keyCode == 524288) {
				ItemShopScreen form = form2;

				// Back from the list leaves the shop and resets scrolling. Back from the popup
				// returns to the list.
				switch (form.step) {
				case 0:
					GameMenu2 mateForm = form.game;
					mateForm.screenType = 0;

					GameMenu2.setMusicEnabled(false);

					if (!mateForm.transitionPending) {
						mateForm.transitionPending = true;
					}
					form.selectedIndex = 0;
					form.firstIndex = 0;

					if (!(GameCanvas.getInstance().currentScreen instanceof GameScreen)) {
						GameCanvas.getInstance().currentScreen.setActive(true);
					}
					break;
				case 1:
					form.step = 0;
					break;
				case 2:
					form.step = 0;
					break;
				default:
					break;
				}

				form2.reset();
			}
		}

		form2.game.setState(key);
	}

	/**
	 * Clearing the queue and keyCode stops paint from replaying the same press.
	 */
	public final void reset() {
		KeyQueue.getInstance().reset();
		KeyQueue.getInstance();
		this.keyCode = 0;
		GameMenu2 form2 = this.game;
		KeyQueue.getInstance();
		form2.state = 0;
	}

	public final void refresh() {
		GameMenu2.showPauseScreen();
	}

	public final boolean isActive() {
		return active;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

}
