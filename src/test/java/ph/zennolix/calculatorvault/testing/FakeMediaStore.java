/*
 * Stands in for the device MediaStore during tests: a ContentProvider on the media authority
 * backed by one in-memory SQLite table that holds rows of every kind. The media_type column tells
 * images, audio and video apart. where turns a URI plus an optional selection into one SQL
 * condition and its bound arguments, and query, update and delete all share it. add writes a real
 * file under external storage before inserting its row. delete removes the files named in _data
 * before removing their rows. call records the URIs of a delete request and answers with a
 * PendingIntent; approveDeleteRequest carries out that request later.
 */
package ph.zennolix.calculatorvault.testing;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The device's MediaStore for tests: a provider on the {@code media} authority that holds the rows
 * and files a device would (images, video, audio, downloads and files under external storage).
 * Deleting a row deletes its file; a delete request (API 30+) waits for {@link #approveDeleteRequest()}.
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * This is the action of the PendingIntent that call returns, so tests can recognise the
     * started request.
     */
    public static final String DELETE_REQUEST_ACTION = "test.media.DELETE_REQUEST";

    /**
     * install sets this and get returns it. It is null until install has run.
     */
    private static FakeMediaStore current;
    /**
     * The database is in memory, because SQLiteDatabase.create(null) creates one, and it is made
     * in onCreate. Each installed provider therefore starts empty.
     */
    private SQLiteDatabase db;
    /**
     * These are the URIs from the latest call that carried a clip. Each such call replaces them,
     * and approveDeleteRequest empties them.
     */
    private final List<Uri> requestedDeletes = new ArrayList<>();

    /** Registers a fresh store on the "media" authority for this test. */
    public static FakeMediaStore install() {
        // Robolectric instantiates the provider, registers it under MediaStore.AUTHORITY and runs
        // onCreate.
        current = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        return current;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // A single table serves every kind of media. Its columns cover what images, audio, video
        // and downloads queries read, and is_pending and orientation default to 0.
        db.execSQL("create table files (_id integer primary key autoincrement, media_type integer, _data text,"
                + " _display_name text, title text, mime_type text, relative_path text, is_pending integer default 0,"
                + " date_added integer, date_modified integer, date_taken integer, datetaken integer, bucket_id integer,"
                + " bucket_display_name text, album_id integer, album text, artist text, duration integer,"
                + " _size integer, width integer, height integer, orientation integer default 0, volume_name text)");
        return true;
    }

    /** Writes a public file under external storage and its row, as a device's camera or player would. */
    public Uri add(String kind, String relativePath, String name, String mime, byte[] content) throws IOException {
        // For example, relativePath "DCIM/Camera" gives the file <external
        // storage>/DCIM/Camera/name.
        File dir = new File(Environment.getExternalStorageDirectory(), relativePath);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        // Only the last extension is cut, so "clip.final.mp4" gives the title "clip.final", and a
        // name without a dot is kept whole.
        values.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        values.put("mime_type", mime);
        // A trailing slash is added when missing, so "DCIM/Camera" is stored as "DCIM/Camera/".
        values.put("relative_path", relativePath.endsWith("/") ? relativePath : relativePath + "/");
        values.put("bucket_display_name", dir.getName());
        // bucket_id is the String hashCode of the directory's absolute path, so files in the same
        // folder share a bucket.
        values.put("bucket_id", dir.getAbsolutePath().hashCode());
        values.put("_size", content.length);
        // Fixed duration and album values give audio and video queries non-null metadata.
        values.put("duration", 1000);
        values.put("album_id", 1);
        values.put("album", "Album");
        values.put("artist", "Artist");
        // insert keeps the _data set above and sets media_type from kind.
        return insert(uriFor(kind), values);
    }

    public static Uri uriFor(String kind) {
        return Uri.parse("content://media/external/" + kind + "/media");
    }

    /** Rows of one kind as their _data paths, for assertions. */
    public List<String> paths(String kind) {
        List<String> paths = new ArrayList<>();
        // Rows are sorted by _id, which is insertion order.
        try (Cursor c = query(uriFor(kind), new String[]{"_data"}, null, null, "_id")) {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
        }
        return paths;
    }

    /** The user allows the last delete request: its rows and files go. Returns how many. */
    public int approveDeleteRequest() {
        // The total sums the rows each URI deleted, so a URI already gone adds 0. The list is
        // cleared afterwards, so calling this again returns 0.
        int n = 0;
        for (Uri uri : requestedDeletes) {
            n += delete(uri, null, null);
        }
        requestedDeletes.clear();
        return n;
    }

    public List<Uri> requestedDeletes() {
        // This is the live list, so it reflects later calls and approvals.
        return requestedDeletes;
    }

    /**
     * These are the MediaStore.Files media type codes: image 1, audio 2, video 3, and 0 for none.
     * Downloads and plain files get 0.
     */
    private static int mediaType(String kind) {
        switch (kind) {
            case "images": return 1;
            case "audio": return 2;
            case "video": return 3;
            default: return 0;
        }
    }

    /** content://media/VOLUME/KIND/media[/ID] or content://media/VOLUME/file[/ID]. */
    private String[] where(Uri uri, String selection, String[] args) {
        List<String> seg = uri.getPathSegments();
        String kind = seg.size() > 1 ? seg.get(1) : "file";
        // Starting from "1" lets every later condition be appended with " and".
        StringBuilder sql = new StringBuilder("1");
        List<String> all = new ArrayList<>();
        if (!kind.equals("file") && !kind.equals("downloads")) {
            sql.append(" and media_type = ").append(mediaType(kind));
        }
        String last = seg.get(seg.size() - 1);
        // Only an all-digit last segment is taken as a row id, so "media" adds no id condition.
        if (last.matches("\\d+")) {
            sql.append(" and _id = ?");
            all.add(last);
        }
        if (selection != null) {
            sql.append(" and (").append(selection).append(")");
            // Arguments are appended only when there is a selection; arguments passed without one
            // are ignored.
            if (args != null) {
                for (String a : args) {
                    all.add(a);
                }
            }
        }
        String[] out = new String[all.size() + 1];
        out[0] = sql.toString();
        for (int i = 0; i < all.size(); i++) {
            out[i + 1] = all.get(i);
        }
        return out;
    }

    /**
     * This drops the SQL element and leaves only the arguments for the database call.
     */
    private static String[] rest(String[] w) {
        String[] r = new String[w.length - 1];
        System.arraycopy(w, 1, r, 0, r.length);
        return r;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() > 2 && seg.get(1).equals("audio") && seg.get(2).equals("albums")) {
            return db.rawQuery("select distinct album_id as _id, album, artist, null as album_art from files where media_type = 2", null);
        }
        String[] w = where(uri, selection, selectionArgs);
        return db.query("files", projection, w[0], rest(w), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> seg = uri.getPathSegments();
        String kind = seg.size() > 1 ? seg.get(1) : "file";
        // The values are copied so that setting media_type and date_added does not change the
        // caller's ContentValues.
        ContentValues v = new ContentValues(values);
        v.put("media_type", mediaType(kind));
        // When a name is given without a path, the path comes from relative_path or the kind's
        // standard folder. For example, an image named "x.jpg" with no relative_path gets
        // <external storage>/Pictures/x.jpg.
        if (!v.containsKey("_data") && v.containsKey("_display_name")) {
            String rel = v.containsKey("relative_path") ? v.getAsString("relative_path") : defaultFolder(kind);
            v.put("_data", new File(new File(Environment.getExternalStorageDirectory(), rel), v.getAsString("_display_name")).getAbsolutePath());
        }
        // date_added is in seconds and always replaces any value the caller passed.
        v.put("date_added", System.currentTimeMillis() / 1000);
        long id = db.insert("files", null, v);
        // db.insert returns -1 on failure, which becomes null here. Otherwise the URI is the
        // kind's collection URI followed by the new id.
        return id < 0 ? null : ContentUris.withAppendedId(uriFor(kind), id);
    }

    private static String defaultFolder(String kind) {
        switch (kind) {
            case "images": return Environment.DIRECTORY_PICTURES;
            case "audio": return Environment.DIRECTORY_MUSIC;
            case "video": return Environment.DIRECTORY_MOVIES;
            default: return Environment.DIRECTORY_DOWNLOADS;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] w = where(uri, selection, selectionArgs);
        // Only rows change here; no file is moved and media_type is not recomputed.
        return db.update("files", values, w[0], rest(w));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] w = where(uri, selection, selectionArgs);
        // The same condition selects the files to remove and then the rows, so a row and its file
        // go together. Rows with a null _data are skipped, and a failed file delete is not
        // reported.
        try (Cursor c = db.query("files", new String[]{"_data"}, w[0], rest(w), null, null, null)) {
            while (c.moveToNext()) {
                if (c.getString(0) != null) {
                    new File(c.getString(0)).delete();
                }
            }
        }
        return db.delete("files", w[0], rest(w));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file comes from the row's _data. A missing row or a null path raises
        // FileNotFoundException. The parent folders are created so that a newly inserted row whose
        // folder does not yet exist can be opened for writing.
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (c == null || !c.moveToFirst() || c.getString(0) == null) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(c.getString(0));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        // This returns the mime_type of the first matching row, or null when no row matches.
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** MediaStore.createDeleteRequest: answers a PendingIntent the app starts to ask the user. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Every method name is handled the same way; only a ClipData under "clip_data" matters,
        // and without one an empty Bundle is returned.
        Bundle result = new Bundle();
        ClipData clip = extras == null ? null : (ClipData) extras.getParcelable("clip_data");
        if (clip != null) {
            // A new request replaces the previous one, so approveDeleteRequest only ever deletes
            // the latest request's URIs.
            requestedDeletes.clear();
            for (int i = 0; i < clip.getItemCount(); i++) {
                requestedDeletes.add(clip.getItemAt(i).getUri());
            }
            Context context = getContext();
            result.putParcelable("result", PendingIntent.getActivity(context, 0,
                    new Intent(DELETE_REQUEST_ACTION), PendingIntent.FLAG_IMMUTABLE));
        }
        return result;
    }

    public static FakeMediaStore get() {
        // This returns the store from the latest install.
        return current;
    }
}
