/*
 * Tests that drive the photo viewer under Robolectric. Each test taps a tile of the locker's grid,
 * takes the intent the main activity started, builds the viewer activity from it, and then checks
 * the file name label and the pager position. The helpers view and leave bracket each viewer
 * session. view opens the tapped tile, and leave returns to the grid, pausing and resuming the
 * main activity and waiting for its list to reload. The tests cover swiping and the next button,
 * deleting and restoring through a confirm dialog, sharing through the FileProvider, a restore
 * that fails, and a slideshow stopped by destroying the viewer.
 */
package ph.zennolix.calculatorvault.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ph.zennolix.calculatorvault.document.PhotoLockerTest.confirm;
import static ph.zennolix.calculatorvault.document.PhotoLockerTest.grid;
import static ph.zennolix.calculatorvault.document.PhotoLockerTest.idle;
import static ph.zennolix.calculatorvault.document.PhotoLockerTest.index;
import static ph.zennolix.calculatorvault.document.PhotoLockerTest.openLocker;
import static ph.zennolix.calculatorvault.document.PhotoLockerTest.publicFile;
import static ph.zennolix.calculatorvault.document.PhotoLockerTest.sweetAlert;
import static ph.zennolix.calculatorvault.document.PhotoLockerTest.tapFolder;
import static ph.zennolix.calculatorvault.document.PhotoLockerTest.tile;
import static ph.zennolix.calculatorvault.document.PhotoLockerTest.vaultWith;
import static ph.zennolix.calculatorvault.document.PhotoLockerTest.waitFor;
import static ph.zennolix.calculatorvault.document.PhotoLockerTest.waitForLoad;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.activity.ImagePreviewActivity;
import ph.zennolix.calculatorvault.activity.MainActivity;
import ph.zennolix.calculatorvault.testing.FakeMediaStore;
import ph.zennolix.calculatorvault.testing.Ui;

