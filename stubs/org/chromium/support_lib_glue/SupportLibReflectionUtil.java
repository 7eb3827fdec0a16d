/*
 * Stand-in for the phone's Android System WebView support-library glue, which Robolectric lacks.
 * androidx.webkit loads this class by name from WebView.getWebViewClassLoader() and talks to it
 * through the boundary interfaces. It supports web message listeners and document-start scripts:
 * a page's message is delivered to a listener with deliver(), and what the app posts back is kept
 * in replies().
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.ScriptHandlerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

/**
 * Unlike the WebView's own glue, nothing here runs in a page: document-start scripts are only
 * recorded, messages arrive only through deliver(), and origin rules are never matched against
 * anything.
 */
public final class SupportLibReflectionUtil {
    private static final Map<WebView, Provider> PROVIDERS = new WeakHashMap<>();

    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        return handlerFor(new Factory());
    }

    /** The provider androidx.webkit created for this WebView. */
    public static synchronized Provider of(WebView webView) {
        return PROVIDERS.computeIfAbsent(webView, view -> new Provider(view));
    }

    /** Calls the delegate's public method of the same name; a boundary method it lacks answers null. */
    private static InvocationHandler handlerFor(Object delegate) {
        return (proxy, method, args) -> {
            Method own;
            try {
                own = delegate.getClass().getMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException missing) {
                return null;
            }
            try {
                return own.invoke(delegate, args);
            } catch (InvocationTargetException error) {
                throw error.getCause();
            }
        };
    }

    public static final class Factory {
        public String[] getSupportedFeatures() {
            // The real WebView lists many more features; androidx.webkit treats any feature
            // missing from this list as unsupported.
            return new String[] {"WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1"};
        }

        public InvocationHandler createWebView(WebView webView) {
            return handlerFor(of(webView));
        }
    }

    public static final class Provider {
        private final WebView webView;
        private final Map<String, InvocationHandler> listeners = new LinkedHashMap<>();
        private final Map<String, List<String>> scripts = new LinkedHashMap<>();
        private final List<String> replies = new ArrayList<>();
        private final InvocationHandler replyProxy = handlerFor(new ReplyProxy());

        Provider(WebView webView) {
            this.webView = webView;
        }

        /**
         * originRules are ignored, whereas the real glue delivers messages only from origins that
         * match them.
         */
        public synchronized void addWebMessageListener(String name, String[] originRules, InvocationHandler listener) {
            listeners.put(name, listener);
        }

        public synchronized void removeWebMessageListener(String name) {
            listeners.remove(name);
        }

        /**
         * Adding the same script twice keeps a single entry with the later rules, and removing
         * either handler removes it.
         */
        public synchronized InvocationHandler addDocumentStartJavaScript(String script, String[] originRules) {
            scripts.put(script, Arrays.asList(originRules));
            return handlerFor(new ScriptHandler(script));
        }

        /** Document-start scripts with the origin rules they were installed for. */
        public synchronized Map<String, List<String>> documentStartScripts() {
            return new LinkedHashMap<>(scripts);
        }

        /** A main-frame page at origin posts data to the named JavaScript object. */
        public void deliver(String name, String data, String origin) {
            InvocationHandler listener;
            synchronized (this) {
                listener = listeners.get(name);
            }
            if (listener == null) throw new IllegalStateException("No web message listener " + name);
            InvocationHandler message = handlerFor(new Message(data));
            // isMainFrame is always true here, while the real glue reports whether the posting
            // frame was the main frame.
            BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, listener)
                    .onPostMessage(webView, message, Uri.parse(origin), true, replyProxy);
        }

        /** Messages the app posted back to the page, oldest first. */
        public synchronized List<String> replies() {
            return new ArrayList<>(replies);
        }

        public final class ScriptHandler implements ScriptHandlerBoundaryInterface {
            private final String script;

            ScriptHandler(String script) {
                this.script = script;
            }

            @Override
            public void remove() {
                synchronized (Provider.this) {
                    scripts.remove(script);
                }
            }
        }

        public final class ReplyProxy implements JsReplyProxyBoundaryInterface {
            private Object peer;

            @Override
            public synchronized Object getOrCreatePeer(Callable<Object> create) {
                try {
                    if (peer == null) peer = create.call();
                    return peer;
                } catch (Exception error) {
                    throw new IllegalStateException(error);
                }
            }

            @Override
            public void postMessage(String message) {
                synchronized (Provider.this) {
                    replies.add(message);
                }
            }

            @Override
            public void postMessageWithPayload(InvocationHandler payload) {
                throw new UnsupportedOperationException("Payload messages are not supported");
            }
        }
    }

    public static final class Message implements WebMessageBoundaryInterface {
        private final String data;

        Message(String data) {
            this.data = data;
        }

        @Override
        public String getData() {
            return data;
        }

        @Override
        public InvocationHandler getMessagePayload() {
            throw new UnsupportedOperationException("Payload messages are not supported");
        }

        @Override
        public InvocationHandler[] getPorts() {
            return new InvocationHandler[0];
        }

        @Override
        public String[] getSupportedFeatures() {
            return new String[0];
        }
    }
}
