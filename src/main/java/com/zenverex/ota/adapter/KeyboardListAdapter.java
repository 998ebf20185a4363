/*
 * Binds a list of string maps to swipeable rows showing up to four images and a description. Each
 * row's key_type and key_position are parsed to integers, with -1 when missing or not numeric. A
 * click or delete is sent to the RangeListener. When both numbers are valid, the range callbacks
 * (onPageRangeSelected, onSizeChanged) get the pair; otherwise the position callbacks
 * (onPageSelected2, onCountChanged) get the row index. Edit mode turns swiping off.
 */
package com.zenverex.ota.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;
import com.zenverex.ota.R;
import com.zenverex.ota.callback.RangeListener;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class KeyboardListAdapter extends BaseAdapter {

	private static final String TAG = "NewVXkeyboardListViewAdapter";
	/**
	 * Each map is one row, read through the keys key_type, key_position, g1, g2, b1, b2 and des.
	 */
	private ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
	private Context context;
	/**
	 * Read only in getView, so a change shows on rows when they are next bound.
	 */
	private boolean editMode;
	private RangeListener listener;

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public void setListener(RangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Replaces the list reference; rows show the new data only when they are rebound.
	 */
	public void setItems(ArrayList<HashMap<String, String>> items) {
		this.items = items;
	}

	public KeyboardListAdapter(ArrayList<HashMap<String, String>> items,
			@NonNull Context context, RangeListener listener) {
		this.items = items;
		this.context = context;
		this.listener = listener;
	}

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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Logger.debug(TAG, "getView be Called");
		KeyboardViewHolder holderByFotter = null;
		// A new row stores its holder as the view tag, and a recycled row reads it back, so
		// findViewById runs once per inflated view.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_item_new_actionname_keyboardname_vx, null);
			holderByFotter = new KeyboardViewHolder(convertView);
			convertView.setTag(holderByFotter);
		} else {
			holderByFotter = (KeyboardViewHolder) convertView.getTag();
		}
		//滑动view
		SwipeMenuLayout layout = (SwipeMenuLayout) convertView;
		layout.setSwipeEnable(!editMode);

		HashMap<String, String> map = items.get(position);
		// Integer.parseInt throws NumberFormatException for null as well as for text like "abc",
		// so a missing key and a bad value both leave -1.
		int type = -1;
		try {
			type = Integer.parseInt(map.get("key_type"));
		} catch (NumberFormatException e) {

		}

		int page = -1;
		try {
			page = Integer.parseInt(map.get("key_position"));
		} catch (NumberFormatException e) {

		}
		// keyInfo and both click listeners are rebuilt on every bind, so a recycled row reports
		// the values and position of the item it now shows.
		holderByFotter.keyInfo = new HashMap<>();
		holderByFotter.keyInfo.put("key_type", type);
		holderByFotter.keyInfo.put("key_position", page);

		final KeyboardViewHolder finalHolder = holderByFotter;
		holderByFotter.contentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For example, key_type "2" with key_position "0" calls onPageRangeSelected(2, 0),
				// while a row missing key_type calls onPageSelected2 with its index.
				if (finalHolder.keyInfo.get("key_type") != -1 && finalHolder.keyInfo.get("key_position") != -1) {
					listener.onPageRangeSelected(
							finalHolder.keyInfo.get("key_type"),
							finalHolder.keyInfo.get("key_position"));
				} else {
					listener.onPageSelected2(position);
				}
			}
		});
		holderByFotter.deleteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SwipeMenuLayout) finalHolder.itemView).quickClose();
				//不可删除，如果剩下一个,就一个都不能删
				if (getCount() == 1) {
					ToastUtils.showToast(context, context.getString(R.string.Reserve_at_least_one_key_layout), Toast.LENGTH_SHORT);
				} else {
					// The adapter does not change items itself; with a listener present, a valid
					// pair goes to onSizeChanged and anything else sends the row index to
					// onCountChanged.
					if (listener != null) {
						if (finalHolder.keyInfo.get("key_type") != -1 && finalHolder.keyInfo.get("key_position") != -1) {
							listener.onSizeChanged(finalHolder.keyInfo.get("key_type"), finalHolder.keyInfo.get("key_position"));
						} else {
							listener.onCountChanged(position);
						}
					}
				}

			}
		});

		// Each image value is parsed as a resource id; a null, empty or non-numeric value hides
		// that image.
		loadImage(map.get("g1"), finalHolder.gamepad1Image);
		loadImage(map.get("g2"), finalHolder.gamepad2Image);
		loadImage(map.get("b1"), finalHolder.button1Image);
		loadImage(map.get("b2"), finalHolder.button2Image);
		finalHolder.descText.setText(map.get("des"));
		return convertView;
	}

	/**
	 * The view is made visible before Glide loads the resource, so a recycled row whose image was
	 * hidden shows again when a valid id arrives.
	 */
	private void loadImage(String imgeId, ImageView imageView) {
		if (imageView != null) {
			if (imgeId != null && !imgeId.equals("")) {
				try {
					int id = Integer.parseInt(imgeId);
					imageView.setVisibility(View.VISIBLE);
					Glide.with(context)
							.load(Integer.valueOf(id))
							.into(imageView);
				} catch (NumberFormatException e) {
					imageView.setVisibility(View.GONE);
				}
			} else {
				imageView.setVisibility(View.GONE);
			}
		}
	}

	//	==============================内部类==========================================================
	private class KeyboardViewHolder {
		/**
		 * The row's root view, cast back to SwipeMenuLayout so the delete button can close the
		 * open swipe menu.
		 */
		public View itemView;
		public TextView descText;
		public ImageView gamepad1Image;
		public ImageView gamepad2Image;
		public ImageView button1Image;
		public ImageView button2Image;
		public TextView deleteText;
		/**
		 * Parsed key_type and key_position for the bound item, each -1 when unusable.
		 */
		public HashMap<String, Integer> keyInfo;
		public RelativeLayout contentLayout;

		public KeyboardViewHolder(View item) {
			itemView = item;
			descText = (TextView) item.findViewById(R.id.tv_gamepad_des);
			gamepad1Image = (ImageView) item
					.findViewById(R.id.iv_gamepad_1);
			gamepad2Image = (ImageView) item
					.findViewById(R.id.iv_gamepad_2);
			button1Image = (ImageView) item.findViewById(R.id.iv_btn_1);
			button2Image = (ImageView) item.findViewById(R.id.iv_btn_2);
			deleteText = (TextView) item.findViewById(R.id.tv_btn_delete);
			contentLayout = (RelativeLayout) item
					.findViewById(R.id.rl_content);
		}
	}

	private String keyNameForId(int buttonId) {
		String result = "";
		switch (buttonId) {
			case R.id.iv_btn_1:
				result = "iv_btn_1";
				break;
			case R.id.iv_btn_2:
				result = "iv_btn_2";
				break;
			case R.id.iv_gamepad_1:
				result = "iv_gamepad_1";
				break;
			case R.id.iv_gamepad_2:
				result = "iv_gamepad_2";
				break;
			default:
				result = "" + buttonId;
				break;
		}

		return result;
	}

}
