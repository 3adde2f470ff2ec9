/*
 * Runs a plain TCP line relay: every line a connected client sends is written to every connected
 * client, the sender included. start must run first to open the static ServerSocket on serverPort,
 * which is 9100 unless setServerPort is called before it. Each waitClientConnection call then
 * blocks for one client, counts it and hands the socket to addClientConnection. That method reads
 * lines on its own thread and passes each line to castMsg. All state is static and shared across
 * threads: the synchronized clients list and the AtomicInteger count.
 */
package tw.com.pelvivo.domain.models;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import tw.com.pelvivo.infrastructure.exception.AppException;

public class Server {

    private static final String LOG_TAG = "ServerSocket";
    private static ServerSocket serverSocket;
    private static int serverPort = 9100;
    private static AtomicInteger count = new AtomicInteger();
    private static List clients = Collections.synchronizedList(new ArrayList());

    public static void setServerPort(int port) {
        serverPort = port;
    }

    /**
     * Any IOException while opening the port, such as a port already in use, is reported as
     * AppException.
     */
    public void start() throws AppException {
        try {
            serverSocket = new ServerSocket(serverPort);
            Log.d(LOG_TAG, "Server is start.");
        } catch (IOException e) {
            Log.d(LOG_TAG, "Server Socket ERROR");
            throw new AppException("Server Socket ERROR:" + e.getStackTrace().toString());
        }
    }

    public static void waitClientConnection() {
        try {
            Log.d(LOG_TAG, "Waiting for client connection…");
            // accept blocks until a client connects, so the caller has to loop to serve more than
            // one client. An IOException here is swallowed and only that attempt is lost.
            Socket socket = serverSocket.accept();
            count.incrementAndGet();
            Log.d(LOG_TAG, "現在使用者個數：" + count);

            InetAddress inetAddress = socket.getInetAddress();
            Log.d(LOG_TAG, "Accepted connection from " + inetAddress.getHostAddress());
            addClientConnection(socket);

        } catch (IOException ex) {
        }
    }

    public static void addClientConnection(final Socket socket) throws IOException {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    clients.add(socket);
                    InputStream inputFromClient = socket.getInputStream();
                    OutputStream outputToClient = socket.getOutputStream();

                    DataInputStream in = new DataInputStream(inputFromClient);
                    BufferedReader brInput = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // readLine returns null when the client closes its side, which ends the loop.
                    // The finally block then removes and closes the socket and lowers the count
                    // raised in waitClientConnection.
                    while (socket.isConnected()) {
                        String Msg = brInput.readLine();
                        if (Msg == null) {
                            System.out.println("Client Disconnected!");
                            break;
                        } else {
                            System.out.println(Msg);
                            Log.d(LOG_TAG, Msg);
                            Server.castMsg(Msg);
                        }
                    }
                } catch (IOException e) {
                    e.getStackTrace();
                } finally {
                    clients.remove(socket);
                    try { socket.close(); } catch (IOException e) { }
                    count.decrementAndGet();
                    Log.d(LOG_TAG, "現在使用者個數：" + count);
                }
            }
        });

        t.start();
    }

    /**
     * Runs the same reader loop as addClientConnection, but logs only to standard output.
     */
    public static void _addClientConnection(final Socket socket) throws IOException {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    clients.add(socket);
                    BufferedReader brInput = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    while (socket.isConnected()) {
                        String Msg = brInput.readLine();
                        if (Msg == null) {
                            System.out.println("Client Disconnected!");
                            break;
                        } else {
                            System.out.println(Msg);
                            Server.castMsg(Msg);
                        }
                    }
                } catch (IOException e) {
                    e.getStackTrace();
                } finally {
                    clients.remove(socket);
                    try { socket.close(); } catch (IOException e) { }
                    count.decrementAndGet();
                    System.out.println("現在使用者個數：" + count);
                }
            }
        });

        t.start();
    }

    public static void castMsg(String Msg) {
        BufferedWriter bw = null;
        Socket[] clientArrays;
        // Copying the list under its lock lets the writes run without holding the lock. It also
        // lets failing sockets be removed inside the loop without disturbing the iteration.
        synchronized (clients) {
            clientArrays = new Socket[clients.size()];
            clients.toArray(clientArrays);
        }
        for (Socket socketLocal : clientArrays) {
            try {
                bw = new BufferedWriter(new OutputStreamWriter(socketLocal.getOutputStream()));
                bw.write(Msg + "\n");
                bw.flush();
            } catch (IOException e) {
                // A socket whose write fails is only dropped from the list; closing it is left to
                // its reader thread's finally block.
                clients.remove(socketLocal);
            }

        }
    }

}
