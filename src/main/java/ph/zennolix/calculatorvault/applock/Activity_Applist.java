/*
 * Lists installed apps and lets the user lock or unlock each one, writing every toggle through
 * AppLockManager and mirroring the Wi-Fi and Bluetooth rows into preferences. onCreate sets up the
 * native ad, asks for a first lock pattern, schedules the usage-access prompt, saves a default
 * lock wallpaper, builds the list, starts the optional face-down sensor and locks the package
 * installer. onStart saves whether the accessibility service is on as "isAccess". onPause then
 * uses that flag and the count of locked apps to start MyAppLockService and broadcast a refresh,
 * or to broadcast a stop, unless "isFrozen" is set. The static instance field and the sensor
 * listener are released in onDestroy.
 */
package ph.zennolix.calculatorvault.applock;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ph.zennolix.calculatorvault.AppHelper;
import ph.zennolix.calculatorvault.AppLockManager;
import ph.zennolix.calculatorvault.MyApplication;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.adapter.AppEntry;
import ph.zennolix.calculatorvault.adapter.AppListAdapter;

public class Activity_Applist extends AppCompatActivity implements AppListAdapter.LoadingListener,AdapterView.OnItemClickListener, View.OnClickListener{

    private ListView appListView;
    private  AppListAdapter appAdapter;
    AppLockManager lockManager;
    public static Activity_Applist instance;
    /**
     * awaitingSettings marks a trip to a system settings screen and is consumed by the next
     * onStart. accessEnabled holds the accessibility state read there.
     */
    private boolean awaitingSettings,accessEnabled;
    private SensorEventListener sensorL;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * 0 goes to the home screen, 1 launches the saved package and 2 opens the saved URL; it is
     * read from "selectedPos".
     */
    public int faceDownAction;
    String urlName;
    MyApplication app;
    TextView loadingText;
    AdLoader adLoader;
    SensorManager sensorManager;
    Sensor sensor;
    /**
     * Once true, FaceDownListener skips every later face-down event while this flag stays set.
     */
    boolean faceDownHandled;

    /**
     * LoadingListener callback from AppListAdapter; it removes the loading label once the list is
     * ready.
     */
    @Override
    public void hideLoading() {
        this.loadingText.setVisibility(View.GONE);
    }

