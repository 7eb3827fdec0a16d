/*
 * Serves web assets packaged under the opitor-web-bundle assets folder in answer to WebView
 * requests for a Capacitor bridge. The constructor reads manifest.json into the file set.
 * intercept asks EmbeddedBundlePolicy for a path, opens that asset, and for /index.html injects a
 * bootstrap script before returning it. isEnabled reports whether the shell page is bundled.
 */
package com.synedex.adjutant;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class EmbeddedWebBundle {
  private static final String ROOT = "opitor-web-bundle";
  private final Bridge bridge;
  private final Set<String> files = new HashSet<>();
  /**
   * Manifest sha256, sent in the X-Opitor-Embedded-Bundle header; it stays empty unless a version
   * 1 manifest is read.
   */
  private String fingerprint = "";

  EmbeddedWebBundle(Bridge bridge) {
    this.bridge = bridge;
    // Any other application id leaves files empty, so the policy returns null for every request
    // and isEnabled is false.
    if (!BuildConfig.APPLICATION_ID.endsWith(".qa")) return;
    try (InputStream input = bridge.getContext().getAssets().open(ROOT + "/manifest.json")) {
      JSONObject manifest = new JSONObject(new String(readBytes(input), StandardCharsets.UTF_8));
      if (manifest.getInt("version") != 1) return;
      fingerprint = manifest.getString("sha256");
      // Only the keys of the files object are kept, and they are matched against request paths.
      for (Iterator<String> names = manifest.getJSONObject("files").keys(); names.hasNext();) files.add(names.next());
    } catch (Exception ex) {
      // A manifest that fails to parse disables the bundle rather than leaving a partial file
      // list.
      files.clear();
    }
  }

  WebResourceResponse intercept(WebResourceRequest request) {
    String path = EmbeddedBundlePolicy.resource(
      request.getUrl().toString(),
      bridge.getConfig().getServerUrl(),
      request.getMethod(),
      request.isForMainFrame(),
      files
    );
    if (path == null) return null;
    try {
      InputStream stream = bridge.getContext().getAssets().open(ROOT + "/files" + path);
      if (path.equals("/index.html")) {
        try (InputStream original = stream) {
          String html = new String(readBytes(original), StandardCharsets.UTF_8);
          // The escapes stop characters in the JSON text from closing the script tag early.
          String context = OpitorAppPlugin.releaseContext(bridge.getContext()).toString()
            .replace("<", "\\u003c")
            .replace(">", "\\u003e")
            .replace("&", "\\u0026");
          String bootstrap = "<head><script>window.__opitorNativeBundle=true;window.__opitorNativeContext="
            + context
            + ";</script>";
          // Every <head> occurrence is replaced, so a page without one gets no bootstrap.
          html = html.replace("<head>", bootstrap);
          // The raw asset stream is closed by the try block; the response takes the new stream.
          stream = bridge.getLocalServer().getJavaScriptInjectedStream(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
        }
      }
      String mime = mime(path);
      // Only text-like types get a UTF-8 charset, and binary types pass null.
      String charset = mime.startsWith("text/") || mime.equals("application/javascript") || mime.equals("application/json") || mime.equals("image/svg+xml") ? "UTF-8" : null;
      Map<String, String> headers = new HashMap<>();
      headers.put("Cache-Control", "no-store");
      headers.put("X-Opitor-Embedded-Bundle", fingerprint);
      return new WebResourceResponse(mime, charset, 200, "OK", headers, stream);
    } catch (Exception ex) {
      // A listed asset that cannot be opened or rewritten gets an empty 503 response rather than
      // null.
      return new WebResourceResponse("text/plain", "UTF-8", 503, "Bundled asset unavailable", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }
  }

  boolean isEnabled() {
    return files.contains("/index.html");
  }

  private static byte[] readBytes(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    // Reads to end of stream in 8 KB chunks and leaves closing the input to the caller.
    for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
    return output.toByteArray();
  }

  /**
   * Matches by suffix; an unknown extension falls back to application/octet-stream.
   */
  private static String mime(String path) {
    if (path.endsWith(".html")) return "text/html";
    if (path.endsWith(".js") || path.endsWith(".mjs")) return "application/javascript";
    if (path.endsWith(".css")) return "text/css";
    if (path.endsWith(".json")) return "application/json";
    if (path.endsWith(".svg")) return "image/svg+xml";
    if (path.endsWith(".png")) return "image/png";
    if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
    if (path.endsWith(".webp")) return "image/webp";
    if (path.endsWith(".woff2")) return "font/woff2";
    if (path.endsWith(".woff")) return "font/woff";
    if (path.endsWith(".ttf")) return "font/ttf";
    if (path.endsWith(".wasm")) return "application/wasm";
    return "application/octet-stream";
  }
}
