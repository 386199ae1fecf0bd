/*
 * Posts the app's notifications on two channels and screens bank SMS text before alerting. bank()
 * trims the message, checks it with looksFinancial(), then hands a title and body to show().
 * show() checks the notification permission, creates both channels and posts a notification whose
 * tap opens MainActivity, adding an "open_sms" extra for bank messages. Each notification carries
 * a lock-screen public version that hides its text.
 */
package com.zalvarex.mahfazati;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import java.util.regex.Pattern;

/** Posts the app's notifications: new bank messages and spending limit alerts. */
final class Notifier {

    static final String CH_BANK = "bank_sms";
    static final String CH_ALERT = "limits";

    private static void channels(Context c) {
        // Channels exist only from API 26; older versions use the channel-less builder below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CH_BANK, "رسائل البنك", NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(new NotificationChannel(CH_ALERT, "تنبيهات حدود الإنفاق", NotificationManager.IMPORTANCE_HIGH));
    }

    static boolean allowed(Context c) {
        // POST_NOTIFICATIONS became a runtime permission in API 33; below that, posting needs no
        // grant.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || c.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                   == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    static void show(Context c, String channel, int id, String title, String body, boolean smsReview) {
        if (!allowed(c) || body == null) return;
        channels(c);

        // Bank messages ask the app to open its SMS review; other alerts just open the app.
        Intent intent = new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (smsReview) intent.putExtra("open_sms", true);

        // The notification id doubles as the request code, so each notification gets its own
        // PendingIntent and FLAG_UPDATE_CURRENT does not overwrite another's extras.
        PendingIntent pi = PendingIntent.getActivity(c, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, channel)
                : new Notification.Builder(c);

        b.setSmallIcon(R.drawable.ic_stat)
         .setColor(Color.parseColor("#1E9E5A"))
         .setContentTitle(title)
         .setContentText(body)
         .setStyle(new Notification.BigTextStyle().bigText(body))
         .setContentIntent(pi)
         .setAutoCancel(true)
         // Bank messages must never appear on the lock screen as raw text.
         .setVisibility(Notification.VISIBILITY_PRIVATE)
         .setPublicVersion(
             (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(c, channel) : new Notification.Builder(c))
             .setSmallIcon(R.drawable.ic_stat)
             .setColor(Color.parseColor("#1E9E5A"))
             .setContentTitle(CH_BANK.equals(channel) ? "رسالة بنك جديدة" : "محفظتي")
             .setContentText("افتح الهاتف لعرضها")
             .build());

        // Any exception from notify() is dropped, and the caller is not told.
        try { c.getSystemService(NotificationManager.class).notify(id, b.build()); }
        catch (Exception ignored) {}
    }

    /** A body that looks like a bank/card message with an amount, and is not a one-time code. */
    static boolean looksFinancial(String b) {
        var money = Pattern.compile(
            "(?i)(\\b(SAR|SR|EGP|LE|USD|AED|KWD|EUR)\\b|ر\\.?س|ريال|جنيه|دولار|"
            + "amount|مبلغ|بمبلغ|purchase|شراء|debit|credit|خصم|إيداع|ايداع|تحويل|transfer)").matcher(b);
        // All three tests must pass: a money word or currency code, at least one ASCII digit, and
        // no one-time-code word. Here \d does not match Arabic-Indic digits, unlike
        // SmsInbox.DIGIT. For example, "Purchase SAR 120" passes, while "OTP 4821 for SAR 120"
        // fails the last test.
        if (!money.find()) return false;                                  // no money signal
        if (!Pattern.compile("\\d").matcher(b).find()) return false;
        var otp = Pattern.compile("(?i)(OTP|رمز التحقق|كلمة المرور|verification code|one[- ]time)").matcher(b);
        return !otp.find();
    }

    static void bank(Context c, String from, String body) {
        if (body == null || body.trim().isEmpty()) return;
        if (!looksFinancial(body)) return;
        String title = "رسالة بنك جديدة" + (from == null || from.isEmpty() ? "" : " · " + from);
        String text = body.trim() + "\n\nاضغط لمراجعتها وحفظها.";
        // The id is the clock in milliseconds mod 100000 plus 1000, so it falls in 1000..100999; a
        // time ending in 12345 gives 13345. Messages whose times differ by a multiple of 100000 ms
        // share an id, and the later one replaces the earlier.
        show(c, CH_BANK, (int) (System.currentTimeMillis() % 100000) + 1000, title, text, true);
    }
}
