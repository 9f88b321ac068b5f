/*
 * Stand-in for the vendor's push-connection SDK (not served by any registry). It carries the IM SDK's
 * request bytes to whatever server is connected (in tests and the example: the in-process IM service
 * stand-in, imservice.ImService) and hands that server's replies and pushes back, one at a time on its own
 * thread, as a network connection would. The app key comes from the system property "jpush.appkey".
 */
package cn.jiguang.api;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class JCoreInterface {

    /** The SDK's end: replies to its requests, and pushes. */
    public interface Receiver {
        void onReply(long requestId, byte[] data);

        void onPush(byte[] data);
    }

    /** The far end: gets each request's bytes. */
    public interface Server {
        void onData(long requestId, byte[] data);
    }

    private static volatile Receiver receiver;
    private static volatile Server server;
    private static final ExecutorService connection = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "jcore-connection");
            thread.setDaemon(true);
            return thread;
        }
    });

    private JCoreInterface() {
    }

    public static String getAppKey() {
        return System.getProperty("jpush.appkey");
    }

    public static void setReceiver(Receiver sdk) {
        receiver = sdk;
    }

    /** Connects a server; null disconnects. */
    public static void connect(Server far) {
        server = far;
    }

    /** Sends a request's bytes; gives null when sent, else why it was not. */
    public static String sendData(final long requestId, final byte[] data) {
        final Server far = server;
        if (far == null) {
            return "not connected";
        }
        connection.execute(new Runnable() {
            @Override
            public void run() {
                far.onData(requestId, data);
            }
        });
        return null;
    }

    /** The server answers a request. */
    public static void reply(final long requestId, final byte[] data) {
        connection.execute(new Runnable() {
            @Override
            public void run() {
                Receiver sdk = receiver;
                if (sdk != null) {
                    sdk.onReply(requestId, data);
                }
            }
        });
    }

    /** The server pushes a notice. */
    public static void push(final byte[] data) {
        connection.execute(new Runnable() {
            @Override
            public void run() {
                Receiver sdk = receiver;
                if (sdk != null) {
                    sdk.onPush(data);
                }
            }
        });
    }
}
