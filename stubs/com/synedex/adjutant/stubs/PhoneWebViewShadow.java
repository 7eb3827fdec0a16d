/*
 * Stand-in for the phone's Android System WebView package, which Robolectric lacks: a Robolectric
 * shadow of WebView that hands androidx.webkit the class loader holding the WebView glue stand-in
 * (org.chromium.support_lib_glue.SupportLibReflectionUtil) and reports an installed, current
 * WebView package, and keeps every script the app evaluates in the page. Registered for every run
 * in robolectric.properties.
 */
package com.synedex.adjutant.stubs;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PhoneWebViewShadow extends ShadowWebView {
    private final List<String> evaluated = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (evaluated) {
            evaluated.add(script);
        }
        super.evaluateJavascript(script, callback);
    }

    /** The scripts evaluated in the page, oldest first. */
    public List<String> evaluatedScripts() {
        synchronized (evaluated) {
            return new ArrayList<>(evaluated);
        }
    }

    @Implementation(minSdk = Build.VERSION_CODES.P)
    protected static ClassLoader getWebViewClassLoader() {
        return PhoneWebViewShadow.class.getClassLoader();
    }

    @Implementation(minSdk = Build.VERSION_CODES.O)
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "138.0.7204.179";
        return info;
    }
}
