/*
 * Declares no methods, so implementing it adds no obligations.
 */
package com.wiyun.offer;

public interface OfferListener {
}
