/*
 * Sends account, config-sharing and firmware requests to remote services and downloads files, all
 * through one lazily created shared instance. Most request methods first check the caller's map.
 * They then start a new thread that builds its own short-timeout OkHttpClient and a form or query,
 * and enqueue the call, so the caller's Callback runs later on OkHttp's dispatcher thread.
 * Requests made for a signed-in user add a sign, computed by Md5Utils.sign over the same fields
 * with the session value as key. Every form carries a clientparams string built from the Context
 * given to setContext, so setContext must come first. Firmware checks and downloads report back
 * through Handler message codes instead of a Callback.
 */
package com.zenverex.ota;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zenverex.ota.Views.UpProgressView;
import com.zenverex.ota.callback.ResultCallback;
import com.zenverex.ota.entity.GameSirersionsState;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.sdk.OTAUtils;
import com.zenverex.ota.sdk.ProgressCallback;
import com.zenverex.ota.util.DeviceUtils;
import com.zenverex.ota.util.DeviceUtils2;
import com.zenverex.ota.util.MapUtils;
import com.zenverex.ota.util.Md5Utils;
import com.zenverex.ota.util.TimeoutDns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpApi {
	private static final String TAG = "HttpHandle";

	/**
	 * Read by buildClientParams for the version name, locale and screen resolution. It stays null
	 * until setContext is called, and the call to context.getResources() then throws on the worker
	 * thread, so no request that needs clientparams is ever enqueued.
	 */
	private Context context;

	/**
	 * Set by setDownloadCallback and checked on each chunk in downloadFile; while it is null, no
	 * progress is reported.
	 */
	private ProgressCallback progressListener;

	/**
	 * Created once by getInstance; the context and progress listener set on it are shared by every
	 * caller.
	 */
	private static HttpApi instance;
	/**
	 * Shared client used only by postForm; the other request methods build a fresh client per
	 * call. Values are milliseconds: 3000 connect, 5000 handed to TimeoutDns, 3000 write and 3000
	 * read, with retry on connection failure.
	 */
	private static OkHttpClient client = createClient(3000, 5000, 3000, 3000, true);
	private static final int MAX_THREAD_COUNT = 5;
	private static final int MAX_CACHE_SIZE = 5;
	private static final int MAX_RETRY_COUNT = 5;

	private HttpApi() {
	}

	/**
	 * Creates the instance lazily; the second null check inside the lock stops two threads that
	 * both saw null from each creating one.
	 */
	public static HttpApi getInstance() {
		if (instance == null) {
			synchronized (HttpApi.class) {
				if (instance == null) {
					instance = new HttpApi();
				}
			}
		}
		return instance;
	}

	public void setDownloadCallback(ProgressCallback progressListener) {
		this.progressListener = progressListener;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Connect and DNS timeouts always apply, while write and read timeouts are set only when
	 * positive, so 0 or a negative value leaves OkHttp's own default in place. The dispatcher runs
	 * at most 10 requests per host and 30 overall, and further enqueued calls wait in its queue.
	 */
	private static OkHttpClient createClient(long connectTimeoutM, long dnsTimeoutM, long writeTimeoutM, long readTimeoutM, boolean isCon) {
		OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(connectTimeoutM, TimeUnit.MILLISECONDS).dns(new TimeoutDns(dnsTimeoutM))
				.retryOnConnectionFailure(isCon);
		if (writeTimeoutM > 0) {
			builder.writeTimeout(writeTimeoutM, TimeUnit.MILLISECONDS);
		}
		if (readTimeoutM > 0) {
			builder.readTimeout(readTimeoutM, TimeUnit.MILLISECONDS);
		}
		OkHttpClient client = builder.build();
		client.dispatcher().setMaxRequestsPerHost(10);
		client.dispatcher().setMaxRequests(30);
		return client;
	}

	/**
	 * Sends a GET with the four values placed into the query string exactly as given, with no
	 * encoding, so each must already be valid inside a URL.
	 */
	public void fetchUpdate(final String ver, final String channel, final String agreement, final String language, final Callback callback) {
		// The thread only builds the client and enqueues the call; the reply reaches callback on
		// OkHttp's own thread, not this one and not the caller's.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A new client per call with 3-second connect, write and read timeouts; it does
				// not share the static client's dispatcher limits.
				OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).writeTimeout(3, TimeUnit.SECONDS).readTimeout(3,
						TimeUnit.SECONDS).build();
				Logger.info(TAG,"request url:http://updateapi.example/?ver="+ver+"&channel="+channel+"&agreement="+agreement+"&language="+language);
				client.newCall(new Request.Builder().url("http://updateapi.example/?ver="+ver+"&channel="+channel+"&agreement="+agreement+"&language="+language).build())
						.enqueue(callback);
			}
		}).start();
	}

	/**
	 * Posts a form asking for the list for the given version, with demo fixed at "0".
	 */
	public void fetchVxList(final String version, final Callback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).writeTimeout(3, TimeUnit.SECONDS).readTimeout(3,
						TimeUnit.SECONDS).build();
				RequestBody body = new FormBody.Builder()
						.add("model", "vtouch")
						.add("action", "vx_list")
						.add("version", version)
						.add("demo", "0")
						.add("clientparams", buildClientParams())
						.build();
				// buildClientParams is called three times here, once for the body and twice for
				// logging, and each call recomputes the string from the context.
				Logger.info(TAG, buildClientParams());
				Request request = new Request.Builder().post(body).url("http://client.api.example/clientapi/").build();
				Logger.info(TAG, "getKyeBoardSetting bady is\n" + "model:vtouch\naction:vx_list\nversion:" + version + "\ndemo:0\nclientparams:"
						+ buildClientParams());
				client.newCall(request).enqueue(callback);
			}
		}).start();
	}


	/**
	 * Uploads a JSON config for a package and device; unlike uploadUserConfig, it sends no sign
	 * and needs no session.
	 */
	public void uploadVxConfig(final String id, final String packageName, final String device, final String jsonConfig, final String version, final Callback
			callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).writeTimeout(3, TimeUnit.SECONDS).readTimeout(3,
						TimeUnit.SECONDS).build();
				RequestBody body = new FormBody.Builder()
						.add("model", "vtouch")
						.add("action", "vx_upload")
						.add("package", packageName)
						.add("device", device)
						.add("version", version)
						.add("id", id)
						.add("clientparams", buildClientParams())
						.add("json_config", jsonConfig)
						.build();
				Logger.info(TAG, buildClientParams());
				client.newCall(new Request.Builder().post(body).url("http://client.api.example/clientapi/").build()).enqueue(callback);
			}
		}).start();


	}

	/**
	 * Fetches info for the uid in params. When params is null nothing happens and callback is
	 * never called. The session is used only as the signing key and is not sent itself.
	 */
	public void fetchUserInfo(final Map<String, String> params, final Callback callback) {
		if (params != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS)
							.writeTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).build();
					// the sign is computed over the request fields with the session as key
					Map<String, String> mapParams = new HashMap<>();
					mapParams.put("model", "user");
					mapParams.put("action", "userinfo");
					mapParams.put("uid", params.get("uid"));
					mapParams.put("clientparams", buildClientParams());
					// The signed map and the form must hold the same fields and values, apart from
					// sign. buildClientParams is called again for the form, so it must return the
					// same string that was signed.
					String sign = Md5Utils.sign(mapParams, params.get("session"));
					RequestBody body = new FormBody.Builder()
							.add("model", "user")
							.add("action", "userinfo")
							.add("uid", params.get("uid"))
							.add("sign", sign)
							.add("clientparams", buildClientParams())
							.build();
					client.newCall(new Request.Builder().post(body).url("http://client.api.example/clientapi/").build()).enqueue(callback);
				}
			}).start();
		}
	}

	/**
	 * Unlike register, this checks no keys and returns nothing; a null map is simply ignored, and
	 * callback never hears of it.
	 */
	public void checkSmsCode(Map<String, String> parameter,
							   final Callback callback) {
		if (parameter != null) {
			final Map<String, String> params = new HashMap<>();
			// Copied so that later changes to the caller's map do not reach the worker thread.
			params.putAll(parameter);
			new Thread(new Runnable() {
				@Override
				public void run() {
					OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).writeTimeout(3, TimeUnit.SECONDS).readTimeout(3,
							TimeUnit.SECONDS).build();

					RequestBody formBody = new FormBody.Builder()
							.add("model", "user")
							.add("action", "checksmscode")
							.add("checktype", "1")
							.add("mobile", params.get("mobile"))
							.add("smscode", params.get("smscode"))
							.add("sms", params.get("sms"))
							.add("zone", params.get("zone"))
							.add("clientparams", buildClientParams())
							.build();
					Logger.info(TAG, buildClientParams());
					Logger.info(TAG, "registerParameter is\n" + "username:"
							+ params.get("username") + "\npassword:***"
							+ "\nmobile:" + params.get("mobile") + "\nsmscode:"
							+ params.get("smscode") + "\nsms:" + params.get("sms") + "\nzone:" + params.get("zone"));
					client.newCall(new Request.Builder().post(formBody).url("http://client.api.example/clientapi/").build()).enqueue(callback);
				}
			}).start();
		}

	}

	/**
	 * Returns -1 without starting anything when the map or any of username, password, mobile,
	 * smscode, sms or zone is null, and 1 otherwise. A result of 1 only means the request thread
	 * was started; the server's answer arrives at callback.
	 */
	public int register(Map<String, String> parameter,
								   final Callback callback) {
		if (parameter == null || parameter.get("username") == null || parameter.get("password") == null
				|| parameter.get("mobile") == null
				|| parameter.get("smscode") == null || parameter.get("sms") == null
				|| parameter.get("zone") == null) {
			return -1;
		}
		// Copied into a new map so the worker thread sees the values as they were at call time.
		final Map<String, String> params = new HashMap<>();
		params.putAll(parameter);
		new Thread(new Runnable() {
			@Override
			public void run() {
				OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS)
						.writeTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).build();

				RequestBody formBody = new FormBody.Builder()
						.add("model", "user")
						.add("action", "register")
						.add("username", params.get("username"))
						.add("password", params.get("password"))
						.add("mobile", params.get("mobile"))
						.add("smscode", params.get("smscode"))
						.add("sms", params.get("sms"))
						.add("zone", params.get("zone"))
						.add("clientparams", buildClientParams())
						.build();
				Logger.info(TAG, buildClientParams());
				// The password is masked in the log while the other fields are written in full.
				Logger.info(TAG, "registerParameter is\n" + "username:"
						+ params.get("username") + "\npassword:***"
						+ "\nmobile:" + params.get("mobile") + "\nsmscode:"
						+ params.get("smscode") + "\nsms:" + params.get("sms") + "\nzone:" + params.get("zone"));
				client.newCall(new Request.Builder().post(formBody).url("http://client.api.example/clientapi/").build()).enqueue(callback);
			}
		}).start();
		return 1;
	}

	/**
	 * Returns -1 when the map, username or password is null, and 1 once the request thread is
	 * started.
	 */
	public int login(Map<String, String> parameter,
							final Callback callback) {
		if (parameter == null || parameter.get("username") == null
				|| parameter.get("password") == null) {
			return -1;
		}
		// Keeps a reference to the caller's map rather than a copy, so the worker thread reads
		// whatever the map holds when it runs.
		final Map<String, String> params = parameter;
		new Thread(new Runnable() {
			@Override
			public void run() {
				OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS)
						.writeTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).build();
				RequestBody formBody = new FormBody.Builder()
						.add("model", "user").add("action", "login")
						.add("username", params.get("username"))
						.add("password", params.get("password"))
						.add("clientparams", buildClientParams())
						.build();
				Logger.info(TAG, buildClientParams());
				Logger.info(TAG,
						"parameter is\n" + "username:"
								+ params.get("username") + "\npassword:***");
				client.newCall(new Request.Builder().post(formBody).url("http://client.api.example/clientapi/").build()).enqueue(callback);
			}
		}).start();
		return 1;
	}

	/**
	 * Requires mobile, smscode, sms, password and zone; returns -1 if any is missing, and 1 once
	 * the thread starts.
	 */
	public int findPassword(Map<String, String> parameter,
									   final Callback callback) {
		if (parameter == null || parameter.get("mobile") == null
				|| parameter.get("smscode") == null || parameter.get("sms") == null||parameter.get("password")==null
				|| parameter.get("zone") == null) {
			return -1;
		}

		// Same reference to the caller's map as in login, read later on the worker thread.
		final Map<String, String> params = parameter;
		new Thread(new Runnable() {
			@Override
			public void run() {
				OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS)
						.writeTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).build();
				RequestBody formBody = new FormBody.Builder()
						.add("model", "user")
						.add("action", "findpassword")
						.add("mobile", params.get("mobile"))
						.add("smscode", params.get("smscode"))
						.add("sms", params.get("sms"))
						.add("password",params.get("password"))
						.add("zoon",params.get("zone"))
						.add("clientparams", buildClientParams())
						.build();
				Logger.info(TAG, buildClientParams());
				Logger.info(
						TAG,
						"parameter is\n" + "mobile:" + params.get("mobile")
								+ "password:***"
								+ "\n\nsmscode:" + params.get("smscode")
								+ "\nsms:" + params.get("sms")+"\nzone:"+params.get("zone"));
				client.newCall(new Request.Builder().post(formBody).url("http://client.api.example/clientapi/").build()).enqueue(callback);
			}
		}).start();
		return 1;
	}

	/**
	 * Returns nothing, unlike unbindMobile. On a missing key it logs what it got, with the session
	 * masked, and reports the error only when callback is a ResultCallback; any other Callback
	 * hears nothing.
	 */
	public void bindMobile(Map<String, String> parameter,
													 final Callback callback) {

		if (parameter == null || parameter.get("mobile") == null
				|| parameter.get("smscode") == null
				|| parameter.get("uid") == null
				|| parameter.get("session") == null) {
			// When parameter itself is null, the ternary logs null instead of reading keys from
			// it.
			Logger.info(TAG, "\u53c2\u6570\u9519\u8bef parameter is\n" + (parameter == null ? null : "mobile:" + parameter.get("mobile")
							+ "smscode:" + parameter.get("smscode") + "\nuid:"
							+ parameter.get("uid") + "\nsession:"
							+ (parameter.get("session") == null ? null : "***")));
			if (callback instanceof ResultCallback) {
				((ResultCallback) callback).onResult("\u53c2\u6570\u9519\u8bef");
			}
		}else {
			final Map<String, String> params = parameter;
			new Thread(new Runnable() {
				@Override
				public void run() {
					OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS)
							.writeTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).build();
					Map<String, String> mapParams = new HashMap<>();
					mapParams.put("model", "user");
					mapParams.put("action", "bind_mobile");
					mapParams.put("mobile", params.get("mobile"));
					mapParams.put("smscode", params.get("smscode"));
					mapParams.put("uid", params.get("uid"));
					mapParams.put("clientparams", buildClientParams());
					// The session is the signing key and is never put into the form; only the
					// resulting sign is sent.
					String sign = Md5Utils.sign(mapParams, params.get("session"));
					RequestBody formBody = new FormBody.Builder()
							.add("model", "user")
							.add("action", "bind_mobile")
							.add("mobile", params.get("mobile"))
							.add("smscode", params.get("smscode"))
							.add("uid", params.get("uid"))
							.add("sign", sign)
							.add("clientparams", buildClientParams())
							.build();
					Logger.info(TAG, buildClientParams());
					Logger.info(
							TAG,
							"parameter is\n" + "mobile:" + params.get("mobile")
									+ "smscode:" + params.get("smscode")
									+ "\n\nuid:" + params.get("uid") + "\nsign:"
									+ sign);
					client.newCall(new Request.Builder().post(formBody).url("http://client.api.example/clientapi/").build()).enqueue(callback);
				}
			}).start();

		}
	}

	/**
	 * Performs the same checks and signing as bindMobile, but reports missing keys by returning -1
	 * instead of calling back; returns 1 once the thread starts.
	 */
	public int unbindMobile(Map<String, String> parameter,
											  final Callback callback) {
		if (parameter == null
				|| parameter.get("mobile") == null
				|| parameter.get("smscode") == null
				|| parameter.get("uid") == null
				|| parameter.get("session") == null) {
			return -1;
		}
		final Map<String, String> params = parameter;
		new Thread(new Runnable() {
			@Override
			public void run() {
				OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS)
						.writeTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).build();
				Map<String, String> mapParams = new HashMap<>();
				mapParams.put("model", "user");
				mapParams.put("action", "unbind_mobile");
				mapParams.put("mobile", params.get("mobile"));
				mapParams.put("smscode", params.get("smscode"));
				mapParams.put("uid", params.get("uid"));
				mapParams.put("clientparams", buildClientParams());

				String sign = Md5Utils.sign(mapParams,
						params.get("session"));
				RequestBody formBody = new FormBody.Builder()
						.add("model", "user")
						.add("action", "unbind_mobile")
						.add("mobile", params.get("mobile"))
						.add("smscode", params.get("smscode"))
						.add("uid", params.get("uid"))
						.add("sign", sign)
						.add("clientparams", buildClientParams())
						.build();
				Logger.info(TAG, buildClientParams());
				Logger.info(
						TAG,
						"parameter is\n" + "mobile:" + params.get("mobile")
								+ "smscode:" + params.get("smscode")
								+ "\n\nuid:" + params.get("uid") + "\nsign:"
								+ sign);
				client.newCall(new Request.Builder().post(formBody).url("http://client.api.example/clientapi/").build()).enqueue(callback);
			}
		}).start();
		return 1;
	}

	/**
	 * The body of a reply, read in onResponse. When the connection drops while it is read, the
	 * callback's onFailure gets the error and null comes back, so the caller stops there.
	 */
	public static String readBody(Call call, Response response, Callback callback) {
		try {
			// string() reads the whole body into memory at once, which suits short JSON replies;
			// downloadFile streams its body instead.
			return response.body().string();
		} catch (IOException e) {
			callback.onFailure(call, e);
			return null;
		}
	}

	/**
	 * Sends any map as a form through the shared static client. It starts no thread of its own,
	 * since enqueue does not block. A null or empty map sends an empty form, and no clientparams
	 * or sign is added here, so the caller must put them in the map.
	 */
	public static void postForm(Map<String, String> parameterMap,
								Callback callback) {
		Logger.info(TAG, "post parameter is " + MapUtils.mapToString(parameterMap));
		FormBody.Builder formEncodingBuilder = new FormBody.Builder();
		if (parameterMap != null && parameterMap.size() > 0) {
			for (Map.Entry<String, String> entry : parameterMap.entrySet()) {
				formEncodingBuilder.add(entry.getKey(), entry.getValue());
			}
		}
		RequestBody formBody = formEncodingBuilder.build();
		Request request = new Request.Builder().post(formBody).url("http://client.api.example/clientapi/").build();
		client.newCall(request).enqueue(callback);
	}

	/**
	 * Requires uid, old_password, new_password and session. Both passwords are signed and sent,
	 * and both are masked in the log.
	 */
	public int modifyPassword(Map<String, String> parameter,
											    final Callback callback) {
		if (parameter == null || parameter.get("uid") == null
				|| parameter.get("old_password") == null
				|| parameter.get("new_password") == null
				|| parameter.get("session") == null) {
			return -1;
		}
		final Map<String, String> params = parameter;
		new Thread(new Runnable() {
			@Override
			public void run() {
				OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS)
						.writeTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).build();
				Map<String, String> mapParams = new HashMap<>();
				mapParams.put("model", "user");
				mapParams.put("action", "mod_password");
				mapParams.put("old_password", params.get("old_password"));
				mapParams.put("new_password", params.get("new_password"));
				mapParams.put("uid", params.get("uid"));
				mapParams.put("clientparams", buildClientParams());

				String sign = Md5Utils.sign(mapParams,
						params.get("session"));
				RequestBody formBody = new FormBody.Builder()
						.add("model", "user").add("action", "mod_password")
						.add("old_password", params.get("old_password"))
						.add("new_password", params.get("new_password"))
						.add("uid", params.get("uid")).add("sign", sign)
						.add("clientparams", buildClientParams())
						.build();
				Logger.info(TAG, buildClientParams());
				Logger.info(
						TAG,
						"parameter is\n" + "old_password:***"
								+ "new_password:***"
								+ "\n\nuid:" + params.get("uid") + "\nsign:"
								+ sign);
				client.newCall(new Request.Builder().post(formBody).url("http://client.api.example/clientapi/").build()).enqueue(callback);
			}
		}).start();
		return 1;
	}

	/**
	 * Also refuses to run when OTAUtils has no version, since the version is signed and sent. That
	 * check runs on the caller's thread, while the worker reads the version again for the signed
	 * map, the form and the log, and the signed value and the sent value must match.
	 */
	public int uploadUserConfig(Map<String, String> parameter,
									   final Callback callback) {
		if (parameter == null
				|| parameter.get("uid") == null
				|| parameter.get("device") == null
				|| OTAUtils.getInstance().getVersion() == null
				|| parameter.get("session") == null
				|| parameter.get("json_config") == null
				|| parameter.get("game_name") == null
				|| parameter.get("description") == null
				|| parameter.get("type") == null) {
			Logger.info(TAG, "parameter error");
			return -1;
		}
		final Map<String, String> params = parameter;
		new Thread(new Runnable() {
			@Override
			public void run() {
				OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS)
						.writeTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).build();
				Map<String, String> mapParams = new HashMap<>();
				mapParams.put("model", "vtouch");
				mapParams.put("action", "user_vx_upload");
				mapParams.put("version", OTAUtils.getInstance().getVersion());
				mapParams.put("game_name", params.get("game_name"));
				mapParams.put("device", params.get("device"));
				mapParams.put("uid", params.get("uid"));
				mapParams.put("type", params.get("type"));
				mapParams.put("clientparams", buildClientParams());
				mapParams.put("json_config", params.get("json_config"));
				mapParams.put("description", params.get("description"));
				String sign = Md5Utils.sign(mapParams, params.get("session"));
				RequestBody formBody = new FormBody.Builder()
						.add("model", "vtouch")
						.add("action", "user_vx_upload")
						.add("version",OTAUtils.getInstance().getVersion())
						.add("game_name", params.get("game_name"))
						.add("device", params.get("device"))
						.add("description", params.get("description"))
						.add("uid", params.get("uid"))
						.add("type", params.get("type"))
						.add("sign", sign)
						.add("clientparams", buildClientParams())
						.add("json_config", params.get("json_config"))
						.build();
				Logger.info(TAG, buildClientParams());
				Logger.info(
						TAG,
						"parameter is\n" + "version:"
								+ OTAUtils.getInstance().getVersion()
								+ "device:" + params.get("device")
								+ "\nuid:" + params.get("uid") + "\nsign:"
								+ sign +"\njson_config "+params.get("json_config")
				);
				client.newCall(new Request.Builder().post(formBody).url("http://client.api.example/clientapi/").build()).enqueue(callback);
			}
		}).start();
		return 1;
	}

	/**
	 * type is fixed at "vx". page and pagesize are passed through as the strings given, with no
	 * range check.
	 */
	public int fetchUserShareList(Map<String, String> parameter,
										 final Callback callback) {
		if (parameter == null
				|| parameter.get("uid") == null
				|| parameter.get("page") == null
				|| parameter.get("pagesize") == null) {
			Logger.info(TAG, "parameter error");
			return -1;
		}
		final Map<String, String> params = parameter;
		new Thread(new Runnable() {
			@Override
			public void run() {
				OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS)
						.writeTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).build();
				RequestBody formBody = new FormBody.Builder()
						.add("model", "vtouch")
						.add("action", "vx_user_share_list")
						.add("type", "vx")
						.add("uid", params.get("uid"))
						.add("clientparams", buildClientParams())
						.add("page", params.get("page"))
						.add("pagesize", params.get("pagesize"))
						.build();
				Logger.info(TAG, buildClientParams());
				Logger.info(TAG, "parameter is\n" + " uid "
						+ params.get("uid") + "\n page "
						+ params.get("page") + "\n pagesize "
						+ params.get("pagesize"));
				client.newCall(new Request.Builder().post(formBody).url("http://client.api.example/clientapi/").build()).enqueue(callback);
			}
		}).start();
		return 1;
	}

	/**
	 * Uses the same action as fetchUserShareList but sends no uid, so only page and pagesize are
	 * required.
	 */
	public int fetchShareList(Map<String, String> parameter,
									 final Callback callback) {
		if (parameter == null
				|| parameter.get("page") == null
				|| parameter.get("pagesize") == null) {
			Logger.info(TAG, "parameter error");
			return -1;
		}
		final Map<String, String> params = parameter;
		new Thread(new Runnable() {
			@Override
			public void run() {
				OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS)
						.writeTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).build();
				// game_name and version are only sent when present
				FormBody.Builder builder = new FormBody.Builder();
				builder.add("model", "vtouch").add("action", "vx_user_share_list")
						.add("type", "vx")
				.add("clientparams", buildClientParams())
				.add("page", params.get("page"))
				.add("pagesize", params.get("pagesize"));
				if(params.get("game_name")!=null){
					builder.add("game_name",params.get("game_name"));
				}
				// The version comes from OTAUtils rather than from parameter, and is left out when
				// OTAUtils has none.
				if(OTAUtils.getInstance().getVersion()!=null){
					builder.add("version",OTAUtils.getInstance().getVersion());
				}
				RequestBody formBody = builder.build();
				Logger.info(TAG, buildClientParams());
				Logger.info(TAG, "parameter is:\n" +" version "+OTAUtils.getInstance().getVersion() + "\n page "
						+ params.get("page") + "\n pagesize "
						+ params.get("pagesize"));
				client.newCall(new Request.Builder().post(formBody).url("http://client.api.example/clientapi/").build()).enqueue(callback);
			}
		}).start();
		return 1;
	}

	/**
	 * Checks only uid and session; id is read from the map as it stands and goes into both the
	 * signed map and the form.
	 */
	public int deleteUserVx(Map<String, String> parameter,
										 final Callback callback) {
		if (parameter == null
				|| parameter.get("uid") == null
				|| parameter.get("session") == null) {
			Logger.info(TAG, "parameter error");
			return -1;
		}
		final Map<String, String> params = parameter;
		new Thread(new Runnable() {
			@Override
			public void run() {
				OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS)
						.writeTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).build();
				Map<String, String> mapParams = new HashMap<>();
				mapParams.put("model", "vtouch");
				mapParams.put("action", "user_vx_delete");
				mapParams.put("id", params.get("id"));
				mapParams.put("uid", params.get("uid"));
				mapParams.put("clientparams", buildClientParams());

				String sign = Md5Utils.sign(mapParams,
						params.get("session"));
				RequestBody formBody = new FormBody.Builder()
						.add("model", "vtouch")
						.add("action", "user_vx_delete")
						.add("id", params.get("id"))
						.add("uid", params.get("uid"))
						.add("sign", sign)
						.add("clientparams", buildClientParams())
						.build();
				Logger.info(TAG, buildClientParams());
				Logger.info(TAG, "parameter is\n" + " uid "
						+ params.get("uid") + "\n page "
						+ params.get("page") + "\n pagesize "
						+ params.get("pagesize"));
				client.newCall(new Request.Builder().post(formBody).url("http://client.api.example/clientapi/").build()).enqueue(callback);
			}
		}).start();
		return 1;
	}

	/**
	 * Joins the app version name, the SDK level, a language code, the device model and the screen
	 * resolution with "|", then adds the fixed tail "androidvx", "A001" and ten empty slots. For
	 * example, a locale language "fr" on SDK 30 gives
	 * versionName|30|en|model|resolution|androidvx|A001 followed by ten "|".
	 */
	public String buildClientParams() {
		String deviceInfo = DeviceUtils.getVersionName(context);
		int sdk = Build.VERSION.SDK_INT;
		String language = context.getResources().getConfiguration().locale.getLanguage();
		String languageCode;
		// Only zh and ja keep their own code; every other language, such as "fr" or "de", falls
		// through to en.
		if (language.endsWith("zh")) {
			languageCode = "zh";
		} else if (language.endsWith("ja")) {
			languageCode = "ja";
		} else {
			languageCode = "en";
		}
		String deviceModel = DeviceUtils2.getDeviceModel();
		String deviceResolution = DeviceUtils2.getScreenResolution(context);
		return deviceInfo + "|" + sdk + "|" + languageCode + "|" + deviceModel
				+ "|" + deviceResolution
				+ "|androidvx|A001||||||||||";
	}

	/**
	 * Takes the Context as an argument, so it can be used without setContext. Its logic and output
	 * match the instance method, so any change to the format has to be made in both.
	 */
	public static String buildClientParams(Context context) {
		String deviceInfo = DeviceUtils.getVersionName(context);
		int sdk = Build.VERSION.SDK_INT;
		String language = context.getResources().getConfiguration().locale.getLanguage();
		String languageCode;
		if (language.endsWith("zh")) {
			languageCode = "zh";
		} else if (language.endsWith("ja")) {
			languageCode = "ja";
		} else {
			languageCode = "en";
		}
		String deviceModel = DeviceUtils2.getDeviceModel();
		String deviceResolution = DeviceUtils2.getScreenResolution(context);
		return deviceInfo + "|" + sdk + "|" + languageCode + "|" + deviceModel
				+ "|" + deviceResolution
				+ "|androidvx|A001||||||||||";
	}

	/**
	 * Results go to handler as Message.what codes: 0 for a network, read or parse failure, and 1
	 * with the parsed reply in obj. The query values are concatenated as given, as in fetchUpdate.
	 */
	public void checkFirmwareUpdate(final Handler handler,final String ver, final String beta,final String name, final String appVer) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Uses 5-second timeouts, longer than the 3 seconds used by the account requests.
				OkHttpClient client = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).writeTimeout(5, TimeUnit.SECONDS).readTimeout(5,
						TimeUnit.SECONDS).build();
				Request request = new Request.Builder().url("http://www.firmware.example/firmware/update/x1/?ver=" + ver + "&beta=" + beta + "&name=" + name
						+ "&appver=" + appVer).build();
				Logger.info("infor","http://www.firmware.example/firmware/update/x1/?ver=" + ver + "&beta=" + beta + "&name=" + name
						+ "&appver=" + appVer);
				client.newCall(request).enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
                        Logger.info("infor", "\u83b7\u53d6\u7248\u672c\u4fe1\u606f\u5931\u8d25 IOException " + e.toString());
						Message message =new Message();
						message.what = 0;
						handler.sendMessage(message);
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						// Passing this sends a body read error to onFailure above, which posts
						// code 0; returning here keeps the handler from getting a second message.
						String bodyStr = readBody(call, response, this);
						if (bodyStr == null) {
							return;
						}
						Logger.info("infor", bodyStr);
						Gson gson = new Gson();
						GameSirersionsState gameSirersionsState = null;
						try {
							gameSirersionsState = gson.fromJson(bodyStr, GameSirersionsState.class);
							// Gson yields null for an empty body, and throwing here sends that
							// case down the same code-0 path as malformed JSON.
							if (gameSirersionsState == null) {
								throw new JsonSyntaxException("empty response");
							}
							// Logs the first entry's ver only when the data list is non-empty; an
							// empty or missing list still counts as success and posts code 1.
							if (gameSirersionsState.getData() != null && gameSirersionsState.getData().size() > 0) {
								Logger.info("infor", gameSirersionsState.getData().get(0).getVer());
							}
							Message message =new Message();
							message.what = 1;
							message.obj = gameSirersionsState;
							handler.sendMessage(message);
						}catch(JsonSyntaxException exception){
                            Logger.info("infor", "\u83b7\u53d6\u7248\u672c\u4fe1\u606f\u5931\u8d25 JsonSyntaxException");
							Message message =new Message();
							message.what = 0;
							handler.sendMessage(message);
						}


					}
				});
			}
		}).start();


	}

	public void thirdPlatformLogin(Map<String, String> parameter, final ResultCallback callback) {
		if (parameter == null
				|| parameter.get("platform") == null
				|| parameter.get("unionid") == null
				|| parameter.get("openid") == null
				|| parameter.get("extinfo") == null
				) {
			Logger.error(TAG, "thirdPlatformLogin parameter error parameter is "+MapUtils.mapToString(parameter));
			callback.onResult("\u53c2\u6570\u9519\u8bef");
			return;
		} else {
			final Map<String, String> params = parameter;
			new Thread(new Runnable() {
				@Override
				public void run() {
					OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).writeTimeout(3, TimeUnit.SECONDS).readTimeout(3,
							TimeUnit.SECONDS).build();

				RequestBody formBody = new FormBody.Builder()
						.add("model", "user")
						.add("action", "bindlogin")
						.add("platform", params.get("platform"))
						.add("unionid", params.get("unionid"))
						.add("openid", params.get("openid"))
						.add("extinfo",  params.get("extinfo"))
						.add("clientparams", buildClientParams())
						.build();
				Logger.info(TAG, buildClientParams());
				Logger.info(TAG, "parameter is\n" +MapUtils.mapToString(params));
				client.newCall(new Request.Builder().post(formBody).url("http://client.api.example/clientapi/").build()).enqueue(callback);
				}
			}).start();

		}
	}


	public void sendEmailSecurity(Map<String, String> parameter, final ResultCallback callback) {
		if (parameter == null
				|| parameter.get("email") == null
				|| parameter.get("type") == null
				) {
			Logger.error(TAG, "sendEmailSecurity parameter error parameter is\n" +  (parameter == null ? null :
					("email:" + parameter.get("email")+ "type:" + parameter.get("type"))));
			callback.onResult("\u53c2\u6570\u9519\u8bef");
			return;
		} else {
			final Map<String, String> params = parameter;
			new Thread(new Runnable() {
				@Override
				public void run() {
					OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).writeTimeout(3, TimeUnit.SECONDS).readTimeout(3,
							TimeUnit.SECONDS).build();

					RequestBody formBody = new FormBody.Builder()
							.add("model", "user")
							.add("action", "send_mail")
							.add("email", params.get("email"))
							.add("type", params.get("type"))
							.add("clientparams", buildClientParams())
							.build();
					Logger.info(TAG, buildClientParams());
					Logger.info(TAG, "parameter is\n" + "email:"+params.get("email")+"type:"+params.get("type"));
					client.newCall(new Request.Builder().post(formBody).url("http://client.api.example/clientapi/").build()).enqueue(callback);
				}
			}).start();

		}
	}


	/**
	 * Makes the same request as checkFirmwareUpdate but hands the raw response to the caller's
	 * callback instead of parsing it and posting to a Handler.
	 */
	public void fetchFirmwareInfo(final Callback callback, final String ver, final String beta, final String name, final String appVer) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				OkHttpClient client = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).writeTimeout(5, TimeUnit.SECONDS).readTimeout(5,
						TimeUnit.SECONDS).build();
				Request request = new Request.Builder().url("http://www.firmware.example/firmware/update/x1/?ver=" + ver + "&beta=" + beta + "&name=" + name
						+ "&appver=" + appVer).build();

				client.newCall(request).enqueue(callback);
			}
		}).start();

	}


	/**
	 * Streams url into the file fileName under savePath and reports through handler: 2 once every
	 * byte is written, and 3 on a network failure or any exception while reading or writing.
	 * Progress goes to progressListener, posted through progressView.
	 */
	public void downloadFile(final Handler handler, final String url, final String savePath, final String fileName, final
	UpProgressView progressView) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Logger.info("Threadname", Thread.currentThread().getName());

				// Uses 30-second timeouts, since a file body takes longer than a short JSON reply.
				OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).readTimeout(30,
						TimeUnit.SECONDS).build();
				Request request = new Request.Builder().url(url).build();
				Logger.info("url", url);
				client.newCall(request).enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						Logger.error(TAG, "\u6587\u4ef6\u4e0b\u8f7d\u5931\u8d25 IOException " + e.toString());
						Message message =new Message();
						message.what = 3;
						handler.sendMessage(message);
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						InputStream is = null;
						Logger.info("url", "\u4e0b\u8f7d\u6210\u529f");
						byte[] buf = new byte[2048];
						int len = 0;
						Logger.info("url", len + "");
						Logger.info("url", savePath);
						// ensureFile runs before the body is read, so any existing file of that
						// name is emptied even if the download then fails.
						String path = ensureFile(savePath, fileName);
						Logger.info("url", path);
						FileOutputStream fos = null;
						try {
							is = response.body().byteStream();
							// contentLength is -1 when the server sends no length.
							long total = response.body().contentLength();
							Logger.info("url", total + "");
							File file = new File(path);
							Logger.info("url", file.getAbsolutePath());
							fos = new FileOutputStream(file);
							long sum = 0;
							Logger.info("onprogress", "\u6b63\u5728\u5f00\u59cb\u4e0b\u8f7d");

							while ((len = is.read(buf)) != -1) {
								fos.write(buf, 0, len);
								sum += len;
								// Progress is a whole percent. With a total of 4096 bytes, the
								// first 2048-byte chunk gives 2048 / 4096 * 100 = 50. When the
								// total is 0 or unknown (-1), progress stays 0 for the whole
								// download.
								final int progress = total > 0 ? (int) (sum * 1.0f / total * 100) : 0;
								// The listener is checked per chunk, so each 2048-byte chunk posts
								// one runnable to the UI thread, and a large file queues many of
								// them.
								if (progressListener != null) {
									// progress is reported on the UI thread
									progressView.post(new Runnable() {
										@Override
										public void run() {
											// progressListener is read again when the runnable
											// runs on the UI thread, not when it is posted.
											progressListener.onProgress(progress);
										}
									});
								}
								Logger.info("onprogress", "\u8fdb\u5ea6" + progress);
							}
							fos.flush();
							Logger.info("onprogress", "\u4e0b\u8f7d\u5b8c\u6210");
							// Code 2 is sent only after the loop reaches the end of the stream and
							// flush returns.
							Message message =new Message();
							message.what = 2;
							handler.sendMessage(message);

						} catch (Exception e) {
							Logger.error(TAG, "\u6587\u4ef6\u4e0b\u8f7d\u5931\u8d25 " + e.toString());
							Message message =new Message();
							message.what = 3;
							handler.sendMessage(message);
						} finally {
							// Both streams are closed in finally on success and on failure; errors
							// from close are ignored.
							try {
								if (is != null)
									is.close();
							} catch (IOException e) {
							}
							try {
								if (fos != null)
									fos.close();
							} catch (IOException e) {
							}
						}
					}
				});
			}
		}).start();

	}


	/**
	 * Enqueues a plain GET for url with 30-second timeouts. Reading or saving the body is left to
	 * callback; fileType and savePath are not used here.
	 */
	public void getUrl(final String url, String fileType, final String savePath, final Callback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Logger.info("Threadname", Thread.currentThread().getName());
				OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).readTimeout(30,
						TimeUnit.SECONDS).build();
				Request request = new Request.Builder().url(url).build();
				Logger.info("url", url);

				client.newCall(request).enqueue(callback);
			}
		}).start();
	}

	/*
	 * Creates the directory if needed, replaces any existing file with an empty one
	 * and returns its absolute path.
	 */
	public String ensureFile(String savePath, String filePath) {
		File dir = new File(savePath);
		Logger.info("url", savePath);
		// mkdirs also creates any missing parent directories.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(savePath, filePath);
		Logger.info("url", file.getAbsolutePath());
		// Deleting and then creating the file leaves an empty file at the path, whatever was there
		// before.
		if (file.exists()) {
			Logger.info("url", file.getAbsolutePath());
			file.delete();
		}
		// If createNewFile fails, the error is only logged and the path is returned anyway.
		try {
			file.createNewFile();
			Logger.info("url", file.getAbsolutePath());
		} catch (IOException e) {
			Logger.info("url", e.toString());
			e.printStackTrace();
		}
		String path = file.getAbsolutePath();
		Logger.info("url",path);
		return path;
	}


}
