package app.prefs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.soldavo.android.netblocker.MainActivity;
import app.soldavo.android.netblocker.R;
import applist.AppListManager;

/**
 * The VPN status notification (which also keeps the VPN service in the foreground), the channels,
 * and the log of changed app rules.
 */
public class NotificationHelper {

	private static final String TAG = "appdev_netblocker";

	/**
	 * Id of the status notification; 6, 7 and uid + 7 belong to the unblocked-app notices.
	 */
	public static final int NOTIFICATION_ID = 1;
	/**
	 * Id of the reminder that asks to open the app to grant the VPN permission.
	 */
	public static final int REMINDER_ID = 2;
	public static final String CHANNEL_ID = "net_blocker_notification_channel_id";
	public static final String CHANNEL_ID_UNBLOCKED = "net_blocker_notification_channel_id_unblocked";

	public NotificationManager notificationManager;

	public NotificationHelper(Context context) {
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Creates the status channel and the channel of the unblocked-app notices (Android 8.0+).
	 */
	public static void createNotificationChannel(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) {
			return;
		}
		NotificationChannel status = new NotificationChannel(CHANNEL_ID,
				context.getString(R.string.notification_channel_vpn_status), NotificationManager.IMPORTANCE_LOW);
		status.setShowBadge(false);
		manager.createNotificationChannel(status);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID_UNBLOCKED,
				context.getString(R.string.notification_channel_unblocked_apps), NotificationManager.IMPORTANCE_DEFAULT));
	}

	/**
	 * Opens MainActivity; kind 2 asks it to start the VPN and kind 1 to stop it (the actions its
	 * onResume handles), any other kind only opens it.
	 */
	public static PendingIntent getActivityIntent(Context context, int kind, boolean newTask) {
		Intent intent = new Intent(context, MainActivity.class);
		if (kind == 2) {
			intent.setAction("action_start_vpn");
		} else if (kind == 1) {
			intent.setAction("action_stop_vpn");
		}
		if (newTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return PendingIntent.getActivity(context, kind, intent, flags);
	}

	/**
	 * Unblocked-app notices are grouped under one summary from Android 7.0.
	 */
	public boolean isGroupingEnabled() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	public void cancel() {
		if (notificationManager != null) {
			notificationManager.cancel(NOTIFICATION_ID);
		}
	}

	/**
	 * Removes every notice of the app, the unblocked-app ones included.
	 */
	public void cancelAll() {
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
	}

	/**
	 * Shows the notification of the stored VPN status. Handed the VPN service while it runs,
	 * suspends or connects, this makes it a foreground service (the step every
	 * startForegroundService needs); otherwise the notification is only posted. text is the
	 * formatted blocked data, shown when "view blocked data usage" is on; baseline is the time the
	 * count started, -1 when unknown.
	 */
	public void showNotification(Context context, AppListManager appListManager, PreferenceStore preferences,
			String text, long baseline) {
		int status = preferences.getVpnStatus();
		Notification notification = buildNotification(context, preferences, status, text, baseline, false);
		try {
			if (context instanceof Service && (status == 1 || status == 3 || status == 4)) {
				((Service) context).startForeground(NOTIFICATION_ID, notification);
			} else if (notificationManager != null) {
				notificationManager.notify(NOTIFICATION_ID, notification);
			}
		} catch (Exception e) {
			Log.e(TAG, "NotificationHelper: showNotification: " + e);
		}
	}

	/**
	 * Refreshes the posted status notification, e.g. with a new blocked-data text. Safe on any
	 * thread.
	 */
	public void updateNotification(Context context, AppListManager appListManager, PreferenceStore preferences,
			String text, long baseline, boolean alert) {
		if (notificationManager == null) {
			return;
		}
		try {
			notificationManager.notify(NOTIFICATION_ID,
					buildNotification(context, preferences, preferences.getVpnStatus(), text, baseline, alert));
		} catch (Exception e) {
			Log.e(TAG, "NotificationHelper: updateNotification: " + e);
		}
	}

	/**
	 * The package stays blocked: its unblocked-app notice (grouped id uid + 7) is out of date.
	 */
	public void updateNotification(Context context, String packageName, boolean alert) {
		if (notificationManager == null || !isGroupingEnabled()) {
			return;
		}
		int uid = FeatureUtils.getUid(context, packageName);
		if (uid >= 0) {
			notificationManager.cancel(uid + 7);
		}
	}

	/**
	 * The rule of one app changed; the caller reconnects a running VPN.
	 */
	public void notifyAppChanged(int uid) {
		Log.d(TAG, "NotificationHelper: notifyAppChanged: " + uid);
	}

	/**
	 * The rules of all apps changed; the caller reconnects a running VPN.
	 */
	public void notifyAllAppsChanged() {
		Log.d(TAG, "NotificationHelper: notifyAllAppsChanged");
	}

	private Notification buildNotification(Context context, PreferenceStore preferences, int status, String text,
			long baseline, boolean alert) {
		String content;
		switch (status) {
			case 1:
				content = context.getString(R.string.notification_vpn_running_ps_apps, preferences.getBlockedAppsCount());
				break;
			case 3:
				content = context.getString(R.string.notification_vpn_suspended);
				break;
			case 4:
				content = context.getString(R.string.notification_vpn_connecting);
				break;
			default:
				content = context.getString(R.string.notification_vpn_stopped);
				break;
		}
		if (text != null && status != 2 && preferences.isViewBlockedDataUsage()) {
			content += "\n" + context.getString(R.string.notification_blocked_data_ps, text);
		}
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(context, CHANNEL_ID)
				: new Notification.Builder(context);
		builder.setSmallIcon(status == 2 ? R.drawable.ic_internet_on : R.drawable.ic_internet_off)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(content)
				.setStyle(new Notification.BigTextStyle().bigText(content))
				.setContentIntent(getActivityIntent(context, 0, true))
				.setOngoing(status != 2)
				.setOnlyAlertOnce(!alert);
		if (baseline > 0) {
			builder.setWhen(baseline).setShowWhen(true);
		} else {
			builder.setShowWhen(false);
		}
		return builder.build();
	}
}
