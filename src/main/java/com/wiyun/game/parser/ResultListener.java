/*
 * Single-method callback that is handed a KeyValueStore through onResult.
 */
package com.wiyun.game.parser;

public interface ResultListener {
    void onResult(KeyValueStore store);
}
