/*
 * Shows a camera feed of single JPEG frames on a SurfaceView. A JpegThread is started when the
 * surface is created and finished when it is destroyed. That thread passes each received byte
 * array to onReceiveImage, which decodes it and draws it onto the surface, either at the view size
 * or through calcMatrix when the sizes differ. The state field makes start and stop idempotent,
 * and pause and resume map onto them. Visibility and removal requests go through a Handler as
 * messages, so they run on the thread whose Looper that Handler was bound to.
 */
package com.zallelix.xcahost.webcamview.jpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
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

public class XCJpegCamView extends SurfaceView implements SurfaceHolder.Callback, XCWebCamView, JpegThreadCallback {
	
	private static final int SHOW		= 2;
	private static final int HIDE		= 1;	
	private static final int REMOVE		= 3;
	
	protected int viewId;
	protected String url;
	protected String username;
	protected String password;
	/**
	 * 0 means stopped and 1 means started; start acts only from 0 and stop only from 1, so
	 * repeated calls do nothing.
	 */
	protected int state = 0;
	
	protected JpegThread th;
	protected SurfaceHolder holder;
	protected boolean keepRatio = false;
	protected final Paint paint = new Paint();
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that constructs this
	 * view, so hide, show and removeFromParent take effect on that thread whatever thread calls
	 * them.
	 */
	protected CustomHandler handler = new CustomHandler(this);
	
	public XCJpegCamView(Context context) {
		super(context);
		
		holder = this.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
	    
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
	}
	
	/*(non-Javadoc)
	 * @see com.zallelix.xcahost.webcamview.XCWebCamView#getViewId()
	 */
	@Override
	public int getViewId() {
		return viewId;
	}
	
	/*(non-Javadoc)
	 * @see com.zallelix.xcahost.webcamview.XCWebCamView#setViewId(int)
	 */
	@Override
	public void setViewId(int id) {
		this.viewId = id;
	}
	
	/*(non-Javadoc)
	 * @see com.zallelix.xcahost.webcamview.XCWebCamView#setKeepRatio(boolean)
	 */
	@Override
	public void setKeepRatio(boolean v) {
		this.keepRatio = v;
	}
	
	/*(non-Javadoc)
	 * @see android.view.SurfaceHolder$Callback#surfaceCreated(android.view.SurfaceHolder)
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.start();
	}
		/*(non-Javadoc)
	 * @see com.zallelix.xcahost.webcamview.XCWebCamView#setUrl(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void setUrl(String url, String user, String pass) {
		this.url = url;
		this.username = user;
		this.password = pass;
	}
	
	/**
	 * remove from parent, gone
	 */
	public void removeFromParent() {
		Message msg = handler.obtainMessage(REMOVE);
		// The message obtained above is not queued yet, so this clears only earlier pending REMOVE
		// requests and at most one stays queued.
		handler.removeMessages(REMOVE);
		handler.sendMessage(msg);
	}
	
