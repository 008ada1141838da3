// Stand-in for the Mobile Ads SDK ad size (recovered short name m1.f_2) with its constant m
// (a 300x250 medium rectangle).
package m1;

public final class f_2 {

    public static final f_2 m = new f_2(300, 250);

    public final int width;
    public final int height;

    public f_2(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
