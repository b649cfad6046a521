/*
 * Sine and cosine lookups by whole degree, loaded once in the static initializer as 360 ints from
 * each of two resource files.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TrigTable
{
	private static int[] sinTable;
	private static int[] cosTable;
	
	static {
		try {
			sinTable = new int[360];
			cosTable = new int[360];
			
			DataInputStream sinIn = new DataInputStream( Runtime.getRuntime().getClass().getResourceAsStream("/res/math/stbl.bin"));
			DataInputStream cosIn = new DataInputStream( Runtime.getRuntime().getClass().getResourceAsStream("/res/math/ctbl.bin"));
			
			// A read error stops the load and leaves the later entries at 0.
			for (int i = 0; i < 360; i++) {
				sinTable[i] = sinIn.readInt();
				cosTable[i] = cosIn.readInt();
			}
			
			sinIn.close();
			cosIn.close();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	public static int sin(int angle)
	{
		// angle must be 0-359; nothing wraps it.
		return sinTable[angle];
	}
	
	public static int cos(int angle)
	{
		return cosTable[angle];
	}
}
