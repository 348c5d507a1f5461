package ph.zennolix.calculatorvault.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ph.zennolix.calculatorvault.AppHelper;

/**
 * The end of a freeze set in the app-lock settings: the alarm lands here when the chosen hours are
 * over, and the app lock is enabled again, as the settings' "Enable App Lock" choice does it.
 */
public class AlarmReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("startApplock", true);
        editor.putBoolean("isFrozen", false);
        // Committed before the service is started and the refresh is broadcast, so they read the
        // new values.
        editor.commit();
        // The static settings instance exists only while that screen is open. Both null checks
        // skip the text update when it is not.
        if (Activity_AppLock_Setting.activeInstance != null && Activity_AppLock_Setting.activeInstance.freezeTimeText != null) {
            Activity_AppLock_Setting.activeInstance.freezeTimeText.setText("App Lock Enabled");
        }
        // The accessibility service reads "isFrozen" on every window change, so it locks again by
        // itself; without it, the polling service is started and reloads its list.
        if (!AppHelper.isAccessibilityServiceEnabled(context)) {
            context.startService(new Intent(context, MyAppLockService.class));
            context.sendBroadcast(new Intent(AppHelper.refreshAction));
        }
    }
}
