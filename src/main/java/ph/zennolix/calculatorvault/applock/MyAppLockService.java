/*
 * Runs in the background, checks the foreground app every 500 ms and opens a lock screen when that
 * app is in the locked list. onCreate gathers the system services, resolves the default home
 * launcher and registers a receiver for the refresh, stop and remove actions. It then loads the
 * locked list and starts the timer. LockCheckTask reads lockedPackages and the static
 * lockScreenShown flag on the timer's thread, while the receiver changes the list on the main
 * thread. A reload that yields an empty list shuts the service down, and shutdown sets stopping so
 * onDestroy skips its restart broadcast.
 */
package ph.zennolix.calculatorvault.applock;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import ph.zennolix.calculatorvault.AppHelper;
import ph.zennolix.calculatorvault.AppLockManager;
import ph.zennolix.calculatorvault.activity.ResetActivity;

public class MyAppLockService extends Service {
	public boolean enabled = true;
	public static int sdkVersion = Build.VERSION.SDK_INT;
	/**
	 * Static and shared between the timer thread and the receiver; a reload replaces it whole,
	 * while removeLockedPackage edits it in place.
	 */
	public static ArrayList<String> lockedPackages;
	/**
	 * Set to the locked package just before its lock screen is launched; public static, so it is
	 * readable without a service reference.
	 */
	public static String currentLockedPackage;
	SharedPreferences prefs;
	Timer timer;
	TimerTask checkTask;
	ActivityManager activityManager;
	UsageStatsManager usageStatsManager;
	PowerManager powerManager;
	BroadcastReceiver controlReceiver;
	boolean stopping;
	/**
	 * True once a lock screen has been launched; the check task clears it the next time the home
	 * launcher is seen in front.
	 */
	private static boolean lockScreenShown;
	/**
	 * Set by every reload and cleared on every screen-on tick, so screen-off ticks reload only
	 * once per screen-off period instead of every 500 ms.
	 */
	private boolean needsReload;
	/**
	 * Package of the default home activity, resolved once in onCreate and treated as never locked.
	 */
	String homePackage;

	public MyAppLockService() {
		super();
	}

