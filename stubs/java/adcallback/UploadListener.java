// Stand-in for a Mobile Ads SDK internal marker interface (recovered name adcallback.UploadListener).
package adcallback;

public interface UploadListener {
}
