/*
 * Lets the user crop an image into a lock-screen background. The image path arrives in the "path"
 * extra and is decoded on a background thread to roughly screen size. It is then shown in a crop
 * view fixed at a 5:8 aspect. Next crops the image and saves it on a second background task as a
 * JPEG, lock_bg.jpg, in the app's files directory, then returns RESULT_OK. Back leaves through
 * normal back handling, which sets no result here.
 */
package ph.zennolix.calculatorvault.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ph.zennolix.calculatorvault.AppHelper;
import ph.zennolix.calculatorvault.MyApplication;
import ph.zennolix.calculatorvault.R;

public class CropBgActivity extends AppCompatActivity implements View.OnClickListener {

    CropImageView cropImageView;
    MyApplication app;
    View nightModeView;

    /**
     * Shows a progress dialog in onPreExecute and dismisses it in onPostExecute, around the decode
     * in doInBackground.
     */
    class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
        ProgressDialog pd = new ProgressDialog(CropBgActivity.this);

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Decodes toward the screen width and the screen height less 100 pixels; a 1080×1920
            // screen gives a 1080×1820 target.
            return AppHelper.decodeSampledBitmap(getIntent().getStringExtra("path"),
                    AppHelper.screenWidth, AppHelper.screenHeight - 100);
        }

        @Override
        protected void onPostExecute(Bitmap b) {
            super.onPostExecute(b);
            pd.dismiss();
            // A failed decode returns null: the user gets a toast and the activity closes without
            // setting a result.
            if (b == null) {
                Toast.makeText(getApplicationContext(), "could not find image",
                        Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            cropImageView.setImageBitmap(b);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("please wait..");
            pd.show();
        }
    }

    class SaveBackgroundTask extends AsyncTask<Void, Void, Void> {
        private final Bitmap bitmap;

        SaveBackgroundTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Each save overwrites the same lock_bg.jpg; quality 100 is the highest JPEG
                // setting.
                FileOutputStream out = new FileOutputStream(new File(CropBgActivity.this.getFilesDir() + "/lock_bg.jpg"));
                this.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs after the write attempt, whether it succeeded or an IOException was logged, and
            // closes the activity with RESULT_OK.
            CropBgActivity.this.setResult(RESULT_OK);
            CropBgActivity.this.finish();
        }

        @Override
        protected void onPreExecute() {
            Toast.makeText(CropBgActivity.this, "Saving..", Toast.LENGTH_SHORT).show();
        }
    }

    public void saveBackground(Bitmap bitmap) {
        new SaveBackgroundTask(bitmap).execute();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                onBackPressed();
                return;
            case R.id.btn_next:
                // getCroppedImage supplies the bitmap inside the current crop window; writing it
                // to disk happens off the main thread.
                saveBackground(this.cropImageView.getCroppedImage());
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_bg);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        app = (MyApplication) getApplication();
        nightModeView = findViewById(R.id.viewNightMode);
        AppHelper.loadNightMode(this);
        AppHelper.applyNightMode(nightModeView);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
        this.cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        // The crop window is held to 5 units wide by 8 tall.
        this.cropImageView.setAspectRatio(5, 8);
        this.cropImageView.setGuidelines(CropImageView.Guidelines.ON);
        // Starts the decode only after the crop view is bound, since onPostExecute hands the
        // bitmap to it.
        new LoadImageTask().execute();
    }
}
