/*
 * Creates sound players backed by a temp file named from the stream's hash code: a hash of 12345
 * gives SndDmp12345.tmp.
 */
package javax.microedition.sound;

import android.util.Log;

import java.io.InputStream;

public final class PlayerFactory {
	
	private static int instanceCount = 0;
	
	public static SoundPlayer createPlayer(final InputStream in) {		
		// Creates the player using a temp file
		final String tempFileName = new String("SndDmp" + in.hashCode() + ".tmp");
		final SoundPlayer player = new TempFilePlayer(tempFileName, in);
		Log.d("Player createPlayer", "created temp file '" + tempFileName + "' for sound");

		return player;
	}

}
