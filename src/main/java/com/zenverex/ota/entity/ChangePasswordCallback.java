package com.zenverex.ota.entity;

/**
 * The reply to setting or changing the password: on status 1 it carries the new session and
 * token.
 */
public class ChangePasswordCallback {
    private int status;
    private String msg;
    private String session;
    private String token;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public String getSession() {
        return session;
    }

    public String getToken() {
        return token;
    }
}
