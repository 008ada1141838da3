package app.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

import app.soldavo.android.netblocker.R;
import util.MenuAdapter;

/**
 * View state helpers, theme colours, the popup menu and the dialogs shared by the screens.
 */
public final class DialogFactory {

	public static final String TAG = "DialogFactory: ";

	private static final String LOG_TAG = "appdev_netblocker";

	private DialogFactory() {
	}

	/**
	 * Enables or disables the view and every view inside it; alpha is left to the caller.
	 */
	public static void setViewEnabled(View view, boolean enabled) {
		if (view == null) {
			return;
		}
		view.setEnabled(enabled);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setViewEnabled(group.getChildAt(i), enabled);
			}
		}
	}

	public static void setVisible(View view, boolean visible) {
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The colour a theme attribute stands for, or 0 when the theme does not define it.
	 */
	public static int getThemeColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
	}

	/**
	 * The width of the widest item of the adapter.
	 */
	public static int measureContentWidth(Context context, ListAdapter adapter) {
		int width = 0;
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		FrameLayout parent = new FrameLayout(context);
		View itemView = null;
		int itemType = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItemViewType(i) != itemType) {
				itemType = adapter.getItemViewType(i);
				itemView = null;
			}
			itemView = adapter.getView(i, itemView, parent);
			itemView.measure(spec, spec);
			width = Math.max(width, itemView.getMeasuredWidth());
		}
		return width;
	}

	/**
	 * Shows the menu items below the anchor. "App info" opens the system page of packageName and
	 * "Launch" starts it; every click is then passed to the listener.
	 */
	public static void showPopupList(final Context context, MenuAdapter adapter, int width, View anchor,
			final String packageName, final AdapterView.OnItemClickListener listener) {
		final ListPopupWindow popup = new ListPopupWindow(context);
		popup.setAnchorView(anchor);
		popup.setContentWidth(width);
		popup.setAdapter(adapter);
		popup.setModal(true);
		popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popup.dismiss();
				try {
					if (id == R.string.app_info) {
						context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.parse("package:" + packageName)));
					} else if (id == R.string.launch) {
						Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
						if (launch != null) {
							context.startActivity(launch);
						}
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, TAG + "showPopupList: " + e);
				}
				if (listener != null) {
					listener.onItemClick(parent, view, position, id);
				}
			}
		});
		popup.show();
	}

	/**
	 * Shows (and returns) the dialog that asks to let the app ignore battery optimization.
	 */
	public static AlertDialog showBatteryOptimizationDialog(final Context context) {
		return new AlertDialog.Builder(context)
				.setTitle(R.string.ignore_battery_optimization)
				.setMessage(R.string.ignore_battery_optimization_dialog_message)
				.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							context.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
									Uri.parse("package:" + context.getPackageName())));
						} catch (Exception e) {
							Log.e(LOG_TAG, TAG + "showBatteryOptimizationDialog: " + e);
						}
					}
				})
				.setNegativeButton(R.string.not_now, null)
				.show();
	}

	/**
	 * The dialog (not shown yet) that leads to the system VPN settings: enable explains how to
	 * turn always-on VPN on, otherwise that it must be turned off there first.
	 */
	public static AlertDialog createAlwaysOnDialog(final Activity activity, boolean enable) {
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.always_on_mode)
				.setMessage(enable ? R.string.always_on_mode_turn_on_dialog_message
						: R.string.always_on_mode_turn_off_toast_description)
				.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FeatureUtils.openVpnSettings(activity, false);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}

	/**
	 * Gives the buttons of a shown dialog the theme's text colour on a plain background.
	 */
	public static void applyButtonStyle(AlertDialog dialog) {
		if (dialog == null) {
			return;
		}
		int color = getThemeColor(dialog.getContext(), R.attr.list_view_item_1st_line_text_color);
		int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
		for (int which : buttons) {
			Button button = dialog.getButton(which);
			if (button != null) {
				if (color != 0) {
					button.setTextColor(color);
				}
				button.setBackgroundResource(android.R.color.transparent);
			}
		}
	}

	/**
	 * A service cannot show a dialog, so the reminder to open the app and grant the VPN permission
	 * is a notification that opens it.
	 */
	public static void showReminder(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) {
			return;
		}
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(context, NotificationHelper.CHANNEL_ID)
				: new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.ic_internet_on)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(context.getString(R.string.can_not_prepare_vpn_open_app_and_try_again))
				.setContentIntent(NotificationHelper.getActivityIntent(context, 2, true))
				.setAutoCancel(true);
		manager.notify(NotificationHelper.REMINDER_ID, builder.build());
	}
}
