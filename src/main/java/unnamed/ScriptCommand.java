/*
 * Executes one script step chosen by type, reading its arguments from the step's numbered text
 * fields and passing them to the context. A return of true means the step is complete; false keeps
 * it pending. Steps may keep local variables in the vars table, and counter is per-step state that
 * reset clears.
 */
package unnamed;

import java.util.Hashtable;

public final class ScriptCommand extends ScriptEntry
{
	private int counter;
	
	public final boolean execute( ScriptContext ctx, Hashtable vars)
	{
		// Every Integer.parseInt on a field throws NumberFormatException if that field is not a
		// number.
		switch (type) {
			case 0: {
				int id = Integer.parseInt( getField(0));
				int x = Integer.parseInt( getField(1));
				int y = Integer.parseInt( getField(2));
				
				// A negative id means the actor id comes from the variable named in field 3, such
				// as the id stored by a spawn step.
				if (id < 0) {
					id = resolveValue( ctx, vars, getField(3));
				}
				
				int mode = Integer.parseInt( getField(4));
				
				return ctx.moveActor( id, x, y, mode);
			}
			case 1: {
				int id = Integer.parseInt( getField(0));
				// Field 1 is repacked so that its bits 14 and 15 become bits 30 and 31.
				int frame = packFlags( Integer.parseInt( getField(1)));
				
				if (id < 0) {
					id = resolveValue( ctx, vars, getField(2));
				}
				
				return ctx.setActorFrame( id, frame);
			}
			case 2: {
				int state = Integer.parseInt( getField(0));
				int ref = Integer.parseInt( getField(1));
				int amount = Integer.parseInt( getField(2));
				
				if (amount < 0) {
					amount = resolveValue( ctx, vars, getField(3));
				}
				
				return ctx.setWaiting( state);
			}
			case 3: {
				int mode = Integer.parseInt( getField(0));
				int x = Integer.parseInt( getField(1));
				int y = Integer.parseInt( getField(2));
				
				return ctx.moveCamera( mode, x, y);
			}
			case 4: {
				return ctx.resetCamera();
			}
			case 5: {
				int char1 = Integer.parseInt( getField(0));
				int char2 = Integer.parseInt( getField(1));
				int char3 = Integer.parseInt( getField(2));
				int char4 = Integer.parseInt( getField(3));
				int char5 = Integer.parseInt( getField(4));
				return false;
			}
			case 6: {
				int id = Integer.parseInt( getField(0));
				String speakerName = getField(1);
				String text = getField(2);
				
				return ctx.showDialog( id, speakerName, text);
			}
			case 7: {
				int id = Integer.parseInt( getField(0));
				int type2 = Integer.parseInt( getField(1));
				
				if (id < 0) {
					id = resolveValue( ctx, vars, getField(2));
				}
				
				return ctx.releaseActor( id);
			}
			case 8: {
			int typeId = Integer.parseInt( getField(0));
			int x = Integer.parseInt( getField(1));
			int y = Integer.parseInt( getField(2));
			int state = packFlags( Integer.parseInt( getField(3)));
			int unused = Integer.parseInt( getField(4));
			
			int result = ctx.spawnActor(typeId, x, y, state);
			
			// A nonempty field 5 names a local variable that receives the spawned id, for later
			// steps whose id field is negative.
			if (getField(5).length() > 0) {
				Integer val = new Integer(result);
					vars.put( getField(5), val);
				}
				
				// A negative value from spawnActor counts as failure.
				return result >= 0;
			}
			case 9: {
				int ax = Integer.parseInt( getField(0));
				int ay = Integer.parseInt( getField(1));
				int bx = Integer.parseInt( getField(2));
				int by = Integer.parseInt( getField(3));
				int mask = Integer.parseInt( getField(4));
				
				return false;
			}
			case 10: {
				int stage = Integer.parseInt( getField(0));
				int x = Integer.parseInt( getField(1));
				int y = Integer.parseInt( getField(2));
				int mode = Integer.parseInt( getField(3));
				
				return ctx.startStage( stage, x, y, mode);
			}
			case 11: {
				int mode = Integer.parseInt( getField(0));
				int delay = Integer.parseInt( getField(1));
				String text = getField(2);
				
				return ctx.showBanner( delay, text);
			}
			case 12: {
				int command = Integer.parseInt( getField(0));
				int arg1 = Integer.parseInt( getField(1));
				int arg2 = Integer.parseInt( getField(2));
				int arg3 = Integer.parseInt( getField(3));
				int arg4 = Integer.parseInt( getField(4));
				
				return ctx.runCommand( command, arg1, arg2, arg3, arg4);
			}
			case 17: {
				// Types 17 and 18 complete at once.
				int row = Integer.parseInt( getField(0));
				return true;
			}
			case 18: {
				int index = Integer.parseInt( getField(0));
				int unused = 0;
				return true;
			}
			case 19: {
				return false;
			}
			case 20: {
				int row = Integer.parseInt( getField(0));
				return false;
			}
			case 21: {
				int event = Integer.parseInt( getField(0));
				int index = Integer.parseInt( getField(1));
				int unused1 = Integer.parseInt( getField(2));
				int unused2 = Integer.parseInt( getField(3));
				
				return ctx.handleTextEvent( event, index, unused1, unused2);
			}
			case 22: {
				int key = Integer.parseInt( getField(0));
				
				return ctx.simulateKey(key);
			}
			case 23: {
				int threshold = Integer.parseInt( getField(0));
				
				// Counts calls since reset. Example: threshold 3 returns false three times, then
				// true on the fourth call and every call after.
				return counter++ >= threshold;
			}
			case 24: {
				int id = Integer.parseInt( getField(0));
				
				if (id < 0) {
					id = resolveValue( ctx, vars, getField(1));
				}
				
				return ctx.focusOnActor(id);
				}
			case 26: {
				// Sets the variable to 0, replacing any value it held.
				vars.put( getField(0), new Integer(0));
				return true;
			}
			case 27: {
				vars.remove( getField(0));
				return true;
			}
			case 28: {
			String key = getField(0);
			
			int existing = resolveValue(ctx, vars, key);
			
			int val = Integer.parseInt( getField(1));
			
			return false;
			}
			case 29: {
				String key = getField(0);
				int newVal = Integer.parseInt( getField(1));
				
				// Only an existing variable is updated; a missing one is not created, and the step
				// stays pending.
				if (vars.containsKey(key)) {
					vars.remove(key);
					vars.put(key, new Integer(newVal));
					return true;
				}
				return false;
			}
			// Unlisted types, such as 13-16 and 25, never complete.
			default: {
				return false;
			}
		}
	}
	
	public final void reset()
	{
		// Lets a replayed wait step (type 23) count again from zero.
		counter = 0;
	}
	
	// Keeps the low 12 bits and moves bits 15 and 14 up by 16 positions.
	private static int packFlags(int v)
	{
		// Example: 0xC123 gives 0x123 | 0x80000000 | 0x40000000 = 0xC0000123; bits 12 and 13 are
		// dropped.
		int result = v & 4095;
		
		result |= (v & 0x8000) << 16;
		
		return result | (v & 0x4000) << 16;
	}
	
	// Looks the key up in the context first, then in the local variables; -1 if neither holds an Integer.
	private static int resolveValue(ScriptContext ctx, Hashtable vars, String key)
	{
		Object obj = ctx.lookup(key);
		
		// Values in the context win; a non-Integer there falls through to the local table.
		if (obj != null && obj instanceof Integer) {
			return ((Integer)obj).intValue();
		}
		
		if ((obj = vars.get(key)) != null && obj instanceof Integer) {
			return ((Integer)obj).intValue();
		}
		
		return -1;
	}
	
	/**
	 * Fields are parsed on each execute call, not here.
	 */
	public ScriptCommand(int cmdType, String params)
	{
		type = cmdType;
		data = params;
		counter = 0;
	}
}
