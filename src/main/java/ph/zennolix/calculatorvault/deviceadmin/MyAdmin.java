package ph.zennolix.calculatorvault.deviceadmin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import ph.zennolix.calculatorvault.R;

public class MyAdmin extends DeviceAdminReceiver {
    SharedPreferences prefs;
    SharedPreferences.Editor spe;

    void showToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    void initPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        spe = prefs.edit();
    }

    @Override // onDisableRequested
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return "By disabling uninstall protected cause less secure " + context.getString(R.string.app_name);
    }

    @Override // onDisabled
    public void onDisabled(Context context, Intent intent) {
        showToast(context, "Device Admin: disabled");
        initPreferences(context);
        spe.putBoolean("protected", false).commit();
    }

    @Override // onEnabled
    public void onEnabled(Context context, Intent intent) {
        showToast(context, "Uninstall Protection Enabled!");
        initPreferences(context);
        spe.putBoolean("protected", true).commit();
    }

    @Override // onPasswordChanged
    public void onPasswordChanged(Context context, Intent intent) {
        showToast(context, "Device Admin: pw changed");
        initPreferences(context);
    }

    @Override // onPasswordFailed
    public void onPasswordFailed(Context context, Intent intent) {
        showToast(context, "Device Admin: pw failed");
        initPreferences(context);
    }

    @Override // onPasswordSucceeded
    public void onPasswordSucceeded(Context context, Intent intent) {
        showToast(context, "Device Admin: pw succeeded");
        initPreferences(context);
    }
}
