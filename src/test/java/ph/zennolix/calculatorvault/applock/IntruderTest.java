/*
 * Robolectric tests for intruder selfies. After the set number of wrong patterns on the lock
 * screen, a photo from the shadowed camera is saved under the app's external files directory.
 * AppIntruderActivity lists it and ExpandIntruderActivity deletes it. setUp registers two cameras,
 * installs Mail as the locked app, sets the pattern 1236 and creates the JPEG that the camera
 * shadow returns; the other test classes here call it for their own fixture. FrontCamera makes
 * focusing and capture finish at once, and BusyCamera makes opening the camera fail. jpeg and
 * lockScreen are also used by BackgroundsTest and FakeCoverTest.
 */
package ph.zennolix.calculatorvault.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.StorageUtils;
import ph.zennolix.calculatorvault.testing.Ui;

/** Intruder selfies: wrong patterns past the set count take a front-camera photo; list, detail, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp", shadows = IntruderTest.FrontCamera.class)
public class IntruderTest {
    /**
     * Robolectric creates the shadow instances itself, so setUp hands the picture to them through
     * this static field.
     */
    static byte[] photo;

    /** The device's camera: focuses at once and hands over a real JPEG. */
    @Implements(Camera.class)
    public static class FrontCamera extends ShadowCamera {
        @RealObject Camera camera;

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Reports success at once, so capture goes ahead without waiting for focus.
            callback.onAutoFocus(true, camera);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Calls the shutter callback and then the JPEG callback with the prepared bytes; the
            // raw callback is never called.
            shutter.onShutter();
            jpeg.onPictureTaken(photo, camera);
        }
    }

    SharedPreferences prefs;

    @Before
    public void setUp() {
        // Registers camera 0 facing back and camera 1 facing front (facing values 0 and 1), with
        // orientations of 90 and 270 degrees.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = mail.packageName;
        mail.applicationInfo.nonLocalizedLabel = "Mail";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mail);
        // The lock service's static state is set directly, so the lock screen treats Mail as the
        // app being unlocked.
        MyAppLockService.currentLockedPackage = mail.packageName;
        MyAppLockService.lockedPackages = new ArrayList<>(Arrays.asList(mail.packageName));
        StorageUtils.intruderFolder = null; // a fresh process: nothing has set up the vault folders
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("pattern", "1236").putBoolean("isPattern", true).commit();
        photo = jpeg(64, 48, Color.rgb(200, 150, 120));
    }

    /**
     * Encodes a solid-colour bitmap as a quality-95 JPEG; the decoded pixels come back close to
     * the colour, not exactly equal to it.
     */
    static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /**
     * Opens the lock screen in check mode, the mode a locked app brings up.
     */
    static LockPatternActivity lockScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LockPatternActivity.class);
        intent.setAction(LockPatternActivity.checkAction);
        return Robolectric.buildActivity(LockPatternActivity.class, intent).setup().get();
    }

    /**
     * Draws each pattern in turn, then runs the main looper forward one second so that work posted
     * after the last attempt can run.
     */
    static void wrongPatterns(LockPatternActivity lock, String... patterns) {
        for (String p : patterns) {
            Ui.drawPattern(lock, lock.findViewById(R.id.patternView), p);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Lists <external files>/<app name>/VaultData/IntruderImages, returning an empty array while
     * the folder does not exist yet.
     */
    static File[] selfies() {
        File[] files = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                RuntimeEnvironment.getApplication().getString(R.string.app_name) + "/VaultData/IntruderImages").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void wrongPatternsPastTheCountLeaveASelfieThatTheListShowsAndTheDetailDeletes() throws Exception {
        Robolectric.buildActivity(Activity_AppLock_Setting.class).setup().get().findViewById(R.id.rl_intruder).performClick();
        AppIntruderActivity list = Ui.next(AppIntruderActivity.class);
        assertEquals(View.VISIBLE, list.findViewById(R.id.tvEmpty).getVisibility());
        list.findViewById(R.id.rlSettings).performClick();
        Ui.next(IntruderSettingActivity.class).findViewById(R.id.rl_tryCount).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // "3 times"

        LockPatternActivity lock = lockScreen();
        // With the count set to 3, two wrong attempts leave no photo; the third saves one, and the
        // isNew preference signals it.
        wrongPatterns(lock, "147", "159");
        assertEquals(0, selfies().length);
        wrongPatterns(lock, "357");
        Ui.waitFor(() -> prefs.getBoolean("isNew", false));
        File selfie = selfies()[0];
        // The name is the capture time in the form dddd-dd-dd dd_dd_dd.jpg; the detail screen
        // shows it with ':' in place of '_' and without the extension.
        assertTrue(selfie.getName().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d_\\d\\d_\\d\\d\\.jpg"));

        list = Robolectric.buildActivity(AppIntruderActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.rvIntruders);
        assertEquals(3, rows.getAdapter().getItemCount()); // header, the selfie, rate footer
        View row = rows.getLayoutManager().findViewByPosition(1);
        assertEquals("This guy is trying to break in your Mail security. we catch him.",
                ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        row.performClick();
        ExpandIntruderActivity detail = Ui.next(ExpandIntruderActivity.class);
        assertEquals("This guy is trying to break in your Mail. we catch him.",
                ((TextView) detail.findViewById(R.id.tvAppName)).getText().toString());
        assertEquals(selfie.getName().replace('_', ':').replace(".jpg", ""),
                ((TextView) detail.findViewById(R.id.tvTime)).getText().toString());
        detail.findViewById(R.id.btn_delete).performClick();
        // Confirming the dialog deletes the file, closes the detail screen and empties the list
        // behind it, header and footer included.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertFalse(selfie.exists());
        assertTrue(detail.isFinishing());
        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void settingsDecideTheCountAndWhetherAPhotoIsTaken() throws Exception {
        IntruderSettingActivity settings = Robolectric.buildActivity(IntruderSettingActivity.class).setup().get();
        settings.findViewById(R.id.rl_tryCount).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8); // the last entry, "10 times"
        assertEquals(10, prefs.getInt("tryCount", 0));
        assertEquals("10 times", ((TextView) settings.findViewById(R.id.tvCount)).getText().toString());

        settings.findViewById(R.id.rl_tryCount).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "1 times"
        // This switch stores isSelfie as false; with it off, even a count of 1 adds no camera
        // fragment and saves no photo.
        settings.findViewById(R.id.rlEnable).performClick();
        assertFalse(prefs.getBoolean("isSelfie", true));
        LockPatternActivity lock = lockScreen();
        wrongPatterns(lock, "147", "159");
        assertNull(lock.findViewById(R.id.KutCameraFragment));
        assertEquals(0, selfies().length);
    }

    /** A camera that another app holds: opening it fails. */
    @Implements(Camera.class)
    public static class BusyCamera extends FrontCamera {
        /**
         * The static open is replaced so that every attempt throws.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void withTheCameraBusyTheSystemSoundIsNotLeftMuted() throws Exception {
        // The system sound starts unmuted; the test checks that a failed camera open does not
        // leave the stream muted.
        prefs.edit().putBoolean("isMute", false).commit();
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        LockPatternActivity lock = lockScreen();
        wrongPatterns(lock, "147", "159");
        assertEquals(0, selfies().length);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
    }
}
