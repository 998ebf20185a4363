/*
 * Holds one page of shared key configs plus the call's status and msg. count is the total number
 * of entries on the server, so data.size() is only this page's share. For example, count 45 with
 * 20 entries in data means 25 are on other pages.
 */
package com.zenverex.ota.entity;

import java.util.List;

/**
 * One page of shared key configs; count is the total number of entries on the server.
 */
public class MyShareConfig {
    private int status;
    private String msg;
    private int count;
    private List<DataBean> data;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public int getCount() {
        return count;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String id;
        private String game_name;
        private String device;
        private String type;
        private String version;
        /**
         * The shared config as JSON text inside the reply. It is kept unparsed until a caller
         * parses it.
         */
        private String json_config;
        private String description;
        private String nickname;
        /**
         * The creation time as the server sends it, not parsed into a date.
         */
        private String create_time;

        public String getId() {
            return id;
        }

        public String getGame_name() {
            return game_name;
        }

        public String getDevice() {
            return device;
        }

        public String getType() {
            return type;
        }

        public String getVersion() {
            return version;
        }

        public String getJson_config() {
            return json_config;
        }

        public String getDescription() {
            return description;
        }

        public String getNickname() {
            return nickname;
        }

        public String getCreate_time() {
            return create_time;
        }
    }
}
