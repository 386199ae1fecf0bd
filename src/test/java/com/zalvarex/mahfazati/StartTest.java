/*
 * Drives the app through AppHarness under Robolectric, with ScriptLog recording the evaluated
 * scripts. The tests check the start and splash timing, main-frame errors and retry, which links
 * stay in the web view, popups, Back, and history across a recreation. Each test builds a fresh
 * harness from the launcher intent. Looper time is advanced with AppHarness.idle, so the timings
 * are virtual milliseconds counted from the harness start or from app.load.
 */
package com.zalvarex.mahfazati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The start, a failed load, links and popups, Back and saved state. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.ScriptLog.class)
public class StartTest {

    @Test
    public void startServesThePageFromAssetsAndRunsBothScripts() throws Exception {
        AppHarness app = new AppHarness(AppHarness.launcher());
        assertEquals(AppHarness.PAGE, shadowOf(app.web).getLastLoadedUrl());
        assertTrue(app.splashShown());
        // Under the splash the navigation bar is the splash green, and once the splash hides it
        // turns to the page colour checked further down.
        assertEquals(Color.parseColor("#1E9E5A"), app.activity.getWindow().getNavigationBarColor());
        assertTrue(Arrays.asList(shadowOf(app.activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));

        // Serving the page is what runs both scripts and exposes the bridge, so the script and
        // appVersion checks must follow it.
        String page = app.load(AppHarness.PAGE);
        assertTrue(page.contains("<title>محفظتي</title>") && page.contains("MahfazatiBridge"));
        assertTrue(app.scripts().stream().anyMatch(s -> s.contains("window.__mhfSmsPush = function")));
        assertTrue(app.scripts().stream().anyMatch(s -> s.contains("window.__mhf=1")));
        assertEquals(36, app.call("appVersion"));

        // The splash is still shown at 1 s after the load and hidden at 2 s, which brackets the
        // 1.5 s delay.
        AppHarness.idle(1000);
        assertTrue("the splash stays 1.5 s from the start of the load", app.splashShown());
        AppHarness.idle(1000);
        assertFalse(app.splashShown());
        assertEquals(Color.parseColor("#F4F8F5"), app.activity.getWindow().getNavigationBarColor());
    }

    @Test
    public void splashFallsBackAfterFifteenSecondsWithoutAFinishedPage() {
        AppHarness app = new AppHarness(AppHarness.launcher());
        // The splash is still shown at 14 s and gone at 15.5 s without any finished page, which
        // brackets the 15 s fallback.
        AppHarness.idle(14000);
        assertTrue(app.splashShown());
        AppHarness.idle(1500);
        assertFalse(app.splashShown());
    }

    @Test
    public void mainFrameErrorShowsRetryAndRetryLoadsAgain() throws Exception {
        AppHarness app = new AppHarness(AppHarness.launcher());
        // These indices tie the test to the view tree: the splash is the root's second child, with
        // the status text as its fourth child and the retry button as its fifth.
        ViewGroup splash = (ViewGroup) app.root().getChildAt(1);
        Button retry = (Button) splash.getChildAt(4);
        TextView status = (TextView) splash.getChildAt(3);

        // An error for a subresource (not the main frame) leaves the retry button hidden.
        app.client().onReceivedError(app.web, AppHarness.request(AppHarness.PAGE + "/x.png", false), null);
        assertEquals(View.GONE, retry.getVisibility());

        // After a main-frame error, neither a later onPageFinished nor 16 s of idling hides the
        // splash.
        app.client().onReceivedError(app.web, AppHarness.request(AppHarness.PAGE, true), null);
        app.client().onPageFinished(app.web, AppHarness.PAGE);
        AppHarness.idle(16000);
        assertTrue("neither the finish nor the fallback hides the error", app.splashShown());
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertTrue(status.getText().toString().contains("أعد المحاولة"));

        // Retry reloads exactly once and hides the button, and a fresh load then clears the splash
        // within 2.5 s.
        retry.performClick();
        assertEquals(1, shadowOf(app.web).getReloadInvocations());
        assertEquals(View.GONE, retry.getVisibility());
        app.load(AppHarness.PAGE);
        AppHarness.idle(2500);
        assertFalse(app.splashShown());
    }

    @Test
    public void linksToAllowedHttpsHostsStayAndTheRestGoOut() {
        AppHarness app = new AppHarness(AppHarness.launcher());
        ShadowActivity shadow = shadowOf(app.activity);
        // Returning false leaves these URLs to the web view, and no outside activity is started
        // for them.
        for (String stay : new String[]{AppHarness.PAGE, "https://claude.ai/new", "https://www.anthropic.com/"}) {
            assertFalse(stay, app.client().shouldOverrideUrlLoading(app.web, AppHarness.request(stay, true)));
            assertNull(shadow.getNextStartedActivity());
        }
        // Plain http, look-alike hosts (prefix or suffix), other hosts and non-web schemes are all
        // intercepted. Each is sent out as ACTION_VIEW carrying the exact URL.
        for (String out : new String[]{"http://claude.ai/", "https://fakeclaude.ai/", "https://claude.ai.evil.example/",
                "https://example.com/", "mailto:a@b.example"}) {
            assertTrue(out, app.client().shouldOverrideUrlLoading(app.web, AppHarness.request(out, true)));
            Intent sent = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals(out, sent.getDataString());
        }
    }

    @Test
    public void popupsFirstUrlLoadsInTheMainViewOrGoesOut() {
        AppHarness app = new AppHarness(AppHarness.launcher());
        assertEquals("https://claude.ai/popup", popup(app, "https://claude.ai/popup"));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        // The main view still reports the first popup's URL, because the outside URL went to an
        // activity instead of the main view.
        assertEquals("https://claude.ai/popup", popup(app, "https://example.com/ad"));
        assertEquals("https://example.com/ad", shadowOf(app.activity).getNextStartedActivity().getDataString());
    }

    /**
     * Opens a popup and feeds its first URL to the temporary view, then returns the main view's
     * last loaded URL.
     */
    private static String popup(AppHarness app, String url) {
        WebView.WebViewTransport transport = app.web.new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // onCreateWindow must accept the window and hand back a temporary WebView through the
        // transport, whose client then intercepts the first URL.
        assertTrue(shadowOf(app.web).getWebChromeClient().onCreateWindow(app.web, false, true, msg));
        WebView temp = transport.getWebView();
        assertTrue(shadowOf(temp).getWebViewClient().shouldOverrideUrlLoading(temp, AppHarness.request(url, true)));
        return shadowOf(app.web).getLastLoadedUrl();
    }

    @Test
    public void backIsIgnoredUnderTheSplashThenGoesBackThenLeaves() throws Exception {
        AppHarness app = new AppHarness(AppHarness.launcher());
        // Even with history available, Back does nothing while the splash is shown.
        shadowOf(app.web).setCanGoBack(true);
        app.activity.onBackPressed();
        assertEquals(0, shadowOf(app.web).getGoBackInvocations());

        app.load(AppHarness.PAGE);
        AppHarness.idle(2500);
        app.activity.onBackPressed();
        assertEquals(1, shadowOf(app.web).getGoBackInvocations());
        // With no history left, Back finishes the activity.
        shadowOf(app.web).setCanGoBack(false);
        app.activity.onBackPressed();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void historySurvivesARecreation() {
        AppHarness app = new AppHarness(AppHarness.launcher());
        shadowOf(app.web).pushEntryToHistory(AppHarness.PAGE);
        shadowOf(app.web).pushEntryToHistory("https://claude.ai/chat");
        app.controller.recreate();
        // The recreated web view is found again as the first child of the first child of the
        // content view. Its restored list must hold both pushed entries, with the second as the
        // current item.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) app.controller.get()
                .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(2, web.copyBackForwardList().getSize());
        assertEquals("https://claude.ai/chat", web.copyBackForwardList().getCurrentItem().getUrl());
    }
}
