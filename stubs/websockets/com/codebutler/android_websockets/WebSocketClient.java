// Stand-in for the android-websockets library's WebSocketClient: hands on to Java-WebSocket's
// client, one connection per connect(). The listener is called on the connection's own thread.
package com.codebutler.android_websockets;

import android.util.Pair;

import org.java_websocket.enums.ReadyState;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSocketClient {
    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private final URI uri;
    private final Listener listener;
    private final Map<String, String> headers = new HashMap<String, String>();
    private org.java_websocket.client.WebSocketClient connection;

    /**
     * @param extraHeaders header names and values sent with the handshake; may be null
     */
    public WebSocketClient(URI uri, Listener listener, List<Pair<String, String>> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        if (extraHeaders != null) {
            for (Pair<String, String> header : extraHeaders) {
                headers.put(header.first, header.second);
            }
        }
    }

    /**
     * Opens a new connection unless one is open or being opened.
     */
    public synchronized void connect() {
        if (connection != null && (connection.getReadyState() == ReadyState.NOT_YET_CONNECTED
                || connection.getReadyState() == ReadyState.OPEN)) {
            return;
        }
        connection = new Connection(uri, headers);
        connection.connect();
    }

    public synchronized void disconnect() {
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Sends a text frame; without an open connection the listener's onError is told instead.
     */
    public synchronized void send(String message) {
        try {
            if (connection == null) {
                throw new WebsocketNotConnectedException();
            }
            connection.send(message);
        } catch (WebsocketNotConnectedException e) {
            listener.onError(e);
        }
    }

    private class Connection extends org.java_websocket.client.WebSocketClient {
        Connection(URI uri, Map<String, String> headers) {
            super(uri, headers);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            listener.onConnect();
        }

        @Override
        public void onMessage(String message) {
            listener.onMessage(message);
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            listener.onMessage(data);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            listener.onDisconnect(code, reason);
        }

        @Override
        public void onError(Exception ex) {
            listener.onError(ex);
        }
    }
}
