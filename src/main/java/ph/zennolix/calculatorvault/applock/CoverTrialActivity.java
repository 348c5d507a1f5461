/*
 * Shows a practice cover that must be passed to turn the fake cover on. A left-to-right swipe on
 * button1 covering at least the computed threshold returns RESULT_OK to the caller and finishes.
 * button2 plays a slide animation on an image. The same face-down accelerometer handling and
 * one-second stop check as in CoverActivity run here. The stop check here also finishes
 * CoverActivity through its static instance.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

import ph.zennolix.calculatorvault.AppHelper;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.activity.Activity_Calculator;
import ph.zennolix.calculatorvault.activity.MainActivity;
import ph.zennolix.calculatorvault.activity.SettingActivity;

public class CoverTrialActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Touch x positions in pixels, relative to the button, recorded on ACTION_DOWN and ACTION_UP.
     */
    int swipeEndX;
    int swipeStartX;
    /**
     * Minimum rightward distance in pixels for a passing swipe. It stays 0 until the posted
     * measurement below runs.
     */
    int swipeThreshold;
    ImageView slideImage;
    SharedPreferences prefs;
    /**
     * Face-down action from the "selectedPos" preference: 0 goes home, 1 launches the
     * "Package_Name" app, and 2 opens the "URL_Name" URL.
     */
    public int selectedPos;
    String url;
    SensorManager sensorManager;
    Sensor sensor;
    private SensorEventListener sensorListener;
    /**
     * Latched by the first face-down reading and never cleared here, so the action runs at most
     * once per instance.
     */
    boolean triggered;
    PowerManager powerManager;
    TelephonyManager telephonyManager;

    /**
     * Only the back control is routed here; button1 and button2 have their own listeners.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlBack:
                onBackPressed();

            default:
                return;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.applock_fake_cover_trial);
        AppHelper.loadNightMode(this);
        AppHelper.applyNightMode(findViewById(R.id.viewNightMode));
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.sensorListener = new TrialFaceDownListener();
        this.powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        this.telephonyManager =  (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        this.slideImage = (ImageView) findViewById(R.id.imageView1);
        findViewById(R.id.rlBack).setOnClickListener(this);
        findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each press reloads the animation and restarts it from the beginning.
                Animation move = AnimationUtils.loadAnimation(CoverTrialActivity.this.getApplicationContext(), R.anim.move_left_to_right);
                CoverTrialActivity.this.slideImage.setVisibility(View.VISIBLE);
                CoverTrialActivity.this.slideImage.startAnimation(move);
            }
        });
        final Button swipeButton = (Button) findViewById(R.id.button1);
        // Posted so the width is read after layout, because getWidth() in onCreate would still
        // return 0. Example: a 600 px button gives (600 * 45) / 100 = 270.
        swipeButton.post(new Runnable() {
            public void run() {
                CoverTrialActivity.this.swipeThreshold = (swipeButton.getWidth() * 45) / 100;
            }
        });
        // Because onTouch below returns false, the button still runs its own click handling, so
        // releasing a touch inside it can also show this hint.
        swipeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(CoverTrialActivity.this.getApplicationContext(), "Swipe from left to right on button.", Toast.LENGTH_SHORT).show();
            }
        });
        swipeButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View touchedView, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        CoverTrialActivity.this.swipeStartX = (int) motionEvent.getX();
                        // Fallback for an unmeasured or narrow button: a threshold under 50
                        // becomes 200. Example: if the post has not run yet, 0 becomes 200.
                        if (CoverTrialActivity.this.swipeThreshold < 50) {
                            CoverTrialActivity.this.swipeThreshold = 200;
                            break;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        CoverTrialActivity.this.swipeEndX = (int) motionEvent.getX();
                        // Only rightward movement counts, since a leftward swipe gives a negative
                        // difference. Example: start 40 and end 330 give 290, which passes a
                        // threshold of 270.
                        if (CoverTrialActivity.this.swipeEndX - CoverTrialActivity.this.swipeStartX >= CoverTrialActivity.this.swipeThreshold) {
                            // RESULT_OK is the only result CoverActivity treats as the cover being
                            // applied. Backing out leaves RESULT_CANCELED.
                            CoverTrialActivity.this.setResult(RESULT_OK);
                            CoverTrialActivity.this.finish();
                            break;
                        }
                        break;
                }
                // Returning false hands the event on to the button's normal handling.
                return false;
            }
        });
        try {
            if (this.prefs.getBoolean("faceDown", false)) {
                // Read once here, so a later change to the preference only affects a newly created
                // screen.
                this.selectedPos = this.prefs.getInt("selectedPos", 0);
                // When faceDown is off, this stays null, and onResume and onStop skip sensor work.
                this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                // Having no accelerometer throws here, and the empty catch leaves face-down
                // handling off.
                this.sensor = this.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                this.sensorManager.registerListener(this.sensorListener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets the exit animation used when leaving this screen.
     */
    protected void onPause() {
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    /**
     * Re-registers the listener that onStop removed. Nothing is registered when face-down was off
     * at creation.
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
     * Stops sensor events, then defers the lock decision by one second on a Timer thread, so the
     * foreground app and screen state are read after the stop.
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
                        // Example: a call starts while this screen is open. One second later
                        // isInCall is true, and this screen plus any open app-list, app-lock
                        // setting, CoverActivity, setting and main activities are finished.
                        if (AppHelper.isInCall(telephonyManager)
                                || !AppHelper.getForegroundAppName(getApplicationContext()).equals(getPackageName())) {
                            finish();
                            if (Activity_Applist.instance != null) {
                                Activity_Applist.instance.finish();
                            }
                            if (Activity_AppLock_Setting.activeInstance != null) {
                                Activity_AppLock_Setting.activeInstance.finish();
                            }
                            // Unlike CoverActivity's check, this one also closes CoverActivity,
                            // the screen that started this one.
                            if (CoverActivity.instance != null) {
                                CoverActivity.instance.finish();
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
                            if (CoverActivity.instance != null) {
                                CoverActivity.instance.finish();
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
    class TrialFaceDownListener implements SensorEventListener {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        public void onSensorChanged(SensorEvent event) {
            try {
                float z = event.values[2];
                // Device lying face down
                if ((z <= 9.0f || z >= 10.0f) && z > -10.0f && z < -9.0f && !CoverTrialActivity.this.triggered) {
                    // Set before acting, so readings that arrive while the action starts are
                    // ignored.
                    CoverTrialActivity.this.triggered = true;
                    if (CoverTrialActivity.this.selectedPos == 1) {
                        AppHelper.launchApp(CoverTrialActivity.this.getApplicationContext(), CoverTrialActivity.this.getPackageManager(), CoverTrialActivity.this.prefs.getString("Package_Name", null));
                    }
                    if (CoverTrialActivity.this.selectedPos == 2) {
                        // A missing or unusable "URL_Name" ends in the empty catch below, with
                        // triggered already set, so there is no retry.
                        CoverTrialActivity.this.url = CoverTrialActivity.this.prefs.getString("URL_Name", null);
                        CoverTrialActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(CoverTrialActivity.this.url)));
                    }
                    if (CoverTrialActivity.this.selectedPos == 0) {
                        Intent startMain = new Intent("android.intent.action.MAIN");
                        startMain.addCategory("android.intent.category.HOME");
                        // This differs from the CLEAR_TOP flag used for the same action in
                        // CoverActivity.
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        CoverTrialActivity.this.startActivity(startMain);
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
