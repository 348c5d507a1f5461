/*
 * Keeps free-text notes in a per-user SQLite database, one row per note, with its text in threads
 * and a date string. A note is identified by its full text: threads is unique, and update and
 * delete select rows by matching it, so a duplicate text is refused both on insert and on update.
 */
package ph.zennolix.calculatorvault;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class NotesDatabaseHelper extends SQLiteOpenHelper {

    private static String TABLE_NAME = "notes";
    private static String DATABASE_PREFIX = "db_notes";
    Context context;

    public NotesDatabaseHelper(Context context, String currentUid) {
        // The database file name is the prefix joined to the user id, e.g. uid "42" gives
        // "db_notes42", so each user gets a separate database.
        super(context, DATABASE_PREFIX + currentUid, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(
                "create table " + TABLE_NAME +
                        " (id integer primary key," +
                        "threads text not null unique" +
                        ",date text" +
                        ")"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    public boolean insertNote(String threads, String date) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("threads", threads);
        values.put("date", date);

        try {
            // insertOrThrow raises SQLiteConstraintException when the same threads text already
            // exists, and that becomes a false result.
            db.insertOrThrow(TABLE_NAME, null, values);
            return true;
        } catch (SQLiteConstraintException e) {
            return false;
        }

    }

    public boolean updateNote(String oldThreads, String threads, String date) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("threads", threads);
        values.put("date", date);
        try {
            // Rows are found by their old text, so if none matches nothing changes and true is
            // still returned, while renaming to text another note already has throws the
            // constraint exception and yields false.
            db.update(TABLE_NAME, values, "threads=?", new String[]{oldThreads});
            return true;
        } catch (SQLiteConstraintException e) {
            return false;
        }
    }

    public ArrayList<ListOption> getAllNotes() {
        ArrayList<ListOption> arrayList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from " + TABLE_NAME, null);
        // On an empty table moveToFirst fails and isAfterLast is already true, so an empty list is
        // returned.
        res.moveToFirst();
        while (!res.isAfterLast()) {
            // column 1 is threads, column 2 is date
            arrayList.add(new ListOption(res.getString(1), false, res.getString(2)));
            res.moveToNext();
        }
        return arrayList;
    }

    public boolean deleteNote(String threads) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes the row with exactly this text, if one exists, and true is returned either way.
        db.delete(TABLE_NAME, "threads=?", new String[]{threads});
        return true;
    }
}
