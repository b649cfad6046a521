/*
 * Plays one resource at a time through MIDP Player objects. play stops whatever is current, then
 * builds a player for the indexed path, sets its volume and loop count and starts it. stop halts,
 * frees and forgets the current player.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class MediaSoundPlayer extends SoundPlayer
{
	MediaSoundPlayer(int count)
	{
		super.count = count;
		currentIndex = -1;
		players = new Player[count];
	}
	
	protected final boolean setResources(String[] paths)
	{
		resourcePaths = paths;
		ready = false;
		return true;
	}
	
	public final void play(int index, int loopCount)
	{
		// With zero volume nothing plays, and the current sound keeps going.
		if (volume <= 0) return;
		
		if (currentIndex >= 0) {
			stop();
		}
		
		InputStream stream = null;
		try {
			stream = openStream(index);
			
			// The MIME type follows the first extension found, checked in the order .mid, .wav,
			// .amr, .mp3.
			players[index] = Manager.createPlayer( stream, resourcePaths[index].indexOf(".mid") >= 0 ? "audio/midi" : (resourcePaths[index].indexOf(".wav") >= 0 ? "audio/x-wav" : (resourcePaths[index].indexOf(".amr") >= 0 ? "audio/amr" : (resourcePaths[index].indexOf(".mp3") >= 0 ? "audio/mpeg" : "audio/unknow"))));
			// Set once the player exists, so that stop releases it even when a later step throws;
			// if creation throws it stays -1, because stop has already cleared it.
			currentIndex = index;
			
			players[index].realize();
			players[index].prefetch();
			
			VolumeControl vc = (VolumeControl)players[index].getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(volume);
			}
			
			players[index].setLoopCount(loopCount);
			players[index].start();
			
			stream.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			if (stream != null) {
				try {
					stream.close();
				}
				catch (IOException closing) {
				}
			}
		}
	}
	
	public final void stop()
	{
		try {
			if (isPlaying()) {
				players[currentIndex].stop();
				
				// Spins until the player leaves STARTED, so the release below acts on a stopped
				// player.
				while (players[currentIndex].getState() == Player.STARTED) {
					System.out.println("wait..");
				}
			}
			
			// Runs even when nothing was started, which frees a player whose setup threw after it
			// was created.
			if (currentIndex >= 0 && players[currentIndex] != null) {
				players[currentIndex].deallocate();
				players[currentIndex].close();
				players[currentIndex] = null;
			}
			
			currentIndex = -1;
		}
		catch (MediaException ex) {
			ex.printStackTrace();
		}
	}
}
