/*
 * Lists what script entries may ask of the game: moving, framing, spawning, releasing and focusing
 * actors, camera moves, dialogs, banners, stage starts, simulated keys, numbered commands and text
 * events, and lookups of named objects and condition values.
 */
package unnamed;

/**
 * What script commands act on; CommandHandler implements it over a GameScreen.
 */
public interface ScriptContext
{
	boolean moveActor(int id, int x, int y, int mode);
	boolean setActorFrame(int id, int frame);
	boolean setWaiting(int state);
	boolean moveCamera(int mode, int x, int y);
	boolean resetCamera();
	boolean showDialog(int id, String speakerName, String messageText);
	boolean releaseActor(int id);
	int spawnActor(int typeId, int x, int y, int state);
	boolean startStage(int stage, int x, int y, int mode);
	boolean showBanner(int delay, String text);
	boolean runCommand(int command, int arg1, int arg2, int arg3, int arg4);
	boolean handleTextEvent(int event, int index, int unused1, int unused2);
	boolean simulateKey(int key);
	boolean focusOnActor(int id);
	Object lookup(String name);
	int getConditionValue(String name);
}
