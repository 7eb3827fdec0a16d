/*
 * The start command's host: Robolectric stands in for the phone and launches MainActivity as the
 * launcher does, with the stand-ins of this folder in place, then prints what the app did.
 * Run with: mvn -q test-compile exec:exec@start
 */
package com.synedex.adjutant;

import android.content.Intent;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PhoneLauncher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(PhoneLauncher.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Bridge bridge = activity.getBridge();
        WebView webView = bridge.getWebView();
        System.out.println("WebView loaded: " + webView.getUrl());
        for (String plugin : new String[] {"OpitorApp", "OpitorShare", "OpitorShareSession", "OpitorLaunch", "FirebaseMessaging"}) {
            System.out.println("Plugin " + plugin + (bridge.getPlugin(plugin) != null ? " registered" : " missing"));
        }
        System.out.println("Offline-entry script installed for: " + SupportLibReflectionUtil.of(webView)
                .documentStartScripts().get("window.__opitorOfflineEntrySupported=true;"));
        System.out.println("Launch cover showing: " + (activity.launchCover() != null));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OpitorLaunch")) System.out.println("  cover: " + item.msg);
    }
}
