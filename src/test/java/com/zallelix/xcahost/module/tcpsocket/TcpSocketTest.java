/*
 * Tests the tcpsocket module against a loopback ServerSocket that plays the peer. connect is
 * answered first with a socketID. Under the same call id it is then answered with each chunk of
 * received data, and with an empty object when the socket ends. write turns msg into bytes by
 * encoding, and the peer reads those bytes back exactly; the last test also checks the error
 * answers.
 */
package com.zallelix.xcahost.module.tcpsocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallelix.xcahost.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class TcpSocketTest {

    /**
     * lets the tests write JSON with single quotes inside Java strings
     */
    private static String j(String json) {
        return json.replace('\'', '"');
    }

    /**
     * blocks until exactly n bytes have come from the module
     */
    private static byte[] read(Socket peer, int n) throws Exception {
        byte[] b = new byte[n];
        new DataInputStream(peer.getInputStream()).readFully(b);
        return b;
    }

    @Test
    public void connectWriteReceiveAndEnd() throws Exception {
        Page page = new Page();
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // accept gives up after 10 s instead of hanging if connect never gets through
            server.setSoTimeout(10000);
            int id = page.call("tcpsocket", "connect", j("{'host':'127.0.0.1','port':" + server.getLocalPort() + ",'timeout':60000}"));
            Socket peer = server.accept();
            // the first answer to connect holds the new socket's id
            String socketID = page.answer(id).getString("socketID");

            page.call("tcpsocket", "write", j("{'socketID':'" + socketID + "','msg':'h\u00e9'}"));
            // default encoding is UTF-8, so é becomes 0xc3 0xa9
            assertArrayEquals(new byte[]{'h', (byte) 0xc3, (byte) 0xa9}, read(peer, 3));
            // hex: each pair of digits becomes one byte
            page.call("tcpsocket", "write", j("{'socketID':'" + socketID + "','encoding':'hex','msg':'00ff10'}"));
            assertArrayEquals(new byte[]{0, (byte) 0xff, 0x10}, read(peer, 3));
            // binary: a JSON array of byte values, with 255 sent as 0xff
            page.call("tcpsocket", "write", j("{'socketID':'" + socketID + "','encoding':'binary','msg':[1,2,255]}"));
            assertArrayEquals(new byte[]{1, 2, (byte) 0xff}, read(peer, 3));

            peer.getOutputStream().write("ok \u00e9".getBytes("UTF-8"));
            // data from the peer answers the connect call, decoded as UTF-8
            assertEquals("ok \u00e9", page.answer(id).getString("msg"));

            page.call("tcpsocket", "end", j("{'socketID':'" + socketID + "'}"));
            // end answers connect once more, with an empty object
            assertEquals("{}", page.answer(id).toString());
            // the peer reads end of stream, so end closed the connection
            assertEquals(-1, peer.getInputStream().read());
            peer.close();
        }
    }

    @Test
    public void dataComesInTheSocketsEncodingAndFaultsAnswerErrors() throws Exception {
        Page page = new Page();
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            // each case pairs a socket encoding with how the bytes ab 01 must come back
            for (String[] c : new String[][]{{"hex", "\"ab01\""}, {"binary", "[171,1]"}}) {
                int id = page.call("tcpsocket", "connect", j("{'host':'127.0.0.1','port':" + server.getLocalPort() + ",'encoding':'" + c[0] + "'}"));
                try (Socket peer = server.accept()) {
                    // reads and drops the first answer, the socketID
                    page.answer(id);
                    peer.getOutputStream().write(new byte[]{(byte) 0xab, 1});
                    assertEquals("{\"msg\":" + c[1] + "}", page.answer(id).toString());
                }
                // the peer's close ends the socket too
                assertEquals("{}", page.answer(id).toString());
            }
            int closedPort = server.getLocalPort();
            server.close();
            // nothing listens on the closed port, so connect answers an error
            int id = page.call("tcpsocket", "connect", j("{'host':'127.0.0.1','port':" + closedPort + "}"));
            assertTrue(page.answer(id).has("error"));
        }
        // argument checks answer at once, without a connection
        assertEquals("host is empty", page.ask("tcpsocket", "connect", j("{'host':'','port':1}")).getString("error"));
        assertEquals("port invalid", page.ask("tcpsocket", "connect", j("{'host':'127.0.0.1','port':0}")).getString("error"));
        // a socketID that was never issued
        assertEquals("no tcpsocket with id 99", page.ask("tcpsocket", "write", j("{'socketID':'99','msg':'x'}")).getString("error"));
    }
}
