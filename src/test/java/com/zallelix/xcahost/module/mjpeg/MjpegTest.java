/*
 * Tests the mjpeg module against a small HTTP server on the loopback that streams the same frame
 * as multipart/x-mixed-replace. startServer opens the server on a free port before each test and
 * serves each connection on its own thread. serve adds a request's head to ended when its
 * connection fails, and that is how the tests see that close really closed the socket. The tests
 * fetch single frames as files, through a built socket or a URL given directly, and cover Basic
 * auth, frames without Content-Length, a fetch whose file can't be written, and error answers.
 */
package com.zallelix.xcahost.module.mjpeg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallelix.xcahost.Page;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MjpegTest {
    /**
     * 500 bytes: the JPEG start marker at 0-1, the end marker at 498-499, zeros between; each
     * fetched file must equal it byte for byte
     */
    private static final byte[] FRAME = new byte[500];

    static {
        FRAME[0] = (byte) 0xff;
        FRAME[1] = (byte) 0xd8;
        FRAME[498] = (byte) 0xff;
        FRAME[499] = (byte) 0xd9;
    }

    private ServerSocket server;
    private String base;
    /** each request's head, once the server saw its connection end */
    private final BlockingQueue<String> ended = new LinkedBlockingQueue<>();
    /** /held sends its frames once this opens */
    private final CountDownLatch held = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        // port 0 lets the system pick a free port; backlog 10, bound to the loopback only
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        base = "http://127.0.0.1:" + server.getLocalPort();
        // accept loop: closing the server in stopServer makes accept throw, which ends the loop
        // through the empty catch
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                }
            } catch (Exception closed) {
            }
        });
        // a daemon thread, so a leftover accept loop can't keep the JVM running
        t.setDaemon(true);
        t.start();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /** a multipart stream of FRAME every 30 ms; /secret wants Basic auth, /nolength sends no Content-Length */
    private void serve(Socket s) {
        StringBuilder head = new StringBuilder();
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            // reads the request head one byte at a time up to the blank line; no body is read
            while (!head.toString().endsWith("\r\n\r\n")) {
                head.append((char) in.read());
            }
            OutputStream out = socket.getOutputStream();
            // indexOf > 0 works because the path always follows "GET ", never at index 0
            if (head.indexOf("/secret") > 0 && head.indexOf("Authorization:") < 0) {
                out.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                return;
            }
            out.write("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n".getBytes());
            // built once and used in every part; it is empty for /nolength
            String length = head.indexOf("/nolength") > 0 ? "" : "Content-Length: " + FRAME.length + "\r\n";
            if (head.indexOf("/held") > 0) {
                // /held sends its headers at once but holds back the first part until the test
                // counts down held
                held.await();
            }
            // writes a part every 30 ms until the client goes away; the write that fails throws
            // into the catch
            while (true) {
                ByteArrayOutputStream part = new ByteArrayOutputStream();
                part.write(("--frame\r\nContent-Type: image/jpeg\r\n" + length + "\r\n").getBytes());
                part.write(FRAME);
                part.write("\r\n".getBytes());
                out.write(part.toByteArray());
                Thread.sleep(30);
            }
        } catch (Exception e) {
            // only a failed read, write or wait gets here; the 401 reply returns without adding to
            // ended
            ended.add(head.toString());
        }
    }

    /**
     * lets the tests write JSON with single quotes inside Java strings
     */
    private static String j(String json) {
        return json.replace('\'', '"');
    }

    private static byte[] read(JSONObject answer) throws Exception {
        // the answer's file field names a file holding one frame
        return Files.readAllBytes(new File(answer.getString("file")).toPath());
    }

    @Test
    public void buildSocketGetMjpegFileAndClose() throws Exception {
        Page page = new Page();
        String clientID = page.ask("mjpeg", "buildSocket", j("{'url':'" + base + "/cam'}")).getString("clientID");
        JSONObject file = page.ask("mjpeg", "getMjpegFile", j("{'clientID':'" + clientID + "'}"));
        // a fetch through an existing clientID answers no clientID of its own
        assertFalse(file.has("clientID"));
        assertArrayEquals(FRAME, read(file));

        // a new client, with Basic auth
        file = page.ask("mjpeg", "getMjpegFile", j("{'url':'" + base + "/secret','user':'me','password':'pw'}"));
        assertArrayEquals(FRAME, read(file));
        String second = file.getString("clientID");

        page.call("mjpeg", "close", j("{'clientID':'" + second + "'}"));
        // the server only notices the close when its next write fails, so this waits up to 10 s
        String head = ended.poll(10, TimeUnit.SECONDS);
        assertTrue(head, head.startsWith("GET /secret ")
                && head.contains("Authorization: Basic " + Base64.getEncoder().encodeToString("me:pw".getBytes())));
        page.call("mjpeg", "close", j("{'clientID':'" + clientID + "'}"));
        assertTrue(ended.poll(10, TimeUnit.SECONDS).startsWith("GET /cam "));
    }

    @Test
    public void framesWithoutLengthFailedFetchRefusalAndMissingUrl() throws Exception {
        Page page = new Page();
        // no Content-Length: the frame must still come out as exactly 500 bytes
        JSONObject file = page.ask("mjpeg", "getMjpegFile", j("{'url':'" + base + "/nolength'}"));
        assertArrayEquals(FRAME, read(file));
        page.call("mjpeg", "close", j("{'clientID':'" + file.getString("clientID") + "'}"));

        // a fetch that can't write its file fails alone: the socket's next fetch works
        String socket = j("{'clientID':'" + page.ask("mjpeg", "buildSocket", j("{'url':'" + base + "/held'}")).getString("clientID") + "'}");
        // the files already in the cache dir, so the entry that the next fetch creates can be
        // found
        List<File> files = Arrays.asList(page.activity.getCacheDir().listFiles());
        int fetch = page.call("mjpeg", "getMjpegFile", socket);
        // any new entry is the pending fetch's file; swapping it for a directory of the same name
        // makes writing it fail
        for (File f : page.activity.getCacheDir().listFiles()) {
            if (!files.contains(f)) {
                assertTrue(f.delete() && f.mkdir());
            }
        }
        // only now does /held send frames, so the pending fetch meets the directory
        held.countDown();
        assertTrue(page.answer(fetch).has("error"));
        // the same socket's next fetch works with a fresh file
        assertArrayEquals(FRAME, read(page.ask("mjpeg", "getMjpegFile", socket)));
        page.call("mjpeg", "close", socket);

        int id = page.call("mjpeg", "getMjpegFile", j("{'url':'" + base + "/secret'}"));
        // no credentials for /secret: waits up to 40 s for the 401 to turn into this exact error
        assertEquals("{\"error\":\"http response status:401\"}", page.answer(id, 40000).toString());
        // buildSocket without a url is refused
        assertTrue(page.ask("mjpeg", "buildSocket", "{}").has("error"));
    }
}
