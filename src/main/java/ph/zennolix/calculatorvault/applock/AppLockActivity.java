/*
 * Drives the passcode keypad, the four dots, the optional fingerprint path and the intruder
 * camera. Each digit tap appends to enteredPasscode, redraws the dots and calls checkPasscode,
 * which acts only once four digits are entered. A match calls unlock; a miss clears the input,
 * shakes the dots and passes the miss to handleWrongAttempt. unlock either switches a locked radio
 * back on or takes the package off the opening service's static locked list, then finishes. On the
 * configured miss count, handleWrongAttempt opens a camera, waits a second, autofocuses and
 * shoots, and SavePhotoTask writes the file in the background. onDestroy releases the camera,
 * sounds and fingerprint listener.
 */
package ph.zennolix.calculatorvault.applock;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ph.zennolix.calculatorvault.AppHelper;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.StorageUtils;
import ph.zennolix.calculatorvault.activity.ResetActivity;

/**
 * The passcode lock screen, shown over a locked app (or over Wi-Fi/Bluetooth being switched on)
 * when the lock type is passcode. Four digits are checked against the "password" preference that
 * SetAppPasscodeActivity stores. The right passcode, or a recognised fingerprint with the
 * "isFinger" setting, lets the app through as the pattern screen does; a wrong one shakes the
 * dots and counts toward the intruder selfie.
 */
