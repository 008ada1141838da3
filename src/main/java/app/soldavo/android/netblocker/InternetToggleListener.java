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
        public final MainActivity.AppListAdapter.AppRowHolder holder;

        public InternetToggleListener(
            MainActivity.AppListAdapter adapter,
            MediaItem rule, SelectionEntry entry,
            MainActivity.AppListAdapter.AppRowHolder holder) {
            this.adapter = adapter;
            this.rule = rule;
            this.entry = entry;
            this.holder = holder;
        }

        @Override
        public void onClick(View view) {
            // Taps are ignored while the list is disabled.
            if (!adapter.activity.appsListView.isEnabled()) return;

            // flagged set means the app is blocked now, so this tap unblocks the Play Store. If
            // the download manager stays blocked (type 0, the combined check), only a warning is
            // shown and the toggle still goes ahead.
            if (rule.path.equals("com.android.vending")
                    && rule.flagged) {
                // Check if the download manager is blocked
                if (adapter.activity.appDatabase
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
            boolean showWarning = MainActivity.AppListAdapter.toggleInternetBlock(adapter, rule, true);
            // If the whole folder is selected or a warning is due, the wider update runs instead
            // of repainting just this row.
            if ((MainActivity.AppListAdapter.isAllSelected(adapter, entry.folder)) || showWarning) {
                adapter.a.b();
            } else {
                // flagged drives the internet icon, pinned the wifi icon and hidden the mobile
                // icon. The selected state mirrors the blocked state.
                if (!rule.flagged) {
                    holder.internetIcon.setImageDrawable(adapter.activity.context
                        .getDrawable(R.drawable.ic_internet_on));
                    holder.internetIcon.setSelected(false);
                    holder.internetLabel
                        .setTextColor(DialogFactory.getThemeColor(adapter.activity.context,
                            R.attr.list_view_item_1st_line_text_color));
                } else {
                    holder.internetIcon
                        .setImageDrawable(adapter.activity.context.getDrawable(R.drawable.ic_internet_off));
                    holder.internetIcon.setSelected(true);
                    holder.internetLabel
                        .setTextColor(DialogFactory.getThemeColor(adapter.activity.context,
                            R.attr.list_view_item_1st_line_blocked_text_color));
                }
                // wifi
                if (!rule.pinned) {
                    holder.wifiIcon.setImageDrawable(adapter.activity.context.getDrawable(R.drawable.ic_wifi_on));
                    holder.wifiIcon.setSelected(false);
                } else {
                    holder.wifiIcon.setImageDrawable(adapter.activity.context.getDrawable(R.drawable.ic_wifi_off));
                    holder.wifiIcon.setSelected(true);
                }
                // mobile
                if (!rule.hidden) {
                    holder.mobileIcon
                        .setImageDrawable(adapter.activity.context.getDrawable(R.drawable.ic_mobile_on));
                    holder.mobileIcon.setSelected(false);
                } else {
                    holder.mobileIcon.setImageDrawable(adapter.activity.context.getDrawable(R.drawable.ic_mobile_off));
                    holder.mobileIcon.setSelected(true);
                }
            }

            // In blocking mode 1 the app list is reloaded after every change.
            if (adapter.activity.preferences.getBlockingMode() == 1)
                adapter.activity.reloadApps(false);
        }
    }
