/*
 * Listens for connectivity broadcasts and copies whether the reported network is connected into
 * the connected flag of its ConnectivityState owner.
 */
package com.wiyun.offer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkStateReceiver extends BroadcastReceiver {
	
	private ConnectivityState owner;

	NetworkStateReceiver(ConnectivityState owner) {
		this.owner = owner;
	}

	public final void onReceive(Context context, Intent intent) {
		boolean isConnected = false;
		NetworkInfo ni = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

		if ((ni != null) && (ni.isConnected())) {
            isConnected = true;
		}

		// A missing network extra counts as disconnected, and the flag is written only when the
		// state changes.
		if (this.owner.connected == isConnected) return;
		
		this.owner.connected = isConnected;
	}
}
