package tw.com.pelvivo.domain.models;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Base of every device connection (LanPort, StickerConnect). It holds the address and the open
 * socket with its streams; each subclass opens, writes and closes them its own way.
 */
public abstract class DeviceConnection {
    protected String ip;
    protected int port;
    protected Socket socket;
    protected DataInputStream in;
    protected OutputStream out;
    protected Closeable buffer;
    protected boolean isConnect = false;

    public DeviceConnection() {
    }

    public DeviceConnection(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public abstract boolean connection();

    public abstract void close();

    public abstract boolean send(String command);

    public abstract boolean send(ArrayList<Byte> command);

    public abstract boolean send(byte[] command);
}
