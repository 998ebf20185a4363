package com.zenverex.ota.entity;

import android.view.KeyEvent;

/**
 * One gamepad key going down or up: the Android KeyEvent made for it, its action and key code,
 * when it happened and which gamepad (slot) sent it.
 */
public class ButtonEvent {
    private KeyEvent keyEvent;
    private int action;
    private int keyCode;
    private long eventTime;
    private int gamepadIndex;

    public int getGamepadIndex() {
        return gamepadIndex;
    }

    public void setKeyEvent(KeyEvent keyEvent) {
        this.keyEvent = keyEvent;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public void setGamepadIndex(int gamepadIndex) {
        this.gamepadIndex = gamepadIndex;
    }
}
