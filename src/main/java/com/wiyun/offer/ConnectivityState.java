package com.wiyun.offer;

/**
 * Whether the device is connected, as NetworkStateReceiver last saw it.
 */
final class ConnectivityState {

	boolean connected;
}
