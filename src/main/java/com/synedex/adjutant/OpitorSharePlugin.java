/*
 * Bridges shared files from native storage to the page and uploads them as multipart attachments
 * to the configured server. Page calls first pass `trusted`, then read, trim or consume batches
 * held in PendingShareStore. Uploads run one at a time on a single worker thread, and
 * `activeUpload` lets `consumePendingShare` and destroy abort the current request. During an
 * upload the saved session is compared with the caller's expected token and scope before, during
 * and after sending. Server status codes are mapped onto the reject codes the page handles.
 */
package com.synedex.adjutant;

import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "OpitorShare")
public class OpitorSharePlugin extends Plugin {
    /**
     * A single thread serialises uploads, so `activeUpload` only ever refers to the one request in
     * flight. It is volatile because plugin-call threads read it while the worker writes it.
     */
    private final ExecutorService uploads = Executors.newSingleThreadExecutor();
    private volatile HttpURLConnection activeUpload;

    /**
     * Package-private hook that pushes the current descriptor to page listeners under
     * "shareReceived".
     */
    void notifyShareReceived() {
        notifyListeners("shareReceived", PendingShareStore.descriptor());
    }

    @PluginMethod
    public void getPendingShare(PluginCall call) {
        if (!trusted(call)) return;
        call.resolve(PendingShareStore.descriptor());
    }

    /**
     * Any failure from the store, such as an unknown batch or item, is reported as a cancelled
     * share rather than a generic error.
     */
    @PluginMethod
    public void removePendingShareItem(PluginCall call) {
        if (!trusted(call)) return;
        try {
            PendingShareStore.remove(call.getString("batchId"), call.getString("itemId"));
            call.resolve(PendingShareStore.descriptor());
        } catch (Exception caught) {
            call.reject("This share was cancelled or the item was removed.", "SHARE_CANCELLED");
        }
    }

    @PluginMethod
    public void consumePendingShare(PluginCall call) {
        if (!trusted(call)) return;
        try {
            PendingShareStore.consume(call.getString("batchId"));
            // Disconnecting makes the worker's next write or read fail, so an upload of a batch
            // that was just consumed ends in its catch block instead of finishing.
            HttpURLConnection connection = activeUpload;
            if (connection != null) connection.disconnect();
            JSObject result = new JSObject();
            result.put("consumed", true);
            call.resolve(result);
        } catch (Exception caught) {
            call.reject("This share was already cancelled.", "SHARE_CANCELLED");
        }
    }

