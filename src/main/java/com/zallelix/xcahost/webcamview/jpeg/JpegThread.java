/*
 * Polls an HttpClient in a background loop, fetching one image per request and handing each one to
 * a callback. Failures are reported to the same callback, followed by a one-second wait before the
 * next try.
 */
package com.zallelix.xcahost.webcamview.jpeg;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.atomic.AtomicBoolean;

public class JpegThread extends Thread
{
	protected HttpClient httpClient;
	protected AtomicBoolean run = new AtomicBoolean(true);
	protected JpegThreadCallback callback;
	/**
	 * Guards the callback, so finish waits for any delivery in progress, and no callback runs
	 * after finish returns.
	 */
	private final Object lock = new Object();

	public JpegThread(String url, String username, String password, JpegThreadCallback callback) throws MalformedURLException
	{
		super();

		this.httpClient = new HttpClient(url);
		this.httpClient.setUsername(username);
		this.httpClient.setPassword(password);

		this.callback = callback;

		this.setName(url);
	}

	public void finish()
	{
		synchronized (this.lock)
		{
			this.callback = null;
		}
		// Does not interrupt the thread, so the loop ends only after the current request completes
		// or times out.
		this.run.set(false);
	}

	@Override
	public void run()
	{
		while (this.run.get())
		{
			try
			{
				byte[] imageData = getNextImage();

				synchronized (JpegThread.this.lock)
				{
					if (JpegThread.this.callback != null)
					{
						JpegThread.this.callback.onReceiveImage(imageData);
					}
				}
			}
			catch (Exception e)
			{
				// Errors that arrive after finish end the thread without reporting.
				if (!JpegThread.this.run.get())
				{
					return;
				}

				synchronized (JpegThread.this.lock)
				{
					if (JpegThread.this.callback != null)
					{
						JpegThread.this.callback.onReceiveError(e);
					}
				}

				try
				{
					sleep(1000);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
			}
		}
	}

	protected byte[] getNextImage() throws IOException
	{
		return this.httpClient.get(null);
	}
}
