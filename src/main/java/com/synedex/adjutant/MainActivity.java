/*
 * Hosts the web app inside the bridge's WebView and wraps its page loading with native behaviour.
 * onCreate registers plugins, takes any shared content, and replaces the WebView client so
 * requests can be served from an embedded bundle and page events drive a launch cover and a
 * navigation timeout. trustedPage is recomputed on each page start and gates the timeout. An
 * invitation session id and claimed flag survive activity recreation through the saved state, and
 * claimInvitationSession hands them to callers once. A pre-draw listener keeps the window
 * background in step with the status bar appearance on newer Android versions.
 */
package com.synedex.adjutant;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginHandle;

import java.net.URI;
import java.util.Collections;
import java.util.UUID;

public class MainActivity extends BridgeActivity {
  private static final long NAVIGATION_TIMEOUT_MS = 20000;
  private static final String INVITATION_SESSION = "opitor.invitation-session";
  private static final String INVITATION_CLAIMED = "opitor.invitation-session-claimed";
  private static final int PAGE_LIGHT = 0xfff2f4f9;
  private static final int PAGE_DARK = 0xff0e1222;

  /**
   * Volatile so that threads other than the main thread, reading through isTrustedPage, see the
   * value last written in onPageStarted.
   */
  private volatile boolean trustedPage;
  private OpitorLaunchCover launchCover;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private String invitationSessionId;
  private boolean invitationSessionClaimed;

