/*
 * Starts MyAppLockService for each broadcast it receives, but only when the startApplock
 * preference is on and the app's accessibility service is not enabled.
 */
package ph.zennolix.calculatorvault.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ph.zennolix.calculatorvault.AppHelper;

public class ReceiverCall extends BroadcastReceiver{

	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (prefs.getBoolean("startApplock", false) && !AppHelper.isAccessibilityServiceEnabled(context))
		context.startService(new Intent(context,MyAppLockService.class));
	}

}
