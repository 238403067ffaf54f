/*
 * Turns the text body of a server reply into typed results stored on a KeyValueStore, with parse
 * as the only public entry point. The caller fills in flags and version before calling. A flags
 * value of 300 or more skips parsing and marks the reply as an error. Otherwise version picks a
 * case that either reads a few fields inline or passes the body to one of the private helpers.
 * Every helper first runs the body through toJsonObject, so a bare array and an object with an
 * items array are read the same way; most helpers put total_count into code and a List into tag.
 * After dispatch, a set enabled flag makes parse replace tag with a displayable error message.
 */
package com.wiyun.game.parser;

import android.text.TextUtils;

import com.wiyun.game.ResourceStrings;
import com.wiyun.game.model.entity.AppDetail;
import com.wiyun.game.model.entity.AppMessage;
import com.wiyun.game.model.entity.Achievement;
import com.wiyun.game.model.entity.Bulletin;
import com.wiyun.game.model.entity.ChallengeBundle;
import com.wiyun.game.model.entity.ChallengeOpponent;
import com.wiyun.game.model.entity.ChallengeResult;
import com.wiyun.game.model.entity.ChatMessage;
import com.wiyun.game.model.entity.ChatMessage2;
import com.wiyun.game.model.entity.ChatSession;
import com.wiyun.game.model.entity.Collection;
import com.wiyun.game.model.entity.Conversation;
import com.wiyun.game.model.entity.Entry;
import com.wiyun.game.model.entity.GameDefinition;
import com.wiyun.game.model.entity.GameEntry;
import com.wiyun.game.model.entity.GameUpdateInfo;
import com.wiyun.game.model.entity.ItemCategory;
import com.wiyun.game.model.entity.Leaderboard;
import com.wiyun.game.model.entity.LoginMethod;
import com.wiyun.game.model.entity.Notification2;
import com.wiyun.game.model.entity.Pair;
import com.wiyun.game.model.entity.PlayerStats;
import com.wiyun.game.model.entity.PointExchange;
import com.wiyun.game.model.entity.ProfileInfo;
import com.wiyun.game.model.entity.Product;
import com.wiyun.game.model.entity.RankEntry;
import com.wiyun.game.model.entity.Topic;
import com.wiyun.game.model.entity.User;
import com.wiyun.game.model.entity.UserAccount;
import com.wiyun.game.model.entity.UserCompletion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and keeps no state between calls, so each call works only on the body
 * and the KeyValueStore passed to it.
 */
public final class ResponseParser {

    /**
     * Version 29. Builds each ChatMessage field by field instead of through a fromJson factory. An
     * item is kept only when both id and user_id are non-empty. For example, an element with an id
     * but no user_id is dropped, while code still reports the server's total_count.
     */
    private static void parseMessages(String result, KeyValueStore response) throws JSONException {
        final JSONObject resultJson = toJsonObject(result);
        // optInt falls back to 0, so a body without total_count gives code 0 even when items has
        // entries.
        response.code = resultJson.optInt("total_count");
        ChatMessage x;
        final JSONArray itemsJson = resultJson.optJSONArray("items");
        final List<ChatMessage> l = new ArrayList<ChatMessage>();
        if (itemsJson != null) {
            final int count = itemsJson.length();
            JSONObject item;
            for (int i = 0; i < count; ++i) {
                // getJSONObject throws if an element is not an object. That aborts the whole list,
                // leaves the tag unassigned and, through parse, flags the response as an error.
                item = itemsJson.getJSONObject(i);
                x = new ChatMessage();
                String tmp = item.optString("id");
                final String userId = item.optString("user_id");
                // TextUtils.isEmpty treats both null and the empty string as empty, and optString
                // returns an empty string for an absent key, so a missing field is rejected here
                // too.
                if (TextUtils.isEmpty(tmp) || TextUtils.isEmpty(userId)) x = null;
                else {
                    x.setId(tmp);
                    x.setUserId(userId);
                    tmp = item.optString("username");
                    x.setUsername(tmp);
                    tmp = item.optString("avatar");
                    x.setAvatar(tmp);
                    x.setPoint(item.optInt("point"));
                    tmp = item.optString("message");
                    x.setMessage(tmp);
                    x.setSentTime(item.optLong("sent"));
                    tmp = item.optString("gender");
                    // Only a gender of F or f marks the sender as female; M, an empty string or
                    // any other value leaves it false.
                    x.setFemale("F".equalsIgnoreCase(tmp));
                }
                if (x != null) l.add(x);
            }
        }
        // The list is assigned even when empty, so a body without items yields an empty list
        // rather than an error.
        response.tag = l;
    }

