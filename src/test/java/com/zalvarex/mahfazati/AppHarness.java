package com.zalvarex.mahfazati;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity under Robolectric as a phone does and plays the WebView engine's part of a
 * page load: the request goes to the app's client (and so to its asset loader), then onPageStarted
 * and onPageFinished. The page's own calls go to the MahfazatiBridge object the app registered.
 */
final class AppHarness {
    static final String PAGE = BuildConfig.START_URL;

    /** Robolectric's WebView shadow, keeping every script the app runs instead of only the last. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;

    AppHarness(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = (WebView) root().getChildAt(0);
        shadowOf(activity).clearNextStartedActivities(); // the notification permission request
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    ViewGroup root() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    boolean splashShown() { return root().getChildAt(1).getVisibility() == View.VISIBLE; }

    boolean lockShown() { return root().getChildAt(2).getVisibility() == View.VISIBLE; }

    WebViewClient client() { return shadowOf(web).getWebViewClient(); }

    List<String> scripts() { return ((ScriptLog) Shadow.extract(web)).scripts; }

    /** One page load as the engine runs it; returns what the app served for the page, or null. */
    String load(String url) throws Exception {
        WebResourceResponse served = client().shouldInterceptRequest(web, request(url, true));
        client().onPageStarted(web, url, null);
        client().onPageFinished(web, url);
        if (served == null) return null;
        try (InputStream in = served.getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** Calls a MahfazatiBridge method by name, as the page's script does. */
    Object call(String name, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("MahfazatiBridge");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits for a script the app runs on the page that contains the given text, while the main looper runs. */
    String awaitScript(String part) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle(10);
            synchronized (scripts()) {
                for (String s : scripts()) if (s.contains(part)) return s;
            }
            Thread.sleep(20);
        }
        return null;
    }

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
