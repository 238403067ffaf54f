/*
 * Adds nothing beyond the _ID and _COUNT column names inherited from BaseColumns.
 */
package com.wiyun.offer;

import android.provider.BaseColumns;

public interface OfferDbColumns extends BaseColumns {
}
