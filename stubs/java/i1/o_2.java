// Stand-in for the Play Billing library's consume timeout.
package i1;

public class o_2 implements Runnable {
    private final g_2 listener;
    private final f_2 params;

    public o_2(g_2 listener, f_2 params) {
        this.listener = listener;
        this.params = params;
    }

    @Override
    public void run() {
        listener.b(s_2.n, params.a);
    }
}
