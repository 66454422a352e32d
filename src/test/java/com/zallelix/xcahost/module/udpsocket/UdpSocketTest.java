package com.zallelix.xcahost.module.udpsocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zallelix.xcahost.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UdpSocketTest {
    private final InetAddress local = InetAddress.getLoopbackAddress();

    private static String j(String json) {
        return json.replace('\'', '"');
    }

    private static DatagramPacket receive(DatagramSocket peer) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[100], 100);
        peer.receive(p);
        return p;
    }

    @Test
    public void bindSendReceiveAndClose() throws Exception {
        Page page = new Page();
        int port;
        try (DatagramSocket free = new DatagramSocket(0, local)) {
            port = free.getLocalPort();
        }
        try (DatagramSocket peer = new DatagramSocket(0, local)) {
            peer.setSoTimeout(10000);
            int bind = page.call("udpsocket", "bind", j("{'port':" + port + "}"));
            assertEquals("{\"socketID\":\"" + port + "\"}", page.answer(bind).toString());

            String send = "{'host':'127.0.0.1','port':" + peer.getLocalPort() + ",'socketID':'" + port + "','msg':";
            assertEquals(String.valueOf(port), page.ask("udpsocket", "send", j(send + "'hello'}")).getString("socketID"));
            DatagramPacket got = receive(peer);
            assertEquals("hello", new String(got.getData(), 0, got.getLength()));
            assertEquals(port, got.getPort());

            peer.send(new DatagramPacket("world".getBytes(), 5, got.getSocketAddress()));
            JSONObject reply = page.answer(bind);
            assertEquals("world", reply.getString("msg"));
            assertEquals("127.0.0.1", reply.getString("address"));
            assertEquals(String.valueOf(peer.getLocalPort()), reply.getString("port"));

            page.call("udpsocket", "close", j("{'socketID':'" + port + "'}"));
            Page.sleep(200); // close doesn't wait for the receiving thread to end
            peer.send(new DatagramPacket("late".getBytes(), 4, got.getSocketAddress()));
            assertNull(page.answer(bind, 500));
        }
    }

    @Test
    public void repliesAreTextIdArrayOrHexAndSendWithoutSocketBindsOne() throws Exception {
        Page page = new Page();
        try (DatagramSocket peer = new DatagramSocket(0, local)) {
            peer.setSoTimeout(10000);
            int bind = page.call("udpsocket", "bind", j("{'port':0}"));
            String socketID = page.answer(bind).getString("socketID");
            assertNotEquals("0", socketID);
            String send = "{'host':'127.0.0.1','port':" + peer.getLocalPort() + ",'socketID':'" + socketID + "','msg':";
            page.call("udpsocket", "send", j(send + "'hi'}"));
            DatagramPacket got = receive(peer);

            // after a text send an 11-byte "ID:" datagram comes as its bytes
            byte[] idPacket = "ID:\u0001\u0002\u0003\u0004\u0005\u0006\u0007\u00ff".getBytes("ISO-8859-1");
            peer.send(new DatagramPacket(idPacket, 11, got.getSocketAddress()));
            assertEquals("[73,68,58,1,2,3,4,5,6,7,255]", page.answer(bind).getJSONArray("msg").toString());
            // data that isn't UTF-8 comes as hex; the next text comes as text again
            peer.send(new DatagramPacket(new byte[]{(byte) 0xff, (byte) 0xfe, (byte) 0x80, (byte) 0x81, (byte) 0xc0, (byte) 0xc1}, 6, got.getSocketAddress()));
            assertEquals("fffe8081c0c1", page.answer(bind).getString("msg"));
            peer.send(new DatagramPacket("ok".getBytes(), 2, got.getSocketAddress()));
            assertEquals("ok", page.answer(bind).getString("msg"));

            // after a binary send every reply comes as hex
            page.call("udpsocket", "send", j(send + "[1,2,255]}"));
            got = receive(peer);
            assertArrayEquals(new byte[]{1, 2, (byte) 0xff}, Arrays.copyOf(got.getData(), got.getLength()));
            peer.send(new DatagramPacket("AB".getBytes(), 2, got.getSocketAddress()));
            assertEquals("4142", page.answer(bind).getString("msg"));

            // a second bind of the bound socket is refused
            assertTrue(page.ask("udpsocket", "bind", j("{'socketID':'" + socketID + "'}")).has("error"));
            page.call("udpsocket", "close", j("{'socketID':'" + socketID + "'}"));
            assertTrue(page.ask("udpsocket", "send", j(send + "'x'}")).has("error"));

            // without a socketID, send binds a new socket on a free port and answers its ID
            int id = page.call("udpsocket", "send", j("{'host':'127.0.0.1','port':" + peer.getLocalPort() + ",'msg':'new'}"));
            String newID = page.answer(id).getString("socketID");
            assertEquals(newID, page.answer(id).getString("socketID"));
            assertEquals(Integer.parseInt(newID), receive(peer).getPort());
        }
    }
}
