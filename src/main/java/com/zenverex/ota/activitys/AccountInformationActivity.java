/*
 * Shows the signed-in user's account details and lets the user rename their nickname. Each
 * onResume reads the stored user from UserUtils and fills the nickname, username, bind and
 * password rows. Clicks on rows open other activities, choosing between them by the user's
 * need_set flags being "1". To save a nickname, the user opens editing, and a text watcher shows
 * the save button only while the text differs from the stored nick. The save button then builds a
 * signed form, posts it after a one-second delay and handles the JSON status on the UI thread.
 * Only status 1 copies the pending nickname into the stored user.
 */
package com.zenverex.ota.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zenverex.ota.BaseActivity;
import com.zenverex.ota.HttpApi;
import com.zenverex.ota.R;
import com.zenverex.ota.Views.CustomRelativeLayout;
import com.zenverex.ota.Views.LoadingDialog;
import com.zenverex.ota.entity.StatusCallback;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.util.DialogUtil;
import com.zenverex.ota.util.InputFilterUtils;
import com.zenverex.ota.util.Md5Utils;
import com.zenverex.ota.util.StringUtils;
import com.zenverex.ota.util.ToastUtils;
import com.zenverex.ota.util.UserUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class AccountInformationActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "AccountInformationActivity";
	private TextView userNameText;
	private TextView bindText;
	private TextView passwordText;
	private RelativeLayout userNameRow;
	private CustomRelativeLayout rootLayout;

	private LoadingDialog loadingDialog;
	/**
	 * Created in initData on the thread that runs onCreate, so the delayed runnable in
	 * saveNickName runs on that same thread; the HTTP callbacks move back to it with runOnUiThread
	 * before touching views.
	 */
	private Handler handler;

	private EditText nickEdit;
	private View editNickButton;
	private View saveNickButton;
	private ImageView forwardArrow;
	/**
	 * Set by buildModifyParams when a request is built, and written into the stored user only when
	 * handleModifyResult sees status 1, so a failed save leaves the stored nick unchanged.
	 */
	private String pendingNickName;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_information);
		initData();
	}

	private void initData() {
		handler = new Handler();
		if (!UserUtils.hasUser()) {
			this.finish();
		}
		initViews();
	}

	private void initViews() {
		rootLayout = (CustomRelativeLayout) findViewById(R.id.rl_content);
		rootLayout.setFocusable(true);

		findViewById(R.id.iv_back).setOnClickListener(this);
		userNameRow = (RelativeLayout) findViewById(R.id.rl_user_name);
		userNameRow.setOnClickListener(this);
		saveNickButton = findViewById(R.id.tv_save_user_nick);
		saveNickButton.setOnClickListener(this);

		findViewById(R.id.rl_bindEmail_or_Phone).setOnClickListener(this);
		findViewById(R.id.rl_login_password).setOnClickListener(this);
		findViewById(R.id.tv_exit_login).setOnClickListener(this);
		editNickButton = findViewById(R.id.iv_edit_user_nick_name);
		editNickButton.setOnClickListener(this);
		userNameText = (TextView) findViewById(R.id.tv_user_name);

		nickEdit = (EditText) findViewById(R.id.et_user_nick_name);
		// The length filter stops typing past 16 characters. Each of the two character filters
		// rejects input with the same emoticon message.
		InputFilter[] filters = {
				new InputFilter.LengthFilter(16),
				InputFilterUtils.createInvalidCharFilter(
						this, getString(R.string.Not_support_emoticon_yet)),
				InputFilterUtils.createSpecialCharFilter(
						this, getString(R.string.Not_support_emoticon_yet))};
		nickEdit.setFilters(filters);
		nickEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each change compares the whole text with the stored nick. For example, with a
				// stored nick of "Amy", typing "Amy2" shows save, and deleting back to "Amy" hides
				// it. Text set by fillNickName also passes through here, so filling in the
				// username when the nick is empty shows the save button.
				if (s.toString().equals(UserUtils.getCurrentUser().getNick_name())) {
					saveNickButton.setVisibility(View.GONE);
				} else {
					saveNickButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		forwardArrow = (ImageView) findViewById(R.id.iv_forward_user_name);
		bindText = (TextView) findViewById(R.id.tv_bindEmail_or_Phone);
		passwordText = (TextView) findViewById(R.id.tv_login_password);
	}

	/**
	 * Focus flags are turned back on here because setEditing(false) makes the field unfocusable.
	 * The field must hold focus before showSoftInput can attach the keyboard to it.
	 */
	public void showKeyboard(EditText edit) {
		edit.setFocusable(true);
		edit.setFocusableInTouchMode(true);
		edit.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(edit, 0);
	}

	/**
	 * Hides the soft keyboard using the decor view's window token; peekDecorView gives null when
	 * the window has no decor yet, which is why it is checked.
	 */
	protected void applyLocale() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View view = this.getWindow().peekDecorView();
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	private void refreshUserInfo() {
		// Unlike initData, this returns after finish(), so the code below never reads a null currentUser.
		if (!UserUtils.hasUser()) {
			finish();
			return;
		}
		fillNickName();
		// The username row is enabled and shows an arrow only while need_set_username is "1";
		// otherwise it shows the username and cannot be clicked.
		if (StringUtils.equalsNullSafe(UserUtils.currentUser.getNeed_set_username(), "1")) {
			userNameRow.setEnabled(true);
			userNameText.setText(R.string.not_set);
			forwardArrow.setVisibility(View.VISIBLE);
		} else {
			userNameRow.setEnabled(false);
			userNameText.setText(UserUtils.currentUser.getUsername());
			forwardArrow.setVisibility(View.GONE);
		}

		if (StringUtils.equalsNullSafe(UserUtils.currentUser.getNeed_set_mobile(), "1")) {
			bindText.setText(R.string.Bind_Email_Or_Phone_hint);
		} else {
			// Once a contact is bound, a non-empty mobile number is shown in preference to the
			// email.
			if (!StringUtils.isEmptyTrimmed(UserUtils.currentUser.getMobile())) {
				bindText.setText(UserUtils.currentUser.getMobile());
			} else {
				bindText.setText(UserUtils.currentUser.getEmail());
			}
		}
		if (StringUtils.equalsNullSafe(UserUtils.currentUser.getNeed_set_password(), "1")) {
			passwordText.setText(R.string.not_set);
		} else {
			// A fixed mask, the same whatever the password.
			passwordText.setText("*********");
		}
	}

	/**
	 * The nick is preferred over the username; if both are empty the field keeps whatever text it
	 * already had.
	 */
	private void fillNickName() {
		if (!TextUtils.isEmpty(UserUtils.getCurrentUser().getNick_name())) {
			nickEdit.setText(UserUtils.getCurrentUser().getNick_name());
		} else if (!TextUtils.isEmpty(UserUtils.getCurrentUser().getUsername())) {
			nickEdit.setText(UserUtils.getCurrentUser().getUsername());
		}
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so values changed in the set-username, bind or password screens
		// appear when the user comes back.
		refreshUserInfo();
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				onBackPressed();
				break;
			case R.id.iv_edit_user_nick_name:
				setEditing(true);
				break;
			case R.id.rl_bindEmail_or_Phone:
				if (UserUtils.hasUser()) {
					// A need_set_mobile of "1" opens the bind screen; any other value opens the
					// unbind screen.
					if (StringUtils.equalsNullSafe(UserUtils.currentUser.getNeed_set_mobile(), "1")) {
						Intent toBindEmailOrPhone = new Intent(this, BindEmailOrPhoneActivity.class);
						startActivity(toBindEmailOrPhone);
					} else {
						Intent toUnbind = new Intent(this, UnbindPhoneOrEmailActivity.class);
						startActivity(toUnbind);
					}
				}
				break;
			case R.id.rl_login_password:
				if (UserUtils.hasUser()) {
					// A need_set_password of "1" opens the set-password screen; otherwise the
					// change-password screen opens.
					if ("1".equals(UserUtils.getCurrentUser().getNeed_set_password())) {
						Intent toSetPassword = new Intent(this, SetPasswordActivity.class);
						startActivity(toSetPassword);
					} else {
						Intent toChangePassword = new Intent(this, ChangePasswordActivity.class);
						startActivity(toChangePassword);
					}
				}
				break;
			case R.id.rl_user_name:
				if (UserUtils.hasUser()) {
					// Nothing opens once a username exists; the row is also disabled then by
					// refreshUserInfo.
					if (StringUtils.equalsNullSafe(UserUtils.currentUser.getNeed_set_username(), "1")) {
						Intent toSetUserName = new Intent(this, SetUserNameActivity.class);
						startActivity(toSetUserName);
					}
				}
				break;
			case R.id.tv_save_user_nick:
				// A null map means validation failed and a toast was already shown, so no request
				// is sent.
				final Map<String, String> params = buildModifyParams("modifynickname");
				if (params != null) {
					saveNickName(params);
				}
				break;
			case R.id.tv_exit_login:
				// The stored user is cleared before leaving, so later checks of UserUtils.hasUser
				// see no user.
				UserUtils.clearUser();
				onBackPressed();
				break;
		}
	}

	private void saveNickName(final Map<String, String> params) {
		// The loading dialog appears at once, and the form is posted 1000 ms later through the
		// handler.
		showLoading(getString(R.string.is_setting_user_name));
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				HttpApi.getInstance().postForm(params, new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						Logger.error(TAG, "saveUserNickName failure error:" + e.toString());
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideLoading();
								ToastUtils.showToast(getApplicationContext(), getString(R.string.eidt_nick_name_failure_without_net), Toast.LENGTH_SHORT);
							}
						});
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						// When readBody returns null, handleModifyResult is not called.
						String result = HttpApi.readBody(call, response, this);
						if (result == null) {
							return;
						}
						handleModifyResult(result);
					}
				});
			}
		}, 1000);

	}

	/**
	 * Parses the body as a StatusCallback after hiding the dialog. Status -8 only shows a toast.
	 * Status -9 clears the user and returns to PersonalCenterActivity. Status 1 commits the
	 * nickname. Any other status shows the server's msg after the failure text. Gson returns null
	 * for an empty body, which leads to the plain failure toast.
	 */
	private void handleModifyResult(final String result) {
		Logger.debug(TAG, "modificationUserNickName back is " + result);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideLoading();
				try {
					StatusCallback callback = new Gson().fromJson(result, StatusCallback.class);
					if (callback != null) {
						int resultCode = callback.getStatus();
						Logger.debug(TAG, "modificationUserNickName result status is " + resultCode);
						switch (resultCode) {
							case -8:
								ToastUtils.showToast(AccountInformationActivity.this, getString(R.string.modification_nick_name_failure_8), Toast.LENGTH_SHORT);
								break;
							case -9:
								ToastUtils.showToast(AccountInformationActivity.this, getString(R.string.modification_nick_name_failure_9), Toast.LENGTH_SHORT);
								UserUtils.clearUser();
								Intent intent = new Intent(AccountInformationActivity.this, PersonalCenterActivity.class);
								// With CLEAR_TOP, an existing PersonalCenterActivity in the task
								// is brought forward and the activities above it are removed;
								// finish() closes this screen as well.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
								break;
							case 1:
								Logger.debug(TAG, "modificationUserNickName successful");
								if (UserUtils.getCurrentUser() != null) {
									UserUtils.getCurrentUser().setNick_name(pendingNickName);
									UserUtils.saveUser();
									// Leaving edit mode refills the field from the nick just
									// saved, so the text watcher sees equal text and the save
									// button stays hidden.
									setEditing(false);
								}
								ToastUtils.showToast(AccountInformationActivity.this, getString(R.string.modification_nick_name_success), Toast.LENGTH_SHORT);
								break;
							default:
								ToastUtils.showToast(AccountInformationActivity.this, getString(R.string.modification_nick_name_failure) + callback.getMsg(), Toast.LENGTH_SHORT);
								break;
						}
					} else {
						ToastUtils.showToast(AccountInformationActivity.this, getString(R.string.modification_nick_name_failure), Toast.LENGTH_SHORT);
						Logger.debug(TAG, "modificationUserNickName failure");
					}
				} catch (JsonSyntaxException e) {
					ToastUtils.showToast(AccountInformationActivity.this, getString(R.string.modification_nick_name_JsonSyntaxException), Toast.LENGTH_SHORT);
					Logger.error(TAG, "JsonSyntaxException modificationUserNickName failure");
				}

			}
		});
	}

	/**
	 * Entering edit mode only focuses the field and puts the cursor after the last character.
	 * Leaving it drops focus, restores the stored nick, which discards unsaved typing, hides the
	 * keyboard and resets both buttons.
	 */
	private void setEditing(boolean editing) {
		if (editing) {
			showKeyboard(nickEdit);
			nickEdit.setSelection(nickEdit.getText().length());
		} else {
			nickEdit.setFocusable(false);
			fillNickName();
			applyLocale();
			editNickButton.setVisibility(View.VISIBLE);
			saveNickButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Only "modifynickname" is handled; any other type returns null. A blank nickname or one
	 * longer than 16 characters shows a toast and returns null. The signature is computed over the
	 * form with the session before "sign" is added, so the signature is not part of its own input.
	 */
	private Map<String, String> buildModifyParams(String type) {
		Map<String, String> params = null;
		Map<String, String> form = new HashMap<>();
		switch (type) {
			case "modifynickname":
				String nickname = nickEdit.getText().toString();
				if (StringUtils.isEmptyTrimmed(nickname)) {
					ToastUtils.showToast(this, getString(R.string.nick_name_is_empty), Toast.LENGTH_SHORT);
					break;
				} else if (nickname.length() > 16) {
					ToastUtils.showToast(this, getString(R.string.nick_name_max_length_16), Toast.LENGTH_SHORT);
					break;
				}
				pendingNickName = nickname;
				form.put("model", "user");
				form.put("action", "modifynickname");
				form.put("clientparams", HttpApi.getInstance().buildClientParams());
				form.put("nickname", nickname);
				form.put("uid", UserUtils.getCurrentUser().getUid());
				String sign = Md5Utils.sign(form, UserUtils.getCurrentUser().getSession());
				form.put("sign", sign);
				params = form;
				break;
		}
		return params;
	}

	/**
	 * The dialog is created once and reused. Its hint is updated even while it is already showing,
	 * and show is skipped then.
	 */
	private void showLoading(String msg) {
		if (loadingDialog == null) {
			loadingDialog = DialogUtil.createCancelableDialog(this, false);
		}
		loadingDialog.setHint(msg);
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	/**
	 * Does nothing when the dialog was never created or is already hidden.
	 */
	private void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
}
