/*
 * Static drawing helpers for a 240x320 MIDP screen: text wrapped by pixel width and paged by line,
 * outlined text, numbers drawn from sprite frames, a delimiter split, and a solid fill drawn
 * through drawRGB in bands of 20 rows. Only the fill keeps state, in one lazily created pixel
 * buffer.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DrawUtil
{
	/**
	 * Shared by every fillRegion call: 4800 pixels, which is 20 full rows of 240.
	 */
	private static int[] buffer;
	
	public static boolean drawWrappedText(Graphics g, String text, int startLine, int totalVisible, int x, int y, int maxWidth, int lineSpacing, boolean enableTrim, int colorA, int colorB)
	{
		boolean finished = false;
		int start = 0;
		int end = 0;
		int lineCount = 0;
		int total = text.length();
		
		while (end < total && totalVisible > 0) {
			int lineEnd = end + 1;
			
			// Extends the line until it would reach maxWidth.
			for (; lineEnd < total; lineEnd++) {
				int lineWidth = x + g.getFont().substringWidth( text, end, lineEnd - end);
				
				// Lines break at any character, not at spaces; stepping back one keeps the drawn
				// line narrower than maxWidth.
				if (lineWidth >= x + maxWidth) {
					lineEnd--;
					break;
				}
			}
			
			end = lineEnd;
			lineCount++;
			
			if (lineCount > startLine) {
				// Anchor 20 is TOP|LEFT, so y is the top edge of the line.
				g.drawSubstring( text, start, end - start, x, y, 20);
				y += lineSpacing;
				totalVisible--;
			}
			
			start = end;
		}
		
		if (end >= total) {
			finished = true;
		}
		
		return finished;
	}
	
	public static void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int colorA, int colorB)
	{
		// The eight one-pixel offsets in colorA form the outline; colorB is drawn last so it sits
		// on top.
		g.setColor(colorA);
		g.drawString( text, x, y - 1, anchor);
		g.drawString( text, x - 1, y - 1, anchor);
		g.drawString( text, x - 1, y, anchor);
		g.drawString( text, x - 1, y + 1, anchor);
		g.drawString( text, x, y + 1, anchor);
		g.drawString( text, x + 1, y + 1, anchor);
		g.drawString( text, x + 1, y, anchor);
		g.drawString( text, x + 1, y - 1, anchor);
		g.setColor(colorB);
		g.drawString( text, x, y, anchor);
	}
	
	// Draws the digits right to left, ending at x; returns the leftmost x drawn.
	public static int drawNumber(Graphics g, TileSprite sprite, int baseFrame, int x, int y, int value, boolean rightAlign)
	{
		int leftX = 0;
		
		if (value < 0) {
			value = 0;
		}
		
		// Ten passes cover every int digit, and a value of 0 still draws one 0 frame. Example: 305
		// draws 5, then 0, then 3, each to the left of the last.
		for (int i = 0; i < 10; i++) {
			int digit = value % 10;
			value /= 10;
			
			x -= sprite.getFrameWidth( baseFrame + digit);
			leftX = x;
			
			sprite.drawFrame( g, x, y, baseFrame + digit, 0);
			
			if (value == 0) {
				break;
			}
		}
		
		return leftX;
	}
	
	public static void clearScreen(Graphics g, int x, int y, int width, int height, int condition)
	{
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
	}
	
	public static String[] split(String text, int delimiter)
	{
		Vector parts = new Vector();
		int start = 0;
		
		// Empty pieces are kept: "a,,b" gives a, an empty string and b, and text without the
		// delimiter gives a one-element array.
		for (int sep = -1; (sep = text.indexOf( delimiter, start)) >= 0; start = sep + 1) {
			parts.addElement(text.substring( start, sep));
		}
		
		parts.addElement(text.substring(start));
		
		String[] result = new String[parts.size()];
		parts.copyInto( result);
		
		return result;
	}
	
	public static void fillRegion(Graphics g, int x, int y, int width, int height, int color)
	{
		if (buffer == null) {
			buffer = new int[4800];
		}
		
		for (int i = 0; i < 4800; i++) {
			buffer[i] = color;
		}
		
		// Each drawRGB call paints blockSize = 20 rows, and the last band is trimmed. Example: y
		// 10 with height 45 draws rows 10-29, then 30-49, then 50-54.
		int blockSize = buffer.length / 240;
		
		g.setClip( 0, y, 240, height);
		
		for (int row = y; row < y + height; row += blockSize) {
			if (row + blockSize > y + height) {
				blockSize = y + height - row;
			}
			
			g.drawRGB( buffer, 0, 240, 0, row, 240, blockSize, true);
		}
	}
}
