/*
 * Checks the app lock through the bridge calls setBio, bioState, setBioDelay and bioDelay,
 * Robolectric's BiometricPrompt shadow and the activity lifecycle. securePhone sets whether the
 * keyguard reports a secure device before MainActivity starts, then loads the page; authenticate
 * answers the pending prompt and idles the main looper so the result is handled. lockedOn turns
 * the lock on and, for a delay, raises it, answering each prompt with success. The curtain is the
 * root's third child, read through lockShown.
 */
package com.zalvarex.mahfazati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

/** The app lock, its delay, the curtain and the page's view of it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.ScriptLog.class)
public class LockTest {

    /**
     * The prompt shadow keeps its current prompt statically, so a prompt left open by one test
     * would show in the next test's getCurrentPrompt checks.
     */
    @After
    public void noPromptLeft() { ShadowBiometricPrompt.reset(); }

    private static AppHarness securePhone(boolean secure) throws Exception {
        KeyguardManager km = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
        shadowOf(km).setIsDeviceSecure(secure);
        AppHarness app = new AppHarness(AppHarness.launcher());
        app.load(AppHarness.PAGE);
        return app;
    }

    /**
     * Fails when no prompt is pending, so each call also proves the bridge call before it asked
     * for authentication.
     */
    private static void authenticate(boolean ok) {
        assertNotNull("device authentication is asked", ShadowBiometricPrompt.getCurrentPrompt());
        if (ok) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancel");
        AppHarness.idle(10);
    }

    /**
     * Raising the delay from 0 asks for authentication again, hence the second prompt; the delay
     * is in seconds, as the 30-second test shows.
     */
    private static AppHarness lockedOn(int delay) throws Exception {
        AppHarness app = securePhone(true);
        app.call("setBio", true);
        authenticate(true);
        if (delay > 0) {
            app.call("setBioDelay", delay);
            authenticate(true);
        }
        return app;
    }

    /**
     * A cancelled prompt leaves the state as it was in both directions; a successful one also
     * pushes the new state and delay to the page's __mhfBio hook.
     */
    @Test
    public void turningTheLockOnAndOffNeedsAuthentication() throws Exception {
        AppHarness app = securePhone(true);
        assertEquals("off", app.call("bioState"));
        app.call("setBio", true);
        authenticate(false);
        assertEquals("off", app.call("bioState"));
        app.call("setBio", true);
        authenticate(true);
        assertEquals("on", app.call("bioState"));
        assertTrue(app.scripts().contains("window.__mhfBio&&window.__mhfBio('on',0)"));

        app.call("setBio", false);
        authenticate(false);
        assertEquals("on", app.call("bioState"));
        app.call("setBio", false);
        authenticate(true);
        assertEquals("off", app.call("bioState"));
    }

    /**
     * 7200 is clamped to 3600 and -5 to 0; a cancelled raise keeps 0, and lowering opens no
     * prompt.
     */
    @Test
    public void delayIsClampedAndOnlyRaisingItNeedsAuthentication() throws Exception {
        AppHarness app = lockedOn(0);
        app.call("setBioDelay", 7200);
        authenticate(false);
        assertEquals(0, app.call("bioDelay"));
        app.call("setBioDelay", 7200);
        authenticate(true);
        assertEquals(3600, app.call("bioDelay"));
        app.call("setBioDelay", -5);
        assertNull("lowering needs no authentication", ShadowBiometricPrompt.getCurrentPrompt());
        assertEquals(0, app.call("bioDelay"));
        assertTrue(app.scripts().contains("window.__mhfBio&&window.__mhfBio('on',0)"));
    }

    /**
     * With delay 0, stopping raises the curtain at once and macroKey answers empty; on return the
     * app asks again, a cancel keeps the curtain, and the curtain's third child asks once more.
     */
    @Test
    public void leavingRaisesTheCurtainAndOnlyAuthenticationLowersIt() throws Exception {
        AppHarness app = lockedOn(0);
        app.controller.pause().stop();
        assertTrue(app.lockShown());
        assertEquals("", app.call("macroKey"));

        app.controller.restart().resume();
        authenticate(false);
        assertTrue(app.lockShown());
        ViewGroup curtain = (ViewGroup) app.root().getChildAt(2);
        curtain.getChildAt(2).performClick();
        authenticate(true);
        assertFalse(app.lockShown());
    }

    /**
     * The delay counts from each stop, not in total: 25 000 ms after the first stop is under 30 s,
     * so no curtain; a full 30 000 ms after the second stop shows it on restart, before resume.
     */
    @Test
    public void withADelayTheCurtainRisesOnlyOnceItHasPassed() throws Exception {
        AppHarness app = lockedOn(30);
        app.controller.pause().stop();
        assertFalse(app.lockShown());
        AppHarness.idle(25_000);
        app.controller.restart().resume();
        assertFalse(app.lockShown());

        app.controller.pause().stop();
        AppHarness.idle(30_000);
        app.controller.restart();
        assertTrue(app.lockShown());
    }

    /**
     * Leaving for the app's own file chooser, or for its authentication screen during a pending
     * setBio, does not raise the curtain, and that prompt can still be answered after returning.
     */
    @Test
    public void theFileChooserAndTheAuthenticationDoNotLock() throws Exception {
        AppHarness app = lockedOn(0);
        shadowOf(app.web).getWebChromeClient().onShowFileChooser(app.web, uris -> { }, FilesTest.params("image/*"));
        app.controller.pause().stop();
        assertFalse(app.lockShown());
        app.controller.restart().resume();

        app.call("setBio", false);
        app.controller.pause().stop();
        assertFalse("the authentication screen's own stop", app.lockShown());
        app.controller.restart().resume();
        authenticate(true);
        assertEquals("off", app.call("bioState"));
    }

    /**
     * SDK_INT forced to 28 makes the app start the confirm-device-credential screen instead of a
     * prompt; RESULT_OK turns the lock on, and the static field is set back in finally for later
     * tests.
     */
    @Test
    public void onAndroid9TheLockAsksForTheScreenLock() throws Exception {
        AppHarness app = securePhone(true);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            app.call("setBio", true);
            AppHarness.idle(10);
            ShadowActivity.IntentForResult asked = shadowOf(app.activity).getNextStartedActivityForResult();
            assertNotNull("the screen lock is asked", asked);
            assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, asked.intent.getAction());
            shadowOf(app.activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
            assertEquals("on", app.call("bioState"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    /**
     * Without a secure lock screen the state is "none", setBio asks nothing, and the page is told
     * 'none'.
     */
    @Test
    public void withoutASecureLockScreenTheLockCannotBeTurnedOn() throws Exception {
        AppHarness app = securePhone(false);
        assertEquals("none", app.call("bioState"));
        app.call("setBio", true);
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertEquals("none", app.call("bioState"));
        assertTrue(app.scripts().contains("window.__mhfBio&&window.__mhfBio('none',0)"));
    }
}
