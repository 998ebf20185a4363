/*
 * A dropdown selector view that shows the current choice as text or as an icon, and opens a popup
 * list under itself when clicked. Items are held as strings; in icon mode each string is the
 * decimal form of a drawable resource id, and the parallel itemIcons list holds the ids. An
 * optional header entry sits at row 0 of items, so every public index is one less than its list
 * row, and picking the header clears the selection. Popup taps go through itemClickListener, which
 * asks the SelectionListener before applying the choice through selectPosition.
 */
package com.zenverex.ota.Views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.PopupWindowCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenverex.ota.R;
import com.zenverex.ota.sdk.Logger;

import java.util.ArrayList;
import java.util.List;

public class CustomSpinner extends RelativeLayout {
    private ImageView indicatorView;
    private ImageView messageIcon;
    public TextView selectedText;
    private View anchorView;

    /**
     * When true, onInterceptTouchEvent claims every touch gesture, so child views of the layout no
     * longer receive them.
     */
    private boolean disabled;
    private Context context;
    private List<String> items;
    /**
     * Index as callers see it, with the header excluded; -1 means nothing is selected.
     */
    private int selectedIndex = -1;
    /**
     * Text of the current choice in text mode; it is reset to null by clearSelection.
     */
    private String selectedValue;
    private SelectionListener listener;
    private boolean iconMode;
    /**
     * Drawable resource ids matching items row by row, with the header id first when a header is
     * used.
     */
    private List<Integer> itemIcons;
    private String hint;
    private SpinnerPopupWindow<String> popupWindow;
    /**
     * When true, row 0 of items is the header, and public index n maps to list row n + 1.
     */
    private boolean hasHeader;

    /**
     * Text mode with no initial selection.
     */
    public CustomSpinner(Context context, String hint, List<String> items) {
        super(context);
        this.context = context;
        this.hint = hint;
        this.items = items;
        initView();
    }

    /**
     * Text mode with an initial choice. initView checks the index against items and drops it to -1
     * when it is out of range, for example index 5 with 3 items.
     */
    public CustomSpinner(Context context, String hint, List<String> items, int selectedIndex) {
        super(context);
        this.context = context;
        this.hint = hint;
        this.items = items;
        this.selectedIndex = selectedIndex;
        initView();
    }

    /**
     * Icon mode. Each id is also stored as its decimal string, so the popup adapter and the range
     * checks can work on items.
     */
    public CustomSpinner(Context context, String hint, List<Integer> icons, boolean isIconMode) {
        super(context);
        this.context = context;
        this.hint = hint;
        if (icons != null) {
            items = new ArrayList<>();
            for (Integer icon : icons) {
                items.add(icon + "");
            }
        }
        itemIcons = icons;
        iconMode = isIconMode;
        initView();
    }

    public CustomSpinner(Context context, String hint, List<Integer> icons, boolean isIconMode,
            int selectedIndex) {
        super(context);
        this.context = context;
        this.hint = hint;
        if (icons != null) {
            items = new ArrayList<>();
            for (Integer icon : icons) {
                items.add(icon + "");
            }
        }
        this.selectedIndex = selectedIndex;
        itemIcons = icons;
        iconMode = isIconMode;
        initView();
    }

    /**
     * The text items are copied into a new list, and with a header the header string is put ahead
     * of them as row 0.
     */
    public CustomSpinner(Context context, String hint, List<String> items, boolean hasHeader,
            String header) {
        super(context);
        this.context = context;
        this.hint = hint;
        this.hasHeader = hasHeader;
        if (items != null) {
            this.items = new ArrayList<>();
            if (hasHeader) {
                this.items.add(header);
            }
            this.items.addAll(items);
        }
        initView();
    }

