/*
 * Checks that each settings row changes its stored preference or opens its screen, page or dialog,
 * and that the screen using the setting then behaves to match. Helpers from VaultGuardsTest and
 * VaultHomeTest supply the vault, the accelerometer, a decoy app, face-down events and the intents
 * that were started. openSettings follows the lifecycle order of leaving the vault for settings,
 * and one test plays the return the other way round. The After method lets any pending close timer
 * fire so it cannot act during the next test.
 */
package ph.zennolix.calculatorvault.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ph.zennolix.calculatorvault.activity.VaultGuardsTest.addAccelerometer;
import static ph.zennolix.calculatorvault.activity.VaultGuardsTest.faceDown;
import static ph.zennolix.calculatorvault.activity.VaultGuardsTest.installDecoy;
import static ph.zennolix.calculatorvault.activity.VaultGuardsTest.type;
import static ph.zennolix.calculatorvault.activity.VaultHomeTest.next;
import static ph.zennolix.calculatorvault.activity.VaultHomeTest.openVault;
import static ph.zennolix.calculatorvault.activity.VaultHomeTest.prefs;
import static ph.zennolix.calculatorvault.activity.VaultHomeTest.started;
import static ph.zennolix.calculatorvault.activity.VaultHomeTest.tap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.applock.Activity_AppLock_Setting;
import ph.zennolix.calculatorvault.deviceadmin.MyAdmin;

