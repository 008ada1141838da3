// Stand-in for the Mobile Ads SDK ad listener (recovered short name m1.b_2); f() is onAdLoaded.
// The stand-in network never fills, so f() is never called.
package m1;

public abstract class b_2 {

    /** onAdLoaded. */
    public void f() {
    }
}
