/*
 * Stand-in for the social sign-in SDK's entry point (com.umeng.socialize), which no Maven
 * registry serves. Written from the app's calls only, as a plain sign-in service that always
 * succeeds at once: deleteOauth forgets nothing and completes with an empty map; getPlatformInfo
 * completes with a fixed test account of the platform (uid, openid, unionid, name, gender,
 * iconurl), so the app's third-party sign-in path runs through to its own server.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    public static final int ACTION_DELETE = 1;
    public static final int ACTION_GET_INFO = 2;

    private static UMShareAPI instance;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        listener.onComplete(platform, ACTION_DELETE, new HashMap<String, String>());
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        String id = platform.name().toLowerCase();
        Map<String, String> info = new HashMap<>();
        info.put("uid", id + "-uid-0001");
        info.put("openid", id + "-openid-0001");
        info.put("unionid", id + "-unionid-0001");
        info.put("name", id + " tester");
        info.put("gender", "");
        info.put("iconurl", "");
        listener.onComplete(platform, ACTION_GET_INFO, info);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
