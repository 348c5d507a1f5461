/*
 * Asks Android for the permissions listed in the starting intent and hands the denied ones to
 * PermissionHelper.report before closing. onCreate either resumes a request already in flight,
 * shows the rationale dialog (whose OK calls ask) or calls ask at once. onRequestPermissionsResult
 * collects the denials and, when any can no longer be asked for, offers the settings page. The
 * asking flag is saved across recreation, so a recreated instance does not send a second request
 * while the first is pending. Each dialog button and the plain result path end in finishWith.
 */
package ph.zennolix.calculatorvault.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Invisible screen started by {@link PermissionHelper#check} for the permissions not yet granted:
 * it asks Android for them, reports the outcome through PermissionHelper and closes. After an
 * earlier denial it first shows the rationale; when permissions are denied for good it offers the
 * app's settings page.
 */
public class PermissionRequestActivity extends Activity {
    /**
     * Keys of the extras read from the starting intent; they are package-private so the starter in
     * this package can set them.
     */
    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_RATIONALE = "rationale";
    static final String EXTRA_INFO_TITLE = "infoTitle";
    static final String EXTRA_WARNING_TITLE = "warningTitle";
    /**
     * Results for any other request code are ignored in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE = 6937;

    private String[] permissions;
    private String rationale;
    /** True while Android's own permission dialog is up. */
    private boolean asking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permissions extra must be present: the loop below and requestPermissions would throw
        // a NullPointerException on a null array.
        permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        rationale = getIntent().getStringExtra(EXTRA_RATIONALE);
        if (savedInstanceState != null && savedInstanceState.getBoolean("asking")) {
            // Recreated while Android's dialog is up: its result comes to this instance.
            asking = true;
            return;
        }
        // One permission that was denied before is enough: with CAMERA denied once and STORAGE
        // never asked, the rationale is still shown.
        boolean deniedBefore = false;
        for (String permission : permissions) {
            if (shouldShowRequestPermissionRationale(permission)) {
                deniedBefore = true;
            }
        }
        // Without a rationale text the request goes straight out, even after an earlier denial.
        if (deniedBefore && rationale != null) {
            new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                    .setTitle(getIntent().getStringExtra(EXTRA_INFO_TITLE))
                    .setMessage(rationale)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ask();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling the rationale reports every requested permission as
                            // denied, without asking Android.
                            finishWith(new ArrayList<>(Arrays.asList(permissions)));
                        }
                    })
                    .show();
        } else {
            ask();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back after recreation to decide whether to ask again.
        outState.putBoolean("asking", asking);
    }

    private void ask() {
        // The flag is set before the request, so a save that happens while the system dialog is up
        // records it.
        asking = true;
        requestPermissions(permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] requested, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // Cleared so a later save does not claim the dialog is still up.
        asking = false;
        final ArrayList<String> denied = new ArrayList<>();
        if (grantResults.length == 0) {
            // The request was interrupted: nothing was granted.
            denied.addAll(Arrays.asList(permissions));
        } else {
            // grantResults runs parallel to requested, so index i of each describes the same
            // permission.
            for (int i = 0; i < requested.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(requested[i]);
                }
            }
        }
        // After a denial, a false rationale flag means Android will not show its dialog again.
        // With CAMERA (rationale true) and MIC (rationale false) both denied, deniedForGood
        // becomes true and the settings dialog appears.
        boolean deniedForGood = false;
        for (String permission : denied) {
            if (!shouldShowRequestPermissionRationale(permission)) {
                deniedForGood = true;
            }
        }
        // When nothing was denied, or every denial can still be asked again, the result is
        // reported without a dialog.
        if (denied.isEmpty() || !deniedForGood) {
            finishWith(denied);
            return;
        }
        // Android no longer asks for these: only the app's settings page can grant them.
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle(getIntent().getStringExtra(EXTRA_WARNING_TITLE))
                .setMessage((rationale != null ? rationale + "\n\n" : "")
                        + "The permissions were denied. You can allow them in Settings, under Permissions.")
                .setCancelable(false)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)));
                        // The report goes out as soon as the settings page opens, so it still
                        // lists these permissions as denied.
                        finishWith(denied);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWith(denied);
                    }
                })
                .show();
    }

    private void finishWith(ArrayList<String> denied) {
        // An empty list here means everything was granted.
        finish();
        PermissionHelper.report(denied);
    }
}
