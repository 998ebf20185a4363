/*
 * Holds one settings record: integer modes, ids and rates, a name, a sensitivity kept as text, and
 * lists of ContentBean, String and Integer values. Every field has a plain getter and setter that
 * store and return references as given, with no range or null checks. Unset int fields read as 0
 * and unset lists read as null, so readers must handle null lists.
 */
package com.zenverex.ota.entity;

import java.util.List;

public class ConfigBean {

    /**
     * Declared apart from the other fields but behaves the same way: a plain int that defaults to
     * 0.
     */
    private int gamepad_delay;

    public int getGamepad_delay() {
        return gamepad_delay;
    }

    public void setGamepad_delay(int gamepad_delay) {
        this.gamepad_delay = gamepad_delay;
    }

    /**
     * composite_key and single_key hold lists of the same ContentBean type, and nothing here keeps
     * one entry out of both lists.
     */
    private List<ContentBean> composite_key;

    private List<ContentBean> single_key;

    /**
     * ads_shutcut_mode and config_shutcut_mode are raw ints, and no allowed set of values is
     * enforced.
     */
    private int ads_shutcut_mode;

    private List<String> ads_key;

    /**
     * enabled is an int, not a boolean, so any integer is accepted, not just 0 and 1.
     */
    private int enabled;

    private int config_id;

    private String config_name;

    private int config_shutcut_mode;

    /**
     * Stored as a String while the dead rates are ints, so readers must parse it themselves and
     * handle text that is not a number.
     */
    private String mouse_sensitivity;

    private int l_dead_rate;

    private int r_dead_rate;

    private List<String> config_shutcut_key;

    /**
     * These Integer lists may hold null elements, and unboxing such an element into an int throws
     * NullPointerException.
     */
    private List<Integer> ads_parameters;

    private List<Integer> mouse_AC;

    private List<Integer> ads_AC;

    private List<Integer> mouse_curve;

    private List<Integer> ads_curve;

    public List<ContentBean> getComposite_key() {
        return composite_key;
    }

    public List<ContentBean> getSingle_key() {
        return single_key;
    }

    /**
     * Setters keep the caller's list, so later changes to that list show through this object's
     * getters.
     */
    public void setComposite_key(List<ContentBean> composite_key) {
        this.composite_key = composite_key;
    }

    public void setSingle_key(List<ContentBean> single_key) {
        this.single_key = single_key;
    }

    public int getAds_shutcut_mode() {
        return ads_shutcut_mode;
    }

    public void setAds_shutcut_mode(int ads_shutcut_mode) {
        this.ads_shutcut_mode = ads_shutcut_mode;
    }

    public List<String> getAds_key() {
        return ads_key;
    }

    public void setAds_key(List<String> ads_key) {
        this.ads_key = ads_key;
    }


    public int getEnabled() {
        return enabled;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public int getConfig_id() {
        return config_id;
    }

    public void setConfig_id(int config_id) {
        this.config_id = config_id;
    }

    public String getConfig_name() {
        return config_name;
    }

    public void setConfig_name(String config_name) {
        this.config_name = config_name;
    }

    public int getConfig_shutcut_mode() {
        return config_shutcut_mode;
    }

    public void setConfig_shutcut_mode(int config_shutcut_mode) {
        this.config_shutcut_mode = config_shutcut_mode;
    }

    public String getMouse_sensitivity() {
        return mouse_sensitivity;
    }

    public void setMouse_sensitivity(String mouse_sensitivity) {
        this.mouse_sensitivity = mouse_sensitivity;
    }

    public int getL_dead_rate() {
        return l_dead_rate;
    }

    public void setL_dead_rate(int l_dead_rate) {
        this.l_dead_rate = l_dead_rate;
    }

    public int getR_dead_rate() {
        return r_dead_rate;
    }

    public void setR_dead_rate(int r_dead_rate) {
        this.r_dead_rate = r_dead_rate;
    }

    public List<String> getConfig_shutcut_key() {
        return config_shutcut_key;
    }

    public void setConfig_shutcut_key(List<String> config_shutcut_key) {
        this.config_shutcut_key = config_shutcut_key;
    }

    public List<Integer> getAds_parameters() {
        return ads_parameters;
    }

    public void setAds_parameters(List<Integer> ads_parameters) {
        this.ads_parameters = ads_parameters;
    }

    public List<Integer> getMouse_AC() {
        return mouse_AC;
    }

    public void setMouse_AC(List<Integer> mouse_AC) {
        this.mouse_AC = mouse_AC;
    }

    public List<Integer> getAds_AC() {
        return ads_AC;
    }

    public void setAds_AC(List<Integer> ads_AC) {
        this.ads_AC = ads_AC;
    }

    public List<Integer> getMouse_curve() {
        return mouse_curve;
    }

    public void setMouse_curve(List<Integer> mouse_curve) {
        this.mouse_curve = mouse_curve;
    }

    public List<Integer> getAds_curve() {
        return ads_curve;
    }

    public void setAds_curve(List<Integer> ads_curve) {
        this.ads_curve = ads_curve;
    }
}
