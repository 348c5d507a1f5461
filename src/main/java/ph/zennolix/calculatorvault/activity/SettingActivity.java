/*
 * Settings screen for the calculator vault, where each row flips a switch, opens a dialog or
 * starts another screen. Every choice is written to the default SharedPreferences through the one
 * shared editor prefsEditor. onCreate reads those preferences back into the switches and labels,
 * shows or loads a native ad, checks the device state to decide whether the fingerprint switch can
 * be used, and looks up an accelerometer. Switch changes arrive in onCheckedChanged and row clicks
 * in onClick. The face-down action choice goes from ActionChoiceDialog into onActionChosen, then
 * through the app picker or the website dialog, which store selectedPos. The face-down sensor
 * listener is registered while faceDownEnabled holds and is removed in onStop, where a delayed
 * check may also close this screen.
 */
package ph.zennolix.calculatorvault.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ph.zennolix.calculatorvault.AppHelper;
import ph.zennolix.calculatorvault.MyApplication;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.adapter.AppListAdapter2;
import ph.zennolix.calculatorvault.applock.Activity_AppLock_Setting;
import ph.zennolix.calculatorvault.widget.SwitchButton;

public class SettingActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ActionChoiceDialog.ActionChoiceListener {
    /**
     * Set in onCreate to the running screen, then handed to AppHelper for loading night mode and
     * for the forgot-password dialog.
     */
    public static SettingActivity instance = null;
    /**
     * Set true when an app is picked in showAppPicker or when the face-down website action runs;
     * cleared when the website dialog is cancelled or given an invalid URL.
     */
    boolean actionSelected;
    TextView actionText;
    MyApplication app;
    SwitchButton equalSwitch;
    /**
     * Records which dialog made the last choice: 1 after an app is picked, 2 after any OK press in
     * the website dialog, whether the URL was valid or not.
     */
    int lastChoiceType;
    /**
     * One editor shared by every handler. Each write path ends with commit, so values reach
     * storage synchronously before the handler returns.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Face-down action, persisted as "selectedPos": 0 sends the user to the home screen, 1
     * launches the app saved under "Package_Name", and 2 opens the URL saved under "URL_Name".
     */
    public int selectedPos;
    TextView emailText;
    TextView tvInterval;

    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;

    View nightModeView;
    /**
     * Position last passed to onActionChosen; set back to 2 when the website dialog rejects a URL.
     */
    public int pendingChoice;
    PowerManager powerManager;
    SharedPreferences prefs;
    SwitchButton nightModeSwitch;
    SwitchButton fingerSwitch;
    SwitchButton calSoundSwitch;
    String urlToOpen;
    String chosenPackageName;
    String websiteUrl;
    /**
     * Filled in onCreate from the sensor list. The face-down switch refuses to turn on while this
     * is false.
     */
    boolean hasAccelerometer;
    Sensor accelerometer;
    SwitchButton faceDownSwitch;
    SensorManager sensorManager;
    private SensorEventListener faceDownListener;
    TelephonyManager telephonyManager;

