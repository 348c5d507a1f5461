package ph.zennolix.calculatorvault.Audio;

import android.graphics.Bitmap;

/**
 * One row of the Music Locker: a vault file or folder with its album art. The selection state is
 * the single field checked, which isSelected and setSelected read and write. Two items are equal
 * when they stand for the same path.
 */
public class AudioItem2 {
    public String path;
    public String name;
    public boolean isFile;
    public Bitmap cover;
    /** Set when the track has album art, which the list shows with a border. */
    public boolean bordered;
    /** Only files can be selected; folders are skipped by select-all and the selection. */
    public boolean selectable;
    public boolean checked;

    public AudioItem2(String path, boolean isFile, Bitmap cover, String name, boolean hasAlbum) {
        this.path = path;
        this.isFile = isFile;
        this.cover = cover;
        this.name = name;
        this.bordered = hasAlbum;
        // Fixed at construction: files are selectable and folders never are.
        this.selectable = isFile;
    }

    public boolean isSelected() {
        return checked;
    }

    public void setSelected(boolean selected) {
        checked = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem2)) {
            return false;
        }
        AudioItem2 other = (AudioItem2) o;
        // Only the path counts. Name, cover and selection do not, so two items with the same path
        // are one item in lists and sets.
        return path == null ? other.path == null : path.equals(other.path);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null path hashes to 0.
        return path == null ? 0 : path.hashCode();
    }
}
