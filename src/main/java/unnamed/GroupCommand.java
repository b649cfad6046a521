/*
 * A script step guarded by a comparison. Once a call passes the test the group is open, and from
 * then on each call runs the children in order, returning true once all of them have completed.
 */
package unnamed;

import java.util.Hashtable;

public final class GroupCommand extends ScriptEntry
{
	public ObjectList children;
	private int index;
	private boolean started;
	
	public final boolean execute(ScriptContext ctx, Hashtable vars)
	{
		// The test is made only until it passes once; reset re-arms it.
		if (!started) {
			String varName = getField(0);
			int cmp = Integer.parseInt( getField(1));
			int threshold = Integer.parseInt( getField(2));
			
			int value = ctx.getConditionValue( varName);
			boolean pass;
			
			// Codes 0-5 are >, <, >=, <=, == and !=; any other code never passes. Example: code 2
			// with value 5 and threshold 5 passes.
			switch (cmp) {
				case 0: {
					pass = value > threshold;
					break;
				}
				case 1: {
					pass = value < threshold;
					break;
				}
				case 2: {
					pass = value >= threshold;
					break;
				}
				case 3: {
					pass = value <= threshold;
					break;
				}
				case 4: {
					pass = value == threshold;
					break;
				}
				case 5: {
					pass = value != threshold;
					break;
				}
				default: {
					pass = false;
					break;
				}
			}
			
			if (!pass) {
				return false;
			}
		}
		
		started = true;
		int total = children.size();
		
		// Runs children in order, resuming at the first one that has not yet completed.
		for (int i = index; i < total; i++) {
			ScriptEntry child = (ScriptEntry)children.get(i);
			
			if (!child.execute(ctx, vars)) {
				break;
			}
			++index;
		}
		
		// A group with no children completes on the same call that passes the test.
		if (index >= total) {
			return true;
		}
		
		return false;
	}
	
	public final void reset()
	{
		index = 0;
		started = false;
		int count = children.size();
		
		ScriptEntry child = null;
		
		for (int i = 0; i < count; i++) {
			child = (ScriptEntry)children.get(i);
			child.reset();
		}
	}
	
	public GroupCommand(int cmdType, String params)
	{
		type = cmdType;
		data = params;
		children = new ObjectList( 10,  10);
	}
}
