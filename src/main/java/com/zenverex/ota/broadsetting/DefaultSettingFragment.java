/*
 * Shows a list of default key-mapping configurations for the connected controller and opens a
 * key-setting screen for the one the user taps. When data is loaded, loadKeyboardMaps either
 * fetches the list from the server for devices matched by its first name check, or takes a fixed
 * list from KeyMapConfig for other devices. Server results are kept in allMaps, and filterByDevice
 * copies the entries for the selected console into filteredMaps. The adapter and the click handler
 * both read filteredMaps by position. Loading runs only through onDataUpdate, which is gated by
 * the static needsDataLoad flag, so initViews must run before it, as onActivityCreated does.
 */
package com.zenverex.ota.broadsetting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zenverex.ota.HttpApi;
import com.zenverex.ota.KeyboardSettingActivity;
import com.zenverex.ota.R;
import com.zenverex.ota.VXKeyboardSettingActivity;
import com.zenverex.ota.VXNewKeyboardSettingActivity;
import com.zenverex.ota.Views.LazyFragmentPagerAdapter;
import com.zenverex.ota.Views.LoadingDialog;
import com.zenverex.ota.entity.KeyBoardMap;
import com.zenverex.ota.sample.StartActivity;
import com.zenverex.ota.sdk.BleScanner;
import com.zenverex.ota.sdk.KeyMapConfig;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.sdk.OTAUtils;
import com.zenverex.ota.util.DialogUtil;
import com.zenverex.ota.util.ToastUtils;
import com.zenverex.ota.util.VersionComparer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 默认键位配置界面
 */
public class DefaultSettingFragment extends BaseFragment implements LazyFragmentPagerAdapter.LazyFragment {
    public static final String TAG = "DefaultSettingFragment";
    /**
     * Same values as the adapter's myViewType and officialViewType: 0 for name-only rows and 1 for
     * rows with an icon and a console.
     */
    private static final int VIEW_TYPE_MY = 0;
    private static final int VIEW_TYPE_OFFICIAL = 1;
    /**
     * Static, so it is shared by every instance; onDataUpdate clears it before loading, and only
     * code that sets it back to true allows another load.
     */
    public static boolean needsDataLoad = true;
    //到更新页面的弹窗
    private Dialog goUpDialog;
    private TextView contentText;
    private TextView goToUpdateText;
    private TextView cancelUpdateText;
    private View rootView;
    /**
     * Set only when a server list loads successfully, and sent as extras only for server-backed
     * devices.
     */
    private int openSTSensity;
    private int openSTModel;
    private RelativeLayout emptyLayout;
    /**
     * Read and cleared by showG6ModeHint, so the hint shows at most once each time the flag is
     * set.
     */
    public static boolean showG6Hint = false;
    public RelativeLayout connectLayout;
    private RadioGroup mainframeRadioGroup;

    /**
     * The full server list, and the only source filterByDevice reads from; the local-list branch
     * of loadKeyboardMaps does not change it.
     */
    public List<KeyBoardMap.DataBean> allMaps;
    /**
     * What the list shows; getCount, getView and the click handler index into it, so it must stay
     * in step with the ListView's positions.
     */
    public List<KeyBoardMap.DataBean> filteredMaps = new ArrayList<>();
    private LoadingDialog loadingDialog;
    private RelativeLayout selectMainframeLayout;
    /**
     * Reset to 10 on every load in both branches and passed to the setting screen.
     */
    public int mouseSensity;
    private BleScanner deviceManager;

