/*
 * Creates loading dialogs whose cancelling is set by one flag, and shows a single cached hint
 * dialog with a message and a confirm button that closes it.
 */
package com.zenverex.ota.util;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenverex.ota.R;
import com.zenverex.ota.Views.LoadingDialog;

public class DialogUtil {
    /**
     * One hint dialog is shared process-wide and built with the context of the call that created
     * it; later calls with the same context reuse it, a different context rebuilds it.
     */
    private static Dialog hintDialog;

    /**
     * Compared by identity in showHint to decide whether the cached dialog belongs to the caller's
     * context.
     */
    private static Context hintContext;

    /**
     * These views belong to the cached dialog and are replaced together with it.
     */
    private static TextView hintTextView;
    private static TextView confirmButton;

    /**
     * One flag drives both back-key and touch-outside cancelling.
     */
    public static LoadingDialog createCancelableDialog(@NonNull Context context, boolean cancelable) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public static void showHint(@NonNull Context context, String msg) {
        // The dialog is rebuilt only when none exists yet or the context differs; otherwise just
        // the message is updated before showing.
        if (hintDialog == null || hintContext != context) {
            hintContext = context;
            hintDialog = new Dialog(context);
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_hint, null);
            hintTextView = (TextView) view.findViewById(R.id.tv_hint);
            confirmButton = (TextView) view.findViewById(R.id.tv_confirm);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (hintDialog != null && hintDialog.isShowing()) {
                        hintDialog.dismiss();
                    }
                }
            });
            hintDialog.setContentView(view);
        }
        hintTextView.setText(msg);
        hintDialog.show();
    }

    /**
     * Ignores both arguments and dismisses the shared dialog if it is showing.
     */
    public static void dismissHint(@NonNull Context context, String msg) {
        if (hintDialog != null && hintDialog.isShowing()) {
            hintDialog.dismiss();
        }
    }


}
