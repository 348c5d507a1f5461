/*
 * Shows one vault folder of audio tracks and subfolders, and imports, opens, restores and deletes
 * them. LoadTask reads currentPath on a worker thread into the static audioItems list and its copy
 * unfilteredItems, then binds a new AudioAdapter; the other tasks and dialogs edit both lists in
 * place and refresh the empty view. Picked tracks travel from SelectAudioActivity through
 * onActivityResult and ImportTask into importAudios, which records each one in the database. The
 * originals queued in pendingDeletes are then removed through requestDeleteAudios and
 * deletePendingAudios. Restore looks up each file's recorded original path and moves it back,
 * while handleBackPress leaves selection mode, climbs one folder, or hands over to HomeFragment.
 */
package ph.zennolix.calculatorvault.document;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import com.storage.files.FileMover;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import ph.zennolix.calculatorvault.ImageDatabaseHelper;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.StorageUtils;
import ph.zennolix.calculatorvault.SlideAnimator;
import ph.zennolix.calculatorvault.Audio.AudioItem;
import ph.zennolix.calculatorvault.Audio.AudioItem2;
import ph.zennolix.calculatorvault.Audio.AudioPlayer;
import ph.zennolix.calculatorvault.Audio.SelectAudioActivity;
import ph.zennolix.calculatorvault.activity.MainActivity;
import ph.zennolix.calculatorvault.adapter.AudioAdapter;
import ph.zennolix.calculatorvault.widget.ImageStore;
import ph.zennolix.calculatorvault.widget.MobEditView;

public class AudioFragment extends Fragment implements AudioAdapter.OnItemClickListener, AudioAdapter.OnItemLongClickListener, MainActivity.BackPressHandler {
    /**
     * The list the adapter displays. It is static, so every instance shares it. It stays null
     * until the first LoadTask finishes, and each load replaces it with a fresh list rather than
     * refilling it.
     */
    public static ArrayList<AudioItem2> audioItems;
    /**
     * Originals of picked tracks that still have to be removed from public storage once imported.
     * ImportTask fills it, importAudios drops any track whose import failed, and
     * deletePendingAudios empties it, head-first or all at once depending on the API level.
     */
    public static ArrayList<AudioItem> pendingDeletes = new ArrayList<>();
    public String currentPath;
    /**
     * Both fields start from StorageUtils.lastPath when the fragment is constructed. currentPath
     * then follows navigation into folders and back up, and every load, import, new folder and
     * delete builds its paths from it.
     */
    public String initialPath = currentPath = StorageUtils.lastPath;
    Button touch;
    AudioAdapter adapter;
    static Bitmap albumArt;
    ImageDatabaseHelper dbHelper;
    FileMover fileMover;
    int screenWidth;
    int screenHeight;
    boolean anyMoved;
    /**
     * Raised by restoreFile and read by restoreFolder, which shows its toast and lowers the flag
     * again after its loop.
     */
    boolean restoredFromFolder;
    private FloatingActionMenu floatingActionMenu;
    /**
     * While true, item clicks toggle checks instead of opening tracks or folders, and the bottom
     * bar replaces the floating menu.
     */
    boolean selectionMode;
    View rootView;
    RecyclerView recyclerView;
    FloatingActionButton button1;
    LinearLayout bottomLayout;
    /**
     * Request code for SelectAudioActivity; onActivityResult starts an import only for this code
     * with RESULT_OK and non-null data.
     */
    int requestPick = 123;
    /**
     * Request code for the system dialog built by MediaStore.createDeleteRequest in
     * requestDeleteAudios.
     */
    public static final int deleteRequest = 454;
    /**
     * Request code for the permission prompt raised from a RecoverableSecurityException in
     * deletePendingAudios; a RESULT_OK for it resumes the queue in onActivityResult.
     */
    public static final int deletePermRequest = 545;
    /**
     * Position of the folder picked by long press. The delete dialog and deleteSelectedFolder read
     * it later, on a worker thread, so it must still point at that folder when they run.
     */
    int selectedIndex = 0;

    /**
     * Passed to dbHelper.insertImage with every imported track.
     */
    private String mimeType = "audio/* ";

    /**
     * Records whether the select-all button last selected everything; the click handler flips it
     * inside its worker tasks.
     */
    boolean allSelected = false;
    /**
     * Copy of the listed items. LoadTask rebuilds it from audioItems, and imports, new folders,
     * restores and deletes add or remove the same entries in both lists.
     */
    ArrayList<AudioItem2> unfilteredItems = new ArrayList<>();

    private RelativeLayout emptyView;

