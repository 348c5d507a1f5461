/*
 * Runs a full-screen pattern screen whose behaviour follows the intent action. Check unlocks a
 * locked app or a WiFi or Bluetooth toggle, while createpattern and verifypattern take a new
 * pattern twice and store it in shared preferences when Confirm is pressed. In check mode a match
 * either switches the locked radio back on, or removes the package from the static lockedPackages
 * set of MyAppLockService or WindowChangeDetectingService, picked by the fromAccess extra, and
 * then finishes. Wrong drawings are counted, and when the count reaches the tryCount preference
 * the camera is opened, focused and fired; PhotoCallback hands the JPEG to SavePhotoTask, which
 * writes it into the intruder folder and records it through ImageSaver. Preferences turn on
 * fingerprint unlock through an Android keystore key and cipher, a fake crash cover, a click sound
 * and vibration.
 */
package ph.zennolix.calculatorvault.applock;

import android.animation.Animator;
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
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import ph.zennolix.calculatorvault.AppHelper;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.StorageUtils;
import ph.zennolix.calculatorvault.activity.ResetActivity;
import ph.zennolix.calculatorvault.widget.MaterialLockView;

public class LockPatternActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String className = LockPatternActivity.class.getName();
    /**
     * Each action is the class name plus a suffix, and callers pass one as the intent action.
     * onCreate, setupForAction, onBackPressed and the pattern listener all branch on
     * getIntent().getAction(). The listener itself rewrites the action from createpattern to
     * verifypattern after the first valid drawing, so later checks see the current step rather
     * than the launch step.
     */
    public static String checkAction = className + ".check";
    public static String createPatternAction = className + ".createpattern";
    public static String forgotPatternAction = className + ".forgotpattern";
    public static String verifyPatternAction = className + ".verifypattern";
    /**
     * Touch x positions on the fake cover button, in the button's own pixel coordinates from
     * MotionEvent.getX; their difference at finger-up is compared with swipeThreshold.
     */
    protected int touchDownX;
    protected int touchUpX;
    Camera.AutoFocusCallback autoFocusCallback;
    /**
     * Set from the wifiLock and btLock extras. When either is true the screen guards a radio
     * toggle rather than an app: a correct unlock clears the matching wifiDisabled or btDisabled
     * preference, switches the radio back on and leaves lockedPackages alone. WiFi wins if both
     * are set.
     */
    boolean bluetoothLock;
    Camera camera;
    /**
     * Index passed to Camera.open for the intruder photo; it stays 1 unless handleWrongAttempt
     * finds fewer than two cameras and drops it to 0.
     */
    int cameraId = 1;
    /**
     * Degrees handed to rotateBitmap when the photo is saved; handleWrongAttempt computes it when
     * it opens the camera, and it stays 0 if the camera is never opened there.
     */
    int cameraRotation;
    CameraPreview cameraPreview;
    int clickSoundId;
    SharedPreferences.Editor editor;
    /**
     * From the fromAccess extra: true makes the code read
     * WindowChangeDetectingService.matchedPackage and lockedPackages, false makes it read
     * MyAppLockService.currentLockedPackage and lockedPackages, for the unlock, the fake cover
     * label, the app icon and the photo record.
     */
    boolean fromAccess;
    /**
     * Read from the tryCount preference, default 2. handleWrongAttempt compares it with tryCounter
     * by equality, and tryCounter only grows, so one activity instance takes at most one intruder
     * photo: with 2, the second wrong pattern triggers it and the third and later do not. A value
     * of 0 or less never matches.
     */
    int maxTryCount;
    /**
     * The isMute preference, default true. When it is false, handleWrongAttempt mutes
     * STREAM_SYSTEM before the picture and unmuteShutterStream unmutes it afterwards; when it is
     * true, neither touches the stream.
     */
    boolean muted;
    Camera.PictureCallback pictureCallback;
    SharedPreferences preferences;
    RelativeLayout rootLayout;
    /**
     * Absolute path of StorageUtils.intruderFolder with a trailing slash, set once in onCreate;
     * SavePhotoTask creates the folder if needed and appends the file name.
     */
    String savePath;
    Bundle savedState;
    boolean soundEnabled;
    /**
     * Becomes true when the SoundPool reports a finished load; until then the touch listener skips
     * the click, so touches made while the sound is loading stay silent.
     */
    boolean soundLoaded;
    SoundPool soundPool;
    /**
     * Stream id of the last click played, kept so onDestroy can stop it before releasing the pool.
     */
    int soundStreamId;
    Camera.ShutterCallback shutterCallback;
    Vibrator vibrator;
    boolean vibrateEnabled;
    /**
     * Music stream volume as a fraction of its maximum, taken once in onCreate and used for both
     * channels of the click; for example 9 of 15 gives 0.6.
     */
    float volume;
    boolean wifiLock;
    /**
     * Fingerprint objects, set only when the isFinger preference is on and the device runs API 23
     * or later. createKey fills mKeyStore and creates the key, initCipher loads that key into
     * mCipher, and the cipher is wrapped in a CryptoObject for the scan.
     */
    private KeyguardManager mKeyguardManager;
    private FingerprintManager mFingerprintManager;
    private KeyStore mKeyStore;
    private Cipher mCipher;
    private LinearLayout appInfoLayout;
    private ImageView appIconView;
    private TextView appNameView;
    private MaterialLockView patternView;
    private TextView infoText;
    private RelativeLayout adLayout;
    private AdView adView;
    private LinearLayout footerLayout;
    private Button cancelButton;
    private Button confirmButton;
    private Button forgotButton;

    private LinearLayout forgotLayout;
    private FrameLayout mainFrame;
    private ImageView themeIcon;
    private ViewStub cameraStub;
    private ViewStub fakeCoverStub;
    private int screenWidth;
    private int screenHeight;
    private ImageView lockBackground;
    /**
     * Wrong check-mode drawings in this activity instance. It lives only in this field, so a new
     * instance starts again from 0.
     */
    private int tryCounter;
    /**
     * Minimum rightward drag, in pixels, that hides the fake cover. It is set to 45% of the button
     * width once the button is laid out, so a 400 px button gives 180; if it is still below 50
     * when a touch starts, as it is before layout, 200 is used.
     */
    private int swipeThreshold;
    /**
     * Handles each finished drawing by the current intent action. Check compares it with the
     * stored pattern and either unlocks or counts a wrong try; createpattern keeps a long enough
     * drawing and moves to verifypattern; verifypattern enables Confirm only when the redraw
     * equals the first drawing. Nothing is saved here: the pattern reaches preferences only
     * through the Confirm button in onClick.
     */
    MaterialLockView.PatternListener patternListener = new MaterialLockView.PatternListener() {
        @Override
        public void onPatternDetected(List<MaterialLockView.Cell> pattern, String simplePattern) {
            if (LockPatternActivity.this.getIntent().getAction().equals(LockPatternActivity.checkAction)) {
                // The drawing matches when its simple string equals the pattern preference, the
                // same string onClick stores on confirm.
                if (simplePattern.equals(LockPatternActivity.this.preferences.getString("pattern", "99"))) {
                    LockPatternActivity.this.patternView.setDisplayMode(MaterialLockView.DisplayMode.Correct);
                    LockPatternActivity.this.infoText.setText(LockPatternActivity.this.getResources().getString(R.string.msg_pattern_detected));
                    LockPatternActivity.this.infoText.setTextColor(LockPatternActivity.this.getResources().getColor(R.color.green));

                    try {
                        // The preference flag is cleared and committed before the radio call, so
                        // even if enabling throws, the flag is already false and the catch only
                        // shows a toast before the finish below.
                        if (LockPatternActivity.this.wifiLock) {
                            LockPatternActivity.this.editor.putBoolean("wifiDisabled", false);
                            LockPatternActivity.this.editor.commit();
                            ((WifiManager) LockPatternActivity.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
                        } else if (LockPatternActivity.this.bluetoothLock) {
                            LockPatternActivity.this.editor.putBoolean("btDisabled", false);
                            LockPatternActivity.this.editor.commit();
                            BluetoothAdapter.getDefaultAdapter().enable();
                        }
                    } catch (Exception e) {
                        Toast.makeText(LockPatternActivity.this.getApplicationContext(), "Not able to start your " + (LockPatternActivity.this.wifiLock ? "WiFi" : "Bluetooth"), Toast.LENGTH_SHORT).show();
                    }

                    // Radio locks finish here, fading out, without touching any lockedPackages
                    // set.
                    if (LockPatternActivity.this.wifiLock || LockPatternActivity.this.bluetoothLock) {
                        LockPatternActivity.this.finish();
                        LockPatternActivity.this.overridePendingTransition(0, R.anim.lock_fade_out);
                        return;
                    }

                    // For MyAppLockService both statics must be non-null; if either is null the
                    // listener returns before finish, so the screen stays up showing the
                    // correct-pattern message.
                    if (!LockPatternActivity.this.fromAccess) {
                        if (MyAppLockService.currentLockedPackage == null) {
                            return;
                        }
                        if (MyAppLockService.lockedPackages == null) {
                            return;
                        } else {
                            // The unlock is recorded only by taking the package out of the
                            // service's static set; this activity keeps no other record of it.
                            MyAppLockService.lockedPackages.remove(MyAppLockService.currentLockedPackage);
                        }
                    } else {
                        WindowChangeDetectingService.lockedPackages.remove(WindowChangeDetectingService.matchedPackage);
                    }
                    LockPatternActivity.this.finish();
                    LockPatternActivity.this.overridePendingTransition(0, R.anim.lock_fade_out);
                    return;
                }
                // A wrong drawing shows in the wrong style for 800 ms before being cleared, and
                // handleWrongAttempt counts it and may start the intruder photo. The Handler is
                // created on the UI thread, so the clear runs there.
                LockPatternActivity.this.patternView.setDisplayMode(MaterialLockView.DisplayMode.Wrong);
                LockPatternActivity.this.infoText.setText(LockPatternActivity.this.getResources().getString(R.string.msg_try_again));
                LockPatternActivity.this.infoText.setTextColor(LockPatternActivity.this.getResources().getColor(R.color.red));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LockPatternActivity.this.patternView.clearPattern();
                    }
                }, 800);
                LockPatternActivity.this.handleWrongAttempt();
                if (LockPatternActivity.this.vibrateEnabled) {
                    // A 100 ms buzz, only when the vib_flag_app preference is on.
                    LockPatternActivity.this.vibrator.vibrate(100);
                }
            } else if (LockPatternActivity.this.getIntent().getAction().equals(LockPatternActivity.createPatternAction)) {
                // A drawing whose simplePattern is shorter than 4 characters is rejected with the
                // connect-4-dots message, and the action stays at createpattern, so the user just
                // draws again.
                if (simplePattern.length() < 4) {
                    LockPatternActivity.this.infoText.setText(LockPatternActivity.this.getResources().getString(R.string.msg_connect_4dots));
                    LockPatternActivity.this.infoText.setTextColor(LockPatternActivity.this.getResources().getColor(R.color.red));
                } else {
                    // The first drawing is held in AppHelper.firstPattern until it is confirmed.
                    // Switching the intent action makes the next drawing go through the verify
                    // branch.
                    AppHelper.firstPattern = simplePattern;
                    LockPatternActivity.this.infoText.setText(LockPatternActivity.this.getResources().getString(R.string.msg_redraw_pattern_to_confirm));
                    LockPatternActivity.this.infoText.setTextColor(LockPatternActivity.this.getResources().getColor(R.color.white));
                    // Changing the action on the activity's own intent is what routes the next
                    // drawing to the verify branch. setupForAction is not rerun, so the screen
                    // keeps the layout set for creation.
                    LockPatternActivity.this.getIntent().setAction(LockPatternActivity.verifyPatternAction);
                }
            } else if (LockPatternActivity.this.getIntent().getAction().equals(LockPatternActivity.verifyPatternAction)) {
                // On a match Confirm is enabled and the pattern waits in AppHelper.firstPattern
                // until onClick saves it. On a mismatch the action stays verifypattern, so the
                // next drawing is again compared with the same first pattern; no try is counted in
                // this mode.
                if (AppHelper.firstPattern.equals(simplePattern)) {
                    LockPatternActivity.this.patternView.setDisplayMode(MaterialLockView.DisplayMode.Correct);
                    LockPatternActivity.this.infoText.setText(LockPatternActivity.this.getResources().getString(R.string.msg_your_new_unlock_pattern));
                    LockPatternActivity.this.infoText.setTextColor(LockPatternActivity.this.getResources().getColor(R.color.green));
                    LockPatternActivity.this.confirmButton.setEnabled(true);
                } else {
                    LockPatternActivity.this.patternView.setDisplayMode(MaterialLockView.DisplayMode.Wrong);
                    LockPatternActivity.this.infoText.setText(LockPatternActivity.this.getResources().getString(R.string.msg_try_again));
                    LockPatternActivity.this.infoText.setTextColor(LockPatternActivity.this.getResources().getColor(R.color.red));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LockPatternActivity.this.patternView.clearPattern();
                        }
                    }, 800);
                }
            } else {
                LockPatternActivity.this.getIntent().getAction().equals(LockPatternActivity.forgotPatternAction);
            }
            super.onPatternDetected(pattern, simplePattern);
        }
    };

    // Turns the locked radio back on after a fingerprint unlock, then plays the exit animation.
    private void restoreAndReveal() {
        // The same preference-and-radio step as the pattern listener's check branch; here the app
        // unlock is left to the reveal animation's end listener or to the catch below.
        try {
            if (this.wifiLock) {
                this.editor.putBoolean("wifiDisabled", false);
                this.editor.commit();
                ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
            } else if (this.bluetoothLock) {
                this.editor.putBoolean("btDisabled", false);
                this.editor.commit();
                BluetoothAdapter.getDefaultAdapter().enable();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "not able to start " + (this.wifiLock ? "WiFi" : "Bluetooth"), Toast.LENGTH_SHORT).show();
        }
        // Posting to rootLayout runs the reveal after pending layout work, so revealView sees the
        // view's real width and height. If the reveal cannot start, for example because the view
        // is not attached, the catch removes the package and finishes at once with the fade-out
        // transition.
        this.rootLayout.post(new Runnable() {
            @Override
            public void run() {
                try {
                    LockPatternActivity.this.revealView(LockPatternActivity.this.rootLayout);
                } catch (Exception e) {
                    if (!(LockPatternActivity.this.wifiLock || LockPatternActivity.this.bluetoothLock)) {
                        if (LockPatternActivity.this.fromAccess) {
                            WindowChangeDetectingService.lockedPackages.remove(WindowChangeDetectingService.matchedPackage);
                        } else if (!(MyAppLockService.currentLockedPackage == null || MyAppLockService.lockedPackages == null)) {
                            MyAppLockService.lockedPackages.remove(MyAppLockService.currentLockedPackage);
                        }
                    }
                    LockPatternActivity.this.finish();
                    LockPatternActivity.this.overridePendingTransition(0, R.anim.lock_fade_out);
                }
            }
        });
    }

    /**
     * Must run after setContentView. The four click listeners all point at this activity, and
     * onClick tells them apart by comparing view identity.
     */
    private void bindViews() {
        this.rootLayout = (RelativeLayout) findViewById(R.id.rll_main);
        this.lockBackground = (ImageView) findViewById(R.id.lockimgbg);
        this.infoText = (TextView) findViewById(R.id.info);
        this.appInfoLayout = (LinearLayout) findViewById(R.id.llAppInfo);
        this.appIconView = (ImageView) findViewById(R.id.ivAppIcon);
        this.appNameView = (TextView) findViewById(R.id.tvAppName);
        this.patternView = (MaterialLockView) findViewById(R.id.patternView);
        this.adLayout = (RelativeLayout) findViewById(R.id.rl_ad);
        this.adView = (AdView) findViewById(R.id.adView);
        this.footerLayout = (LinearLayout) findViewById(R.id.ll_footer);
        this.forgotLayout = (LinearLayout) findViewById(R.id.ll_forgot);
        this.cancelButton = (Button) findViewById(R.id.cancel);
        this.confirmButton = (Button) findViewById(R.id.confirm);
        this.forgotButton = (Button) findViewById(R.id.forgot);
        this.mainFrame = (FrameLayout) findViewById(R.id.flMain);
        this.themeIcon = (ImageView) findViewById(R.id.rlThemeIcon);
        this.cameraStub = (ViewStub) findViewById(R.id.viewStub1);
        this.fakeCoverStub = (ViewStub) findViewById(R.id.stub1);
        this.cancelButton.setOnClickListener(this);
        this.confirmButton.setOnClickListener(this);
        this.forgotButton.setOnClickListener(this);
        this.themeIcon.setOnClickListener(this);
    }

    /**
     * Loads lock_bg.jpg from the app's private files folder with disk and memory caches skipped,
     * so a background changed since the last load is read fresh; the primary colour stands in
     * while it loads. Then it shapes the screen for the launch action.
     */
    private void setupForAction() {
        File externalFilesDir = new File(getFilesDir() + "/lock_bg.jpg");
        Glide.with(getApplicationContext()).load(externalFilesDir).apply(new RequestOptions().centerCrop().dontAnimate().placeholder(new ColorDrawable(getResources().getColor(R.color.colorPrimary))).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(this.lockBackground);
        // Both setup actions show the footer and hide the ad and app info rows. Verify also starts
        // with Confirm disabled and labelled CONFIRM, the label onClick reads as the save signal.
        if (createPatternAction.equals(getIntent().getAction())) {
            this.infoText.setText(getResources().getString(R.string.msg_create_draw_an_unlock_pattern));
            showFooter();
        } else if (verifyPatternAction.equals(getIntent().getAction())) {
            this.infoText.setText(getResources().getString(R.string.msg_draw_pattern_to_confirm));
            this.confirmButton.setEnabled(false);
            this.confirmButton.setText("CONFIRM");
            showFooter();
        } else if (forgotPatternAction.equals(getIntent().getAction())) {
        } else {
            // Check mode shows the ad area, the app name row and the forgot link and hides the
            // footer. The forgotpattern action changes nothing here.
            if (checkAction.equals(getIntent().getAction())) {
                this.infoText.setText(getResources().getString(R.string.msg_draw_pattern_to_unlock));
                this.adLayout.setVisibility(View.VISIBLE);
                this.appInfoLayout.setVisibility(View.VISIBLE);
                this.forgotLayout.setVisibility(View.VISIBLE);
                this.footerLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns a bitmap rotated clockwise by degree with filtering on; for 90 or 270 degrees width
     * and height swap, so 1600x1200 becomes 1200x1600.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Footer layout for the two setup actions: ad and app info hidden, footer shown.
     */
    private void showFooter() {
        this.adLayout.setVisibility(View.GONE);
        this.appInfoLayout.setVisibility(View.GONE);
        this.footerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Plays a circular reveal backwards as an exit: centred at the bottom middle of the view, the
     * radius shrinks from the larger side to 0 over 500 ms with an overshoot curve. On a 1080x1920
     * view the centre is (540, 1920) and the start radius 1920. Removal from lockedPackages and
     * finish happen in the end listener, so they come only after the animation.
     */
    private void revealView(View view) {
        Animator buildRevealEffect = ViewAnimationUtils.createCircularReveal(view, view.getWidth() / 2, view.getHeight(), (float) Math.max(view.getWidth(), view.getHeight()), 0.0f);
        buildRevealEffect.setInterpolator(new OvershootInterpolator());
        buildRevealEffect.setDuration(500);
        view.setVisibility(View.VISIBLE);
        buildRevealEffect.start();
        // The listener is added right after start; that is enough because end and cancel arrive
        // later on the UI thread. Both hide rootLayout and finish with no transition.
        buildRevealEffect.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                LockPatternActivity.this.rootLayout.setVisibility(View.GONE);
                if (!(LockPatternActivity.this.wifiLock || LockPatternActivity.this.bluetoothLock)) {
                    if (LockPatternActivity.this.fromAccess) {
                        WindowChangeDetectingService.lockedPackages.remove(WindowChangeDetectingService.matchedPackage);
                    } else if (!(MyAppLockService.currentLockedPackage == null || MyAppLockService.lockedPackages == null)) {
                        MyAppLockService.lockedPackages.remove(MyAppLockService.currentLockedPackage);
                    }
                }
                LockPatternActivity.this.finish();
                LockPatternActivity.this.overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                LockPatternActivity.this.rootLayout.setVisibility(View.GONE);
                if (!(MyAppLockService.currentLockedPackage == null || MyAppLockService.lockedPackages == null || LockPatternActivity.this.wifiLock || LockPatternActivity.this.bluetoothLock)) {
                    MyAppLockService.lockedPackages.remove(MyAppLockService.currentLockedPackage);
                }
                LockPatternActivity.this.finish();
                LockPatternActivity.this.overridePendingTransition(0, 0);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void createKey() {
        try {
            this.mKeyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            try {
                this.mKeyStore.load(null);
                keyGenerator.init(new KeyGenParameterSpec.Builder("example_key", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(new String[]{"CBC"}).setUserAuthenticationRequired(true).setEncryptionPaddings("PKCS7Padding").build());
                keyGenerator.generateKey();
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
                throw new RuntimeException(exc);
            }
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }
    }

    /**
     * The focus callback set in onCreate takes the picture whether or not focus succeeded. This
     * throws if the camera is null; handleWrongAttempt catches that and unmutes.
     */
    public void startAutoFocus() {
        this.camera.autoFocus(this.autoFocusCallback);
    }

    // Undoes the mute set for the shutter in handleWrongAttempt: after the photo is saved, or when
    // the camera fails and no photo task runs.
    void unmuteShutterStream() {
        // Mirrors the mute condition in handleWrongAttempt: the stream was muted only when the
        // user had not chosen mute, so only then is it unmuted. Errors from the audio service are
        // ignored.
        if (!this.muted) {
            try {
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, false);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 999 is the background picker started from the theme icon. The new background is
        // reloaded from the same file.
        if (requestCode == 999 && resultCode == RESULT_OK) {
            File externalFilesDir = new File(getFilesDir() + "/lock_bg.jpg");
            if (findViewById(R.id.lockimgbg) != null) {
                Glide.with(getApplicationContext()).load(externalFilesDir).apply(new RequestOptions().centerCrop().dontAnimate().placeholder(new ColorDrawable(getResources().getColor(R.color.colorPrimary)))).into((ImageView) findViewById(R.id.lockimgbg));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // In check mode back starts the home screen and then finishes, so the user goes to the
        // launcher rather than to what lay behind the lock. In the setup actions it reports
        // RESULT_CANCELED to the caller.
        if (checkAction.equals(getIntent().getAction())) {
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.HOME");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            super.onBackPressed();
            return;
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view == this.cancelButton) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (view == this.confirmButton) {
            // Confirm acts on its label: any label other than CONFIRM is set to CONFIRM, the
            // drawing is cleared and the activity recreated; with CONFIRM the pattern is saved.
            if (!this.confirmButton.getText().toString().equals("CONFIRM")) {
                this.confirmButton.setText("CONFIRM");
                this.patternView.clearPattern();
                recreate();
                return;
            }
            // Writes firstPattern as the pattern preference, the value the check branch compares
            // with, and sets isPattern true and isFirstPattern false; commit writes them before
            // RESULT_OK goes back.
            this.editor.putBoolean("isFirstPattern", false);
            this.editor.putBoolean("isPattern", true);
            this.editor.putString("pattern", AppHelper.firstPattern);
            this.editor.commit();
            setResult(RESULT_OK);
            finish();
            Toast.makeText(this, "Pattern Recorded!", Toast.LENGTH_SHORT).show();
        } else if (view != this.forgotButton) {
            if (view == this.themeIcon) {
                Intent intent = new Intent(getApplicationContext(), BackGroundsActivity.class);
                intent.putExtra("fromLock", true);
                startActivityForResult(intent, 999);
            }
        } else {
            Intent intent2 = new Intent(getApplicationContext(), ResetActivity.class);
            intent2.putExtra("isFromReset", true);
            startActivity(intent2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the lock is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.lock_patternview_activity);
        // Screen size in pixels, used later by SavePhotoTask to pick a decode sample size for the
        // photo.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.adView = (AdView) findViewById(R.id.adView);
        this.adView.loadAd(new AdRequest.Builder().build());
        // Makes the ad container visible once an ad has loaded.
        this.adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                LockPatternActivity.this.findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        this.savedState = savedInstanceState;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.editor = this.preferences.edit();
        // Missing preferences default to muted, a limit of 2 tries, sound off and vibration off,
        // as the app-lock settings show them.
        this.muted = this.preferences.getBoolean("isMute", true);
        this.maxTryCount = this.preferences.getInt("tryCount", 2);
        // The extras are read before bindViews, setupForAction, the icon task and the fake cover,
        // which all depend on them.
        this.wifiLock = getIntent().getBooleanExtra("wifiLock", false);
        this.bluetoothLock = getIntent().getBooleanExtra("btLock", false);
        this.fromAccess = getIntent().getBooleanExtra("fromAccess", false);
        bindViews();
        setupForAction();
        // Runs after autofocus and ignores the success flag. If takePicture throws, no picture
        // callback and so no SavePhotoTask will follow, so the muted stream is restored here.
        this.autoFocusCallback = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                try {
                    camera.takePicture(LockPatternActivity.this.shutterCallback, null, LockPatternActivity.this.pictureCallback);
                } catch (Exception e2) {
                    LockPatternActivity.this.unmuteShutterStream();
                }
            }
        };
        // An empty shutter callback; only the JPEG callback, the third takePicture argument, does
        // work.
        this.shutterCallback = new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
            }
        };
        this.pictureCallback = new PhotoCallback();
        // The stealthMode preference, default false, is handed to the pattern view.
        this.patternView.setInStealthMode(this.preferences.getBoolean("stealthMode", false));
        this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // SoundPool.Builder exists from API 21; older systems use the deprecated constructor.
        if (Build.VERSION.SDK_INT < 21) {
            initSoundPoolLegacy();
        } else {
            initSoundPoolApi21();
        }
        // The listener is set before load so the load's completion cannot be missed.
        this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                LockPatternActivity.this.soundLoaded = true;
            }
        });
        // load returns the sound id right away; the sound plays only after the listener above has
        // set soundLoaded.
        this.clickSoundId = this.soundPool.load(this, R.raw.click, 1);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        this.volume = ((float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) / ((float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        this.soundEnabled = this.preferences.getBoolean("sound_flag_app", false);
        this.vibrateEnabled = this.preferences.getBoolean("vib_flag_app", false);
        // savePath below reads intruderFolder, so it must be set first.
        if (StorageUtils.intruderFolder == null) {
            // The vault's folders are set up by StorageUtils; it also makes the intruder folder.
            new StorageUtils(getApplicationContext());
        }
        this.savePath = StorageUtils.intruderFolder.getAbsolutePath() + "/";
        new AppIconTask().execute();
        // Fingerprint unlock needs the isFinger preference and API 23. The checks run in order:
        // hardware, permission, enrolled fingerprints, secure lock screen; each failure shows a
        // toast and leaves only the pattern. If initCipher returns false no scan is started and no
        // message is shown.
        if (this.preferences.getBoolean("isFinger", false) && Build.VERSION.SDK_INT >= 23) {
            try {
                this.mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                this.mFingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
                if (!this.mFingerprintManager.isHardwareDetected()) {
                    Toast.makeText(getApplicationContext(), "FingerPrint Hardware not found", Toast.LENGTH_SHORT).show();
                } else if (ContextCompat.checkSelfPermission(this, "android.permission.USE_FINGERPRINT") != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "Fingerprint authentication permission not enabled", Toast.LENGTH_SHORT).show();
                } else if (this.mFingerprintManager.hasEnrolledFingerprints()) {
                    if (this.mKeyguardManager.isKeyguardSecure()) {
                        createKey();
                        if (initCipher()) {
                            // A successful scan goes through restoreAndReveal; a failed scan
                            // vibrates 100 ms whatever the vibration preference says.
                            new FingerprintAuthCallback(this).startListening(this.mFingerprintManager, new FingerprintManager.CryptoObject(this.mCipher), new FingerprintAuthCallback.FingerprintListener() {
                                @Override
                                public void onSuccess() {
                                    LockPatternActivity.this.restoreAndReveal();
                                }

                                @Override
                                public void onFailure() {
                                    LockPatternActivity.this.vibrator.vibrate(100);
                                }
                            });
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Lock screen security not enabled in Settings", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Register at least one fingerprint in Settings", Toast.LENGTH_SHORT).show();
                }
            } catch (IllegalStateException e2) {
                throw new RuntimeException("Failed to get KeyGenerator instance", e2);
            }
        }
        // The fake crash cover is shown for any action except the two setup ones. Its message
        // names the target: Wifi, Bluetooth, or the locked app's label, keeping the App default if
        // the package is not found; for an app labelled Notes it reads Unfortunately, Notes has
        // stopped.
        if (this.preferences.getBoolean("isFakeCover", false) && !createPatternAction.equals(getIntent().getAction()) && !verifyPatternAction.equals(getIntent().getAction())) {
            View fakeCover = this.fakeCoverStub.inflate();
            String label = "App";
            if (this.wifiLock) {
                label = "Wifi";
            } else if (this.bluetoothLock) {
                label = "Bluetooth";
            } else {
                try {
                    label = getPackageManager().getApplicationInfo(this.fromAccess ? WindowChangeDetectingService.matchedPackage : MyAppLockService.currentLockedPackage, 0).loadLabel(getPackageManager()).toString();
                } catch (PackageManager.NameNotFoundException e3) {
                }
            }
            ((TextView) fakeCover.findViewById(R.id.textView1)).setText("Unfortunately, " + label + " has stopped");
            Button coverButton = (Button) fakeCover.findViewById(R.id.button1);
            // Width is 0 before layout, so the threshold is computed in a posted runnable.
            coverButton.post(new Runnable() {
                @Override
                public void run() {
                    LockPatternActivity.this.swipeThreshold = (coverButton.getWidth() * 45) / 100;
                }
            });
            coverButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first click, tracked by the isFirstFake preference, only shows the swipe
                    // hint; later clicks act like back.
                    if (LockPatternActivity.this.preferences.getBoolean("isFirstFake", true)) {
                        Toast.makeText(LockPatternActivity.this.getApplicationContext(), "Swipe from left to right on button.", Toast.LENGTH_SHORT).show();
                        LockPatternActivity.this.editor.putBoolean("isFirstFake", false);
                        LockPatternActivity.this.editor.commit();
                        return;
                    }
                    LockPatternActivity.this.onBackPressed();
                }
            });
            // A long enough swipe to the right across the button hides the fake crash cover.
            coverButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // With a threshold of 180, a drag of 200 px hides the cover and consumes the
                    // event, and a drag of 100 px is consumed and does nothing. A drag under 50
                    // px, or any leftward drag, falls through to default and returns false, so the
                    // button still sees the click. Down returns false so the button keeps its
                    // normal press handling.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            LockPatternActivity.this.touchDownX = (int) event.getX();
                            if (LockPatternActivity.this.swipeThreshold < 50) {
                                LockPatternActivity.this.swipeThreshold = 200;
                            }
                            return false;
                        case MotionEvent.ACTION_UP:
                            LockPatternActivity.this.touchUpX = (int) event.getX();
                            if (LockPatternActivity.this.touchUpX - LockPatternActivity.this.touchDownX >= LockPatternActivity.this.swipeThreshold) {
                                fakeCover.setVisibility(View.GONE);
                                return true;
                            } else if (LockPatternActivity.this.touchUpX - LockPatternActivity.this.touchDownX >= 50) {
                                return true;
                            }
                        default:
                            return false;
                    }
                }
            });
        }
        this.infoText.setTextColor(getResources().getColor(R.color.white));
        this.patternView.setOnPatternListener(this.patternListener);
        // Runs for every touch event on the pattern, resets the message to the release-finger text
        // in white, and returns false so the pattern view still handles the touch itself.
        this.patternView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LockPatternActivity.this.infoText.setText(LockPatternActivity.this.getResources().getString(R.string.msg_release_finger_when_done));
                LockPatternActivity.this.infoText.setTextColor(LockPatternActivity.this.getResources().getColor(R.color.white));
                // The Sound setting: a click as the finger goes down on the pattern.
                if (event.getAction() == MotionEvent.ACTION_DOWN && LockPatternActivity.this.soundEnabled && LockPatternActivity.this.soundLoaded) {
                    // Plays the click once at the saved volume on both channels, priority 1, no
                    // loop, normal rate.
                    LockPatternActivity.this.soundStreamId = LockPatternActivity.this.soundPool.play(LockPatternActivity.this.clickSoundId, LockPatternActivity.this.volume, LockPatternActivity.this.volume, 1, 0, 1.0f);
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases sound, ad and camera. The preview is stopped before the camera is released, and
        // camera errors here are swallowed so super.onDestroy still runs.
        if (this.soundPool != null) {
            this.soundPool.autoPause();
            this.soundPool.stop(this.soundStreamId);
            this.soundPool.release();
        }
        if (this.adView != null) {
            this.adView.destroy();
        }
        try {
            if (this.camera != null) {
                this.camera.stopPreview();
                this.camera.release();
                this.camera = null;
            }
            System.gc();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    // After the configured number of wrong patterns, opens the camera and takes an intruder photo.
    public void handleWrongAttempt() {
        this.tryCounter++;
        // Only the attempt that makes tryCounter equal maxTryCount, and only with the isSelfie
        // preference on (default true), starts the photo. Because that happens once per instance,
        // the camera ViewStub, which can be inflated only once, is inflated only once here.
        if (this.tryCounter == this.maxTryCount && this.preferences.getBoolean("isSelfie", true)) {
            try {
                this.mainFrame.addView(this.cameraPreview = new CameraPreview(this, (SurfaceView) this.cameraStub.inflate().findViewById(R.id.KutCameraFragment)));
                this.cameraPreview.setKeepScreenOn(true);
                if (this.camera == null) {
                    // With fewer than two cameras index 0 is used.
                    if (Camera.getNumberOfCameras() < 2) {
                        this.cameraId = 0;
                    }
                    this.camera = Camera.open(this.cameraId);
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(this.cameraId, info);
                    // Subtracts the Configuration orientation constant (1 portrait, 2 landscape)
                    // from the sensor orientation, wraps the result into 0 to 359 and adds 1; a
                    // sensor orientation of 270 in portrait gives (270 - 1 + 360) % 360 = 269,
                    // then 270.
                    this.cameraRotation = ((info.orientation - getResources().getConfiguration().orientation) + 360) % 360;
                    this.cameraRotation++;
                    this.camera.startPreview();
                    this.camera.setErrorCallback(new Camera.ErrorCallback() {
                        @Override
                        public void onError(int error, Camera camera) {
                            camera.release();
                            Camera.open(LockPatternActivity.this.cameraId);
                        }
                    });
                }
                // The preview gets the camera only if it opened; any failure in this block is
                // swallowed, and the delayed step below copes with a null camera.
                if (this.camera != null) {
                    this.cameraPreview.setCamera(this.camera);
                }
            } catch (Exception e) {
            }
            // One second after the camera setup, the stream is muted if needed and autofocus
            // starts; if autofocus throws, the stream is restored at once because no photo task
            // will run.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // When the user has not chosen mute, the system stream is silenced so the
                        // shutter is quiet. SavePhotoTask.onPostExecute unmutes it under the same
                        // condition, and so does a failure before the picture is taken.
                        if (!LockPatternActivity.this.muted) {
                            ((AudioManager) LockPatternActivity.this.getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, true);
                        }
                    } catch (Exception e) {
                    }
                    try {
                        LockPatternActivity.this.startAutoFocus();
                    } catch (Exception e2) {
                        LockPatternActivity.this.unmuteShutterStream();
                    }
                }
            }, 1000);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean initCipher() {
        try {
            // The transformation must match the CBC mode and PKCS7 padding of the key made in
            // createKey; a missing algorithm or padding is rethrown as RuntimeException.
            this.mCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            try {
                this.mKeyStore.load(null);
                // Any failure, such as a missing key or one invalidated by new fingerprint
                // enrolments, returns false, and then fingerprint unlock is just not started.
                this.mCipher.init(Cipher.ENCRYPT_MODE, (SecretKey) this.mKeyStore.getKey("example_key", null));
                return true;
            } catch (Exception e) {
                return false;
            }
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e2) {
            throw new RuntimeException("Failed to get Cipher", e2);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void initSoundPoolApi21() {
        // Sonification attributes with game usage and up to 6 streams at once.
        this.soundPool = new SoundPool.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).setMaxStreams(6).build();
    }

    @SuppressWarnings("deprecation")
    protected void initSoundPoolLegacy() {
        // The legacy constructor uses up to 10 streams on the music stream.
        this.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * Passed as the JPEG callback to takePicture, so data holds the encoded JPEG; each picture is
     * saved by its own SavePhotoTask off the UI thread.
     */
    class PhotoCallback implements Camera.PictureCallback {
        PhotoCallback() {
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            new SavePhotoTask(data).execute();
        }

        /**
         * Saves in two passes to the same file: first the raw JPEG bytes, then a downsampled,
         * rotated copy re-encoded at quality 90 that overwrites them. If the first write fails the
         * task stops; if rotation fails the unrotated bitmap is written. Every return reaches
         * onPostExecute, which unmutes the stream.
         */
        class SavePhotoTask extends AsyncTask<Void, Void, Void> {
            private final byte[] data;

            SavePhotoTask(byte[] _data) {
                this.data = _data;
                Log.d("App pwd Lock", _data == null ? "data null" : "data not null");
            }

            @Override
            protected Void doInBackground(Void... params) {
                File photo = new File(LockPatternActivity.this.savePath);
                if (!photo.exists()) {
                    photo.mkdirs();
                }
                // The timestamp has one-second resolution and uses underscores instead of colons;
                // it is also the name given to ImageSaver.
                String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss").format(Calendar.getInstance().getTime());
                // savePath ends in a slash, so the photo lands inside the intruder folder, e.g.
                // ".../IntruderImages/2024-01-01 10_00_00.jpg".
                String path = LockPatternActivity.this.savePath + timeStamp + ".jpg";
                try {
                    FileOutputStream fos = new FileOutputStream(path);
                    try {
                        fos.write(this.data);
                        fos.close();
                        fos.flush();
                    } catch (FileNotFoundException e2) {
                        e2.printStackTrace();
                        return null;
                    } catch (IOException e22) {
                        e22.printStackTrace();
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                        return null;
                    }
                } catch (FileNotFoundException e3) {
                    e3.printStackTrace();
                    return null;
                } catch (IOException e4) {
                    e4.printStackTrace();
                    return null;
                }
                // The first decode reads only the bounds. AppHelper.calculateInSampleSize then
                // picks the sample size from those bounds, the screen width and the screen height
                // less 100 px, and the second decode loads the reduced bitmap.
                BitmapFactory.Options op = new BitmapFactory.Options();
                op.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(this.data, 0, this.data.length, op);
                op.inSampleSize = AppHelper.calculateInSampleSize(op, LockPatternActivity.this.screenWidth, LockPatternActivity.this.screenHeight - 100);
                op.inJustDecodeBounds = false;
                op.inPurgeable = true;
                op.inInputShareable = true;
                Bitmap bm = BitmapFactory.decodeByteArray(this.data, 0, this.data.length, op);
                try {
                    bm = LockPatternActivity.rotateBitmap(bm, (float) LockPatternActivity.this.cameraRotation);
                } catch (Exception e5) {
                }
                try {
                    FileOutputStream fos = new FileOutputStream(path);
                    try {
                        bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.close();
                        fos.flush();
                        // ImageSaver records the path, the timestamp and the target's name: Wifi,
                        // Bluetooth or the locked app's label, looked up the same way as for the
                        // fake cover. If the label lookup fails the file stays on disk but isNew
                        // is not set.
                        new ImageSaver(LockPatternActivity.this.getApplicationContext()).save(path, timeStamp, LockPatternActivity.this.wifiLock ? "Wifi" : LockPatternActivity.this.bluetoothLock ? "Bluetooth" : LockPatternActivity.this.getPackageManager().getApplicationInfo(LockPatternActivity.this.fromAccess ? WindowChangeDetectingService.matchedPackage : MyAppLockService.currentLockedPackage, 0).loadLabel(LockPatternActivity.this.getPackageManager()).toString());
                        LockPatternActivity.this.editor.putBoolean("isNew", true);
                        LockPatternActivity.this.editor.commit();
                        bm.recycle();
                        return null;
                    } catch (FileNotFoundException e6) {
                        e6.printStackTrace();
                        return null;
                    } catch (IOException e26) {
                        e26.printStackTrace();
                        return null;
                    } catch (PackageManager.NameNotFoundException e7) {
                        e7.printStackTrace();
                        return null;
                    }
                } catch (FileNotFoundException e8) {
                    e8.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread after doInBackground returns, including its early returns.
                LockPatternActivity.this.unmuteShutterStream();
            }
        }
    }

    /**
     * Loads the target's icon off the UI thread and sets the name. For radio locks it returns a
     * bundled drawable and onPostExecute writes Wifi or Bluetooth. For an app it posts a
     * LabelUpdater and returns the app icon, or null if the package is not found, in which case
     * the icon view is left unchanged.
     */
    private class AppIconTask extends AsyncTask<Void, Void, Drawable> {
        private AppIconTask() {
        }

        @Override
        protected Drawable doInBackground(Void... params) {
            if (LockPatternActivity.this.wifiLock) {
                return LockPatternActivity.this.getResources().getDrawable(R.drawable.wifi);
            }
            if (LockPatternActivity.this.bluetoothLock) {
                return LockPatternActivity.this.getResources().getDrawable(R.drawable.bluetooth);
            }
            try {
                ApplicationInfo info = LockPatternActivity.this.getPackageManager().getApplicationInfo(LockPatternActivity.this.fromAccess ? WindowChangeDetectingService.matchedPackage : MyAppLockService.currentLockedPackage, 0);
                LockPatternActivity.this.runOnUiThread(new LabelUpdater(info));
                return info.loadIcon(LockPatternActivity.this.getPackageManager());
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Drawable result) {
            if (result != null) {
                LockPatternActivity.this.findViewById(R.id.ivAppIcon).setBackgroundDrawable(result);
            }
            if (LockPatternActivity.this.wifiLock) {
                ((TextView) LockPatternActivity.this.findViewById(R.id.tvAppName)).setText("Wifi");
            } else if (LockPatternActivity.this.bluetoothLock) {
                ((TextView) LockPatternActivity.this.findViewById(R.id.tvAppName)).setText("Bluetooth");
            }
            super.onPostExecute(result);
        }

        /**
         * Sets the app label into the name view; it is created in doInBackground and run through
         * runOnUiThread because views may only be touched on the UI thread.
         */
        class LabelUpdater implements Runnable {
            private final ApplicationInfo appInfo;

            LabelUpdater(ApplicationInfo _appInfo) {
                this.appInfo = _appInfo;
            }

            @Override
            public void run() {
                ((TextView) LockPatternActivity.this.findViewById(R.id.tvAppName)).setText(LockPatternActivity.this.wifiLock ? "Wifi" : LockPatternActivity.this.bluetoothLock ? "Bluetooth" : this.appInfo.loadLabel(LockPatternActivity.this.getPackageManager()).toString());
            }
        }
    }
}
