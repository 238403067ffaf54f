/*
 * Orders NameValuePairs by name ignoring case, so "b" sorts after "A". Values are never compared,
 * and a null name throws.
 */
package com.wiyun.offer;

import java.util.Comparator;

import org.apache.http.NameValuePair;

final class NameValueComparator implements Comparator {
    public final int compare(Object obj1, Object obj2) {
        NameValuePair nvp1 = (NameValuePair) obj1;
        NameValuePair nvp2 = (NameValuePair) obj2;

        return nvp1.getName().compareToIgnoreCase(nvp2.getName());
    }
}
