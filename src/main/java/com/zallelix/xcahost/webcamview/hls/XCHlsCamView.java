/*
 * Shows an HLS camera stream in a VideoView with a media controller, plus a centred login button
 * that replaces playback when the stream reports that it needs a login. Calls that change
 * visibility, the stream URL or the view's place in the hierarchy do not touch the views directly.
 * They post a message to a handler that holds this view weakly, and the handler makes the change
 * on its own looper thread. Credentials given with the URL become a Basic Authorization header,
 * which is sent when the video URI is set.
 */
package com.zallelix.xcahost.webcamview.hls;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.util.Base64;
import com.zallelix.xcahost.webcamview.XCWebCamView;
import com.zallelix.xcahost.webcamview.XCWebCamViewHandler;
import com.zallelix.xcahost.webview.WebAppInterface;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class XCHlsCamView extends RelativeLayout implements XCWebCamView, View.OnClickListener
{
	/**
	 * Message codes read by CustomHandler; each posting method below sends one of them.
	 */
	private static final int HIDE = 1;
	private static final int SHOW = 2;
	private static final int REMOVE = 3;
	private static final int SHOW_LOGIN = 4;
	private static final int HIDE_LOGIN = 5;
	
	private boolean keepRatio = false;
	protected String url;
	/**
	 * Built with the no-argument Handler constructor during field initialisation, so it is bound
	 * to the looper of the thread that creates this view, and every message runs there.
	 */
	protected CustomHandler handler = new CustomHandler(this);
	private int viewId;
	private Button loginBtn;
	private CustomMediaController mc;
	/**
	 * Field initialisers run after super(context), so getContext() already returns the context
	 * here.
	 */
	private VideoView videoView = new VideoView(this.getContext());
	/**
	 * Stays null until the three-argument setUrl is called; it is passed as the request headers
	 * whenever the video URI is set.
	 */
	private Map<String, String> headers = null;
	
	public XCHlsCamView(Context context) {
		super(context);
		// FILL_PARENT together with the four ALIGN_PARENT rules makes the video cover the whole
		// layout.
		RelativeLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutParams.addRule(ALIGN_PARENT_TOP);
		layoutParams.addRule(ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(ALIGN_PARENT_LEFT);
		layoutParams.addRule(ALIGN_PARENT_RIGHT);
		this.addView(videoView,layoutParams);
		mc =new CustomMediaController(getContext(),this);
		videoView.setMediaController(mc);
		mc.setMediaPlayer(videoView);
		mc.setAnchorView(videoView);
		loginBtn = new Button(context);
		loginBtn.setText("login");
		// INVISIBLE rather than GONE, so SHOW_LOGIN and HIDE_LOGIN only toggle visibility; clicks
		// on the button go to onClick.
		loginBtn.setVisibility(View.INVISIBLE);
		LayoutParams btnParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		btnParams.addRule(CENTER_HORIZONTAL);
		btnParams.addRule(CENTER_VERTICAL);
		loginBtn.setOnClickListener(this);
		this.addView(loginBtn, btnParams);
	}
	
	public void addVideoView() {
		
	}
	
	public int getViewId() {
		return viewId;
	}

	public void setViewId(int viewId) {
		this.viewId = viewId;
	}
	
	public void setKeepRatio(boolean keepRatio) {
		this.keepRatio = keepRatio;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public void setUrl(String url, String username, String password) throws Exception {
		headers = new HashMap<>();
		// A null password is sent as empty, so user "cam" with no password encodes "cam:". These
		// headers are also used by later one-argument setUrl calls.
		headers.put("Authorization", "Basic " + Base64.encodeToString((username + ":" + (password == null ? "" : password)).getBytes("UTF-8"), false));
		setUrl(url);
	}

	public Button getLoginBtn() {
		return loginBtn;
	}

	public CustomMediaController getMediaController() {
		return mc;
	}

	
	/**
	 * Stores the URL at once but plays nothing itself, and a null URL is stored with no message
	 * posted. The HIDE_LOGIN handler reads getUrl() when it runs, so after two quick calls the
	 * later URL is the one loaded.
	 */
	public void setUrl(String url) {
		this.url = url;
		if (url != null) {
			// "scop_error" means the stream needs a login, so the login button is shown instead of playing
			if (!url.equalsIgnoreCase("scop_error")) {
				Message msg = handler.obtainMessage(HIDE_LOGIN);
				// Removing any queued message of the same kind before sending keeps at most one
				// pending. The newly obtained message is not queued yet, so it is not removed.
				handler.removeMessages(HIDE_LOGIN);
				handler.sendMessage(msg);
			} else {
				Message msg = handler.obtainMessage(SHOW_LOGIN);
				handler.removeMessages(SHOW_LOGIN);
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Loads the URI with the auth headers but does not start playback; start() does that.
	 */
	public void setVideoPath(String url) {
		if(videoView != null) {
			videoView.setVideoURI(Uri.parse(url), headers);
		}
	}


	/**
	 * Detaching is posted as well, so it runs on the handler's thread after any earlier queued
	 * messages.
	 */
	public void removeFromParent() {
		Message msg = handler.obtainMessage(REMOVE);
		handler.removeMessages(REMOVE);
		handler.sendMessage(msg);
	}
	
	public void stop() {
		videoView.stopPlayback();
	}

	public void start() {
		videoView.start();
	}

	public void pause() {
		videoView.pause();
	}

	public void resume() {
		videoView.resume();
	}

	public void hide() {
		Message msg = handler.obtainMessage(HIDE);
		handler.removeMessages(HIDE);
		handler.sendMessage(msg);
	}

	public void show() {
		Message msg = handler.obtainMessage(SHOW);
		handler.removeMessages(SHOW);
		handler.sendMessage(msg);
	}
	
	@Override
	public void onClick(View v) {
		try {
			ModuleCallback moduleCallback = XCWebCamViewHandler.getInstance().getCallback();
			if (moduleCallback != null && moduleCallback instanceof WebAppInterface) {
				((WebAppInterface)moduleCallback).callJs("if(window && window.RemoteController && window.RemoteController.loginWelcomeCam){window.RemoteController.loginWelcomeCam();}");
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	private static class CustomHandler extends Handler
	{
		/**
		 * Held weakly so queued messages do not keep a removed view alive; once the view is
		 * collected, messages are ignored.
		 */
		private WeakReference<XCHlsCamView> view;

		public CustomHandler(XCHlsCamView view)
		{
			this.view = new WeakReference<XCHlsCamView>(view);
		}

		
		@Override
		public void handleMessage(Message msg) {
			if(view.get() != null)
			{
				int what = msg.what;
				switch(what)
				{
    			case HIDE:
    				view.get().setVisibility(View.GONE);
    				break;
    			case SHOW:
    				view.get().setVisibility(View.VISIBLE);
    				break;
    			case REMOVE:
    				ViewParent vp = view.get().getParent();
    				if (vp!= null && vp instanceof ViewGroup) {
    					((ViewGroup)vp).removeView(view.get());
    				}
    				break;
    			case SHOW_LOGIN:
    				view.get().getLoginBtn().setVisibility(View.VISIBLE);
					view.get().getMediaController().hide();
    				break;
    			case HIDE_LOGIN:
    				// Sets the URI from the URL current at handling time, then reveals the
    				// controls. show(0) passes a zero timeout, which for the platform
    				// MediaController keeps the controls up until hide is called.
    				view.get().setVideoPath(view.get().getUrl());
    				view.get().getLoginBtn().setVisibility(View.INVISIBLE);
					view.get().getMediaController().show(0);
    				break;
    			default:
    				break;
    			}

			}
		}
	}

	
}