  private boolean navigationPending;
  /**
   * Fires only if no commit, finish or newer page start has cleared navigationPending within
   * NAVIGATION_TIMEOUT_MS (20 s), and then swaps the page for the offline page.
   */
  private final Runnable navigationTimeout = () -> {
    if (bridge != null && navigationPending) {
      navigationPending = false;
      loadOfflinePage();
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The id and claimed flag are restored before anything else, so a recreated activity reuses
    // its session id instead of making a new UUID, and does not report a first document again.
    invitationSessionId = savedInstanceState == null ? null : savedInstanceState.getString(INVITATION_SESSION);
    if (invitationSessionId == null) invitationSessionId = UUID.randomUUID().toString();
    invitationSessionClaimed = savedInstanceState != null && savedInstanceState.getBoolean(INVITATION_CLAIMED);
    SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
    // Plugins are registered before super.onCreate, which builds the bridge that loads them.
    registerPlugin(OpitorAppPlugin.class);
    registerPlugin(OpitorSharePlugin.class);
    registerPlugin(OpitorShareSessionPlugin.class);
    registerPlugin(OpitorLaunchPlugin.class);
    super.onCreate(savedInstanceState);
    PendingShareStore.receive(this, getIntent(), () -> runOnUiThread(this::notifyShareReceived));
    if (bridge != null) {
      // Removes any interface under that name from the WebView, so pages cannot call it.
      bridge.getWebView().removeJavascriptInterface("androidBridge");
      updateTrustedPage(bridge.getWebView().getUrl());
      createNotificationChannel();
      boolean darkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
      WindowCompat
        .getInsetsController(getWindow(), getWindow().getDecorView())
        .setAppearanceLightStatusBars(!darkMode);
      WindowCompat
        .getInsetsController(getWindow(), getWindow().getDecorView())
        .setAppearanceLightNavigationBars(!darkMode);
      applyStartupBackground();
      bridge.getWebView().setBackgroundColor(getColor(R.color.opitor_background));
      launchCover = OpitorLaunchCover.show(this, splashScreen);
      // Returns true so drawing always goes on; followPageTheme runs before every frame.
      getWindow().getDecorView().getViewTreeObserver()
        .addOnPreDrawListener(() -> { followPageTheme(); return true; });
      EmbeddedWebBundle embeddedWebBundle = new EmbeddedWebBundle(bridge);
      boolean offlineEntry = installOfflineEntryCapability();
      bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
          // Requests the embedded bundle answers never reach the default bridge handling; a null
          // answer falls back to it.
          WebResourceResponse response = embeddedWebBundle.intercept(request);
          return response != null ? response : super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
          updateTrustedPage(url);
          super.onPageStarted(view, url, favicon);
          // The timeout is armed only for trusted-origin pages loaded after the launch cover is
          // gone; an untrusted start or one under the cover cancels any pending timeout.
          if (trustedPage && !launchCoverShowing()) {
            armNavigationTimeout();
          } else {
            clearNavigationTimeout();
          }
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
          super.onPageCommitVisible(view, url);
          clearNavigationTimeout();
          // The false flag marks a commit rather than a finish, so the cover can tell first paint
          // from full load.
          pageVisible(url, false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
          super.onPageFinished(view, url);
          clearNavigationTimeout();
          pageVisible(url, true);
        }
      });
      // Reload so the new client and document-start script apply to the first page.
      if (embeddedWebBundle.isEnabled() || offlineEntry) {
        bridge.getWebView().stopLoading();
        bridge.reload();
      }
    }
  }

  /**
   * Injects the flag script at document start, but only for the one fixed HTTPS origin and only
   * when the configured server URL is that origin on the default port with no user info. A missing
   * or malformed server URL throws inside the try and yields false, as does a WebView without
   * document-start script support; true makes onCreate reload the first page.
   */
  private boolean installOfflineEntryCapability() {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return false;
    try {
      URI serverUrl = URI.create(bridge.getConfig().getServerUrl());
      if ("https".equals(serverUrl.getScheme()) && "app.messenger.example".equals(serverUrl.getHost())
          && (serverUrl.getPort() == -1 || serverUrl.getPort() == 443) && serverUrl.getUserInfo() == null) {
        WebViewCompat.addDocumentStartJavaScript(bridge.getWebView(),
            "window.__opitorOfflineEntrySupported=true;",
            Collections.singleton("https://app.messenger.example"));
        return true;
      }
    } catch (Exception ignored) { }
    return false;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString(INVITATION_SESSION, invitationSessionId);
    outState.putBoolean(INVITATION_CLAIMED, invitationSessionClaimed);
    super.onSaveInstanceState(outState);
  }

  /**
   * The first call reports firstDocument true and, for a VIEW intent with data, its URL as
   * launchUrl; every later call returns the same id with firstDocument false and no launchUrl,
   * even after onNewIntent replaces the intent.
   */
  JSObject claimInvitationSession() {
    JSObject result = new JSObject();
    result.put("id", invitationSessionId);
    result.put("firstDocument", !invitationSessionClaimed);
    Intent intent = getIntent();
    if (!invitationSessionClaimed && Intent.ACTION_VIEW.equals(intent.getAction())
        && intent.getData() != null) {
      result.put("launchUrl", intent.getData().toString());
    }
    invitationSessionClaimed = true;
    return result;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(),
        getWindow().getDecorView());
    // The status bar appearance is read before super runs and set again after it, so a
    // configuration change keeps whatever appearance was last set.
    boolean preserveStatusAppearance = controller.isAppearanceLightStatusBars();
    super.onConfigurationChanged(newConfig);
    controller.setAppearanceLightStatusBars(preserveStatusAppearance);
  }

  private void followPageTheme() {
    // Below Android 15 the status bar keeps its own colour, set in applyStartupBackground, so
    // nothing is done here.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return;
    View decor = getWindow().getDecorView();
    // While the cover shows, its page appearance decides; afterwards the current status bar
    // appearance does, with light status bars mapped to PAGE_LIGHT.
    boolean lightStatus = launchCoverShowing()
        ? launchCover.pageLightStatusBars()
        : WindowCompat.getInsetsController(getWindow(), decor).isAppearanceLightStatusBars();
    int color = lightStatus ? PAGE_LIGHT : PAGE_DARK;
    Drawable background = decor.getBackground();
    // Returns early when the colour is already set, so the pre-draw listener does not replace the
    // background, and invalidate the view, on every frame.
    if (background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == color) return;
    decor.setBackgroundColor(color);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent lets later getIntent calls, such as in claimInvitationSession, see the newest
    // intent.
    setIntent(intent);
    PendingShareStore.receive(this, intent, () -> runOnUiThread(this::notifyShareReceived));
  }

  private void notifyShareReceived() {
    // Runs on the UI thread; the notice is only sent when a plugin registered as OpitorShare is of
    // the expected type.
    if (bridge == null) return;
    PluginHandle plugin = bridge.getPlugin("OpitorShare");
    if (plugin != null && plugin.getInstance() instanceof OpitorSharePlugin) {
      ((OpitorSharePlugin) plugin.getInstance()).notifyShareReceived();
    }
  }

  public boolean isTrustedPage() {
    return trustedPage;
  }

  /**
   * Returns null once the cover has stopped showing, so callers never act on a hidden cover.
   */
  OpitorLaunchCover launchCover() { return launchCoverShowing() ? launchCover : null; }

  private boolean launchCoverShowing() { return launchCover != null && launchCover.isShowing(); }

  void loadOfflinePage() {
    if (bridge == null) return;
    bridge.getWebView().stopLoading();
    // Without a configured error URL the load is only stopped and the WebView is left as it is.
    if (bridge.getErrorUrl() != null) bridge.getWebView().loadUrl(bridge.getErrorUrl());
  }

  private void pageVisible(String url, boolean finished) {
    if (!launchCoverShowing()) return;
    // Pages on the server origin advance the cover to committed or finished; the local error page,
    // when configured, tells it a local page is shown; other URLs leave it unchanged.
    if (NativePolicy.sameTrustedOrigin(url, bridge.getConfig().getServerUrl())) {
      if (finished) launchCover.sitePageFinished();
      else launchCover.sitePageCommitted();
    } else if (bridge.getErrorUrl() != null
        && NativePolicy.sameTrustedOrigin(url, bridge.getErrorUrl())) {
      launchCover.localPageShown();
    }
  }

  private void applyStartupBackground() {
    int color = getColor(R.color.opitor_background);
    getWindow().getDecorView().setBackgroundColor(color);
    // Below Android 15 the status bar colour is set directly to the same background colour.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) getWindow().setStatusBarColor(color);
  }

  private void updateTrustedPage(String url) {
    trustedPage = NativePolicy.sameTrustedOrigin(url, bridge.getConfig().getServerUrl());
  }

  private void createNotificationChannel() {
    // Channels exist only from Android 8.0, so older versions skip this; creating an existing
    // channel with the id messages again does not create a second one.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannel channel = new NotificationChannel(
      "messages",
      getString(R.string.notification_channel),
      NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription(getString(R.string.notification_channel_description));
    if (manager != null) manager.createNotificationChannel(channel);
  }

  private void armNavigationTimeout() {
    navigationPending = true;
    // Removing the earlier callback first keeps at most one timeout pending, restarting the 20 s
    // window on each trusted page start.
    handler.removeCallbacks(navigationTimeout);
    handler.postDelayed(navigationTimeout, NAVIGATION_TIMEOUT_MS);
  }

  private void clearNavigationTimeout() {
    navigationPending = false;
    handler.removeCallbacks(navigationTimeout);
  }

  @Override
  public void onDestroy() {
    // Clears the pending timeout so it cannot load the offline page after the activity is gone.
    clearNavigationTimeout();
    if (launchCover != null) launchCover.release();
    super.onDestroy();
  }

}