    /**
     * Returns folders first, then files, each group newest first, with a thumbnail decoded for
     * each file. If the path cannot be read or is not a directory, listFiles returns null and the
     * result is an empty list.
     */
    private ArrayList<AudioItem2> loadAudioList(String path) {
        List<AudioItem2> folders = new ArrayList<>();
        List<AudioItem2> fls = new ArrayList<>();
        ArrayList<AudioItem2> files = new ArrayList<>();
        File directory = new File(path);

        File[] listFiles = directory.listFiles();

        if (listFiles != null) {

            // Sorts by lastModified, newest first: for times 200 and 100, compare returns -1, so
            // the file changed at 200 comes first. Equal times return 0 and keep their order.
            Arrays.sort(listFiles, new Comparator<File>() {

                @Override
                public int compare(File file1, File file2) {
                    long left = file1.lastModified();
                    long right = file2.lastModified();
                    return left < right ? 1 : (left == right ? 0 : -1);
                }
            });


            for (File f : listFiles) {

                if (f.isDirectory()) {

                    String fpath = f.getAbsolutePath();
                    // The title is the text after the last slash, so /vault/Audio/Rock gives Rock.
                    String title = fpath.substring(fpath.lastIndexOf("/") + 1, fpath.length());
                    // Folders carry no bitmap and no album flag.
                    folders.add(new AudioItem2(f.getAbsolutePath(), false, null, title, false));

                } else {
                    String fpath = f.getAbsolutePath();
                    String title = fpath.substring(fpath.lastIndexOf("/") + 1, fpath.length());
                    // Every file is treated as audio here. A file the retriever cannot read is
                    // listed with the placeholder, as a track without a picture.
                    boolean hasAlbum = true;
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    byte[] rawArt = null;
                    try {
                        // setDataSource throws a RuntimeException for a file it cannot open. The
                        // exception is only logged and rawArt stays null, which selects the
                        // placeholder branch.
                        mediaMetadataRetriever.setDataSource(f.getAbsolutePath());
                        rawArt = mediaMetadataRetriever.getEmbeddedPicture();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (rawArt == null) {
                            hasAlbum = false;
                            // Thumbnails are scaled to screenWidth * 110 / 480 pixels square; on a
                            // screen 1080 pixels wide that is 118800 / 480 = 247 after integer
                            // division.
                            albumArt = decodeSampledResource(getResources(),
                                    R.drawable.music_presed, screenWidth * 110 / 480, screenWidth * 110 / 480);
                        } else {
                            // The first pass decodes only the bounds into options.outWidth and
                            // outHeight. calculateInSampleSize then picks a power-of-two step
                            // before the second pass decodes the reduced bitmap.
                            options.inJustDecodeBounds = true;
                            albumArt = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length, options);
                            options.inSampleSize = calculateInSampleSize(options, screenWidth * 110 / 480, screenWidth * 110 / 480);
                            options.inJustDecodeBounds = false;
                            albumArt = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length, options);
                        }
                        hasAlbum = true;
                    } catch (NullPointerException e2) {
                        e2.printStackTrace();
                    }
                    // albumArt is a static field reused for every file, so each item keeps a
                    // reference to the bitmap decoded in this pass.
                    fls.add(new AudioItem2(f.getAbsolutePath(), true, albumArt, title, hasAlbum));
                }
            }

            // Folders are appended before files, so they sit above all tracks whatever their
            // dates.
            files.addAll(folders);
            files.addAll(fls);