    /**
     * Shared by versions 10, 11 and 12. Each entry's rank comes from its position in the array,
     * not from a field the server sends.
     */
    private static void parseRankList(String result, KeyValueStore response) throws JSONException {
        final JSONObject resultJson = toJsonObject(result);
        response.code = resultJson.optInt("total_count");
        final List<RankEntry> l = new ArrayList<RankEntry>();
        RankEntry x;
        final JSONArray itemsJson = resultJson.optJSONArray("items");
        if (itemsJson != null) {
            final int count = itemsJson.length();
            for (int i = 0; i < count; ++i) {
                x = RankEntry.fromJson(itemsJson.getJSONObject(i));
                if (x != null) {
                    // The rank is i + 1, taken before the null filter, so a skipped element still
                    // uses up its position. If element 1 parses to null, elements 0 and 2 get
                    // ranks 1 and 3, leaving a gap.
                    x.setRank(i + 1);
                    l.add(x);
                }
            }
        }
        response.tag = l;
    }

    /**
     * Version 9. Unlike the other list helpers, an empty result counts as a failure here: a
     * missing items key, an empty array, or items that all parse to null all end with enabled set.
     */
    private static void parseNamedListOrError(String result, KeyValueStore response) throws JSONException {
        final JSONObject resultJson = toJsonObject(result);
        Leaderboard x;
        final JSONArray itemsJson = resultJson.optJSONArray("items");
        final List<Leaderboard> l = new ArrayList<Leaderboard>();
        if (itemsJson != null) {
            final int count = itemsJson.length();
            for (int i = 0; i < count; ++i) {
                x = Leaderboard.fromJson(itemsJson.getJSONObject(i));
                if (x != null) {
                    l.add(x);
                }
            }
        }
        if (l.isEmpty()) {
            // Setting enabled hands the result to the final block of parse. On this path flags are
            // below 300 and tag is non-null, so that block replaces the placeholder text with the
            // msg value read again from the same body.
            response.enabled = true;
            response.tag = ResourceStrings.getString("wy_toast_server_error");
        } else response.tag = l;
    }

    // A bare JSON array is wrapped as {"items": [...]}
    private static JSONObject toJsonObject(String result) throws JSONException {
        JSONObject resultJson;
        // Only the first character is checked, so whitespace before the opening bracket sends the
        // text to the JSONObject constructor instead. A null result throws NullPointerException
        // here, which reaches the outer catch in parse.
        if (result.startsWith("[")) {
            final StringBuilder sb = new StringBuilder();
            // For example, the body [1,2] becomes {"items":[1,2]}, which the helpers then read
            // through optJSONArray("items").
            sb.append("{\"").append("items").append("\":").append(result).append('}');
            resultJson = new JSONObject(sb.toString());
        } else {
            // An empty or non-JSON body throws JSONException here; it passes up through each
            // helper's throws clause and is caught in parse.
            resultJson = new JSONObject(result);
        }
        return resultJson;
    }

