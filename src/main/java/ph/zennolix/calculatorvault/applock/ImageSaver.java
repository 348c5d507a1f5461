package ph.zennolix.calculatorvault.applock;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Records the intruder photos the lock screens write into the intruder folder: for each photo
 * file, the time it was taken and the name of the app (or "Wifi"/"Bluetooth") the intruder tried
 * to open. The intruder list and its detail screen show them. The photos live in the vault, so
 * they are kept in this store of the app's own and not in the device's MediaStore.
 */
public class ImageSaver {
    /**
     * Keys are full photo paths, and each value is a JSON record with the time and the app label.
     */
    private static final String STORE_NAME = "intruder_images";
    private static final String KEY_TIME = "time";
    private static final String KEY_APP = "app";

    private final SharedPreferences store;

    public ImageSaver(Context context) {
        this.store = context.getApplicationContext().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Records the photo at path. The time comes as the file-name time stamp
     * ("yyyy-MM-dd HH_mm_ss") and is kept readable, with colons.
     */
    public void save(String path, String time, String appLabel) {
        JSONObject record = new JSONObject();
        try {
            record.put(KEY_TIME, readableTime(time));
            record.put(KEY_APP, appLabel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // commit writes synchronously, so the record is stored before save returns. If a put
        // fails, the record lacks that field and the getters fall back.
        store.edit().putString(path, record.toString()).commit();
    }

    /**
     * Forgets the photo at path; called when it is deleted.
     */
    public void removeFromMediaStore(String path) {
        // Only this store's record is removed; the MediaStore is not touched.
        store.edit().remove(path).commit();
    }

    /**
     * The time the photo at path was taken; without a record, the time its file name gives.
     */
    public String getTime(String path) {
        JSONObject record = getRecord(path);
        if (record != null && record.has(KEY_TIME)) {
            return record.optString(KEY_TIME);
        }
        String name = new File(path).getName();
        // Only a ".jpg" suffix is stripped; any other extension stays in the returned time.
        if (name.endsWith(".jpg")) {
            name = name.substring(0, name.length() - 4);
        }
        return readableTime(name);
    }

    /**
     * The name of the app the intruder tried to open; without a record, "App".
     */
    public String getAppName(String path) {
        JSONObject record = getRecord(path);
        if (record != null && record.has(KEY_APP)) {
            return record.optString(KEY_APP);
        }
        return "App";
    }

    private JSONObject getRecord(String path) {
        String value = store.getString(path, null);
        if (value == null) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            // An unreadable record is treated like a missing one, so the getters fall back.
            return null;
        }
    }

    private static String readableTime(String time) {
        // Every underscore becomes a colon, so "12_30_05" turns into "12:30:05". A null time gives
        // an empty string.
        return time == null ? "" : time.replace('_', ':');
    }
}
