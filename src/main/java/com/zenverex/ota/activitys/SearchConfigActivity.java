/*
 * Searches shared configurations by game name and shows them in a pull-to-refresh list, ten
 * records per page. A search-key action or a pull-down calls loadData(true), and a pull-up calls
 * loadData(false). loadData sets currentPage, buildParams turns the page and the typed keyword
 * into request parameters, and handleResponse parses the reply on the UI thread into dataList,
 * which the adapter shares. currentPage and totalCount are state shared by these calls: totalCount
 * comes only from first-page replies and limits later page requests. Tapping a shared entry opens
 * one of two keyboard-setting screens when both the connected device and the entry qualify.
 */
package com.zenverex.ota.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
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
import com.zenverex.ota.Views.LoadingDialog;
import com.zenverex.ota.adapter.ShareConfigAdapter;
import com.zenverex.ota.entity.MyShareConfig;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.sdk.OTAUtils;
import com.zenverex.ota.util.DialogUtil;
import com.zenverex.ota.util.InputFilterUtils;
import com.zenverex.ota.util.MathUtils;
import com.zenverex.ota.util.StringUtils;
import com.zenverex.ota.util.ToastUtils;
import com.zenverex.ota.util.VersionComparer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 搜索页面。
 */
public class SearchConfigActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG10 = "SearchConfigActivity";
    /**
     * Sent as the pagesize parameter and also used to turn totalCount into a page count, so the
     * request and the page limit always use the same size.
     */
    private static final int PAGE_SIZE = 10;
    //用来存放数据，初始化list
    private List<MyShareConfig.DataBean> dataList = new ArrayList<>();
    private EditText searchEditText;
    private PullToRefreshListView listView;
    private ShareConfigAdapter adapter;
    //当前页码，初始为首页
    private int currentPage = 1;
    // 总记录条数，默认为0
    private int totalCount;
    private LoadingDialog loadingDialog;
    /**
     * Used only to delay the search by one second after an editor action.
     */
    private Handler handler;


    /**
     * 如果 Activity 在运行的时候被销毁(比如横竖屏切换)。
     * 则 savedInstanceState 保存的数据会在 onCreate() 方法中取出。
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchconfig);
        //入口方法
        applyLocale();
    }

    /**
     * 入口方法。
     * <p>
     * 初始化控件和关键数据。
     * 显示软键盘。
     */
    private void applyLocale() {
        // Created on the main thread in onCreate, so the delayed search it posts also runs on the
        // main thread.
        handler = new Handler();
        //初始化控件
        initViews();
        //显示软键盘
        showKeyboard(searchEditText);
    }

    /**
     * 初始化当前页面的控件。
     */
    private void initViews() {
        //输入框
        searchEditText = (EditText) findViewById(R.id.et_search_config);
        // Both filters are applied to every edit and report rejected input with the same emoticon
        // message.
        InputFilter[] filters = {
                InputFilterUtils.createInvalidCharFilter(this,getString(R.string.Not_support_emoticon_yet)),
                InputFilterUtils.createSpecialCharFilter(this,getString(R.string.Not_support_emoticon_yet))};
        //过滤，不允许输入表情
        searchEditText.setFilters(filters);
        //下拉刷新列表。
        listView = (PullToRefreshListView) findViewById(R.id.lv_friends_sharing);
        //点击取消，返回上个页面
        findViewById(R.id.tv_cancle_search).setOnClickListener(this);
        //为列表和输入框添加监听事件
        setListeners();
    }

    /**
     * 显示软键盘
     * @param editText
     */
    public void showKeyboard(EditText editText){
        // 获取焦点
        editText.setFocusable(true);
        // 获取触摸事件焦点
        editText.setFocusableInTouchMode(true);
        // 请求焦点
        editText.requestFocus();
        // 获取InputMethodManager对象
        InputMethodManager imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // 显示软键盘
        imm.showSoftInput(editText, 0);
    }

    private void  setListeners(){
        // Pull-down restarts from page 1 and pull-up asks for the next page; the refresh indicator
        // is closed later, either in loadData or in the response handlers.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                Logger.info(TAG10, "下拉搜索");
                loadData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Logger.info(TAG10, "上拉加载");
                loadData(false);
            }
        });
        //列表适配器
        adapter = new ShareConfigAdapter(this, dataList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Logger.info("SearchConfigActivitylifeCycle","id_lv_mybroad onItemClick be called position is "+position);
                // The code treats the clicked position as one ahead of the data index, so position
                // 1 maps to dataList[0].
                MyShareConfig.DataBean dataBean = dataList.get(position - 1);
                // Only entries whose type is blank or equals vx in any case, and that also have a
                // non-blank version, open a settings screen; taps on other entries do nothing.
                if( (StringUtils.isEmptyTrimmed(dataBean.getType()) || dataBean.getType().toLowerCase().equals("vx")) && (!StringUtils.isEmptyTrimmed(dataBean.getVersion())) ){
                    String deviceName = OTAUtils.getInstance().getDeviceName();
                    if (deviceName.contains("Gamesir-VX")){
                        // Disabled so repeated taps cannot launch several screens; onResume
                        // enables it again when this screen returns.
                        listView.setEnabled(false);
                        // The screen is chosen from the device version: VersionComparer.removeDots
                        // output is parsed as an integer, and 132 or more selects the new settings
                        // screen.
                        Intent intent;
                        //固件版本不低于132时使用新版设置页面
                        if( Integer.parseInt(VersionComparer.removeDots(OTAUtils.getInstance().getVersion()))>=132){
                            intent = new Intent(SearchConfigActivity.this, VXNewKeyboardSettingActivity.class);
                        }else{
                            intent = new Intent(SearchConfigActivity.this, VXKeyboardSettingActivity.class);
                        }
                        // openSTSensity, openSTModel, mouseSensity and config_model are fixed
                        // values; only id, game_name, mainframeName, mainframeMode and
                        // keyboard_action come from the tapped entry.
                        intent.putExtra("openSTSensity",10);
                        intent.putExtra("openSTModel",1);
                        intent.putExtra("id",dataBean.getId());
                        intent.putExtra("game_name",dataBean.getGame_name());
                        intent.putExtra("mainframeName",dataBean.getDevice());
                        // Derived from the entry's device name through getMainframeMode, so a
                        // device of PS4 gives 2.
                        intent.putExtra("mainframeMode",getMainframeMode(dataBean.getDevice()));
                        intent.putExtra("keyboard_action",dataBean.getJson_config());
                        intent.putExtra("mouseSensity",10);

                        intent.putExtra("config_model", 6);

                        SearchConfigActivity.this.startActivity(intent);
                    }


                }


            }
        });
        //输入框监听事件
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            /**
             * 输入法执行动作时回调，开始搜索
             *
             * @param v
             * @param actionId
             * @param event
             * @return
             */
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //松开搜索键时收起软键盘
                if (actionId == EditorInfo.IME_ACTION_SEARCH && event != null
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    // The window token comes from getCurrentFocus, so the keyboard is hidden from
                    // whichever view holds focus.
                    InputMethodManager manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
                    manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // The loading dialog and the delayed search run for every editor action, not only
                // the search-key release checked above.
                showLoading(getString(R.string.is_search_configuration));
                //延迟1秒执行。
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //按了搜索键开始搜索
                        Logger.info(TAG10, "按搜索键搜索");
                        loadData(true);
                    }
                },1000);
                // Returning false leaves the action unconsumed by this listener.
                return false;
            }
        });


    }
    /**
     * Maps a device name, compared in lower case, to a mode number: xboxone 1, ps4 2, switch 3,
     * ps3 4; null or any other name gives 0. For example PS4 becomes ps4 and yields 2.
     */
    private int getMainframeMode(String device){
        int mainframeMode=0;
        if (device!=null){
            switch (device.toLowerCase()) {
                case "xboxone":
                    mainframeMode = 1;
                    break;
                case "ps4":
                    mainframeMode = 2;
                    break;
                case "switch":
                    mainframeMode = 3;
                    break;
                case "ps3":
                    mainframeMode = 4;
                    break;
            }
        }
        return mainframeMode;
    }
    /**
     * 加载数据，根据是否为首页设置请求的页码参数。
     * @param isFirstPage
     */
    private void loadData(boolean isFirstPage) {
        //是首页，就加载第一页
        if (isFirstPage) {
            // A first-page load resets paging here; totalCount and the list are replaced only when
            // the reply arrives.
            currentPage = 1;
        } else {
            //翻页的
            currentPage++;
            //超过总页数时不再请求
            if(  currentPage > MathUtils.ceilDivide(totalCount, PAGE_SIZE)){
                //关闭刷新事件
                Logger.info(TAG10, "onRefreshComplete with ");
                // With totalCount 23 and PAGE_SIZE 10 the page limit is 3, so the pull-up that
                // raises currentPage to 4 sends no request; it only closes the refresh indicator
                // after one second.
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                    }
                }, 1000);
                return;
            }
        }
        // buildParams reads currentPage, so it must run after the page number is set above.
        Map<String, String> params = buildParams(isFirstPage);
        HttpApi.getInstance().fetchShareList(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.info(TAG10, "onFailure be called getMyShareVxConfig failure");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast(SearchConfigActivity.this,getString(R.string.get_share_config_failure),Toast.LENGTH_SHORT);
                        // A failed next-page request rolls currentPage back, so the next pull-up
                        // asks for the same page again.
                        if (!isFirstPage) {
                            currentPage--;
                        }
                        // Both the search dialog and the pull gesture are closed here, covering
                        // both ways a load can start.
                        hideLoading();
                        if (listView.isRefreshing()) {
                            listView.onRefreshComplete();
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String ret = HttpApi.readBody(call, response, this);
                // When readBody yields null, handleResponse is not called for this request.
                if (ret == null) {
                    return;
                }
                handleResponse(ret,isFirstPage);
            }
        });
    }
    private void handleResponse(final String ret, final boolean isFirstPage) {
        Logger.info(TAG10, "getMyShareVxConfig back is " + ret);
        // List, adapter and dialog changes are posted to the UI thread because this method is
        // called from the network callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The dialog and refresh indicator close before parsing, so they also close
                    // when Gson throws below.
                    hideLoading();
                    if (listView.isRefreshing()) {
                        listView.onRefreshComplete();
                    }
                    Gson gson = new Gson();
                    MyShareConfig shareConfig = gson.fromJson(ret, MyShareConfig.class);
                    if (shareConfig != null) {
                        int status = shareConfig.getStatus();
                        List<MyShareConfig.DataBean> data = shareConfig.getData();
                        // A first-page reply sets totalCount and empties dataList before the
                        // status is checked, so a first page with a status other than 1 leaves the
                        // list cleared.
                        if (isFirstPage) {
                            totalCount = shareConfig.getCount();
                            dataList.clear();
                        }
                        Logger.info(TAG10, "getMyShareVxConfig result status is " + status);
                        switch (status) {
                            case 1:
                                Logger.info(TAG10, "getMyShareVxConfig successful");
                                // Later pages are appended to dataList, which the adapter also
                                // holds; setConfigs and notifyDataSetChanged then redraw the list.
                                dataList.addAll(data);
                                adapter.setConfigs(dataList);
                                adapter.notifyDataSetChanged();
                                // The no-share message shows only for an empty first page; every
                                // other successful load, including an empty later page, shows the
                                // success message.
                                if(isFirstPage && (dataList == null || dataList.size() == 0)) {
                                    ToastUtils.showToast(SearchConfigActivity.this,getString(R.string.No_Share),Toast.LENGTH_SHORT);
                                }else {
                                    ToastUtils.showToast(SearchConfigActivity.this, getString(R.string.search_success), Toast.LENGTH_SHORT);
                                }
                                break;
                            default:
                                //拼接后端的报错信息
                                ToastUtils.showToast(SearchConfigActivity.this, getString(R.string.search_failure)+shareConfig.getMsg(), Toast.LENGTH_SHORT);
                                // As with a network failure, a rejected next page rolls
                                // currentPage back.
                                if (!isFirstPage) {
                                    currentPage--;
                                }
                                break;
                        }
                    } else {
                        ToastUtils.showToast(SearchConfigActivity.this, getString(R.string.search_failure), Toast.LENGTH_SHORT);
                        Logger.info(TAG10, "getMyShareVxConfig failure");
                    }
                } catch (JsonSyntaxException e) {
                    // Malformed JSON throws before the list is cleared, so the list stays as it
                    // was and only this message shows.
                    ToastUtils.showToast(SearchConfigActivity.this, getString(R.string.search_failure_JsonSyntaxException), Toast.LENGTH_SHORT);
                    Logger.info(TAG10, "getMyShareVxConfig failure");
                }
            }
        });
    }

    private Map<String, String> buildParams(boolean isFirstPage) {
        final Map<String, String> map = new HashMap<>();
        // The keyword is read when each request is built, so a later page uses whatever text is in
        // the box at that moment, not the text of the first search.
        String keyword = searchEditText.getText().toString();
        map.put("game_name", keyword);
        int page = currentPage;
        // page is the already-updated currentPage sent as a decimal string, so the second page
        // goes out as page 2 with pagesize 10.
        map.put("page", "" + page);
        //传递分页大小参数
        map.put("pagesize", "" + PAGE_SIZE);
        return map;
    }

    @Override
    public void onStart() {
        Logger.error(TAG10, "onStart be called");
        super.onStart();
    }

    @Override
    public void onResume() {
        Logger.error(TAG10, "onResume be called");
        super.onResume();
        // Re-enables the list that an item tap disabled, once this screen is shown again.
        listView.setEnabled(true);
    }

    @Override
    public void onPause() {
        Logger.error(TAG10, "onPause be called");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Logger.error(TAG10, "onDestroy be called");
        super.onDestroy();
    }

    @Override
    public void onStop() {
        Logger.error(TAG10, "onStop be called");
        super.onStop();
    }

    /**
     * The dialog is created on first use and then reused; a new hint replaces the old one even
     * while it is showing.
     */
    private void showLoading(String hint) {
        if (loadingDialog == null) {
            loadingDialog = DialogUtil.createCancelableDialog(this, false);
        }
        loadingDialog.setHint(hint);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Does nothing when the dialog was never created or is already hidden, so the response
     * handlers can call it unconditionally.
     */
    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
    @Override
    public void onClick(View view) {
        // The cancel button is the only view this listener is registered on, and it acts like the
        // back button.
        switch (view.getId()) {
            case R.id.tv_cancle_search:
                //关闭当前页面。
                onBackPressed();
                break;
            default:
                break;
        }
    }
}
