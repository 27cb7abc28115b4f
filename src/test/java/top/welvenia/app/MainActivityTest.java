/*
 * Drives MainActivity through Robolectric on the real Capacitor bridge, checking how its behaviour
 * shows up on the WebView, the DownloadManager, started intents and shared preferences. The two
 * shadows stub the service-worker controller and WebView progress so that the bridge can start.
 * setUp resets FileProvider's static cache, sets a WebView package version and signs the app's own
 * package as "own". Almost every test calls launch() first and then reaches the ShellBridge
 * through the WebView's JavaScript interface. The helpers fake a downloaded APK's archive info and
 * send download-completion broadcasts, so the download, verify and install path can run without a
 * network.
 */
package top.welvenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity as Robolectric launches it, on the real Capacitor bridge; Robolectric plays the device. */
@RunWith(RobolectricTestRunner.class)
@Config(
    shadows = {
      MainActivityTest.ShadowServiceWorkerController.class,
      MainActivityTest.ShadowLoadingWebView.class
    })
public class MainActivityTest {

  // Serves as the app's package name, the package every faked archive claims to be, and the prefix
  // of the FileProvider authority the installer URI must use.
  private static final String PKG = "top.welvenia.app";
  // MIME type that the installer intent must carry for assertInstaller to pass.
  private static final String APK_TYPE = "application/vnd.android.package-archive";

  /** Robolectric's WebView has no provider, so ServiceWorkerController.getInstance() would throw. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    /**
     * Replaces the static factory, so every caller gets this stub: its settings getter yields null
     * and its client setter does nothing.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** Robolectric's WebView reports no progress; a device reports 100 when a page has finished. */
  @Implements(WebView.class)
  public static class ShadowLoadingWebView extends ShadowWebView {
    @Implementation
    protected int getProgress() {
      // Applies to every WebView in these tests, including those built by later launches in the
      // same test.
      return 100;
    }
  }

  // Replaced on each launch(); the deep-link test needs it to deliver new intents to the live
  // activity.
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void setUp() throws Exception {
    // FileProvider keeps each authority's roots in a static cache; every test has its own files dir.
    Field roots = FileProvider.class.getDeclaredField("sCache");
    // The field is private, so reflection opens it; if the field is renamed, setUp throws and
    // every test fails.
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    // Capacitor starts only on a WebView at or above its minimum version.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // Signs the installed app with the bytes of "own", so archives that writeApk signs with "own"
    // match it and those signed with "stranger" do not.
    packageManager().getInternalMutablePackageInfo(PKG).signingInfo = signers("own");
  }

  private void launch() {
    // setup() takes the activity through create, start, resume and visible in one call; a second
    // launch() in the same test builds a fresh activity.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    idle();
  }

  private static void idle() {
    // Runs only the main-looper tasks that are due now; delayed work such as the startup scan
    // needs idleFor, which the tests advance by 1500 ms.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private WebView webView() {
    return activity.getBridge().getWebView();
  }

  private ShellBridge shell() {
    // Yields null if nothing is registered under that name, which is why start() can check
    // registration with instanceof.
    return (ShellBridge) shadowOf(webView()).getJavascriptInterface("zhiyuanShell");
  }

  private static SigningInfo signers(String signer) {
    SigningInfo info = new SigningInfo();
    // Two Signatures built from the same string hold equal bytes and compare equal, so the signer
    // string alone decides whether archives match.
    shadowOf(info).setSignatures(new Signature[] {new Signature(signer.getBytes())});
    return info;
  }

  private static ShadowPackageManager packageManager() {
    return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
  }

