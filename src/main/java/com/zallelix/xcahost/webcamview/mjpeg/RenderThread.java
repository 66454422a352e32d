/*
 * Draws MJPEG frames onto a SurfaceView's surface from its own thread. onReceiveImage stores the
 * latest JPEG bytes and releases a latch that run() waits on. run() then decodes the bytes, scales
 * them through the view's calcMatrix when the sizes differ, and posts the canvas. A painting flag
 * drops frames that arrive mid-draw instead of queueing them. finish() clears the run flag and
 * releases the latch so the loop can exit.
 */
package com.zallelix.xcahost.webcamview.mjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class RenderThread extends Thread {
    protected final Paint paint = new Paint();

    protected AtomicBoolean run = new AtomicBoolean(true);
    protected CountDownLatch latch = new CountDownLatch(1);
    protected AtomicBoolean painting = new AtomicBoolean(false);
    protected XCMjpegCamView camView;
    protected SurfaceHolder holder;
    private byte[] imageBytes = null;

    public RenderThread(XCMjpegCamView camView, SurfaceHolder holder) {
        this.camView = camView;
        this.holder = holder;
    }

    public void finish() {
        run.set(false);
        latch.countDown();
    }

    public void onReceiveImage(byte[] imageBytes) {
        // Frames arriving during a decode and draw are discarded rather than queued.
        if (painting.get()) {
            return;
        }

        this.imageBytes = imageBytes;
        latch.countDown();

    }

    @Override
    public void run() {

        while (run.get()) {
            Canvas canvas = null;
            try {
                latch.await();

                // A wake with no stored frame, as from finish, skips the pass so the run flag is
                // checked again.
                if (imageBytes == null) {
                    continue;
                }
                // A fresh latch is armed before drawing so a frame received during this pass wakes
                // the next one.
                latch = new CountDownLatch(1);
                Rect vR = new Rect(0, 0, camView.getWidth(), camView.getHeight());

                canvas = holder.lockCanvas();
                synchronized (holder) {
                    painting.set(true);
                    byte[] imageBytes = this.imageBytes;
                    Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    if (bmp == null) {
                        Log.i("XCMjpegCamView", "decode cam image error");
                        continue;
                    }
                    // A frame matching the view size is drawn 1:1; any other size goes through
                    // calcMatrix, which stretches or letterboxes by keepRatio.
                    if (vR.width() != bmp.getWidth() || vR.height() != bmp.getHeight()) {
                        canvas.drawBitmap(bmp, camView.calcMatrix(bmp, vR.width(), vR.height()), paint);
                    } else {
                        canvas.drawBitmap(bmp, null, vR, paint);
                    }
                    if (bmp != null) {
                        bmp.recycle();
                    }
                }
            } catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), "Error while drawing canvas", e);
            } catch (OutOfMemoryError e){
                Log.e(this.getClass().getSimpleName(), "OutOfMemoryError while drawing canvas");
            } finally {
                // Runs on every pass, decode failures included, so the flag never stays set and a
                // locked canvas is always posted back.
                painting.set(false);
                imageBytes = null;
                if (canvas != null) {
                    try {
                        holder.unlockCanvasAndPost(canvas);
                    } catch (Exception e) {
                        Log.e(this.getClass().getSimpleName(), "Error while unlock canvas", e);
                    }
                }
            }
        }
    }
}
