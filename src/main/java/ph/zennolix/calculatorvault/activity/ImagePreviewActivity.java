/*
 * Shows the vault's previewable images in a swipeable pager and lets the user step through them,
 * run a timed slideshow, or share, delete or restore the image on screen. onCreate filters
 * ImageStore.allItems into ImageStore.items, and the pager adapter and the handlers here look
 * images up by position in that list. ImageStore.currentIndex follows the pager's page and is
 * updated by the buttons, the page-change listener and the slideshow task. Delete and restore do
 * their file work on a background thread, then remove the entry from the shared lists on the UI
 * thread before telling the adapter. The slideshow is a Timer whose task posts each step back to
 * the UI thread, and pauseSlideshow stops it.
 */
package ph.zennolix.calculatorvault.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;

import androidx.viewpager.widget.ViewPager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import ph.zennolix.calculatorvault.ImageDatabaseHelper;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.StorageUtils;
import ph.zennolix.calculatorvault.adapter.HackyViewPager;
import ph.zennolix.calculatorvault.adapter.PreviewPagerAdapter;
import ph.zennolix.calculatorvault.picker.model.FileItem;
import ph.zennolix.calculatorvault.document.ImageFolderFragment;
import ph.zennolix.calculatorvault.widget.ImageStore;

/**
 * One onClick serves every button and the player panel, telling them apart by comparing the view
 * with the stored fields.
 */
public class ImagePreviewActivity extends AppCompatActivity implements View.OnClickListener {

