package com.zallelix.xcahost.webcamview.jpeg;

import android.content.Context;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A jpeg cam view whose url answers an HTML page; the page's first image is shown.
 */
public class XCJpegPageCamView extends XCJpegPathCamView {
	/**
	 * Takes the src of the first img tag, quoted or bare, in any letter case; the value ends at a
	 * quote, space or >.
	 */
	private static final Pattern IMG_SRC = Pattern.compile("<img\\s[^>]*?src\\s*=\\s*[\"']?([^\"'\\s>]+)", Pattern.CASE_INSENSITIVE);

	public XCJpegPageCamView(Context context) {
		super(context);
	}

	@Override
	protected String findImage(String page) throws IOException {
		// A relative src is resolved against the cam url by the caller.
		Matcher m = IMG_SRC.matcher(page);
		if (!m.find()) {
			throw new IOException("no image in page");
		}
		return m.group(1);
	}
}
