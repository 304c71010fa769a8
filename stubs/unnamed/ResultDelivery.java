// Stand-in for Play services' listener call: hands a finished result to a pending call's listener.
package unnamed;

public final class ResultDelivery implements Runnable {
    private final CallResult result;
    private final PendingCall call;

    public ResultDelivery(CallResult result, PendingCall call) {
        this.result = result;
        this.call = call;
    }

    @Override
    public void run() {
        call.listener.accept(result);
    }
}
