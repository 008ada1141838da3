/*
 * Callback that calls destroy on the object passed to onSuccess, ignores failures and supplies the
 * fixed value 265. The constructor's type argument is unused.
 */
package norrelia;

import com.google.android.gms.internal.ads.g2_2;

import adcallback.UploadListener;
import adcallback.ValueSupplier;

public final class AdDestroyer implements adcallback.AsyncCallback, UploadListener, ValueSupplier {

    public AdDestroyer(int type) {
    }

    // Failures are ignored.
    @Override
	public final void onFailure(Throwable error) {
   }

    /**
     * The success object must be a g2_2, or the cast throws ClassCastException.
     */
    @Override
	public final void onSuccess(Object ad) {
      ((g2_2)ad).destroy();
   }

    @Override
	public final Object getValue() {
      return 265;
   }
}