public class AppLockActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Shared with SavePhotoTask, which commits through the same editor from its background thread.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    private TextView messageView;
    private EditText passcodeInput;
    private LinearLayout dotsLayout;
    private ToggleButton dotToggle1;
    private ToggleButton dotToggle2;
    private ToggleButton dotToggle3;
    private ToggleButton dotToggle4;
    private FrameLayout mainFrame;
    private ViewStub cameraStub;
    /**
     * The digits typed so far. A fourth digit either unlocks and finishes the screen or clears
     * this string, so it normally holds at most four digits.
     */
    String enteredPasscode = "";
    boolean wifiLock;
    boolean bluetoothLock;
    /**
     * True when the accessibility service opened this screen; it decides which service's static
     * fields name the locked package.
     */
    boolean fromAccess;
    String appLabel = "App";
    Animation shakeAnimation;
    Vibrator vibrator;
    boolean vibrateEnabled;
    boolean soundEnabled;
    SoundPool soundPool;
    int clickSoundId;
    boolean soundLoaded;
    float volume;
    /**
     * Defaults to true. Only when it is false does handleWrongAttempt mute the system stream
     * before the shot and SavePhotoTask unmute it afterwards.
     */
    boolean muted;
    /**
     * The photo is taken when tryCounter equals this exactly, so it is taken at most once per
     * screen. With the default 2 it fires on the second wrong passcode.
     */
    int maxTryCount;
    int tryCounter;
    Camera camera;
    /**
     * Starts at 1, the camera opened when the device reports two or more; handleWrongAttempt falls
     * back to 0 when there are fewer.
     */
    int cameraId = 1;
    /**
     * Degrees, always a multiple of 90 within 0 to 359; SavePhotoTask turns the bitmap by this
     * amount when it is not 0.
     */
    int cameraRotation;
    CameraPreview cameraPreview;
    FingerprintAuthCallback fingerprintCallback;
    /**
     * Read once in onCreate and used only as the target size when the photo is sampled down.
     */
    private int screenWidth;
    private int screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_app_lock);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        wifiLock = getIntent().getBooleanExtra("wifiLock", false);
        bluetoothLock = getIntent().getBooleanExtra("btLock", false);
        fromAccess = getIntent().getBooleanExtra("fromAccess", false);
        // The same settings and defaults as the pattern screen.
        muted = prefs.getBoolean("isMute", true);
        maxTryCount = prefs.getInt("tryCount", 2);
        soundEnabled = prefs.getBoolean("sound_flag_app", false);
        vibrateEnabled = prefs.getBoolean("vib_flag_app", false);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        bindViews();

        // Draws lock_bg.jpg from the app's files behind the keypad over a primary-colour
        // placeholder. Both caches are skipped, so a replaced file at the same path is read again
        // each time.
        Glide.with(getApplicationContext()).load(new File(getFilesDir() + "/lock_bg.jpg")).apply(new RequestOptions().centerCrop().dontAnimate().placeholder(new ColorDrawable(getResources().getColor(R.color.colorPrimary))).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into((ImageView) findViewById(R.id.lockimgbg));
        showLockedApp();

        shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Redraws the dots after the shake. checkPasscode has already emptied
                // enteredPasscode by then, so all four dots clear.
                updateDots();
            }
        });

        soundPool = new SoundPool.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).setMaxStreams(6).build();
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                // Clicks play only once this has fired, so taps made while the sound is still
                // loading stay silent.
                soundLoaded = true;
            }
        });
        clickSoundId = soundPool.load(this, R.raw.click, 1);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Click volume as a fraction of the music stream; for example, level 5 out of 15 gives
        // about 0.33 for both channels.
        volume = ((float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) / ((float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

        // The fingerprint API exists from API 23 on, which is why the version check comes before
        // calling the TargetApi(23) method.
        if (prefs.getBoolean("isFinger", false) && Build.VERSION.SDK_INT >= 23) {
            startFingerprint();
        }
    }

    private void bindViews() {
        messageView = (TextView) findViewById(R.id.lock_textView1);
        passcodeInput = (EditText) findViewById(R.id.lock_editText1);
        dotsLayout = (LinearLayout) findViewById(R.id.ll_dots);
        dotToggle1 = (ToggleButton) findViewById(R.id.tb1);
        dotToggle2 = (ToggleButton) findViewById(R.id.tb2);
        dotToggle3 = (ToggleButton) findViewById(R.id.tb3);
        dotToggle4 = (ToggleButton) findViewById(R.id.tb4);
        mainFrame = (FrameLayout) findViewById(R.id.flMain);
        cameraStub = (ViewStub) findViewById(R.id.viewStub1);
        // Ten digits plus delete and close. onClick treats any id other than forgot, close and
        // delete as a digit, so every digit key must be a TextView whose text is its digit.
        int[] keys = {R.id.r0, R.id.r1, R.id.r2, R.id.r3, R.id.r4, R.id.r5, R.id.r6, R.id.r7, R.id.r8, R.id.r9, R.id.rDelete, R.id.rClose};
        for (int key : keys) {
            findViewById(key).setOnClickListener(this);
            findViewById(key).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
        }
        findViewById(R.id.forgot).setOnClickListener(this);
    }

    /**
     * The package this screen covers, as the service that opened it recorded it.
     */
    private String lockedPackage() {
        // Reads the static field that the opening service set before starting this screen; the
        // result is null if that service recorded no package.
        return fromAccess ? WindowChangeDetectingService.matchedPackage : MyAppLockService.currentLockedPackage;
    }

    private void showLockedApp() {
        ImageView iconView = (ImageView) findViewById(R.id.ivAppIcon);
        if (wifiLock) {
            appLabel = "Wifi";
            iconView.setImageResource(R.drawable.wifi);
        } else if (bluetoothLock) {
            appLabel = "Bluetooth";
            iconView.setImageResource(R.drawable.bluetooth);
        } else if (lockedPackage() != null) {
            try {
                ApplicationInfo info = getPackageManager().getApplicationInfo(lockedPackage(), 0);
                appLabel = info.loadLabel(getPackageManager()).toString();
                iconView.setImageDrawable(info.loadIcon(getPackageManager()));
            } catch (PackageManager.NameNotFoundException e) {
                // an unknown package keeps the plain label
            }
        }
        ((TextView) findViewById(R.id.tvAppName)).setText(appLabel);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.forgot) {
            Intent intent = new Intent(getApplicationContext(), ResetActivity.class);
            intent.putExtra("isFromReset", true);
            startActivity(intent);
        } else if (id == R.id.rClose) {
            onBackPressed();
        } else if (id == R.id.rDelete) {
            // Delete on an empty entry does nothing, and no click sound plays for it.
            if (enteredPasscode.length() > 0) {
                enteredPasscode = enteredPasscode.substring(0, enteredPasscode.length() - 1);
                passcodeInput.setText(enteredPasscode);
                updateDots();
            }
        } else {
            if (soundEnabled && soundLoaded) {
                soundPool.play(clickSoundId, volume, volume, 1, 0, 1f);
            }
            // Appends the key's own text; for example, a key showing 7 after "12" gives "127", and
            // three dots light.
            enteredPasscode = enteredPasscode + ((TextView) view).getText().toString();
            passcodeInput.setText(enteredPasscode);
            updateDots();
            checkPasscode();
        }
    }

    void updateDots() {
        int length = enteredPasscode.length();
        dotToggle1.setChecked(length >= 1);
        dotToggle2.setChecked(length >= 2);
        dotToggle3.setChecked(length >= 3);
        dotToggle4.setChecked(length >= 4);
    }

    private void checkPasscode() {
        // Only a full four-digit entry is compared; shorter entries wait for more taps.
        if (enteredPasscode.length() != 4) {
            return;
        }
        // With no password stored the default is null and equals(null) is false, so no entry
        // matches.
        if (enteredPasscode.equals(prefs.getString("password", null))) {
            unlock();
            return;
        }
        messageView.setText("Wrong Passcode");
        messageView.setTextColor(getResources().getColor(R.color.red));
        // Cleared before the shake starts, so the animation's end handler draws all dots empty.
        enteredPasscode = "";
        passcodeInput.setText("");
        dotsLayout.startAnimation(shakeAnimation);
        if (vibrateEnabled) {
            vibrator.vibrate(100);
        }
        handleWrongAttempt();
    }

    /**
     * Lets the locked app (or radio) through, as the pattern screen does for the right pattern.
     */
    void unlock() {
        messageView.setText("Passcode accepted");
        messageView.setTextColor(getResources().getColor(R.color.green));
        try {
            // For a radio, the disabled flag is cleared before the radio is switched on. A failure
            // in either branch lands in the catch below and shows a toast naming the radio.
            if (wifiLock) {
                editor.putBoolean("wifiDisabled", false);
                editor.commit();
                ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
            } else if (bluetoothLock) {
                editor.putBoolean("btDisabled", false);
                editor.commit();
                BluetoothAdapter.getDefaultAdapter().enable();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Not able to start your " + (wifiLock ? "WiFi" : "Bluetooth"), Toast.LENGTH_SHORT).show();
        }
        // The unlocked package leaves the locked list of the service that opened this screen, so
        // it is not covered again right away.
        if (!(wifiLock || bluetoothLock)) {
            // Only the list of the service that opened this screen is changed; the other service's
            // list keeps the package.
            if (fromAccess) {
                WindowChangeDetectingService.lockedPackages.remove(WindowChangeDetectingService.matchedPackage);
            } else if (MyAppLockService.currentLockedPackage != null && MyAppLockService.lockedPackages != null) {
                MyAppLockService.lockedPackages.remove(MyAppLockService.currentLockedPackage);
            }
        }
        finish();
        // Replaces the default close animation with a fade-out.
        overridePendingTransition(0, R.anim.lock_fade_out);
    }

    @TargetApi(23)
    private void startFingerprint() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        // The checks run in order and stop at the first one that fails, each with its own toast;
        // listening starts only when every check passes.
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            Toast.makeText(getApplicationContext(), "FingerPrint Hardware not found", Toast.LENGTH_SHORT).show();
        } else if (ContextCompat.checkSelfPermission(this, "android.permission.USE_FINGERPRINT") != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getApplicationContext(), "Fingerprint authentication permission not enabled", Toast.LENGTH_SHORT).show();
        } else if (!fingerprintManager.hasEnrolledFingerprints()) {
            Toast.makeText(getApplicationContext(), "Register at least one fingerprint in Settings", Toast.LENGTH_SHORT).show();
        } else if (!keyguardManager.isKeyguardSecure()) {
            Toast.makeText(getApplicationContext(), "Lock screen security not enabled in Settings", Toast.LENGTH_SHORT).show();
        } else {
            fingerprintCallback = new FingerprintAuthCallback(this);
            // A fingerprint match calls the same unlock as a correct passcode.
            fingerprintCallback.startListening(fingerprintManager, null, new FingerprintAuthCallback.FingerprintListener() {
                @Override
                public void onSuccess() {
                    unlock();
                }

                @Override
                public void onFailure() {
                    // A rejected finger only vibrates; it is not a wrong attempt.
                    vibrator.vibrate(100);
                }
            });
        }
    }

    /**
     * After the set number of wrong passcodes, takes a photo with the front camera.
     */
    void handleWrongAttempt() {
        tryCounter++;
        // Because the test is equality and not >=, later misses on this screen take no photo.
        // Turning "isSelfie" off skips the photo entirely.
        if (tryCounter != maxTryCount || !prefs.getBoolean("isSelfie", true)) {
            return;
        }
        try {
            // Inflating the stub creates the preview surface. A stub can be inflated only once,
            // and the exact-count check above keeps this path to one run.
            cameraPreview = new CameraPreview(this, (SurfaceView) cameraStub.inflate().findViewById(R.id.KutCameraFragment));
            mainFrame.addView(cameraPreview);
            cameraPreview.setKeepScreenOn(true);
            // With fewer than two cameras, id 0 is the only one there is.
            if (Camera.getNumberOfCameras() < 2) {
                cameraId = 0;
            }
            camera = Camera.open(cameraId);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            // The turn that makes the saved photo upright for the current screen rotation.
            int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
            // For example, a front camera with orientation 270 on a display turned 90 gives (270 +
            // 90) % 360 = 0, so no turn is needed. A back camera with orientation 90 and no
            // display turn gives 90.
            cameraRotation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (info.orientation + degrees) % 360
                    : (info.orientation - degrees + 360) % 360;
            camera.startPreview();
            cameraPreview.setCamera(camera);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while opening the camera abandons the photo. A camera already opened
            // stays held until onDestroy releases it.
            return;
        }
        // The preview runs a second before focusing; the picture is taken once focused.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!muted) {
                        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, true);
                    }
                    // The picture is taken in the focus callback whatever the success flag says,
                    // so a failed focus still gives a photo.
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera focusedCamera) {
                            try {
                                focusedCamera.takePicture(null, null, new Camera.PictureCallback() {
                                    @Override
                                    public void onPictureTaken(byte[] data, Camera pictureCamera) {
                                        // The JPEG bytes are handed to the background task, so
                                        // decoding, turning and writing stay off the main thread.
                                        new SavePhotoTask(data).execute();
                                    }
                                });
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * Writes the photo into the intruder folder, named by its time, turned upright and sampled to
     * the screen, and records its time and app through ImageSaver.
     */
    class SavePhotoTask extends AsyncTask<Void, Void, Void> {
        private final byte[] data;

        SavePhotoTask(byte[] data) {
            this.data = data;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (StorageUtils.intruderFolder == null) {
                // The vault's folders are set up by StorageUtils; it also makes the intruder folder.
                new StorageUtils(getApplicationContext());
            }
            File folder = StorageUtils.intruderFolder;
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // Underscores stand in for colons so the time works as a file name; two photos taken
            // in the same second would get the same name.
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss").format(Calendar.getInstance().getTime());
            String path = new File(folder, timeStamp + ".jpg").getAbsolutePath();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the image size, which sets inSampleSize before the real
            // decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // The target is the screen size with 100 px taken off the height.
            options.inSampleSize = AppHelper.calculateInSampleSize(options, screenWidth, screenHeight - 100);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // Bytes that do not decode save nothing: no file, no ImageSaver record, and the
            // "isNew" flag is left unchanged.
            if (bitmap == null) {
                return null;
            }
            if (cameraRotation != 0) {
                // Uses the same rotation helper as the pattern screen.
                bitmap = LockPatternActivity.rotateBitmap(bitmap, (float) cameraRotation);
            }
            try {
                FileOutputStream out = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            // Recycled only after the JPEG is written, since compress still reads the bitmap.
            bitmap.recycle();
            // The same timeStamp goes into the file name and the ImageSaver record, along with the
            // label showLockedApp chose.
            new ImageSaver(getApplicationContext()).save(path, timeStamp, appLabel);
            // marks that an unseen intruder photo exists, as the pattern screen does
            editor.putBoolean("isNew", true);
            editor.commit();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Mirrors the mute in handleWrongAttempt; onPostExecute also runs after the early
            // returns in doInBackground.
            if (!muted) {
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the locked app for the home screen.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Finishing keeps the lock screen off the back stack, so the next lock opens a fresh
        // screen with the counters reset.
        finish();
    }

    @Override
    protected void onDestroy() {
        if (fingerprintCallback != null) {
            fingerprintCallback.stopListening();
        }
        if (soundPool != null) {
            soundPool.release();
        }
        // Frees a camera opened for the intruder photo even if the screen closes mid-capture; it
        // is null when no photo was attempted.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onDestroy();
    }
}
