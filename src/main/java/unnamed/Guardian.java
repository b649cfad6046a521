/*
 * A non-player character that sets its action from the player's distance, task state and its own
 * id. onTick reads action each tick: action 0 reports nearness to Mover.player, and actions 1 and
 * 4 pick the next action through computeTier and setActionForTier. Actions 2, 3 and 6 start a
 * task, show the description box or open a screen by npcDef.id. refresh turns the bits from
 * TaskManager.evaluateTask into iconFrameSet, and render draws that frame set from the /ani/70.xan
 * sheet at the NPC's position. endTalk returns the NPC to action 0 after a conversation.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Creature whose action steps through proximity, task and message states; its Painter methods
 * ignore hits, never step and report no hit.
 */
public final class Guardian extends Creature implements Painter
{
    /**
     * True after a tick spent within range; action 0 uses it to tell the first out-of-range tick
     * from later ones, and endTalk sets it.
     */
    private boolean wasNear;
    /**
     * The template passed up from Creature; its name, description, title and id drive every
     * message and screen this class opens.
     */
    private NamedObject npcDef;
    /**
     * Reloaded from ResourceManager2 on every render that draws the icon, so it only holds the
     * last sheet drawn.
     */
    private SpriteSheet iconSheet;
    
    public Guardian(final EntityDef def) {
        super(def);
        this.npcDef = super.template;
    }
    
    @Override
    public final void onTick() {
        switch (this.action) {
            case 0: {
                // Subtraction binds tighter than >>, so the fixed-point difference is shifted to
                // whole pixels before the test: a difference of 41000 becomes 40 and counts as in
                // range, while 41984 becomes 41 and does not.
                if (Math.abs(this.posX - GameScreen.getPlayer().posX >> 10) <= 40 && Math.abs(this.posY - GameScreen.getPlayer().posY >> 10) <= 40) {
                    // While in range the player is told of this NPC every tick.
                    Mover.player.setNearbyNpc(this, 1);
                    this.wasNear = true;
                    return;
                }
                // clearNearbyNpc runs once, on the first tick out of range.
                if (this.wasNear) {
                    Mover.player.clearNearbyNpc();
                    this.wasNear = false;
                    return;
                }
                break;
            }
            case 1: {
                // setActionForTier maps 0 to action 0, 1 to 2, 2 and 3 to 3, and 4 to 4; other values
                // leave the action as it is.
                this.setActionForTier(this.computeTier(-1));
                return;
            }
            case 2: {
                // The task starts and the NPC drops back to action 0 in the same tick.
                TaskManager.getInstance().startTask(this);
                this.setAction(0);
                return;
            }
            case 3: {
                // Action 6 follows, so the screen tied to npcDef.id opens on the next tick.
                this.stage.showMessageBox(0, this.npcDef.name, this.npcDef.description);
                this.setAction(6);
                return;
            }
            case 4: {
                // The message shows first, then the tier from computeTier(2) picks the next
                // action.
                this.stage.showMessage(0, this.npcDef.name, this.npcDef.title, 0);
                this.setActionForTier(this.computeTier(2));
                return;
            }
            case 5: {
                // Action 5 does nothing and stays until some other call sets a new action.
                return;
            }
            case 6: {
                // Action goes back to 0 before any screen opens, and ids other than 1 to 3 only do
                // that.
                this.setAction(0);
                // Id 1 opens city travel, 2 the goods shop, 3 the forge.
                if (this.npcDef.id == 1) {
                    GameScene.uiRenderer.showTravelScreen();
                }
                else if (this.npcDef.id == 2) {
                    GameScene.uiRenderer.showShopMenu();
                }
                else if (this.npcDef.id == 3) {
                    GameScene.uiRenderer.showItemShopScreen();
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public final void takeHit(final Mover attacker, final int damage, final int x, final int y, final int dir) {
    }
    
    public final boolean stepToward(final int mode, final int x, final int y) {
        return false;
    }
    
    public final boolean hits(final Mover other) {
        return false;
    }
    
    @Override
    public final boolean hasDescription() {
        // Ids of zero or below never report a description.
        if (this.npcDef.id > 0) {
            return super.hasDescription();
        }
        return false;
    }
    
    private void setActionForTier(final int tier) {
        switch (tier) {
            case 0: {
                this.setAction(0);
                return;
            }
            case 1: {
                this.setAction(2);
                return;
            }
            case 2: {
                this.setAction(3);
                return;
            }
            case 3: {
                this.setAction(3);
                return;
            }
            case 4: {
                this.setAction(4);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    @Override
    public final void spawn(final int flags, final int x, final int y) {
        // A stage that has recorded this typeId as removed gets no spawn; otherwise spawning
        // restarts the proximity check in action 0.
        if (!this.stage.isRemoved(this.typeId)) {
            super.spawn(flags, x, y);
            this.setAction(0);
        }
    }
    
    @Override
    public final void refresh() {
        final TaskManager taskManager = TaskManager.getInstance();
        final Vector taskDefs = this.taskDefs;
        for (int size = taskDefs.size(), i = 0; i < size; ++i) {
            final ObjectDef objectDef;
            if ((objectDef = (ObjectDef)taskDefs.elementAt(i)).getKind() == 5 && objectDef.isSubmitNpc(this)) {
                for (int j = taskManager.tasks.size(), k = 0; k < j; ++k) {
                    taskManager.tasks.elementAt(k);
                }
            }
        }
        // Bits are tested in the order 2, 1, 8, 4, so the first set bit wins: a state of 0x3 gives
        // frame set 21, 0xC gives 20, and 0 gives 22.
        final int taskState = TaskManager.getInstance().evaluateTask(this);
        if ((taskState & 0x2) != 0x0) {
            this.iconFrameSet = 21;
        }
        else if ((taskState & 0x1) != 0x0) {
            this.iconFrameSet = 19;
        }
        else if ((taskState & 0x8) != 0x0) {
            this.iconFrameSet = 20;
        }
        else if ((taskState & 0x4) != 0x0) {
            this.iconFrameSet = 3;
        }
        else {
            this.iconFrameSet = 22;
        }
    }
    
    @Override
    public final void render(final Graphics graphics, final int camX, final int camY) {
        super.render(graphics, camX, camY);
        // Frame set 22, chosen when no task bit is set, is drawn only while the player is within
        // 40 pixels on both axes; every other frame set is drawn at any distance.
        if (this.iconFrameSet != 22 || (Math.abs(this.posX - GameScreen.getPlayer().posX >> 10) <= 40 && Math.abs(this.posY - GameScreen.getPlayer().posY >> 10) <= 40)) {
            this.iconSheet = (SpriteSheet)ResourceManager2.getInstance().loadByExtension("/ani/70.xan");
            final int framePartCount = this.iconSheet.getFramePartCount(this.iconFrameSet);
            // extra grows by one per drawn frame and wraps by the part count: with 4 parts and
            // extra at 9, part 1 is drawn.
            final int part = this.extra++ % framePartCount;
            // Position is turned from fixed point into pixels, then offset by the camera; offsetY1
            // is added in pixels.
            final int drawX = (this.posX >> 10) - camX;
            final int drawY = (this.posY >> 10) + this.offsetY1 - camY;
            this.iconSheet.paintFrame(graphics, drawX, drawY, this.iconFrameSet, part, 0);
        }
    }
    
    public final void endTalk() {
        // Marking near first means the next out-of-range tick calls clearNearbyNpc again.
        this.wasNear = true;
        Mover.player.clearNearbyNpc();
        this.setActionForTier(0);
    }
}
