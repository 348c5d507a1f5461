/*
 * Plays the video held in ImageStore.selectedVideo and lets the user share it, delete it from the
 * vault, or restore it to its recorded real path. onCreate binds the views, sends every button
 * click to onClick, configures the player through setupPlayer and then sets
 * ImageStore.appFolderPath, which onResume empties. Playback state is spread across the VideoView,
 * a Handler and progressUpdater, which re-posts itself every 100 ms while playing. Delete and
 * restore confirm through a SweetAlertDialog, do their file and database work on an AsyncTask, and
 * close the activity through onBackPressed when done.
 */
package ph.zennolix.calculatorvault.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.File;

import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.ImageDatabaseHelper;
import ph.zennolix.calculatorvault.StorageUtils;
import ph.zennolix.calculatorvault.widget.ImageStore;
import ph.zennolix.calculatorvault.widget.ViewState;
import ph.zennolix.calculatorvault.document.VideoFragment;
import com.storage.files.FileMover;

/**
 * Full-screen player for ImageStore.selectedVideo, with share, delete and restore actions; each
 * action first pauses playback and stops the progress updater so the seek bar stops moving behind
 * the dialog.
 */
public class VideoPreviewActivity extends AppCompatActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Created in onCreate on the main thread, so progressUpdater's UI updates run there too.
     */
    Handler handler;
    Button playButton;
    Button backButton;
    Button deleteButton;
    Button restoreButton;
    Button shareButton;
    SeekBar seekBar;
    /**
     * Only the restore path below API 29 uses it.
     */
    FileMover fileCopier;
    /**
     * Copies the player position into the seek bar and the left time label, then schedules itself
     * again. It loops until a removeCallbacks call stops it, so each pause in this class removes
     * it.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int currentPosition = videoView.getCurrentPosition();
            seekBar.setProgress(currentPosition);
            leftTimeText.setText(formatTime(currentPosition, true));
            // A second postDelayed while one is pending would double the update rate.
            // togglePlayback posts only when starting from a paused state, which prevents that.
            handler.postDelayed(progressUpdater, 100L);
        }
    };
    private VideoView videoView;
    private TextView leftTimeText;
    private TextView rightTimeText;
    private TextView videoNameText;

    /**
     * Integer division truncates each unit. For example, 3725000 ms gives 3725 s, 62 min and 1 h,
     * which prints "01:02:05" with alwaysShowHours and "1:02:05" without. Zero gives "00:00:00"
     * with padding.
     */
    public static String formatTime(int timeMs, boolean alwaysShowHours) {
        int seconds = timeMs / 1000;
        int minutes = seconds / 60;
        int hours = minutes / 60;
        String timeString = (alwaysShowHours && hours < 10 ? "0" : "") + hours + ":";

        timeString += (minutes % 60 < 10 ? "0" : "") + minutes % 60 + ":";
        timeString += (seconds % 60 < 10 ? "0" : "") + seconds % 60;
        return timeString;
    }

    /**
     * The listeners are set after setVideoPath. onPrepared fires asynchronously once the file is
     * loaded, so the duration is not known when this method returns.
     */
    private void setupPlayer() {
        try {
            videoView.setVideoPath(ImageStore.selectedVideo.getPath());
            videoNameText.setText(ImageStore.selectedVideo.getName());
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // The duration is in milliseconds and becomes the seek bar maximum, so
                    // progress uses the same units as getCurrentPosition.
                    int mediaDuration = mediaPlayer.getDuration();
                    rightTimeText.setText(formatTime(mediaDuration, true));
                    // Seeking 100 ms in shows a first frame instead of a blank view, and the bar
                    // is set to match.
                    videoView.seekTo(100);
                    seekBar.setMax(mediaDuration);
                    seekBar.setProgress(100);
                    Log.d("TimeDu", mediaPlayer.getDuration() + "");
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // On completion the updater stops and the view returns to the 100 ms start
                    // frame, so the next play restarts from there.
                    handler.removeCallbacks(progressUpdater);
                    videoView.pause();
                    seekBar.setProgress(100);
                    videoView.seekTo(100);
                    // Reads the progress just set, so the label shows "00:00:00" for the 100 ms
                    // position.
                    leftTimeText.setText(formatTime(seekBar.getProgress(), true));
                    playButton.setBackgroundResource(R.drawable.btnplay_selector);
                }
            });
        } catch (Exception e) {
            // Only failures thrown during setup are caught here. Errors reported later by the
            // player are not handled in this method.
            Log.d("PlayVideo:", e.getMessage() + "");
        }
    }

    private ViewState viewState = new ViewState();

    /**
     * isPlaying decides the direction. Pausing stops the updater before the icon changes, and
     * starting posts it after a 100 ms delay.
     */
    private void togglePlayback() {
        if (this.videoView.isPlaying()) {
            this.videoView.pause();
            this.handler.removeCallbacks(this.progressUpdater);
            this.playButton.setBackgroundResource(R.drawable.btnplay_selector);
        } else {
            this.videoView.start();
            this.playButton.setBackgroundResource(R.drawable.btnpause_selector);
            this.handler.postDelayed(this.progressUpdater, 100L);
        }
    }

    public void shareVideo() {
        // The shared file is built from StorageUtils.lastPath and the item name, not from
        // selectedVideo.getPath().
        File f = new File(StorageUtils.lastPath + "/" + ImageStore.selectedVideo.getName());

        Uri contentUri;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            contentUri = FileProvider.getUriForFile(MainActivity.getCurrentActivity(), "ph.zennolix.calculatorvault.provider", f);
        else
            contentUri = Uri.fromFile(f);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("video/*");
        sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        // createChooser always shows the app picker with the given title, even if a default
        // handler exists.
        VideoPreviewActivity.this.startActivity(Intent.createChooser(sendIntent,
                "Share Video"));

    }


    @Override
    public void onBackPressed() {
        // The updater is removed before finish. Otherwise its pending post would keep running
        // against the closing activity's views.
        handler.removeCallbacks(progressUpdater);
        finish();
    }

    @Override
    public void onClick(View view) {
        // Clicks are told apart by comparing the view with the stored button references. A view
        // that matches none of them does nothing.
        if (view == shareButton) {
            if (this.videoView.isPlaying()) {
                this.videoView.pause();
                this.handler.removeCallbacks(this.progressUpdater);
                this.playButton.setBackgroundResource(R.drawable.btnplay_selector);
            }
            shareVideo();

        } else {
            if (view == backButton) {
                onBackPressed();
            } else if (view == deleteButton) {
                if (this.videoView.isPlaying()) {
                    this.videoView.pause();
                    this.handler.removeCallbacks(this.progressUpdater);
                    this.playButton.setBackgroundResource(R.drawable.btnplay_selector);
                }
                // The dialog is built with two listeners: confirm starts a DeleteTask, and cancel
                // only closes the dialog.
                final SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Are you sure?")
                        .setContentText("Won't be able to recover this file!")
                        .setConfirmText("Yes,Delete it!")
                        .setCancelText("No,cancel!")
                        .showCancelButton(true)
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // The same dialog is passed to the task, which restyles and then
                                // dismisses it.
                                new DeleteTask(sDialog).execute();
                            }
                        })
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.cancel();
                            }
                        });
                pDialog.show();

            } else if (view == restoreButton) {
                if (this.videoView.isPlaying()) {
                    this.videoView.pause();
                    this.handler.removeCallbacks(this.progressUpdater);
                    this.playButton.setBackgroundResource(R.drawable.btnplay_selector);
                }
                final SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Are you sure?")
                        .setContentText("You want to restore this video!")
                        .setConfirmText("Yes,Restore it!")
                        .setCancelText("No,cancel!")
                        .showCancelButton(true)
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(final SweetAlertDialog sDialog) {
                                // This anonymous task runs the restore off the UI thread.
                                // onPostExecute runs even when doInBackground caught an exception.
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... voids) {
                                        // A new helper is created for each restore. The database
                                        // name lookup and row delete both go through it.
                                        ImageDatabaseHelper helper = new ImageDatabaseHelper(getApplicationContext());
                                        try {
                                            File sourceFile = new File(ImageStore.selectedVideo.getPath());
                                            // The destination comes from the database by item
                                            // name, not from the vault path of the video.
                                            File destFile = new File(helper.getRealPath(ImageStore.selectedVideo.getName()));
                                            // From API 29 the file is written through MediaStore.
                                            // registerFile comes first, then moveFileToUri and the
                                            // update both use ImageStore.mediaUri, so this order
                                            // must be kept.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                                                ImageStore.registerFile(MainActivity.getCurrentActivity(), destFile, "video/mp4", destFile.getParent());
                                                StorageUtils.moveFileToUri(MainActivity.getCurrentActivity(), ImageStore.mediaUri, sourceFile);
                                                ContentValues values = new ContentValues();
                                                // IS_PENDING set to 0 makes the MediaStore entry
                                                // visible to other apps once its content is written.
                                                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                                                getContentResolver().update(ImageStore.mediaUri, values, null, null);
                                            } else {
                                                // Below API 29 the bytes are copied straight to the
                                                // destination path, and only then registered.
                                                fileCopier.copyFile(sourceFile.getAbsolutePath(), destFile.getAbsolutePath());
                                                ImageStore.registerFile(MainActivity.getCurrentActivity(), destFile, "video/mp4", destFile.getParent());

                                            }
                                            // The item leaves the in-memory list and its database
                                            // row is removed by file name. If either file step
                                            // throws, neither runs.
                                            ImageStore.items.remove(ImageStore.selectedVideo);
                                            helper.deleteImage(sourceFile.getName());
                                        } catch (Exception e) {
                                            // getLocalizedMessage can be null, which Log.d does
                                            // not accept as a message, so it is turned into text.
                                            Log.d("Error to restore", e.getLocalizedMessage() + "");
                                        }

                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        // The shared list adapter is refreshed on the UI thread
                                        // because items changed in the background.
                                        VideoFragment.adapter.refresh();
                                        sDialog.dismiss();
                                        // Closes the activity after the list refresh, stopping the
                                        // progress updater as well.
                                        onBackPressed();
                                    }
                                }.execute();

                            }
                        })
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.cancel();
                            }
                        });
                pDialog.show();

            } else {
                if (view == playButton) {
                    togglePlayback();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);
        fileCopier = new FileMover(this);
        // Must run before views are inflated by components that depend on it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // The Handler must exist before any click can post or remove progressUpdater.
        this.handler = new Handler();
        this.videoView = (VideoView) findViewById(R.id.videoview);
        this.seekBar = (SeekBar) findViewById(R.id.seekBar);
        // The three listener methods below are empty, so dragging the bar does not seek. Only
        // progressUpdater and the player callbacks set its position.
        this.seekBar.setOnSeekBarChangeListener(this);
        this.leftTimeText = (TextView) findViewById(R.id.tvLeftSeek);
        this.rightTimeText = (TextView) findViewById(R.id.tvRightSeek);
        this.videoNameText = (TextView) findViewById(R.id.txtVideoName);
        this.playButton = (Button) findViewById(R.id.btnPlay);
        this.backButton = (Button) findViewById(R.id.btnBack);
        this.deleteButton = (Button) findViewById(R.id.btnDelete);
        this.restoreButton = (Button) findViewById(R.id.btnRestore);
        this.shareButton = (Button) findViewById(R.id.btnShare);
        this.shareButton.setOnClickListener(this);
        this.playButton.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
        this.deleteButton.setOnClickListener(this);
        this.restoreButton.setOnClickListener(this);
        // The player is configured before ensureStorageDirectory sets ImageStore.appFolderPath,
        // and onResume runs after both.
        setupPlayer();
        ensureStorageDirectory();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the app's public storage folder and tells the media store about each removed file
        File targetPath = new File(ImageStore.appFolderPath);
        if (targetPath.isDirectory()) {
            File[] files = targetPath.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].exists()) {
                        // Each entry is deleted, then scanned, so the media store drops its
                        // record. Subdirectories are passed to the same delete call.
                        files[i].delete();
                        ImageStore.scanFile(getApplicationContext(), files[i], "image/*");
                    }
                }
            }
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Builds the folder from the external storage root and the app_name string. It runs from
     * onCreate, so onResume sees the new value.
     */
    void ensureStorageDirectory() {
        // This overwrites the shared ImageStore.appFolderPath each time the activity is
        // created. mkdir creates only the last path segment.
        ImageStore.appFolderPath = Environment.getExternalStorageDirectory() + "/" + VideoPreviewActivity.this.getResources().getString(R.string.app_name);
        File file = new File(ImageStore.appFolderPath);
        if (!file.exists()) {
            file.mkdir();
        }
    }

    /**
     * Nothing happens when the path does not exist, and the database row is left in place.
     * Otherwise the file is scanned and deleted, then the row matching selectedVideo's name is
     * removed and the helper is closed.
     */
    void deleteVideoFile(String videoFile) {
        File fileToDelete = new File(videoFile);
        if (fileToDelete.exists()) {
            ImageStore.scanFile(MainActivity.getCurrentActivity(), fileToDelete, "video/*");
            fileToDelete.delete();
            ImageDatabaseHelper helper = new ImageDatabaseHelper(getApplicationContext());
            helper.deleteImage(ImageStore.selectedVideo.getName());
            helper.close();
        }
    }

    /**
     * Wraps deleteVideoFile on a background thread and drives the confirmation dialog from before
     * the work until after it.
     */
    public class DeleteTask extends AsyncTask<Void, Void, Void> {
        SweetAlertDialog pDialog;

        public DeleteTask(SweetAlertDialog pDialog) {
            this.pDialog = pDialog;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The path is read from the shared selectedVideo when the task runs, not when it was
            // created.
            deleteVideoFile(ImageStore.selectedVideo.getPath());
            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground. Making the dialog
            // non-cancelable keeps the user from dismissing it while the delete runs.
            pDialog.getProgressHelper().setBarColor(Color.parseColor("#4ad4e9"));
            pDialog.setTitleText("Deleting...");
            pDialog.setCancelable(false);
            pDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is updated to its final state and then dismissed right away, so the
            // activity closes as soon as the background delete returns.
            pDialog.setTitleText("Deleted!")
                    .setContentText("Your Video file has been deleted!")
                    .setConfirmText("OK")
                    .setConfirmClickListener(null)
                    .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
            pDialog.dismiss();
            onBackPressed();

        }
    }

}
