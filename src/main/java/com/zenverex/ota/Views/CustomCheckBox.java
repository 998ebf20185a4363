/*
 * A check box whose state changes can be vetoed. setChecked asks the listener first, and the box
 * changes only when the listener returns true. Calls that keep the current state, or that arrive
 * while no listener is set, are applied without asking.
 */
package com.zenverex.ota.Views;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class CustomCheckBox extends AppCompatCheckBox {
    public void setOnCheckListener(OnCheckChangeListener listener) {
        this.listener = listener;
    }

    public interface OnCheckChangeListener{
        boolean onCheckChange(CompoundButton button, boolean checked);
    }

    OnCheckChangeListener listener;
    public CustomCheckBox(Context context) {
        super(context);
    }

    public CustomCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChecked(boolean checked) {
        boolean isChange = true;
        if(listener!=null){
            if (checked == isChecked()){
                isChange = true;
            }else {
                // The listener receives the requested state; returning false leaves the box as it
                // was.
                isChange = listener.onCheckChange(this, checked);
            }
        }
        if(isChange){
            super.setChecked(checked);
        }
    }
}
