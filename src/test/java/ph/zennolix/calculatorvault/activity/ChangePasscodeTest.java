/*
 * Checks the change-passcode screen reached from the settings row. change fills the old, new and
 * repeat fields and clicks save, after which the tests read the stored pwd preference and what the
 * calculator opens. A successful change finishes the screen, and afterward only the new code opens
 * the vault. A wrong current code or unequal new codes each raise a toast and leave pwd as it was.
 */
package ph.zennolix.calculatorvault.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ph.zennolix.calculatorvault.activity.CalculatorTest.calculator;
import static ph.zennolix.calculatorvault.activity.CalculatorTest.next;
import static ph.zennolix.calculatorvault.activity.CalculatorTest.prefs;
import static ph.zennolix.calculatorvault.activity.CalculatorTest.press;
import static ph.zennolix.calculatorvault.activity.CalculatorTest.type;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ph.zennolix.calculatorvault.R;

/** Change passcode, from the settings' row. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasscodeTest {

    /**
     * Fields are filled in the order old, new, repeat before rlSave is clicked, and all checking
     * is left to the screen.
     */
    private static void change(Activity change, String old, String pwd, String repeat) {
        type(change, R.id.old_pwd, old);
        type(change, R.id.new_pwd, pwd);
        type(change, R.id.repeat_pwd, repeat);
        change.findViewById(R.id.rlSave).performClick();
    }

    @Test
    public void settingsRowChangesThePasscodeAndTheCalculatorOpensOnTheNewOneOnly() {
        prefs().edit().putString("pwd", "1234").putBoolean("isset", true).commit();
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.rl_changePassword).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(ChangePasscodeActivity.class.getName(), intent.getComponent().getClassName());

        Activity change = Robolectric.buildActivity(ChangePasscodeActivity.class, intent).setup().get();
        change(change, "1234", "5678", "5678");
        assertTrue(change.isFinishing());
        // A fresh calculator reads the changed pwd: 1234= now only calculates, while 5678= starts
        // the vault.
        Activity calc = calculator();
        press(calc, "1234=");
        assertNull(next(calc));
        press(calc, "C5678=");
        assertEquals(MainActivity.class.getName(), next(calc));
    }

    @Test
    public void wrongCurrentOrUnequalNewPasscodeIsRefused() {
        prefs().edit().putString("pwd", "1234").commit();
        Activity change = Robolectric.buildActivity(ChangePasscodeActivity.class).setup().get();
        change(change, "9999", "5678", "5678");
        assertEquals("Please Enter valid old Password.", ShadowToast.getTextOfLatestToast());
        change(change, "1234", "5678", "8765");
        assertEquals("Repeat password did not matched.", ShadowToast.getTextOfLatestToast());
        // Both refusals leave the stored passcode untouched and the screen open.
        assertEquals("1234", prefs().getString("pwd", null));
        assertFalse(change.isFinishing());
    }
}
