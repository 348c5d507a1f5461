package ph.zennolix.calculatorvault;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import java.util.HashSet;

import ph.zennolix.calculatorvault.activity.Activity_Calculator;

/**
 * The vault's re-lock. It watches the app's screens and remembers when the last one went to the
 * background. When a vault screen comes back after at least {@link ActionConfig#lockAfterSeconds}
 * away, the lock callback is asked to lock, and {@link #showLock(Activity)} asks for the calculator
 * passcode (the "pwd" preference) before the vault can be used again. After
 * {@link ActionConfig#maxAttempts} wrong passcodes, or Cancel, the vault screen closes and the
 * calculator opens instead.
 */
public class AppLockManager2 {

    /** When the re-lock asks again, and how many wrong passcodes it takes before it gives up. */
    public static class ActionConfig {
        /**
         * Seconds away before a return locks. 0 locks on every return, and that is also the value
         * used while no config is set.
         */
        final int lockAfterSeconds;
        final int maxAttempts;

        public ActionConfig(int lockAfterSeconds, int maxAttempts) {
            this.lockAfterSeconds = lockAfterSeconds;
            this.maxAttempts = maxAttempts;
        }
    }

    public interface LockCallback {
        void onUnlock();

        void onLockRequested();

        void onCancel();
    }

    private static ActionConfig actionConfig;
    private static LockCallback lockCallback;
    /** The application whose screens are watched. */
    private static Application watchedApp;
    /** The app's screens that are started (visible); empty while the app is in the background. */
    private static final HashSet<Activity> startedScreens = new HashSet<>();
    private static boolean inBackground;
    private static long backgroundSince;
    /** Set when the vault came back after long enough away, cleared by the right passcode. */
    private static boolean locked;
    private static AlertDialog lockDialog;
    private static Activity lockActivity;
    private static int failedAttempts;

    public static void setActionConfig(ActionConfig config) {
        actionConfig = config;
    }

    public static void setLockCallback(LockCallback callback) {
        lockCallback = callback;
    }

    /**
     * Called when the vault opens after the passcode was typed in the calculator: the vault starts
     * unlocked, and from now on the app's screens are watched.
     */
    public static void init(Activity activity) {
        // The watcher is registered once per Application, so repeated calls only reset the state
        // and do not stack callbacks.
        if (watchedApp != activity.getApplication()) {
            watchedApp = activity.getApplication();
            watchedApp.registerActivityLifecycleCallbacks(new ScreenWatcher());
            startedScreens.clear();
        }
        // The passcode was just typed in the calculator, so the vault opens unlocked with a fresh
        // attempt count.
        locked = false;
        inBackground = false;
        failedAttempts = 0;
    }

    /** Called by a vault screen when it resumes: asks for the passcode if a re-lock is due. */
    public static void onActivityResumed(Activity activity) {
        checkLock(activity);
    }

    /** Asks the lock callback (or, without one, shows the lock) when a re-lock is due. */
    public static void checkLock(Activity activity) {
        if (!locked || activity == null || activity.isFinishing()) {
            return;
        }
        // Resumes can repeat, so a lock that is already on screen is not shown a second time.
        if (lockDialog != null && lockDialog.isShowing()) {
            return;
        }
        if (lockCallback != null) {
            // When a callback is set, showing the lock is left to it.
            lockCallback.onLockRequested();
        } else {
            showLock(activity);
        }
    }

    /**
     * Shows the passcode dialog over the given screen. The right passcode unlocks the vault
     * (onUnlock); Cancel, or too many wrong tries, closes the screen for the calculator (onCancel).
     */
    public static void showLock(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (lockDialog != null && lockDialog.isShowing()) {
            return;
        }
        // Setting locked here means a direct call also locks the vault until the right passcode is
        // given. Each new dialog starts with zero failed attempts.
        locked = true;
        failedAttempts = 0;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final EditText passcodeInput = new EditText(activity);
        passcodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        passcodeInput.setHint("Passcode");

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Vault locked")
                .setMessage("Enter your passcode to go on.")
                .setView(passcodeInput)
                .setCancelable(false)
                .setPositiveButton("Unlock", null)
                .setNegativeButton("Cancel", null)
                .create();
        lockDialog = dialog;
        lockActivity = activity;
        dialog.show();

        // Set after show, so a wrong passcode leaves the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text is compared as plain text with the stored "pwd" preference.
                if (prefs.getString("pwd", "").equals(passcodeInput.getText().toString())) {
                    locked = false;
                    failedAttempts = 0;
                    closeDialog();
                    if (lockCallback != null) {
                        lockCallback.onUnlock();
                    }
                    return;
                }
                failedAttempts++;
                // Example: with maxAttempts 3, the third wrong passcode closes the vault. With no
                // config, wrong passcodes only clear the field.
                if (actionConfig != null && failedAttempts >= actionConfig.maxAttempts) {
                    leaveVault(activity);
                } else {
                    passcodeInput.setText("");
                    passcodeInput.setError("Wrong passcode");
                }
            }
        });
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leaveVault(activity);
            }
        });
    }

    /** The vault stays locked: its screen closes and the calculator opens, as after a screen-off. */
    private static void leaveVault(Activity activity) {
        closeDialog();
        Intent intent = new Intent(activity, Activity_Calculator.class);
        // An existing calculator in the task comes back with the screens above it finished,
        // instead of a second calculator being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
        if (lockCallback != null) {
            lockCallback.onCancel();
        }
    }

    private static void closeDialog() {
        if (lockDialog != null) {
            lockDialog.dismiss();
        }
        // lockActivity is cleared so that destroying that screen later does not try to dismiss
        // again.
        lockDialog = null;
        lockActivity = null;
    }

    /** Notes when the app's last screen stops, and whether it came back late enough to lock. */
    private static class ScreenWatcher implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityStarted(Activity activity) {
            // Only the first screen started after a background period measures the time away.
            if (startedScreens.isEmpty() && inBackground) {
                // elapsedRealtime keeps counting during sleep and ignores wall-clock changes.
                long awayMillis = SystemClock.elapsedRealtime() - backgroundSince;
                int lockAfterSeconds = actionConfig != null ? actionConfig.lockAfterSeconds : 0;
                // Example: with lockAfterSeconds 30, being away 29500 ms does not lock, while
                // 30000 ms does. 1000L keeps the product in long.
                if (awayMillis >= lockAfterSeconds * 1000L) {
                    locked = true;
                }
                inBackground = false;
            }
            startedScreens.add(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // A screen being recreated (e.g. on rotation) does not count as leaving.
            if (startedScreens.remove(activity) && startedScreens.isEmpty()
                    && !activity.isChangingConfigurations()) {
                inBackground = true;
                backgroundSince = SystemClock.elapsedRealtime();
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // A screen can be destroyed without a tracked stop, so it is removed here too.
            startedScreens.remove(activity);
            // The dialog belongs to that screen's window, so it goes when the screen does.
            if (activity == lockActivity) {
                closeDialog();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
