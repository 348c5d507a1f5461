package ph.zennolix.calculatorvault.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.content.FileProvider;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A finger and a wait for tests: patterns, swipes, the next screen, background work. */
public final class Ui {
    private Ui() {
    }

    /** Draws the dots (digits 1-9, row by row) on the pattern view, through the window as a finger. */
    public static void drawPattern(Activity activity, View patternView, String dots) {
        int[] at = new int[2];
        patternView.getLocationInWindow(at);
        float cell = Math.min(patternView.getWidth(), patternView.getHeight()) / 3f;
        float left = at[0] + (patternView.getWidth() - 3 * cell) / 2f;
        float top = at[1] + (patternView.getHeight() - 3 * cell) / 2f;
        for (int i = 0; i <= dots.length(); i++) {
            int d = dots.charAt(Math.min(i, dots.length() - 1)) - '1';
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < dots.length() ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            long now = SystemClock.uptimeMillis();
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, left + cell * (d % 3 + 0.5f), top + cell * (d / 3 + 0.5f), 0));
        }
    }

    /** A finger moved right across the view, from and to x in its own pixels. */
    public static void swipe(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** Opens the screen the app just started, with the intent it started it with. */
    public static <T extends Activity> T next(Class<T> screen) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** FileProvider keeps the folders of its first use for good; each test has its own storage. */
    public static void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A finger held on the view past the long-press timeout, then lifted, as a user long-presses. */
    public static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
