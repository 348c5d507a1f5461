/*
 * Watches foreground window changes through accessibility events and opens a lock screen when a
 * package from the locked list appears. onAccessibilityEvent skips this app's own windows, the
 * frozen state and a 500 ms quiet period that follows each launcher appearance. A launcher event
 * may reload the list, and a locked package starts the pattern or the standard lock screen. The
 * list loads when the service connects and again on screen-off.
 */
package ph.zennolix.calculatorvault.applock;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;

import ph.zennolix.calculatorvault.AppLockManager;
import ph.zennolix.calculatorvault.activity.ResetActivity;

public class WindowChangeDetectingService extends AccessibilityService {

    /**
     * Static; overwritten with the foreground package each time it matches the locked list, before
     * the lock screen is launched.
     */
    public static String matchedPackage;
    /**
     * Static and replaced as a whole on each refresh, so lookups see whichever list was loaded
     * last.
     */
    public static ArrayList<String> lockedPackages = new ArrayList();
    ScreenOffReceiver screenOffReceiver;
    SharedPreferences prefs;
    /**
     * While true, every window event is ignored; it is set on a launcher event and cleared by
     * resetHomeFlag 500 ms later.
     */
    boolean homeSuppressed = false;

    Runnable resetHomeFlag = new ResetFlagRunnable(this);
    Handler handler = new Handler();
    private String homePackage = "";

    private void showPatternLock(String packageName) {
        Intent resetIntent = new Intent(this.getApplicationContext(), ResetActivity.class);
        resetIntent.putExtra("isFromReset", true);
        // Request code 12345 with FLAG_CANCEL_CURRENT replaces any earlier pending intent with the
        // same code, so only the latest one handed to the pattern screen can open ResetActivity.
        PendingIntent pendingResult = PendingIntent.getActivity(this.getApplicationContext(), 12345, resetIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent checkPatternIntent = new Intent(LockPatternActivity.checkAction, null, this.getApplicationContext(), LockPatternActivity.class);
        checkPatternIntent.putExtra("packName", packageName);
        checkPatternIntent.putExtra("isStealthMode", prefs.getBoolean("stealthMode", false));
        checkPatternIntent.putExtra("isFromLock", true);
        checkPatternIntent.putExtra("fromAccess", true);
        checkPatternIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        checkPatternIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        checkPatternIntent.putExtra(LockPatternActivity.forgotPatternAction, pendingResult);
        this.getApplicationContext().startActivity(checkPatternIntent);
    }

    @Override
    public void onInterrupt() {
        Log.i("CurrentActivity", "Service interrupt");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {

            // An event without a package name leaves currentActivity null, and it is skipped below.
            String currentActivity = event.getPackageName() == null ? null : event.getPackageName().toString();

            Log.d("currentPack",currentActivity + "");

            // Its own package is skipped so the lock screens this service starts do not trigger
            // another lock; the frozen preference turns all locking off.
            if (currentActivity == null || currentActivity.equals(this.getPackageName()) || homeSuppressed || prefs.getBoolean("isFrozen",false)) {
                return;
            }

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // The default launcher is resolved again on every event, so a change of home app is
            // picked up at once.
            ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

            homePackage = resolveInfo.activityInfo.packageName;

            if (currentActivity.equals(homePackage)) {

                Log.d("currentPack","Home Pkg :"+currentActivity);

                // Ignore window changes for a short time after returning to the launcher
                try{
                    // Pending posts are removed first so only one reset is queued; if scheduling
                    // throws, the flag stays false and no quiet period applies.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(resetHomeFlag, 500);
                    homeSuppressed = true;
                }catch (Exception e){
                    homeSuppressed = false;
                }


                // The immediately preference defaults to true, so unless it is turned off, each
                // return to the launcher reloads the locked list from AppLockManager.
                if(prefs.getBoolean("immediately",true)) {
                    refreshLockedPackages();
                }

            } else if (lockedPackages.contains(currentActivity)) {
                Log.d("currentPack","Matched:::=>" + currentActivity);
                matchedPackage = currentActivity;

                // isPattern picks the pattern screen, which gets the package name and the stealth
                // setting; otherwise AppLockActivity opens with only fromAccess.
                if (prefs.getBoolean("isPattern", false))
                    showPatternLock(currentActivity);
                else {
                    Intent lockIntent = new Intent(this.getApplicationContext(), AppLockActivity.class);
                    lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    lockIntent.putExtra("fromAccess", true);
                    this.getApplicationContext().startActivity(lockIntent);
                }
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        // MyAppLockService is started before teardown, and unregistering is wrapped because it
        // throws if the receiver was never registered.
        this.getApplicationContext().startService(new Intent(getApplicationContext(), MyAppLockService.class));
        try {
            if (screenOffReceiver != null)
                this.getApplicationContext().unregisterReceiver(screenOffReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    protected void onServiceConnected() {
        super.onServiceConnected();
        // onAccessibilityEvent reads prefs on every event, so prefs must be set here first.
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        this.refreshLockedPackages();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Only window state changes are delivered, matching the single event type
        // onAccessibilityEvent handles.
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        // Views marked as not important for accessibility are included on API 16 and later.
        if (Build.VERSION.SDK_INT >= MIN_API_LEVEL) {
            info.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        }
        this.setServiceInfo(info);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenOffReceiver = new ScreenOffReceiver();
        // Screen-off broadcasts reach only receivers registered in code, which is why this one is
        // registered here rather than in the manifest.
        this.getApplicationContext().registerReceiver(screenOffReceiver, filter);
    }

    public void refreshLockedPackages() {
        AppLockManager lockManager = new AppLockManager(this.getApplicationContext());
        // A new AppLockManager is built on each call, and its list replaces the static one.
        lockedPackages = lockManager.getLockedPackages();
        Log.d("currentPack","Refresh Called!"+lockedPackages);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    static final int MIN_API_LEVEL = 16;

    class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloading on screen-off keeps the list current before the device is next used.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

                refreshLockedPackages();
            }
        }
    }

    class ResetFlagRunnable implements Runnable {

        final WindowChangeDetectingService service;

        ResetFlagRunnable(WindowChangeDetectingService service) {
            this.service = service;
        }

        @Override
        public void run() {
            // Ends the quiet period so the next window event is processed again.
            service.homeSuppressed = false;
        }
    }

}
