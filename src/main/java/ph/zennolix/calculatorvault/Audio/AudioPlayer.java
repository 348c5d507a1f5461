/*
 * Plays one audio file whose path and name arrive as the "path" and "filename" intent extras, and
 * offers share, delete and restore actions on that file. onCreate binds the views, builds the
 * player through initPlayer, decodes any embedded cover art scaled to the screen width, and shows
 * the title tag or the file name. The play toggle drives playback: checking it starts the player
 * and schedules progressUpdater, and unchecking it pauses and records pausedPosition. Delete and
 * restore pause first, ask for confirmation in a SweetAlertDialog, do the file work on an
 * AsyncTask, then leave through onBackPressed. Cancelling either dialog resumes from
 * pausedPosition, but only while the toggle is still checked.
 */
package ph.zennolix.calculatorvault.Audio;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.FileProvider;

import com.storage.files.FileMover;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.File;
import java.io.IOException;

import ph.zennolix.calculatorvault.ImageDatabaseHelper;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.StorageUtils;
import ph.zennolix.calculatorvault.activity.MainActivity;
import ph.zennolix.calculatorvault.widget.ImageStore;

@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class AudioPlayer extends Activity implements OnCheckedChangeListener, OnClickListener {
  PowerManager powerManager;
  TelephonyManager telephonyManager;
  ActivityManager activityManager;

  String fileName;
  FileMover fileMover;
  TextView songNameView, startTimeView, endTimeView;
  Button shareButton, deleteButton, restoreButton, backButton;
  ToggleButton playToggle;
  SeekBar seekBar;
  ImageView songImage;

  /**
   * Both values are in milliseconds, held as doubles and cast to int or long for the player, the
   * seek bar and the time labels. Pausing and completion both reset them to 0.
   */
  double currentPosition = 0.0, duration = 0.0;

  String filePath;

  /**
   * Completion stops the player only when stopOnCompletion is true, and it starts out false.
   */
  boolean isPlaying, stopOnCompletion;
  /**
   * Position read just after pausing. resumePlayback seeks back to it before restarting, because
   * pausePlayback has already cleared currentPosition.
   */
  private int pausedPosition;

  private MediaPlayer mediaPlayer;

  int screenWidth;
  int screenHeight;

  Handler progressHandler = new Handler();
  /**
   * Self-rescheduling loop: each run reposts itself 100 ms later, so it continues until
   * removeCallbacks is called. Posting it again while a chain is running starts a second chain.
   */
  Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      currentPosition = mediaPlayer.getCurrentPosition();
      // Worked example: 125,400 ms gives toMinutes 2 and toSeconds 125 minus 120, so "02:05".
      // Minutes are not wrapped at 60, so 3,725,000 ms shows "62:05".
      startTimeView.setText(String.format("%02d:%02d", MILLISECONDS.toMinutes((long) currentPosition),
          MILLISECONDS.toSeconds((long) currentPosition) - MINUTES.toSeconds(
              MILLISECONDS.toMinutes((long) currentPosition))));
      seekBar.setProgress((int) currentPosition);
      progressHandler.postDelayed(this, 100);
    }
  };
  Handler seekForwardHandler = new Handler();

  Runnable seekForwardTask = new Runnable() {
    @Override
    public void run() {
      if ((int) currentPosition + 5000 <= duration) {
        currentPosition = currentPosition + 5000;
        mediaPlayer.seekTo((int) currentPosition);
        seekForwardHandler.postDelayed(this, 500);
      }
    }
  };

  Handler seekBackwardHandler = new Handler();

  Runnable seekBackwardTask = new Runnable() {
    @Override
    public void run() {
      if ((int) currentPosition - 5000 > 0) {
        currentPosition = currentPosition - 5000;
        mediaPlayer.seekTo((int) currentPosition);
        seekBackwardHandler.postDelayed(this, 500);
      }
    }
  };

  // Largest power of two that keeps both halved dimensions above the requested size.
  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
      int reqHeight) {
    int height = options.outHeight;
    int width = options.outWidth;
    // outHeight and outWidth are filled only by an earlier decode with inJustDecodeBounds set. An
    // image that already fits inside the request returns 1.
    int inSampleSize = 1;
    if (height > reqHeight || width > reqWidth) {
      int halfHeight = height / 2;
      int halfWidth = width / 2;
      // Example with a 3000x3000 image and a request of 882: the halves are 1500, 1500/1 > 882 so
      // the factor doubles to 2, then 1500/2 = 750 fails, so the result is 2 and the image decodes
      // at 1500x1500.
      while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
        inSampleSize *= 2;
      }
    }
    return inSampleSize;
  }

  /**
   * Creates a fresh MediaPlayer for filePath, so filePath must be set first. Of the registered
   * listeners, only completion and error return anything that matters. The completion listener
   * touches the views, so the views must already be bound.
   */
  private void initPlayer() {
    mediaPlayer = new MediaPlayer();
    mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
      public void onCompletion(MediaPlayer player) {
        // Unchecking the toggle fires onCheckedChanged, which calls pausePlayback. That call does
        // nothing here because the player has already stopped playing, so the reset below is what
        // clears the screen.
        playToggle.setBackgroundResource(R.drawable.btnplay_selector);
        playToggle.setChecked(false);
        isPlaying = false;
        if (stopOnCompletion) {
          player.stop();
        }
        currentPosition = 0;
        progressHandler.removeCallbacks(progressUpdater);
        duration = 0;
        startTimeView.setText("00:00");
        endTimeView.setText("00:00");
        seekBar.setProgress(0);
      }
    });
    mediaPlayer.setOnErrorListener(new OnErrorListener() {
      public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false tells MediaPlayer the error was not handled, which makes it call the
        // completion listener above. That listener then resets the toggle and labels.
        return false;
      }
    });
    mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
      public void onPrepared(MediaPlayer mp) {
      }
    });

    mediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
      public void onBufferingUpdate(MediaPlayer mp, int percent) {
      }
    });

    mediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {
      public void onSeekComplete(MediaPlayer mp) {
      }
    });

    mediaPlayer.setOnInfoListener(new OnInfoListener() {
      public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
      }
    });

    // reset puts the player into the idle state, which is required before setDataSource. The
    // stream type is set before preparation begins.
    mediaPlayer.reset();
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    try {
      mediaPlayer.setDataSource(filePath);
      // Preparation runs asynchronously, and the prepared listener is empty. Playback begins only
      // when the play toggle is checked. A file that cannot be set as the source is not prepared.
      mediaPlayer.prepareAsync();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs on DeleteTask's background thread. If the file no longer exists, nothing happens,
   * including the database removal.
   */
  private void deleteFile() {
    File file = new File(filePath);
    if (file.exists()) {
      // The file is handed to ImageStore before the local copy is deleted, and only then is its
      // database row removed by file name.
      ImageStore.scanFile(MainActivity.getCurrentActivity(), file, "audio/*");
      file.delete();
      ImageDatabaseHelper imageDatabaseHelper =
          new ImageDatabaseHelper(getApplicationContext());
      imageDatabaseHelper.deleteImage(
          file.getName());
      imageDatabaseHelper.close();
    }
  }

  /**
   * Acts only while the player is actually playing. It stops the progress loop and clears the time
   * fields, but leaves the toggle checked. This lets resumePlayback tell a cancelled dialog apart
   * from a user who unchecked the toggle.
   */
  private void pausePlayback() {
    if (mediaPlayer.isPlaying()) {

      currentPosition = 0;
      progressHandler.removeCallbacks(progressUpdater);
      duration = 0;
      playToggle.setBackgroundResource(R.drawable.btnplay_selector);
      mediaPlayer.pause();
      // The position is read after pause, so it is the exact point playback stopped at.
      pausedPosition = mediaPlayer.getCurrentPosition();
    }
  }

  /**
   * Starts from wherever the player currently sits, without seeking. The toggle handler uses this,
   * while resumePlayback seeks to pausedPosition itself.
   */
  private void startPlayback() {
    if (!mediaPlayer.isPlaying()) {
      mediaPlayer.start();
    }
  }

  /**
   * Does nothing if the player is already playing, or when a dialog is cancelled after playback
   * never started (the play toggle is then unchecked).
   */
  private void resumePlayback() {
    if (!mediaPlayer.isPlaying() && playToggle.isChecked()) {
      playToggle.setBackgroundResource(R.drawable.btnpause_selector);
      mediaPlayer.seekTo(pausedPosition);
      mediaPlayer.start();
      progressHandler.postDelayed(progressUpdater, 100);
    }
  }

  /**
   * Null check because onDestroy and onBackPressed both call this. It only stops a playing player;
   * releasing is left to onDestroy.
   */
  private void stopPlayer() {
    if (mediaPlayer == null) {
      return;
    }
    if (mediaPlayer.isPlaying()) {
      mediaPlayer.stop();
    }
  }

  /**
   * Pauses and clears the progress state before handing the file to another app. Playback is not
   * resumed afterwards.
   */
  public void shareFile() {
    pausePlayback();
    playToggle.setBackgroundResource(R.drawable.btnplay_selector);
    currentPosition = 0;
    progressHandler.removeCallbacks(progressUpdater);
    duration = 0;
    File file = new File(filePath);
    Uri uri;
    // The condition is true from API 24 up. Those versions get a content URI through FileProvider
    // with this authority, and older versions get a plain file URI.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
      uri = FileProvider.getUriForFile(MainActivity.getCurrentActivity(),
          "ph.zennolix.calculatorvault.provider",
          file);
    } else {
      uri = Uri.fromFile(file);
    }
    Intent share = new Intent(Intent.ACTION_SEND);
    share.setType("audio/*");
    share.putExtra(Intent.EXTRA_STREAM, uri);
    startActivity(Intent.createChooser(share, "Share Music"));
  }

  /**
   * Stores the folder path in the static ImageStore.appFolderPath, where other code shares it.
   * mkdir creates only the last path level, so the external storage root must already exist.
   */
  void createAppFolder() {
    ImageStore.appFolderPath =
        Environment.getExternalStorageDirectory() + "/" + getResources().getString(
            R.string.app_name);
    File f = new File(ImageStore.appFolderPath);
    if (!f.exists()) {
      f.mkdir();
    }
  }

  @Override
  public void onBackPressed() {
    // Also used by both background tasks to leave once their work is done. The player is stopped
    // here, then released in onDestroy.
    stopPlayer();
    finish();
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    final int id = buttonView.getId();

    if (id == R.id.toggleButton_play) {
      if (isChecked) {
        playToggle.setBackgroundResource(R.drawable.btnpause_selector);
        startPlayback();

        // Duration is read after start, and the seek bar range is set in milliseconds to match it.
        // Example: 200,000 ms gives a maximum of 200000 and an end label of "03:20".
        duration = mediaPlayer.getDuration();
        currentPosition = mediaPlayer.getCurrentPosition();

        seekBar.setMax((int) duration);

        endTimeView.setText(String.format("%02d:%02d", MILLISECONDS.toMinutes((long) duration),
            MILLISECONDS.toSeconds((long) duration) - MINUTES.toSeconds(
                MILLISECONDS.toMinutes((long) duration))));
        startTimeView.setText(String.format("%02d:%02d", MILLISECONDS.toMinutes((long) currentPosition),
            MILLISECONDS.toSeconds((long) currentPosition) - MINUTES.toSeconds(
                MILLISECONDS.toMinutes((long) currentPosition))));

        seekBar.setProgress((int) currentPosition);

        // The first refresh comes 100 ms after starting, and progressUpdater keeps the bar and
        // start label moving from then on.
        progressHandler.postDelayed(progressUpdater, 100);
      } else {
        pausePlayback();
      }
    }
  }

  @Override
  public void onClick(View v) {
    // Buttons are matched by instance. The back button has its own listener, so it never reaches
    // this method.
    if (v == shareButton) {
      shareFile();
    } else if (v == deleteButton) {
      // Pausing here fills pausedPosition, which the cancel handler needs in order to resume at
      // the same point.
      pausePlayback();
      SweetAlertDialog alertDialog = new SweetAlertDialog(AudioPlayer.this,
          SweetAlertDialog.WARNING_TYPE)
          .setTitleText("Are you sure?")
          .setContentText("Won't be able to recover this file!")
          .setConfirmText("Yes,Delete it!")
          .setCancelText("No,cancel!")
          .showCancelButton(true)
          .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(final SweetAlertDialog sweetAlertDialog) {
              new DeleteTask(sweetAlertDialog).execute();
            }
          });
      alertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
        @Override
        public void onClick(final SweetAlertDialog sweetAlertDialog) {
          resumePlayback();
          sweetAlertDialog.cancel();
        }
      }).show();
    } else if (v == restoreButton) {
      pausePlayback();

      SweetAlertDialog alertDialog = new SweetAlertDialog(AudioPlayer.this,
          SweetAlertDialog.WARNING_TYPE)
          .setTitleText("Are you sure?")
          .setContentText("You want to restore this audio file!")
          .setConfirmText("Yes,Restore it!")
          .setCancelText("No,cancel!")
          .showCancelButton(true)
          .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(final SweetAlertDialog sweetAlertDialog) {
              // The restore target path comes from the database, looked up by the fileName extra,
              // and the vault copy is at filePath. The move runs off the UI thread, and the dialog
              // is dismissed on the UI thread afterwards.
              new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(final Void... params) {
                  ImageDatabaseHelper imageDatabaseHelper =
                      new ImageDatabaseHelper(getApplicationContext());
                  File restoreFile = new File(filePath);
                  File newFile = new File(imageDatabaseHelper.getRealPath(
                      fileName));
                  try {
                    // From Android 10, registerFile sets the static ImageStore.mediaUri. The file
                    // content is then copied into that URI, and IS_PENDING is cleared so the new
                    // MediaStore entry becomes visible to other apps. Older versions move the file
                    // on disk and register it afterwards.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                      ImageStore.registerFile(MainActivity.getCurrentActivity(), newFile,
                          "audio/*", newFile.getParent());
                      StorageUtils.moveFileToUri(AudioPlayer.this, ImageStore.mediaUri,
                          restoreFile);
                      ContentValues values = new ContentValues();
                      values.put(MediaStore.Audio.Media.IS_PENDING, 0);
                      AudioPlayer.this.getContentResolver()
                          .update(ImageStore.mediaUri, values
                              , null, null);
                    } else {
                      fileMover.moveFile(restoreFile.getAbsolutePath(),
                          newFile.getAbsolutePath());
                      ImageStore.registerFile(AudioPlayer.this, newFile,
                          "audio/*", newFile.getParent());
                    }
                    // The database row is removed only when the move succeeds. An exception skips
                    // this line and is only logged, yet the dialog still closes and the activity
                    // still finishes.
                    imageDatabaseHelper.deleteImage(
                        restoreFile.getName());
                  } catch (Exception e) {
                    Log.d("main", "Exception during Move: " + e);
                  } finally {
                    imageDatabaseHelper.close();
                  }
                  return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                  super.onPostExecute(aVoid);
                  sweetAlertDialog.dismiss();
                  onBackPressed();
                }

                @Override
                protected void onPreExecute() {
                  super.onPreExecute();
                }
              }.execute();
            }
          });
      alertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
        @Override
        public void onClick(final SweetAlertDialog sweetAlertDialog) {
          sweetAlertDialog.cancel();
          resumePlayback();
        }
      }).show();
    }
  }

  /**
   * Deletes the file on a background thread. onPreExecute turns the confirmation dialog into a
   * non-cancelable progress state, and onPostExecute sets the success text, dismisses the dialog
   * in the same step and closes the player through onBackPressed.
   */
  public class DeleteTask extends AsyncTask<Void, Void, Void> {
    SweetAlertDialog dialog;

    public DeleteTask(SweetAlertDialog sweetAlertDialog) {
      dialog = sweetAlertDialog;
    }

    @Override
    protected Void doInBackground(final Void... params) {
      deleteFile();
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
      dialog.setTitleText("Deleted!")
          .setContentText("Your Audio file has been deleted!")
          .setConfirmText("OK")
          .setConfirmClickListener(null)
          .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
      dialog.dismiss();
      onBackPressed();
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      dialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
      dialog.setTitleText("Deleting...");
      dialog.setCancelable(false);
      dialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps the screen on for as long as this activity's window is visible.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    setContentView(R.layout.music_player);

    // Runs before any other step, so ImageStore.appFolderPath is set before other code can read
    // it.
    createAppFolder();
    fileMover = new FileMover(AudioPlayer.this);

    backButton = (Button) findViewById(R.id.back);
    shareButton = (Button) findViewById(R.id.btnShare);
    deleteButton = (Button) findViewById(R.id.btnDelete);
    restoreButton = (Button) findViewById(R.id.btnRestore);

    backButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

    songNameView = (TextView) findViewById(R.id.textView_song_name);
    startTimeView = (TextView) findViewById(R.id.textView_start);
    endTimeView = (TextView) findViewById(R.id.textView_end);
    playToggle = (ToggleButton) findViewById(R.id.toggleButton_play);

    playToggle.setOnCheckedChangeListener(this);

    seekBar = (SeekBar) findViewById(R.id.seekBar1);

    shareButton.setOnClickListener(this);
    deleteButton.setOnClickListener(this);
    restoreButton.setOnClickListener(this);

    songImage = (ImageView) findViewById(R.id.imageView1_song_image);

    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    screenHeight = metrics.heightPixels;
    screenWidth = metrics.widthPixels;

    // Both extras must be read before initPlayer and the metadata retriever use filePath. fileName
    // is used again for the restore lookup and as the fallback title.
    Intent mIntent = getIntent();
    filePath = mIntent.getStringExtra("path");
    fileName = mIntent.getStringExtra("filename");

    initPlayer();

    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
    BitmapFactory.Options options = new BitmapFactory.Options();
    mediaMetadataRetriever.setDataSource(filePath);
    byte[] data = mediaMetadataRetriever.getEmbeddedPicture();
    // Decodes in two passes: the first reads only the dimensions, and the second decodes with the
    // sample factor. Without embedded art, the image view keeps its layout default, and the Glide
    // placeholder is used only when the second decode fails.
    if (data != null) {
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(data, 0, data.length, options);
      // The target is 588/720 of the screen width, used for both sides. Example: a width of 1080
      // gives 1080*588/720 = 882.
      options.inSampleSize = calculateInSampleSize(
          options,
          screenWidth * 588 / 720,
          screenWidth * 588 / 720);
      options.inJustDecodeBounds = false;
      Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
      if (bmp != null) {
        songImage.setImageBitmap(bmp);
      } else {
        com.bumptech.glide.Glide.with(AudioPlayer.this)
            .load(R.drawable.musicth)
            .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.musicth))
            .into(songImage);
      }
    }

    // The title is read before the retriever is released. A missing title tag falls back to the
    // "filename" extra.
    String songName = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    try {
      mediaMetadataRetriever.release();
    } catch (IOException e) {
      e.printStackTrace();
    }

    if (songName != null) {
      songNameView.setText("" + songName);
    } else {
      songNameView.setText("" + getIntent().getStringExtra("filename"));
    }

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(final SeekBar seekBar, final int progress,
          final boolean fromUser) {
      }

      @Override
      public void onStartTrackingTouch(final SeekBar seekBar) {
      }

      // Seeks only when the thumb is released, not while it is dragged. The progress value is
      // already in milliseconds because the maximum was set to the duration.
      @Override
      public void onStopTrackingTouch(final SeekBar seekBar) {
        currentPosition = seekBar.getProgress();
        startTimeView.setText(String.format("%02d:%02d", MILLISECONDS.toMinutes((long) currentPosition),
            MILLISECONDS.toSeconds((long) currentPosition) - MINUTES.toSeconds(
                MILLISECONDS.toMinutes((long) currentPosition))));
        seekBar.setProgress((int) currentPosition);
        mediaPlayer.seekTo((int) currentPosition);
      }
    });
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Removing the callbacks stops progressUpdater from running against a released player. The
    // player is stopped before it is released.
    if (mediaPlayer != null) {
      duration = 0;
      startTimeView.setText("00:00");
      endTimeView.setText("00:00");
      seekBar.setProgress(0);
      progressHandler.removeCallbacks(progressUpdater);
      stopPlayer();
      mediaPlayer.release();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }
}
