// Stand-in for the Mobile Ads SDK's internal future callback (recovered name adcallback.AsyncCallback).
package adcallback;

public interface AsyncCallback {

    void onSuccess(Object result);

    void onFailure(Throwable error);
}
