/*
 * Callback interface with one method that accepts or rejects an int value.
 */
package com.dorverel.engine;

public abstract interface Filter {
	public abstract boolean accept(int value);
}
