/*
 * Lays out the app's vault folders in external app storage and moves file content between those
 * folders and content URIs. The constructor must run first: it stores the context, fills the
 * public static File fields and creates any missing folder. moveFileToUri copies a file out to a
 * URI and deletes the source, while copyUriToFile copies content in. getRealPathFromUri maps a
 * document, content or file URI to a File, using getDataColumn and the three version-aware
 * MediaStore collection URIs. getMimeType looks up a MIME type by its dot-prefixed extension.
 */
package ph.zennolix.calculatorvault;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class StorageUtils {

    /**
     * Set by the constructor. Each new instance replaces it, so this static state follows the last
     * context passed in.
     */
    private static Context appContext;
    /**
     * Named after the app_name string resource, inside getExternalFilesDir(null). Every other
     * folder sits in VaultData below it.
     */
    public static File appFolder;
    public static File vaultFolder;

    /**
     * These are null until a StorageUtils is constructed. Each is a direct child of vaultFolder.
     */
    public static File imagesFolder;
    public static File audioFolder;
    public static File videosFolder;
    public static File docsFolder;
    public static File notesFolder;
    public static File intruderFolder;
    public static String lastPath = "";


    /**
     * Builds every path first, then creates the folders parent first. mkdir makes only one level,
     * so appFolder and then vaultFolder must exist before the subfolders are created. Reordering
     * these checks would leave the subfolders missing on first run.
     */
    public StorageUtils(Context c) {
        appContext = c;
        appFolder = new File(appContext.getExternalFilesDir(null), c.getResources().getString(R.string.app_name));
        vaultFolder = new File(appFolder, "VaultData");
        imagesFolder = new File(vaultFolder, "Imgs");
        videosFolder = new File(vaultFolder, "Vdos");
        notesFolder = new File(vaultFolder, "Nots");
        audioFolder = new File(vaultFolder, "Odos");
        docsFolder = new File(vaultFolder, "docs");
        intruderFolder = new File(vaultFolder, "IntruderImages");
        if (!appFolder.exists()) {
            appFolder.mkdir();
        }
        if (!vaultFolder.exists()) {
            vaultFolder.mkdir();
        }
        if (!imagesFolder.exists()) {
            imagesFolder.mkdir();
        }
        if (!audioFolder.exists()) {
            audioFolder.mkdir();
        }
        if (!notesFolder.exists()) {
            notesFolder.mkdir();
        }
        if (!videosFolder.exists()) {
            videosFolder.mkdir();
        }
        if (!docsFolder.exists()) {
            docsFolder.mkdir();
        }
        if (!intruderFolder.exists()) {
            intruderFolder.mkdir();
        }
    }

    /**
     * Copies the file's bytes into the URI opened in "w" mode, then deletes the source, which
     * makes this a move. The source is deleted only once the copy is complete; when opening or
     * writing fails the local file stays and the error is thrown on to the caller.
     */
    public static void moveFileToUri(Context c, Uri destUri, File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file);
             // This may return null for some providers. The following getFileDescriptor call then
             // throws, and the generic Exception handler below passes that on to the caller.
             ParcelFileDescriptor output = c.getContentResolver().openFileDescriptor(destUri, "w");
             FileOutputStream out = new FileOutputStream(output.getFileDescriptor())) {
            byte[] buffer = new byte[8192];
            int len;

            // Copies in 8 KiB chunks and stops when read returns -1 at end of file. For example, a
            // 20,000-byte file is written in three chunks of 8192, 8192 and 3616 bytes.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            // Close the streams
            out.close();
            // The streams are closed here so that a failed close counts as a failed copy. If an
            // exception is thrown earlier, the try closes them.
            in.close();
            output.close();
            // This runs only after the whole copy and every close succeeded, so a partial copy
            // never costs the source file.
            if (file.exists()) {
                file.delete();
            }
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
            throw fnfe;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Copies the content behind inPath into outPath, overwriting any existing file. If the
     * resolver returns no stream, nothing is written and outPath is left untouched. A copy that
     * fails throws an unchecked exception (its cause is the IOException), so the caller keeps the
     * original.
     */
    public static final void copyUriToFile(final Context context, final Uri inPath, final File outPath) {
        // Logs the destination path under the tag "MyFIle" before anything is opened.
        Log.d("MyFIle", outPath.getAbsolutePath());
        try {
            // When the URI cannot be opened, openInputStream throws FileNotFoundException, an
            // IOException. The catch below wraps that in the RuntimeException.
            final InputStream inputStream = context.getContentResolver().openInputStream(inPath);
            if (inputStream != null) {
                // FileOutputStream truncates any existing file at outPath. Once this line runs,
                // the old contents are gone even if the copy fails later.
                final OutputStream output = new BufferedOutputStream(new FileOutputStream(outPath));
                final byte[] buffer = new byte[1024];
                final BufferedInputStream input = new BufferedInputStream(inputStream);
                // Wraps the already buffered output a second time. Closing bufferedOutput flushes it and
                // then closes output, so the close on the next lines after it has nothing left to
                // write.
                final BufferedOutputStream bufferedOutput = new BufferedOutputStream(output);
                int read;

                // Reads up to 1024 bytes at a time. The flush after each write pushes every chunk
                // through both output buffers, so neither holds more than one chunk. A 2,500-byte
                // source is written as 1024, 1024 and 452 bytes.
                while ((read = input.read(buffer)) > 0) {
                    bufferedOutput.write(buffer, 0, read);
                    bufferedOutput.flush();
                }
                bufferedOutput.close();
                output.close();
            }
        } catch (final IOException ioe) {
            throw new RuntimeException("Could not copy " + inPath + " to " + outPath, ioe);
        } catch (final NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * MediaStore.VOLUME_EXTERNAL exists only from Android 10 (Q), so older releases fall back to
     * the fixed EXTERNAL_CONTENT_URI constant.
     */
    public static Uri getAudioContentUri() {
        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }

        return uri;
    }

    /**
     * Queries only the _data column and returns its value from the first row. It returns null when
     * the query gives no cursor or no rows, and the stored value itself may also be null.
     * selection and selectionArgs are passed straight through, so a null pair matches every row.
     */
    public static String getDataColumn(Context context, Uri uri, String selection,
            String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = { column };
        try {
            // The sort order is null, so the "first row" is whatever row the provider returns
            // first.
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                // If the provider has no _data column this throws IllegalArgumentException, which
                // is not caught here. The finally still closes the cursor.
                final int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Looks the extension up as a literal, case-sensitive key that includes the leading dot, and
     * returns null for anything not listed. For example, ".pdf" gives "application/pdf", while
     * "pdf" or ".PDF" gives null. The map is rebuilt on every call.
     */
    public static String getMimeType(String ext) {
        HashMap<String, String> mtypes = new HashMap();
        mtypes.put(".3gp", "video/3gpp");
        mtypes.put(".7z", "application/x-7z-compressed");
        mtypes.put(".accdb", "application/msaccess");
        mtypes.put(".ai", "application/illustrator");
        mtypes.put(".apk", "application/vnd.android.package-archive");
        mtypes.put(".arw", "image/x-dcraw");
        mtypes.put(".avi", "video/x-msvideo");
        mtypes.put(".bash", "text/x-shellscript");
        mtypes.put(".bat", "application/x-msdos-program");
        mtypes.put(".blend", "application/x-blender");
        mtypes.put(".bin", "application/x-bin");
        mtypes.put(".bmp", "image/bmp");
        mtypes.put(".bpg", "image/bpg");
        mtypes.put(".bz2", "application/x-bzip2");
        mtypes.put(".cb7", "application/x-cbr");
        mtypes.put(".cba", "application/x-cbr");
        mtypes.put(".cbr", "application/x-cbr");
        mtypes.put(".cbt", "application/x-cbr");
        mtypes.put(".cbtc", "application/x-cbr");
        mtypes.put(".cbz", "application/x-cbr");
        mtypes.put(".cc", "text/x-c");
        mtypes.put(".cdr", "application/coreldraw");
        mtypes.put(".class", "application/java");
        mtypes.put(".cnf", "text/plain");
        mtypes.put(".conf", "text/plain");
        mtypes.put(".cpp", "text/x-c++src");
        mtypes.put(".cr2", "image/x-dcraw");
        mtypes.put(".css", "text/css");
        mtypes.put(".csv", "text/csv");
        mtypes.put(".cvbdl", "application/x-cbr");
        mtypes.put(".c", "text/x-c");
        mtypes.put(".c++", "text/x-c++src");
        mtypes.put(".dcr", "image/x-dcraw");
        mtypes.put(".deb", "application/x-deb");
        mtypes.put(".dng", "image/x-dcraw");
        mtypes.put(".doc", "application/msword");
        mtypes.put(".docm", "application/vnd.ms-word.document.macroEnabled.12");
        mtypes.put(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        mtypes.put(".dot", "application/msword");
        mtypes.put(".dotx", "application/vnd.openxmlformats-officedocument.wordprocessingml.template");
        mtypes.put(".dv", "video/dv");
        mtypes.put(".eot", "application/vnd.ms-fontobject");
        mtypes.put(".epub", "application/epub+zip");
        mtypes.put(".eps", "application/postscript");
        mtypes.put(".erf", "image/x-dcraw");
        mtypes.put(".exe", "application/x-ms-dos-executable");
        mtypes.put(".fb2", "application/x-fictionbook+xml");
        mtypes.put(".flac", "audio/flac");
        mtypes.put(".flv", "video/x-flv");
        mtypes.put(".gif", "image/gif");
        mtypes.put(".gpx", "application/gpx+xml");
        mtypes.put(".gz", "application/gzip");
        mtypes.put(".gzip", "application/gzip");
        mtypes.put(".h", "text/x-h");
        mtypes.put(".heic", "image/heic");
        mtypes.put(".heif", "image/heif");
        mtypes.put(".hh", "text/x-h");
        mtypes.put(".hpp", "text/x-h");
        mtypes.put(".htaccess", "text/plain");
        mtypes.put(".html", "text/html");
        mtypes.put(".htm", "text/html");
        mtypes.put(".ical", "text/calendar");
        mtypes.put(".ics", "text/calendar");
        mtypes.put(".iiq", "image/x-dcraw");
        mtypes.put(".impress", "text/impress");
        mtypes.put(".java", "text/x-java-source");
        mtypes.put(".jp2", "image/jp2");
        mtypes.put(".jpeg", "image/jpeg");
        mtypes.put(".jpg", "image/jpeg");
        mtypes.put(".jps", "image/jpeg");
        mtypes.put(".js", "application/javascript");
        mtypes.put(".json", "application/json");
        mtypes.put(".k25", "image/x-dcraw");
        mtypes.put(".kdc", "image/x-dcraw");
        mtypes.put(".key", "application/x-iwork-keynote-sffkey");
        mtypes.put(".keynote", "application/x-iwork-keynote-sffkey");
        mtypes.put(".kml", "application/vnd.google-earth.kml+xml");
        mtypes.put(".kmz", "application/vnd.google-earth.kmz");
        mtypes.put(".kra", "application/x-krita");
        mtypes.put(".ldif", "text/x-ldif");
        mtypes.put(".love", "application/x-love-game");
        mtypes.put(".lwp", "application/vnd.lotus-wordpro");
        mtypes.put(".m", "text/x-matlab");
        mtypes.put(".m2t", "video/mp2t");
        mtypes.put(".m3u", "audio/mpegurl");
        mtypes.put(".m3u8", "audio/mpegurl");
        mtypes.put(".m4a", "audio/mp4");
        mtypes.put(".m4b", "audio/m4b");
        mtypes.put(".m4v", "video/mp4");
        mtypes.put(".mdb", "application/msaccess");
        mtypes.put(".mef", "image/x-dcraw");
        mtypes.put(".mkv", "video/x-matroska");
        mtypes.put(".mobi", "application/x-mobipocket-ebook");
        mtypes.put(".mov", "video/quicktime");
        mtypes.put(".mp3", "audio/mpeg");
        mtypes.put(".mp4", "video/mp4");
        mtypes.put(".mpeg", "video/mpeg");
        mtypes.put(".mpg", "video/mpeg");
        mtypes.put(".mpo", "image/jpeg");
        mtypes.put(".msi", "application/x-msi");
        mtypes.put(".mts", "video/MP2T");
        mtypes.put(".mt2s", "video/MP2T");
        mtypes.put(".nef", "image/x-dcraw");
        mtypes.put(".numbers", "application/x-iwork-numbers-sffnumbers");
        mtypes.put(".odf", "application/vnd.oasis.opendocument.formula");
        mtypes.put(".odg", "application/vnd.oasis.opendocument.graphics");
        mtypes.put(".odp", "application/vnd.oasis.opendocument.presentation");
        mtypes.put(".ods", "application/vnd.oasis.opendocument.spreadsheet");
        mtypes.put(".odt", "application/vnd.oasis.opendocument.text");
        mtypes.put(".oga", "audio/ogg");
        mtypes.put(".ogg", "audio/ogg");
        mtypes.put(".ogv", "video/ogg");
        mtypes.put(".one", "application/msonenote");
        mtypes.put(".opus", "audio/ogg");
        mtypes.put(".orf", "image/x-dcraw");
        mtypes.put(".otf", "application/font-sfnt");
        mtypes.put(".pages", "application/x-iwork-pages-sffpages");
        mtypes.put(".pdf", "application/pdf");
        mtypes.put(".pfb", "application/x-font");
        mtypes.put(".pef", "image/x-dcraw");
        mtypes.put(".php", "application/x-php");
        mtypes.put(".pl", "application/x-perl");
        mtypes.put(".pls", "audio/x-scpls");
        mtypes.put(".png", "image/png");
        mtypes.put(".pot", "application/vnd.ms-powerpoint");
        mtypes.put(".potm", "application/vnd.ms-powerpoint.template.macroEnabled.12");
        mtypes.put(".potx", "application/vnd.openxmlformats-officedocument.presentationml.template");
        mtypes.put(".ppa", "application/vnd.ms-powerpoint");
        mtypes.put(".ppam", "application/vnd.ms-powerpoint.addin.macroEnabled.12");
        mtypes.put(".pps", "application/vnd.ms-powerpoint");
        mtypes.put(".ppsm", "application/vnd.ms-powerpoint.slideshow.macroEnabled.12");
        mtypes.put(".ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
        mtypes.put(".ppt", "application/vnd.ms-powerpoint");
        mtypes.put(".pptm", "application/vnd.ms-powerpoint.presentation.macroEnabled.12");
        mtypes.put(".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        mtypes.put(".ps", "application/postscript");
        mtypes.put(".psd", "application/x-photoshop");
        mtypes.put(".py", "text/x-python");
        mtypes.put(".raf", "image/x-dcraw");
        mtypes.put(".rar", "application/x-rar-compressed");
        mtypes.put(".reveal", "text/reveal");
        mtypes.put(".rss", "application/rss+xml");
        mtypes.put(".rtf", "application/rtf");
        mtypes.put(".rw2", "image/x-dcraw");
        mtypes.put(".schema", "text/plain");
        mtypes.put(".sgf", "application/sgf");
        mtypes.put(".sh-lib", "text/x-shellscript");
        mtypes.put(".sh", "text/x-shellscript");
        mtypes.put(".srf", "image/x-dcraw");
        mtypes.put(".sr2", "image/x-dcraw");
        mtypes.put(".svg", "image/svg+xml");
        mtypes.put(".swf", "application/x-shockwave-flash");
        mtypes.put(".tar", "application/x-tar");
        // These two-part keys match only when the caller passes the full ".tar.bz2" or ".tar.gz".
        // Passing only the text after the last dot gives ".gz", which maps to "application/gzip".
        mtypes.put(".tar.bz2", "application/x-bzip2");
        mtypes.put(".tar.gz", "application/x-compressed");
        mtypes.put(".tbz2", "application/x-bzip2");
        mtypes.put(".tcx", "application/vnd.garmin.tcx+xml");
        mtypes.put(".tex", "application/x-tex");
        mtypes.put(".tgz", "application/x-compressed");
        mtypes.put(".tiff", "image/tiff");
        mtypes.put(".tif", "image/tiff");
        mtypes.put(".ttf", "application/font-sfnt");
        mtypes.put(".txt", "text/plain");
        mtypes.put(".vcard", "text/vcard");
        mtypes.put(".vcf", "text/vcard");
        mtypes.put(".vob", "video/dvd");
        mtypes.put(".vsd", "application/vnd.visio");
        mtypes.put(".vsdm", "application/vnd.ms-visio.drawing.macroEnabled.12");
        mtypes.put(".vsdx", "application/vnd.ms-visio.drawing");
        mtypes.put(".vssm", "application/vnd.ms-visio.stencil.macroEnabled.12");
        mtypes.put(".vssx", "application/vnd.ms-visio.stencil");
        mtypes.put(".vstm", "application/vnd.ms-visio.template.macroEnabled.12");
        mtypes.put(".vstx", "application/vnd.ms-visio.template");
        mtypes.put(".wav", "audio/wav");
        mtypes.put(".webm", "video/webm");
        mtypes.put(".woff", "application/font-woff");
        mtypes.put(".wpd", "application/vnd.wordperfect");
        mtypes.put(".wmv", "video/x-ms-wmv");
        mtypes.put(".xcf", "application/x-gimp");
        mtypes.put(".xla", "application/vnd.ms-excel");
        mtypes.put(".xlam", "application/vnd.ms-excel.addin.macroEnabled.12");
        mtypes.put(".xls", "application/vnd.ms-excel");
        mtypes.put(".xlsb", "application/vnd.ms-excel.sheet.binary.macroEnabled.12");
        mtypes.put(".xlsm", "application/vnd.ms-excel.sheet.macroEnabled.12");
        mtypes.put(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        mtypes.put(".xlt", "application/vnd.ms-excel");
        mtypes.put(".xltm", "application/vnd.ms-excel.template.macroEnabled.12");
        mtypes.put(".xltx", "application/vnd.openxmlformats-officedocument.spreadsheetml.template");
        mtypes.put(".xml", "application/xml");
        mtypes.put(".xrf", "image/x-dcraw");
        mtypes.put(".yaml", "application/yaml");
        mtypes.put(".yml", "application/yaml");
        mtypes.put(".zip", "application/zip");
        mtypes.put(".url", "application/internet-shortcut");
        mtypes.put(".webloc", "application/internet-shortcut");
        // HashMap.get returns null for a missing key, and also for a null ext, because no null key
        // is stored.
        return mtypes.get(ext);
    }

    /**
     * Resolves a URI to a File by reading a filesystem path out of the document ID or the "_data"
     * column. If no branch finds a path, null is returned.
     */
    public static File getRealPathFromUri(final Context context, final Uri uri) {
        // DocumentsContract exists from KitKat on. On older releases the URI is queried directly
        // for the images DATA column, whatever kind of media it points to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String filePath = null;
            // Document URIs are told apart by provider authority. A document from any other
            // provider matches none of these branches and gives null.
            if (DocumentsContract.isDocumentUri(context, uri)) {
                if (isExternalStorageDocument(uri)) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    // An ID such as "primary:DCIM/a.jpg" splits into "primary" and "DCIM/a.jpg",
                    // giving <external storage directory>/DCIM/a.jpg. A volume other than primary
                    // leaves filePath null.
                    final String[] split = docId.split(":");
                    final String type = split[0];
                    if ("primary".equalsIgnoreCase(type)) {
                        filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                } else if (isDownloadsDocument(uri)) {
                    final String id = DocumentsContract.getDocumentId(uri);
                    // Newer releases also give IDs such as "raw:/storage/emulated/0/Download/a.pdf",
                    // which hold the path itself, or "msf:12"; only a numeric ID is a row of
                    // public_downloads.
                    if (id.startsWith("raw:")) {
                        // substring(4) drops the four characters of "raw:" and keeps the path that
                        // follows.
                        filePath = id.substring(4);
                    } else if (id.matches("\\d+")) {
                        final Uri contentUri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                        filePath = getDataColumn(context, contentUri, null, null);
                    }
                } else if (isMediaDocument(uri)) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    final String[] split = docId.split(":");
                    final String type = split[0];
                    Uri contentUri = null;
                    // Only these three type prefixes map to a collection, each through the
                    // version-aware helper for that media kind.
                    if ("image".equals(type)) {
                        contentUri = StorageUtils.getImagesContentUri();
                    } else if ("video".equals(type)) {
                        contentUri = StorageUtils.getVideosContentUri();
                    } else if ("audio".equals(type)) {
                        contentUri = StorageUtils.getAudioContentUri();
                    }
                    // For an ID such as "image:42", this queries the images collection for _id =
                    // 42. An unrecognised type leaves contentUri null, and no path is looked up.
                    final String selection = "_id=?";
                    final String[] selectionArgs = new String[] { split[1] };
                    if (contentUri != null) {
                        filePath = getDataColumn(context, contentUri, selection, selectionArgs);
                    }
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                filePath = getDataColumn(context, uri, null, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                filePath = uri.getPath();
            }
            // The path is wrapped in a File without any check that it exists or can be read.
            return filePath == null ? null : new File(filePath);
        } else {
            // The cursor is moved to its first row before getString reads it. It is never closed.
            final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            cursor.moveToFirst();
            return new File(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
        }
    }

    /**
     * Uses the same version split as getAudioContentUri, for the images collection;
     * getRealPathFromUri uses it for "image:" document IDs.
     */
    public static Uri getImagesContentUri() {
        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        return uri;
    }

    /**
     * Uses the same version split as getAudioContentUri, for the videos collection;
     * getRealPathFromUri uses it for "video:" document IDs.
     */
    public static Uri getVideosContentUri() {
        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }

        return uri;
    }

    /**
     * Each of these three checks compares only the URI authority with the fixed authority of one
     * system documents provider. They return false for any other provider and for a URI whose
     * authority is null.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

}
