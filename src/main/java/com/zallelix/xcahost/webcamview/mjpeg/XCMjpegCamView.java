/*
 * Shows an MJPEG camera stream in a SurfaceView. start and stop create or finish an MjpegThread,
 * which delivers frames to onReceiveImage, and a RenderThread, which draws them; surface creation
 * and destruction call start and stop. The state value keeps repeated start or stop calls from
 * acting twice. Visibility changes and removal from the parent are posted as messages to a handler
 * on the thread that built the view. calcMatrix supplies the scaling RenderThread uses when frame
 * and view sizes differ.
 */
package com.zallelix.xcahost.webcamview.mjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.zallelix.xcahost.webcamview.XCWebCamView;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class XCMjpegCamView extends SurfaceView implements SurfaceHolder.Callback, XCWebCamView, MjpegThreadCallback {
    private static final int HIDE = 1;
    private static final int SHOW = 2;
    private static final int REMOVE = 3;

    protected final Paint paint = new Paint();
    /**
     * 0 means stopped and 1 started; start acts only on 0 and stop only on 1.
     */
    protected AtomicInteger state = new AtomicInteger(0);
    protected SurfaceHolder holder;
    protected RenderThread rth;
    protected MjpegThread th;
    protected String url;
    protected String username;
    protected String password;
    protected int viewId;
    protected AtomicBoolean painting = new AtomicBoolean(false);
    protected CustomHandler handler = new CustomHandler(this);
    /**
     * False stretches each frame to fill the view; true scales it uniformly and centres it.
     */
    protected boolean keepRatio = false;

    public XCMjpegCamView(Context context) {
        super(context);
        this.holder = getHolder();
        this.holder.addCallback(this);
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
    }

    @Override
    public int getViewId() {
        return viewId;
    }

    @Override
    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    @Override
    public void setKeepRatio(boolean keepRatio) {
        this.keepRatio = keepRatio;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Surface creation starts the stream and render threads, and surface destruction stops
        // them.
        start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stop();
    }

    @Override
    public void setUrl(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    @Override
    public void removeFromParent() {
        // The message is obtained before removeMessages, so only earlier pending REMOVE requests
        // are dropped and exactly one stays queued.
        Message m = handler.obtainMessage(REMOVE);
        handler.removeMessages(REMOVE);
        handler.sendMessage(m);
    }

    @Override
    public void start() {
        if (state.get() != 0) {
            return;
        }
        // State is set before the threads exist; if MjpegThread rejects the URL, the state returns
        // to 0 so start can be tried again after setUrl.
        state.set(1);

        try {
            if (th == null) {
                th = new MjpegThread(this.url, this.username, this.password, this);
                th.start();
            }

            if (rth == null) {
                rth = new RenderThread(this, this.holder);
                rth.start();
            }
        } catch (MalformedURLException e) {
            state.set(0);
        }
    }

    @Override
    public void stop() {
        if (state.get() != 1) {
            return;
        }
        state.set(0);
        if (th != null) {
            // Both threads are finished and dropped, so the next start builds new ones; a Thread
            // cannot be started twice.
            th.finish();
            th = null;
        }

        if (rth != null) {
            rth.finish();
            rth = null;
        }
    }

    @Override
    public void pause() {
        stop();
    }

    @Override
    public void resume() {
        start();
    }

    @Override
    public void hide() {
        Message m = handler.obtainMessage(HIDE);
        handler.removeMessages(HIDE);
        handler.sendMessage(m);
    }

    @Override
    public void show() {
        Message m = handler.obtainMessage(SHOW);
        handler.removeMessages(SHOW);
        handler.sendMessage(m);
    }

    @Override
    public void onReceiveImage(byte[] image) {
        Log.d("XCMjpegCamView", "receive image ");
        if (image == null) {
            return;
        }

        // Read into a local once because stop may null the field from another thread between the
        // check and the call.
        RenderThread rth = this.rth;
        if (rth != null) {
            rth.onReceiveImage(image);
        }

    }

    @Override
    public void onReceiveError(Exception error) {
        Log.e("XCMjpegCamView", "receive image error", error);
    }

    /**
     * For a 640x480 frame in a 1280x720 view, scaleX is 2 and scaleY is 1.5. With keepRatio both
     * become 1.5, the frame is drawn at 960x720, dx is (1280-960)/2 = 160 and dy is 0. Without
     * keepRatio the frame is stretched to fill the view with no offset.
     */
    public Matrix calcMatrix(Bitmap bitmap, int width, int height) {
        float scaleX = width / (float) bitmap.getWidth();
        float scaleY = height / (float) bitmap.getHeight();

        // with keepRatio the image is scaled uniformly and centered in the view
        float dx = 0, dy = 0;
        if (keepRatio) {
            scaleX = scaleY = Math.min(scaleX, scaleY);
            dx = (width - bitmap.getWidth() * scaleX) / 2.0f;
            dy = (height - bitmap.getHeight() * scaleX) / 2.0f;
        }
        Matrix matrix = new Matrix();
        matrix.postTranslate(dx, dy);
        // preScale applies the scale before the existing translation, so dx and dy stay in view
        // pixels.
        matrix.preScale(scaleX, scaleY);

        return matrix;
    }

    private static class CustomHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep a discarded view alive; messages are ignored
         * once it is collected.
         */
        private WeakReference<XCMjpegCamView> view;

        public CustomHandler(XCMjpegCamView view) {
            this.view = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            if (view.get() == null) {
                return;
            }

            switch (msg.what) {
                case HIDE:
                    view.get().setVisibility(View.GONE);
                    break;
                case SHOW:
                    view.get().setVisibility(View.VISIBLE);
                    break;
                case REMOVE:
                    ViewParent parent = view.get().getParent();
                    if (parent != null && parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(view.get());
                    }
                    break;
            }
        }
    }
}
