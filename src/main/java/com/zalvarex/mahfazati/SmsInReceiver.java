package com.zalvarex.mahfazati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.security.MessageDigest;

/**
 * Receives SMS text pushed by an automation macro, checks the macro key, stores
 * bank-like messages and notifies the user.
 **/
public class SmsInReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        // The message text may arrive as "body" or "text".
        String body   = i.getStringExtra("body");
        if (body == null) body = i.getStringExtra("text");
        String sender = i.getStringExtra("sender");
        // Once a macro key is set, only pushes carrying the same key are accepted;
        // the others are counted and dropped.
        String macroKey = SmsInbox.macroKey(c);
        if (!macroKey.isEmpty()
                && !MessageDigest.isEqual(macroKey.getBytes(), String.valueOf(i.getStringExtra("key")).getBytes())) {
            SmsInbox.reject(c);
            return;
        }
        // Rate limit: pushes over the per-minute cap are dropped.
        if (!SmsInbox.allow()) return;
        SmsInbox.add(c, sender, body);
        Notifier.bank(c, sender, body);
        MainActivity a = MainActivity.current;
        if (a != null) a.pushSms(false);
    }
}
