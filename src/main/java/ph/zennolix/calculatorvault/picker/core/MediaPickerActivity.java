/*
 * Shows the device's images or videos in a three-column grid and returns the picked ones to the
 * fragment that started it. onCreate copies the MediaPicker extras into fields, and LoadTask reads
 * the MediaStore off the main thread, filling allItems and folders only when it finishes.
 * currentFolder is the navigation state that GridAdapter, updateHeader and onBackPressed all read:
 * at the top of folder mode the grid shows folders, otherwise items. Taps lead to openFolder or
 * toggle, and returnSelection packs the selection into the result intent.
 */
package ph.zennolix.calculatorvault.picker.core;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.StorageUtils;
import ph.zennolix.calculatorvault.img_selector.view.GridSpacingItemDecoration;
import ph.zennolix.calculatorvault.img_selector.view.SnackBarView;
import ph.zennolix.calculatorvault.picker.model.FileItem;

/**
 * The picker screen MediaPicker starts: a grid of the device's MediaStore images (or videos),
 * either by folder or all at once, newest first. A tap picks an item (or, in multiple mode,
 * selects it up to the limit); Done returns the selection, Back leaves a folder or cancels.
 */
public class MediaPickerActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Options copied from the MediaPicker intent in onCreate; they are not changed afterwards.
     */
    private boolean multiple;
    private boolean folderMode;
    private String folderTitle;
    /**
     * Defaults to Integer.MAX_VALUE, so there is no practical cap when the builder set none.
     */
    private int limit;
    private boolean showCount;
    private boolean onlyVideo;

    /**
     * Folders are in order of first appearance in the newest-first query, so the folder holding
     * the newest item comes first.
     */
    private final ArrayList<Folder> folders = new ArrayList<>();
    private final ArrayList<FileItem> allItems = new ArrayList<>();
    /**
     * Items in the order they were ticked, which is the order returned.
     */
    private final ArrayList<FileItem> selected = new ArrayList<>();
    /**
     * null means the top level: the folder grid in folder mode, or every item otherwise.
     */
    private Folder currentFolder;
    /**
     * Keeps the limit bar from being shown again while it is still up.
     */
    private boolean limitShown;

    private TextView titleText;
    private Button doneButton;
    private TextView emptyText;
    private SnackBarView snackBar;
    private GridAdapter adapter;

    /** One device folder (album) and its items, newest first. */
    static class Folder {
        /**
         * Only the last path segment, so two folders with the same name under different parents
         * show the same title but stay separate entries.
         */
        final String name;
        final ArrayList<FileItem> items = new ArrayList<>();

        Folder(String name) {
            this.name = name;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ef_activity_media_picker);
        Intent intent = getIntent();
        multiple = intent.getBooleanExtra(MediaPicker.EXTRA_MULTIPLE, false);
        folderMode = intent.getBooleanExtra(MediaPicker.EXTRA_FOLDER_MODE, false);
        folderTitle = intent.getStringExtra(MediaPicker.EXTRA_FOLDER_TITLE);
        limit = intent.getIntExtra(MediaPicker.EXTRA_LIMIT, Integer.MAX_VALUE);
        showCount = intent.getBooleanExtra(MediaPicker.EXTRA_SHOW_COUNT, false);
        onlyVideo = intent.getBooleanExtra(MediaPicker.EXTRA_ONLY_VIDEO, false);
        if (folderTitle == null) {
            folderTitle = onlyVideo ? "Videos" : "Images";
        }

        titleText = (TextView) findViewById(R.id.ef_title);
        doneButton = (Button) findViewById(R.id.ef_done);
        doneButton.setOnClickListener(this);
        // Done is needed only in multiple mode, because single mode returns on the first tap.
        doneButton.setVisibility(multiple ? View.VISIBLE : View.GONE);
        emptyText = (TextView) findViewById(R.id.ef_empty);
        snackBar = (SnackBarView) findViewById(R.id.ef_snackbar);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.ef_recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // 4 dp converted to pixels: at density 2.0 that is 8 px.
        int spacing = (int) (4 * getResources().getDisplayMetrics().density);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, spacing, true));
        adapter = new GridAdapter();
        recyclerView.setAdapter(adapter);
        // Both lists are still empty here, so the empty text shows until LoadTask delivers.
        updateHeader();
        new LoadTask().execute();
    }

    private boolean showingFolders() {
        // The folder grid appears only at the top level of folder mode.
        return folderMode && currentFolder == null;
    }

    private ArrayList<FileItem> shownItems() {
        // Returns the live list, so adapter positions index straight into it.
        return currentFolder != null ? currentFolder.items : allItems;
    }

    private void updateHeader() {
        titleText.setText(currentFolder != null ? currentFolder.name : folderTitle);
        // With three items ticked the button reads "Done (3)".
        doneButton.setText(selected.isEmpty() ? "Done" : "Done (" + selected.size() + ")");
        // The empty text follows whatever is on screen: no folders at the top level, or no items
        // in the open list.
        int count = showingFolders() ? folders.size() : shownItems().size();
        emptyText.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    private void openFolder(Folder folder) {
        currentFolder = folder;
        adapter.notifyDataSetChanged();
        updateHeader();
    }

    private void toggle(FileItem item, int position) {
        // Single mode treats the tap as the whole selection and closes at once.
        if (!multiple) {
            selected.clear();
            selected.add(item);
            returnSelection();
            return;
        }
        // Unticking is always allowed. selected.remove matches by path through FileItem.equals.
        if (item.isSelected()) {
            item.setSelected(false);
            selected.remove(item);
        } else if (selected.size() >= limit) {
            showLimitMessage();
            return;
        } else {
            item.setSelected(true);
            selected.add(item);
        }
        // Only the tapped cell is rebound; the header then updates the count.
        adapter.notifyItemChanged(position);
        updateHeader();
    }

    private void showLimitMessage() {
        if (limitShown) {
            return;
        }
        limitShown = true;
        snackBar.show(R.string.ef_msg_limit_images, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar has slid away; the next tap over the limit shows it again.
                limitShown = false;
            }
        });
    }

    /** Hands the selection back as parallel path, name and Uri lists (read by MediaPicker.getImages). */
    private void returnSelection() {
        // The three lists are parallel and in selection order, and MediaPicker.getImages reads
        // them back by the same index.
        String[] paths = new String[selected.size()];
        String[] names = new String[selected.size()];
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < selected.size(); i++) {
            paths[i] = selected.get(i).getPath();
            names[i] = selected.get(i).getName();
            uris.add(selected.get(i).getUri());
        }
        Intent data = new Intent();
        data.putExtra(MediaPicker.EXTRA_PATHS, paths);
        data.putExtra(MediaPicker.EXTRA_NAMES, names);
        data.putParcelableArrayListExtra(MediaPicker.EXTRA_URIS, uris);
        // Echoed back so getImages knows whether to mark the items as images.
        data.putExtra(MediaPicker.EXTRA_ONLY_VIDEO, onlyVideo);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ef_done) {
            returnSelection();
        }
    }

    @Override
    public void onBackPressed() {
        // Back inside a folder returns to the folder grid. Otherwise the default closes the screen
        // without setResult, so the caller gets RESULT_CANCELED.
        if (folderMode && currentFolder != null) {
            openFolder(null);
            return;
        }
        super.onBackPressed();
    }

    /** Reads the MediaStore collection newest first and groups it by the folder each file is in. */
    private class LoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled on the background thread in task-local collections and moved into the activity's
         * lists only in onPostExecute on the main thread, so the adapter never sees a half-filled
         * list.
         */
        final ArrayList<FileItem> loadedItems = new ArrayList<>();
        final LinkedHashMap<String, Folder> loadedFolders = new LinkedHashMap<>();

        @Override
        protected Void doInBackground(Void... voids) {
            Uri collection = onlyVideo ? StorageUtils.getVideosContentUri() : StorageUtils.getImagesContentUri();
            // The column order here fixes the indexes used below: 0 is _ID, 1 is DATA and 2 is
            // DISPLAY_NAME.
            String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
            Cursor cursor = getContentResolver().query(collection, projection, null, null,
                    MediaStore.MediaColumns.DATE_ADDED + " DESC");
            // With no cursor nothing is loaded, but onPostExecute still runs and shows the empty
            // text.
            if (cursor == null) {
                return null;
            }
            try {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(1);
                    // Rows without a file path are skipped, so each item and folder has a path.
                    if (path == null) {
                        continue;
                    }
                    File file = new File(path);
                    // Falls back to the file's own name when the display name is missing.
                    String name = cursor.getString(2) != null ? cursor.getString(2) : file.getName();
                    FileItem item = new FileItem(path, name, true, false, MediaPicker.extensionOf(name));
                    // The content Uri is the collection Uri with the row's _ID appended; Glide and
                    // the caller load through it.
                    item.setUri(ContentUris.withAppendedId(collection, cursor.getLong(0)));
                    item.isImage = !onlyVideo;
                    loadedItems.add(item);
                    // Grouping is by the full parent path, so same-named folders in different
                    // places stay apart.
                    String folderPath = file.getParent() != null ? file.getParent() : "/";
                    Folder folder = loadedFolders.get(folderPath);
                    if (folder == null) {
                        folder = new Folder(new File(folderPath).getName());
                        loadedFolders.put(folderPath, folder);
                    }
                    folder.items.add(item);
                }
            } finally {
                // The cursor is closed even if reading a row throws.
                cursor.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The lists are replaced rather than appended to, so they hold exactly one load's
            // results.
            allItems.clear();
            allItems.addAll(loadedItems);
            folders.clear();
            folders.addAll(loadedFolders.values());
            adapter.notifyDataSetChanged();
            updateHeader();
        }
    }

    private class GridAdapter extends RecyclerView.Adapter<GridAdapter.Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ef_item_media, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            FileItem shown;
            if (showingFolders()) {
                Folder folder = folders.get(position);
                // The tile shows the folder's newest item. A folder is only created when an item
                // is added to it, so items is never empty.
                shown = folder.items.get(0);
                // With showCount the title reads like "Camera (12)".
                holder.nameText.setText(showCount ? folder.name + " (" + folder.items.size() + ")" : folder.name);
                holder.nameText.setVisibility(View.VISIBLE);
                holder.checkIcon.setVisibility(View.GONE);
                holder.image.setAlpha(1f);
            } else {
                shown = shownItems().get(position);
                holder.nameText.setVisibility(View.GONE);
                holder.checkIcon.setVisibility(shown.isSelected() ? View.VISIBLE : View.GONE);
                // Selected cells are dimmed to 60% and carry the check icon.
                holder.image.setAlpha(shown.isSelected() ? 0.6f : 1f);
            }
            Glide.with(MediaPickerActivity.this)
                    .load(shown.getUri())
                    .apply(new RequestOptions().placeholder(R.drawable.image_placeholder).centerCrop())
                    .into(holder.image);
        }

        @Override
        public int getItemCount() {
            // Must use the same showingFolders test as onBindViewHolder, or positions would index
            // the wrong list.
            return showingFolders() ? folders.size() : shownItems().size();
        }

        class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final ImageView image;
            final TextView nameText;
            final ImageView checkIcon;

            Holder(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.ef_item_image);
                nameText = (TextView) itemView.findViewById(R.id.ef_item_name);
                checkIcon = (ImageView) itemView.findViewById(R.id.ef_item_check);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // A cell whose position is mid-change reports NO_POSITION, and that tap is
                // dropped.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Uses the same test as binding, so the tap acts on the tile that is drawn.
                if (showingFolders()) {
                    openFolder(folders.get(position));
                } else {
                    toggle(shownItems().get(position), position);
                }
            }
        }
    }
}
