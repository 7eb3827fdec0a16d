/*
 * Maps a request URL to the bundled asset path to serve, or returns null to leave the request
 * unserved from the bundle.
 */
package com.synedex.adjutant;

import java.net.URI;
import java.util.Set;

final class EmbeddedBundlePolicy {
  static String resource(String url, String serverUrl, String method, boolean mainFrame, Set<String> files) {
    if (!"GET".equals(method) || !NativePolicy.sameTrustedOrigin(url, serverUrl)) return null;
    try {
      String path = URI.create(url).getRawPath();
      if (path == null || path.isEmpty()) path = "/";
      // Rejects encoded, backslash and non-normalized paths such as /a/../b, along with the /api
      // and /socket.io routes.
      if (path.contains("%") || path.contains("\\") || !URI.create(path).normalize().toString().equals(path) || path.equals("/api") || path.startsWith("/api/") || path.equals("/socket.io") || path.startsWith("/socket.io/")) return null;
      boolean shell = path.equals("/") || path.equals("/index.html") || path.matches("/im(?:/[A-Za-z0-9_-]{1,200})?/?");
      // A main-frame load of /im/room_1/ gets /index.html, and HTML is never served under its own
      // path.
      if (mainFrame && shell) return files.contains("/index.html") ? "/index.html" : null;
      return files.contains(path) && !path.endsWith(".html") ? path : null;
    } catch (Exception ex) {
      return null;
    }
  }

  private EmbeddedBundlePolicy() {}
}