	/*(non-Javadoc)
	 * @see com.zallelix.xcahost.webcamview.XCWebCamView#start()
	 */
	public void start() {
		if(state == 0) {
			state = 1;
			try {
				if(th == null) {
					// newThread is protected so a subclass can supply a different fetching thread;
					// it reads url, username and password, so setUrl must be called before the
					// surface is created.
					th = newThread();
					th.start();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				// Resetting the state lets a later start, for example from resume or a new
				// surface, try to create the thread again.
				state = 0;
			}
		}
	}

	
	/**
	 * the thread that fetches the images
	 */
	protected JpegThread newThread() throws MalformedURLException {
		return new JpegThread(url, username, password, this);
	}

	/*(non-Javadoc)
	 * @see com.zallelix.xcahost.webcamview.XCWebCamView#stop()
	 */
	public void stop() {
		if(state == 1) {
			state = 0;
			if(th != null) {
				th.finish();
				// Clearing th makes the next start build a new thread rather than reuse the
				// finished one.
				th = null;
			}
		}
	}
	
	/*(non-Javadoc)
	 * @see com.zallelix.xcahost.webcamview.XCWebCamView#pause()
	 */
	@Override
	public void pause() {
		stop();
	}
	
	/*(non-Javadoc)
	 * @see com.zallelix.xcahost.webcamview.XCWebCamView#resume()
	 */
	@Override
	public void resume() {
		start();
	}
	
	/**
	 * hide the window, but not release the resource
	 */
	public void hide() {
		Message msg = handler.obtainMessage(HIDE);
		handler.removeMessages(HIDE);
		handler.sendMessage(msg);
	}
	
	/**
	 * show the window
	 */
	public void show() {
		Message msg = handler.obtainMessage(SHOW);
		handler.removeMessages(SHOW);
		handler.sendMessage(msg);
	}
	
	/**
	 * Holds the view weakly so queued messages do not keep it alive; once it has been collected,
	 * messages are ignored.
	 */
	private static class CustomHandler extends Handler {
		private WeakReference<XCJpegCamView> view;
		
		public CustomHandler(XCJpegCamView v) {
			super();
			view = new WeakReference<XCJpegCamView>(v);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if(view.get() != null) {
				switch (msg.what) {
					case HIDE:
						view.get().setVisibility(View.GONE);
						break;
					case SHOW:
						view.get().setVisibility(View.VISIBLE);
						break;
					case REMOVE:
						ViewParent p = view.get().getParent();
						if(p != null && p instanceof ViewGroup)
				    		((ViewGroup)p).removeView(view.get());
						break;
				}
			}
		}
	};
	
	
	/*(non-Javadoc)
	 * @see android.view.SurfaceHolder$Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	/*(non-Javadoc)
	 * @see android.view.SurfaceHolder$Callback#surfaceDestroyed(android.view.SurfaceHolder)
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stop();
	}
	
	/*(non-Javadoc)
	 * @see com.zallelix.xcahost.webcamview.jpeg.JpegThreadCallback#onReceiveImage(byte[])
	 */
	@Override
	public void onReceiveImage(byte[] data) {
		Rect dest;
		Canvas canvas;
		if(data == null)
			return;
		// The target rectangle is the whole view in its current pixel size, read for every frame.
		dest = new Rect(0,0,getWidth(),getHeight());
		canvas = null;
  	  	 
		try {
			canvas = this.holder.lockCanvas();
			synchronized (this.holder) {
			    
				Bitmap bm = BitmapFactory.decodeByteArray(data,0,data.length);
				if(bm == null) {
					Log.i("XCJpegCamView", "decode cam image error");
					// Returning here still runs the finally block, so the locked canvas is posted
					// without a new frame drawn on it.
					return;
				}
					
				// A frame that already matches the view is drawn directly; any other size is
				// scaled by calcMatrix, either stretched or letterboxed.
				if(dest.width() == bm.getWidth() && dest.height() == bm.getHeight())
					canvas.drawBitmap(bm, null, dest, paint);
				else
					canvas.drawBitmap(bm, calcMatrix(bm, dest.width(), dest.height()), paint);
				
				if(bm != null) {
					// Each frame decodes into a new bitmap, so recycling it here frees its pixels
					// without waiting for garbage collection.
					bm.recycle();
					bm = null;
				}
            }
		} catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Error while drawing canvas", e);
        } catch (OutOfMemoryError e) {
            Log.e(this.getClass().getSimpleName(), "OutOfMemoryError while drawing canvas");
        } finally {
            // The canvas is posted only if lockCanvas returned one; a null canvas is never passed
            // to unlockCanvasAndPost.
            if (canvas != null) {
                try {
                	this.holder.unlockCanvasAndPost(canvas);
                } catch (Exception e) {
                    Log.e(this.getClass().getSimpleName(), "Error while unlock canvas", e);
                }
            }
        }
	}
	
	/*(non-Javadoc)
	 * @see com.zallelix.xcahost.webcamview.jpeg.JpegThreadCallback#onReceiveError(java.lang.Exception)
	 */
	@Override
	public void onReceiveError(Exception ex) {
		Log.e("XCJpegCamView", "receive image error", ex);
	}
	
	/**
	 * Without keepRatio the bitmap is stretched by separate x and y factors. With keepRatio a
	 * 640x480 frame in a 1280x720 view gets scalex 2 and scaley 1.5, uses 1.5 for both and is
	 * drawn at 960x720, centred with dx (1280-960)/2 = 160 and dy 0.
	 */
	public Matrix calcMatrix(Bitmap bm, int width, int height) {
		
		float scalex = width/(float)bm.getWidth();
		float scaley = height/(float)bm.getHeight();
		float scale = scalex;
		float dx = 0;
		float dy = 0;
		
		if(keepRatio) {
			scale = Math.min(scalex, scaley);
			scaley = scale;
			dx = (width-bm.getWidth()*scale)/2;
			dy = (height- bm.getHeight()*scale)/2;
		}
		
		Matrix mx = new Matrix();
		mx.postTranslate(dx, dy);
		// preScale places the scale before the existing translation, so each point is scaled first
		// and then shifted by dx and dy.
		mx.preScale(scale, scaley);
		
		return mx;
	}
	
	
	/**
	 * Returns a new bitmap stretched to exactly width by height without keeping the aspect ratio,
	 * with filtering on.
	 */
	public Bitmap resizeImage(Bitmap bm, int width, int height) {
		
		float scalex = width/(float)bm.getWidth();
		float scaley = height/(float)bm.getHeight();
		
		Matrix mx = new Matrix();
		mx.postScale(scalex, scaley);
		
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mx, true);
	}
}
