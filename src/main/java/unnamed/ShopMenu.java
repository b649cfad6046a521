/*
 * Runs a shop that lists seven stock items loaded by id 2000 plus their index, five rows at a
 * time, and sells them for the player's gold. A state field drives the flow: browsing, a quantity
 * dialog, then a result dialog. handleKey stores the key; paint draws the list and dialogs, then
 * acts on that key, moving the selection or calling confirm. confirm advances the state and, on
 * the purchase step, deducts gold, adds the items to the bag and refreshes the potion counts in
 * GameMenu. The back key in handleKey returns to browsing or leaves the shop.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ShopMenu implements Screen {
	private boolean closed;

	private GameMenu2 view;

	private int pressedKey;
	
	/**
	 * 0 browses, 1 shows the quantity dialog, 2 shows the purchase result; confirm advances it and
	 * the back key returns it to 0.
	 */
	private int state;

	/**
	 * selected is an absolute index; scrollTop is the first visible one, kept so selected lies
	 * within scrollTop..scrollTop+4.
	 */
	private int selected;
	private int scrollTop;

	/**
	 * Seven stock entries, ids 2000 to 2006.
	 */
	private int itemCount;

	private String itemName;
	private int itemIcon;
	/**
	 * Result of the last purchase attempt, choosing between two dialog texts in state 2.
	 */
	private boolean purchased;

	private Entity item;

	/**
	 * Holds the unit price while rows are drawn and quantity times unit price in the dialog and at
	 * purchase.
	 */
	private int price;

	/**
	 * Kept in 1–99 by the quantity keys and reset to 1 each time the dialog opens.
	 */
	private int quantity;

	public final boolean isClosed() {
		return this.closed;
	}

	public final void setClosed(boolean closed) {
		this.closed = closed;
	}

	public ShopMenu() {
		this.selected = 0;
		this.item = null;
		this.itemName = "";
		this.itemCount = 7;
		this.quantity = 1;
		this.view = GameScene.uiRenderer;
	}

	public final void paint(final Graphics g) {
		this.view.drawMenuBackground(g);
		GameScreen.hudSprite.drawFrame(g, 101, 6, 75, 0);
		for (int i = 0; i < 2; ++i) {
			GameScreen.hudSprite.drawFrame(g, 101 + i * 20, 14, i + 76, 0);
		}
		GameScreen.hudSprite.drawFrame(g, 78, 12, 44, 0);
		GameScreen.hudSprite.drawFrame(g, 163, 12, -2147483604, 0);
		// The player's bag is re-sorted on every frame.
		GameMenu2.getPlayer().itemBag.sortById();
		final int listTop = this.view.listY + 15;
		try {
			// Shop items are stored from id 2000 on; five rows are visible at once
			for (int i = this.scrollTop; i < Math.min(this.scrollTop + 5, this.itemCount); ++i) {
				this.item = Inventory.loadSpecial(2000 + i);
				this.itemName = this.item.name;
				this.itemIcon = this.item.iconIndex;
				this.price = this.item.price;
				GameMenu2.getPlayer().itemBag.getCount(this.item.typeId);
				if (i == this.selected) {
					g.setColor(11171649);
					// Rows are 30 pixels tall at listTop + (i - scrollTop) * 30; with scrollTop 1,
					// item 3 is drawn 60 below listTop.
					g.fillRect(17, listTop + (i - this.scrollTop) * 30 - 2, 190, 30);
					GameScreen.hudSprite.drawFrame(g, 23, listTop + (i - this.scrollTop) * 30, 71, 0);
					GameScreen.iconSprite.drawFrame(g, 26, listTop + (i - this.scrollTop) * 30 + 2,
							this.itemIcon, 0);
					DrawUtil.drawOutlinedString(g, this.itemName, 61, listTop + (i - this.scrollTop) * 30 + 2,
							20, 1314051, 16775472);
					DrawUtil.drawOutlinedString(g, this.price + "", 121, listTop + (i - this.scrollTop) * 30 + 2,
							20, 1314051, 16775472);
					DrawUtil.drawOutlinedString(g, "金钱", 156, listTop + (i - this.scrollTop) * 30 + 2,
							20, 1314051, 16775472);
				} else {
					GameScreen.hudSprite.drawFrame(g, 23, listTop + (i - this.scrollTop) * 30, 71, 0);
					GameScreen.iconSprite.drawFrame(g, 26, listTop + (i - this.scrollTop) * 30 + 2,
							this.itemIcon, 0);
					DrawUtil.drawOutlinedString(g, this.itemName, 61, listTop + (i - this.scrollTop) * 30 + 2,
							20, 14132038, 9391104);
					DrawUtil.drawOutlinedString(g, this.price + "", 121, listTop + (i - this.scrollTop) * 30 + 2,
							20, 14132038, 9391104);
					DrawUtil.drawOutlinedString(g, "金钱", 156, listTop + (i - this.scrollTop) * 30 + 2,
							20, 14132038, 9391104);
				}
			}
		} catch (final Exception ex) {
		}
		// The scrollbar gets the last index as its range, at least 1; for seven items that is 6.
		this.view.drawScrollbar(g, this.view.scrollbarX, this.view.scrollbarY, this.selected,
				Math.max(this.itemCount - 1, 1));
		Entity selectedItem = null;
		try {
			selectedItem = Inventory.loadSpecial(2000 + this.selected);
			if (selectedItem != null) {
				this.view.drawWrappedText(g, selectedItem.description, 5, this.view.bottomBarY + 2, 230,
						90);
			}
		} catch (final Exception ex2) {
		}
		switch (this.state) {
		case 1:
			this.view.drawQuantityDialog(g, GameScene.textTable[41], selectedItem.name, this.quantity,
					selectedItem.price);
			// The total is recomputed every frame from the current quantity.
			this.price = this.quantity * selectedItem.price;
			break;
		case 2:
			if (this.purchased) {
				GameMenu2.drawSingleLineDialog(g, GameScene.textTable[42], false);
				break;
			}
			GameMenu2.drawSingleLineDialog(g, GameScene.textTable[43], false);
			break;
		}
		final int keyCode = this.pressedKey;
		switch (this.state) {
		case 0:
			switch (keyCode) {
			case 4:
				this.selected--;
				if (this.selected <= 0) {
					this.selected = 0;
				}
				// Moving above the window shifts it up by one row.
				if (this.selected < this.scrollTop) {
					--this.scrollTop;
				}
				this.resetKeys();
				this.view.resetTextPosition();
				break;
			case 8:
				++this.selected;
				if (this.selected >= this.itemCount) {
					this.selected = this.itemCount - 1;
				}
				// Moving from 4 to 5 with scrollTop 0 gives 5 > 4, so the window scrolls to rows
				// 1–5.
				if (this.selected > this.scrollTop + 4) {
					++this.scrollTop;
				}
				this.resetKeys();
				this.view.resetTextPosition();
				break;
			case 16:
				this.confirm();
				this.resetKeys();
				break;
			default:
				break;
			}
			break;
		case 1:
			switch (keyCode) {
			case 1:
				--this.quantity;
				if (this.quantity <= 1) {
					this.quantity = 1;
				}
				this.resetKeys();
				break;
			case 2:
				++this.quantity;
				if (this.quantity >= 99) {
					this.quantity = 99;
				}
				this.resetKeys();
				break;
			case 16:
				this.confirm();
				this.resetKeys();
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (keyCode) {
			case 16:
				this.confirm();
				this.resetKeys();
				break;
			default:
				break;
			}
			break;
		}
	}

	/**
	 * Browsing opens the quantity dialog at 1, the dialog attempts the purchase and shows its
	 * result, and the result dialog returns to browsing.
	 */
	private void confirm() {
		switch (this.state) {
		case 0:
			this.state = 1;
			this.quantity = 1;
			return;
		case 1:
			this.state = 2;
			try {
				this.item = Inventory.loadSpecial(2000 + this.selected);
				this.price = this.item.price * this.quantity;
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			// A purchase costing more than the gold held changes nothing: unit price 50 times 3 is
			// 150, refused with 120 gold, leaving 50 from 200.
			if (this.price > GameMenu2.getPlayer().gold) {
				this.purchased = false;
				return;
			}
			this.purchased = true;
			GameMenu2.getPlayer().gold -= this.price;
			// The stock index maps back to its item id by adding 2000, the same id used to load
			// it.
			GameMenu2.getPlayer().itemBag.addCount(this.selected + 2000, this.quantity);
			// After a purchase, firstPotionCount and secondPotionCount mirror the bag count of the stock chosen
			// by firstPotionType (2000 or 2001) and secondPotionType (2002 or 2003).
			if (GameMenu.firstPotionType == 1) {
				GameMenu.firstPotionCount = GameMenu2.getPlayer().itemBag.getCount(2000);
			} else if (GameMenu.firstPotionType == 2) {
				GameMenu.firstPotionCount = GameMenu2.getPlayer().itemBag.getCount(2001);
			}
			if (GameMenu.secondPotionType == 1) {
				GameMenu.secondPotionCount = GameMenu2.getPlayer().itemBag.getCount(2002);
				return;
			}
			if (GameMenu.secondPotionType == 2) {
				GameMenu.secondPotionCount = GameMenu2.getPlayer().itemBag.getCount(2003);
				return;
			}
			break;
		case 2:
			this.state = 0;
			break;
		}
	}

	@Override
	public final void refresh() {
		GameMenu2.showPauseScreen();
	}

	@Override
	public final void handleKey(final KeyQueue keyQueue) {
		final int key = keyQueue.getKeyState();
		this.pressedKey = key;
		if (this.pressedKey == 262144) {
			this.confirm();
			this.resetKeys();
		} else if (this.pressedKey == 524288) {
			switch (this.state) {
			case 0:

				this.view.screenType = 0;
				GameMenu2.setScreenFrozen(false);

				if (!this.view.transitionPending) {
					this.view.transitionPending = true;
				}
				this.selected = 0;
				this.scrollTop = 0;

				if (!(GameCanvas.getInstance().currentScreen instanceof GameScreen)) {
					GameCanvas.getInstance().currentScreen.setClosed(true);
				}
				break;
			case 1:
				this.state = 0;
				break;
			case 2:
				this.state = 0;
				break;
			}
			this.resetKeys();

		}
		this.view.setKeyState(key);
	}

	/**
	 * Clears the queue, pressedKey and the view's keyState together so a key is handled once.
	 */
	public final void resetKeys() {
		KeyQueue.getInstance().reset();
		KeyQueue.getInstance();
		this.pressedKey = 0;
		KeyQueue.getInstance();
		this.view.keyState = 0;
	}

}
