/*
 * Shows the vault's main screen: onCreate builds the header views, shows a native ad (either the
 * one cached in AppHelper or a fresh one), sets up AppLockManager2, and puts HomeFragment into the
 * frame container. Views and preferences are exposed through static fields, so fragments and other
 * screens can change the title, the toolbars and back handling without holding a reference to the
 * activity. When the "faceDown" preference is on, onResume registers an accelerometer listener
 * that runs one chosen action when the phone lies face down, and the next onResume deletes the
 * entries of the app folder if that happened. onStop unregisters the sensor and, one second later,
 * finishes the vault screens if a call is active, another app is in front or the screen is off,
 * and opens Activity_Calculator in the last case.
 */
package ph.zennolix.calculatorvault.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import ph.zennolix.calculatorvault.MyApplication;
import ph.zennolix.calculatorvault.AppHelper;
import ph.zennolix.calculatorvault.AppLockManager2;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.applock.Activity_AppLock_Setting;
import ph.zennolix.calculatorvault.applock.Activity_Applist;
import ph.zennolix.calculatorvault.applock.AppIntruderActivity;
import ph.zennolix.calculatorvault.document.HomeFragment;
import ph.zennolix.calculatorvault.widget.ImageStore;

/** MainActivity - It holds all the fragments.
   */
public class MainActivity extends AppCompatActivity implements View.OnClickListener{

	// Back press listener
	public static interface BackPressHandler{
		public void handleBackPress();
	}
	/**
	 * When set, onBackPressed passes every back press to it instead of using the double-press
	 * exit. It is static, so it stays set across fragments until clearBackPressHandler or
	 * setBackPressHandler replaces it.
	 */
	protected static BackPressHandler backPressHandler;

	/**
	 * These static views are filled by initViews and point into the layout of the most recently
	 * created MainActivity, so they can only be used after onCreate has run.
	 */
	public static LinearLayout toolLayout;
	public static LinearLayout addNoteLayout;
	public static LinearLayout htoolLayout;

	public static FrameLayout addFolderLayout;
	public static FrameLayout unlockLayout;
	public static ImageView backButton;
	public static TextView  titleText;
	private ImageView infoButton;
	private ImageView settingButton;

	/**
	 * Set in onCreate; the delayed check in onStop finishes it together with the other vault
	 * screens.
	 */
	public static MainActivity instance;                // Main Activity instance

	private static MainActivity currentActivity; // Current Activity instance
	private static String appPackage;

	private RelativeLayout adLayout;
	private RelativeLayout bottomLayout;
	SensorManager   sensorManager;
	Sensor 			sensor;
	MyApplication   app;
	/**
	 * Default shared preferences, used here for "faceDown", "selectedPos", "FirstPtnMsg",
	 * "Package_Name" and "URL_Name"; both this and the editor are replaced on each onCreate.
	 */
	public static SharedPreferences prefs;
	public static SharedPreferences.Editor prefsEditor;
	public static String pendingText;
	/**
	 * FaceDownListener sets this so a phone left face down acts only once. onResume uses it to
	 * decide whether to delete the app folder's entries and then resets it, and the onStop timer
	 * skips the foreground-app exit while it is true.
	 */
	public  static boolean faceDownTriggered = false;
	private  SensorEventListener sensorListener;
	public static RelativeLayout headerLayout;
	private FrameLayout	frameLayout;
	/**
	 * Face-down action read in onResume: 0 opens the home screen, 1 launches the saved package, 2
	 * opens the saved URL, and any other value does nothing.
	 */
	public 	int     selectedPos;
	PowerManager powerManager;
	String url;
	AdLoader adLoader;

	/**
	 * Return instance of Main activity of application....*/
	public static AppCompatActivity getCurrentActivity() {
		return currentActivity;
	}

	/** Get the application Package **/
	public static String getAppPackage() {
		return appPackage;
	}

	/** Clear the back press handler...*/
	public static void clearBackPressHandler(){
		backPressHandler = null;
	}

	/**
	 * Set toolbar title text .....
	 * @param title title string
	 * */
	public static void setTitleText(String title){
		// The empty-string prefix turns a null title into the text "null" rather than passing null
		// to setText.
		titleText.setText(""+title);
	}

