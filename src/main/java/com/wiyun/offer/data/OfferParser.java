package com.wiyun.offer.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads the numbers the offer page hands over as text, and the server's offer list.
 */
public final class OfferParser {

    private OfferParser() {
    }

    /** The coin value in an offer's name: its first run of digits, 0 when there is none. */
    public static int parseValue(String offerName) {
        if (offerName == null) {
            return 0;
        }
        int start = 0;
        while (start < offerName.length() && !Character.isDigit(offerName.charAt(start))) {
            start++;
        }
        int end = start;
        while (end < offerName.length() && Character.isDigit(offerName.charAt(end))) {
            end++;
        }
        try {
            return end > start ? Integer.parseInt(offerName.substring(start, end)) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The commission type, 0 when the text is not a number. */
    public static int parseCommission(String commission) {
        try {
            return Integer.parseInt(commission.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The offers of a JSON array. */
    public static List<Offer> parseOffers(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<Offer> offers = new ArrayList<Offer>();
        for (int i = 0; i < array.length(); i++) {
            offers.add(Offer.fromJson(array.getJSONObject(i)));
        }
        return offers;
    }
}