/** The photo viewer, opened from a tile of the locker's grid. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {

    /**
     * JUnit runs this after every test, including ones that fail, so each test starts without the
     * previous test's provider roots.
     */
    @After
    public void dropFileProviderRoots() throws Exception {
        Ui.forgetFileProviderRoots();
    }

    /**
     * position is the grid's adapter position, and folders count in it. The intent must target
     * ImagePreviewActivity; setup() takes the viewer through create, start and resume, and idle()
     * then runs the work it posted while loading.
     */
    static ImagePreviewActivity view(ActivityController<MainActivity> main, int position) {
        tile(main, position).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), intent.getComponent().getClassName());
        ImagePreviewActivity viewer = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
        idle();
        return viewer;
    }

    /** Back to the grid: the locker resumes and lists its folder again. */
    static void leave(ActivityController<MainActivity> main, ImagePreviewActivity viewer) {
        // Delete and restore finish the viewer on their own, so back is clicked only when the
        // viewer is still open.
        if (!viewer.isFinishing()) {
            viewer.findViewById(R.id.btnBack).performClick();
        }
        // This is taken before the pause and resume, so waitForLoad receives the adapter from
        // before the reload.
        RecyclerView.Adapter<?> before = grid(main).getAdapter();
        // The viewer was built as a separate controller, so its finishing does not move the main
        // activity's lifecycle; the pause and resume are done by hand here.
        main.pause().resume();
        waitForLoad(main, before);
    }

    static String shown(ImagePreviewActivity viewer) {
        return ((TextView) viewer.findViewById(R.id.txtImgName)).getText().toString();
    }

    static ViewPager pager(ImagePreviewActivity viewer) {
        return viewer.findViewById(R.id.view_pager);
    }

    /**
     * The pager holds only photos (c, b, a), while the grid also shows Trip. Grid position 2
     * (b.jpg) therefore maps to pager index 1.
     */
    @Test
    public void opensOnTheTappedPhotoAndSwipesThroughTheFolder() throws Exception {
        new File(vaultWith("a.jpg", "b.jpg", "c.jpg"), "Trip").mkdir();
        ActivityController<MainActivity> main = openLocker();   // Trip, c, b, a
        ImagePreviewActivity viewer = view(main, 2);
        assertEquals("b.jpg", shown(viewer));
        assertEquals(1, pager(viewer).getCurrentItem());

        ViewPager pager = pager(viewer);
        pager.beginFakeDrag();
        // A negative drag of 70% of the pager width is past the paging threshold, so the pager
        // settles one page later, on index 2 (a.jpg).
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("a.jpg", shown(viewer));
        leave(main, viewer);

        // Grid position 1 is c.jpg, which is pager index 0, and btnNext moves the pager to index
        // 1.
        viewer = view(main, 1);
        assertEquals("c.jpg", shown(viewer));
        viewer.findViewById(R.id.btnNext).performClick();
        assertEquals(1, pager(viewer).getCurrentItem());
        assertEquals("b.jpg", shown(viewer));
    }

    @Test
    public void deletesAndRestoresTheShownPhoto() throws Exception {
        FakeMediaStore.install();
        File imgs = vaultWith("a.jpg", "b.jpg");
        // Each photo gets an index row that maps it to a public path. A restore later uses that
        // mapping, and a delete must remove the row.
        index().insertImage("a.jpg", "DCIM/Camera/a.jpg", "image/* ", "1");
        index().insertImage("b.jpg", "DCIM/Camera/b.jpg", "image/* ", "1");
        ActivityController<MainActivity> main = openLocker();

        // The grid lists b.jpg before a.jpg, so position 0 opens b.jpg.
        ImagePreviewActivity viewer = view(main, 0);
        viewer.findViewById(R.id.btnDelete).performClick();
        confirm(sweetAlert());
        // The work after the confirm does not finish within the click, so the test waits for the
        // viewer to close itself.
        waitFor(viewer::isFinishing);
        assertFalse(new File(imgs, "b.jpg").exists());
        assertNull(index().getRealPath("b.jpg"));
        leave(main, viewer);
        // Only a.jpg is left after the reload, so a.jpg is again at position 0 below.
        assertEquals(1, grid(main).getAdapter().getItemCount());

        viewer = view(main, 0);
        assertEquals("a.jpg", shown(viewer));
        viewer.findViewById(R.id.btnRestore).performClick();
        confirm(sweetAlert());
        waitFor(viewer::isFinishing);
        assertEquals("photo a.jpg", new String(Files.readAllBytes(publicFile("DCIM/Camera/a.jpg").toPath())));
        // A successful restore leaves a public copy at the indexed path and removes both the vault
        // file and its index row.
        assertFalse(new File(imgs, "a.jpg").exists());
        assertNull(index().getRealPath("a.jpg"));
    }

    @Test
    public void sharesTheShownPhotoOfASubfolderThroughTheFileProvider() throws Exception {
        // vaultWith() is called with no names, so the only photo sits in the Trip subfolder.
        // tapFolder opens Trip before the tile is viewed.
        File trip = new File(vaultWith(), "Trip");
        trip.mkdir();
        Files.write(new File(trip, "a.jpg").toPath(), "photo a".getBytes());
        ActivityController<MainActivity> main = openLocker();
        tapFolder(main, 0);
        ImagePreviewActivity viewer = view(main, 0);

        viewer.findViewById(R.id.btnShare).performClick();
        // The share button starts a chooser whose EXTRA_INTENT is the ACTION_SEND. Its stream must
        // equal the content URI that FileProvider builds for the same file under the app's
        // provider authority.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(FileProvider.getUriForFile(viewer, "ph.zennolix.calculatorvault.provider", new File(trip, "a.jpg")),
                (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aRestoreThatFailsSaysSoAndKeepsThePhoto() throws Exception {
        FakeMediaStore.install();
        // Unlike the delete-and-restore test, no index row is inserted for a.jpg before the
        // restore.
        File imgs = vaultWith("a.jpg");
        ActivityController<MainActivity> main = openLocker();
        ImagePreviewActivity viewer = view(main, 0);
        viewer.findViewById(R.id.btnRestore).performClick();
        SweetAlertDialog dialog = sweetAlert();
        confirm(dialog);
        // The wait ends on either outcome, so the assertions below decide the result rather than a
        // timeout.
        waitFor(() -> viewer.isFinishing() || dialog.getAlerType() == SweetAlertDialog.ERROR_TYPE);
        assertFalse(viewer.isFinishing());
        assertEquals(SweetAlertDialog.ERROR_TYPE, dialog.getAlerType());
        assertTrue(new File(imgs, "a.jpg").exists());
    }

    @Test
    public void aSlideshowStopsWhenTheViewerIsDestroyed() throws Exception {
        vaultWith("a.jpg", "b.jpg");
        // The interval preference is written before the locker opens, so the viewer sees it when
        // it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("interval", 1).commit();
        ActivityController<MainActivity> main = openLocker();
        tile(main, 0).performClick();
        // The controller is kept, rather than only the activity, so the test can drive the viewer
        // to destroy.
        ActivityController<ImagePreviewActivity> viewer = Robolectric.buildActivity(ImagePreviewActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        idle();
        viewer.get().findViewById(R.id.btnPlay).performClick();
        viewer.pause().stop().destroy();
        // Real time passes, and idle then runs anything posted meanwhile. The label still showing
        // the first photo, b.jpg, means the slideshow never advanced after destroy.
        Thread.sleep(1500);
        idle();
        assertEquals("b.jpg", shown(viewer.get()));
    }
}
