/*
 * Defines the contract a host uses to drive a video player: assign IDs, call init with a Listener,
 * start one of the format-specific play calls and close, with outcomes returned through Listener
 * callbacks.
 */
package com.zallelix.xcahost.module.videoplayer;

import org.json.JSONObject;

public interface XCVideoPlayer {

    int getCallbackID();

    int getPlayerID();
    void setPlayerID(int id);

    interface Listener {
        /**
         * In XCExoVideoPlayer, error is null on success.
         */
        void onInit(XCVideoPlayer player, Exception error);
        void onError(XCVideoPlayer player, Exception error);
        void onStart(XCVideoPlayer player);
        void onEnd(XCVideoPlayer player);
        void onReplay(XCVideoPlayer player);
        void onClose(XCVideoPlayer player);
    }

    void init(Listener listener);
    void playHLS(String url, int duration) throws Exception;
    void playFLV(String url, int duration) throws Exception;
    void playMP4(String url, int duration, JSONObject header) throws Exception;
    void playRTSP(String url, String param) throws Exception;
    void close();
}
