/*
 * Shows one folder of the vault's document storage as a list, and imports documents into it,
 * restores them to shared storage or deletes them. Static fields hold the current path, the listed
 * items, the adapter and key views, so the static helpers and every background task read and
 * change the same state. LoadDocumentsTask rebuilds the list from disk on each resume and after
 * each folder change. Imports go through pickedFiles and ImportDocumentsTask, which records each
 * file's original location in the database; restores read that location back to pick a
 * destination. The activity forwards back presses here, where they leave selection mode, go up a
 * folder or return to the home screen.
 */
package ph.zennolix.calculatorvault.document;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.RecoverableSecurityException;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.storage.files.FileMover;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import ph.zennolix.calculatorvault.ImageDatabaseHelper;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.SlideAnimator;
import ph.zennolix.calculatorvault.StorageUtils;
import ph.zennolix.calculatorvault.VaultItem;
import ph.zennolix.calculatorvault.activity.MainActivity;
import ph.zennolix.calculatorvault.adapter.DocumentAdapter;
import ph.zennolix.calculatorvault.picker.model.FileItem;
import ph.zennolix.calculatorvault.widget.ImageStore;
import ph.zennolix.calculatorvault.widget.MobEditView;

public class DocumentFragment extends Fragment implements View.OnClickListener, MainActivity.BackPressHandler {
    /**
     * Static so that the static confirmDeleteFolder can slide it out of view along with
     * bottomLayout.
     */
    private static FloatingActionMenu fabMenu;
    ImageDatabaseHelper dbHelper;
    static RecyclerView recyclerView;
    TelephonyManager telephonyManager;
    ActivityManager activityManager;
    PowerManager powerManager;
    /**
     * Folder on screen. openItem moves it down into a folder and handleBackPress moves it up.
     * Imports are written here, and DeleteDocumentsTask rebuilds each selected item's path from
     * it.
     */
    public static String currentPath = StorageUtils.lastPath;
    SharedPreferences.Editor prefsEditor;
    /**
     * Files waiting to be imported. The file dialog listener or onActivityResult fills it, and
     * ImportDocumentsTask walks it and clears it in onPostExecute.
     */
    private ArrayList<VaultItem> pickedFiles;
    private FilePickerDialog filePicker;
    /**
     * Items on screen. LoadDocumentsTask assigns a fresh list; the import, delete, restore and
     * new-folder code add or remove entries in place and then refresh the adapter.
     */
    public static ArrayList<FileItem> documents;
    /**
     * Second list kept in step with documents: refilled on each load and changed alongside it on
     * import, delete, restore and folder creation.
     */
    static ArrayList<FileItem> allDocuments = new ArrayList<FileItem>();
    int screenHeight, screenWidth;
    boolean fileProcessed;
    /**
     * Set by restoreFile and read and reset by restoreFolder, so each folder pass shows at most
     * one toast.
     */
    boolean anyRestored;
    private FloatingActionButton addButton;
    /**
     * True while checkboxes and the bottom action bar are shown. The unlock header,
     * handleBackPress and confirmDeleteFolder switch it.
     */
    public static boolean inSelectionMode;
    static LinearLayout bottomLayout;
    static DocumentAdapter docAdapter;
    Button selectButton;
    public String rootPath = StorageUtils.lastPath;
    SweetAlertDialog progressDialog;
    /**
     * Which way the select-all button acts next: select every item when false, clear the selection
     * when true.
     */
    boolean allSelected = false;
    boolean skipLoad;
    /**
     * Static because the static LoadDocumentsTask path and the import and restore tasks all move
     * files through it.
     */
    static FileMover fileCopier;
    /**
     * Stored as the type column of every row that ImportDocumentsTask inserts.
     */
    private String docMimeType = "doc/* ";

    // Inflate the layout for this fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registering as the activity's back-press handler routes back presses to handleBackPress
        // for as long as this fragment is shown.
        View rootView = inflater.inflate(R.layout.activity_doc, container, false);

        ((MainActivity) getActivity()).setBackPressHandler(this);

        // The header with the unlock and add-folder controls is shown, and the other activity bars
        // are hidden.
        MainActivity.headerLayout.setVisibility(View.VISIBLE);
        MainActivity.toolLayout.setVisibility(View.GONE);
        MainActivity.htoolLayout.setVisibility(View.VISIBLE);
        MainActivity.addNoteLayout.setVisibility(View.GONE);

