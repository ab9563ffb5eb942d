package com.lornevan.source.utils;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.junit.Test;

/** Asking a box over UDP 12025 where to put a file: its "<dir>,<port>" reply. */
public class SendFileMsgToolTest {

    @Test
    public void anImmediateReplyGivesTheBoxsFolderAndPort() throws Exception {
        // The box on another loopback address answers as soon as the request arrives.
        DatagramSocket box = new DatagramSocket(null);
        box.setReuseAddress(true);
        box.bind(new InetSocketAddress("127.0.0.2", 12025));
        new Thread(() -> {
            try {
                DatagramPacket request = new DatagramPacket(new byte[1024], 1024);
                box.receive(request);
                byte[] reply = "/sdcard/recv,9000".getBytes();
                box.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        try {
            SendFileMsgTool.sendSinkOpenFile("send:a.mp4,1", "127.0.0.2", 1);
            assertEquals("/sdcard/recv", SendFileMsgTool.receiveFilePath);
            assertEquals("9000", SendFileMsgTool.receivePort);
        } finally {
            box.close();
        }
    }
}
