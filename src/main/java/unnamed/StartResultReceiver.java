/*
 * Turns the service's start result into one string on the queue that a waiting start reads; any
 * result code other than 1 or 2 offers nothing. An error that is missing or normalises to null is
 * replaced by a fixed fallback message, so code 2 always yields an error text.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.util.concurrent.BlockingQueue;

/** Hands the service's start answer to the waiting start: code 1 as "", code 2 as its error. */
public final class StartResultReceiver extends ResultReceiver {
    public final BlockingQueue<String> results;

    public StartResultReceiver(BlockingQueue<String> results, Handler handler) {
        // The handler chooses the thread that onReceiveResult runs on.
        super(handler);
        this.results = results;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (resultCode == 1) {
            // offer does not block; on a bounded queue that is full, the value is dropped.
            results.offer("");
        } else if (resultCode == 2) {
            String error = resultData == null ? null : StringUtil.normalize(resultData.getString("error"));
            results.offer(error != null ? error : "Android Agent Browser failed.");
        }
    }
}
