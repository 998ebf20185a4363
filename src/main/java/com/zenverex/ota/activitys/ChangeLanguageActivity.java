/*
 * Lets the user choose the app language from a fixed list and save it. Both currentLanguage and
 * selectedLanguage start from the language LocaleUtils has saved. Tapping a row updates
 * selectedLanguage and redraws the list, so the check mark moves to that row. The change button is
 * enabled only while the selection differs from the saved language. Pressing it saves the choice,
 * shows a toast and leaves the screen.
 */
package com.zenverex.ota.activitys;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenverex.ota.BaseActivity;
import com.zenverex.ota.R;
import com.zenverex.ota.util.LocaleUtils;
import com.zenverex.ota.util.ToastUtils;

import java.util.ArrayList;

/**
 * 语言设置界面
 */
public class ChangeLanguageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Matched by index with languageNames: a list position selects both the code that is saved and
     * the label that is shown.
     */
    private ArrayList<String> languageCodes;

    private ArrayList<String> languageNames;

    private ListView languageList;

    private TextView changeButton;

    private LanguageAdapter languageAdapter;

    /**
     * The language saved when the screen opened. It stays unchanged and is the baseline for
     * enabling the change button.
     */
    private String currentLanguage;

    private String selectedLanguage;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_language);
        applyLocale();

    }


    private void applyLocale(){
        currentLanguage = LocaleUtils.getSavedLanguage(getApplicationContext());
        // Starts equal to currentLanguage, so the saved row is checked and the button is disabled
        // when the screen first appears.
        selectedLanguage = LocaleUtils.getSavedLanguage(getApplicationContext());
        initLanguageList();
        initViews();
    }


    private void initLanguageList(){
        // The order must match languageNames, because rows are looked up by position in both
        // lists.
        languageCodes = new ArrayList<>();
        languageCodes.add("auto");
        languageCodes.add("zh");
        languageCodes.add("en");
        languageCodes.add("ja-rJP");

        languageNames = new ArrayList<String>();
        languageNames.add(getString(R.string.language_aoto));
        languageNames.add(getString(R.string.language_zh));
        languageNames.add(getString(R.string.language_en));
        languageNames.add(getString(R.string.language_ja));
    }


    /**
     * 初始化界面
     */
    private void initViews(){

        changeButton=findViewById(R.id.tv_change_language);
        changeButton.setOnClickListener(this);
        changeButton.setTextColor(getResources().getColor(R.color.colorgraywhite));
        // Stays disabled until a row whose code differs from currentLanguage is tapped.
        changeButton.setEnabled(false);
        findViewById(R.id.tv_cancle_change_language).setOnClickListener(this);

        languageList = findViewById(R.id.lv_language);
        languageAdapter = new LanguageAdapter();
        languageList.setAdapter(languageAdapter);

        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedLanguage = languageCodes.get(position);

                //刷新列表
                languageAdapter.notifyDataSetChanged();

                // Example: with "zh" saved, tapping the "en" row enables the button; tapping "zh"
                // again greys it out and disables it.
                if (!currentLanguage.equals(selectedLanguage)){
                    changeButton.setEnabled(true);
                    changeButton.setTextColor(getResources().getColor(R.color.colorwhite));
                }else {
                    changeButton.setTextColor(getResources().getColor(R.color.colorgraywhite));
                    changeButton.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_cancle_change_language :
                onBackPressed();
                break;

            case R.id.tv_change_language:
                // After applyLanguage the case falls into default, which only breaks.
                applyLanguage(selectedLanguage);
            default :
                break;
        }

    }

    /**
     * 切换语言
     */
    private void applyLanguage(String language){

        // Both branches call saveLanguage with the same argument, so the choice is saved whatever
        // isSameLanguage returns.
        if (!LocaleUtils.isSameLanguage(ChangeLanguageActivity.this,language)){
            LocaleUtils.saveLanguage(ChangeLanguageActivity.this,language);
        }else {
            //仅需要保存设置
            LocaleUtils.saveLanguage(ChangeLanguageActivity.this,language);
        }

        //用户设置完成后提示
        ToastUtils.showToast(ChangeLanguageActivity.this,getString(R.string.set_language_hint),Toast.LENGTH_SHORT);

        // Runs only after the save and the toast, so the choice is stored before the screen
        // closes.
        onBackPressed();
    }


    /**
     * Reads the activity's lists and selectedLanguage directly, so notifyDataSetChanged is enough
     * to move the check mark.
     */
    class LanguageAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return languageCodes.size();
        }

        @Override
        public Object getItem(int position) {
            return languageCodes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return  position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LanguageViewHolder viewHolder;
            // Rows are recycled: the holder is stored in the view's tag and reused instead of
            // looking up the child views again.
            if (convertView==null){
                convertView=LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_language_listview_item,null);
                viewHolder = new LanguageViewHolder(convertView);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (LanguageViewHolder) convertView.getTag();
            }
            viewHolder.languageName.setText(languageNames.get(position));
            // The icon is set to GONE on every other row so a recycled row does not keep an old
            // check mark.
            if (selectedLanguage!=null&&languageCodes.get(position).equals(selectedLanguage)){
                viewHolder.checkedIcon.setVisibility(View.VISIBLE);
            }else {
                viewHolder.checkedIcon.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * 语言ViewHolder
     */
    class LanguageViewHolder{
        public TextView languageName;
        public ImageView checkedIcon;
        /**
         * Looks up the two child views once per inflated row.
         */
        LanguageViewHolder(View root){
            languageName = root.findViewById(R.id.tv_language);
            checkedIcon = root.findViewById(R.id.iv_language_checked);
        }
    }
}
