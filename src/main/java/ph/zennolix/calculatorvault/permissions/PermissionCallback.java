package ph.zennolix.calculatorvault.permissions;

import android.content.Context;

import java.util.ArrayList;

/**
 * The answer to {@link PermissionHelper#check}: onGranted when every permission asked for is
 * granted, otherwise onDenied with the ones that are not.
 */
public abstract class PermissionCallback {

    /**
     * Also called when nothing needed asking, including below API 23.
     */
    public abstract void onGranted();

    /**
     * deniedPermissions is never empty here, and context is the one given to check.
     */
    public abstract void onDenied(Context context, ArrayList<String> deniedPermissions);
}
