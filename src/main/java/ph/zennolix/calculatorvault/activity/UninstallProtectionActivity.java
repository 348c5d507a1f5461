/*
 * Requests device administrator rights for the MyAdmin receiver and shows the result. onCreate
 * gets the policy manager and the admin ComponentName before the first showState, because
 * showState reads both. onResume and the add-admin result run showState again, so the status and
 * button stay correct after the user changes the admin state in system settings and comes back.
 */
package ph.zennolix.calculatorvault.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ph.zennolix.calculatorvault.AppHelper;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.deviceadmin.MyAdmin;

/**
 * Uninstall protection: makes the app a device administrator (deviceadmin.MyAdmin) through
 * Android's add-device-admin screen, so it cannot be uninstalled until that is turned off again in
 * Android's device admin settings. The screen shows whether the protection is on.
 */
public class UninstallProtectionActivity extends Activity implements View.OnClickListener {

    /**
     * Ties the add-admin screen's result back to onActivityResult; it is only compared there, so
     * any value not used by another request here works.
     */
    static final int REQUEST_ADD_ADMIN = 47;

    DevicePolicyManager policyManager;
    ComponentName adminComponent;
    TextView statusText;
    Button activateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uninstall_protection);
        AppHelper.loadNightMode(this);
        AppHelper.applyNightMode(findViewById(R.id.viewNightMode));
        policyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, MyAdmin.class);
        statusText = (TextView) findViewById(R.id.tvStatus);
        activateButton = (Button) findViewById(R.id.btnActivate);
        activateButton.setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);
        // First render; showState needs policyManager, adminComponent and both views, so it must
        // come after they are all bound.
        showState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked: whether the user accepted or cancelled, isAdminActive
        // reports the real state.
        if (requestCode == REQUEST_ADD_ADMIN) {
            showState();
        }
    }

    @Override
    public void onClick(View v) {
        // The activate button is matched by reference to its field; the back control has no field,
        // so it is matched by id.
        if (v == activateButton) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    "Protects " + getString(R.string.app_name) + " from being uninstalled without your knowledge.");
            startActivityForResult(intent, REQUEST_ADD_ADMIN);
        } else if (v.getId() == R.id.btnBack) {
            onBackPressed();
        }
    }

    /** Shows whether the device admin is active, and offers the button that changes it. */
    void showState() {
        boolean active = policyManager.isAdminActive(adminComponent);
        statusText.setText(active ? "Uninstall protection is on" : "Uninstall protection is off");
        // When protection is active the button is GONE, so this screen can only turn protection
        // on, never off.
        activateButton.setVisibility(active ? View.GONE : View.VISIBLE);
    }
}
