/*
 * Stand-in for the messenger server's attachment endpoint, which can't be had here: an HTTPS server
 * on this machine's loopback, port 443, with the certificate that prepare.sh makes for
 * app.messenger.example (the run's hosts file and trust store point the app's server host at it).
 * It takes the app's multipart POST /api/im/attachments, checks the bearer token and
 * X-Opitor-Scope against the session it was started with, refuses app builds below its minimum
 * (426 with a policy body), checks the conversation's workspace, keeps the file and answers JSON
 * built from what it received.
 */
package com.synedex.adjutant.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class MessengerServer implements AutoCloseable {
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** A file the server took. */
    public static final class Upload {
        public final String conversationId;
        public final String fileName;
        public final String mimeType;
        public final byte[] bytes;

        Upload(String conversationId, String fileName, String mimeType, byte[] bytes) {
            this.conversationId = conversationId;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.bytes = bytes;
        }
    }

    private final HttpsServer server;
    private final String token;
    private final String scopeId;
    private final long minimumBuild;
    /** Conversation id to the workspace (scope) it belongs to. */
    private final Map<String, String> conversations = new ConcurrentHashMap<>();
    private final List<Upload> uploads = new ArrayList<>();
    private volatile boolean versionPolicyAvailable = true;
    private volatile Runnable onUpload;

    private MessengerServer(String token, String scopeId, long minimumBuild) throws Exception {
        this.token = token;
        this.scopeId = scopeId;
        this.minimumBuild = minimumBuild;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("messenger.keystore"))) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves the signed-in session (token and workspace scope) and accepts builds from minimumBuild. */
    public static MessengerServer start(String token, String scopeId, long minimumBuild) throws Exception {
        return new MessengerServer(token, scopeId, minimumBuild);
    }

    public MessengerServer conversation(String id, String workspaceScopeId) {
        conversations.put(id, workspaceScopeId);
        return this;
    }

    /** While false, the version policy can't be checked and uploads get 503. */
    public void versionPolicyAvailable(boolean available) {
        versionPolicyAvailable = available;
    }

    /** Runs once an authorised upload has arrived, before its body is read. */
    public void onUpload(Runnable action) {
        onUpload = action;
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod()) || !"/api/im/attachments".equals(exchange.getRequestURI().getPath())) {
                answer(exchange, 404, error("NOT_FOUND", "No such endpoint."));
                return;
            }
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, error("UNAUTHORIZED", "Sign in again."));
                return;
            }
            if (!versionPolicyAvailable) {
                answer(exchange, 503, error("VERSION_POLICY_UNAVAILABLE", "The version policy is unavailable."));
                return;
            }
            String build = exchange.getRequestHeaders().getFirst("X-Opitor-App-Build");
            if (build == null || !build.matches("[0-9]{1,18}") || Long.parseLong(build) < minimumBuild) {
                JSONObject policy = new JSONObject().put("platform", "android").put("minimumBuild", minimumBuild);
                answer(exchange, 426, new JSONObject().put("policy", policy));
                return;
            }
            if (!scopeId.equals(exchange.getRequestHeaders().getFirst("X-Opitor-Scope"))) {
                answer(exchange, 409, error("SCOPE_CHANGED", "The workspace changed."));
                return;
            }
            Runnable action = onUpload;
            if (action != null) action.run();
            Matcher boundary = Pattern.compile("boundary=(\\S+)")
                    .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
            if (!boundary.find()) {
                answer(exchange, 400, error("BAD_REQUEST", "A multipart body is required."));
                return;
            }
            String conversationId = null;
            Upload file = null;
            for (byte[] part : parts(exchange.getRequestBody().readAllBytes(), boundary.group(1))) {
                int split = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
                if (split < 0) continue;
                String headers = new String(part, 0, split, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(part, split + 4, part.length);
                String name = header(headers, "name=\"([^\"]*)\"");
                if ("conversationId".equals(name)) conversationId = new String(content, StandardCharsets.UTF_8);
                if ("file".equals(name)) {
                    file = new Upload(null, header(headers, "filename=\"([^\"]*)\""),
                            header(headers, "Content-Type: *([^\\r\\n]+)"), content);
                }
            }
            if (conversationId == null || file == null) {
                answer(exchange, 400, error("BAD_REQUEST", "A conversation and a file are required."));
                return;
            }
            String workspace = conversations.get(conversationId);
            if (workspace == null) {
                answer(exchange, 404, error("CONVERSATION_NOT_FOUND", "No such conversation."));
                return;
            }
            if (!workspace.equals(scopeId)) {
                answer(exchange, 409, error("CONFLICT", "This conversation belongs to another workspace."));
                return;
            }
            Upload upload = new Upload(conversationId, file.fileName, file.mimeType, file.bytes);
            int number;
            synchronized (this) {
                uploads.add(upload);
                number = uploads.size();
            }
            answer(exchange, 201, new JSONObject()
                    .put("id", "attachment-" + number)
                    .put("conversationId", conversationId)
                    .put("fileName", upload.fileName)
                    .put("mimeType", upload.mimeType)
                    .put("size", upload.bytes.length));
        } catch (Exception error) {
            throw new IOException(error);
        }
    }

    private static JSONObject error(String code, String message) throws Exception {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static String header(String headers, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The parts of a multipart body, each its headers, a blank line and its content. */
    private static List<byte[]> parts(byte[] body, String boundary) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        List<byte[]> parts = new ArrayList<>();
        int start = indexOf(all, delimiter, 0);
        while (start >= 0) {
            int from = start + delimiter.length;
            int next = indexOf(all, delimiter, from);
            if (next < 0) break;
            // Each part opens with the line break that ends its delimiter line.
            parts.add(Arrays.copyOfRange(all, from + 2, next));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        outer:
        for (int i = from; i <= data.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) if (data[i + j] != target[j]) continue outer;
            return i;
        }
        return -1;
    }
}
