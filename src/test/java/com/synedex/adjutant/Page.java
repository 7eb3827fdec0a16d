package com.synedex.adjutant;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;

import com.synedex.adjutant.stubs.PhoneWebViewShadow;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** MainActivity as the launcher opens it, and the web page's side of the Capacitor bridge. */
final class Page {
    static final String SERVER = "https://app.messenger.example";
    static final String OFFLINE = "https://localhost/offline.html";
    private static final String NATIVE = "window.Capacitor.fromNative(";
    private static final AtomicInteger CALLBACKS = new AtomicInteger();

    final ActivityController<MainActivity> controller;

    Page(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static Page launch() {
        return new Page(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    MainActivity activity() {
        return controller.get();
    }

    WebView webView() {
        return activity().getBridge().getWebView();
    }

    WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    /** The page at url becomes visible and finishes loading. */
    void load(String url) {
        client().onPageStarted(webView(), url, null);
        client().onPageCommitVisible(webView(), url);
        client().onPageFinished(webView(), url);
    }

    /** Lets the main looper's clock run on. */
    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Posts a plugin call to the androidBridge listener as the page does; returns its callback id. */
    String send(String plugin, String method, JSObject options) {
        String id = String.valueOf(CALLBACKS.incrementAndGet());
        JSObject message = new JSObject();
        message.put("type", "message");
        message.put("callbackId", id);
        message.put("pluginId", plugin);
        message.put("methodName", method);
        message.put("options", options);
        SupportLibReflectionUtil.of(webView()).deliver("androidBridge", message.toString(), SERVER);
        return id;
    }

    /** The reply to a call, waiting up to waitMs of real time for the plugin threads; null if none. */
    JSObject reply(String id, long waitMs) throws Exception {
        long end = System.currentTimeMillis() + waitMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // A reply sent before the bridge holds the page's reply proxy reaches the page as script.
            List<String> replies = SupportLibReflectionUtil.of(webView()).replies();
            for (String script : ((PhoneWebViewShadow) Shadow.extract(webView())).evaluatedScripts()) {
                if (script.startsWith(NATIVE)) replies.add(script.substring(NATIVE.length(), script.length() - 1));
            }
            for (String reply : replies) {
                JSObject message = new JSObject(reply);
                if (id.equals(message.getString("callbackId"))) return message;
            }
            Thread.sleep(2);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    JSObject reply(String id) throws Exception {
        return reply(id, 10_000);
    }

    /** A call's result data; fails with the error code when it was rejected. */
    JSObject call(String plugin, String method, JSObject options) throws Exception {
        JSObject reply = reply(send(plugin, method, options));
        if (reply == null) throw new AssertionError(plugin + "." + method + " got no reply");
        if (!reply.getBool("success")) throw new AssertionError(reply.getJSObject("error").getString("code"));
        return reply.has("data") ? reply.getJSObject("data") : new JSObject();
    }

    /** The code a call was rejected with. */
    String error(String plugin, String method, JSObject options) throws Exception {
        JSObject reply = reply(send(plugin, method, options));
        if (reply == null || reply.getBool("success")) throw new AssertionError(plugin + "." + method + " was not rejected");
        return reply.getJSObject("error").getString("code");
    }

    static JSObject options(Object... pairs) {
        JSObject options = new JSObject();
        for (int i = 0; i < pairs.length; i += 2) options.put((String) pairs[i], pairs[i + 1]);
        return options;
    }
}
