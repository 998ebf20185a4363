/*
 * Shows a paged list of shared configurations fetched from the server inside a lazily loaded pager
 * page. onActivityCreated builds the views once and requests page 1. Pulling down reloads from
 * page 1, and pulling up asks for the next page until the server's total count is used up.
 * Responses arrive on an OkHttp thread and are moved to the UI thread, where they fill configList,
 * the same list the adapter displays. Tapping a VX-type entry on a connected Gamesir-VX device
 * opens one of two keyboard setting screens, and the list stays disabled until onResume enables it
 * again.
 */
package com.zenverex.ota.broadsetting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenverex.ota.HttpApi;
import com.zenverex.ota.R;
import com.zenverex.ota.VXKeyboardSettingActivity;
import com.zenverex.ota.VXNewKeyboardSettingActivity;
import com.zenverex.ota.Views.LazyFragmentPagerAdapter;
import com.zenverex.ota.activitys.LoginActivity;
import com.zenverex.ota.activitys.MyShareVxSettingActivity;
import com.zenverex.ota.activitys.SearchConfigActivity;
import com.zenverex.ota.adapter.ShareConfigAdapter;
import com.zenverex.ota.entity.MyShareConfig;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.sdk.OTAUtils;
import com.zenverex.ota.util.MathUtils;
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

