/*
 * Device-admin receiver that shows a short toast for each admin event and records in the default
 * shared preferences, under the boolean key "protected", whether admin rights are active. Enabling
 * stores true and disabling stores false, each written with commit(). The password callbacks only
 * show a toast and reload the preferences.
 */
package ph.zennolix.calculatorvault.deviceadmin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import ph.zennolix.calculatorvault.R;

public class MyAdmin extends DeviceAdminReceiver {
    /**
     * Reassigned by initPreferences at the start of each callback that uses it, so the editor
     * comes from the context of the current event.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    void showToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    void initPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // The system shows this text in the confirmation prompt before admin rights are removed,
        // with the app name from resources appended.
        return "By disabling uninstall protected cause less secure " + context.getString(R.string.app_name);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        showToast(context, "Device Admin: disabled");
        initPreferences(context);
        // commit() writes synchronously, so the flag is stored before this callback returns.
        editor.putBoolean("protected", false).commit();
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        showToast(context, "Uninstall Protection Enabled!");
        initPreferences(context);
        editor.putBoolean("protected", true).commit();
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        showToast(context, "Device Admin: pw changed");
        initPreferences(context);
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        showToast(context, "Device Admin: pw failed");
        initPreferences(context);
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        showToast(context, "Device Admin: pw succeeded");
        initPreferences(context);
    }
}
