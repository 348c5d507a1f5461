/*
 * Lets the user switch the isSelfie and isMute flags and set the number of wrong password
 * attempts, and saves each change to the default shared preferences as soon as it is made. Tapping
 * either switch or its row ends up in onCheckedChanged, which writes the matching key and commits.
 * A help row plays a shutter sound and shows a dialog that fades out and back in. A try-count row
 * offers a list whose choice updates both the label and the tryCount key. The native ad, the
 * face-down sensor action and the delayed teardown in onStop work the same way as on the intruder
 * photo screen.
 */
package ph.zennolix.calculatorvault.applock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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
import ph.zennolix.calculatorvault.activity.Activity_Calculator;
import ph.zennolix.calculatorvault.activity.MainActivity;
import ph.zennolix.calculatorvault.activity.SettingActivity;
import ph.zennolix.calculatorvault.widget.SwitchButton;

public class IntruderSettingActivity extends AppCompatActivity implements OnCheckedChangeListener, OnClickListener {
    View nightModeView;
    TextView intruderText;
    SwitchButton enableSwitch;
    SwitchButton shutterSwitch;
    SharedPreferences prefs;
    /**
     * Shows the stored tryCount as "N times".
     */
    TextView tryCountText;
    /**
     * A single editor created in onCreate is reused for every change, and each change is committed
     * straight away.
     */
    Editor editor;
    /**
     * Player for the help row's sound; it is released before a new one is created and again in
     * onDestroy.
     */
    MediaPlayer shutterPlayer;
    View soundRow;
    View enableRow;
    /**
     * Non-null only when faceDown was on in onCreate; onResume and onStop check it before touching
     * the listener.
     */
    SensorManager sensorManager;
    private SensorEventListener sensorListener;
    Sensor sensor;
    String url;
    /**
     * Face-down action read from selectedPos: 0 home screen, 1 saved package, 2 saved URL.
     */
    public int actionType;
    /**
     * Once set by a face-down reading it is never reset, so later readings trigger nothing.
     */
    boolean triggered;
    MyApplication app;
    AdLoader adLoader;
    PowerManager powerManager;
    TelephonyManager telephonyManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applock_intruder_setting);
        app = (MyApplication) getApplication();
        final View nativeAdPlaceholder = findViewById(R.id.ntv);
        final NativeAdView nativeAdView = (NativeAdView) nativeAdPlaceholder;
        if (AppHelper.isNetworkConnected(this)) {
            // A cached ad is bound immediately; otherwise a loader fetches one and reveals the
            // placeholder only when it arrives.
            if (AppHelper.nativeAd != null) {
                AppHelper.populateNativeAdView(this, AppHelper.nativeAd, nativeAdView);
                nativeAdPlaceholder.setVisibility(View.VISIBLE);
            } else {
                adLoader = new AdLoader.Builder(this, getResources().getString(R.string.snt))
                        .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(NativeAd nativeAd) {
                                nativeAdPlaceholder.setVisibility(View.VISIBLE);
                                AppHelper.populateNativeAdView(IntruderSettingActivity.this,nativeAd, nativeAdView);
                            }
                        })
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                // Requests a replacement ad after one is closed, reusing the same
                                // loader.
                                adLoader.loadAd(new AdRequest.Builder().build());
                            }
                        })
                        .build();
                adLoader.loadAd(new AdRequest.Builder().build());
            }
            AppHelper.loadNativeAd(this);
        } else {
            // With no network the ad area is hidden and takes no space.
            nativeAdPlaceholder.setVisibility(View.GONE);
        }
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        nightModeView = findViewById(R.id.viewNightMode);
        sensorListener = new FaceDownSensorListener();
        AppHelper.applyNightMode(nightModeView);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = prefs.edit();
        findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                IntruderSettingActivity.this.onBackPressed();
            }
        });
        // isSelfie defaults to true, so before anything is saved the text reads ON and the enable
        // switch is checked, since both read the same key.
        boolean isSelfie = prefs.getBoolean("isSelfie", true);
        if (isSelfie) {
            intruderText = (TextView) findViewById(R.id.tvIntruder);
            intruderText.setText("Intruder Detector is turned ON");
        } else {
            intruderText = (TextView) findViewById(R.id.tvIntruder);
            intruderText.setText("Intruder Detector is turned OFF");
        }
        tryCountText = (TextView) findViewById(R.id.tvCount);
        // tryCount defaults to 2, so "2 times" shows until the user picks another value.
        tryCountText.setText(prefs.getInt("tryCount", 2) + " times");
        enableSwitch = (SwitchButton) findViewById(R.id.enable_btn);
        shutterSwitch = (SwitchButton) findViewById(R.id.shutter_btn);
        // The checked states are restored before the listeners are attached, so restoring them
        // does not write the preferences back.
        enableSwitch.setChecked(prefs.getBoolean("isSelfie", true));
        shutterSwitch.setChecked(prefs.getBoolean("isMute", true));
        // Both switches share this activity as their listener; onCheckedChanged tells them apart
        // by view id.
        enableSwitch.setOnCheckedChangeListener(this);
        shutterSwitch.setOnCheckedChangeListener(this);
        enableRow = findViewById(R.id.rlEnable);
        soundRow = findViewById(R.id.rlSound);
        findViewById(R.id.rl_tryCount).setOnClickListener(this);
        findViewById(R.id.rl_help).setOnClickListener(this);
        // A tap on a whole row toggles its switch, which then saves through onCheckedChanged.
        enableRow.setOnClickListener(this);
        soundRow.setOnClickListener(this);
        try {
            // Reads the action and registers the accelerometer only when faceDown is true; any
            // failure, such as a device with no accelerometer, leaves the listener unregistered.
            if (prefs.getBoolean("faceDown", false)) {
                actionType = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the help sound's player, if one was ever created, when the screen is destroyed.
        if (shutterPlayer != null) {
            shutterPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        try {
            if (sensorManager != null) {
                // Registers the listener again on every resume, because onStop removes it.
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception ignored) {
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null) {
                // Removing the listener first stops face-down actions while this screen is not
                // visible.
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception ignored) {
        }
        if (telephonyManager != null) {
            // A second later, closes the open screens if the user left the app or the screen went off
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Its one task is this run: cancelling lets the timer's thread end after it.
                    timer.cancel();
                    try {
                        // A call in progress, or another package in the foreground, finishes this
                        // screen and the other screens held in static fields.
                        if (AppHelper.isInCall(telephonyManager)
                                || !AppHelper.getForegroundAppName(getApplicationContext()).equals(getPackageName())) {
                            finish();
                            if (Activity_Applist.instance != null) {
                                Activity_Applist.instance.finish();
                            }
                            if (Activity_AppLock_Setting.activeInstance != null) {
                                Activity_AppLock_Setting.activeInstance.finish();
                            }
                            if (AppIntruderActivity.instance != null) {
                                AppIntruderActivity.instance.finish();
                            }
                            if (SettingActivity.instance != null) {
                                SettingActivity.instance.finish();
                            }
                            MainActivity.instance.finish();
                        }
                        // When the screen is off, the same screens are closed and the calculator
                        // screen is started with FLAG_ACTIVITY_CLEAR_TOP.
                        if (!AppHelper.isScreenOn(powerManager)) {
                            finish();
                            if (Activity_Applist.instance != null) {
                                Activity_Applist.instance.finish();
                            }
                            if (Activity_AppLock_Setting.activeInstance != null) {
                                Activity_AppLock_Setting.activeInstance.finish();
                            }
                            if (AppIntruderActivity.instance != null) {
                                AppIntruderActivity.instance.finish();
                            }
                            if (SettingActivity.instance != null) {
                                SettingActivity.instance.finish();
                            }
                            MainActivity.instance.finish();
                            Intent intent = new Intent(getApplicationContext(), Activity_Calculator.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        // Errors from the checks or the finish calls are only logged; the timer is
                        // already cancelled.
                        e.printStackTrace();
                    }
                }
            }, 1000L);
        }
        super.onStop();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The switch id picks the key: enable_btn writes isSelfie and shutter_btn writes isMute;
        // any other id writes nothing, but commit still runs.
        switch (buttonView.getId()) {
            case R.id.enable_btn:
                editor.putBoolean("isSelfie", isChecked);
                break;
            case R.id.shutter_btn:
                editor.putBoolean("isMute", isChecked);
                break;
        }
        // commit writes synchronously and returns once the value is stored, so a change survives
        // leaving the screen at once.
        editor.commit();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlEnable:
                // Flipping the switch in code fires onCheckedChanged, which saves the new state,
                // so row taps and switch taps are stored the same way.
                enableSwitch.setChecked(!enableSwitch.isChecked());
                break;
            case R.id.rlSound:
                shutterSwitch.setChecked(!shutterSwitch.isChecked());
                break;
            case R.id.rl_help:
                // A player from an earlier tap is released before the next one replaces it.
                if (shutterPlayer != null) {
                    shutterPlayer.release();
                }
                // The raw shutter sound plays on every tap of the help row.
                shutterPlayer = MediaPlayer.create(getApplicationContext(), R.raw.shuttersound);
                shutterPlayer.start();
                // The dialog uses a custom theme, and its one button only dismisses it.
                final Dialog dialog = new Dialog(IntruderSettingActivity.this, R.style.CustomDialogTheme);
                final View dialogView = getLayoutInflater().inflate(R.layout.selfie_dialog, null);
                dialogView.findViewById(R.id.button1).setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(dialogView);
                dialog.show();
                // The dialog content fades out, then FadeRestartListener fades it back in, giving
                // one out-and-in cycle.
                Animation fadeOut = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.abc_fade_out);
                fadeOut.setAnimationListener(new FadeRestartListener(dialogView));
                dialogView.startAnimation(fadeOut);
                break;
            case R.id.rl_tryCount:
                // The labels skip 9, so choosing index 8 gives 10, and index 0 gives 1.
                CharSequence[] times = new CharSequence[]{"1 times", "2 times", "3 times", "4 times", "5 times", "6 times", "7 times", "8 times", "10 times"};
                AlertDialog.Builder builder;
                // API 21 and above gets the custom dialog style; older versions use the default
                // builder.
                if (Build.VERSION.SDK_INT >= 21) {
                    builder = new AlertDialog.Builder(IntruderSettingActivity.this, R.style.MyAlertDialogStyle);
                } else {
                    builder = new AlertDialog.Builder(IntruderSettingActivity.this);
                }
                builder.setTitle("Wrong Password attempts");
                builder.setItems(times, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The number is parsed back from the chosen label by stripping " times",
                        // so "10 times" becomes 10.
                        int number = Integer.parseInt(times[which].toString().replace(" times", ""));
                        IntruderSettingActivity.this.tryCountText.setText(number + " times");
                        // Stored under tryCount, the same key onCreate reads to fill the label.
                        IntruderSettingActivity.this.editor.putInt("tryCount", number);
                        IntruderSettingActivity.this.editor.commit();
                    }
                });
                builder.create().show();
                break;
        }
    }

    // Fades the view back in after it has faded out
    class FadeRestartListener implements AnimationListener {
        /**
         * The view to fade back in, which is the help dialog's content.
         */
        private final View view;

        FadeRestartListener(View view) {
            this.view = view;
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            // The fade-in animation has no listener, so the effect stops after this single cycle.
            view.startAnimation(AnimationUtils.loadAnimation(IntruderSettingActivity.this.getApplicationContext(), R.anim.abc_fade_in));
        }
    }

    // Runs the configured action once when the device is turned face down
    class FaceDownSensorListener implements SensorEventListener {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent sensorEvent) {
            try {
                float z = sensorEvent.values[2];
                // Passes only when z is between -10 and -9, the screen-down range; z = -9.5
                // proceeds, while z = 0 (device on its edge) returns because 0 >= -9.
                if ((z > 9.0f && z < 10.0f) || z <= -10.0f || z >= -9.0f) {
                    return;
                }
                if (!triggered) {
                    triggered = true;
                    // actionType holds one value, so at most one of these branches runs; values
                    // other than 0, 1 and 2 do nothing.
                    if (actionType == 1) {
                        AppHelper.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
                    }
                    if (actionType == 2) {
                        url = prefs.getString("URL_Name", null);
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                    }
                    if (actionType == 0) {
                        // Sends the user to the launcher's home screen.
                        Intent startMain = new Intent("android.intent.action.MAIN");
                        startMain.addCategory("android.intent.category.HOME");
                        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(startMain);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }
}