public class FriendsSharingFragment extends BaseFragment implements View.OnClickListener,
        LazyFragmentPagerAdapter.LazyFragment {
    private static final String TAG = "FriendsSharingFragment";
    /**
     * Kept across view destruction so that onCreateView returns the same inflated tree, with its
     * listeners and adapter already wired.
     */
    private View rootView;

    private static final int PAGE_SIZE = 10;

    /**
     * Set after the first initViews and load; because rootView survives, a recreated view needs
     * neither again.
     */
    private boolean loaded;
    private View searchConfigView;
    private PullToRefreshListView listView;
    /**
     * Owned here and handed to the adapter, so clearing or appending to it changes what the list
     * shows once notifyDataSetChanged runs.
     */
    private List<MyShareConfig.DataBean> configList = new ArrayList<>();

    /**
     * 1-based page last requested; it is raised before a load-more request and lowered again if
     * that request fails.
     */
    private int page = 1;
    private TextView hintView;

    private ShareConfigAdapter adapter;
    private View noShareView;
    /**
     * Entry total reported by the server on the last page-1 load; it bounds how far load-more may
     * go.
     */
    private int totalCount;
    /**
     * Static, so every instance shares it; onDataUpdate clears it only the first time.
     */
    public static boolean upDataFlag = true;


    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        Logger.e(TAG, "onCreateView be called");
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_friends_sharing, container, false);
        }
        // The cached tree is detached from any previous container because a view can have only one
        // parent and the same tree is returned again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Logger.e(TAG, "onActivityCreated be called");
        super.onActivityCreated(savedInstanceState);
        if (!loaded) {
            initViews();
            loaded = true;
            loadConfigs(true);
        }
    }

    private void initViews() {
        // Relies on getView returning the tree from onCreateView, so it must run after that, as it
        // does from onActivityCreated.
        View view = getView();

        searchConfigView = view.findViewById(R.id.rl_search_config);
        searchConfigView.setOnClickListener(this);
        noShareView = view.findViewById(R.id.rl_noshare);

        listView = (PullToRefreshListView) view.findViewById(R.id.lv_friends_sharing);
        initListAndAdapter();

        view.findViewById(R.id.tv_my_share).setOnClickListener(this);
    }


    private void initListAndAdapter() {
        // noShareView takes the list's place whenever the adapter has no rows.
        listView.setEmptyView(noShareView);
        // Pull-down restarts from page 1; pull-up appends the next page.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadConfigs(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadConfigs(false);
            }
        });
        adapter = new ShareConfigAdapter(getActivity(), configList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.log("FriendsSharingFragmentlifeCycle", "id_lv_mybroad onItemClick be called position is " +
                        position);

                // the list has a header row, so positions start at 1
                MyShareConfig.DataBean dataBean = configList.get(position - 1);
                String type = dataBean.getType();
                // An entry qualifies when its type is blank or "vx" in any letter case and it
                // carries a non-blank version; any other tap does nothing.
                if ((StringUtils.isEmptyTrimmed(type) || type.toLowerCase().equals("vx")) &&
                        !StringUtils.isEmptyTrimmed(dataBean.getVersion())) {
                    // The settings screen opens only while the connected device's name contains
                    // Gamesir-VX.
                    if (OTAUtils.getInstance().getDeviceName().contains("Gamesir-VX")) {
                        // Disabling the list stops repeated taps from starting more screens;
                        // onResume turns it back on.
                        listView.setEnabled(false);
                        Intent intent;
                        // The device firmware version, with its dots removed and parsed as an
                        // integer, picks the screen: a value at or above 0x84 opens the new
                        // settings screen, anything lower opens the older one.
                        if (Integer.parseInt(VersionComparer.removeDots(OTAUtils.getInstance().getVersion())) >= 0x84) {
                            intent = new Intent(getContext(), VXNewKeyboardSettingActivity.class);
                        } else {
                            intent = new Intent(getContext(), VXKeyboardSettingActivity.class);
                        }
                        intent.putExtra("openSTSensity", 10);
                        intent.putExtra("openSTModel", 1);
                        intent.putExtra("id", dataBean.getId());
                        intent.putExtra("game_name", dataBean.getGame_name());
                        intent.putExtra("mainframeName", dataBean.getDevice());
                        intent.putExtra("mainframeMode", mapDeviceToType(dataBean.getDevice()));
                        intent.putExtra("keyboard_action", dataBean.getJson_config());
                        intent.putExtra("mouseSensity", 10);
                        intent.putExtra("config_model", 6);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Matching ignores case, so "PS4" and "ps4" both give 2; null or an unrecognized name gives 0.
     */
    private int mapDeviceToType(String device) {
        if (device == null) {
            return 0;
        }
        switch (device.toLowerCase()) {
            case "ps3":
                return 4;

            case "ps4":
                return 2;

            case "switch":
                return 3;

            case "xboxone":
                return 1;

            default:
                return 0; // 默认值，如果device不匹配任何已知类型
        }
    }

    /**
     * freshDate true restarts at page 1 and replaces the list; false loads the next page and
     * appends it.
     */
    private void loadConfigs(boolean freshDate) {
        if (freshDate) {
            page = 1;
        } else {
            page++;
            // Stops once the new page passes the last one. With totalCount 25 and PAGE_SIZE 10
            // there are 3 pages, so a pull-up that makes page 4 sends no request and only ends the
            // refresh animation after a second.
            if (page > MathUtils.ceilDivide(totalCount, PAGE_SIZE)) {
                Logger.log(TAG, "onRefreshComplete with ");
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                    }
                }, 1000);
                return;
            }
        }
        Map<String, String> params = buildParams(freshDate);
        HttpApi.getInstance().fetchShareList(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.log(TAG, "onFailure be called getMyShareVxConfig failure");
                // The callback runs off the UI thread and the fragment may be detached by then, so
                // the activity is checked before posting.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast(getActivity(), getString(R.string.get_my_share_vx_config_failure),
                                    Toast.LENGTH_SHORT);
                            // Undoing the increment lets the next pull-up retry the page that
                            // failed.
                            if (!freshDate) {
                                page--;
                            }
                            listView.onRefreshComplete();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // When readBody yields null, the method returns without touching the list.
                final String json = HttpApi.readBody(call, response, this);
                if (json == null) {
                    return;
                }
                handleConfigResponse(json, freshDate);
            }
        });
    }

    /**
     * Parses on the UI thread and ends the refresh indicator whatever the outcome, including
     * malformed JSON.
     */
    private void handleConfigResponse(final String json, boolean freshDate) {
        Logger.log(TAG, "getMyShareVxConfig back is " + json);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MyShareConfig myShareConfig = new Gson().fromJson(json, MyShareConfig.class);
                        if (myShareConfig != null) {
                            int status = myShareConfig.getStatus();
                            List<MyShareConfig.DataBean> dataBeans = myShareConfig.getData();
                            // On a page-1 load the count is refreshed and the old rows are dropped
                            // before the status is checked, so a refresh that returns a status
                            // other than 1 leaves the list empty.
                            if (freshDate) {
                                totalCount = myShareConfig.getCount();
                                configList.clear();
                            }
                            Logger.log(TAG, "getMyShareVxConfig result status is " + status);
                            switch (status) {
                                // Status 1 is the only case that appends rows.
                                case 1:
                                    Logger.log(TAG, "getMyShareVxConfig successful");
                                    configList.addAll(dataBeans);
                                    adapter.setConfigs(configList);
                                    adapter.notifyDataSetChanged();
                                    break;
                                default:
                                    Logger.log(TAG, "getMyShareVxConfig failure");
                                    break;
                            }
                        } else {
                            Logger.log(TAG, "getMyShareVxConfig failure");
                        }
                    } catch (JsonSyntaxException e) {
                        Logger.log(TAG, "getMyShareVxConfig failure");
                    }
                    listView.onRefreshComplete();
                }
            });
        }
    }

    /**
     * Query parameters are the current page and the fixed page size, both as strings; on page 2
     * that gives page=2 and pagesize=10.
     */
    private Map<String, String> buildParams(boolean freshDate) {
        Map<String, String> params = new HashMap<>();
        params.put("page", "" + page);
        params.put("pagesize", "" + PAGE_SIZE);
        return params;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_search_config:
                startActivity(new Intent(getActivity(), SearchConfigActivity.class));
                break;
            case R.id.tv_my_share:
                // Viewing one's own shares needs a signed-in user; otherwise the login screen
                // opens instead.
                if (UserUtils.hasUser()) {
                    startActivity(new Intent(getActivity(), MyShareVxSettingActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
        }
    }

    @Override
    public void onDataUpdate() {
        // Only the first call while the flag is set does anything, and that is just logging.
        if (upDataFlag) {
            upDataFlag = false;
            Logger.e(TAG, "upData be called");
        }

    }



    /**
     * This override and the lifecycle overrides after onResume only log and call through to the
     * superclass.
     */
    @Override
    public void onStart() {
        Logger.e(TAG, "onStart be called");

        super.onStart();
    }

    @Override
    public void onResume() {
        // Re-enables the list that an item tap disabled, so the list can be tapped again after
        // returning from the settings screen.
        listView.setEnabled(true);
        Logger.e(TAG, "onResume be called");

        super.onResume();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.e(TAG, "onCreate be called");

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        Logger.e(TAG, "onPause be called");

        super.onPause();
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
    public void onAttach(Context context) {
        Logger.e(TAG, "onAttach be called");
        super.onAttach(context);
    }
}
