/*
 * Gives page scripts a JSON description of the installed version and a way to start an update
 * download. installApk enqueues the APK with the system DownloadManager to one fixed file, records
 * the download in MainActivity's pending fields and registers a one-shot receiver. When that
 * download finishes successfully and is still the current one, the receiver clears the pending
 * state and asks MainActivity to verify and install the file. The static helpers share the file
 * location and content URI with MainActivity's startup scan and installer launch.
 */
package top.welvenia.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import java.io.File;

import org.json.JSONObject;

/**
 * 暴露给 WebView JS 的 Android 桥接接口，注册名为 `zhiyuanShell`
 * （见 MainActivity.installShellBridge()）。
 */
public class ShellBridge {

  private static final String TAG = "ZhiyuanShell";
  private static final String APK_FILENAME = "zhiyuan-update.apk";
  private static final String APK_SUBDIR = "downloads";

  /**
   * Also serves as the Context for system services and receiver registration; each completion
   * receiver stays registered on this activity until its own download id arrives.
   */
  private final MainActivity activity;

  public ShellBridge(MainActivity activity) {
    this.activity = activity;
  }

  @JavascriptInterface
  public String getAppVersion() {
    try {
      JSONObject object = new JSONObject();
      object.put("versionCode", activity.getAppVersionCode());
      object.put("versionName", activity.getAppVersionName());
      object.put("packageName", activity.getPackageName());
      return object.toString();
    } catch (Exception exception) {
      Log.e(TAG, "getAppVersion failed", exception);
      return "{}";
    }
  }

  /**
   * JS 触发安装流程：用 DownloadManager 后台下载 apk，完成后拉起系统安装器。
   *
   * @param downloadUrl APK 的 HTTPS 下载地址
   * @param versionName 用于通知栏展示的版本号
   * @param versionCode 要下载的版本号，用于忽略同一版本的重复请求
   * @return JSON `{"ok": bool, "reason": string}`，即时返回不等待下载完成
   */
  @JavascriptInterface
  public String installApk(String downloadUrl, String versionName, int versionCode) {
    try {
      if (downloadUrl == null || !downloadUrl.startsWith("https://")) {
        return err("只允许 https 地址");
      }
      // A repeat request for the version already downloading returns ok without starting a new
      // download; a versionCode of 0 or below never counts as a repeat.
      if (versionCode > 0 && versionCode == activity.getPendingUpdateVersion()) {
        Log.i(TAG, "已在本版本下载中，忽略重复请求 v" + versionCode);
        return ok();
      }
      // A download still running for another version writes the same file, so it is removed first.
      DownloadManager running =
          (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
      // The replaced download's receiver stays registered, but once setPendingUpdate records the
      // new id it no longer owns the pending state.
      if (running != null && activity.getPendingDownloadId() != -1L) {
        running.remove(activity.getPendingDownloadId());
      }
      // Same location that apkFileIn returns: the app-specific external Downloads directory plus a
      // downloads subfolder.
      File dir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_SUBDIR);
      if (!dir.exists() && !dir.mkdirs()) {
        return err("无法创建下载目录");
      }
      File target = new File(dir, APK_FILENAME);
      // If deleting the old file fails, only a warning is logged and the download still proceeds.
      if (target.exists()) {
        if (!target.delete()) {
          Log.w(TAG, "旧安装包删除失败，将覆盖");
        }
      }

      DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
      request.setTitle("智源 更新");
      request.setDescription(
          versionName == null || versionName.isEmpty()
              ? "正在下载安装包…"
              : "正在下载 " + versionName);
      request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
      // The fixed file name means at most one update APK exists at a time.
      request.setDestinationUri(Uri.fromFile(target));
      request.setAllowedOverMetered(true);

      DownloadManager manager =
          (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
      if (manager == null) {
        return err("系统下载服务不可用");
      }
      // enqueue returns at once; the completion broadcast and the status query are both matched
      // against the returned id.
      long downloadId = manager.enqueue(request);
      activity.setPendingUpdate(downloadId, versionCode);
      registerCompletionReceiver(downloadId, target);
      Log.i(TAG, "下载任务已投递 id=" + downloadId + " v" + versionCode + " → " + downloadUrl);
      return ok();
    } catch (Exception exception) {
      Log.e(TAG, "installApk failed", exception);
      return err(exception.getMessage() == null ? "未知错误" : exception.getMessage());
    }
  }

  /**
   * Registers one receiver per enqueued download, filtered by id, because the completion broadcast
   * can carry other download ids.
   */
  private void registerCompletionReceiver(long downloadId, File target) {
    BroadcastReceiver receiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            long completedId =
                intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            if (completedId != downloadId) return;
            try {
              // Unregisters itself as soon as its own id arrives, so each receiver acts at most
              // once; an exception thrown here is ignored.
              context.unregisterReceiver(this);
            } catch (Exception ignore) {
            }
            // A download replaced by a newer request owns neither the pending state nor the file.
            if (downloadId != activity.getPendingDownloadId()) return;
            // The broadcast alone does not show success, so the stored status is checked. On
            // failure the pending state is cleared so the same version can be requested again.
            if (!isDownloadSuccessful(context, downloadId)) {
              Log.w(TAG, "下载未成功，不拉起安装器 id=" + downloadId);
              activity.clearPendingUpdate();
              return;
            }
            // Pending state is cleared before installFromFile, which checks the package name and
            // signers itself.
            activity.clearPendingUpdate();
            activity.installFromFile(target);
          }
        };
    IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    // The broadcast comes from the system's download provider, another app, so from API 33 the
    // receiver is registered as exported; the flag exists only from API 33.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    } else {
      activity.registerReceiver(receiver, filter);
    }
  }

  /**
   * True only when the row for the id exists and its status column reads STATUS_SUCCESSFUL. A
   * missing row, a missing column or a query error gives false, and the cursor is closed on every
   * path.
   */
  private static boolean isDownloadSuccessful(Context context, long downloadId) {
    DownloadManager manager =
        (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    if (manager == null) return false;
    Cursor cursor = null;
    try {
      cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
      if (cursor == null || !cursor.moveToFirst()) return false;
      int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
      return statusIndex >= 0
          && cursor.getInt(statusIndex) == DownloadManager.STATUS_SUCCESSFUL;
    } catch (Exception exception) {
      Log.e(TAG, "query download status failed", exception);
      return false;
    } finally {
      if (cursor != null) cursor.close();
    }
  }

  static String ok() {
    return "{\"ok\":true}";
  }

  /**
   * JSONObject.put declares a checked JSONException, so a literal with the same shape serves as
   * the fallback.
   */
  static String err(String reason) {
    try {
      JSONObject object = new JSONObject();
      object.put("ok", false);
      object.put("reason", reason == null ? "未知错误" : reason);
      return object.toString();
    } catch (Exception ignore) {
      return "{\"ok\":false,\"reason\":\"未知错误\"}";
    }
  }

  /**
   * Must name the same file installApk writes to, because MainActivity's startup scan looks for a
   * leftover download here.
   */
  static File apkFileIn(MainActivity activity) {
    return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
        APK_SUBDIR + "/" + APK_FILENAME);
  }

  /**
   * The authority is the package name plus .fileprovider; FileProvider.getUriForFile throws when
   * no provider with that authority covers the file's directory, and installFromFile catches that.
   */
  static Uri contentUriFor(MainActivity activity, File apk) {
    String authority = activity.getPackageName() + ".fileprovider";
    return FileProvider.getUriForFile(activity, authority, apk);
  }
}
