/*
 * Stand-in for the SMS SDK's country list page (cn.smssdk.gui.CountryPage). It lists the zones that
 * SMSSDK.getCountry knows as a single-choice dialog over the activity it is shown on. Picking one
 * calls setResult with {"page": 1, "id": <country id>} and then finish(); a subclass (the app's
 * CountryPicker) receives the choice by overriding setResult.
 */
package cn.smssdk.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.mob.tools.FakeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.smssdk.SMSSDK;

public class CountryPage extends FakeActivity {
    private String countryId;

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    @Override
    public void onCreate() {
        final List<String> ids = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        String[] country;
        for (int id = 1; (country = SMSSDK.getCountry(String.valueOf(id))) != null; id++) {
            ids.add(String.valueOf(id));
            labels.add(country[0] + "  +" + country[1]);
        }
        new AlertDialog.Builder(getContext())
                .setTitle("Country or region")
                .setSingleChoiceItems(labels.toArray(new String[0]), ids.indexOf(countryId), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        HashMap<String, Object> res = new HashMap<>();
                        res.put("page", 1);
                        res.put("id", ids.get(which));
                        setResult(res);
                        finish();
                    }
                })
                .show();
    }
}
