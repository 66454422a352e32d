/*
 * Robolectric tests drive the "camview" module through a Page. They add webcam views for each
 * source kind (jpeg, mjpeg, jpegPath, jpegPage, hls) and check each view's class, layout,
 * visibility, HTTP requests and drawing. Camera serves those requests from a local socket on its
 * own threads and records each request's path and Authorization header. The tests poll these
 * records, and the log lines matched by logs, through waitFor, which runs page.idle so queued
 * main-thread work gets done. start builds a fresh camera and page and clears the log before each
 * test. stop removes all views before closing the server so that no fetching thread keeps
 * requesting from it.
 */
package com.zallelix.xcahost.webcamview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.zallelix.xcahost.Page;
import com.zallelix.xcahost.R;
import com.zallelix.xcahost.webcamview.hls.XCHlsCamView;
import com.zallelix.xcahost.webcamview.jpeg.XCJpegCamView;
import com.zallelix.xcahost.webcamview.jpeg.XCJpegPageCamView;
import com.zallelix.xcahost.webcamview.jpeg.XCJpegPathCamView;
import com.zallelix.xcahost.webcamview.mjpeg.XCMjpegCamView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi") // density 2: the activity hands it on as the handler's global scale
public class XCWebCamViewHandlerTest {
    private Camera cam;
    private Page page;
    private RelativeLayout main;

    @Before
    public void start() throws Exception {
        cam = new Camera();
        page = new Page();
        main = page.activity.findViewById(R.id.main_view);
        ShadowLog.clear();
    }

    @After
    public void stop() throws Exception {
        // Removing the views first keeps their threads from reaching a closed server and logging
        // errors into the next test.
        page.call("camview", "removeAll", "{}"); // ends the views' fetching threads
        cam.server.close();
    }

    @Test
    public void addsAJpegCameraInPlaceAndFetchesItsImages() throws Exception {
        // The width, height and margins are multiplied by the density of 2, and the width and
        // height also by scale. So 100x50 at scale 1.5 becomes 300x150 px, and left 10 and top 20
        // become margins of 20 and 40.
        JSONObject answer = page.ask("camview", "add", "{\"left\":10,\"top\":20,\"width\":100,"
                + "\"height\":50,\"scale\":1.5,\"jpeg\":\"" + cam.url("/a.jpg") + "\",\"username\":\"user\",\"password\":\"pass\"}");
        assertEquals(1, answer.getInt("viewId"));
        // add answers viewId and close together in one answer, so ask can return it directly.
        assertEquals(1, answer.getInt("close"));
        View view = last();
        assertTrue(view instanceof XCJpegCamView);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals("300x150 at 20,40", lp.width + "x" + lp.height + " at " + lp.leftMargin + "," + lp.topMargin);
        assertEquals(View.GONE, view.getVisibility()); // under the splash

        // Three or more requests show that the jpeg view keeps fetching, and each fetch carries
        // the Basic credentials.
        waitFor(() -> cam.auths("/a.jpg").size() >= 3);
        for (String auth : cam.auths("/a.jpg")) {
            assertEquals(basic("user:pass"), auth);
        }
    }

