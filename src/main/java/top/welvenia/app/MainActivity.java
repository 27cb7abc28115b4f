/*
 * Hosts the Capacitor WebView and adds shell duties around it. It publishes the app's version to
 * page scripts, registers ShellBridge, routes back presses into WebView history, and loads
 * matching NFC HTTPS links that arrive while the activity already exists. It also hands downloaded
 * update APKs to the system installer, but only after checking their package name and signers.
 * ShellBridge reads and writes the pending-download fields here, and that state ties a running
 * download to its completion handler and makes the startup scan stand aside. The scan runs 1.5
 * seconds after onCreate and re-offers a leftover APK at most twice per distinct file, counting in
 * SharedPreferences.
 */
package top.welvenia.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class MainActivity extends BridgeActivity {

  private static final String TAG = "ZhiyuanShell";

  private static final String PREFS_NAME = "zhiyuan_shell_prefs";
  /**
   * Both keys describe one APK at a time: the signature string of the last auto-prompted file and
   * how many times it was prompted.
   */
  private static final String K_PROMPT_COUNT = "auto_install_prompt_count";
  private static final String K_PROMPT_SIG = "auto_install_prompt_sig";
  // 启动时自动补拉安装器的最多次数；超过则只靠 App 内弹窗的装机按钮
  private static final int MAX_AUTO_PROMPT = 2;

  /**
   * NFC 深链：只有这些 HTTPS 路径会交给 WebView 加载。
   */
  private static final String DEEP_LINK_SCHEME = "https";
  private static final String DEEP_LINK_HOST = "app.nfc-portal.example";
  private static final String[] DEEP_LINK_PATHS = {
      "/nfc-issue.html",
      "/nfc-signin.html",
  };

  // 当前更新的下载 ID 与 versionCode；下载完成前同一 versionCode 的
  // 重复 installApk 请求会被忽略。
  private long pendingDownloadId = -1L;
  /**
   * Together with pendingDownloadId, -1 means no download is in flight; ShellBridge sets both on
   * enqueue and its completion receiver clears them.
   */
  private int pendingUpdateVersion = -1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The bridge and its WebView are set up by the superclass, so every helper below that calls
    // getBridge() must run after this line.
    super.onCreate(savedInstanceState);

    applySystemBarAppearance();
    installBackHandler();
    injectAppVersion();
    installShellBridge();

    // 延迟扫描一次未安装的更新包
    getWindow()
        .getDecorView()
        .postDelayed(this::scanPendingInstall, 1500);
  }

  private void applySystemBarAppearance() {
    WindowInsetsControllerCompat controller =
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    if (controller == null) return;
    // Light appearance means dark icons on the status and navigation bars.
    controller.setAppearanceLightStatusBars(true);
    controller.setAppearanceLightNavigationBars(true);
  }

  private void installBackHandler() {
    getOnBackPressedDispatcher()
        .addCallback(
            this,
            new OnBackPressedCallback(true) {
              @Override
              public void handleOnBackPressed() {
                // Back first walks the WebView's own history; only when there is no earlier page
                // does it close the activity.
                WebView webView = (getBridge() == null) ? null : getBridge().getWebView();
                if (webView != null && webView.canGoBack()) {
                  webView.goBack();
                  return;
                }
                finish();
              }
            });
  }

  private void injectAppVersion() {
    int versionCode = getAppVersionCode();
    String versionName = getAppVersionName();
    // Builds a script that sets a page global; e.g. versionCode 12 and versionName 1.2 give
    // window.__ZY_APP__ = {versionCode:12,versionName:'1.2',packageName:'...'}, with string values
    // passed through escapeJs because they sit inside single quotes.
    String js =
        "window.__ZY_APP__ = {versionCode:"
            + versionCode
            + ",versionName:'"
            + escapeJs(versionName)
            + "',packageName:'"
            + escapeJs(getPackageName())
            + "'};";
    // Posted to the WebView's queue, and evaluated again after each page load, because a newly
    // loaded page starts without the global.
    getBridge().getWebView().post(() -> getBridge().getWebView().evaluateJavascript(js, null));
    getBridge()
        .addWebViewListener(
            new WebViewListener() {
              @Override
              public void onPageLoaded(WebView webView) {
                webView.evaluateJavascript(js, null);
              }
            });
  }

  private static String escapeJs(String value) {
    if (value == null) return "";
    // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
    // not doubled again; e.g. a'b becomes a\'b. Line breaks become spaces so the quoted literal
    // stays on one line, and null yields an empty string.
    return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ").replace("\r", " ");
  }

  private void installShellBridge() {
    // Page scripts reach ShellBridge's @JavascriptInterface methods through the global name given
    // here.
    getBridge().getWebView().addJavascriptInterface(new ShellBridge(this), "zhiyuanShell");
  }

  int getAppVersionCode() {
    try {
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // From API 28 getLongVersionCode holds the major part in its upper 32 bits; the cast keeps
        // the lower 32 bits, which is the plain versionCode.
        return (int) info.getLongVersionCode();
      }
      return info.versionCode;
    } catch (PackageManager.NameNotFoundException exception) {
      Log.e(TAG, "read versionCode failed", exception);
      // A result of 0 makes scanPendingInstall treat any positive APK version as newer.
      return 0;
    }
  }

  String getAppVersionName() {
    try {
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      // A null versionName becomes empty, so the injected script and the JSON never carry null.
      return info.versionName == null ? "" : info.versionName;
    } catch (PackageManager.NameNotFoundException exception) {
      return "";
    }
  }

  int getPendingUpdateVersion() {
    return pendingUpdateVersion;
  }

  long getPendingDownloadId() {
    return pendingDownloadId;
  }

  /**
   * Called by ShellBridge right after enqueue; the stored id lets the completion receiver tell
   * whether its download is still the current one.
   */
  void setPendingUpdate(long downloadId, int versionCode) {
    pendingDownloadId = downloadId;
    pendingUpdateVersion = versionCode;
  }

  /**
   * Resetting to -1 lets installApk accept the same versionCode again and lets a later
   * scanPendingInstall proceed.
   */
  void clearPendingUpdate() {
    pendingDownloadId = -1L;
    pendingUpdateVersion = -1;
  }

  /**
   * 拉起系统安装器安装给定的 APK 文件。包名与签名须与本 App 一致。
   */
  void installFromFile(File file) {
    if (file == null || !file.exists()) return;
    // On a mismatch the file is deleted, so the next startup scan finds nothing to re-offer.
    if (!isSignedLikeThisApp(file)) {
      Log.w(TAG, "安装包包名或签名与本 App 不一致，不拉起安装器: " + file.getAbsolutePath());
      Toast.makeText(this, "安装包校验失败，已取消安装", Toast.LENGTH_LONG).show();
      if (!file.delete()) {
        Log.w(TAG, "安装包清理失败: " + file.getAbsolutePath());
      }
      return;
    }
    try {
      // The installer gets a FileProvider content URI; the read grant below is what lets it open
      // that URI.
      Uri contentUri = ShellBridge.contentUriFor(this, file);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
      Log.i(TAG, "已拉起系统安装器: " + file.getAbsolutePath());
    } catch (ActivityNotFoundException exception) {
      Log.e(TAG, "没有可处理 APK 安装的组件", exception);
      Toast.makeText(this, "无法启动安装程序，请检查系统设置", Toast.LENGTH_LONG).show();
    } catch (Exception exception) {
      Log.e(TAG, "installFromFile failed", exception);
      Toast.makeText(this, "安装失败：" + exception.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * 启动时扫描外部 downloads 目录：如果已有非空的 apk 文件，就补拉安装器，
   * 让用户能继续完成安装。
   *
   * <p>有下载任务进行中时跳过。<br>
   * 本机已是该 versionCode 或更高时删除安装包，不再提示。<br>
   * 同一安装包自动提示次数上限为 {@link #MAX_AUTO_PROMPT}。
   */
  private void scanPendingInstall() {
    try {
      // A positive pending versionCode means ShellBridge has a download in flight whose receiver
      // will launch the installer itself.
      if (getPendingUpdateVersion() > 0) {
        Log.i(TAG, "有下载任务进行中，跳过补扫");
        return;
      }
      File apk = ShellBridge.apkFileIn(this);
      // A zero-length file counts as no update.
      if (!apk.exists() || apk.length() == 0L) return;

      int apkVersionCode = readApkVersionCode(apk);
      int currentVersionCode = getAppVersionCode();
      // readApkVersionCode returns -1 for an unreadable archive, which skips this branch. For
      // example, APK 12 with installed 12 deletes the file and resets the counter, while APK 13
      // with installed 12 goes on to prompting.
      if (apkVersionCode > 0 && apkVersionCode <= currentVersionCode) {
        Log.i(
            TAG,
            "更新包 v"
                + apkVersionCode
                + " ≤ 本机 v"
                + currentVersionCode
                + "，判定已安装，清理不再提示");
        resetAutoPrompt();
        if (!apk.delete()) {
          Log.w(TAG, "更新包清理失败（下次启动会再试）: " + apk.getAbsolutePath());
        }
        return;
      }

      // Identifies a file by versionCode and size, e.g. 13:5242880, so a re-downloaded file of
      // another size counts as new and restarts the count.
      String signature = apkVersionCode + ":" + apk.length();
      int promptCount = autoPromptCountFor(signature);
      // With MAX_AUTO_PROMPT at 2, stored counts 0 and 1 launch the installer and raise the count
      // to 1, then 2; from the third scan of the same file on, nothing is launched.
      if (promptCount >= MAX_AUTO_PROMPT) {
        Log.i(
            TAG,
            "更新包 v"
                + apkVersionCode
                + " 已自动提示 "
                + promptCount
                + " 次，不再自动拉起（App 内升级弹窗仍可主动触发）");
        return;
      }
      // The count is written before installing, so a launch that fails or is dismissed still uses
      // up an attempt.
      bumpAutoPrompt(signature, promptCount);
      Log.i(
          TAG,
          "发现未安装的更新包 v"
              + apkVersionCode
              + "，补拉安装器（第 "
              + (promptCount + 1)
              + " 次）");
      installFromFile(apk);
    } catch (Exception exception) {
      Log.e(TAG, "scanPendingInstall failed", exception);
    }
  }

  /**
   * Accepts only an archive that declares this app's package name and has exactly the same set of
   * signers, compared as sets so order is ignored. Null info, missing signing data, an empty
   * signer list or any thrown exception all yield false.
   */
  private boolean isSignedLikeThisApp(File apk) {
    try {
      PackageManager pm = getPackageManager();
      String path = apk.getAbsolutePath();
      Signature[] archiveSigners;
      Signature[] ownSigners;
      // From API 28 signingInfo replaces the deprecated signatures field, and
      // getApkContentsSigners gives the signers currently in effect.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageInfo archiveInfo =
            pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo ownInfo =
            pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)) return false;
        if (archiveInfo.signingInfo == null || ownInfo.signingInfo == null) return false;
        archiveSigners = archiveInfo.signingInfo.getApkContentsSigners();
        ownSigners = ownInfo.signingInfo.getApkContentsSigners();
      } else {
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        PackageInfo ownInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)) return false;
        archiveSigners = archiveInfo.signatures;
        ownSigners = ownInfo.signatures;
      }
      if (archiveSigners == null || ownSigners == null) return false;
      if (archiveSigners.length == 0 || ownSigners.length == 0) return false;
      return new HashSet<>(Arrays.asList(archiveSigners))
          .equals(new HashSet<>(Arrays.asList(ownSigners)));
    } catch (Exception exception) {
      Log.w(TAG, "读取安装包签名失败: " + apk.getAbsolutePath(), exception);
      return false;
    }
  }

  /**
   * Returns the version code declared by the archive file itself, or -1 when the archive can't be
   * parsed or reading throws.
   */
  private int readApkVersionCode(File apk) {
    try {
      PackageInfo info =
          getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
      if (info == null) return -1;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        return (int) info.getLongVersionCode();
      }
      return info.versionCode;
    } catch (Exception exception) {
      Log.w(TAG, "读取安装包版本失败: " + apk.getAbsolutePath(), exception);
      return -1;
    }
  }

  private SharedPreferences shellPrefs() {
    return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Only one signature is stored at a time, so a different file gets 0, and the earlier file's
   * count is forgotten once the new one is prompted.
   */
  private int autoPromptCountFor(String signature) {
    try {
      SharedPreferences prefs = shellPrefs();
      if (!signature.equals(prefs.getString(K_PROMPT_SIG, ""))) return 0;
      return prefs.getInt(K_PROMPT_COUNT, 0);
    } catch (Exception ignore) {
      return 0;
    }
  }

  /**
   * apply writes to disk asynchronously, but the in-memory preferences show the new values to the
   * next read at once.
   */
  private void bumpAutoPrompt(String signature, int current) {
    try {
      shellPrefs()
          .edit()
          .putString(K_PROMPT_SIG, signature)
          .putInt(K_PROMPT_COUNT, current + 1)
          .apply();
    } catch (Exception ignore) {
    }
  }

  /**
   * Called when the leftover APK is already installed, so a later update starts counting from
   * zero.
   */
  private void resetAutoPrompt() {
    try {
      shellPrefs().edit().remove(K_PROMPT_SIG).remove(K_PROMPT_COUNT).apply();
    } catch (Exception ignore) {
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Only intents delivered to the running instance are routed; onCreate does not pass its launch
    // intent here.
    routeNfcDeepLink(intent);
  }

  private void routeNfcDeepLink(Intent intent) {
    if (intent == null || getBridge() == null) return;
    Uri data = intent.getData();
    if (data == null) return;
    // Scheme and host must match exactly, and the path must equal one listed entry. Query and
    // fragment are not checked but stay in the loaded URL: e.g. /nfc-signin.html?x=1 loads, while
    // /nfc-signin.html/ does not.
    if (!DEEP_LINK_SCHEME.equals(data.getScheme())) return;
    if (!DEEP_LINK_HOST.equals(data.getHost())) return;
    String path = data.getPath();
    boolean matched = false;
    for (String candidate : DEEP_LINK_PATHS) {
      if (candidate.equals(path)) {
        matched = true;
        break;
      }
    }
    if (!matched) return;
    final String url = data.toString();
    Log.i(TAG, "NFC 深链进场，交给 WebView: " + url);
    // Loading is posted to the WebView's thread, and the bridge is checked again there because it
    // may be gone by then.
    getBridge()
        .getWebView()
        .post(
            new Runnable() {
              @Override
              public void run() {
                if (getBridge() != null) {
                  getBridge().getWebView().loadUrl(url);
                }
              }
            });
  }
}
