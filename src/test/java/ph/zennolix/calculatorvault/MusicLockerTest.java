/*
 * Robolectric tests of the music locker list in the main activity, plus static helpers that
 * AudioPlayerTest imports. Tests seed the vault with hidden(), which writes a file into
 * StorageUtils.audioFolder and an index row mapping its name to an original relative path. They
 * then open the locker through openMusicLocker, which grants permissions, presets a preference and
 * taps the home screen's audio button. Rows are found by laying the RecyclerView out at a fixed
 * size and matching each row's name label. Much of the locker's work runs on background threads,
 * so waitFor polls a condition while advancing the main looper. Tests then check vault files,
 * index rows, restored public files and the fake MediaStore.
 */
package ph.zennolix.calculatorvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import cn.pedant.SweetAlert.SweetAlertDialog;

import ph.zennolix.calculatorvault.Audio.AudioItem;
import ph.zennolix.calculatorvault.activity.MainActivity;
import ph.zennolix.calculatorvault.document.AudioFragment;
import ph.zennolix.calculatorvault.document.HomeFragment;
import ph.zennolix.calculatorvault.testing.FakeMediaStore;
import ph.zennolix.calculatorvault.testing.Ui;
import ph.zennolix.calculatorvault.widget.ImageStore;

/** The Music Locker's list: folders, selection, restore and delete (the import is in AudioPickerTest). */
@RunWith(RobolectricTestRunner.class)
public class MusicLockerTest {

    @Test
    public void aSelectedTrackIsRestoredToWhereItCameFrom() throws Exception {
        // Installed before the track is hidden and the locker opens, so the MediaStore entry that
        // restore inserts is captured by this fake.
        FakeMediaStore store = FakeMediaStore.install();
        File one = hidden("one.mp3", "Music/one.mp3");
        File two = hidden("two.mp3", "Music/two.mp3");
        MainActivity main = openMusicLocker();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // The long press selects the row, and the 500 ms idle lets the selection UI settle before
        // its button is used.
        row(list, "one.mp3").performLongClick();
        idle(500);
        // With one track selected, the confirmed action of this button moves the track back to its
        // public path, as the assertions below show.
        main.findViewById(R.id.btn_delete_file).performClick();
        confirmLatestDialog();
        ImageDatabaseHelper index = new ImageDatabaseHelper(main);
        // Removing the file and removing the index row both finish off the main thread, so both
        // are awaited before any assertion.
        waitFor(() -> !one.exists() && index.getRealPath("one.mp3") == null);

        assertEquals("one.mp3", read(publicFile("Music/one.mp3")));
        // Exactly one audio entry: only the selected track was restored, and two.mp3 keeps both
        // its vault file and its index row.
        assertEquals(1, store.paths("audio").size());
        assertTrue(two.exists());
        assertEquals("Music/two.mp3", index.getRealPath("two.mp3"));
    }

    @Test
    public void selectAllThenDeleteEmptiesTheLocker() throws Exception {
        File one = hidden("one.mp3", "Music/one.mp3");
        File two = hidden("two.mp3", "Music/two.mp3");
        MainActivity main = openMusicLocker();
        MainActivity.unlockLayout.performClick();
        main.findViewById(R.id.btn_select_file).performClick();
        // The delete tap waits until the select button reports enabled again.
        waitFor(() -> main.findViewById(R.id.btn_select_file).isEnabled());
        main.findViewById(R.id.btn_delete).performClick();
        confirmLatestDialog();
        // The empty-state view becoming visible is the signal that the delete has finished for
        // every track.
        waitFor(() -> main.findViewById(R.id.emt_images).getVisibility() == View.VISIBLE);

        assertFalse(one.exists());
        assertFalse(two.exists());
        ImageDatabaseHelper index = new ImageDatabaseHelper(main);
        assertNull(index.getRealPath("one.mp3"));
        assertNull(index.getRealPath("two.mp3"));
    }

