package com.zenverex.ota.entity;

/**
 * A reply with a numeric status (1 = done, -9 = session expired) and the server's message.
 */
public class StatusCallback {
    private int status;
    private String msg;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }
}
