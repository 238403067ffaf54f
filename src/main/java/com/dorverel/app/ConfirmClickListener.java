/*
 * On confirm, auto-saves when no hero has been saved yet and the chapter number is from 1 to 20,
 * then marks the engine as stopped.
 */
package com.dorverel.app;

import android.content.DialogInterface;
import com.dorverel.engine.GameEngine;

final class ConfirmClickListener implements DialogInterface.OnClickListener {

	private zGlobal app;

	ConfirmClickListener(zGlobal app) {
		this.app = app;
	}

	public final void onClick(DialogInterface dialog, int whichButton) {
		if ((!MainGame.hasSavedHero) && (MainGame.getChapterNo() > 0) && (MainGame.getChapterNo() <= 20)) {
			MainGame.autoSave();
		}
		GameEngine.markStopped();
	}
}
