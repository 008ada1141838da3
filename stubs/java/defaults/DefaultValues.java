// Stand-in for the upload SDK's default-values object.
package defaults;

public final class DefaultValues {

    public static final DefaultValues instance = new DefaultValues();

    private DefaultValues() {
    }
}
