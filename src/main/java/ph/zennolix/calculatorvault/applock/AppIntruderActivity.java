package ph.zennolix.calculatorvault.applock;

import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import ph.zennolix.calculatorvault.AppHelper;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.StorageUtils;
import ph.zennolix.calculatorvault.activity.Activity_Calculator;
import ph.zennolix.calculatorvault.activity.MainActivity;
import ph.zennolix.calculatorvault.activity.SettingActivity;
import ph.zennolix.calculatorvault.adapter.IntruderAdapter;
import ph.zennolix.calculatorvault.adapter.IntruderItem;

/**
 * The intruder selfies: the photos the lock screens took in the intruder folder, newest first,
 * each with its time and the app the intruder tried to open. A tap opens the photo
 * (ExpandIntruderActivity, which deletes through removeItem); the settings button opens the
 * intruder settings.
 */
public class AppIntruderActivity extends AppCompatActivity implements View.OnClickListener {
    public static AppIntruderActivity instance;
    ArrayList<IntruderItem> items = new ArrayList<IntruderItem>();
    IntruderAdapter adapter;
    View emptyText;
    PowerManager powerManager;
    TelephonyManager telephonyManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_app_intruder);
        instance = this;
        AppHelper.applyNightMode(findViewById(R.id.viewNightMode));
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        findViewById(R.id.rlBack).setOnClickListener(this);
        findViewById(R.id.rlSettings).setOnClickListener(this);
        emptyText = findViewById(R.id.tvEmpty);
        loadItems();
        // The last argument is true only when there are selfies. removeItem hides the header when
        // the last one goes.
        adapter = new IntruderAdapter(this, items, !items.isEmpty());
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rvIntruders);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // The empty text also shows when the folder could not be listed.
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void loadItems() {
        if (StorageUtils.intruderFolder == null) {
            // The vault's folders are set up by StorageUtils; it also makes the intruder folder.
            new StorageUtils(getApplicationContext());
        }
        File[] files = StorageUtils.intruderFolder.listFiles();
        // listFiles returns null when the folder is missing or unreadable. The list then stays
        // empty.
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // b before a gives newest first. Long.compare avoids the overflow of casting a
                // long difference to int.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        ImageSaver saver = new ImageSaver(getApplicationContext());
        for (File file : files) {
            // Only files ending in ".jpg", in any case, are listed, as SavePhotoTask names its
            // photos "<time>.jpg".
            if (file.isFile() && file.getName().toLowerCase().endsWith(".jpg")) {
                String path = file.getAbsolutePath();
                items.add(new IntruderItem(path, saver.getTime(path), saver.getAppName(path)));
            }
        }
    }

    /**
     * Drops the selfie at this list index (the photo is already deleted).
     */
    public void removeItem(int pos) {
        // pos must be a valid index into items; remove(int) throws otherwise.
        items.remove(pos);
        if (items.isEmpty()) {
            adapter.hideHeader();
            emptyText.setVisibility(View.VISIBLE);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.rlBack) {
            onBackPressed();
        } else if (view.getId() == R.id.rlSettings) {
            startActivity(new Intent(getApplicationContext(), IntruderSettingActivity.class));
        }
    }

    @Override
    protected void onStop() {
        if (telephonyManager != null) {
            // As the other vault screens: a second later, closes the open screens if the user
            // left the app or took a call, and goes back to the calculator if the screen went off.
            Timer timer = new Timer();
            // The foreground app is read a second after onStop, once the screen that replaced this
            // one is in front.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Its one task is this run: cancelling lets the timer's thread end after it.
                    timer.cancel();
                    try {
                        // A null foreground name would throw here. The catch below ends the check
                        // without closing anything.
                        if (AppHelper.isInCall(telephonyManager)
                                || !AppHelper.getForegroundAppName(getApplicationContext()).equals(getPackageName())) {
                            finishVaultScreens();
                        }
                        if (!AppHelper.isScreenOn(powerManager)) {
                            finishVaultScreens();
                            Intent intent = new Intent(getApplicationContext(), Activity_Calculator.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000L);
        }
        super.onStop();
    }

    private void finishVaultScreens() {
        // Each other vault screen is reached through its static instance. A null check skips the
        // screens that are not open.
        finish();
        if (Activity_Applist.instance != null) {
            Activity_Applist.instance.finish();
        }
        if (Activity_AppLock_Setting.activeInstance != null) {
            Activity_AppLock_Setting.activeInstance.finish();
        }
        if (SettingActivity.instance != null) {
            SettingActivity.instance.finish();
        }
        if (MainActivity.instance != null) {
            MainActivity.instance.finish();
        }
    }
}
