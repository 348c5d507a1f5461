package ph.zennolix.calculatorvault.applock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ph.zennolix.calculatorvault.AppHelper;
import ph.zennolix.calculatorvault.AppLockManager;
import ph.zennolix.calculatorvault.R;

/**
 * Asks whether to lock a newly installed app (extra "packName"). Yes locks it and tells the lock
 * service; No just closes.
 */
public class AddAppDialogActivity extends AppCompatActivity implements View.OnClickListener {
    String packageName;
    String appLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_app_dialog);
        // The package comes only from the intent. If it no longer resolves, the catch below closes
        // the screen.
        packageName = getIntent().getStringExtra("packName");
        PackageManager packageManager = getPackageManager();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            appLabel = info.loadLabel(packageManager).toString();
            ((ImageView) findViewById(R.id.ivAppIcon)).setImageDrawable(info.loadIcon(packageManager));
        } catch (PackageManager.NameNotFoundException e) {
            // The app is gone again: nothing to lock.
            finish();
            return;
        }
        ((TextView) findViewById(R.id.tvMessage)).setText("Lock " + appLabel + "?");
        findViewById(R.id.btnYes).setOnClickListener(this);
        findViewById(R.id.btnNo).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnYes) {
            new AppLockManager(this).setLocked(packageName, 1);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // commit writes before returning, so the service started below finds "startApplock"
            // already stored.
            prefs.edit().putBoolean("startApplock", true).commit();
            // As the app list does when it is left: the polling service (when accessibility is
            // off) is started and reloads the locked list; nothing runs while the lock is frozen.
            if (!prefs.getBoolean("isFrozen", false) && !prefs.getBoolean("isAccess", false)) {
                startService(new Intent(getApplicationContext(), MyAppLockService.class));
                sendBroadcast(new Intent(AppHelper.refreshAction));
            }
            Toast.makeText(getApplicationContext(), appLabel + " is locked", Toast.LENGTH_SHORT).show();
        }
        // Both buttons close the dialog. No closes without changing any lock state.
        finish();
    }
}