            folders.clear();
            fls.clear();
        }
        return files;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers this fragment as the activity's back handler. The listing itself is loaded by
        // onResume, after the views and screen metrics below are ready.
        this.rootView = inflater.inflate(R.layout.activity_audio, container, false);
        ((MainActivity) MainActivity.getCurrentActivity()).setBackPressHandler(this);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.emptyView = (RelativeLayout) this.rootView.findViewById(R.id.emt_images);
        fileMover = new FileMover(MainActivity.getCurrentActivity());
        // The shared header from MainActivity is reused: the tool row and note button are hidden,
        // the header tool row is shown, and its unlock and add-folder buttons are rewired to this
        // fragment.
        MainActivity.headerLayout.setVisibility(View.VISIBLE);
        MainActivity.toolLayout.setVisibility(View.GONE);
        MainActivity.htoolLayout.setVisibility(View.VISIBLE);

        MainActivity.addNoteLayout.setVisibility(View.GONE);
        // This toggles selection mode. The bottom bar and the floating menu swap visibility each
        // time.
        MainActivity.unlockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!AudioFragment.this.selectionMode) {
                    AudioFragment.this.adapter.setCheckVisibility(View.VISIBLE);
                    AudioFragment.this.adapter.notifyDataSetChanged();
                    AudioFragment.this.selectionMode = true;
                    SlideAnimator.showSlidingUp(AudioFragment.this.bottomLayout, MainActivity.getCurrentActivity());
                    SlideAnimator.hideSlidingDown(AudioFragment.this.floatingActionMenu, MainActivity.getCurrentActivity());
                } else {
                    AudioFragment.this.selectionMode = false;
                    AudioFragment.this.adapter.setCheckVisibility(View.GONE);
                    AudioFragment.this.adapter.clearSelection();
                    AudioFragment.this.adapter.notifyDataSetChanged();
                    SlideAnimator.showSlidingUp(AudioFragment.this.floatingActionMenu, MainActivity.getCurrentActivity());
                    SlideAnimator.hideSlidingDown(AudioFragment.this.bottomLayout, MainActivity.getCurrentActivity());
                }
            }
        });
        MainActivity.addFolderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioFragment.this.showCreateFolderDialog();
            }
        });
        this.recyclerView = (RecyclerView) this.rootView.findViewById(R.id.recyclerView);

        this.recyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.getCurrentActivity()));


        this.button1 = (FloatingActionButton) this.rootView.findViewById(R.id.btnaddmusic);
        this.floatingActionMenu = (FloatingActionMenu) this.rootView.findViewById(R.id.floatmenu);
        this.bottomLayout = (LinearLayout) this.rootView.findViewById(R.id.ll_bottom);
        this.button1.setOnClickListener(this.clickListener);

        // screenWidth must be set before LoadTask runs, because loadAudioList and importAudios
        // size thumbnails from it.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.screenHeight = displayMetrics.heightPixels;
        this.screenWidth = displayMetrics.widthPixels;
        this.dbHelper = new ImageDatabaseHelper(MainActivity.getCurrentActivity());
        // Every button shares clickListener, which dispatches on the view id.
        Button deleteButton = (Button) this.rootView.findViewById(R.id.btn_delete);

        deleteButton.setOnClickListener(this.clickListener);
        this.touch = (Button) this.rootView.findViewById(R.id.btn_select_file);

        this.touch.setOnClickListener(this.clickListener);
        ((Button) this.rootView.findViewById(R.id.btn_delete_file)).setOnClickListener(this.clickListener);
        this.rootView.findViewById(R.id.btnselect).setOnClickListener(this.clickListener);
        this.rootView.findViewById(R.id.btndelete).setOnClickListener(this.clickListener);
        this.rootView.findViewById(R.id.btnrestore).setOnClickListener(this.clickListener);
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the folder every time the fragment resumes, including on return from AudioPlayer
        // or SelectAudioActivity.
        new LoadTask().execute(new Void[0]);
    }

    @Override
    public void onItemClick(View v, int position) {
        AudioItem2 item = audioItems.get(position);
        // In selection mode only tracks toggle, and clicks on folders are ignored. Outside it, a
        // track opens AudioPlayer with its path and name, and a folder becomes currentPath and is
        // loaded.
        if (this.selectionMode) {
            if (item.isFile) {
                this.adapter.toggleSelection(position);
            }
        } else if (item.isFile) {

            Intent i = new Intent(MainActivity.getCurrentActivity(), AudioPlayer.class);
            i.putExtra("path", item.path);
            i.putExtra("filename", item.name);
            startActivity(i);
        } else {
            audioItems.clear();

            this.currentPath = item.path;
            new LoadTask().execute(new Void[0]);
        }
    }

    @Override
    public void onItemLongClick(View v, int position) {
        // Outside selection mode, a long press on a folder asks to delete it, and a long press on
        // a track enters selection mode with that track checked. In selection mode, any long press
        // ends it and clears the checks.
        if (!this.selectionMode) {
            AudioItem2 item = audioItems.get(position);
            if (!item.isFile) {
                // Stored because the confirm callbacks and DeleteFolderTask run later and read the
                // folder by this index.
                this.selectedIndex = position;
                SweetAlertDialog pDialog = new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.WARNING_TYPE).setTitleText("Are you sure?").setContentText("Won't be able to recover this folder!").setConfirmText("Yes,delete it!").setCancelText("No,cancel!").showCancelButton(true).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog confirmDialog) {

                        // A folder that still holds files gets a second warning in the same
                        // dialog, and deletion waits for its confirm button; an empty folder is
                        // deleted straight away.
                        if (new File(AudioFragment.audioItems.get(AudioFragment.this.selectedIndex).path).listFiles().length > 0) {
                            confirmDialog.setTitleText("File Found!").setContentText("If you want to delete this folder, Data inside the folder will be deleted permanently? \n Still you want to delete it?").showCancelButton(true).setConfirmText("Yes,delete it!").setCancelText("No,cancel!").setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    confirmDialog.dismiss();
                                }
                            }).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    // DeleteFolderTask turns this same dialog into the progress
                                    // view and dismisses it when done.
                                    new DeleteFolderTask(confirmDialog).execute(new Void[0]);
                                }
                            });
                            return;
                        }
                        new DeleteFolderTask(confirmDialog).execute(new Void[0]);
                    }
                }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.cancel();
                    }
                });
                pDialog.show();
                return;
            }

            // A long press on a track enters selection mode with that track already checked and
            // swaps the floating menu for the bottom bar.
            this.adapter.setCheckVisibility(View.VISIBLE);
            this.selectionMode = true;
            this.adapter.toggleSelection(position);
            SlideAnimator.showSlidingUp(this.bottomLayout, MainActivity.getCurrentActivity());
            SlideAnimator.hideSlidingDown(this.floatingActionMenu, MainActivity.getCurrentActivity());
        } else {
            this.adapter.setCheckVisibility(View.GONE);
            this.adapter.notifyDataSetChanged();
            this.selectionMode = false;
            this.adapter.clearSelection();
        }
    }

    /**
     * Imports the queue head-first and recurses once per item, removing each item as it is
     * handled. An item that fails is skipped: it is not listed and its original leaves
     * pendingDeletes, so it is not deleted.
     */
    void importAudios(ArrayList<AudioItem> audios) {
        if (audios.size() > 0) {

            AudioItem a = audios.get(0);

            // The vault copy keeps the original file name inside the folder shown:
            // /sdcard/Music/a.mp3 with currentPath /vault/Audio gives /vault/Audio/a.mp3.
            String fileName = a.path.substring(a.path.lastIndexOf("/") + 1);
            File origin = new File(a.path);
            File dest = new File(this.currentPath + "/" + fileName);
            boolean hasAlbum = false;

            try {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Above API 28 the retriever opens dest through a file URI with the activity
                // context; otherwise it opens the path directly. An IllegalArgumentException from
                // either call falls back to the placeholder art.
                if (Build.VERSION.SDK_INT > 28) {
                    mediaMetadataRetriever.setDataSource(MainActivity.getCurrentActivity(), Uri.fromFile(dest));
                } else {
                    mediaMetadataRetriever.setDataSource(dest.getAbsolutePath());
                }
                byte[] data = mediaMetadataRetriever.getEmbeddedPicture();
                if (data == null) {
                    albumArt = decodeSampledResource(getResources(), R.drawable.music_presed, screenWidth * 80 / 480, screenWidth * 80 / 480);
                } else {
                    hasAlbum = true;
                    options.inJustDecodeBounds = true;
                    albumArt = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    options.inSampleSize = calculateInSampleSize(options, screenWidth * 110 / 480, screenWidth * 110 / 480);
                    options.inJustDecodeBounds = false;
                    albumArt = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                albumArt = decodeSampledResource(getResources(), R.drawable.music_presed, screenWidth * 80 / 480, screenWidth * 80 / 480);
            }
            albumArt = decodeSampledResource(getResources(), R.drawable.music_presed, screenWidth * 80 / 480, screenWidth * 80 / 480);
            // The entry is added before the file is copied or moved; the catch below takes it out
            // again if that step throws.
            audioItems.add(new AudioItem2(dest.getAbsolutePath(), true, albumArt, fileName, hasAlbum));
            unfilteredItems.add(new AudioItem2(dest.getAbsolutePath(), true, albumArt, fileName, hasAlbum));
            try {
                // path is the original location written to the database, which restore reads back
                // with getRealPath.
                String path = "";
                if (Build.VERSION.SDK_INT >= 29) {
                    // From API 29 the recorded path is relative to shared storage. A path
                    // containing Music keeps everything from its first Music, so
                    // /sdcard/Music/Pop/a.mp3 gives Music/Pop/a.mp3. Any other path keeps its
                    // parent folder name and the rest under Music/CalcVault/, so
                    // /sdcard/Download/a.mp3 gives Music/CalcVault/Download/a.mp3.
                    if (a.path.contains("Music")) {
                        path = a.path.substring(a.path.indexOf("Music"));
                    } else {
                        path = "Music/CalcVault/" + a.path.substring(a.path.indexOf(new File(a.path).getParent().substring(new File(a.path).getParent().lastIndexOf("/") + 1)));
                    }
                    // From API 29 the content is copied by content URI into dest, in the folder
                    // shown, rather than moved. The public copy is removed later through
                    // pendingDeletes.
                    StorageUtils.copyUriToFile(MainActivity.getCurrentActivity(), a.getContentUri(), dest);
                } else {
                    // Below API 29 the absolute source path is recorded, and FileMover moves the
                    // file from origin to dest.
                    path = a.path;
                    this.fileMover.moveFile(origin.getAbsolutePath(), dest.getAbsolutePath());
                }

                // Links the vault file name to the original path; restoreFile and RestoreTask look
                // the path up by that name.
                this.dbHelper.insertImage(dest.getName(), path, this.mimeType, "1");

                // Rescans origin so the media index updates for the source file.
                ImageStore.scanFile(MainActivity.getCurrentActivity(), origin, "audio/*");
            } catch (Exception e2) {
                e2.printStackTrace();
                // ArrayList.remove(Object) matches by equals, so these new instances remove the
                // entries added above only as far as AudioItem2.equals compares these fields.
                audioItems.remove(new AudioItem2(dest.getAbsolutePath(), true, albumArt, fileName, hasAlbum));
                unfilteredItems.remove(new AudioItem2(dest.getAbsolutePath(), true, albumArt, fileName, hasAlbum));
                // A failed track also leaves the delete queue, so its original stays where it was.
                pendingDeletes.remove(a);
            }
            // Dropping the head before recursing makes the recursion end when the list is empty;
            // the depth equals the number of picked tracks.
            audios.remove(0);

            importAudios(audios);
        }
    }

    // Deletes the first queued item and recurses until the queue is empty.
    public void deletePendingAudios() {
        // Above API 29 one URI is deleted per call, and the method then calls itself for the next
        // one. The list must not be empty here, since get(0) has no guard; the callers check its
        // size first.
        if (Build.VERSION.SDK_INT > 29) {
            try {
                // Deleting through the content resolver needs write access to the entry; without
                // it the system raises the SecurityException handled below.
                MainActivity.getCurrentActivity().getContentResolver().delete(pendingDeletes.get(0).getContentUri(), null, null);
                Log.d("delAr", "" + pendingDeletes.size());
                // The head is dropped only after a successful delete, so a permission prompt
                // leaves it at the front for the retry from onActivityResult.
                pendingDeletes.remove(0);
                if (pendingDeletes.size() > 0) {
                    deletePendingAudios();
                }
            } catch (SecurityException e2) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (e2 instanceof RecoverableSecurityException) {
                        RecoverableSecurityException recoverableSecurityException = (RecoverableSecurityException) e2;
                        IntentSender sender = recoverableSecurityException.getUserAction().getActionIntent().getIntentSender();
                        try {
                            // The user's answer comes back with deletePermRequest, and
                            // onActivityResult then calls this method again while the queue is
                            // non-empty.
                            MainActivity.getCurrentActivity().startIntentSenderForResult(sender, deletePermRequest, null, 0, 0, 0, null);
                        } catch (IntentSender.SendIntentException e4) {
                            e4.printStackTrace();
                        } catch (RuntimeException e3) {
                        }
                    } else {
                        // Any other SecurityException is rethrown unchecked and stops the queue.
                        throw new RuntimeException(e2.getMessage(), e2);
                    }
                }
            } catch (NullPointerException e5) {
            }
        } else if (pendingDeletes.size() > 0) {
            try {
                deleteFiles(pendingDeletes);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                pendingDeletes.clear();
            }
        }
    }

    /**
     * Deletes each file that still exists at its path, rescanning it first; missing files are
     * skipped without error.
     */
    void deleteFiles(ArrayList<AudioItem> audios) {
        for (AudioItem a : audios) {
            File b = new File(a.path);
            if (b.exists()) {
                ImageStore.scanFile(MainActivity.getCurrentActivity(), b, "audio/*");
                b.delete();
            }
        }
    }

    /**
     * From API 30 one system dialog asks to delete every listed URI, and its result arrives with
     * deleteRequest; an empty list asks nothing. Below that, the argument is ignored and the
     * static pendingDeletes queue is processed directly.
     */
    public void requestDeleteAudios(List<AudioItem> audios) {
        PendingIntent deleteIntent;
        List<Uri> uris = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 30 && audios.size() > 0) {
            for (AudioItem a : audios) {
                uris.add(a.getContentUri());
            }
            // createDeleteRequest needs API 30; the system shows one confirmation for all the
            // URIs.
            deleteIntent = MediaStore.createDeleteRequest(MainActivity.getCurrentActivity().getContentResolver(), uris);


            try {
                // A SendIntentException here is swallowed, and the queue keeps its entries.
                MainActivity.getCurrentActivity().startIntentSenderForResult(deleteIntent.getIntentSender(), deleteRequest, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e3) {
            }
        } else if (pendingDeletes.size() > 0) {
            deletePendingAudios();
        }
    }

    @Override
    public void handleBackPress() {
        // A back press first leaves selection mode; only when selection mode is off does it change
        // folder.
        if (this.selectionMode) {
            this.selectionMode = false;
            this.adapter.setCheckVisibility(View.GONE);
            this.adapter.clearSelection();
            this.adapter.notifyDataSetChanged();
            SlideAnimator.showSlidingUp(this.floatingActionMenu, MainActivity.getCurrentActivity());
            SlideAnimator.hideSlidingDown(this.bottomLayout, MainActivity.getCurrentActivity());
            return;
        }
        String title;
        // title is the last path segment. An empty currentPath is treated as the root by using
        // pendingText.
        if (this.currentPath.length() > 0) {
            title = this.currentPath.substring(this.currentPath.lastIndexOf("/") + 1, this.currentPath.length());
        } else {
            title = MainActivity.pendingText;
        }
        // title is trimmed and compared ignoring case. If the last segment is not the root name,
        // the path is cut back one level: /vault/Audio/Rock loses characters down to
        // /vault/Audio/, then its final slash, leaving /vault/Audio, which LoadTask then lists.
        if (!title.trim().equalsIgnoreCase(MainActivity.pendingText)) {
            // strip the last path segment and go up one folder
            while (true) {
                // The loop ends only at a slash, so currentPath must contain one here.
                if (this.currentPath.substring(this.currentPath.length() - 1).equals("/")) {
                    break;
                }
                this.currentPath = this.currentPath.substring(0, this.currentPath.length() - 1);
            }

            this.currentPath = this.currentPath.substring(0, this.currentPath.length() - 1);

            new LoadTask().execute(new Void[0]);
            return;
        }
        // At the root, the fragment gives up the back handler before HomeFragment replaces it in
        // the frame, and the back button gets the calculator background.
        MainActivity.clearBackPressHandler();

        HomeFragment homeFragment = new HomeFragment();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frame, homeFragment);
        ft.commit();
        MainActivity.backButton.setBackgroundResource(R.drawable.backcalc_selector);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picked items come from the static ImageStore.audios, not from the intent extras.
        if (resultCode == Activity.RESULT_OK && requestCode == this.requestPick && data != null) {
            new ImportTask(ImageStore.audios).execute(new Void[0]);
        } else if (resultCode == Activity.RESULT_OK && requestCode == deletePermRequest && pendingDeletes.size() > 0) {
            deletePendingAudios();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on DeleteFolderTask's worker thread. Each existing direct child of the selected folder
     * loses its database row by file name and is deleted and rescanned, then the folder itself is
     * deleted. The list entry is removed whenever the path existed.
     */
    private void deleteSelectedFolder() {

        if (new File(audioItems.get(this.selectedIndex).path).exists()) {

            File directory = new File(audioItems.get(this.selectedIndex).path);

            ImageDatabaseHelper imageDatabaseHelper = new ImageDatabaseHelper(getActivity());
            if (directory.isDirectory()) {

                File[] files = directory.listFiles();
                if (files != null) {

                    for (int i = 0; i < files.length; i++) {
                        if (files[i].exists()) {

                            // Rows are keyed by file name, the same key insertImage received at
                            // import.
                            imageDatabaseHelper.deleteImage(files[i].getName());

                            files[i].delete();
                            ImageStore.scanFile(MainActivity.getCurrentActivity(), files[i], "audio/*");
                        }
                    }

                    directory.delete();
                    imageDatabaseHelper.close();
                }
            }
            audioItems.remove(this.selectedIndex);
        }
    }

    /**
     * Returns the largest power of two that keeps both half-dimensions above the request. For a
     * 1000 x 800 picture and a 247 square request, the halves are 500 and 400. With 1, both exceed
     * 247, so the loop moves to 2; with 2 the height gives 200, so the loop stops at 2 and the
     * picture decodes to about 500 x 400. A picture no larger than the request on either side
     * returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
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
     * The same two-pass decode used for embedded art, applied to a drawable: bounds first, then
     * the sampled bitmap.
     */
    public static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Restores one file from inside a folder, looking up its original path by file name. From API
     * 29 it writes through the MediaStore URI and then clears is_pending so the entry becomes
     * visible.
     */
    private void restoreFile(File vaultFile) {

        // Set on every call, before the try, so restoreFolder shows its toast whenever it reached
        // at least one file.
        this.restoredFromFolder = true;
        String fileName = vaultFile.getName();
        try {
            // getRealPath returning null makes new File(null) throw a NullPointerException. That
            // is caught below and only logged, and the file stays in the vault.
            File originalFile = new File(this.dbHelper.getRealPath(fileName));

            // On the API 29+ branch, registerFile must run first because it sets
            // ImageStore.mediaUri for the move and update that follow.
            ImageStore.registerFile(MainActivity.getCurrentActivity(), originalFile, "audio/*", originalFile.getParent());

            // From API 29, as in RestoreTask, the recorded path is relative to shared storage and
            // the file goes through MediaStore.
            if (Build.VERSION.SDK_INT >= 29) {
                StorageUtils.moveFileToUri(getActivity(), ImageStore.mediaUri, vaultFile);
                ContentValues values = new ContentValues();
                values.put("is_pending", 0);
                getActivity().getContentResolver().update(ImageStore.mediaUri, values, null, null);

            } else {
                // Below API 29 the file is moved back by absolute path and then registered with
                // the media index.
                this.fileMover.moveFile(vaultFile.getAbsolutePath(), originalFile.getAbsolutePath());
                ImageStore.registerFile(getActivity(), originalFile, "audio/*", originalFile.getParent());
            }
            // The row is removed only after the move, so a failure above keeps both the record and
            // the vault file.
            this.dbHelper.deleteImage(vaultFile.getName());
        } catch (Exception e2) {
            Log.d("main", "Error Restoring: " + e2);
        }
    }

    /**
     * Deletes every checked track in currentPath, together with its database row, then refreshes
     * the list on the main thread.
     */
    class DeleteFilesTask extends AsyncTask<Void, Void, Void> {
        int deletedCount;
        SweetAlertDialog progressDialog;


        public DeleteFilesTask( SweetAlertDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d("asd", "1");
            // Looper.prepare lets code on this worker thread create handlers, as dialogs and
            // toasts need. It throws if called twice on one thread, and AsyncTask reuses pool
            // threads, so it runs only when myLooper is null.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            this.deletedCount = 0;


            for (AudioItem2 item : AudioFragment.this.adapter.getSelectedAudios()) {
                // The file is rebuilt from currentPath and the item's name, so only tracks in the
                // folder shown are deleted.
                File file = new File(AudioFragment.this.currentPath + "/" + item.name);
                ImageDatabaseHelper dbHelper = new ImageDatabaseHelper(MainActivity.getCurrentActivity());

                if (file.isFile() && file.exists()) {

                    // Each row is removed by file name before the file itself is deleted.
                    dbHelper.deleteImage(item.name);

                    dbHelper.close();

                    AudioFragment.audioItems.remove(item);
                    AudioFragment.this.unfilteredItems.remove(item);

                    if (file.exists()) {
                        file.delete();
                    }

                    // Rescanned after the delete so the media index drops the entry.
                    ImageStore.scanFile(MainActivity.getCurrentActivity(), file, "audio/*");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is switched to the success type and then dismissed at once, so this text
            // may never be seen.
            progressDialog.setTitleText("Deleted!").setContentText("Your imaginary file has been deleted!").setConfirmText("OK").setConfirmClickListener(null).changeAlertType(SweetAlertDialog.SUCCESS_TYPE);

            progressDialog.dismiss();

            // With items left, the adapter is notified; otherwise the empty view replaces the
            // list.
            if (AudioFragment.audioItems.size() > 0) {

                AudioFragment.this.adapter.notifyDataSetChanged();
                AudioFragment.this.emptyView.setVisibility(View.GONE);
                AudioFragment.this.recyclerView.setVisibility(View.VISIBLE);
            } else {
                AudioFragment.this.emptyView.setVisibility(View.VISIBLE);
                AudioFragment.this.recyclerView.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {

        }
    }

    /**
     * Restores every checked item: folders recursively through restoreFolder, files by moving them
     * back to the path recorded at import. dialog holds the confirmation, which onPreExecute
     * replaces with progressDialog.
     */
    class RestoreTask extends AsyncTask<Void, Void, Void> {
        SweetAlertDialog progressDialog;
        SweetAlertDialog dialog;

        public RestoreTask( SweetAlertDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d("asd", "1");
            // Prepared for the same reason as in DeleteFilesTask; restoreFolder can also raise a
            // toast from this thread.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }


            for (AudioItem2 item : AudioFragment.this.adapter.getSelectedAudios()) {
                File file = new File(item.path);
                if (file.isDirectory()) {

                    AudioFragment.this.restoreFolder(file);
                } else {
                    AudioFragment.this.anyMoved = true;
                    File vaultFile = new File(item.path);

                    String realPath = AudioFragment.this.dbHelper.getRealPath(item.name);
                    // A track with no recorded original path has nowhere to go back to, so it is
                    // deleted from the vault instead.
                    if (realPath == null) {
                        vaultFile.delete();
                    } else {
                        File originalFile = new File(realPath);

                        try {


                            // From API 29, as in restoreFile, the file goes through MediaStore.
                            if (Build.VERSION.SDK_INT >= 29) {

                                // registerFile runs first because it sets ImageStore.mediaUri,
                                // which the move and the is_pending update then use.
                                ImageStore.registerFile(MainActivity.getCurrentActivity(), originalFile, "audio/*", originalFile.getParent());

                                StorageUtils.moveFileToUri(AudioFragment.this.getActivity(), ImageStore.mediaUri, vaultFile);
                                ContentValues values = new ContentValues();
                                values.put("is_pending", 0);
                                AudioFragment.this.getActivity().getContentResolver().update(ImageStore.mediaUri, values, null, null);
                            } else {
                                AudioFragment.this.fileMover.moveFile(vaultFile.getAbsolutePath(), originalFile.getAbsolutePath());
                                ImageStore.registerFile(AudioFragment.this.getActivity(), originalFile, "audio/*", originalFile.getParent());
                            }
                            AudioFragment.audioItems.remove(item);
                            AudioFragment.this.unfilteredItems.remove(item);
                            // The database row is deleted only once the move succeeded; a failure
                            // leaves the row in place.
                            AudioFragment.this.dbHelper.deleteImage(vaultFile.getName());
                        } catch (Exception e2) {
                            Log.d("main", "Exception during Move: " + e2);
                        }
                    }
                }

                // The item leaves both lists whatever happened above, so a failed restore also
                // disappears from view until the next load.
                AudioFragment.audioItems.remove(item);
                AudioFragment.this.unfilteredItems.remove(item);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The views are cleared directly. The adapter is not told about the removals until
            // handleBackPress or a reload rebuilds it.
            AudioFragment.this.recyclerView.removeAllViews();

            super.onPostExecute(aVoid);
            progressDialog.setTitleText("File Restored!").setContentText("Your file is restored!").setConfirmText("OK").setConfirmClickListener(null).changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
            progressDialog.dismiss();

            if (AudioFragment.audioItems.size() > 0) {

                AudioFragment.this.emptyView.setVisibility(View.GONE);
                AudioFragment.this.recyclerView.setVisibility(View.VISIBLE);
            } else {

                AudioFragment.this.emptyView.setVisibility(View.VISIBLE);
                AudioFragment.this.recyclerView.setVisibility(View.GONE);
            }
            // If selection mode is still on, this only clears the checks, notifies the adapter and
            // brings back the floating menu; otherwise it climbs one folder or returns to
            // HomeFragment.
            AudioFragment.this.handleBackPress();
        }

        @Override
        protected void onPreExecute() {
            if (!AudioFragment.this.getActivity().isFinishing()) {

                // The confirmation dialog is closed, and a separate progress dialog that cannot be
                // cancelled takes its place.
                this.dialog.dismiss();

                progressDialog = new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.PROGRESS_TYPE);
                progressDialog.getProgressHelper().setBarColor(R.color.colorPrimary);
                progressDialog.setTitleText("Restoring Audio...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            super.onPreExecute();
        }
    }

    /**
     * Deletes the folder held at selectedIndex on a worker thread, using the confirmation dialog
     * as its progress view.
     */
    public class DeleteFolderTask extends AsyncTask<Void, Void, Void> {
        SweetAlertDialog dialog;

        public DeleteFolderTask(SweetAlertDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            AudioFragment.this.deleteSelectedFolder();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            this.dialog.setTitleText("Deleted!").setContentText("Your Audio file has been deleted!").setConfirmText("OK").setConfirmClickListener(null).changeAlertType(SweetAlertDialog.SUCCESS_TYPE);

            this.dialog.dismiss();

            if (AudioFragment.audioItems.size() > 0) {
                AudioFragment.this.adapter.notifyDataSetChanged();
                AudioFragment.this.emptyView.setVisibility(View.GONE);
                AudioFragment.this.recyclerView.setVisibility(View.VISIBLE);
            } else {
                AudioFragment.this.emptyView.setVisibility(View.VISIBLE);
                AudioFragment.this.recyclerView.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The passed dialog is relabelled instead of a new one being opened.
            this.dialog.getProgressHelper().setBarColor(R.color.colorPrimary);
            this.dialog.setTitleText("Deleting...");
            this.dialog.setCancelable(false);
            this.dialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
        }

    }

    private class LoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            // The static list is replaced, so any adapter bound to the old list no longer sees it;
            // onPostExecute binds a new one.
            AudioFragment.audioItems = AudioFragment.this.loadAudioList(AudioFragment.this.currentPath);

            // unfilteredItems is rebuilt as an item-by-item copy of the new list.
            AudioFragment.this.unfilteredItems.clear();


            for (AudioItem2 item : AudioFragment.audioItems) {
                AudioFragment.this.unfilteredItems.add(item);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // A new adapter is built on every load because audioItems was replaced. Click
            // listeners are attached even to an empty list, for the folders created in it.
            AudioFragment.this.adapter = new AudioAdapter(MainActivity.getCurrentActivity(), AudioFragment.audioItems);
            AudioFragment.this.recyclerView.setAdapter(AudioFragment.this.adapter);
            AudioFragment.this.adapter.setOnItemClickListener(AudioFragment.this);
            AudioFragment.this.adapter.setOnItemLongClickListener(AudioFragment.this);

            if (AudioFragment.audioItems.size() > 0) {

                AudioFragment.this.emptyView.setVisibility(View.GONE);
                AudioFragment.this.recyclerView.setVisibility(View.VISIBLE);
            } else {

                AudioFragment.this.emptyView.setVisibility(View.VISIBLE);
                AudioFragment.this.recyclerView.setVisibility(View.GONE);
            }
            super.onPreExecute();
        }

        @Override
        protected void onPreExecute() {
            // Null only before the first load.
            if (AudioFragment.audioItems != null) {
                AudioFragment.audioItems.clear();
            }
            super.onPreExecute();
            AudioFragment.this.getActivity().isFinishing();
        }
    }

    /**
     * Creates a subfolder of currentPath from the name typed into a full-screen translucent
     * dialog. The dialog stays open on an empty name or an existing folder.
     */
    private void showCreateFolderDialog() {
        final Dialog dialog = new Dialog(MainActivity.getCurrentActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        LayoutInflater inflater = (LayoutInflater) MainActivity.getCurrentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View alert = inflater.inflate(R.layout.custom_dialog, null);
        ImageView btnCreate = (ImageView) alert.findViewById(R.id.button3);
        ImageView btnCancel = (ImageView) alert.findViewById(R.id.button2);
        final MobEditView editText = (MobEditView) alert.findViewById(R.id.editText1);
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                String folderName = editText.getText().toString();


                if (folderName.length() < 1) {

                    Toast.makeText(MainActivity.getCurrentActivity(), "Please Enter Any Name", Toast.LENGTH_LONG).show();
                } else {

                    if (folderName.length() > 0) {
                        // The first letter is upper-cased, so rock becomes Rock.
                        folderName = Character.toString(folderName.charAt(0)).toUpperCase() + folderName.substring(1);
                    }
                    // The name is joined to currentPath as given.
                    File file = new File(AudioFragment.this.currentPath + "/" + folderName);
                    if (!file.exists()) {
                        file.mkdirs();


                        String fpath = file.getAbsolutePath();
                        String title = fpath.substring(fpath.lastIndexOf("/") + 1, fpath.length());
                        // The new folder goes to index 0 in both lists. As the most recently
                        // modified folder, that is also where loadAudioList would place it.
                        AudioFragment.audioItems.add(0, new AudioItem2(file.getAbsolutePath(), false, null, title, false));
                        AudioFragment.this.unfilteredItems.add(0, new AudioItem2(file.getAbsolutePath(), false, null, title, false));
                        dialog.dismiss();

                        if (AudioFragment.audioItems.size() > 0) {
                            AudioFragment.this.adapter.notifyDataSetChanged();
                            AudioFragment.this.emptyView.setVisibility(View.GONE);
                            AudioFragment.this.recyclerView.setVisibility(View.VISIBLE);
                        } else {
                            AudioFragment.this.emptyView.setVisibility(View.VISIBLE);
                            AudioFragment.this.recyclerView.setVisibility(View.GONE);
                        }
                    } else {
                        Toast.makeText(MainActivity.getCurrentActivity(), "Error!! Directory already exists.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(alert);
        dialog.show();
    }

    /**
     * Walks the folder depth-first and restores every file through restoreFile; the folders
     * themselves stay in the vault. A null listFiles raises a NullPointerException, which is
     * caught and logged.
     */
    private void restoreFolder(File folder) {
        try {
            for (File child : folder.listFiles()) {
                if (child.isDirectory()) {
                    restoreFolder(child);
                } else {
                    restoreFile(child);
                }
            }
            // Each call checks the flag after its own loop, so nested folders can produce more
            // than one toast.
            if (this.restoredFromFolder) {
                Toast.makeText(MainActivity.getCurrentActivity(), "Files which was inside folder has been restored", Toast.LENGTH_LONG).show();
                this.restoredFromFolder = false;
            }
        } catch (NullPointerException e2) {

            e2.printStackTrace();
        }
    }

    /**
     * Imports the picked tracks on a worker thread, then deals with their originals and refreshes
     * the list.
     */
    class ImportTask extends AsyncTask<Void, Void, Void> {
        SweetAlertDialog progressDialog;
        ArrayList<AudioItem> audioFiles = new ArrayList<>();

        public ImportTask(ArrayList<AudioItem> audios) {
            // The queue is reset to exactly the picked tracks, so every pick starts out marked for
            // deletion from its source.
            AudioFragment.pendingDeletes.clear();
            // This is the same list instance as the argument, so importAudios empties
            // ImageStore.audios as it goes.
            this.audioFiles = audios;
            AudioFragment.pendingDeletes.addAll(audios);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // importAudios also adds the new entries to audioItems and unfilteredItems as it goes.
            AudioFragment.this.importAudios(this.audioFiles);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!AudioFragment.this.getActivity().isFinishing()) {
                // The import progress dialog closes before the delete question opens in the same
                // field.
                this.progressDialog.dismiss();
                Log.d("import", "finishing...");
            }


            // On API 30 and above the user confirms before the system delete request, when any
            // original is left to delete. Below that, originals are deleted directly without
            // asking.
            if (Build.VERSION.SDK_INT > 29 && AudioFragment.pendingDeletes.size() > 0) {

                this.progressDialog = new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.WARNING_TYPE);
                this.progressDialog.setTitleText("Delete File from public directory!");
                this.progressDialog.setContentText("You have to Allow Permission to Android OS for delete all the files that you want to hide!\nWe have encrypted your files.\nWhen you decrypt/export this files again then you get your files on public directory again.");
                this.progressDialog.setConfirmText("Yes,delete it!");
                this.progressDialog.setCancelText("No,cancel!");
                this.progressDialog.showCancelButton(true);
                this.progressDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        // requestDeleteAudios receives the static queue itself, so on API 30 and
                        // above all remaining originals go into one system request.
                        AudioFragment.this.requestDeleteAudios(AudioFragment.pendingDeletes);
                    }
                });
                this.progressDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.cancel();
                    }
                });

                if (!AudioFragment.this.getActivity().isFinishing()) {
                    this.progressDialog.show();
                }
            } else {
                // Below API 30 this deletes the originals by path. On API 30 and above this branch
                // is reached only with an empty queue and does nothing.
                AudioFragment.this.requestDeleteAudios(AudioFragment.pendingDeletes);
            }


            if (AudioFragment.audioItems.size() > 0) {
                AudioFragment.this.adapter.notifyDataSetChanged();
                AudioFragment.this.emptyView.setVisibility(View.GONE);
                AudioFragment.this.recyclerView.setVisibility(View.VISIBLE);
            } else {
                AudioFragment.this.emptyView.setVisibility(View.VISIBLE);
                AudioFragment.this.recyclerView.setVisibility(View.GONE);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // ImageStore.importedFiles is cleared before each import.
            ImageStore.importedFiles.clear();
            if (!AudioFragment.this.getActivity().isFinishing()) {
                this.progressDialog = new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.PROGRESS_TYPE);
                this.progressDialog.getProgressHelper().setBarColor(R.color.colorPrimary);
                this.progressDialog.setTitleText("Importing Audios...");
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            }
            super.onPreExecute();
        }
    }

    /**
     * One listener serves every button of the fragment and dispatches on the view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SweetAlertDialog pDialog;
            switch (v.getId()) {
                // Both ids start a restore, and only after a confirmation with at least one item
                // checked; with none checked, an error dialog opens instead.
                case R.id.btn_delete_file:
                case R.id.btnrestore:
                    if (AudioFragment.this.adapter.getSelectedAudios().size() > 0) {
                        pDialog = new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.WARNING_TYPE).setTitleText("Are you sure?").setContentText("You want to restore this file!").setConfirmText("Yes,Restore it!").setCancelText("No,cancel!").showCancelButton(true).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {

                                AudioFragment.RestoreTask restoreTask = new AudioFragment.RestoreTask(sDialog);

                                restoreTask.execute(new Void[0]);
                            }
                        }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.cancel();
                            }
                        });
                    } else {
                        pDialog = new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.ERROR_TYPE).setTitleText("Oops...").setContentText("Select at least one item!");
                    }
                    pDialog.show();
                    return;
                case R.id.btn_select_file:
                case R.id.btnselect:

                    boolean all = AudioFragment.this.allSelected;
                    // The button stays disabled until the worker task's onPostExecute re-enables
                    // it, so a second tap cannot start another task in the meantime.
                    AudioFragment.this.touch.setEnabled(false);
                    // allSelected decides the direction: false selects every item and shows the
                    // checked image, true clears the selection and shows the unchecked one.
                    if (!all) {
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                AudioFragment.this.allSelected = true;
                                // The selection changes on the worker thread, and the adapter is
                                // notified only in onPostExecute on the main thread.
                                AudioFragment.this.adapter.selectAll();

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void unused) {
                                super.onPostExecute(unused);
                                AudioFragment.this.touch.setBackgroundResource(R.drawable.btncheck);
                                AudioFragment.this.adapter.notifyDataSetChanged();
                                AudioFragment.this.touch.setEnabled(true);
                            }
                        }.execute(new Void[0]);
                        return;
                    }
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            AudioFragment.this.allSelected = false;
                            AudioFragment.this.adapter.clearSelection();

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void unused) {
                            super.onPostExecute(unused);

                            AudioFragment.this.adapter.notifyDataSetChanged();
                            AudioFragment.this.touch.setBackgroundResource(R.drawable.btnuncheck_unpress);
                            AudioFragment.this.touch.setEnabled(true);

                        }
                    }.execute(new Void[0]);
                    return;
                case R.id.btn_delete:
                case R.id.btndelete:
                    // Deletion follows the same pattern: a confirmation first, DeleteFilesTask
                    // with that dialog on confirm, and an error dialog when nothing is checked.
                    if (AudioFragment.this.adapter.getSelectedAudios().size() > 0) {
                        pDialog = new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.WARNING_TYPE).setTitleText("Are you sure?").setContentText("Won't be able to recover this audio!").setConfirmText("Yes,Delete it!").setCancelText("No,cancel!").showCancelButton(true).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {

                                AudioFragment.DeleteFilesTask deleteTask = new AudioFragment.DeleteFilesTask(sDialog);

                                deleteTask.execute(new Void[0]);
                            }
                        }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.cancel();
                            }
                        });
                    } else {
                        pDialog = new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.ERROR_TYPE).setTitleText("Oops...").setContentText("Select at least one item!");
                    }
                    pDialog.show();
                    return;
                case R.id.btnaddmusic:
                    // The menu closes with its animation before SelectAudioActivity opens; the
                    // result comes back with requestPick to onActivityResult.
                    AudioFragment.this.floatingActionMenu.close(true);
                    AudioFragment.this.startActivityForResult(new Intent(MainActivity.getCurrentActivity(), SelectAudioActivity.class), AudioFragment.this.requestPick);
                    return;
                default:
                    return;
            }
        }
    };
}
