/*
 * Gives the page two bridge methods, each run on the main thread and rejected unless the WebView
 * is on the configured server's origin or the error page's. getSession resolves with the
 * invitation session claimed from MainActivity. hide hands the call to the launch cover, which
 * resolves it once the cover is gone.
 */
package com.synedex.adjutant;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Bridge access to the launch cover and the invitation session. */
@CapacitorPlugin(name = "OpitorLaunch")
public class OpitorLaunchPlugin extends Plugin {

    @PluginMethod
    public void getSession(PluginCall call) {
        // Bridge and WebView are read on the main thread.
        getActivity().runOnUiThread(() -> {
            if (!trusted(call)) {
                return;
            }
            // Other activity types cannot supply a session, so the call is rejected rather than
            // left open.
            if (!(getActivity() instanceof MainActivity)) {
                call.reject("Application session unavailable.");
                return;
            }
            call.resolve(((MainActivity) getActivity()).claimInvitationSession());
        });
    }

    @PluginMethod
    public void hide(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!trusted(call)) return;

            OpitorLaunchCover cover = getActivity() instanceof MainActivity
                    ? ((MainActivity) getActivity()).launchCover() : null;
            // With no cover, or one already removed, the call resolves at once.
            if (cover != null && cover.isShowing()) {
                cover.hide(call);
                return;
            }
            call.resolve();
        });
    }

    private boolean trusted(PluginCall call) {
        // Both native-served surfaces qualify: the configured server, and the
        // error page once loading fails.
        String current = getBridge().getWebView().getUrl();
        //noinspection deprecation
        String fallback = getBridge().getErrorUrl();
        // The error URL counts only when one is configured.
        boolean onTrustedPage = NativePolicy.sameTrustedOrigin(current, getBridge().getConfig().getServerUrl())
                || (fallback != null && NativePolicy.sameTrustedOrigin(current, fallback));
        if (!onTrustedPage) {
            // Rejects with code UNTRUSTED_ORIGIN, and the callers then return without touching the
            // call again.
            call.reject("Open the configured Opitor application.", "UNTRUSTED_ORIGIN");
            return false;
        }
        return true;
    }
}
