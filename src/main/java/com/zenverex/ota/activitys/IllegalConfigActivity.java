/*
 * Shows the signed-in user's configurations that the server returns for get_my_removed_list, and
 * lets the user select and delete them. onCreate binds the views, attaches IllegalConfigAdapter to
 * the list with pulling turned off, and posts the list request. handleResponse parses every server
 * reply according to its action string and drives the UI on the main thread. Deletion runs as a
 * chain: deleteSelected splits selectedList into vxIds and otherIds, vtouch_revoke goes first when
 * any non-vx item is selected, and user_vx_delete follows only after that step succeeds. The id
 * lists, selectedList and editMode are shared by the request builder, the reply handlers and the
 * adapter, so they must stay in step with illegalList.
 */
package com.zenverex.ota.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenverex.ota.BaseActivity;
import com.zenverex.ota.HttpApi;
import com.zenverex.ota.R;
import com.zenverex.ota.VXKeyboardSettingActivity;
import com.zenverex.ota.VXNewKeyboardSettingActivity;
import com.zenverex.ota.entity.IllegalConfigCallback;
import com.zenverex.ota.entity.MyShareConfig;
import com.zenverex.ota.entity.StatusCallback;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.sdk.OTAUtils;
import com.zenverex.ota.util.KeyboardConfigUtils;
import com.zenverex.ota.util.Md5Utils;
import com.zenverex.ota.util.StringUtils;
import com.zenverex.ota.util.ToastUtils;
import com.zenverex.ota.util.UserUtils;
import com.zenverex.ota.util.VersionComparer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class IllegalConfigActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Log tag passed to Logger for every request and reply on this screen.
	 */
	private static final String TAG7 = "MyShareVxSettingActivity";
	private PullToRefreshListView listView;
	private View keyboardSettingView;
	private View emptyView;
	/**
	 * Rows shown by the adapter; replaced as a whole on each successful list load and trimmed in
	 * place by removeDeleted after a delete step succeeds.
	 */
	private List<IllegalConfigCallback.DataBean> illegalList = new ArrayList<>();
	private IllegalConfigAdapter illegalConfigAdapter;

	private TextView editConfigView;
	private View editBar;
	private TextView cancelEditView;
	private TextView deleteCountView;

	/**
	 * When true the adapter shows a checkbox on each row and the edit bar is visible; set only by
	 * enterEditMode and cleared by exitEditMode.
	 */
	private boolean editMode;
	private boolean allSelected;
	private CheckBox selectAllBox;
	/**
	 * Items picked for deletion; holds the same objects as illegalList, and List.contains and
	 * remove match them by equals, which is how the adapter marks rows as checked.
	 */
	private List<IllegalConfigCallback.DataBean> selectedList = new ArrayList<>();
	/**
	 * Ids of selected items whose type is vx, ignoring case; rebuilt by each deleteSelected and
	 * read later by buildParams, removeDeleted and the reply handlers, so it must keep its
	 * contents until the delete chain ends.
	 */
	private List<String> vxIds = new ArrayList<>(); //vx设置id集合
	/**
	 * Ids of selected items with any other non-null type; also decides which step runs first and
	 * whether a later failure is reported as a partial deletion.
	 */
	private List<String> otherIds = new ArrayList<>(); //其它配置id集合

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views must be bound before loadIllegalConfig runs, because its reply calls refreshList
		// and exitEditMode, which touch them.
		setContentView(R.layout.activity_illegal_config);
		applyLocale();
		loadIllegalConfig();

	}

	private void applyLocale() {
		View backview = findViewById(R.id.iv_back);
		backview.setOnClickListener(this);

		listView = (PullToRefreshListView) findViewById(R.id.lv_my_share);
		emptyView = findViewById(R.id.rl_lv_empty);
		keyboardSettingView = findViewById(R.id.rl_keyboard_setting);
		// listView and emptyView are looked up before initListView, which needs both.
		initListView();

		editBar = findViewById(R.id.rl_edit_my_share);

		selectAllBox = (CheckBox) findViewById(R.id.cb_all_select);
		selectAllBox.setOnClickListener(this);

		deleteCountView = (TextView) findViewById(R.id.tv_cancle_share_num);
		deleteCountView.setOnClickListener(this);

		editConfigView = (TextView) findViewById(R.id.tv_edit_my_share_config);
		editConfigView.setOnClickListener(this);

		cancelEditView = (TextView) findViewById(R.id.tv_cancle_edit);
		cancelEditView.setOnClickListener(this);
	}

    private void initListView() {
		illegalConfigAdapter = new IllegalConfigAdapter();
		listView.setAdapter(illegalConfigAdapter);
		listView.setEmptyView(emptyView);
		// Pull gestures are off, so the list is only filled by loadIllegalConfig from onCreate.
		listView.setMode(PullToRefreshBase.Mode.DISABLED);
	}

	/**
	 * Opens a vx configuration in the keyboard editor only when its type is blank or vx, a version
	 * is present, and a connected device's name contains Gamesir-VX; otherwise it shows a hint or
	 * does nothing.
	 */
	private void openVxSetting(MyShareConfig.DataBean dataBean){
		if((StringUtils.isEmptyTrimmed(dataBean.getType())||dataBean.getType().toLowerCase().equals("vx"))
				&&!StringUtils.isEmptyTrimmed(dataBean.getVersion())){
			String name = OTAUtils.getInstance().getDeviceName();
			if(OTAUtils.getInstance().isBleConnected()&&name!=null&&name.contains("Gamesir-VX")){
				if (OTAUtils.getInstance().getDeviceName().contains("Gamesir-VX")) {
					// Both versions are stripped of dots, parsed as integers and compared with 132
					// to pick the config format and the editor screen. Example: firmware 132 with
					// config 131 passes the first test (132 >= 132 and 131 < 132), so the config
					// is converted; firmware 131 with config 140 hits the second test and stops
					// with a toast.
					int mainframeVersion = Integer.parseInt(VersionComparer.removeDots(OTAUtils.getInstance().getVersion()));
					int configVersion = Integer.parseInt(VersionComparer.removeDots(dataBean.getVersion()));
					String keyboardConfig = dataBean.getJson_config();
					if (mainframeVersion >= 132 && configVersion < 132) {
						//主机为132及以上版本而配置为旧版本时，转换配置格式
						keyboardConfig = KeyboardConfigUtils.convertContent(keyboardConfig, 0, 1, 2);
					} else if (mainframeVersion < 132 && configVersion >= 132) {
						//主机低于132版本时不支持新版本配置
						ToastUtils.showToast(this,
								getString(R.string.show_high_version_vx_setting_hint), Toast.LENGTH_SHORT);
						return;
					}
					Intent intent;
					// Firmware at 132 or above always gets the new editor; by this point its
					// keyboardConfig has either been converted or has a version of 132 or above.
					if (mainframeVersion >= 132) {
						intent = new Intent(this, VXNewKeyboardSettingActivity.class);
					} else {
						intent = new Intent(this, VXKeyboardSettingActivity.class);
					}
					// The remaining extras carry the item's id, game name, device and the device's
					// mode from getMainframeMode, plus fixed values that the editor reads.
					intent.putExtra("openSTSensity", 10);
					intent.putExtra("openSTModel", 1);
					intent.putExtra("id", dataBean.getId());
					intent.putExtra("game_name", dataBean.getGame_name());
					intent.putExtra("mainframeName",dataBean.getDevice());
					intent.putExtra("mainframeMode", getMainframeMode(dataBean.getDevice()));
					intent.putExtra("keyboard_action", keyboardConfig);
					intent.putExtra("mouseSensity", 10);
					intent.putExtra("config_model", 6);
					startActivity(intent);
				}
			}else{
				ToastUtils.showToast(this,
						getString(R.string.show_vx_setting_hint), Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Maps a device name, ignoring case, to a numeric mode: xboxone 1, ps4 2, switch 3, ps3 4, and
	 * null or anything else 0. Example: PS4 is lowercased to ps4 and returns 2.
	 */
	private int getMainframeMode(String type){
		if(type==null) return 0;
		switch (type.toLowerCase()){
			case "xboxone":
				return 1;
			case "ps4":
				return 2;
			case "switch":
				return 3;
			case "ps3":
				return 4;
			default:
				return 0;
		}
	}

	/**
	 * 回调按钮接口
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		// Handles taps on the back arrow, the edit and cancel-edit labels, the select-all box and
		// the delete counter; the select-all case reads the box state after the tap has already
		// toggled it.
		switch (v.getId()) {
		case R.id.iv_back:
			onBackPressed();
			break;
		case R.id.tv_edit_my_share_config:
			enterEditMode();
			break;
		case R.id.tv_cancle_edit:
			exitEditMode();
			break;
		case R.id.cb_all_select:
			selectAll(selectAllBox.isChecked());
			break;
		case R.id.tv_cancle_share_num:
			deleteSelected();
			break;
		default:
			break;
		}
	}

	//删除选中
	private void deleteSelected() {
		// The id lists are cleared first so ids from an earlier delete never leak into this
		// request. Items that are null or have a null type are skipped, so they stay selected but
		// are never sent.
		vxIds.clear();
		otherIds.clear();
		for(IllegalConfigCallback.DataBean dataBean:selectedList){
			if(dataBean==null) continue;
			String type = dataBean.getType();
			Logger.info(TAG7, "delete config device is "+type);
			if(type==null) continue;
			if(type.toLowerCase().equals("vx")){
				vxIds.add(dataBean.getId());
			}else{
				otherIds.add(dataBean.getId());
			}
		}
		// Non-vx items are revoked first, and the vtouch_revoke reply starts user_vx_delete when
		// vxIds is non-empty. Example: selecting two vx items and one other item sends
		// vtouch_revoke with one id, then user_vx_delete with two. With no non-vx item selected,
		// user_vx_delete is sent directly.
		if(otherIds.size()>0){
			requestDelete("vtouch_revoke");
		}else{
			requestDelete("user_vx_delete");
		}
	}


	/**
	 * Posts one delete step; a network failure ends edit mode on the UI thread. A user_vx_delete
	 * failure while otherIds is non-empty can only follow a successful vtouch_revoke, so the toast
	 * reports partial success.
	 */
	private void requestDelete(final String action) {
		HttpApi.postForm(buildParams(action), new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				Logger.info(TAG7,"onFailure be called deleteShare failure");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						exitEditMode();
						if("user_vx_delete".equals(action) && otherIds.size()>0){
							ToastUtils.showToast(IllegalConfigActivity.this,
									getString(R.string.Partial_deletion_successful), Toast.LENGTH_SHORT);
						}else{
							ToastUtils.showToast(IllegalConfigActivity.this,
									getString(R.string.delete_share_failure), Toast.LENGTH_SHORT);
						}
					}
				});

			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {
                // The body is read here on the HTTP callback thread; the delete branches of
                // handleResponse post their own UI work to the main thread.
                final String responseBody = HttpApi.readBody(call, response, this);
                if (responseBody == null) {
                    return;
                }
                handleResponse(action,responseBody);
			}
		});
	}


	/**
	 * 获取违规配置列表
	 */
	private void loadIllegalConfig() {
		// Requests the list once, from onCreate; a network failure only shows a toast and leaves
		// illegalList as it was. The whole reply is handled on the main thread.
		HttpApi.postForm(buildParams("get_my_removed_list"), new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				Logger.info(TAG7,"onFailure be called getIllegalConfig failure");
				//请求失败
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtils.showToast(IllegalConfigActivity.this,
										getString(R.string.get_illegal_config_failure_with_net_error), Toast.LENGTH_SHORT);
							}
						});
					}
				});

			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {
                final String responseBody = HttpApi.readBody(call, response, this);
                if (responseBody == null) {
                    return;
                }
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						handleResponse("get_my_removed_list",responseBody);
					}
				});
			}
		});
	}

	/**
	 * Parses a reply according to the action that produced it. In every branch, status -9 clears
	 * the stored user, opens PersonalCenterActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes this
	 * screen, and any status other than 1 shows the server's msg.
	 */
	private void handleResponse(String action, String responseBody){
		switch (action) {
			case "get_my_removed_list":
				Logger.info(TAG7,"getIllegalConfig back is "+responseBody );
				try {
					Gson gson = new Gson();
					IllegalConfigCallback calback = gson.fromJson(responseBody, IllegalConfigCallback.class);
					// Gson returns null for an empty body, which falls through to the generic
					// failure toast.
					if (calback != null) {
						int result_status = calback.getStatus();
						Logger.info(TAG7,"getIllegalConfig result status is "+result_status);
						switch (result_status) {
							case 1:// 获取成功
								Logger.info(TAG7,"getIllegalConfig successful");
								// The list is replaced only on status 1; in edit mode exitEditMode
								// also refreshes the list, and it drops any selection that may
								// point at items no longer present.
								illegalList.clear();
								if(calback.getData()!=null)illegalList.addAll(calback.getData());
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(editMode){
											exitEditMode();
										}else {
											refreshList();
										}
									}
								});
								break;
							case -9:
								ToastUtils.showToast(IllegalConfigActivity.this,
										calback.getMsg(), Toast.LENGTH_SHORT);
								UserUtils.clearUser();
								Intent intent = new Intent(IllegalConfigActivity.this, PersonalCenterActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
								break;
							default:
								ToastUtils.showToast(IllegalConfigActivity.this,
										calback.getMsg(), Toast.LENGTH_SHORT);
								break;
						}
					} else {
						ToastUtils.showToast(IllegalConfigActivity.this,
								getString(R.string.get_illegal_config_failure), Toast.LENGTH_SHORT);
						Logger.info(TAG7,"getIllegalConfig failure");
					}
				} catch (JsonSyntaxException e2) {
					ToastUtils.showToast(IllegalConfigActivity.this,
							getString(R.string.get_illegal_config_failure_with_JsonSyntaxException), Toast.LENGTH_SHORT);
					Logger.info(TAG7,"getIllegalConfig failure");
				}
				break;
			// On success only the non-vx rows whose ids were sent are removed, then the vx step
			// runs if it is needed; leaving edit mode and the success toast wait for the final
			// step.
			case "vtouch_revoke":
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Logger.info(TAG7,"deleteShare back is "+responseBody );
						try {
							Gson gson = new Gson();
							StatusCallback callback = gson.fromJson(responseBody, StatusCallback.class);
							if (callback != null) {
								int result_status = callback.getStatus();
								Logger.info(TAG7,"deleteShare result status is "+result_status);
								switch (result_status) {
									case -9:
										ToastUtils.showToast(IllegalConfigActivity.this,
												callback.getMsg(), Toast.LENGTH_SHORT);
										UserUtils.clearUser();
										Intent intent = new Intent(IllegalConfigActivity.this, PersonalCenterActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
										finish();
										break;
									case 1:// 删除成功
										Logger.info(TAG7,"deleteShare successful");
										removeDeleted(action);
										if(vxIds.size()>0){
											requestDelete("user_vx_delete");
										}else{
											exitEditMode();
											ToastUtils.showToast(IllegalConfigActivity.this,
													getString(R.string.delete_share_success), Toast.LENGTH_SHORT);
										}
										break;
									default:
										exitEditMode();
										ToastUtils.showToast(IllegalConfigActivity.this,
												callback.getMsg(), Toast.LENGTH_SHORT);
										break;
								}
							} else {
								exitEditMode();
								ToastUtils.showToast(IllegalConfigActivity.this,
										getString(R.string.delete_share_failure), Toast.LENGTH_SHORT);
								Logger.info(TAG7,"deleteShare failure");
							}
						} catch (JsonSyntaxException e) {
							exitEditMode();
							ToastUtils.showToast(IllegalConfigActivity.this,
									getString(R.string.delete_share_failure), Toast.LENGTH_SHORT);
							Logger.info(TAG7,"deleteShare failure");
						}
					}
				});
				break;
			// Last step of the chain: success removes the vx rows that were sent and ends edit
			// mode. Any failure here while otherIds is non-empty follows a successful
			// vtouch_revoke, so it reports partial deletion.
			case "user_vx_delete":
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Logger.info(TAG7,"deleteShare back is "+responseBody );
						try {
							Gson gson = new Gson();
							StatusCallback callback = gson.fromJson(responseBody, StatusCallback.class);
							if (callback != null) {
								int result_status = callback.getStatus();
								Logger.info(TAG7,"deleteShare result status is "+result_status);
								switch (result_status) {
									case -9:
										ToastUtils.showToast(IllegalConfigActivity.this,
												callback.getMsg(), Toast.LENGTH_SHORT);
										UserUtils.clearUser();
										Intent intent = new Intent(IllegalConfigActivity.this, PersonalCenterActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
										finish();
										break;
									case 1:// 删除成功
										Logger.info(TAG7,"deleteShare successful");
										removeDeleted(action);
										exitEditMode();
										ToastUtils.showToast(IllegalConfigActivity.this,
												getString(R.string.delete_share_success), Toast.LENGTH_SHORT);
										break;
									default:
										exitEditMode();
										if(otherIds.size()>0){
											ToastUtils.showToast(IllegalConfigActivity.this,
													getString(R.string.Partial_deletion_successful), Toast.LENGTH_SHORT);
										}else{
											ToastUtils.showToast(IllegalConfigActivity.this,
													getString(R.string.delete_share_failure), Toast.LENGTH_SHORT);
										}
										break;
								}
							} else {
								exitEditMode();
								if(otherIds.size()>0){
									ToastUtils.showToast(IllegalConfigActivity.this,
											getString(R.string.Partial_deletion_successful), Toast.LENGTH_SHORT);
								}else{
									ToastUtils.showToast(IllegalConfigActivity.this,
											getString(R.string.delete_share_failure), Toast.LENGTH_SHORT);
								}
								Logger.info(TAG7,"deleteShare failure");
							}
						} catch (JsonSyntaxException e) {
							exitEditMode();
							if(otherIds.size()>0){
								ToastUtils.showToast(IllegalConfigActivity.this,
										getString(R.string.Partial_deletion_successful), Toast.LENGTH_SHORT);
							}else{
								ToastUtils.showToast(IllegalConfigActivity.this,
										getString(R.string.delete_share_failure), Toast.LENGTH_SHORT);
							}
							Logger.info(TAG7,"deleteShare failure");
						}
					}
				});
				break;
			default:
				break;
		}
	}

	/**
	 * Removes the rows that match the ids of the step named by action: vx rows against vxIds for
	 * user_vx_delete, and other rows against otherIds for vtouch_revoke; rows with a null type are
	 * always kept.
	 */
	private void removeDeleted(String action) {
		for(int i=0;i<illegalList.size();i++){
			IllegalConfigCallback.DataBean dataBean = illegalList.get(i);
			if(dataBean==null) continue;
			String type = dataBean.getType();
			if(type!=null&&type.toLowerCase().equals("vx")&&action.equals("user_vx_delete")){
				if(vxIds.contains(dataBean.getId())){
					// Stepping i back after a removal keeps the next row from being skipped.
					// Example: with rows [A, B] and A removed at i=0, i becomes -1, the loop
					// increments it to 0, and B, now at index 0, is checked.
					illegalList.remove(i);
					i--;
				}
			}else if(type!=null&&!type.toLowerCase().equals("vx")&&action.equals("vtouch_revoke")){
				if(otherIds.contains(dataBean.getId())){
					illegalList.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * Builds the signed form for an action; an unknown action yields an empty map. Each branch
	 * puts sign last, because Md5Utils.sign receives the map as it holds every other entry at that
	 * point, plus the current user's session.
	 */
	private Map<String, String> buildParams(String action) {
		Map<String, String> params = new HashMap<>();
		switch (action){
			case "get_my_removed_list":
				params.put("model", "vtouch");
				params.put("action", action);
				params.put("uid", UserUtils.getCurrentUser().getUid());
				params.put("clientparams", HttpApi.buildClientParams(IllegalConfigActivity.this));
				params.put("sign", Md5Utils.sign(params, UserUtils.getCurrentUser().getSession()));
				break;
			case "user_vx_delete":
				StringBuilder ids = new StringBuilder();
				// Joins ids with a pipe and no trailing separator. Example: ids 12, 34 and 56 give
				// 12|34|56; a single id gives just that id, and an empty list gives an empty
				// string.
				for(int i=0;i<vxIds.size();i++){
					if(i<vxIds.size()-1){
						ids.append(vxIds.get(i)+"|");
					}else{
						ids.append(vxIds.get(i));
					}
				}
				params.put("model", "vtouch");
				params.put("action", action);
				params.put("id", ids.toString());
				params.put("uid", UserUtils.getCurrentUser().getUid());
				params.put("clientparams", HttpApi.buildClientParams(IllegalConfigActivity.this));
				params.put("sign", Md5Utils.sign(params, UserUtils.getCurrentUser().getSession()));
				break;
			case "vtouch_revoke":
				StringBuilder vss_ids = new StringBuilder();
				for(int i=0;i<otherIds.size();i++){
					if(i<otherIds.size()-1){
						vss_ids.append(otherIds.get(i)+"|");
					}else{
						vss_ids.append(otherIds.get(i));
					}
				}
				params.put("model", "vtouch");
				params.put("action", action);
				params.put("vss_id", vss_ids.toString());
				params.put("uid", UserUtils.getCurrentUser().getUid());
				params.put("clientparams", HttpApi.buildClientParams(IllegalConfigActivity.this));
				params.put("sign", Md5Utils.sign(params, UserUtils.getCurrentUser().getSession()));
				break;
			default:
				break;
		}
		return params;
	}

	/**
	 * The delete counter stays hidden until something is selected; updateDeleteButton shows it.
	 */
	private void enterEditMode(){
		editBar.setVisibility(View.VISIBLE);
		editConfigView.setVisibility(View.GONE);
		cancelEditView.setVisibility(View.VISIBLE);

		deleteCountView.setVisibility(View.GONE);

		editMode = true;
		refreshList();
	}

	/**
	 * Resets every piece of selection state and the select-all box so the next edit session starts
	 * empty; called after every delete outcome and after a list reload during edit mode.
	 */
	private void exitEditMode(){
		editBar.setVisibility(View.GONE);
		editConfigView.setVisibility(View.VISIBLE);
		cancelEditView.setVisibility(View.GONE);

		selectAllBox.setChecked(false);

		editMode = false;
		allSelected = false;
		selectedList.clear();
		refreshList();
	}

	/**
	 * Selecting copies every current row into selectedList and clearing empties it. The counter is
	 * updated before the adapter redraws each checkbox from selectedList.
	 */
	private void selectAll(boolean selected) {
		if(selected){
			selectedList.clear();
			selectedList.addAll(illegalList);
		}else{
			selectedList.clear();
		}
		updateDeleteButton();
		allSelected = selected;
		refreshList();

	}

	/**
	 * Shows the counter as the delete_count string followed by the count in parentheses, so three
	 * selected items add (3) after the label; with nothing selected it hides the view and sets
	 * null text.
	 */
	private void updateDeleteButton() {
		String text = null;
		if(selectedList.size()>0){
			deleteCountView.setVisibility(View.VISIBLE);
			StringBuilder sb = new StringBuilder();
			sb.append(getString(R.string.delete_count)).append("(")
					.append(selectedList.size()).append(")");
			text = sb.toString();
		}else{
			deleteCountView.setVisibility(View.GONE);
		}

		deleteCountView.setText(text);
	}


	//数据更新
	private void refreshList() {
		// INVISIBLE rather than GONE keeps the space of the keyboard-setting area in the layout
		// when the list is empty.
		illegalConfigAdapter.notifyDataSetChanged();
		if(illegalList ==null||illegalList.size() ==0){
			keyboardSettingView.setVisibility(View.INVISIBLE);
		}else{
			keyboardSettingView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups.
	 */
	class ViewHolder{
		public TextView gameName;
		public TextView device;
		public TextView describe;
		public TextView reason;
		public TextView gamePadName;
		public TextView shareTime;
		public CheckBox selectBox;
	    public ViewHolder(View convertView){
			gameName = (TextView) convertView.findViewById(R.id.tv_gameName);
			device = (TextView) convertView.findViewById(R.id.tv_device);
			describe = (TextView) convertView.findViewById(R.id.tv_config_describe);
			reason = (TextView) convertView.findViewById(R.id.tv_illegal_reason);
			gamePadName = (TextView) convertView.findViewById(R.id.tv_gamePadName);
			shareTime = (TextView) convertView.findViewById(R.id.tv_share_time);
			selectBox = (CheckBox) convertView.findViewById(R.id.cb_select_delect);
		}
	}

	/**
	 * Reads illegalList, selectedList and editMode directly, so callers change them first and then
	 * call refreshList to redraw.
	 */
	class IllegalConfigAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return illegalList.size();
		}

		@Override
		public Object getItem(int position) {
			return illegalList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable across removals.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Recycled rows carry the ViewHolder that was stored in their tag when they were first
			// inflated.
			if (convertView != null){
				viewHolder = (ViewHolder)convertView.getTag();
			}else {
				convertView = LayoutInflater.from(IllegalConfigActivity.this).inflate(R.layout.list_item_illegal_config, null);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			}
			viewHolder.gameName.setText(illegalList.get(position).getGame_name());
			String reason = illegalList.get(position).getReason();
			if(!TextUtils.isEmpty(reason)){
				viewHolder.reason.setText(getString(R.string.illegal_reason)+reason);
			}else{
				viewHolder.reason.setText("");
			}
			// The device name is shown only for vx rows.
			if("vx".equalsIgnoreCase(illegalList.get(position).getType())){
				viewHolder.device.setText(illegalList.get(position).getDevice());
				viewHolder.device.setVisibility(View.VISIBLE);
			}else{
				viewHolder.device.setVisibility(View.GONE);
			}
			viewHolder.describe.setText(illegalList.get(position).getDescription());
			viewHolder.gamePadName.setText(illegalList.get(position).getType());
			viewHolder.shareTime.setText(illegalList.get(position).getTime());

			// Checkbox state is redrawn from selectedList on every bind, since a recycled row's
			// box may still hold another row's state.
			if (editMode){
				viewHolder.selectBox.setVisibility(View.VISIBLE);
				if(selectedList.contains(illegalList.get(position))){
					viewHolder.selectBox.setChecked(true);
				}else{
					viewHolder.selectBox.setChecked(false);
				}
				// The listener is replaced on every bind so it refers to this row's position.
				// Unchecking a row also unchecks the select-all box.
				viewHolder.selectBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(((CheckBox)v).isChecked()){
							if(!selectedList.contains(illegalList.get(position))){
								selectedList.add(illegalList.get(position));
								updateDeleteButton();
							}
						}else{
							if(selectedList.contains(illegalList.get(position))){
								selectedList.remove(illegalList.get(position));
							}
							selectAllBox.setChecked(false);
							updateDeleteButton();
						}
					}
				});
			}else {
				viewHolder.selectBox.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
}
