// Stand-in for the Play Billing library's sku details / acknowledge timeouts.
package i1;

/**
 * Reports the timeout result to whichever listener it was given.
 */
public class q_2 implements Runnable {
    private k_2 detailsListener;
    private b_2 acknowledgeListener;

    public q_2(k_2 listener) {
        this.detailsListener = listener;
    }

    public q_2(b_2 listener) {
        this.acknowledgeListener = listener;
    }

    @Override
    public void run() {
        if (detailsListener != null) {
            detailsListener.a(s_2.n, null);
        } else {
            acknowledgeListener.j(s_2.n);
        }
    }
}
