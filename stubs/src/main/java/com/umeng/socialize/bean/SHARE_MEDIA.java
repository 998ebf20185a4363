/*
 * Stand-in for the social sign-in SDK's platform list (com.umeng.socialize), which no Maven
 * registry serves: only the platforms the app signs in with.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, FACEBOOK
}
