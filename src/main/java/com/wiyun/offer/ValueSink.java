/*
 * Public setters with empty bodies: each call accepts its argument and stores or changes nothing.
 */
package com.wiyun.offer;

public class ValueSink {
    public void setKey(String name) {
    }
    public void setName(String name) {
    }
    public void setTag(String tag) {
    }
    public void setFlag(int flag) {
    }
    public void setPage(int page) {
    }
    public void setOffset(int offset) {
    }
    public void setLimit(int limit) {
    }
}
