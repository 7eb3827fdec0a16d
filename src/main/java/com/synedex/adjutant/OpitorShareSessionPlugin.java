/*
 * Keeps the native copy of the page's session, which share uploads compare against the caller's
 * expected token and scope. `setSession` trims and bounds the fields, saves them with
 * ShareSessionStore, then binds pending shares to the token and scope. `clearSession` wipes both
 * stores. Both methods are synchronized so a save and a clear cannot interleave.
 */
package com.synedex.adjutant;

import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "OpitorShareSession")
public class OpitorShareSessionPlugin extends Plugin {
    /**
     * Limits count UTF-8 bytes, not characters. For example, an 80-character workspace name in
     * Chinese takes 240 bytes and passes, while 81 characters take 243 and are rejected.
     */
    private static final int MAX_TOKEN_BYTES = 4 * 1024;
    private static final int MAX_SCOPE_BYTES = 200;
    private static final int MAX_WORKSPACE_BYTES = 240;

    @PluginMethod
    public synchronized void setSession(PluginCall call) {
        if (!trusted(call)) return;
        String token = trim(call.getString("token"));
        String scopeId = trim(call.getString("scopeId"));
        String workspace = trim(call.getString("workspaceName"));
        // Because `trim` turns null into an empty string, a missing token, scope or workspace is
        // rejected here along with blank ones.
        if (token.isEmpty() || scopeId.isEmpty() || workspace.isEmpty()
                || token.getBytes(StandardCharsets.UTF_8).length > MAX_TOKEN_BYTES
                || scopeId.getBytes(StandardCharsets.UTF_8).length > MAX_SCOPE_BYTES
                || workspace.getBytes(StandardCharsets.UTF_8).length > MAX_WORKSPACE_BYTES) {
            call.reject("A valid session and workspace are required.", "INVALID_SHARE_SESSION");
            return;
        }
        try {
            ShareSessionStore.save(
                    getContext(),
                    token,
                    scopeId,
                    workspace,
                    call.getString("userId"),
                    call.getString("language"),
                    call.getString("theme"));
            // Binding happens only after the save succeeds; if `save` throws, pending shares keep
            // their previous identity.
            PendingShareStore.bindIdentity(token, scopeId);
            JSObject result = new JSObject();
            result.put("synced", true);
            call.resolve(result);
        } catch (Exception caught) {
            call.reject("Unable to save the share session.",
                    "SHARE_SESSION_STORAGE_FAILED");
        }
    }

    @PluginMethod
    public synchronized void clearSession(PluginCall call) {
        if (!trusted(call)) return;
        ShareSessionStore.clear(getContext());
        PendingShareStore.clear();
        JSObject result = new JSObject();
        result.put("cleared", true);
        call.resolve(result);
    }

    private boolean trusted(PluginCall call) {
        if (getActivity() instanceof MainActivity
                && ((MainActivity) getActivity()).isTrustedPage()
                && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return true;
        }
        call.reject("Update Android System WebView and open the application again.",
                "WEBVIEW_UNSUPPORTED");
        return false;
    }

    /**
     * Null-safe trim: null becomes "", so the emptiness checks cover missing values.
     */
    private static String trim(String value) { return value == null ? "" : value.trim(); }
}
