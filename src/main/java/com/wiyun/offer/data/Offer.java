package com.wiyun.offer.data;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One offer of the offer wall (also called AppOffer): an app to download, install or launch for
 * coins. value is the coin value, commission how the offer pays (above 1: on launch).
 */
public class Offer {

    private String id;
    private String name;
    private String clickUrl;
    private String packageName;
    private String apkUrl;
    private int value;
    private int commission;
    private int version;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getCommission() {
        return commission;
    }

    public void setCommission(int commission) {
        this.commission = commission;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /** The offers as a JSON array for the page's wioffer_response. */
    public static String toJson(List<Offer> offers) throws JSONException {
        JSONArray array = new JSONArray();
        for (Offer offer : offers) {
            JSONObject o = new JSONObject();
            o.put("id", offer.id);
            o.put("name", offer.name);
            o.put("click_url", offer.clickUrl);
            o.put("package_name", offer.packageName);
            o.put("apk_url", offer.apkUrl);
            o.put("value", offer.value);
            o.put("commission", offer.commission);
            o.put("version", offer.version);
            array.put(o);
        }
        return array.toString();
    }

    /** An offer from one element of the server's offers array. */
    static Offer fromJson(JSONObject o) {
        Offer offer = new Offer();
        offer.id = o.optString("id", null);
        offer.name = o.optString("name", null);
        offer.clickUrl = o.optString("click_url", null);
        offer.packageName = o.optString("package_name", null);
        offer.apkUrl = o.optString("apk_url", null);
        offer.value = o.optInt("value");
        offer.commission = o.optInt("commission");
        offer.version = o.optInt("version");
        return offer;
    }
}
