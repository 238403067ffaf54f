/*
 * Declares an empty public class that has no fields or methods.
 */
package com.dorverel.engine;

public class Placeholder {}
