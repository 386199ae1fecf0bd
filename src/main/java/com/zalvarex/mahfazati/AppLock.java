/*
 * Gates the app behind the device's own secure lock. available() reports whether a screen lock is
 * set, and enabled() combines that with a stored switch. prompt() asks the user to authenticate.
 * The switch and a delay in seconds live in the private "app_lock" preferences. On Android 10 and
 * later the outcome goes to the Result callback; on older versions prompt() opens the system
 * confirm-credential screen, and the outcome reaches the activity's onActivityResult under request
 * code REQ, not r.
 */
package com.zalvarex.mahfazati;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

/** Optional app lock using the phone's biometrics or screen lock. */
final class AppLock {

    private static final String PREFS = "app_lock";
    private static final String KEY = "on";
    static final int REQ = 4242;

    static boolean available(Context c) {
        KeyguardManager km = c.getSystemService(KeyguardManager.class);
        return km != null && km.isDeviceSecure();
    }

    /**
     * Removing the device lock makes this false even while the stored switch is still true, so the
     * app never asks for a credential that does not exist.
     */
    static boolean enabled(Context c) {
        return available(c) && c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false);
    }

    static void set(Context c, boolean on) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, on).apply();
    }

    /* Stored lock delay in seconds. */
    static int delaySec(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("delay", 0);
    }

    static void setDelay(Context c, int sec) {
        // Negative values are stored as 0, so delaySec() never returns less than 0.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("delay", Math.max(0, sec)).apply();
    }

    static String state(Context c) {
        if (!available(c)) return "none";
        return enabled(c) ? "on" : "off";
    }

    interface Result { void done(boolean ok); }

    static void prompt(Activity a, Result r) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BiometricPrompt.Builder b = new BiometricPrompt.Builder(a)
                    .setTitle("افتح محفظتي")
                    .setSubtitle("استخدم البصمة أو الوجه أو رمز قفل الهاتف");
            // API 30 takes a set of allowed authenticators; on API 29 only the older
            // device-credential flag exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) b.setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | BiometricManager.Authenticators.BIOMETRIC_WEAK
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            else b.setDeviceCredentialAllowed(true);
            try {
                b.build().authenticate(new CancellationSignal(), a.getMainExecutor(),
                        new BiometricPrompt.AuthenticationCallback() {
                            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                                r.done(true);
                            }
                            public void onAuthenticationError(int errorCode, CharSequence errString) {
                                r.done(false);
                            }
                        });
            } catch (Exception e) {
                r.done(false);
            }
            return;
        }
        KeyguardManager km = a.getSystemService(KeyguardManager.class);
        Intent auth = km == null ? null : km.createConfirmDeviceCredentialIntent(
                "افتح محفظتي", "استخدم رمز قفل الهاتف");
        // With no keyguard service or no intent to confirm, r reports success at once and nothing
        // is shown.
        if (auth == null) { r.done(true); return; }
        a.startActivityForResult(auth, REQ);
    }
}
