/*
 * Keeps the loaded trigger scripts in one static list and drives them. loadScript builds a
 * ScriptTrigger from the numbered script resource, bound to a shared CommandHandler. updateScripts
 * arms each incomplete trigger whose area or immediate condition and stage range pass, then runs
 * armed ones until run() returns true. firedIds remembers once-only scripts across loads, and
 * scriptRunning lets isScriptWaiting tell when a script holds the scene. setEngine must come
 * before loadScript, since loadScript hands that engine to the handler.
 */
package unnamed;

import java.util.Vector;

/**
 * ScriptManager - 劇本管理（單例）。
 *
 * 載入觸發劇本，每幀依玩家位置檢查觸發條件並執行劇本。
 */
public final class ScriptManager {

    private ScriptManager() {
    }

    /**
     * The instance is created when the class loads, so this never returns null.
     */
    public static ScriptManager getInstance() {
        return instance;
    }

    /**
     * 載入劇本並加入觸發列表。
     */
    public final void loadScript(int scriptId, int triggerMode, int left, int top, int width, int height) {
        // One handler is shared by every loaded trigger, so rebinding it to a new engine also
        // redirects triggers loaded earlier.
        if (handler == null) {
            handler = new CommandHandler(engine);
        } else handler.engine = engine;
        // scriptId 12 gives the resource path /res/script/12.s2n.
        StringBuffer path = new StringBuffer();
        path.append("/res/script/");
        path.append(scriptId);
        path.append(".s2n");
        ScriptTrigger trigger = new ScriptTrigger(path.toString(), -1, handler, null);
        trigger.load();
        trigger.scriptId = scriptId;
        trigger.triggerMode = triggerMode;
        trigger.left = left;
        trigger.top = top;
        trigger.width = width;
        trigger.height = height;
        // A new trigger starts neither armed nor completed, so it waits for its condition.
        trigger.completed = false;
        trigger.armed = false;
        scripts.addElement(trigger);
    }

    public final void setEngine(GameScreen engine) {
        this.engine = engine;
    }

    public static void setStage(int stage) {
        ScriptManager.stage = stage;
    }

    public static int getStage() {
        return stage;
    }

    /**
     * 有劇本執行中且場景處於等待狀態時回傳 true。
     */
    public final boolean isScriptWaiting() {
        if (scriptRunning && engine.waiting)
            return true;
        return false;
    }

    /** 清除已觸發記錄並重置所有劇本。 */
    public static void reset() {
        // Clearing firedIds lets once-only scripts fire again. Loaded scripts stay in the
        // list.
        for (int i = 0; i < firedIds.length; i++)
            firedIds[i] = 0;
        for (int i = 0; i < scripts.size(); i++) {
            ScriptTrigger script = (ScriptTrigger) scripts.elementAt(i);
            if (script != null) {
                script.completed = false;
                script.reset();
            }
        }
        // The story stage goes back to 0 as well.
        stage = 0;
    }

    /** 每幀呼叫：檢查觸發條件並執行劇本。 */
    public static void updateScripts() {
        for (int i = 0; i < scripts.size(); i++) {
            ScriptTrigger script = (ScriptTrigger) scripts.elementAt(i);
            // The player position is fixed point; >> 10 gives the units used by the trigger
            // rectangles. Without a player no area trigger fires.
            BattleScene player = GameScreen.getPlayer();
            int mapX = player != null ? player.posX >> 10 : 0;
            int mapY = player != null ? player.posY >> 10 : 0;
            // Completed scripts are skipped; an armed one skips the trigger test and only keeps
            // running.
            if (!script.completed) {
                boolean inRect = false;
                if (!script.armed)
                    switch (script.triggerMode) {
                        case 0:// 玩家進入區域
                            // Bounds are inclusive: with left 100 and width 40, mapX 100 through
                            // 140 counts as inside. A triggerMode other than 0 or 1 never fires.
                            if (player != null && (mapX - script.left >= 0) && (mapX - script.left <= script.width) && (mapY - script.top >= 0) && (mapY - script.top <= script.height)) {
                                inRect = true;
                            }
                            break;
                        case 1:// 立即觸發
                            inRect = true;
                            break;
                    }
                if (inRect && script.isInStageRange(stage)) {
                    boolean shouldArm;
                    // When firesOnce() is false, the firedIds check is skipped entirely.
                    if (!script.firesOnce()) {
                        shouldArm = true;
                    } else {
                        // 已觸發過的非 0 劇本不再觸發，否則記錄下來
                        int id = script.scriptId;
                        boolean alreadyFired = false;
                        // firedIds holds 50 two-byte big-endian slots; script 300 is stored as the
                        // bytes 0x01 and 0x2C.
                        for (int j = 0; j < firedIds.length / 2; j++) {
                            if (GameScreen2.readBigEndian(firedIds, j * 2, 2) == id) {
                                alreadyFired = true;
                                break;
                            }
                        }
                        if (alreadyFired && script.scriptId != 0) {
                            shouldArm = false;
                        } else {
                            id = script.scriptId;
                            // When all 50 slots are taken, the id goes unrecorded, yet the script
                            // still arms.
                            for (int j = 0; j < firedIds.length / 2; j++) {
                                if (firedIds[j * 2] == 0 && firedIds[j * 2 + 1] == 0) {
                                    firedIds[j * 2] = (byte) (id >> 8);
                                    firedIds[j * 2 + 1] = (byte) id;
                                    break;
                                }
                            }
                            shouldArm = true;
                        }
                    }

                    if (shouldArm) {
                        // Without a player the script still arms and runs, but scriptRunning stays
                        // false.
                        if (GameScreen.getPlayer() != null) {
                            instance.scriptRunning = true;
                        }
                        script.armed = true;
                    }
                }
                if (script.armed) {
                    if (script.run()) {
                        // scriptRunning is a single flag, so the first armed script to finish clears
                        // it even if others are still running.
                        instance.scriptRunning = false;
                        script.completed = true;
                    }
                }
            }
        }
    }

    /** 移除所有劇本。 */
    public static void clearScripts() {
        // firedIds and stage are left unchanged.
        scripts.removeAllElements();
    }

    private static ScriptManager instance = new ScriptManager();
    private static Vector scripts = new Vector();   // 已載入的劇本
    private static int stage = 0;               // 目前的劇情階段
    public static byte[] firedIds = new byte[100]; // 已觸發的劇本 ID，每筆兩位元組，00 00 為空位

    /**
     * Set while an armed script runs and cleared when one finishes; read through isScriptWaiting.
     */
    private boolean scriptRunning;
    private CommandHandler handler;
    private GameScreen engine;
}
