package tw.com.pelvivo.domain.services;

import android.app.Activity;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import tw.com.pelvivo.domain.models.Server;
import tw.com.pelvivo.infrastructure.network.IpAddress;

/**
 * Thread that accepts clients on the server socket one at a time and reads each connection's lines
 * until the client ends the stream. The lines are only logged.
 */
public class SocketService extends Thread {

    private final static String LOG_TAG = "SocketService";
    private Activity activity;
    private int port = 9100;
    public ServerSocket serverSocket = null;
    public Server server = null;

    public SocketService(Activity activity) {
        this.activity = activity;
    }

    private void startService() {
        Log.e("IpAddress", IpAddress.getLocalIpAddress());
        server = new Server();
        this.start();
    }

    public void run() {
        // The loop body runs at least once and accepts again until the server socket is closed. An
        // IOException from one client is printed, that client is closed and the loop goes on.
        do {
            Socket socketClient = null;
            try {
                Log.d(LOG_TAG, "Waiting for client connection…");
                socketClient = serverSocket.accept();
                Log.d(LOG_TAG, "Accepted connection from " + socketClient.getInetAddress().getHostAddress());
                InputStream is = socketClient.getInputStream();
                OutputStream os = socketClient.getOutputStream();

                DataInputStream dis = new DataInputStream(is);

                // read lines until the client closes the stream
                while (!socketClient.isClosed()) {
                    // readLine returns null at end of stream. The null is logged first and then
                    // ends this client's read loop.
                    String sLine = dis.readLine();
                    Log.d(LOG_TAG, "Read client socket=[" + sLine + "]");
                    if (sLine == null) break;
                }

                // Closes the wrapper and both streams before the next accept.
                dis.close();
                os.close();
                is.close();
                Log.d(LOG_TAG, "Read data from client ok. Close connection from " + socketClient.getInetAddress().getHostAddress());
            } catch (IOException e) {
                e.printStackTrace();
                // Closing the socket also closes its streams.
                try { if (socketClient != null) socketClient.close(); } catch (IOException ce) { }
            }
        } while (!serverSocket.isClosed());
    }
}
