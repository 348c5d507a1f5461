/*
 * A calculator screen that doubles as a lock screen. onClick handles every key: digits append to
 * the input field, operator keys call computePending to fold the typed number into accumulator
 * under pendingOperator, and equals shows the result under the history line held in tempText. The
 * typed input is compared with the "pwd" string from default shared preferences and opens
 * MainActivity on a match. That check runs on every edit in afterTextChanged when "IsNeedEqual" is
 * false, and only on equals otherwise. When "isFinger" is set on API 23 and above, onCreate
 * creates a key store key, initialises a cipher and starts fingerprint listening, which opens
 * MainActivity as well.
 */
package ph.zennolix.calculatorvault.activity;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.DecimalFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import ph.zennolix.calculatorvault.MyApplication;
import ph.zennolix.calculatorvault.AppHelper;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.applock.FingerprintAuthCallback;

public class Activity_Calculator extends AppCompatActivity implements View.OnClickListener, TextWatcher {
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;
    MyApplication app;
    /**
     * Stream id returned by the most recent SoundPool.play call in playClickSound.
     */
    int streamId;
    /**
     * Set by the load-complete listener registered in onCreate; until then playClickSound stays
     * silent.
     */
    boolean soundLoaded;
    SoundPool soundPool;
    int clickSoundId;
    /**
     * Current music stream volume divided by its maximum, so it lies in 0..1 and is computed once
     * in onCreate; for example 5 of 15 gives 0.333 for both channels.
     */
    float volume;
    private LinearLayout topLayout;
    private LinearLayout answerLayout;
    private EditText answerField;
    private TextView tempText;
    private LinearLayout bottomLayout;
    private FrameLayout button7;
    private FrameLayout button8;
    private FrameLayout button9;
    private FrameLayout button4;
    private FrameLayout button5;
    private FrameLayout button6;
    private FrameLayout button1;
    private FrameLayout button2;
    private FrameLayout button3;
    private FrameLayout pointButton;
    private FrameLayout button0;
    private Button equalButton;
    private FrameLayout resetButton;
    private FrameLayout divideButton;
    private FrameLayout multiplyButton;
    private FrameLayout minusButton;
    private FrameLayout plusButton;
    private FrameLayout deleteButton;
    /**
     * Operator applied by computePending: '+', '-', '*' or '/'. Equals sets it to '0', which
     * matches no case in computePending.
     */
    private char pendingOperator;
    /**
     * Last number parsed from the input; equals appends it to the history line.
     */
    private double secondOperand;
    /**
     * Set in onCreate to "#.##########": up to ten fraction digits and no trailing zeros, so 2.5
     * prints "2.5" and 3.0 prints "3".
     */
    private DecimalFormat decimalFormat;
    /**
     * The first operand or the running result of the pending operation;
     * NaN while nothing is stored.
     */
    private double accumulator = Double.NaN;
    /**
     * Read from "IsNeedEqual" with default true; when true, the password is checked only on the
     * equals key rather than on every edit.
     */
    boolean needEqual;
    Vibrator vibrator;
    /**
     * Kept current by onTextChanged; the equals branch does nothing while it is true.
     */
    boolean inputEmpty = false;
    boolean decimalAdded = false;
    boolean plusPressed = false;
    boolean altFlag = false;
    boolean multiplyPressed = false;
    boolean minusPressed = false;

