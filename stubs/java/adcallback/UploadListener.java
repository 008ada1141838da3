// Stand-in for a Mobile Ads SDK internal marker interface.
package adcallback;

public interface UploadListener {
}
