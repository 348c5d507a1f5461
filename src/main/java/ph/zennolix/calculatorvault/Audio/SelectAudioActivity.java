/*
 * Lets the user browse audio tracks from the device media store, pick some, and hand them back to
 * the caller. onCreate clears the shared selection state and starts LoadAudioTask, whose
 * background loadAudios call builds the adapter that onPostExecute attaches. Each later edit of
 * the search box reruns loadAudios on the main thread and refills that same adapter, so the first
 * load must finish before any search. AudioAdapter taps call addSelected and removeSelected, and
 * the add button publishes selectedAudios through ImageStore. The screen also shows a native ad,
 * can react to the phone lying face down, and closes itself shortly after stopping if the app left
 * the foreground or the screen went off.
 */
package ph.zennolix.calculatorvault.Audio;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;

import ph.zennolix.calculatorvault.AppHelper;
import ph.zennolix.calculatorvault.MyApplication;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.StorageUtils;
import ph.zennolix.calculatorvault.activity.Activity_Calculator;
import ph.zennolix.calculatorvault.activity.MainActivity;
import ph.zennolix.calculatorvault.activity.SettingActivity;
import ph.zennolix.calculatorvault.widget.ImageStore;

public class SelectAudioActivity extends AppCompatActivity implements TextWatcher {
    /**
     * Static handle on the most recently created screen, set in onCreate.
     */
    public static Context instance;
    RecyclerView recyclerView;
    private SensorEventListener sensorListener;
    TelephonyManager telephonyManager;
    PowerManager powerManager;
    MyApplication app;
    AdLoader adLoader;

