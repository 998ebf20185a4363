/*
 * Binds a list of shared configuration entries to rows showing game name, type, nickname, creation
 * time and, when present, device and description. A null list counts as empty, and rows reuse a
 * view holder kept in the view tag.
 */
package com.zenverex.ota.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenverex.ota.R;
import com.zenverex.ota.entity.MyShareConfig;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.util.StringUtils;

import java.util.List;

public class ShareConfigAdapter extends BaseAdapter {

	/**
	 * May be null; getCount then reports 0, so the list asks for no rows.
	 */
	private List<MyShareConfig.DataBean> configs;
	private Context context;

	/**
	 * Replaces the list reference without refreshing; rows update when they are next bound.
	 */
	public void setConfigs(List<MyShareConfig.DataBean> configs) {
		this.configs = configs;
	}

	public ShareConfigAdapter(Context context, List<MyShareConfig.DataBean> beans) {
		this.configs = beans;
		this.context = context;
	}

	@Override
	public int getCount() {
		return configs == null ? 0 : configs.size();
	}

	@Override
	public Object getItem(int position) {
		// A null list gives null; otherwise List.get throws IndexOutOfBoundsException for a
		// position outside the list.
		return configs == null ? null : configs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Logger.debug("ShareListViewAdapter", "getView be called position is " + position);
		ShareViewHolder holder;
		// Inflated rows store their holder in the tag, and recycled rows reuse it.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_share_config, null);
			holder = new ShareViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ShareViewHolder) convertView.getTag();
		}

		holder.gameName.setText(configs.get(position).getGame_name());
		// Device text appears only for type "vx". Visibility is set in both branches because a
		// recycled row may still show the previous item's device.
		if (StringUtils.equalsNullSafe(configs.get(position).getType(), "vx")) {
			holder.device.setText(configs.get(position).getDevice());
			holder.device.setVisibility(View.VISIBLE);
		} else {
			holder.device.setVisibility(View.GONE);
		}
		String describe = configs.get(position).getDescription();
		// TextUtils.isEmpty is true for null and for "", so both hide the description.
		if (TextUtils.isEmpty(describe)) {
			holder.describe.setVisibility(View.GONE);
		} else {
			holder.describe.setVisibility(View.VISIBLE);
			holder.describe.setText(describe);
		}
		// The type string itself is shown as the gamepad name.
		holder.gamePadName.setText(configs.get(position).getType());
		holder.userName.setText(configs.get(position).getNickname()
		);
		holder.shareTime.setText(configs.get(position).getCreate_time());
		return convertView;
	}


	//	==================================内部类===========================
	class ShareViewHolder {
		public TextView gameName;
		public TextView device;
		public TextView describe;
		public TextView userName;
		public TextView gamePadName;
		public TextView shareTime;
		public ImageView goOrCheck;

		public ShareViewHolder(View item) {
			gameName = (TextView) item.findViewById(R.id.tv_gameName);
			device = (TextView) item.findViewById(R.id.tv_device);
			describe = (TextView) item.findViewById(R.id.tv_config_describe);
			userName = (TextView) item.findViewById(R.id.tv_user_name);
			gamePadName = (TextView) item.findViewById(R.id.tv_gamePadName);
			shareTime = (TextView) item.findViewById(R.id.tv_share_time);
			goOrCheck = (ImageView) item.findViewById(R.id.iv_go_or_check);
		}
	}
}
