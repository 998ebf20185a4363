/*
 * Shows a platform Dialog built from the dialog_hint layout, holding a hint text and two text
 * buttons, and forwards show, dismiss, cancelable and isShowing to it. The constructor inflates
 * the layout, finds the three views and makes both buttons simply dismiss the dialog, so every
 * setter works right after construction.
 */
package com.zenverex.ota.Views;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenverex.ota.R;

public class HintDialog {
    public HintDialog(@NonNull Context context){
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_hint, null);
        dialog = new Dialog(context);
        dialog.setContentView(view);

        cancelButton = (TextView)view.findViewById(R.id.tv_cancle);
        hintView = (TextView)view.findViewById(R.id.hint);
        confirmButton = (TextView)view.findViewById(R.id.tv_confirm);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    public void setCancelable(boolean cancelable){
        dialog.setCancelable(cancelable);
    }

    public void setHint(String hint){
        hintView.setText(hint);
    }

    /**
     * Replaces the default listener, so from then on the cancel button dismisses the dialog only
     * if the given listener does so; a null listener leaves the click with no action.
     */
    public void setCancelButton(String title, View.OnClickListener onCancelClickListener){
        cancelButton.setText(title);
        cancelButton.setOnClickListener(onCancelClickListener);
    }

    /**
     * Same replacement rule as setCancelButton: the default dismiss on confirm is lost.
     */
    public void setConfirmButton(String title,  View.OnClickListener onConftirmClickListener){
        confirmButton.setText(title);
        confirmButton.setOnClickListener(onConftirmClickListener);
    }

    public void show(){
        dialog.show();
    }

    public void dismiss(){
        dialog.dismiss();
    }

    public boolean isShowing(){
        return dialog.isShowing();
    }

    private Context context;
    private Dialog dialog;

    private TextView cancelButton;
    private TextView hintView;
    private TextView confirmButton;
}
