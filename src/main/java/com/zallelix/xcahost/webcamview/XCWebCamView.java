package com.zallelix.xcahost.webcamview;

/**
 * A camera view that XCWebCamViewHandler places over the main layout.
 */
public interface XCWebCamView {
    int getViewId();

    void setViewId(int viewId);

    void setKeepRatio(boolean keepRatio);

    /**
     * Throws when the view can't use the given url.
     */
    void setUrl(String url, String username, String password) throws Exception;

    void removeFromParent();

    void start();

    void stop();

    void pause();

    void resume();

    void hide();

    void show();
}
