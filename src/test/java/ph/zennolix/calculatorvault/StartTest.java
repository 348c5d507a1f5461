/*
 * Robolectric tests start the app the way the launcher does and check the first-run setup.
 * launch() resolves the package's launch intent to its activity class and builds that activity.
 * The setup is split into three panels, llOp1 to llOp3, and only the first is visible at the
 * start. The second test fills the password, security question and email steps in order, then
 * checks the default SharedPreferences and the activity started next. Native graphics mode lets
 * the first test draw the real view tree into a bitmap.
 */
package ph.zennolix.calculatorvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ph.zennolix.calculatorvault.activity.Activity_Calculator;

/** The app's start: Android opens the MAIN/LAUNCHER activity, a first run shows the setup. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /** Starts the launcher activity as Android would and saves what it shows as target/start.png. */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's MAIN/LAUNCHER entry, so the test follows
        // whichever activity is declared there. It is null if none is declared.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the declared class is not an Activity.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, launch).setup().get();
    }

    @Test
    public void firstRunShowsTheSetupAndSavesAScreenshot() throws Exception {
        Activity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llOp1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llOp2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llOp3).getVisibility());

        // The decor view must be measured and laid out at an exact 480x800 before draw, or it has
        // no size to paint into the same-sized bitmap.
        View root = activity.getWindow().getDecorView().getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The target directory is created relative to the working directory; PNG is lossless, so
        // the quality argument of 100 does not change the output.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void finishingTheSetupStoresItAndOpensTheCalculator() throws Exception {
        Activity activity = launch();
        // The steps must run in order: create takes the password typed twice, save takes the
        // question and answer, and only then is the third panel shown for the email.
        type(activity, R.id.new_pwd, "1234");
        type(activity, R.id.repeat_pwd, "1234");
        activity.findViewById(R.id.create_btn).performClick();
        type(activity, R.id.et_que, "What is my nickname?");
        type(activity, R.id.et_ans, "Ace");
        activity.findViewById(R.id.save_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llOp3).getVisibility());
        type(activity, R.id.et_email, "me@example.com");
        activity.findViewById(R.id.finish).performClick();

        // Each entered value must be stored under its own key, along with the isset flag that
        // marks the setup as done.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("1234", prefs.getString("pwd", null));
        assertEquals("What is my nickname?", prefs.getString("que", null));
        assertEquals("Ace", prefs.getString("ans", null));
        assertEquals("me@example.com", prefs.getString("regEmail", null));
        assertTrue(prefs.getBoolean("isset", false));
        // Finishing the setup starts the calculator and closes the setup activity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_Calculator.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
