/*
 * Checks SpendWidget and the bridge's notify call. Widgets are created through Robolectric's
 * AppWidgetManager shadow and read back as inflated views; the page sends setWidget a JSON summary
 * whose t, a, s, p and lv fields fill the title, amount, sub line, bar progress and background
 * level. SpendWidget.save stores the same summary without the page. The alert test checks that
 * notify posts only with POST_NOTIFICATIONS granted and only from the bundled page.
 */
package com.zalvarex.mahfazati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The spending widget and the spending-limit alert. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.ScriptLog.class)
public class SpendingTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    private static String text(View w, int id) { return ((TextView) w.findViewById(id)).getText().toString(); }

    /**
     * The root's background is a GradientDrawable; its fill colour is read as the colour list's
     * default.
     */
    private static int background(View w) {
        return ((GradientDrawable) w.findViewById(R.id.w_root).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void widgetIsDrawnFromThePagesSummary() throws Exception {
        int id = widgets.createWidget(SpendWidget.class, R.layout.widget);
        View w = widgets.getViewFor(id);
        assertEquals("إنفاق الشهر", text(w, R.id.w_title));
        assertEquals("—", text(w, R.id.w_amount));
        assertEquals(View.GONE, w.findViewById(R.id.w_bar).getVisibility());
        assertEquals(0xFFFFFFFF, background(w));

        AppHarness app = new AppHarness(AppHarness.launcher());
        app.load(AppHarness.PAGE);
        app.call("setWidget", "{\"t\":\"ديسمبر\",\"a\":\"1350.50\",\"s\":\"90% من الحد 1500.00\",\"p\":90,\"lv\":1}");
        // The view is fetched again because setWidget replaces the widget's views; lv 1 gives one
        // background colour and lv 2 another.
        w = widgets.getViewFor(id);
        assertEquals("ديسمبر", text(w, R.id.w_title));
        assertEquals("1350.50", text(w, R.id.w_amount));
        assertEquals("90% من الحد 1500.00", text(w, R.id.w_sub));
        ProgressBar bar = w.findViewById(R.id.w_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(90, bar.getProgress());
        assertEquals(0xFFFFE0B2, background(w));

        app.call("setWidget", "{\"t\":\"ديسمبر\",\"a\":\"1600.00\",\"s\":\"\",\"p\":100,\"lv\":2}");
        assertEquals(0xFFFFCDD2, background(widgets.getViewFor(id)));

        // Tapping the widget root starts MainActivity.
        widgets.getViewFor(id).findViewById(R.id.w_root).performClick();
        Intent open = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // A widget added later shows the last summary, 1600.00, so the summary is kept, not just
        // drawn.
        int second = widgets.createWidget(SpendWidget.class, R.layout.widget);
        assertEquals("1600.00", text(widgets.getViewFor(second), R.id.w_amount));
    }

    @Test
    public void widgetHidesTheAmountWhileTheLockIsOn() {
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        AppLock.set(context, true);
        int id = widgets.createWidget(SpendWidget.class, R.layout.widget);
        SpendWidget.save(context, "{\"t\":\"ديسمبر\",\"a\":\"1350.50\",\"s\":\"\",\"p\":90,\"lv\":1}");
        View w = widgets.getViewFor(id);
        assertEquals("••••", text(w, R.id.w_amount));
        assertEquals("التطبيق مقفل · افتحه للعرض", text(w, R.id.w_sub));
        assertEquals(View.GONE, w.findViewById(R.id.w_bar).getVisibility());
    }

    @Test
    public void limitAlertPostsOnItsChannelOnlyWithThePermission() throws Exception {
        AppHarness app = new AppHarness(AppHarness.launcher());
        app.load(AppHarness.PAGE);
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        app.call("notify", "تنبيه حد الإنفاق", "بلغت 83% من حد الإنفاق الشهري.");
        assertEquals(0, shadowOf(nm).size());

        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.call("notify", "تنبيه حد الإنفاق", "بلغت 83% من حد الإنفاق الشهري.");
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(Notifier.CH_ALERT, n.getChannelId());
        assertEquals("تنبيه حد الإنفاق", n.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertFalse(tap.hasExtra("open_sms"));

        // From a foreign page notify posts nothing, so the count stays at 1.
        app.load("https://example.com/");
        app.call("notify", "x", "y");
        assertEquals(1, shadowOf(nm).size());
    }
}
