package ph.zennolix.calculatorvault;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The app lock's store of packages, kept in its own database so the lock survives restarts. Each
 * row holds a package with two states: "locked" (1 = the user locked it in the app list, 0 = not)
 * and "protected" (1 = covered by uninstall protection). A package is covered by the lock
 * services when either state is 1.
 */
public class AppLockManager extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "applock.db";

    private static final String TABLE_NAME = "apps";

    private static final String COLUMN_PACKAGE = "package";
    private static final String COLUMN_LOCKED = "locked";
    private static final String COLUMN_PROTECTED = "protected";

    public AppLockManager(Context context) {
        // The application context keeps the helper from holding on to a screen. The schema version
        // is 1.
        super(context.getApplicationContext(), DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // "if not exists": the list's background load and the screen may open the new database
        // at the same time, and only one of them creates the table.
        db.execSQL("create table if not exists " + TABLE_NAME + " (" + COLUMN_PACKAGE + " text primary key, "
                + COLUMN_LOCKED + " integer not null default 0, "
                + COLUMN_PROTECTED + " integer not null default 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, so every locked and protected package is lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Adds the package with the given lock state (1 locked, 0 unlocked) only when it is not stored
     * yet, so a package already in the store keeps its states.
     */
    public void addApp(String packageName, int locked) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_PACKAGE, packageName);
            values.put(COLUMN_LOCKED, locked);
            // An existing row is left untouched. A new row gets protected = 0 from the column
            // default.
            db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } finally {
            db.close();
        }
    }

    /**
     * Locks (1) or unlocks (0) the package, adding it when it is not stored yet.
     */
    public void setLocked(String packageName, int locked) {
        setState(packageName, COLUMN_LOCKED, locked);
    }

    /**
     * Turns uninstall protection on (1) or off (0) for the package, adding it when it is not
     * stored yet. Its lock state from the app list is left as it is.
     */
    public void setPackageProtected(String packageName, int isProtected) {
        setState(packageName, COLUMN_PROTECTED, isProtected);
    }

    private void setState(String packageName, String column, int value) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues row = new ContentValues();
            row.put(COLUMN_PACKAGE, packageName);
            // Ensures a row exists before the update. A new row starts with both states at 0, and
            // an existing row is ignored. Only the given column is then changed, so the other
            // state is kept.
            db.insertWithOnConflict(TABLE_NAME, null, row, SQLiteDatabase.CONFLICT_IGNORE);
            ContentValues values = new ContentValues();
            values.put(column, value);
            db.update(TABLE_NAME, values, COLUMN_PACKAGE + " = ?", new String[]{packageName});
        } finally {
            db.close();
        }
    }

    /**
     * The packages the user locked in the app list.
     */
    public ArrayList<String> getLockedApps() {
        return queryPackages(COLUMN_LOCKED + " = 1");
    }

    /**
     * Every package the lock services cover: the ones locked in the app list and the ones under
     * uninstall protection.
     */
    public ArrayList<String> getLockedPackages() {
        return queryPackages(COLUMN_LOCKED + " = 1 or " + COLUMN_PROTECTED + " = 1");
    }

    private ArrayList<String> queryPackages(String selection) {
        ArrayList<String> packages = new ArrayList<String>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, new String[]{COLUMN_PACKAGE}, selection, null, null, null, null);
            // An empty table gives an empty list, never null.
            while (cursor.moveToNext()) {
                packages.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
            db.close();
        }
        return packages;
    }

    /**
     * Forgets the package. Returns the number of rows removed (0 when it was not stored).
     */
    public int removeApp(String packageName) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // The package is the primary key, so this is 0 or 1.
            return db.delete(TABLE_NAME, COLUMN_PACKAGE + " = ?", new String[]{packageName});
        } finally {
            db.close();
        }
    }
}
