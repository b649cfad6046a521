/*
 * Adds to EventScript the trigger data ScriptManager reads and writes: script id, trigger mode,
 * the inclusive area used by mode 0, and armed and completed flags marking a running or finished
 * script.
 */
package unnamed;

import java.util.Hashtable;

/**
 * ScriptTrigger — 帶觸發條件與觸發區域的劇本。
 */
public final class ScriptTrigger extends EventScript {

    /** 劇本 ID。 */
    public int scriptId;

    /** 觸發條件模式。0=玩家進入區域時觸發，1=立即觸發。 */
    public int triggerMode;

    /**
     * 觸發區域（像素座標），模式 0 時使用。
     */
    public int left;
    public int top;
    public int width;
    public int height;

    /** 是否已觸發、正在執行。 */
    public boolean armed;
    /** 是否已執行完畢。 */
    public boolean completed;

    public ScriptTrigger(String path, int index, ScriptContext context,
                         Hashtable translations) {
        super(path, index, context, translations);
    }

}
