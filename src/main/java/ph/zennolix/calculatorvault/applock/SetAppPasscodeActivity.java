/*
 * Collects a four-digit passcode twice on a custom keypad and saves it under "password" when both
 * entries match. Each key press appends to enteredPasscode, digits and the EditText. updateDots
 * shows the length on four toggles, and checkPasscode acts once the EditText holds four
 * characters, storing the first entry and comparing the second. A match returns RESULT_OK with a
 * "pass" extra; a mismatch clears the input and shakes the dots. onPause schedules a check that
 * closes this screen and others when a call rings, another app is in front or the screen is off.
 */
package ph.zennolix.calculatorvault.applock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import ph.zennolix.calculatorvault.AppHelper;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.activity.Activity_Calculator;
import ph.zennolix.calculatorvault.activity.MainActivity;

public class SetAppPasscodeActivity extends AppCompatActivity implements
		View.OnClickListener {
	private LinearLayout backgroundLayout;
	private TextView messageView;
	private EditText passcodeInput;
	private LinearLayout dotsLayout;
	private ToggleButton dotToggle1;
	private ToggleButton dotToggle2;
	private ToggleButton dotToggle3;
	private ToggleButton dotToggle4;
	private LinearLayout keypadLayout;
	private RelativeLayout deleteButton;
	/**
	 * firstPasscode stays null until the first four digits are in; enteredPasscode and digits must
	 * grow and shrink together.
	 */
	String firstPasscode, enteredPasscode = "";
	PowerManager powerManager;
	TelephonyManager telephonyManager;
	Vibrator vibrator;
	SharedPreferences.Editor prefsEditor;
	SharedPreferences prefs;
	/**
	 * Mirrors enteredPasscode one digit per entry; only its emptiness and size are used.
	 */
	ArrayList<String> digits = new ArrayList<String>();
	Animation shakeAnimation;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_set_app_pwd);
		bindViews();
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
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
			// After a mismatch the dots are redrawn only when the shake ends, so they shake full
			// and then clear.
			updateDots();
			}
		});
	}

	private void bindViews() {
		backgroundLayout = (LinearLayout) findViewById(R.id.lock_bg);
		messageView = (TextView) findViewById(R.id.lock_textView1);
		passcodeInput = (EditText) findViewById(R.id.lock_editText1);
		dotsLayout = (LinearLayout) findViewById(R.id.ll_dots);
		dotToggle1 = (ToggleButton) findViewById(R.id.tb1);
		dotToggle2 = (ToggleButton) findViewById(R.id.tb2);
		dotToggle3 = (ToggleButton) findViewById(R.id.tb3);
		dotToggle4 = (ToggleButton) findViewById(R.id.tb4);
		keypadLayout = (LinearLayout) findViewById(R.id.lock_tableLayout1);
		deleteButton = (RelativeLayout) findViewById(R.id.rDelete);
		findViewById(R.id.rClose).setOnClickListener(this);
		findViewById(R.id.rDelete).setOnClickListener(this);
		findViewById(R.id.r0).setOnClickListener(keypadClickListener);
		findViewById(R.id.r1).setOnClickListener(keypadClickListener);
		findViewById(R.id.r2).setOnClickListener(keypadClickListener);
		findViewById(R.id.r3).setOnClickListener(keypadClickListener);
		findViewById(R.id.r4).setOnClickListener(keypadClickListener);
		findViewById(R.id.r5).setOnClickListener(keypadClickListener);
		findViewById(R.id.r6).setOnClickListener(keypadClickListener);
		findViewById(R.id.r7).setOnClickListener(keypadClickListener);
		findViewById(R.id.r8).setOnClickListener(keypadClickListener);
		findViewById(R.id.r9).setOnClickListener(keypadClickListener);
		findViewById(R.id.r0).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r1).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r2).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r3).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r4).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r5).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r6).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r7).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r8).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r9).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.rClose).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.rDelete).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
	}

	/**
	 * Each digit appends and rewrites the EditText before checkPasscode reads its length; for
	 * example, after 1, 2, 3 the text is "123" with three dots, and pressing 4 makes "1234" and
	 * triggers the check.
	 */
	View.OnClickListener keypadClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.r0:
				enteredPasscode = enteredPasscode + "0";
				digits.add("0");
				passcodeInput.setText(enteredPasscode);
				break;
			case R.id.r1:
				digits.add("1");
				enteredPasscode = enteredPasscode + "1";
				passcodeInput.setText(enteredPasscode);
				break;
			case R.id.r2:
				digits.add("2");
				enteredPasscode = enteredPasscode + "2";
				passcodeInput.setText(enteredPasscode);
				break;
			case R.id.r3:
				digits.add("3");
				enteredPasscode = enteredPasscode + "3";
				passcodeInput.setText(enteredPasscode);
				break;
			case R.id.r4:
				digits.add("4");
				enteredPasscode = enteredPasscode + "4";
				passcodeInput.setText(enteredPasscode);
				break;
			case R.id.r5:
				digits.add("5");
				enteredPasscode = enteredPasscode + "5";
				passcodeInput.setText(enteredPasscode);
				break;
			case R.id.r6:
				digits.add("6");
				enteredPasscode = enteredPasscode + "6";
				passcodeInput.setText(enteredPasscode);
				break;
			case R.id.r7:
				digits.add("7");
				enteredPasscode = enteredPasscode + "7";
				passcodeInput.setText(enteredPasscode);
				break;
			case R.id.r8:
				digits.add("8");
				enteredPasscode = enteredPasscode + "8";
				passcodeInput.setText(enteredPasscode);
				break;
			case R.id.r9:
				digits.add("9");
				enteredPasscode = enteredPasscode + "9";
				passcodeInput.setText(enteredPasscode);
				break;
			}
			updateDots();
			checkPasscode();
		}
	};

	/**
	 * Lengths above 4 fall to default and leave the dots as they are.
	 */
	void updateDots() {
		switch (enteredPasscode.length()) {
		default:
			break;
		case 0:
			dotToggle1.setChecked(false);
			dotToggle2.setChecked(false);
			dotToggle3.setChecked(false);
			dotToggle4.setChecked(false);
			break;
		case 1:
			dotToggle1.setChecked(true);
			dotToggle2.setChecked(false);
			dotToggle3.setChecked(false);
			dotToggle4.setChecked(false);
			break;
		case 2:
			dotToggle1.setChecked(true);
			dotToggle2.setChecked(true);
			dotToggle3.setChecked(false);
			dotToggle4.setChecked(false);
			break;
		case 3:
			dotToggle1.setChecked(true);
			dotToggle2.setChecked(true);
			dotToggle3.setChecked(true);
			dotToggle4.setChecked(false);
			break;
		case 4:
			dotToggle1.setChecked(true);
			dotToggle2.setChecked(true);
			dotToggle3.setChecked(true);
			dotToggle4.setChecked(true);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		default:
			break;
		case R.id.rDelete:
			if (!digits.isEmpty()) {
				// ".$" strips the last character, so "123" becomes "12"; the EditText is left
				// alone here and is rewritten from enteredPasscode on the next digit.
				enteredPasscode = enteredPasscode.replaceFirst(".$", "");
				digits.remove(digits.size()-1);
				updateDots();
			}
			break;
		case R.id.rClose:
			// Closing returns RESULT_CANCELED and saves nothing.
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	private void checkPasscode() {
		// Uses the EditText's length, not enteredPasscode's, so the EditText must be kept in step
		// by the keypad.
		if (passcodeInput.getText().length() != 4)
			return;
		
		 // First round: the entry is kept, the prompt switches to confirmation and all input state
		 // is reset.
		 if (firstPasscode == null) {
			messageView.setText("Confirm Passcode");
			firstPasscode = passcodeInput.getText().toString();
			passcodeInput.setText("");
			enteredPasscode = "";
			digits.clear();
			updateDots();
			
		} else if (passcodeInput.getText().toString().equals(firstPasscode)) {
			prefsEditor.putString("password", firstPasscode);
			// commit writes synchronously, so the passcode is stored before the result reaches the
			// caller.
			prefsEditor.commit();
			Toast.makeText(this, "Applock Password Set", Toast.LENGTH_LONG).show();
			Intent intent = new Intent();
			intent.putExtra("pass", firstPasscode);
			setResult(RESULT_OK,intent);
			finish();
		} else {
			// firstPasscode is kept, so the next four digits are compared with it again rather
			// than starting a new first entry.
			messageView.setText("Wrong Match");
			messageView.setTextColor(getResources().getColor(R.color.red));
			passcodeInput.setText("");
			enteredPasscode = "";
			digits.clear();
			// updateDots is not called here; the shake listener's onAnimationEnd clears the dots.
			dotsLayout.startAnimation(shakeAnimation);
			vibrator.vibrate(100);
		}
	}

	@Override
	protected void onPause() {
		if(telephonyManager!=null) {
			Timer timer = new Timer();
			// A fresh Timer per pause, running its single task 500 ms later.
			timer.schedule(new SecurityCheckTask(timer), 500);
		}
		super.onPause();
	}

	/**
	 * Runs off the UI thread; it decides, after the pause, whether the app was left or the device
	 * locked.
	 */
	class SecurityCheckTask extends TimerTask {
		private final Timer timer;

		SecurityCheckTask(Timer timer) {
			this.timer = timer;
		}

		public void run() {
			// Its one task is this run: cancelling lets the timer's thread end after it.
			timer.cancel();
			try {
				
				// A ringing call or another package in front closes Activity_Applist, MainActivity
				// and this screen; any exception, such as a null app name, is printed and the
				// screen check below still runs.
				if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING || !AppHelper.getForegroundAppName(getApplicationContext()).equals(getPackageName())) {
					if(Activity_Applist.instance!=null){
						Activity_Applist.instance.finish();
					}
					if(MainActivity.instance!=null){
						MainActivity.instance.finish();
					}
					finish();
				}
			}
			catch (Exception e) {
e.printStackTrace();
			}
			// With the screen off, the calculator screen is opened and the same three screens are
			// closed.
			if (!AppHelper.isScreenOn(powerManager)) {
				startActivity(new Intent(getApplicationContext(), Activity_Calculator.class));
				if(Activity_Applist.instance!=null){
					Activity_Applist.instance.finish();
				}
				if(MainActivity.instance!=null){
					MainActivity.instance.finish();
				}
				finish();
			}
		}
	}
}
