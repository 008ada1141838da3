// Stand-in for the upload SDK's result listener (recovered name common.UploadListener).
package common;

public interface UploadListener {

    void onSuccess(Object item);

    void onFailure(Throwable error);
}
