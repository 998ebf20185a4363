/*
 * Stand-in for the social sign-in SDK's listener (com.umeng.socialize), which no Maven registry
 * serves. action is the step that answers (UMShareAPI.ACTION_DELETE or ACTION_GET_INFO).
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public interface UMAuthListener {
    void onStart(SHARE_MEDIA platform);

    void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data);

    void onError(SHARE_MEDIA platform, int action, Throwable t);

    void onCancel(SHARE_MEDIA platform, int action);
}
