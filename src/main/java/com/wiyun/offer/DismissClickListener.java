/*
 * On click, removes the stored layout from the window manager synchronously; the layout must still
 * be attached, or the window manager throws IllegalArgumentException.
 */
package com.wiyun.offer;

import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

final class DismissClickListener implements View.OnClickListener {
    private final WindowManager windowManager;
    private final LinearLayout layout;

    DismissClickListener(WindowManager windowManager,
            LinearLayout layout) {
        this.windowManager = windowManager;
        this.layout = layout;
    }

    @Override
    public final void onClick(View v) {
        windowManager.removeViewImmediate(layout);
    }
}
