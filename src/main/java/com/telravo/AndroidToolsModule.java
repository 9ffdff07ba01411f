/*
 * Exposes a native module to React Native JavaScript under the name AndroidTools, covering storage
 * permission checks and requests, file download with a progress notification, and launching the
 * package installer. A permission request hands its callback to MainActivity, which fires the
 * callback once the system reports the result. A download stores the JavaScript callback, the
 * target path and the mode in instance fields, and the Ion completion handler and installAPK later
 * read and clear them. The isDowning flag stops a second download from starting until the first
 * one completes.
 */
package com.telravo;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.RNFetchBlob.Utils.FileProvider;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;

public class AndroidToolsModule extends ReactContextBaseJavaModule {

    /**
     * 上下文
     */
    public static ReactContext reactContext;
    public static Boolean isRegisterReceiver = false;
    /**
     * downloadManager and mTaskId are read only by checkDownloadStatus, which looks up the
     * DownloadManager task with this id.
     */
    DownloadManager downloadManager;
    long mTaskId;
    public Toast mToast;
    /**
     * Holds the full path the download is written to. After a successful download it is shortened
     * to the text before .downing, which is the renamed final file.
     */
    String app_path = "";

    /**
     * The pending JavaScript callback of the current download. The completion paths invoke it and
     * then set it to null, so a later event cannot call it a second time.
     */
    Callback app_callback = null;
    /**
     * When true, a finished download only reports true to JavaScript instead of opening the
     * installer.
     */
    Boolean justDown = false;
    Boolean isApp = true;

    NotificationCompat.Builder mBuilder;
    NotificationChannel mChannel;

    int notificationId = 10;
    Notification notification = null;
    /**
     * Guards downLoadAPK against overlapping downloads, because the fields above hold only one
     * download's state.
     */
    Boolean isDowning = false;
    RemoteViews remoteViews;
    /**
     * Byte count at the last notification redraw. It starts at 1 and is reset to 1 after each
     * download, so the next download's throttle starts fresh.
     */
    long lastProgress = 1;
    NotificationManager notificationManager;

