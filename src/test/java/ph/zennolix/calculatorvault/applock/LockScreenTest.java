/*
 * Robolectric tests for how each of the two lock services brings up a lock screen.
 * MyAppLockService polls UsageStats on a timer, and WindowChangeDetectingService reacts to
 * accessibility window events. device, MAIL, CHAT, text and idle come from AppLockTest, and setUp
 * locks Mail through AppLockManager. pollingService cancels the service's timer so that each front
 * call runs a single check by hand. Both front overloads clear started activities first, so the
 * returned Intent is only what that one event started, or null. open asserts the Intent targets
 * the expected screen before building it, and keys taps the digit buttons.
 */
package ph.zennolix.calculatorvault.applock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ph.zennolix.calculatorvault.applock.AppLockTest.*;

import android.Manifest;
import android.app.*;
import android.app.usage.*;
import android.content.*;
import android.hardware.fingerprint.FingerprintManager;
import android.view.accessibility.AccessibilityEvent;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import ph.zennolix.calculatorvault.*;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.activity.ResetActivity;
import ph.zennolix.calculatorvault.testing.Ui;

/** Locked apps coming to the front: the pattern and passcode lock screens, on both lock services. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class LockScreenTest {
    /**
     * A third package, locked only in the passcode test, where it is used for the fingerprint
     * unlock.
     */
    static final String NOTES = "com.Example.Notes";
    /**
     * Time of the last faked usage event; static so that timestamps keep increasing across calls
     * and tests.
     */
    static long clock;
    SharedPreferences prefs;
    Application app;

    @Before
    public void setUp() {
        prefs = device();
        app = RuntimeEnvironment.getApplication();
        new AppLockManager(app).setLocked(MAIL, 1);
    }

    /** The polling service; the test ticks its timer. Its receiver needs an export flag (targetSdk 34). */
    static MyAppLockService pollingService() {
        // The flag is on only while the service is created, so its receiver registration is
        // checked without affecting other builds.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        MyAppLockService service = Robolectric.buildService(MyAppLockService.class).create().get();
        System.clearProperty("robolectric.validateReceiverExportFlags");
        // Stops the real timer; the tests call checkTask themselves, so no check runs between
        // steps.
        service.timer.cancel();
        return service;
    }

    /** The app comes to the front as UsageStats tells it; one tick of the timer. */
    static Intent front(MyAppLockService service, String packageName) {
        // Each event gets a time at least 1 ms after the previous one, otherwise one second before
        // now; two calls at now = 5000 with clock 0 give 4000 and then 4001.
        long t = clock = Math.max(System.currentTimeMillis() - 1000, clock + 1);
        ShadowUsageStatsManager usage = shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsageStatsManager.class));
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(packageName).setFirstTimeStamp(t).setLastTimeStamp(t).setLastTimeUsed(t).build());
        // Both usage stats and a foreground event are recorded, so the package shows up in
        // whichever of the two the service queries.
        usage.addEvent(packageName, t, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        service.checkTask.run();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static WindowChangeDetectingService accessibilityService() {
        WindowChangeDetectingService service = Robolectric.buildService(WindowChangeDetectingService.class).create().get();
        // The test connects the service itself before sending it any events.
        service.onServiceConnected();
        return service;
    }

    /** The app's window comes to the front, as accessibility tells it. */
    static Intent front(WindowChangeDetectingService service, String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        service.onAccessibilityEvent(event);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void keys(Activity screen, String digits) {
        int[] ids = {R.id.r0, R.id.r1, R.id.r2, R.id.r3, R.id.r4, R.id.r5, R.id.r6, R.id.r7, R.id.r8, R.id.r9};
        for (char c : digits.toCharArray()) {
            // c - '0' maps a digit character to its button, so '7' presses R.id.r7; only the
            // digits 0 to 9 are expected.
            screen.findViewById(ids[c - '0']).performClick();
        }
    }

    @Test
    public void theRightPatternLetsALockedAppThroughAndAWrongOneDoesNot() throws Exception {
        prefs.edit().putBoolean("isPattern", true).putString("pattern", "1235").putBoolean("startApplock", true).commit();
        MyAppLockService service = pollingService();
        // An app that is not locked brings up nothing.
        assertNull(front(service, CHAT));

        LockPatternActivity lock = open(LockPatternActivity.class, front(service, MAIL));
        assertEquals(LockPatternActivity.checkAction, lock.getIntent().getAction());
        // The app label is filled in asynchronously.
        Ui.waitFor(() -> text(lock, R.id.tvAppName).equals("Mail"));
        Ui.drawPattern(lock, lock.findViewById(R.id.patternView), "1478");
        assertEquals(lock.getString(R.string.msg_try_again), text(lock, R.id.info));
        assertFalse(lock.isFinishing());
        Ui.drawPattern(lock, lock.findViewById(R.id.patternView), "1235");
        assertTrue(lock.isFinishing());
        // Once Mail is unlocked, the next tick does not lock it again.
        assertNull(front(service, MAIL));
        new AppLockManager(app).setLocked(CHAT, 1);
        app.sendBroadcast(new Intent(AppHelper.refreshAction)); // as the app list does on leaving
        // Lets the broadcast reach the service before the next tick.
        idle(0);
        assertNotNull(front(service, CHAT));

        lock.findViewById(R.id.forgot).performClick();
        Intent reset = shadowOf(app).getNextStartedActivity();
        assertEquals(ResetActivity.class.getName(), reset.getComponent().getClassName());
        assertTrue(reset.getBooleanExtra("isFromReset", false));

        service.onDestroy(); // killed: it asks to be started again
        idle(0);
        // The restart request is checked through the next started service.
        assertEquals(MyAppLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theRightPasscodeOrAFingerprintLetsALockedAppThrough() throws Exception {
        Activity_AppLock_Setting settings = Robolectric.buildActivity(Activity_AppLock_Setting.class).setup().get();
        settings.findViewById(R.id.rl_changePassword).performClick();
        Intent set = shadowOf(settings).getNextStartedActivityForResult().intent;
        SetAppPasscodeActivity setter = open(SetAppPasscodeActivity.class, set);
        keys(setter, "1234");
        assertEquals("Confirm Passcode", text(setter, R.id.lock_textView1));
        keys(setter, "5678");
        assertEquals("Wrong Match", text(setter, R.id.lock_textView1));
        assertNull(prefs.getString("password", null));
        // After the mismatch, the keys 1, 5, delete, 2, 3, 4 enter 1234 (the delete removes the
        // 5), and that entry completes the setting.
        keys(setter, "15");
        setter.findViewById(R.id.rDelete).performClick();
        keys(setter, "234");
        assertTrue(setter.isFinishing());
        assertEquals("1234", prefs.getString("password", null));
        shadowOf(settings).receiveResult(set, shadowOf(setter).getResultCode(), shadowOf(setter).getResultIntent());
        // Saving a passcode switches the lock type from pattern to passcode.
        assertFalse(prefs.getBoolean("isPattern", true));

        new AppLockManager(app).setLocked(NOTES, 1);
        WindowChangeDetectingService service = accessibilityService();
        assertNull(front(service, CHAT));
        AppLockActivity lock = open(AppLockActivity.class, front(service, MAIL));
        assertEquals("Mail", text(lock, R.id.tvAppName));
        keys(lock, "1111");
        assertEquals("Wrong Passcode", text(lock, R.id.lock_textView1));
        assertFalse(lock.isFinishing());
        keys(lock, "1234");
        assertTrue(lock.isFinishing());
        // Unlocking removes Mail from the service's locked list, so it is not locked again on its
        // next appearance.
        assertFalse(WindowChangeDetectingService.lockedPackages.contains(MAIL));
        assertNull(front(service, MAIL));

        // The fingerprint unlock is tried with the preference on, detected hardware with one
        // enrolled print, a secure keyguard and the permission granted.
        prefs.edit().putBoolean("isFinger", true).commit();
        ShadowFingerprintManager finger = Shadow.extract(app.getSystemService(FingerprintManager.class));
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        lock = open(AppLockActivity.class, front(service, NOTES));
        // A failed reading keeps the lock screen open; a successful one finishes it.
        finger.authenticationFails();
        assertFalse(lock.isFinishing());
        finger.authenticationSucceeds();
        assertTrue(lock.isFinishing());
    }

    @Test
    public void aNewPasscodeIsNotShownOnScreen() {
        SetAppPasscodeActivity setter = Robolectric.buildActivity(SetAppPasscodeActivity.class).setup().get();
        keys(setter, "2580");
        keys(setter, "2580");
        assertTrue(setter.isFinishing());
        assertEquals("2580", prefs.getString("password", null));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Applock Password Set"));
        // The toast confirms the setting without repeating the passcode.
        assertFalse(ShadowToast.getTextOfLatestToast().contains("2580"));
    }

    @Test
    public void aWindowChangeWithoutAPackageNameIsPassedOver() {
        WindowChangeDetectingService service = accessibilityService();
        // An event without a package starts nothing, and the service still handles the next event.
        assertNull(front(service, null));
        assertNotNull(front(service, MAIL));
    }

    @Test
    public void theAccessibilityServiceStopsWatchingTheScreenWhenDestroyed() {
        WindowChangeDetectingService service = accessibilityService();
        // Connecting registers a screen-off receiver, and onDestroy is expected to unregister it.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        service.onDestroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
    }
}
