// Stand-in for the upload SDK's remote (AIDL) result callback.
package common;

import android.net.Uri;
import android.os.RemoteException;

import java.util.List;

public interface UploadService {

    void onResult(List<Uri> uris) throws RemoteException;

    void onError(String message) throws RemoteException;
}
