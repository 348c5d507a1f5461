/*
 * Holds one audio track from the media store, with its title, file path, duration, album-art URI
 * and three display flags, and can travel through a Parcel. Identity is the file path, which lets
 * the selection lists match items rebuilt by another query.
 */
package ph.zennolix.calculatorvault.Audio;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

/**
 * Every field goes through a Parcel, so an unparcelled item keeps its mediaId for getContentUri.
 */
public class AudioItem implements Parcelable {
    public Long mediaId;
    public String title;
    public String path;
    public Long duration;

    public boolean flagged;
    public boolean selected;
    public String albumArt;
    public boolean visible;

    public boolean isSelected() {
        return selected;
    }

    /**
     * Appends mediaId to the external audio table URI, so id 42 gives that table's URI ending in
     * /42; mediaId must not be null, because it is unboxed to a long.
     */
    public Uri getContentUri() {
        return ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId);
    }

    public AudioItem(Long mediaId, String title, String path, String artPath, long duration, boolean isFlagged, boolean selected, boolean visible) {
        super();
        this.mediaId = mediaId;
        this.title = title;
        this.path = path;
        this.duration = duration;
        this.flagged = isFlagged;
        this.selected = selected;
        this.albumArt = artPath;
        this.visible = visible;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.path);
        dest.writeLong(this.duration);
        // writeValue tags the boxed Long, so a null mediaId survives the round trip; readValue
        // below matches it.
        dest.writeValue(this.mediaId);
        dest.writeString(this.albumArt);
        // The three flags travel as one array in the order flagged, selected, visible, which the
        // reading constructor indexes as 0, 1, 2.
        dest.writeBooleanArray(new boolean[] { this.flagged, this.selected, this.visible });
    }

    private AudioItem(Parcel in) {

        this.title = in.readString();
        this.path = in.readString();
        // The field order must match writeToParcel: title, path, duration, mediaId, albumArt,
        // then the flags.
        this.duration = in.readLong();
        this.mediaId = (Long) in.readValue(Long.class.getClassLoader());
        this.albumArt = in.readString();
        boolean[] flags = in.createBooleanArray();
        this.flagged = flags[0];
        this.selected = flags[1];
        this.visible = flags[2];

    }
    /**
     * Package-private; the adapter calls it on row taps and when rebinding a row whose path is
     * still selected.
     */
    void setSelected(boolean s){
        selected = s;
    }

    /** Items of the same track are equal, so one made by a later search finds the one picked. */
    @Override
    public boolean equals(Object o) {
        return o instanceof AudioItem && path != null && path.equals(((AudioItem) o).path);
    }

    @Override
    public int hashCode() {
        // Hashes the path to agree with equals; items without a path all get 0.
        return path == null ? 0 : path.hashCode();
    }
    /**
     * The Android framework uses this to rebuild items from a Parcel through the private
     * constructor.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR
            = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
