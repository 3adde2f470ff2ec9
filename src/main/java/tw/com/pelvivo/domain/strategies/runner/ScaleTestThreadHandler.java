/*
 * Runs a polling loop that, while the device reports it is running, sends the receiver's current
 * data as text over the device's WebSocket session and then lets the device operator work off any
 * queue, pausing `suspension` milliseconds between passes; a send failure on a closed socket
 * clears the session so later passes skip sending.
 */
package tw.com.pelvivo.domain.strategies.runner;

import android.util.Log;

import java.util.Objects;

import org.java_websocket.WebSocket;

import strategies.ScaleThreadHandler;

public class ScaleTestThreadHandler extends ScaleThreadHandler {
    private final static String LOG_TAG = "ScaleTestThreadHandler";
    public ScaleTestThreadHandler(long suspension) {
        super(suspension);
    }

    @Override
    public void handle() {
        // Returns at once, without entering the loop, when no connection is set.
        if (this.connection == null) {
            return;
        }

        while (device.isRun()) {
            this.publish();
            if (device.hasQueue()) {
                device.operator.handle();
            }
            // An interrupt only cuts the current pause short; the loop keeps going until
            // device.isRun() turns false.
            try {
                Thread.sleep(suspension);
            } catch (InterruptedException ignored) {

            }
        }
    }

    @Override
    protected void publish() {
        WebSocket current = this.device.getSession();
        if (current != null) {
            try {
                current.send(this.receiver.getData().toString());
            } catch (Exception e) {
                if ( current.isClosed() ) {
                    this.device.setSession(null);
                }
                // the exception message may be null (e.g. when the socket is not connected)
                Log.d(LOG_TAG, Objects.toString(e.getMessage()));
            }
        }
    }

}
