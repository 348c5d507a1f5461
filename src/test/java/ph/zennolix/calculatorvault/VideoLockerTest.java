/*
 * Robolectric tests of the video locker from import through playback, share, delete and restore.
 * Before each test, two videos with distinct contents A and B are put into a fake MediaStore and
 * permissions are granted. The main activity is then built and its Videos button tapped, and the
 * grid and the index are kept in fields. importBoth drives the real picker activity and hands its
 * result back to the main activity, so each later test starts from two imported videos. openPlayer
 * taps the first tile and builds the activity the fragment asked for. This file's waitFor runs all
 * due looper work each round with a 10 s deadline, while MusicLockerTest's version advances the
 * clock.
 */
package ph.zennolix.calculatorvault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ph.zennolix.calculatorvault.activity.MainActivity;
import ph.zennolix.calculatorvault.activity.VideoPreviewActivity;
import ph.zennolix.calculatorvault.document.VideoFragment;
import ph.zennolix.calculatorvault.picker.core.MediaPickerActivity;
import ph.zennolix.calculatorvault.testing.FakeMediaStore;
import ph.zennolix.calculatorvault.widget.ImageStore;
import ph.zennolix.calculatorvault.testing.Ui;

/** The Video Locker: Home's Videos button, import from the MediaStore, the grid, the player. */
@RunWith(RobolectricTestRunner.class)
public class VideoLockerTest {
    /**
     * Distinct contents, so a byte comparison shows which video ended up where.
     */
    static final byte[] A = "video a".getBytes();
    static final byte[] B = "video b".getBytes();
    FakeMediaStore media;
    ActivityController<MainActivity> main;
    RecyclerView grid;
    ImageDatabaseHelper index;

    @Before
    public void openLocker() throws Exception {
        Ui.forgetFileProviderRoots();
        media = FakeMediaStore.install();
        media.add("video", "Movies", "a.mp4", "video/mp4", A);
        media.add("video", "Movies", "b.mp4", "video/mp4", B);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.CAMERA");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.lay_video).performClick();
        // One second of looper time for the fragment switch and its first load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        grid = (RecyclerView) main.get().findViewById(R.id.recyclerView);
        waitFor(() -> grid.getAdapter() != null);
        index = new ImageDatabaseHelper(main.get());
    }

