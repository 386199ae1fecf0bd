/*
 * Checks what reaches SmsInbox: text shared into MainActivity, pushes broadcast with the app's
 * SMS_IN action, the macro key that gates those pushes, the notifications for kept pushes, and the
 * inbox's filter and limits. rows reads every stored row as a JSON array of [time, sender, body]
 * arrays, newest first. push sends the broadcast and drains the main looper so the receiver has
 * run before the assertions. The macro key and the open-messages flag are read through the bridge,
 * which answers only the bundled page while it is not locked.
 */
package com.zalvarex.mahfazati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Shared and pushed bank messages, the messages screen and the macro key. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.ScriptLog.class)
public class MessagesTest {
    private static final String BANK = "شراء بمبلغ 250.00 ريال من متجر الورد";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void newRateWindow() throws Exception {
        // The push rate window is a static of the app; each test starts a fresh minute.
        Field start = SmsInbox.class.getDeclaredField("windowStart");
        start.setAccessible(true);
        // Zero as the window start makes each test's first push open a new window, so no count
        // carries over from an earlier test.
        start.setLong(null, 0);
    }

    /**
     * The broadcast is limited to the app's package; the key extra is added only when given, so
     * null sends a keyless push.
     */
    private void push(String body, String key) {
        Intent i = new Intent("com.mahfazati.app.SMS_IN").setPackage("com.mahfazati.app")
                .putExtra("body", body).putExtra("sender", "AlRajhi");
        if (key != null) i.putExtra("key", key);
        context.sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A start time of 0 returns every stored row.
     */
    private JSONArray rows() throws Exception { return new JSONArray(SmsInbox.since(context, 0)); }

    private List<Notification> posted() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * The share is stored as the activity is created; the page is told to open the messages screen
     * only after a delay under 600 ms, and takeOpenSms hands the flag over once.
     */
    @Test
    public void sharedTextIsKeptAndOpensTheMessagesScreenAfterTheLoad() throws Exception {
        AppHarness app = new AppHarness(AppHarness.share(BANK));
        assertEquals(BANK, rows().getJSONArray(0).getString(2));
        app.load(AppHarness.PAGE);
        assertFalse(app.scripts().contains("window.__mhfSmsPush&&window.__mhfSmsPush(true)"));
        AppHarness.idle(600);
        assertTrue(app.scripts().contains("window.__mhfSmsPush&&window.__mhfSmsPush(true)"));
        assertEquals(true, app.call("takeOpenSms"));
        assertEquals(false, app.call("takeOpenSms"));
        // Times go as double, the numeric type the bridge call is given; stored times are kept to
        // the minute, so the two-minute margins keep one row before now and none after.
        JSONArray got = new JSONArray((String) app.call("getSms", 0d));
        assertEquals(BANK, got.getJSONArray(0).getString(2));
        assertEquals(1, new JSONArray((String) app.call("getSms", (double) System.currentTimeMillis() - 120_000)).length());
        assertEquals(0, new JSONArray((String) app.call("getSms", (double) System.currentTimeMillis() + 120_000)).length());
    }

    /**
     * After a push the top row is the push, so a recreate that re-took the share would put BANK
     * back on top; a share launched from recents adds nothing, leaving the share and the push.
     */
    @Test
    public void aRecreationOrARelaunchFromRecentsDoesNotTakeTheShareAgain() throws Exception {
        AppHarness app = new AppHarness(AppHarness.share(BANK));
        push("سحب بمبلغ 90.00 ريال من الصراف", null);
        app.controller.recreate();
        assertNotEquals(BANK, rows().getJSONArray(0).getString(2));
        new AppHarness(AppHarness.share("شراء بمبلغ 40.00 ريال").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertEquals(2, rows().length());
    }

    /**
     * Blank and non-money text is dropped; takeOpenSms first clears any flag, so the later true
     * comes from the money share sent into the open app, with no load delay.
     */
    @Test
    public void shareIntoTheOpenAppOpensAtOnceAndKeepsOnlyMoneyText() throws Exception {
        AppHarness app = new AppHarness(AppHarness.launcher());
        app.load(AppHarness.PAGE);
        app.controller.newIntent(AppHarness.share("   "));
        app.controller.newIntent(AppHarness.share("see you at 5"));
        assertEquals(0, rows().length());
        app.call("takeOpenSms");
        app.controller.newIntent(AppHarness.share(BANK));
        assertEquals(1, rows().length());
        assertEquals(true, app.call("takeOpenSms"));
    }

    /**
     * Clearing the scripts leaves only what the push runs. The notification uses the bank channel
     * and private visibility, its public version omits the amount 250, and its tap reaches
     * MainActivity and sets the open flag; the one-time-code message is neither kept nor notified.
     */
    @Test
    public void macroPushIsKeptNotifiedAndItsTapOpensTheMessages() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        AppHarness app = new AppHarness(AppHarness.launcher());
        app.load(AppHarness.PAGE);
        app.scripts().clear();
        push(BANK, null);
        assertEquals(BANK, rows().getJSONArray(0).getString(2));
        assertEquals("AlRajhi", rows().getJSONArray(0).getString(1));
        assertTrue("the open page's list refreshes", app.scripts().contains("window.__mhfSmsPush&&window.__mhfSmsPush(false)"));

        Notification n = posted().get(0);
        assertEquals(Notifier.CH_BANK, n.getChannelId());
        assertEquals(Notification.VISIBILITY_PRIVATE, n.visibility);
        assertFalse(n.publicVersion.extras.getString(Notification.EXTRA_TEXT).contains("250"));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        app.controller.newIntent(tap);
        assertEquals(true, app.call("takeOpenSms"));

        push("Your OTP is 123456 for a payment of 50 SAR", null);
        assertEquals(1, posted().size());
        assertEquals(1, rows().length());
    }

    /**
     * The key has 20 characters; with a key set, a wrong or missing key is dropped and counted (2
     * here). A new key resets the count, so the old key counts as one rejection; clearing the key
     * resets it again and keyless pushes are kept, giving 2 rows.
     */
    @Test
    public void withAMacroKeyOnlyPushesCarryingItAreKeptAndTheOthersCounted() throws Exception {
        AppHarness app = new AppHarness(AppHarness.launcher());
        app.load(AppHarness.PAGE);
        assertEquals("", app.call("macroKey"));
        String key = (String) app.call("newMacroKey");
        assertEquals(20, key.length());
        assertEquals(key, app.call("macroKey"));

        push(BANK, "wrong");
        push(BANK, null);
        assertEquals(0, rows().length());
        assertEquals(2, app.call("macroRejected"));
        push(BANK, key);
        assertEquals(1, rows().length());

        String renewed = (String) app.call("newMacroKey");
        assertNotEquals(key, renewed);
        assertEquals(0, app.call("macroRejected"));
        push(BANK + " 2", key);
        assertEquals(1, app.call("macroRejected"));
        app.call("clearMacroKey");
        assertEquals("", app.call("macroKey"));
        assertEquals(0, app.call("macroRejected"));
        push(BANK + " 3", null);
        assertEquals(2, rows().length());
    }

    /**
     * reject adds one rejection before the page changes. From a foreign page every call answers
     * empty, 0, "[]" or false; while locked the key calls answer empty and clearing is refused,
     * yet the count still reads 1 and the key stays stored.
     */
    @Test
    public void keyCallsAreRefusedForAForeignPageAndWhileLocked() throws Exception {
        AppHarness app = new AppHarness(AppHarness.launcher());
        app.load(AppHarness.PAGE);
        String key = (String) app.call("newMacroKey");
        SmsInbox.reject(context);

        app.load("https://claude.ai/chat");
        assertEquals("", app.call("macroKey"));
        assertEquals("", app.call("newMacroKey"));
        assertEquals(0, app.call("macroRejected"));
        app.call("clearMacroKey");
        assertEquals("[]", app.call("getSms", 0d));
        assertEquals(false, app.call("takeOpenSms"));

        app.load(AppHarness.PAGE);
        Field locked = MainActivity.class.getDeclaredField("locked");
        locked.setAccessible(true);
        locked.setBoolean(app.activity, true);
        assertEquals("", app.call("macroKey"));
        assertEquals("", app.call("newMacroKey"));
        app.call("clearMacroKey");
        assertEquals(1, app.call("macroRejected"));
        assertEquals(key, SmsInbox.macroKey(context));
    }

    /**
     * The 31st push in one window is dropped rather than evicting a row, so the newest row is the
     * 30th.
     */
    @Test
    public void pushesOverThirtyAMinuteAreDropped() throws Exception {
        for (int i = 1; i <= 31; i++) push("تحويل " + i + " ريال", null);
        assertEquals(30, rows().length());
        assertEquals("تحويل 30 ريال", rows().getJSONArray(0).getString(2));
    }

    /**
     * Amounts with a currency, in ASCII or Arabic-Indic digits, are kept; text with no amount, a
     * verification code or no currency is not.
     */
    @Test
    public void inboxKeepsMoneyTextOnlyForSixtyDaysAndThreeHundredRowsWithoutDuplicates() throws Exception {
        assertTrue(SmsInbox.keep("Purchase of SAR 120.00 at STORE"));
        assertTrue(SmsInbox.keep("إيداع ٥٠٠ ريال"));
        assertFalse(SmsInbox.keep("Purchase approved"));
        assertFalse(SmsInbox.keep("Verification code 4411 for transfer"));
        assertFalse(SmsInbox.keep("Dinner at 8"));

        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        JSONArray seeded = new JSONArray();
        seeded.put(new JSONArray().put(f.format(new Date(System.currentTimeMillis() - 61L * 86_400_000L)))
                .put("").put("خصم 10 ريال قديم"));
        // 302 seeded rows plus one added: the 61-day-old row goes, the earlier copy of "خصم 5
        // ريال" goes, and the cap of 300 drops the tail row "خصم 300 ريال", leaving 299 at the
        // bottom.
        for (int i = 0; i <= 300; i++)
            seeded.put(new JSONArray().put(f.format(new Date())).put("").put("خصم " + i + " ريال"));
        context.getSharedPreferences("sms_inbox", Context.MODE_PRIVATE).edit().putString("rows", seeded.toString()).commit();

        // The body is trimmed before storing and before the duplicate check.
        SmsInbox.add(context, null, "  خصم 5 ريال ");
        JSONArray r = rows();
        assertEquals(300, r.length());
        assertEquals("خصم 5 ريال", r.getJSONArray(0).getString(2));
        assertEquals("خصم 299 ريال", r.getJSONArray(299).getString(2));
        for (int i = 1; i < r.length(); i++) {
            assertNotEquals("duplicate replaced at the top", "خصم 5 ريال", r.getJSONArray(i).getString(2));
            assertNotEquals("older than 60 days", "خصم 10 ريال قديم", r.getJSONArray(i).getString(2));
        }
    }
}
