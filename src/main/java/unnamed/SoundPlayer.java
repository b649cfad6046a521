/*
 * Base for sound playback. It holds one Player slot per resource path, the index of the current
 * one (-1 for none) and a volume shared by every play. create always returns a MediaSoundPlayer,
 * whatever mode is passed.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class SoundPlayer
{
	protected int count;
	protected int currentIndex;
	protected Player[] players;
	protected String[] resourcePaths;
	protected boolean ready;
	/**
	 * VolumeControl level, on a scale of 0-100; play skips everything at 0 or below.
	 */
	protected int volume = 80;
	
	public static final SoundPlayer create(int mode, String[] paths)
	{
		SoundPlayer player = new MediaSoundPlayer(paths.length);
		player.setResources(paths);
		
		return player;
	}
	
	protected final InputStream openStream(int index)
	{
		InputStream stream = null;
		
		try {
			// A thrown exception is printed and null is returned.
			stream = getClass().getResourceAsStream(resourcePaths[index]);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return stream;
	}
	
	public final void resetVolume(int level)
	{
		// Always restores level 80, whatever level is, and applies it only to a player that is
		// currently started.
		volume = 80;
		
		if (isPlaying()) {
			VolumeControl vc = (VolumeControl)players[currentIndex].getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(volume);
			}
		}
	}
	
	public final boolean isPlaying()
	{
		// Reports false when there is no current index or the slot is empty, and true only while
		// the player is STARTED.
		if (currentIndex < 0 || players[currentIndex] == null) return false;
		if (players[currentIndex].getState() == Player.STARTED) return true;
		
		return false;
	}
	
	public final int getCurrentIndex()
	{
		return currentIndex;
	}
	
	protected abstract boolean setResources(String[] paths);
	
	public abstract void play(int index, int loopCount);
	
	public abstract void stop();
}
