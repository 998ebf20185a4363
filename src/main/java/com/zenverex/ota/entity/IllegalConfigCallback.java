/*
 * Holds the server's list of the user's taken-down configs. status and msg describe the call
 * itself, and data holds one entry per config. Each entry keeps its game, device, description,
 * reason and time as strings. The class has getters only.
 */
package com.zenverex.ota.entity;

import java.util.List;

/**
 * The user's shared configs that were taken down, each with the reason.
 */
public class IllegalConfigCallback {
    private int status;
    private String msg;
    private List<DataBean> data;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String id;
        private String type;
        private String game_name;
        private String device;
        private String description;
        private String reason;
        /**
         * Kept as the raw string the server sends. It is not parsed into a date, so its format is
         * whatever the reply holds.
         */
        private String time;

        public String getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public String getGame_name() {
            return game_name;
        }

        public String getDevice() {
            return device;
        }

        public String getDescription() {
            return description;
        }

        public String getReason() {
            return reason;
        }

        public String getTime() {
            return time;
        }
    }
}
