/*
 * Plain JUnit tests, with no Robolectric runner, for static rules. They cover how
 * NotificationIdentity parses notification tags and compares message sequences, and how
 * NativePolicy bounds appends, cleans file names, matches origins, maps version statuses and
 * copies shared streams. They also cover which requests EmbeddedBundlePolicy answers from bundled
 * files. Every check calls a static method with literal input, so the tests share no state and can
 * run in any order.
 */
package com.synedex.adjutant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Set;

import org.junit.Test;

public class PolicyTest {
    @Test
    public void notificationTagsParseAndSequencesCompareAsNumbers() {
        // A tag has five colon-separated fields after the version prefix: user, conversation,
        // sequence and message id. The parsed fields keep their string form, so the sequence stays
        // "42", not a number.
        NotificationIdentity identity = NotificationIdentity.parse("opitor-im-v1:u1:c1:42:m9");
        assertEquals("u1", identity.userId);
        assertEquals("c1", identity.conversationId);
        assertEquals("42", identity.messageSeq);
        assertEquals("m9", identity.messageId);
        // With only four fields the tag is still valid, and the message id comes back as the empty
        // string, not null.
        assertEquals("", NotificationIdentity.parse("opitor-im-v1:u1:c1:42").messageId);
        // Each of these must give null. They are: null input, a trailing colon with an empty
        // message id, another version prefix, an empty user, a non-digit sequence, too many fields
        // and too few fields.
        for (String bad : new String[] {null, "opitor-im-v1:u1:c1:5:", "opitor-im-v2:u1:c1:5", "opitor-im-v1::c1:5",
                "opitor-im-v1:u1:c1:x5", "opitor-im-v1:u1:c1:5:m:extra", "opitor-im:c1"}) {
            assertNull(bad, NotificationIdentity.parse(bad));
        }
        // As strings "9" sorts after "10", so a true result here shows the comparison is numeric,
        // not lexicographic.
        assertTrue(NotificationIdentity.atMost("9", "10"));
        // Twenty digits still compare, and equal values count as at most.
        assertTrue(NotificationIdentity.atMost("18446744073709551615", "18446744073709551615"));
        assertFalse(NotificationIdentity.atMost("11", "10"));
        // A 21-digit bound makes the comparison false even though 1 is smaller, so an over-long
        // sequence is not accepted.
        assertFalse(NotificationIdentity.atMost("1", "123456789012345678901"));
    }

    @Test
    public void appendLimitsFileNamesAndTrustedOrigins() {
        // The combined size may reach MAX_FILE_BYTES exactly, as here, but one byte more is
        // refused on the next line.
        assertTrue(NativePolicy.canAppend(NativePolicy.MAX_FILE_BYTES - 1, 1));
        assertFalse(NativePolicy.canAppend(NativePolicy.MAX_FILE_BYTES - 1, 2));
        // A single chunk above MAX_CHUNK_BYTES is refused even into an empty file, and a negative
        // current size is refused outright.
        assertFalse(NativePolicy.canAppend(0, NativePolicy.MAX_CHUNK_BYTES + 1));
        assertFalse(NativePolicy.canAppend(-1, 1));

        // Surrounding spaces are trimmed, and both slash kinds become underscores, so no path
        // separator survives.
        assertEquals("a_b_c.txt", NativePolicy.safeFileName(" a/b\\c.txt "));
        assertEquals("tab_name", NativePolicy.safeFileName("tab\tname"));
        // A name that is blank after trimming falls back to "attachment", and longer names are cut
        // to 200 characters.
        assertEquals("attachment", NativePolicy.safeFileName("   "));
        assertEquals(200, NativePolicy.safeFileName("x".repeat(300)).length());

        String server = "https://app.messenger.example";
        // Host case and an explicit default port 443 do not matter, and the path is ignored.
        assertTrue(NativePolicy.sameTrustedOrigin("https://APP.messenger.example:443/im", server));
        // Scheme, port, embedded user info, a longer host that merely starts with the server host,
        // and unparsable input each break the match.
        assertFalse(NativePolicy.sameTrustedOrigin("http://app.messenger.example/", server));
        assertFalse(NativePolicy.sameTrustedOrigin("https://app.messenger.example:8443/", server));
        assertFalse(NativePolicy.sameTrustedOrigin("https://user@app.messenger.example/", server));
        assertFalse(NativePolicy.sameTrustedOrigin("https://app.messenger.example.evil/", server));
        assertFalse(NativePolicy.sameTrustedOrigin("not a url", server));
        // Only 426 and 503 map to a code. Any other status, such as 500, gives null so the caller
        // handles it as a plain failure.
        assertEquals("APP_UPDATE_REQUIRED", NativePolicy.shareVersionError(426));
        assertEquals("APP_VERSION_UNAVAILABLE", NativePolicy.shareVersionError(503));
        assertNull(NativePolicy.shareVersionError(500));
    }

