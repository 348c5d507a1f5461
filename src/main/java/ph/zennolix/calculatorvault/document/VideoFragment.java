/*
 * Sets up the grid in onCreateView, then each onResume reloads it with LoadTask, which lists the
 * vault folder off the main thread and swaps in a fresh ImageStore.items and static adapter that
 * VideoPreviewActivity also reads. The add button opens MediaPicker; its result starts ImportTask,
 * which runs importVideo for each picked video and collects those that succeeded in
 * pendingDeletes. When the import finishes, deleteOriginals removes those originals from public
 * storage: at once below API 30, and from API 30 only after the user confirms a warning dialog.
 * pendingDeletes is the state that ImportTask and deleteOriginals share.
 */
package ph.zennolix.calculatorvault.document;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.github.clans.fab.FloatingActionButton;
import com.storage.files.FileMover;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import ph.zennolix.calculatorvault.ImageDatabaseHelper;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.StorageUtils;
import ph.zennolix.calculatorvault.activity.MainActivity;
import ph.zennolix.calculatorvault.activity.VideoPreviewActivity;
import ph.zennolix.calculatorvault.adapter.ImageAdapter;
import ph.zennolix.calculatorvault.picker.core.MediaPicker;
import ph.zennolix.calculatorvault.picker.model.FileItem;
import ph.zennolix.calculatorvault.widget.ImageStore;

/**
 * The Video Locker over VaultData/Vdos: a grid of the hidden videos (ImageAdapter with its video
 * badge), an add button that picks videos from the device's MediaStore and moves them into the
 * vault (the original path goes into the hidden-file index, the public original is removed), and
 * a tap that plays the video in VideoPreviewActivity, which deletes and restores it.
 */
@SuppressLint("NewApi")
public class VideoFragment extends Fragment implements View.OnClickListener, ImageAdapter.OnItemClickListener, MainActivity.BackPressHandler {
    /** The grid's adapter; VideoPreviewActivity refreshes it after a restore. */
    public static ImageAdapter adapter;
    /** The picked originals still to be removed from public storage. */
    ArrayList<FileItem> pendingDeletes = new ArrayList<>();
    /**
     * requestPick is passed to MediaPicker.start and matched again in onActivityResult;
     * deleteRequest tags the system delete request sent by deleteOriginals.
     */
    static final int requestPick = 3000;
    static final int deleteRequest = 454;

