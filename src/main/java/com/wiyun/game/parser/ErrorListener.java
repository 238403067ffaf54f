/*
 * Single-method callback that is handed a KeyValueStore through onError.
 */
package com.wiyun.game.parser;

public interface ErrorListener {
    void onError(KeyValueStore store);
}
