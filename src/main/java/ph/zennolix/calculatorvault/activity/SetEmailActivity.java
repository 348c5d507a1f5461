package ph.zennolix.calculatorvault.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ph.zennolix.calculatorvault.AppHelper;
import ph.zennolix.calculatorvault.R;

/**
 * Sets the recovery e-mail that a forgotten passcode is mailed to. A valid address is stored under
 * "regEmail" in the default preferences and the screen finishes with RESULT_OK; the extra
 * "fromReset" tells that an address is being changed rather than set for the first time.
 */
public class SetEmailActivity extends Activity implements View.OnClickListener {

    SharedPreferences prefs;
    EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_email);
        // Must run before applyNightMode, which reads the static flag this sets.
        AppHelper.loadNightMode(this);
        AppHelper.applyNightMode(findViewById(R.id.viewNightMode));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        TextView titleText = (TextView) findViewById(R.id.tvTitle);
        if (getIntent().getBooleanExtra("fromReset", false)) {
            titleText.setText("Change recovery e-mail");
        } else {
            titleText.setText("Set recovery e-mail");
        }
        emailField = (EditText) findViewById(R.id.et_email);
        // Starts with the stored address, or an empty field when none is stored.
        emailField.setText(prefs.getString("regEmail", ""));
        findViewById(R.id.btnSave).setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            // Leaving this way sets no result, so the caller receives RESULT_CANCELED.
            onBackPressed();
            return;
        }
        // Surrounding spaces are trimmed before both the check and the store.
        String email = emailField.getText().toString().trim();
        // The whole string must match. On failure the screen stays open and nothing is stored.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, "Please enter a valid e-mail address", Toast.LENGTH_SHORT).show();
            return;
        }
        // commit writes synchronously, so the stored address is in place before the caller gets
        // RESULT_OK.
        prefs.edit().putString("regEmail", email).commit();
        Toast.makeText(this, "Recovery e-mail saved", Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }
}
