/*
 * Runs a WebSocket server on a given port, optionally over TLS, and passes each text message with
 * its connection to PosCommandHandler.handle. Opening, closing, errors, start-up and binary frames
 * are only logged.
 */
package tw.com.pelvivo.domain.models;

import android.util.Log;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

/**
 * 類描述 ： 接收前端透過 WebSocket 傳來的 POS 命令
 */
public class AppWebSocketServer extends WebSocketServer {
    private static final String LOG_TAG="AppWebSocketServer";

    public AppWebSocketServer(int port){
        super(new InetSocketAddress(port));
    }

    public AppWebSocketServer( int port, SSLContext sslContext ) {
        super(new InetSocketAddress(port));
        // The factory wraps accepted sockets with the given SSLContext, so clients must connect
        // over TLS (wss).
        setWebSocketFactory( new DefaultSSLWebSocketServerFactory( sslContext ) );
    }

    @Override
    public void onOpen( WebSocket conn, ClientHandshake handshake) {
        Log.d(LOG_TAG, "onOpen()客戶端連線成功："+ conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose( WebSocket conn, int code, String reason, boolean remote ) {
        Log.d(LOG_TAG, "onClose reason:"+ reason+",code:"+code);
    }

    @Override
    public void onMessage( WebSocket conn, String message ) {
        Log.d(LOG_TAG, "onMessage 接收到訊息");
        // The raw text and its connection are passed on as is; nothing here parses or checks the
        // message.
        PosCommandHandler.handle(conn, message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        // Binary frames are logged and then dropped.
        Log.d(LOG_TAG, "onMessage 接收到 ByteBuffer");
    }

    @Override
    public void onError( WebSocket conn, Exception ex ) {
        Log.d(LOG_TAG, "onError");
    }

    @Override
    public void onStart() {
        Log.d(LOG_TAG, "onStart 啟動");
    }
}
