/*
 * Two-state touch point: action 0 waits for the player to touch it and shows frame 15, and action
 * 1 shows frame 14 and returns to 0 once contact ends. While contact lasts in action 1, key state
 * 4 closes the stage, opens the save menu and resets the key queue. update is empty, so it never
 * moves.
 */
package unnamed;

/**
 * Works only when its definition's type is 2: touching the player shows frame 15, and key
 * state 4 opens the save menu.
 */
public final class RetryScreen extends Mover
{
    public RetryScreen(final EntityDef def) {
        super(def);
		// Throws ClassCastException if the definition is not a Marker.
		this.definition = (Marker)this.definition;
    }
    
    @Override
    public final void onTick() {
        // Definitions of any other type leave this actor idle, whatever its action.
        if (this.definition.type == 2) {
            switch (this.action) {
                case 0: {
                    if (this.collidesWith(Mover.getPlayer(), 0)) {
                        this.setFrame(15);
                        ++this.action;
                        return;
                    }
                    break;
                }
                case 1: {
                    if (!this.collidesWith(Mover.getPlayer(), 0)) {
                        this.setFrame(14);
                        this.action = 0;
                        return;
                    }
                    else {
                        final int keyState = KeyQueue.getInstance().getKeyState();
                        if (keyState == 4) {
                            // The stage is closed before the save menu opens, and the key queue is
                            // reset after it.
                            this.stage.setClosed(true);
                            GameMenu2.gameScene.showSaveMenu();
                            KeyQueue.getInstance().reset();
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

	 public final void update(){}
}
