/*
 * Runs a test TCP server on port 20059 as a single shared thread. Each accepted connection is
 * logged and closed at once. The loop continues until stopped is set or accept fails, after which
 * the server channel is closed and cleared.
 */
package app.sockettest;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class SocketTestServer extends Thread {

    public String logTag = "ThreadSocketServerForTest";
    public ServerSocketChannel serverChannel;
    public boolean stopped = false;
    public static byte[] lock = {0};
    public static volatile SocketTestServer instance;

    /**
     * Double-checked locking on lock, with a volatile instance, gives concurrent callers one
     * object; the thread is not started here.
     */
    public static SocketTestServer getInstance(){
        if (instance == null){
            synchronized (lock) {
                if (instance == null) {
                    instance = new SocketTestServer();
                }
            }
        }
        return instance;
    }

    @Override
    public void run(){
        super.run();
        //打开服务器套接字通道
        try {
            serverChannel = ServerSocketChannel.open();
            //进行服务的绑定
            serverChannel.socket().bind(new InetSocketAddress(20059));
        }catch (IOException ex){
            Log.e(logTag, "bind socket port 20059:", ex);
        }

        // If bind failed after open succeeded, the channel exists but is unbound, so accept throws
        // and the loop exits through the break.
        while (serverChannel != null && stopped == false) {
            SocketChannel channel = null;
            try {
                // accept blocks, so setting stopped takes effect only after the next connection
                // arrives or accept fails.
                channel = serverChannel.accept();
                Log.i(logTag, "new connection: " + channel);

            } catch (Exception ex) {
                Log.e(logTag, "accept()", ex);
                break;
            } finally {
                if (channel != null) {
                    try {
                        channel.close();
                    } catch (IOException e) {
                        Log.e(logTag, "close()", e);
                    }
                }
            }
        }

        if (serverChannel != null) {
            try {
                serverChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            serverChannel = null;
        }

        Log.i(logTag, "Test socket server exit.");

    }
}
