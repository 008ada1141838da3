// Stand-in for the upload SDK's provider interface (recovered name common.ValueSupplier).
package common;

public interface ValueSupplier {

    Object provide();
}
