package unnamed;

/**
 * What script commands act on; CommandHandler implements it over a GameScreen.
 */
public interface ScriptContext
{
	boolean checkRect(int id, int x, int y, int mode);
	boolean checkPair(int id, int state);
	boolean checkId(int state);
	boolean checkRange(int mode, int x, int y);
	boolean isReady();
	boolean checkText(int animId, String dialog, String locKey);
	boolean hasItem(int id);
	int getValue(int typeId, int x, int y, int state);
	boolean checkBox(int stage, int x, int y, int mode);
	boolean checkNamed(int mode, String name);
	boolean checkRectShift(int command, int arg1, int arg2, int arg3, int arg4);
	boolean checkTextEvent(int x, int y, int z, int w);
	boolean isSet(int bit);
	boolean isEnabled(int id);
	Object lookup(String name);
	int getIdOf(String name);
}
