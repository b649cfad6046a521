/*
 * Random int helpers over an instance generator and a shared static one, both seeded from the
 * clock.
 */
package unnamed;

import java.util.Random;

public final class RandomUtil
{
	private Random random = new Random();
	private static Random sharedRandom = new Random();
	
	static {
		sharedRandom.setSeed( System.currentTimeMillis());
	}
	
	public RandomUtil()
	{
		random.setSeed( System.currentTimeMillis());
	}
	
	public final int nextInt(int bound)
	{
		int value = random.nextInt();
		
		if (value < 0) {
			value = -value;
		}
		
		return value % bound;
	}
	
	public static int sharedNextInt(int bound)
	{
		int value = sharedRandom.nextInt();
		
		if (value < 0) {
			value = -value;
		}
		
		return value % bound;
	}
	
	public static int sharedNextTrit(int count)
	{
		// This is the remainder of a signed int, so the result runs from -2 to 2.
		return sharedRandom.nextInt() % 3;
	}
	
	public static int nextRange(int min, int max)
	{
		if (min <= 0 || max <= 0) {
			throw new IllegalArgumentException();
		}
		
		int range = max - min;
		int value = sharedRandom.nextInt();
		
		// Example: min 2 and max 5 take remainders by 4. A remainder of 3 gives 5, while 0 gives
		// -2 and -1 gives -3.
		if (value % (range + 1) > 0) {
			return value % (range + 1) + min;
		}
		
		return value % (range + 1) - min;
	}
}
