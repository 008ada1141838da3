package app.upload;

/**
 * Parameters of an upload; value is the string an UploadCallback built from them carries.
 */
public final class UploadParams {

    public final String value;

    public UploadParams(String value) {
        this.value = value;
    }
}
