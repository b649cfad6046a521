/*
 * A fixed trigger read from level data that acts only while the player touches it. load reads the
 * target stage, the spawn point, a spawn mode and the kind; onTick then polls one key and branches
 * on kind. Kind 0 unlocks the current scene, opens dialog screen 1 and saves progress at the
 * player's ground position; kind 2 on key 4 and kind 8 on key 65536 start the target stage. Any of
 * these is blocked with text 40 while the stage has a task on offer. update is empty, so the
 * trigger never moves.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class PortalTrigger extends Mover
{
    private int targetId;
    private int spawnMode;
    private int spawnX;
    private int spawnY;
    
    public PortalTrigger(final EntityDef definition) {
        super(definition);
    }
    
    @Override
    public final void onTick() {
        if (this.collidesWith(GameScreen.getPlayer(), 0)) {
            // pollKey runs on every contact tick, before the kind is known, including for kind 0,
            // which ignores the key.
            final int pollKey = KeyQueue.getInstance().pollKey();
            switch (this.kind) {
                case 0: {
                    // While an NPC on the stage has a task to offer, only text 40 is shown and
                    // nothing else happens.
                    if (this.stage.taskOnOffer) {
                        this.stage.showText(GameScene.textTable[40], 25, 0, 16716036);
                        return;
                    }
                    GameWorld.unlockScene(this.stage.sceneId);
                    GameScene.uiRenderer.showDialogScreen(1);
                    DialogScreen.blinkTimer = 50;
                    this.stage.showText(GameScene.textTable[11], 25, 16777215, 0);
                    GameMenu2.gameScene.saveProgress(0, GameScene.player.groundX, GameScene.player.groundY);
                    return;
                }
                case 2: {
                    if (pollKey == 4) {
                        if (this.stage.taskOnOffer) {
                            this.stage.showText(GameScene.textTable[40], 25, 0, 16716036);
                            return;
                        }
                        // sceneId is read after startStage has run.
                        this.stage.startStage(this.targetId, this.spawnX, this.spawnY, this.spawnMode);
                        GameWorld.unlockScene(this.stage.sceneId);
                        return;
                    }
                    break;
                }
                case 8: {
                    if (pollKey == 65536) {
                        if (this.stage.taskOnOffer) {
                            this.stage.showText(GameScene.textTable[40], 25, 0, 16716036);
                            return;
                        }
                        this.stage.startStage(this.targetId, this.spawnX, this.spawnY, this.spawnMode);
                        GameWorld.unlockScene(this.stage.sceneId);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    @Override
    public final void load(final DataInputStream dataInputStream, final GameWorld gameWorld) throws IOException {
        super.load(dataInputStream, gameWorld);
        // After the base fields the record holds an int target, two shorts for the spawn point, a
        // byte spawn mode and a byte kind; the read order must match the data, and the shorts and
        // bytes are sign-extended.
        this.targetId = dataInputStream.readInt();
        this.spawnX = dataInputStream.readShort();
        this.spawnY = dataInputStream.readShort();
        this.spawnMode = dataInputStream.readByte();
        this.kind = dataInputStream.readByte();
    }
	
	 public final void update(){}
}
