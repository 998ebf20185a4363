/*
 * Downloads an update APK, checks its MD5 and opens the system package installer for it. It
 * reports progress and outcome to the UI through local broadcasts of the three actions below.
 * start() passes the caller the running service, either at once or from onCreate through
 * pendingListener, after which the caller invokes downloadApk. The static instance holds the live
 * service between onCreate and onDestroy.
 */
package com.zenverex.ota;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.zenverex.ota.entity.UpdataApk;
import com.zenverex.ota.sdk.Logger;
import com.zenverex.ota.util.Md5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class DownloadService extends Service {
    private final static String TAG = "DownloadService";

    //ui注册的动作
    //下载中的动作
    public final static String ACTION_DOWNLOADING = "android.intent.action.downloading";
    //下载失败的动作
    public final static String ACTION_DOWNLOAD_FAILURE = "android.intent.action.download.failure";
    //下载完成
    public final static String ACTION_DOWNLOAD_FINISH = "android.intent.action.download.finish";

    /**
     * This is set in onCreate and cleared in onDestroy, so a non-null value means the service is
     * running.
     */
    private static DownloadService instance;
    /**
     * Only one listener can wait at a time, so a second start() call made before onCreate replaces
     * the first listener.
     */
    private static DownloadServiceListener pendingListener;

    public static void start(Context context, DownloadServiceListener listener) {
        if (instance != null) {
            if (listener != null) {
                listener.onServiceReady(instance);
            }
        } else {
            context.startService(new Intent(context, DownloadService.class));
            pendingListener = listener;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound, so callers reach it only through the instance handed to
        // DownloadServiceListener.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        if (pendingListener != null) {
            pendingListener.onServiceReady(this);
            pendingListener = null;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing this makes the next start() launch the service again instead of handing out a
        // destroyed object.
        instance = null;
        pendingListener = null;
        Logger.error(TAG, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after it is killed, and because the
        // intent is ignored a null redelivery does no harm.
        return START_STICKY;
    }

    public void downloadApk(UpdataApk upData) {
        final String apkDirName = "/XjUpdata/apk/" + upData.getNew_version();

        String filepath = upData.getPath();
        // The file name is taken from the last path segment, so "a/b/app.apk" gives "app.apk", and
        // a path with no slash is used whole, since lastIndexOf returns -1 and -1 + 1 = 0.
        String apkFolder = filepath.substring(filepath.lastIndexOf("/") + 1);

        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + apkDirName;
        File apkBaseDir = new File(Environment.getExternalStorageDirectory(), "XjUpdata/apk");
        // The canonical check rejects a version or file name whose ".." segments would resolve
        // outside XjUpdata/apk.
        if (!isInsideDir(apkBaseDir, new File(path, apkFolder))) {
            Intent myintent = new Intent().setAction(ACTION_DOWNLOAD_FAILURE);
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(myintent);
            Logger.error(TAG, "invalid apk path: " + path + "/" + apkFolder);
            return;
        }
        // An existing file whose MD5 already matches is installed without downloading it again.
        if (verifyFileMd5(path + "/" + apkFolder, upData.getMd5file())) {
            Intent myintent = new Intent().setAction(ACTION_DOWNLOAD_FINISH);
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(myintent);
            installApk(path + "/" + apkFolder);
        } else {
            HttpApi.getInstance().getUrl(upData.getFilelist(), path, apkFolder, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Intent myintent = new Intent().setAction(ACTION_DOWNLOAD_FAILURE);
                    LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(myintent);
                    Logger.info("url", "下载失败");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Logger.info("url", "下载成功");
                    InputStream is = null;
                    byte[] buf = new byte[2048];
                    int len;
                    int progress = 0;
                    FileOutputStream fos = null;

                    Logger.info("url", path);
                    // 储存下载文件的路径
                    String savePath = HttpApi.getInstance().ensureFile(path, apkFolder);
                    Logger.info("url", savePath);
                    try {
                        is = response.body().byteStream();
                        long total = response.body().contentLength();
                        Logger.info("url", total + "");
                        File file = new File(savePath);
                        Logger.info("url", file.getAbsolutePath().toString());
                        fos = new FileOutputStream(file);
                        long sum = 0;
                        Logger.info("onprogress", "正在开始下载");
                        //保存到本地文件夹
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            sum += len;
                            // Progress is a whole percent, so 1024 of 4096 bytes gives 25. An
                            // unknown length, where contentLength is -1, reports 0 throughout.
                            progress = total > 0 ? (int) ((sum * 1.0f / total) * 100) : 0;
                            //下载进度

                            Intent myintent = new Intent().setAction(ACTION_DOWNLOADING);
                            myintent.putExtra("progress", progress);
                            // A broadcast is sent for every chunk of up to 2048 bytes, even when
                            // the percentage has not changed.
                            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(myintent);
                            Logger.info("onprogress", "进度" + progress);
                        }

                        // Flushing before the MD5 check makes sure the written bytes reach the
                        // file before it is read back to be hashed.
                        fos.flush();
                        Logger.info("onprogress", "下载完成");

                        //检验文件md5
                        if (verifyFileMd5(savePath, upData.getMd5file())) {
                            Intent myinten = new Intent().setAction(ACTION_DOWNLOAD_FINISH);
                            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(myinten);
                            installApk(savePath);
                        } else {
                            Intent myintent = new Intent().setAction(ACTION_DOWNLOAD_FAILURE);
                            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(myintent);
                        }

                    } catch (Exception e) {
                        // Any exception, including a failure to open the body or the file, ends in
                        // the same failure broadcast.
                        Intent myintent = new Intent().setAction(ACTION_DOWNLOAD_FAILURE);
                        LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(myintent);
                        Logger.error("error", "文件下载失败" + e.toString());
                    } finally {
                        // Each stream is closed in its own try, so a failure to close the input
                        // still lets the output be closed.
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
    }

    protected void installApk(String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        //由文件得到uri
        Uri apkuri = Uri.fromFile(new File(filePath));
        // A file URI with the package-archive MIME type sends the intent to the system installer.
        // NEW_TASK is needed because the activity is started from a service rather than from an
        // activity.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(apkuri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * 判断本地是否有文件与更新文件md5相等
     *
     * @param filepath 本地文件路径
     * @param upmd5    更新文件md5值
     * @return md5是否相等
     */
    private Boolean verifyFileMd5(String filepath, String upmd5) {
        File file = new File(filepath);


        // A missing file or a directory counts as a mismatch, which is what makes downloadApk
        // start a download.
        if (!(file.exists() && file.isFile())) {
            return false;
        }

        try {
            String localfileMD5 = Md5Utils.fileMd5(filepath);
            String serverFileMd5 = upmd5;
            Logger.info("url_filemd5", "localfileMD5 is " + localfileMD5 + " serverFileMd5 is " + serverFileMd5);
            // Only the server value is lowercased, so an uppercase server hash still matches a
            // lowercase local hash.
            if (localfileMD5.equals(serverFileMd5.toLowerCase())) {
                Logger.info("UpFragment", "文件校准成功");
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            // A read error counts as a mismatch rather than being passed to the caller.
            e.printStackTrace();
            return false;
        }
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator stops a sibling such as ".../apk2/x" from passing as a prefix
            // of ".../apk".
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the directory.
            return false;
        }
    }

    /**
     * onServiceReady is called either directly inside start() or later from onCreate, depending on
     * whether the service was already running.
     */
    public interface DownloadServiceListener {
        void onServiceReady(DownloadService service);
    }
}