    HackyViewPager viewPager;
    PreviewPagerAdapter pagerAdapter;
    LinearLayout playerPanel;
    Button playButton, prevButton, nextButton, backButton, deleteButton, restoreButton;
    TextView imageNameText;
    Button shareButton;
    /**
     * Counts the entries of allItems left out in onCreate because they are not previewable. It is
     * subtracted from the folder's clicked position to get the pager's start page.
     */
    int skippedCount;
    FrameLayout hidePanel;
    /**
     * Read from the "intruder" intent extra. When set, the restore button is hidden and sharing
     * reads the file from the intruder folder.
     */
    boolean isIntruder;
    com.storage.files.FileMover fileMover;
    /**
     * Set by the restore task on its background thread, then read on the UI thread to remove that
     * same entry from both lists.
     */
    FileItem currentEntry;
    /**
     * Milliseconds between slides. onCreate overwrites it from the stored setting before any
     * slideshow can start.
     */
    int slideInterval = 1000;
    boolean isPlaying = false;
    /**
     * Posted one second after the player panel is tapped away. It hides the hide panel and brings
     * the controls back. Its removeCallbacks drops any other pending post of this runnable.
     */
    Runnable restorePanelRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(restorePanelRunnable);
            hidePanel.setVisibility(View.GONE);
            playerPanel.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Created in onCreate on the main thread, so the runnables it posts run on the UI thread.
     */
    Handler handler;
    /**
     * A new timer and task are made on each play press, and both are cancelled on pause or when
     * the last image is reached.
     */
    Timer slideshowTimer;
    TimerTask slideshowTask;
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_preview);
        fileMover = new com.storage.files.FileMover(this);

        // Sets the app's default night mode to off, so the preview always draws in light mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        handler = new Handler();

        isIntruder = getIntent().getBooleanExtra("intruder", false);

        // get slide interval from preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The setting is stored in seconds, with a default of 3. The default interval is therefore
        // 3000 ms, and a stored 5 gives 5000 ms.
        slideInterval = preferences.getInt("interval", 3);
        slideInterval *= 1000;

        playerPanel = (LinearLayout) findViewById(R.id.playerPanel);
        playerPanel.setOnClickListener(this);

        hidePanel = (FrameLayout) findViewById(R.id.hidePanel);

        imageNameText = (TextView) findViewById(R.id.txtImgName);

        viewPager = (HackyViewPager) findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(pageChangeListener);

        playButton = (Button) findViewById(R.id.btnPlay);
        prevButton = (Button) findViewById(R.id.btnPrev);
        nextButton = (Button) findViewById(R.id.btnNext);
        backButton = (Button) findViewById(R.id.btnBack);
        deleteButton = (Button) findViewById(R.id.btnDelete);
        restoreButton = (Button) findViewById(R.id.btnRestore);
        shareButton = findViewById(R.id.btnShare);
        shareButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);

        // add items to pager
        skippedCount = 0;
        // The shared list is rebuilt on each launch. items holds only previewable entries, while
        // allItems keeps everything, so the same image can sit at a lower position in items.
        ImageStore.items.clear();
        for (FileItem item : ImageStore.allItems)
            if (item.isPreviewable()) {
                ImageStore.items.add(item);
            } else {
                skippedCount++;
            }

        // With nothing to show, the screen closes at once. The return skips the rest of the setup,
        // which would index into the empty list.
        if (ImageStore.items.size() == 0) {
            onBackPressed();
            return;
        }

        // Example: an image clicked at folder position 5, with 2 entries skipped, starts the pager
        // at 3.
        int startPosition = ImageFolderFragment.previewPosition - skippedCount;
        ImageStore.currentIndex = startPosition;
        viewPager.setCurrentItem(startPosition);
        imageNameText.setText(ImageStore.items.get(startPosition).getName());

        // The pager only gets its adapter here, so the start page is set again once the adapter is
        // attached.
        pagerAdapter = new PreviewPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();

        // now set pager to the clicked image
        viewPager.setCurrentItem(startPosition);

        if (isIntruder)
            restoreButton.setVisibility(View.INVISIBLE);
        else
            restoreButton.setVisibility(View.VISIBLE);

        // This also sets ImageStore.appFolderPath, which onResume reads right after onCreate.
        ensureAppFolder();

    }

    /**
     * Deletes the file on the current page, removes its database row by name, and rescans the path
     * so the media index drops it. DeleteTask calls this from its background thread. If the file
     * is already gone from disk, nothing happens and the list entry stays.
     */
    private void deleteCurrentFile() {
        File file = new File(ImageStore.items.get(viewPager.getCurrentItem()).getPath());
        if (file.exists()) {
            ImageDatabaseHelper db = new ImageDatabaseHelper(getApplicationContext());
            new File(ImageStore.items.get(viewPager.getCurrentItem()).getPath()).delete();
            // Database rows are looked up by file name, not by full path.
            db.deleteImage(ImageStore.items.get(viewPager.getCurrentItem()).getName());
            db.close();
            // The path no longer exists at this point, so the scan updates the media index by
            // removing the entry.
            ImageStore.scanFile(this, new File(ImageStore.items.get(viewPager.getCurrentItem()).getPath()), "image/*");
            // Removal from the list comes last, because every earlier step looks up the same item
            // by position. It runs on the UI thread with the pager told, so no layout pass of the
            // pager meets a list that changed under it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageStore.items.remove(viewPager.getCurrentItem());
                    pagerAdapter.notifyDataSetChanged();
                }
            });

        }
    }

    /**
     * Stopping the timer first keeps its task from posting steps to a screen that is going away.
     * After that, the code asks for a garbage collection.
     */
    @Override
    protected void onDestroy() {
        pauseSlideshow();
        super.onDestroy();
        System.gc();
    }

    /**
     * Builds a send intent for the image on the current page and opens a chooser, so the user
     * picks the app that receives it.
     */
    public void shareCurrentFile() {

        int index = viewPager.getCurrentItem();
        File fileSend;
        // Intruder images are shared from the intruder folder. All others are shared from the
        // item's own path, which may be in a subfolder.
        if (isIntruder) {
            fileSend = new File(StorageUtils.intruderFolder.getAbsolutePath() + "/" + ImageStore.items.get(index).getName());
        } else {
            fileSend = new File(ImageStore.items.get(index).getPath());
        }

        Uri uri = null;
        // From API 24 on, a content URI from the app's FileProvider authority is used, because
        // passing file URIs to other apps is rejected there. Older versions send a plain file URI.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            uri = FileProvider.getUriForFile(MainActivity.getCurrentActivity(),
                    "ph.zennolix.calculatorvault.provider",
                    fileSend);
        } else {
            uri = Uri.fromFile(fileSend);
        }
        Intent shareFile = new Intent(Intent.ACTION_SEND);
        shareFile.setType("image/*");
        shareFile.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareFile, "Share File"));
    }


    @Override
    public void onClick(View v) {

        // Each branch that opens a dialog, shares or leaves pauses the slideshow first, so no
        // slide changes underneath.
        if (v == shareButton) {
            pauseSlideshow();
            shareCurrentFile();
        } else if (v == backButton) {
            onBackPressed();
        } else if (v == deleteButton) {
            pauseSlideshow();
            // Confirming runs DeleteTask, which reuses this same dialog to show its progress and
            // result.
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Are you sure?")
                    .setContentText("Won't be able to recover this file!")
                    .setConfirmText("Yes,Delete it!")
                    .setCancelText("No,cancel!")
                    .showCancelButton(true)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            new DeleteTask(sDialog).execute();
                        }
                    })
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                        }
                    })
                    .show();
        } else if (v == nextButton) {
            // At the last index nothing happens. With 4 images, index 3 stays at 3.
            if (ImageStore.currentIndex < ImageStore.items.size() - 1) {
                // The pre-increment moves the shared index before the page changes. onPageSelected
                // then sets it to the same value.
                viewPager.setCurrentItem(++ImageStore.currentIndex);
                imageNameText.setText(ImageStore.items.get(ImageStore.currentIndex).getName());
            }
        } else if (v == prevButton) {
            // The same bound at the start: index 0 does not go back any further.
            if (ImageStore.currentIndex > 0) {
                viewPager.setCurrentItem(--ImageStore.currentIndex);
                imageNameText.setText(ImageStore.items.get(ImageStore.currentIndex).getName());
            }
        } else if (v == restoreButton) {
            pauseSlideshow();
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Are you sure?")
                    .setContentText("You want to restore this image!")
                    .setConfirmText("Yes,Restore it!")
                    .setCancelText("No,cancel!")
                    .showCancelButton(true)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            // index is captured when the task object is built on the UI thread, so
                            // the background work uses the page that was shown when the user
                            // confirmed.
                            new AsyncTask<Void, Void, Void>() {
                                int index = viewPager.getCurrentItem();
                                boolean restored;

                                @Override
                                protected Void doInBackground(Void... voids) {
                                    currentEntry = ImageStore.items.get(index);
                                    ImageDatabaseHelper db = new ImageDatabaseHelper(ImagePreviewActivity.this.getApplicationContext());
                                    try {
                                        File src = new File(currentEntry.getPath());
                                        // The destination is the path the database holds for this
                                        // file name.
                                        File des = new File(db.getRealPath(currentEntry.getName()));

                                        // On Q and later, the file is written through the
                                        // MediaStore entry that registerFile leaves in
                                        // ImageStore.mediaUri. That entry stays pending until
                                        // IS_PENDING is set back to 0. Older versions move the
                                        // file directly and register it afterwards.
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                            // copy into the new MediaStore entry, then clear its pending flag
                                            ImageStore.registerFile(MainActivity.getCurrentActivity(), des, "image/*", des.getParent());
                                            // Moves the vault file into the new media entry
                                            // through its URI.
                                            StorageUtils.moveFileToUri(ImagePreviewActivity.this, ImageStore.mediaUri, src);

                                            ContentValues updateValues = new ContentValues();
                                            updateValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                                            // Until IS_PENDING goes back to 0, other apps do not
                                            // see the new entry.
                                            getContentResolver().update(ImageStore.mediaUri, updateValues, null, null);
                                        } else {
                                            // Before Q, the file is moved on disk and only then
                                            // registered with the media store.
                                            fileMover.moveFile(src.getAbsolutePath(), des.getAbsolutePath());

                                            ImageStore.registerFile(ImagePreviewActivity.this, des, "image/*",
                                                    des.getParent());
                                        }

                                        // The entry is dropped from both the shown list and the
                                        // full list, so the folder adapter refreshed in
                                        // onPostExecute no longer lists it. This runs on the UI
                                        // thread with the pager told, as in deleteCurrentFile.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ImageStore.items.remove(currentEntry);
                                                ImageStore.allItems.remove(currentEntry);
                                                pagerAdapter.notifyDataSetChanged();
                                            }
                                        });
                                        // The row is only deleted once the move has succeeded. Any
                                        // earlier exception skips it and leaves restored false.
                                        db.deleteImage(src.getName());
                                        restored = true;
                                    } catch (Exception e) {
                                        // Any exception ends up here. Appending "" keeps the log
                                        // call working when the exception has no message.
                                        Log.d("Error to restore", e.getLocalizedMessage() + "");
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    // A failed restore leaves the image in the vault and the
                                    // screen open, and the dialog says so.
                                    if (!restored) {
                                        sDialog.setTitleText("Not restored!")
                                                .setContentText("This image could not be restored.")
                                                .setConfirmText("OK")
                                                .showCancelButton(false)
                                                .setConfirmClickListener(null)
                                                .changeAlertType(SweetAlertDialog.ERROR_TYPE);
                                        return;
                                    }
                                    // After a successful restore, the folder list is refreshed so
                                    // it drops the entry, the dialog closes, and the screen
                                    // leaves.
                                    ImageFolderFragment.folderAdapter.notifyDataSetChanged();
                                    sDialog.dismiss();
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
                    })
                    .show();

        } else if (v == playButton) {
            // The play button toggles. While the slideshow is playing, it pauses instead of
            // starting a second timer.
            if (isPlaying)
                pauseSlideshow();
            else {

                isPlaying = true;
                playButton.setBackgroundResource(R.drawable.btnpause_selector);
                hidePanel.setVisibility(View.GONE);
                playerPanel.setVisibility(View.VISIBLE);
                playerPanel.setClickable(true);

                slideshowTimer = new Timer();
                slideshowTask = new SlideshowTask();
                // The first step comes after one interval, and the rest follow at that fixed rate.
                // At 3000 ms, slides advance at 3 s, 6 s, 9 s.
                slideshowTimer.scheduleAtFixedRate(slideshowTask, slideInterval, slideInterval);
            }
        } else if (v == playerPanel) {
            // Tapping the panel hides the controls, and restorePanelRunnable brings them back one
            // second later.
            playerPanel.setVisibility(View.GONE);

            hidePanel.setVisibility(View.VISIBLE);
            handler.postDelayed(restorePanelRunnable, 1000);
        }
    }

    /**
     * mkdir creates only the last folder level, and its result is not checked.
     */
    void ensureAppFolder() {
        ImageStore.appFolderPath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);
        File appFolder = new File(ImageStore.appFolderPath);
        if (!appFolder.exists())
            appFolder.mkdir();
    }

    /**
     * Does nothing when no slideshow is playing, so callers can call it without checking first.
     */
    void pauseSlideshow() {
        if (isPlaying) {
            isPlaying = false;

            playButton.setBackgroundResource(R.drawable.btnplay_selector);

            hidePanel.setVisibility(View.VISIBLE);
            playerPanel.setClickable(false);
            playerPanel.setVisibility(View.GONE);
            // Both the task and the timer are cancelled, so the timer thread stops and no step
            // already queued runs.
            slideshowTask.cancel();
            slideshowTimer.cancel();
            if (handler != null)
                handler.removeCallbacks(restorePanelRunnable);
        }
    }

    /**
     * Only onPageSelected does any work. It keeps currentIndex and the name label in step when the
     * user swipes.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int index) {
            ImageStore.currentIndex = index;
            imageNameText.setText(ImageStore.items.get(ImageStore.currentIndex).getName());
        }

    };

    /**
     * Each time the screen resumes, every file directly inside the app folder is deleted and then
     * rescanned so the media index drops it. listFiles returns null when the folder cannot be
     * read, and the null check skips that case.
     */
    @Override
    protected void onResume() {
        super.onResume();
        File dir = new File(ImageStore.appFolderPath);
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (children[i].exists()) {
                        children[i].delete();
                        ImageStore.scanFile(getApplicationContext(), children[i], "image/*");
                    }
                }
            }
        }
    }

    /**
     * Pausing first stops the timer before the screen is left.
     */
    @Override
    public void onBackPressed() {
        pauseSlideshow();
        super.onBackPressed();
    }

    /**
     * Timer runs its tasks on its own thread, so each tick hands the page change over to the UI
     * thread.
     */
    class SlideshowTask extends TimerTask {


        @Override
        public void run() {

            ImagePreviewActivity.this.runOnUiThread(new AdvanceRunnable());

        }

        class AdvanceRunnable implements Runnable {

            @Override
            public void run() {

                // if not reached the end, advance to the next image
                if (ImageStore.currentIndex < ImageStore.items.size() - 1) {

                    // Moves to the next page and shows its name, using the same bound as the next
                    // button.
                    viewPager.setCurrentItem(++ImageStore.currentIndex);
                    imageNameText.setText(ImageStore.items.get(ImageStore.currentIndex).getName());

                } else { // otherwise stop slideshow

                    // stop the timer
                    slideshowTask.cancel();
                    // At the last image, the slideshow stops itself with the same steps as
                    // pauseSlideshow and sets the shared index to 0.
                    slideshowTimer.cancel();
                    isPlaying = false;

                    hidePanel.setVisibility(View.VISIBLE);
                    playerPanel.setClickable(false);
                    playerPanel.setVisibility(View.GONE);

                    playButton.setBackgroundResource(R.drawable.btnplay_selector);
                    ImageStore.currentIndex = 0;

                    if (handler != null)
                        handler.removeCallbacks(restorePanelRunnable);

                }

            }

        }

    }


    /**
     * Runs deleteCurrentFile off the UI thread and uses the confirmation dialog to show its
     * progress and result.
     */
    public class DeleteTask extends AsyncTask<Void, Void, Void> {

        SweetAlertDialog dialog;

        public DeleteTask(SweetAlertDialog sDialog) {
            dialog = sDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is made non-cancelable, so the user cannot close it while the file is
            // being deleted.
            dialog.getProgressHelper().setBarColor(Color.parseColor("#4ad4e9"));
            dialog.setTitleText("Deleting...");
            dialog.setCancelable(false);
            dialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The current page is read from inside deleteCurrentFile, so the image deleted is
            // whichever page is shown when this runs.
            deleteCurrentFile();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.setTitleText("Deleted!")
                    .setContentText("Your imaginary file has been deleted!")
                    .setConfirmText("OK")
                    .setConfirmClickListener(null)
                    .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
            // The dialog is closed right after its text is set. The screen then finishes one
            // second later, returning to the folder list.
            dialog.dismiss();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ImagePreviewActivity.this.finish();
                }
            }, 1000);
        }
    }
}