  /** Writes the file a download would have written and the archive info the device reads from it. */
  private static File writeApk(MainActivity activity, int versionCode, String signer)
      throws Exception {
    // Uses the same path the bridge downloads to and scans; the parent folder may not exist yet in
    // a fresh files directory.
    File apk = ShellBridge.apkFileIn(activity);
    apk.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(apk)) {
      // The bytes are placeholders; the package manager answers from the info registered below,
      // keyed by this absolute path.
      out.write(new byte[] {1, 2, 3});
    }
    PackageInfo info = new PackageInfo();
    info.packageName = PKG;
    // The manifest's versionCode is 1, so writing 1 gives an already-installed version and 2 a
    // newer one.
    info.setLongVersionCode(versionCode);
    info.signingInfo = signers(signer);
    packageManager().setPackageArchiveInfo(apk.getAbsolutePath(), info);
    return apk;
  }

  private DownloadManager downloads() {
    return activity.getSystemService(DownloadManager.class);
  }

  private void completeDownload(long id, int status) {
    // The shadow numbers enqueued requests from 0 in order, so the first installApk is request 0,
    // the next 1, and so on.
    shadowOf(shadowOf(downloads()).getRequest(id)).setStatus(status);
    broadcastCompletion(id);
  }

  private void broadcastCompletion(long id) {
    // The receiver gets only the id; whether it counts as the awaited download is left to the
    // activity.
    activity.sendBroadcast(
        new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    idle();
  }

  private Intent nextStarted() {
    // Each call consumes one started intent and returns null once none are left.
    return shadowOf(activity).getNextStartedActivity();
  }

  private static void assertInstaller(Intent intent) {
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(APK_TYPE, intent.getType());
    Uri uri = intent.getData();
    assertEquals("content", uri.getScheme());
    assertEquals(PKG + ".fileprovider", uri.getAuthority());
    assertTrue(uri.getPath().endsWith("/zhiyuan-update.apk"));
    int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK;
    // Masks with the two required flags, so extra flags on the intent do not fail the check.
    assertEquals(flags, intent.getFlags() & flags);
  }

  @Test
  public void start() {
    launch();
    assertTrue(shell() instanceof ShellBridge);
    String version =
        "window.__ZY_APP__ = {versionCode:1,versionName:'1.0.0',packageName:'" + PKG + "'};";
    assertEquals(version, shadowOf(webView()).getLastEvaluatedJavascript());
    // Overwrites the last evaluated script, so the check after the next page load proves the
    // version script is injected again on each load.
    webView().evaluateJavascript("document.title", null);
    shadowOf(webView()).performSuccessfulPageLoadClientCallbacks();
    webView().loadUrl("https://localhost/next.html");
    idle();
    assertEquals(version, shadowOf(webView()).getLastEvaluatedJavascript());
    WindowInsetsControllerCompat bars =
        WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
    assertTrue(bars.isAppearanceLightStatusBars());
    assertTrue(bars.isAppearanceLightNavigationBars());
    // Gives the delayed startup scan time to run; with no APK written, nothing may be started.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    assertNull(nextStarted());
  }

  @Test
  public void backWalksHistoryThenFinishes() {
    launch();
    shadowOf(webView()).pushEntryToHistory("https://localhost/");
    shadowOf(webView()).pushEntryToHistory("https://localhost/next.html");
    // With two history entries the first back press goes back one page; the second finds no
    // earlier page and finishes the activity.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(webView()).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void getAppVersionGivesManifestValues() throws Exception {
    launch();
    JSONObject version = new JSONObject(shell().getAppVersion());
    assertEquals(1, version.getInt("versionCode"));
    assertEquals("1.0.0", version.getString("versionName"));
    assertEquals(PKG, version.getString("packageName"));
  }

  @Test
  public void handKeptIdsNameTheirResources() throws Exception {
    launch();
    // Walks every nested R class; each field's id must resolve to a resource of that type, and its
    // entry name must match the field name once dots become underscores.
    for (Class<?> type : R.class.getDeclaredClasses()) {
      for (Field field : type.getDeclaredFields()) {
        int id = field.getInt(null);
        assertEquals(type.getSimpleName(), activity.getResources().getResourceTypeName(id));
        assertEquals(
            field.getName(), activity.getResources().getResourceEntryName(id).replace('.', '_'));
      }
    }
  }

  @Test
  public void installApkEnqueuesHttpsOnceAndRefusesOthers() throws Exception {
    launch();
    // Leaves a file from an earlier download in place; installApk must delete it before enqueuing.
    File old = writeApk(activity, 2, "own");
    assertEquals("{\"ok\":true}", shell().installApk("https://example.com/a.apk", "2.0.0", 2));
    assertFalse(old.exists());
    DownloadManager.Request request = shadowOf(downloads()).getRequest(0);
    assertTrue(
        shadowOf(request).getDestination().getPath()
            .endsWith("/Download/downloads/zhiyuan-update.apk"));
    assertTrue(shadowOf(request).getDescription().toString().contains("2.0.0"));

    // A repeat while request 0 is pending still answers ok, and the http URL is refused; the final
    // count of 1 proves neither of them enqueued.
    assertEquals("{\"ok\":true}", shell().installApk("https://example.com/a.apk", "2.0.0", 2));
    JSONObject refused = new JSONObject(shell().installApk("http://example.com/a.apk", "3", 3));
    assertFalse(refused.getBoolean("ok"));
    assertEquals("只允许 https 地址", refused.getString("reason"));
    assertEquals(1, shadowOf(downloads()).getRequestCount());
  }

  @Test
  public void completionClearsPendingAndInstallsOnlyAMatchingPackage() throws Exception {
    launch();
    shell().installApk("https://example.com/a.apk", "2.0.0", 2);
    // The download provider that sends the completion is another app.
    for (ShadowApplication.Wrapper receiver :
        shadowOf(activity.getApplication()).getRegisteredReceivers()) {
      if (receiver.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
        assertEquals(Context.RECEIVER_EXPORTED, receiver.flags & Context.RECEIVER_EXPORTED);
      }
    }
    // Id 7 is not the pending download, so the pending state stays and the next installApk
    // enqueues nothing.
    broadcastCompletion(7);
    shell().installApk("https://example.com/a.apk", "2.0.0", 2);
    assertEquals(1, shadowOf(downloads()).getRequestCount());

    // A failed download clears the pending state without starting an installer, so the next call
    // enqueues request 1.
    completeDownload(0, DownloadManager.STATUS_FAILED);
    assertNull(nextStarted());
    shell().installApk("https://example.com/a.apk", "2.0.0", 2);
    assertEquals(2, shadowOf(downloads()).getRequestCount());

    // The archive must be present and match in package and signer before the success broadcast, or
    // no installer starts.
    writeApk(activity, 2, "own");
    completeDownload(1, DownloadManager.STATUS_SUCCESSFUL);
    assertInstaller(nextStarted());

    shell().installApk("https://example.com/a.apk", "2.0.0", 2);
    // A foreign signer makes verification fail: no installer starts, a toast is shown and the file
    // is deleted.
    File apk = writeApk(activity, 2, "stranger");
    completeDownload(2, DownloadManager.STATUS_SUCCESSFUL);
    assertNull(nextStarted());
    assertEquals("安装包校验失败，已取消安装", ShadowToast.getTextOfLatestToast());
    assertFalse(apk.exists());
  }

  @Test
  public void startupScanDeletesInstalledAndOffersNewerTwice() throws Exception {
    launch();
    // Seeds a stored prompt record; finding an APK no newer than the installed app must delete the
    // file and drop the count.
    activity.getSharedPreferences("zhiyuan_shell_prefs", Context.MODE_PRIVATE).edit()
        .putString("auto_install_prompt_sig", "1:3").putInt("auto_install_prompt_count", 2).commit();
    File apk = writeApk(activity, 1, "own");
    launch();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    assertFalse(apk.exists());
    assertFalse(activity.getSharedPreferences("zhiyuan_shell_prefs", Context.MODE_PRIVATE)
        .contains("auto_install_prompt_count"));

    // A newer APK opens the installer on the first two launches only; the third launch starts
    // nothing.
    writeApk(activity, 2, "own");
    for (int start = 1; start <= 3; start++) {
      launch();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
      Intent installer = nextStarted();
      if (start <= 2) {
        assertInstaller(installer);
      } else {
        assertNull(installer);
      }
    }
  }

  @Test
  public void startupScanWaitsForAPendingDownload() throws Exception {
    launch();
    // The download stays pending because no completion is broadcast, so the scan must skip the
    // newer file it finds.
    shell().installApk("https://example.com/a.apk", "2.0.0", 2);
    writeApk(activity, 2, "own");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    assertNull(nextStarted());
  }

  @Test
  public void nfcDeepLinksLoadOnlyWhitelistedHttpsPaths() {
    launch();
    String issue = "https://app.nfc-portal.example/nfc-issue.html?card=1#top";
    // Delivered to the existing activity, as with singleTask reuse, not through a new launch.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(issue)));
    idle();
    assertEquals(issue, shadowOf(webView()).getLastLoadedUrl());
    String signin = "https://app.nfc-portal.example/nfc-signin.html?s=2";
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(signin)));
    idle();
    assertEquals(signin, shadowOf(webView()).getLastLoadedUrl());
    // Wrong path, plain http and a foreign host are each ignored, so the last loaded URL stays the
    // sign-in link.
    for (String other :
        new String[] {
          "https://app.nfc-portal.example/other.html",
          "http://app.nfc-portal.example/nfc-issue.html",
          "https://evil.example/nfc-issue.html"
        }) {
      controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(other)));
      idle();
      assertEquals(signin, shadowOf(webView()).getLastLoadedUrl());
    }
  }

  @Test
  public void manifestDeliversDeepLinksToTheRunningActivity() throws Exception {
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    Uri link = Uri.parse("https://app.nfc-portal.example/nfc-signin.html?s=1");
    for (String action : new String[] {"android.nfc.action.NDEF_DISCOVERED", Intent.ACTION_VIEW}) {
      // Resolves against the manifest's intent filters; both the NFC NDEF action and VIEW must
      // reach MainActivity.
      ResolveInfo found = pm.resolveActivity(new Intent(action, link), 0);
      assertEquals(MainActivity.class.getName(), found.activityInfo.name);
    }
    ActivityInfo info =
        pm.getActivityInfo(new ComponentName(PKG, MainActivity.class.getName()), 0);
    // singleTask makes the system hand links to the running instance as new intents, the case the
    // deep-link test covers.
    assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
  }
}
