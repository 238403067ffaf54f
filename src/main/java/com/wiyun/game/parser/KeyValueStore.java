/*
 * Mutable record of public fields plus a flat key/value string array, which findValue scans
 * linearly, returning the first match or null.
 */
package com.wiyun.game.parser;

public final class KeyValueStore {
    public int code;
    public int subCode;
    public boolean flag;
    public Object payload;
    public Object extra;
    public int arg1;
    public int arg2;
    // Alternating key/value entries: key at even index, value at the following odd index
    public String[] pairs;
    public long time;
    public boolean enabled = true;
    public boolean consumed = false;

    public final String findValue(String key) {
        if (this.pairs != null) {
            // The length - 1 bound skips a trailing unpaired key; for length 3, only index 0 is
            // checked.
            for (int i = 0; i < this.pairs.length - 1; i += 2) {
                if (this.pairs[i].equals(key)) {
                    return this.pairs[i + 1];
                }
            }
        }
        return null;
    }
}
