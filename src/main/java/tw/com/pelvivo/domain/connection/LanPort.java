/*
 * Sends printer data over a plain TCP socket to the ip and port held by DeviceConnection. Every
 * send overload follows one cycle: connection() opens the socket if needed, the bytes are written
 * and flushed, the thread pauses, and close() tears the socket down. I/O and interruption failures
 * are logged and reported as a false return.
 */
package tw.com.pelvivo.domain.connection;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.SocketFactory;

import tw.com.pelvivo.domain.models.DeviceConnection;
import tw.com.pelvivo.infrastructure.utility.Logger;

public class LanPort extends DeviceConnection {
    private static final String LOG_TAG = "LanPort";

    public LanPort() {
        super();
    }

    public LanPort(String ip, int port) {
        super(ip, port);
    }

    @Override
    public void close() {
        // Streams are closed before the socket. An IOException from any of them skips the
        // remaining closes, but isConnect is still reset below.
        try {
            if (in != null) in.close();
            if (out != null) out.close();
            if (buffer != null) buffer.close();

            socket.close();
            Log.d(LOG_TAG, "closed");

        } catch (IOException error) {
            Logger.error("LanPort Closed", error);
        }

        isConnect = false;
    }

    @Override
    public boolean connection() {
        // Returns at once if a socket is already open. Otherwise it creates an unconnected socket
        // so that connect can be given a 2000 ms timeout.
        if (isConnect) return true;

        try {
            socket = SocketFactory.getDefault().createSocket();
            SocketAddress socketAddress = new InetSocketAddress(ip, port);
            socket.connect(socketAddress, 2000);

            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            // Reads on in give up after 1500 ms instead of blocking indefinitely.
            socket.setSoTimeout(1500);

            isConnect = true;

        } catch (UnknownHostException error) {
            // Caught before IOException because it is a subclass of it; both branches log the
            // error and leave isConnect false.
            Log.d(LOG_TAG, error.getMessage());
            Logger.error("LanPort Connection", error);

            isConnect = false;
        } catch (IOException error) {
            Log.d(LOG_TAG, error.getMessage());
            Logger.error("LanPort Connection", error);

            isConnect = false;
        }

        return isConnect;
    }

    @Override
    public boolean send(String command) {
        if (!connection()) return false;

        boolean sent = true;
        try {
            // Text is encoded as BIG5 before writing. An unsupported charset surfaces as an
            // IOException and counts as a failed send.
            out.write(command.getBytes("BIG5"));
            out.flush();

            Thread.sleep(100);
        } catch (IOException error) {
            Log.d(LOG_TAG, error.getMessage());
            Logger.error("LanPort Send", error);

            sent = false;
        } catch (InterruptedException error) {
            Log.d(LOG_TAG, error.getMessage());
            Logger.error("LanPort Send", error);

            sent = false;
        }

        // Closed even after a failed write, so every call ends with isConnect false and the next
        // call opens a fresh socket.
        close();
        return sent;
    }

    @Override
    public boolean send(ArrayList<Byte> command) {
        if (!connection()) return false;

        boolean sent = true;
        try {
            int index = 0;
            // Unboxes the list into a byte array of the same length, so three Bytes become a
            // three-byte array written in one call.
            byte[] data = new byte[command.size()];

            for (byte datum : command) {
                data[index++] = datum;
            }

            out.write(data);
            out.flush();

            Thread.sleep(200);
        } catch (IOException error) {
            Log.d(LOG_TAG, error.getMessage());
            Logger.error("LanPort Send", error);

            sent = false;
        } catch (InterruptedException error) {
            Log.d(LOG_TAG, error.getMessage());
            Logger.error("LanPort Send", error);

            sent = false;
        }

        close();
        return sent;
    }

    @Override
    public boolean send(byte[] command) {
        if (!connection()) return false;

        boolean sent = true;
        try {

            out.write(command);
            out.flush();

            Thread.sleep(200);
        } catch (IOException error) {
            Log.d(LOG_TAG, error.getMessage());
            Logger.error("LanPort Send", error);

            sent = false;
        } catch (InterruptedException error) {
            Log.d(LOG_TAG, error.getMessage());
            Logger.error("LanPort Send", error);

            sent = false;
        }

        close();
        return sent;
    }
}
