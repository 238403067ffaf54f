/*
 * Callback interface with a single method that receives an int value.
 */
package com.dorverel.app;

public abstract interface ValueListener
{
	public abstract void onValue(int v);
}
