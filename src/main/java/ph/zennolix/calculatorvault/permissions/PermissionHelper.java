package ph.zennolix.calculatorvault.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Runtime permission check. Permissions already granted are answered at once; the others are
 * asked for through {@link PermissionRequestActivity}, which reports back to the callback.
 */
public class PermissionHelper {

    /** The check in progress: the activity asking for permissions reports to these. */
    static PermissionCallback pendingCallback;
    /**
     * Only one check can wait at a time: a second check before the report replaces the first
     * callback, which then never hears back.
     */
    static Context pendingContext;

    /**
     * Titles of the dialogs shown around a request: the info dialog explains why the permissions
     * are needed before asking again after a denial, the warning dialog points to Settings when
     * they were denied for good.
     */
    public static class PermissionBuilder {
        /**
         * Defaults used unless the builder sets other titles.
         */
        String infoTitle = "Info";
        String warningTitle = "Warning";

        public PermissionBuilder setInfoTitle(String infoTitle) {
            this.infoTitle = infoTitle;
            return this;
        }

        public PermissionBuilder setWarningTitle(String warningTitle) {
            this.warningTitle = warningTitle;
            return this;
        }
    }

    public static void check(Context context, String[] permissions, String rationale,
                             PermissionBuilder builder, PermissionCallback callback) {
        ArrayList<String> notGranted = new ArrayList<>();
        // Below API 23 permissions are granted at install, so the list stays empty and the
        // callback answers at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    notGranted.add(permission);
                }
            }
        }
        // An empty permissions array also ends here with onGranted.
        if (notGranted.isEmpty()) {
            callback.onGranted();
            return;
        }
        pendingCallback = callback;
        pendingContext = context;
        Intent intent = new Intent(context, PermissionRequestActivity.class);
        // Only the permissions still missing are requested.
        intent.putExtra(PermissionRequestActivity.EXTRA_PERMISSIONS, notGranted.toArray(new String[0]));
        intent.putExtra(PermissionRequestActivity.EXTRA_RATIONALE, rationale);
        intent.putExtra(PermissionRequestActivity.EXTRA_INFO_TITLE, builder.infoTitle);
        intent.putExtra(PermissionRequestActivity.EXTRA_WARNING_TITLE, builder.warningTitle);
        // Starting an activity from a non-activity context requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Hands the result of the request to the waiting callback, once. */
    static void report(ArrayList<String> denied) {
        PermissionCallback callback = pendingCallback;
        Context context = pendingContext;
        // Cleared before the callback runs, so a repeated report does nothing and the callback may
        // start a new check.
        pendingCallback = null;
        pendingContext = null;
        if (callback == null) {
            return;
        }
        if (denied.isEmpty()) {
            callback.onGranted();
        } else {
            callback.onDenied(context, denied);
        }
    }
}
