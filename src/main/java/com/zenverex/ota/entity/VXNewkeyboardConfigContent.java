/*
 * Holds a slot number and five ConfigBean fields, config1 to config5, each behind a plain getter
 * and setter; unset configs are null and slot defaults to 0.
 */
package com.zenverex.ota.entity;

public class VXNewkeyboardConfigContent {
    /**
     * Nothing ties slot to a range or to a config field, so picking the config for a slot takes
     * explicit branching, and 0 or values above 5 are stored unchanged.
     */
    private int slot;
    private ConfigBean config1;
    private ConfigBean config2;
    private ConfigBean config3;
    private ConfigBean config4;
    private ConfigBean config5;

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public ConfigBean getConfig2() {
        return config2;
    }

    public ConfigBean getConfig3() {
        return config3;
    }

    public ConfigBean getConfig4() {
        return config4;
    }

    public ConfigBean getConfig5() {
        return config5;
    }

    public void setConfig2(ConfigBean config2) {
        this.config2 = config2;
    }

    public void setConfig3(ConfigBean config3) {
        this.config3 = config3;
    }

    public void setConfig4(ConfigBean config4) {
        this.config4 = config4;
    }

    public void setConfig5(ConfigBean config5) {
        this.config5 = config5;
    }

    public ConfigBean getConfig1() {
        return config1;
    }

    public void setConfig1(ConfigBean config1) {
        this.config1 = config1;
    }
}
