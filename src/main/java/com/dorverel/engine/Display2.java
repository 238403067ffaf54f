/*
 * GameEngine subclass adding only a constructor that forwards both arguments.
 */
package com.dorverel.engine;

public class Display2 extends GameEngine {
	public Display2(Object first, Object second) {
		super(first, second);
	}
}
