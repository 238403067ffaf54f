/*
 * Holds an int array and a string array, each copied in when set, and hands instances out through
 * obtain. When pooling is on and the static 200-slot stack is not empty, obtain pops the most
 * recently stored instance and clears its slot; otherwise it creates a new one. A reused instance
 * keeps whatever arrays it held before.
 */
package com.dorverel.engine;

public final class PooledArrays {
   private static boolean poolEnabled = true;
   private static PooledArrays[] pool = new PooledArrays[200];
   private static int poolCount = 0;
   private int[] ints;
   private String[] strings;

   public static PooledArrays obtain() {
      PooledArrays pa;
      if (poolEnabled) {
         if (poolEnabled) {
            if (poolCount > 0) {
               pa = pool[poolCount - 1];
               pool[poolCount - 1] = null;
               --poolCount;
               return pa;
            } else {
               pa = new PooledArrays();
               return pa;
            }
         } else {
            pa = new PooledArrays();
            return pa;
         }
      } else {
         pa = new PooledArrays();
         return pa;
      }
   }

   public final int getInt(int index) {
      return this.ints[index];
   }

   public final void setInt(int index, int value) {
      this.ints[index] = value;
   }

   /**
    * Stores a copy, so later changes to the caller's array do not show here, while getInts returns
    * the stored array itself.
    */
   public final void setInts(int[] ints) {
      int len = ints.length;
      this.ints = new int[len];
      System.arraycopy(ints, 0, this.ints, 0, len);
   }

   public final void setStrings(String[] strings) {
      int len = strings.length;
      this.strings = new String[len];
      System.arraycopy(strings, 0, this.strings, 0, len);
   }

   public final int[] getInts() {
      return this.ints;
   }

   public final String getString(int index) {
      return this.strings == null ? null : this.strings[index];
   }

   public final String[] getStrings() {
      return this.strings;
   }
}
