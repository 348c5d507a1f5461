/*
 * Robolectric tests that drive the background chooser from the lock screen and from the app-lock
 * settings, against a local ThemeServer that serves JPEGs from a temp directory. setUp reuses
 * IntruderTest's fixture, then starts a fresh server and publishes its list URL through a system
 * property. tearDown stops the server and clears the property, so each test gets its own server
 * and an empty theme folder. theme() adds a solid-colour JPEG under applock/ in that folder, and
 * assertColor checks a decoded picture against an expected colour. Each test then reads
 * lock_bg.jpg, or the BackGround download folder, from the app's files directory to see what was
 * stored.
 */
package ph.zennolix.calculatorvault.applock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ph.zennolix.calculatorvault.MyApplication;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.activity.CropBgActivity;
import ph.zennolix.calculatorvault.adapter.MediaItem;
import ph.zennolix.calculatorvault.testing.FakeMediaStore;
import ph.zennolix.calculatorvault.themes.ThemeListCallback;
import ph.zennolix.calculatorvault.themes.ThemeListLoader;
import ph.zennolix.calculatorvault.testing.Ui;
import themeserver.ThemeServer;

/** Lock-screen backgrounds: bundled, downloaded from the theme server, cropped from the gallery. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class BackgroundsTest {
    ThemeServer server;
    /**
     * Temp directory the server serves from; theme() writes into its applock subfolder, and a test
     * can delete a file there to make a later download fail.
     */
    File themes;
    Context app;

    @Before
    public void setUp() throws Exception {
        // Reuses IntruderTest's fixture: the Mail package installed and locked, the pattern
        // preference and the camera photo bytes.
        new IntruderTest().setUp();
        app = RuntimeEnvironment.getApplication();
        themes = Files.createTempDirectory("themes").toFile();
        server = new ThemeServer(themes, 0);
        server.start();
        // Points the app at this server's list URL; tearDown clears it so the URL does not reach
        // other test classes.
        System.setProperty(ThemeServer.URL_PROPERTY, server.listUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(ThemeServer.URL_PROPERTY);
    }

    /**
     * Writes a 90x144 solid-colour JPEG at applock/<name>, creating the folder on first use, and
     * returns the file so a test can compare its bytes or delete it.
     */
    File theme(String name, int color) throws Exception {
        File file = new File(themes, "applock/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), IntruderTest.jpeg(90, 144, color));
        return file;
    }

    /**
     * Samples the centre pixel and compares blue, green and red (shifts 0, 8 and 16), each within
     * 8, leaving alpha out, since JPEG shifts colours slightly; expected rgb(30,160,90) passes
     * with a pixel of rgb(33,155,90) but fails with rgb(30,170,90).
     */
    static void assertColor(int expected, Bitmap bitmap) {
        int actual = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, 8);
        }
    }

    /**
     * The file the chosen background is expected to be written to.
     */
    File lockBg() {
        return new File(app.getFilesDir(), "lock_bg.jpg");
    }

    @Test
    public void aBundledBackgroundPickedFromTheLockScreenIsWhatItShows() throws Exception {
        LockPatternActivity lock = IntruderTest.lockScreen();
        lock.findViewById(R.id.rlThemeIcon).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(lock).getNextStartedActivityForResult();
        BackGroundsActivity backgrounds = Robolectric.buildActivity(BackGroundsActivity.class, chooser.intent).setup().get();
        GridView grid = backgrounds.findViewById(R.id.gridView1);
        // The first grid item is a bundled asset; stripping the asset URL prefix leaves the path
        // that AssetManager.open accepts.
        String asset = ((MediaItem) grid.getAdapter().getItem(0)).localPath.replace("file:///android_asset/", "");
        // The reference colour is read from the asset itself, so the check does not depend on
        // which picture is bundled.
        int color = BitmapFactory.decodeStream(app.getAssets().open(asset)).getPixel(45, 72);
        grid.performItemClick(null, 0, 0);
        // The test waits for the chooser to finish before reading the file it wrote.
        Ui.waitFor(backgrounds::isFinishing);
        assertColor(color, BitmapFactory.decodeFile(lockBg().getPath()));

        ImageView shown = lock.findViewById(R.id.lockimgbg);
        assertFalse(shown.getDrawable() instanceof BitmapDrawable); // the plain colour while there is no file
        // The lock screen reloads its picture only on receiving the chooser's result, so the
        // drawable becomes a bitmap after this call.
        shadowOf(lock).receiveResult(chooser.intent, shadowOf(backgrounds).getResultCode(), shadowOf(backgrounds).getResultIntent());
        Ui.waitFor(() -> shown.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void twoThemesFromTheServerAreListedAndOneDownloadsAndApplies() throws Exception {
        File aurora = theme("aurora.jpg", Color.rgb(30, 160, 90));
        theme("dunes.jpg", Color.rgb(220, 170, 60));
        Robolectric.buildActivity(Activity_AppLock_Setting.class).setup().get().findViewById(R.id.rl_lock_themes).performClick();
        BackGroundsActivity backgrounds = Ui.next(BackGroundsActivity.class);
        GridView grid = backgrounds.findViewById(R.id.gridView1);
        // Five items are expected: the three bundled backgrounds plus the two served themes, which
        // arrive asynchronously.
        Ui.waitFor(() -> grid.getAdapter().getCount() == 5);
        MediaItem item = (MediaItem) grid.getAdapter().getItem(3);
        assertEquals(server.listUrl().replace("cal_get_themelist.php", "applock/aurora.jpg"), item.localPath);
        assertFalse(item.local);

        // The first click on a remote item downloads it behind a progress dialog instead of
        // applying it.
        grid.performItemClick(null, 3, 3);
        Dialog progress = ShadowDialog.getLatestDialog();
        Ui.waitFor(() -> !progress.isShowing());
        assertEquals("100%", ((TextView) progress.findViewById(R.id.tvDownloading)).getText().toString());
        // The download is stored byte for byte as BackGround/<name> in the files directory, and
        // the same item is then marked local.
        assertArrayEquals(Files.readAllBytes(aurora.toPath()), Files.readAllBytes(new File(app.getFilesDir(), "BackGround/aurora.jpg").toPath()));
        assertTrue(item.local);
        // A second click on the now-local item applies it the same way a bundled one is applied.
        grid.performItemClick(null, 3, 3);
        Ui.waitFor(backgrounds::isFinishing);
        assertColor(Color.rgb(30, 160, 90), BitmapFactory.decodeFile(lockBg().getPath()));
    }

    @Test
    public void aGalleryImageIsCroppedToTheLockScreenShape() throws Exception {
        Uri photo = FakeMediaStore.install().add("images", "DCIM/Camera", "beach.jpg", "image/jpeg", IntruderTest.jpeg(600, 400, Color.BLUE));
        BackGroundsActivity backgrounds = Robolectric.buildActivity(BackGroundsActivity.class).setup().get();
        backgrounds.findViewById(R.id.rlBtnGallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(backgrounds).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(backgrounds).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(photo));

        ShadowActivity.IntentForResult crop = shadowOf(backgrounds).getNextStartedActivityForResult();
        CropBgActivity cropper = Robolectric.buildActivity(CropBgActivity.class, crop.intent).setup().get();
        ImageView frame = cropper.findViewById(R.id.cropImageView);
        Ui.waitFor(() -> frame.getDrawable() != null);
        cropper.findViewById(R.id.btn_next).performClick();
        Ui.waitFor(cropper::isFinishing);
        Bitmap saved = BitmapFactory.decodeFile(lockBg().getPath());
        assertEquals(5 / 8f, saved.getWidth() / (float) saved.getHeight(), 0.02f);
        assertColor(Color.BLUE, saved);

        shadowOf(backgrounds).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), null);
        assertEquals("Lock Background has been set", ShadowToast.getTextOfLatestToast());
        assertTrue(backgrounds.isFinishing());
    }

    @Test
    public void withoutNetworkThemesOrDownloadTheBundledBackgroundsStay() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the chooser must show only the bundled items and must not send a
        // single request to the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        GridView grid = Robolectric.buildActivity(BackGroundsActivity.class).setup().get().findViewById(R.id.gridView1);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(0, server.listRequests());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Counts finished Volley requests so the test can wait for the list request to end, even
        // though it adds nothing to the grid.
        AtomicInteger answered = new AtomicInteger();
        ((MyApplication) app).getRequestQueue().addRequestEventListener((request, event) ->
                answered.addAndGet(event == RequestQueue.RequestEvent.REQUEST_FINISHED ? 1 : 0));
        GridView empty = Robolectric.buildActivity(BackGroundsActivity.class).setup().get().findViewById(R.id.gridView1);
        Ui.waitFor(() -> answered.get() == 1);
        // The served folder is still empty, so the answer leaves the three bundled items
        // unchanged.
        assertEquals(3, empty.getAdapter().getCount());

        File gone = theme("gone.jpg", Color.RED);
        BackGroundsActivity backgrounds = Robolectric.buildActivity(BackGroundsActivity.class).setup().get();
        GridView listed = backgrounds.findViewById(R.id.gridView1);
        Ui.waitFor(() -> listed.getAdapter().getCount() == 4);
        // The theme is deleted after it has been listed, so the download that follows fails on the
        // server side.
        gone.delete();
        listed.performItemClick(null, 3, 3);
        Dialog progress = ShadowDialog.getLatestDialog();
        Ui.waitFor(() -> !progress.isShowing());
        // A failed download leaves the item remote and leaves no partial file in BackGround.
        assertFalse(((MediaItem) listed.getAdapter().getItem(3)).local);
        assertEquals(0, new File(app.getFilesDir(), "BackGround").list().length);
    }

    @Test
    public void aListWithoutThemesOrNoNetworkEndsTheLoadInFailure() throws Exception {
        AtomicInteger failures = new AtomicInteger();
        ThemeListCallback callback = new ThemeListCallback() {
            @Override
            public void onLoaded(ArrayList<?> files) {
            }

            @Override
            public void onFailure() {
                failures.incrementAndGet();
            }
        };
        // Constructing the loader starts the request; an empty theme folder is reported through
        // onFailure.
        new ThemeListLoader(app, "applock", callback);
        Ui.waitFor(() -> failures.get() == 1);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no network the failure is reported before the constructor returns, so the count is
        // checked without waiting.
        new ThemeListLoader(app, "applock", callback);
        assertEquals(2, failures.get());
    }
}
