/*
 * Stand-in for the TUN device. The host here (Robolectric on the JVM) has no TUN driver and the
 * framework's VpnService.Builder cannot run on it, so this shadow of VpnService.Builder records
 * what the service configures (addresses, routes, allowed and disallowed applications) and
 * establish() hands back one end of a real ParcelFileDescriptor pipe. A test writes "packets" to
 * the other end (getOtherEnd() / writePacket()), and the service's updater reads them from the
 * interface it was given. Robolectric backs createPipe with a temporary file, so unlike a TUN
 * device a read finds the end of the file at once instead of waiting for the next packet. Registered through shadows= in src/test/resources/robolectric.properties.
 */
package app.soldavo.android.netblocker.shadows;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    private static final List<ShadowVpnServiceBuilder> established = Collections.synchronizedList(new ArrayList<>());
    // the application of the test that recorded them; a new test starts with an empty record
    private static Object owner;

    @RealObject
    private VpnService.Builder realBuilder;

    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> allowedApplications = new ArrayList<>();
    private final List<String> disallowedApplications = new ArrayList<>();
    private ParcelFileDescriptor tunInterface;
    private ParcelFileDescriptor otherEnd;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        addresses.add(address.getHostAddress() + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        routes.add(address.getHostAddress() + "/" + prefixLength);
        return realBuilder;
    }

    /**
     * As on a device: a package that is not installed throws NameNotFoundException, and allowed
     * and disallowed applications cannot be mixed on one builder.
     */
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!disallowedApplications.isEmpty()) {
            throw new UnsupportedOperationException("addDisallowedApplication already called");
        }
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        allowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!allowedApplications.isEmpty()) {
            throw new UnsupportedOperationException("addAllowedApplication already called");
        }
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    /**
     * Null without the user's consent (ShadowVpnService.setPrepareResult(null) gives it), else the
     * read end of a new pipe.
     */
    @Implementation
    protected ParcelFileDescriptor establish() {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            tunInterface = pipe[0];
            otherEnd = pipe[1];
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        synchronized (established) {
            current().add(this);
        }
        return tunInterface;
    }

    private static List<ShadowVpnServiceBuilder> current() {
        if (owner != RuntimeEnvironment.getApplication()) {
            established.clear();
            owner = RuntimeEnvironment.getApplication();
        }
        return established;
    }

    /** Every builder of this test whose establish() handed out an interface, oldest first. */
    public static List<ShadowVpnServiceBuilder> getEstablished() {
        synchronized (established) {
            return new ArrayList<>(current());
        }
    }

    /** The builder of the interface handed out last in this test, or null. */
    public static ShadowVpnServiceBuilder getLastEstablished() {
        synchronized (established) {
            List<ShadowVpnServiceBuilder> list = current();
            return list.isEmpty() ? null : list.get(list.size() - 1);
        }
    }

    @Resetter
    public static void reset() {
        synchronized (established) {
            established.clear();
            owner = null;
        }
    }

    public List<String> getAddresses() {
        return addresses;
    }

    public List<String> getRoutes() {
        return routes;
    }

    public List<String> getAllowedApplications() {
        return allowedApplications;
    }

    public List<String> getDisallowedApplications() {
        return disallowedApplications;
    }

    /** The end handed to the service as its TUN interface. */
    public ParcelFileDescriptor getInterface() {
        return tunInterface;
    }

    /** The device side of the interface: what is written here, the service reads. */
    public ParcelFileDescriptor getOtherEnd() {
        return otherEnd;
    }

    /** Writes one packet to the device side. */
    public void writePacket(byte[] packet) throws IOException {
        FileOutputStream out = new FileOutputStream(otherEnd.getFileDescriptor());
        out.write(packet);
        out.flush();
    }
}
