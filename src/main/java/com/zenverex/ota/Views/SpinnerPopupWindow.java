/*
 * A popup window that lists items in a ListView, either as text or as images. In image mode, each
 * item's string form is read as a drawable resource id. It keeps the caller's list itself, and the
 * click listener given at construction receives each tapped position.
 */
package com.zenverex.ota.Views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenverex.ota.R;

import java.util.List;

public class SpinnerPopupWindow<T> extends PopupWindow {
    private ListView listView;
    private ItemAdapter adapter;
    private List<T> items;
    private LayoutInflater inflater;
    private boolean showIcons;

    public SpinnerPopupWindow(Context context, List<T> items, AdapterView.OnItemClickListener listener, boolean isIcon) {
        super(context);
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.showIcons = isIcon;
        initWindow(listener);
    }

    private void initWindow(AdapterView.OnItemClickListener listener) {
        View contentView = inflater.inflate(R.layout.spiner_window_layout, null);

        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable, so the window takes focus and key events while it is shown.
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        listView = (ListView) contentView.findViewById(R.id.popup_listview);
        listView.setAdapter(adapter = new ItemAdapter());
        listView.setOnItemClickListener(listener);
    }

    private class ViewHolder {
        private TextView textView;
        private ImageView iconView;
    }

    private class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are reused through convertView and its cached holder. Visibility is set only when a
         * row is first inflated, and this is enough because showIcons never changes for the
         * window's life. In icon mode every item must be the decimal string of a drawable id,
         * because Integer.parseInt reads it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated without a parent, so the list applies its own layout params to the row.
                convertView = inflater.inflate(R.layout.pop_up_spinner_layout_item, null);
                holder.textView = (TextView) convertView.findViewById(R.id.pop_up_item_text_tv);
                holder.iconView = (ImageView) convertView.findViewById(R.id.pop_up_item_text_iv);

                if (showIcons) {
                    holder.textView.setVisibility(View.GONE);
                    holder.iconView.setVisibility(View.VISIBLE);
                } else {
                    holder.textView.setVisibility(View.VISIBLE);
                    holder.iconView.setVisibility(View.GONE);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (showIcons) {
                holder.iconView.setImageResource(Integer.parseInt(getItem(position).toString()));
            } else {
                holder.textView.setText(getItem(position).toString());
            }
            return convertView;
        }
    }
}