        // Starts empty. The list on screen comes from LoadDocumentsTask, which onResume starts.
        documents = new ArrayList<FileItem>();
        // A new mover is created for each view and replaces the static one.
        fileCopier = new FileMover(MainActivity.getCurrentActivity());
        // file picker used to import documents
        DialogProperties properties = new DialogProperties();
        pickedFiles = new ArrayList<>();
        // Path-based picker, used only on API 28 and below; newer versions use the system document
        // picker in onClick.
        filePicker = new FilePickerDialog(MainActivity.getCurrentActivity(), properties, R.style.MyFileDialogTheme);
        filePicker.setTitle("Select a File");
        properties.error_dir = new File("/mnt");
        properties.selection_mode = 1;
        properties.selection_type = 0;
        // The properties are changed after the dialog was built with them, so they are set again
        // here to reach the dialog.
        filePicker.setProperties(properties);
        filePicker.setPositiveBtnName("Select");
        filePicker.setNegativeBtnName("Cancel");
        filePicker.setDialogSelectionListener(new DialogSelectionListener() {

            @Override
            public void onSelectedFilePaths(String[] paths) {
                // Turns each chosen path into a VaultItem holding the file name as title and the
                // absolute path. ImportDocumentsTask needs a filled pickedFiles, so it is started
                // only from onPostExecute.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {

                        // Each path becomes one item. Duplicates in the array are not removed, so
                        // a file chosen twice is imported twice.
                        for (String path : paths) {
                            File f = new File(path);
                            VaultItem fItem = new VaultItem();
                            fItem.setTitle(f.getName());
                            fItem.setPath(f.getAbsolutePath());
                            pickedFiles.add(fItem);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // Runs on the main thread after every path has been added.
                        new ImportDocumentsTask().execute();
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // Clearing here, before the background loop, drops entries left over from
                        // an earlier pick so they are not imported twice.
                        pickedFiles.clear();
                    }
                }.execute();
            }
        });

        // Toggles selection mode. Entering shows the checkboxes, slides the action bar up and the
        // FAB menu down. Leaving also clears the selection and reverses both slides, the same
        // steps handleBackPress takes.
        MainActivity.unlockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkboxes become visible before the flag is set. Neither depends on the
                // other within this handler.
                if (!inSelectionMode) {
                    docAdapter.setCheckVisibility(View.VISIBLE);
                    docAdapter.refresh();
                    inSelectionMode = true;
                    // Start animations
                    SlideAnimator.showSlidingUp(bottomLayout, MainActivity.getCurrentActivity());
                    SlideAnimator.hideSlidingDown(fabMenu, MainActivity.getCurrentActivity());

                } else {
                    // On leaving, the selection is cleared so the next entry starts with nothing
                    // checked.
                    inSelectionMode = false;
                    docAdapter.setCheckVisibility(View.GONE);
                    docAdapter.clearSelection();
                    docAdapter.refresh();
                    // Start animations
                    SlideAnimator.showSlidingUp(fabMenu, MainActivity.getCurrentActivity());
                    SlideAnimator.hideSlidingDown(bottomLayout, MainActivity.getCurrentActivity());
                }
            }
        });

        // Opens the name dialog that creates a subfolder of currentPath.
        MainActivity.addFolderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCreateFolderDialog();
            }
        });

        // The keyboard is kept hidden, the screen is held in portrait, and the display stays on
        // while this fragment is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Fixed size holds because item changes never alter the RecyclerView's own bounds.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // LinearLayoutManager is used here, this will layout the elements in a similar fashion
        // to the way ListView would layout elements. The RecyclerView.LayoutManager defines how
        // elements are laid out.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        // With reverseLayout and stackFromEnd, adapter position 0 is drawn at the bottom. For a
        // list [file A, file B, folder C] the screen shows C, B, A from top to bottom, and folders
        // added at index 0 appear at the bottom.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

        // Action bar with the select-all, restore and delete buttons. It slides in only in
        // selection mode.
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.ll_bottom);
        fabMenu = (FloatingActionMenu) rootView.findViewById(R.id.floatmenu);
        addButton = (FloatingActionButton) rootView.findViewById(R.id.btnadddoc);
        addButton.setOnClickListener(this);

        powerManager = (PowerManager) MainActivity.getCurrentActivity().getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) MainActivity.getCurrentActivity().getSystemService(Context.TELEPHONY_SERVICE);
        activityManager = (ActivityManager) MainActivity.getCurrentActivity().getSystemService(Context.ACTIVITY_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;
        // Database of imported files, keyed by file name. Import inserts rows, restore reads the
        // recorded original path, and both restore and delete remove rows.
        dbHelper = new ImageDatabaseHelper(getActivity());

        selectButton = (Button) rootView.findViewById(R.id.btn_select_file);
        selectButton.setOnClickListener(this);
        // As onClick shows, btn_delete_file starts a restore and btn_delete a permanent delete.
        Button deleteFileButton = (Button) rootView.findViewById(R.id.btn_delete_file);
        deleteFileButton.setOnClickListener(this);
        Button deleteButton = (Button) rootView.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // The list is reloaded from disk each time the fragment resumes. This also picks up a list
        // left stale by a task that changed files while the fragment was away. faceDownTriggered
        // is cleared; the picker launch and openItem set it before leaving the app.
        skipLoad = false;
        MainActivity.faceDownTriggered = false;
        //load doc directories
        new LoadDocumentsTask().execute();
        super.onResume();
    }

    @Override
    public void onStart() {
        prefsEditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        super.onStart();
    }

    /**
     * Static, so it touches only static state. onPreExecute empties the old list on the main
     * thread, doInBackground lists currentPath from disk, and onPostExecute gives that list to a
     * new adapter and attaches it.
     */
    private static class LoadDocumentsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // documents is null only before the first onCreateView; otherwise it is emptied so the
            // old entries vanish while the disk is read.
            if (documents != null) {
                documents.clear();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Looper.prepare throws if this thread already has a Looper. AsyncTask reuses worker
            // threads, so the check keeps a second run on the same thread from failing.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            // documents is replaced, not filled in place, so the old adapter keeps its old list
            // until onPostExecute installs the new adapter.
            documents = listDirectory(currentPath);
            // Rebuilt as a copy of the same FileItem objects.
            allDocuments.clear();
            for (FileItem sn : documents) {
                allDocuments.add(sn);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A new adapter is built on every load, so checkbox visibility and selection held by
            // the previous adapter are not carried over.
            docAdapter = new DocumentAdapter(documents, R.layout.raw_item_doc, MainActivity.getCurrentActivity());
            recyclerView.setAdapter(docAdapter);
            super.onPreExecute();
        }
    }

    /**
     * Returns the entries of a folder as FileItems: files first, then folders, each group newest
     * first. A path that is not a readable folder gives listFiles null and an empty list.
     */
    private static ArrayList<FileItem> listDirectory(String path) {
        ArrayList<FileItem> documentFolders = new ArrayList<FileItem>();
        ArrayList<FileItem> documentFiles = new ArrayList<FileItem>();
        ArrayList<FileItem> allFiles = new ArrayList<FileItem>();

        String realPath;
        File f = new File(path);
        File[] files = f.listFiles();

        // listFiles returns null when the path is missing, is not a directory or cannot be read.
        if (files != null) {
            // newest first
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    // Comparing by sign instead of casting the long difference to int keeps large
                    // gaps from overflowing. f1 modified at 2000 and f2 at 1000 gives diff -1000,
                    // returns -1, and f1 sorts first.
                    long diff = f2.lastModified() - f1.lastModified();
                    if (diff < 0)
                        return -1;
                    else if (diff == 0)
                        return 0;
                    else
                        return 1;
                }
            });
            // Files and folders go into separate lists, so each group keeps the newest-first
            // order.
            for (File file : files) {
                if (file.isDirectory()) {
                    realPath = file.getAbsolutePath();
                    // The name is the text after the last slash: "/v/docs/Work" gives "Work".
                    // Folders get a null extension and isFile false.
                    String fileName = realPath.substring(realPath.lastIndexOf("/") + 1, realPath.length());
                    documentFolders.add((new FileItem(realPath, fileName, false, false, null)));
                } else {
                    realPath = file.getAbsolutePath();
                    String fileName = realPath.substring(realPath.lastIndexOf("/") + 1, realPath.length());
                    // The extension is taken from the name, from its last dot; a name without one
                    // has none.
                    String extension = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "";
                    documentFiles.add((new FileItem(realPath, fileName, true, false, extension)));
                }
            }
            // Files come before folders. With the reversed layout, folders therefore sit above
            // files on screen.
            allFiles.addAll(documentFiles);
            allFiles.addAll(documentFolders);
            documentFolders.clear();
            documentFiles.clear();
        }
        return allFiles;
    }

    /**
     * Deletes the picked original after its copy was imported. On API 29 and above it goes through
     * the document URI, and the shared progress dialog is dismissed on success. On older versions
     * it deletes the file at the item's path along with its row.
     */
    public void removePickedFile(VaultItem fVal) {

        // Any API above 28 takes the URI path. Items made by the path-based dialog have no URI, so
        // they take the other branch only on API 28 and below.
        if (android.os.Build.VERSION.SDK_INT > 28) {

            try {
                // fromSingleUri wraps the URI the system picker returned, so delete works on that
                // document and not on a file path.
                DocumentFile.fromSingleUri(MainActivity.getCurrentActivity(), fVal.getUri()).delete();

                // The dialog is dismissed only while the activity is alive, since a dialog of a
                // finishing activity can no longer be dismissed cleanly.
                if (!getActivity().isFinishing()) {
                    progressDialog.dismiss();
                }

            } catch (SecurityException ex) {
                // When MediaStore refuses the delete with a recoverable exception, the activity
                // launches the system consent request with request code 545. onActivityResult in
                // this fragment acts only on 598.
                if (android.os.Build.VERSION.SDK_INT >= 29) {
                    if (ex instanceof RecoverableSecurityException) {
                        RecoverableSecurityException rex = (RecoverableSecurityException) ex;

                        // ask the user for permission to remove the original file
                        IntentSender intentSender = rex.getUserAction().getActionIntent().getIntentSender();
                        try {
                            MainActivity.getCurrentActivity().startIntentSenderForResult(intentSender, 545, null, 0, 0, 0, null);
                        } catch (IntentSender.SendIntentException e2) {
                            e2.printStackTrace();
                        } catch (RuntimeException e2) {
                            // ignored
                        }
                    } else {
                        // Any other security refusal is rethrown unchecked. It is not caught
                        // inside ImportDocumentsTask's loop, because it is raised after that
                        // loop's try block has ended.
                        throw new RuntimeException(ex.getMessage(), ex);
                    }
                }
            } catch (NullPointerException npExc) {
                // ignored
            }

        } else {

            // The item's path is a real file path on this branch.
            try {

                deleteLocalFile(fVal);

            } catch (Exception e) {

                e.printStackTrace();

            }
        }


    }

    /**
     * Removes the database row and the file only when the file is on disk, so a missing file
     * leaves its row in place. Each call opens its own helper and closes it at the end.
     */
    void deleteLocalFile(VaultItem fVal) {
        ImageDatabaseHelper dbHelper = new ImageDatabaseHelper(MainActivity.getCurrentActivity());
        File file = new File(fVal.getPath());

        // The row is deleted by title, which matches the name the file was inserted under.
        if (file.exists()) {
            dbHelper.deleteImage(fVal.getTitle());
            file.delete();
        }
        dbHelper.close();

    }

    @Override
    public void onClick(View v) {
        // Routes clicks from the add button and the three action-bar buttons; fabMenu.close
        // collapses the menu before a picker opens.
        switch (v.getId()) {
            case R.id.btnadddoc:
                fabMenu.close(true);
                if (android.os.Build.VERSION.SDK_INT > 28) {

                    // Set before launching the external picker. It is cleared again when a result
                    // arrives, when onResume runs, and before files are opened.
                    MainActivity.faceDownTriggered = true;

                    // ACTION_OPEN_DOCUMENT returns a content URI, and onActivityResult reads the
                    // display name and copies from it.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                    // Any MIME type can be picked, so documents of every kind can be imported.
                    intent.setType("*/*");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // On API 29 and above the system document picker is used, and the chosen URI
                    // is handled in onActivityResult. Older versions use the path-based file dialog.
                    startActivityForResult(intent, 598);

                } else {
                    // The dialog's listener fills pickedFiles and starts the import.
                    filePicker.show();

                }

                break;
            // Restore requires at least one selected item. Confirming hands the dialog to
            // RestoreDocumentsTask, which dismisses it before showing its own progress dialog.
            case R.id.btn_delete_file: {
                // The selected items come from the adapter, and the count is taken when the button
                // is tapped.
                if (docAdapter.getSelectedItems().size() > 0) {
                    new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Are you sure?")
                            .setContentText("You want to restore this file!")
                            .setConfirmText("Yes,Restore it!")
                            .setCancelText("No,cancel!")
                            .showCancelButton(true)
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    // The task iterates the adapter's selection in the background,
                                    // so the selection must not change while it runs.
                                    new RestoreDocumentsTask(sweetAlertDialog).execute();
                                }

                            })
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.cancel();

                                }

                            }).show();
                } else {
                    new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Oops...")
                            .setContentText("Select at least one item!")
                            .show();
                }
                break;
            }


            case R.id.btn_delete:
                // Same guard as restore. Confirming passes the dialog to DeleteDocumentsTask,
                // which switches it to a success state and dismisses it.
                if (docAdapter.getSelectedItems().size() > 0) {
                    new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Are you sure?")
                            .setContentText("Won't be able to recover this document!")
                            .setConfirmText("Yes,Delete it!")
                            .setCancelText("No,cancel!")
                            .showCancelButton(true)
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    // Only regular files among the selection are deleted. Folders
                                    // are skipped by that task and go through confirmDeleteFolder
                                    // instead.
                                    new DeleteDocumentsTask(sweetAlertDialog).execute();
                                }

                            })
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.cancel();
                                }

                            }).show();
                } else {
                    new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Oops...")
                            .setContentText("Select at least one item!")
                            .show();
                }
                break;

            // Toggles selecting every item. The button is disabled until the task's onPostExecute,
            // so repeated taps cannot start overlapping tasks, and the icon and list refresh
            // happen on the main thread.
            case R.id.btn_select_file: {
                if (!allSelected) {
                    // Disabled first, so a second tap during the background work has no effect.
                    selectButton.setEnabled(false);
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... voids) {
                            // The flag flips before the adapter changes, so the next tap takes the
                            // clearing branch.
                            allSelected = true;
                            docAdapter.selectAll();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // The checked icon shows that the next tap will clear the selection.
                            selectButton.setBackgroundResource(R.drawable.btncheck);
                            docAdapter.refresh();
                            selectButton.setEnabled(true);

                        }
                    }.execute();
                } else {
                    selectButton.setEnabled(false);
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... voids) {
                            allSelected = false;
                            docAdapter.clearSelection();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            docAdapter.refresh();
                            selectButton.setBackgroundResource(R.drawable.btnuncheck_unpress);
                            selectButton.setEnabled(true);
                        }
                    }.execute();
                }

            }
            break;

        }

    }

    /**
     * For a file, opening is deferred to onPostExecute on the main thread, because openFile starts
     * an activity and shows toasts. For a folder, currentPath moves into it and the list is
     * reloaded.
     */
    public static void openItem(final FileItem docItem) {
        if (docItem.isFile()) {
            //show file
            final File file = new File(docItem.getPath());
            try {
                // doInBackground does nothing. The task serves only to run openFile from
                // onPostExecute.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // Set before the viewer app takes over, the same as before the document
                        // picker. onResume clears it when the fragment returns.
                        MainActivity.faceDownTriggered = true;
                        openFile(MainActivity.getCurrentActivity(), file);
                    }
                }.execute();
            } catch (Exception e) {
                Log.d("Error to share", e.getLocalizedMessage());
            }
        } else {//open directory
            // Cleared first so the old folder's entries vanish before the new listing arrives.
            documents.clear();
            currentPath = docItem.getPath();
            System.gc();
            new LoadDocumentsTask().execute();
        }
    }

    /**
     * Leaves selection mode if it is on. Otherwise it goes up one folder, or returns to
     * HomeFragment when the last path segment equals MainActivity.pendingText.
     * RestoreDocumentsTask also calls this after it finishes.
     */
    @Override
    public void handleBackPress() {

        // Same steps as leaving selection mode from the unlock header.
        if (inSelectionMode) {
            inSelectionMode = false;
            docAdapter.setCheckVisibility(View.GONE);
            docAdapter.clearSelection();
            docAdapter.refresh();
            // Start animations
            SlideAnimator.showSlidingUp(fabMenu, MainActivity.getCurrentActivity());
            SlideAnimator.hideSlidingDown(bottomLayout, MainActivity.getCurrentActivity());
        } else {
            String folderToDisplay;
            // An empty path is treated as the top level, so back then leaves for the home screen.
            if (currentPath.length() > 0) {

                folderToDisplay = currentPath.substring(currentPath.lastIndexOf("/") + 1, currentPath.length());
            } else {
                folderToDisplay = MainActivity.pendingText;
            }

            // Going up trims characters from the end until a slash is last, then drops that slash:
            // "/v/Vault/Work" becomes "/v/Vault/" and then "/v/Vault". The comparison trims spaces
            // and ignores case.
            if (!folderToDisplay.trim().equalsIgnoreCase(MainActivity.pendingText)) {
                // The loop needs a slash in currentPath; each pass removes one character.
                while (!currentPath.substring(currentPath.length() - 1).equals("/")) {
                    currentPath = currentPath.substring(0, currentPath.length() - 1);
                }
                currentPath = currentPath.substring(0, currentPath.length() - 1);
                Log.d("main", currentPath);
                new LoadDocumentsTask().execute();
            } else {
                // The handler is cleared before the replacement, so back presses no longer reach
                // this fragment once the home screen is shown.
                MainActivity.clearBackPressHandler();
                Fragment fragment = new HomeFragment();

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frame,
                        fragment);
                fragmentTransaction.commit();
                MainActivity.backButton.setBackgroundResource(R.drawable.backcalc_selector);
            }
        }

    }

    /**
     * Handles the system picker's result for request 598 only. It builds one VaultItem with the
     * picked URI, a display name and the URI text as path, then starts ImportDocumentsTask for it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and other request codes fall through, so nothing is imported.
        if (resultCode == Activity.RESULT_OK && requestCode == 598) {

            if (data != null) {
                // The user is back from the picker, so the flag set before launching it is
                // cleared.
                MainActivity.faceDownTriggered = false;
                Uri uri = data.getData();
                if (uri != null) {
                    // The path built from the URI text is not a file on disk. ImportDocumentsTask
                    // only searches it for "Documents" or "Download" to build the recorded folder
                    // path, and copies from the URI itself.
                    String uriString = uri.toString();
                    File myFile = new File(uriString);
                    String path = myFile.getAbsolutePath();
                    String displayName = null;

                    // A content URI gets its name from the provider's DISPLAY_NAME column, and a
                    // file URI from its last segment. Any other scheme, or a query with no row,
                    // leaves displayName null.
                    if (uriString.startsWith("content://")) {
                        Cursor cursor = null;
                        try {
                            cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                // The provider's name passes through baseName, so any directory
                                // part is dropped before the name is joined to currentPath.
                                displayName = baseName(cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    } else if (uriString.startsWith("file://")) {
                        displayName = myFile.getName();
                    }

                    // Title becomes the destination file name and database key. The URI is what
                    // the import copies from on API 29 and above.
                    VaultItem fItem = new VaultItem();
                    fItem.setTitle(displayName);
                    fItem.setPath(path);
                    //set uri
                    fItem.setUri(uri);

                    // pickedFiles holds only this item when the import starts, because the
                    // previous import cleared it.
                    pickedFiles.add(fItem);
                    new ImportDocumentsTask().execute();
                }
            }
        }
    }

    /**
     * Keeps only the last path segment of a provider-supplied name, so joining it to a folder
     * names a file directly inside that folder. "a/b/report.pdf" gives "report.pdf". Empty, "."
     * and ".." give null, as does a null name.
     */
    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        // File.getName returns the text after the last separator: "../" gives "..", which the next
        // check rejects.
        String base = new File(name).getName();
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            return null;
        }
        return base;
    }

    /**
     * Inner class because it uses pickedFiles, dbHelper and the fragment's progressDialog. Each
     * picked item is copied into currentPath, recorded in the database and added to both lists. On
     * API 29 and above its original is then deleted. The failures are counted for a toast at the
     * end.
     */
    class ImportDocumentsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Counts items whose copy or insert threw. Those items are skipped for the rest of the
         * loop.
         */
        int failedCount;

        @Override
        protected void onPreExecute() {
            // The progress dialog is shown only while the activity is alive; onPostExecute and
            // removePickedFile later change and dismiss it.
            if (!getActivity().isFinishing()) {
                //show loader
                progressDialog = new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.PROGRESS_TYPE);
                progressDialog.getProgressHelper().setBarColor(R.color.colorPrimary);
                progressDialog.setTitleText("Importing Documents...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Same guard as in LoadDocumentsTask: a reused worker thread may already have a
            // Looper, and preparing twice throws.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            // pickedFiles is not changed by anything else during the loop, because new picks start
            // a new task only after the user acts again.
            for (VaultItem fVal : pickedFiles) {
                String fileName = fVal.getTitle();
                File sourceFile = new File(fVal.getPath());
                // The destination name is the item's title, so an existing vault file with the
                // same name in currentPath is the target of the copy.
                File destinationFile = new File((currentPath + "/" + fileName));
                try {
                    String folderPath = "";
                    // folderPath is stored in the database as the original location. It is
                    // relative to shared storage on API 29 and above and an absolute path below
                    // that. Restore tells the two apart by the leading slash.
                    if (android.os.Build.VERSION.SDK_INT > 28) {

                        // The recorded location starts at the first "Documents" or "Download" in
                        // the path: "…/0/Download/a.pdf" gives "Download/a.pdf".
                        if (fVal.getPath().contains("Documents")) {
                            folderPath = fVal.getPath().substring(fVal.getPath().indexOf("Documents"));
                        } else if (fVal.getPath().contains("Download")) {
                            folderPath = fVal.getPath().substring(fVal.getPath().indexOf("Download"));
                        } else {
                            // Otherwise the record is rooted under Documents/CalcVault from the
                            // parent folder's name onward: for "/x/Pictures/a.pdf" the parent name
                            // is "Pictures", giving "Documents/CalcVault/Pictures/a.pdf".
                            folderPath = "Documents/CalcVault/" + fVal.getPath().substring(fVal.getPath().indexOf(new File(fVal.getPath()).getParent().substring(new File(fVal.getPath()).getParent().lastIndexOf("/") + 1)));
                        }
                        Log.d("folderPath Original:", fVal.getPath());
                        Log.d("folderPath Insert:", folderPath);
                        // targetFile names the same file as destinationFile, which later builds
                        // the list entry.
                        File targetFile = new File(currentPath + "/" + fVal.getTitle());
                        StorageUtils.copyUriToFile(MainActivity.getCurrentActivity(), fVal.getUri(), targetFile);

                    } else {
                        // On API 28 and below the original absolute path is recorded, and restore
                        // moves the file straight back there.
                        folderPath = fVal.getPath();
                        fileCopier.moveFile(sourceFile.getAbsolutePath(), destinationFile.getAbsolutePath());
                    }

                    // Inserted only after the copy returned, so a failed copy leaves no row.
                    dbHelper.insertImage(fileName, folderPath, docMimeType, "1");
                    Log.d("MimeTypes name:", fileName);

                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // A failed copy or insert adds no list entry and keeps the picked original.
                    failedCount++;
                    // Skips the list entry, the media scan and the deletion of the original for
                    // this item.
                    continue;
                }
                // Extension from the last dot of the name, as listDirectory computes it, so the
                // new entry matches what a reload would show.
                String extension = destinationFile.getName().contains(".") ? destinationFile.getName().substring(destinationFile.getName().lastIndexOf(".")) : "";
                // Entries are appended, so on the reversed layout the new file is drawn at the top
                // of the list.
                documents.add(new FileItem(destinationFile.getAbsolutePath(), fileName, true, false, extension));
                allDocuments.add(new FileItem(destinationFile.getAbsolutePath(), fileName, true, false, extension));
                //scannerFile
                if (extension.contains(".gif") || extension.contains(".jpg") ||
                        extension.contains(".jpeg") || extension.contains(".png")) {
                    ImageStore.scanFile(MainActivity.getCurrentActivity(), sourceFile, "image/*");
                } else if (extension.contains(".3gp") || extension.contains(".mpg") || extension.contains(".mpeg") ||
                        extension.contains(".mpe") || extension.contains(".mp4") || extension.contains(".avi")) {
                    ImageStore.scanFile(MainActivity.getCurrentActivity(), sourceFile, "video/*");

                } else if (extension.contains(".wav") || extension.contains(".mp3")) {
                    ImageStore.scanFile(MainActivity.getCurrentActivity(), sourceFile, "audio/*");

                }
                // Originals are deleted only after a successful copy and insert. On API 28 and
                // below, moveFile has already handled the source.
                if (android.os.Build.VERSION.SDK_INT > 28) {
                    removePickedFile(fVal);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Cleared so the next import starts with an empty list.
            pickedFiles.clear();
            progressDialog.setTitleText("Documents Imported!")
                    .setContentText("Your Documents Imported!")
                    .setConfirmText("OK")
                    .setConfirmClickListener(null)
                    .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
            // The success text is set and then dismissed right away, so the user mainly sees the
            // dialog close. The toast reports any failures.
            progressDialog.dismiss();
            docAdapter.refresh();
            // A toast appears only when at least one item failed. Skipped items keep their
            // originals.
            if (failedCount > 0) {
                Toast.makeText(MainActivity.getCurrentActivity(), failedCount + " document(s) could not be imported", Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Deletes the selected regular files of the current folder: for each one, the row, both list
     * entries and then the file. Folders in the selection are skipped.
     */
    class DeleteDocumentsTask extends AsyncTask<Void, Void, Void> {
        SweetAlertDialog dialog;
        int deletedCount;

        public DeleteDocumentsTask(SweetAlertDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d("asd", "1");
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            // deletedCount is reset here but not increased in the loop.
            deletedCount = 0;
            // Iterates the adapter's selection while removing the same items from documents, which
            // works only if getSelectedItems returns a separate list.
            for (FileItem val : docAdapter.getSelectedItems()) {
                // The path is rebuilt from currentPath and the name, so the item must belong to
                // the folder now shown.
                File docFile = new File(currentPath + "/" + val.getName());
                ImageDatabaseHelper imageDatabaseHelper = new ImageDatabaseHelper(MainActivity.getCurrentActivity());
                // isFile excludes directories. For folders a helper is opened and left unclosed,
                // since close runs only in this branch.
                if (docFile.isFile() && docFile.exists()) {
                    imageDatabaseHelper.deleteImage(val.getName());
                    imageDatabaseHelper.close();
                    documents.remove(val);
                    allDocuments.remove(val);

                    if (docFile.exists()) {
                        docFile.delete();
                    }
                    ImageStore.scanFile(MainActivity.getCurrentActivity(), docFile, "image/*");

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Turns the confirmation dialog into a success message and then dismisses it.
            dialog.setTitleText("Deleted!")
                    .setContentText("Your imaginary file has been deleted!")
                    .setConfirmText("OK")
                    .setConfirmClickListener(null)
                    .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
            dialog.dismiss();
            docAdapter.refresh();

        }
    }

    /**
     * Moves each selected item out of the vault. Folders are restored file by file through
     * restoreFolder. On API 30 and above a file is copied into MediaStore. Below that it is moved
     * to its recorded original path or to Documents/CalcVault. Afterwards the list is reloaded
     * from disk.
     */
    class RestoreDocumentsTask extends AsyncTask<Void, Void, Void> {
        SweetAlertDialog confirmDialog;
        /**
         * Its own progress dialog, separate from the fragment field of the same name used by
         * imports.
         */
        SweetAlertDialog progressDialog;
        /**
         * Counts files whose MediaStore copy failed; those keep their vault copy, row and list
         * entry.
         */
        int failedCount;

        public RestoreDocumentsTask(SweetAlertDialog confirmDialog) {
            this.confirmDialog = confirmDialog;
        }

        @Override
        protected void onPreExecute() {
            // The confirmation dialog is closed and the progress dialog shown only while the
            // activity is alive; onPostExecute dismisses the progress dialog.
            if (!getActivity().isFinishing()) {
                confirmDialog.dismiss();
                //show loader
                progressDialog = new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.PROGRESS_TYPE);
                progressDialog.getProgressHelper().setBarColor(R.color.colorPrimary);
                progressDialog.setTitleText("Restoring Documents...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            // Uses each item's stored path, not currentPath, so any selected item can be restored
            // from the folder shown.
            for (FileItem val : docAdapter.getSelectedItems()) {
                File docFile = new File(val.getPath());
                // After restoreFolder, File.delete removes the folder only if it is empty, so a
                // folder with anything left in it remains.
                if (docFile.isDirectory()) {
                    restoreFolder(docFile);
                    docFile.delete();
                } else {

                    fileProcessed = true;
                    String extension = null;
                    File sourceFile = new File(val.getPath());
                    Log.d("MimeTypes path", sourceFile.getAbsolutePath());
                    File destinationFile = null;
                    // The original location recorded at import, looked up by name. It is null when
                    // no row matches.
                    String myRealPath = dbHelper.getRealPath(val.getName());

                    // On API 30 and above the file is written into MediaStore under
                    // Documents/CalcVault. The vault copy is deleted once that copy succeeded;
                    // when it failed, the vault copy, its row and its list entry stay.
                    if (Build.VERSION.SDK_INT > 29) {
                        destinationFile = null;
                        // The extension picks the MIME type for the MediaStore entry, from the
                        // last dot of the name: "a.b.pdf" gives ".pdf".
                        extension = sourceFile.getName().contains(".") ? sourceFile.getName().substring(sourceFile.getName().lastIndexOf(".")) : "";
                        try {
                            // copyToMediaStore deletes its own entry when it fails, so a failure
                            // leaves nothing new in shared storage.
                            copyToMediaStore(MainActivity.getCurrentActivity(), sourceFile, StorageUtils.getMimeType(extension));
                            if (sourceFile.exists()) {
                                sourceFile.delete();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            failedCount++;
                            continue;
                        }

                    } else {
                        // The fallback folder is created first, so the move has a parent directory
                        // to write into.
                        File dir = new File(Environment.getExternalStorageDirectory() + "/Documents/CalcVault");
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        // Without a recorded original path (API 29 records one relative to shared
                        // storage), the file is restored to Documents/CalcVault under its own name.
                        if (myRealPath == null || !myRealPath.startsWith("/")) {
                            myRealPath = Environment.getExternalStorageDirectory() + "/Documents/CalcVault/" + val.getName();
                        }
                        // An absolute recorded path from API 28 and below sends the file back to
                        // where it was picked.
                        destinationFile = new File(myRealPath);
                        fileCopier.moveFile(sourceFile.getAbsolutePath(), destinationFile.getAbsolutePath());
                    }

                    // Row and list entries are removed for every file that reached this point,
                    // including those moved on API 29 and below, whose move result is not checked.
                    dbHelper.deleteImage(val.getName());
                    documents.remove(val);
                    allDocuments.remove(val);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Shows the success state and dismisses it right away. The selection is then cleared
            // and handleBackPress runs, which leaves selection mode if it is on and otherwise goes
            // up one folder.
            progressDialog.setTitleText("File Exported!")
                    .setContentText("Your file is Exported!")
                    .setConfirmText("OK")
                    .setConfirmClickListener(null)
                    .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
            progressDialog.dismiss();
            docAdapter.clearSelection();
            docAdapter.refresh();
            handleBackPress();

            String pathOfFile = "";
            // The toast appears only above API 28 and names the shared Documents/CalcVault folder,
            // or the failure count when any restore failed.
            if (android.os.Build.VERSION.SDK_INT > 28) {
                pathOfFile = android.os.Environment.DIRECTORY_DOCUMENTS + "/CalcVault/";
                Toast toast = Toast.makeText(MainActivity.getCurrentActivity(), failedCount > 0 ? failedCount + " document(s) could not be restored" : "File Saved: " + pathOfFile, Toast.LENGTH_SHORT);
                toast.show();
            }

            // Reloads from disk, so the list matches what remains after folders were emptied and
            // files moved out.
            new LoadDocumentsTask().execute();

        }
    }

    /**
     * Walks a vault folder depth first: each file goes to restoreFile, each subfolder to a
     * recursive call. The subfolders themselves are not deleted here.
     */
    private void restoreFolder(File folder) {

        // listFiles returns null for a folder that cannot be read.
        File[] folderContents = folder.listFiles();
        for (File f : folderContents) {
            if (f.isDirectory()) {
                restoreFolder(f);
            } else {
                restoreFile(f);
            }
        }
        // Nested calls reset the flag too. With an outer folder holding only an inner folder with
        // one file, the inner call shows the toast and resets it, and the outer call then shows
        // none.
        if (anyRestored) {
            Toast.makeText(MainActivity.getCurrentActivity(), "Files which was inside folder has been restored", Toast.LENGTH_LONG).show();
            anyRestored = false;
        }
    }

    /**
     * Moves one file from inside a restored folder back out. The destination is the absolute path
     * recorded at import, or Documents/CalcVault under the file's name. The file's row is then
     * deleted.
     */
    private void restoreFile(File sourceFile) {
        anyRestored = true;
        String fileName = sourceFile.getName();
        // Lookup is by bare file name, so two imported files with the same name share one row.
        String myRealPath = dbHelper.getRealPath(fileName);
        // The destination is the original path recorded when the file was imported. Without one
        // (API 29 and above record it relative to shared storage), the file goes to
        // Documents/CalcVault under its own name, as in RestoreDocumentsTask.
        if (myRealPath == null || !myRealPath.startsWith("/")) {
            myRealPath = Environment.getExternalStorageDirectory() + "/Documents/CalcVault/" + fileName;
        }
        // The parent folder is not created here. RestoreDocumentsTask creates Documents/CalcVault
        // on API 29 and below before restoreFolder runs.
        File destinationFile = new File(myRealPath);
        try {
            // If the move throws, the row stays and the error is only logged, so the loop in
            // restoreFolder goes on with the next file.
            fileCopier.moveFile(sourceFile.getAbsolutePath(), destinationFile.getAbsolutePath());
            dbHelper.deleteImage(sourceFile.getName());
            ImageStore.scanFile(MainActivity.getCurrentActivity(), sourceFile, "image/*");
        } catch (Exception e) {
            Log.d("main", "Error Restoring: " + e);
        }
    }

    /**
     * Responds to an item's long press. Outside selection mode, a folder gets a delete
     * confirmation and a file enters selection mode. Inside selection mode, the press leaves it
     * and clears the selection. The position is saved first for deleteFolderContents.
     */
    public static void confirmDeleteFolder(final FileItem val, final int position) {
        // deleteFolderContents reads this index later, so documents must not be reordered between
        // the confirmation and the task.
        selectedIndex = position;

        // Entering selection mode from a file slides the bars but does not change checkbox
        // visibility; leaving clears the selection without sliding them back.
        if (inSelectionMode == false) {
            if (val.isFile() == false) {
                new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Are you sure?")
                        .setContentText("Won't be able to recover this folder!")
                        .setConfirmText("Yes,delete it!")
                        .setCancelText("No,cancel!")
                        .showCancelButton(true)
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(final SweetAlertDialog sDialog) {
                                // Non-empty folders get a second warning in the same dialog, whose
                                // text and listeners are swapped. Empty folders are deleted at
                                // once.
                                File folder = new File(val.getPath());
                                // listFiles returns null for a path that is gone or cannot be
                                // read.
                                if (folder.listFiles().length > 0) {
                                    sDialog.setTitleText("File Found!")
                                            .setContentText("If you want to delete this folder, Data inside the folder will be deleted permanently? \n Still you want to delete it?")
                                            .showCancelButton(true)
                                            .setConfirmText("Yes,delete it!")
                                            .setCancelText("No,cancel!")
                                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    sDialog.dismiss();
                                                }
                                            }).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            // Confirming the second warning deletes the folder
                                            // along with its contents.
                                            new DeleteFolderTask(sDialog).execute();
                                        }
                                    });
                                } else {
                                    new DeleteFolderTask(sDialog).execute();
                                }
                            }

                        })
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.cancel();
                            }

                        }).show();
            } else {
                inSelectionMode = true;
                SlideAnimator.showSlidingUp(bottomLayout, MainActivity.getCurrentActivity());
                SlideAnimator.hideSlidingDown(fabMenu, MainActivity.getCurrentActivity());
            }
        } else {
            inSelectionMode = false;
            docAdapter.clearSelection();
            docAdapter.refresh();

        }
    }

    /**
     * Static, since it is started from the static confirmDeleteFolder. It shows a deleting state
     * on the confirmation dialog, removes the folder at selectedIndex in the background, then
     * shows success, dismisses and refreshes.
     */
    public static class DeleteFolderTask extends AsyncTask<Void, Void, Void> {
        SweetAlertDialog dialog;

        public DeleteFolderTask(SweetAlertDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog shows the new bar colour, title and alert type before deletion starts,
            // and cannot be cancelled while it runs.
            dialog.getProgressHelper()
                    .setBarColor(Color.parseColor("#A5DC86"));
            dialog.setTitleText("Deleting...");
            dialog.setCancelable(false);
            dialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);

        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Works on the entry at selectedIndex, the position saved by confirmDeleteFolder.
            deleteFolderContents();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Same closing sequence as DeleteDocumentsTask: success text, then an immediate
            // dismiss and a list refresh.
            dialog.setTitleText("Deleted!")
                    .setContentText("Your imaginary file has been deleted!")
                    .setConfirmText("OK")
                    .setConfirmClickListener(null)
                    .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
            dialog.dismiss();
            docAdapter.refresh();

        }
    }

    /**
     * Deletes the direct children of the folder at selectedIndex, with their rows, then the folder
     * itself, and removes that entry from documents. allDocuments keeps the entry.
     */
    private static void deleteFolderContents() {
        // A folder already gone from disk leaves its entry in documents.
        if (new File(documents.get(selectedIndex).getPath()).exists()) {
            File myFiles = new File(documents.get(selectedIndex).getPath());
            ImageDatabaseHelper imageDatabaseHelper = new ImageDatabaseHelper(MainActivity.getCurrentActivity());
            // get all the files from a directory
            if (myFiles.isDirectory()) {
                // Only one level is removed. A subfolder that still has entries is kept by
                // File.delete, and then the parent stays too.
                File[] fList = myFiles.listFiles();
                if (fList != null) {
                    for (int i = 0; i < fList.length; i++) {
                        if (fList[i].exists()) {
                            imageDatabaseHelper.deleteImage(fList[i].getName());
                            // The row is deleted by name before the file, so the row goes even if
                            // the file delete fails.
                            fList[i].delete();
                            // call scan file to update gallery
                            ImageStore.scanFile(MainActivity.getCurrentActivity(), fList[i], "image/*");
                        }
                    }
                    // Succeeds only if every child was removed, since File.delete refuses
                    // non-empty directories.
                    myFiles.delete();
                    imageDatabaseHelper.close();
                }
            }
            // Removal is by index: with selectedIndex 2, the third entry of documents goes,
            // whatever it now is.
            documents.remove(selectedIndex);

        }

    }

    /**
     * Written by confirmDeleteFolder and read by deleteFolderContents, so only one folder deletion
     * can be pending at a time.
     */
    static int selectedIndex = 0;

    /**
     * Opens a file in another app. The MIME type is chosen from substrings of the whole path, and
     * missing viewers are reported by toast.
     */
    public static void openFile(Context context, File file) {
        try {
            boolean isNewer = Build.VERSION.SDK_INT > 23;
            // Above API 23 the file is shared through the app's FileProvider authority. A plain
            // file URI is used on older versions.
            Uri fileUri = (isNewer) ? FileProvider.getUriForFile(MainActivity.getCurrentActivity(), "ph.zennolix.calculatorvault" + ".provider", file) : Uri.fromFile(file);

            Intent intent = null;
            if (Build.VERSION.SDK_INT > 28) {
                intent = new Intent(Intent.ACTION_VIEW);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
            }
            // Lets the receiving app read the content URI for this launch.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Checks run in order and the first match wins; matching uses contains on the whole
            // path, so "notes.docx.txt" opens as Word. The Word branch has its own catch and
            // returns; the other branches share the single start below.
            if (file.toString().contains(".doc") || file.toString().contains(".docx")) {
                try {
                    // Word document
                    intent.setDataAndType(fileUri, "application/msword");
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "No app available to open!", Toast.LENGTH_SHORT).show();
                }
                return;

            } else if (file.toString().contains(".apk")) {
                // Android Application file or android installer file
                intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            } else if (file.toString().contains(".pdf")) {
                // PDF file
                intent.setDataAndType(fileUri, "application/pdf");
            } else if (file.toString().contains(".ppt") || file.toString().contains(".pptx")) {
                // Powerpoint file
                intent.setDataAndType(fileUri, "application/vnd.ms-powerpoint");
            } else if (file.toString().contains(".xls") || file.toString().contains(".xlsx")) {
                // Excel file
                intent.setDataAndType(fileUri, "application/vnd.ms-excel");
            } else if (file.toString().contains(".zip") || file.toString().contains(".rar")) {
                // Zip/RAR files
                intent.setDataAndType(fileUri, file.toString().contains(".zip") ? "application/zip" : "application/x-rar-compressed");
            } else if (file.toString().contains(".rtf")) {
                // RTF file
                intent.setDataAndType(fileUri, "application/rtf");
            } else if (file.toString().contains(".wav") || file.toString().contains(".mp3")) {
                // WAV/MP3 files
                intent.setDataAndType(fileUri, "audio/x-wav");
            } else if (file.toString().contains(".gif") || file.toString().contains(".jpg") ||
                    file.toString().contains(".jpeg") || file.toString().contains(".png")) {
                // Image files
                intent.setDataAndType(fileUri, "image/*");
            } else if (file.toString().contains(".txt")) {
                // Text file
                intent.setDataAndType(fileUri, "text/plain");
            } else if (file.toString().contains(".3gp") || file.toString().contains(".mpg") ||
                    file.toString().contains(".mpeg") || file.toString().contains(".mpe") || file.toString().contains(".mp4") || file.toString().contains(".avi")) {
                // Video files
                intent.setDataAndType(fileUri, "video/*");
            } else {
                // An unknown extension leaves the choice of viewer to the system with a wildcard
                // type.
                intent.setDataAndType(fileUri, "*/*");
            }

            // A missing viewer falls to the toast below. Other exceptions are not caught here.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No application found which can open the file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Full-screen dialog that creates a subfolder of currentPath with the typed name, capitalized.
     * The new folder is added at the front of both lists. An existing name only shows a toast and
     * leaves the dialog open.
     */
    private void showCreateFolderDialog() {
        // The translucent full-screen theme lets the custom layout decide how much of the screen
        // is covered.
        final Dialog deckDialog = new Dialog(MainActivity.getCurrentActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        LayoutInflater inflater = (LayoutInflater) MainActivity.getCurrentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_dialog, null);
        ImageView createButton = (ImageView) layout.findViewById(R.id.button3);
        ImageView cancelButton = (ImageView) layout.findViewById(R.id.button2);

        final MobEditView addName = (MobEditView) layout.findViewById(R.id.editText1);

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty name is refused with a toast, and the dialog stays open.
                String fname = addName.getText().toString();
                if (fname.length() < 1) {
                    Toast.makeText(MainActivity.getCurrentActivity(), "Please Enter Any Name", Toast.LENGTH_LONG).show();
                } else {
                    String folderName = fname;
                    if (fname.length() > 0) {
                        // Only the first character is uppercased: "work files" becomes "Work
                        // files".
                        folderName = Character.toString(fname.charAt(0)).toUpperCase() + fname.substring(1);

                    }
                    // exists also matches a file of that name, so a folder cannot be created over
                    // an existing file either.
                    File f = new File(currentPath + "/" + folderName);
                    if (f.exists() == false) {
                        f.mkdirs();
                        String rPath = f.getAbsolutePath();
                        String fileName = rPath.substring(rPath.lastIndexOf("/") + 1, rPath.length());
                        // Index 0 places the folder at the bottom of the reversed list, not where
                        // a reload would sort it.
                        documents.add(0, new FileItem(f.getAbsolutePath(), fileName, false, false, null));
                        allDocuments.add(0, new FileItem(f.getAbsolutePath(), fileName, false, false, null));

                        deckDialog.dismiss();
                        // documents has just grown, so the list is refreshed and shown.
                        if (documents.size() > 0) {
                            docAdapter.refresh();
                            recyclerView.setVisibility(View.VISIBLE);
                        } else {
                            recyclerView.setVisibility(View.GONE);
                        }
                    } else {
                        // The dialog stays open so another name can be typed.
                        Toast.makeText(MainActivity.getCurrentActivity(), "Error!! Directory already exists.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deckDialog.dismiss();
            }
        });

        deckDialog.setContentView(layout);
        deckDialog.show();

    }

    /**
     * Copies a vault file into shared storage under Documents/CalcVault through MediaStore and
     * returns the new entry's URI. The row is inserted first, the bytes are written through a
     * descriptor, then IS_PENDING is set to 0. On any IOException the inserted row is deleted
     * before rethrowing.
     */
    private Uri copyToMediaStore(Context context, File file, String mimeType)
            throws IOException {
        // Set up the desired path and metadata for the MediaStore entry:
        String relativePath = Environment.DIRECTORY_DOCUMENTS + "/CalcVault/";
        // The relative path puts the entry under Documents/CalcVault, which is where the restore
        // toast tells the user to look.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.Video.VideoColumns.TITLE, "SomeName");
        // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, so 1,000,500 ms is
        // written as 1000 for DATE_ADDED.
        values.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, System.currentTimeMillis());
        // Inform the Media Scanner of the new entry:
        ContentResolver resolver = context.getContentResolver();
        Uri uri = null;
        OutputStream stream = null;
        // Opened before the try, so a missing source file throws before any MediaStore row exists.
        FileInputStream input = new FileInputStream(file);

        try {
            // The row goes into the external Files collection, which accepts any MIME type.
            uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);
            ParcelFileDescriptor pfd;
            try {
                // A "w" descriptor is opened on the new entry, and the bytes are written through
                // it instead of through a resolver stream.
                pfd = getActivity().getContentResolver().
                        openFileDescriptor(uri, "w");
                FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
                // Now we provide an output stream in which we
                // write some data into the MediaStore.
                final int BUFFER_SIZE = 8192;
                // Copies in 8192-byte chunks until read returns -1 at the end of the file.
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                // The output stream is closed first, then the input and the descriptor, so every
                // byte is flushed before the entry is published.
                while ((count = input.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                out.close();
                input.close();
                // Close the file descriptor once writing is done.
                pfd.close();
            } catch (IOException e) {
                e.printStackTrace();
                // IOExceptions are rethrown as they are; other exceptions are wrapped below, so
                // the outer catch removes the row in both cases.
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
                // A failed insert (no entry) or write is the caller's to handle; the source stays
                // and the caller deletes it once the copy succeeded.
                throw new IOException(e);
            }

            // The values used for insert are cleared, so the update changes only IS_PENDING.
            values.clear();
            // Setting IS_PENDING to 0 makes the finished entry visible to other apps.
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getActivity().getContentResolver().update(uri, values, null, null);

            // Opening a stream here only confirms the entry can be opened. A null result counts as
            // a failure and removes the row, and finally closes any stream that was opened.
            stream = resolver.openOutputStream(uri);
            if (stream == null) {
                throw new IOException("Failed to get output stream.");
            }

        } catch (IOException e) {
            // Don't leave an orphan entry in the MediaStore
            if (uri != null) {
                // The row is removed so a failed copy leaves no empty entry in MediaStore.
                resolver.delete(uri, null, null);
            }
            throw e;
        } finally {
            // Closed in finally on both the success and the failure path.
            if (stream != null) {
                stream.close();
            }
        }
        return uri;

    }

}
