/*
 * Runs a three-step first-launch setup, each step in its own layout that fades in as the previous
 * one fades out. The steps are a PIN typed twice, then a security question with its answer, then
 * an email address. The step field records which layout is showing, so the back key can undo one
 * step at a time. Only the finish button writes anything: the four values and an "isset" flag go
 * to the default shared preferences. onCreate checks that flag and jumps straight to
 * Activity_Calculator when it is already set. The email step asks for GET_ACCOUNTS through
 * PermissionHelper before it lists device accounts.
 */
package ph.zennolix.calculatorvault.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.regex.Pattern;

import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.permissions.PermissionCallback;
import ph.zennolix.calculatorvault.permissions.PermissionHelper;

public class Activity_Start extends AppCompatActivity implements View.OnClickListener {

    private EditText newPasswordField;
    private EditText repeatPasswordField;
    private Button createButton;
    private LinearLayout op2Layout;
    private EditText questionField;
    private EditText answerField;
    private Button saveButton;
    private EditText emailField;
    private Button finishButton;
    /**
     * Which setup layout is showing: 0 for the PIN layout, 1 for the question layout, 2 for the
     * email layout. onClick moves it forward and onBackPressed moves it back by one.
     */
    int step = 0;
    SharedPreferences prefs;
    /**
     * Created once in onCreate and reused; nothing it holds reaches storage until the finish
     * branch of onClick commits it.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Anchor view for every Snackbar message that onClick shows.
     */
    View scrollView;
    String[] permissions;
    PermissionHelper.PermissionBuilder permissionBuilder;
    String permissionMessage = "We Need Storage & Camera Permissions to access " +
            "your photos to make Slideshow Video!";
    private LinearLayout op3Layout;
    private LinearLayout op1Layout;

    /**
     * Must run after setContentView, since findViewById needs the inflated layout. All three
     * buttons share this activity as listener, and onClick tells them apart by comparing the view
     * with these fields.
     */
    private void bindViews() {
        op1Layout = (LinearLayout) findViewById(R.id.llOp1);
        this.op3Layout = (LinearLayout) findViewById(R.id.llOp3);
        this.newPasswordField = (EditText) findViewById(R.id.new_pwd);
        this.emailField = (EditText) findViewById(R.id.et_email);
        this.repeatPasswordField = (EditText) findViewById(R.id.repeat_pwd);
        this.createButton = (Button) findViewById(R.id.create_btn);
        this.op2Layout = (LinearLayout) findViewById(R.id.llOp2);
        this.questionField = (EditText) findViewById(R.id.et_que);
        this.answerField = (EditText) findViewById(R.id.et_ans);
        this.saveButton = (Button) findViewById(R.id.save_btn);
        this.finishButton = (Button) findViewById(R.id.finish);
        this.createButton.setOnClickListener(this);
        this.saveButton.setOnClickListener(this);
        this.finishButton.setOnClickListener(this);
    }

    /**
     * Keeps only device account names that match the platform's email-address pattern, so an
     * account named like a plain user name is skipped. If none match, a toast appears instead of
     * an empty dialog. Picking an entry copies it into the email field, which the user can still
     * edit.
     */
    private void showEmailPicker() {
        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] list =
                AccountManager.get(getApplicationContext()).getAccounts();
        final ArrayList<String> idsList = new ArrayList<>();
        for (Account account : list) {
            if (emailPattern.matcher(account.name).matches()) {
                idsList.add(account.name);
            }
        }