/** Settings: each setting changed here and then seen by the screen that uses it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** A screen's close timer fires a second after it stops: let it fire here, not in the next test. */
    @After
    public void letCloseTimersFire() throws InterruptedException {
        VaultGuardsTest.afterCloseCheck();
    }

    /**
     * The Robolectric application, used to add sensors, grant permissions and reach system
     * services.
     */
    Application app = RuntimeEnvironment.getApplication();


    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The settings screen as the vault's settings button opens it. */
    ActivityController<SettingActivity> openSettings(ActivityController<MainActivity> vault) {
        // The vault is paused before settings is set up and stopped only afterwards, the order in
        // which one activity hands over to another, so the vault's pause and stop handling runs in
        // that sequence.
        tap(vault.get(), R.id.btnSetting);
        vault.pause();
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, next()).setup();
        vault.stop();
        return settings;
    }

    @Test
    public void equalsOffOpensTheVaultFromThePasscodeAlone() {
        ActivityController<SettingActivity> settings = openSettings(openVault());
        // Tapping the equals row turns IsNeedEqual off; its default, as read here, is true.
        tap(settings.get(), R.id.rlEqual);
        assertFalse(prefs().getBoolean("IsNeedEqual", true));

        Activity_Calculator calc = Robolectric.buildActivity(Activity_Calculator.class).setup().get();
        // Digits only, with no equals key, so the vault has to start from the passcode alone.
        for (int id : new int[]{R.id.char1, R.id.char2, R.id.char3, R.id.char4}) {
            calc.findViewById(id).performClick();
        }
        assertEquals(MainActivity.class.getName(), started());
    }

    @Test
    public void nightModeAndTheChosenFaceDownAppAreWhatTheVaultDoesOnReturn() {
        addAccelerometer(app);
        installDecoy(app);
        ActivityController<MainActivity> vault = openVault();
        ActivityController<SettingActivity> settings = openSettings(vault);
        // Night mode and face-down are switched on, and then the face-down action row opens the
        // action list.
        tap(settings.get(), R.id.rlNightMode);
        tap(settings.get(), R.id.rlFaceDown);
        tap(settings.get(), R.id.rlFaceDownAction);
        ShadowLooper.idleMainLooper();
        // Item 1 of the action list opens a dialog of installed apps; the decoy's row is found by
        // package name and clicked, and selectedPos then holds 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ListView apps = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvApp);
        for (int i = 0; i < apps.getCount(); i++) {
            if ("com.example.decoy".equals(((ApplicationInfo) apps.getItemAtPosition(i)).packageName)) {
                apps.performItemClick(apps.getAdapter().getView(i, null, apps), i, i);
            }
        }
        assertEquals(1, prefs().getInt("selectedPos", 0));
        // The return to the vault follows lifecycle order: settings pauses, the vault restarts and
        // resumes, and then settings stops.
        tap(settings.get(), R.id.rlBack);
        settings.pause();
        vault.restart().resume();
        settings.stop();

        assertEquals(View.VISIBLE, vault.get().findViewById(R.id.viewNightMode).getVisibility());
        // Turning the phone face down in the vault now starts the decoy app chosen above, and
        // night mode's view is shown.
        faceDown(vault.get());
        assertEquals("com.example.decoy", next().getComponent().getPackageName());
    }

    @Test
    public void aWebsiteIsTakenOnlyWhenItIsAnAddress() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Action 2 asks for a website address in a dialog.
        settings.onActionChosen(2);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Text that is not an address is refused with a toast, and the dialog stays open.
        type(dialog, "not an address");
        assertEquals("INVALID URL", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        type(dialog, "example.org");
        assertFalse(dialog.isShowing());
        assertEquals(2, prefs().getInt("selectedPos", 0));
        assertEquals("http://example.org", prefs().getString("URL_Name", null));
        assertTrue(text(settings, R.id.tvFDAction).endsWith("http://example.org"));
    }

    @Test
    public void faceDownStopsWhenTurnedOffOrWhenSettingsIsLeft() {
        addAccelerometer(app);
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        tap(settings.get(), R.id.rlFaceDown);
        // Two taps turn face-down on and then off, so a face-down event afterwards starts nothing.
        tap(settings.get(), R.id.rlFaceDown);
        assertFalse(prefs().getBoolean("faceDown", true));
        faceDown(app);
        assertNull(next());

        tap(settings.get(), R.id.rlFaceDown);
        // Turned on again, face-down still starts nothing once settings has paused and stopped.
        settings.pause().stop();
        faceDown(app);
        assertNull(next());
    }

    @Test
    public void theFingerprintRowSaysWhyItIsOffOrTogglesTheSetting() {
        shadowOf(app).grantPermissions("android.permission.USE_FINGERPRINT");
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // With hardware present but no enrolled fingerprint, the row only shows a toast explaining
        // why it is off.
        tap(settings, R.id.rlFingerMode);
        assertEquals("Please set atLeast one fingerprint on your phone", ShadowToast.getTextOfLatestToast());

        fingerprints.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        // After one print is enrolled and the keyguard is secured, a new settings screen is built
        // to read that state, and the tap turns isFinger on.
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        tap(settings, R.id.rlFingerMode);
        assertTrue(prefs().getBoolean("isFinger", false));
    }

    @Test
    public void theRecoveryMailIsStoredAndShown() {
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        tap(settings.get(), R.id.rl_recovery);
        // The recovery row starts SetEmailActivity for a result, and that intent is used to build
        // the screen.
        Intent asked = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        SetEmailActivity mail = Robolectric.buildActivity(SetEmailActivity.class, asked).setup().get();
        EditText field = (EditText) mail.findViewById(R.id.et_email);
        field.setText("nobody at example");
        // An address that is not an email keeps the screen open; a valid one is stored in regEmail
        // and finishes the screen.
        mail.findViewById(R.id.btnSave).performClick();
        assertFalse(mail.isFinishing());
        field.setText("me@example.org");
        mail.findViewById(R.id.btnSave).performClick();
        assertTrue(mail.isFinishing());
        assertEquals("me@example.org", prefs().getString("regEmail", null));
        // The result is handed back by hand, after which settings shows the stored address.
        shadowOf(settings.get()).receiveResult(asked, shadowOf(mail).getResultCode(), null);
        assertEquals("me@example.org", text(settings.get(), R.id.textView5));
    }

    @Test
    public void eachRowOpensItsScreenItsPageOrItsDialog() {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The interval row shows 3 sec by default; picking item 3 stores 8 and shows 8 sec.
        assertEquals("3 sec", text(settings, R.id.tvIntervalTime));
        tap(settings, R.id.rl_interval);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(8, prefs().getInt("interval", 0));
        assertEquals("8 sec", text(settings, R.id.tvIntervalTime));

        tap(settings, R.id.rl_changePassword);
        assertEquals(ChangePasscodeActivity.class.getName(), started());
        tap(settings, R.id.btnApplocksettings);
        assertEquals(Activity_AppLock_Setting.class.getName(), started());
        tap(settings, R.id.rl_policy);
        // The privacy and rate rows open intents whose data is the page address, and the rate link
        // carries the app's own package name.
        assertEquals("http://vaultapp.example/privacy.html", next().getDataString());
        tap(settings, R.id.rl_rateApp);
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), next().getDataString());
        tap(settings, R.id.rlHint);
        assertEquals("Forgot Password?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        tap(settings, R.id.rl_uninstall_protection);
        // Opening uninstall protection clears isNew, whose default as read here is true.
        assertFalse(prefs().getBoolean("isNew", true));
        Activity protection = Robolectric.buildActivity(UninstallProtectionActivity.class, next()).setup().get();
        // Activate asks the system to add MyAdmin as a device admin.
        tap(protection, R.id.btnActivate);
        Intent admin = next();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        assertEquals(new ComponentName(app, MyAdmin.class), admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    }

    @Test
    public void faceDownActsAgainWhenSettingsComesBack() {
        addAccelerometer(app);
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        tap(settings.get(), R.id.rlFaceDown);
        faceDown(app);
        assertTrue(next().hasCategory(Intent.CATEGORY_HOME));
        // After a full pause, stop, restart and resume brings settings back, face-down must again
        // send the phone to the home screen.
        settings.pause().stop().restart().resume();
        faceDown(app);
        Intent again = next();
        assertTrue(again != null && again.hasCategory(Intent.CATEGORY_HOME));
    }
}
