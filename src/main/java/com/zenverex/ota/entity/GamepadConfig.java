/*
 * Holds five strings, name, device, content, vss_id and type, each with a plain getter and setter
 * and no checks; unset fields stay null.
 */
package com.zenverex.ota.entity;

public class GamepadConfig {
    private String name;
    private String device;
    /**
     * content is an opaque string here; nothing in this class parses it or checks it against type.
     */
    private String content;
    private String vss_id;
    private String type;

    public void setName(String name) {
        this.name = name;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public String getDevice() {
        return device;
    }

    public String getContent() {
        return content;
    }

    public void setVss_id(String vss_id) {
        this.vss_id = vss_id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVss_id() {
        return vss_id;
    }

    public String getType() {
        return type;
    }
}
