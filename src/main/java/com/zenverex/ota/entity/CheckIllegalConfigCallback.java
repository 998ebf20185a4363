/*
 * Holds three strings, status, removed and msg, each behind a plain getter and setter; nothing is
 * parsed or checked, and unset fields stay null.
 */
package com.zenverex.ota.entity;

public class CheckIllegalConfigCallback {
    private String status;
    private String removed;
    private String msg;

    public String getStatus() {
        return status;
    }

    public String getRemoved() {
        return removed;
    }

    public String getMsg() {
        return msg;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setRemoved(String removed) {
        this.removed = removed;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
