/*
 * A Dialog whose content is the dialog_progress layout; setHint sets the text of its tv_hint view,
 * which the constructor finds before installing the layout as content.
 */
package com.zenverex.ota.Views;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenverex.ota.R;

public class LoadingDialog extends Dialog {
    public LoadingDialog(@NonNull Context context) {
        super(context);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_progress, null);
        hintView = (TextView)view.findViewById(R.id.tv_hint);
        setContentView(view);
    }

    public void setHint(String hint){
        hintView.setText(hint);
    }

    private TextView hintView;
}
