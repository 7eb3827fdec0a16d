/*
 * Holds the fixed limits and small checks used by sharing, file uploads and page trust, as static
 * methods with no shared state. copySharedStream enforces byte limits while copying, canAppend
 * guards chunked file growth, and sameTrustedOrigin compares a page URL with the configured server
 * by scheme, host and effective port.
 */
package com.synedex.adjutant;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Locale;

final class NativePolicy {
  static final int MAX_CHUNK_BYTES = 256 * 1024;
  static final long MAX_FILE_BYTES = 50L * 1024 * 1024;
  static final int MAX_SHARED_ATTACHMENTS = 10;
  static final int MAX_SHARED_ITEMS = 20;
  static final long MAX_SHARED_IMAGE_BYTES = 15L * 1024 * 1024;
  static final long MAX_SHARED_BATCH_BYTES = 100L * 1024 * 1024;
  static final int MAX_SHARED_TEXT_CHARS = 10_000;

  static String shareVersionError(int status) {
    // Maps the two HTTP statuses to error codes; every other status gives null.
    if (status == 426) return "APP_UPDATE_REQUIRED";
    if (status == 503) return "APP_VERSION_UNAVAILABLE";
    return null;
  }

  static boolean validConversationId(String value) {
    return value != null && value.matches("[A-Za-z0-9_-]{1,200}");
  }

  // Copies until EOF; throws ShareLimitException once either byte limit would be exceeded.
  static long copySharedStream(
      InputStream input, OutputStream output, long maxBytes,
      long currentTotal, ShareCancellation cancellation)
      throws IOException {
    byte[] buffer = new byte[32 * 1024];
    long total = 0;
    int read;
    while ((read = input.read(buffer)) != -1) {
      cancellation.check();
      // The check subtracts instead of adding, so it cannot overflow, and throws before writing
      // the read bytes. With maxBytes 100 and total 80, a 32-byte read gives 100 - 80 = 20 < 32
      // and throws, leaving the output at 80 bytes.
      if (maxBytes - total < read || currentTotal - total < read) throw new ShareLimitException();
      output.write(buffer, 0, read);
      total += read;
    }
    return total;
  }

  interface ShareCancellation {
    void check() throws IOException;
  }

  static final class ShareLimitException extends IOException { }

  static String safeFileName(String name) {
    if (name == null) return "attachment";
    // Slashes, backslashes and control characters become underscores before trimming, so "a/b\n"
    // becomes "a_b_"; blank or null names fall back to "attachment", and names over 200 characters
    // are cut to 200.
    String normalized = name.replaceAll("[\\\\/\\p{Cntrl}]", "_").trim();
    if (normalized.isEmpty()) return "attachment";
    return normalized.length() > 200 ? normalized.substring(0, 200) : normalized;
  }

  static boolean acceptedImageMime(String mimeType) {
    if (mimeType == null) return false;
    String normalized = mimeType.trim().toLowerCase(Locale.ROOT);
    return normalized.equals("image/jpeg") || normalized.equals("image/png")
        || normalized.equals("image/gif") || normalized.equals("image/webp")
        || normalized.equals("image/heic") || normalized.equals("image/heif");
  }

  static boolean sharedImageTooLarge(long bytes) { return bytes > MAX_SHARED_IMAGE_BYTES; }

  static boolean canAppend(long currentBytes, int chunkBytes) {
    // Subtracting from MAX_FILE_BYTES avoids overflow: with 100 bytes of room left, a 256-byte
    // chunk fails, while a chunk of MAX_CHUNK_BYTES + 1 fails whatever the current size.
    return currentBytes >= 0 && chunkBytes >= 0 && chunkBytes <= MAX_CHUNK_BYTES
        && currentBytes <= MAX_FILE_BYTES - chunkBytes;
  }

  static boolean samePendingOperation(Object pending, Object completing) {
    // Compares by identity, so an equal but distinct object does not count, and a null pending
    // operation never matches.
    return pending != null && pending == completing;
  }

  static boolean sameTrustedOrigin(String candidate, String configuredServerUrl) {
    try {
      URI page = URI.create(candidate);
      URI server = URI.create(configuredServerUrl);
      return "https".equalsIgnoreCase(page.getScheme())
          && "https".equalsIgnoreCase(server.getScheme())
          && server.getHost() != null
          && server.getHost().equalsIgnoreCase(page.getHost())
          && httpsPort(page) == httpsPort(server)
          && page.getUserInfo() == null;
    } catch (Exception ignored) {
      return false;
    }
  }

  private static int httpsPort(URI value) {
    return value.getPort() == -1 ? 443 : value.getPort();
  }

  private NativePolicy() { }
}
