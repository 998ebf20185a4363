package com.zenverex.ota.entity;

/**
 * One key-map entry of a VX config: keyboard keys b1 and b2 mapped to gamepad buttons g1 and
 * g2, with the description des; all are hex codes as strings ("00" = none).
 */
public class ContentBean {
    private String b1;
    private String b2;
    private String g1;
    private String g2;
    private String des;

    public String getB1() {
        return b1;
    }

    public String getB2() {
        return b2;
    }

    public String getG1() {
        return g1;
    }

    public String getG2() {
        return g2;
    }

    public String getDes() {
        return des;
    }

    public void setB1(String b1) {
        this.b1 = b1;
    }

    public void setB2(String b2) {
        this.b2 = b2;
    }

    public void setG1(String g1) {
        this.g1 = g1;
    }

    public void setG2(String g2) {
        this.g2 = g2;
    }

    public void setDes(String des) {
        this.des = des;
    }
}