    public boolean canHandleIntent(Intent intent) {
        // A device may lack the target settings screen, so check first.
        return getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * The JPEG write runs in an AsyncTask so onCreate does not block on disk I/O.
     */
    void saveWallpaper(final Bitmap bitmap) {
        new SaveWallpaperTask(bitmap).execute();
    }

    class SaveWallpaperTask extends AsyncTask<Void, Void, Void> {
        private final Bitmap bitmap;

        SaveWallpaperTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The path must match the existence check in onCreate, or the default wallpaper
                // would be rewritten on every launch.
                FileOutputStream out = new FileOutputStream(new File(getFilesDir() + "/lock_bg.jpg"));
                // Quality 100 keeps the wallpaper at full JPEG quality.
                this.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void openUsageAccessSettings() {
        // Set before leaving, so onStart re-checks access when the user returns.
        awaitingSettings = true;
        Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // onActivityResult handles only code 1653; the return from this screen is handled through
        // awaitingSettings in onStart.
        startActivityForResult(intent, 111);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1653 is the first-run pattern request. If the pattern is not set (any result other than
        // RESULT_OK), the flag is stored and the screen closes.
        if (requestCode == 1653 & (resultCode != RESULT_OK)) {
            prefsEditor.putBoolean("FirstPtnMsg", true).commit();
            finish();
        } else if (requestCode == 1653 & (resultCode == RESULT_OK)) {
            prefsEditor.putBoolean("FirstPtnMsg", false).commit();
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches the three toolbar buttons: back, hint dialog and lock settings.
        switch (view.getId()) {
            case R.id.rlBack:
                onBackPressed();
                break;
            case R.id.rlHint:
                AlertDialog.Builder builder;
                // The custom dialog style is applied only from Lollipop on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(Activity_Applist.this, R.style.MyAlertDialogStyle);
                } else {
                    builder = new AlertDialog.Builder(Activity_Applist.this);
                }
                builder.setTitle("Hint (Shortcut)");
                builder.setIcon(R.drawable.icon_hint);
                builder.setMessage(getResources().getString(R.string.hint_applock));
                builder.setPositiveButton("Ok Got it", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
                break;
            case R.id.rlSettings:
                startActivity(new Intent(getApplicationContext(), Activity_AppLock_Setting.class));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_applist);
        overridePendingTransition(R.anim.scale_up, R.anim.exit);
        this.app = (MyApplication) getApplication();
        // A static reference that later prompts and the service start use as a context; onDestroy
        // clears it.
        instance = this;
        AppHelper.applyNightMode(findViewById(R.id.viewNightMode));
        this.sensorL = new FaceDownListener();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.prefsEditor = this.prefs.edit();

        View nativeAdPlaceholder = findViewById(R.id.ntv);
        // The placeholder is cast directly, so the layout view with id ntv must be a NativeAdView.
        NativeAdView nativeAdView = (NativeAdView) nativeAdPlaceholder;
        // Offline, the ad slot is hidden. Online, a cached AppHelper.nativeAd is shown if present,
        // and otherwise a new one is loaded with the unit id from R.string.snt.
        // AppHelper.loadNativeAd runs in both online cases.
        if(AppHelper.isNetworkConnected(Activity_Applist.this)) {
            NativeAd nativeAd = AppHelper.nativeAd;
            if(nativeAd != null) {
                AppHelper.populateNativeAdView(Activity_Applist.this, nativeAd, nativeAdView);
                nativeAdPlaceholder.setVisibility(View.VISIBLE);
            }
            else {
                AdLoader.Builder builder = new AdLoader.Builder(Activity_Applist.this, getResources().getString(R.string.snt));
                adLoader = builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd ad) {

                        // The slot is shown only once an ad has arrived, so a failed load leaves
                        // it in its layout default state.
                        nativeAdPlaceholder.setVisibility(View.VISIBLE);
                        AppHelper.populateNativeAdView(Activity_Applist.this, ad, nativeAdView);
                    }
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        // Closing an ad requests a new one with the same loader.
                        adLoader.loadAd(new AdRequest.Builder().build());
                    }
                }).build();
                adLoader.loadAd(new AdRequest.Builder().build());
            }
            AppHelper.loadNativeAd(this);
        }
        else{
            nativeAdPlaceholder.setVisibility(View.GONE);
        }

        // "isFirstPattern" defaults to true, so a fresh install starts by creating a pattern. The
        // result comes back under request code 1653.
        if (this.prefs.getBoolean("isFirstPattern", true)) {
            Intent intent = new Intent(this, LockPatternActivity.class);
            intent.setAction(LockPatternActivity.createPatternAction);
            startActivityForResult(intent, 1653);
        }
        // Usage stats exist from Lollipop on. The prompt is delayed one second and shown only if
        // the settings screen exists and the list is still open.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            if (!AppHelper.hasUsageStatsPermission(instance)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (instance != null && canHandleIntent(new Intent("android.settings.USAGE_ACCESS_SETTINGS"))) {
                            AppHelper.showPermissionDialog(instance);
                        }
                    }
                }, 1000);
            }
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The default wallpaper is decoded from the bundled asset at screen size and saved only if
        // no lock background exists yet.
        if (!new File(getFilesDir() + "/lock_bg.jpg").exists()) {
            saveWallpaper(AppHelper.decodeSampledAsset(this, "bg/wallpaper1.jpg", displayMetrics.widthPixels, displayMetrics.heightPixels));
        }
        loadingText = (TextView)findViewById(R.id.txtloading);
        findViewById(R.id.rlSettings).setOnClickListener(this);
        findViewById(R.id.rlHint).setOnClickListener(this);
        findViewById(R.id.rlBack).setOnClickListener(this);

        lockManager = new AppLockManager(this);
        appListView = (ListView) findViewById(R.id.listView1);
        appAdapter = new AppListAdapter(this);
        // The adapter reports back through hideLoading and onLoadingChanged.
        appAdapter.setLoadingListener(this);
        appListView.setAdapter(this.appAdapter);
        this.appListView.setOnItemClickListener(this);
        // Face-down runs only when enabled. A device with no accelerometer throws on get(0), and the
        // feature is silently skipped.
        try {
            if (this.prefs.getBoolean("faceDown", false)) {
                // "selectedPos" picks the face-down action; see faceDownAction.
                this.faceDownAction = this.prefs.getInt("selectedPos", 0);
                this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                this.sensor = this.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                this.sensorManager.registerListener(this.sensorL, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
            
        }
        // The installer package name depends on the API level: 23 and above use the Google name,
        // older versions the Android one. Either way it is added on every create.
        if (Build.VERSION.SDK_INT >= 23) {
            this.lockManager.addApp("com.google.android.packageinstaller", 0);
            return;
        }
        this.lockManager.addApp("com.android.packageinstaller", 0);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only entries with a package name react to taps; other rows fall through unchanged.
        AppEntry appEntry = (AppEntry) this.appAdapter.getItem(position);
        if (appEntry.hasPackageName()) {
            // Without the accessibility service a dialog offers to open its settings, but the
            // toggle below still runs either way.
            if (!AppHelper.isAccessibilityServiceEnabled(getApplicationContext())) {
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE).setTitleText("Accessibility Service").setContentText("After enable this service,\n1. decrease battery usage by 50%\n2.Speed up app locker\n3.You have to reboot device once for speed up app lock service\nApplication commitment:\nWe promise that this service is only used for above features and we never collect or track any private information!\nDo You want to enable this Service?").setConfirmText("Yes,Enable it!").setCancelText("No,Cancel!").showCancelButton(true).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // Marks the trip so onStart can react when the user returns with the
                        // service enabled.
                        awaitingSettings = true;
                        startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                        Toast.makeText(getApplicationContext(), "Tap on Calculator_Vault for enable it.", Toast.LENGTH_LONG).show();
                        sweetAlertDialog.cancel();
                    }
                }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.cancel();

                    }
                });
                sweetAlertDialog.show();
            }
            // Flips the state, swaps the row icon in place without refreshing the adapter, and
            // stores 1 for locked or 0 for unlocked.
            appEntry.selected = !appEntry.selected;
            ((ImageView) view.findViewById(R.id.applist_item_image)).setImageResource(appEntry.selected ? R.drawable.app_lock : R.drawable.app_unlock);
            lockManager.setLocked(appEntry.packageName, appEntry.selected ? 1 : 0);
            // Rows 1 and 2 also write the "wifiLock" and "btLock" preferences, so these positions
            // depend on the adapter's row order.
            if (position == 1 || position == 2) {
                if (position == 1) {
                    this.prefsEditor.putBoolean("wifiLock", appEntry.selected);
                } else if (position == 2) {
                    this.prefsEditor.putBoolean("btLock", appEntry.selected);
                }
                this.prefsEditor.commit();
            }
        }
    }

    @Override
    protected void onPause() {
        // Runs every time the screen is left, so the service state always matches the lock list as
        // the user leaves it.
        boolean hasLockedApps = false;
        if (lockManager != null && lockManager.getLockedApps().size() > 0) {
            hasLockedApps = true;
        }
        if (!prefs.getBoolean("isFrozen", false)) {
            Intent intent;
            if (hasLockedApps) {
                prefsEditor.putBoolean("startApplock", true);
                prefsEditor.commit();
                // "isAccess" was written in onStart. When it is true a stop broadcast is sent
                // instead of starting MyAppLockService.
                if (prefs.getBoolean("isAccess", false)) {
                    intent = new Intent(AppHelper.stopSelfAction);
                } else {
                    // instance is this activity while it is alive, since onCreate sets it and only
                    // onDestroy clears it.
                    startService(new Intent(instance, MyAppLockService.class));
                    intent = new Intent(AppHelper.refreshAction);
                }
            } else {
                prefsEditor.putBoolean("startApplock", false);
                prefsEditor.commit();
                intent = new Intent(AppHelper.stopSelfAction);
            }
            // Nothing is started or broadcast while "isFrozen" is true.
            sendBroadcast(intent);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The face-down listener and the static reference would otherwise outlive the screen.
        if (this.sensorManager != null) {
            this.sensorManager.unregisterListener(this.sensorL);
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        this.accessEnabled =  AppHelper.isAccessibilityServiceEnabled(getApplicationContext());
        // The reboot notice appears on every start while the service is on, until the user taps
        // its button, which sets "disable_reboot_dialog".
        if (this.accessEnabled &&!prefs.getBoolean("disable_reboot_dialog", false)) {
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE).setTitleText("Device Reboot Required!").setContentText("Please Reboot your device once for speed up App Lock service! Otherwise it will work slowly!").setConfirmText("Close Me!").showCancelButton(false).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.cancel();
                    prefsEditor.putBoolean("disable_reboot_dialog", true);
                    prefsEditor.commit();
                }
            }).show();

        }
        // Written on each start so that onPause sees the current accessibility state.
        prefsEditor.putBoolean("isAccess", this.accessEnabled);
        prefsEditor.commit();
        // After returning from a settings screen, turning on the accessibility service triggers a
        // stop broadcast.
        if (this.awaitingSettings) {
            this.awaitingSettings = false;
            if (this.accessEnabled) {
                sendBroadcast(new Intent(AppHelper.stopSelfAction));
            }
        }
        super.onStart();
    }

    @Override
    public void onLoadingChanged(boolean loading) {
    }

    class FaceDownListener implements SensorEventListener {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            try {
                // values[2] is acceleration along the z axis in m/s². Lying face up gives about
                // +9.8, which the outer test excludes; face down gives about -9.8.
                float z = sensorEvent.values[2];
                if (z <= 9.0f || z >= 10.0f) {
                    // Z-axis gravity near -9.8 means the device lies screen down
                    if (z > -10.0f && z < -9.0f) {
                        // The chosen action fires once; any exception inside, such as a missing
                        // package or URL, is swallowed by the catch below.
                        if(!faceDownHandled) {
                            faceDownHandled = true;
                            if (faceDownAction == 1) {
                                AppHelper.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
                            }
                            if (faceDownAction == 2) {
                                urlName = prefs.getString("URL_Name", null);
                                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(urlName)));
                            }
                            if (faceDownAction == 0) {
                                Intent intent = new Intent("android.intent.action.MAIN");
                                intent.addCategory("android.intent.category.HOME");
                                // Sends the user to the home screen with a MAIN/HOME intent.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {

            }
        }
    }

}
