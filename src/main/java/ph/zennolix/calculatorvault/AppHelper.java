package ph.zennolix.calculatorvault;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import ph.zennolix.calculatorvault.applock.Activity_AppLock_Setting;
import ph.zennolix.calculatorvault.applock.Activity_Applist;
import ph.zennolix.calculatorvault.applock.WindowChangeDetectingService;

/**
 * Static helpers shared by the app's screens and services.
 */
public class AppHelper {

    /** Screen width in pixels, measured by the first screen that lays itself out by it. */
    public static int screenWidth;
    /** Screen height in pixels, measured with {@link #screenWidth}. */
    public static int screenHeight;

    /** Broadcast to MyAppLockService: reload the locked packages. */
    public static final String refreshAction = "ph.zennolix.calculatorvault.action.REFRESH";
    /** Broadcast to MyAppLockService: stop the service. */
    public static final String stopSelfAction = "ph.zennolix.calculatorvault.action.STOP_SELF";
    /** Broadcast to MyAppLockService: unlock one package, named by the extra "packName". */
    public static final String removeAppAction = "ph.zennolix.calculatorvault.action.REMOVE_APP";

    /** LockPatternActivity keeps the first drawing of a new pattern here until it is confirmed. */
    public static String firstPattern;

    /** Night-mode overlay on or off; "isNightMode" in the default SharedPreferences. */
    public static boolean nightMode;

    /** The last native ad loaded by {@link #loadNativeAd}, shown by screens opened later. */
    public static NativeAd nativeAd;

