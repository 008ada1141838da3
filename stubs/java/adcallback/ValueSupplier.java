// Stand-in for the Mobile Ads SDK's internal supplier.
package adcallback;

public interface ValueSupplier {

    Object getValue();
}
