/*
 * Holds a status string, a list of GamepadConfig entries, a lasttime string and a message, each
 * behind a plain getter and setter with no checks, so unset fields stay null.
 */
package com.zenverex.ota.entity;

import java.util.List;

public class BackupsConfigCallback {
    private String status;
    /**
     * The setter stores the given list reference and the getter returns that same reference, so
     * the caller and this holder share one list.
     */
    private List<GamepadConfig> configlist;
    private String lasttime;
    private String msg;

    public String getStatus() {
        return status;
    }

    public List<GamepadConfig> getConfiglist() {
        return configlist;
    }

    public String getLasttime() {
        return lasttime;
    }

    public String getMsg() {
        return msg;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setConfiglist(List<GamepadConfig> configlist) {
        this.configlist = configlist;
    }

    public void setLasttime(String lasttime) {
        this.lasttime = lasttime;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