    /**
     * Resources.getSystem() needs no Context, so this works before any screen exists. It reports
     * the display metrics in pixels.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Rounds to the nearest pixel. For example, at density 2.75, 10 dp is 27.5 and becomes 28.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // There may be no active network at all, in which case info is null and the answer is
        // false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isInCall(TelephonyManager telephonyManager) {
        // Ringing counts as in a call, as well as off-hook. Only the idle state gives false.
        return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    public static boolean isScreenOn(PowerManager powerManager) {
        return powerManager.isInteractive();
    }

    /**
     * The package most recently used in the last usage-stats bucket, or null when there are no
     * stats (usage access not granted).
     */
    public static String getForegroundAppNameCompat(UsageStatsManager usageStatsManager, Context context) {
        long now = System.currentTimeMillis();
        // The window ends now, so only recently used buckets come back. A null result and an empty
        // list both end as null below.
        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 10000, now);
        if (stats == null) {
            return null;
        }
        UsageStats latest = null;
        for (UsageStats usageStats : stats) {
            // The comparison is strict, so on a tie the first stats entry in the list wins.
            if (latest == null || usageStats.getLastTimeUsed() > latest.getLastTimeUsed()) {
                latest = usageStats;
            }
        }
        return latest == null ? null : latest.getPackageName();
    }

    /**
     * The package in the foreground, never null. Without usage stats only this app's own process
     * can be seen, so the answer is this app while it is in front and "" otherwise.
     */
    public static String getForegroundAppName(Context context) {
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        String name = getForegroundAppNameCompat(usageStatsManager, context);
        if (name != null) {
            return name;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    // Gives the process's first package, or its process name when it lists no
                    // packages.
                    return process.pkgList != null && process.pkgList.length > 0 ? process.pkgList[0] : process.processName;
                }
            }
        }
        return "";
    }

    public static void launchApp(Context context, PackageManager packageManager, String packageName) {
        // A null package, or one with no launcher entry, does nothing.
        Intent intent = packageName == null ? null : packageManager.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // Needed because the context may be a service rather than an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** True when the app-lock accessibility service (WindowChangeDetectingService) is switched on. */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        ComponentName service = new ComponentName(context, WindowChangeDetectingService.class);
        // The setting is a colon-separated list of flattened component names. It is null when no
        // service was ever enabled.
        String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) {
            return false;
        }
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabled);
        while (splitter.hasNext()) {
            // A malformed entry unflattens to null, and equals(null) is false, so it is skipped.
            ComponentName name = ComponentName.unflattenFromString(splitter.next());
            if (service.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        // MODE_DEFAULT leaves the decision to the PACKAGE_USAGE_STATS permission grant.
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return context.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED;
        }
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /** The largest power of two that keeps the image at least reqWidth x reqHeight. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // Example: a 4000x3000 image with a 1000x750 request. Halves are 2000x1500, so the sample
        // grows 1, 2, 4 and stops at 4, giving 1000x750. An image already within the request keeps
        // 1.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // This must be cleared, or the second decode would again read only bounds and return null.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Decodes an image from the app's assets; null if the asset cannot be read. */
    public static Bitmap decodeSampledAsset(Context context, String assetPath, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream bounds = context.getAssets().open(assetPath);
            BitmapFactory.decodeStream(bounds, null, options);
            bounds.close();
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            // A second stream is opened because the bounds pass has already read the first one.
            InputStream in = context.getAssets().open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void loadNightMode(Context context) {
        // Stays false until the preference has been written.
        nightMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isNightMode", false);
    }

    /** Shows the screen's dimming overlay (R.id.viewNightMode) when night mode is on. */
    public static void applyNightMode(View viewNightMode) {
        viewNightMode.setVisibility(nightMode ? View.VISIBLE : View.GONE);
    }

    /** Loads a native ad in the background and keeps it in {@link #nativeAd}. */
    public static void loadNativeAd(Context context) {
        // Both ad loads use the ad unit id in R.string.snt.
        AdLoader adLoader = new AdLoader.Builder(context, context.getResources().getString(R.string.snt))
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd ad) {
                        // Each loaded ad replaces the one held before. Screens see null until the
                        // first load arrives.
                        nativeAd = ad;
                    }
                }).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /** Binds the ad's headline into the TextView R.id.ad_headline of the ad view. */
    public static void populateNativeAdView(Context context, NativeAd ad, NativeAdView adView) {
        TextView headline = (TextView) adView.findViewById(R.id.ad_headline);
        headline.setText(ad.getHeadline());
        // The headline view is registered before setNativeAd, so the ad is bound with its asset
        // view known.
        adView.setHeadlineView(headline);
        adView.setNativeAd(ad);
    }

    /** Loads an interstitial ad and shows it over the activity as soon as it arrives. */
    public static void loadInterstitialAd(final Activity activity) {
        InterstitialAd.load(activity, activity.getResources().getString(R.string.snt), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The ad can arrive after the screen has started closing. In that case it
                        // is not shown. A failed load shows nothing.
                        if (!activity.isFinishing()) {
                            interstitialAd.show(activity);
                        }
                    }
                });
    }

    /** Explains why the app lock needs usage access and opens its settings screen. */
    public static void showPermissionDialog(final Activity_Applist activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Usage Access")
                .setMessage("To lock apps, " + activity.getResources().getString(R.string.app_name)
                        + " needs usage access to see which app is opened.\n\nTap Allow, find "
                        + activity.getResources().getString(R.string.app_name)
                        + " in the list and turn on usage access.")
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.openUsageAccessSettings();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Lets the user pick pattern or passcode; picking the other type starts its setup. */
    public static void showLockTypeDialog(final Activity_AppLock_Setting activity) {
        // 0 and 1 follow the item order, Pattern then Passcode.
        final int current = activity.isPatternEnabled() ? 0 : 1;
        new AlertDialog.Builder(activity)
                .setTitle("Lock Type")
                .setSingleChoiceItems(new String[]{"Pattern", "Passcode"}, current, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Picking the type already in use only closes the dialog, without starting
                        // setup again.
                        if (which == current) {
                            return;
                        }
                        if (which == 0) {
                            activity.startPatternSetup();
                        } else {
                            activity.startPasscodeSetup();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Tells the user how to get back in: 11223344 and "=" in the calculator opens the reset. */
    public static void showForgotPasswordDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Forgot Password?")
                .setMessage("If you forget your password, type 11223344 in the calculator and press \"=\".\n\n"
                        + "Answer your security question there to set a new password. If the answer is wrong "
                        + "and a recovery email is set, you can have your password sent to that email.")
                .setPositiveButton("OK", null)
                .show();
    }
}
