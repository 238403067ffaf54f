/*
 * Joins numbered video fragments from the app's assets into one file, then plays that file full
 * screen in its own activity. When playback ends or the screen is touched, it starts a game
 * activity found by class name and closes. The state is static and shared: extractFrames sets
 * videoPath, isVideoReady reports it, and launch passes it to the activity as the "video_name"
 * extra. So extractFrames must run before launch. The finished flag is set on completion or by
 * markFinished and read through isFinished.
 */
package javax.microedition.midlet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class JYVideoView extends Activity implements MediaPlayer.OnCompletionListener {

	private static boolean finished = false;
	private static String videoPath = null;
	/**
	 * The most fragments joined; also the size of the stream array.
	 */
	private static int frameCount = 10;
	
	private VideoView videoView;
	private RelativeLayout layout;

	public static void launch(final Context context) {
	
		try {
			Intent intent = new Intent(context,
					javax.microedition.midlet.JYVideoView.class);
			// videoPath is still null if extraction failed or never ran, and the activity then
			// gets a null extra.
			intent.putExtra("video_name", videoPath);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public static void extractFrames(final Context context, final String appName, 
			final String videoFragFormat, final String videoFolder, final String videoTmpName) {
		// Any null or blank argument clears videoPath, so isVideoReady then reports false.
		if ( (appName == null) || (appName.trim().equals("")) || (videoFragFormat == null) || (videoFragFormat.trim().equals("")) ||
				(videoFolder == null) || (videoFolder.trim().equals("")) || (videoTmpName == null) || (videoTmpName.trim().equals("")) ) {
			videoPath = null;
			return;
		}
		
		final File videoFile = new File(videoFolder+"/"+videoTmpName);
		// A file left by an earlier run is reused as it is; its contents are not checked.
		if (videoFile.exists()) {
			videoPath = videoFile.getAbsolutePath();
		}
		else {
			try {
				
				new File(videoFolder).mkdirs();
				
				final int BUFFER_SIZE = 128;
				final byte[] buff = new byte[BUFFER_SIZE];
				final InputStream[] in = new InputStream[frameCount];
				FileOutputStream out = null;
				
				// join the numbered asset fragments into one video file
				for ( int count = 0; count < frameCount; count++) {
					
					try {
						// Fragment names are appName + index + videoFragFormat: appName "intro"
						// with format ".mp4" gives intro0.mp4, intro1.mp4 and so on, up to
						// intro9.mp4.
						in[count] = context.getAssets().open(appName + count + videoFragFormat);
					} catch (Exception e) {
						// The first missing fragment ends the join and later indexes are not
						// tried, so fragments must be numbered without gaps from 0.
						Log.e("Warning", "no more video frag file " + count);
						break;
					}

					// The output file is only created once a fragment has opened.
					if(out == null) {
						videoFile.createNewFile();						
						out = new FileOutputStream(videoFile);			
					}
					
					int r = 0;					
					// Copies in 128-byte chunks until read returns 0 or less.
					while ((r = in[count].read(buff)) > 0)
						out.write(buff, 0, r);

					in[count].close();
				}
				
				// out is still null only when fragment 0 could not be opened.
				if (out == null) {
					videoPath = null;
					return;
				}
				
				out.close();
				
				videoPath = videoFile.getAbsolutePath();
			} catch (IOException ex) {
				ex.printStackTrace();
				// Any I/O failure during the copy leaves the video marked as not ready.
				videoPath = null;
			}
		}
	}
	
	public static boolean isVideoReady() {
		return (videoPath != null);
	}
	
	public static boolean isFinished() {
		
		return finished;
	}
	
	
	public static void markFinished() {
		
		finished = true;
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		
		// Set before the game lookup, so isFinished reports true even if that lookup fails.
		finished = true;
		
         try {
         // start the game activity
	        Class gameClass = Class.forName("com.dorverel.app.PLZFTZJ.JoinGame");
	        startActivity( new Intent(this, gameClass) );
		} catch (Exception e) {
			e.printStackTrace();
			Log.w("NULL","not found Game Activity class");
		}
         finish();
	

		
		System.out.println("============== START  GAME ===================");

	}
	
	
	
	
	
	@Override
	 public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	     Intent launchIntent = getIntent();
	     String videoName =      launchIntent.getStringExtra("video_name");

		System.out.println("----------------- playVideo ----------------");
		
		// Both fields start as null on a new instance, so a fresh activity takes the else branch
		// and builds the view.
		if(layout!=null) {
			videoView.start();
			videoView.requestFocus();
		} else {
			layout = new RelativeLayout(JYVideoView.this);
			
			try {
				if(videoView!=null) {
					videoView.start();
					videoView.requestFocus();
				} else {
					videoView = new VideoView(JYVideoView.this);
					videoView.setOnCompletionListener(this);
					// The extra is parsed as a URI, so an absolute file path becomes a path-only
					// URI.
					videoView.setVideoURI(Uri.parse(videoName));
					videoView.start();
					videoView.requestFocus();
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					videoView.setLayoutParams(params);
				}
			} catch (Exception e) {
				Log.e("MyVideoView", e.getMessage(), e);
				// If the VideoView was never built, playback is skipped and the completion path
				// goes straight to the game.
				if (videoView == null) {
					this.onCompletion(null);
					return;
				}
				else videoView.stopPlayback();
		    }
			layout.addView(videoView);
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Android requires requestWindowFeature before setContentView, which is why the
			// content view is set last.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			setContentView(layout);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();	
		videoView.stopPlayback();
		videoView = null;
		this.layout = null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(videoView!=null) videoView.pause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (videoView!=null) {
			videoView.start();
			videoView.requestFocus();
		}
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent evt){
		super.onTouchEvent(evt);		
		// Lifting a finger skips the rest of the video and takes the same path as a natural end;
		// the null player argument is not used.
		if(evt.getAction()==MotionEvent.ACTION_UP) {
			videoView.stopPlayback();
			onCompletion(null);
		}
		// Returns true on every touch event, so the activity handles all of them.
		return true;
	}
}
