/*
 * Shows one vault folder as a three-column grid of images and subfolders, and moves images into
 * and out of it. LoadTask lists currentPath into the shared ImageStore.items, builds a fresh
 * ImageAdapter and makes this fragment its click and long-click listener; tapping a folder changes
 * currentPath and reloads, and tapping a file opens ImagePreviewActivity at previewPosition.
 * Gallery imports go through ImportTask and importFiles, which place each pick in currentPath and
 * record its original location in ImageDatabaseHelper; requestDeleteAccess, deleteMediaItems and
 * onActivityResult then remove the originals. Camera shots return on request code 9999, and
 * RestoreTask, restoreFile, DeleteTask and DeleteFolderTask take entries back out. Selection mode,
 * switched by long press, the header unlock button or back, decides whether a tap selects or
 * opens.
 */
package ph.zennolix.calculatorvault.document;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import com.storage.files.FileMover;
import ph.zennolix.calculatorvault.ImageDatabaseHelper;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.SlideAnimator;
import ph.zennolix.calculatorvault.StorageUtils;
import ph.zennolix.calculatorvault.activity.ImagePreviewActivity;
import ph.zennolix.calculatorvault.activity.MainActivity;
import ph.zennolix.calculatorvault.adapter.ImageAdapter;
import ph.zennolix.calculatorvault.picker.core.MediaPicker;
import ph.zennolix.calculatorvault.picker.model.FileItem;
import ph.zennolix.calculatorvault.widget.ImageStore;
import ph.zennolix.calculatorvault.widget.MobEditView;

/**
 * The lint suppression covers the API 29 and 30 calls further down, which sit behind Build.VERSION
 * checks.
 */
@SuppressLint("NewApi")
public class ImageFolderFragment extends Fragment implements View.OnClickListener, ImageAdapter.OnItemClickListener, ImageAdapter.OnItemLongClickListener, MainActivity.BackPressHandler {
    /**
     * Index into ImageStore.items of the file last tapped outside selection mode, set just before
     * ImagePreviewActivity starts.
     */
    public static int previewPosition;
    /**
     * Originals of the current gallery import. ImportTask refills it, importFiles drops items that
     * failed, and deleteMediaItems removes entries from the front until none are left.
     */
    public static ArrayList<FileItem> pendingDeletes = new ArrayList<>();
    /**
     * Replaced with a new adapter on every LoadTask run, so any holder of an older reference sees
     * a list that is no longer shown.
     */
    public static ImageAdapter folderAdapter;

    /**
     * Both paths start at StorageUtils.lastPath. The chained assignment sets currentPath here, and
     * because its own declaration below has no initializer, that value stays.
     */
    public String rootPath = currentPath = StorageUtils.lastPath;
    /**
     * Folder being shown. onItemClick moves it down into a tapped folder, handleBackPress moves it
     * up, and new folders, imports and camera shots are created inside it.
     */
    public String currentPath;
    ActivityManager activityManager;
    Button selectButton;
    /**
     * Position of the folder last long-pressed; the delete dialog and deleteSelectedFolder both
     * read it later, after the dialog closes.
     */
    int clickedPosition = 0;
    LinearLayout bottomLayout;
    ImageDatabaseHelper database;
    /**
     * When true, taps toggle checkboxes and the bottom bar replaces the floating menu; when false,
     * taps open files or folders.
     */
    boolean selectionMode;
    /**
     * Flipped by each press of either select-all button, so the next press does the opposite.
     */
    boolean allSelected = false;
    private FloatingActionMenu fabMenu;
    private FloatingActionButton fabCamera, fabGallery;
    private RelativeLayout emptyView;
    /**
     * Type string stored with each database row written by importFiles and by the camera import.
     */
    private String mimeType = "image/* ";
    public RecyclerView recyclerView;
    SweetAlertDialog progressDialog;
    /**
     * Set by restoreFile and read and reset by restoreFolder, so a folder restore toasts once per
     * recursion level that restored something.
     */
    boolean restoredAny;
    boolean hasMoved;
    FileMover fileMover;
    SharedPreferences.Editor prefsEditor;
    /**
     * Screen size read in onCreateView; the camera import uses it as the target size when decoding
     * the photo.
     */
    int screenWidth;
    int screenHeight;
    boolean needsRefresh;
    TelephonyManager telephonyManager;
    PowerManager powerManager;