    /**
     * Read from StorageUtils.lastPath when the fragment is created; listing and import both use
     * this folder.
     */
    String currentPath = StorageUtils.lastPath;
    private String mimeType = "video/* ";
    private RecyclerView recyclerView;
    private RelativeLayout emptyView;
    ImageDatabaseHelper database;
    FileMover fileMover;
    SweetAlertDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_video, container, false);
        ((MainActivity) MainActivity.getCurrentActivity()).setBackPressHandler(this);
        // The videos have no folders or selection, so the header shows the title only.
        MainActivity.headerLayout.setVisibility(View.VISIBLE);
        MainActivity.toolLayout.setVisibility(View.GONE);
        MainActivity.htoolLayout.setVisibility(View.GONE);
        MainActivity.addNoteLayout.setVisibility(View.GONE);
        // The mover is used only below API 29, where videos are moved by path.
        fileMover = new FileMover(MainActivity.getCurrentActivity());
        database = new ImageDatabaseHelper(getActivity());
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // Three columns.
        recyclerView.setLayoutManager(new GridLayoutManager(MainActivity.getCurrentActivity(), 3));
        emptyView = (RelativeLayout) rootView.findViewById(R.id.emt_images);
        ((FloatingActionButton) rootView.findViewById(R.id.btnaddvideo)).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is read again from disk, so a video deleted or restored in the player is gone.
        new LoadTask().execute();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnaddvideo) {
            MediaPicker.with(this)
                    .onlyVideo(true)
                    .multipleMode()
                    .folderMode(true)
                    .folderTitle("Albums")
                    .limit(100)
                    .start(requestPick);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position indexes ImageStore.items, the same list LoadTask handed to the adapter, so
        // the tapped cell and the selected video match.
        ImageStore.selectedVideo = ImageStore.items.get(position);
        startActivity(new Intent(MainActivity.getCurrentActivity(), VideoPreviewActivity.class));
    }

    @Override
    public void handleBackPress() {
        // The handler is cleared before the fragment is replaced, so later back presses no longer
        // reach this fragment.
        MainActivity.clearBackPressHandler();
        HomeFragment homeFragment = new HomeFragment();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame, homeFragment);
        transaction.commit();
        MainActivity.backButton.setBackgroundResource(R.drawable.backcalc_selector);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with data is handled; an empty pick starts no import.
        if (resultCode == Activity.RESULT_OK && requestCode == requestPick && data != null) {
            ArrayList<FileItem> picked = MediaPicker.getImages(data);
            if (picked.size() > 0) {
                new ImportTask(picked).execute();
            }
        }
    }

    /** The vault folder's videos, newest first. */
    private ArrayList<FileItem> listVideos(String path) {
        ArrayList<FileItem> videos = new ArrayList<>();
        // listFiles returns null if the folder is missing or unreadable; the list then stays empty
        // and showList shows the empty view.
        File[] files = new File(path).listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File file, File other) {
                    // The arguments are swapped to sort in descending order. For example, files
                    // modified at 100 and 200 are listed with the 200 file first.
                    return Long.compare(other.lastModified(), file.lastModified());
                }
            });
            for (File file : files) {
                // Folders are skipped, so only plain files become grid items.
                if (file.isFile()) {
                    videos.add(new FileItem(file.getAbsolutePath(), file.getName(), true, false, null));
                }
            }
        }
        return videos;
    }

    /**
     * Brings one picked video into the vault and records where it came from: from API 29 a path
     * relative to shared storage (the one MediaStore takes back on restore), before that the
     * absolute path.
     */
    private void importVideo(FileItem picked) {
        // Takes the text after the last slash, e.g. ".../DCIM/Camera/a.mp4" gives "a.mp4"; the
        // vault copy keeps this name.
        String fileName = picked.getPath().substring(picked.getPath().lastIndexOf("/") + 1);
        File original = new File(picked.getPath());
        File target = new File(currentPath + "/" + fileName);
        String realPath = picked.getPath();
        if (Build.VERSION.SDK_INT >= 29) {
            // The first folder that matches wins, checked in the order Movies, DCIM, Pictures. For
            // example, "/storage/emulated/0/DCIM/Camera/a.mp4" gives "DCIM/Camera/a.mp4", while
            // ".../DCIM/Movies/x.mp4" gives "Movies/x.mp4".
            if (realPath.contains("Movies")) {
                realPath = realPath.substring(realPath.indexOf("Movies"));
            } else if (realPath.contains("DCIM")) {
                realPath = realPath.substring(realPath.indexOf("DCIM"));
            } else if (realPath.contains("Pictures")) {
                realPath = realPath.substring(realPath.indexOf("Pictures"));
            } else {
                // Other sources go back under Movies/CalcVault/<their folder name>.
                realPath = "Movies/CalcVault/" + original.getParentFile().getName() + "/" + fileName;
            }
            // From API 29 the content is copied through the picked Uri and the original stays in
            // place until deleteOriginals runs.
            StorageUtils.copyUriToFile(MainActivity.getCurrentActivity(), picked.getUri(), target);
        } else {
            fileMover.moveFile(original.getAbsolutePath(), target.getAbsolutePath());
        }
        // The index is keyed by the vault file name and keeps the path the video is restored to.
        database.insertImage(target.getName(), realPath, mimeType, "1");
        // Rescans the original's path so MediaStore picks up the change there.
        ImageStore.scanFile(MainActivity.getCurrentActivity(), original, "video/*");
    }

    /**
     * Removes the picked originals from public storage: from API 30 in one system request the
     * user confirms, before that by deleting the files (a move has already taken them before 29).
     */
    void deleteOriginals() {
        if (Build.VERSION.SDK_INT >= 30) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (FileItem fileItem : pendingDeletes) {
                uris.add(fileItem.getUri());
            }
            // Cleared before the request is sent, so the list is empty whether the user allows or
            // refuses the deletion.
            pendingDeletes.clear();
            PendingIntent request = MediaStore.createDeleteRequest(MainActivity.getCurrentActivity().getContentResolver(), uris);
            try {
                // Android shows its own confirmation; the outcome comes back under deleteRequest.
                startIntentSenderForResult(request.getIntentSender(), deleteRequest, null, 0, 0, 0, null);
            } catch (IntentSender.SendIntentException e) {
                Log.d("VideoFragment", "Delete request failed: " + e);
            }
        } else {
            for (FileItem fileItem : pendingDeletes) {
                File file = new File(fileItem.getPath());
                if (file.exists()) {
                    // The result of delete is ignored; the path is rescanned either way.
                    file.delete();
                }
                ImageStore.scanFile(MainActivity.getCurrentActivity(), file, "video/*");
            }
            pendingDeletes.clear();
        }
    }

    private void showList() {
        // The empty view and the grid are toggled from ImageStore.items, so this must run after
        // LoadTask has replaced that list.
        if (ImageStore.items.size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, ArrayList<FileItem>> {
        @Override
        protected ArrayList<FileItem> doInBackground(Void... voids) {
            // Runs on a background thread and only reads the disk; views are touched in
            // onPostExecute.
            return listVideos(currentPath);
        }

        @Override
        protected void onPostExecute(ArrayList<FileItem> videos) {
            ImageStore.items = videos;
            // A new adapter is built on each load rather than refreshing the old one; the static
            // field is what VideoPreviewActivity refreshes later.
            adapter = new ImageAdapter(MainActivity.getCurrentActivity(), ImageStore.items, true);
            adapter.setOnItemClickListener(VideoFragment.this);
            recyclerView.setAdapter(adapter);
            showList();
        }
    }

    class ImportTask extends AsyncTask<Void, Void, Void> {
        final ArrayList<FileItem> picked;

        ImportTask(ArrayList<FileItem> picked) {
            this.picked = picked;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.PROGRESS_TYPE);
            progressDialog.setTitleText("Importing Videos...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Cleared first, so entries left from an earlier import that was never confirmed are
            // not deleted with this batch.
            pendingDeletes.clear();
            for (FileItem fileItem : picked) {
                try {
                    importVideo(fileItem);
                    // Added only once importVideo returns without an exception, so a failed import
                    // keeps its original in public storage.
                    pendingDeletes.add(fileItem);
                } catch (Exception e) {
                    Log.d("VideoFragment", "Import failed for " + fileItem.getPath() + ": " + e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            // Reloads the grid so the newly imported videos appear.
            new LoadTask().execute();
            // Below API 30 the originals are deleted without asking. From API 30 the warning is
            // shown only if at least one video was imported, because the system delete dialog
            // follows it.
            if (Build.VERSION.SDK_INT < 30) {
                deleteOriginals();
            } else if (pendingDeletes.size() > 0) {
                // As in the photo locker, the user is told why Android will ask to delete.
                new SweetAlertDialog(MainActivity.getCurrentActivity(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Delete File from public directory!")
                        .setContentText("You have to Allow Permission to Android OS for delete all the files that you want to hide!")
                        .setConfirmText("Yes,delete it!")
                        .setCancelText("No,cancel!")
                        .showCancelButton(true)
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                deleteOriginals();
                            }
                        })
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                // Cancelling keeps the originals public; pendingDeletes keeps them
                                // until the next import clears the list.
                                sweetAlertDialog.cancel();
                            }
                        })
                        .show();
            }
        }
    }
}
