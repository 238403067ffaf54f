package com.dorverel.app.TSXCTZB;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
