/*
 * Lets the user write a new note or edit an existing one, saving it through NotesDatabaseHelper on
 * Back or the save icon and reporting RESULT_OK or RESULT_CANCELED. onCreate reads the "new",
 * "message", "date" and "Dbnumber" extras, fills the editor and shows a native ad when online.
 * With the "faceDown" preference on, an accelerometer listener goes home, launches a stored
 * package or opens a stored URL when the phone is turned face down. onStop schedules a check one
 * second later that finishes this and other screens when a call is active, another app is in front
 * or the screen is off.
 */
package ph.zennolix.calculatorvault.activity;

import android.app.Activity;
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
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import ph.zennolix.calculatorvault.AppHelper;
import ph.zennolix.calculatorvault.ListOption;
import ph.zennolix.calculatorvault.MyApplication;
import ph.zennolix.calculatorvault.NotesDatabaseHelper;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.document.NotesFragment;

public class ViewNoteActivity extends Activity implements View.OnClickListener {
    EditText noteEditText;
    boolean isNewNote;
    NotesDatabaseHelper noteDb;
    /**
     * Text the note had when opened, left empty for a new note; onBackPressed compares it with the
     * edited text and passes it as the old text to updateNote.
     */
    String originalNote = "";
    AdLoader adLoader;
    MyApplication app;
    /**
     * Face-down behaviour read from the "selectedPos" preference: 0 goes to the home screen, 1
     * launches the app in "Package_Name", 2 opens "URL_Name"; any other value does nothing.
     */
    public int faceDownAction;
    Sensor sensor;
    SensorManager sensorManager;
    private SensorEventListener sensorListener;
    /**
     * Set on the first qualifying face-down reading so the action fires once; onStart clears it.
     */
    boolean faceDownTriggered;
    SharedPreferences prefs;
    String url;
    PowerManager powerManager;
    TelephonyManager telephonyManager;
    /**
     * Read by the delayed task in onStop, where true stops the in-call or background branch from
     * finishing screens; onStart resets it to false.
     */
    boolean skipLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_view_note);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        app = (MyApplication) getApplication();

        // Show the cached native ad, or load a new one
        final View adView = findViewById(R.id.ntv);
        final NativeAdView nativeAdView = (NativeAdView) adView;
        // Offline, the ad view is hidden. Online, a cached AppHelper.nativeAd is shown at once;
        // otherwise an AdLoader using the R.string.snt unit id fetches one and reveals the view
        // when it arrives.
        if (AppHelper.isNetworkConnected(this)) {
            NativeAd cachedAd = AppHelper.nativeAd;
            if (cachedAd != null) {
                AppHelper.populateNativeAdView(this, cachedAd, nativeAdView);
                adView.setVisibility(View.VISIBLE);
            } else {
                adLoader = new AdLoader.Builder(this, getResources().getString(R.string.snt)).forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd loadedAd) {
                        adView.setVisibility(View.VISIBLE);
                        AppHelper.populateNativeAdView(ViewNoteActivity.this, loadedAd, nativeAdView);
                    }
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        // After the ad is closed, the same loader requests a fresh ad.
                        adLoader.loadAd(new AdRequest.Builder().build());
                    }
                }).build();
                adLoader.loadAd(new AdRequest.Builder().build());
            }
            // Called whenever the device is online, whether or not the cached ad was shown.
            AppHelper.loadNativeAd(this);
        } else {
            adView.setVisibility(View.GONE);
        }
        sensorListener = new FaceDownListener();
        powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // getSensorList(...).get(0) throws when there is no accelerometer; the exception is
        // swallowed, sensor stays null and onStart then skips registration.
        try {
            if (prefs.getBoolean("faceDown", false)){
                faceDownAction = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e){

        }

        TextView tv_Date = (TextView) findViewById(R.id.tv_for_Date);
        View nightModeView = findViewById(R.id.viewNightMode);
        AppHelper.applyNightMode(nightModeView);
        ImageView saveButton = (ImageView) findViewById(R.id.btn_save);
        ((ImageView) findViewById(R.id.back)).setOnClickListener(this);
        saveButton.setOnClickListener(this);
        noteEditText = (EditText) findViewById(R.id.textView_note);
        Intent myIntent = getIntent(); // gets the previously created intent
        isNewNote = myIntent.getBooleanExtra("new", false);
        // The default date label is the current time as month abbreviation, day and 12-hour time
        // with AM/PM; an existing note replaces it with the "date" extra.
        String timestamp = new SimpleDateFormat(
                "MMM d,hh:mm a").format(Calendar.getInstance().getTime());
        tv_Date.setText(timestamp);
        if (!isNewNote) {
            originalNote = myIntent.getStringExtra("message");
            noteEditText.setText("" + originalNote);
            tv_Date.setText("" + myIntent.getStringExtra("date"));
        }
        // Puts the cursor after the loaded text: position 0 for a new note, the end of the
        // original text otherwise.
        noteEditText.setSelection((originalNote).length());
        // Database helper chosen by the "Dbnumber" extra; both the insert and the update in
        // onBackPressed go through it.
        noteDb = new NotesDatabaseHelper(getApplicationContext(), getIntent().getStringExtra("Dbnumber"));

    }

    @Override
    public void onBackPressed() {
        // A new note that is empty or only whitespace is dropped without setting a result;
        // otherwise it is inserted with the current timestamp. An existing note is updated only
        // when its text changed, so an untouched note leaves the result unset.
        String timestamp = new SimpleDateFormat(
                "MMM d,hh:mm a").format(Calendar.getInstance().getTime());
        if (isNewNote) {
            if (noteEditText.getText().toString().trim().length() > 0) {
                boolean saveSuccessful = noteDb.insertNote("" + noteEditText.getText().toString(), "" + timestamp);
                if (!saveSuccessful) {
                    // A false return from insertNote is reported as a duplicate; the message is
                    // kept in NotesFragment.currentFilter, which the update-error toast below also
                    // appends.
                    NotesFragment.currentFilter = "Duplicate Entry not allowed with same note";
                    Toast.makeText(getApplicationContext(),
                            "Error saving note. " + NotesFragment.currentFilter, Toast.LENGTH_LONG).show();
                    setResult(RESULT_CANCELED);
                } else {
                    // On success the note is also appended to the static NotesFragment.notes list.
                    NotesFragment.notes.add(new ListOption("" + noteEditText.getText().toString(), false, "" + timestamp));
                    Toast.makeText(getApplicationContext(),
                            "Note Saved Successfully!", Toast.LENGTH_LONG).show();
                    setResult(RESULT_OK);
                }
            }
        } else {
            if (!originalNote.equals(noteEditText.getText().toString())) {
                boolean updateSuccessful = noteDb.updateNote("" + originalNote, ""
                        + noteEditText.getText().toString(), "" + timestamp);
                if (!updateSuccessful) {
                    Toast.makeText(getApplicationContext(),
                            "Error updating note." + NotesFragment.currentFilter, Toast.LENGTH_LONG).show();
                    setResult(RESULT_CANCELED);
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Note was updated.", Toast.LENGTH_LONG).show();
                    setResult(RESULT_OK);
                }
            }
        }
        // Runs after the save attempt, so the result set above reaches the caller when the
        // activity finishes.
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The save icon goes through onBackPressed, which saves and then closes; the back arrow
        // calls finish() directly and skips the save logic.
        switch (v.getId()) {
            case R.id.btn_save:
                onBackPressed();
                break;
            case R.id.back:
                finish();
                break;
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        skipLock = false;
        // onStop unregisters face-down detection, so it is registered again here once it was
        // set up in onCreate, ready for one more turn.
        faceDownTriggered = false;
        if (sensor != null) {
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
    @Override
    protected void onStop() {
        // The listener is removed on every stop and added back in onStart; exceptions from
        // unregistering are ignored.
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception e) {

        }
        if (telephonyManager != null) {
            // After 1000 ms on a Timer thread, an active call or another app in the foreground
            // finishes MainActivity, SettingActivity and this screen unless skipLock is set. A
            // screen that has turned off starts Activity_Calculator and then finishes the same
            // three. Any exception in the task is ignored.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Its one task is this run: cancelling lets the timer's thread end after it.
                    timer.cancel();
                    try {
                        if (AppHelper.isInCall(telephonyManager) ||
                                !AppHelper.getForegroundAppName(getApplicationContext()).equals(getPackageName())) {
                            if (!skipLock) {
                                MainActivity.instance.finish();
                                SettingActivity.instance.finish();
                                finish();
                            }
                        }
                        if (!AppHelper.isScreenOn(powerManager)) {
                            startActivity(new Intent(getApplicationContext(), Activity_Calculator.class));
                            MainActivity.instance.finish();
                            SettingActivity.instance.finish();
                            finish();
                        }
                    } catch (Exception e) {

                    }
                }
            }, 1000);
        }
        super.onStop();
    }

    /**
     * Watches the accelerometer's z axis, which reads about +9.8 m/s² face up and about -9.8 face
     * down. Only readings strictly between -10 and -9 trigger the action; the face-up branch and
     * values at or below -10 do nothing.
     */
    class FaceDownListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                float z = event.values[2];
                if (z > 9f && z < 10) {
                } else if (z <= -10f) {
                    // face down
                } else if (z > -10f && z < -9f) {
                    // The flag allows one trigger per onStart; later face-down readings are
                    // ignored until the activity starts again.
                    if (!faceDownTriggered) {
                        faceDownTriggered = true;
                            if (faceDownAction == 1) {
                                AppHelper.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
                            }
                            if(faceDownAction == 2) {
                                // A missing "URL_Name" preference or no app to handle the URL
                                // throws, and the catch below swallows it.
                                url = prefs.getString("URL_Name", null);
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(i);
                            }
                            if (faceDownAction == 0) {
                                // A home intent with FLAG_ACTIVITY_NEW_TASK brings the launcher to
                                // the front.
                                Intent i = new Intent(Intent.ACTION_MAIN);
                                i.addCategory(Intent.CATEGORY_HOME);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
