package unnamed;

import java.util.Hashtable;

/**
 * One node of a .s2n script; data holds its comma-separated fields.
 */
public abstract class ScriptEntry
{
	protected int type;
	protected String data;
	
	public abstract boolean execute(ScriptContext ctx, Hashtable vars);
	
	public abstract void reset();
	
	// Empty fields are kept, so "1,,2" has an empty field 1.
	protected final String getField(int index)
	{
		return DrawUtil.split( data, ',')[index];
	}
}
