package com.zenverex.ota.activitys;

import java.util.HashMap;

import cn.smssdk.gui.CountryPage;

/**
 * Country and region picker: the SMS SDK's country page, handing the pick ({"page", "id"}) to the listener.
 */
public class CountryPicker extends CountryPage {

    private OnCountrySelectedListener onCountrySelectedListener;

    public void setOnCountrySelectedListener(OnCountrySelectedListener listener) {
        this.onCountrySelectedListener = listener;
    }

    @Override
    public void setResult(HashMap<String, Object> res) {
        super.setResult(res);
        if (onCountrySelectedListener != null) {
            onCountrySelectedListener.onCountrySelected(res);
        }
    }

    public interface OnCountrySelectedListener {
        void onCountrySelected(HashMap<String, Object> res);
    }
}
