package ph.zennolix.calculatorvault.widget;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import ph.zennolix.calculatorvault.Audio.AudioItem;
import ph.zennolix.calculatorvault.StorageUtils;
import ph.zennolix.calculatorvault.picker.model.FileItem;

/**
 * State shared between the vault screens (the open folder's items, the picked audios, the
 * selected video) and the two calls that keep the system's media index in step with files
 * moved in and out of the vault.
 */
public class ImageStore {

    /** The items of the folder being shown. */
    public static ArrayList<FileItem> items = new ArrayList<>();
    /** All items of that folder, before any search filter. */
    public static ArrayList<FileItem> allItems = new ArrayList<>();
    /** The video being played. */
    public static FileItem selectedVideo;
    public static int currentIndex;
    /** Paths ticked in the audio picker. */
    public static HashSet<String> selectedPaths = new HashSet<>();
    /** The audios picked in SelectAudioActivity, handed to the Music Locker for import. */
    public static ArrayList<AudioItem> audios = new ArrayList<>();
    public static ArrayList<AudioItem> importedFiles = new ArrayList<>();
    /** The MediaStore row inserted by the last {@link #registerFile} call (API 29+). */
    public static Uri mediaUri;
    /** The public folder files are exported to for sharing: external storage / app name. */
    public static String appFolderPath;

    /**
     * Has the media scanner look at the file's path again, so the index adds a file that is there
     * and drops one that has gone.
     */
    public static void scanFile(Context context, File file, String mime) {
        // A wildcard type is first replaced by the type of the file's extension, where one is
        // known.
        String type = concreteMime(file, mime);
        // A type still left as a wildcard is not passed on: the scanner then goes by the file.
        if (type != null && type.endsWith("/*")) {
            type = null;
        }
        // The scan is asynchronous and has no callback, so the index can lag behind this call.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()},
                new String[]{type}, null);
    }

    /**
     * From API 29 inserts a pending MediaStore row for dest in the collection of its type, under
     * folder (taken relative to external storage), and keeps its Uri in {@link #mediaUri}: the
     * caller writes the bytes into it and then clears IS_PENDING. Before API 29 the file is
     * already at its path and is scanned.
     */
    public static void registerFile(Context context, File dest, String mime, String folder) {
        String type = concreteMime(dest, mime);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String relativePath = folder;
            // RELATIVE_PATH is taken from the volume root, so an absolute folder under external
            // storage is cut back: "<root>/Pictures/Vault" becomes "Pictures/Vault/".
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (relativePath.startsWith(root + "/")) {
                relativePath = relativePath.substring(root.length() + 1);
            }
            // The trailing slash marks RELATIVE_PATH as a folder.
            if (!relativePath.endsWith("/")) {
                relativePath = relativePath + "/";
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, dest.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, type);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            // A pending row stays hidden from other apps until the caller clears IS_PENDING after
            // writing.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri collection;
            // The collection follows the top-level part of the type. Anything other than image,
            // video or audio goes to Downloads.
            if (type.startsWith("image/")) {
                collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else if (type.startsWith("video/")) {
                collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else if (type.startsWith("audio/")) {
                collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else {
                collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            }
            // Each call overwrites mediaUri, so the caller reads it before registering another
            // file. insert can return null, and mediaUri is then null.
            mediaUri = context.getContentResolver().insert(collection, values);
        } else {
            scanFile(context, dest, type);
        }
    }

    /** The caller's type, or for a wildcard such as "image/*" the type of the file's extension. */
    private static String concreteMime(File file, String mime) {
        if (mime != null && !mime.endsWith("/*")) {
            return mime;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            // The extension is looked up lowercased, with its dot: ".JPG" is looked up as ".jpg".
            String type = StorageUtils.getMimeType(name.substring(dot).toLowerCase());
            if (type != null) {
                return type;
            }
        }
        // With no dot or an unknown extension, the caller's value comes back unchanged, whether
        // wildcard or null.
        return mime;
    }
}
