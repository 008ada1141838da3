// Stand-in for the Mobile Ads SDK's internal supplier (recovered name adcallback.ValueSupplier).
package adcallback;

public interface ValueSupplier {

    Object getValue();
}
