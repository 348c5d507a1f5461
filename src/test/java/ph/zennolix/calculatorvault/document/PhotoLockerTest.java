/*
 * Tests the photo locker, ImageFolderFragment inside MainActivity: creating and entering folders,
 * importing from the media picker, taking a photo with the camera, selecting, deleting and
 * restoring. Here AsyncTasks run on real threads, so waitFor polls the main looper until a
 * condition holds instead of relying on a single idle. vaultWith puts files with increasing
 * timestamps into the images folder. openLocker grants permissions and waits for the first
 * listing, and tile measures the grid so its view holders exist. Results are checked on disk, in
 * ImageDatabaseHelper rows and in FakeMediaStore paths and delete requests.
 */
package ph.zennolix.calculatorvault.document;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ph.zennolix.calculatorvault.ImageDatabaseHelper;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.StorageUtils;
import ph.zennolix.calculatorvault.activity.MainActivity;
import ph.zennolix.calculatorvault.picker.core.MediaPickerActivity;
import ph.zennolix.calculatorvault.picker.model.FileItem;
import ph.zennolix.calculatorvault.testing.FakeMediaStore;
import ph.zennolix.calculatorvault.testing.Ui;

/** The photo locker: folders, import from the device's photos, camera, delete and restore. */
@RunWith(RobolectricTestRunner.class)
public class PhotoLockerTest {

    // ---- shared with PhotoViewerTest ----

