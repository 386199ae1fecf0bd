/*
 * Keeps a rolling list of bank-like SMS messages in the private "sms_inbox" preferences, as a JSON
 * array of [stamp, sender, body] rows, newest first. It also holds the macro key, its
 * rejected-push counter and an in-memory rate limit. add() filters with keep() and rebuilds the
 * whole list on each call, while since() returns rows by their minute-precision stamp. allow()
 * uses static fields, so its count restarts with the process.
 */
package com.zalvarex.mahfazati;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;

/* Local store of bank-like SMS messages kept for 60 days, plus the macro key state. */
final class SmsInbox {
    private static final String PREFS = "sms_inbox";
    private static final String KEY = "rows";
    private static final int MAX = 300;
    /**
     * 60 days in milliseconds is 5,184,000,000, which exceeds int range, hence the long literals.
     */
    private static final long KEEP_MS = 60L * 24L * 60L * 60L * 1000L;

    // Money keywords and currency codes; a message needs one of these to be kept.
    private static final Pattern MONEY = Pattern.compile(
            "(?i)(amount|amt|purchase|debited|credited|charged|deducted|withdraw|deposit|"
            + "transfer|refund|payment|installment|(?<![A-Za-z])(SAR|SR|EGP|LE|USD|AED|KWD|QAR|BHD|OMR|JOD|EUR|GBP)(?![A-Za-z])|مبلغ|بمبلغ|شراء|خصم|سحب|إيداع|ايداع|"
            + "تحويل|استرداد|دفعة|قسط|ريال|ر\\.س|جنيه|ج\\.م|دولار|درهم|دينار)");
    // Western and Arabic-Indic digits.
    private static final Pattern DIGIT = Pattern.compile("[0-9٠-٩]");
    // One-time and verification codes are never kept.
    private static final Pattern CODE = Pattern.compile(
            "(?i)(\\bOTP\\b|رمز التحقق|رمز التفعيل|كلمة المرور|verification code|"
            + "one[- ]time|activation code|passcode)");

    static boolean keep(String body) {
        return body != null && MONEY.matcher(body).find()
                && DIGIT.matcher(body).find() && !CODE.matcher(body).find();
    }

    /**
     * Stamps carry minutes only and are read in the default time zone, the same one add() writes
     * them in. An unparsable stamp yields 0, which add() treats as expired and since() excludes
     * unless sinceMs <= 0.
     */
    private static long timeOf(String ts) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(ts).getTime();
        } catch (Exception ignored) {
            return 0;
        }
    }

    // Prepends the new message, drops duplicates of it, expired rows and rows that no
    // longer pass keep(), and caps the list at MAX rows.
    static synchronized void add(Context c, String from, String body) {
        if (body == null || body.trim().isEmpty()) return;
        body = body.trim();
        if (!keep(body)) return;
        if (from == null) from = "";
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONArray old = new JSONArray(p.getString(KEY, "[]"));
            JSONArray out = new JSONArray();
            String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                    .format(new Date());
            out.put(new JSONArray().put(stamp).put(from).put(body));
            long cutoff = System.currentTimeMillis() - KEEP_MS;
            // The new row already fills slot 0, so at most MAX - 1 = 299 older rows survive; the
            // loop stops once out holds 300.
            for (int i = 0; i < old.length() && out.length() < MAX; i++) {
                JSONArray r = old.optJSONArray(i);
                if (r == null) continue;
                // Only an exact body match counts as a duplicate; sender and stamp are ignored.
                if (body.equals(r.optString(2))) continue;
                if (timeOf(r.optString(0)) < cutoff) continue;
                // Every stored row is re-checked against keep(), so any row failing the current
                // patterns is removed on the next add.
                if (!keep(r.optString(2))) continue;
                out.put(r);
            }
            p.edit().putString(KEY, out.toString()).apply();
        } catch (Exception ignored) {}
    }

    // Rows stamped at or after sinceMs; everything when sinceMs <= 0.
    static synchronized String since(Context c, double sinceMs) {
        String all = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]");
        if (sinceMs <= 0) return all;   // the whole kept window
        try {
            JSONArray old = new JSONArray(all);
            JSONArray out = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                JSONArray r = old.optJSONArray(i);
                // The comparison works at minute precision. A row added at 10:05:40 is stamped
                // 10:05, which reads back as 10:05:00.000, so a sinceMs of 10:05:30 excludes it.
                if (r != null && timeOf(r.optString(0)) >= (long) sinceMs) out.put(r);
            }
            return out.toString();
        } catch (Exception ignored) {
            return "[]";
        }
    }

    static String macroKey(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("macro_key", "");
    }

    static String newMacroKey(Context c) {
        SecureRandom rng = new SecureRandom();
        StringBuilder b = new StringBuilder();
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        // 20 characters from a 56-symbol alphabet that leaves out I, O, l, o, 0 and 1.
        for (int i = 0; i < 20; i++) b.append(alphabet.charAt(rng.nextInt(alphabet.length())));
        // A new key also resets the rejected-push counter.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("macro_key", b.toString())
                .putInt("macro_rejected", 0).apply();
        return b.toString();
    }

    static void clearMacroKey(Context c) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove("macro_key").putInt("macro_rejected", 0).apply();
    }

    static int rejected(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("macro_rejected", 0);
    }

    static void reject(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        p.edit().putInt("macro_rejected", p.getInt("macro_rejected", 0) + 1).apply();
    }

    // Fixed one-minute window allowing at most MAX_PER_MINUTE pushes.
    private static long windowStart = 0;
    private static int inWindow = 0;
    private static final int MAX_PER_MINUTE = 30;
    static synchronized boolean allow() {
        long now = System.currentTimeMillis();
        // The window restarts only when more than 60,000 ms have passed since its start. Within a
        // window the 31st and later calls return false: 30 pushes at 0 s are allowed, and one more
        // at 59 s is refused.
        if (now - windowStart > 60_000) { windowStart = now; inWindow = 0; }
        return ++inWindow <= MAX_PER_MINUTE;
    }
}
