/*
 * Declares a final class that has no fields or methods.
 */
package com.zallelix.xcahost.module.videoplayer;

public final class XCExoVideoPlayerBackport {
}
