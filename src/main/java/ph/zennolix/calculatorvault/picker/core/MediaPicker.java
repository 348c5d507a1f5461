package ph.zennolix.calculatorvault.picker.core;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ph.zennolix.calculatorvault.picker.model.FileItem;

/**
 * Starts the picker screen over the device's MediaStore images (or videos) for a fragment, and
 * reads the picked items back from the result. The result arrives in the fragment's
 * onActivityResult with the request code given to start; getImages turns its intent into the
 * picked FileItems, each with its content Uri and path.
 */
public class MediaPicker {
    static final String EXTRA_MULTIPLE = "multiple";
    static final String EXTRA_FOLDER_MODE = "folderMode";
    static final String EXTRA_FOLDER_TITLE = "folderTitle";
    static final String EXTRA_LIMIT = "limit";
    static final String EXTRA_SHOW_COUNT = "showCount";
    static final String EXTRA_ONLY_VIDEO = "onlyVideo";
    static final String EXTRA_PATHS = "paths";
    static final String EXTRA_NAMES = "names";
    static final String EXTRA_URIS = "uris";

    public static Builder with(Fragment fragment) {
        return new Builder(fragment);
    }

    public static ArrayList<FileItem> getImages(Intent intent) {
        ArrayList<FileItem> items = new ArrayList<>();
        String[] paths = intent.getStringArrayExtra(EXTRA_PATHS);
        String[] names = intent.getStringArrayExtra(EXTRA_NAMES);
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(EXTRA_URIS);
        // A result without the picker's extras gives an empty list rather than a failure.
        if (paths == null || names == null || uris == null) {
            return items;
        }
        boolean video = intent.getBooleanExtra(EXTRA_ONLY_VIDEO, false);
        // The three lists are parallel, filled in the same order by
        // MediaPickerActivity.returnSelection: index i of each is the same item.
        for (int i = 0; i < paths.length; i++) {
            FileItem item = new FileItem(paths[i], names[i], true, false, extensionOf(names[i]));
            item.setUri(uris.get(i));
            // The picker lists one kind of media at a time, so one flag types every item.
            item.isImage = !video;
            items.add(item);
        }
        return items;
    }

    /** The name's extension with its dot (".jpg"), or null when the name has none. */
    static String extensionOf(String name) {
        // Only the last dot counts: "a.tar.gz" gives ".gz", and ".nomedia" is all extension.
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot);
    }

    public static class Builder {
        private final Fragment fragment;
        private boolean multiple;
        private boolean folderMode;
        private String folderTitle;
        /**
         * No limit unless limit is called.
         */
        private int limit = Integer.MAX_VALUE;
        private boolean showCount;
        private boolean onlyVideo;

        Builder(Fragment fragment) {
            this.fragment = fragment;
        }

        /** Lets the user pick several items (up to the limit); otherwise the first tap picks. */
        public Builder multipleMode() {
            multiple = true;
            return this;
        }

        /** Opens on the list of folders (albums) instead of one list of everything. */
        public Builder folderMode(boolean folderMode) {
            this.folderMode = folderMode;
            return this;
        }

        /** The title shown over the top level of the picker. */
        public Builder folderTitle(String folderTitle) {
            this.folderTitle = folderTitle;
            return this;
        }

        /** The picker has no camera: the flag is taken so callers can state it, and changes nothing. */
        public Builder showCamera(boolean showCamera) {
            return this;
        }

        /** The most items that can be picked in multiple mode. */
        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        /** Shows the number of items of each folder on its tile. */
        public Builder showCount(boolean showCount) {
            this.showCount = showCount;
            return this;
        }

        /** Where a camera photo would be saved; the picker has no camera, so this changes nothing. */
        public Builder imageDirectory(String imageDirectory) {
            return this;
        }

        /** Lists the device's videos instead of its images. */
        public Builder onlyVideo(boolean onlyVideo) {
            this.onlyVideo = onlyVideo;
            return this;
        }

        public void start(int requestCode) {
            Intent intent = new Intent(fragment.getActivity(), MediaPickerActivity.class);
            intent.putExtra(EXTRA_MULTIPLE, multiple);
            intent.putExtra(EXTRA_FOLDER_MODE, folderMode);
            intent.putExtra(EXTRA_FOLDER_TITLE, folderTitle);
            intent.putExtra(EXTRA_LIMIT, limit);
            intent.putExtra(EXTRA_SHOW_COUNT, showCount);
            intent.putExtra(EXTRA_ONLY_VIDEO, onlyVideo);
            // Started from the fragment so that the result reaches the fragment's onActivityResult
            // under this request code.
            fragment.startActivityForResult(intent, requestCode);
        }
    }
}
