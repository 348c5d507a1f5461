/*
 * Exercises the calculator that hides the vault, and the first-run setup screen, with the default
 * shared preferences as state that each test seeds before it builds an activity. The press helper
 * maps key characters to button ids and clicks them in order, while next and text read what an
 * activity started or shows. The tests cover the passcode opening the vault with or without '=',
 * fingerprint unlock, the key sound, the order of operations, and the setup panels, question list
 * and account picker.
 */
package ph.zennolix.calculatorvault.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import ph.zennolix.calculatorvault.R;

/** The calculator disguise, and the first-run setup's rules (StartTest holds the setup's job). */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    /**
     * Default shared preferences of the Robolectric application; tests write keys such as pwd,
     * isset and IsNeedEqual here before building the activity that reads them.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Built with no intent through setup, so the calculator sees whatever preferences the test
     * wrote beforehand.
     */
    static Activity_Calculator calculator() {
        return Robolectric.buildActivity(Activity_Calculator.class).setup().get();
    }

    /** Clicks calculator keys: digits . + - * / = , '<' delete, 'C' reset. */
    static void press(Activity calc, String keys) {
        // A character's index in names picks the id at the same index in ids, so both must keep
        // the same order; for example '=' is index 15 and maps to equal_btn. A character that is
        // not in names gives index -1 and throws ArrayIndexOutOfBoundsException.
        String names = "0123456789.+-*/=<C";
        int[] ids = {R.id.char0, R.id.char1, R.id.char2, R.id.char3, R.id.char4, R.id.char5, R.id.char6,
                R.id.char7, R.id.char8, R.id.char9, R.id.point_btn, R.id.plus_btn, R.id.minus_btn,
                R.id.multiply_btn, R.id.divide_btn, R.id.equal_btn, R.id.del_btn, R.id.reset_btn};
        for (char key : keys.toCharArray()) {
            calc.findViewById(ids[names.indexOf(key)]).performClick();
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Class name of the next activity started, or null. */
    static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started; getNextStartedActivity consumes the intent, so a
        // second call sees the following one or null.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void laterLaunchGoesToTheCalculatorWhereThePasscodeOpensTheVault() {
        // isset marks setup as done, so the launch intent is expected to forward straight to the
        // calculator and finish the start screen.
        prefs().edit().putString("pwd", "1234").putBoolean("isset", true).commit();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity start = Robolectric.buildActivity(Activity_Start.class, launch).setup().get();
        Intent toCalculator = shadowOf(start).getNextStartedActivity();
        assertEquals(Activity_Calculator.class.getName(), toCalculator.getComponent().getClassName());
        assertTrue(start.isFinishing());

        Activity calc = Robolectric.buildActivity(Activity_Calculator.class, toCalculator).setup().get();
        press(calc, "1234=");
        assertEquals(MainActivity.class.getName(), next(calc));
        assertTrue(calc.isFinishing());
    }

    @Test
    public void keysCalculateInTurnDeleteAndReset() {
        prefs().edit().putString("pwd", "1234").commit();
        Activity calc = calculator();
        // Keys are worked left to right with no precedence: 1.5*4 = 6, 6-1 = 5, 5/2 = 2.5, 2.5+0.5
        // = 3, and the temp line keeps the last operation, 2.5+0.5.
        press(calc, "1.5*4-1/2+0.5=");
        assertEquals("3", text(calc, R.id.ans_edittext));
        assertEquals("2.5+0.5", text(calc, R.id.tvTempText));
        press(calc, "C");
        assertEquals("", text(calc, R.id.ans_edittext));
        assertEquals("", text(calc, R.id.tvTempText));
        // '<' removes the last digit, so 12 becomes 1.
        press(calc, "12<");
        assertEquals("1", text(calc, R.id.ans_edittext));
    }

    @Test
    public void passcodeNeedsEqualByDefaultOpensAtOnceWithoutItAndAWrongCodeIsANumber() {
        prefs().edit().putString("pwd", "1234").commit();
        Activity calc = calculator();
        // A wrong code followed by '=' is only calculated and shown as the number 4321, and
        // nothing is started.
        press(calc, "4321=");
        assertNull(next(calc));
        assertEquals("4321", text(calc, R.id.ans_edittext));
        // With the default setting, the right code without '=' does not open the vault and the
        // calculator stays open.
        press(calc, "C1234");
        assertNull(next(calc));
        assertFalse(calc.isFinishing());

        // With IsNeedEqual off, the vault opens as soon as the last digit of the passcode is
        // typed.
        prefs().edit().putBoolean("IsNeedEqual", false).commit();
        Activity quick = calculator();
        press(quick, "1234");
        assertEquals(MainActivity.class.getName(), next(quick));
    }

    @Test
    public void fingerprintOpensTheVaultAndARejectedFingerVibrates() {
        prefs().edit().putString("pwd", "1234").putBoolean("isFinger", true).commit();
        Application app = RuntimeEnvironment.getApplication();
        // Permission, detected hardware, one enrolled print and a secure keyguard are all set
        // before the calculator is built.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        Activity calc = calculator();

        fingerprints.authenticationFails();
        // A rejected finger is expected to vibrate for 100 ms and start nothing; a later accepted
        // finger opens the vault.
        assertEquals(100, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        assertNull(next(calc));
        fingerprints.authenticationSucceeds();
        assertEquals(MainActivity.class.getName(), next(calc));
    }

    @Test
    public void keysClickWithTheSoundSetting() {
        prefs().edit().putBoolean("calsound", true).commit();
        Activity_Calculator calc = calculator();
        // The click sound is marked as loaded in the shadow sound pool first, so the key press has
        // a resource to play.
        shadowOf(calc.soundPool).notifyResourceLoaded(R.raw.click, true);
        press(calc, "7");
        assertTrue(shadowOf(calc.soundPool).wasResourcePlayed(R.raw.click));
    }

    @Test
    public void setupRefusesUnequalPasswordsAndBackStepsOnePanel() {
        Activity start = Robolectric.buildActivity(Activity_Start.class).setup().get();
        type(start, R.id.new_pwd, "1234");
        type(start, R.id.repeat_pwd, "4321");
        start.findViewById(R.id.create_btn).performClick();
        // Runs queued main-looper work so the mismatch message is on screen before shows looks for
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(start.getWindow().getDecorView(), "Both Password Not Matched!"));
        assertEquals(View.VISIBLE, start.findViewById(R.id.llOp1).getVisibility());
        assertEquals(View.GONE, start.findViewById(R.id.llOp2).getVisibility());

        type(start, R.id.repeat_pwd, "1234");
        start.findViewById(R.id.create_btn).performClick();
        type(start, R.id.et_que, "Q?");
        type(start, R.id.et_ans, "A");
        start.findViewById(R.id.save_btn).performClick();
        // After the question is saved, each back press steps one panel back, from the third to the
        // second and then from the second to the first.
        start.onBackPressed();
        assertEquals(View.GONE, start.findViewById(R.id.llOp1).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.llOp2).getVisibility());
        assertEquals(View.GONE, start.findViewById(R.id.llOp3).getVisibility());
        start.onBackPressed();
        assertEquals(View.VISIBLE, start.findViewById(R.id.llOp1).getVisibility());
        assertEquals(View.GONE, start.findViewById(R.id.llOp2).getVisibility());
    }

    @Test
    public void setupPicksTheQuestionFromTheListAndTheEmailFromTheAccounts() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Two accounts are added, but only the one whose name is an email address is expected in
        // the picker, so its list has one row.
        shadowOf(AccountManager.get(app)).addAccount(new Account("Phone", "com.example.local"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.example"));
        Activity start = Robolectric.buildActivity(Activity_Start.class).setup().get();

        start.findViewById(R.id.btn_que).performClick();
        // Item 1 of the question list is expected to be the nickname question.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("What is my nickname?", text(start, R.id.et_que));
        start.findViewById(R.id.btn_emaildialog).performClick();
        AlertDialog accounts = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(1, accounts.getListView().getAdapter().getCount());
        shadowOf(accounts).clickOnItem(0);
        assertEquals("me@example.com", text(start, R.id.et_email));
    }

    /**
     * Searches the view tree depth first for a TextView whose text equals the given text exactly.
     * A match counts only if that view is shown, and a hidden match returns false at once without
     * checking the remaining views.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aSecondOperatorKeyOnlyChangesTheOperator() {
        prefs().edit().putString("pwd", "1234").commit();
        Activity calc = calculator();
        // A second operator key replaces the first instead of adding an empty operand: 6**2 works
        // as 6*2 = 12, and 8/+2 works as 8+2 = 10.
        press(calc, "6**2=");
        assertEquals("12", text(calc, R.id.ans_edittext));
        press(calc, "C8/+2=");
        assertEquals("10", text(calc, R.id.ans_edittext));
    }
}
