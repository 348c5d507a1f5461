/*
 * Stores a mapping from a vault file name to its real path, with a tag and a file flag, in one
 * SQLite table named images. Each public method opens its own database handle and closes it before
 * returning, so calls share no open connection. Lookups and deletes both match rows by the
 * fileName column.
 */
package ph.zennolix.calculatorvault;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ImageDatabaseHelper extends SQLiteOpenHelper {

    private static String DATABASE_NAME = "db";

    private static String TABLE_NAME = "images";

    private static String COLUMN_FILE_NAME = "fileName";
    private static String COLUMN_REAL_PATH = "real_path";
    private static String COLUMN_TAG = "tag";
    private static String COLUMN_IS_FILE = "isfile";

    Context context;

    public ImageDatabaseHelper(Context context) {
        // Version 1 is passed here, and onUpgrade runs only when this number is raised above the
        // version already stored on the device.
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // fileName is not declared unique, so inserting one name twice yields two rows, and
        // getRealPath then reads whichever matching row the query returns first.
        sqLiteDatabase.execSQL(
                "create table " + TABLE_NAME +
                        " (id integer primary key," + "fileName text not null " +
                        ",real_path text not null " +
                        ",tag text not null" +
                        ",isfile text" +
                        ")"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Upgrading discards every stored row and does not migrate them.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    public String getRealPath(String fileName) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = null;
        String path = null;
        try {
            // The name is bound as a query argument, so it is never spliced into the SQL text.
            res = db.rawQuery("select " + COLUMN_REAL_PATH + " from " + TABLE_NAME + " where " + COLUMN_FILE_NAME + " = ?", new String[]{fileName});
            res.moveToFirst();
            try {
                // When no row matches, moveToFirst leaves the cursor before the first row, and
                // getString throws CursorIndexOutOfBoundsException, which becomes a null result.
                path = res.getString(0);
            } catch (CursorIndexOutOfBoundsException c) {
                return null;
            }
        } catch (SQLException s) {
            return null;
        } finally {
            if (db != null)
                db.close();
            if (res != null)
                res.close();
        }
        return path;
    }

    public boolean insertImage(String fileName, String realPath, String tag, String isFile) {
        SQLiteDatabase database = this.getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_FILE_NAME, fileName);
            contentValues.put(COLUMN_REAL_PATH, realPath);
            contentValues.put(COLUMN_TAG, tag);
            contentValues.put(COLUMN_IS_FILE, isFile);
            // SQLiteDatabase.insert signals failure by returning -1, which is not checked here,
            // and the method returns true on every path.
            database.insert(TABLE_NAME, null, contentValues);
        } catch (SQLException e) {
            //nothing
        } finally {
            if (database != null)
                database.close();
        }
        return true;
    }

    public boolean deleteImage(String fileName) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Removes every row whose fileName equals the argument, and true is returned even when
            // no row matched.
            db.delete(TABLE_NAME, COLUMN_FILE_NAME + "=?", new String[]{fileName});
        } catch (SQLException s) {
            //nothing
        } finally {
            if (db != null)
                db.close();
        }
        return true;
    }
}
