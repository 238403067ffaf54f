/*
 * Plays a sound through an Android MediaPlayer that reads from a file in the app's private
 * storage. The constructor reuses a file of the given name if one exists, or else copies the input
 * stream into it, and then sets the file as the data source. The state field uses numeric codes. 0
 * means released or not yet prepared. 300 means prepared, as set by prefetch, pause and the
 * completion listener. 400 means playing. close releases the player and deletes its file, and
 * cleanTempFiles deletes leftover .tmp files.
 */
package javax.microedition.sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.dorverel.app.ResourceLoader;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TempFilePlayer implements SoundPlayer {
	
	private static final int bufferSize = 4096;
	/**
	 * The copy buffer is static, so every instance's constructor uses the same buffer.
	 */
	private static final byte[] readBuffer = new byte[bufferSize];

	private String fileName;
	
	/**
	 * Static, so one value applies to every player; when it is true, start rebuilds the data
	 * source before each play.
	 */
	private static boolean prefetched = false;

	/**
	 * Written directly by PlayerCompletionListener as well as by this class.
	 */
	public int state = 0;

	private MediaPlayer mediaPlayer = null;
	
	private boolean looping = false;
	
	protected TempFilePlayer(final String tempFile, final InputStream in) {
		this.fileName = tempFile;
		this.mediaPlayer = new MediaPlayer();
		this.mediaPlayer
				.setOnCompletionListener(new PlayerCompletionListener(this));

		try {
			// This succeeds only if the file already exists, for example from an earlier player
			// with the same name; the input stream is then left unread.
			FileInputStream tmp = ResourceLoader.getContext().openFileInput(tempFile);
			this.mediaPlayer.setDataSource(tmp.getFD());
			tmp.close();
		} catch (Exception e) {
			FileOutputStream tmpOut;
			try {
				tmpOut = ResourceLoader.getContext().openFileOutput(tempFile,
						Context.MODE_PRIVATE);
			} catch (Exception exc) {
				if (ResourceLoader.debugLog)
					Log.d("Player ERROR", "FileOutputStream FAILED!");
				// With no output stream nothing is copied, but loadSource is still tried and only
				// logs if it fails.
				tmpOut = null;
			}

			if (tmpOut != null) {
				try {
					int readCount = 0;

					while (true) {					
						readCount = in.read(readBuffer);										
						// read may return 0 without reaching the end; only -1 stops the loop.
						if (readCount >= 0) 
							tmpOut.write(readBuffer, 0,	readCount);					
						else
							break;
					}
					
					tmpOut.close();
				} catch (IOException ioe) {
					if (ResourceLoader.debugLog)
						Log.d("Player ERROR", "temp file creation FAILED");
				}
			}
			
			this.loadSource(tempFile);
		}
	}
	
	public static void cleanTempFiles(final Context appContext) {
		Log.d("CLEAN", "Cleaning temp files...");
		
		// search files in app folder and delete all .tmp files
		try {
			final String[] tmpFiles = appContext.fileList();
			if (tmpFiles != null) {
				for (int i = 0; i < tmpFiles.length; ++i) {
					System.out.println("file found: " + tmpFiles[i]);
					final String tmpName = tmpFiles[i];
					// Matches every name ending in .tmp, not only the SndDmp files from
					// PlayerFactory.
					if (tmpName != null && tmpName.endsWith(".tmp")) {
						if (appContext.deleteFile(tmpName))
							Log.d("CLEAN", "Cleaning temp file " + tmpName);
					}
						
				}
			}
		} catch (Exception e) {
			Log.e("CLEAN ERROR", "Error while cleaning temp files: " + e);
			e.printStackTrace();
		}
		
		Log.d("CLEAN", "Cleaning done.");
	}

	private void loadSource(final String tempFile) {
		try {
			FileInputStream tmp = ResourceLoader.getContext().openFileInput(tempFile);
			this.mediaPlayer.setDataSource(tmp.getFD());
			tmp.close();
		} catch (Exception e) {
			if (ResourceLoader.debugLog)
				Log.d("Player ERROR", "setDataSource FAILED");
		}
	}

	@Override
	public final Control getControl(final String controlType) {
	      // Only "VolumeControl" is recognised; any other name, null included, returns null.
	      if ("VolumeControl".equals(controlType))
	         return new VolumeControl(
	        		 ResourceLoader.getContext().getSystemService(Context.AUDIO_SERVICE));
	      else return null;
	}

	@Override
	public final void prefetch() {
		try {
			// MediaPlayer allows prepare only once per data source. A second call throws, and the
			// exception is only logged, so state stays as it was.
			mediaPlayer.prepare();
			this.state = 300;
		} catch (Exception e) {
			if (ResourceLoader.debugLog)
				Log.d("Player ERROR", "Prefetch FAILED. don't call it more than ONCE!");
		}
	}
	
	@Override
	public final void setLooping(final int loop) {
		// Once looping is on, a count above 1 is ignored, while -1 or any count of 1 or less still
		// applies. setLooping(3) turns looping on, and a later setLooping(0) turns it off.
		if ( (!looping) || (loop <= 1) ) {
	      if (loop == -1) {
	         looping = true;
	         this.mediaPlayer.setLooping(true);
	      }
	      else if (loop > 1) {
	         looping = true;
	         this.mediaPlayer.setLooping(true);
	      }
	      else {
	         looping = false;
	         this.mediaPlayer.setLooping(false);
	      }
		}
	}
	
	@Override
	public final void start() {
		if (mediaPlayer != null) {
			try {
				if (prefetched == false) {
					// Without the static flag, prefetch runs only when state is below 300, so a
					// prepared or playing player starts directly.
					if (this.state < 300) {
						this.prefetch();
					}
				}
				else {
					// With the flag set, the player is reset and reloaded from the file before
					// every start.
					this.mediaPlayer.reset();
					this.loadSource(this.fileName);
					this.mediaPlayer.prepare();
				}

				this.mediaPlayer.start();
				this.state = 400;
			} catch (Exception e) {
				if (ResourceLoader.debugLog)
					Log.e("Sound Wrapper", "Player has not been Prefetched");
			}
		}
		else if (ResourceLoader.debugLog)
			Log.e("Sound Wrapper", " Trying to play a NULL PLAYER!");
	}

	@Override
	public final void pause() {
		this.looping = false;
		if (mediaPlayer.isPlaying()) {
			this.mediaPlayer.pause();
		}
		else {
			// A player that is not playing is reset and prepared again from the file, so a later
			// start plays from the beginning.
			mediaPlayer.reset();
			this.loadSource(this.fileName);
			try {
				this.mediaPlayer.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Set to 300 even if prepare failed.
		this.state = 300;
	}

	@Override
	public final void deallocate() {
		try {
			this.mediaPlayer.release();
			this.looping = false;
			this.state = 0;
		} catch (Exception e) {
			if (ResourceLoader.debugLog)
				Log.e("Sound Player", "player.deallocate() FAILED");
		}
	}

	@Override
	public final void close() {
		try {
			this.looping = false;
			this.mediaPlayer.release();

			this.state = 0;
			
		    final Context appContext = ResourceLoader.getContext();
			// Removes the file from private storage, so a later player with the same name copies
			// its stream again.
			appContext.deleteFile(fileName);		      
				
			if (ResourceLoader.debugLog)
				Log.d("Player close",  "Deleted temp file " + fileName);			      
							
		} catch (Exception e) {
			if (ResourceLoader.debugLog)
				Log.e("Sound Player", "player.close() FAILED");
		}
	}

	@Override
	public final int getState() {
		return ((mediaPlayer != null) ? this.state : 0);
	}
}
