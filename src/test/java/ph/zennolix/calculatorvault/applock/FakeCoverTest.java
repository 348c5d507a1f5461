/*
 * Robolectric tests for the fake crash cover. CoverActivity opens CoverTrialActivity for a
 * try-out, and only a full left-to-right swipe there ends with the isFakeCover preference set.
 * With that preference on, the lock screen shows a crash message that covers the pattern until it
 * is swiped away. setUp reuses IntruderTest's fixture and keeps the default preferences for the
 * checks. swipeAcross drags across the cover's button by a fraction of its width, so a full swipe
 * can be compared with a short one.
 */
package ph.zennolix.calculatorvault.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.testing.Ui;

/** The fake crash cover: set through its try-out, shown over the lock screen, passed by a swipe. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class FakeCoverTest {
    SharedPreferences prefs;

    @Before
    public void setUp() {
        new IntruderTest().setUp(); // the locked app "Mail" and the pattern 1236
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Drags from 2 px into button1 to a point the given fraction across its inner width, keeping 2
     * px off each edge; for a 300 px button and part 0.3 the end x is 2 + 296 * 0.3 = 90.8.
     */
    static View swipeAcross(Activity activity, float part) {
        View button = activity.findViewById(R.id.button1);
        shadowOf(Looper.getMainLooper()).idle(); // the threshold is taken once the button is laid out
        Ui.swipe(button, 2, 2 + (button.getWidth() - 4) * part);
        return button;
    }

    @Test
    public void coverSetInTheSettingsShowsOverTheLockScreenAndASwipePassesIt() {
        Robolectric.buildActivity(Activity_AppLock_Setting.class).setup().get().findViewById(R.id.rl_fakecover).performClick();
        CoverActivity cover = Ui.next(CoverActivity.class);
        cover.findViewById(R.id.flIcon1).performClick();
        ShadowActivity.IntentForResult trial = shadowOf(cover).getNextStartedActivityForResult();
        CoverTrialActivity tryOut = Robolectric.buildActivity(CoverTrialActivity.class, trial.intent).setup().get();
        // A full swipe ends the try-out, whose result carries the choice back.
        swipeAcross(tryOut, 1);
        assertTrue(tryOut.isFinishing());
        // The cover screen stores the setting and shows its tick only on receiving the try-out's
        // result.
        shadowOf(cover).receiveResult(trial.intent, shadowOf(tryOut).getResultCode(), null);
        assertTrue(prefs.getBoolean("isFakeCover", false));
        assertEquals(View.VISIBLE, cover.findViewById(R.id.ivTick1).getVisibility());

        LockPatternActivity lock = IntruderTest.lockScreen();
        TextView crash = lock.findViewById(R.id.textView1);
        // The message names the label of the package installed in setUp.
        assertEquals("Unfortunately, Mail has stopped", crash.getText().toString());
        View pattern = lock.findViewById(R.id.patternView);
        Ui.drawPattern(lock, pattern, "1236");
        assertFalse(lock.isFinishing()); // the cover takes the finger
        swipeAcross(lock, 1);
        // Once the swipe hides the crash text, the same pattern unlocks the app and removes its
        // package from the locked list.
        assertFalse(crash.isShown());
        Ui.drawPattern(lock, pattern, "1236");
        assertTrue(lock.isFinishing());
        assertFalse(MyAppLockService.lockedPackages.contains("com.example.mail"));
    }

    @Test
    public void aShortSwipeKeepsTheCoverAndATapHintsOnceThenGoesHome() {
        prefs.edit().putBoolean("isFakeCover", true).commit();
        LockPatternActivity lock = IntruderTest.lockScreen();
        // A swipe across 30% of the button is too short, so the crash text stays.
        View button = swipeAcross(lock, 0.3f);
        assertTrue(lock.findViewById(R.id.textView1).isShown());
        // The first tap only shows a hint; the second leaves the lock screen for the home screen.
        button.performClick();
        assertEquals("Swipe from left to right on button.", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        button.performClick();
        assertTrue(lock.isFinishing());
        assertTrue(shadowOf(lock).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // In create-pattern mode the cover views are absent from the layout, even with the
        // preference on.
        Intent create = new Intent(RuntimeEnvironment.getApplication(), LockPatternActivity.class);
        create.setAction(LockPatternActivity.createPatternAction);
        assertNull(Robolectric.buildActivity(LockPatternActivity.class, create).setup().get().findViewById(R.id.textView1));
    }

    @Test
    public void theTryOutWantsTheSwipeAndKeepsTheNightModeSetting() {
        // Night mode is set off first, so the test can check that opening the try-out does not
        // change it.
        prefs.edit().putBoolean("isNightMode", false).commit();
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        cover.findViewById(R.id.flIcon1).performClick();
        ShadowActivity.IntentForResult trial = shadowOf(cover).getNextStartedActivityForResult();
        CoverTrialActivity tryOut = Robolectric.buildActivity(CoverTrialActivity.class, trial.intent).setup().get();
        assertFalse(prefs.getBoolean("isNightMode", true));
        assertEquals(View.GONE, tryOut.findViewById(R.id.viewNightMode).getVisibility());
        tryOut.findViewById(R.id.button1).performClick();
        assertEquals("Swipe from left to right on button.", ShadowToast.getTextOfLatestToast());
        assertFalse(tryOut.isFinishing());
        // A cancelled try-out leaves the cover off.
        shadowOf(cover).receiveResult(trial.intent, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.getBoolean("isFakeCover", false));
    }
}
