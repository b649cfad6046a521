package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A .s2n script: short minStage, short maxStage, boolean once, short n, then n entries; an entry
 * is byte kind (0 command, 1 group, 2 parallel), byte type, UTF fields, and for kinds 1 and 2 a
 * short count of child entries.
 */
public class EventScript
{
	private String path;
	private int index;
	private ScriptContext context;
	private Hashtable vars = new Hashtable();
	private Vector entries = new Vector();
	private int current;
	private int minStage, maxStage;
	private boolean once;
	
	public EventScript(String path, int index, ScriptContext context, Hashtable translations)
	{
		this.path = path;
		this.index = index;
		this.context = context;
	}
	
	// A missing or short file leaves the entries read so far.
	public final void load()
	{
		try {
			DataInputStream in = GameScreen2.openDataStream( path, index);
			minStage = in.readShort();
			maxStage = in.readShort();
			once = in.readBoolean();
			
			for (int n = in.readShort(); n > 0; n--) {
				entries.addElement(readEntry( in));
			}
			in.close();
		}
		catch (Exception e) {
			System.out.println("script " + path + ": " + e);
		}
		reset();
	}
	
	private static ScriptEntry readEntry(DataInputStream in) throws IOException
	{
		int kind = in.readByte();
		int cmdType = in.readByte();
		String params = in.readUTF();
		
		if (kind == 1) {
			GroupCommand group = new GroupCommand( cmdType, params);
			for (int k = in.readShort(); k > 0; k--) {
				group.children.add(readEntry( in));
			}
			return group;
		}
		if (kind == 2) {
			ParallelCommand parallel = new ParallelCommand( cmdType, params);
			for (int k = in.readShort(); k > 0; k--) {
				parallel.children.addElement(readEntry( in));
			}
			return parallel;
		}
		return new ScriptCommand( cmdType, params);
	}
	
	// Runs the entries in order from the first unfinished one; true once all have completed.
	public final boolean run()
	{
		while (current < entries.size()) {
			if (!((ScriptEntry)entries.elementAt(current)).execute( context, vars)) {
				return false;
			}
			++current;
		}
		return true;
	}
	
	public final void reset()
	{
		current = 0;
		vars.clear();
		
		for (int i = 0; i < entries.size(); i++) {
			((ScriptEntry)entries.elementAt(i)).reset();
		}
	}
	
	// The stage range is inclusive at both ends.
	public final boolean isInStageRange(int stage)
	{
		return stage >= minStage && stage <= maxStage;
	}
	
	// True for a script that fires once: ScriptManager records its id in firedIds.
	public final boolean firesOnce()
	{
		return once;
	}
}
