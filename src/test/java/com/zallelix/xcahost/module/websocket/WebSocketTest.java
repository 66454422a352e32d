/*
 * Robolectric tests open WebSockets through the page's "websocket" module against a ServerSocket
 * that plays the server by hand. handshake reads the client's upgrade request and answers it with
 * a chosen status; readFrame and frame/writeFrame encode and decode single frames in the RFC 6455
 * layout. The checks cover the request line and key, masked client frames, unmasked server frames
 * with 7-bit and 16-bit lengths, and several frames sent in one write. They also cover ping and
 * close replies, a refused handshake, a closed port and a missing URL. Each open answers its
 * socketID and later its messages and its close on the same callback id.
 */
package com.zallelix.xcahost.module.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallelix.xcahost.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class WebSocketTest {

    /**
     * Lets tests write JSON with single quotes inside Java strings; it would also change any
     * single quote inside a value.
     */
    private static String j(String json) {
        return json.replace('\'', '"');
    }

    /** reads the upgrade request up to its blank line, checks its key and answers the status */
    private static String handshake(Socket peer, String status) throws Exception {
        StringBuilder request = new StringBuilder();
        // Reads one byte at a time so that no byte after the blank line is consumed; the frames
        // that follow are read from the same stream.
        while (!request.toString().endsWith("\r\n\r\n")) {
            request.append((char) peer.getInputStream().read());
        }
        Matcher key = Pattern.compile("\r\nSec-WebSocket-Key: (\\S+)\r\n").matcher(request);
        assertTrue(request.toString(), key.find());
        // RFC 6455 requires the key to be a base64 encoding of 16 random bytes.
        assertEquals(16, Base64.getDecoder().decode(key.group(1)).length);
        peer.getOutputStream().write(("HTTP/1.1 " + status + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: x\r\n\r\n").getBytes());
        return request.toString();
    }

    /** reads one masked client frame of the opcode and answers its text */
    private static String readFrame(Socket peer, int opcode) throws Exception {
        DataInputStream in = new DataInputStream(peer.getInputStream());
        // The high bit is FIN, so the frame must be a single, unfragmented frame of the expected
        // opcode.
        assertEquals(0x80 | opcode, in.readUnsignedByte());
        int len = in.readUnsignedByte();
        // Frames from the client must have the mask bit set in the second byte.
        assertEquals(0x80, len & 0x80);
        len &= 0x7f;
        // 126 means the real length follows in two bytes, for example 300 for the long text below.
        // The 127 case with an 8-byte length is not handled, so frames must stay under 65536
        // bytes.
        if (len == 126) {
            len = in.readUnsignedShort();
        }
        byte[] mask = new byte[4];
        in.readFully(mask);
        byte[] data = new byte[len];
        in.readFully(data);
        for (int i = 0; i < len; i++) {
            // Unmasks by XORing byte i with mask byte i mod 4.
            data[i] ^= mask[i % 4];
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    private static byte[] frame(int opcode, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // Server frames are sent unmasked with FIN set. The length fits in the second byte up to
        // 125; otherwise 126 is followed by the length as two big-endian bytes, for example 3000
        // becomes 0x0B 0xB8.
        frame.write(data.length < 126 ? new byte[]{(byte) (0x80 | opcode), (byte) data.length}
                : new byte[]{(byte) (0x80 | opcode), 126, (byte) (data.length >> 8), (byte) data.length});
        frame.write(data);
        return frame.toByteArray();
    }

    private static void writeFrame(Socket peer, String text) throws Exception {
        peer.getOutputStream().write(frame(1, text));
    }

    @Test
    public void openSendReceiveAndClose() throws Exception {
        Page page = new Page();
        // Binds to loopback with a backlog of 5, and the 10 s accept timeout below keeps a broken
        // client from hanging the test.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            int id = page.call("websocket", "open", j("{'url':'ws://127.0.0.1:" + server.getLocalPort() + "/chat?token=abc'}"));
            try (Socket peer = server.accept()) {
                String request = handshake(peer, "101 Switching Protocols");
                // The path and query of the ws URL are sent unchanged in the GET line.
                assertTrue(request, request.startsWith("GET /chat?token=abc HTTP/1.1\r\n") && request.contains("Upgrade: websocket\r\n"));
                String socketID = page.answer(id).getString("socketID");

                // é takes two UTF-8 bytes, so the frame length counts bytes, not characters.
                page.call("websocket", "send", j("{'socketID':'" + socketID + "','msg':'hello \u00e9'}"));
                assertEquals("hello \u00e9", readFrame(peer, 1));
                writeFrame(peer, "hi back");
                // Incoming text reaches the page as a "msg" field on the open call's callback.
                assertEquals("{\"msg\":\"hi back\"}", page.answer(id).toString());

                page.call("websocket", "close", j("{'socketID':'" + socketID + "'}"));
                // An empty object on the callback reports the close.
                assertEquals("{}", page.answer(id).toString());
                // -1 shows the client closed its TCP connection after closing the socket.
                assertEquals(-1, peer.getInputStream().read());
            }
        }
    }

    @Test
    public void longFramesPeerCloseAndErrors() throws Exception {
        Page page = new Page();
        // 300 characters is above 125, so frames in both directions need the 2-byte length form.
        String longText = new String(new char[300]).replace('\0', 'w');
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            int id = page.call("websocket", "open", j("{'url':'ws://127.0.0.1:" + server.getLocalPort() + "/'}"));
            try (Socket peer = server.accept()) {
                handshake(peer, "101 Switching Protocols");
                String socketID = page.answer(id).getString("socketID");
                // 126 and a 2-byte length, both ways
                page.call("websocket", "send", j("{'socketID':'" + socketID + "','msg':'" + longText + "'}"));
                assertEquals(longText, readFrame(peer, 1));
                writeFrame(peer, longText);
                assertEquals(longText, page.answer(id).getString("msg"));
            }
            // the peer's close reaches the page, and the socket is gone
            assertEquals("{}", page.answer(id).toString());
            // Sending to socket id '0' at this point must answer an error.
            assertTrue(page.ask("websocket", "send", j("{'socketID':'0','msg':'x'}")).has("error"));

            int closedPort = server.getLocalPort();
            // Closing the server leaves a port where the next connect is refused, which must reach
            // the callback as an error.
            server.close();
            id = page.call("websocket", "open", j("{'url':'ws://127.0.0.1:" + closedPort + "/'}"));
            assertTrue(page.answer(id).has("error"));
        }
        // open without a url fails at once, with the error as the direct answer.
        assertTrue(page.ask("websocket", "open", "{}").has("error"));
    }

    @Test
    public void onlySwitchingProtocolsOpensAndFramesMayShareOrSpanReads() throws Exception {
        Page page = new Page();
        // 3000 bytes is still in the 2-byte length range but is large enough that it may arrive
        // over several reads.
        String longText = new String(new char[3000]).replace('\0', 'w');
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            String url = j("{'url':'ws://127.0.0.1:" + server.getLocalPort() + "'}");
            int refused = page.call("websocket", "open", url);
            try (Socket peer = server.accept()) {
                // Any status other than 101 must end the open with an error.
                handshake(peer, "403 Forbidden");
                assertTrue(page.answer(refused).has("error"));
            }
            int id = page.call("websocket", "open", url);
            try (Socket peer = server.accept()) {
                // Without this timeout, a missing pong or close reply would block readFrame
                // forever.
                peer.setSoTimeout(10000);
                // a URL without a path asks for "/"
                assertTrue(handshake(peer, "101 Switching Protocols").startsWith("GET / HTTP/1.1\r\n"));
                page.answer(id).getString("socketID");
                ByteArrayOutputStream frames = new ByteArrayOutputStream();
                frames.write(frame(1, longText));
                frames.write(frame(1, "a"));
                frames.write(frame(1, "b"));
                // All three frames go out in one write, so the client must split frames that share
                // a read and join a frame that spans reads.
                peer.getOutputStream().write(frames.toByteArray());
                assertEquals(longText, page.answer(id).getString("msg"));
                assertEquals("a", page.answer(id).getString("msg"));
                assertEquals("b", page.answer(id).getString("msg"));
                // a ping gets its pong, a close its close, and neither reaches the page as data
                peer.getOutputStream().write(frame(9, "p"));
                // The pong must echo the ping's payload.
                assertEquals("p", readFrame(peer, 0xA));
                peer.getOutputStream().write(frame(8, ""));
                // The client answers a close frame with a close frame of its own, here with an
                // empty payload.
                assertEquals("", readFrame(peer, 8));
            }
            // The page gets only the empty close object, never the ping or close payloads as
            // messages.
            assertEquals("{}", page.answer(id).toString());
        }
    }
}
