/*
 * Reacts to package broadcasts. On a fresh install with "instaLock" on, after a one-second delay
 * it opens AddAppDialogActivity for the new package. On a full removal it drops the package from
 * AppLockManager. Replacements change nothing.
 */
package ph.zennolix.calculatorvault.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import ph.zennolix.calculatorvault.AppLockManager;

public class AppInstallReciever extends BroadcastReceiver {
    String packageName;
    SharedPreferences prefs;


    @Override
    public void onReceive(Context context, Intent intent) {
        // Preferences are reloaded on every broadcast, since a receiver instance keeps no state
        // between calls.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String dataString = intent.getDataString();
        // Everything up to and including the last colon is removed; for example
        // "package:com.example.app" becomes "com.example.app".
        this.packageName = dataString;
        // Strip the "package:" scheme prefix from the data URI
        this.packageName = this.packageName.replace(dataString.substring(0, dataString.lastIndexOf(":") + 1), "");
        // Updates send PACKAGE_REPLACED and are ignored here; the removal and install that come
        // with an update carry EXTRA_REPLACING and change nothing either.
        if (intent.getAction().equals("android.intent.action.PACKAGE_REPLACED")) {
            return;
        } else if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED") && this.prefs.getBoolean("instaLock", false)) {
            if (this.packageName != null) {
                // The Runnable runs on the thread that called onReceive, one second later, using
                // the context and intent captured here.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Bundle extras = intent.getExtras();
                        // Missing extras count as not replacing, so only a genuine new install
                        // opens the dialog.
                        if (extras == null || !extras.containsKey("android.intent.extra.REPLACING") || !extras.getBoolean("android.intent.extra.REPLACING")) {
                            Intent dialogIntent = new Intent(context,AddAppDialogActivity.class);
                            dialogIntent.putExtra("packName", packageName);
                            // NEW_TASK is needed to start from a receiver context.
                            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            context.startActivity(dialogIntent);
                        }
                    }
                },1000);
            }
        } else if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
            if (this.packageName != null && !intent.getBooleanExtra("android.intent.extra.REPLACING", false)) {
                // The result of removeApp is only logged; nothing else depends on it.
                Log.d("main", "Removed " + new AppLockManager(context).removeApp(this.packageName));
            }
        }
    }
}
