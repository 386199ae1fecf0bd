/*
 * Starts the app once under Robolectric from a launcher intent or an ACTION_SEND intent and prints
 * what a person would see, without asserting anything. It prints the URL handed to the web view,
 * the splash state before and after serving that URL, the page's title, and whether both injected
 * scripts ran. It also prints the lock curtain state and the results of two bridge calls.
 */
package com.zalvarex.mahfazati;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app as a phone does: the launcher intent, or ACTION_SEND with -Dshare="text".
 * Run: mvn -q test -Dtest=StartApp [-Dshare="..."]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.ScriptLog.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String text = System.getProperty("share");
        // A missing "share" property gives the launcher intent, and any value, even empty, gives a
        // share intent carrying that text.
        Intent intent = text == null ? AppHarness.launcher() : AppHarness.share(text);
        AppHarness app = new AppHarness(intent);
        String url = shadowOf(app.web).getLastLoadedUrl();
        System.out.println("started: " + intent.getAction() + (text == null ? "" : " \"" + text + "\""));
        System.out.println("splash before the load: " + (app.splashShown() ? "shown" : "hidden"));
        String page = app.load(url);
        // Sixteen seconds of looper time is past both the 1.5 s splash delay and the 15 s fallback
        // that StartTest checks, so the later prints show settled state.
        AppHarness.idle(16000);
        System.out.println("page: " + url);
        // The +8 is the length of "</title>", so the printed slice runs from the opening tag
        // through the closing one.
        System.out.println("served: " + (page == null ? "nothing" : page.length() + " chars from assets, "
                + page.substring(page.indexOf("<title>"), page.indexOf("</title>") + 8)));
        // Each script is recognised by a marker string in the scripts that ScriptLog recorded.
        System.out.println("messages script run: " + app.scripts().stream().anyMatch(s -> s.contains("__mhfSmsPush = function"))
                + ", full-screen script run: " + app.scripts().stream().anyMatch(s -> s.contains("window.__mhf=1")));
        System.out.println("splash: " + (app.splashShown() ? "shown" : "hidden"));
        System.out.println("lock curtain: " + (app.lockShown() ? "shown" : "hidden"));
        System.out.println("kept messages: " + app.call("getSms", 0d));
        System.out.println("open messages screen: " + app.call("takeOpenSms"));
    }
}