        if (!idsList.isEmpty()) {
            // setItems takes an array, and the click listener indexes this same array by the
            // tapped position.
            final CharSequence[] items = new CharSequence[idsList.size()];
            for (int i = 0; i < idsList.size(); i++) {
                items[i] = idsList.get(i);
            }

            AlertDialog.Builder dialogBuilder;
            // The custom dialog style is applied only from Lollipop on; older releases get the
            // default dialog look.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dialogBuilder = new AlertDialog.Builder(Activity_Start.this, R.style.MyAlertDialogStyle);
            } else {
                dialogBuilder = new AlertDialog.Builder(Activity_Start.this);
            }
            dialogBuilder.setTitle("Select Your Email Id");
            dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    emailField.setText(items[which]);
                }
            });
            AlertDialog alert = dialogBuilder.create();
            alert.show();
        } else {
            Toast.makeText(this, "No Mail Id Found!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers a fixed list of six questions. A pick only fills the question field, so the user can
     * still type or change the question by hand.
     */
    private void showQuestionPicker() {
        final CharSequence[] items = new CharSequence[]{"What is my favourite food?", "What is my nickname?", "What is my last 4 digits of mobile number?", "What is my favourite game?", "What is my childhood name?", "What is my birth place?"};

        AlertDialog.Builder dialogBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialogBuilder = new AlertDialog.Builder(Activity_Start.this, R.style.MyAlertDialogStyle);
        } else {
            dialogBuilder = new AlertDialog.Builder(Activity_Start.this);
        }
        dialogBuilder.setTitle("Select Question as you want!");
        dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                questionField.setText(items[which]);
            }
        });
        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    public void showOp2() {
        this.op2Layout.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        // Rewinds the freshly loaded fade animation to its start before it is attached to the
        // layout.
        anim.reset();
        this.op2Layout.startAnimation(anim);
    }

    public void showOp3() {
        this.op3Layout.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        anim.reset();
        this.op3Layout.startAnimation(anim);
    }

    public void hideOp1() {
        this.op1Layout.setVisibility(View.GONE);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        anim.reset();
        this.op1Layout.startAnimation(anim);
    }

    public void hideOp2() {
        this.op2Layout.setVisibility(View.GONE);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        anim.reset();
        this.op2Layout.startAnimation(anim);
    }

    /**
     * Back undoes one step instead of leaving: on step 1 the PIN layout returns, and on step 2 the
     * question layout returns. Only on step 0 does the activity close. Visibility is switched here
     * without the fade animations, and the fields keep their text, so moving forward again needs
     * no retyping.
     */
    @Override
    public void onBackPressed() {
        if (this.step == 0) {
            super.onBackPressed();
        } else if (this.step == 1) {
            this.op1Layout.setVisibility(View.VISIBLE);
            this.op2Layout.setVisibility(View.GONE);
            this.step = 0;
        } else if (this.step == 2) {
            this.op2Layout.setVisibility(View.VISIBLE);
            this.op3Layout.setVisibility(View.GONE);
            this.step = 1;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == this.createButton) {
            hideKeyboard(this);
            // Checks run in order (empty PIN, empty repeat, then equality), and the first that
            // fails shows its message. For example, "1234" and "1243" reach the mismatch message
            // only after both fields are filled.
            if (this.newPasswordField.getText().length() == 0) {
                Snackbar.make(this.scrollView, "Enter New Password!", Snackbar.LENGTH_LONG).show();
                return;
            } else if (this.repeatPasswordField.getText().length() == 0) {
                Snackbar.make(this.scrollView, "Enter Repeat Password!", Snackbar.LENGTH_LONG).show();
                return;
            } else if (this.newPasswordField.getText().toString().equals(this.repeatPasswordField.getText().toString())) {
                this.step = 1;
                showOp2();
                hideOp1();
                return;
            } else {
                Snackbar.make(this.scrollView, "Both Password Not Matched!", Snackbar.LENGTH_LONG).show();
                return;
            }
        } else if (v == this.saveButton) {
            hideKeyboard(this);
            if (this.questionField.getText().length() == 0) {
                Snackbar.make(this.scrollView, "Enter your question!", Snackbar.LENGTH_LONG).show();
                return;
            } else if (this.answerField.getText().length() == 0) {
                Snackbar.make(this.scrollView, "Enter your answer!", Snackbar.LENGTH_LONG).show();
                return;
            } else {
                // Reaching step 2 requires both the question and the answer to be non-empty; their
                // content is not otherwise checked.
                this.step = 2;
                showOp3();
                hideOp2();
                return;
            }
        } else if (v == this.finishButton) {
            // With an empty email field the tap does nothing and shows no message.
            if (this.emailField.getText().length() == 0) {
                return;
            }

            // ChangePasscodeActivity reads and rewrites the PIN under this same "pwd" key in the
            // same default preferences.
            this.prefsEditor.putString("pwd", this.newPasswordField.getText().toString().trim());
            this.prefsEditor.putString("que", this.questionField.getText().toString().trim());
            this.prefsEditor.putString("ans", this.answerField.getText().toString().trim());
            this.prefsEditor.putString("regEmail", this.emailField.getText().toString().trim());
            // The flag onCreate reads to skip this setup on later launches.
            this.prefsEditor.putBoolean("isset", true);
            // commit writes synchronously, so every value and the flag are stored before the
            // calculator screen starts.
            this.prefsEditor.commit();
            startActivity(new Intent(this, Activity_Calculator.class));
            finish();
            return;
        } else if (v.getId() == R.id.btn_que) {
            showQuestionPicker();
            return;
        } else if (v.getId() == R.id.btn_emaildialog) {
            // The account list opens only once the permission is granted; a denial shows
            // permissionMessage as a toast instead.
            PermissionHelper.check(Activity_Start.this,
                    permissions, permissionMessage, permissionBuilder,
                    new PermissionCallback() {
                        @Override
                        public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                            Toast.makeText(context, permissionMessage, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onGranted() {
                            showEmailPicker();
                        }
                    });
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_start);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        scrollView = findViewById(R.id.main_scroll);
        // GET_ACCOUNTS is the only permission requested, and only showEmailPicker needs it.
        permissions = new String[]{Manifest.permission.GET_ACCOUNTS};
        permissionBuilder = new PermissionHelper.PermissionBuilder().setInfoTitle("Info").setWarningTitle("Warning");
        // With setup already finished, the calculator opens and this activity finishes. The rest
        // of onCreate still runs in this call, because finish does not return from the method.
        if (this.prefs.getBoolean("isset", false)) {
            startActivity(new Intent(this, Activity_Calculator.class));
            finish();
        }

        findViewById(R.id.btn_que).setOnClickListener(this);
        findViewById(R.id.btn_emaildialog).setOnClickListener(this);
        // Runs after the two id-based listeners are set; it binds the remaining views and the
        // three step buttons.
        bindViews();
    }

    /**
     * Hides the soft keyboard of the given activity.
     *
     * @param context the activity whose focused view holds the keyboard
     */
    public void hideKeyboard(Activity context) {
        // When no view has focus, getCurrentFocus returns null. The exception that follows is
        // caught and logged, so the tap handler goes on without hiding anything.
        try {
            InputMethodManager inputManager = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(
                    context.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            Log.e("KeyBoardUtil", e.toString(), e);
        }

    }
}
