/*
 * Background thread that reads MJPEG frames in a loop and hands each one to a callback. On any
 * failure it reports the error, drops the stream, waits one second and reconnects on the next
 * pass. finish, called from another thread, clears the callback under a lock and then closes the
 * client and stream. Once finish returns, no callback runs again.
 */
package com.zallelix.xcahost.webcamview.mjpeg;

import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * mjpeg receive thread
 *
 */
public class MjpegThread extends Thread {
	
	protected AtomicBoolean run;
	protected MjpegClient mjpegClient;
	protected MjpegInputStream in;
	protected MjpegThreadCallback callback;
	/**
	 * Guards callback, so finish waits for a delivery already in progress before the callback is
	 * cleared.
	 */
	private final Object lock = new Object();
	
	public MjpegThread(String uristr, String user, String pass, MjpegThreadCallback cb) throws MalformedURLException {
		super();
		run = new AtomicBoolean(true);
		mjpegClient = new MjpegClient(uristr);
		mjpegClient.setUsername(user);
		mjpegClient.setPassword(pass);

		this.callback = cb;
		this.setName(uristr);
		
		Log.e("XCMjpegCamView", "new thread");
	}
	
	public void finish() {
		synchronized (lock) {
			callback = null;
			
			
		}
		
		// Cleared after the callback so the loop stops; closing the client and stream below can
		// end a read that is blocked.
		run.set(false);
		
		if(mjpegClient != null) {
			try {
				mjpegClient.close();
			} catch (IOException e) {

			}
		}
		mjpegClient = null;
		
		if(this.in != null) {
			try {
				this.in.close();
			} catch (IOException e) {

			}
		}
		
		this.in = null;
	}
	
	@Override
	public void run() {
		byte[] data;
		Exception ex;
		
		while(run.get()) {
			try {
				data = getNextImage();
				synchronized (lock) {
					if(callback != null)
						callback.onReceiveImage(data);
				}
				continue;
			} catch (Exception e) {
				ex = e;
			}
			
			// Errors caused by finish closing the stream are not reported.
			if(!run.get())
				break;
			synchronized (lock) {
				if(callback != null)
					callback.onReceiveError(ex);
			}
			// Dropping the stream makes getNextImage open a new connection on the next pass.
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				in = null;
			}
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * get next frame image
	 * @return byte data
	 * @throws IOException 
	 */
	protected byte[] getNextImage() throws IOException {
		byte[] data = null;
		if(this.in == null) {
			// init a new mjpeg stream
			Log.e("XCMjpegCamView", "new mjpeg inputstream");
			in = mjpegClient.get(null);
		}
		// Checked after connecting, since finish may run while get blocks.
		if(!run.get())
			throw new IOException("stopped");
		
		Log.d("XCMjpegCamView", "load next image");
		try {
			data = in.readMjpegFrame();
		} catch (IOException e) {
			Log.e("XCMjpegCamView", "load next image error", e);
			throw e;
		}

		return data;
	}
}
