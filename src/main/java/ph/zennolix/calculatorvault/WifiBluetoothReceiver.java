/*
 * Listens for Wi-Fi and Bluetooth state broadcasts and, when the matching lock preference is set,
 * forces the radio back off and asks for an unlock. A switch-on is blocked only while the
 * wifiDisabled or btDisabled preference flag is true, and this receiver sets those flags when it
 * sees the radio go off. One second after turning the radio off, it checks that the radio stayed
 * off and then opens either the pattern screen through startLockActivity or AppLockActivity,
 * chosen by the isPattern preference.
 */
package ph.zennolix.calculatorvault;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import ph.zennolix.calculatorvault.activity.ResetActivity;
import ph.zennolix.calculatorvault.applock.AppLockActivity;
import ph.zennolix.calculatorvault.applock.LockPatternActivity;

public class WifiBluetoothReceiver extends BroadcastReceiver {
    /**
     * Set at the start of each onReceive so that startLockActivity, called later from a posted
     * Runnable, can build its intents.
     */
    private Context context;
    String tag = getClass().getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        this.context = context;
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        // Both lock switches default to false, so nothing happens until a true value is stored.
        boolean isWifiLock = sharedPreferences.getBoolean("wifiLock", false);
        boolean isBtLock = sharedPreferences.getBoolean("btLock", false);

        if (intent.getAction().equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            if (!isWifiLock)
                return;

            switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
                case WifiManager.WIFI_STATE_DISABLED:
                    // Records that Wi-Fi went off, and the break leads to the commit below, the
                    // only place these edits are saved.
                    editor.putBoolean("wifiDisabled", true);
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    // A missing flag counts as true, so a switch-on is blocked even if no off
                    // event was ever recorded.
                    boolean isWifiOffFromHere = sharedPreferences.getBoolean("wifiDisabled", true);
                    if (isWifiOffFromHere)
                        wifiManager.setWifiEnabled(false);
                    else return;
                    // A Handler made without a looper argument posts to the looper of the thread
                    // running onReceive, and the check runs one second after the disable request.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // wifi was switched off again, ask for the unlock
                            if (!wifiManager.isWifiEnabled()) {

                                boolean isPattern = sharedPreferences.getBoolean("isPattern", false);
                                if (isPattern) {
                                    startLockActivity(sharedPreferences, "com.wifi");
                                } else {
                                    Intent i = new Intent(context, AppLockActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.putExtra("wifiLock", true);
                                    context.getApplicationContext().startActivity(i);
                                }
                            }
                        }
                    }, 1000);

                    // Returns before the commit, so nothing in the editor is saved for this event.
                    return;
                default:
                    return;
            }
        } else if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            if (!isBtLock)
                return;

            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR)) {
                // Bluetooth is stopped while it is still turning on, not after it reaches the on
                // state.
                case BluetoothAdapter.STATE_TURNING_ON:
                    final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    boolean isBtOffFromHere = sharedPreferences.getBoolean("btDisabled", true);
                    if (isBtOffFromHere) {
                        bluetoothAdapter.disable();
                    } else return;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // bluetooth was switched off again, ask for the unlock
                            if (!bluetoothAdapter.isEnabled()) {

                                boolean isPattern = sharedPreferences.getBoolean("isPattern", false);
                                if (isPattern) {
                                    startLockActivity(sharedPreferences, "com.bt");
                                } else {
                                    Intent i = new Intent(context, AppLockActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.putExtra("btLock", true);
                                    context.getApplicationContext().startActivity(i);
                                }
                            }
                        }
                    }, 1000);

                    // falls through
                case BluetoothAdapter.STATE_TURNING_OFF:
                    // Reached both from TURNING_OFF and by fall-through after a blocked switch-on,
                    // so btDisabled stays true and the next switch-on is blocked too.
                    editor.putBoolean("btDisabled", true);
                    break;
                default:
                    return;
            }
        } else {
            return;
        }
        // Saves synchronously, and only the Wi-Fi off case and the Bluetooth turning-on and
        // turning-off cases reach this line.
        editor.commit();
    }

    private void startLockActivity(SharedPreferences sharedPreferences, String lockType) {

        Intent resetIntent = new Intent(context, ResetActivity.class);
        resetIntent.putExtra("isFromReset", true);

        // Request code 12345 with FLAG_UPDATE_CURRENT makes repeated calls reuse one pending
        // intent and refresh its extras.
        PendingIntent pendingResetIntent = PendingIntent.getActivity(
                context, 12345, resetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent i = new Intent(LockPatternActivity.checkAction, null, context, LockPatternActivity.class);
        i.putExtra("packName", lockType);
        i.putExtra("isStealthMode", sharedPreferences.getBoolean("stealthMode", false));
        i.putExtra("isFromLock", true);
        // Any lockType other than com.wifi is flagged as a Bluetooth lock.
        i.putExtra(lockType.equals("com.wifi") ? "wifiLock" : "btLock", true);
        // NEW_TASK is required because the activity is started from a receiver's context and not
        // from an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra(LockPatternActivity.forgotPatternAction, pendingResetIntent);
        context.getApplicationContext().startActivity(i);
    }
}
