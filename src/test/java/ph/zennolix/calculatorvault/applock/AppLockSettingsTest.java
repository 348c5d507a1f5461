package ph.zennolix.calculatorvault.applock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ph.zennolix.calculatorvault.applock.AppLockTest.*;
import static ph.zennolix.calculatorvault.applock.LockScreenTest.*;

import android.Manifest;
import android.app.*;
import android.bluetooth.BluetoothAdapter;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.*;
import android.view.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import ph.zennolix.calculatorvault.*;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.testing.Ui;


/** The app-lock settings as the lock screens and services read them; new apps; freeze; Wi-Fi and Bluetooth lock. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class AppLockSettingsTest {
    static final String GAME = "com.example.game";
    SharedPreferences prefs;
    Application app;
    Activity_AppLock_Setting settings;

    @Before
    public void setUp() {
        prefs = device();
        app = RuntimeEnvironment.getApplication();
        new AppLockManager(app).setLocked(MAIL, 1);
        prefs.edit().putBoolean("isPattern", true).putString("pattern", "1235").putString("password", "1234").commit();
        settings = Robolectric.buildActivity(Activity_AppLock_Setting.class).setup().get();
    }

    void choose(int row, int item) {
        settings.findViewById(row).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle(0);
    }

    static void unlock(Intent lockScreen) throws Exception {
        LockPatternActivity lock = open(LockPatternActivity.class, lockScreen);
        Ui.drawPattern(lock, lock.findViewById(R.id.patternView), "1235");
        assertTrue(lock.isFinishing());
    }

    /** A finger on the (square) pattern view at the dot 0-8. */
    static void touch(View view, int action, int dot) {
        float cell = view.getWidth() / 3f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, cell * (dot % 3 + .5f), cell * (dot / 3 + .5f), 0));
    }

    @Test
    public void theLockScreenFollowsLockTypeStealthVibrationAndSound() throws Exception {
        prefs.edit().putBoolean("isPattern", false).commit();
        choose(R.id.rl_LockType, 0);
        Intent create = shadowOf(settings).getNextStartedActivityForResult().intent;
        LockPatternActivity setup = open(LockPatternActivity.class, new Intent(create));
        Ui.drawPattern(setup, setup.findViewById(R.id.patternView), "2587");
        Ui.drawPattern(setup, setup.findViewById(R.id.patternView), "2587");
        setup.findViewById(R.id.confirm).performClick();
        shadowOf(settings).receiveResult(create, shadowOf(setup).getResultCode(), null);
        assertEquals("Pattern", text(settings, R.id.textView6));
        settings.findViewById(R.id.rl_stealth).performClick();
        settings.findViewById(R.id.rlVib).performClick();
        settings.findViewById(R.id.rlSound).performClick();

        LockPatternActivity lock = open(LockPatternActivity.class, front(accessibilityService(), MAIL));
        View pattern = lock.findViewById(R.id.patternView);
        shadowOf(lock.soundPool).notifyResourceLoaded(R.raw.click, true);
        touch(pattern, MotionEvent.ACTION_DOWN, 0);
        touch(pattern, MotionEvent.ACTION_MOVE, 1);
        assertTrue(shadowOf(lock.soundPool).wasResourcePlayed(R.raw.click));
        Bitmap drawn = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        pattern.draw(new Canvas(drawn));
        assertNotEquals(0, drawn.getPixel(50, 50)); // the first dot
        assertEquals("no path to the second dot", 0, drawn.getPixel(100, 50));
        touch(pattern, MotionEvent.ACTION_UP, 1);
        assertEquals(100, shadowOf(lock.vibrator).getMilliseconds());
    }

    @Test
    public void relockImmediatelyOrAfterTheScreenTurnsOff() throws Exception {
        WindowChangeDetectingService access = accessibilityService();
        unlock(front(access, MAIL));
        assertNull(front(access, MAIL));
        front(access, HOME);
        idle(500);
        unlock(front(access, MAIL));

        choose(R.id.rlRelock, 1);
        assertEquals("After screen turns off", text(settings, R.id.tvImmediately));
        front(access, HOME);
        idle(500);
        assertNull(front(access, MAIL));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertNotNull(front(access, MAIL));
        access.onDestroy(); // accessibility switched off: the polling service takes over
        assertEquals(MyAppLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver instanceof WindowChangeDetectingService.ScreenOffReceiver));

        MyAppLockService polling = pollingService();
        unlock(front(polling, MAIL));
        assertNull(front(polling, HOME));
        assertNull(front(polling, MAIL));
        ShadowPowerManager screen = shadowOf(app.getSystemService(PowerManager.class));
        screen.setIsInteractive(false);
        polling.checkTask.run();
        screen.setIsInteractive(true);
        assertNotNull(front(polling, MAIL));
    }

    /** As Android delivers it (Robolectric's manifest receivers drop the "package" data scheme). */
    void packageEvent(String action, boolean replacing) {
        new AppInstallReciever().onReceive(app, new Intent(action, Uri.parse("package:" + GAME)).putExtra(Intent.EXTRA_REPLACING, replacing));
        idle(1000);
    }

    @Test
    public void aNewAppIsOfferedForLockingAndAnUpdateKeepsItsLock() throws Exception {
        packageEvent(Intent.ACTION_PACKAGE_ADDED, false);
        assertNull(shadowOf(app).getNextStartedActivity());
        settings.findViewById(R.id.rlLockNew).performClick();
        install(GAME, "Game");
        packageEvent(Intent.ACTION_PACKAGE_ADDED, false);
        AddAppDialogActivity prompt = open(AddAppDialogActivity.class, shadowOf(app).getNextStartedActivity());
        assertEquals("Lock Game?", text(prompt, R.id.tvMessage));
        prompt.findViewById(R.id.btnYes).performClick();
        assertTrue(locked(GAME));

        packageEvent(Intent.ACTION_PACKAGE_REMOVED, true);
        packageEvent(Intent.ACTION_PACKAGE_ADDED, true);
        packageEvent(Intent.ACTION_PACKAGE_REPLACED, true);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(locked(GAME));
        packageEvent(Intent.ACTION_PACKAGE_REMOVED, false);
        assertFalse(locked(GAME));
    }

    @Test
    public void aFreezeStopsLockingUntilItsAlarmAndUninstallProtectionLocksTheInstaller() throws Exception {
        WindowChangeDetectingService access = accessibilityService();
        choose(R.id.rlFreeze, 1);
        assertTrue(text(settings, R.id.tvFreezeTime).startsWith("Disabled until "));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(System.currentTimeMillis() + 3600000, alarm.getTriggerAtMs(), 60000);
        assertNull(front(access, MAIL));
        alarms.fireAlarm(alarm);
        idle(0);
        assertFalse(prefs.getBoolean("isFrozen", true));
        unlock(front(access, MAIL));

        settings.findViewById(R.id.rlUninstallProtection).performClick();
        assertNotNull(front(access, "com.google.android.packageinstaller"));
        assertTrue(locked("com.google.android.packageinstaller"));
    }

    @Test
    public void wifiSwitchedOnWhileLockedAsksForThePatternAndStaysOffUntilThen() throws Exception {
        prefs.edit().putBoolean("wifiLock", true).commit();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        Intent on = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED);
        wifi.setWifiEnabled(true);
        app.sendBroadcast(on);
        idle(0);
        assertFalse(wifi.isWifiEnabled());
        idle(1000);
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertTrue(ask.getBooleanExtra("wifiLock", false));
        unlock(ask);
        assertTrue(wifi.isWifiEnabled());
        app.sendBroadcast(on);
        idle(1000);
        assertTrue(wifi.isWifiEnabled());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bluetoothAsksForThePasscodeOnceUntilItIsOn() throws Exception {
        prefs.edit().putBoolean("btLock", true).putBoolean("isPattern", false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        Intent turningOn = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON);
        app.sendBroadcast(turningOn);
        idle(1000);
        AppLockActivity lock = open(AppLockActivity.class, shadowOf(app).getNextStartedActivity());
        assertEquals("Bluetooth", text(lock, R.id.tvAppName));
        keys(lock, "1234");
        assertTrue(lock.isFinishing());
        assertTrue(bt.isEnabled());
        shadowOf(bt).setEnabled(false); // still turning on
        app.sendBroadcast(turningOn);
        idle(1000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
