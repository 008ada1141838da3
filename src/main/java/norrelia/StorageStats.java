/*
 * Supplies storage figures as DeviceStats variant 14, reading the data directory's filesystem
 * through a new StatFs on every call.
 */
package norrelia;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class StorageStats extends DeviceStats {
   @Override
   public final int getVariant() {
      return 14;
   }

   // Free space on the data partition, in KiB.
   @Override
   public final long getAvailableStorageKb() {
      // getAvailableBytes requires API 18, which the TargetApi annotation marks. Integer division
      // drops any remainder, so 2,047 bytes reports 1.
      return new StatFs(Environment.getDataDirectory().getAbsolutePath()).getAvailableBytes() / 1024L;
   }
}