    static void idle() {
        // Short 50 ms slices of looper time, so waitFor checks its condition often.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Idles the main looper until the condition holds (AsyncTasks run on real threads). */
    static void waitFor(BooleanSupplier condition) {
        // Gives each wait ten seconds of real time. Every round runs 50 ms of looper time, then
        // sleeps 5 ms so background threads can progress, and the final idle runs callbacks posted
        // just as the condition became true.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle();
    }

    /** The vault as the app makes it, with these files (oldest first) in Imgs. */
    static File vaultWith(String... names) throws Exception {
        // Constructing StorageUtils sets its static folders, so imagesFolder is ready before the
        // files are written.
        new StorageUtils(RuntimeEnvironment.getApplication());
        long time = 1_000_000_000_000L;
        for (String name : names) {
            File file = new File(StorageUtils.imagesFolder, name);
            Files.write(file.toPath(), ("photo " + name).getBytes());
            // Each file is dated 60 seconds after the one before, starting from a fixed base.
            // vaultWith("a.jpg", "b.jpg") makes b.jpg the newer one.
            file.setLastModified(time += 60_000);
        }
        return StorageUtils.imagesFolder;
    }

    @After
    public void dropFileProviderRoots() {
        // Runs after every test, so roots cached by one test do not reach the next.
        Ui.forgetFileProviderRoots();
    }

    /** MainActivity, then Photos on the vault home, as the user opens the locker. */
    static ActivityController<MainActivity> openLocker() throws Exception {
        Ui.forgetFileProviderRoots();
        // The permissions are named one by one, covering both the older storage permissions and
        // the newer per-media ones, plus the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA", "android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.lay_images).performClick();
        // One second of looper time completes the fragment switch. Passing null to waitForLoad
        // accepts any adapter as the first listing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitForLoad(main, null);
        return main;
    }

    static ImageFolderFragment locker(ActivityController<MainActivity> main) {
        // The cast assumes the locker is the fragment in R.id.frame. After leaving it,
        // HomeFragment is there instead.
        return (ImageFolderFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** Waits for the folder listing that replaces the grid's adapter. */
    static void waitForLoad(ActivityController<MainActivity> main, RecyclerView.Adapter<?> before) {
        // Each listing installs a new adapter object, so waiting for one that differs from the
        // adapter seen before the action means the new listing has arrived.
        waitFor(() -> locker(main) != null && locker(main).recyclerView != null
                && locker(main).recyclerView.getAdapter() != null && locker(main).recyclerView.getAdapter() != before);
    }

    static RecyclerView grid(ActivityController<MainActivity> main) {
        return locker(main).recyclerView;
    }

    static View tile(ActivityController<MainActivity> main, int position) {
        return tile(grid(main), position);
    }

    static View tile(RecyclerView list, int position) {
        // Robolectric lays out nothing until asked, so the list is measured and laid out at 480 by
        // 800. A position outside what fits leaves no view holder and fails with
        // NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void tapFolder(ActivityController<MainActivity> main, int position) {
        // The adapter is captured before the tap, so waitForLoad can tell the folder's listing
        // from the one already shown.
        RecyclerView.Adapter<?> before = grid(main).getAdapter();
        tile(main, position).performClick();
        waitForLoad(main, before);
    }

    static SweetAlertDialog sweetAlert() {
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    static void confirm(SweetAlertDialog dialog) {
        // Unlike DocumentLockerTest.confirm, this does not idle. Callers follow it with waitFor,
        // because the work runs on other threads.
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }

    static ImageDatabaseHelper index() {
        // A new helper each call, so every check reads the rows as they are now.
        return new ImageDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    static File publicFile(String relativePath) {
        return new File(Environment.getExternalStorageDirectory(), relativePath);
    }

    // ---- tests ----

    @Test
    public void foldersAreCreatedOpenedAndLeft() throws Exception {
        File imgs = vaultWith();
        ActivityController<MainActivity> main = openLocker();
        MainActivity.addFolderLayout.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText("trip");
        // The typed "trip" is saved as "Trip". The dialog then closes and the grid shows the new
        // folder as its first tile.
        dialog.findViewById(R.id.button3).performClick();
        idle();

        assertTrue(new File(imgs, "Trip").isDirectory());
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, grid(main).getVisibility());
        assertEquals("Trip", ((TextView) tile(main, 0).findViewById(R.id.image_name)).getText().toString());

        // Entering Trip changes currentPath and lists an empty folder.
        tapFolder(main, 0);
        assertEquals(new File(imgs, "Trip").getAbsolutePath(), locker(main).currentPath);
        assertEquals(0, grid(main).getAdapter().getItemCount());

        RecyclerView.Adapter<?> before = grid(main).getAdapter();
        // Back from Trip lists the root again, with its one folder. A second back leaves the
        // locker for HomeFragment.
        main.get().onBackPressed();
        waitForLoad(main, before);
        assertEquals(imgs.getAbsolutePath(), locker(main).currentPath);
        assertEquals(1, grid(main).getAdapter().getItemCount());

        main.get().onBackPressed();
        idle();
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.frame) instanceof HomeFragment);
    }

    @Test
    public void aFolderNameIsRefusedWhenEmptyOrTaken() throws Exception {
        File imgs = vaultWith();
        new File(imgs, "Trip").mkdir();
        ActivityController<MainActivity> main = openLocker();
        MainActivity.addFolderLayout.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();

        // An empty name is refused with a toast.
        dialog.findViewById(R.id.button3).performClick();
        assertEquals("Please Enter Any Name", ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.editText1)).setText("trip");
        // "trip" is refused because, once its first letter is upper-cased, it names the existing
        // Trip. The dialog stays open, and no new folder is added.
        dialog.findViewById(R.id.button3).performClick();
        assertEquals("Error!! Directory already exists.", ShadowToast.getTextOfLatestToast());

        assertTrue(dialog.isShowing());
        assertArrayEquals(new String[]{"Trip"}, imgs.list());
        assertEquals(1, grid(main).getAdapter().getItemCount());
    }

    @Test
    public void importsTwoPickedPhotosIntoTheOpenFolder() throws Exception {
        FakeMediaStore media = FakeMediaStore.install();
        // Two photos are put into the fake media store under DCIM/Camera, so the picker shows one
        // album holding both.
        media.add("images", "DCIM/Camera", "a.jpg", "image/jpeg", "photo a".getBytes());
        media.add("images", "DCIM/Camera", "b.jpg", "image/jpeg", "photo b".getBytes());
        File trip = new File(vaultWith(), "Trip");
        trip.mkdir();
        ActivityController<MainActivity> main = openLocker();
        tapFolder(main, 0);
        // The loading dialog's progress bar must use the app's primary color.
        assertEquals(
                locker(main).getResources().getColor(R.color.colorPrimary),
                sweetAlert().getProgressHelper().getBarColor());

        // The gallery button starts MediaPickerActivity for a result. The test builds that
        // activity from the same Intent to act as the user.
        main.get().findViewById(R.id.btnGallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main.get()).getNextStartedActivityForResult();
        ActivityController<MediaPickerActivity> picker = Robolectric.buildActivity(MediaPickerActivity.class, pick.intent).setup();
        RecyclerView albums = picker.get().findViewById(R.id.ef_recycler);
        waitFor(() -> albums.getAdapter().getItemCount() == 1);
        // The first tap opens the album. The next two, on the grid that now lists its photos,
        // select the first and second photo.
        tile(albums, 0).performClick();
        tile(albums, 0).performClick();
        tile(albums, 1).performClick();
        picker.get().findViewById(R.id.ef_done).performClick();
        assertTrue(picker.get().isFinishing());

        // The picker's result Intent is handed back to MainActivity, as the system would do after
        // the picker finishes.
        shadowOf(main.get()).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        waitFor(() -> "Delete File from public directory!".equals(sweetAlert().getTitleText()));
        // Confirming asks the media store to delete both public originals. approveDeleteRequest
        // then plays the user's approval of that request.
        confirm(sweetAlert());
        assertEquals(2, media.requestedDeletes().size());
        media.approveDeleteRequest();

        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            assertEquals("photo " + name.charAt(0), new String(Files.readAllBytes(new File(trip, name).toPath())));
            // Each photo's row keeps its original path relative to external storage, for example
            // "DCIM/Camera/a.jpg".
            assertEquals("DCIM/Camera/" + name, index().getRealPath(name));
            assertFalse(publicFile("DCIM/Camera/" + name).exists());
        }
        assertEquals(2, grid(main).getAdapter().getItemCount());
        assertTrue(media.paths("images").isEmpty());
    }

