/*
 * The start command's host: Robolectric stands in for the phone and launches MainActivity as the
 * launcher does, with the stand-ins of this folder in place and the messenger server stand-in
 * listening; the page's part is played through the bridge (the tests' Page), and what the app did
 * is printed. Run with: mvn -q test-compile exec:exec@start
 */
package com.synedex.adjutant;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.synedex.adjutant.stubs.MessengerServer;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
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
    public void launch() throws Exception {
        try (MessengerServer server = MessengerServer.start("start-token", "start-scope", 1)
                .conversation("general", "start-scope")) {
            Page page = Page.launch();
            Bridge bridge = page.activity().getBridge();
            System.out.println("WebView loaded: " + page.webView().getUrl());
            for (String plugin : new String[] {"OpitorApp", "OpitorShare", "OpitorShareSession", "OpitorLaunch", "FirebaseMessaging"}) {
                System.out.println("Plugin " + plugin + (bridge.getPlugin(plugin) != null ? " registered" : " missing"));
            }
            System.out.println("Offline-entry script installed for: " + SupportLibReflectionUtil.of(page.webView())
                    .documentStartScripts().get("window.__opitorOfflineEntrySupported=true;"));
            System.out.println("Launch cover showing: " + (page.activity().launchCover() != null));

            page.load(Page.SERVER);
            System.out.println("Invitation session: " + page.call("OpitorLaunch", "getSession", new JSObject()));
            page.call("OpitorLaunch", "hide", new JSObject());
            System.out.println("Page asked to hide the cover; cover showing: " + (page.activity().launchCover() != null));
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OpitorLaunch")) System.out.println("  cover: " + item.msg);

            page.call("OpitorShareSession", "setSession", ShareTest.session("start-token", "start-scope"));
            page.controller.newIntent(ShareTest.sendFile(ShareTest.media("notes.pdf", "application/pdf", ShareTest.PDF)));
            JSObject share = ShareTest.ready(page);
            System.out.println("Shared into the app: " + share.getJSONArray("items"));
            JSObject uploaded = page.call("OpitorShare", "uploadPendingShareItem", Page.options(
                    "batchId", share.getString("batchId"), "itemId", ShareTest.item(share, "FILE").getString("id"),
                    "conversationId", "general", "expectedToken", "start-token", "expectedScopeId", "start-scope"));
            System.out.println("Uploaded to the messenger server stand-in: " + uploaded);
            System.out.println("Release config: " + page.call("OpitorApp", "getReleaseConfig", new JSObject()));
        }
    }
}
