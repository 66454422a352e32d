package com.zallelix.xcahost.webcamview.hls;

import android.content.Context;
import android.view.View;
import android.widget.MediaController;

/**
 * The play controls of an XCHlsCamView; they show only while the cam view itself shows.
 */
public class CustomMediaController extends MediaController {
	private final XCHlsCamView camView;

	public CustomMediaController(Context context, XCHlsCamView camView) {
		super(context);
		this.camView = camView;
	}

	@Override
	public void show(int timeout) {
		if (camView.getVisibility() == View.VISIBLE) {
			super.show(timeout);
		}
	}
}
