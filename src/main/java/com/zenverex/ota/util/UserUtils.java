package com.zenverex.ota.util;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zenverex.ota.HttpApi;
import com.zenverex.ota.entity.User;
import com.zenverex.ota.sdk.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * The signed-in user. The login reply's JSON is kept in the preference "UserInfor"; currentUser
 * is read from it on first use.
 */
public class UserUtils {
    private static final String TAG = "UserUtils";
    private static final String KEY_USER = "UserInfor";

    public static User currentUser;

    /** The signed-in user, or null when nobody is signed in. */
    public static synchronized User getCurrentUser() {
        if (currentUser == null) {
            String json = (String) SharedPreferencesUtil.get(KEY_USER, "");
            try {
                currentUser = new Gson().fromJson(json, User.class);
            } catch (JsonSyntaxException e) {
                Logger.error(TAG, "stored user unreadable: " + e.toString());
            }
        }
        return currentUser;
    }

    public static boolean hasUser() {
        return getCurrentUser() != null;
    }

    /** Signs out: forgets the user and its stored JSON. */
    public static synchronized void clearUser() {
        currentUser = null;
        SharedPreferencesUtil.put(KEY_USER, "");
    }

    /** Stores currentUser as it is now (after a local change such as a new nick name). */
    public static void saveUser() {
        if (currentUser != null) {
            SharedPreferencesUtil.put(KEY_USER, new Gson().toJson(currentUser));
        }
    }

    /** Asks the server for the user's info again; a reply with status 1 replaces the stored user. */
    public static void refreshUserInfo() {
        final User user = getCurrentUser();
        if (user == null) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("uid", user.getUid());
        params.put("session", user.getSession());
        HttpApi.getInstance().fetchUserInfo(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error(TAG, "refreshUserInfo failure " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = HttpApi.readBody(call, response, this);
                if (body == null) {
                    return;
                }
                try {
                    User fresh = new Gson().fromJson(body, User.class);
                    synchronized (UserUtils.class) {
                        if (fresh != null && fresh.getStatus() == 1 && currentUser == user) {
                            SharedPreferencesUtil.put(KEY_USER, body);
                            currentUser = fresh;
                        }
                    }
                } catch (JsonSyntaxException e) {
                    Logger.error(TAG, "refreshUserInfo reply unreadable: " + e.toString());
                }
            }
        });
    }
}
