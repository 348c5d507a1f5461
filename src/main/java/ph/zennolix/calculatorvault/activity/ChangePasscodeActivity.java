/*
 * Lets the user replace the stored PIN. The save button compares the old PIN with "pwd" in the
 * default shared preferences, requires the new PIN twice, then writes it and closes. A native ad
 * is shown the same way as in the browser screen: a cached AppHelper.nativeAd, a freshly loaded
 * one, or a hidden view when offline. onPause schedules a check 500 ms later. If a call is
 * ringing, another app is in front, or the screen is off, that check finishes this screen along
 * with SettingActivity and MainActivity. The screen-off case also starts Activity_Calculator.
 */
package ph.zennolix.calculatorvault.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.Timer;
import java.util.TimerTask;

import ph.zennolix.calculatorvault.AppHelper;
import ph.zennolix.calculatorvault.MyApplication;
import ph.zennolix.calculatorvault.R;

public class ChangePasscodeActivity extends Activity {

    /**
     * Both managers are fetched in onCreate; onPause skips its delayed check when telephonyManager
     * is null.
     */
    TelephonyManager telephonyManager;
    PowerManager powerManager;

    View nightModeView;
    MyApplication app;
    AdLoader adLoader;

    private void showToast(String msg) {
        Toast.makeText(ChangePasscodeActivity.this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_change_passcode);
        nightModeView = findViewById(R.id.viewNightMode);
        AppHelper.loadNightMode(this);
        AppHelper.applyNightMode(nightModeView);
        app = (MyApplication) getApplication();
        final View adView = findViewById(R.id.ntv);
        final NativeAdView nativeAdView = (NativeAdView) adView;

        if (AppHelper.isNetworkConnected(ChangePasscodeActivity.this)) {
            if (AppHelper.nativeAd != null) {
                AppHelper.populateNativeAdView(ChangePasscodeActivity.this,
                        AppHelper.nativeAd, nativeAdView);
                adView.setVisibility(View.VISIBLE);
            } else {
                adLoader = new AdLoader.Builder(ChangePasscodeActivity.this, getResources().getString(R.string.snt))
                        .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(NativeAd ad) {
                                adView.setVisibility(View.VISIBLE);
                                AppHelper.populateNativeAdView(ChangePasscodeActivity.this,
                                        ad, nativeAdView);
                            }
                        })
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                adLoader.loadAd(new AdRequest.Builder().build());
                            }
                        })
                        .build();
                adLoader.loadAd(new AdRequest.Builder().build());
            }
            AppHelper.loadNativeAd(ChangePasscodeActivity.this);
        } else {
            adView.setVisibility(View.GONE);
        }
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ChangePasscodeActivity.this);
        final SharedPreferences.Editor prefsEditor = prefs.edit();

        final EditText oldPasswordField = (EditText) findViewById(R.id.old_pwd);
        final EditText newPasswordField = (EditText) findViewById(R.id.new_pwd);
        final EditText repeatPasswordField = (EditText) findViewById(R.id.repeat_pwd);

        Button saveButton = (Button) findViewById(R.id.rlSave);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Falls back to "0" when no PIN is stored, so an old entry of "0" then counts as a
                // match.
                final String plainTextPin = prefs.getString("pwd", "0");
                final String oldPin = oldPasswordField.getText().toString();
                final String newPin = newPasswordField.getText().toString();
                final String repeatPin = repeatPasswordField.getText().toString();

                // Checks run in order and only the first failing one shows a toast. Emptiness and
                // the new/repeat match are checked before the old PIN is compared.
                if (oldPin.length() < 1) {
                    showToast("Please Enter Old Password");
                } else if (newPin.length() < 1) {
                    showToast("Please Enter New Password");
                } else if (repeatPin.length() < 1) {
                    showToast("Please reEnter Password");
                } else if (!repeatPin.equals(newPin)) {
                    showToast("Repeat password did not matched.");
                } else if (plainTextPin.equals(oldPin)) {
                    // The new PIN is stored exactly as typed, without the trimming the setup
                    // screen applies.
                    prefsEditor.putString("pwd", newPin);
                    // commit writes synchronously, so the new PIN is stored before the toast and
                    // finish.
                    prefsEditor.commit();
                    showToast("Password Saved.");
                    ChangePasscodeActivity.this.finish();
                } else {
                    showToast("Please Enter valid old Password.");
                }
            }
        });

        View backButton = findViewById(R.id.rlBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routes the on-screen back button through the normal back handling, so the same
                // exit transition applies.
                ChangePasscodeActivity.this.onBackPressed();

            }
        });

    }

    @Override
    protected void onPause() {
        if (telephonyManager != null) {
            // A fresh timer per pause; the 500 ms delay lets the foreground app and call state
            // settle before they are read.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Its one task is this run: cancelling lets the timer's thread end after it.
                    timer.cancel();
                    try {
                        if (telephonyManager
                                .getCallState() == TelephonyManager.CALL_STATE_RINGING ||
                                !AppHelper.getForegroundAppName(getApplicationContext()).equals(getPackageName())) {
                            // These static instance fields must refer to live activities; if
                            // either is null the exception is caught below and this screen is not
                            // finished by this branch.
                            SettingActivity.instance.finish();
                            MainActivity.instance.finish();
                            ChangePasscodeActivity.this.finish();
                        }
                    } catch (Exception e) {
                        // A failure in the first check is only logged; the screen-off check below
                        // still runs.
                        e.printStackTrace();
                    }
                    // Independent of the first check, so both branches can run in one pass. Only
                    // this one opens the calculator screen, here from the application context.
                    if (!AppHelper.isScreenOn(powerManager)) {
                        startActivity(new Intent(getApplicationContext(), Activity_Calculator.class));
                        SettingActivity.instance.finish();
                        MainActivity.instance.finish();
                        ChangePasscodeActivity.this.finish();
                    }
                }
            }, 500L);
        }
        // The transition is set before super.onPause so it applies to the screen change now under
        // way.
        overridePendingTransition(R.anim.fade_in, R.anim.slidedown);
        super.onPause();
    }

    @Override
    protected void onResume() {
        overridePendingTransition(R.anim.activitychange, R.anim.exit);
        super.onResume();
    }
}
