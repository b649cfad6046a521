/*
 * A script step that runs its children side by side. Each call executes every child that has not
 * yet finished, and the step completes once all of them have returned true.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ParallelCommand extends ScriptEntry
{
	public Vector children;
	public boolean[] done;
	
	public final boolean execute(ScriptContext ctx, Hashtable vars)
	{
		int total = children.size();
		int completed = 0;
		
		for (int i = 0; i < total; i++) {
			ScriptEntry child = (ScriptEntry)children.elementAt(i);
			
			// done is allocated by reset(), which EventScript.load calls.
			if (done[i]) {
				++completed;
				continue;
			}
			
			// A finished child is marked and skipped on later calls until reset.
			if (child.execute(ctx, vars)) {
				done[i] = true;
				++completed;
			}
		}
		
		if (completed >= total) {
			return true;
		}
		
		return false;
	}
	
	public final void reset()
	{
		int size = children.size();
		ScriptEntry child = null;
		// Sized to the children present now, so children added later need another reset.
		done = new boolean[size];
		
		for (int i = 0; i < size; i++) {
			child = (ScriptEntry)children.elementAt(i);
			child.reset();
		}
	}
	
	public ParallelCommand(int cmdType, String params)
	{
		type = cmdType;
		data = params;
		children = new Vector( 10,  10);
	}
}
