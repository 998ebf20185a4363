package com.zenverex.ota.entity;

/**
 * A reply whose status is kept as the raw string ("1" = done).
 */
public class State {
    private String status;
    private String msg;

    public String getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }
}
