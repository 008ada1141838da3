// Stand-in for the upload SDK's default-values object (recovered name defaults.DefaultValues).
package defaults;

public final class DefaultValues {

    public static final DefaultValues instance = new DefaultValues();

    private DefaultValues() {
    }
}
