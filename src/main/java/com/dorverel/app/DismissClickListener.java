/*
 * Dialog button handler whose only action is to dismiss the dialog that was clicked.
 */
package com.dorverel.app;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	private zGlobal app;

	DismissClickListener(zGlobal app) {
		this.app = app;
	}

	public final void onClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
	}
}