    @Test
    public void eachSourceLeadsToItsCamera() throws Exception {
        String size = "{\"width\":40,\"height\":30,";
        // a zero size adds nothing and answers nothing; no valid source is an error
        int none = page.call("camview", "add", "{\"width\":0,\"height\":30,\"jpeg\":\"" + cam.url("/z.jpg") + "\"}");
        // Neither an answer within 300 ms nor a new child appears for a zero width.
        assertNull(page.answer(none, 300));
        assertEquals(2, main.getChildCount()); // web_view and splash_view only
        // The string "null" and an empty string both count as no source, so this add has none and
        // fails.
        JSONObject invalid = page.ask("camview", "add", size + "\"mjpeg\":\"null\",\"jpeg\":\"\"}");
        assertEquals("videoinfo invalid", invalid.getString("error"));
        assertEquals(1, invalid.getInt("close"));

        // Hiding the start screen lets the following views become visible.
        page.call("system", "hideStartscreen", "{}");
        assertEquals(1, page.ask("camview", "add", size + "\"mjpeg\":\"" + cam.url("/s.mjpg") + "\"}").getInt("viewId"));
        assertTrue(last() instanceof XCMjpegCamView);
        assertEquals(View.VISIBLE, last().getVisibility());
        // one request, its two multipart frames read one by one and handed to the render thread
        waitFor(() -> logs("XCMjpegCamView", "receive image ").size() >= 2);
        // The stream is read over one connection and not requested again while its two frames
        // arrive.
        assertEquals(1, cam.auths("/s.mjpg").size());
        // the render thread decodes each; Robolectric's surface holder lends it no canvas to draw on
        waitFor(() -> !logs("RenderThread", "Error while drawing canvas").isEmpty());
        // Both frames of this stream are valid JPEGs, so no decode error may be logged.
        assertTrue(logs("XCMjpegCamView", "decode cam image error").isEmpty());

        // "NULL" counts as absent: the path source after it wins
        assertEquals(2, page.ask("camview", "add", size + "\"mjpeg\":\"NULL\",\"jpegPath\":\"" + cam.url("/cam/p.txt") + "\"}").getInt("viewId"));
        assertEquals(XCJpegPathCamView.class, last().getClass());
        // The .txt body holds a path relative to its own directory, so the view fetches
        // /cam/img/shot.jpg, and at least twice.
        waitFor(() -> cam.auths("/cam/img/shot.jpg").size() >= 2);
        assertEquals(3, page.ask("camview", "add", size + "\"jpegPage\":\"" + cam.url("/cam/page.html") + "\"}").getInt("viewId"));
        assertEquals(XCJpegPageCamView.class, last().getClass());
        // The img src "snap.jpg" in the page resolves to /cam/snap.jpg.
        waitFor(() -> cam.auths("/cam/snap.jpg").size() >= 2);

        // HLS: the VideoView gets the URL and, with a username, the credentials
        assertEquals(4, page.ask("camview", "add", size + "\"hls\":\"" + cam.url("/live.m3u8") + "\",\"username\":\"u\",\"password\":\"p\"}").getInt("viewId"));
        VideoView video = (VideoView) ((XCHlsCamView) last()).getChildAt(0);
        // The cast to Object selects String.valueOf(Object), so a null field reads as "null" and
        // any other value as its text.
        assertEquals(cam.url("/live.m3u8"), String.valueOf((Object) ReflectionHelpers.getField(video, "mUri")));
        assertEquals(Collections.singletonMap("Authorization", basic("u:p")), ReflectionHelpers.getField(video, "mHeaders"));
        // "scop_error" shows the login button, which asks the page to log in
        page.ask("camview", "add", size + "\"hls\":\"scop_error\"}");
        XCHlsCamView login = (XCHlsCamView) last();
        // The button is shown by main-thread work, which idle runs before the check.
        page.idle();
        assertEquals(View.VISIBLE, login.getLoginBtn().getVisibility());
        assertNull(ReflectionHelpers.getField(login.getChildAt(0), "mUri"));
        login.getLoginBtn().performClick();
        page.idle();
        // The click makes the page load a javascript: URL, and the last URL recorded by the page
        // must call loginWelcomeCam.
        assertTrue(page.urls.get(page.urls.size() - 1).startsWith("javascript:")
                && page.urls.get(page.urls.size() - 1).contains("window.RemoteController.loginWelcomeCam()"));
    }

