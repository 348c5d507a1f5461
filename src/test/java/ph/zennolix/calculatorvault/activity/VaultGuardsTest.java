package ph.zennolix.calculatorvault.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ph.zennolix.calculatorvault.activity.VaultHomeTest.next;
import static ph.zennolix.calculatorvault.activity.VaultHomeTest.openVault;
import static ph.zennolix.calculatorvault.activity.VaultHomeTest.prefs;
import static ph.zennolix.calculatorvault.activity.VaultHomeTest.started;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import ph.zennolix.calculatorvault.R;

/** The vault's guards: leaving, a call or screen-off close it; the re-lock; face down. */
@RunWith(RobolectricTestRunner.class)
public class VaultGuardsTest {

    /** A screen's close timer fires a second after it stops: let it fire here, not in the next test. */
    @After
    public void letCloseTimersFire() throws InterruptedException {
        afterCloseCheck();
    }

    Application app = RuntimeEnvironment.getApplication();


    /** Waits out the vault's one-second close check (a java.util.Timer) and runs what it posted. */
    static void afterCloseCheck() throws InterruptedException {
        Thread.sleep(1600);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void screenOffClosesTheVaultScreensAndReturnsToTheCalculator() throws Exception {
        ActivityController<MainActivity> vault = openVault();
        VaultHomeTest.tap(vault.get(), R.id.btnSetting);
        vault.pause();
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, next()).setup();
        vault.stop();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        settings.pause().stop();
        afterCloseCheck();
        assertTrue(vault.get().isFinishing());
        assertTrue(settings.get().isFinishing());
        assertEquals(Activity_Calculator.class.getName(), started());
    }

    @Test
    public void aCallOrAnotherAppInFrontClosesTheVault() throws Exception {
        ActivityController<MainActivity> vault = openVault();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        vault.pause().stop();
        afterCloseCheck();
        assertTrue(vault.get().isFinishing());

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        ActivityController<MainActivity> again = openVault();
        inFront("com.example.other");
        again.pause().stop();
        afterCloseCheck();
        assertTrue(again.get().isFinishing());
    }

    void inFront(String packageName) {
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(packageName, 1, new String[]{packageName});
        other.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(other));
    }

    @Test
    public void comingBackAfterAwayAsksForThePasscode() {
        ActivityController<MainActivity> vault = openVault();
        vault.pause().stop();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        vault.restart().resume();
        AlertDialog lock = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(lock.isShowing());
        type(lock, "9999");
        assertTrue(lock.isShowing());
        type(lock, "1234");
        assertFalse(lock.isShowing());
        assertFalse(vault.get().isFinishing());

        vault.pause().stop();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        vault.restart().resume();
        lock = ShadowAlertDialog.getLatestAlertDialog();
        type(lock, "1111");
        type(lock, "2222");
        assertFalse(lock.isShowing());
        assertTrue(vault.get().isFinishing());
        assertEquals(Activity_Calculator.class.getName(), started());
    }

    /** Types into the dialog's text field and presses OK. */
    static void type(AlertDialog dialog, String text) {
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void faceDown(Context context) {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0f, 0.2f, -9.6f}).setTimestamp(1).build());
    }

    static void addAccelerometer(Context context) {
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** A launchable app, as the face-down app picker lists them. */
    static void installDecoy(Context context) {
        ComponentName main = new ComponentName("com.example.decoy", "com.example.decoy.Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    @Test
    public void faceDownGoesHomeThenOpensTheChosenAppThenThePageAndCleansTheExportFolder() throws Exception {
        addAccelerometer(app);
        installDecoy(app);
        prefs().edit().putBoolean("faceDown", true).putInt("selectedPos", 0)
                .putString("Package_Name", "com.example.decoy").putString("URL_Name", "http://example.org/news").commit();
        ActivityController<MainActivity> vault = openVault();
        File exported = new File(Environment.getExternalStorageDirectory() + "/" + app.getString(R.string.app_name), "shared.jpg");
        exported.getParentFile().mkdirs();
        assertTrue(exported.createNewFile());

        faceDown(vault.get());
        assertTrue(next().hasCategory(Intent.CATEGORY_HOME));
        inFront("com.android.launcher");
        vault.pause().stop();
        afterCloseCheck();
        assertFalse("a face-down leave keeps the vault", vault.get().isFinishing());
        inFront(app.getPackageName());
        prefs().edit().putInt("selectedPos", 1).commit();
        vault.restart().resume();
        assertFalse(exported.exists());

        faceDown(vault.get());
        assertEquals("com.example.decoy", next().getComponent().getPackageName());
        prefs().edit().putInt("selectedPos", 2).commit();
        vault.pause().stop().restart().resume();

        faceDown(vault.get());
        Intent page = next();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://example.org/news", page.getDataString());
        assertNull(next());
    }
}
