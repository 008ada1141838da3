// Stand-in for the Mobile Ads SDK native ad (recovered short name y1.c_2). The stand-in network
// never fills, so no instance is ever created by the app; a() (destroy) does nothing.
package y1;

public class c_2 {

    /** destroy. */
    public void a() {
    }
}