    /**
     * Reads flags and version from the response and writes results into tag, and for some versions
     * into code, payload or retries; enabled serves as the failure flag. Exceptions raised while
     * parsing are caught and turned into enabled, and the final block then swaps tag for an error
     * message wherever it can.
     */
    public static void parse(String result, KeyValueStore response) {
        try {
            // status codes of 300 and above are errors carrying the raw body
            if (response.flags >= 300) {
                // The raw body is kept so the final block can either read its msg field or, for a
                // 500, substitute the generic server error text.
                response.tag = result;
                response.enabled = true;
            } else {
                // A JSONException from any case is caught here and sets enabled. The tag
                // keeps whatever was assigned before the throw, and a list helper that fails
                // partway leaves it unassigned. Other exceptions, such as from a null body, reach
                // the outer catch and also set enabled.
                try {
                    // version selects the reply format. A value with no matching case falls to
                    // default and leaves the response as the caller set it.
                    switch (response.version) {
                        case 1: {
                            JSONObject json = toJsonObject(result);
                            // Case 1 yields only the user_id as a String, empty when the key is
                            // absent.
                            response.tag = json.optString("user_id");
                            if (response.tag == null) response.enabled = true;
                            break;
                        }
                        case 3:
                        case 4: {
                            JSONObject json = toJsonObject(result);
                            // When new is true, tag is the username String, defaulting to an empty
                            // string; otherwise tag is built from the items array.
                            if (json.optBoolean("new")) {
                                response.tag = json.optString("username", "");
                            } else {
                                final List<User> l = new ArrayList<User>();
                                User x;
                                final JSONArray itemsJson = json.optJSONArray("items");
                                if (itemsJson != null) {
                                    final int count = itemsJson.length();
                                    for (int i = 0; i < count; ++i) {
                                        x = User.fromJson(itemsJson.getJSONObject(i));
                                        if (x != null) {
                                            l.add(x);
                                        }
                                    }
                                }
                                // An empty user list collapses to an empty String. Callers
                                // therefore get a String both when new is true and when nothing
                                // parsed, and get a List of User only when at least one user
                                // parsed.
                                if (l.isEmpty()) {
                                    response.tag = "";
                                } else {
                                    response.tag = l;
                                }
                            }
                            break;
                        }
                        case 5: {
                            JSONObject json = toJsonObject(result);
                            // A null from User.fromJson is the only failure signal here. The final
                            // block then sees a null tag and substitutes the server error string.
                            response.tag = User.fromJson(json);
                            if (response.tag == null) response.enabled = true;
                            break;
                        }
                        case 6: {
                            JSONObject json = toJsonObject(result);
                            UserAccount u = new UserAccount();
                            final String sessionKey = json.optString("session_key");
                            // session_key decides whether the account is valid. Without it no
                            // UserAccount is kept and tag ends up null, which the final block
                            // turns into the server error text.
                            if (TextUtils.isEmpty(sessionKey)) u = null;
                            else {
                                u.setUserId(json.optString("user_id"));
                                u.setUsername(json.optString("username"));
                                u.setPoint(json.optInt("point"));
                                u.setAvatar(json.optString("avatar"));
                                u.setLastAppId(json.optString("last_app_id"));
                                u.setLastAppName(json.optString("last_app_name"));
                                u.setSessionKey(sessionKey);
                                u.setBindEmail(json.optString("bind_email"));
                                u.setBindMobile(json.optString("bind_mobile"));
                                u.setItemsSig(json.optString("items_sig"));
                                u.setPlatform(json.optString("platform"));
                                // brand and last_app_platform have explicit defaults. The other
                                // fields fall back to an empty string or 0 through optString,
                                // optInt and optLong.
                                u.setBrand(json.optString("brand", "unknown"));
                                u.setLastLogin(json.optLong("last_login"));
                                String lastAppPlatform = json.optString("last_app_platform", "android");
                                // A single value is wrapped in a one-element array and a comma
                                // list is split. For example, a,b gives {a, b} and an absent field
                                // gives {android}. String.split drops trailing empty pieces, so a,
                                // gives {a}.
                                if (lastAppPlatform.indexOf(',') == -1)
                                    u.setLastAppPlatforms(new String[]{lastAppPlatform});
                                else u.setLastAppPlatforms(lastAppPlatform.split(","));
                            }
                            response.tag = u;
                            if (response.tag == null) response.enabled = true;
                            break;
                        }
                        case 8:
                            // Case 8 gives the caller both the parsed ProfileInfo in tag and the
                            // untouched body text in payload.
                            response.tag = ProfileInfo.fromJson(toJsonObject(result));
                            response.payload = result;
                            if (response.tag == null) response.enabled = true;
                            break;
                        case 9:
                            // Any empty or failed result from this helper surfaces through enabled
                            // rather than as an empty list.
                            parseNamedListOrError(result, response);
                            break;
                        case 10:
                        case 11:
                        case 12:
                            parseRankList(result, response);
                            break;
                        case 13:
                            // Unlike most single-object cases, a null RankEntry leaves enabled
                            // clear, so the caller receives a null tag with no error.
                            response.tag = RankEntry.fromJson(toJsonObject(result));
                            break;
                        case 17:
                            // Only the rank number is kept, in code, and tag is not assigned. A
                            // missing rank reads as 0.
                            response.code = toJsonObject(result).optInt("rank");
                            break;
                        case 19:
                            response.tag = User.fromJson(toJsonObject(result));
                            if (response.tag == null) response.enabled = true;
                            break;
                        case 23:
                            // tag becomes the avatar String, or an empty string when the key is
                            // absent.
                            response.tag = toJsonObject(result).optString("avatar");
                            break;
                        case 26:
                            parseUserCountList(result, response);
                            break;
                        case 27:
                            parseUserList(result, response);
                            break;
                        case 28:
                            parseUserItems(result, response);
                            break;
                        case 29:
                            parseMessages(result, response);
                            break;
                        case 36:
                        case 77:
                            // Versions 36 and 77 share one reply format and both yield a counted
                            // Product list.
                            parseProducts(result, response);
                            break;
                        case 37:
                            // Version 37 takes only one Product from the same items layout that
                            // versions 36 and 77 read as a list.
                            parseFirstProduct(result, response);
                            break;
                        case 38:
                            parseAppMessages(result, response);
                            break;
                        case 43:
                        case 44:
                            // Versions 43 and 44 share the Achievement list format.
                            parseAchievements(result, response);
                            break;
                        case 45:
                            parseUserCompletions(result, response);
                            break;
                        case 48:
                            parseBulletins(result, response);
                            break;
                        case 50:
                            parsePlayerStats(result, response);
                            break;
                        case 52:
                            parseChallengeBundles(result, response);
                            break;
                        case 53:
                            parseChallengeResults(result, response);
                            break;
                        case 54:
                            parseCollection(result, response);
                            break;
                        case 55:
                            response.tag = GameDefinition.fromJson(toJsonObject(result));
                            if (response.tag == null) response.enabled = true;
                            break;
                        case 62:
                            parseConversations(result, response);
                            break;
                        case 64:
                            parseTopicList(result, response);
                            break;
                        case 68:
                            parseAppPointList(result, response);
                            break;
                        case 69:
                            parseUserTotalList(result, response);
                            break;
                        case 70:
                            parseUnreadChats(result, response);
                            break;
                        case 71:
                            parseChatMessage2List(result, response);
                            break;
                        case 73:
                            response.tag = ChatMessage2.fromJson(toJsonObject(result));
                            if (response.tag == null) response.enabled = true;
                            break;
                        case 74:
                            parseNotifications(result, response);
                            break;
                        case 76: {
                            JSONObject jo = toJsonObject(result);
                            // GameUpdateInfo is filled entirely through opt accessors, so missing
                            // keys become 0 or an empty string. Only a body that is not JSON at
                            // all leads to an error in this case.
                            GameUpdateInfo gui = new GameUpdateInfo();
                            gui.setFeaturedGameUpdateTime(jo.optLong("featured_game_update_time"));
                            gui.setRecommendedGameUpdateTime(jo.optLong("recommended_game_update_time"));
                            gui.setFriendGameCount(jo.optInt("friend_game_count"));
                            gui.setFeaturedGameIcon(jo.optString("featured_game_icon"));
                            gui.setRecommendedGameIcon(jo.optString("recommended_game_icon"));
                            gui.setFriendGameIcon(jo.optString("friend_game_icon"));
                            gui.setPopularGameIcon(jo.optString("popular_game_icon"));
                            gui.setDeveloperAppIcon(jo.optString("developer_app_icon"));
                            response.tag = gui;
                            if (response.tag == null) response.enabled = true;
                            break;
                        }
                        case 78:
                            response.tag = AppDetail.fromJson(toJsonObject(result));
                            if (response.tag == null) response.enabled = true;
                            break;
                        case 82:
                            // The order id is returned as a String; an absent key gives an empty
                            // string and no error.
                            response.tag = toJsonObject(result).optString("order_id");
                            break;
                        case 83:
                        case 84:
                        case 85:
                            // Versions 83, 84 and 85 all reduce to a single redirect_url String.
                            response.tag = toJsonObject(result).optString("redirect_url");
                            break;
                        case 86:
                            parseGameList(result, response);
                            break;
                        case 87:
                            // A null GameEntry is passed through without setting enabled, as in
                            // case 13 and case 89.
                            response.tag = GameEntry.fromJson(toJsonObject(result));
                            break;
                        case 88:
                            parsePointExchanges(result, response);
                            break;
                        case 89:
                            response.tag = Entry.fromJson(toJsonObject(result));
                            break;
                        case 90:
                            parseTypedList(result, response);
                            break;
                        case 91: {
                            JSONObject json = toJsonObject(result);
                            // Only the first transaction id is used. With a missing or empty
                            // array, tag keeps the value it had on entry, while payload still
                            // becomes the restore Boolean, false when absent.
                            JSONArray arr = json.optJSONArray("transaction_id");
                            if (arr != null && arr.length() > 0) {
                                response.tag = arr.optString(0);
                            }
                            response.payload = json.optBoolean("restore");
                            break;
                        }
                        case 93:
                        case 94:
                            parseDataList(result, response);
                            break;
                        case 97:
                            parseAuthMethods(result, response);
                            break;
                        case 98:
                            // The body is passed through unparsed, so this case cannot raise a
                            // JSONException and a non-JSON body is still a success.
                            response.tag = result;
                            break;
                        case 99:
                            // tag becomes the msg String, or an empty string when it is absent.
                            response.tag = toJsonObject(result).optString("msg");
                            break;
                        case 100: {
                            JSONObject o = toJsonObject(result);
                            Pair p = new Pair();
                            // Both values are stored as Strings; optString converts a numeric JSON
                            // value to its text form, so 12 becomes "12".
                            p.first = o.optString("wicoins");
                            p.second = o.optString("honor");
                            response.tag = p;
                            break;
                        }
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    response.enabled = true;
                }
            }
        } catch (Exception e) {
            response.enabled = true;
        }
        // Turns a failed response into display text. A null tag or a flags value of exactly 500
        // gets the generic server error string. Any other failure re-reads the body and uses its
        // msg, so a 404 body {"msg":"gone"} leaves tag as gone.
        if (response.enabled) {
            if (response.tag == null || response.flags == 500) {
                response.tag = ResourceStrings.getString("wy_toast_server_error");
            } else {
                try {
                    // A body without msg makes tag an empty string. A body that is not JSON throws
                    // here and tag keeps its earlier value, which for flags of 300 or more is the
                    // raw body text.
                    response.tag = toJsonObject(result).optString("msg");
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Version 90. Reads a counted list of Entry objects: code takes total_count and tag takes the
     * non-null entries in array order.
     */
    private static void parseTypedList(String result, KeyValueStore response) throws JSONException {
        final JSONObject resultJson = toJsonObject(result);
        response.code = resultJson.optInt("total_count");
        Entry x;
        final JSONArray itemsJson = resultJson.optJSONArray("items");
        final List<Entry> l = new ArrayList<Entry>();
        if (itemsJson != null) {
            final int count = itemsJson.length();
            for (int i = 0; i < count; ++i) {
                x = Entry.fromJson(itemsJson.getJSONObject(i));
                if (x != null) l.add(x);
            }
        }
        response.tag = l;
    }

    /**
     * Versions 93 and 94. Reads ItemCategory objects without touching code, so code keeps whatever
     * value the caller set.
     */
    private static void parseDataList(String result, KeyValueStore response) throws JSONException {
        final JSONArray itemsJson = toJsonObject(result).optJSONArray("items");
        final List<ItemCategory> l = new ArrayList<ItemCategory>();
        ItemCategory x;
        if (itemsJson != null) {
            final int count = itemsJson.length();
            for (int i = 0; i < count; ++i) {
                x = ItemCategory.fromJson(itemsJson.getJSONObject(i));
                if (x != null) l.add(x);
            }
        }
        response.tag = l;
    }

    /**
     * Version 97. Every element becomes a LoginMethod with no null filter, so an element without
     * type, name and auth_method still appears with three empty strings.
     */
    private static void parseAuthMethods(String result, KeyValueStore response) throws JSONException {
        final JSONArray itemsJson = toJsonObject(result).optJSONArray("items");
        final List<LoginMethod> l = new ArrayList<LoginMethod>();
        JSONObject json;
        LoginMethod lm;
        if (itemsJson != null) {
            final int count = itemsJson.length();
            for (int i = 0; i < count; ++i) {
                json = itemsJson.getJSONObject(i);
                lm = new LoginMethod();
                lm.setType(json.optString("type"));
                lm.setName(json.optString("name"));
                lm.setAuthMethod(json.optString("auth_method"));
                l.add(lm);
            }
        }
        response.tag = l;
    }

    /**
     * Version 88. Reads PointExchange objects with no total count; code is left untouched.
     */
    private static void parsePointExchanges(String result, KeyValueStore response) throws JSONException {
        final JSONArray itemsJson = toJsonObject(result).optJSONArray("items");
        final List<PointExchange> l = new ArrayList<PointExchange>();
        PointExchange x;
        if (itemsJson != null) {
            final int count = itemsJson.length();
            for (int i = 0; i < count; ++i) {
                x = PointExchange.fromJson(itemsJson.getJSONObject(i));
                if (x != null) l.add(x);
            }
        }
        response.tag = l;
    }

    /**
     * Version 86. Besides the GameEntry list and total_count, items_sig goes into payload as a
     * String, empty when absent.
     */
    private static void parseGameList(String result, KeyValueStore response) throws JSONException {
        final JSONObject resultJson = toJsonObject(result);
        response.code = resultJson.optInt("total_count");
        response.payload = resultJson.optString("items_sig");
        final JSONArray itemsJson = resultJson.optJSONArray("items");
        final List<GameEntry> l = new ArrayList<GameEntry>();
        GameEntry x;
        if (itemsJson != null) {
            final int count = itemsJson.length();
            for (int i = 0; i < count; ++i) {
                x = GameEntry.fromJson(itemsJson.getJSONObject(i));
                if (x != null) l.add(x);
            }
        }
        response.tag = l;
    }

    /**
     * Version 27. Reads a plain User list; unlike versions 26 and 69 it sets no code from
     * total_count.
     */
    private static void parseUserList(String result, KeyValueStore response) throws JSONException {
        final JSONArray itemsJson = toJsonObject(result).optJSONArray("items");
        final List<User> l = new ArrayList<User>();
        User x;
        if (itemsJson != null) {
            final int count = itemsJson.length();
            for (int i = 0; i < count; ++i) {
                x = User.fromJson(itemsJson.getJSONObject(i));
                if (x != null) l.add(x);
            }
        }
        response.tag = l;
    }

    /**
     * Version 37. Scans the items and stops at the first element Product.fromJson accepts,
     * skipping earlier nulls. If none parses, tag is never assigned and enabled stays clear, so
     * the caller sees whatever tag held before the call.
     */
    private static void parseFirstProduct(String result, KeyValueStore response) throws JSONException {
        final JSONArray itemsJson = toJsonObject(result).optJSONArray("items");
        if (itemsJson != null) {
            final int count = itemsJson.length();
            for (int i = 0; i < count; ++i) {
                Product x = Product.fromJson(itemsJson.getJSONObject(i));
                if (x != null) {
                    response.tag = x;
                    return;
                }
            }
        }
    }

    /**
     * Version 74. Reads a counted list of Notification2 objects. The code value is the server's
     * total, not the list size: a body with total_count 40 and ten items gives code 40 and at most
     * ten entries.
     */
    private static void parseNotifications(String result, KeyValueStore response) throws JSONException {
        final JSONObject resultJson = toJsonObject(result);
        response.code = resultJson.optInt("total_count");
        final JSONArray itemsJson = resultJson.optJSONArray("items");
        final List<Notification2> l = new ArrayList<Notification2>();
        Notification2 x;
        if (itemsJson != null) {
            final int count = itemsJson.length();
            for (int i = 0; i < count; ++i) {
                x = Notification2.fromJson(itemsJson.getJSONObject(i));
                if (x != null) l.add(x);
            }
        }
        response.tag = l;
    }

    /**
     * Version 71. Reads a counted list of ChatMessage2 objects; case 73 parses a single object of
     * the same type instead.
     */
    private static void parseChatMessage2List(String result, KeyValueStore response) throws JSONException {
        final JSONObject resultJson = toJsonObject(result);
        response.code = resultJson.optInt("total_count");
        ChatMessage2 x;
        final JSONArray itemsJson = resultJson.optJSONArray("items");
        final List<ChatMessage2> l = new ArrayList<ChatMessage2>();
        if (itemsJson != null) {
            final int count = itemsJson.length();
            for (int i = 0; i < count; ++i) {
                x = ChatMessage2.fromJson(itemsJson.getJSONObject(i));
                if (x != null) l.add(x);
            }
        }
        response.tag = l;
    }

    /**
     * Version 70. Builds each ChatSession by hand. user_id is the only required field, and an
     * element without it is dropped.
     */
    private static void parseUnreadChats(String result, KeyValueStore response) throws JSONException {
        final JSONObject resultJson = toJsonObject(result);
        response.code = resultJson.optInt("total_count");
        ChatSession x;
        final JSONArray itemsJson = resultJson.optJSONArray("items");
        final List<ChatSession> l = new ArrayList<ChatSession>();
        if (itemsJson != null) {
            final int count = itemsJson.length();
            JSONObject item;
            for (int i = 0; i < count; ++i) {
                item = itemsJson.getJSONObject(i);
                x = new ChatSession();
                String tmp = null;
                final String userId = item.optString("user_id");
                if (TextUtils.isEmpty(userId)) x = null;
                else {
                    x.setUserId(userId);
                    tmp = item.optString("avatar");
                    x.setAvatar(tmp);
                    tmp = item.optString("username");
                    x.setUsername(tmp);

                    // A missing unread_message_count or last_sent_time becomes 0 rather than
                    // rejecting the session.
                    x.setUnreadMessageCount(item.optInt("unread_message_count"));
                    x.setLastSentTime(item.optLong("last_sent_time"));
                    tmp = item.optString("last_message");
                    x.setLastMessage(tmp);
                    tmp = item.optString("gender");
                    x.setFemale("F".equalsIgnoreCase(tmp));
                }
                if (x != null) l.add(x);
            }
        }
        response.tag = l;
    }

    /**
     * Version 69. Same counted User list as version 26: code takes total_count and tag takes the
     * non-null users in array order.
     */
    private static void parseUserTotalList(String result, KeyValueStore response) throws JSONException {
        final JSONObject resultJson = toJsonObject(result);
        response.code = resultJson.optInt("total_count");
        final JSONArray itemsJson = resultJson.optJSONArray("items");
        final List<User> l = new ArrayList<User>();
        User x;
        if (itemsJson != null) {
            final int count = itemsJson.length();
            for (int i = 0; i < count; ++i) {
                x = User.fromJson(itemsJson.getJSONObject(i));
                if (x != null) l.add(x);
            }
        }
        response.tag = l;
    }

    /**
     * Version 68. Reads a counted User list and also an app_point figure.
     */
    private static void parseAppPointList(String result, KeyValueStore response) throws JSONException {
        final JSONObject resultJson = toJsonObject(result);
        response.code = resultJson.optInt("total_count");
        // app_point is stored in retries and becomes 0 when absent.
        response.retries = resultJson.optInt("app_point");
        final JSONArray itemsJson = resultJson.optJSONArray("items");
        final List<User> l = new ArrayList<User>();
        User x;
        if (itemsJson != null) {
            final int count = itemsJson.length();
            for (int i = 0; i < count; ++i) {
                x = User.fromJson(itemsJson.getJSONObject(i));
                if (x != null) l.add(x);
            }
        }
        response.tag = l;
    }

    /**
     * Version 64. Merges an optional standalone topic with the items into a single Topic list.
     */
    private static void parseTopicList(String result, KeyValueStore response) throws JSONException {
        final JSONObject resultJson = toJsonObject(result);
        final List<Topic> l = new ArrayList<Topic>();
        final JSONObject topicJson = resultJson.optJSONObject("topic");
        // When present, the standalone topic goes first, ahead of the items. For example, a topic
        // plus three items gives four entries, with the standalone topic at index 0.
        if (topicJson != null) {
            Topic x = Topic.fromJson(topicJson);
            if (x != null) l.add(x);
        }
        // total_count is stored exactly as sent and is not adjusted for the extra topic at the
        // head of the list.
        response.code = resultJson.optInt("total_count");

        final JSONArray itemsJson = resultJson.optJSONArray("items");
        if (itemsJson != null) {
            final int count = itemsJson.length();
            for (int i = 0; i < count; ++i) {
                Topic x = Topic.fromJson(itemsJson.getJSONObject(i));
                if (x != null) l.add(x);
            }
        }

        response.tag = l;
    }

    /**
     * Version 62. Reads a counted list of Conversation objects.
     */
    private static void parseConversations(String result, KeyValueStore response) throws JSONException {
        final JSONObject resultJson = toJsonObject(result);
        response.code = resultJson.optInt("total_count");
        final List<Conversation> l = new ArrayList<Conversation>();
        Conversation x;
        final JSONArray itemsJson = resultJson.optJSONArray("items");
        if (itemsJson != null) {
            final int count = itemsJson.length();
            for (int i = 0; i < count; ++i) {
                x = Conversation.fromJson(itemsJson.getJSONObject(i));
                if (x != null) l.add(x);
            }
        }
        response.tag = l;
    }

    /**
     * Version 54. The top-level object is parsed as the Collection itself, and its items array
     * supplies the opponents. They are attached through addOpponent in array order, skipping
     * nulls, and only when the Collection parsed.
     */
    private static void parseCollection(String result, KeyValueStore response) throws JSONException {
        final JSONObject resultJson = toJsonObject(result);
        Collection challenge = Collection.fromJson(resultJson);
        if (challenge != null) {
            final JSONArray itemsJson = resultJson.optJSONArray("items");
            if (itemsJson != null) {
                final int count = itemsJson.length();
                for (int i = 0; i < count; ++i) {
                    ChallengeOpponent x = ChallengeOpponent.fromJson(itemsJson.getJSONObject(i));
                    if (x != null) challenge.addOpponent(x);
                }
            }
        }
        response.tag = challenge;
        // A null Collection sets enabled, and the final block of parse then replaces the null tag
        // with the server error string.
        if (response.tag == null) response.enabled = true;
    }

    /**
     * Version 53. Reads a counted list of ChallengeResult objects; an absent items array gives an
     * empty list with code from total_count.
     */
    private static void parseChallengeResults(String result, KeyValueStore response) throws JSONException {
        final JSONObject resultJson = toJsonObject(result);
        response.code = resultJson.optInt("total_count");
        final JSONArray itemsJson = resultJson.optJSONArray("items");
        final List<ChallengeResult> l = new ArrayList<ChallengeResult>();
        ChallengeResult x;
        if (itemsJson != null) {
            final int count = itemsJson.length();
            for (int i = 0; i < count; ++i) {
                x = ChallengeResult.fromJson(itemsJson.getJSONObject(i));
                if (x != null) l.add(x);
            }
        }
        response.tag = l;
    }

    /**
     * Version 52. Reads a counted list of ChallengeBundle objects in array order.
     */
    private static void parseChallengeBundles(String result, KeyValueStore response) throws JSONException {
        final JSONObject resultJson = toJsonObject(result);
        response.code = resultJson.optInt("total_count");
        final JSONArray itemsJson = resultJson.optJSONArray("items");
        final List<ChallengeBundle> l = new ArrayList<ChallengeBundle>();
        ChallengeBundle x;
        if (itemsJson != null) {
            final int count = itemsJson.length();
            for (int i = 0; i < count; ++i) {
                x = ChallengeBundle.fromJson(itemsJson.getJSONObject(i));
                if (x != null) l.add(x);
            }
        }
        response.tag = l;
    }

    /**
     * Version 50. Reads a counted list of PlayerStats objects; elements that parse to null are
     * skipped without error.
     */
    private static void parsePlayerStats(String result, KeyValueStore response) throws JSONException {
        final JSONObject resultJson = toJsonObject(result);
        response.code = resultJson.optInt("total_count");
        final JSONArray itemsJson = resultJson.optJSONArray("items");
        final List<PlayerStats> l = new ArrayList<PlayerStats>();
        PlayerStats x;
        if (itemsJson != null) {
            final int count = itemsJson.length();
            for (int i = 0; i < count; ++i) {
                x = PlayerStats.fromJson(itemsJson.getJSONObject(i));
                if (x != null) l.add(x);
            }
        }
        response.tag = l;
    }

    /**
     * Version 48. Reads a counted list of Bulletin objects.
     */
    private static void parseBulletins(String result, KeyValueStore response) throws JSONException {
        final JSONObject resultJson = toJsonObject(result);
        response.code = resultJson.optInt("total_count");
        final JSONArray itemsJson = resultJson.optJSONArray("items");
        final List<Bulletin> l = new ArrayList<Bulletin>();
        Bulletin x;
        if (itemsJson != null) {
            final int count = itemsJson.length();
            for (int i = 0; i < count; ++i) {
                x = Bulletin.fromJson(itemsJson.getJSONObject(i));
                if (x != null) l.add(x);
            }
        }
        response.tag = l;
    }

    /**
     * Version 45. Reads a counted list of UserCompletion objects.
     */
    private static void parseUserCompletions(String result, KeyValueStore response) throws JSONException {
        final JSONObject resultJson = toJsonObject(result);
        response.code = resultJson.optInt("total_count");
        final JSONArray itemsJson = resultJson.optJSONArray("items");
        final List<UserCompletion> l = new ArrayList<UserCompletion>();
        UserCompletion x;
        if (itemsJson != null) {
            final int count = itemsJson.length();
            for (int i = 0; i < count; ++i) {
                x = UserCompletion.fromJson(itemsJson.getJSONObject(i));
                if (x != null) l.add(x);
            }
        }
        response.tag = l;
    }

    /**
     * Versions 43 and 44. Reads a counted list of Achievement objects.
     */
    private static void parseAchievements(String result, KeyValueStore response) throws JSONException {
        final JSONObject resultJson = toJsonObject(result);
        response.code = resultJson.optInt("total_count");
        final JSONArray itemsJson = resultJson.optJSONArray("items");
        final List<Achievement> l = new ArrayList<Achievement>();
        Achievement x;
        if (itemsJson != null) {
            final int count = itemsJson.length();
            for (int i = 0; i < count; ++i) {
                x = Achievement.fromJson(itemsJson.getJSONObject(i));
                if (x != null) l.add(x);
            }
        }
        response.tag = l;
    }

    /**
     * Version 26. Reads a User list and takes code from total_count, which may exceed the number
     * of entries returned.
     */
    private static void parseUserCountList(String result, KeyValueStore response) throws JSONException {
        final JSONObject resultJson = toJsonObject(result);
        response.code = resultJson.optInt("total_count");
        final JSONArray itemsJson = resultJson.optJSONArray("items");
        final List<User> l = new ArrayList<User>();
        User x;
        if (itemsJson != null) {
            final int count = itemsJson.length();
            for (int i = 0; i < count; ++i) {
                x = User.fromJson(itemsJson.getJSONObject(i));
                if (x != null) l.add(x);
            }
        }
        response.tag = l;
    }

    /**
     * Version 28. Reads a plain User list without a count, the same way as version 27.
     */
    private static void parseUserItems(String result, KeyValueStore response) throws JSONException {
        final JSONArray itemsJson = toJsonObject(result).optJSONArray("items");
        final List<User> l = new ArrayList<User>();
        User x;
        if (itemsJson != null) {
            final int count = itemsJson.length();
            for (int i = 0; i < count; ++i) {
                x = User.fromJson(itemsJson.getJSONObject(i));
                if (x != null) l.add(x);
            }
        }
        response.tag = l;
    }

    /**
     * Version 38. Reads a counted list of AppMessage objects.
     */
    private static void parseAppMessages(String result, KeyValueStore response) throws JSONException {
        final JSONObject resultJson = toJsonObject(result);
        response.code = resultJson.optInt("total_count");
        final JSONArray itemsJson = resultJson.optJSONArray("items");
        final List<AppMessage> l = new ArrayList<AppMessage>();
        AppMessage x;
        if (itemsJson != null) {
            final int count = itemsJson.length();
            for (int i = 0; i < count; ++i) {
                x = AppMessage.fromJson(itemsJson.getJSONObject(i));
                if (x != null) l.add(x);
            }
        }
        response.tag = l;
    }

    /**
     * Versions 36 and 77. Reads every Product that parses, where version 37 keeps only the first
     * one.
     */
    private static void parseProducts(String result, KeyValueStore response) throws JSONException {
        final JSONObject resultJson = toJsonObject(result);
        response.code = resultJson.optInt("total_count");
        final JSONArray itemsJson = resultJson.optJSONArray("items");
        final List<Product> l = new ArrayList<Product>();
        Product x;
        if (itemsJson != null) {
            final int count = itemsJson.length();
            for (int i = 0; i < count; ++i) {
                x = Product.fromJson(itemsJson.getJSONObject(i));
                if (x != null) l.add(x);
            }
        }
        response.tag = l;
    }
}
