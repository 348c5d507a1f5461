package ph.zennolix.calculatorvault.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.StorageUtils;
import ph.zennolix.calculatorvault.applock.Activity_Applist;
import ph.zennolix.calculatorvault.document.AudioFragment;
import ph.zennolix.calculatorvault.document.DocumentFragment;
import ph.zennolix.calculatorvault.document.HomeFragment;
import ph.zennolix.calculatorvault.document.ImageFolderFragment;
import ph.zennolix.calculatorvault.document.NotesFragment;
import ph.zennolix.calculatorvault.document.VideoFragment;

/** The vault home: the circle of lockers, the "Important!" text, and Back. */
@RunWith(RobolectricTestRunner.class)
public class VaultHomeTest {

    /** What Android 13+ grants for the lockers (READ_EXTERNAL_STORAGE it never grants). */
    static final String[] MEDIA = {"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
            "android.permission.READ_MEDIA_AUDIO", "android.permission.CAMERA"};

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Types the passcode 1234 and "=" into the calculator and opens the vault it starts. */
    static ActivityController<MainActivity> openVault() {
        prefs().edit().putString("pwd", "1234").putBoolean("isImpFirst", false).commit();
        Activity_Calculator calc = Robolectric.buildActivity(Activity_Calculator.class).setup().get();
        for (int id : new int[]{R.id.char1, R.id.char2, R.id.char3, R.id.char4, R.id.equal_btn}) {
            calc.findViewById(id).performClick();
        }
        return Robolectric.buildActivity(MainActivity.class, next()).setup();
    }

    /** Taps a view and lets its ripple (and what follows it) play out. */
    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    static Fragment shown(MainActivity vault) {
        return vault.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    static Intent next() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String started() {
        return next().getComponent().getClassName();
    }

    @Test
    public void eachButtonOpensItsLockerAndBackComesHome() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(MEDIA);
        MainActivity vault = openVault().get();
        assertTrue(shown(vault) instanceof HomeFragment);

        Object[][] lockers = {{R.id.lay_images, ImageFolderFragment.class, "Image Locker"},
                {R.id.lay_video, VideoFragment.class, "Video Locker"}, {R.id.lay_audio, AudioFragment.class, "Music Locker"},
                {R.id.lay_documents, DocumentFragment.class, "Documents Locker"}, {R.id.lay_notes, NotesFragment.class, "Notes Locker"}};
        for (Object[] locker : lockers) {
            tap(vault, (Integer) locker[0]);
            assertEquals(locker[1], shown(vault).getClass());
            assertEquals(locker[2], MainActivity.titleText.getText().toString());
            vault.onBackPressed();
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertTrue(shown(vault) instanceof HomeFragment);
            assertEquals("Vault Home", MainActivity.titleText.getText().toString());
        }
        tap(vault, R.id.lay_browser);
        assertEquals(BrowserActivity.class.getName(), started());
        tap(vault, R.id.lay_applock);
        assertEquals(Activity_Applist.class.getName(), started());
        tap(vault, R.id.lay_settings);
        assertEquals(SettingActivity.class.getName(), started());
    }

    @Test
    public void importantTextShowsOnFirstRunOnlyAndOnEachInfoTap() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertImportantShown();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        for (int info : new int[]{R.id.img_info, R.id.btnInfo}) {
            again.findViewById(info).performClick();
            ShadowLooper.idleMainLooper();
            assertImportantShown();
        }
    }

    static void assertImportantShown() {
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.info_applock),
                ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        shown.dismiss();
    }

    @Test
    public void backGoesUpAFolderThenHomeAndTwiceAtHomeLeaves() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(MEDIA);
        MainActivity vault = openVault().get();
        new StorageUtils(vault);
        assertTrue(new File(StorageUtils.imagesFolder, "Trip").mkdirs());
        tap(vault, R.id.lay_images);
        ImageFolderFragment photos = (ImageFolderFragment) shown(vault);
        waitFor(() -> photos.recyclerView.getAdapter() != null && photos.recyclerView.getAdapter().getItemCount() == 1);
        photos.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> photos.currentPath.endsWith("/Trip") && photos.recyclerView.getAdapter().getItemCount() == 0);

        vault.onBackPressed();
        waitFor(() -> photos.currentPath.equals(StorageUtils.imagesFolder.getAbsolutePath())
                && photos.recyclerView.getAdapter().getItemCount() == 1);
        assertEquals(photos, shown(vault));

        vault.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(vault) instanceof HomeFragment);
        vault.onBackPressed();
        assertFalse(vault.isFinishing());
        vault.onBackPressed();
        assertTrue(vault.isFinishing());
    }

    interface Check {
        boolean ok();
    }

    /** Idles the main looper until the check holds (AsyncTasks run on a real background thread). */
    static void waitFor(Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (check.ok()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