    @Test
    public void sharedStreamCopyStopsAtEitherLimitOrOnCancel() throws Exception {
        byte[] data = new byte[100];
        // Both limits equal the 100-byte input, so they are inclusive, and the return value is the
        // byte count copied.
        assertEquals(100, NativePolicy.copySharedStream(new ByteArrayInputStream(data), new ByteArrayOutputStream(), 100, 100, () -> {}));
        // Each pair puts one limit at 99, one byte short of the input, so either limit alone stops
        // the copy.
        for (long[] limits : new long[][] {{99, 1000}, {1000, 99}}) {
            try {
                NativePolicy.copySharedStream(new ByteArrayInputStream(data), new ByteArrayOutputStream(), limits[0], limits[1], () -> {});
                fail("Copied past a limit");
            } catch (NativePolicy.ShareLimitException expected) {
                // The limit is reported as such, so the batch ends as too large.
            }
        }
        ByteArrayOutputStream untouched = new ByteArrayOutputStream();
        try {
            // The cancel check throws before anything is written, as the empty output below shows.
            // Cancellation surfaces as a plain IOException, so callers can tell it from a size
            // limit.
            NativePolicy.copySharedStream(new ByteArrayInputStream(data), untouched, 100, 100, () -> {
                throw new IOException("Share cancelled");
            });
            fail("A cancelled share was copied");
        } catch (IOException expected) {
            assertFalse(expected instanceof NativePolicy.ShareLimitException);
        }
        assertEquals(0, untouched.size());
    }

    @Test
    public void embeddedBundleServesOnlyListedNonHtmlFilesAndTheShell() {
        String server = "https://app.messenger.example";
        Set<String> files = Set.of("/index.html", "/assets/app.js", "/about.html");
        // With the fourth argument true, a page path not in the list is answered with the shell,
        // /index.html. With it false, the same URL gets nothing.
        assertEquals("/index.html", EmbeddedBundlePolicy.resource(server + "/im/c1", server, "GET", true, files));
        assertEquals("/assets/app.js", EmbeddedBundlePolicy.resource(server + "/assets/app.js", server, "GET", false, files));
        assertNull(EmbeddedBundlePolicy.resource(server + "/im/c1", server, "GET", false, files));
        // A listed HTML file other than the shell is never served by name, even with the fourth
        // argument true.
        assertNull(EmbeddedBundlePolicy.resource(server + "/about.html", server, "GET", true, files));
        assertNull(EmbeddedBundlePolicy.resource(server + "/assets/app.js", server, "POST", false, files));
        // Dot segments and percent-encoding are refused rather than resolved, so they cannot reach
        // a listed file by another spelling.
        assertNull(EmbeddedBundlePolicy.resource(server + "/api/x/../../assets/app.js", server, "GET", false, files));
        assertNull(EmbeddedBundlePolicy.resource(server + "/assets/app%2Ejs", server, "GET", false, files));
        // API paths stay with the server even when the file list names them, and other origins are
        // refused.
        assertNull(EmbeddedBundlePolicy.resource(server + "/api/messages", server, "GET", false, Set.of("/api/messages")));
        assertNull(EmbeddedBundlePolicy.resource("https://elsewhere.example/assets/app.js", server, "GET", false, files));
        // The shell is only served if /index.html is itself in the list.
        assertNull(EmbeddedBundlePolicy.resource(server + "/", server, "GET", true, Set.of()));
    }
}
