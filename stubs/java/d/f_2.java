// Stand-in for the Play Billing library's string concatenation helper.
package d;

public class f_2 {
    public static String a(StringBuilder sb, String s1, String s2, String s3, String s4) {
        return sb.append(s1).append(s2).append(s3).append(s4).toString();
    }
}
