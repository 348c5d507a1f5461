package ph.zennolix.calculatorvault.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ph.zennolix.calculatorvault.ImageDatabaseHelper;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.StorageUtils;
import ph.zennolix.calculatorvault.activity.MainActivity;
import ph.zennolix.calculatorvault.testing.FakeMediaStore;
import ph.zennolix.calculatorvault.testing.Ui;

/** The Documents Locker: folders, import from the document picker, open, select, delete, restore. */
@RunWith(RobolectricTestRunner.class)
public class DocumentLockerTest {
    /**
     * Authority that setUp registers PickedDocuments under. pick builds document Uris on it, so
     * when the app queries, opens or deletes a picked document, those calls reach that provider.
     */
    static final String PICKER = "com.android.externalstorage.documents";
    /**
     * Set by each test from openLocker before any helper runs. pick, listed and row all read their
     * views from it.
     */
    MainActivity main;

    /** The vault home (MainActivity), then one of its buttons, as the user taps them. */
    public static ActivityController<MainActivity> openLocker(int button) throws Exception {
        // Permissions are granted from the manifest's requested list, so a permission added to the
        // app is covered without changing this test.
        Application app = RuntimeEnvironment.getApplication();
        // The user allows every permission the app asks for.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // AsyncTask work runs in order on the main thread, so each step has finished when idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup() takes the activity through create, start and resume, so the home buttons exist
        // before the click.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The button id chooses the locker: this file passes R.id.lay_documents, and NotesTest
        // passes R.id.lay_notes.
        c.get().findViewById(button).performClick();
        // Lets the fragment switch and its first listing finish, so callers can read the list as
        // soon as this returns.
        idle();
        return c;
    }

