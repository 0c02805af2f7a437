/*
 * Runs a thread with its own Looper and Handler, started by the constructor. post and postDelayed
 * wait on readyLatch until run has created the Handler, so posts made right after construction are
 * not lost. Messages reach handleMessage, which is empty here so that subclasses can override it.
 */
package app.support;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CountDownLatch;

public class LooperThread extends Thread {

    private volatile Handler handler = null;
    private CountDownLatch readyLatch = new CountDownLatch(1);

    public LooperThread(String name) {
        this.setName(name);
        start();
    }

    public void post(Runnable runnable) {
        postDelayed(runnable, 0);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        try {
            // If this wait is interrupted, the catch swallows it and the runnable is not posted.
            readyLatch.await();
            if (delayMillis <= 0)
                handler.post(runnable);
            else
                handler.postDelayed(runnable, delayMillis);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                LooperThread.this.handleMessage(msg);
            }
        };
        readyLatch.countDown();
        Looper.loop();
    }

    public void handleMessage(Message msg) {

    }
}
