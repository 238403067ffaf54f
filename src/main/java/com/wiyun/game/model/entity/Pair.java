/*
 * Plain holder for two public, mutable string values, with no checks.
 */
package com.wiyun.game.model.entity;

public final class Pair {
	public String first;
	public String second;
}
