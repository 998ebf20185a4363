/*
 * Holds one mouse report as three plain ints: wheel steps and x and y movement. They are set and
 * read with no range check or scaling.
 */
package com.zenverex.ota.entity;

/**
 * One mouse report: wheel steps and x/y movement.
 */
public class MouseEvent {
    private int wheel;
    private int x;
    private int y;

    public int getWheel() {
        return wheel;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setWheel(int wheel) {
        this.wheel = wheel;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }
}