    /** Picks both videos in the picker, lets the import run and allows Android's delete request. */
    void importBoth() {
        main.get().findViewById(R.id.btnaddvideo).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, request.intent).setup().get();
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.ef_recycler);
        // The picker list first holds a single entry. The three taps that follow open it and pick
        // both videos, and done returns the picked videos as the activity result.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        tap(list, 0);
        tap(list, 0);
        tap(list, 1);
        picker.findViewById(R.id.ef_done).performClick();
        // Robolectric does not deliver activity results by itself, so the picker's result code and
        // intent are passed to the main activity with the original request intent.
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The import is done when the grid shows two tiles and the public-delete dialog is up.
        // Confirming it makes a delete request on the fake store, and approving that request must
        // report both videos deleted.
        waitFor(() -> grid.getAdapter().getItemCount() == 2 && "Delete File from public directory!".equals(dialogTitle()));
        confirm();
        assertEquals(2, media.approveDeleteRequest());
    }

    @Test
    public void importsTwoVideosIntoTheVaultAndListsThemWithTheBadge() throws Exception {
        importBoth();
        File vault = StorageUtils.videosFolder;
        assertArrayEquals(A, Files.readAllBytes(new File(vault, "a.mp4").toPath()));
        assertArrayEquals(B, Files.readAllBytes(new File(vault, "b.mp4").toPath()));
        assertEquals("Movies/a.mp4", index.getRealPath("a.mp4"));
        assertEquals("Movies/b.mp4", index.getRealPath("b.mp4"));
        // Once the request is approved, the public copies are gone and the vault holds the only
        // copies.
        assertTrue(media.paths("video").isEmpty());
        assertFalse(original("a.mp4").exists());
        layOut(grid);
        // layOut is needed so view holders exist; the video badge must show on the first tile.
        assertEquals(View.VISIBLE, grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.is_video).getVisibility());
    }

    @Test
    public void aTapPlaysTheVideoAndShareHandsItOnThroughTheFileProvider() throws Exception {
        importBoth();
        VideoPreviewActivity player = openPlayer();
        // The tile tapped first need not be a.mp4, so the name is read from the selection the tap
        // set.
        String name = ImageStore.selectedVideo.getName();
        VideoView video = (VideoView) player.findViewById(R.id.videoview);
        assertEquals(new File(StorageUtils.videosFolder, name).getAbsolutePath(), shadowOf(video).getVideoPath());
        assertEquals(name, ((TextView) player.findViewById(R.id.txtVideoName)).getText().toString());
        player.findViewById(R.id.btnPlay).performClick();
        assertTrue(video.isPlaying());
        player.findViewById(R.id.btnShare).performClick();
        // Tapping share pauses the playing video before the chooser opens.
        assertFalse(video.isPlaying());

        Intent chooser = shadowOf(player).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        // The stream must be exactly the provider URI for the vault copy, not the public path.
        assertEquals(FileProvider.getUriForFile(player, "ph.zennolix.calculatorvault.provider",
                new File(StorageUtils.videosFolder, name)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteRemovesTheVideoAndItsIndexRow() throws Exception {
        importBoth();
        VideoPreviewActivity player = openPlayer();
        String name = ImageStore.selectedVideo.getName();
        player.findViewById(R.id.btnDelete).performClick();
        confirm();
        waitFor(player::isFinishing);
        assertFalse(new File(StorageUtils.videosFolder, name).exists());
        assertNull(index.getRealPath(name));
        // A pause and resume makes the grid reload, which must drop to one tile, matching the one
        // file left in the vault folder.
        main.pause().resume();
        waitFor(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals(1, StorageUtils.videosFolder.list().length);
    }

    @Test
    public void restorePutsTheVideoBackAtItsOriginalPathAndRefreshesTheGrid() throws Exception {
        importBoth();
        VideoPreviewActivity player = openPlayer();
        String name = ImageStore.selectedVideo.getName();
        player.findViewById(R.id.btnRestore).performClick();
        confirm();
        waitFor(player::isFinishing);
        // The restored bytes must match whichever video was opened.
        assertArrayEquals(name.equals("a.mp4") ? A : B, Files.readAllBytes(original(name).toPath()));
        assertEquals(Arrays.asList(original(name).getAbsolutePath()), media.paths("video"));
        // The fake store's is_pending column must read 0, so the restored entry is published and
        // not left pending.
        try (Cursor c = player.getContentResolver().query(FakeMediaStore.uriFor("video"), new String[]{"is_pending"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
        }
        assertFalse(new File(StorageUtils.videosFolder, name).exists());
        assertNull(index.getRealPath(name));
        // The static adapter already shows one tile right after the player finishes, with no
        // resume needed.
        assertEquals(1, VideoFragment.adapter.getItemCount());
    }

    @Test
    public void restoreWithoutAnIndexRowLeavesTheVideoInTheVault() throws Exception {
        importBoth();
        VideoPreviewActivity player = openPlayer();
        String name = ImageStore.selectedVideo.getName();
        // With the index row removed, restore has no original path. The file must stay in the
        // vault, the store must stay empty, and the grid must keep both tiles.
        index.deleteImage(name);
        player.findViewById(R.id.btnRestore).performClick();
        confirm();
        waitFor(player::isFinishing);
        assertTrue(new File(StorageUtils.videosFolder, name).exists());
        assertTrue(media.paths("video").isEmpty());
        assertEquals(2, VideoFragment.adapter.getItemCount());
    }

    /** Taps the first tile of the grid and starts the player the fragment asks for. */
    VideoPreviewActivity openPlayer() {
        tap(grid, 0);
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(VideoPreviewActivity.class, started).setup().get();
    }

    static File original(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Movies/" + name);
    }

    static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    static void tap(RecyclerView list, int position) {
        layOut(list);
        // A view holder is null unless the list has been laid out, hence layOut first. The idle
        // after the click runs the work the click posted.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when no dialog exists or the latest one is not showing, so polling for a
        // title cannot throw before the dialog appears.
        TextView title = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.title_text);
        return title == null ? null : title.getText().toString();
    }

    /** The confirm button of the dialog on top (SweetAlertDialog). */
    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        // The condition is checked before any idling, so one that is already true returns at once.
        // Each round runs all due looper work without moving the clock, then sleeps 10 ms; after
        // 10 s, fail() throws an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void backWhilePlayingStopsTheProgressUpdates() throws Exception {
        importBoth();
        VideoPreviewActivity player = openPlayer();
        player.findViewById(R.id.btnPlay).performClick();
        player.findViewById(R.id.btnBack).performClick();
        TextView left = (TextView) player.findViewById(R.id.tvLeftSeek);
        // A marker text: if progress updates still ran after back, the second of looper time would
        // overwrite it.
        left.setText("left");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("left", left.getText().toString());
    }
}
