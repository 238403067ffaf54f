/*
 * Maps int keys to non-null objects by separate chaining: buckets holds singly linked ListNode
 * chains, and a key's bucket is the key with its sign bit cleared, masked when the table length is
 * a power of two and taken modulo otherwise. put grows the table through rehash before inserting
 * once size*100/length exceeds loadFactor, and put, remove, clear and rehash all drop the array
 * cached by keys(). keys() and values list entries in bucket order, then chain order.
 */
package com.dorverel.engine;

public final class IntHashMap {
   private int[] keysCache;
   private int size;
   private final boolean isPowerOfTwo;
   private ListNode[] buckets;
   private final int loadFactor;

   @Override
   public final String toString() {
      // Sizes the buffer at 23 characters per entry as a starting guess.
      StringBuffer sb = new StringBuffer(this.size * 23);
      sb.append(super.toString()).append("{\n");
      Object[] vals = this.values();

      for(int i = 0; i < vals.length; ++i) {
         sb.append(vals[i]);
         sb.append('\n');
      }

      sb.append('}');
      return sb.toString();
   }

   private Object[] values() {
      Object[] result = new Object[this.size];
      int idx = 0;

      for(int i = 0; i < this.buckets.length; ++i) {
         for(ListNode e = this.buckets[i]; e != null; e = e.next) {
            result[idx] = e.value;
            ++idx;
         }
      }

      return result;
   }

   // Doubles the bucket table and moves every entry to its new bucket
   private void rehash() {
      this.keysCache = null;
      int newSize;
      // A table of length n grows to 2n, or to 2n - 1 when not a power of two, so 21 buckets
      // become 41 and then 81.
      if (this.isPowerOfTwo) {
         newSize = this.buckets.length << 1;
      } else {
         newSize = (this.buckets.length << 1) - 1;
      }

      ListNode[] newTable = new ListNode[newSize];

      for(int i = 0; i < this.buckets.length; ++i) {
         ListNode next;
         for(ListNode entry = this.buckets[i]; entry != null; entry = next) {
            int hash;
            if (this.isPowerOfTwo) {
               // Going from 21 to 41 buckets, key 50 moves from bucket 8 to bucket 9.
               hash = entry.key & Integer.MAX_VALUE & newTable.length - 1;
            } else {
               hash = (entry.key & Integer.MAX_VALUE) % newTable.length;
            }

            // Moved entries join the tail, so entries landing in the same bucket keep their
            // relative order.
            if (newTable[hash] != null) {
               ListNode last;
               for(last = newTable[hash]; last.next != null; last = last.next) {
               }

               last.next = entry;
            } else {
               newTable[hash] = entry;
            }

            // The old successor is read before the link is cut, so the walk goes on through the
            // old chain and the moved node ends its new one.
            next = entry.next;
            entry.next = null;
         }
      }

      this.buckets = newTable;
   }

   public final Object get(int key) {
      int hash;
      if (this.isPowerOfTwo) {
         hash = key & Integer.MAX_VALUE & this.buckets.length - 1;
      } else {
         hash = (key & Integer.MAX_VALUE) % this.buckets.length;
      }

      ListNode e = this.buckets[hash];
      if (e != null) {
         do {
            if (e.key == key) {
               Object val = e.value;
               return val;
            }

            e = e.next;
         } while(e != null);

         return null;
      } else {
         return null;
      }
   }

   public final Object put(int key, Object value) {
      this.keysCache = null;
      // Null values are rejected with an exception whose message names both key and value.
      if (value == null) {
         throw new IllegalArgumentException("HashMap cannot accept null key [" + key + "] or value [" + value + "].");
      } else {
         // Checked with the size before this insert, even when the key is already present: at 21
         // buckets, size 16 gives 1600/21 = 76, above 75, so the table grows.
         if (this.size * 100 / this.buckets.length > this.loadFactor) {
            this.rehash();
         }

         int hash;
         if (this.isPowerOfTwo) {
            hash = key & Integer.MAX_VALUE & this.buckets.length - 1;
         } else {
            hash = (key & Integer.MAX_VALUE) % this.buckets.length;
         }

         ListNode e = this.buckets[hash];
         if (e != null) {
            ListNode last;
            do {
               last = e;
               // An existing key keeps its node; the old value is returned and size is unchanged.
               if (last.key == key) {
                  Object previous = last.value;
                  last.value = value;
                  return previous;
               }

               e = last.next;
            } while(e != null);

            last.next = new ListNode(key,value);
            ++this.size;
            return null;
         } else {
            e = new ListNode(key,value);
            this.buckets[hash] = e;
            ++this.size;
            return null;
         }
      }
   }

   public final void clear() {
      this.keysCache = null;

      // The table keeps its current length; only the chains are dropped.
      for(int i = 0; i < this.buckets.length; ++i) {
         this.buckets[i] = null;
      }

      this.size = 0;
   }

   public final Object remove(int key) {
      this.keysCache = null;
      int hash;
      if (this.isPowerOfTwo) {
         hash = key & Integer.MAX_VALUE & this.buckets.length - 1;
      } else {
         hash = (key & Integer.MAX_VALUE) % this.buckets.length;
      }

      ListNode e = this.buckets[hash];
      if (e != null) {
         ListNode last = null;

         // Walks the chain while tracking the predecessor; a null predecessor means the match is
         // the chain head.
         for(; e.key != key; e = e.next) {
            ListNode next = e.next;
            if (next == null) {
               return null;
            }

            last = e;
         }

         if (last == null) {
            this.buckets[hash] = e.next;
         } else {
            last.next = e.next;
         }

         --this.size;
         return e.value;
      } else {
         return null;
      }
   }

   /**
    * The returned array is the cache itself, so every caller shares it until the next put, remove,
    * clear or rehash.
    */
   public final int[] keys() {
      int idx = 0;
      if (this.keysCache == null) {
         this.keysCache = new int[this.size];

         for(int i = 0; i < this.buckets.length; ++i) {
            for(ListNode e = this.buckets[i]; e != null; e = e.next) {
               this.keysCache[idx] = e.key;
               ++idx;
            }
         }

         return this.keysCache;
      } else {
         return this.keysCache;
      }
   }

   /**
    * The loop stops at 32, the first power of two not below 21, so isPowerOfTwo is false and
    * indexing uses modulo over 21 buckets.
    */
   private IntHashMap() {
      int capacity;
      for(capacity = 1; 21 > capacity; capacity <<= 1) {
      }

      this.isPowerOfTwo = capacity == 21;
      this.buckets = new ListNode[21];
      this.loadFactor = 75;
   }

   /**
    * Delegates to the private constructor, giving 21 buckets and a load factor of 75.
    */
   public IntHashMap(byte tag) {
      this();
   }
}
