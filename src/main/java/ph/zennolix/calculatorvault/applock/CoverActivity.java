/*
 * Lets the user switch the fake cover off or on, storing the choice under the "isFakeCover"
 * preference. Switching it on opens CoverTrialActivity with request code 131, and only a RESULT_OK
 * return sets the flag. While shown, the screen keeps the display awake and fills a native ad slot
 * when the network is up. If the "faceDown" preference is on, it watches the accelerometer and,
 * once the phone is turned face down, goes to the home screen, a chosen app or a URL. When the
 * activity stops, a timer checks one second later for an active call, another app in front or a
 * dark screen, and then finishes this and other open activities.
 */
package ph.zennolix.calculatorvault.applock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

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

public class CoverActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set to the most recently created screen in onCreate so other activities, such as
     * CoverTrialActivity's stop check, can finish it. Nothing shown here clears it.
     */
    public static CoverActivity instance;
    MyApplication app;
    String url;
    /**
     * Face-down action read from the "selectedPos" preference in onCreate. 0 opens the home
     * screen, 1 launches the app stored under "Package_Name", and 2 opens the URL stored under
     * "URL_Name". Any other value does nothing.
     */
    public int selectedPos;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    FrameLayout disableIcon;
    FrameLayout enableIcon;
    ImageView disableTick;
    ImageView enableTick;
    View nightModeView;
    AdLoader adLoader;
    /**
     * Assigned only when "faceDown" is on at creation. onResume and onStop skip all sensor work
     * while it stays null.
     */
    SensorManager sensorManager;
    Sensor sensor;
    private SensorEventListener sensorListener;
    /**
     * Latched true by the first face-down reading, and nothing here resets it, so the face-down
     * action runs at most once per instance.
     */
    boolean triggered;
    PowerManager powerManager;
    TelephonyManager telephonyManager;

    /**
     * Handles the return from CoverTrialActivity. RESULT_OK stores isFakeCover as true and moves
     * the tick to the enable option. Any other result for code 131 only shows a reminder and
     * leaves the stored choice and the ticks unchanged. Results for any other request code show
     * "Not applied!".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Fake", "on Result..........");
        if (requestCode == 131 && resultCode == RESULT_OK) {
            Toast.makeText(getApplicationContext(), "Fake Cover has been set", Toast.LENGTH_SHORT).show();
            this.prefsEditor.putBoolean("isFakeCover", true);
            // commit() writes synchronously, so the flag is stored before the ticks change.
            this.prefsEditor.commit();
            this.disableTick.setVisibility(View.GONE);
            this.enableTick.setVisibility(View.VISIBLE);
        } else if (requestCode == 131 && resultCode != RESULT_OK) {
            Toast.makeText(getApplicationContext(), "Please complete action to apply cover.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), "Not applied!", Toast.LENGTH_SHORT).show();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Disabling takes effect at once. Enabling is only requested here and is completed in
     * onActivityResult.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.flIcon0 :
                this.disableTick.setVisibility(View.VISIBLE);
                this.enableTick.setVisibility(View.GONE);
                this.prefsEditor.putBoolean("isFakeCover", false);
                this.prefsEditor.commit();
                Toast.makeText(getApplicationContext(), "Fake Cover Disabled", Toast.LENGTH_SHORT).show();
                return;
            case R.id.flIcon1 :
                Intent fakeTrial = new Intent(getApplicationContext(), CoverTrialActivity.class);
                // 131 must match the code onActivityResult checks; a different code would land in
                // its "Not applied!" branch.
                startActivityForResult(fakeTrial, 131);
                return;
            case R.id.rlBack:
                onBackPressed();
            default:    
                break;
        }
    }

    /**
     * Builds the layout, then the ad slot, then restores the tick state from "isFakeCover". If
     * "faceDown" is on, it also registers the accelerometer listener.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.applock_fake_cover);
        app = (MyApplication) getApplication();
        View nativeAdPlaceholder = findViewById(R.id.ntv);
        // The placeholder with id ntv is used directly as the NativeAdView that gets populated.
        NativeAdView nativeAdView = (NativeAdView) nativeAdPlaceholder;
        if (AppHelper.isNetworkConnected(this)){
            // A cached ad in AppHelper.nativeAd is shown at once. Otherwise a loader fetches one
            // for the unit id in R.string.snt, and the slot becomes visible only when that ad
            // arrives.
            if (AppHelper.nativeAd!=null){
                AppHelper.populateNativeAdView(this, AppHelper.nativeAd, nativeAdView);
                nativeAdPlaceholder.setVisibility(View.VISIBLE);
            }else {
                adLoader = new AdLoader.Builder(this, getResources().getString(R.string.snt))
                        .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(NativeAd loadedAd) {
                                // Show the ad.

                                nativeAdPlaceholder.setVisibility(View.VISIBLE);
                                AppHelper.populateNativeAdView(CoverActivity.this, loadedAd, nativeAdView);

                            }

                        }).withAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                // Requests a fresh ad whenever one is closed, so the slot is
                                // refilled after each close.
                                adLoader.loadAd(new AdRequest.Builder().build());
                            }

                        }).build();
                adLoader.loadAd(new AdRequest.Builder().build());
            }
            AppHelper.loadNativeAd(this);
        }else {
            // When offline, the slot is hidden and no ad request is made.
            nativeAdPlaceholder.setVisibility(View.GONE);
        }
        instance = this;
        nightModeView = findViewById(R.id.viewNightMode);
        AppHelper.applyNightMode(nightModeView);
        findViewById(R.id.rlBack).setOnClickListener(this);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        this.prefsEditor = this.prefs.edit();
        // The listener is always created, but it only gets events if the faceDown registration
        // below succeeds.
        this.sensorListener = new FaceDownListener();
        this.powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        this.telephonyManager =  (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        this.disableIcon = (FrameLayout) findViewById(R.id.flIcon0);
        this.enableIcon = (FrameLayout) findViewById(R.id.flIcon1);
        this.disableIcon.setOnClickListener(this);
        this.enableIcon.setOnClickListener(this);
        this.disableTick = (ImageView) findViewById(R.id.ivTick0);
        this.enableTick = (ImageView) findViewById(R.id.ivTick1);
        // Only the enabled state is applied here. When the flag is false or missing, both ticks
        // keep their layout visibility.
        if (this.prefs.getBoolean("isFakeCover", false)) {
            this.disableTick.setVisibility(View.GONE);
            this.enableTick.setVisibility(View.VISIBLE);
        }
        try {
            if (this.prefs.getBoolean("faceDown", false)) {
                // selectedPos is read once here, so a later change to the preference only affects
                // a newly created screen.
                this.selectedPos = this.prefs.getInt("selectedPos", 0);
                this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                // A device with no accelerometer throws on get(0), and the empty catch leaves
                // face-down handling off.
                this.sensor = this.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                this.sensorManager.registerListener(this.sensorListener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
    }

    protected void onPause() {
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    /**
     * Re-registers the listener that onStop removed. When face-down was off at creation,
     * sensorManager is null and nothing is registered.
     */
    protected void onResume() {
        try {
            if (this.sensorManager != null) {
                this.sensorManager.registerListener(this.sensorListener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
        super.onResume();
    }

    /**
     * Stops sensor events first, then defers the lock decision by one second on a Timer thread.
     * The foreground app and screen state are therefore read after the stop, not during it.
     */
    protected void onStop() {
        try {
            if (this.sensorManager != null) {
                this.sensorManager.unregisterListener(this.sensorListener);
            }
        } catch (Exception e) {
        }

        if (telephonyManager != null) {

            Timer t = new Timer();
            t.schedule(new TimerTask() {
                public void run() {
                    // Its one task is this run: cancelling lets the timer's thread end after it.
                    t.cancel();
                    try {
                        // Example: the user switches to another app while this screen is open. One
                        // second later the foreground package no longer matches, so this screen
                        // and any open app-list, app-lock setting, setting and main activities are
                        // finished.
                        if (AppHelper.isInCall(telephonyManager)
                                || !AppHelper.getForegroundAppName(getApplicationContext()).equals(getPackageName())) {
                            finish();
                            if (Activity_Applist.instance != null) {
                                Activity_Applist.instance.finish();
                            }
                            if (Activity_AppLock_Setting.activeInstance != null) {
                                Activity_AppLock_Setting.activeInstance.finish();
                            }
                            if (SettingActivity.instance != null) {
                                SettingActivity.instance.finish();
                            }
                            if (MainActivity.instance != null) {
                                MainActivity.instance.finish();
                            }
                        }
                        // This is checked independently of the test above, so both blocks can run.
                        // Only a screen that is off also reopens Activity_Calculator with
                        // CLEAR_TOP.
                        if (!AppHelper.isScreenOn(powerManager)) {
                            finish();
                            if (Activity_Applist.instance != null) {
                                Activity_Applist.instance.finish();
                            }
                            if (Activity_AppLock_Setting.activeInstance != null) {
                                Activity_AppLock_Setting.activeInstance.finish();
                            }
                            if (SettingActivity.instance != null) {
                                SettingActivity.instance.finish();
                            }
                            if (MainActivity.instance != null) {
                                MainActivity.instance.finish();
                            }
                            Intent calculator = new Intent(getApplicationContext(), Activity_Calculator.class);
                            calculator.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(calculator);
                        }
                    } catch (Exception e) {
                        // Failures are only printed, and any finish calls not yet reached are
                        // skipped.
                        e.printStackTrace();
                    }
                }
            }, 1000);

        }
        super.onStop();
    }

    /**
     * Reacts to accelerometer readings while registered, using only the z axis.
     */
    class FaceDownListener implements SensorEventListener {


        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        public void onSensorChanged(SensorEvent event) {
            try {
                // Example: z = -9.6 passes the test below because it lies strictly between -10 and
                // -9. A phone lying face up reads about +9.8 and fails the z < -9 part. Readings
                // of exactly -9 or -10 do not count.
                float z = event.values[2];
                // Device lying face down
                if ((z <= 9.0f || z >= 10.0f) && z > -10.0f && z < -9.0f && !CoverActivity.this.triggered) {
                    // Set before acting, so readings that arrive while the action starts are
                    // ignored.
                    CoverActivity.this.triggered = true;
                    if (CoverActivity.this.selectedPos == 1) {
                        AppHelper.launchApp(CoverActivity.this.getApplicationContext(), CoverActivity.this.getPackageManager(), CoverActivity.this.prefs.getString("Package_Name", null));
                    }
                    if (CoverActivity.this.selectedPos == 2) {
                        // A missing or unusable "URL_Name" ends in the empty catch below, with
                        // triggered already set, so there is no second attempt.
                        CoverActivity.this.url = CoverActivity.this.prefs.getString("URL_Name", null);
                        CoverActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(CoverActivity.this.url)));
                    }
                    if (CoverActivity.this.selectedPos == 0) {
                        Intent startMain = new Intent("android.intent.action.MAIN");
                        startMain.addCategory("android.intent.category.HOME");
                        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        CoverActivity.this.startActivity(startMain);
                    }
                }
            } catch (Exception e) {

            }
        }

    }

}
