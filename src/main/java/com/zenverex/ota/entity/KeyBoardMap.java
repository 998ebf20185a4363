/*
 * Holds the official key-config list. Each entry carries an id, the game name, the device, the
 * config itself as JSON text, an icon, a slot and a config type. Besides being parsed, entries can
 * be filled through setters. icon has no setter and config_type has no getter, so code reading
 * these objects can see neither value set by hand.
 */
package com.zenverex.ota.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The official key configs; packageX is the JSON field "package", slot and config_type are
 * numbers.
 */
public class KeyBoardMap {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String id;
        /**
         * Gson maps the JSON key "package" onto this field through the annotation, because package
         * is a Java keyword and cannot be a field name.
         */
        @SerializedName("package")
        private String packageX;
        private String game_name;
        private String device;
        /**
         * A whole config stored as JSON text inside the reply. It stays an unparsed string here
         * and must be parsed on its own before use.
         */
        private String json_config;
        private String icon;
        /**
         * A primitive, so a reply without "slot" leaves it at 0 rather than null.
         */
        private int slot;
        private int config_type;

        public String getId() {
            return id;
        }

        public String getPackageX() {
            return packageX;
        }

        public String getGame_name() {
            return game_name;
        }

        public String getDevice() {
            return device;
        }

        public String getJson_config() {
            return json_config;
        }

        public String getIcon() {
            return icon;
        }

        public int getSlot() {
            return slot;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setPackageX(String packageX) {
            this.packageX = packageX;
        }

        public void setGame_name(String game_name) {
            this.game_name = game_name;
        }

        public void setDevice(String device) {
            this.device = device;
        }

        public void setJson_config(String json_config) {
            this.json_config = json_config;
        }

        public void setSlot(int slot) {
            this.slot = slot;
        }

        public void setConfig_type(int config_type) {
            this.config_type = config_type;
        }
    }
}
