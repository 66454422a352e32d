/*
 * Host-side actions that SystemHandler forwards: start screen, web view refresh, rotation.
 */
package com.zallelix.xcahost.module.system;

public interface SystemHandlerListener {
    public void hideStartscreen();
    public void refreshWebView();
    public void setRotation(boolean allowRotation);
}
