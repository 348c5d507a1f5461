/*
 * Lets the user regain access by answering the saved security question. The save button works in
 * two stages: while the new-password layout is hidden it checks the answer against "ans", and once
 * that layout is shown it checks the two password fields and stores "pwd". When started with the
 * "isFromReset" extra, a correct answer opens the pattern or passcode creation screen instead,
 * chosen by "isPattern". A wrong answer can reveal a mail layout whose button runs SendMailTask,
 * which posts the registered email and the stored password to a server and reports the JSON
 * "request" field in a dialog.
 */
package ph.zennolix.calculatorvault.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import ph.zennolix.calculatorvault.AppHelper;
import ph.zennolix.calculatorvault.HttpJsonParser;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.applock.LockPatternActivity;
import ph.zennolix.calculatorvault.applock.SetAppPasscodeActivity;

/**
 * ResetActivity - Set new pin based on your security question
 */
public class ResetActivity extends Activity {

	/* Parameters for Mail send*/
	List<NameValuePair> mailParams;
	HttpJsonParser jsonClient = new HttpJsonParser();
	/**
	 * Stays 0 until a response sets it; onPostExecute treats only 1 as success.
	 */
	int requestResult = 0;
	SweetAlertDialog progressDialog;
    public static ResetActivity instance;
    SharedPreferences prefs;
	LinearLayout newPwdLayout;
	LinearLayout mailLayout;
    @Override
    public void onBackPressed() {
        // Back opens the home screen and then finishes this activity through super.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(homeIntent);
        super.onBackPressed();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimary));
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_reset_password_new);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        AppHelper.loadNightMode(this);
        AppHelper.applyNightMode(findViewById(R.id.viewNightMode));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        instance = this;
        // Chooses what a correct answer leads to: new-password fields when false, pattern or
        // passcode creation when true.
        boolean isFromReset = getIntent().getBooleanExtra("isFromReset",false);
        newPwdLayout = (LinearLayout) findViewById(R.id.llNewPwd);
	    mailLayout = (LinearLayout) findViewById(R.id.llMail);
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor myEditor = sharedPref.edit();

        // Read once at creation; if "ans" is null, equalsIgnoreCase returns false, so every answer
        // is rejected.
        final String ans = sharedPref.getString("ans", null);
        final EditText newPwdField = (EditText) findViewById(R.id.new_pwd);
        final EditText repeatPwdField = (EditText) findViewById(R.id.repeat_pwd);

        final TextView questionText = (TextView) findViewById(R.id.tv_que);
        final EditText answerField = (EditText) findViewById(R.id.et_ans);

        questionText.setText(sharedPref.getString("que", "You Doesn't Save your password yet!"));

        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String newPwd = newPwdField.getText().toString();
                String repeatPwd = repeatPwdField.getText().toString();
                String answerText = answerField.getText().toString();
                // The visibility of newPwdLayout holds the stage; it becomes visible only after a
                // correct answer when isFromReset is false.
                if(newPwdLayout.getVisibility() == View.VISIBLE) {
	                if (newPwd.length() < 1) {
		                showToast("Please Enter New Password");
		                return;
	                }

	                if (repeatPwd.length() < 1) {
		                showToast("Please reEnter Password");
	                } else if (repeatPwd.equals(newPwd)) {
		                myEditor.putString("pwd", newPwd);
		                myEditor.commit();
		                Toast.makeText(getApplicationContext(), "Password has been reset.", Toast.LENGTH_SHORT).show();

		                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		                homeIntent.addCategory(Intent.CATEGORY_HOME);
		                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		                startActivity(homeIntent);
		                finish();
	                } else {
		                showToast("Both passwords did not match.");
	                }

                }else{
	                // Trimming is used only for the empty check; the comparison below uses the
	                // untrimmed text and ignores case, so "Blue" matches "blue" but " blue" does
	                // not.
	                if(answerText.trim().length()<1){
		                showToast("Please Enter Answer First");
		                return;
	                }
	                if(answerText.equalsIgnoreCase(ans)){
		                if(!isFromReset) {
			                newPwdLayout.setVisibility(View.VISIBLE);
			                newPwdLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
							mailLayout.setVisibility(View.GONE);
		                }else {
			                // "isPattern" decides whether a new pattern or a new passcode is
			                // created.
			                if(sharedPref.getBoolean("isPattern",false)){
				                showToast("Create a new Pattern!");
				                Intent ptn = new Intent(LockPatternActivity.createPatternAction, null, ResetActivity.this,
						                LockPatternActivity.class);
				                ptn.putExtra("isFromReset",true);
				                startActivity(ptn);
			                }else {
				                showToast("Create a new Passcode!");
				                startActivity(new Intent(getApplicationContext(), SetAppPasscodeActivity.class));
			                }
		                }
	                }else {
		                // failedAttempts starts at 0, so the first wrong answer already reveals
		                // the mail option when "regEmail" is longer than 3 characters and
		                // isFromReset is false.
		                failedAttempts++;
		                showToast("Incorrect Answer!!!");
		                if(failedAttempts>=1 && sharedPref.getString("regEmail","").length() > 3 && !isFromReset){
			                mailLayout.setVisibility(View.VISIBLE);
			                mailLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fade_in));
		                }
	                }
                }
            }
        });

        findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
		        // Uses the same more-than-3-characters rule on "regEmail" before starting the
		        // task.
		        if(sharedPref.getString("regEmail","").length() > 3) {
			        new SendMailTask().execute();

		        }else{
			        showToast("You have not set your recovery email from settings!");
		        }
	        }
        });
    }

	int failedAttempts;
	/**
	 * onPreExecute shows a spinner on the UI thread, doInBackground does the POST on a worker
	 * thread, and onPostExecute turns the same dialog into a success or error dialog.
	 */
	class SendMailTask extends AsyncTask<Void,Void,Void>{

		@Override
		protected Void doInBackground(Void... params) {
			if (Looper.myLooper() == null)
			{
				Looper.prepare();
			}
			sendRecoveryMail(prefs.getString("regEmail",""),prefs.getString("pwd","mbcxcx"));
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// The error title includes the code, e.g. "Email Failed to send! 0" when no response
			// was parsed.
			if(requestResult==1) {
				progressDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
				progressDialog.setTitleText("Email Sent!")
				.setContentText("Your password has been sent on your email\nIf mail not found in Inbox then check if it arrived to spam folder.")
				.setConfirmText("Done!")
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.dismiss();
						// Both confirm buttons dismiss the dialog and finish the activity.
						finish();
					}
				});
			}else{
				progressDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
				progressDialog.setTitleText("Email Failed to send! "+requestResult)
						.setContentText("Some problem encountered to send the mail!")
						.setConfirmText(" close!")
						.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sweetAlertDialog) {
								sweetAlertDialog.dismiss();
								finish();
							}
						});
			}
			progressDialog.show();
			super.onPostExecute(aVoid);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new SweetAlertDialog(ResetActivity.this, SweetAlertDialog.PROGRESS_TYPE);
			progressDialog.getProgressHelper().setBarColor(Color.parseColor("#4ad4e9"));
			progressDialog.setTitleText("Sending Mail...")
					.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}
	}

	private void sendRecoveryMail(String mail,String pwd) {

		try {
			// The server receives form fields "pwd" and "ml". Its URL is read from the system
			// property "calculatorvault.mailUrl", with a built-in default. Any exception, such as
			// a network error or a missing "request" key, is logged and leaves requestResult
			// unchanged.
			mailParams = new ArrayList<>();
			mailParams.add(new BasicNameValuePair("pwd", pwd));
			mailParams.add(new BasicNameValuePair("ml", mail));
			JSONObject json = jsonClient.requestJson(System.getProperty("calculatorvault.mailUrl", "https://vaultmail.example/photo%20and%20video%20apps/send_mail_forgot.php"), "POST", mailParams);
			requestResult = json.getInt("request");
		}catch (Exception e){
			Log.d("reset mail:",e.getMessage());
		}
	}

	private void showToast(String toast){
		Toast.makeText(this,toast,Toast.LENGTH_SHORT).show();
	}

	@Override
    protected void onPause() {
        // Plays the exit animation as this screen is paused.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Sets the enter and fade-out transition each time the screen resumes.
        overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
