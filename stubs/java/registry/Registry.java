// Stand-in for the upload SDK's registry: current holds the
// value that path sources provide.
package registry;

public class Registry {

    public static final Registry current = new Registry();

    public volatile Object value;
}
