/*
 * The app-lock settings screen: it loads switches and labels from the default SharedPreferences,
 * writes each change straight back, and opens dialogs or child screens for lock type, freeze time,
 * relock timing, accessibility and uninstall protection. Row clicks all go through onClick; most
 * toggle rows flip their switch, and the switch's change listener commits the new preference.
 * Results from passcode and pattern setup come back through onActivityResult, which switches the
 * shown lock type. The lifecycle methods share state: onStart refreshes the accessibility status,
 * onResume and onStop register and unregister the face-down sensor listener, and onStop schedules
 * a half-second check that can finish the vault screens.
 */
package ph.zennolix.calculatorvault.applock;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog.Builder;
import android.app.PendingIntent;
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
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ph.zennolix.calculatorvault.AppHelper;
import ph.zennolix.calculatorvault.AppLockManager;
import ph.zennolix.calculatorvault.MyApplication;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.activity.Activity_Calculator;
import ph.zennolix.calculatorvault.activity.MainActivity;
import ph.zennolix.calculatorvault.activity.SettingActivity;
import ph.zennolix.calculatorvault.widget.SwitchButton;

public class Activity_AppLock_Setting extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Set in onCreate and used as the Context for the lock-type dialog, the failed-password toast
	 * and the foreground-app check in onStop's timer task.
	 */
	public static Activity_AppLock_Setting activeInstance;
	View passcodeLayout;
	View patternLayout;
	SharedPreferences prefs;
	SwitchButton vibrateSwitch;
	SwitchButton soundSwitch;
	SwitchButton stealthSwitch;
	SwitchButton lockNewSwitch;
	SwitchButton uninstallSwitch;
	AppLockManager appLockHelper;
	SharedPreferences.Editor prefsEditor;
	TextView freezeTimeText;
	TextView lockTypeText;
	TextView newFakeCoverBadge;
	TextView newIntruderBadge;
	TextView immediatelyText;
	TextView accessibilityText;
	/**
	 * Whether the accessibility service is on; refreshed in onCreate and on every onStart, and
	 * read by the freeze dialog, the access row and onDestroy.
	 */
	boolean accessEnabled;
	/**
	 * Set just before system accessibility settings are opened. While it is set, onStop's timer
	 * does not finish screens for leaving the app; onStart clears it and sends the stop broadcast
	 * if the service is now on.
	 */
	boolean awaitingAccessibility;
	SensorManager sensorManager;
	Sensor sensor;
	/**
	 * Only the sensor listener sets this, and nothing shown clears it, so the face-down action
	 * runs at most once per instance.
	 */
	boolean faceDownHandled;
	/**
	 * Copied from "selectedPos" when face-down is on: 0 opens the home screen, 1 launches the
	 * stored package, 2 opens the stored URL, and any other value does nothing.
	 */
	public int faceDownAction;
	String url;
	PowerManager powerManager;
	TelephonyManager telephonyManager;
	private SensorEventListener sensorListener;
	MyApplication app;
	AdLoader adLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_applock_setting);
		overridePendingTransition(R.anim.scale_up, R.anim.exit);
		app = (MyApplication) getApplication();
		final NativeAdView ntv = findViewById(R.id.ntv);
		// When online, the cached native ad is shown if one exists; otherwise a loader requests
		// one with the ad unit id from resources. When offline, the ad view is hidden.
		if (AppHelper.isNetworkConnected(this)) {
			if (AppHelper.nativeAd != null) {
				//Call this method to view native ad.
				AppHelper.populateNativeAdView(this, AppHelper.nativeAd, ntv);
				ntv.setVisibility(View.VISIBLE);

			} else {
				adLoader = new AdLoader.Builder(this, getResources().getString(R.string.snt))

						.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
							@Override
							public void onNativeAdLoaded(NativeAd loadedAd) {
								ntv.setVisibility(View.VISIBLE);
								AppHelper.populateNativeAdView(Activity_AppLock_Setting.this, loadedAd, ntv);

							}
						})
						.withAdListener(new AdListener() {
							@Override
							public void onAdClosed() {
								super.onAdClosed();
								// When the ad is closed, a fresh ad is requested right away.
								adLoader.loadAd(new AdRequest.Builder().build());
							}
						})
						.build();
				adLoader.loadAd(new AdRequest.Builder().build());
			}
			// Runs in both online branches, after the cached ad, if there was one, has been shown.
			AppHelper.loadNativeAd(this);
		}else {
			ntv.setVisibility(View.GONE);
		}

		AppHelper.applyNightMode(findViewById(R.id.viewNightMode));
		activeInstance =this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		appLockHelper = new AppLockManager(this);
		// Created here so onResume and onStop register and unregister the same listener object.
		this.sensorListener = new FaceDownSensorListener();
		this.powerManager =  (PowerManager)getSystemService(Context.POWER_SERVICE);
		this.telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		accessEnabled = AppHelper.isAccessibilityServiceEnabled(getApplicationContext());
		// Read once; it sets both the lock-type label and which change row is visible.
		final boolean isPattern = prefs.getBoolean("isPattern", false);
		freezeTimeText = (TextView) findViewById(R.id.tvFreezeTime);
		// The frozen label shows the time string that freezeUntil saved.
		freezeTimeText.setText(prefs.getBoolean("isFrozen", false)
				? "Disabled Until " + prefs.getString("frozenTime", "")
				: "App Lock Enabled");
		this.lockTypeText = (TextView) findViewById(R.id.textView6);
		lockTypeText.setText(isPattern ? "Pattern" : "Passcode");
		this.newFakeCoverBadge = (TextView)findViewById(R.id.tvNewFakeCover);
		this.newIntruderBadge = (TextView)findViewById(R.id.tvNewIntruder);
		this.immediatelyText = (TextView)findViewById(R.id.tvImmediately);
		this.accessibilityText = (TextView)findViewById(R.id.tvAccessibility);
		vibrateSwitch = (SwitchButton) findViewById(R.id.vib_btn);
		soundSwitch = (SwitchButton) findViewById(R.id.sound_btn);
		// Both stored values are applied before the listeners are attached, so these calls write
		// nothing back.
		vibrateSwitch.setChecked(prefs.getBoolean("vib_flag_app",false));
		soundSwitch.setChecked(prefs.getBoolean("sound_flag_app",false));
		vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				prefsEditor.putBoolean("vib_flag_app",isChecked);
				prefsEditor.commit();
			}
		});
		soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				prefsEditor.putBoolean("sound_flag_app",isChecked);
				prefsEditor.commit();
			}
		});
		// These run after the listeners are attached, so any change they cause commits the value
		// that was just read.
		if (prefs.getBoolean("vib_flag_app",false)){
			vibrateSwitch.setChecked(true);
		} else {
			vibrateSwitch.setChecked(false);
		}
		if (prefs.getBoolean("sound_flag_app",false)){
			soundSwitch.setChecked(true);
		} else {
			soundSwitch.setChecked(false);
		}
		accessibilityText.setText(accessEnabled ? "Enabled" : "Turn on Accessibility Service");
		lockNewSwitch = (SwitchButton) findViewById(R.id.lock_new_btn);
		this.stealthSwitch = (SwitchButton)findViewById(R.id.stealth_btn);
		this.stealthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefsEditor.putBoolean("stealthMode",isChecked);
				prefsEditor.commit();
			}
		});
		stealthSwitch.setChecked(prefs.getBoolean("stealthMode",false));
		lockNewSwitch.setChecked(prefs.getBoolean("instaLock", false));
		lockNewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				prefsEditor.putBoolean("instaLock",isChecked);
				prefsEditor.commit();
				lockNewSwitch.setChecked(isChecked);
			}
		});
	if (prefs.getBoolean("stealthMode",false)) {

			stealthSwitch.setChecked(true);
		} else {
			stealthSwitch.setChecked(false);
		}
		// "immediately" defaults to true, so with nothing stored the label reads "Immediately".
		immediatelyText.setText(prefs.getBoolean("immediately", true) ? "Immediately" : "After screen turns off");
		uninstallSwitch = (SwitchButton) findViewById(R.id.uninstall_btn);
		uninstallSwitch.setChecked(prefs.getBoolean("uninstallProtection",false));
		if (prefs.getBoolean("uninstallProtection",false)){
			uninstallSwitch.setChecked(true);
		}
		else {
			uninstallSwitch.setChecked(false);
		}
		uninstallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				prefsEditor.putBoolean("uninstallProtection",isChecked);
				prefsEditor.commit();
				uninstallSwitch.setChecked(isChecked);
				// On SDK 23 (M) and later the Google package-installer name is protected; earlier
				// releases use the com.android one.
				String packageName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "com.google.android.packageinstaller" : "com.android.packageinstaller";
				// Stored as 1 when protected and 0 when not, through a new AppLockManager.
				new AppLockManager(getApplicationContext()).setPackageProtected(packageName, isChecked ? 1 : 0);
				// Updates the live list of whichever lock service has one, trying MyAppLockService
				// first. If both lists are null, only the stored setting changes. remove drops
				// only the first matching entry.
				ArrayList<String> packages =  MyAppLockService.lockedPackages;
				if (isChecked) {
					if (packages != null) {
						packages.add(packageName);
					} else if (WindowChangeDetectingService.lockedPackages != null) {
						WindowChangeDetectingService.lockedPackages.add(packageName);
					}
				}
				else {
					if (packages != null) {
						packages.remove(packageName);
					} else if (WindowChangeDetectingService.lockedPackages != null) {
						WindowChangeDetectingService.lockedPackages.remove(packageName);
					}
				}
			}
		});
		// Every settings row sends its click to onClick, which dispatches on the view id.
		this.findViewById(R.id.rl_LockType).setOnClickListener( this);
		this.findViewById(R.id.rl_fakecover).setOnClickListener( this);
		this.findViewById(R.id.rl_intruder).setOnClickListener( this);
		this.findViewById(R.id.rlUninstallProtection).setOnClickListener( this);
		this.findViewById(R.id.rlFreeze).setOnClickListener( this);
		this.findViewById(R.id.rlRelock).setOnClickListener( this);
		this.findViewById(R.id.rlLockNew).setOnClickListener( this);
		this.findViewById(R.id.rlAccess).setOnClickListener( this);
		this.findViewById(R.id.rl_stealth).setOnClickListener( this);
		this.findViewById(R.id.rlBack).setOnClickListener( this);
		this.findViewById(R.id.rl_changePassword).setOnClickListener( this);
		this.findViewById(R.id.rl_changePattern).setOnClickListener( this);
		this.findViewById(R.id.rlSound).setOnClickListener( this);
		this.findViewById(R.id.rl_lock_themes).setOnClickListener( this);
		this.findViewById(R.id.rlVib).setOnClickListener( this);
		this.patternLayout = this.findViewById(R.id.llPattern);
		this.passcodeLayout = this.findViewById(R.id.llPasscode);
		if (isPattern) {
			this.patternLayout.setVisibility(View.VISIBLE);
			this.passcodeLayout.setVisibility(View.GONE);
		} else {
			this.patternLayout.setVisibility(View.GONE);
			this.passcodeLayout.setVisibility(View.VISIBLE);
		}
		// A "new" badge stays visible until its row is opened; onClick then stores false.
		int newCoverVis = (prefs.getBoolean("tvNewFakeCover",false)) ? View.VISIBLE : View.GONE;
		newFakeCoverBadge.setVisibility(newCoverVis);
		int newIntVis = (prefs.getBoolean("tvNewIntruder",false)) ? View.VISIBLE : View.GONE;
		this.newIntruderBadge.setVisibility(newIntVis);
		// Face-down gesture: watch the accelerometer when the option is on
		try {
			// getSensorList(...).get(0) throws when there is no accelerometer, and the catch then
			// skips registration.
			if(prefs.getBoolean("faceDown", false)) {
				faceDownAction = prefs.getInt("selectedPos",0);
				sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
				sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(this.sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

			}
		} catch (Exception ignored) {
		}
	}


	/**
	 * Opened from the access row when the service is already on. Confirming only opens system
	 * accessibility settings, where the user turns the service off.
	 */
	private void showDisableAccessibilityDialog() {
		final SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
		pDialog.setTitleText("Are you sure?")
				.setContentText("Disable Accessibility service for app lock?")
				.setCancelText("No,Cancel!")
				.setConfirmText("Yes,Disable it!")
				.showCancelButton(true)
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						awaitingAccessibility = true;
						startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
						Toast.makeText(getApplicationContext(),"Turn on for Calculator_Vault",Toast.LENGTH_SHORT).show();
						sDialog.dismiss();

					}
				})
				.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.cancel();

					}
				})
				.show();
	}

	/**
	 * Index 0 is "Enable App Lock" and indexes 1–5 are freeze lengths; FreezeTimeListener uses the
	 * tapped index to look up durations.
	 */
	@TargetApi(21)
	private void showFreezeTimeDialog() {
		CharSequence[] freezeTimeItems = new CharSequence[] { "Enable App Lock", "Disable for 1 hour", "Disable for 3 hour", "Disable for 6 hour",
				"Disable for 9 hour", "Disable for 12 hour" };
		// Milliseconds by index, matching the labels. For example, index 2 is 3 × 3,600,000 =
		// 10,800,000. Index 0 stays 0 because the listener returns before it reads the array.
		final long[] durations = new long[6];
		durations[1] = 3600000;
		durations[2] = 10800000;
		durations[3] = 21600000;
		durations[4] = 32400000;
		durations[5] = 43200000;

			final Builder builder;
		// API 21 and later get the app's dialog style; earlier versions use the default theme.
		if (Build.VERSION.SDK_INT >= 21) {
		builder = new Builder(this, R.style.MyAlertDialogStyle);
		} else {
		builder = new Builder(this);
	}

		DialogInterface.OnClickListener freezeTimeListener = new FreezeTimeListener(durations);
		builder.setTitle("Set Time");
		builder.setItems(freezeTimeItems, freezeTimeListener);
		builder.create().show();
	}

	@TargetApi(21)
	private void showRelockDialog() {
		CharSequence[] items = new CharSequence[] { "Immediately", "After screen turns off" };

			final Builder builder;
		if (Build.VERSION.SDK_INT >= 21) {
		builder = new Builder(this, R.style.MyAlertDialogStyle);
		} else {
		builder = new Builder(this);
	}


		// Index 0 stores "immediately" as true and index 1 as false. The label updates at once,
		// and the editor commits once after the switch.
		DialogInterface.OnClickListener selectRelockDelayListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						prefsEditor.putBoolean("immediately", true);
						immediatelyText.setText("Immediately");
						break;
					case 1:
						prefsEditor.putBoolean("immediately", false);
						immediatelyText.setText("After screen turns off");
						break;
				}

				prefsEditor.commit();
			}
		};
		builder.setTitle("Re-Lock App");
		builder.setItems(items, selectRelockDelayListener);
		builder.create().show();
	}

	/**
	 * Reads the same flag that onActivityResult writes after a pattern or passcode is set.
	 */
	public boolean isPatternEnabled() {
		return this.prefs.getBoolean("isPattern", false);
	}

	/**
	 * time is wall-clock milliseconds. The alarm uses request code 1 and an intent to
	 * AlarmReciever, the same pair FreezeTimeListener rebuilds to cancel it. RTC_WAKEUP fires even
	 * while the device sleeps.
	 */
	public void freezeUntil(long time) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, time, PendingIntent.getBroadcast(getApplicationContext(), 1, new Intent(getApplicationContext(), AlarmReciever.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		// 12-hour format: 15:05 becomes "03:05 PM". Only this string is stored, not the full
		// timestamp.
		String timeStr = new SimpleDateFormat("hh:mm aa").format(new Date(time));
		freezeTimeText.setText("Disabled until " + timeStr);
		prefsEditor.putString("frozenTime", timeStr);
		prefsEditor.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 667 comes from startPasscodeSetup and 7 from startPatternSetup. A successful 121 result
		// matches no branch and does nothing.
		if (requestCode == 121 && resultCode != RESULT_OK) {
			Toast.makeText(activeInstance, "Password did not changed ", Toast.LENGTH_LONG).show();
		} else if (requestCode == 7) {
			// Only a successful result changes the stored lock type and the visible change row; a
			// failed one keeps the previous type.
			if (resultCode == RESULT_OK) {
				prefsEditor.putBoolean("isPattern", true);
				prefsEditor.commit();
				this.lockTypeText.setText("Pattern");
				this.patternLayout.setVisibility(View.VISIBLE);
				this.passcodeLayout.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "Pattern has been set", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), "Unsuccessful", Toast.LENGTH_LONG).show();
			}
		} else if (requestCode == 667) {
			if (resultCode == RESULT_OK) {
				Toast.makeText(getApplicationContext(), "Passcode has been set", Toast.LENGTH_LONG).show();
				prefsEditor.putBoolean("isPattern", false);
				prefsEditor.commit();
				this.lockTypeText.setText("Passcode");
				this.patternLayout.setVisibility(View.GONE);
				this.passcodeLayout.setVisibility(View.VISIBLE);
			} else {
				Toast.makeText(getApplicationContext(), "Unsuccessful", Toast.LENGTH_LONG).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onClick(View v) {
		// Toggle rows flip the switch against the stored value, not the switch state, and rely on
		// the switch's change listener to commit the new value.
		switch (v.getId()) {
			case R.id.rlBack:
				onBackPressed();
				break;
			case R.id.rlVib:
				this.vibrateSwitch.setChecked(!this.prefs.getBoolean("vib_flag_app", false));
				break;
			case R.id.rl_LockType:
				AppHelper.showLockTypeDialog(activeInstance);
				break;
			case R.id.rl_changePassword:
				startPasscodeSetup();
				break;
			case R.id.rl_changePattern:
				startPatternSetup();
				break;
			case R.id.rl_fakecover:
				startActivity(new Intent(getApplicationContext(), CoverActivity.class));
				// Opening the row clears its badge for good by storing false.
				if (this.newFakeCoverBadge.getVisibility() == View.VISIBLE) {
					this.newFakeCoverBadge.setVisibility(View.GONE);
					prefsEditor.putBoolean("tvNewFakeCover", false);
					prefsEditor.commit();
					break;
				}
				break;
			case R.id.rl_intruder:
				startActivity(new Intent(getApplicationContext(), AppIntruderActivity.class));
				if (this.newIntruderBadge.getVisibility() == View.VISIBLE) {
					this.newIntruderBadge.setVisibility(View.GONE);
					prefsEditor.putBoolean("tvNewIntruder", false);
					prefsEditor.commit();
					break;
				}
				break;
			case R.id.rlSound:
				this.soundSwitch.setChecked(!this.prefs.getBoolean("sound_flag_app", false));
				break;
			case R.id.rlFreeze:
				showFreezeTimeDialog();
				break;
			case R.id.rlRelock:
				showRelockDialog();
				break;
			case R.id.rlUninstallProtection:
				this.uninstallSwitch.setChecked(!this.prefs.getBoolean("uninstallProtection", false));
				break;
			case R.id.rlLockNew:
				this.lockNewSwitch.setChecked(!this.prefs.getBoolean("instaLock", false));
				break;
			case R.id.rl_stealth:
				this.stealthSwitch.setChecked(!this.prefs.getBoolean("stealthMode",false));
				break;
			// Both branches break, so neither falls through into the themes case.
			case R.id.rlAccess:
				if (accessEnabled) {
					showDisableAccessibilityDialog();
					break;
				} else {
					// Confirming sets awaitingAccessibility before opening settings, so onStart
					// can react when the user returns.
					final SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
					pDialog.setTitleText("Accessibility Service")
							.setContentText("After enable this service,\n1. decrease battery usage by 50%\n2.Speed up app locker\n3.You have to reboot device once for speed up app lock service\nApplication commitment:\nWe promise that this service is only used for above features and we never collect or track any private information!\nDo You want to enable this Service?")
							.setConfirmText("Yes,Enable it!")
							.setCancelText("No,Cancel!")
							.showCancelButton(true)
							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									awaitingAccessibility = true;
									startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
									Toast.makeText(getApplicationContext(),"Tap on Calculator_Vault for enable it.",Toast.LENGTH_LONG).show();
									sDialog.cancel();

								}
							})
							.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sweetAlertDialog) {
									sweetAlertDialog.cancel();

								}
							})
							.show();
					break;
				}
			case R.id.rl_lock_themes:
				startActivity(new Intent(getApplicationContext(),BackGroundsActivity.class));
				break;
			default:
				break;
		}
	}

	/**
	 * Request code 667; the result arrives in onActivityResult.
	 */
	public void startPasscodeSetup() {
		Intent setPasscodeIntent = new Intent(getApplicationContext(), SetAppPasscodeActivity.class);
		startActivityForResult(setPasscodeIntent, 667);
	}

	/**
	 * Request code 7 with the create-pattern action; the result arrives in onActivityResult.
	 */
	public void startPatternSetup() {
		startActivityForResult(new Intent(
				LockPatternActivity.createPatternAction, null, this,
				LockPatternActivity.class), 7);
	}
	@Override
	protected void onDestroy() {
		// Sends the same stop broadcast that onStart sends after the user returns with the service
		// enabled.
		if (this.accessEnabled) {
			sendBroadcast(new Intent(AppHelper.stopSelfAction));
		}

		super.onDestroy();
	}

	protected void onResume() {
		try {
			if (this.sensorManager != null) {
				this.sensorManager.registerListener(this.sensorListener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception ignored) {
		}

		super.onResume();
	}

	/**
	 * Runs on every return to this screen, including from accessibility settings, so the label and
	 * "isAccess" follow the current state.
	 */
	protected void onStart() {
		this.accessEnabled = AppHelper.isAccessibilityServiceEnabled(getApplicationContext());
		String accessibilityStatus = "Enabled";
		if (!this.accessEnabled) {
			accessibilityStatus = "Turn on Accessibility Service";
		}
		else {
			// The reboot notice appears on each start while the service is on, until its button is
			// pressed, which stores "disable_reboot_dialog".
			boolean reboot_flag = prefs.getBoolean("disable_reboot_dialog", false);
			if (!reboot_flag) {
				final SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
				pDialog.setTitleText("Device Reboot Required!")
						.setContentText("Please Reboot your device once for speed up App Lock service! Otherwise it will work slowly!")
						.setConfirmText("Close Me!")
						.showCancelButton(false)
						.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								sDialog.cancel();
								prefsEditor.putBoolean("disable_reboot_dialog", true);
								prefsEditor.commit();
							}
						})
						.show();
			}
		}
		this.accessibilityText.setText(accessibilityStatus);
		prefsEditor.putBoolean("isAccess",accessEnabled);
		prefsEditor.commit();
		// Handled once: the flag is cleared whether or not the service was turned on.
		if (this.awaitingAccessibility) {
			this.awaitingAccessibility = false;
			if (this.accessEnabled) {
				Intent stopIntent = new Intent(AppHelper.stopSelfAction);
				sendBroadcast(stopIntent);
			}

		}
		super.onStart();
	}

	/**
	 * Pairs with the registration in onResume, so the sensor is watched only between resume and
	 * stop.
	 */
	protected void onStop() {
		try {
			if (this.sensorManager != null) {
				this.sensorManager.unregisterListener(this.sensorListener);
			}
		} catch (Exception ignored) {
		}
		if(telephonyManager != null) {
			// After 500 ms the task checks whether the user has left this screen: a call is active
			// or another app is in front.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Its one task is this run: cancelling lets the timer's thread end after it.
					timer.cancel();
					try {
						// In either case the vault screens and this one are finished, unless the
						// user was sent to accessibility settings. If the check throws, the
						// exception is printed and the screen-off check still runs.
						if (AppHelper.isInCall(telephonyManager) || !AppHelper.getForegroundAppName(activeInstance).equals(getPackageName())) {
							if(!awaitingAccessibility) {
								if (MainActivity.instance != null) {
									MainActivity.instance.finish();
								}
								if (SettingActivity.instance != null) {
									SettingActivity.instance.finish();
								}
								if (Activity_Applist.instance != null) {
									Activity_Applist.instance.finish();
								}
								Activity_AppLock_Setting.this.finish();
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
					// Screen off: separately from the check above, the calculator screen is
					// started and all vault screens are finished, even while awaitingAccessibility
					// is set.
					if(!AppHelper.isScreenOn(powerManager)) {
						startActivity(new Intent(getApplicationContext(), Activity_Calculator.class));
						if (MainActivity.instance != null) {
							MainActivity.instance.finish();
						}
						if (SettingActivity.instance != null) {
							SettingActivity.instance.finish();
						}
						if (Activity_Applist.instance != null) {
							Activity_Applist.instance.finish();
						}
						Activity_AppLock_Setting.this.finish();
					}
				}
			},500L);
		}
		super.onStop();
	}

	/**
	 * Turns the device lying screen-down into the action chosen in faceDownAction.
	 */
	class FaceDownSensorListener implements SensorEventListener {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			try {
				// Acceleration along the z axis in m/s²; with the screen facing down it reads near
				// -9.8.
				float zValue = event.values[2];
				// Passes only when -10 < z < -9, for example -9.5, and only if the action has not
				// already run.
				if ((zValue <= 9.0f || zValue >= 10.0f) && zValue > -10.0f && zValue < -9.0f && !Activity_AppLock_Setting.this.faceDownHandled) {
					// Set before acting, so an action that throws is not retried.
					Activity_AppLock_Setting.this.faceDownHandled = true;
					if (Activity_AppLock_Setting.this.faceDownAction == 1) {
						AppHelper.launchApp(Activity_AppLock_Setting.this.getApplicationContext(), Activity_AppLock_Setting.this.getPackageManager(), Activity_AppLock_Setting.this.prefs.getString("Package_Name",null));
					}
					if (Activity_AppLock_Setting.this.faceDownAction == 2) {
						Activity_AppLock_Setting.this.url = Activity_AppLock_Setting.this.prefs.getString("URL_Name",null);
						Activity_AppLock_Setting.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(Activity_AppLock_Setting.this.url)));
					}
					if (Activity_AppLock_Setting.this.faceDownAction == 0) {
						Intent homeScreenIntent = new Intent("android.intent.action.MAIN");
						homeScreenIntent.addCategory("android.intent.category.HOME");
						// setFlags replaces any flags on the intent, leaving only
						// FLAG_ACTIVITY_CLEAR_TASK.
						homeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						Activity_AppLock_Setting.this.startActivity(homeScreenIntent);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Handles taps in the freeze dialog: index 0 ends any freeze, and any other index freezes for
	 * durations[which].
	 */
	class FreezeTimeListener implements DialogInterface.OnClickListener {
		private final long[] durations;

		FreezeTimeListener(long[] durations) {
			this.durations = durations;
		}

		public void onClick(DialogInterface dialog, int which) {
			if (which == 0) {
				// Rebuilding with the same request code, target and flags gives a matching
				// PendingIntent, so cancelling it here and in AlarmManager removes the alarm that
				// freezeUntil set.
				PendingIntent receiverAlarm = PendingIntent.getBroadcast(getApplicationContext(),
				1,
					new Intent(getApplicationContext(),
				    AlarmReciever.class),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				receiverAlarm.cancel();

				((AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE)).cancel(receiverAlarm);
				freezeTimeText.setText("App Lock Enabled");
				prefsEditor.putBoolean("startApplock",true);
				prefsEditor.putBoolean("isFrozen",false);
				prefsEditor.commit();
				// Without accessibility, MyAppLockService is started and sent the refresh
				// broadcast.
				if(!accessEnabled) {
					startService(new Intent(getApplicationContext(), MyAppLockService.class));
					sendBroadcast(new Intent(AppHelper.refreshAction));
				}
				return;
			}
			// Example: which 1 gives now + 3,600,000 ms, one hour ahead.
			freezeUntil(System.currentTimeMillis() + this.durations[which]);
			prefsEditor.putBoolean("startApplock",false);
			prefsEditor.putBoolean("isFrozen",true);
			prefsEditor.commit();
			// Sent whether or not accessibility is on, unlike the restart in the unfreeze branch.
			Intent stopIntent = new Intent(AppHelper.stopSelfAction);
			sendBroadcast(stopIntent);

		}
	}
}
