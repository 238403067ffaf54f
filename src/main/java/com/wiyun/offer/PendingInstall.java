/*
 * Holder pairing a package name with an intent and a long timestamp.
 */
package com.wiyun.offer;

import android.content.Intent;

final class PendingInstall {
    String packageName;
    Intent intent;
    long timestamp;
}
