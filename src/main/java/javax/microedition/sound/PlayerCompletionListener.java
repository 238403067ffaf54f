/*
 * After each completed playback, returns a TempFilePlayer to state 300 and rewinds its
 * MediaPlayer, so the next start plays from the beginning.
 */
package javax.microedition.sound;

import android.media.MediaPlayer;

final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
	private TempFilePlayer player;
	
	PlayerCompletionListener(final TempFilePlayer player) {
		this.player = player;
	}
	
	@Override
	public final void onCompletion(MediaPlayer mp) {
		// back to the prefetched state and rewind
		this.player.state = 300;
		mp.seekTo(0);
	}
	

}
