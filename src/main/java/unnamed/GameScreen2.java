package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class GameScreen2 implements Screen, InputState
{
	private int width;
	private int height;
	private SplashScreen splash;
	private int stage;
	private boolean finished;
	
	/**
	 * Stage 0 creates the splash, stage 1 draws it until it finishes, and stage 2 marks the
	 * screen finished; the first frame shows only the white fill.
	 */
	public final void paint(Graphics g)
	{
		g.setClip(0, 0, width, height);
		g.setColor( 16777215);
		g.fillRect(0, 0, width, height);
		
		if (stage == 0) {
			splash = SplashScreen.create( 3, this, 1, width, height, null);
			stage++;
		}
		else if (stage == 1) {
			splash.render(g);
			
			if (splash.isFinished()) {
				splash = null;
				stage++;
			}
		}
		
		if (stage >= 2) {
			finished = true;
		}
	}
	
	public final void refresh()
	{
	}
	
	public final boolean isClosed()
	{
		return finished;
	}
	
	public final void handleKey(KeyQueue input)
	{
	}
	
	public final void setClosed(boolean closed)
	{
		finished = closed;
	}
	
	public final int getKeyState()
	{
		return KeyQueue.getInstance().getKeyState();
	}
	
	public GameScreen2(int screenWidth, int screenHeight)
	{
		// The area is always 240x320, whatever the arguments are.
		width = 240;
		height = 320;
		stage = 0;
	}
	
	// The first byte is sign-extended, the rest are taken unsigned.
	public static int readBigEndian(byte[] buffer, int offset, int byteCount)
	{
		// Example: bytes {0xFF, 0x01} give -256 | 1 = -255; byteCount should be 1 to 4.
		int result = 0;
		
		for (int i = 0; i < byteCount; i++) {
			int shifted = result << 8;
			
			if (i == 0) {
				result = shifted | buffer[i + offset];
			}
			else {
				result = shifted | buffer[i + offset] & 255;
			}
		}
		
		return result;
	}
	
	// The last (most significant) byte is sign-extended, the rest are taken unsigned.
	public static int readLittleEndian(byte[] buffer, int offset, int byteCount)
	{
		// Example: bytes {0x34, 0x12} give 0x1234 = 4660.
		int result = 0;
		
		for (int i = byteCount - 1; i >= 0; i--) {
			int shifted = result << 8;
			
			if (i == byteCount - 1) {
				result = shifted | buffer[i + offset];
			}
			else {
				result = shifted | buffer[i + offset] & 255;
			}
		}
		
		return result;
	}
	
	// With index >= 0, reads the entry table and skips ahead by the value stored for that entry.
	public static DataInputStream openDataStream(String path, int index) throws IOException
	{
		// The lookup goes through String's class, so a path without a leading "/" resolves
		// relative to java/lang.
		DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));

		if (index >= 0) {
			// Layout: an int count, then count ints. The value for the chosen entry is skipped
			// counting from the end of the table, and the whole table is always read first.
			int fileCount = in.readInt();
			int offset = 0;

			for (int i = 0; i < fileCount; i++) {
				int size = in.readInt();
				
				if (i == index) {
					offset = size;
				}
			}

			// skip may stop short of the offset; skipBytes repeats it until the offset is passed.
			in.skipBytes(offset);
		}

		return in;
	}
	
	public static String readHeaderText(String path, int[] outValues)
	{
		String result = null;

		try {
			byte[] buffer = null;
			InputStream in = path.getClass().getResourceAsStream(path);
			// available() may count less than the whole file, so the bytes are read to its end.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int b = in.read(); b >= 0; b = in.read()) {
				bytes.write(b);
			}
			buffer = bytes.toByteArray();
			in.close();
			
			// Header: bytes 0-1 little-endian, then four single bytes that are sign-extended, so
			// 0x80 and above read as negative.
			outValues[0] = readLittleEndian( buffer, 0, 2);
			outValues[1] = readLittleEndian( buffer, 2, 1);
			outValues[2] = readLittleEndian( buffer, 3, 1);
			outValues[3] = readLittleEndian( buffer, 4, 1);
			outValues[4] = readLittleEndian( buffer, 5, 1);
			
			// Byte length of the UTF-16LE text that follows the 8-byte header.
			int charCount = readLittleEndian( buffer, 6, 2) / 2;
			char[] chars = new char[charCount];
			
			for (int i = 0; i < charCount; i++) {
				// The sign extension of the high byte is harmless here because the char cast keeps
				// only the low 16 bits.
				chars[i] = (char)readLittleEndian( buffer, (i << 1) + 8, 2);
			}
			
			result = new String(chars);
			
			System.gc();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}
	
	public GameScreen2()
	{
	}
}
