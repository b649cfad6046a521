/*
 * Carries out script commands against the GameScreen held in engine. Each ScriptContext method
 * finds actors by a scene-qualified key and changes actors, the camera, keys, dialogs or skills.
 * It then returns whether the command is done. Commands that span frames (dialogs, camera moves,
 * stepping, command 4 shifts and command 7 skills) return false until finished, and keep their
 * progress in dialogState or counter between calls. Script ids pass through toSpriteKey before
 * they are matched against typeId, and spawnActor and lookup hand back the low 16 bits the other
 * way.
 */
package unnamed;

import hello.PropPath;

import javax.microedition.lcdui.Canvas;

/**
 * CommandHandler - ScriptContext 實作，把劇本指令轉交給 GameScreen 執行。
 */
public class CommandHandler implements ScriptContext {

    /**
     * Public so ScriptManager.loadScript can point a reused handler at the current screen; every
     * command reads it, so it must be set before any command runs.
     */
    public GameScreen engine;

    /** 對話狀態。0=空閒 1=等待訊息框結束。 */
    private int dialogState;
    /** 按鍵等待狀態，指令 20~23 時設為 1。 */
    private int waitState;
    /** 多幀指令的幀計數器。 */
    private int counter;

    /**
     * @param engine GameScreen running the scene
     */
    public CommandHandler(GameScreen engine) {
        this.engine = engine;
    }

    /**
     * Sets the frame of the first visible actor whose typeId equals the scene-qualified key;
     * returns false when no visible actor matches, and engine.actors is not searched.
     */
    @Override
    public final boolean setActorFrame(int id, int frame) {
        int spriteKey = toSpriteKey(id);
        for (int i = 0; i < engine.visibleCount; i++) {
            if (engine.visibleActors[i] != null && engine.visibleActors[i].typeId == spriteKey) {
                engine.visibleActors[i].setFrame(frame);
                return true;
            }
        }
        return false;
    }

    /**
     * A state of 1 turns engine.waiting on and any other value turns it off; either way every
     * visible actor has its motion cleared, and the command finishes in one call.
     */
    @Override
    public final boolean setWaiting(int state) {
        engine.waiting = (state == 1);
        for (int i = 0; i < engine.visibleCount; i++) {
            engine.visibleActors[i].clearMotion();
        }
        return true;
    }