    @Test
    public void theCameraButtonTakesAPhotoIntoTheVault() throws Exception {
        File imgs = vaultWith();
        ActivityController<MainActivity> main = openLocker();
        main.get().findViewById(R.id.btncamera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is told to write to this Uri. Its last segment must match tmp_image.jpg in
        // the app's folder under Android/data, which is where the test places the shot.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app writes the photo to the file behind that Uri.
        File shot = new File(Environment.getExternalStorageDirectory(), "Android/data/" + main.get().getPackageName() + "/tmp_image.jpg");
        assertEquals(Uri.fromFile(shot).getLastPathSegment(), output.getLastPathSegment());
        // A real JPEG is written, as a camera app would write one.
        Files.write(shot.toPath(), jpeg());

        shadowOf(main.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor(() -> imgs.list().length == 1);
        waitFor(() -> !sweetAlert().isShowing());

        String name = imgs.list()[0];
        // The captured photo is renamed "Image-" followed by digits, with the .jpg extension.
        assertTrue(name.matches("Image-\\d+\\.jpg"));
        // Unlike picked photos, a camera photo's row holds an absolute path in the public
        // DCIM/Camera folder.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/" + name,
                index().getRealPath(name));
        assertEquals(1, grid(main).getAdapter().getItemCount());
    }

    static byte[] jpeg() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // A 40 by 30 RGB image encoded as JPEG. It is never painted, so every pixel is black.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void aLongPressSelectsThenSelectAllAndDeleteEmptyTheFolder() throws Exception {
        File imgs = vaultWith("a.jpg", "b.jpg");
        index().insertImage("a.jpg", "DCIM/Camera/a.jpg", "image/* ", "1");
        index().insertImage("b.jpg", "DCIM/Camera/b.jpg", "image/* ", "1");
        ActivityController<MainActivity> main = openLocker();
        tile(main, 0).performLongClick();
        // After the long press, the check view is visible on tile 1 as well, not only on the
        // pressed tile.
        assertEquals(View.VISIBLE, tile(main, 1).findViewById(R.id.image_checked).getVisibility());

        View selectAll = main.get().findViewById(R.id.btn_select_file);
        selectAll.performClick();
        // Select-all runs in the background. Delete is pressed only once the button is enabled
        // again.
        waitFor(selectAll::isEnabled);
        main.get().findViewById(R.id.btn_delete).performClick();
        confirm(sweetAlert());
        // Deleting removes the files and their rows. Once the folder is empty, the grid is hidden
        // and the empty-state view is shown.
        waitFor(() -> imgs.list().length == 0);
        waitFor(() -> grid(main).getVisibility() == View.GONE);

        assertNull(index().getRealPath("a.jpg"));
        assertNull(index().getRealPath("b.jpg"));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.emt_images).getVisibility());
    }

    @Test
    public void restoreSelectedPutsThePhotoBackAtItsOriginalPath() throws Exception {
        FakeMediaStore media = FakeMediaStore.install();
        File imgs = vaultWith("a.jpg");
        // The row's relative path tells restore where to write: external/DCIM/Camera/a.jpg.
        index().insertImage("a.jpg", "DCIM/Camera/a.jpg", "image/* ", "1");
        ActivityController<MainActivity> main = openLocker();
        tile(main, 0).performLongClick();
        main.get().findViewById(R.id.btn_restore_file).performClick();
        confirm(sweetAlert());
        waitFor(() -> imgs.list().length == 0);
        waitFor(() -> !locker(main).selectionMode);

        assertEquals("photo a.jpg", new String(Files.readAllBytes(publicFile("DCIM/Camera/a.jpg").toPath())));
        // The restored photo is registered in the images collection under its absolute path, and
        // its row is removed.
        assertEquals(Arrays.asList(publicFile("DCIM/Camera/a.jpg").getAbsolutePath()), media.paths("images"));
        assertNull(index().getRealPath("a.jpg"));
        assertEquals(0, grid(main).getAdapter().getItemCount());
    }

    @Test
    public void restoreWithoutAnIndexRow() throws Exception {
        FakeMediaStore media = FakeMediaStore.install();
        File imgs = vaultWith("a.jpg", "b.jpg");
        ActivityController<MainActivity> main = openLocker();
        // Below Android 11 the public original is removed by deleteFilesLegacy: the vault's row stays.
        index().insertImage("a.jpg", "DCIM/Camera/a.jpg", "image/* ", "1");
        publicFile("DCIM/Camera").mkdirs();
        Files.write(publicFile("DCIM/Camera/a.jpg").toPath(), new byte[1]);
        // deleteFilesLegacy is called directly with a FileItem for the public copy. This removes
        // that file and leaves a.jpg's vault row in place.
        locker(main).deleteFilesLegacy(new ArrayList<>(Arrays.asList(
                new FileItem(publicFile("DCIM/Camera/a.jpg").getAbsolutePath(), "a.jpg", true, false, null))));
        assertFalse(publicFile("DCIM/Camera/a.jpg").exists());
        assertEquals("DCIM/Camera/a.jpg", index().getRealPath("a.jpg"));

        // b.jpg has no row: restoring it drops it from the vault and publishes nothing.
        tile(main, 0).performLongClick();
        // b.jpg was given the later timestamp, and tile 0 is expected to be b.jpg, so the grid
        // lists the newest photo first.
        main.get().findViewById(R.id.btn_restore_file).performClick();
        confirm(sweetAlert());
        waitFor(() -> !new File(imgs, "b.jpg").exists());
        waitFor(() -> !locker(main).selectionMode);
        // a.jpg is not selected and stays in the vault. Nothing reaches the media store, because
        // b.jpg had no original path to restore to.
        assertTrue(new File(imgs, "a.jpg").exists());
        assertTrue(media.paths("images").isEmpty());
    }

    @Test
    public void aRestoreThatCannotBeWrittenKeepsThePhotoInTheVault() throws Exception {
        FakeMediaStore.install();
        File imgs = vaultWith("a.jpg");
        index().insertImage("a.jpg", "DCIM/Camera/a.jpg", "image/* ", "1");
        // A file named Camera stands where the original folder was, so the photo cannot be written back.
        publicFile("DCIM").mkdirs();
        // Because a regular file named Camera blocks the folder path, writing DCIM/Camera/a.jpg
        // fails.
        Files.write(publicFile("DCIM/Camera").toPath(), new byte[1]);
        ActivityController<MainActivity> main = openLocker();
        tile(main, 0).performLongClick();
        main.get().findViewById(R.id.btn_restore_file).performClick();
        confirm(sweetAlert());
        waitFor(() -> !locker(main).selectionMode);

        // The failed restore leaves the photo's bytes, its row and its tile as they were.
        assertEquals("photo a.jpg", new String(Files.readAllBytes(new File(imgs, "a.jpg").toPath())));
        assertEquals("DCIM/Camera/a.jpg", index().getRealPath("a.jpg"));
        assertEquals(1, grid(main).getAdapter().getItemCount());
    }

    @Test
    public void aLongPressWithAFingerSelectsThePhotoAndKeepsItSelected() throws Exception {
        vaultWith("a.jpg");
        ActivityController<MainActivity> main = openLocker();
        // A touch-driven long press must turn on selectionMode and select exactly one item in the
        // static folderAdapter without opening the photo.
        Ui.longPress(tile(main, 0));
        idle();
        assertTrue(locker(main).selectionMode);
        assertEquals(1, ImageFolderFragment.folderAdapter.getSelectedItems().size());
        assertNull("selecting, not opening", shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void aPickedPhotoThatCannotBeReadIsSkippedAndTheOthersAreImported() throws Exception {
        FakeMediaStore media = FakeMediaStore.install();
        Uri a = media.add("images", "DCIM/Camera", "a.jpg", "image/jpeg", "photo a".getBytes());
        Uri b = media.add("images", "DCIM/Camera", "b.jpg", "image/jpeg", "photo b".getBytes());
        // a.jpg was removed by another app without the media index hearing of it.
        publicFile("DCIM/Camera/a.jpg").delete();
        File imgs = vaultWith();
        ActivityController<MainActivity> main = openLocker();

        // The picker's answer for a.jpg and b.jpg, in that order.
        Intent picked = new Intent()
                .putExtra("paths", new String[]{publicFile("DCIM/Camera/a.jpg").getAbsolutePath(), publicFile("DCIM/Camera/b.jpg").getAbsolutePath()})
                .putExtra("names", new String[]{"a.jpg", "b.jpg"})
                .putParcelableArrayListExtra("uris", new ArrayList<>(Arrays.asList(a, b)));
        // Delivers the picker's answer straight to the fragment. The paths, names and uris arrays
        // are parallel, with index 0 for a.jpg and 1 for b.jpg.
        locker(main).onActivityResult(2000, Activity.RESULT_OK, picked);
        waitFor(() -> "Delete File from public directory!".equals(sweetAlert().getTitleText()));
        confirm(sweetAlert());

        // Only b.jpg, which was imported, is put up for deletion. a.jpg is skipped: it gets no
        // vault file and no row, and the grid shows one tile.
        assertEquals(Arrays.asList(b), media.requestedDeletes());
        media.approveDeleteRequest();
        assertEquals("photo b", new String(Files.readAllBytes(new File(imgs, "b.jpg").toPath())));
        assertFalse(new File(imgs, "a.jpg").exists());
        assertNull(index().getRealPath("a.jpg"));
        assertEquals(1, grid(main).getAdapter().getItemCount());
    }
}
