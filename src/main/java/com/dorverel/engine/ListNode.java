/*
 * Singly linked node that pairs a fixed int key with a replaceable value.
 */
package com.dorverel.engine;

final class ListNode {
   public ListNode next;
   public final int key;
   public Object value;

   public ListNode(int key, Object value) {
      this.key = key;
      this.value = value;
   }
}
