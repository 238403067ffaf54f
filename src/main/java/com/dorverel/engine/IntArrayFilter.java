/*
 * Callback that judges an int array, returning true to accept it.
 */
package com.dorverel.engine;

public interface IntArrayFilter {
   boolean accept(int[] values);
}
