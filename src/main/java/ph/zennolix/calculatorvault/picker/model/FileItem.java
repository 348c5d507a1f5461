package ph.zennolix.calculatorvault.picker.model;

import android.net.Uri;

/**
 * One entry of a vault folder listing (a file or a sub-folder), or a file picked from the
 * device's media. Two items are equal when they have the same path, so a copy held in another
 * list can be removed from it.
 */
public class FileItem {
    private final String path;
    private final String name;
    private final boolean isFile;
    private boolean selected;
    private Uri uri;
    /** The file's extension with its dot (".pdf"), or null where the lister did not set it. */
    public String extension;
    public boolean isImage;

    public FileItem(String path, String name, boolean isFile, boolean selected, String extension) {
        this.path = path;
        this.name = name;
        this.isFile = isFile;
        this.selected = selected;
        this.extension = extension;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public boolean isFile() {
        return isFile;
    }

    /** Files can be shown in the preview; folders cannot. */
    public boolean isPreviewable() {
        return isFile;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** The MediaStore content Uri of a picked item. */
    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FileItem)) {
            return false;
        }
        String otherPath = ((FileItem) o).path;
        // Only the path is compared; name, selection and Uri do not count. Two items with null
        // paths are equal.
        return path == null ? otherPath == null : path.equals(otherPath);
    }

    @Override
    public int hashCode() {
        // The hash comes from the path alone, matching equals, so items behave correctly in hash
        // sets and maps.
        return path == null ? 0 : path.hashCode();
    }
}
