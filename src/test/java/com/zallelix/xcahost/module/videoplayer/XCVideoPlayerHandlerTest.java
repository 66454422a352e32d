/*
 * Robolectric tests drive the "videoplayer" module through a Page: each call returns the id of a
 * callback, and page.answer reads that callback's next JSON answer. The first test opens a player,
 * starts the MP4, HLS and FLV streams against a local socket that never replies, then closes the
 * player and checks that its view leaves the layout. The second checks that player ids keep
 * counting up after a close and that each close answers only its own player's callback. The third
 * checks the errors for RTSP and for unknown ids, and that the state drawables exist.
 */
package com.zallelix.xcahost.module.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.ui.PlayerView;
import com.zallelix.xcahost.Page;
import com.zallelix.xcahost.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class XCVideoPlayerHandlerTest {

    @Test
    public void playerOpensPlaysAndCloses() throws Exception {
        // a local peer that takes connections and never answers: the streams stay loading
        try (ServerSocket peer = new ServerSocket(0)) {
            String url = "http://127.0.0.1:" + peer.getLocalPort() + "/video";
            Page page = new Page();
            RelativeLayout main = page.activity.findViewById(R.id.main_view);
            // The answers to createPlayer and to every later call on this player all come back on
            // this one callback id.
            int player = page.call("videoplayer", "createPlayer", "{}");
            // The first player in a fresh page gets id 1, which the play and close calls below
            // depend on.
            assertEquals(1, page.answer(player).getJSONObject("init").getInt("playerID"));
            // The new PlayerView is added as the last child of the main layout.
            PlayerView view = (PlayerView) main.getChildAt(main.getChildCount() - 1);
            assertNotNull("the app's controller layout", view.findViewById(R.id.exo_centerbutton));

            for (String play : new String[]{"playMP4", "playHLS", "playFLV"}) {
                page.call("videoplayer", play, "{\"playerID\":1,\"url\":\"" + url + "." + play + "\",\"duration\":60000}");
                // Each play call answers "start" on the creating callback, not on its own call.
                assertEquals(play, 1, page.answer(player).getInt("start"));
            }
            page.call("videoplayer", "closePlayer", "{\"playerID\":1}");
            assertEquals(1, page.answer(player).getInt("close"));
            // Closing detaches the PlayerView from its parent.
            assertNull(view.getParent());
        }
    }

    @Test
    public void eachPlayerKeepsItsOwnIdAfterAnotherCloses() throws Exception {
        Page page = new Page();
        int first = page.call("videoplayer", "createPlayer", "{}");
        assertEquals(1, page.answer(first).getJSONObject("init").getInt("playerID"));
        int second = page.call("videoplayer", "createPlayer", "{}");
        assertEquals(2, page.answer(second).getJSONObject("init").getInt("playerID"));
        page.call("videoplayer", "closePlayer", "{\"playerID\":1}");
        assertEquals(1, page.answer(first).getInt("close"));
        int third = page.call("videoplayer", "createPlayer", "{}");
        // Ids are not reused: after player 1 closes, the next one gets 3, not 1.
        assertEquals(3, page.answer(third).getJSONObject("init").getInt("playerID"));

        page.call("videoplayer", "closePlayer", "{\"playerID\":2}");
        assertEquals(1, page.answer(second).getInt("close"));
        // The 200 ms wait shows that closing player 2 sends nothing to player 3's callback.
        assertNull(page.answer(third, 200));
        page.call("videoplayer", "closePlayer", "{\"playerID\":3}");
        assertEquals(1, page.answer(third).getInt("close"));
    }

    @Test
    public void refusesRtspAndUnknownPlayers() throws Exception {
        Page page = new Page();
        page.answer(page.call("videoplayer", "createPlayer", "{}"));
        assertTrue(page.ask("videoplayer", "playRTSP", "{\"playerID\":1,\"url\":\"rtsp://cam/live\"}").getString("error").contains("not support rtsp"));
        for (String func : new String[]{"playMP4", "playHLS", "playFLV", "playRTSP", "closePlayer"}) {
            // Every function, including closePlayer, gives the same error text for an id that was
            // never created.
            assertEquals("no player with id:2", page.ask("videoplayer", func, "{\"playerID\":2,\"url\":\"x\"}").getString("error"));
        }
        for (int state : new int[]{R.drawable.videoplayer_play, R.drawable.videoplayer_pause, R.drawable.videoplayer_replay, R.drawable.videoplayer_error}) {
            assertNotNull(ContextCompat.getDrawable(page.activity, state));
        }
    }
}