    /**
     * Advances the paused main looper by one second of clock time and runs every task that falls
     * due in that window, including delayed posts up to one second.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Taps the confirm button of the most recent SweetAlert dialog and then idles, so the work the
     * dialog starts has finished when this returns. The action before it must have opened such a
     * dialog.
     */
    public static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idle();
    }

    @Before
    public void setUp() throws Exception {
        Ui.forgetFileProviderRoots();
        // A new process starts the locker at the docs root; this JVM keeps statics between tests.
        new StorageUtils(RuntimeEnvironment.getApplication());
        // Without this, a test would start in whatever folder the previous test left open, for
        // example docs/Work.
        DocumentFragment.currentPath = StorageUtils.docsFolder.getAbsolutePath();
        // A selection mode left on by an earlier test would make a row tap select instead of open,
        // which is the difference theToolbarSelectionModeIsTheOneTheRowsObey checks.
        DocumentFragment.inSelectionMode = false;
        // Restores and media inserts in these tests go to this fake. Later checks read its paths,
        // and one test replaces it with FullMediaStore.
        FakeMediaStore.install();
        // Registers the picker's provider, so the Uris built in pick resolve to real files under
        // external storage.
        Robolectric.setupContentProvider(PickedDocuments.class, PICKER);
    }

    @Test
    public void importOpenDeleteAndRestoreDocuments() throws Exception {
        main = openLocker(R.id.lay_documents).get();
        // addFolderLayout is a static view on MainActivity, so it is clicked directly rather than
        // looked up on the activity.
        MainActivity.addFolderLayout.performClick();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.editText1)).setText("work");
        // The name typed as "work" is stored as the folder "Work", as row("Work") and the File
        // below show: the first letter is upper-cased.
        ShadowDialog.getLatestDialog().findViewById(R.id.button3).performClick();
        idle();
        // Tapping the folder row enters it, so the two picks below are imported into docs/Work and
        // not into the root.
        row("Work").performClick();
        idle();

        File work = new File(StorageUtils.docsFolder, "Work");
        File pdf = pick("Download", "report.pdf", "%PDF-1");
        File txt = pick("Documents", "notes.txt", "to do");
        // listed() sorts, so this compares names regardless of the order the adapter shows them
        // in.
        assertEquals(List.of("notes.txt", "report.pdf"), listed());
        assertEquals("%PDF-1", read(new File(work, "report.pdf")));
        // Importing moves a document: the shared-storage copy is removed through
        // PickedDocuments.call.
        assertFalse("public originals removed", pdf.exists() || txt.exists());
        ImageDatabaseHelper index = new ImageDatabaseHelper(main);
        // The index keeps the original path relative to external storage, such as
        // "Download/report.pdf". Only the folder prefix is checked here.
        assertTrue(index.getRealPath("report.pdf").startsWith("Download"));
        assertTrue(index.getRealPath("notes.txt").startsWith("Documents"));

        row("report.pdf").performClick();
        idle();
        // Tapping a row opens the document: ACTION_VIEW, a type taken from its extension, read
        // permission granted, and a Uri whose path ends in the vault path docs/Work/report.pdf.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(view.getData().getPath().endsWith("/docs/Work/report.pdf"));

        // A long press enters selection mode with notes.txt selected. btn_delete then removes it
        // from the vault and the index without restoring it anywhere.
        row("notes.txt").performLongClick();
        main.findViewById(R.id.btn_delete).performClick();
        confirm();
        assertFalse(new File(work, "notes.txt").exists());
        assertNull(index.getRealPath("notes.txt"));
        assertEquals(List.of("report.pdf"), listed());

        // btn_select_file selects everything still listed, which here is only report.pdf, and
        // btn_delete_file restores the selection instead of deleting it.
        main.findViewById(R.id.btn_select_file).performClick();
        idle();
        main.findViewById(R.id.btn_delete_file).performClick();
        confirm();
        // Although its row says "Download/report.pdf", the restored copy is expected under
        // Documents/CalcVault at the root of external storage.
        File restored = new File(Environment.getExternalStorageDirectory(), "Documents/CalcVault/report.pdf");
        assertEquals("%PDF-1", read(restored));
        // The restored file must also be registered in the media store's "file" collection under
        // its absolute path.
        assertTrue(FakeMediaStore.get().paths("file").contains(restored.getAbsolutePath()));
        assertFalse(new File(work, "report.pdf").exists());
        assertNull(index.getRealPath("report.pdf"));
        assertEquals(List.of(), listed());

        // The first back press leaves Work for the docs root, and the second leaves the locker for
        // HomeFragment.
        main.onBackPressed();
        idle();
        assertEquals(List.of("Work"), listed());
        main.onBackPressed();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof HomeFragment);
    }

    @Test
    public void eachExtensionOpensWithItsMimeType() throws Exception {
        String[][] cases = {{"a.pdf", "application/pdf"}, {"b.zip", "application/zip"},
                {"c.rar", "application/x-rar-compressed"}, {"d.docx", "application/msword"},
                {"e.txt", "text/plain"}, {"f.mp3", "audio/x-wav"}, {"g.bin", "*/*"}};
        for (String[] c : cases) {
            // The files are written before openLocker, so the first listing already shows them. A
            // single byte is enough because only the name decides the type.
            Files.write(new File(StorageUtils.docsFolder, c[0]).toPath(), new byte[]{1});
        }
        main = openLocker(R.id.lay_documents).get();
        for (String[] c : cases) {
            row(c[0]).performClick();
            idle();
            // The file name is the assertion message, so a failure names the case that broke.
            assertEquals(c[0], c[1], shadowOf(main).getNextStartedActivity().getType());
        }
    }

    @Test
    public void aDocumentWithoutAnIndexRowIsRestoredToDocumentsCalcVault() throws Exception {
        // No insertImage call is made, so plain.txt has no index row.
        Files.write(new File(StorageUtils.docsFolder, "plain.txt").toPath(), "kept".getBytes());
        main = openLocker(R.id.lay_documents).get();
        row("plain.txt").performLongClick();
        // Without a row, the restore still writes to Documents/CalcVault and reports that folder
        // in its toast.
        main.findViewById(R.id.btn_delete_file).performClick();
        confirm();
        assertEquals("kept", read(new File(Environment.getExternalStorageDirectory(), "Documents/CalcVault/plain.txt")));
        assertFalse(new File(StorageUtils.docsFolder, "plain.txt").exists());
        assertEquals("File Saved: Documents/CalcVault/", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theToolbarSelectionModeIsTheOneTheRowsObey() throws Exception {
        Files.write(new File(StorageUtils.docsFolder, "a.txt").toPath(), new byte[]{1});
        main = openLocker(R.id.lay_documents).get();
        // unlockLayout is the toolbar's selection toggle. The first tap turns selection mode on,
        // so the row tap below selects instead of opening.
        MainActivity.unlockLayout.performClick();
        idle();
        row("a.txt").performClick();
        idle();
        assertNull("selecting, not opening", shadowOf(main).getNextStartedActivity());
        // DocumentFragment.documents is static. With one file in the folder, index 0 is a.txt.
        assertTrue(DocumentFragment.documents.get(0).isSelected());
        // The second tap turns the mode off, so the same row tap now opens the document.
        MainActivity.unlockLayout.performClick();
        idle();
        row("a.txt").performClick();
        idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }

    /** The add button, then the user's pick in the system document picker. */
    File pick(String folder, String name, String content) throws IOException {
        // The original is written where PickedDocuments.file will look for it: external storage,
        // then the folder, then the name.
        File original = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        original.getParentFile().mkdirs();
        Files.write(original.toPath(), content.getBytes());
        // btnadddoc launches the system picker for a result. The request is captured so the reply
        // can be delivered to it.
        main.findViewById(R.id.btnadddoc).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // The document id is "primary:" followed by the relative path. PickedDocuments.file keeps
        // what follows the first ':', so "primary:Download/report.pdf" resolves to
        // external/Download/report.pdf.
        Uri doc = DocumentsContract.buildDocumentUri(PICKER, "primary:" + folder + "/" + name);
        // Delivers the user's choice as if the picker had returned RESULT_OK with that Uri. The
        // idle afterwards lets the import finish.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(doc));
        idle();
        return original;
    }

    /** The names the list shows. */
    List<String> listed() {
        // Only children the RecyclerView has laid out are read, so this reflects what is on screen
        // rather than the adapter's data.
        List<String> names = new ArrayList<>();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        // Sorting by natural String order is case-sensitive: upper-case letters come first, so
        // "README" sorts before "b.pdf".
        names.sort(null);
        return names;
    }

    View row(String name) {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
                // Returns the inner rlContent view of the row, because that is the view the tests
                // click and long-press.
                return row.findViewById(R.id.rlContent);
            }
        }
        // The message lists what is shown, so a missing name is easy to diagnose.
        throw new AssertionError(name + " not listed in " + listed());
    }

    static String read(File f) throws IOException {
        // Decodes with the default charset, the same one the tests use with getBytes when writing.
        return new String(Files.readAllBytes(f.toPath()));
    }

    /** The system document picker's provider for files on shared storage: name, content, delete. */
    public static class PickedDocuments extends ContentProvider {
        /**
         * Maps a document id to a file under external storage by dropping everything up to and
         * including the first ':'. An id with no ':' gives indexOf -1, so the whole id is used.
         */
        static File file(Uri uri) {
            String id = DocumentsContract.getDocumentId(uri);
            return new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever projection is asked for, the reply has one row with the two
            // OpenableColumns: the file's name and its length in bytes.
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{file(uri).getName(), file(uri).length()});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the real file in the requested mode. A missing file throws
            // FileNotFoundException.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // DocumentsContract.deleteDocument reaches the provider through call with this method
            // name and the document Uri under the "uri" extra. Any other method only gets an empty
            // Bundle.
            if ("android:deleteDocument".equals(method)) {
                file((Uri) extras.getParcelable("uri")).delete();
            }
            return new Bundle();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * This and the remaining operations return null or zero. The tests rely only on query,
         * openFile and call.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Paths of documents from the Downloads, media and other document providers, as newer releases name them. */
    @Test
    public void aDocumentPathResolvesOrIsNoneWithoutACrash() throws Exception {
        // Each authority is registered as a provider with the DocumentsProvider interface filter,
        // so DocumentsContract recognises Uris built on it as document Uris.
        Application app = RuntimeEnvironment.getApplication();
        String downloads = "com.android.providers.downloads.documents";
        String media = "com.android.providers.media.documents";
        String other = "com.example.cloud.documents";
        for (String authority : new String[]{downloads, media, other}) {
            ProviderInfo provider = new ProviderInfo();
            provider.authority = authority;
            provider.packageName = authority;
            provider.name = authority + ".Provider";
            shadowOf(app.getPackageManager()).addOrUpdateProvider(provider);
            shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(authority, provider.name),
                    new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        }
        String pdf = Environment.getExternalStorageDirectory() + "/Download/report.pdf";
        // An id of the form "raw:" followed by an absolute path, from the downloads provider,
        // resolves to that path as a File.
        assertEquals(new File(pdf), StorageUtils.getRealPathFromUri(app, DocumentsContract.buildDocumentUri(downloads, "raw:" + pdf)));
        // A media-provider id of the form "document:" followed by a number is expected to give
        // null rather than throw.
        assertNull(StorageUtils.getRealPathFromUri(app, DocumentsContract.buildDocumentUri(media, "document:12")));
        // A document on an unrecognised provider also gives null.
        assertNull(StorageUtils.getRealPathFromUri(app, DocumentsContract.buildDocumentUri(other, "report.pdf")));
    }

    @Test
    public void aLongPressWithAFingerSelectsTheDocumentAndKeepsItSelected() throws Exception {
        Files.write(new File(StorageUtils.docsFolder, "a.txt").toPath(), new byte[]{1});
        main = openLocker(R.id.lay_documents).get();
        // On a device the pressed row stays on the list while its change fades out, and the finger
        // lifts within that; here the fade ends at once and takes the row away, so it is not run.
        ((RecyclerView) main.findViewById(R.id.recyclerView)).setItemAnimator(null);
        // Ui.longPress stands in for a finger held on the row, unlike performLongClick, so this
        // covers the touch path that sets selection mode.
        Ui.longPress(row("a.txt"));
        idle();
        assertTrue(DocumentFragment.inSelectionMode);
        assertTrue(DocumentFragment.documents.get(0).isSelected());
        assertNull("selecting, not opening", shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aDocumentWithoutAnExtensionIsListed() throws Exception {
        // README has no dot in its name, so it must still be listed, with an empty extension
        // label.
        Files.write(new File(StorageUtils.docsFolder, "README").toPath(), "read me".getBytes());
        Files.write(new File(StorageUtils.docsFolder, "b.pdf").toPath(), new byte[]{1});
        main = openLocker(R.id.lay_documents).get();
        assertEquals(List.of("README", "b.pdf"), listed());
        // The extension label includes the dot: "b.pdf" shows ".pdf", and "README" shows "".
        assertEquals("", ((TextView) row("README").findViewById(R.id.txtFileExt)).getText().toString());
        assertEquals(".pdf", ((TextView) row("b.pdf").findViewById(R.id.txtFileExt)).getText().toString());
    }

    @Test
    public void aPickedDocumentThatCannotBeReadKeepsItsOriginal() throws Exception {
        // OfflineDocuments is registered alongside PickedDocuments. Its Uris can be queried and
        // deleted, but opening them fails.
        Robolectric.setupContentProvider(OfflineDocuments.class, OFFLINE);
        File original = new File(Environment.getExternalStorageDirectory(), "Download/plan.pdf");
        original.getParentFile().mkdirs();
        Files.write(original.toPath(), "%PDF-1".getBytes());
        main = openLocker(R.id.lay_documents).get();
        main.findViewById(R.id.btnadddoc).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri doc = DocumentsContract.buildDocumentUri(OFFLINE, "primary:Download/plan.pdf");
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(doc));
        idle();

        // A failed read must leave everything as it was: the original keeps its bytes, nothing
        // enters the vault or the index, and a toast counts the failure.
        assertEquals("%PDF-1", read(original));
        assertFalse(new File(StorageUtils.docsFolder, "plan.pdf").exists());
        assertNull(new ImageDatabaseHelper(main).getRealPath("plan.pdf"));
        assertEquals(List.of(), listed());
        assertEquals("1 document(s) could not be imported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRestoreTheMediaStoreCannotTakeKeepsTheDocumentInTheVault() throws Exception {
        // Registering under MediaStore.AUTHORITY replaces the FakeMediaStore from setUp with one
        // whose openFile fails after the row is inserted.
        FullMediaStore media = Robolectric.setupContentProvider(FullMediaStore.class, android.provider.MediaStore.AUTHORITY);
        File hidden = new File(StorageUtils.docsFolder, "plan.pdf");
        Files.write(hidden.toPath(), "%PDF-1".getBytes());
        // Seeds an index row for the hidden file, so the restore has an original path to aim for.
        new ImageDatabaseHelper(RuntimeEnvironment.getApplication()).insertImage("plan.pdf", "Download/plan.pdf", "doc/* ", "1");
        main = openLocker(R.id.lay_documents).get();
        row("plan.pdf").performLongClick();
        main.findViewById(R.id.btn_delete_file).performClick();
        confirm();

        // The failed restore keeps the document in the vault with its row. The media store must
        // hold no row for it, and the toast counts the failure.
        assertEquals("%PDF-1", read(hidden));
        assertEquals("Download/plan.pdf", new ImageDatabaseHelper(main).getRealPath("plan.pdf"));
        assertEquals(List.of("plan.pdf"), listed());
        assertTrue("no entry left behind", media.paths("file").isEmpty());
        assertEquals("1 document(s) could not be restored", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Authority for OfflineDocuments. It is separate from PICKER, so both providers can be
     * registered in the same test.
     */
    static final String OFFLINE = "cloud.documents";

    /** A cloud provider's document that is not kept offline: it is listed and can be deleted, but not read. */
    public static class OfflineDocuments extends PickedDocuments {
        /**
         * Only opening fails. query and call are inherited, so name, size and delete still work as
         * in PickedDocuments.
         */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            throw new FileNotFoundException("Not available offline: " + uri);
        }
    }

    /** Shared storage that is full: the media store takes the new row, but no bytes. */
    public static class FullMediaStore extends FakeMediaStore {
        /**
         * insert is inherited from FakeMediaStore, so the row is created. Writing the bytes then
         * fails the way a full disk would.
         */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            throw new FileNotFoundException("No space left on device");
        }
    }
}