    public AndroidToolsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // This assigns the static field, so the context of the most recently built module is the
        // one that is shared.
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "AndroidTools";
    }


    /**
     * @param: permissType:  权限类型，目前仅支持 SDCARD 存储卡
     * @callback 回调，传入是否已授予权限
     * @功能描述 检查当前是否已授予指定权限
     */
    @ReactMethod
    public void checkPermission(String permissType, Callback callback) {
        String permiss = "";
        if (permissType.equals("SDCARD")) {
            permiss = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        // Only SDCARD maps to a permission name. checkCallingOrSelfPermission tests whether this
        // app holds that permission, and the callback receives a boolean.
        int permissCheck = getCurrentActivity().checkCallingOrSelfPermission(permiss);
        callback.invoke(permissCheck == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * @param: permissType:  权限类型，目前仅支持 SDCARD 存储卡
     * @callback 回调，权限请求结束后调用
     * @功能描述 根据传入的权限类型向系统请求权限
     */
    @ReactMethod
    public void requestPermissions(String permissType, Callback callback) {
        Activity mactivity = getCurrentActivity();
        String[] permis = null;
        if (permissType.equals("SDCARD")) {
            permis = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        // MainActivity keeps this callback in a static field, calls it with no arguments from
        // onRequestPermissionsResult and then clears it. JavaScript therefore learns only that the
        // dialog finished, and must call checkPermission to see the outcome. A second request made
        // before the first returns replaces the stored callback.
        MainActivity.permissCallback = callback;
        // 23 is the request code that is passed back to onRequestPermissionsResult, where it is
        // not inspected.
        ActivityCompat.requestPermissions(mactivity, permis, 23);
    }

    /**
     * @param: url:服务端文件下载地址
     * @param: filePath:文件下载路径
     * @param: fileName:文件名字+后缀
     * @param: justDownload:为 true 时只下载不安装
     * @callback 回调
     * @功能描述 下载文件并在通知栏显示进度，完成后安装或回调
     */
    @ReactMethod
    public void downLoadAPK(String url, String filePath, String fileName, Boolean justDownload, Callback callback) {
        Log.e("apkTools", "@---  downLoad url。。" + url);
        Log.e("apkTools", "@---  downLoad path。。" + filePath);
        Log.e("apkTools", "@---  downLoad isApp。。" + isApp);

        // While a download is running, further calls return at once and their callback is never
        // invoked.
        if (isDowning) {
            return;
        }
        app_callback = callback;
        justDown = justDownload;
        // The download is written under fileName and then renamed to the text before .downing. For
        // example, the directory files with app.apk.downing gives files/app.apk.downing, which is
        // later renamed to files/app.apk.
        app_path = filePath + "/" + fileName;
        Log.e("apkTools", "@---  api_url ==" + app_path);
        // If the final file already exists, no request is made. With justDown set it reports true;
        // otherwise the installer opens on the existing file.
        if (fileIsExists(app_path.split(".downing")[0])) {
            if (justDown) {
                app_callback.invoke(true);
                app_callback = null;
            } else {
                installAPK(new File(app_path.split(".downing")[0]));
            }
            return;
        } else {
            String text = isApp ? "安装包下载中..." : "服务单文件下载中...";
            // 创建视图对象
            remoteViews = new RemoteViews(getCurrentActivity().getPackageName(), R.layout.layout_notification);
            // 设置对应IMAGEVIEW的ID的资源图片
            remoteViews.setImageViewResource(R.id.image, R.mipmap.icon1);
            remoteViews.setTextViewText(R.id.title, "易电e服");
            // The notification manager and the notification are created once per module instance
            // and are reused by later downloads.
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getCurrentActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            }
            Log.e("apkTools", "@---  下载开始！！ ==");
            if (notification == null) {
                // From Android O a notification must carry a channel, so a low-importance channel
                // is created and the platform builder is used. Older versions use
                // NotificationCompat without a channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // 通知渠道的id
                    String id = "123456";
                    // 用户可以看到的通知渠道的名字.
                    CharSequence name = "telravo";
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    mChannel = new NotificationChannel(id, name, importance);
                    // 最后在notificationmanager中创建该通知渠道
                    notificationManager.createNotificationChannel(mChannel);
                    notification = new Notification.Builder(getCurrentActivity())
                            .setChannelId(id)
                            .setContentTitle("大工蚁")
                            .setContentText(text)
                            .setSmallIcon(R.mipmap.icon1)
                            .setContent(remoteViews)
                            .build();
                } else {
                    mBuilder = new NotificationCompat.Builder(getCurrentActivity());
                    mBuilder.setSmallIcon(R.mipmap.icon1);
                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(getCurrentActivity().getResources(), R.mipmap.none));
                    mBuilder.setContent(remoteViews);
                    notification = mBuilder.build();
                }
            }
            // This is set before the asynchronous request starts so that the guard above sees it.
            // Both completion branches clear it.
            isDowning = true;
            Ion.with(getCurrentActivity()).load(url).progress(new ProgressCallback() {
                @Override
                public void onProgress(long downloaded, long total) {
                    // Redraws the notification only after at least 150000 more bytes have arrived.
                    // With lastProgress at 1, a report at 100000 is skipped, while one at 150001
                    // updates the bar and sets lastProgress to 150001. The next update then needs
                    // 300001 or more.
                    if ((downloaded - lastProgress) < 150000) {
                        return;
                    }
                    lastProgress = downloaded;
                    remoteViews.setProgressBar(R.id.pBar, (int) total, (int) downloaded, false);
                    // Posting again under the same id replaces the visible notification rather
                    // than adding another one.
                    notificationManager.notify(notificationId, notification);
                }
            }).write(new File(app_path)).withResponse()
                    .setCallback(new FutureCallback<Response<File>>() {
                        @Override
                        public void onCompleted(Exception e, Response<File> response) {
                            // an HTTP error's body is no download
                            File result = e == null && response.getHeaders().code() < 400 ? response.getResult() : null;
                            Log.e("apkTools", "@---  11下载完成！！ ==");
                            Log.e("apkTools", "@---  onCompleted！！ err==" + e);
                            Log.e("apkTools", "@---  onCompleted！！ result==" + result);
                            // On failure the partial file is deleted, all of this app's
                            // notifications are removed, the throttle is reset, and JavaScript
                            // receives false.
                            if (result == null) {
                                isDowning = false;

                                File file = new File(app_path);
                                lastProgress = 1;
                                notificationManager.cancelAll();
                                if (file.exists()) {
                                    file.delete();
                                }
                                app_callback.invoke(false);
                                app_callback = null;
                            } else {
                                isDowning = false;
                                lastProgress = 1;
                                notificationManager.cancelAll();
                                // The temporary file is renamed to its final name, and app_path is
                                // updated so that installAPK uses the final path.
                                File file = new File(app_path.split(".downing")[0]);
                                new File(app_path).renameTo(file);
                                app_path = app_path.split(".downing")[0];
                                // When isApp is false or justDown is set, the download only
                                // reports true. Otherwise installAPK launches the installer and
                                // reports true itself.
                                if (isApp) {
                                    if (justDown) {
                                        app_callback.invoke(true);
                                        app_callback = null;
                                    } else {
                                        installAPK(new File(app_path));
                                    }
                                } else {
                                    app_callback.invoke(true);
                                    app_callback = null;
                                }
                            }
                        }
                    });
        }
    }

    /**
     * @功能描述 跳转安装界面
     */
    @ReactMethod
    public void installAPK(String filePath) {
        File apkFile = new File(filePath);
        Intent localIntent = new Intent(Intent.ACTION_VIEW);
        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //获取FileProvider的Uri
            localIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(getCurrentActivity(), "com.telravo.app.fileprovider", apkFile);
            localIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            //直接获取Uri
            localIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        // The callback is optional here. True is reported before the installer activity starts, so
        // it means the installer was launched, not that installation succeeded.
        if (app_callback != null) {
            app_callback.invoke(true);
            app_callback = null;
        }
        getCurrentActivity().startActivity(localIntent);
    }

    /**
     * Any broadcast delivered to this receiver triggers a status query for mTaskId.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkDownloadStatus();//检查下载状态
        }
    };

    /**
     * @功能描述 查询下载任务状态，下载完成后安装或回调，失败时回调 false
     */
    private void checkDownloadStatus() {
        Log.e("apkTools", "@---------checkDownloadStatus");
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(mTaskId);
        Cursor c = downloadManager.query(query);
        // An empty cursor, meaning no task matches mTaskId, does nothing and leaves the callback
        // pending.
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                // Paused and pending fall through to the running case, so they only log and wait
                // for a later broadcast.
                case DownloadManager.STATUS_PAUSED:
                    Log.e("apkTools", "@---------下载暂停");
                case DownloadManager.STATUS_PENDING:
                    Log.e("apkTools", "@---------下载延迟");
                case DownloadManager.STATUS_RUNNING:
                    Log.e("apkTools", "@---------正在下载");
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    //下载完成安装APK
                    Log.e("apkTools", "@--------- 222下载完成！！！");
                    // Same decision as after an Ion download: report true, or open the installer
                    // when this is an app package that should be installed.
                    if (isApp) {
                        if (justDown) {
                            app_callback.invoke(true);
                            app_callback = null;
                        } else {
                            installAPK(new File(app_path));
                        }
                    } else {
                        app_callback.invoke(true);
                        app_callback = null;
                    }
                    break;
                case DownloadManager.STATUS_FAILED:
                    Log.e("apkTools", "@---------下载失败！！！");
                    // A failed task reports false and drops the callback.
                    app_callback.invoke(false);
                    app_callback = null;
                    break;
            }
        }
    }

    /**
     * @功能描述 安装app
     */
    protected void installAPK(File apkFile) {
        Intent localIntent = new Intent(Intent.ACTION_VIEW);
        Log.e("apkTools", "@--------- 安装---------3");
        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.e("apkTools", "@--------- 安装---------4");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.w("apkTools", "@----版本大于 N ，开始使用 fileProvider 进行安装");
            // setFlags replaces the NEW_TASK flag set above, so on N and later the intent carries
            // only the read grant.
            localIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // This overload uses the authority com.telravo.app.provider, while the
            // JavaScript-facing overload uses com.telravo.app.fileprovider.
            Uri contentUri = FileProvider.getUriForFile(getCurrentActivity(), "com.telravo.app.provider", apkFile);
            localIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            Log.w("apkTools", "@------正常进行安装");
            localIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        // Callers reach this method only after downLoadAPK has stored app_callback, which is
        // reported as true before the installer starts.
        app_callback.invoke(true);
        app_callback = null;
        getCurrentActivity().startActivity(localIntent);
    }

    /**
     * @功能描述 获取sd卡根目录路径
     */
    //get SDCard Path
    public String getSDPath() {

        File sdDir = null;

        boolean sdCardExist = Environment.getExternalStorageState()

                .equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在

        // The external storage root is returned when the storage state is MEDIA_MOUNTED.
        if (sdCardExist) {

            sdDir = Environment.getExternalStorageDirectory();//获取跟目录
        }
        return sdDir.toString();
    }

    /**
     * @功能描述 判断文件是否存在。
     */
    public boolean fileIsExists(String strFile) {
        // Returns false when the path does not exist, or when building or checking the File
        // throws, for example on a null path. Otherwise it returns true.
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
