package com.zalvarex.mahfazati;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONObject;

/**
 * Home-screen spending widget, drawn from a small JSON summary saved by the app:
 * title, amount, subtitle, progress percent and level.
 */
public class SpendWidget extends AppWidgetProvider {

    private static final String PREFS = "widget";
    private static final String KEY = "data";   // {t,a,s,p,lv}

    /** Save the latest summary and redraw every widget instance. */
    static void save(Context c, String json) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, json).apply();
        refresh(c);
    }

    static void refresh(Context c) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        ComponentName cn = new ComponentName(c, SpendWidget.class);
        int[] ids = mgr.getAppWidgetIds(cn);
        if (ids.length == 0) return;                 // no widget placed → nothing to do
        for (int id : ids) mgr.updateAppWidget(id, build(c));
    }

    @Override
    public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) mgr.updateAppWidget(id, build(c));
    }

    private static RemoteViews build(Context c) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget);
        String title = "إنفاق الشهر", amount = "—",
               sub = "افتح التطبيق مرة لعرض الأرقام";
        int pct = 0, level = 0;
        try {
            JSONObject o = new JSONObject(
                    c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "{}"));
            title  = o.optString("t", title);
            amount = o.optString("a", amount);
            sub    = o.optString("s", sub);
            pct    = o.optInt("p", 0);
            level  = o.optInt("lv", 0);
        } catch (Exception ignored) {}

        // Respect app lock: never show the amount while the app is locked.
        boolean locked = AppLock.enabled(c);
        v.setTextViewText(R.id.w_title, title);
        v.setTextViewText(R.id.w_amount, locked ? "••••" : amount);
        v.setTextViewText(R.id.w_sub, locked ? "التطبيق مقفل · افتحه للعرض" : sub);

        v.setProgressBar(R.id.w_bar, 100, locked ? 0 : pct, false);
        v.setViewVisibility(R.id.w_bar, (pct > 0 && !locked) ? View.VISIBLE : View.GONE);

        // Background by level: 0 normal, 1 orange, 2 and above red.
        int bg = level >= 2 ? R.drawable.widget_bg_red
               : level == 1 ? R.drawable.widget_bg_orange
               : R.drawable.widget_bg;
        v.setInt(R.id.w_root, "setBackgroundResource", bg);

        // Tapping the widget opens the app.
        Intent open = new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(c, 900, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        v.setOnClickPendingIntent(R.id.w_root, pi);
        return v;
    }
}
