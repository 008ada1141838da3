// Stand-in for the string helper WorkManager's WakeLocks uses: concat joins two strings.
package util;

public final class Strings {

    private Strings() {
    }

    public static String concat(String first, String second) {
        return first + second;
    }
}