	@Override
	public void onBackPressed() {
		// A registered handler takes precedence over the exit logic below.
		if(backPressHandler != null){
			backPressHandler.handleBackPress();
		}
		else {
			// A second press within two seconds finishes the activity; the first press only arms
			// the flag and shows the Snackbar. Example: a press at 0 ms arms the flag, a press at
			// 1500 ms exits, and a press at 2500 ms arms it again.
			if (backPressed) {
				finish();
				return;
			}
			backPressed = true;
			final Snackbar snackbar = Snackbar.make(findViewById(R.id.main), "BACK twice to exit!", Snackbar.LENGTH_SHORT);
			snackbar.show();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					backPressed = false;
				}
			}, 2000);
		}
	}

	boolean backPressed=false;
	View mainView;
	TelephonyManager telephonyManager;
	/**
	 * Must run after setContentView: it fills the static view fields and routes the back, info and
	 * setting buttons to onClick.
	 */
	private void initViews() {

		frameLayout 	= (FrameLayout)findViewById(R.id.frame);

		backButton	 	= (ImageView) this.findViewById(R.id.btnBack);
		toolLayout		= (LinearLayout)findViewById(R.id.lay_tool);
		headerLayout 	= (RelativeLayout)findViewById(R.id.rl_header_content);
		addNoteLayout   = (LinearLayout)findViewById(R.id.lay_addNote);
		htoolLayout     = (LinearLayout)findViewById(R.id.lay_htool);
		addFolderLayout = (FrameLayout)findViewById(R.id.lay_addfolder);
		unlockLayout 	= (FrameLayout)findViewById(R.id.lay_unlcok);

		infoButton = (ImageView) findViewById(R.id.btnInfo);
		infoButton.setOnClickListener(this);
		settingButton = (ImageView )findViewById(R.id.btnSetting);
		titleText  		= (TextView) findViewById(R.id.txtTitle);
		bottomLayout   = (RelativeLayout)findViewById(R.id.rl_bottom);
		adLayout        = (RelativeLayout)findViewById(R.id.rl_ad);

		backButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Forces AppCompat light mode; the app's own night setting is then loaded and applied to
		// the viewNightMode view further down.
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		app =(MyApplication)getApplication();
		View ntv = findViewById(R.id.ntv);
		NativeAdView  nativeAdView = (NativeAdView)ntv;
		// Ads are only tried while online; offline the ad view is hidden.
		if (AppHelper.isNetworkConnected(MainActivity.this)) {
			NativeAd cachedAd = AppHelper.nativeAd;
			// A native ad already cached in AppHelper.nativeAd is shown at once. Otherwise one is
			// requested with the unit id from R.string.snt, and the view becomes visible only when
			// it arrives.
			if (cachedAd != null) {
				AppHelper.populateNativeAdView(MainActivity.this, cachedAd, nativeAdView);
				ntv.setVisibility(View.VISIBLE);
			} else {
				adLoader = new AdLoader.Builder(MainActivity.this, getResources().getString(R.string.snt)).forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
					@Override
					public void onNativeAdLoaded(NativeAd nativeAd) {
						ntv.setVisibility(View.VISIBLE);
						AppHelper.populateNativeAdView(MainActivity.this, nativeAd, nativeAdView);
					}
				}).withAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						super.onAdClosed();
						adLoader.loadAd(new AdRequest.Builder().build());
					}
				}).build();

				adLoader.loadAd(new AdRequest.Builder().build());
			}
			AppHelper.loadNativeAd(MainActivity.this);
		}else {
			ntv.setVisibility(View.GONE);
		}
		//AppLock ...
		AppLockManager2.setActionConfig(new AppLockManager2.ActionConfig(1, 2));
		// Only onLockRequested acts, showing the lock screen over this activity; unlock and cancel
		// are ignored. The callback is registered before init(this).
		AppLockManager2.setLockCallback(new AppLockManager2.LockCallback() {
			@Override
			public void onUnlock() {
			}

			@Override
			public void onLockRequested() {
				AppLockManager2.showLock(MainActivity.this);
			}

			@Override
			public void onCancel() {

			}
		});
		AppLockManager2.init(this);

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		AppHelper.loadNightMode(this);
		AppHelper.applyNightMode(findViewById(R.id.viewNightMode));
		mainView = findViewById(R.id.main);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefsEditor = prefs.edit();
		// One listener object per activity, so the register in onResume and the unregister in
		// onStop refer to the same instance.
		sensorListener = new FaceDownListener();

		instance = this;
		currentActivity = this;
		appPackage = getPackageName();
		// Folder on external storage named after the app; onResume deletes its entries after a
		// face-down action.
		ImageStore.appFolderPath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);
		overridePendingTransition(R.anim.grow_from_middle,R.anim.shrink_to_middle);
		initViews();
		HomeFragment fragment = new HomeFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.frame,fragment);
		transaction.commit();
	}

	// Reacts once when the device is turned face down: opens the chosen app, URL or the home screen
	class FaceDownListener implements SensorEventListener{

		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				// values[2] is the z-axis acceleration in m/s², which is about -9.8 when the
				// screen faces down. Readings strictly between -10 and -9 pass, e.g. -9.7 triggers
				// and -8.5 does not. Any exception from the actions below is swallowed by the
				// catch.
				float z = event.values[2];
				if (!((z<9) && (z>10)) && (z > -10) && (z < -9)) {
					// Only the first qualifying reading acts; later readings are ignored until
					// onResume clears the flag.
					if(!faceDownTriggered) {
						faceDownTriggered = true;
						if (selectedPos==1) {
							AppHelper.launchApp(getApplicationContext(),getPackageManager(),prefs.getString("Package_Name",null));
						}
						if(selectedPos==2) {
							url = prefs.getString("URL_Name",null);
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}
						if(selectedPos==0) {
							Intent homeIntent = new Intent(Intent.ACTION_MAIN);
							homeIntent.addCategory(Intent.CATEGORY_HOME);
							homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(homeIntent);
						}
					}
				}
			}
			catch (Exception e){}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}

	@Override
	public void onClick(View view) {
		// The header back button goes through onBackPressed, so a registered BackPressHandler
		// still applies.
		if(view == backButton){
			onBackPressed();
		}
		else if(view == settingButton){
			startActivity(new Intent(this,SettingActivity.class));
		}
		else  if(view == infoButton){
			AlertDialog.Builder dialog;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				dialog = new AlertDialog.Builder(MainActivity.this,R.style.MyAlertDialogStyle);
			}else{
				dialog = new AlertDialog.Builder(MainActivity.this);
			}
			dialog.setTitle("Important!");
			dialog.setIcon(R.drawable.info);
			dialog.setMessage(getResources().getString(R.string.info_applock));
			dialog.setPositiveButton("Ok Got it", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = dialog.create();
			alert.show();
		}
	}
	@Override
	protected void onResume() {
		// The resume is reported to the app lock manager before anything else in this method runs.
		AppLockManager2.onActivityResumed(getCurrentActivity());
		// Settings may have changed night mode or the face-down action meanwhile, and onStop
		// unregisters the sensor: both are read again each time the vault comes to the front.
		AppHelper.applyNightMode(findViewById(R.id.viewNightMode));
		try {
			// The sensor is registered only when the feature is enabled, using the first
			// accelerometer. If there is none, get(0) throws and the catch leaves the feature off.
			if (prefs.getBoolean("faceDown", false)) {
				selectedPos = prefs.getInt("selectedPos", 0);
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		catch (Exception e){}
		// Shows this reminder on every resume for as long as "FirstPtnMsg" is true.
		if(prefs.getBoolean("FirstPtnMsg",false)) {
			Snackbar.make(mainView, "You Must Have To Set App Lock Pattern!", Snackbar.LENGTH_LONG).show();
		}
		// After a face-down action, each entry of the app folder is deleted; listFiles can return
		// null, hence the check. File.delete does not remove directories that still contain files.
		if(faceDownTriggered) {
			File f = new File(ImageStore.appFolderPath);
			if (f.isDirectory()){
				File[] files = f.listFiles();
				if (files!=null)
					for(int i=0; i<files.length; i++){
						if (files[i].exists())
							files[i].delete();
					}
			}
		}
		// Cleared after the check so the next face-down turn can fire again.
		faceDownTriggered = false;
		super.onResume();
	}

	@Override
	protected void onStop() {
		try {
			// sensorManager is only assigned once the feature was enabled in onResume, hence the
			// null check.
			if (sensorManager != null)
				sensorManager.unregisterListener(sensorListener);
		}
		catch (Exception e){}
		// The check runs one second later on the Timer's own thread, so the call state, foreground
		// app and screen state are read after the stop has taken effect.
		if(telephonyManager != null) {
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Its one task is this run: cancelling lets the timer's thread end after it.
					timer.cancel();
					try {
						// Finishes every vault screen if a call is in progress, or if another
						// package is in the foreground and the stop did not come from the
						// face-down action.
						if (AppHelper.isInCall(telephonyManager) || (!AppHelper.getForegroundAppName(getApplicationContext()).equals(getPackageName()) && !faceDownTriggered)) {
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
						// With the screen off, the same screens are closed and Activity_Calculator
						// is started with CLEAR_TOP, so the device returns to it instead of the
						// vault.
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

							Intent i = new Intent(getApplicationContext(), Activity_Calculator.class);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 1000);
		}
		super.onStop();
	}

	/**
	 * Add back handler listener.
	 * @param backPressHandler back press listener reference
	 * */
	public void setBackPressHandler(BackPressHandler backPressHandler){
		// Writes the static field through this, so the handler is shared by every MainActivity
		// instance.
		this.backPressHandler = backPressHandler;
	}
}
