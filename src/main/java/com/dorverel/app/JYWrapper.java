/*
 * Loads /Config.ini into the static config and initialises key maps on construction, and exits the
 * app if either step throws. onStartApp creates one shared GameScreen and enters state "BEG" when
 * no state is set. On the first start it shows that screen and runs it on a new thread; later
 * starts and pauses reach the superclass only while that screen is waiting.
 */
package com.dorverel.app;

import android.widget.Toast;

import java.io.InputStream;

public class JYWrapper extends zGlobal {
	public static boolean started;
	static public IniFile config;
	public static JYWrapper instance;

	public JYWrapper() {
		instance = this;
		config = new IniFile();
		InputStream in = com.dorverel.engine.GameEngine.openResource(
				"/Config.ini");

		try {
			config.load(in);
			com.dorverel.engine.GameEngine.initKeyMaps();
		} catch (Exception e) {
			e.printStackTrace();
			onVisibilityChanged(true);
			exitApp();
		} finally {
			// Closes the stream on success or failure alike, and ignores errors from close.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public static int screenWidth;
	public static int screenHeight;
	/** Wrapper sound switch: the sound prompt state sets it; off, the wrapper loads no sounds. */
	public static boolean soundEnabled = true;

	/**
	 * Swallows superclass errors so that the constructor's failure path still reaches exitApp.
	 */
	@Override
	public void onVisibilityChanged(boolean visible) {
		try {
			super.onVisibilityChanged(visible);
		} catch (Exception e) {
		}
	}

	@Override
	public void onPauseApp() {
		Toast.makeText(this, "本游戏由【示例站】分享\n更多精彩尽在\nhttp://bbs.sample.example", 1)
				.show();
		if (null != thread) {
			if (gameThread.waiting)
				super.onPauseApp();
		}
	}

	@Override
	public void onStartApp() {
		Toast.makeText(this, "本游戏由【示例站】分享\n更多精彩尽在\nhttp://bbs.sample.example", 1)
				.show();
		if (gameThread == null) {
			gameThread = new GameScreen();
		}

		if (GameScreen.state == null) {
			GameScreen.state = "BEG";
			gameThread.enterState(GameScreen.state);
		}
		if (thread == null) {
			javax.microedition.canvas.Display2.getInstance(this)
					.setCurrent((javax.microedition.canvas.Displayable) gameThread);
			thread = new Thread(gameThread);
			thread.start();
		} else {
			if (gameThread.waiting) {
				try {
					super.onStartApp();
				} catch (Exception ex) {
				}
			}
		}
	}

	private Thread thread;
	private static GameScreen gameThread;

	/**
	 * These reach the superclass directly and skip the waiting checks in onPauseApp and
	 * onStartApp.
	 */
	public void callSuperPause() {
		super.onPauseApp();
	}

	public void callSuperStart() {
		try {
			super.onStartApp();
		} catch (Exception ex) {
		}
	}

}