    @PluginMethod
    public void uploadPendingShareItem(PluginCall call) {
        if (!trusted(call)) return;
        String batchId = call.getString("batchId");
        String itemId = call.getString("itemId");
        // The server URL is read on the calling thread before the work is queued, and the
        // conversation id is checked here so an invalid id never reaches the worker.
        String conversationId = call.getString("conversationId", "");
        String token = call.getString("expectedToken");
        String scopeId = call.getString("expectedScopeId");
        if (!NativePolicy.validConversationId(conversationId)) {
            call.reject("Select a conversation.", "INVALID_CONVERSATION");
            return;
        }
        String apiUrl = getBridge().getConfig().getServerUrl();
        uploads.execute(() -> {
            HttpURLConnection connection = null;
            try {
                PendingShareStore.Batch batch = PendingShareStore.requireBatch(batchId);
                PendingShareStore.Item item = PendingShareStore.requireItem(batch, itemId);
                checkIdentity(batch, token, scopeId);
                // Text items or items without a file are rejected through the shared catch, which
                // reports a retryable upload failure.
                if (item.file == null || "TEXT".equals(item.kind)) throw new IOException("Not an attachment");
                URI base = URI.create(apiUrl);
                // Only the scheme, host and port of the server URL are kept; its path, query and
                // fragment are replaced by the fixed attachments path.
                URI attachmentUri = new URI(base.getScheme(), null, base.getHost(), base.getPort(), "/api/im/attachments", null, null);
                String attachmentUrl = attachmentUri.toString();
                if (!NativePolicy.sameTrustedOrigin(attachmentUrl, apiUrl)) throw new IOException("Untrusted API origin");
                connection = (HttpURLConnection) new URL(attachmentUrl).openConnection();
                activeUpload = connection;
                // Redirects are not followed, so the bearer token and file are never resent to
                // another location; a 3xx status falls into the non-2xx branch below.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(45_000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // The Origin header uses the lowercased host and omits port 443 by passing -1, so
                // a server URL with ":443" yields a bare scheme and host. Other ports, including
                // 80, are kept.
                URI originUri = new URI(base.getScheme(), null, base.getHost().toLowerCase(Locale.ROOT),
                        base.getPort() == 443 ? -1 : base.getPort(), null, null, null);
                connection.setRequestProperty("Origin", originUri.toString());
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("X-Opitor-Scope", scopeId);
                JSObject releaseContext = OpitorAppPlugin.releaseContext(getContext());
                connection.setRequestProperty("X-Opitor-Platform", "android");
                connection.setRequestProperty("X-Opitor-App-Id", releaseContext.getString("applicationId"));
                connection.setRequestProperty("X-Opitor-App-Version", releaseContext.getString("app_version"));
                connection.setRequestProperty("X-Opitor-App-Build", String.valueOf(releaseContext.get("app_build")));
                connection.setRequestProperty("X-Opitor-Release-Channel", releaseContext.getString("release_channel"));
                String boundary = "opitor-" + UUID.randomUUID();
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // Quotes in the file name become underscores so they cannot close the quoted
                // filename parameter.
                byte[] header = ("--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"conversationId\"\r\n\r\n"
                        + conversationId + "\r\n"
                        + "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"file\"; filename=\""
                        + item.fileName.replace("\"", "_") + "\"\r\n"
                        + "Content-Type: " + item.mimeType + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8);
                byte[] footer = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
                // The declared length must match the bytes written exactly. For example, a
                // 180-byte header, a 1,000-byte file and a 50-byte footer give 1,230. If the
                // file's size differs from `item.size`, the connection fails instead of sending a
                // truncated body.
                connection.setFixedLengthStreamingMode(header.length + item.size + footer.length);
                try (OutputStream output = connection.getOutputStream();
                     InputStream input = new FileInputStream(item.file)) {
                    output.write(header);
                    byte[] buffer = new byte[32768];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // The identity and the item are re-checked before every chunk of up to 32
                        // KB, so a session change or item removal stops the body partway through.
                        checkIdentity(batch, token, scopeId);
                        PendingShareStore.requireItem(batch, itemId);
                        output.write(buffer, 0, count);
                    }
                    checkIdentity(batch, token, scopeId);
                    output.write(footer);
                }
                int status = connection.getResponseCode();
                // A 401 clears the batch only if it is still the current one. The finally block
                // still disconnects after this early return.
                if (status == 401) {
                    PendingShareStore.clearIfCurrent(batch);
                    call.reject("Your session changed.", "SESSION_CHANGED");
                    return;
                }
                // When NativePolicy maps the status to a version error, a "policy" object from the
                // JSON error body is attached to the rejection if present. Any read or parse
                // failure, including bodies over 64 KB, is ignored and leaves the details empty.
                String versionError = NativePolicy.shareVersionError(status);
                if (versionError != null) {
                    JSObject details = new JSObject();
                    try (InputStream input = connection.getErrorStream()) {
                        if (input != null) {
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            byte[] buffer = new byte[4096];
                            int count;
                            while ((count = input.read(buffer)) != -1) {
                                // This caps the buffered body at 65,536 bytes: with 63,000 bytes
                                // held, another 4,096-byte chunk gives 67,096 and aborts the read.
                                if (output.size() + count > 65536) throw new IOException("Response too large");
                                output.write(buffer, 0, count);
                            }
                            JSONObject body = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
                            if (body.optJSONObject("policy") != null) {
                                details.put("policy", body.getJSONObject("policy"));
                            }
                        }
                    } catch (Exception ignored) {}
                    call.reject("Verify the installed application version before sharing.",
                            versionError, details);
                    return;
                }
                // Any other non-2xx status uses the server's "code" and "message" when the error
                // body is JSON, and otherwise keeps the generic retry message.
                if (status < 200 || status >= 300) {
                    String message = "Attachment upload failed. You can retry this item.";
                    String code = "SHARE_UPLOAD_FAILED";
                    try (InputStream input = connection.getErrorStream()) {
                        if (input != null) {
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            byte[] buffer = new byte[4096];
                            int count;
                            while ((count = input.read(buffer)) != -1) {
                                if (output.size() + count > 65536) throw new IOException("Response too large");
                                output.write(buffer, 0, count);
                            }
                            JSONObject body = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
                            code = body.optString("code", code);
                            message = body.optString("message", message);
                        }
                    } catch (Exception ignored) {}
                    // A scope or identity code, or a CONFLICT whose message mentions a workspace
                    // in English or Chinese, is treated as a workspace switch. It clears the batch
                    // and reports SESSION_CHANGED.
                    if ("SCOPE_CHANGED".equals(code) || "IDENTITY_INVALID".equals(code)
                            || ("CONFLICT".equals(code) && (message.toLowerCase(Locale.ROOT).contains("workspace")
                            || message.contains("工作区")))) {
                        PendingShareStore.clearIfCurrent(batch);
                        call.reject("Your workspace changed.", "SESSION_CHANGED");
                    } else {
                        call.reject(message, code);
                    }
                    return;
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // Here an oversized success body escapes to the outer catch and is
                        // reported as a retryable upload failure.
                        if (output.size() + count > 65536) throw new IOException("Response too large");
                        output.write(buffer, 0, count);
                    }
                }
                // Checking again after the response means a result is never handed to the page if
                // the session changed or the item was removed while the server was processing it.
                checkIdentity(batch, token, scopeId);
                PendingShareStore.requireItem(batch, itemId);
                // The response must be a JSON object; any other body throws and is reported as a
                // failed upload.
                call.resolve(new JSObject(output.toString(StandardCharsets.UTF_8.name())));
            } catch (Exception caught) {
                // Only an exception whose message is exactly "SESSION_CHANGED" is reported as an
                // identity change; every other failure is offered as retryable.
                call.reject("SESSION_CHANGED".equals(caught.getMessage())
                        ? "The share identity changed."
                        : "Attachment upload failed. You can retry this item.",
                        "SESSION_CHANGED".equals(caught.getMessage()) ? "SESSION_CHANGED" : "SHARE_UPLOAD_FAILED");
            } finally {
                if (connection != null) connection.disconnect();
                activeUpload = null;
            }
        });
    }

    /**
     * The saved session is reloaded on each call, so a session saved or cleared after the upload
     * started is seen on the next check.
     */
    private void checkIdentity(PendingShareStore.Batch batch, String token, String scopeId) throws Exception {
        PendingShareStore.assertIdentity(batch, ShareSessionStore.load(getContext()), token, scopeId);
    }

    /**
     * Passes only when the activity is MainActivity, its isTrustedPage returns true and the
     * WebView supports the web message listener. Otherwise it rejects the call itself, so callers
     * simply return.
     */
    private boolean trusted(PluginCall call) {
        if (getActivity() instanceof MainActivity
                && ((MainActivity) getActivity()).isTrustedPage()
                && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return true;
        call.reject("Update Android System WebView and open the application again.", "WEBVIEW_UNSUPPORTED");
        return false;
    }

    /**
     * Interrupts any upload in flight before stopping the worker; shutdownNow also drops queued
     * uploads, whose calls are never resolved.
     */
    @Override
    protected void handleOnDestroy() {
        HttpURLConnection connection = activeUpload;
        if (connection != null) connection.disconnect();
        uploads.shutdownNow();
        super.handleOnDestroy();
    }
}