    /**
     * 顯示對話框，直到對話結束才回傳 true。
     */
    @Override
    public final boolean showDialog(int id, String speakerName, String messageText) {
        // Two-step protocol: the first call opens the message box and returns false, and later
        // calls ignore their arguments and return true once the renderer reports the message
        // finished. Resetting dialogState there lets the next dialog start fresh; only one dialog
        // can be in progress per handler.
        switch (dialogState) {
            case 0:
                engine.showMessage(id, speakerName, messageText, 0);
                dialogState = 1;
                break;
            case 1:
                // 等待訊息框結束
                if (GameScene.uiRenderer.messageFinished) {
                    dialogState = 0;
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public final int getConditionValue(String name) {
        // Apart from the one fixed keyword, name must be a numeric task id, or Integer.parseInt
        // throws NumberFormatException. Returns 1 when a task with that id is complete.
        if (name != null) {
            // The keyword result comes straight from the engine and is not limited to 0 or 1.
            if (name.equals("怪全死")) {
                return engine.getMonsterClearState();
            }
            TaskManager manager = TaskManager.getInstance();
            int taskId = Integer.parseInt(name);
            boolean found = false;
            // Any one complete entry with the index gives 1, so duplicate entries do not matter.
            for (int i = 0; i < manager.tasks.size(); i++) {
                TaskEntry entry = (TaskEntry) manager.tasks.elementAt(i);
                if (entry.task.getIndex() == taskId && entry.isComplete()) {
                    found = true;
                    break;
                }
            }
            return found ? 1 : 0;
        } else {
            // A null name only logs and then falls through to return 0.
            System.out.println("左边错误");
        }

        return 0;
    }

    @Override
    public final int spawnActor(int typeId, int x, int y, int state) {
        int category;
        // Bands of 1000 pick the category passed to PropPath: 2500 gives 3, 3500 gives 2, and
        // negative ids or ids of 9000 and above give 0.
        if (typeId < 1000) {
            category = 0;
        } else if (typeId < 2000) {
            category = 1;
        } else if (typeId < 3000) {
            category = 3;
        } else if (typeId < 4000) {
            category = 2;
        } else if (typeId < 5000) {
            category = 4;
        } else if (typeId < 9000) {
            category = 6;
        } else if (typeId == 7000) {
            category = 5;
        } else {
            category = 0;
        }
        // A null from the pool means nothing was spawned, and the command returns -1.
        Mover actor = engine.spawnFromPool(PropPath.propPath(typeId, category));
        if (actor != null) {
            actor.spawn(state, x, y);
            // The low 16 bits undo toSpriteKey: typeId 196615 gives 7, the id the script knows.
            return actor.typeId & 0xFFFF;
        }
        return -1;
    }

    @Override
    public final boolean showBanner(int delay, String text) {
        // The command does not wait for the banner; it reports done at once.
        GameScene.uiRenderer.addBanner(text, delay, 0, 0xFF1104);
        return true;
    }

    /**
     * 依 mode 移動或放置角色。
     * mode 0/2/3/4 交給 Painter 移動（2 沿用目前 Y，3 沿用目前 X），
     * mode 1 直接放到指定位置。
     */
    @Override
    public final boolean moveActor(int id, int x, int y, int mode) {
        int spriteKey = toSpriteKey(id);
        Mover actor = null;
        switch (mode) {
            case 0:
            case 2:
            case 3:
            case 4: {
                // Shifted left by 10 into the fixed-point units of posX/posY,
                // where 1 unit is 1024.
                int vx = x << 10;
                int vy = y << 10;
                // Only mode 4 passes 1 to stepToward; modes 0, 2 and 3 pass 0.
                int keepMod = 0;
                if (mode == 4) {
                    keepMod = 1;
                }
                // A matching actor that is not a Painter is skipped and the search goes on; the
                // result of stepToward becomes the command's result, and false is returned when no
                // Painter matches.
                for (int i = 0; i < engine.visibleCount; i++) {
                    actor = engine.visibleActors[i];
                    if (actor != null && actor.typeId == spriteKey) {
                        // Mode 2 replaces the target Y with the actor's own fixed-point posY, so
                        // only X is stepped toward; mode 3 does the same for X.
                        if (mode == 2) {
                            vy = actor.posY;
                        } else if (mode == 3) {
                            vx = actor.posX;
                        }
                        if (actor instanceof Painter) {
                            return ((Painter) actor).stepToward(keepMod, vx, vy);
                        }
                    }
                }
                return false;
            }
            case 1: {
                // Unlike the stepping modes, this searches both actor lists, and the actor keeps
                // its current animFlags.
                actor = findActor(spriteKey);
                System.out.println("move：" + spriteKey);
                // In this mode x and y go to spawn unshifted; an actor absent from the map is
                // passed over.
                if (actor != null) {
                    actor.spawn(actor.animFlags, x, y);
                }
                return true;
            }
        }
        // Modes outside 0 to 4 do nothing.
        return false;
    }

    @Override
    public final boolean moveCamera(int mode, int x, int y) {

        // Modes 0 and 2 report arrival through isAt with the unshifted coordinates, so they can
        // return false until the camera reaches the point; mode 1 finishes at once, and other
        // modes return false.
        switch (mode) {
            case 0:
                // 鏡頭直接移到指定位置
                engine.getCamera().setPosition(x << 10, y << 10);
                return engine.getCamera().isAt(x, y);
            case 1:
                // Passes the current view rectangle in pixels: with camera x 10240 and width 240,
                // the left edge is 10 and the right edge 250.
                setView(engine.getCamera().x >> 10, engine.getCamera().y >> 10,
                        (engine.getCamera().x >> 10) + engine.getCamera().width,
                        (engine.getCamera().y >> 10) + engine.getCamera().height);
                return true;
            case 2:
                // 鏡頭移向指定目標
                engine.getCamera().setTarget(x << 10, y << 10);
                return engine.getCamera().isAt(x, y);
        }
        return false;
    }

    @Override
    public final boolean startStage(int stage, int x, int y, int mode) {
        engine.startStage(stage, x, y, mode);
        return true;
    }

    @Override
    public final boolean simulateKey(int key) {
        // Keys 0 and 5 reset the queue before recording and finish at once; keys 20 to 23 only set
        // waitState to 1 and return false; any other key does nothing and returns true.
        switch (key) {

            // Key numbers 0 and 5 press the '0' and '5' keys.
            case 0: {
                KeyQueue.getInstance().reset();
                KeyQueue.getInstance().recordKey(Canvas.KEY_NUM0);
            }
            break;
            case 5: {
                KeyQueue.getInstance().reset();
                KeyQueue.getInstance().recordKey(Canvas.KEY_NUM5);
            }
            break;
            case 20:
            case 21:
            case 22:
            case 23:

                if (waitState == 0)
                    waitState = 1;
                return false;
        }
        return true;
    }

    @Override
    public final boolean releaseActor(int id) {
        // findActor checks engine.actors before the visible list; false means neither list holds
        // the key.
        Mover actor = findActor(toSpriteKey(id));
        if (actor != null) {
            actor.leaveStage();
            return true;
        }
        return false;
    }

    /** 依 spriteKey 先在 actors、再在 visibleActors 中尋找角色。 */
    private Mover findActor(int spriteKey) {
        Mover actor = null;
        for (int i = 0; i < engine.actorCount; i++) {
            actor = engine.actors[i];
            if (actor != null && actor.typeId == spriteKey) return actor;
        }
        for (int i = 0; i < engine.visibleCount; i++) {
            actor = engine.visibleActors[i];
            if (actor != null && actor.typeId == spriteKey) return actor;
        }
        return null;
    }

    @Override
    public final boolean handleTextEvent(int event, int index, int unused1, int unused2) {
        // The last two arguments are not forwarded.
        return engine.handleTextEvent(event, index);
    }

    /**
     * 讓鏡頭聚焦在指定 id 的角色上。
     */
    @Override
    public final boolean focusOnActor(int id) {
        // Only visible actors can take the focus.
        int spriteKey = toSpriteKey(id);
        Mover actor = null;
        for (int i = 0; i < engine.visibleCount; i++) {
            actor = engine.visibleActors[i];
            if (actor != null && actor.typeId == spriteKey) {
                engine.setFocus(actor);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean resetCamera() {
        engine.getCamera().resetBounds();
        return true;
    }

    private void setView(int x, int y, int right, int bottom) {
        engine.getCamera().setBounds(x, right);
    }

    /** 把場景內 ID 轉成角色 typeId（高 16 位是 sceneId）。 */
    private int toSpriteKey(int id) {
        // For example, sceneId 3 and id 7 give 3*65536 + 7 = 196615. Only actors of the current map
        // match.
        return (engine.sceneId << 16) + id;
    }

    /**
     * 多參數劇本指令，依 command 分派。
     */
    public final boolean runCommand(int command, int arg1, int arg2, int arg3, int arg4) {
        // Numbers outside 1 to 9 return false; commands 1, 3, 5, 6, 8 and 9 finish in one call,
        // while 2, 4 and 7 can return false and need further calls.
        switch (command) {
            case 1:
                setView(arg1, arg2, arg3, arg4);
                return true;
            case 2: {
                // Finishes only when a visible actor with the key is not attached, and then also
                // resets the camera bounds.
                int spriteKey = toSpriteKey(arg1);
                Mover actor = null;
                for (int i = 0; i < engine.visibleCount; i++) {
                    actor = engine.visibleActors[i];
                    if (actor != null && actor.typeId == spriteKey && !actor.isAttached()) {
                        resetCamera();
                        return true;
                    }
                }
                return false;
            }
            case 3: {
                int spriteKey = toSpriteKey(arg1);
                // Positions are set directly in fixed point, searching engine.actors first and
                // then the visible list; the command reports done even when no actor matches.
                for (int i = 0; i < engine.actorCount; i++) {
                    Mover actor = engine.actors[i];
                    if (actor != null && actor.typeId == spriteKey) {
                        int targetX = arg2 << 10;
                        int targetY = arg3 << 10;
                        actor.posX = targetX;
                        actor.posY = targetY;
                        return true;
                    }
                }
                for (int i = 0; i < engine.visibleCount; i++) {
                    Mover actor = engine.visibleActors[i];
                    if (actor != null && actor.typeId == spriteKey) {
                        int targetX = arg2 << 10;
                        int targetY = arg3 << 10;
                        actor.posX = targetX;
                        actor.posY = targetY;
                        return true;
                    }
                }
                return true;
            }
            case 4: {
                int spriteKey = 0;
                // -1 表示玩家
                if (arg1 == -1) {
                    spriteKey = GameScreen.getPlayer().typeId;
                } else {
                    spriteKey = toSpriteKey(arg1);
                }
                // 每幀位移一次，共 arg2 幀
                for (int i = 0; i < engine.visibleCount; i++) {
                    if (engine.visibleActors[i] != null && engine.visibleActors[i].typeId == spriteKey) {
                        Mover npc = engine.visibleActors[i];
                        npc.posX += arg3 << 10;
                        npc.posY += arg4 << 10;
                        // engine.frozen stays true across calls until the last shift. Example:
                        // arg2 3, arg3 2 and arg4 0 move the actor 2 pixels right on each of three
                        // calls, 6 in all, and only the third returns true. With no matching
                        // visible actor, the call returns false without advancing counter.
                        engine.frozen = true;
                        counter++;
                        if (counter >= arg2) {
                            counter = 0;
                            engine.frozen = false;
                            return true;
                        }
                        break;
                    }
                }
                return false;
            }
            case 5: {
                // A negative skill id is a no-op that still finishes.
                if (arg1 < 0) return true;
                BattleScene.setFlag(arg1);
                SkillRegistry.getInstance().register(GameScene.player, arg1, 0, true);
                // As on every spawn: skill 11 brings its shards, 12.
                GameScreen.getPlayer().registerSkills(false);
                GameScreen.getPlayer().recalcStats(false);
                return true;
            }
            case 6: {
                // arg1 0 guides through the equipment bag and 1 through the item bag.
                switch (arg1) {
                    case 0:
                        GameScene.uiRenderer.showGameMenu();
                        GameMenu2.gameMenu.startGuide((byte) arg1, arg2, arg3);
                        GameMenu2.gameMenu.showBagTab();
                        break;
                    case 1:
                        GameScene.uiRenderer.showGameMenu();
                        GameMenu2.gameMenu.startGuide((byte) arg1, arg2, arg3);
                        GameMenu2.gameMenu.showItemsTab();
                        break;

                }
                // Values of arg1 other than 0 and 1 open nothing but still finish.
                return true;
            }
            case 7:
                // startSkill runs only on the first call, and later calls poll isFinished. counter is
                // shared with command 4, so the two must not run interleaved.
                if (counter == 0)
                    GameScene.player.startSkill(arg1);

                counter++;
                boolean finished = GameScene.player.isFinished();
                if (finished)
                    counter = 0;
                return finished;
            case 8:
                engine.recordRemoved(toSpriteKey(arg1));
                return true;
            case 9:
                // Sets the static stage that updateScripts passes to isInStageRange, so it decides
                // which later triggers may fire.
                ScriptManager.setStage(arg1);
                return true;
        }

        return false;
    }

    @Override
    public final Object lookup(String name) {
        // Only this one fixed name is known; it yields the player's in-scene id (typeId 196615
        // gives 7), and any other name or null gives null.
        if ("\u91d1\u7fce".equals(name)) {
            return new Integer(GameScreen.getPlayer().typeId % 65536);
        }
        return null;
    }

    /**
     * Leaves engine null; it must be assigned before any command is used.
     */
    public CommandHandler() {
    }
}