    private void returnResult() {
        // The result intent carries no data; the caller reads the picks from ImageStore.audios
        // instead.
        Intent resultIntent = new Intent();
        // The old shared list is emptied, and ImageStore.audios is then pointed at this screen's
        // own list, so both names refer to the same list from here on.
        ImageStore.audios.clear();
        ImageStore.audios = selectedAudios;
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // From the first edit on, loadAudios refills the existing adapter instead of building a
        // new one.
        searching = true;
        // The clear button works only while there is text; tapping it empties the box, which calls
        // this method again with an empty search.
        if (searchEdit.length() > 0) {
            clearButton.setImageResource(R.drawable.closeblack);
            clearButton.setClickable(true);
        } else if (searchEdit.length() == 0) {
            clearButton.setImageResource(R.drawable.search);
            clearButton.setClickable(false);
        }
        // Runs the media query on the main thread for every keystroke.
        loadAudios(this,s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Builds a fresh list of items whose display name starts with the search text, newest first,
     * and hands it to the adapter in the finally block even when the query fails part way through.
     */
    public void loadAudios(Context context, String search) {
        Long mediaId;
        String title;
        String path;
        Long duration;
        boolean flagged;
        ArrayList<AudioItem> list = new ArrayList<AudioItem>();
        try {
            Uri uri = StorageUtils.getAudioContentUri();
            String[] projection = null;
            // LIKE with a trailing wildcard is a prefix match: search "ab" becomes "ab%", which
            // matches "abba.mp3" but not "crab.mp3"; an empty search becomes "%", which matches
            // any non-null name.
            String[] selectionArgs = {search + "%"};
            Cursor cursor = context.getContentResolver().query(uri, projection, MediaStore.Audio.AudioColumns.DISPLAY_NAME + " LIKE ?", selectionArgs,
                    MediaStore.Audio.AudioColumns.DATE_ADDED + " DESC");

            if (cursor != null && cursor.moveToFirst())
                if (cursor.moveToFirst()) {
                    do {
                        Long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                        // The album row is looked up only to learn whether the track has one; the
                        // art path is built from the album id itself.
                        Cursor albumCursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART}, MediaStore.Audio.Albums._ID + "=" + albumId, null, null);
                        path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                        mediaId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                        title = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DISPLAY_NAME));
                        duration = cursor.getLong(cursor
                                .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION));
                        flagged = false;
                        String artPath = "";
                        if (albumCursor != null && albumCursor.moveToFirst()) {
                            Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
                            Uri albumArtWithId = ContentUris.withAppendedId(albumArtUri, albumId);
                            artPath = albumArtWithId.toString();

                        }
                        // If albumCursor is null this throws NullPointerException, which the catch
                        // below swallows, ending the whole listing early.
                        albumCursor.close();
                        // New items start unselected and visible; the adapter marks them selected
                        // again from the shared path collection.
                        list.add(new AudioItem(mediaId, title, path, artPath, duration, flagged, false, true));


                    } while (cursor.moveToNext());

                }

            // Any of the three exceptions caught below ends the loop; getColumnIndexOrThrow, for
            // one, throws IllegalArgumentException when a column is absent.
            cursor.close();
        } catch (NullPointerException e) {
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (IllegalArgumentException e) {
        } finally {
            // The first load creates the adapter that LoadAudioTask attaches; later loads replace
            // its items, so that adapter must already exist.
            if (!searching) {
                adapter = new AudioAdapter(this, list);
            } else {
                adapter.setItems(list);
            }
        }
    }

    /**
     * Called by AudioAdapter when a row becomes selected.
     */
    public void addSelected(AudioItem item) {
        if (selectedAudios != null) {
            selectedAudios.add(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_audio);
        app = ((MyApplication) getApplication());
        instance = this;
        // When online, a cached native ad from AppHelper is shown at once; otherwise one is
        // requested here with the ad unit id from resources, and the view appears when the ad
        // arrives. When offline, the view is hidden.
        NativeAdView nativeAdView = (NativeAdView) findViewById(R.id.ntv);
        if (AppHelper.isNetworkConnected(this)) {
            if (AppHelper.nativeAd != null) {
                AppHelper.populateNativeAdView(this, AppHelper.nativeAd, nativeAdView);
                nativeAdView.setVisibility(View.VISIBLE);

            } else {
                adLoader = new AdLoader.Builder(this, getResources().getString(R.string.snt))
                        .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(NativeAd nativeAd) {
                                nativeAdView.setVisibility(View.VISIBLE);
                                AppHelper.populateNativeAdView(SelectAudioActivity.this, nativeAd, nativeAdView);

                            }
                        })
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                // Closing the ad requests a fresh one through the same loader.
                                adLoader.loadAd(new AdRequest.Builder().build());
                            }
                        })
                        .build();
                adLoader.loadAd(new AdRequest.Builder().build());


            }
            // In both online branches, AppHelper is also asked to load an ad.
            AppHelper.loadNativeAd(this);
        } else nativeAdView.setVisibility(View.GONE);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        sensorListener = new FaceDownListener();
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        try {
            // Face-down handling is opt-in: only when the faceDown preference is set is the action
            // choice read and a listener registered on the first accelerometer. A device with no
            // accelerometer throws on get(0), and the catch ignores it.
            if (preferences.getBoolean("faceDown", false)) {
                selectedPos = preferences.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, sensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception ignored) {

        }
        AppHelper.applyNightMode(findViewById(R.id.viewNightMode));

        clearButton = findViewById(R.id.btnClear);
        recyclerView = findViewById(R.id.rcMusicList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
            }
        });

        addButton = findViewById(R.id.addmusic);
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        searchEdit = findViewById(R.id.edtMname);
        searchEdit.addTextChangedListener(this);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnResult();
            }
        });


        // Selection state starts empty each time the screen is created, both the local list and
        // the shared path collection the adapter reads.
        selectedAudios = new ArrayList<AudioItem>();
        selectedAudios.clear();
        ImageStore.selectedPaths.clear();
        new LoadAudioTask().execute();
    }

    SharedPreferences preferences;
    SensorManager sensorManager;
    Sensor sensor;
    /**
     * Action for a face-down phone, read from preferences: 0 opens the home screen, 1 launches the
     * app named by Package_Name, 2 opens the URL_Name address.
     */
    public int selectedPos;
    public ArrayList<AudioItem> selectedAudios;
    AudioAdapter adapter;
    ImageView clearButton, backButton, addButton;

    EditText searchEdit;
    boolean searching = false;

    @Override
    protected void onStop() {
        // Stops face-down detection whenever the screen stops.
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception ignored) {
        }
        // One second after stopping, a timer thread checks what the user switched to.
        if (telephonyManager != null) new java.util.Timer().schedule(
                new java.util.TimerTask() {
                    @Override
                    public void run() {
                        try {

                            // During a call, or once another app is in the foreground, this screen
                            // and any open settings and main screens are closed.
                            if (AppHelper.isInCall(telephonyManager)
                                    || !AppHelper.getForegroundAppName(getApplicationContext()).equals(getPackageName())) {

                                finish();
                                Activity settingInstance = SettingActivity.instance;
                                if (settingInstance != null) {
                                    settingInstance.finish();
                                }
                                if (MainActivity.instance != null) {
                                    MainActivity.instance.finish();
                                }
                            }

                            // A screen that has turned off also closes them and starts
                            // Activity_Calculator with CLEAR_TOP. This check runs independently of
                            // the one above, so both can act.
                            if (!AppHelper.isScreenOn(powerManager)) {
                                finish();
                                Activity settingInstance = SettingActivity.instance;
                                if (settingInstance != null) {
                                    settingInstance.finish();
                                }
                                if (MainActivity.instance != null) {
                                    MainActivity.instance.finish();
                                }
                                Intent intent = new Intent(getApplicationContext(), Activity_Calculator.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, 1000);
        super.onStop();
    }

    class FaceDownListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                float z = event.values[2];
                // only reacts when the screen faces down
                if (-10 < z && z < -9) {
                    if (selectedPos == 1) {
                        AppHelper.launchApp(getApplicationContext(), getPackageManager(), preferences.getString("Package_Name", null));
                    }
                    if (selectedPos == 2) {
                        url = preferences.getString("URL_Name", null);
                        // When URL_Name is unset, Uri.parse receives null and throws, and the
                        // event is ignored.
                        startActivity(new Intent(Intent.ACTION_VIEW, (Uri.parse(url))));
                    }
                    if (selectedPos == 0) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(startMain);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor,
                                      int accuracy) {

        }
    }

    String url;

    /**
     * ArrayList.remove matches by AudioItem.equals, that is by path, so an item object from a
     * later search still removes the one added earlier.
     */
    public void removeSelected(AudioItem item) {
        if (selectedAudios != null) {
            selectedAudios.remove(item);
        }
    }

    /**
     * Runs the first, unfiltered load off the main thread and keeps the search box disabled until
     * the adapter is attached.
     */
    class LoadAudioTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            loadAudios(SelectAudioActivity.this, "");
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            searchEdit.setEnabled(true);
            // The adapter built in doInBackground is attached only here, on the main thread.
            recyclerView.setAdapter(adapter);
        }

        @Override
        protected void onPreExecute() {
            searchEdit.setEnabled(false);
            super.onPreExecute();
        }

    }
}