	/**
	 * The PendingIntent opens ResetActivity with isFromReset and rides in the forgot-pattern
	 * extra; request code 12345 with FLAG_CANCEL_CURRENT replaces any earlier one with that code.
	 * FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a non-activity context.
	 */
	private void showPatternLock(String packName) {
		Intent mIntent = new Intent(LockPatternActivity.checkAction, null, getApplicationContext(),
				LockPatternActivity.class);
		Intent intent = new Intent(getApplicationContext(), ResetActivity.class).putExtra("isFromReset", true);
		PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), 12345, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		mIntent.putExtra("packName", packName);
		mIntent.putExtra("isStealthMode", prefs.getBoolean("stealthMode", false));
		mIntent.putExtra("isFromLock", true);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mIntent.putExtra(LockPatternActivity.forgotPatternAction, mPendingIntent);
		getApplicationContext().startActivity(mIntent);
	}

	private void shutdown() {
		// Set before stopSelf so that the onDestroy that follows does not send the restart
		// broadcast.
		stopping = true;
		unregisterReceiver(controlReceiver);
		stopForeground(true);
		stopSelf();
	}

	private void removeLockedPackage(String packageName) {
		lockedPackages.remove(packageName);
	}

	/**
	 * Rereads the list from AppLockManager and shuts the service down when nothing is locked;
	 * needsReload marks that a reload has happened.
	 */
	public void reloadLockedPackages() {
		lockedPackages = new AppLockManager(getApplicationContext()).getLockedPackages();
		if (lockedPackages.size() == 0)
			shutdown();
		needsReload = true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			usageStatsManager = (UsageStatsManager) getApplicationContext().getSystemService(Context.USAGE_STATS_SERVICE);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// MATCH_DEFAULT_ONLY picks the launcher the system would open for HOME, so the check can
		// tell "user went home" from "user opened an app".
		ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		homePackage = resolveInfo.activityInfo.packageName;
		controlReceiver = new LockControlReceiver();
		IntentFilter filter = new IntentFilter(AppHelper.refreshAction);
		filter.addAction(AppHelper.stopSelfAction);
		filter.addAction(AppHelper.removeAppAction);
		// Only this app sends these actions; from Android 13 on the receiver says so, before that
		// a sender must hold the manifest's signature permission, which only this app has.
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(controlReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(controlReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		// Must run before the timer starts, since LockCheckTask reads lockedPackages on its first
		// tick.
		reloadLockedPackages();
		checkTask = new LockCheckTask();
		timer = new Timer();
		// First run after 500 ms, then every 500 ms, on the Timer's own background thread.
		timer.schedule(checkTask, 500, 500);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		try {
			timer.cancel();
			checkTask.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only a stop that did not go through shutdown sends this broadcast.
		if (!stopping)
			sendBroadcast(new Intent("ph.unstoppable.service"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after its process is killed.
		return Service.START_STICKY;
	}

	/**
	 * Runs on the main thread; removeAppAction drops one package without rereading storage, unlike
	 * refreshAction.
	 */
	class LockControlReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AppHelper.refreshAction)) {
				reloadLockedPackages();
			} else if (intent.getAction().equals(AppHelper.stopSelfAction)) {
				shutdown();
			} else if (intent.getAction().equals(AppHelper.removeAppAction)) {
				removeLockedPackage(intent.getStringExtra("packName"));
			}
		}
	}

	class LockCheckTask extends TimerTask {
		@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
		@Override
		public void run() {
			try {
				// With the screen off, the list is reloaded once and no foreground check is made.
				if (!AppHelper.isScreenOn(powerManager)) {
					if (!needsReload) {
						reloadLockedPackages();
					}
					return;
				}
				needsReload = false;
				String foregroundApp = "";
				try {
					foregroundApp = AppHelper.getForegroundAppNameCompat(usageStatsManager, getApplicationContext());
				} catch (Exception e) {
					// a failed lookup keeps the empty package name
				}
				if (foregroundApp != null) {
					// Coming back home after a lock screen: with "immediately" on (the default),
					// the list is reread, and the flag is cleared.
					if (lockScreenShown && foregroundApp.equals(homePackage)) {
						if (prefs.getBoolean("immediately", true)) {
							lockedPackages = new AppLockManager(getApplicationContext()).getLockedPackages();
						}
						lockScreenShown = false;
					}
					// The home launcher or an unlocked app in front means nothing to do this tick.
					if (foregroundApp.equals(homePackage) || !lockedPackages.contains(foregroundApp)) {
						return;
					} else if (sdkVersion >= Build.VERSION_CODES.M) {
						long currentTime = System.currentTimeMillis();
						// Only the last event of the 10-second window is kept, since each
						// getNextEvent overwrites the same Event object.
						UsageEvents usageEvents = usageStatsManager.queryEvents(currentTime - 10000, currentTime);
						UsageEvents.Event event = new UsageEvents.Event();

						while (usageEvents.hasNextEvent())
							usageEvents.getNextEvent(event);
						// Locks only if the newest event is this app moving to the foreground; for
						// example, with events [A foreground, B foreground] and B in front, B is
						// locked.
						if (foregroundApp.equals(event.getPackageName())) {
							if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
								currentLockedPackage = foregroundApp;
								if (prefs.getBoolean("isPattern", false)) {
									showPatternLock(foregroundApp);
								} else {
									Intent mIntent = new Intent(getApplicationContext(), AppLockActivity.class);
									mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									getApplicationContext().startActivity(mIntent);
								}
								lockScreenShown = true;
							}
						} else
							return;
					} else {
						// Before Android M there is no event check, so any tick that sees a locked
						// app in front launches the lock screen.
						currentLockedPackage = foregroundApp;
						if (prefs.getBoolean("isPattern", false)) {
							showPatternLock(foregroundApp);
						} else {
							Intent mIntent = new Intent(getApplicationContext(), AppLockActivity.class);
							mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getApplicationContext().startActivity(mIntent);
						}
						lockScreenShown = true;
					}
				}
			} catch (RuntimeException e) {
				// Caught so the task keeps running; an exception escaping a TimerTask ends the
				// Timer's thread and every later tick.
				Log.e("CalSr_RuntimeErr:", e.toString() + " ");
			}
		}
	}
}
