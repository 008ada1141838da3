package app.soldavo.android.netblocker;

import android.view.View;
import android.widget.Toast;

import app.gallery.MediaItem;
import app.gallery.SelectionEntry;
import app.prefs.DialogFactory;
import app.prefs.FeatureUtils;

    /**
     * Handles taps on a row's internet icon. It flips the app's combined block and then repaints
     * the row's icons.
     */
    public class InternetToggleListener
        implements View.OnClickListener {

        public final MainActivity.AppListAdapter adapter;
        public final MediaItem rule;
        public final SelectionEntry entry;
        public final MainActivity.AppListAdapter.AppItemHolder holder;

        public InternetToggleListener(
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
            // Taps are ignored while the list is disabled.
            if (!adapter.activity.appsListView.isEnabled()) return;

            // netBlocked set means the app is blocked now, so this tap unblocks the Play Store. If
            // the download manager stays blocked (type 0, the combined check), only a warning is
            // shown and the toggle still goes ahead.
            if (rule.packageName.equals("com.android.vending")
                    && rule.netBlocked) {
                // Check if the download manager is blocked
                if (adapter.activity.appsDatabase
                    .isBlocked("com.android.providers.downloads", 0, 0)) {
                    String dmAppName = FeatureUtils
                        .getAppLabel(adapter.activity.context, "com.android.providers.downloads");
                    Toast.makeText(adapter.activity.context,
                        String.format(adapter.activity.context
                                .getResources().getString(R.string.warning_unblock_google_play),
                            dmAppName), Toast.LENGTH_SHORT).show();
                }
            }
            // The rule fields read below are read after this call, so they hold the new state.
            boolean showWarning = MainActivity.AppListAdapter.toggleNetBlocked(adapter, rule, true);
            // If the folder's block state changed or another package of the uid changed, the
            // wider update runs instead of repainting just this row.
            if ((MainActivity.AppListAdapter.refreshGroupBlockedStatus(adapter, entry.folder)) || showWarning) {
                adapter.mObservable.notifyChanged();
            } else {
                // netBlocked drives the internet icon, wifiBlocked the wifi icon and mobileBlocked the
                // mobile icon. The selected state mirrors the blocked state.
                if (!rule.netBlocked) {
                    holder.netCheckView.setImageDrawable(adapter.activity.context
                        .getDrawable(R.drawable.ic_internet_on));
                    holder.netCheckView.setSelected(false);
                    holder.nameView
                        .setTextColor(DialogFactory.getThemeColor(adapter.activity.context,
                            R.attr.list_view_item_1st_line_text_color));
                } else {
                    holder.netCheckView
                        .setImageDrawable(adapter.activity.context.getDrawable(R.drawable.ic_internet_off));
                    holder.netCheckView.setSelected(true);
                    holder.nameView
                        .setTextColor(DialogFactory.getThemeColor(adapter.activity.context,
                            R.attr.list_view_item_1st_line_blocked_text_color));
                }
                // wifi
                if (!rule.wifiBlocked) {
                    holder.wifiCheckView.setImageDrawable(adapter.activity.context.getDrawable(R.drawable.ic_wifi_on));
                    holder.wifiCheckView.setSelected(false);
                } else {
                    holder.wifiCheckView.setImageDrawable(adapter.activity.context.getDrawable(R.drawable.ic_wifi_off));
                    holder.wifiCheckView.setSelected(true);
                }
                // mobile
                if (!rule.mobileBlocked) {
                    holder.mobileCheckView
                        .setImageDrawable(adapter.activity.context.getDrawable(R.drawable.ic_mobile_on));
                    holder.mobileCheckView.setSelected(false);
                } else {
                    holder.mobileCheckView.setImageDrawable(adapter.activity.context.getDrawable(R.drawable.ic_mobile_off));
                    holder.mobileCheckView.setSelected(true);
                }
            }

            // While the VPN runs (status 1) it is reconnected after every change.
            if (adapter.activity.preferences.getVpnStatus() == 1)
                adapter.activity.reconnectVpn(false);
        }
    }