    /**
     * Keeps one inflated root view in a field and returns that same view each time, so list state
     * and bound widgets survive when the view is recreated.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.e(TAG, "onCreateView be called");
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_defaultsetting, container, false);
        }
        // A View can have only one parent, and returning a view that still has one would make the
        // container throw when it adds the view, so the view is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if(parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Creates the scanner once, then binds the views before onDataUpdate, because loading touches
     * listView and selectMainframeLayout.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.e(TAG, "onActivityCreated be called");

        if(deviceManager == null) {
            deviceManager = new BleScanner(getActivity());
        }

        initViews();
        onDataUpdate();

    }


    /**
     * Finds the widgets in the fragment's root view and wires the console filter and the list
     * click handler.
     */
    private void initViews() {
        View rootView = getView();
        selectMainframeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_select_mainframe);
        mainframeRadioGroup = (RadioGroup) rootView.findViewById(R.id.rg_mainframe_list);
        // Each console selection rebuilds filteredMaps from allMaps and refreshes the list, which
        // only works after a server load has set allMaps.
        mainframeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                filterByDevice(checkedId);
                adapter.notifyDataSetChanged();

            }
        });
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.rl_lv_d_empty);
        listView = (ListView) rootView.findViewById(R.id.id_lv_mybroad);
        connectLayout = (RelativeLayout) rootView.findViewById(R.id.Rl_connect);
        adapter = new KeyboardMapAdapter();
        listView.setAdapter(adapter);
        // Tapping an entry opens a setting screen for filteredMaps at that position, after checks
        // on the firmware and the device.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // If the firmware is not supported, the else branch shows a dialog naming the
                // minimum version instead of opening a screen.
                if(VersionComparer.isSupportedUpgrade(OTAUtils.getInstance().getDeviceName(),OTAUtils.getInstance().getVersion())){
                    String device = OTAUtils.getInstance().getDeviceName();
                    // Devices that contain the first name marker but not the second only get a
                    // toast asking the user to switch mode.
                    if (device.contains("Gamesir-G6")   && !device.contains("Gamesir-G6_A_")
                            ) {
                        ToastUtils.showToast(getActivity(),getString(R.string.switch_g6_mode_hint),0);
                    }else {
                        // Disabled so that a double tap cannot start two screens; onResume and
                        // onDataUpdate enable it again.
                        listView.setEnabled(false);
                        Intent keyIntent = null;
                        if(OTAUtils.getInstance().getDeviceName().contains("Gamesir-VX")){
                            // The version with dots removed is parsed as an integer; for example,
                            // if removeDots gives "140", then 140 >= 132 and the newer screen
                            // opens, while "131" picks the older one.
                            if (Integer.parseInt(VersionComparer.removeDots(OTAUtils.getInstance().getVersion())) >= 132) {
                                keyIntent = new Intent(getActivity(),VXNewKeyboardSettingActivity.class);
                            } else {
                                keyIntent = new Intent(getActivity(),VXKeyboardSettingActivity.class);
                            }
                            keyIntent.putExtra("openSTSensity",openSTSensity);
                            keyIntent.putExtra("openSTModel",openSTModel);
                            keyIntent.putExtra("package",filteredMaps.get(position).getPackageX());
                            keyIntent.putExtra("id",filteredMaps.get(position).getId());
                            keyIntent.putExtra("game_name",filteredMaps.get(position).getGame_name());
                            keyIntent.putExtra("mainframeName",filteredMaps.get(position).getDevice());
                            // Derived from the entry's console string by getMainframeMode, so a
                            // "PS4" entry sends 2.
                            keyIntent.putExtra("mainframeMode",getMainframeMode(position));
                        }else{
                            keyIntent = new Intent(getActivity(),KeyboardSettingActivity.class);
                        }
                        // These extras go to every target screen; config_model is always 1 from
                        // this list.
                        keyIntent.putExtra("keyboard_action",filteredMaps.get(position).getJson_config());
                        keyIntent.putExtra("mouseSensity",mouseSensity);
                        keyIntent.putExtra("config_model",1);
                        // The device's protocol value is sent only when the name matches this
                        // check, and 0 is sent otherwise.
                        keyIntent.putExtra("deviceModel", OTAUtils.getInstance().getDeviceName().contains("Gamesir-G5") ? OTAUtils.getInstance().getProtocolValue() : 0);
                        startActivity(keyIntent);
                    }
                }else{

                    // The minimum version for this device name is placed between the two halves of
                    // the hint text.
                    String tag = VersionComparer.getMinVersion(OTAUtils.getInstance().getDeviceName());

                    //连接定制款手柄,但固件无法支持键盘鼠标设置
                    showNotSupportDialog(getString(R.string.notSupport_keyboard_setting_hint_1)
                            + tag+
                            getString(R.string.notSupport_keyboard_setting_hint_2));
                }

            }
        });
    }

    /**
     * Shows the mode-switch hint only while the static flag is set and the device passes the same
     * two-part name check as the click handler, then clears the flag whatever the device was.
     */
    private void showG6ModeHint() {
        if(showG6Hint) {
            String device = OTAUtils.getInstance().getDeviceName();
            if (device.contains("Gamesir-G6") && !device.contains("Gamesir-G6_A_")
                    ) {
                DialogUtil.showHint(getActivity(), getString(R.string.switch_g6_mode_hint));
            }
            showG6Hint = false;
        }
    }

    /**
     * 连接定制款手柄,但固件无法支持键盘鼠标设置弹窗
     */
    private void showNotSupportDialog(String content) {
        // 弹窗
        if (goUpDialog == null && getActivity()!=null) {
            // The dialog and its text views are built once and reused; later calls only replace
            // the text and listeners.
            goUpDialog = new Dialog(getActivity());
            View view_dialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_go_up_page, null);
            contentText = (TextView) view_dialog.findViewById(R.id.tv_content);
            cancelUpdateText = (TextView) view_dialog.findViewById(R.id.tv_cancle_updata);
            goToUpdateText = (TextView) view_dialog.findViewById(R.id.tv_go_to_updata);
            goUpDialog.setContentView(view_dialog);
        }
        contentText.setText(content);
        // Listeners are set again on every call, replacing the earlier ones on the reused views.
        cancelUpdateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goUpDialog != null && goUpDialog.isShowing()) {
                    goUpDialog.dismiss();
                }
            }
        });
        // Closes the dialog and switches the host to tab 1, so the host activity must be a
        // StartActivity or the cast fails.
        goToUpdateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goUpDialog != null && goUpDialog.isShowing()) {
                    goUpDialog.dismiss();
                }
                ((StartActivity)getActivity()).selectTab(1);
            }
        });
        goUpDialog.show();
    }

    /**
     * Maps the entry's console string, without regard to case, to a mode code: switch 3, ps3 4,
     * ps4 2, xboxone 1, and anything else or null 0.
     */
    private int getMainframeMode(int position) {
        int result = 0;//默认为普通模式
        // Positions past the end return the default 0; for example, with 3 entries, position 3
        // fails the test 3 > 2.
        if(filteredMaps==null||position>filteredMaps.size()-1){
            return result;
        }
        String device = filteredMaps.get(position).getDevice();
        if(device!=null){
            switch (device.toLowerCase()){
                case "switch":
                    result =3;
                    break;
                case "ps3":
                    result =4;
                    break;
                case "ps4":
                    result =2;
                    break;
                case "xboxone":
                    result =1;
                    break;
                default:
                    result =0;
            }
        }
        return result;
    }

    /**
     * 根据是否获取到配置切换列表与连接界面
     */
    private void updateUI(boolean isData){
        // Switches between the list and the connect layout; isData true shows the list and hides
        // the connect layout.
        Logger.log(TAG,"upUI  isGetKeyboardConfiguration "+isData);
        if(isData) {
            // 有数据的情况下
            listView.setVisibility(View.VISIBLE);
            // With the empty view set, the ListView shows emptyLayout by itself whenever the
            // adapter has no entries.
            listView.setEmptyView(emptyLayout);
            connectLayout.setVisibility(View.GONE);
        }else{
            // 无数据的情况下，显示连接界面
            listView.setVisibility(View.GONE);
            listView.setEmptyView(null);
            emptyLayout.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);
        }

    }
    /**
     * Builds a new list of allMaps entries whose console equals the chosen one, ignoring case, and
     * replaces filteredMaps with it; the "all" choice copies every entry.
     */
    public void filterByDevice(int checkedId) {
        List<KeyBoardMap.DataBean> subMaps = new ArrayList<>();
        KeyBoardMap.DataBean dataBean;

        // An id that matches no case, such as -1 when no button is checked, leaves the new list
        // empty, so the list shows nothing.
        switch (checkedId) {
            case R.id.rb_mainframe_all:
                subMaps.addAll(allMaps);
                break;
            case R.id.rb_mainframe_Xboxoone:
                for(int i=0;i<allMaps.size(); i++){
                    dataBean = allMaps.get(i);
                    // Only an exact match after lowercasing counts, so "XboxOne" passes and "Xbox
                    // One" does not.
                    if(dataBean.getDevice().toLowerCase().equals("xboxone")){
                        subMaps.add(dataBean);
                    }
                }
                break;
            case R.id.rb_mainframe_ps4:
                for(int i=0;i<allMaps.size(); i++){
                    dataBean = allMaps.get(i);
                    if(dataBean.getDevice().toLowerCase().equals("ps4")){
                        subMaps.add(dataBean);
                    }
                }
                break;
            case R.id.rb_mainframe_ps3:
                for(int i=0;i<allMaps.size(); i++){
                    dataBean = allMaps.get(i);
                    if(dataBean.getDevice().toLowerCase().equals("ps3")){
                        subMaps.add(dataBean);
                    }
                }
                break;
            case R.id.rb_mainframe_Siwitch :
                for(int i=0;i<allMaps.size(); i++){
                    dataBean = allMaps.get(i);
                    if(dataBean.getDevice().toLowerCase().equals("switch")){
                        subMaps.add(dataBean);
                    }
                }
                break;

        }
        //显示数据且必须是新数组
        filteredMaps = subMaps;

    }

    /**
     * Called from onActivityCreated and through the lazy-pager interface; it loads at most once
     * for each time needsDataLoad is set.
     */
    @Override
    public void onDataUpdate() {
        if(needsDataLoad) {
            // The flag is cleared before the connection check, so when the device is not connected
            // and ready this call is spent without loading.
            needsDataLoad = false;
            listView.setEnabled(true);
            Logger.e(TAG, "upData be called");
            // The protocol value passed here decides which local list loadKeyboardMaps picks.
            if(OTAUtils.getInstance().isBleConnected() && OTAUtils.getInstance().isBleReady())
                loadKeyboardMaps(OTAUtils.getInstance().getProtocolValue());
        }
    }

    /**
     * Builds a filter with seven connection and notification actions for a receiver registered by
     * the caller.
     */
    public IntentFilter createGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTING");
        intentFilter.addAction("ACTION_HAS_ADD_NOTIFI");
        intentFilter.addAction("ACTION_GATT_SCANEND");
        intentFilter.addAction("com.example.ti.ble.common.ACTION_DATA_NOTIFY");
        intentFilter.addAction("ACTION_G5MODEL_CHANGED");
        return intentFilter;
    }



    /**
     * Caches the icon, game name and console views of an official row, stored as the row view's
     * tag.
     */
    public class GameViewHolder {
        public ImageView gameImage;
        public TextView gameName;
        public TextView mainframeName;

        public GameViewHolder(View view) {
            gameImage = (ImageView) view.findViewById(R.id.iv_gameImage);
            gameName = (TextView) view.findViewById(R.id.tv_gameName);
            mainframeName = (TextView) view.findViewById(R.id.tv_mainframeName);
        }
    }

    /**
     * Caches the name view of a name-only row, stored as the row view's tag.
     */
    public class KeyboardMapViewHolder
    {
        public TextView keyboardMapName;

        public KeyboardMapViewHolder(View view) {
            keyboardMapName = (TextView) view.findViewById(R.id.tv_keyboardMapName);
        }
    }

    /**
     * Reads filteredMaps on every call, so assigning a new list and then calling
     * notifyDataSetChanged is enough to refresh it.
     */
    public class KeyboardMapAdapter extends BaseAdapter {

        final int myViewType = 0;
        final int officialViewType = 1;

        @Override
        public int getCount() {
            return filteredMaps.size();
        }

        @Override
        public Object getItem(int position) {
            return filteredMaps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Only the exact, case-sensitive console value "not_vx" gives a name-only row; null and
         * every other value give an official row.
         */
        @Override
        public int getItemViewType(int position) {
            return (filteredMaps.get(position).getDevice() != null &&
                    filteredMaps.get(position).getDevice().equals("not_vx")) ? myViewType : officialViewType;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Reuses convertView when its tag holds the holder for this row's type, and otherwise
         * inflates the matching layout and attaches a new holder, then binds the entry at this
         * position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            GameViewHolder gameViewHolder = null;
            KeyboardMapViewHolder keyboardMapViewHolder = null;

            int viewType = getItemViewType(position);

            // A fresh row inflates the layout for its type without a parent and attaches its
            // holder as the tag.
            if (convertView == null) {

                LayoutInflater inflater = LayoutInflater.from(getActivity());
                switch (viewType) {
                    case myViewType:
                        convertView = inflater.inflate(R.layout.list_item_mykeyboardmap, null);
                        keyboardMapViewHolder = new KeyboardMapViewHolder(convertView);
                        convertView.setTag(keyboardMapViewHolder);
                        break;
                    case officialViewType:
                        convertView = inflater.inflate(R.layout.list_item_official_keyboardmap_vx, null);
                        gameViewHolder = new GameViewHolder(convertView);
                        convertView.setTag(gameViewHolder);
                        break;
                }
            } else {

                // A recycled view whose tag holds the other holder type is replaced rather than
                // cast, so the casts below cannot fail.
                switch (viewType) {
                    case myViewType:
                        if (convertView.getTag() instanceof KeyboardMapViewHolder) {
                            keyboardMapViewHolder = (KeyboardMapViewHolder) convertView.getTag();
                        } else {
                            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_mykeyboardmap, null);
                            keyboardMapViewHolder = new KeyboardMapViewHolder(convertView);
                            convertView.setTag(keyboardMapViewHolder);
                        }
                        break;
                    case officialViewType:
                        if (convertView.getTag() instanceof GameViewHolder) {
                            gameViewHolder = (GameViewHolder) convertView.getTag();
                        } else {
                            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_official_keyboardmap_vx, null);
                            gameViewHolder = new GameViewHolder(convertView);
                            convertView.setTag(gameViewHolder);
                        }
                        break;
                }

            }

            switch (viewType) {
                case myViewType:
                    keyboardMapViewHolder.keyboardMapName.setText(filteredMaps.get(position).getGame_name());
                    break;
                case officialViewType:
                    String device = filteredMaps.get(position).getDevice();
                    // Only the exact value "Xboxone" is shown as "Xbox One"; other spellings are
                    // shown as they are.
                    if ("Xboxone".equals(device)) {

                        device = "Xbox One";
                    }
                    // Glide loads the icon address from the entry into the image view.
                    Glide.with(getActivity()).load(filteredMaps.get(position).getIcon()).into(gameViewHolder.gameImage);
                    gameViewHolder.gameName.setText(filteredMaps.get(position).getGame_name());
                    gameViewHolder.mainframeName.setText(device);
                    break;
            }
            return convertView;
        }
    }

    /**
     * Assigned in initViews; the adapter reads filteredMaps on each call.
     */
    public KeyboardMapAdapter adapter;
    public ListView listView;


    /**
     * Passes the pause to the OTAUtils singleton before the superclass handles it.
     */
    @Override
    public void onPause() {
        Logger.e(TAG, "onPause be called");
        OTAUtils.getInstance().onPause(getActivity());
        super.onPause();
    }


    /**
     * Hides the console filter, then fills the list either from the server or from a fixed local
     * list chosen by device name and model.
     */
    public void loadKeyboardMaps(int model) {
        //隐藏筛选列表
        selectMainframeLayout.setVisibility(View.GONE);

        // Final so that the callback can test the same name again after the response arrives.
        final String device = OTAUtils.getInstance().getDeviceName();
        if (device.contains("Gamesir-VX")) {
            showLoading(getString(R.string.Obtaining_default_settings));
            // The request carries the current firmware version; the result goes to
            // handleKeyboardMapResult on either path.
            HttpApi.getInstance().fetchVxList(OTAUtils.getInstance().getVersion(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    handleKeyboardMapResult(null, false);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A null body ends the callback without calling the result handler.
                    String infor = HttpApi.readBody(call, response, this);
                    if (infor == null) {
                        return;
                    }
                    Logger.log(TAG, "infor is " + infor);
                    Gson gson = new Gson();
                    try {
                        // JSON that does not parse is treated like a network failure and shows the
                        // load-failed toast.
                        handleKeyboardMapResult(gson.fromJson(infor, KeyBoardMap.class), true);
                    } catch (JsonSyntaxException e) {
                        handleKeyboardMapResult(null, false);
                    }
                }

                // Called from the OkHttp worker thread, so all UI work is posted to the UI thread.
                // Nothing is done once the fragment has been detached.
                public void handleKeyboardMapResult(final KeyBoardMap keyBoardMap, final boolean isSuccess) {
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The loading dialog is dismissed before the activity is checked
                            // again, so it is closed even if the fragment has detached since the
                            // task was posted.
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            // The fragment can detach between posting and running, so the activity
                            // is checked again here.
                            if (getActivity() == null) {
                                return;
                            }
                            if (isSuccess) {
                                // A successful response resets mouse sensitivity to 10, the other
                                // sensitivity to 10 and the mode to 1, even when the body parsed
                                // to null.
                                mouseSensity = 10;
                                openSTSensity = 10;
                                openSTModel =1;
                                if (keyBoardMap != null) {
                                    allMaps = keyBoardMap.getData();
                                    updateUI(true);
                                    // Filters with the button that is already checked, so the list
                                    // keeps the current console choice after a reload.
                                    filterByDevice(mainframeRadioGroup.getCheckedRadioButtonId());
                                    adapter.notifyDataSetChanged();
                                    ((StartActivity)getActivity()).showTabs();
                                }
                                if (device.contains("Gamesir-VX")) {
                                    // The console filter that was hidden at the start is shown
                                    // again only on success.
                                    selectMainframeLayout.setVisibility(View.VISIBLE);
                                }
                            }else{
                                ToastUtils.showToast(getActivity(), getString(R.string.Unable_to_load), Toast.LENGTH_SHORT);
                            }
                        }
                    });
                }
            });
        } else {

            // The first matching name branch picks the list; a name that matches none leaves
            // filteredMaps as it was.
            if(device.contains("Gamesir-Z1")){
                filteredMaps = KeyMapConfig.getZ1Maps();
            } else if(device.contains("Gamesir-Z2")){
                filteredMaps = KeyMapConfig.getZ2Maps();
            } else if (device.contains("Gamesir-X1") || device.contains("GS-B05") ||device.contains("DELUX-S2")) {
                filteredMaps = KeyMapConfig.getX1Maps();

            } else if (device.contains("Gamesir-G5")) {
                // Protocol value 197 picks one list and 198 picks another; any other value keeps
                // the previous filteredMaps.
                if (model == 197) {
                    filteredMaps = KeyMapConfig.getG5Maps();
                    Logger.log(TAG, "get G5 setting defaultKeyboard size is " + filteredMaps.size());
                } else if (model == 198) {
                    Logger.log(TAG, "get G5X1 setting defaultKeyboard size is " + filteredMaps.size());
                    filteredMaps = KeyMapConfig.getG5X1Maps();
                }
            }else if(device.contains("Gamesir-G6")) {
                filteredMaps = KeyMapConfig.getG6Maps();
            } else if (device.contains("Gamesir-T6")) {
                filteredMaps = KeyMapConfig.getT6Maps();
            }

            Logger.log(TAG, "defaultKeyboard modle is " + model + filteredMaps.size());
            mouseSensity = 10;
            // Overwrites each entry's name with the default label plus a number starting at 1, so
            // three entries become label1, label2 and label3.
            for (int i = 0; i < filteredMaps.size(); i++) {
                filteredMaps.get(i).setGame_name(getString(R.string.Default_configuration) + (i+1));
            }
            // runOnUiThread runs the task at once when the caller is already on the UI thread,
            // which is the case when the call comes from onDataUpdate.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateUI(true);
                    adapter.notifyDataSetChanged();

                    ((StartActivity)getActivity()).showTabs();

                }
            });
        }

    }

    /**
     * Creates the loading dialog once and reuses it, updating the hint each time and showing it
     * only if it is not already showing.
     */
    private void showLoading(String hint) {
        if (loadingDialog == null)
            loadingDialog = DialogUtil.createCancelableDialog(getActivity(), false);
        loadingDialog.setHint(hint);
        if (loadingDialog != null && !loadingDialog.isShowing())
            loadingDialog.show();
    }

    @Override
    public void onStart() {
        Logger.e(TAG, "onStart be called");
        super.onStart();
    }

    /**
     * Enables the list again after returning from a setting screen, which the click handler had
     * disabled.
     */
    @Override
    public void onResume() {
        Logger.e(TAG, "onResume be called");
        listView.setEnabled(true);
        super.onResume();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.e(TAG, "onCreate be called");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Logger.e(TAG, "onDestroy be called");
        super.onDestroy();
    }


    @Override
    public void onStop() {
        Logger.e(TAG, "onStop be called");
        super.onStop();
    }

    /**
     * Only logs; rootView stays in its field, so the next onCreateView returns the same view
     * instead of inflating a new one.
     */
    @Override
    public void onDestroyView() {
        Logger.e(TAG, "onDestroyView be called");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.e(TAG, "onDetach be called");
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        Logger.e(TAG, "onAttach be called");
        super.onAttach(context);
    }

}
