// Stand-in for the Mobile Ads SDK's device-information helper base, whose SDK-level variants
// (e.g. norrelia.StorageStats) report device facts.
package norrelia;

public abstract class DeviceStats {

    public DeviceStats() {
    }

    /** Which variant this helper is. */
    public abstract int getVariant();

    /** Free space on the data partition, in KiB. */
    public abstract long getAvailableStorageKb();
}
