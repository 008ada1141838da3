package ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Native ad shown as a row of the app list. nativeAd is set only when the ad network fills.
 */
public class AdViewController {

    public NativeAd nativeAd;

    public AdViewController() {
    }

    /**
     * Fills the ad row with the native ad. Without a filled ad the row is collapsed.
     */
    public void bind(Context context, NativeAdViewHolder holder) {
        holder.itemView.setVisibility(nativeAd != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Holder of the ad row (layout ad_list_item). The row stays collapsed until a native ad is
     * shown in it, so an unfilled ad leaves no empty slot in the list.
     */
    public static class NativeAdViewHolder extends RecyclerView.ViewHolder {

        public NativeAdViewHolder(LayoutInflater inflater, View itemView) {
            super(itemView);
            itemView.setVisibility(View.GONE);
        }
    }
}
