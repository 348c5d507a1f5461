/*
 * Builds the lock list off the main thread and serves it to a ListView with two kinds of row. The
 * constructor starts LoadAppsTask at once. Until onPostExecute swaps in the finished list, entries
 * is empty and loading is true, and setLoadingListener replays the current state to a listener
 * attached at any time. loadEntries reads the locked packages once, adds four fixed rows and one
 * row per launchable package, and sorts them through AppEntry's ordering using the priority
 * constants. Rows without a package name are drawn as titles; the others reuse a holder-backed app
 * layout.
 */
package ph.zennolix.calculatorvault.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import ph.zennolix.calculatorvault.AppLockManager;
import ph.zennolix.calculatorvault.R;

/**
 * The app lock's list: a "Wi-Fi and Bluetooth" title row, the Wi-Fi row (position 1), the
 * Bluetooth row (position 2), an "Apps" title row, then every launchable app, locked ones first.
 * Each entry's selected flag is its lock state in AppLockManager. The apps are read from the
 * PackageManager in the background; the listener hears when that starts and ends.
 */
public class AppListAdapter extends BaseAdapter {

    /** Pseudo packages of the radio rows, as WifiBluetoothReceiver names them. */
    public static final String WIFI_PACKAGE = "com.wifi";
    public static final String BLUETOOTH_PACKAGE = "com.bt";

    // Sorting priorities: the rows keep this order, apps are sorted among themselves.
    private static final int PRIORITY_RADIO_TITLE = 5;
    private static final int PRIORITY_WIFI = 4;
    private static final int PRIORITY_BLUETOOTH = 3;
    private static final int PRIORITY_APPS_TITLE = 2;
    private static final int PRIORITY_APP = 0;

    /**
     * ListView recycling needs view types from 0 to getViewTypeCount() - 1, so these two values
     * must stay 0 and 1.
     */
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_APP = 1;

    private final Context context;
    private final PackageManager packageManager;
    private final LayoutInflater inflater;
    /**
     * Replaced as a whole on the main thread in onPostExecute and never changed in place, so
     * getView never sees a half-built list.
     */
    private ArrayList<AppEntry> entries = new ArrayList<AppEntry>();
    private LoadingListener loadingListener;
    /**
     * True from construction until the load finishes; setLoadingListener reads it to tell a new
     * listener where the load stands.
     */
    private boolean loading;

    public interface LoadingListener {
        void hideLoading();

        void onLoadingChanged(boolean loading);
    }

    public AppListAdapter(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.inflater = LayoutInflater.from(context);
        // Set before execute, so a listener attached right after construction is told that loading
        // is still under way.
        loading = true;
        new LoadAppsTask().execute();
    }

    public void setLoadingListener(LoadingListener listener) {
        this.loadingListener = listener;
        if (listener != null) {
            // A listener set after the load finished gets onLoadingChanged(false) and then
            // hideLoading at once, the same two calls onPostExecute makes.
            listener.onLoadingChanged(loading);
            if (!loading) {
                listener.hideLoading();
            }
        }
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public AppEntry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One type for title rows and one for app rows; this count must match the two TYPE
        // constants.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Title rows are the AppEntry objects built from a title and priority only, without
        // package info.
        return entries.get(position).hasPackageName() ? TYPE_APP : TYPE_TITLE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppEntry entry = entries.get(position);
        // getItemViewType makes the ListView pass back only title views here, so no holder is
        // needed for them.
        if (!entry.hasPackageName()) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.applist_title_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.applist_item_title)).setText(entry.title);
            return convertView;
        }
        RowHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.applist_item, parent, false);
            holder = new RowHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.applist_item_icon);
            holder.name = (TextView) convertView.findViewById(R.id.applist_item_name);
            holder.lockImage = (ImageView) convertView.findViewById(R.id.applist_item_image);
            convertView.setTag(holder);
        } else {
            // A recycled app row always carries the holder set when it was inflated, because the
            // ListView returns title views only to title positions.
            holder = (RowHolder) convertView.getTag();
        }
        // For apps the icon was already loaded in loadEntries, so this reads the cached drawable.
        // Radio rows got theirs from setIconFromResource.
        holder.icon.setImageDrawable(entry.getIcon(packageManager));
        holder.name.setText(entry.getLabel(packageManager));
        holder.lockImage.setImageResource(entry.selected ? R.drawable.app_lock : R.drawable.app_unlock);
        return convertView;
    }

    private static class RowHolder {
        ImageView icon;
        TextView name;
        ImageView lockImage;
    }

    private ArrayList<AppEntry> loadEntries() {
        // Copied into a HashSet so that each app's lock check is a fast contains lookup; this runs
        // on the background thread.
        HashSet<String> locked = new HashSet<String>(new AppLockManager(context).getLockedApps());
        ArrayList<AppEntry> list = new ArrayList<AppEntry>();

        list.add(new AppEntry("Wi-Fi and Bluetooth", PRIORITY_RADIO_TITLE));
        list.add(radioEntry("Wi-Fi", WIFI_PACKAGE, PRIORITY_WIFI, R.drawable.wifi, locked));
        list.add(radioEntry("Bluetooth", BLUETOOTH_PACKAGE, PRIORITY_BLUETOOTH, R.drawable.bluetooth, locked));
        list.add(new AppEntry("Apps", PRIORITY_APPS_TITLE));

        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Returns one ResolveInfo per launcher activity, so a package with two launcher icons
        // comes back twice; the seen set below removes the repeat.
        List<ResolveInfo> launchables = packageManager.queryIntentActivities(launcherIntent, 0);
        HashSet<String> seen = new HashSet<String>();
        for (ResolveInfo info : launchables) {
            String packageName = info.activityInfo.packageName;
            // One row per app, and never this app itself.
            if (packageName.equals(context.getPackageName()) || !seen.add(packageName)) {
                continue;
            }
            // The label comes from the launcher activity and can differ from the application's own
            // label.
            AppEntry entry = new AppEntry(info.loadLabel(packageManager).toString(), info.activityInfo.applicationInfo, PRIORITY_APP);
            entry.selected = locked.contains(packageName);
            // Loads the icon now, off the main thread; the row reads the cached one.
            entry.getIcon(packageManager);
            list.add(entry);
        }
        Collections.sort(list);
        return list;
    }

    private AppEntry radioEntry(String title, String packageName, int priority, int iconRes, HashSet<String> locked) {
        // An otherwise empty PackageItemInfo carrying only the pseudo package name. It makes the
        // row count as an app row and lets it match the locked set, and it is never looked up in
        // the PackageManager.
        PackageItemInfo info = new PackageItemInfo();
        info.packageName = packageName;
        AppEntry entry = new AppEntry(title, info, priority);
        // The icon comes from a drawable resource instead of the PackageManager, so it is set here
        // before the row is drawn.
        entry.setIconFromResource(context, iconRes);
        entry.selected = locked.contains(packageName);
        return entry;
    }

    private class LoadAppsTask extends AsyncTask<Void, Void, ArrayList<AppEntry>> {
        @Override
        protected ArrayList<AppEntry> doInBackground(Void... params) {
            // Runs off the main thread and leaves entries untouched; the result reaches the
            // adapter only through onPostExecute.
            return loadEntries();
        }

        @Override
        protected void onPostExecute(ArrayList<AppEntry> result) {
            // Runs on the main thread, so the list swap, the loading flag and the notify all
            // happen before the ListView next draws.
            entries = result;
            loading = false;
            notifyDataSetChanged();
            if (loadingListener != null) {
                loadingListener.onLoadingChanged(false);
                loadingListener.hideLoading();
            }
        }
    }
}
