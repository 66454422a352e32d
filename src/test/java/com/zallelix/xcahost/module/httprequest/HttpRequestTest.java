/*
 * Robolectric tests for the httprequest module against a real JDK HttpServer on a loopback port,
 * started before each test and stopped after. serve answers by path (a redirect, a 404, a slow
 * reply, an echo, or a body naming the path and the received byte count) and records each request
 * line in seen. Tests read seen to check exactly how the URL reached the wire. They call the
 * bridge through Page and compare its JSON answers with what serve produced.
 */
package com.zallelix.xcahost.module.httprequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zallelix.xcahost.Page;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private HttpServer server;
    private String base;
    /** "METHOD raw-path?raw-query" of each request */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, which base then reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread pool lets a request run while /slow is still sleeping on another thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        byte[] in = ex.getRequestBody().readAllBytes();
        // Handlers run on pool threads while the test thread reads seen, so adds are guarded by
        // its lock.
        synchronized (seen) {
            seen.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        }
        int status = 200;
        byte[] out;
        if (path.equals("/moved")) {
            ex.getResponseHeaders().add("Location", base + "/file");
            status = 302;
            out = new byte[0];
        } else if (path.equals("/missing")) {
            status = 404;
            out = "nope".getBytes();
        } else if (path.equals("/slow")) {
            // Sleeps far past the 300 ms timeout the test sets, so the client gives up first.
            Page.sleep(2000);
            out = new byte[0];
        } else if (path.startsWith("/echo")) {
            // method, the Authorization and X-Test headers, then the body's bytes in hex
            StringBuilder sb = new StringBuilder(ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("Authorization")
                    + "|" + ex.getRequestHeaders().getFirst("X-Test") + "|");
            for (byte b : in) {
                sb.append(String.format("%02x", b));
            }
            out = sb.toString().getBytes();
        } else {
            out = ("body of " + path + " " + in.length).getBytes();
        }
        ex.getResponseHeaders().add("X-Reply", "yes");
        // For HttpExchange, -1 means no body, while 0 would mean a chunked body of unknown length.
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * Turns single quotes into double quotes so the JSON in the tests needs no escaping.
     */
    private static String j(String json) {
        return json.replace('\'', '"');
    }

    @Test
    public void getPostPutDeleteAnswerTheServersReply() throws Exception {
        Page page = new Page();
        // The header the echo must show when user me and password pw are given: Basic plus the
        // Base64 of "me:pw".
        String basic = "Basic " + Base64.getEncoder().encodeToString("me:pw".getBytes());
        JSONObject get = page.ask("httprequest", "get", j("{'url':'" + base + "/echo','headers':{'X-Test':'a'},'user':'me','password':'pw'}"));
        assertEquals("GET|" + basic + "|a|", get.getString("data"));
        assertEquals(200, get.getInt("status"));
        assertEquals("yes", get.getJSONObject("headers").getString("X-reply"));
        assertEquals(1, get.getInt("close"));

        // Without an encoding the body is sent as UTF-8: é becomes c3a9. With ISO-8859-1 the same
        // character is the single byte e9.
        JSONObject post = page.ask("httprequest", "post", j("{'url':'" + base + "/echo','data':'\u00e9'}"));
        assertEquals("POST|null|null|c3a9", post.getString("data"));
        JSONObject put = page.ask("httprequest", "put", j("{'url':'" + base + "/echo','data':'\u00e9','encoding':'ISO-8859-1'}"));
        assertEquals("PUT|null|null|e9", put.getString("data"));
        assertEquals("DELETE|null|null|", page.ask("httprequest", "delete", j("{'url':'" + base + "/echo'}")).getString("data"));
    }

    @Test
    public void statusTimeoutRedirectAndRefusedAnswers() throws Exception {
        Page page = new Page();
        JSONObject missing = page.ask("httprequest", "get", j("{'url':'" + base + "/missing'}"));
        assertEquals(404, missing.getInt("status"));
        assertEquals("nope", missing.getString("data"));
        assertEquals(1, missing.getInt("close"));

        // the page's timeout is the read timeout; the answer is only the close
        assertEquals("{\"close\":1}", page.ask("httprequest", "get", j("{'url':'" + base + "/slow','timeout':300}")).toString());

        // With allowRedirect false the 302 itself is the answer; by default the client follows
        // Location to /file, whose empty request body gives "body of /file 0".
        assertEquals(302, page.ask("httprequest", "get", j("{'url':'" + base + "/moved','allowRedirect':false}")).getInt("status"));
        assertEquals("body of /file 0", page.ask("httprequest", "get", j("{'url':'" + base + "/moved'}")).getString("data"));

        int closedPort;
        // Binds a free port and closes the socket again, leaving a port where nothing listens, so
        // the post is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        assertEquals("{\"close\":1}", page.ask("httprequest", "post", j("{'url':'http://127.0.0.1:" + closedPort + "/','data':'x'}")).toString());
    }

    @Test
    public void getFileSavesTheBodyAndPostFileStreamsTheFile() throws Exception {
        Page page = new Page();
        // a space and a non-ASCII char reach the server escaped once, in path and query
        JSONObject got = page.ask("httprequest", "getFile", j("{'url':'" + base + "/a b/\u00fc?q=x y&k=%C3%A4'}"));
        assertEquals("body of /a%20b/%C3%BC 0", new String(Files.readAllBytes(new File(got.getString("file")).toPath()), StandardCharsets.UTF_8));
        assertEquals("GET /a%20b/%C3%BC?q=x%20y&k=%C3%A4", seen.get(0));

        // getFile follows a redirect; getFileUriEncoded sends the URL as given
        got = page.ask("httprequest", "getFile", j("{'url':'" + base + "/moved'}"));
        assertEquals("body of /file 0", new String(Files.readAllBytes(new File(got.getString("file")).toPath())));
        page.ask("httprequest", "getFileUriEncoded", j("{'url':'" + base + "/c%20d'}"));
        // getFileUriEncoded sends the given %20 unchanged.
        assertEquals("GET /c%20d", seen.get(seen.size() - 1));
        JSONObject missing = page.ask("httprequest", "getFile", j("{'url':'" + base + "/missing'}"));
        assertEquals(404, missing.getInt("status"));
        assertFalse(missing.has("file"));

        File upload = new File(page.activity.getCacheDir(), "upload.bin");
        // 3000 zero bytes; the server echoes the count it received, so "body of /up 3000" shows
        // the whole file was streamed.
        Files.write(upload.toPath(), new byte[3000]);
        // postFile answers one callback ID three times: first the status and headers, then the
        // data, then end with close. answer(id) takes them in arrival order.
        int id = page.call("httprequest", "postFile", j("{'url':'" + base + "/up','file':'" + upload.getPath() + "'}"));
        JSONObject status = page.answer(id);
        assertEquals(200, status.getInt("status"));
        assertEquals("yes", status.getJSONObject("headers").getString("X-reply"));
        assertEquals("body of /up 3000", page.answer(id).getString("data"));
        JSONObject end = page.answer(id);
        assertTrue(end.getBoolean("end"));
        assertEquals(1, end.getInt("close"));
    }
}
