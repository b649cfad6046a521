/*
 * Growable object array: add appends and enlarges the store by growStep slots when it is full, and
 * get returns null for any index outside 0..size-1.
 */
package unnamed;

public final class ObjectList
{
	private int capacity = 10;
	private int growStep = 10;
	private Object[] items;
	private int size = 0;
	
	public final void add(Object obj)
	{
		boolean done = false;
		
		while (!done) {
			if (size < capacity) {
				items[size++] = obj;
				done = true;
			}
			else {
				// Example: the eleventh add grows the store from 10 slots to 20.
				Object[] newArray = new Object[capacity + growStep];
				System.arraycopy(items, 0, newArray, 0, capacity);
				items = null;
				items = newArray;
				capacity += growStep;
			}
		}
	}
	
	public final Object get(int index)
	{
		if (size <= 0 || index < 0 || index >= size) {
			return null;
		}
		else {
			return items[index];
		}
	}
	
	public final int size()
	{
		return size;
	}
	
	public ObjectList(int initialSize, int step)
	{
		items = new Object[capacity];
	}
}
