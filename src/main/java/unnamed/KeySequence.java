/*
 * Records the last six mapped key presses as digits and checks them against a fixed set of
 * six-digit codes. addKey fills a six-slot ring and wipes it after more than 5 seconds without a
 * key. matchPattern then reports which code, if any, the slots spell.
 */
package unnamed;

public final class KeySequence
{
	private static int[] history = new int[6];
	private static long lastTime;
	private static int cursor;
	private static final int[] patterns = { 191928, 282837, 373746, 464655, 513795, 646473, 737382, 828291 };
	
	public static void reset()
	{
		clearHistory();
	}
	
	public static boolean addKey(int keyState)
	{
		int mapped;
		
		// Maps key bits to digits 0-9.
		switch (keyState) {
			case 1: {
				mapped = 4;
				break;
			}
			case 2: {
				mapped = 6;
				break;
			}
			case 4: {
				mapped = 2;
				break;
			}
			case 8: {
				mapped = 8;
				break;
			}
			case 512: {
				mapped = 0;
				break;
			}
			case 1024: {
				mapped = 1;
				break;
			}
			case 4096: {
				mapped = 3;
				break;
			}
			case 32768: {
				mapped = 7;
				break;
			}
			case 131072: {
				mapped = 9;
				break;
			}
			default: {
				mapped = -1;
				break;
			}
		}
		
		// The timeout is checked before the return for unmapped keys, so even an ignored key can
		// clear a stale sequence.
		if (System.currentTimeMillis() - lastTime > 5000L) {
			clearHistory();
		}
		
		if (mapped < 0) return false;
		
		history[cursor] = mapped;
		cursor = ++cursor % history.length;
		lastTime = System.currentTimeMillis();
		
		return true;
	}
	
	public static int matchPattern()
	{
		int val = 0;
		
		// Slots are read from 0 to 5, not from the cursor, so a code matches when six keys follow
		// a clear. Example: digits 1, 2, 3, 4, 5, 6 give 123456.
		for (int i = 0; i < history.length; i++) {
			val *= 10;
			val += history[i];
		}
		
		for (int i = 0; i < patterns.length; i++) {
			if (val == patterns[i]) {
				clearHistory();
				return i;
			}
		}
		
		return -1;
	}
	
	private static void clearHistory()
	{
		cursor = 0;

		for (int i = 0; i < history.length; i++) {
			history[i] = 0;
		}
	}
}
