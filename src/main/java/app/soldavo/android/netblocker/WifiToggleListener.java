/*
 * Handles a tap on a row's wifi icon and is ignored while the app list is disabled. Before
 * toggling, it shows a toast when the Play Store's wifi block is being lifted while the download
 * manager stays blocked on wifi (type 1 check). The toggle itself goes through the adapter. If the
 * folder's status changed or the toggle returns true, the whole list is refreshed; otherwise only
 * this row's internet and wifi icons and name color are repainted. The VPN is reconnected when its
 * status is 1 and the network type is not 2.
 */
package app.soldavo.android.netblocker;

import android.view.View;
import android.widget.Toast;

import app.gallery.MediaItem;
import app.gallery.SelectionEntry;
import app.prefs.DialogFactory;
import app.prefs.FeatureUtils;

    public class WifiToggleListener
        implements View.OnClickListener {

        public final MainActivity.AppListAdapter adapter;
        public final MediaItem rule;
        public final SelectionEntry entry;
        public final MainActivity.AppListAdapter.AppItemHolder holder;

        public WifiToggleListener(
            MainActivity.AppListAdapter adapter,
            MediaItem rule, SelectionEntry entry,
            MainActivity.AppListAdapter.AppItemHolder holder) {
            this.adapter = adapter;
            this.rule = rule;
            this.entry = entry;
            this.holder = holder;
        }

        @Override
        public void onClick(View view) {
            // A disabled list skips the warning, the toggle and the VPN reconnect alike.
            if (!adapter.activity.appsListView.isEnabled()) return;

            // wifiBlocked set means wifi is blocked now, so this tap unblocks the Play Store on wifi. A
            // warning is shown if the download manager stays blocked on wifi.
            if (rule.packageName.equals("com.android.vending")
                    && rule.wifiBlocked) {
                // Check if the download manager is blocked
                if (adapter.activity.appsDatabase
                    .isBlocked("com.android.providers.downloads", 0, 1)) {
                    // The label fills the format argument of the warning string; the toast does
                    // not stop the toggle below.
                    String appName = FeatureUtils.getAppLabel(adapter.activity.context,
                        "com.android.providers.downloads");
                    Toast.makeText(adapter.activity.context,
                        String.format(adapter.activity.context
                            .getResources().getString(R.string.warning_unblock_google_play),
                            appName), Toast.LENGTH_SHORT).show();
                }
            }

            // Its result, with the folder refresh below, decides between notifying the whole list
            // and repainting only this row.
            boolean showWarning = MainActivity.AppListAdapter.toggleWifiBlocked(adapter, rule, true);
            // refreshGroupBlockedStatus is evaluated first, so its work on the folder runs even
            // when showWarning is already true.
            if (MainActivity.AppListAdapter.refreshGroupBlockedStatus(adapter, entry.folder) || showWarning) {
                adapter.mObservable.notifyChanged();
            } else {
                // The internet icon is repainted as well, from the netBlocked value left by the
                // toggle.
                if (!rule.netBlocked) {
                    holder.netCheckView.setImageDrawable(
                        adapter.activity.context.getDrawable(R.drawable.ic_internet_on));
                    holder.netCheckView.setSelected(false);
                    holder.nameView.setTextColor(
                        DialogFactory.getThemeColor(adapter.activity.context,
                            R.attr.list_view_item_1st_line_text_color));
                } else {
                    holder.netCheckView.setImageDrawable(
                        adapter.activity.context.getDrawable(R.drawable.ic_internet_off));
                    holder.netCheckView.setSelected(true);
                    holder.nameView.setTextColor(
                        DialogFactory.getThemeColor(adapter.activity.context,
                            R.attr.list_view_item_1st_line_blocked_text_color));
                }

                // wifi
                if (!rule.wifiBlocked) {
                    // The selected state mirrors wifiBlocked, so selected true always goes with
                    // the off icon.
                    holder.wifiCheckView
                        .setImageDrawable(adapter.activity.context.getDrawable(R.drawable.ic_wifi_on));
                    holder.wifiCheckView.setSelected(false);
                } else {
                    holder.wifiCheckView
                        .setImageDrawable(adapter.activity.context.getDrawable(R.drawable.ic_wifi_off));
                    holder.wifiCheckView.setSelected(true);
                }
            }

            // Unlike the internet toggle, the reconnect here also needs an active network type other
            // than 2.
            if (adapter.activity.preferences.getVpnStatus() == 1
                    && adapter.activity.preferences.getNetworkType() != 2)
                adapter.activity.reconnectVpn(false);
        }
    } // WifiToggleListener