    /** A folder made in an empty locker opens on a tap, and tracks picked inside it land in it. */
    @Test
    public void aNewFolderOpensTakesPickedTracksAndBackGoesUpThenHome() throws Exception {
        MainActivity main = openMusicLocker();
        // The typed name "beats" yields a directory named "Beats", so the folder name is
        // capitalised on creation.
        MainActivity.addFolderLayout.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText("beats");
        dialog.findViewById(R.id.button3).performClick();
        File folder = new File(StorageUtils.audioFolder, "Beats");
        assertTrue(folder.isDirectory());

        RecyclerView list = main.findViewById(R.id.recyclerView);
        row(list, "Beats").performClick();
        AudioFragment locker = (AudioFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame);
        // A newly made folder holds nothing, so the empty view appears once it is open, and
        // currentPath then points into it.
        waitFor(() -> main.findViewById(R.id.emt_images).getVisibility() == View.VISIBLE);
        assertEquals(folder.getAbsolutePath(), locker.currentPath);
        // Stands in for the picker's result: a MediaStore entry for one.mp3 plus a matching
        // AudioItem in the static ImageStore.audios list. Request code 123 with RESULT_OK then
        // starts the import into the open folder.
        Uri track = FakeMediaStore.install().add("audio", "Music", "one.mp3", "audio/mpeg", new byte[]{1});
        ImageStore.audios = new ArrayList<>(Arrays.asList(new AudioItem(ContentUris.parseId(track), "one.mp3",
                publicFile("Music/one.mp3").getAbsolutePath(), "", 1000, false, true, true)));
        locker.onActivityResult(123, Activity.RESULT_OK, new Intent());
        waitFor(() -> new File(folder, "one.mp3").exists());

        // The first back goes up to the locker root, where Beats is listed and the imported track
        // is not. The second back leaves the locker for HomeFragment.
        main.onBackPressed();
        waitFor(() -> row(list, "Beats") != null);
        assertNull(row(list, "one.mp3"));
        assertEquals(StorageUtils.audioFolder.getAbsolutePath(), locker.currentPath);
        main.onBackPressed();
        idle(100);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof HomeFragment);
    }

    // ---- shared by the music tests ----

    /** Opens the vault as the app does and taps Music on the home screen; waits for the list. */
    static MainActivity openMusicLocker() {
        // Granted on the shadow application up front, so the locker's permission checks pass
        // without any request dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.CAMERA);
        // commit() writes synchronously, so the value is in place before the activity below is
        // built and reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isImpFirst", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        main.findViewById(R.id.lay_audio).performClick();
        // Gives the fragment switch and its first load time to run; the adapter may still be
        // attached later by a background task, hence the wait.
        idle(500);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null);
        return main;
    }

    /** A track already hidden: the vault file and its index row, as an import leaves them. */
    static File hidden(String name, String originalPath) throws Exception {
        // The instance is thrown away; the construction runs before the static audioFolder is read
        // below.
        new StorageUtils(RuntimeEnvironment.getApplication());
        File file = new File(StorageUtils.audioFolder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Each file holds its own name as bytes, so a later read shows which file ended up
            // where.
            out.write(name.getBytes());
        }
        new ImageDatabaseHelper(RuntimeEnvironment.getApplication()).insertImage(name, originalPath, "audio/* ", "1");
        return file;
    }

    /** The row of a list that shows this name, laid out; null when there is none. */
    static View row(RecyclerView list, String name) {
        // The 50 ms idle lets pending adapter updates land. Measuring at 480x4000 then makes rows
        // exist as children. Only laid-out children are searched, so a row below 4000 px would
        // read as missing.
        idle(50);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Every child is assumed to have a tv_name TextView; a child without one would throw
            // here.
            if (name.equals(((TextView) child.findViewById(R.id.tv_name)).getText().toString())) {
                return child;
            }
        }
        return null;
    }

    static void confirmLatestDialog() {
        // Presses confirm on the most recently created dialog, so a dialog must have been opened
        // first or this call fails.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }

    static File publicFile(String relativePath) {
        // The external storage root plus a relative path, the same form as the original paths kept
        // in index rows.
        return new File(Environment.getExternalStorageDirectory(), relativePath);
    }

    static String read(File file) throws Exception {
        // Decodes with the platform default charset, the same one hidden() used in getBytes.
        return new String(Files.readAllBytes(file.toPath()));
    }

    static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs everything that becomes due;
        // idle(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Background tasks run on real threads: idles the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // A 5 s wall-clock deadline. Each round first advances the looper 10 ms, so callbacks
        // posted by worker threads run, then checks the condition, then sleeps 10 ms so those
        // threads make progress. On timeout it throws an AssertionError, which fails the test.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle(10);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void aLongPressWithAFingerSelectsTheTrackAndKeepsItSelected() throws Exception {
        hidden("one.mp3", "Music/one.mp3");
        MainActivity main = openMusicLocker();
        // As in DocumentLockerTest: the row's change fade, which ends at once here, is not run.
        ((RecyclerView) main.findViewById(R.id.recyclerView)).setItemAnimator(null);
        Ui.longPress(row(main.findViewById(R.id.recyclerView), "one.mp3"));
        idle(100);
        // The long press must select the first entry in the fragment's static audioItems list and
        // start no activity.
        assertTrue(AudioFragment.audioItems.get(0).isSelected());
        assertNull("selecting, not playing", shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aFileThePlayerCannotReadIsListedWithTheTracks() throws Exception {
        File notes = hidden("notes.txt", "Documents/notes.txt");
        hidden("one.mp3", "Music/one.mp3");
        // What a device's retriever does with a file that holds no audio.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(notes.getAbsolutePath()),
                new RuntimeException("setDataSource failed: status = 0x80000000"));
        MainActivity main = openMusicLocker();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Metadata fails for notes.txt, yet it must still be listed next to the real track.
        assertTrue(row(list, "notes.txt") != null);
        assertTrue(row(list, "one.mp3") != null);
    }

    @Test
    public void aPickedTrackThatCannotBeReadIsSkippedAndTheOthersAreImported() throws Exception {
        // gone.mp3 gets a MediaStore entry but, at the next step, no file, so its import cannot
        // read any bytes.
        FakeMediaStore store = FakeMediaStore.install();
        Uri gone = store.add("audio", "Music", "gone.mp3", "audio/mpeg", new byte[]{1});
        Uri two = store.add("audio", "Music", "two.mp3", "audio/mpeg", new byte[]{2});
        // gone.mp3 was removed by another app without the media index hearing of it.
        publicFile("Music/gone.mp3").delete();
        MainActivity main = openMusicLocker();
        AudioFragment locker = (AudioFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame);
        ImageStore.audios = new ArrayList<>(Arrays.asList(
                new AudioItem(ContentUris.parseId(gone), "gone.mp3", publicFile("Music/gone.mp3").getAbsolutePath(), "", 1000, false, true, true),
                new AudioItem(ContentUris.parseId(two), "two.mp3", publicFile("Music/two.mp3").getAbsolutePath(), "", 1000, false, true, true)));
        locker.onActivityResult(123, Activity.RESULT_OK, new Intent());
        // Both conditions are awaited: two.mp3 copied into the vault, and the public-delete dialog
        // shown, matched by its exact title.
        waitFor(() -> new File(StorageUtils.audioFolder, "two.mp3").exists()
                && "Delete File from public directory!".equals(((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText()));
        confirmLatestDialog();

        // Only two.mp3's URI is put into the delete request. gone.mp3 leaves neither a vault file
        // nor an index row.
        assertEquals(Arrays.asList(two), store.requestedDeletes());
        assertFalse(new File(StorageUtils.audioFolder, "gone.mp3").exists());
        assertNull(new ImageDatabaseHelper(main).getRealPath("gone.mp3"));
        // endsWith is used, so the stored original path may carry a leading root before
        // Music/two.mp3.
        assertTrue(new ImageDatabaseHelper(main).getRealPath("two.mp3").endsWith("Music/two.mp3"));
    }
}