    /**
     * Icon mode with a header. The header id is inserted at row 0 of a copy of icons, so icons [a,
     * b] with header h give itemIcons [h, a, b], and items holds their strings.
     */
    public CustomSpinner(Context context, String hint, List<Integer> icons, boolean isIconMode,
            boolean hasHeader, int headerId) {
        super(context);
        this.context = context;
        this.hint = hint;
        this.hasHeader = hasHeader;
        itemIcons = new ArrayList<>();
        itemIcons.addAll(icons);
        if (itemIcons != null && hasHeader) {
            itemIcons.add(0, headerId);
        }
        if (itemIcons != null) {
            items = new ArrayList<>();
            for (Integer icon : itemIcons) {
                items.add(icon + "");
            }
        }
        iconMode = isIconMode;
        initView();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends the gesture to this view instead of to its children.
        if (disabled) {
            return true;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * Greys the text when disabled and restores the dark colour otherwise. It relies on
     * selectedText, which initView creates in every constructor.
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        if (disabled) {
            selectedText.setTextColor(Color.rgb(139, 147, 151));
        } else {
            selectedText.setTextColor(Color.rgb(47, 54, 65));
        }

    }

    public boolean isDisabled() {
        return disabled;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Runs once from each constructor. It inflates the layout, applies the hint and any initial
     * selection, then builds the popup from the same items list.
     */
    private void initView() {
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root, the inflater attaches the layout to this view and returns that
        // root. So anchorView is the spinner itself, and the click listener covers the whole
        // control.
        anchorView = inflate.inflate(R.layout.custom_spinner_layout, this);
        indicatorView = (ImageView) anchorView.findViewById(R.id.indicate_iv);
        selectedText = (TextView) anchorView.findViewById(R.id.custom_msg_tv);
        messageIcon = (ImageView) anchorView.findViewById(R.id.custom_msg_iv);
        if (hint != null) {
            selectedText.setHint(hint);
        }
        if (selectedIndex != -1) {
            if (selectedIndex >= 0 && items != null && items.size() != 0 && selectedIndex < items
                    .size()) {
                // With a header, the row shown is one past the public index.
                int temSelectIndex = selectedIndex;
                if (hasHeader) {
                    temSelectIndex = selectedIndex + 1;
                }
                // In icon mode only the image is shown and selectedIndex is kept as given;
                // selectValue in text mode recomputes it from the row it finds.
                if (iconMode) {
                    showIcon(itemIcons.get(temSelectIndex));
                } else {
                    selectValue(items.get(temSelectIndex));
                }
            } else {
                // An out-of-range initial index is dropped instead of being shown.
                selectedIndex = -1;
            }
        }
        anchorView.setOnClickListener(anchorClickListener);

        indicatorView.setImageResource(R.drawable.pop_choosebox_nomal);

        // The popup shares this items list, so a header appears as its first entry, and its click
        // positions are list rows, not public indexes.
        popupWindow = new SpinnerPopupWindow<String>(getContext(), items, itemClickListener, iconMode);
        popupWindow.setOnDismissListener(dismissListener);
    }


    public void setHint(String hint) {
        if (hint != null) {
            selectedText.setHint(hint);
        }
    }

    public void setSelection(int index) {
        selectPosition(index);
    }

    /**
     * Shows the icon only when icon mode is on and the id is one of itemIcons; otherwise the view
     * is left as it was.
     */
    private void showIcon(int icon) {
        if (itemIcons != null && itemIcons.size() > 0 && itemIcons.contains(icon) && iconMode) {
            messageIcon.setVisibility(VISIBLE);
            selectedText.setVisibility(GONE);
            messageIcon.setImageResource(icon);
        }
    }

    /**
     * Text mode only; values not in items are ignored, and with duplicate strings the first
     * matching row wins. The header shift is taken off the index: with items [All, A, B] and a
     * header, selecting B finds row 2 and stores selectedIndex 1. The listener is not notified.
     */
    public void selectValue(String value) {
        if (items != null && items.size() > 0 && items.contains(value) && !iconMode) {
            selectedText.setVisibility(VISIBLE);
            messageIcon.setVisibility(GONE);
            selectedText.setText(value);
            selectedIndex = items.indexOf(value);
            if (hasHeader) {
                selectedIndex--;
            }
            selectedValue = value;
        }
    }

    public String getText(){
        return selectedText.getText().toString();
    }

    /**
     * Shows the text of a raw list row without touching selectedIndex or selectedValue. With a
     * header, row 0 is the header text.
     */
    public void showItemText(int index){
        selectedText.setText(items.get(index));
    }

    /**
     * Returns to the empty hint state with index -1, then tells the listener through onClear.
     */
    public void clearSelection() {
        messageIcon.setVisibility(GONE);
        selectedText.setVisibility(VISIBLE);
        selectedText.setText(null);
        if (hint != null) {
            selectedText.setHint(hint);
        }
        selectedValue = null;
        selectedIndex = -1;

        if (listener != null) {
            listener.onClear();
        }
    }

    /**
     * Applies a public index without notifying the listener, and silently ignores indexes out of
     * range. The upper bound leaves out the header row: with a header and 4 rows, indexes 0 to 2
     * are valid and are shown from rows 1 to 3.
     */
    private void selectPosition(int position) {
        if (position >= 0 && items != null && items.size() != 0
                && position < items.size() - (hasHeader ? 1 : 0)) {
            if (iconMode) {
                if (itemIcons != null) {
                    messageIcon.setVisibility(VISIBLE);
                    selectedText.setVisibility(GONE);
                    if (hasHeader) {
                        messageIcon.setImageResource(itemIcons.get(position + 1));
                    } else {
                        messageIcon.setImageResource(itemIcons.get(position));
                    }
                    selectedIndex = position;
                }
            } else {
                if (items != null) {
                    messageIcon.setVisibility(GONE);
                    selectedText.setVisibility(VISIBLE);
                    if (hasHeader) {
                        selectedText.setText(items.get(position + 1));
                    } else {
                        selectedText.setText(items.get(position));
                    }
                    // This reads items at the same shifted row as the text set just above.
                    selectedValue = items.get(hasHeader ? position + 1 : position);
                    selectedIndex = position;
                }
            }
        }
    }

    /**
     * Draws the image at its minimum size to the right of the text. setCompoundDrawables needs the
     * bounds set first.
     */
    private void setArrowIcon(int id) {
        Drawable drawable = getResources().getDrawable(id);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        selectedText.setCompoundDrawables(null, null, drawable, null);
    }


    /**
     * Puts the indicator back to its normal image whenever the popup closes, including when the
     * user taps outside it.
     */
    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            indicatorView.setImageResource(R.drawable.pop_choosebox_nomal);

        }
    };
    /**
     * Receives raw popup rows. The popup is closed first and the header shift is removed, so the
     * header row becomes -1 and clears the selection. For any other row the choice is applied only
     * if there is no listener or onSelect returns true.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            popupWindow.dismiss();
            Logger.info("CustomSpinner ", "position is " + position);
            if (hasHeader) {
                position = position - 1;
            }
            boolean selectResp = true;
            if (position == -1) {
                clearSelection();
            } else {
                if (listener != null) {
                    selectResp = listener.onSelect(position);
                }
                Logger.info("CustomSpinner ", "set keyboard " + selectResp);
                if (selectResp) {
                    selectPosition(position);
                }
            }
        }
    };

    private OnClickListener anchorClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The popup width is matched to the control on every open, because the control's width
            // is only known after layout.
            popupWindow.setWidth(anchorView.getWidth());
            PopupWindowCompat.showAsDropDown(popupWindow, anchorView, 0, 0, Gravity.START);

            indicatorView.setImageResource(R.drawable.pop_choosebox_pressed);
        }
    };

    /**
     * onSelect receives the public index before the choice is shown and returns whether to apply
     * it. onClear is called after clearSelection has reset the view.
     */
    public interface SelectionListener {
        boolean onSelect(int position);

        void onClear();
    }


}
