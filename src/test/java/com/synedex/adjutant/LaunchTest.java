/*
 * Checks what a launcher start of MainActivity sets up: the WebView at the server origin, the four
 * native plugins registered on the Capacitor bridge, the launch cover showing, the "messages"
 * notification channel, and a document-start script that flags offline entry support, registered
 * for the server origin alone.
 */
package com.synedex.adjutant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.getcapacitor.Bridge;

import java.util.Collections;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherOpensTheMessengerBehindTheCover() {
        Page page = Page.launch();
        MainActivity activity = page.activity();
        Bridge bridge = activity.getBridge();

        assertEquals("https://app.messenger.example", page.webView().getUrl());
        for (String plugin : new String[] {"OpitorApp", "OpitorShare", "OpitorShareSession", "OpitorLaunch"}) {
            // The plugin name is the failure message, so a missing plugin is named in the report.
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        assertTrue(activity.launchCover().isShowing());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("messages"));
        assertEquals(Collections.singletonList("https://app.messenger.example"), SupportLibReflectionUtil
                .of(page.webView()).documentStartScripts().get("window.__opitorOfflineEntrySupported=true;"));
    }
}