    @Test
    public void answersDigestChallengesWithACountingNonce() throws Exception {
        // jpeg with the credentials in the URL: Basic first, then the digest answer, then nc 2, 3...
        page.ask("camview", "add", "{\"width\":40,\"height\":30,\"jpeg\":\"" + cam.url("/digest/d.jpg").replace("//", "//u:p@") + "\"}");
        // Four requests are one Basic and three digest answers, one per repeated fetch with the
        // same nonce.
        waitFor(() -> cam.auths("/digest/d.jpg").size() >= 4);
        List<String> auths = cam.auths("/digest/d.jpg");
        assertEquals(basic("u:p"), auths.get(0));
        // ncs also checks each response hash, so this proves the nonce count rises 1, 2, 3 on
        // valid answers.
        assertEquals("[00000001, 00000002, 00000003]", cam.ncs("/digest/d.jpg", auths.subList(1, 4)).toString());

        // mjpeg: the digest answer opens the stream; when it ends, the new stream carries nc 2
        page.ask("camview", "add", "{\"width\":40,\"height\":30,\"mjpeg\":\"" + cam.url("/digest/d.mjpg") + "\",\"username\":\"u\",\"password\":\"p\"}");
        // The server closes the stream after two frames, so the third request is the reconnect,
        // which must reuse the nonce with nc 2.
        waitFor(() -> cam.auths("/digest/d.mjpg").size() >= 3);
        auths = cam.auths("/digest/d.mjpg");
        assertEquals(basic("u:p"), auths.get(0));
        assertEquals("[00000001, 00000002]", cam.ncs("/digest/d.mjpg", auths.subList(1, 3)).toString());

        // a second 401, to a right digest answer, is an error: no loop of answers
        page.ask("camview", "add", "{\"width\":40,\"height\":30,\"jpeg\":\"" + cam.url("/digest/refuse.jpg") + "\",\"username\":\"u\",\"password\":\"p\"}");
        waitFor(() -> !logs("XCJpegCamView", "receive image error").isEmpty());
        // The pause gives any further request time to be recorded before the count is checked.
        Page.sleep(300);
        auths = cam.auths("/digest/refuse.jpg");
        // Exactly one Basic and one digest attempt: the second 401 is not answered again.
        assertEquals(2, auths.size());
        assertEquals("[00000001]", cam.ncs("/digest/refuse.jpg", auths.subList(1, 2)).toString());
        assertEquals("http response status 401", logs("XCJpegCamView", "receive image error").get(0).throwable.getMessage());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the device's decoder: no image, no bitmap
    public void drawsOnAfterABadFrameAndKeepsTheImageRatio() throws Exception {
        page.call("system", "hideStartscreen", "{}");
        // the stream's first frame is no image: the render thread skips it and draws the next
        page.ask("camview", "add", "{\"width\":40,\"height\":30,\"mjpeg\":\"" + cam.url("/bad.mjpg") + "\"}");
        // The bad first frame is logged as a decode error, and the render thread then still
        // reaches the second, valid frame.
        waitFor(() -> !logs("XCMjpegCamView", "decode cam image error").isEmpty());
        waitFor(() -> !logs("RenderThread", "Error while drawing canvas").isEmpty());

        // keepRatio: the 8x8 px image, as wide as the 8x16 px view, is drawn 8x8 in its middle
        page.ask("camview", "add", "{\"width\":4,\"height\":8,\"keepRatio\":true,\"jpeg\":\"" + cam.url("/r.jpg") + "\"}");
        View view = last();
        // Waits for layout to give the view its full pixel height before drawing is captured.
        waitFor(() -> view.getHeight() == 16);
        List<RectF> drawn = new CopyOnWriteArrayList<>();
        // Records the pixel rectangle each drawBitmap overload would fill, whether the view places
        // the image by matrix or by destination rectangle.
        Canvas canvas = new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                matrix.mapRect(r);
                drawn.add(r);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                drawn.add(new RectF(dst));
            }
        };
        // Replaces the view's private holder with a proxy whose lockCanvas returns the recording
        // canvas. Every other SurfaceHolder method returns null, which is enough for the render
        // thread to draw into it.
        ReflectionHelpers.setField(view, "holder", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("lockCanvas") ? canvas : null));
        waitFor(() -> !drawn.isEmpty());
        // The rectangle 0,4 to 8,12 is the centered 8x8 image from the worked numbers above.
        assertEquals(new RectF(0, 4, 8, 12), drawn.get(0));
    }

    @Test
    public void hidesShowsRemovesAndUpdatesTheWelcomeUrl() throws Exception {
        page.call("system", "hideStartscreen", "{}");
        String size = "{\"width\":40,\"height\":30,";
        page.ask("camview", "add", size + "\"id\":\"a\",\"jpeg\":\"" + cam.url("/a.jpg") + "\"}");
        View a = last();
        page.ask("camview", "add", size + "\"id\":\"b\",\"jpeg\":\"" + cam.url("/b.jpg") + "\"}");
        View b = last();
        int hlsId = page.ask("camview", "add", size + "\"hls\":\"" + cam.url("/one.m3u8") + "\"}").getInt("viewId");
        View hls = last();

        // hide stops the fetching, show starts it again
        page.call("camview", "hide", "{\"id\":\"a\"}");
        page.idle();
        assertEquals(View.GONE, a.getVisibility());
        assertEquals(View.VISIBLE, b.getVisibility());
        // The first pause lets a fetch already in progress finish. The second must then see no new
        // request while the view is hidden.
        Page.sleep(200);
        int seen = cam.auths("/a.jpg").size();
        Page.sleep(300);
        assertEquals(seen, cam.auths("/a.jpg").size());
        page.call("camview", "show", "{\"id\":\"a\"}");
        page.idle();
        assertEquals(View.VISIBLE, a.getVisibility());
        // More than two new requests show that fetching restarted after show.
        waitFor(() -> cam.auths("/a.jpg").size() > seen + 2);

        page.call("camview", "hideAll", "{}");
        page.idle();
        // 8 is View.GONE and 0 is View.VISIBLE, and hideAll and showAll reach the HLS view as well
        // as the jpeg views.
        assertEquals("8 8 8", a.getVisibility() + " " + b.getVisibility() + " " + hls.getVisibility());
        page.call("camview", "showAll", "{}");
        page.idle();
        assertEquals("0 0 0", a.getVisibility() + " " + b.getVisibility() + " " + hls.getVisibility());

        // only the HLS view, by its viewId, takes the new URL
        VideoView video = (VideoView) ((XCHlsCamView) hls).getChildAt(0);
        page.call("camview", "updateWelcomeUrl", "{\"viewId\":" + hlsId + ",\"hls\":\"" + cam.url("/two.m3u8") + "\"}");
        // hlsId - 1 is the viewId of jpeg view b, added just before, so this URL must not reach
        // the HLS video.
        page.call("camview", "updateWelcomeUrl", "{\"viewId\":" + (hlsId - 1) + ",\"hls\":\"" + cam.url("/x.m3u8") + "\"}");
        page.idle();
        assertEquals(cam.url("/two.m3u8"), String.valueOf((Object) ReflectionHelpers.getField(video, "mUri")));

        page.call("camview", "remove", "{\"id\":\"a\"}");
        page.idle();
        // remove by id detaches only view a.
        assertEquals(null, a.getParent());
        assertEquals(main, b.getParent());
        page.call("camview", "removeAll", "{}");
        page.idle();
        // Only web_view and splash_view remain after removeAll.
        assertEquals(2, main.getChildCount());
        Page.sleep(200);
        // As with hide, the first pause lets the last fetch finish, and no request for b may
        // follow.
        int after = cam.auths("/b.jpg").size();
        Page.sleep(300);
        assertEquals(after, cam.auths("/b.jpg").size());
    }

    /**
     * Views are added at the end of the main layout, so the last child is the most recently added
     * view.
     */
    private View last() {
        return main.getChildAt(main.getChildCount() - 1);
    }

    private static String basic(String userPass) {
        return "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes(StandardCharsets.UTF_8));
    }

    private static List<ShadowLog.LogItem> logs(String tag, String msg) {
        // Matches by message prefix, since messages such as "receive image " continue with varying
        // text.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.startsWith(msg)).collect(Collectors.toList());
    }

    private void waitFor(BooleanSupplier done) {
        // Polls every 20 ms for up to 10 s and fails with "timed out" if the condition stays
        // false.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Page.sleep(20)) {
            // Runs the main looper's pending work on each pass, so conditions that depend on
            // posted UI updates can become true.
            page.idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /**
     * A local HTTP camera written on a plain socket, as cameras send their headers (WWW-Authenticate).
     * .jpg is an image, .mjpg a stream of two frames (/bad*: the first no image), .txt an image's path,
     * .html a page with an image;
     * under /digest/ it asks for RFC 2617 Digest (MD5, qop=auth) as u:p, and /digest/refuse* refuses all.
     */
    static class Camera {
        static final String NONCE = "dcd98b7102dd2f0e8b11d0f600bfb0c093";
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        /**
         * Each entry is a path and its Authorization header, or null when none was sent; a
         * synchronized list lets the per-connection threads add to it.
         */
        final List<String[]> requests = Collections.synchronizedList(new ArrayList<>());
        final byte[] jpeg;

        Camera() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
            jpeg = out.toByteArray();
            // One thread accepts connections and hands each to its own thread. Closing the server
            // makes accept throw, which ends the loop.
            new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        new Thread(() -> serve(socket)).start();
                    }
                } catch (IOException closed) {
                }
            }).start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getLocalPort() + path;
        }

        /** the Authorization header of each request for the path, in order */
        List<String> auths(String path) {
            List<String> auths = new ArrayList<>();
            // A synchronized list must still be locked by hand while it is iterated, or concurrent
            // adds can break the loop.
            synchronized (requests) {
                for (String[] r : requests) {
                    if (r[0].equals(path)) {
                        auths.add(r[1]);
                    }
                }
            }
            return auths;
        }

        /** the nc of each digest answer, checked against RFC 2617 */
        List<String> ncs(String path, List<String> auths) throws Exception {
            List<String> ncs = new ArrayList<>();
            for (String auth : auths) {
                Map<String, String> p = digest(auth);
                // HA1 is md5(user:realm:password), HA2 is md5(method:uri), and the response is
                // md5(HA1:nonce:nc:cnonce:qop:HA2), as RFC 2617 defines for qop=auth.
                String ha1 = md5("u:cam:p");
                String ha2 = md5("GET:" + path);
                // Compares all fields in one string, so a failure shows the whole header; a Basic
                // header parses to an empty map and fails here too.
                assertEquals(auth, "u cam " + NONCE + " " + path + " op auth "
                                + md5(ha1 + ":" + NONCE + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2),
                        p.get("username") + " " + p.get("realm") + " " + p.get("nonce") + " " + p.get("uri") + " "
                                + p.get("opaque") + " " + p.get("qop") + " " + p.get("response"));
                ncs.add(p.get("nc"));
            }
            return ncs;
        }

        private static Map<String, String> digest(String auth) {
            Map<String, String> p = new HashMap<>();
            if (auth != null && auth.startsWith("Digest ")) {
                // Each parameter is key=value, with the value either in double quotes or running
                // up to the next comma or whitespace.
                Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(auth);
                while (m.find()) {
                    p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
                }
            }
            return p;
        }

        private static String md5(String s) throws Exception {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            // %032x pads the hash with leading zeros to 32 hex digits, which BigInteger alone
            // would drop.
            return String.format("%032x", new BigInteger(1, d));
        }

        private void serve(Socket socket) {
            try (Socket s = socket) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                // The second token of the request line is the path, for example /a.jpg from "GET
                // /a.jpg HTTP/1.1".
                String path = in.readLine().split(" ")[1];
                String auth = null;
                for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                    if (line.toLowerCase().startsWith("authorization:")) {
                        // "authorization:" is 14 characters long, and the header name is matched
                        // in any case.
                        auth = line.substring(14).trim();
                    }
                }
                requests.add(new String[]{path, auth});
                OutputStream out = s.getOutputStream();
                // The short delay spaces out the requests of the repeating jpeg views.
                Thread.sleep(20);
                boolean refused = path.startsWith("/digest/");
                // A /digest/ path is served only when its header passes the full digest check;
                // anything else, including the first Basic request, gets the challenge. Paths
                // containing "refuse" get the challenge every time.
                if (refused && !path.contains("refuse")) {
                    try {
                        ncs(path, Collections.singletonList(auth));
                        refused = false;
                    } catch (AssertionError wrong) {
                    }
                }
                if (refused) {
                    out.write(("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"cam\", qop=\"auth\", nonce=\""
                            + NONCE + "\", opaque=\"op\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                } else if (path.endsWith(".mjpg")) {
                    // HTTP/1.0 with no Content-Length: the stream ends only when the socket closes
                    // after the second frame.
                    out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=f\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    for (int i = 0; i < 2; i++) {
                        // Under /bad, the first frame is a four-byte body that cannot be decoded
                        // as an image, while the second is the valid JPEG.
                        byte[] frame = i == 0 && path.startsWith("/bad") ? new byte[]{-1, -40, 'n', 'o'} : jpeg;
                        out.write(("--f\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        out.write(frame);
                        out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                        out.flush();
                        Thread.sleep(50);
                    }
                } else {
                    // .jpg gets the 8x8 JPEG, .html a page whose img src is relative, and any
                    // other path the relative image path with surrounding whitespace.
                    byte[] body = path.endsWith(".jpg") ? jpeg : (path.endsWith(".html")
                            ? "<html><body><p>cam</p><img alt=\"cam\" src=\"snap.jpg\"></body></html>" : " img/shot.jpg\n")
                            .getBytes(StandardCharsets.ISO_8859_1);
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.write(body);
                }
            } catch (Exception closed) {
            }
        }
    }
}
