// Stand-in for the upload SDK's provider interface.
package common;

public interface ValueSupplier {

    Object provide();
}
