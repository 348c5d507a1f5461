/*
 * Downloads one file from a URL into the app's private BackGround folder on a background task,
 * behind a progress dialog that cannot be cancelled. onPreExecute builds and shows the dialog.
 * doInBackground streams the bytes to disk and publishes a percentage, which onProgressUpdate
 * writes into the dialog. onPostExecute dismisses the dialog and reports the result through
 * DownloadCallback. The saved file is named after the last path segment of the URL.
 */
package ph.zennolix.calculatorvault.themes;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import ph.zennolix.calculatorvault.R;

public class FileDownloader {

    Activity activity;
    DownloadCallback callback;

    public FileDownloader(Activity activity, DownloadCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Each call starts a new task with its own dialog; all tasks report to the same callback.
     */
    public void download(String url) {
        new DownloadTask(url).execute();
    }

    public interface DownloadCallback {
        void onSuccess();

        void onFailure();
    }

    class DownloadTask extends AsyncTask<Void, String, Boolean> {

        TextView progressText;
        Dialog dialog;
        private final String url;

        DownloadTask(String url) {
            this.url = url;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // The BackGround folder is not created here; if it is missing, opening the output
            // stream throws and the task returns false.
            String dir = activity.getFilesDir() + "/" + "BackGround";
            int count;
            try {
                URL url = new URL(this.url);
                URLConnection conection = url.openConnection();
                // The connection is opened only to read the content length for the percentage; the
                // bytes are read through a separate url.openStream().
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream to write file
                OutputStream output = new FileOutputStream(new File(dir + "/" + new File(this.url).getName()));

                // Reads in 1 KB chunks from the 8 KB buffered stream.
                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    // total is a long, so total * 100 is computed without int overflow; for
                    // example 512 bytes of 2048 gives 25, which is published as the string "25".
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                // Returns true only after the whole stream has been written and both streams are
                // closed; any exception skips to return false.
                return true;
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            try {
                // Runs on the main thread. It dismisses the dialog and then calls either onSuccess
                // or onFailure; exceptions from either call are caught here.
                dialog.dismiss();
                if (aBoolean)
                    callback.onSuccess();
                else
                    callback.onFailure();
            } catch (Exception e) {
            }
            super.onPostExecute(aBoolean);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Logs each percentage string as it arrives, before it is shown.
            Log.d("mm", values[0]);
            progressText.setText(values[0] + "%");
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            // Built on the main thread before doInBackground starts, so progressText is set before
            // any onProgressUpdate runs.
            dialog = new Dialog(activity, R.style.MyAlertDialogStyle);
            View v = activity.getLayoutInflater().inflate(R.layout.download_progress_dialog, null);
            progressText = (TextView) v.findViewById(R.id.tvDownloading);
            dialog.setContentView(v);
            // Not cancellable, so the user cannot dismiss the progress dialog while the download
            // runs.
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }
    }
}
