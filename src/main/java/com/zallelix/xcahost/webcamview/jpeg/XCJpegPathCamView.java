package com.zallelix.xcahost.webcamview.jpeg;

import android.content.Context;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A jpeg cam view whose url answers the image's path (or url); each frame looks it up first.
 */
public class XCJpegPathCamView extends XCJpegCamView {

	public XCJpegPathCamView(Context context) {
		super(context);
	}

	@Override
	protected JpegThread newThread() throws MalformedURLException {
		return new JpegThread(url, username, password, this) {
			private HttpClient imageClient;

			@Override
			protected byte[] getNextImage() throws IOException {
				String body = new String(super.getNextImage(), "UTF-8");
				String image = new URL(httpClient.getUrl(), findImage(body)).toString();
				// Made once with the same credentials; only its url changes per frame.
				if (imageClient == null) {
					imageClient = new HttpClient(image);
					imageClient.setUsername(httpClient.getUsername());
					imageClient.setPassword(httpClient.getPassword());
				}
				imageClient.setUrl(image);
				return imageClient.get(null);
			}
		};
	}

	/**
	 * @param body what the url answered
	 * @return the image's path or url, relative to the url
	 */
	protected String findImage(String body) throws IOException {
		return body.trim();
	}
}
