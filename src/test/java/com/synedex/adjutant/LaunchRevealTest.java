/*
 * Robolectric tests of the launch cover on the real MainActivity and of the OpitorLaunch plugin.
 * Page fakes page loads through the WebViewClient and moves the main looper's clock. The tests
 * read the "OpitorLaunch" log tag and the activity's launchCover to see when the cover goes. They
 * also check hide, including its origin check, and getSession with its launch link taken from the
 * starting or a later intent.
 */
package com.synedex.adjutant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchRevealTest {
    private static boolean logged(String message) {
        // Matches on a prefix, so a log line that carries extra detail still counts.
        return ShadowLog.getLogsForTag("OpitorLaunch").stream().anyMatch(item -> item.msg.startsWith(message));
    }

    @Test
    public void sitePageIsRevealedByTheSoftWatchdogAfterTheConnectingHint() {
        Page page = Page.launch();
        page.load(Page.SERVER);
        // At 3100 ms the hint has been logged, but the cover stays until the soft watchdog removes
        // it within the next 2500 ms.
        Page.advance(3_100);
        assertTrue(logged("connecting hint"));
        assertNotNull(page.activity().launchCover());
        Page.advance(2_500);
        assertTrue(logged("soft watchdog"));
        assertNull(page.activity().launchCover());
        assertTrue(logged("cover removed"));
    }

    @Test
    public void withNoPageTheHardWatchdogShowsTheOfflinePage() {
        Page page = Page.launch();
        Page.advance(20_000);
        // After 20000 ms with no page, the WebView is pointed at the offline page, which the test
        // then loads by hand.
        assertEquals(Page.OFFLINE, page.webView().getUrl());
        page.load(Page.OFFLINE);
        Page.advance(500);
        assertTrue(logged("dissolve (offline page)"));
        assertNull(page.activity().launchCover());
    }

    @Test
    public void laterNavigationThatStaysInvisibleIsReplacedByTheOfflinePage() {
        Page page = Page.launch();
        page.load(Page.SERVER);
        Page.advance(6_000);
        page.client().onPageStarted(page.webView(), Page.SERVER + "/im/c1", null);
        // The navigation started at 6000 ms is left alone 19000 ms later and replaced by the
        // offline page one second after that.
        Page.advance(19_000);
        assertNotEquals(Page.OFFLINE, page.webView().getUrl());
        Page.advance(1_000);
        assertEquals(Page.OFFLINE, page.webView().getUrl());
    }

    @Test
    public void hideResolvesOnceTheCoverHasLeftTheWindow() throws Exception {
        Page page = Page.launch();
        page.load(Page.SERVER);
        assertNotNull(page.activity().launchCover());
        page.call("OpitorLaunch", "hide", new JSObject());
        // By the time the page hears back, the cover has dissolved and left the window.
        assertNull(page.activity().launchCover());
        assertTrue(logged("cover removed"));
        // Once the cover is gone, hide resolves at once.
        page.call("OpitorLaunch", "hide", new JSObject());
    }

    @Test
    public void hideFromAnUntrustedPageIsRejected() throws Exception {
        Page page = Page.launch();
        page.webView().loadUrl("https://elsewhere.example/");
        // With the WebView on another origin, hide is refused and the cover stays up.
        assertEquals("UNTRUSTED_ORIGIN", page.error("OpitorLaunch", "hide", new JSObject()));
        assertNotNull(page.activity().launchCover());
    }

    @Test
    public void sessionKeepsItsIdAndReportsTheFirstDocumentAndLaunchLinkOnce() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(Page.SERVER + "/invite/abc"));
        Page page = new Page(view);
        JSObject first = page.call("OpitorLaunch", "getSession", new JSObject());
        assertTrue(first.getBool("firstDocument"));
        assertEquals(Page.SERVER + "/invite/abc", first.getString("launchUrl"));
        JSObject second = page.call("OpitorLaunch", "getSession", new JSObject());
        assertFalse(second.getBool("firstDocument"));
        // firstDocument and launchUrl are each reported on the first getSession only.
        assertFalse(second.has("launchUrl"));

        // Recreating the activity keeps the session id and does not mark a first document again.
        page.controller.recreate();
        JSObject recreated = page.call("OpitorLaunch", "getSession", new JSObject());
        assertEquals(first.getString("id"), recreated.getString("id"));
        assertFalse(recreated.getBool("firstDocument"));
    }

    @Test
    public void launchLinkArrivingLaterIsReportedOnTheFirstCall() throws Exception {
        Page page = Page.launch();
        // A link delivered through onNewIntent after launch is still reported on the first
        // getSession.
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.opitor.app://join/xyz")));
        JSObject session = page.call("OpitorLaunch", "getSession", new JSObject());
        assertEquals("com.opitor.app://join/xyz", session.getString("launchUrl"));
    }
}
