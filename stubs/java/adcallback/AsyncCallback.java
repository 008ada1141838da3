// Stand-in for the Mobile Ads SDK's internal future callback.
package adcallback;

public interface AsyncCallback {

    void onSuccess(Object result);

    void onFailure(Throwable error);
}