    /**
     * With a stored accumulator, parses the input as the second operand, clears the input and
     * applies pendingOperator. For example, accumulator 12 with '-' and input "5" leaves 7. With
     * accumulator NaN, the input becomes the first operand instead.
     */
    private void computePending() {
        try {
            if (!Double.isNaN(accumulator)) {
                if (!answerField.getText().toString().equals("")) {
                    secondOperand = Double.parseDouble("" + answerField.getText()
                            .toString());
                } else {
                    secondOperand = 0;
                    // No second number yet: the new operator replaces the pending one.
                    return;
                }
                // Clearing the input fires onTextChanged, so inputEmpty becomes true.
                answerField.setText(null);
                switch (pendingOperator) {
                    case '+':
                        accumulator += secondOperand;
                        return;
                    case '-':
                        accumulator -= secondOperand;
                        return;
                    case '*':
                        accumulator *= secondOperand;
                        return;
                    case '/':
                        // Double division never throws: x / 0 gives Infinity, and 0 / 0 gives NaN.
                        accumulator /= secondOperand;
                }
                // Any other operator, such as the '0' set by equals, leaves accumulator unchanged,
                // though the input has already been cleared.
                return;
            }
        } catch (NumberFormatException e) {
            System.out.println("not a number");
            return;
        }
        // Reached only when accumulator is NaN; an empty or unparsable input throws, and the empty
        // catch leaves accumulator NaN.
        try {
            /**
             * This is the first operand, the accumulator is empty.
             */
            accumulator = Double.parseDouble(answerField.getText().toString());
        } catch (Exception e) {
        }
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void initViews() {
        // Side length for the square digit and point keys. If getScreenHeight returns 1920 and
        // dpToPx(40) returns 120, the integer division gives 1800 / 11 = 163 px.
        int height = (AppHelper.getScreenHeight() - AppHelper.dpToPx(40)) / 11;
        topLayout = (LinearLayout) findViewById(R.id.top);
        answerLayout = (LinearLayout) findViewById(R.id.rlAnswer);
        answerField = (EditText) findViewById(R.id.ans_edittext);
        tempText = (TextView) findViewById(R.id.tvTempText);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        button7 = (FrameLayout) findViewById(R.id.char7);
        button8 = (FrameLayout) findViewById(R.id.char8);
        button9 = (FrameLayout) findViewById(R.id.char9);
        button4 = (FrameLayout) findViewById(R.id.char4);
        button5 = (FrameLayout) findViewById(R.id.char5);
        button6 = (FrameLayout) findViewById(R.id.char6);
        button1 = (FrameLayout) findViewById(R.id.char1);
        button2 = (FrameLayout) findViewById(R.id.char2);
        button3 = (FrameLayout) findViewById(R.id.char3);
        pointButton = (FrameLayout) findViewById(R.id.point_btn);
        button0 = (FrameLayout) findViewById(R.id.char0);
        // setLayoutParams replaces the params from the layout file for these eleven keys; the
        // operator, equals and delete keys keep their XML sizes.
        button0.setLayoutParams(new LinearLayout.LayoutParams(height, height));
        button1.setLayoutParams(new LinearLayout.LayoutParams(height, height));
        button2.setLayoutParams(new LinearLayout.LayoutParams(height, height));
        button3.setLayoutParams(new LinearLayout.LayoutParams(height, height));
        button4.setLayoutParams(new LinearLayout.LayoutParams(height, height));
        button5.setLayoutParams(new LinearLayout.LayoutParams(height, height));
        button6.setLayoutParams(new LinearLayout.LayoutParams(height, height));
        button7.setLayoutParams(new LinearLayout.LayoutParams(height, height));
        button8.setLayoutParams(new LinearLayout.LayoutParams(height, height));
        button9.setLayoutParams(new LinearLayout.LayoutParams(height, height));
        pointButton.setLayoutParams(new LinearLayout.LayoutParams(height, height));
        equalButton = (Button) findViewById(R.id.equal_btn);
        resetButton = (FrameLayout) findViewById(R.id.reset_btn);
        divideButton = (FrameLayout) findViewById(R.id.divide_btn);
        multiplyButton = (FrameLayout) findViewById(R.id.multiply_btn);
        minusButton = (FrameLayout) findViewById(R.id.minus_btn);
        plusButton = (FrameLayout) findViewById(R.id.plus_btn);
        deleteButton = (FrameLayout) findViewById(R.id.del_btn);
        // All eighteen keys share onClick, which tells them apart by comparing view references.
        button7.setOnClickListener(this);
        button8.setOnClickListener(this);
        button9.setOnClickListener(this);
        button4.setOnClickListener(this);
        button5.setOnClickListener(this);
        button6.setOnClickListener(this);
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        pointButton.setOnClickListener(this);
        button0.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        divideButton.setOnClickListener(this);
        multiplyButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        equalButton.setOnClickListener(this);
    }

    /**
     * The watcher also fires on programmatic setText, for example when equals writes a result or
     * when computePending clears the field, so those texts are compared with the password too.
     */
    public void afterTextChanged(Editable s) {
        /**
         * Called whenever the input changes; if no equal press is required
         * and the input matches the saved password, the user is taken
         * to the Main screen right away.
         */
        if (!needEqual && prefs.getString("pwd", "").equals(answerField.getText().toString())) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    private Cipher cipher;
    private KeyStore keyStore;
    private KeyguardManager keyguardManager;
    private FingerprintManager fingerprintManager;

    @TargetApi(Build.VERSION_CODES.M)
    public boolean initCipher() {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            // A missing transformation is rethrown unchecked and stops onCreate.
            throw new RuntimeException("Failed to get Cipher", e);
        }
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("example_key", null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void createSoundPoolLollipop() {
        soundPool = new SoundPool.Builder().setAudioAttributes(
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(
                        AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).setMaxStreams(6).build();
    }

    /**
     * Digit and point keys append one character to the current text. Operator keys either continue
     * from a number found after "=" in the history line or call computePending, then record their
     * operator and show "result op" in the history. For example, with tempText "12+" and input
     * "5", pressing plus gives accumulator 17, history "17+" and an empty input.
     */
    public void onClick(View v) {
        if (v == button7) {
            answerField.setText(answerField.getText() + "7");
        } else if (v == button8) {
            answerField.setText(answerField.getText() + "8");
        } else if (v == button9) {
            answerField.setText(answerField.getText() + "9");
        } else if (v == button4) {
            answerField.setText(answerField.getText() + "4");
        } else if (v == button5) {
            answerField.setText(answerField.getText() + "5");
        } else if (v == button6) {
            answerField.setText(answerField.getText() + "6");
        } else if (v == button1) {
            answerField.setText(answerField.getText() + "1");
        } else if (v == button2) {
            answerField.setText(answerField.getText() + "2");
        } else if (v == button3) {
            answerField.setText(answerField.getText() + "3");
        } else if (v == pointButton) {
            answerField.setText(answerField.getText() + ".");
        } else if (v == button0) {
            answerField.setText(answerField.getText() + "0");
        } else if (v == resetButton) {
            // Clearing accumulator is enough to restart: the next computePending takes the
            // first-operand path, whatever pendingOperator holds.
            accumulator = Double.NaN;
            secondOperand = Double.NaN;
            answerField.setText("");
            tempText.setText("");
        } else {
            if (v == divideButton) {
                try {
                    if (tempText.getText().toString().contains("=")) {
                        // Takes the text after the first "=" as the new accumulator, so "3+4=7"
                        // yields 7; a non-numeric tail throws and falls into the reset below.
                        accumulator = Double.parseDouble(tempText.getText().toString().substring(tempText.getText().toString().indexOf("=") + 1));
                        tempText.setText(decimalFormat.format(accumulator) + "/");
                        pendingOperator = '/';
                    } else {
                        computePending();
                        pendingOperator = '/';
                        tempText.setText(decimalFormat.format(accumulator) + "/");
                        // On the first-operand path, computePending leaves the typed number in the
                        // field, so it is cleared here so the next digits form the second operand.
                        answerField.setText(null);
                    }
                } catch (NumberFormatException e) {
                    // Any parse failure resets both operands and both texts, the same as the reset
                    // key.
                    accumulator = Double.NaN;
                    secondOperand = Double.NaN;
                    answerField.setText("");
                    tempText.setText("");
                }
            } else if (v == multiplyButton) {
                try {
                    if (tempText.getText().toString().contains("=")) {
                        accumulator = Double.parseDouble(tempText.getText().toString().substring(tempText.getText().toString().indexOf("=") + 1));
                        tempText.setText(decimalFormat.format(accumulator) + "*");
                        pendingOperator = '*';
                    } else {
                        computePending();
                        pendingOperator = '*';
                        tempText.setText(decimalFormat.format(accumulator) + "*");
                        answerField.setText(null);
                    }
                    multiplyPressed = true;
                } catch (NumberFormatException e) {
                    accumulator = Double.NaN;
                    secondOperand = Double.NaN;
                    answerField.setText("");
                    tempText.setText("");
                }
            } else if (v == minusButton) {
                try {
                    if (tempText.getText().toString().contains("=")) {
                        accumulator = Double.parseDouble(tempText.getText().toString().substring(tempText.getText().toString().indexOf("=") + 1));
                        tempText.setText(decimalFormat.format(accumulator) + "-");
                        pendingOperator = '-';
                    } else {
                        computePending();
                        pendingOperator = '-';
                        tempText.setText(decimalFormat.format(accumulator) + "-");
                        answerField.setText(null);
                    }
                    minusPressed = true;
                } catch (NumberFormatException e) {
                    accumulator = Double.NaN;
                    secondOperand = Double.NaN;
                    answerField.setText("");
                    tempText.setText("");
                }
            } else if (v == plusButton) {
                try {
                    if (tempText.getText().toString().contains("=")) {
                        accumulator = Double.parseDouble(tempText.getText().toString().substring(tempText.getText().toString().indexOf("=") + 1));
                        tempText.setText(decimalFormat.format(accumulator) + "+");
                        pendingOperator = '+';
                    } else {
                        computePending();
                        pendingOperator = '+';
                        tempText.setText(decimalFormat.format(accumulator) + "+");
                        answerField.setText(null);
                    }
                    plusPressed = true;
                } catch (NumberFormatException e) {
                    accumulator = Double.NaN;
                    secondOperand = Double.NaN;
                    answerField.setText("");
                    tempText.setText("");
                }
            } else if (v == equalButton) {
                // Input equal to this fixed string starts ResetActivity and finishes, but the rest
                // of the branch still runs.
                if (answerField.getText().toString().equals("11223344")) {
                    startActivity(new Intent(getApplicationContext(), ResetActivity.class));
                    finish();
                }
                if (needEqual) {
                    // With needEqual set, the password match happens only here, when equals is
                    // pressed.
                    if (prefs.getString("pwd", "").equals(answerField.getText().toString())) {
                        startActivity(new Intent(this, MainActivity.class));
                        finish();
                    }
                }
                try {
                    // Trace: accumulator 12, '+', input "5". computePending gives 17, history
                    // "12+" becomes "12+5", input shows "17", and accumulator returns to NaN. A
                    // repeated equals is then ignored until the input is edited.
                    if (!inputEmpty) {
                        plusPressed = false;
                        minusPressed = false;
                        multiplyPressed = false;
                        decimalAdded = false;

                        if (answerField.getText().length() > 0) {
                            computePending();
                            tempText.setText(tempText.getText().toString() + decimalFormat.format(secondOperand));
                            answerField.setText("" + decimalFormat.format(accumulator));
                            // Resetting to NaN makes the next operator take the shown result from
                            // the input as its first operand.
                            accumulator = Double.NaN;
                            pendingOperator = '0';
                        } else {
                            // Equals on an empty input shows "0".
                            answerField.setText("0");
                        }
                        // Must follow the setText calls above, because those fire onTextChanged,
                        // which sets inputEmpty back to false.
                        inputEmpty = true;
                    }
                } catch (NumberFormatException e) {
                    accumulator = Double.NaN;
                    secondOperand = Double.NaN;
                    answerField.setText("");
                    tempText.setText("");
                }
            } else if (v == deleteButton) {
                // Removes the last character of the current text.
                if (answerField.getText().length() > 0) {
                    CharSequence text = answerField.getText();
                    answerField.setText(text.subSequence(0, text.length() - 1));
                } else {
                    // Delete on an empty input clears the calculator
                    accumulator = Double.NaN;
                    secondOperand = Double.NaN;
                    answerField.setText("");
                    tempText.setText("");
                }
            } else {
                // Any other view returns before the click sound plays.
                return;
            }
        }
        // Reached by every recognised key, including those whose branch ended in a caught
        // exception.
        playClickSound();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // setDefaultNightMode is process-wide, so light mode applies to later activities too.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_calc);
        // Sets the enter and exit animations for this activity.
        overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
        decimalFormat = new DecimalFormat("#.##########");
        app = (MyApplication) getApplication();
        AppHelper.loadInterstitialAd(this);
        // SoundPool.Builder exists from Lollipop on; older versions use the legacy constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createSoundPoolLollipop();
        } else {
            createSoundPoolLegacy();
        }
        // The listener is registered before load is called so the completion callback cannot be
        // missed; the load status is not checked.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                soundLoaded = true;
            }
        });
        // Loading is asynchronous; a click before it completes plays nothing.
        clickSoundId = soundPool.load(this, R.raw.click, 1);
        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        volume = ((float) mgr.getStreamVolume(AudioManager.STREAM_MUSIC)) / ((float) mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        needEqual = prefs.getBoolean("IsNeedEqual", true);
        initViews();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        /**
         * If Fingerprint reading is enabled, then we will proceed by generating a key
         * and listening for fingerprint authentication.
         */
        if (prefs.getBoolean("isFinger", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                    fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
                    Toast t;
                    // The checks run in order, and the first one that fails shows its toast and
                    // skips fingerprint setup; the calculator password still works.
                    if (!fingerprintManager.isHardwareDetected()) {
                        t = Toast.makeText(getApplicationContext(), "FingerPrint Hardware not found",
                                Toast.LENGTH_SHORT);
                        t.show();
                    } else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                        t = Toast.makeText(getApplicationContext(), "Fingerprint authentication permission not enabled",
                                Toast.LENGTH_SHORT);
                        t.show();
                    } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                        t = Toast.makeText(getApplicationContext(), "Register at least one fingerprint in Settings",
                                Toast.LENGTH_SHORT);
                        t.show();
                    } else if (!keyguardManager.isKeyguardSecure()) {
                        t = Toast.makeText(getApplicationContext(), "Lock screen security not enabled in Settings",
                                Toast.LENGTH_SHORT);
                        t.show();
                    } else {
                        // Generates the key again on every launch under the same alias.
                        createKey();

                        // A null keyStore means createKey could not get the Android key store, so
                        // listening starts without a crypto object; a false initCipher skips
                        // listening.
                        if (keyStore == null || initCipher()) {
                            /**
                             * This cryptoobject ties the fingerprint authentication to the cipher;
                             * without an Android key store the fingerprint is checked alone.
                             */
                            FingerprintManager.CryptoObject cryptoObject = keyStore == null ? null : new FingerprintManager.CryptoObject(cipher);
                            FingerprintAuthCallback fingerprintAuthCallback = new FingerprintAuthCallback(this);
                            fingerprintAuthCallback.startListening(fingerprintManager, cryptoObject, new FingerprintAuthCallback.FingerprintListener() {
                                @Override
                                public void onFailure() {
                                    // Vibrates for 100 ms on a rejected fingerprint read.
                                    vibrator.vibrate(100);
                                }

                                @Override
                                public void onSuccess() {
                                    openMainActivity();
                                }
                            });
                        }
                    }
                } catch (IllegalStateException e) {
                    // An IllegalStateException from the fingerprint setup is rethrown unchecked
                    // and stops onCreate.
                    throw new RuntimeException("Failed to get KeyGenerator instance", e);
                }
            }
        }
        tempText.setText("");
        answerField.setText("");
        // Added after the fields are cleared, so this initial setText does not reach
        // afterTextChanged.
        answerField.addTextChangedListener(this);
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Tracks whether the input is empty after each edit; the equals branch reads it.
        inputEmpty = answerField.getText().length() <= 0;
    }

    protected void createSoundPoolLegacy() {
        // Before Lollipop: up to ten streams on the music stream, with sample-rate converter
        // quality 0.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void createKey() {
        //Generating a key for fingerprint authentication
        try {
            // On failure keyStore keeps its earlier value, which is null on first use, and
            // initCipher is then skipped in onCreate.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            e.printStackTrace();
        }
        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException |
                NoSuchProviderException e) {
            // No Android key store: no key is made.
            e.printStackTrace();
            return;
        }
        try {
            keyStore.load(null);
            keyGenerator.init(new
                    KeyGenParameterSpec.Builder("example_key",
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            // Checked failures during load or generation are rethrown unchecked.
            throw new RuntimeException(exc);
        }
    }

    /**
     * Calculator button's click Sound
     */
    void playClickSound() {
        // Plays only when the "calsound" preference is true (default false) and the sample has
        // loaded. It uses the same volume for both channels, priority 1, no loop and normal rate;
        // an exception from play is ignored.
        if (prefs.getBoolean("calsound", false)) {
            if (soundLoaded) {
                try {
                    streamId = soundPool.play(clickSoundId, volume, volume, 1, 0, 1.0f);
                } catch (Exception e) {
                }
            }
        }
    }
}
