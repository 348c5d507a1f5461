/*
 * Shows one captured intruder photo full screen, with the time and app name passed in the starting
 * Intent, and lets the user delete it after confirming. Deleting removes the picture from the
 * media store and from disk, then has the list screen drop the row at the passed position before
 * this screen finishes. A native ad fills the placeholder when a network is reachable, either from
 * the ad cached in AppHelper or from a freshly built loader. When the faceDown preference is on,
 * an accelerometer listener registered in onCreate and onResume and removed in onStop runs the
 * chosen action, and onStop also schedules a delayed check that closes the app's screens once the
 * user has left.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;
import cn.pedant.SweetAlert.SweetAlertDialog.OnSweetClickListener;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import ph.zennolix.calculatorvault.AppHelper;
import ph.zennolix.calculatorvault.MyApplication;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.activity.Activity_Calculator;
import ph.zennolix.calculatorvault.activity.MainActivity;
import ph.zennolix.calculatorvault.activity.SettingActivity;

public class ExpandIntruderActivity extends AppCompatActivity implements OnClickListener {
    /**
     * File path of the photo shown; Glide loads from it, and deletion uses it for both the media
     * store entry and the file on disk.
     */
    String path;
    /**
     * Index of this photo in the list screen, 0 when the extra is absent; it is passed to
     * removeItem after a delete.
     */
    int pos;
    SharedPreferences prefs;
    SensorManager sensorManager;
    private SensorEventListener sensorListener;
    Sensor sensor;
    String url;
    /**
     * Face-down action read from the selectedPos preference: 0 opens the home screen, 1 launches
     * the saved package, 2 opens the saved URL, and any other value does nothing.
     */
    public int actionType;
    /**
     * Set on the first qualifying face-down reading and never cleared in this class, so the action
     * runs at most once per activity instance.
     */
    boolean triggered;
    MyApplication app;
    /**
     * Kept as a field so the listener's onAdClosed can call loadAd on the same loader again.
     */
    AdLoader adLoader;
    PowerManager powerManager;
    TelephonyManager telephonyManager;

    @Override
    public void onClick(View view) {
        // Only the back and delete buttons are given this listener in onCreate; any other id
        // matches no case and does nothing.
        switch (view.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btn_delete:
                // The delete happens only from the confirm button; the cancel button just closes
                // the dialog and the photo stays.
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
                sweetAlertDialog.setTitleText("Are you sure?");
                sweetAlertDialog.setContentText("Delete this intruder selfie picture?");
                sweetAlertDialog.setCancelText("No,Cancel!");
                sweetAlertDialog.setConfirmText("Yes,Delete it!");
                sweetAlertDialog.showCancelButton(true);
                sweetAlertDialog.setConfirmClickListener(new OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        // The media store entry is removed while the path still names the file,
                        // then the file itself is deleted; the list row at pos is removed whatever
                        // delete returns.
                        new ImageSaver(ExpandIntruderActivity.this.getApplicationContext()).removeFromMediaStore(ExpandIntruderActivity.this.path);
                        new File(ExpandIntruderActivity.this.path).delete();
                        // Drops the row at pos from the list screen through its static instance,
                        // so going back shows the list without this photo.
                        AppIntruderActivity.instance.removeItem(ExpandIntruderActivity.this.pos);
                        ExpandIntruderActivity.this.finish();
                    }
                });
                sweetAlertDialog.setCancelClickListener(new OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.cancel();
                    }
                }).show();

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.act_view_selfie);
        app = (MyApplication) getApplication();
        final View nativeAdPlaceholder = findViewById(R.id.ntv);
        // The placeholder view is itself the NativeAdView that an ad is bound into.
        final NativeAdView nativeAdView = (NativeAdView) nativeAdPlaceholder;
        if (AppHelper.isNetworkConnected(this)) {
            // A native ad already cached in AppHelper is shown at once; otherwise a loader is
            // built for the ad unit id from resources, and the placeholder is made visible only
            // when an ad arrives.
            if (AppHelper.nativeAd != null) {
                AppHelper.populateNativeAdView(this, AppHelper.nativeAd, nativeAdView);
                nativeAdPlaceholder.setVisibility(View.VISIBLE);
            } else {
                adLoader = new AdLoader.Builder(this, getResources().getString(R.string.snt))
                        .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(NativeAd nativeAd) {
                                nativeAdPlaceholder.setVisibility(View.VISIBLE);
                                AppHelper.populateNativeAdView(ExpandIntruderActivity.this,nativeAd, nativeAdView);
                            }
                        })
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                // After an ad is closed, the same loader requests another one so
                                // the slot refills.
                                adLoader.loadAd(new AdRequest.Builder().build());
                            }
                        })
                        .build();
                adLoader.loadAd(new AdRequest.Builder().build());
            }
            // Runs in both connected branches, whether the cached ad was used or a new loader was
            // started.
            AppHelper.loadNativeAd(this);
        } else {
            // Without a network the ad area is removed from the layout so it takes no space.
            nativeAdPlaceholder.setVisibility(View.GONE);
        }
        AppHelper.applyNightMode(findViewById(R.id.viewNightMode));
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        sensorListener = new FaceDownListener();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // These extras come from whoever started this screen; a missing string extra reads as null
        // and a missing pos as 0.
        String time = getIntent().getStringExtra("time");
        String appName = getIntent().getStringExtra("appName");
        path = getIntent().getStringExtra("path");
        pos = getIntent().getIntExtra("pos", 0);
        findViewById(R.id.btn_delete).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tvTime)).setText(time);
        ((TextView) findViewById(R.id.tvAppName)).setText("This guy is trying to break in your " + appName + ". we catch him.");
        ImageView imageView = (ImageView) findViewById(R.id.ivImage);
        // Glide loads the file asynchronously into the view and ties the request to this
        // activity's lifecycle.
        Glide.with(this).load(path).into(imageView);
        try {
            // The sensor is set up only when faceDown is on; otherwise sensorManager stays null
            // and onResume and onStop skip it.
            if (prefs.getBoolean("faceDown", false)) {
                actionType = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                // Takes the first accelerometer; on a device with none, get(0) throws and the
                // empty catch swallows it, so no listener is registered here.
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception exception) {
        }
    }

    @Override
    protected void onPause() {
        // Sets the exit animation used when leaving this screen, on every pause before
        // super.onPause.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    @Override
    protected void onResume() {
        try {
            if (sensorManager != null) {
                // Puts the listener back on each resume, because onStop removes it.
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception ignored) {
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null) {
                // Removing the listener first means no face-down action fires while this screen is
                // stopped.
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
                        // When a call is active or the foreground package is not this app, this
                        // screen and every other screen held in a static instance field is
                        // finished, so none stays open behind the other app.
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

                            if (MainActivity.instance != null) {
                                MainActivity.instance.finish();
                            }
                        }
                        // Screen off is checked separately: besides closing the same screens, it
                        // starts the calculator screen with FLAG_ACTIVITY_CLEAR_TOP.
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
                            if (MainActivity.instance != null) {
                                MainActivity.instance.finish();
                            }
                            Intent intent = new Intent(getApplicationContext(), Activity_Calculator.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        // Any failure in the checks or the finish calls is only logged, and the
                        // timer has already been cancelled above.
                        e.printStackTrace();
                    }
                }
            }, 1000L);
        }
        super.onStop();
    }

    // Runs the configured action once when the device is turned face down
    class FaceDownListener implements SensorEventListener {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            try {
                float z = event.values[2];
                // Continues only when z lies strictly between -10 and -9 m/s², the range gravity
                // gives with the screen facing down; for example z = -9.8 passes, while z = 9.8
                // (face up) or z = -8.5 returns.
                if ((z > 9.0f && z < 10.0f) || z <= -10.0f || z >= -9.0f) {
                    return;
                }
                if (!triggered) {
                    triggered = true;
                    // These are separate ifs, but actionType holds a single value, so at most one
                    // branch runs.
                    if (actionType == 1) {
                        AppHelper.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
                    }
                    if (actionType == 2) {
                        url = prefs.getString("URL_Name", null);
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                    }
                    if (actionType == 0) {
                        // Opens the launcher's home screen in a new task, which sends this app to
                        // the background.
                        Intent startMain = new Intent("android.intent.action.MAIN");
                        startMain.addCategory("android.intent.category.HOME");
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }
}
