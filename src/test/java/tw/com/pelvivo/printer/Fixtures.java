/*
 * Shared helpers for the Robolectric tests. They give the test Application, free ports, saved
 * device lists, a small PNG encoded as base64, and byte search and building. Printer listens on
 * loopback and collects every byte sent to it; await polls that buffer until the expected parts
 * appear in order or ten seconds pass. Pos first waits for a WebSocket server to accept TCP, then
 * connects and queues each reply for reply() to take.
 */
package tw.com.pelvivo.printer;

import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import tw.com.pelvivo.domain.models.AppPreferences;
import tw.com.pelvivo.domain.models.DeviceConfig;

/** Test helpers: a TCP listener standing in for a printer, a POS WebSocket client, saved configs. */
final class Fixtures {
    private Fixtures() {
    }

    static android.app.Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static int freePort() throws IOException {
        // Binding port 0 lets the OS choose a port. The socket closes on return so the caller can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Saves the device list as the settings screen does; the next start loads it. */
    static void saveDevices(DeviceConfig... configs) {
        AppPreferences preferences = new AppPreferences(context(), null);
        // Clearing first makes the saved list exactly these configs in this order, whatever the
        // new preferences loaded.
        preferences.getDevices().clear();
        preferences.getDevices().addAll(Arrays.asList(configs));
        preferences.save();
    }

    /** A small black-and-white PNG, base64 encoded: left half black, right half white. */
    static String base64Png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // For width 24, columns 0 to 11 are black and 12 to 23 are white, so each raster
                // row packs to 0xFF, 0xF0, 0x00.
                bitmap.setPixel(x, y, x < width / 2 ? Color.BLACK : Color.WHITE);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps the encoded string on one line, with no line breaks inside it.
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /** Waits up to ten seconds for a server on the port; servers bind on a thread of their own. */
    static void awaitListening(int port) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // A completed connect means the port accepts, and the probe closes at once.
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException refused) {
                if (System.currentTimeMillis() > end) {
                    fail("no server on port " + port);
                }
                Thread.sleep(50);
            }
        }
    }

    static int indexOf(byte[] data, byte[] part, int from) {
        // Tries each window of the part's length from index from onward. An empty part matches at
        // from whenever from is no greater than data.length.
        for (int i = from; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }

    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps only the low eight bits, so values such as 0xA0 can be written as
            // ints.
            result[i] = (byte) values[i];
        }
        return result;
    }

    /** Stands in for a printer: accepts connections on 127.0.0.1 and keeps every byte received. */
    static final class Printer implements AutoCloseable {
        private final ServerSocket server;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();

        Printer() throws IOException {
            // Port 0 with a backlog of 50, bound to loopback only.
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread thread = new Thread(() -> {
                // Serves one connection at a time until close. Close makes accept throw, the catch
                // ignores it, and the loop then ends.
                while (!server.isClosed()) {
                    try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            // The lock matters because the test thread copies the buffer while
                            // this thread writes to it.
                            synchronized (received) {
                                received.write(buffer, 0, n);
                            }
                        }
                    } catch (IOException ignored) {
                    }
                }
            });
            // As a daemon, the thread cannot keep the JVM alive if a test never closes the
            // printer.
            thread.setDaemon(true);
            thread.start();
        }

        int port() {
            return server.getLocalPort();
        }

        byte[] received() {
            synchronized (received) {
                return received.toByteArray();
            }
        }

        /** Waits until the bytes received hold every part, in this order, and returns them. */
        byte[] await(byte[]... parts) throws InterruptedException {
            long end = System.currentTimeMillis() + 10_000;
            while (System.currentTimeMillis() < end) {
                byte[] data = received();
                int at = 0;
                for (byte[] part : parts) {
                    // at is where the next part's search starts, just past the previous part, and
                    // once a part is missing it stays -1. For example, with an 8-byte part found
                    // at 0, the next part is searched from 8.
                    at = at < 0 ? -1 : indexOf(data, part, at);
                    at = at < 0 ? -1 : at + part.length;
                }
                if (at >= 0) {
                    return data;
                }
                Thread.sleep(50);
            }
            fail("the printer did not get the expected bytes; it got " + Arrays.toString(received()));
            // fail always throws, but the method still needs a return.
            return null;
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }

    /** A POS front end: sends URL-encoded "code;;content" text frames and keeps the replies. */
    static final class Pos extends WebSocketClient {
        final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

        Pos(int port) throws Exception {
            super(new URI("ws://127.0.0.1:" + port));
            // The server binds on its own thread, so TCP must accept before the handshake.
            // connectBlocking then waits up to ten seconds.
            awaitListening(port);
            if (!connectBlocking(10, TimeUnit.SECONDS)) {
                fail("no WebSocket server on port " + port);
            }
        }

        String print(String message) throws Exception {
            // Sends the message and returns the first reply, or null when none comes within ten
            // seconds.
            send(URLEncoder.encode(message, "UTF-8"));
            return reply();
        }

        String reply() throws InterruptedException {
            return replies.poll(10, TimeUnit.SECONDS);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            // Replies arrive on the client's own thread. The queue hands them to reply() in
            // arrival order.
            replies.add(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