    /**
     * Returns the largest power of two for which half of both image sides, divided by it, still
     * exceed the requested sides, so the decoded image stays at least as large as requested.
     * Example: a 4000x3000 image with 500x500 requested has halves 2000 and 1500; 1500/1 and
     * 2000/1 exceed 500, so 2; 750 and 1000 exceed 500, so 4; 375 does not, so the result is 4 and
     * decoding gives 1000x750. An image no larger than the request returns 1.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }


    /**
     * Builds the grid listing for one folder: subfolders first, then files, each group keeping the
     * newest-first order from the sort. A path that is missing or is not a directory makes
     * listFiles return null and yields an empty list.
     */
    private ArrayList<FileItem> listItems(String path) {
        ArrayList<FileItem> folderItems = new ArrayList<>();
        ArrayList<FileItem> fileItems = new ArrayList<>();
        ArrayList<FileItem> result = new ArrayList<>();
        File[] files = new File(path).listFiles();
        if (files != null) {
            // Newest first.
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File file, File other) {
                    long lastModified = other.lastModified();
                    long lastModified2 = file.lastModified();
                    // other's time is compared against file's, which reverses the natural order:
                    // file at 200 and other at 100 gives 100 < 200, so -1 and file comes first.
                    return lastModified < lastModified2 ? -1 : lastModified == lastModified2 ? 0 : 1;
                }
            });
            for (File file : files) {
                String name;
                String tag;
                if (file.isDirectory()) {
                    String absolutePath = file.getAbsolutePath();
                    // The name is the text after the last slash, so "/vault/Photos/Trips" becomes
                    // "Trips". Folders get false as the third FileItem argument and files true,
                    // which is the flag onItemClick later reads through isFile.
                    name = absolutePath.substring(absolutePath.lastIndexOf("/") + 1, absolutePath.length());
                    folderItems.add(new FileItem(absolutePath, name, false, false, null));
                    tag = "mmm d:";
                } else {
                    String absolutePath = file.getAbsolutePath();
                    name = absolutePath.substring(absolutePath.lastIndexOf("/") + 1, absolutePath.length());
                    fileItems.add(new FileItem(absolutePath, name, true, false, null));
                    tag = "mmm f:";
                }
                Log.d(tag, name);
            }
            // Folders are appended before files, so they always lead the grid.
            result.addAll(folderItems);
            result.addAll(fileItems);
            folderItems.clear();
            fileItems.clear();

        }
        return result;
    }

    /**
     * Deletes the long-pressed folder: each direct child loses its database row, is deleted and is
     * passed to the media scanner, then the folder itself is deleted. The entry leaves
     * ImageStore.items only if the path existed when this ran. It runs on DeleteFolderTask's
     * worker thread.
     */
    private void deleteSelectedFolder() {
        if (new File(ImageStore.items.get(this.clickedPosition).getPath()).exists()) {
            File file = new File(ImageStore.items.get(this.clickedPosition).getPath());
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    int i = 0;
                    while (i < files.length) {
                        if (files[i].exists()) {
                            // The vault index is keyed by file name, so the row goes before the
                            // file that matches it.
                            this.database.deleteImage(files[i].getName());
                            files[i].delete();
                            ImageStore.scanFile(MainActivity.getCurrentActivity(), files[i], "image/*");
                        }
                        i++;
                    }
                    file.delete();
                    this.database.close();
                }
            }
            // clickedPosition still points at the folder because the dialogs do not change the
            // list between the long press and this call.
            ImageStore.items.remove(this.clickedPosition);
        }
    }

    /**
     * The original location comes from the database, keyed by the vault file's name alone. Two
     * vault files with the same name therefore map to the same row. A file without a row stays in
     * the vault.
     */
    private void restoreFile(File file) {
        // Set before the attempt, so a file whose restore throws still counts for restoreFolder's
        // toast.
        this.restoredAny = true;
        String name = file.getName();
        // A name with no row gives a null path, so new File throws below and the catch logs it
        // instead of moving anything.
        String realPath = this.database.getRealPath(name);
        try {
            File restoredFile = new File(realPath);
            // registerFile runs first because the branch below reads ImageStore.mediaUri
            // after this call.
            ImageStore.registerFile(MainActivity.getCurrentActivity(), restoredFile, "image/*", restoredFile.getParent());
            // From API 29, as in RestoreTask, the bytes are written into the MediaStore entry (the
            // recorded path is relative to shared storage), and is_pending is then cleared so the
            // item becomes visible to other apps. Below that, the file is moved on disk and
            // registered afterwards.
            if (Build.VERSION.SDK_INT >= 29) {
                StorageUtils.moveFileToUri(getActivity(), ImageStore.mediaUri, file);
                ContentValues contentValues = new ContentValues();
                contentValues.put("is_pending", 0);
                getActivity().getContentResolver().update(ImageStore.mediaUri, contentValues, null, null);
            } else {
                fileMover.moveFile(file.getAbsolutePath(), restoredFile.getAbsolutePath());
                ImageStore.registerFile(getActivity(), restoredFile, "image/*", restoredFile.getParent());
            }
            // Reached only when the move and the MediaStore update did not throw, so a failed
            // restore keeps its row for a later try.
            this.database.deleteImage(file.getName());
        } catch (Exception e) {
            Log.d("main", "Error Restoring: " + e);
        }

    }

    /**
     * Restores a vault folder depth first: files are restored in place and subfolders recurse,
     * while the folder directories themselves remain. The Toast works on RestoreTask's worker
     * thread because that task prepared a Looper before calling in.
     */
    private void restoreFolder(File file) {
        for (File child : file.listFiles()) {
            if (child.isDirectory()) {
                restoreFolder(child);
            } else {
                restoreFile(child);
            }
        }
        if (this.restoredAny) {
            // Because the flag is reset after each toast, a parent level toasts again only if it
            // restores more files after a subfolder has toasted.
            Toast.makeText(MainActivity.getCurrentActivity(), "Files which was inside folder has been restored", Toast.LENGTH_LONG).show();
            this.restoredAny = false;
        }

    }

    /**
     * Opens a full-screen translucent dialog with a name field; one image button closes it and the
     * other creates the folder inside currentPath.
     */
    private void showCreateFolderDialog() {
        final Dialog dialog = new Dialog(MainActivity.getCurrentActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        View dialogView = ((LayoutInflater) MainActivity.getCurrentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_dialog, null);
        ImageView createButton = (ImageView) dialogView.findViewById(R.id.button3);
        final MobEditView nameField = (MobEditView) dialogView.findViewById(R.id.editText1);
        ((ImageView) dialogView.findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        createButton.setOnClickListener(new View.OnClickListener() {
                                         public void onClick(View view) {
                                             String folderName = nameField.getText().toString();
                                             // An empty name keeps the dialog open and only shows
                                             // a toast.
                                             if (folderName.length() >= 1) {
                                                 if (folderName.length() > 0) {
                                                     StringBuilder sb = new StringBuilder();
                                                     // Only the first character is upper-cased, so
                                                     // "trips" becomes "Trips" and "tRIPS" becomes
                                                     // "TRIPS".
                                                     sb.append(Character.toString(folderName.charAt(0)).toUpperCase());
                                                     sb.append(folderName.substring(1));
                                                     folderName = sb.toString();
                                                 }
                                                 File file = new File(ImageFolderFragment.this.currentPath + "/" + folderName);
                                                 // An existing name also leaves the dialog open, so
                                                 // the user can type another.
                                                 if (!file.exists()) {
                                                     file.mkdirs();
                                                     String absolutePath = file.getAbsolutePath();
                                                     String title = absolutePath.substring(absolutePath.lastIndexOf("/") + 1, absolutePath.length());
                                                     // Inserted at index 0 in both lists, so the new
                                                     // folder shows at the top of the grid without a
                                                     // reload; the empty view is hidden since the folder
                                                     // now has at least this entry.
                                                     ImageStore.items.add(0, new FileItem(file.getAbsolutePath(), title, false, false, null));
                                                     ImageStore.allItems.add(0, new FileItem(file.getAbsolutePath(), title, false, false, null));
                                                     dialog.dismiss();
                                                     ImageFolderFragment.folderAdapter.notifyDataSetChanged();
                                                     ImageFolderFragment.this.emptyView.setVisibility(View.GONE);
                                                     ImageFolderFragment.this.recyclerView.setVisibility(View.VISIBLE);
                                                     return;
                                                 }
                                                 Toast.makeText(MainActivity.getCurrentActivity(), "Error!! Directory already exists.", Toast.LENGTH_LONG).show();
                                                 return;
                                             }
                                             Toast.makeText(MainActivity.getCurrentActivity(), "Please Enter Any Name", Toast.LENGTH_LONG).show();
                                         }
                                     }
        );
        dialog.setContentView(dialogView);
        dialog.show();

    }

    /**
     * Builds the grid screen and wires it to MainActivity's shared header: this fragment becomes
     * the back handler, the header's unlock and add-folder views get this fragment's actions, and
     * the screen is locked to portrait and kept awake. No listing happens here; onResume starts
     * LoadTask, which creates folderAdapter.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_image, container, false);
        ((MainActivity) MainActivity.getCurrentActivity()).setBackPressHandler(this);
        MainActivity.headerLayout.setVisibility(View.VISIBLE);
        MainActivity.toolLayout.setVisibility(View.GONE);
        MainActivity.htoolLayout.setVisibility(View.VISIBLE);
        MainActivity.addNoteLayout.setVisibility(View.GONE);
        fileMover = new FileMover(MainActivity.getCurrentActivity());
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_audio);
        this.emptyView = (RelativeLayout) rootView.findViewById(R.id.emt_images);
        this.recyclerView.setLayoutManager(new GridLayoutManager(MainActivity.getCurrentActivity(), 3));
        // The header unlock view switches selection mode: entering shows checkboxes and the bottom
        // bar and hides the floating menu; leaving also clears the selection and swaps the two
        // back.
        MainActivity.unlockLayout.setOnClickListener(new View.OnClickListener() {
                                                         public void onClick(View view) {
                                                             if (!ImageFolderFragment.this.selectionMode) {
                                                                 ImageFolderFragment.folderAdapter.setCheckVisibility(View.VISIBLE);
                                                                 ImageFolderFragment.folderAdapter.notifyDataSetChanged();
                                                                 ImageFolderFragment.this.selectionMode = true;
                                                                 SlideAnimator.showSlidingUp(ImageFolderFragment.this.bottomLayout, MainActivity.getCurrentActivity());
                                                                 SlideAnimator.hideSlidingDown(ImageFolderFragment.this.fabMenu, MainActivity.getCurrentActivity());
                                                                 return;
                                                             }
                                                             ImageFolderFragment.this.selectionMode = false;
                                                             ImageFolderFragment.folderAdapter.setCheckVisibility(View.GONE);
                                                             ImageFolderFragment.folderAdapter.clearSelection();
                                                             ImageFolderFragment.folderAdapter.notifyDataSetChanged();
                                                             SlideAnimator.showSlidingUp(ImageFolderFragment.this.fabMenu, MainActivity.getCurrentActivity());
                                                             SlideAnimator.hideSlidingDown(ImageFolderFragment.this.bottomLayout, MainActivity.getCurrentActivity());
                                                         }
                                                     }
        );
        MainActivity.addFolderLayout.setOnClickListener(new View.OnClickListener() {
                                                            public void onClick(View view) {
                                                                ImageFolderFragment.this.showCreateFolderDialog();
                                                            }
                                                        }
        );
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.bottomLayout = (LinearLayout) rootView.findViewById(R.id.ll_bottom);
        this.fabMenu = (FloatingActionMenu) rootView.findViewById(R.id.floatmenu);
        this.fabCamera = (FloatingActionButton) rootView.findViewById(R.id.btncamera);
        this.fabGallery = (FloatingActionButton) rootView.findViewById(R.id.btnGallery);
        this.fabGallery.setOnClickListener(this);
        this.fabCamera.setOnClickListener(this);
        powerManager = (PowerManager) MainActivity.getCurrentActivity().getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) MainActivity.getCurrentActivity().getSystemService(Context.TELEPHONY_SERVICE);
        activityManager = (ActivityManager) MainActivity.getCurrentActivity().getSystemService(Context.ACTIVITY_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Display size saved for the camera import, which decodes the taken photo to fit roughly
        // one screen.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        database = new ImageDatabaseHelper(getActivity());
        // The select, delete and restore actions each have two view ids, and onClick handles both
        // ids of a pair the same way.
        this.selectButton = (Button) rootView.findViewById(R.id.btn_select_file);
        this.selectButton.setOnClickListener(this);
        rootView.findViewById(R.id.btn_delete).setOnClickListener(this);
        rootView.findViewById(R.id.btn_restore_file).setOnClickListener(this);
        rootView.findViewById(R.id.btnselect).setOnClickListener(this);
        rootView.findViewById(R.id.btndelete).setOnClickListener(this);
        rootView.findViewById(R.id.btnrestore).setOnClickListener(this);
        return rootView;
    }

    public void onDestroy() {
        System.gc();
        super.onDestroy();
    }

    /**
     * Relisting on every resume means returning from the preview, the picker or the camera always
     * rebuilds the grid from disk.
     */
    public void onResume() {
        needsRefresh = false;
        MainActivity.faceDownTriggered=false;
        new LoadTask().execute(new Void[0]);
        super.onResume();
    }

    /**
     * In selection mode a tap toggles the item's checkbox. Otherwise a file opens in
     * ImagePreviewActivity and a folder is opened in place.
     */
    @Override
    public void onItemClick(View view, int position) {
        FileItem fileItem = ImageStore.items.get(position);
        if (selectionMode) {
            folderAdapter.toggleSelection(position);
        } else if (fileItem.isFile()) {
            previewPosition = position;
            startActivity(new Intent(MainActivity.getCurrentActivity(), ImagePreviewActivity.class));
            System.gc();
        } else {
            // The list is emptied before currentPath changes, and LoadTask then lists the tapped
            // folder into a new list and adapter.
            ImageStore.items.clear();
            currentPath =fileItem.getPath();

            System.gc();
            new LoadTask().execute(new Void[0]);
        }
    }

    /**
     * Outside selection mode, a long press on a folder asks to delete it, and a long press on a
     * file enters selection mode with that file already checked. In selection mode any long press
     * leaves it and clears the selection.
     */
    @Override
    public void onItemLongClick(View view, int position) {
        if (!selectionMode) {
            if (!ImageStore.items.get(position).isFile()) {
                this.clickedPosition = position;
                new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Are you sure?")
                        .setContentText("Won't be able to recover this folder!")
                        .setConfirmText("Yes,delete it!")
                        .setCancelText("No,cancel!")
                        .showCancelButton(true).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    public void onClick(final SweetAlertDialog sweetAlertDialog) {
                        // A folder with contents turns the same dialog into a second, stronger
                        // warning before deleting; an empty folder is deleted at once.
                        if (new File(ImageStore.items.get(ImageFolderFragment.this.clickedPosition).getPath()).listFiles().length > 0) {
                            sweetAlertDialog.
                                    setTitleText("File Found!")
                                    .setContentText("If you want to delete this folder, Data inside the folder will be deleted permanently? \n Still you want to delete it?")
                                    .showCancelButton(true).
                                    setConfirmText("Yes,delete it!")
                                    .setCancelText("No,cancel!")

                                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        public void onClick(SweetAlertDialog dialog) {
                                            sweetAlertDialog.dismiss();
                                        }
                                    }).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                public void onClick(SweetAlertDialog dialog) {
                                    // The same dialog object goes to DeleteFolderTask, which turns
                                    // it into the progress display and then closes it.
                                    new DeleteFolderTask(sweetAlertDialog).execute(new Void[0]);
                                }
                            });
                        } else {
                            new DeleteFolderTask(sweetAlertDialog).execute(new Void[0]);
                        }
                    }
                }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.cancel();
                    }
                }).show();
                return;
            }
            folderAdapter.setCheckVisibility(View.VISIBLE);
            folderAdapter.notifyDataSetChanged();
            selectionMode = true;
            folderAdapter.toggleSelection(position);
            SlideAnimator.showSlidingUp(this.bottomLayout, MainActivity.getCurrentActivity());
            SlideAnimator.hideSlidingDown(this.fabMenu, getActivity());
        } else {
            folderAdapter.setCheckVisibility(View.GONE);
            folderAdapter.notifyDataSetChanged();
            selectionMode = false;
            folderAdapter.clearSelection();
        }


    }

    public void onStart() {
        prefsEditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        super.onStart();
    }

    /**
     * Imports the head of the list into currentPath under the same file name, adds the new path to
     * both listing lists before copying, records where the original lived, and recurses on the
     * rest. The list is consumed; ImportTask passes its own items list, while pendingDeletes is a
     * separate copy.
     */
    void importFiles(ArrayList<FileItem> arrayList) {
        if (arrayList.size() > 0) {
            FileItem fileItem = arrayList.get(0);
            Log.d("isImage", "" + fileItem.isImage);
            String fileName = fileItem.getPath().substring(fileItem.getPath().lastIndexOf("/") + 1);
            File file = new File(fileItem.getPath());
            // For example, a pick at /storage/emulated/0/DCIM/Camera/a.jpg with currentPath
            // /vault/Photos lands at /vault/Photos/a.jpg.
            File targetFile = new File(this.currentPath + "/" + fileName);
            ImageStore.items.add(new FileItem(targetFile.getAbsolutePath(), fileName, true, false, null));
            ImageStore.allItems.add(new FileItem(targetFile.getAbsolutePath(), fileName, true, false, null));
            fileItem.isImage = true;
            try {
                String path = fileItem.getPath();
                // From API 29 the recorded location is relative to shared storage, starting at the
                // first of "Pictures", "DCIM" or "Movies" found, in that order:
                // /storage/emulated/0/DCIM/Camera/a.jpg is recorded as DCIM/Camera/a.jpg. Below 29
                // the full absolute path stays recorded.
                if (Build.VERSION.SDK_INT >= 29) {


                    if (fileItem.getPath().contains("Pictures")) {
                        path = fileItem.getPath().substring(fileItem.getPath().indexOf("Pictures"));
                    } else if (fileItem.getPath().contains("DCIM")) {
                        path = fileItem.getPath().substring(fileItem.getPath().indexOf("DCIM"));
                    } else if (fileItem.getPath().contains("Movies")) {
                        path = fileItem.getPath().substring(fileItem.getPath().indexOf("Movies"));
                    } else {
                        // Other locations are recorded under a fixed DCIM subfolder, followed by
                        // the path from the parent folder's name on:
                        // /storage/emulated/0/Download/x.jpg gives that prefix plus
                        // Download/x.jpg.
                        File sourceFile = new File(fileItem.getPath());
                        path = "DCIM/CalcVault" + "/" + fileItem.getPath().substring(fileItem.getPath().indexOf(sourceFile.getParent().substring(sourceFile.getParent().lastIndexOf("/") + 1)));
                    }


                    Log.d("folderPath Original:", fileItem.getPath());
                    Log.d("folderPath Insert:", path);
                    // The bytes are read through the item's content URI; removing the original is
                    // left to the delete step after the import.
                    StorageUtils.copyUriToFile(MainActivity.getCurrentActivity(), fileItem.getUri(), targetFile);
                } else {
                    fileMover.moveFile(file.getAbsolutePath(),targetFile.getAbsolutePath());
                }
                // The row is keyed by the vault file's name and holds the location worked out
                // above, which restoreFile and RestoreTask use later.
                this.database.insertImage(targetFile.getName(), path, this.mimeType, "1");
                // The original's path is passed to the media scanner so the media index takes note
                // of the change there.
                ImageStore.scanFile(MainActivity.getCurrentActivity(), file, "image/*");
            } catch (Exception e) {
                e.printStackTrace();
                // An item that failed is not listed, and its original leaves pendingDeletes (filled
                // in ImportTask), so it is not deleted.
                ImageStore.items.remove(new FileItem(targetFile.getAbsolutePath(), fileName, true, false, null));
                ImageStore.allItems.remove(new FileItem(targetFile.getAbsolutePath(), fileName, true, false, null));
                pendingDeletes.remove(fileItem);
            }
            // Items are handled one at a time by recursion on the shrinking list; a failed one
            // does not stop the rest.
            arrayList.remove(0);
            importFiles(arrayList);

        }
    }

    /**
     * Deletes the import's originals. Above API 29 it deletes the head URI through the
     * ContentResolver, drops it and recurses, so each item costs one stack frame, and the progress
     * dialog closes when the list is empty. At API 29 or below the files are deleted directly and
     * the list is emptied whatever happens.
     */
    public void deleteMediaItems() {
        if (Build.VERSION.SDK_INT > 29) {
            try {
                // Only the head item is used, so a permission prompt that interrupts the run can
                // resume at exactly this item.
                MainActivity.getCurrentActivity().getContentResolver().delete(pendingDeletes.get(0).getUri(), null, null);
                Log.d("delAr", "" + pendingDeletes.size());
                pendingDeletes.remove(0);
                if (pendingDeletes.size() > 0) {
                    deleteMediaItems();
                } else if (!getActivity().isFinishing()) {
                    this.progressDialog.dismiss();
                }
            } catch (SecurityException e) {
                // A RecoverableSecurityException leaves the head item in place and asks the user
                // for access. On result 545, onActivityResult calls back here and retries that same item. Any
                // other SecurityException is rethrown.
                if (Build.VERSION.SDK_INT >= 29) {
                    if (!(e instanceof RecoverableSecurityException)) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                    // Ask the user for permission; the result comes back with request code 545.
                    IntentSender intentSender = ((RecoverableSecurityException) e).getUserAction().getActionIntent().getIntentSender();
                    try {
                        MainActivity.getCurrentActivity().startIntentSenderForResult(intentSender, 545, null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException e2) {
                        e2.printStackTrace();
                    } catch (RuntimeException e3) {
                        // Ignored.
                    }
                }
            } catch (NullPointerException e) {
                // Ignored.
            }

        } else {
            try {
                if (pendingDeletes.size() > 0) {
                    // pendingDeletes is passed whole; the finally block then empties it so the
                    // next import starts clean.
                    deleteFilesLegacy(pendingDeletes);
                } else if (!getActivity().isFinishing()) {
                    this.progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                pendingDeletes.clear();
            }
        }
    }

    /**
     * Only files that still exist are touched. Each is deleted and the media index told of it; the
     * vault's index row, keyed by the same name, stays for the restore.
     */
    void deleteFilesLegacy(ArrayList<FileItem> arrayList) {
        Iterator<FileItem> it = arrayList.iterator();
        while (it.hasNext()) {
            FileItem next = it.next();
            File file = new File(next.getPath());
            if (file.exists()) {
                ImageStore.scanFile(MainActivity.getCurrentActivity(), file, "image/*");
                file.delete();
            }
        }
    }

    /**
     * Both callers pass pendingDeletes itself, so the list here and the pendingDeletes checked
     * further down are the same items.
     */
    public void requestDeleteAccess(List<FileItem> list) {
        ArrayList<Uri> uris = new ArrayList<>();
        // From API 30 one system request covers every URI in the list, and its result arrives with
        // request code 454; an empty list asks nothing. Earlier versions go straight to
        // deleteMediaItems.
        if (Build.VERSION.SDK_INT >= 30 && list.size() > 0) {
            for (FileItem fileItem : list) {
                uris.add(fileItem.getUri());
            }
            // One system confirmation lists every URI, instead of one prompt per file as in
            // deleteMediaItems' recoverable-exception path.
            PendingIntent deleteRequest = MediaStore.createDeleteRequest(MainActivity.getCurrentActivity().getContentResolver(), uris);
            try {
                MainActivity.getCurrentActivity().startIntentSenderForResult(deleteRequest.getIntentSender(), 454, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
            }
        } else if (pendingDeletes.size() > 0) {
            deleteMediaItems();
        } else if (!getActivity().isFinishing()) {
            this.progressDialog.dismiss();
        }
    }


    /**
     * Back first ends selection mode if it is on. Otherwise it climbs one folder, or, when the
     * folder's name equals MainActivity.pendingText, it returns to HomeFragment. DeleteTask and
     * RestoreTask call this when they finish; while selection mode is on, that only ends it.
     */
    @Override
    public void handleBackPress() {
        if (selectionMode) {
            selectionMode = false;
            folderAdapter.setCheckVisibility(View.GONE);
            folderAdapter.clearSelection();
            folderAdapter.notifyDataSetChanged();
            selectButton.setBackgroundResource(R.drawable.btnuncheck_unpress);
            SlideAnimator.showSlidingUp(this.fabMenu, MainActivity.getCurrentActivity());
            SlideAnimator.hideSlidingDown(this.bottomLayout, MainActivity.getCurrentActivity());
            return;
        }
        // An empty currentPath is treated as the top folder, so back leaves the screen.
        String folderName = this.currentPath.length() > 0 ?
                currentPath.substring(currentPath.lastIndexOf("/") + 1, currentPath.length())
                : MainActivity.pendingText;
        if (!folderName.trim().equalsIgnoreCase(MainActivity.pendingText)) {
            // Strip the last path segment to go up one folder.
            while (!this.currentPath.substring(this.currentPath.length() - 1).equals("/")) {
                this.currentPath = this.currentPath.substring(0, this.currentPath.length() - 1);
            }
            this.currentPath = this.currentPath.substring(0, this.currentPath.length() - 1);
            new LoadTask().execute(new Void[0]);
            return;
        }
        // The handler is cleared before HomeFragment replaces this fragment, so later back presses
        // no longer reach this one.
        MainActivity.clearBackPressHandler();
        HomeFragment homeFragment = new HomeFragment();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame, homeFragment);
        transaction.commit();
        MainActivity.backButton.setBackgroundResource(R.drawable.backcalc_selector);
    }

    /**
     * Dispatches the buttons of the floating menu and the bottom bar. Restore and delete need at
     * least one checked item and build a confirmation dialog; those two cases break out of the
     * switch so that the last line can attach the cancel listener and show the dialog. Every other
     * case returns on its own.
     */
    @Override
    public void onClick(View view) {
        SweetAlertDialog sweetAlertDialog;
        SweetAlertDialog.OnSweetClickListener cancelListener;
        switch (view.getId()) {
            case R.id.btnGallery:
                fabMenu.close(true);
                openGalleryPicker();
                return;
            case R.id.btn_restore_file:
            case R.id.btnrestore:
                if (folderAdapter.getSelectedItems().size() > 0) {
                    sweetAlertDialog = new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Are you sure?")
                            .setContentText("You want to restore this file!")
                            .setConfirmText("Yes,Restore it!")
                            .setCancelText("No,cancel!")
                            .showCancelButton(true).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // RestoreTask closes this confirmation in its onPreExecute and shows
                            // its own progress dialog.
                            new RestoreTask(sweetAlertDialog).execute(new Void[0]);
                        }
                    });
                    cancelListener = new SweetAlertDialog.OnSweetClickListener() {
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();
                        }
                    };
                } else {
                    sweetAlertDialog = new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.ERROR_TYPE).setTitleText("Oops...").setContentText("Select at least one item!");
                    sweetAlertDialog.show();
                    return;
                }
                break;
            case R.id.btn_delete:
            case R.id.btndelete:
                if (folderAdapter.getSelectedItems().size() > 0) {
                    sweetAlertDialog = new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.WARNING_TYPE).setTitleText("Are you sure?").setContentText("Won't be able to recover this image!").setConfirmText("Yes,Delete it!").setCancelText("No,cancel!").showCancelButton(true).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // DeleteTask keeps this dialog and closes it when it finishes.
                            new DeleteTask(sweetAlertDialog).execute(new Void[0]);
                        }
                    });
                    cancelListener = new SweetAlertDialog.OnSweetClickListener() {
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();
                        }
                    };
                } else {
                    sweetAlertDialog = new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.ERROR_TYPE).setTitleText("Oops...").setContentText("Select at least one item!");
                    sweetAlertDialog.show();
                    return;
                }
                break;
            case R.id.btn_select_file:
                // Selecting or clearing all runs on a worker thread and the grid is refreshed in
                // onPostExecute on the UI thread. The button is disabled right after execute
                // returns and re-enabled once the result arrives, so presses cannot overlap.
                new AsyncTask<Void, Void, Void>() {
                    public Void doInBackground(Void... voidArr) {
                        if (!allSelected) {
                            allSelected = true;
                            folderAdapter.selectAll();
                        } else {
                            allSelected = false;
                            folderAdapter.clearSelection();
                        }
                        return null;
                    }

                    public void onPostExecute(Void voidR) {
                        super.onPostExecute(voidR);
                        if (allSelected) {
                            selectButton.setBackgroundResource(R.drawable.btncheck);
                            folderAdapter.notifyDataSetChanged();
                        } else {
                            selectButton.setBackgroundResource(R.drawable.btnuncheck_unpress);
                            folderAdapter.notifyDataSetChanged();
                        }
                        selectButton.setEnabled(true);
                    }
                }.execute(new Void[0]);
                selectButton.setEnabled(false);
                return;

            case R.id.btncamera:
                fabMenu.close(true);


                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");


                // The camera writes into this fixed temp file in the app's folder on external
                // storage; onActivityResult rebuilds the same path to pick up the photo.
                File tmpImageFile = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + MainActivity.getCurrentActivity().getPackageName(), "/tmp_image.jpg");

                // Set before the camera opens. onResume clears it again.
                MainActivity.faceDownTriggered=true;


                File appDataDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + MainActivity.getCurrentActivity().getPackageName());
                if (!appDataDir.exists()) {
                    appDataDir.mkdirs();
                }

                if (!tmpImageFile.exists()) {
                    try {
                        tmpImageFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // "output" is the MediaStore output extra. Above API 23 a FileProvider content URI
                // is passed, since a plain file URI handed to another app is refused from API 24.
                intent.putExtra("output", Build.VERSION.SDK_INT > 23 ? FileProvider.getUriForFile(MainActivity.getCurrentActivity(), "ph.zennolix.calculatorvault.provider", tmpImageFile) : Uri.fromFile(tmpImageFile));
                // Request code 9999 leads to the camera branch of onActivityResult.
                startActivityForResult(intent, 9999);
                return;


            case R.id.btnselect:

                new AsyncTask<Void, Void, Void>() {
                    public Void doInBackground(Void... voidArr) {
                        if (!allSelected) {
                            allSelected = true;
                            folderAdapter.selectAll();
                        } else {
                            allSelected = false;
                            folderAdapter.clearSelection();
                        }
                        return null;
                    }

                    public void onPostExecute(Void voidR) {
                        super.onPostExecute(voidR);
                        if (allSelected) {
                            selectButton.setBackgroundResource(R.drawable.btncheck);
                            folderAdapter.notifyDataSetChanged();
                        } else {
                            selectButton.setBackgroundResource(R.drawable.btnuncheck_unpress);
                            folderAdapter.notifyDataSetChanged();
                        }
                        selectButton.setEnabled(true);
                    }
                }.execute(new Void[0]);
                selectButton.setEnabled(false);
                return;
            default:
                return;
        }
        // Reached only from the restore and delete cases with at least one item checked.
        sweetAlertDialog.setCancelClickListener(cancelListener).show();
    }

    /**
     * Turns an EXIF orientation into the matching flip or rotation so the image is stored upright.
     * For example ROTATE_90 rotates by 90 degrees, making a 4000x3000 bitmap 3000x4000. Unknown or
     * normal orientations return the input unchanged, and running out of memory while creating the
     * copy returns null.
     */
    public Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180.0f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90.0f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90.0f);
                break;
            default:
                return bitmap;
        }
        try {
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Opens the multi-select picker in folder view, allowing up to 100 images; results return to
     * onActivityResult with request code 2000.
     */
    public void openGalleryPicker() {
        MediaPicker.with(this)
                .multipleMode()
                .folderMode(true)
                .folderTitle("Albums")
                .showCamera(false)
                .multipleMode()
                .limit(100)
                .showCount(false)
                .imageDirectory("Camera")
                .start(2000);
    }

    /**
     * Handles three results: picked images (2000) start ImportTask, a camera shot (9999) is
     * decoded, turned upright and moved into currentPath, and a granted media permission (545)
     * resumes deleteMediaItems.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Code 2000 matches the request passed to MediaPicker in openGalleryPicker.
        if (resultCode == Activity.RESULT_OK && requestCode == 2000 && intent != null) {
            ArrayList<FileItem> selected = MediaPicker.getImages(intent);
            if (selected.size() > 0) {
                new ImportTask(selected).execute(new Void[0]);
            } else {
                Log.d("MyFIle", "No Files Selected");
            }
        }
        if (resultCode == Activity.RESULT_OK && requestCode == 9999) {

            String photoPath = Environment.getExternalStorageDirectory() + "/Android/data/" + getActivity().getPackageName() + "/tmp_image.jpg";

            new AsyncTask<Void, Void, Void>() {
                protected void onPreExecute() {
                    if (!ImageFolderFragment.this.getActivity().isFinishing()) {
                        progressDialog = new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.PROGRESS_TYPE);
                        progressDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.colorPrimary));
                        progressDialog.setTitleText("Importing Images...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                    super.onPreExecute();
                }

                public Void doInBackground(Void... voidArr) {

                    // A Looper lets the Toast in the catch below be created on this worker thread.
                    if (Looper.myLooper() == null) {
                        Looper.prepare();
                    }
                    File photoFile = new File(photoPath);
                    ExifInterface exif = null;
                    try {
                        exif = new ExifInterface(photoPath);
                    } catch (IOException e) {
                        Log.d("asd", "Exceppppppppppppppppppppppppppp");
                    }
                    // With no orientation tag the default 0 reaches rotateBitmap, which returns
                    // the bitmap as it is.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // The first decode reads only the size. For a 4000x3000 photo on a 1080x2400
                    // screen the request is 1080x2300; half the height, 1500, is not above 2300,
                    // so the sample size stays 1 and the photo is decoded full size.
                    BitmapFactory.decodeFile(photoPath, options);
                    options.inSampleSize = calculateSampleSize(options, screenWidth, screenHeight - 100);
                    options.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);
                    try {
                        bitmap = rotateBitmap(bitmap, orientation);
                        // Quality 100 JPEG overwrites the temp file with the scaled, upright image
                        // before it is moved into the vault.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(photoFile));
                    } catch (Exception ex2) {
                        Toast.makeText(MainActivity.getCurrentActivity(), "Error ..plz try again", Toast.LENGTH_LONG).show();
                    }


                    // The name carries the current time in milliseconds, as Image-<millis>.jpg, so
                    // consecutive shots do not collide.
                    String imageName = "Image-" + System.currentTimeMillis() + ".jpg";
                    File imageFile = new File(currentPath, imageName);
                    try {
                        fileMover.moveFile(photoFile.getAbsolutePath(),
                                imageFile.getAbsolutePath());
                    } catch (Exception e) {
                        Log.d("asd", "Exception Moving file: " + e);
                    }

                    // The recorded location is the public DCIM/Camera folder under this same name,
                    // which is where a restore writes the shot.
                    database.insertImage(imageFile.getName(), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/" + imageName, mimeType, "1");

                    // Both lists get the entry here on the worker thread, and onPostExecute tells
                    // the adapter.
                    ImageStore.items.add(new FileItem(imageFile.getAbsolutePath(), imageName, true, false, null));
                    ImageStore.allItems.add(new FileItem(imageFile.getAbsolutePath(), imageName, true, false, null));
                    return null;
                }

                public void onPostExecute(Void voidR) {
                    super.onPostExecute(voidR);
                    if (folderAdapter != null) {
                        folderAdapter.notifyDataSetChanged();
                    }
                    ImageFolderFragment.this.progressDialog.dismiss();
                }
            }.execute(new Void[0]);

        }
        if (resultCode == Activity.RESULT_OK && requestCode == 545) {
            // The item that triggered the prompt is still at the head of pendingDeletes, so
            // deletion resumes with it.
            if (pendingDeletes.size() > 0) {
                deleteMediaItems();
            } else if (!getActivity().isFinishing()) {
                this.progressDialog.dismiss();
            }
        }
    }

    /**
     * Deletes the long-pressed folder in the background, using the confirmation dialog that
     * started it as its progress display.
     */
    public class DeleteFolderTask extends AsyncTask<Void, Void, Void> {
        SweetAlertDialog dialog;

        public DeleteFolderTask(SweetAlertDialog sweetAlertDialog) {
            this.dialog = sweetAlertDialog;
        }


        public Void doInBackground(Void... voidArr) {
            ImageFolderFragment.this.deleteSelectedFolder();
            return null;
        }

        public void onPostExecute(Void voidR) {
            super.onPostExecute(voidR);
            // The dialog is switched to a success message and then dismissed at once, and the grid
            // or the empty view is shown depending on what is left.
            this.dialog.setTitleText("Deleted!").setContentText("Your imaginary file has been deleted!").setConfirmText("OK").setConfirmClickListener(null).changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
            this.dialog.dismiss();
            if (ImageStore.items.size() > 0) {
                ImageFolderFragment.folderAdapter.notifyDataSetChanged();
                ImageFolderFragment.this.emptyView.setVisibility(View.GONE);
                ImageFolderFragment.this.recyclerView.setVisibility(View.VISIBLE);
                return;
            }
            ImageFolderFragment.this.emptyView.setVisibility(View.VISIBLE);
            ImageFolderFragment.this.recyclerView.setVisibility(View.GONE);
        }

        public void onPreExecute() {
            super.onPreExecute();
            // When the activity is finishing the dialog is left as it was.
            if (!ImageFolderFragment.this.getActivity().isFinishing()) {
                this.dialog.getProgressHelper().setBarColor(getResources().getColor(R.color.colorPrimary));
                this.dialog.setTitleText("Deleting...");
                this.dialog.setCancelable(false);
                this.dialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
            }
        }
    }


    /**
     * Relists currentPath with a progress dialog; it runs on every resume, on folder taps and on
     * back navigation.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {
        SweetAlertDialog loadingDialog;

        /**
         * ImageStore.items is replaced with a fresh listing, and ImageStore.allItems is refilled as a copy of
         * it.
         */
        public Void doInBackground(Void... voidArr) {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            // A new list object replaces the old one, and onPostExecute hands it to a new adapter.
            ImageStore.items = listItems(currentPath);
            ImageStore.allItems.clear();
            Iterator<FileItem> it = ImageStore.items.iterator();
            while (it.hasNext()) {
                ImageStore.allItems.add(it.next());
            }
            return null;
        }

        public void onPostExecute(Void voidR) {
            if (this.loadingDialog != null) {
                this.loadingDialog.dismiss();
            }
            // A new adapter is built on every load, with the click listeners, so entries added
            // later to an empty folder (a new folder, imported photos) respond too.
            ImageAdapter adapter = new ImageAdapter(MainActivity.getCurrentActivity(), ImageStore.items, false);
            ImageFolderFragment.folderAdapter = adapter;
            ImageFolderFragment.this.recyclerView.setAdapter(adapter);
            ImageFolderFragment.folderAdapter.setOnItemLongClickListener(ImageFolderFragment.this);
            ImageFolderFragment.folderAdapter.setOnItemClickListener(ImageFolderFragment.this);
            if (ImageStore.items.size() > 0) {
                ImageFolderFragment.this.emptyView.setVisibility(View.GONE);
                ImageFolderFragment.this.recyclerView.setVisibility(View.VISIBLE);
            } else {
                ImageFolderFragment.this.emptyView.setVisibility(View.VISIBLE);
                ImageFolderFragment.this.recyclerView.setVisibility(View.GONE);
            }
            super.onPreExecute();
        }

        public void onPreExecute() {
            // Clearing first empties the old list before listing starts.
            if (ImageStore.items != null) {
                ImageStore.items.clear();
            }
            super.onPreExecute();
            if (!ImageFolderFragment.this.getActivity().isFinishing()) {
                this.loadingDialog = new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.PROGRESS_TYPE);
                this.loadingDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.colorPrimary));
                this.loadingDialog.setTitleText("Getting Images...");
                this.loadingDialog.setCancelable(false);
                this.loadingDialog.show();
            }
        }
    }

    /**
     * Imports the gallery picks in the background and then starts removing their originals from
     * shared storage.
     */
    class ImportTask extends AsyncTask<Void, Void, Void> {
        ArrayList<FileItem> items;

        public ImportTask(ArrayList<FileItem> arrayList) {
            // pendingDeletes becomes a copy of this import's picks; items and pendingDeletes are
            // separate lists, so importFiles draining items leaves pendingDeletes for the delete
            // step.
            ImageFolderFragment.pendingDeletes.clear();
            this.items = arrayList;
            ImageFolderFragment.pendingDeletes.addAll(arrayList);
        }

        public Void doInBackground(Void... voidArr) {
            ImageFolderFragment.this.importFiles(this.items);
            return null;
        }

        public void onPostExecute(Void voidR) {
            // This progress dialog was created in onPreExecute; if the activity was already
            // finishing then, this dismisses the dialog left by an earlier task.
            ImageFolderFragment.this.progressDialog.dismiss();

            // Above API 29 the user confirms in the app before the system delete request is made,
            // when any original is left to delete. Cancelling leaves the originals in place.
            if (Build.VERSION.SDK_INT > 29 && ImageFolderFragment.pendingDeletes.size() > 0) {
                ImageFolderFragment.this.progressDialog = new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.WARNING_TYPE);
                ImageFolderFragment.this.progressDialog.setTitleText("Delete File from public directory!");
                ImageFolderFragment.this.progressDialog.setContentText("You have to Allow Permission to Android OS for delete all the files that you want to hide!" +
                        "\n" + "We have encrypted your files." +
                        "\n" + "When you decrypt/export this files again then you get your files on public directory again.");
                ImageFolderFragment.this.progressDialog.setConfirmText("Yes,delete it!");
                ImageFolderFragment.this.progressDialog.setCancelText("No,cancel!");
                ImageFolderFragment.this.progressDialog.showCancelButton(true);
                ImageFolderFragment.this.progressDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        requestDeleteAccess(ImageFolderFragment.pendingDeletes);
                    }
                });
                ImageFolderFragment.this.progressDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.cancel();
                    }
                });
                ImageFolderFragment.this.progressDialog.show();
            } else {
                requestDeleteAccess(ImageFolderFragment.pendingDeletes);
            }
            // The grid or the empty view is shown depending on what the import left in the list.
            if (ImageStore.items.size() > 0) {
                ImageFolderFragment.folderAdapter.notifyDataSetChanged();
                ImageFolderFragment.this.emptyView.setVisibility(View.GONE);
                ImageFolderFragment.this.recyclerView.setVisibility(View.VISIBLE);
            } else {
                ImageFolderFragment.this.emptyView.setVisibility(View.VISIBLE);
                ImageFolderFragment.this.recyclerView.setVisibility(View.GONE);
            }
            super.onPostExecute(voidR);
        }

        public void onPreExecute() {
            if (!ImageFolderFragment.this.getActivity().isFinishing()) {
                ImageFolderFragment.this.progressDialog = new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.PROGRESS_TYPE);
                ImageFolderFragment.this.progressDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.colorPrimary));
                ImageFolderFragment.this.progressDialog.setTitleText("Importing Images...");
                ImageFolderFragment.this.progressDialog.setCancelable(false);
                ImageFolderFragment.this.progressDialog.show();
            }
            super.onPreExecute();
        }
    }

    /**
     * Deletes the checked items from currentPath in the background; checked folders are skipped
     * because only regular files pass the test below.
     */
    class DeleteTask extends AsyncTask<Void, Void, Void> {
        int deletedCount;
        SweetAlertDialog confirmDialog;

        public DeleteTask(SweetAlertDialog sweetAlertDialog) {
            this.confirmDialog = sweetAlertDialog;
        }

        public Void doInBackground(Void... voidArr) {
            Log.d("asd", "1");
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            this.deletedCount = 0;
            Iterator<FileItem> it = ImageFolderFragment.folderAdapter.getSelectedItems().iterator();
            while (it.hasNext()) {
                FileItem next = it.next();
                // The path is rebuilt from currentPath and the item's name rather than taken from
                // the item.
                File file = new File(currentPath + "/" + next.getName());
                if (file.isFile() && file.exists()) {
                    // The row goes first, keyed by the same name as the file.
                    ImageFolderFragment.this.database.deleteImage(next.getName());
                    // The grid's list changes on the UI thread, with the grid told, so no layout
                    // pass meets a list that changed under it.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            ImageStore.items.remove(next);
                            ImageStore.allItems.remove(next);
                            ImageFolderFragment.folderAdapter.notifyDataSetChanged();
                        }
                    });
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
            return null;
        }

        public void onPreExecute() {
        }

        /**
         * Turns the confirmation into a success message, closes it, shows the grid or the empty
         * view, and leaves selection mode through handleBackPress.
         */
        public void onPostExecute(Void voidR) {
            super.onPostExecute(voidR);
            this.confirmDialog.setTitleText("Deleted!").setContentText("Your imaginary file has been deleted!").setConfirmText("OK").setConfirmClickListener(null).changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
            this.confirmDialog.dismiss();
            if (ImageStore.items.size() > 0) {
                ImageFolderFragment.folderAdapter.notifyDataSetChanged();
                ImageFolderFragment.this.emptyView.setVisibility(View.GONE);
                ImageFolderFragment.this.recyclerView.setVisibility(View.VISIBLE);
            } else {
                ImageFolderFragment.this.emptyView.setVisibility(View.VISIBLE);
                ImageFolderFragment.this.recyclerView.setVisibility(View.GONE);
            }
            ImageFolderFragment.this.handleBackPress();
        }
    }

    /**
     * Restores the checked items in the background: folders go through restoreFolder, and files
     * are put back at the location their database row records.
     */
    class RestoreTask extends AsyncTask<Void, Void, Void> {
        SweetAlertDialog confirmDialog;
        SweetAlertDialog progressDialog;

        public RestoreTask(SweetAlertDialog sweetAlertDialog) {
            this.confirmDialog = sweetAlertDialog;
        }

        public Void doInBackground(Void... voidArr) {
            Log.d("asd", "1");
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            Iterator<FileItem> it = ImageFolderFragment.folderAdapter.getSelectedItems().iterator();
            while (it.hasNext()) {
                FileItem next = it.next();
                File file = new File(next.getPath());
                if (file.isDirectory()) {
                    ImageFolderFragment.this.restoreFolder(file);
                } else {
                    ImageFolderFragment.this.hasMoved = true;
                    File vaultFile = new File(next.getPath());
                    String realPath = ImageFolderFragment.this.database.getRealPath(next.getName());
                    // A file with no row has nowhere to return to and is deleted from the vault.
                    if (realPath == null) {
                        vaultFile.delete();
                    } else {
                        File restoredFile = new File(realPath);
                        try {

                            if (Build.VERSION.SDK_INT >= 29) {
                                // Same steps as restoreFile: a MediaStore entry is made for the
                                // recorded location, the bytes are written into it, and the
                                // pending flag is cleared.
                                ImageStore.registerFile(MainActivity.getCurrentActivity(), restoredFile, "image/*", restoredFile.getParent());
                                StorageUtils.moveFileToUri(ImageFolderFragment.this.getActivity(), ImageStore.mediaUri, vaultFile);
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("is_pending", 0);
                                ImageFolderFragment.this.getActivity().getContentResolver().update(ImageStore.mediaUri, contentValues, null, null);
                            } else {
                                fileMover.moveFile(vaultFile.getAbsolutePath(), restoredFile.getAbsolutePath());
                                ImageStore.registerFile(ImageFolderFragment.this.getActivity(), restoredFile, "image/*", restoredFile.getParent());
                            }
                            // List entries and the database row are removed only after the restore
                            // succeeded. The lists change on the UI thread, with the grid told, as in
                            // DeleteTask.
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    ImageStore.items.remove(next);
                                    ImageStore.allItems.remove(next);
                                    ImageFolderFragment.folderAdapter.notifyDataSetChanged();
                                }
                            });
                            ImageFolderFragment.this.database.deleteImage(vaultFile.getName());
                        } catch (Exception e) {

                            Log.d("main", "Exception during Move: " + e);
                        }
                    }
                }
            }
            return null;
        }

        /**
         * The progress dialog from onPreExecute gets a success message and is closed;
         * handleBackPress then leaves selection mode.
         */
        public void onPostExecute(Void voidR) {
            super.onPostExecute(voidR);
            this.progressDialog.setTitleText("File Exported!").setContentText("Your file is Exported!").setConfirmText("OK").setConfirmClickListener(null).changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
            this.progressDialog.dismiss();
            ImageFolderFragment.folderAdapter.notifyDataSetChanged();
            ImageFolderFragment.this.handleBackPress();
        }

        /**
         * The confirmation is closed and replaced by a progress dialog that onPostExecute closes
         * again.
         */
        public void onPreExecute() {
            if (!ImageFolderFragment.this.getActivity().isFinishing()) {
                this.confirmDialog.dismiss();
                this.progressDialog = new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.PROGRESS_TYPE);
                this.progressDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.colorPrimary));
                this.progressDialog.setTitleText("Restoring Images...");
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            }
            super.onPreExecute();
        }
    }
}
