// Stand-in for the upload SDK's result listener.
package common;

public interface UploadListener {

    void onSuccess(Object item);

    void onFailure(Throwable error);
}