    AdLoader adLoader;

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_setting);

        // Keeps the AppCompat default on day mode. The darker look on this screen comes instead
        // from nightModeView, which the night switch fades in and out.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        overridePendingTransition(R.anim.scale_up, R.anim.exit);

        app = (MyApplication) getApplication();

        // Set before the AppHelper calls below, which receive this static reference.
        SettingActivity.instance = this;
        this.actionSelected = false;

        faceDownListener=new FaceDownSensorListener();

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.prefsEditor = this.prefs.edit();


        nightModeView = findViewById(R.id.viewNightMode);


        // The ad container view is itself the NativeAdView, so the same view is both hidden or
        // shown and filled with ad content.
        final View adContainer = findViewById(R.id.ntv);
        final NativeAdView nativeAdView = (NativeAdView) adContainer;


        if (AppHelper.isNetworkConnected(this)) {
            // A native ad already cached in AppHelper is shown at once; only when none is cached
            // does this screen build its own loader.
            if (AppHelper.nativeAd != null) {
                AppHelper.populateNativeAdView(this, AppHelper.nativeAd, nativeAdView);
                adContainer.setVisibility(View.VISIBLE);
            } else {
                // The ad unit id is read from the string resource snt.
                AdLoader.Builder builder = new AdLoader.Builder(this, getResources().getString(R.string.snt));

                adLoader = builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd loadedAd) {
                        adContainer.setVisibility(View.VISIBLE);
                        AppHelper.populateNativeAdView(SettingActivity.this, loadedAd, nativeAdView);
                    }
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();

                        // When an ad is closed, a fresh one is requested through the same loader.
                        adLoader.loadAd(new AdRequest.Builder().build());
                    }
                }).build();
                adLoader.loadAd(new AdRequest.Builder().build());
            }
            // Runs whenever the device is connected, whether or not a cached ad was just shown.
            AppHelper.loadNativeAd(this);
        }else {
            // Offline, the ad slot is hidden and no request is made.
            adContainer.setVisibility(View.GONE);
        }

        // Each row listed here is routed to onClick. The fingerprint row is wired separately
        // below, according to what the device supports.
        findViewById(R.id.rl_policy).setOnClickListener(this);
        findViewById(R.id.rl_changePassword).setOnClickListener(this);
        findViewById(R.id.rlFaceDown).setOnClickListener(this);
        findViewById(R.id.rlFaceDownAction).setOnClickListener(this);
        findViewById(R.id.rl_uninstall_protection).setOnClickListener(this);
        findViewById(R.id.rl_recovery).setOnClickListener(this);
        findViewById(R.id.rlNightMode).setOnClickListener(this);
        findViewById(R.id.rl_interval).setOnClickListener(this);
        findViewById(R.id.rlEqual).setOnClickListener(this);
        findViewById(R.id.rl_rateApp).setOnClickListener(this);
        findViewById(R.id.rlCalSound).setOnClickListener(this);
        findViewById(R.id.btnApplocksettings).setOnClickListener(this);
        findViewById(R.id.rlBack).setOnClickListener(this);
        findViewById(R.id.rlHint).setOnClickListener(this);


        nightModeSwitch = ((SwitchButton) findViewById(R.id.night_btn));
        // Loads the stored night flag into AppHelper.nightMode before the switch copies it.
        // setChecked runs before the switch's listener is attached below, so restoring the state
        // does not write it back.
        AppHelper.loadNightMode(instance);
        nightModeSwitch.setChecked(AppHelper.nightMode);
        AppHelper.applyNightMode(nightModeView);

        fingerSwitch = ((SwitchButton) findViewById(R.id.finger_btn));

        calSoundSwitch = ((SwitchButton) findViewById(R.id.cal_sount));
        calSoundSwitch.setOnCheckedChangeListener(this);
        nightModeSwitch .setOnCheckedChangeListener(this);

        faceDownSwitch=(SwitchButton)findViewById(R.id.face_btn);
        // faceDownEnabled mirrors the "faceDown" preference and decides registration here, in
        // onResume and in onStop. The switch is checked before its listener is set, so restoring
        // the state does not run onCheckedChanged.
        faceDownEnabled=this.prefs.getBoolean("faceDown",false);
        faceDownSwitch.setChecked(faceDownEnabled);
        faceDownSwitch.setOnCheckedChangeListener(this);

        equalSwitch = ((SwitchButton) findViewById(R.id.equal_btn));
        // Defaults to true when nothing is stored, so a fresh install requires the = key after the
        // password.
        equalSwitch.setChecked(this.prefs.getBoolean("IsNeedEqual", true));
        equalSwitch.setOnCheckedChangeListener(this);

        // The calculator-sound listener is already attached at this point, so a change made by
        // this call reaches onCheckedChanged, which stores the same value again.
        calSoundSwitch.setChecked(this.prefs.getBoolean("calsound", false));

        TextView que = (TextView) findViewById(R.id.tvQue);
        // Shows the saved recovery question and answer, or fixed placeholder text when none is
        // stored.
        que.setText(this.prefs.getString("que", "Doesn't save any question yet."));

        TextView ans = (TextView) findViewById(R.id.tvAns);
        ans.setText(this.prefs.getString("ans", "default"));

        // The checks below run in order and the first that fails decides the outcome. Only
        // hardware present, permission granted, enrolled fingerprints and a secure lock screen
        // together make the row and switch live. When the permission is missing or the lock screen
        // is not secure, only a toast appears: the switch keeps no listener, so "isFinger" cannot
        // change from this screen.
        View fingerRow=findViewById(R.id.rlFingerMode);
        // Initializing both Android Keyguard Manager and Fingerprint Manager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

            // With no hardware, the switch is disabled and a row tap shows this listener's fixed
            // toast, not the tag text set on the row.
            if (!fingerprintManager.isHardwareDetected()) {
                fingerSwitch.setClickable(false);
                fingerSwitch.setEnabled(false);
                fingerRow.setTag("Suitable FingerPrint hardware not detected in your phone");
                fingerRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getApplicationContext(),"FingerPrint Hardware not found",Toast.LENGTH_SHORT).show();
                    }
                });
                Toast.makeText(getApplicationContext(), "FingerPrint Hardware not found", Toast.LENGTH_SHORT).show();
            } else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                // If fingerprint authentication is not enabled
                Toast.makeText(getApplicationContext(), "Fingerprint authentication permission not enabled", Toast.LENGTH_SHORT).show();
            } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                // No enrolled fingerprints: the tag holds the message, and fingerRowListener shows
                // it when the row is tapped.
                fingerRow.setTag("Please set atLeast one fingerprint on your phone");
                fingerRow.setOnClickListener(fingerRowListener);
                fingerSwitch.setClickable(false);
                fingerSwitch.setEnabled(false);
                Toast.makeText(getApplicationContext(), "Register at least one fingerprint in Settings", Toast.LENGTH_SHORT).show();
            } else if (keyguardManager.isKeyguardSecure()) {
                // finger print check enabled
                fingerRow.setOnClickListener(this);

                // This is the only branch where the switch gets its stored state and a listener;
                // "isFinger" defaults to false.
                fingerSwitch.setChecked(this.prefs.getBoolean("isFinger",false));
                fingerSwitch.setOnCheckedChangeListener(this);
            } else {
                Toast.makeText(getApplicationContext(), "Lock screen security not enabled in Settings", Toast.LENGTH_SHORT).show();
            }

        } else {
            // Below Android M there is no FingerprintManager, so the switch is disabled and row
            // taps show the tag through fingerRowListener.
            fingerSwitch.setClickable(false);
            fingerSwitch.setEnabled(false);
            fingerRow.setTag("Suitable FingerPrint hardware not detected in your phone");
            fingerRow.setOnClickListener(fingerRowListener);
        }


        // Set email address in text view if email exist in prefs.
        this.emailText = (TextView) findViewById(R.id.textView5);
        // The placeholder appears when no recovery e-mail has been saved; onActivityResult repeats
        // the same read.
        this.emailText.setText(this.prefs.getString("regEmail", "you did not set any e-mailId to recover password"));


        // tvInterval shows the stored slideshow interval, falling back to 3 seconds when unset, a
        // value the interval dialog itself does not offer.
        this.tvInterval = (TextView) findViewById(R.id.tvIntervalTime);
        this.actionText = (TextView) findViewById(R.id.tvFDAction);

        //set data to time text view
        this.tvInterval.setText(this.prefs.getInt("interval", 3) + " sec");

        // Maps the stored action to its label: 0 gives close app, 1 gives another app plus the
        // saved app name, and any other value gives website plus the saved URL.
        this.selectedPos = this.prefs.getInt("selectedPos", 0);
        if (this.selectedPos == 0) {
            this.actionText.setText(getResources().getString(R.string.action_close_app));
        } else if (this.selectedPos == 1) {
            this.actionText.setText(getResources().getString(R.string.action_another_app) + this.prefs.getString("app_name", ""));
        } else {
            this.actionText.setText(getResources().getString(R.string.action_website) + this.prefs.getString("URL_Name", ""));
        }

        // Any exception here is ignored, which leaves hasAccelerometer at its default of false.
        try {
            sensorManager=(SensorManager)getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            // The first accelerometer in the list is the one used.
            if (list.size() > 0) {
                hasAccelerometer = true;
                accelerometer = list.get(0);
            } else {
                hasAccelerometer = false;
            }
        }catch (Exception ignored){}

        // Registers at once when the feature was already on. Turning the switch on later registers
        // from onCheckedChanged instead.
        if(faceDownEnabled){
            sensorManager.registerListener(faceDownListener,accelerometer,SensorManager.SENSOR_DELAY_NORMAL);
        }

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 87 is the recovery e-mail screen started from
        // rl_recovery, and the e-mail text is re-read because that screen may have changed
        // "regEmail".
        if (requestCode == 87 && resultCode == RESULT_OK) {
            this.emailText.setText(prefs.getString("regEmail", "you did not set any e-mailId to recover password"));
        }
    }

    @Override
    public void onClick(View v) {
        // Cases that return skip the transition at the end. Only the recovery and app-lock rows
        // break out of the switch and get the activitychange animation.
        switch (v.getId()) {

            case R.id.rl_uninstall_protection:
                // Stores "isNew" as false before opening the uninstall protection screen.
                this.prefsEditor.putBoolean("isNew", false).commit();
                Intent intent = new Intent(getApplicationContext(), UninstallProtectionActivity.class);
                startActivity(intent);
                return;

            case R.id.rl_recovery:
                Intent recovery = new Intent(getApplicationContext(), SetEmailActivity.class);
                recovery.putExtra("fromReset", true);
                // Request code 87 is matched in onActivityResult to refresh the e-mail label.
                startActivityForResult(recovery, 87);
                break;

            case R.id.rl_policy:
                Uri uri = Uri.parse( "http://vaultapp.example/privacy.html" );
                Intent policy = new Intent( Intent.ACTION_VIEW, uri );

                // If no app can handle the link, a toast is shown in place of the
                // ActivityNotFoundException.
                try {
                    startActivity(policy);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "You can See Policy from Google Play Store!", Toast.LENGTH_LONG).show();
                    return;
                }
                return;

            case R.id.rl_rateApp:
                // The store page link is built from this app's own package name.
                Intent rate = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(rate);


                return;

            case R.id.rl_changePassword:
                Intent nextScreen = new Intent(getApplicationContext(), ChangePasscodeActivity.class);
                startActivity(nextScreen);
                // No entering animation is used here, but the exit animation is kept.
                overridePendingTransition(0, R.anim.exit);


                return;
            case R.id.rl_interval:
                showIntervalDialog();
                return;
            // Row taps flip the matching switch, so the change is stored in onCheckedChanged
            // exactly as if the switch itself had been tapped.
            case R.id.rlEqual:
                equalSwitch.setChecked(!equalSwitch.isChecked());
                return;
            case R.id.rlCalSound:

                calSoundSwitch.setChecked(!calSoundSwitch.isChecked());
                return;
            case R.id.rlFaceDown:
                faceDownSwitch.setChecked(!faceDownSwitch.isChecked());
                return;
            case R.id.rlFaceDownAction:
                // Passes the current selectedPos to ActionChoiceDialog as "position"; the user's
                // pick comes back through onActionChosen.
                FragmentManager fm = getFragmentManager();
                ActionChoiceDialog choices = new ActionChoiceDialog();
                Bundle bundle = new Bundle();
                bundle.putInt("position", this.selectedPos);
                choices.setArguments(bundle);
                choices.show(fm, "alert_dialog_radio");
                return;

            case R.id.rlNightMode:

                nightModeSwitch.setChecked(!nightModeSwitch.isChecked());
                return;


            // This case can only be reached when the fingerprint checks in onCreate passed,
            // because only then is this activity the row's click listener.
            case R.id.rlFingerMode:

                fingerSwitch.setChecked(!fingerSwitch.isChecked());
                return;

            case R.id.btnApplocksettings:
                Intent appLockIntent = new Intent(getApplicationContext(), Activity_AppLock_Setting.class);
                startActivity(appLockIntent);

                break;
            case R.id.rlBack:
                onBackPressed();
                return;

            case R.id.rlHint:
                // Uses the static instance, which points to this activity once onCreate has run.
                AppHelper.showForgotPasswordDialog(SettingActivity.instance);
                return;


            default:
                return;

        }
        overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);

    }


    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


        // Each case stages its value on the shared editor, and the single commit after the switch
        // writes it out.
        switch (buttonView.getId()) {
            case R.id.equal_btn:
                this.prefsEditor.putBoolean("IsNeedEqual", isChecked);
                if (isChecked) {
                    Toast.makeText(getApplicationContext(), "Remember to Press = button after enter correct password into calculator", Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.cal_sount:
                this.prefsEditor.putBoolean("calsound", isChecked);
                break;

            case R.id.face_btn:
                // faceDownEnabled, which decides the registration in onResume and onStop, follows
                // the switch, and turning it off unregisters the listener at once.
                if(isChecked){
                    // Without an accelerometer, the switch is set back off and nothing is stored
                    // for this press.
                    if(hasAccelerometer){
                        this.prefsEditor.putBoolean("faceDown",true);
                        // Committed here right away, and committed again by the commit after the
                        // switch.
                        prefsEditor.commit();
                        faceDownEnabled=true;
                        sensorManager.registerListener(faceDownListener,accelerometer,SensorManager.SENSOR_DELAY_NORMAL);
                    }else{
                        Toast.makeText(getApplicationContext(),"Accelerometer sensor is not preset to avail this function.",Toast.LENGTH_LONG).show();
                        faceDownSwitch.setChecked(false);
                    }
                }else{
                    this.prefsEditor.putBoolean("faceDown",false);
                    prefsEditor.commit();
                    faceDownEnabled=false;
                    sensorManager.unregisterListener(faceDownListener);
                }
                break;


            case R.id.night_btn:
                // Keeps AppHelper.nightMode in step with the stored "isNightMode" value.
                AppHelper.nightMode = isChecked;
                prefsEditor.putBoolean("isNightMode", isChecked);

                if (!isChecked) {
                    // Turning night mode off fades the overlay to transparent. Turning it on first
                    // makes the overlay visible so the fade-in can be seen when the view starts
                    // out hidden.
                    nightModeView.animate().alpha(0.0f);
                } else {
                    nightModeView.setVisibility(View.VISIBLE);
                    nightModeView.animate().alpha(1.0f);
                }
                break;

            case R.id.finger_btn:
                // The toast text follows the new state of the switch.
                this.prefsEditor.putBoolean("isFinger",isChecked);
                    String msg="";
                    if(!isChecked) msg="Fingerprint Disabled";
                    else msg="Fingerprint enabled for calculator and App lock";
                    Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_SHORT).show();
                break;
        }

        this.prefsEditor.commit();
    }


    // Tells why the fingerprint row cannot be used: the message kept in the row's tag.
    View.OnClickListener fingerRowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(getApplicationContext(), (String) v.getTag(), Toast.LENGTH_SHORT).show();
        }
    };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showIntervalDialog() {
        // The labels and valIn are parallel arrays. Picking "1 min" at index 6 stores 60 under
        // "interval", while the label itself goes into the text view.
        final CharSequence[] val = new CharSequence[]{"1 sec", "2 sec", "4 sec", "8 sec", "20 sec", "40 sec", "1 min"};
        final int[] valIn = new int[]{1, 2, 4, 8, 20, 40, 60};
        // On Lollipop and later the dialog is built with MyAlertDialogStyle.
        AlertDialog.Builder dialog = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(this, R.style.MyAlertDialogStyle) : new AlertDialog.Builder(this);
        dialog.setTitle("Select Slideshow Interval");
        dialog.setItems(val, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SettingActivity.this.tvInterval.setText(val[which]);
                SettingActivity.this.prefsEditor.putInt("interval", valIn[which]);
                SettingActivity.this.prefsEditor.commit();
            }
        });
        dialog.create().show();
    }

    @Override
    public void onActionChosen(int pos) {
        // Case 0 completes here, storing "CloseAppIns" and selectedPos 0 together. Cases 1 and 2
        // only open a dialog, and that dialog's own handlers later store selectedPos and update
        // the label.
        this.pendingChoice = pos;
        switch (pos) {
            case 0:
                this.selectedPos = 0;
                this.prefsEditor.putString("CloseAppIns", "CLS_APP");
                this.prefsEditor.putInt("selectedPos", this.selectedPos);
                this.prefsEditor.commit();
                this.actionText.setText(getResources().getString(R.string.action_close_app));
                return;
            case 1:
                showAppPicker();
                if (this.actionSelected) {
                    this.pendingChoice = this.selectedPos;
                }
                return;
            case 2:
                showWebsiteDialog();
                if (this.actionSelected) {
                    this.pendingChoice = this.selectedPos;
                }
                return;
            default:
                return;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void showWebsiteDialog() {

        // The buttons are given null listeners here; the real handlers are attached in
        // WebsiteDialogShowListener after show, once getButton can return the buttons.
        AlertDialog.Builder alertDialog= Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP? new AlertDialog.Builder(this,android.R.style.Theme_Material_Light_Dialog_Alert):new AlertDialog.Builder(this);
        alertDialog.setTitle("New Website");
        alertDialog.setMessage("Enter your URL here").setPositiveButton("OK",null).setNegativeButton("CANCEL",null);
        // Not cancelable, so back presses and outside taps do nothing; only OK with a valid URL or
        // CANCEL closes the dialog.
        alertDialog.setCancelable(false);
        EditText input=new EditText(getApplicationContext());
        input.setTextColor(Color.BLACK);
        input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        AlertDialog dialog=alertDialog.create();
        // The input field is set on the created dialog before it is shown.
        dialog.setView(input);
        dialog.setOnShowListener(new WebsiteDialogShowListener(dialog,input));
        dialog.show();


    }
    /**
     * Attaches the button handlers after the dialog is shown. A listener set directly on a button
     * replaces the dialog's built-in click handling, so the dialog no longer closes on its own: it
     * stays open after an invalid URL and closes only through the explicit dismiss calls.
     */
    class WebsiteDialogShowListener implements DialogInterface.OnShowListener{

        private final EditText urlInput;
        private  AlertDialog dialog;

        WebsiteDialogShowListener(AlertDialog dialog,EditText input){
            this.dialog=dialog;
            this.urlInput=input;
        }


        @Override
        public void onShow(DialogInterface dialogInterface) {
            Button positive=dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                     String urlName = urlInput.getEditableText().toString();

                     if(Patterns.WEB_URL.matcher(urlName).matches()){
                         if(!urlName.startsWith("https://")&&!urlName.startsWith("http://")){
                             urlName = "http://" + urlName;
                         }
                         // "URL_Name" and selectedPos 2 are stored only for a URL that matched.
                         websiteUrl = urlName;
                         dialog.dismiss();
                         SettingActivity.this.selectedPos=2;
                         SettingActivity.this.prefsEditor.putString("URL_Name",websiteUrl);
                         SettingActivity.this.prefsEditor.putInt("selectedPos",SettingActivity.this.selectedPos);
                         SettingActivity.this.prefsEditor.commit();


                         actionText.setText(getResources().getString(R.string.action_website) + urlName);
                     }
                     else{
                       // On an invalid URL the dialog stays open and nothing is stored.
                       Toast.makeText(getApplicationContext(),"INVALID URL",Toast.LENGTH_SHORT).show();
                       SettingActivity.this.actionSelected=false;
                       pendingChoice=2;
                     }
                    // Set after every OK press, whether the URL was valid or not.
                    lastChoiceType=2;

                }
            });
            Button negative=dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Cancelling leaves the stored action unchanged.
                    SettingActivity.this.actionSelected = false;

                }
            });

        }
    }

    /**
     * getInstalledApplications is called with the GET_META_DATA flag. Only packages that have a launch
     * intent are kept, which this list includes as well. An empty result gives an empty picker.
     */
    public List<ApplicationInfo> getLaunchableApps(Context ctx) {
        PackageManager packageManager = ctx.getPackageManager();
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        List<ApplicationInfo> appList = new ArrayList<>();
        for (ApplicationInfo applicationInfo : packages) {
            // getLaunchIntentForPackage returns null for packages without a launcher entry, so
            // those packages are dropped.
            if (packageManager.getLaunchIntentForPackage(applicationInfo.packageName) != null) {
                appList.add(applicationInfo);
            }
        }
        return appList;
    }

    public void showAppPicker() {
        // The list is rebuilt each time the picker opens.
        List<ApplicationInfo> appList = getLaunchableApps(this);
        AppListAdapter2 appListAdapter = new AppListAdapter2(this, appList, getPackageManager());
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.app_layout);
        ListView lvApp = (ListView) dialog.findViewById(R.id.lvApp);

        lvApp.setAdapter(appListAdapter);



        lvApp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter item at the tapped position is cast to ApplicationInfo, the type of
                // the list passed to AppListAdapter2.
                ApplicationInfo app = (ApplicationInfo) parent.getAdapter().getItem(position);

               SettingActivity.this.chosenPackageName = app.packageName;
                // Saves the package name for AppHelper.launchApp and the app's label for the
                // action text; both are committed together with selectedPos 1.
                SettingActivity.this.prefsEditor.putString("Package_Name", SettingActivity.this.chosenPackageName);
                SettingActivity.this.prefsEditor.putString("app_name", String.valueOf(app.loadLabel(SettingActivity.this.getPackageManager())));
                SettingActivity.this.actionSelected = true;
                SettingActivity.this.selectedPos = 1;
                SettingActivity.this.prefsEditor.putInt("selectedPos", SettingActivity.this.selectedPos);
                SettingActivity.this.prefsEditor.commit();
                SettingActivity.this.lastChoiceType = 1;
                dialog.dismiss();
                // The label is read back from the preferences that were just committed.
                actionText.setText(getResources().getString(R.string.action_another_app) + SettingActivity.this.prefs.getString("app_name",""));
            }
        });
        dialog.show();
    }
    @Override
    public void onStop(){
        super.onStop();
        // The same flag as onCreate and onResume, kept in step with the switch.
        if(faceDownEnabled){
            // Stops listening while the screen is not visible; onResume registers the listener
            // again.
            sensorManager.unregisterListener(faceDownListener);
        }

        // One second after the screen stops, a Timer thread checks why. If AppHelper reports a
        // call, or if another package is in the foreground, both this screen and
        // MainActivity.instance are finished. If the screen is off, Activity_Calculator is started
        // and both screens are finished.
        if(telephonyManager!=null){
            Timer timer=new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Its one task is this run: cancelling lets the timer's thread end after it.
                    timer.cancel();
                    try {
                        // Exceptions from these checks are only printed, and the screen-off check
                        // below still runs.
                        if (AppHelper.isInCall(telephonyManager) ||
                                !AppHelper.getForegroundAppName(getApplicationContext()).equals(getPackageName())) {

                            MainActivity.instance.finish();
                            finish();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    if (!AppHelper.isScreenOn(powerManager)) {
                        startActivity(new Intent(getApplicationContext(), Activity_Calculator.class));
                        MainActivity.instance.finish();
                        SettingActivity.this.finish();
                    }

                }
            },1000);
        }
    }

    boolean faceDownEnabled;
    /**
     * Makes the face-down action run once per visit; onResume clears it.
     */
    boolean faceDownTriggered;
    class FaceDownSensorListener implements SensorEventListener{

        @Override
        public void onSensorChanged(SensorEvent event) {

            // values[2] is the acceleration along the device's z axis in m/s². Lying face down it
            // is close to -9.8, so only readings between -10 and -9 count as face down.
            float zValue=event.values[2];
            // z close to -g means the screen is facing down
            if(!(zValue>9&&zValue<10)&&(zValue>-10 && zValue<-9)){
                // Fires once per visit. onResume resets faceDownTriggered, so turning the phone
                // down again acts again once the screen is back.
                if(!faceDownTriggered){
                    faceDownTriggered=true;

                    // At most one branch runs: selectedPos 0, 1 or 2 matches a single case, and
                    // the website branch only sets the value it already had. Any other value does
                    // nothing.
                    if (SettingActivity.this.selectedPos == 1) {
                        // Launches the package stored by showAppPicker, passing null when none was
                        // saved.
                        AppHelper.launchApp(getApplicationContext(),
                                getPackageManager(), prefs.getString("Package_Name", null));
                    }
                    if(SettingActivity.this.selectedPos==2){
                        SettingActivity.this.urlToOpen=SettingActivity.this.prefs.getString("URL_Name",null);
                        // Opens the URL saved by the website dialog, which already carries a
                        // scheme.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
                        startActivity(browserIntent);
                        actionSelected=true;
                        selectedPos=2;
                    }
                    if(SettingActivity.this.selectedPos==0){
                        // The HOME category with FLAG_ACTIVITY_NEW_TASK brings up the launcher,
                        // which puts this app into the background.
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }

                }


            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // A new visit may act again on the next face-down reading.
        faceDownTriggered=false;
        if(faceDownEnabled){
            sensorManager.registerListener(faceDownListener,accelerometer,SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

}
