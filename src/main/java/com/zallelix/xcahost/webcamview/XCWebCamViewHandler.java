/*
 * Exposes web-cam views as a singleton host module. callHostFunc looks up a method of this class
 * by name and calls it with the activity, a JSON parameter string and a callback id. add turns the
 * JSON into scaled pixel bounds and a stream source, then posts a runnable to the UI thread. The
 * runnable builds the view, places it in the main layout, numbers it and reports the number back
 * through the callback. The other methods find views by string id in a map, or walk the list of
 * all views, to stop, pause, resume or retarget them. init must run before getInstance.
 */
package com.zallelix.xcahost.webcamview;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.zallelix.xcahost.R;
import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.webcamview.hls.XCHlsCamView;
import com.zallelix.xcahost.webcamview.jpeg.XCJpegCamView;
import com.zallelix.xcahost.webcamview.jpeg.XCJpegPageCamView;
import com.zallelix.xcahost.webcamview.jpeg.XCJpegPathCamView;
import com.zallelix.xcahost.webcamview.mjpeg.XCMjpegCamView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class XCWebCamViewHandler implements Module {
	/**
	 * Set by the first init; later init calls return it and ignore their callback.
	 */
	private static XCWebCamViewHandler instance = null;
	
	/**
	 * Held weakly so the handler does not keep the callback alive.
	 */
	private WeakReference<ModuleCallback> callback;
	/**
	 * Static so the nested runnables can register views; every added view goes here, with or
	 * without a string id.
	 */
	private static List<XCWebCamView> camViews = null;
	/**
	 * Holds only views added with an id; a repeated id replaces the map entry while the list keeps
	 * both views.
	 */
	private static Map<String, XCWebCamView> camViewsMap = null;
	/**
	 * Multiplies every position and size computed in add.
	 */
	private float globalScale = 1;
	/**
	 * Incremented before each view is numbered, so the first view gets 1 and -1 never matches.
	 */
	private int viewId = 0;
	
	private XCWebCamViewHandler(ModuleCallback cb) {
		callback = new WeakReference<ModuleCallback>(cb);
		camViews = new ArrayList<XCWebCamView>(0);
		camViewsMap = new HashMap<String, XCWebCamView>();
	}
	
	public static XCWebCamViewHandler getInstance() throws IllegalAccessException {
		if (instance == null)
			throw new IllegalAccessException("XCWebViewHandler did not initialized yet");
		
		return instance;
	}
	
	public static XCWebCamViewHandler init(ModuleCallback cb) {
		if (instance == null) {
			instance = new XCWebCamViewHandler(cb);
		}
		
		return instance;
	}
	
	public ModuleCallback getCallback() {
		return callback.get();
	}
	
	public void setScale(float scale) {
		globalScale = scale;
	}
	
	@Override
	public void callHostFunc(Activity activity, String func, String param, int cid) throws Exception {
		// Only methods declared on this class with exactly (Activity, String, int) match; an
		// unknown name throws NoSuchMethodException, and errors inside the target arrive wrapped
		// in InvocationTargetException.
		Method method = this.getClass().getDeclaredMethod(func, Activity.class, String.class, int.class);
		method.invoke(this, activity, param, cid);
	}

	// Module functions
	
	public void add(Activity activity, String param, int cid) throws Exception {
		Log.d(XCWebCamViewHandler.class.getSimpleName(), "add cam view");
		
		JSONTokener jsonP = new JSONTokener(param);
		JSONObject jsonO = new JSONObject(jsonP);
		
		// Missing keys fall back to defaults, such as scale 1, keepRatio false and position 0.
		boolean keepRatio = jsonO.has("keepRatio") ? jsonO.getBoolean("keepRatio") : false;
		double scale = jsonO.has("scale") ? jsonO.getDouble("scale") : 1.0;
		double left = jsonO.has("left") ? jsonO.getDouble("left") : 0;
		double top = jsonO.has("top") ? jsonO.getDouble("top") : 0;
		double width = jsonO.has("width") ? jsonO.getDouble("width") : 0;
		double height = jsonO.has("height") ? jsonO.getDouble("height") : 0;
		String id = jsonO.has("id") ? jsonO.getString("id") : null;
		String jpeg = jsonO.has("jpeg") ? jsonO.getString("jpeg") : null;
		String jpegPath = jsonO.has("jpegPath") ? jsonO.getString("jpegPath") : null;
		String jpegPage = jsonO.has("jpegPage") ? jsonO.getString("jpegPage") : null;
		String mjpeg = jsonO.has("mjpeg") ? jsonO.getString("mjpeg") : null;
		String hls = jsonO.has("hls") ? jsonO.getString("hls") : null;
		
		String username = jsonO.has("username") ? jsonO.getString("username") : null;
		String password = jsonO.has("password") ? jsonO.getString("password") : null;
		
		AddWebCamViewRunnable addRunnable = null;
		
		// A non-positive scale or a zero width or height ends the call with no reply.
		if (!(scale <= 0) && width != 0 && height != 0) {
			// Size uses both scales, position only globalScale: width 320, scale 0.5 and
			// globalScale 2 give 320 pixels, while left 10 gives 20.
			int w = Math.round((float)(width * scale) * globalScale);
			int h = Math.round((float)(height * scale) * globalScale);
			int t = Math.round((float)top * globalScale);
			int l = Math.round((float)left * globalScale);
			
			// Sources are tried in the order mjpeg, jpeg, hls, jpegPath, jpegPage; the first that
			// is non-empty and not spelled "null" in any case wins.
			if (mjpeg != null && mjpeg.length() > 0 && !mjpeg.equalsIgnoreCase("null")) {
				addRunnable = new AddMjpegCamViewRunnable(mjpeg,username,password,activity,w,h,t,l,keepRatio,id);
			} else if (jpeg != null && jpeg.length() > 0 && !jpeg.equalsIgnoreCase("null")) {
				addRunnable = new AddJpegCamViewRunnable(jpeg,username,password,activity,w,h,t,l,keepRatio,id);
			} else if (hls != null && hls.length() > 0 && !hls.equalsIgnoreCase("null")) {
				addRunnable = new AddHlsCamViewRunnable(hls,username,password,activity,w,h,t,l,keepRatio,id);
			} else if (jpegPath != null && jpegPath.length() > 0 && !jpegPath.equalsIgnoreCase("null")) { 
				addRunnable = new AddJpegPathCamViewRunnable(jpegPath,username,password,activity,w,h,t,l,keepRatio,id);
			} else if (jpegPage != null && jpegPage.length() > 0 && !jpegPage.equalsIgnoreCase("null")) {
				addRunnable = new AddJpegPageCamViewRunnable(jpegPage,username,password,activity,w,h,t,l,keepRatio,id);
			}
			
			// With no usable source, the reply goes out at once with an error and close set to 1.
			if (addRunnable == null) {
				JSONObject jsonO2 = new JSONObject();
				jsonO2.put("error", "videoinfo invalid");
				jsonO2.put("close", 1);
				callback.get().callJsFunc(cid, jsonO2.toString());
			} else {
				addRunnable.setCallbackID(cid);
				// Views must be built and attached on the UI thread, so the reply comes later from
				// the runnable.
				activity.runOnUiThread(addRunnable);
			}
		}
	}
	
	public void remove(Activity activity, String param, int cid) throws Exception {
		Log.d(XCWebCamViewHandler.class.getSimpleName(), "remove");
		
		JSONTokener jsonP = new JSONTokener(param);
		JSONObject jsonO = new JSONObject(jsonP);
		
		// Without an id nothing is removed; views added without one can only go through removeAll.
		if (!jsonO.has("id"))
			return;
		else {
			String aid = jsonO.getString("id");
			XCWebCamView camView = camViewsMap.get(aid);
			if (camView != null) {
				// The view is stopped before it is detached, then dropped from both the list and
				// the map.
				camView.stop();
				camView.removeFromParent();
				camViews.remove(camView);
			}
			camViewsMap.remove(aid);
		}
	}
	
	public void removeAll(Activity activity, String param, int cid) throws Exception {
		Log.d(XCWebCamViewHandler.class.getSimpleName(), "removeAll");
		
		// Covers views without an id too, since the list holds every added view.
		for (XCWebCamView camView : camViews) {
			if (camView != null) {
				camView.stop();
				camView.removeFromParent();
			}
		}
		camViews.clear();
		camViewsMap.clear();
	}
	
	public void hide(Activity activity, String param, int cid) throws Exception {
		Log.d(XCWebCamViewHandler.class.getSimpleName(), "hide");
		
		JSONTokener jsonP = new JSONTokener(param);
		JSONObject jsonO = new JSONObject(jsonP);
		
		if (!jsonO.has("id"))
			return;
		else {
			String aid = jsonO.getString("id");
			XCWebCamView camView = camViewsMap.get(aid);
			if (camView != null) {
				// Playback pauses before the view is hidden; an unknown id is ignored.
				camView.pause();
				camView.hide();
			}
		}
	}
	
	public void hideAll(Activity activity, String param, int cid) throws Exception {
		Log.d(XCWebCamViewHandler.class.getSimpleName(), "hideAll");
		for (XCWebCamView camView : camViews) {
			if (camView != null) {
				camView.pause();
				camView.hide();
			}
		}
	}
	
	public void show(Activity activity, String param, int cid) throws Exception {
		Log.d(XCWebCamViewHandler.class.getSimpleName(), "show");
		JSONTokener jsonP = new JSONTokener(param);
		JSONObject jsonO = new JSONObject(jsonP);
		
		if (!jsonO.has("id"))
			return;
		else {
			String aid = jsonO.getString("id");
			XCWebCamView camView = camViewsMap.get(aid);
			if (camView != null) {
				// Mirror of hide: playback resumes, then the view is shown.
				camView.resume();
				camView.show();
			}
		}
	}
	
	public void showAll(Activity activity, String param, int cid) throws Exception {
		Log.d(XCWebCamViewHandler.class.getSimpleName(), "showAll");
		for (XCWebCamView camView : camViews) {
			if (camView != null) {
				camView.resume();
				camView.show();
			}
		}
	}
	
	public void updateWelcomeUrl(Activity activity, String param, int cid) throws Exception {
		Log.d(XCWebCamViewHandler.class.getSimpleName(), "updateWelcomeUrl");
		
		JSONTokener jsonP = new JSONTokener(param);
		JSONObject jsonO = new JSONObject(jsonP);
		
		// This local shadows the counter field and matches the numeric viewId returned from add,
		// not the string id; the default -1 matches no view.
		int viewId = jsonO.has("viewId") ? jsonO.getInt("viewId") : -1;
		String hls = jsonO.has("hls") ? jsonO.getString("hls") : null;
		if (hls != null && hls.length() > 0 && !hls.equalsIgnoreCase("null")) {
			for (XCWebCamView camView : camViews) {
				// Only an HLS view with that number gets the new URL.
				if (camView != null && camView.getViewId() == viewId && camView instanceof XCHlsCamView) {
					((XCHlsCamView) camView).setUrl(hls);
				}
			}
		}
	}
	
	// internal classes
	private static abstract class AddWebCamViewRunnable implements Runnable {
		/**
		 * Pixel bounds arrive already scaled by add; callbackID is set through setCallbackID
		 * before the runnable is posted.
		 */
		protected int width, height, top, left;
		protected boolean keepRatio;
		protected int callbackID;
		protected String id = null;
		
		/**
		 * Weak so a queued runnable does not keep a finished activity alive.
		 */
		protected final WeakReference<Activity> activity;
		
		public AddWebCamViewRunnable(Activity act,int w,int h,int t,int l,boolean kr,String aid) {
			activity = new WeakReference<Activity>(act);
			width = w;
			height = h;
			top = t;
			left = l;
			keepRatio = kr;
			id = aid;
		}
		
		public void setCallbackID(int cid) {
			callbackID = cid;
		}
		
		/**
		 * Each subclass builds one view type here; every builder returns null once the activity is
		 * gone, and run then returns without a reply.
		 */
		abstract protected View generateCamView() throws Exception;
		
		public void run() {
			try {
				Activity activity = this.activity.get();
				// The view is built before the null check, which is why each builder tests the
				// activity itself.
				View camView = generateCamView();
				
				if (activity == null || camView == null) {
					return;
				}
				
				// If the splash view is visible, the new view is hidden once it has been added.
				boolean needToHide = activity.findViewById(R.id.splash_view).getVisibility() == View.VISIBLE;
			
				RelativeLayout layView = activity.findViewById(R.id.main_view);
				// Width and height become the layout size; top and left become margins inside the
				// main RelativeLayout.
				RelativeLayout.LayoutParams rlP = new RelativeLayout.LayoutParams(width, height);
				rlP.topMargin = top;
				rlP.leftMargin = left;
				
				camView.setLayoutParams(rlP);
				layView.addView(camView);
				// This runs on the UI thread, so the increment, setViewId and the reply below all
				// read the same number.
				XCWebCamViewHandler.getInstance().viewId++;
				
				if (camView instanceof XCWebCamView) {
					((XCWebCamView) camView).setViewId(XCWebCamViewHandler.getInstance().viewId);
					((XCWebCamView) camView).setKeepRatio(keepRatio);
					// Only XCWebCamView instances are tracked; any other view stays in the layout
					// but cannot be reached by remove, hide or show.
					camViews.add((XCWebCamView) camView);
					if (id != null) {
						camViewsMap.put(id, (XCWebCamView) camView);
					}
					if (needToHide) {
						((XCWebCamView) camView).hide();
					}
				}
				
				// HLS views are placed without being started here; every other view type starts at
				// once.
				if (!(camView instanceof XCHlsCamView) && camView instanceof XCWebCamView) {
					((XCWebCamView) camView).start();
				}
			
				// Success reply: {"viewId": n, "close": 1}.
				JSONObject jsonO = new JSONObject();
				jsonO.put("viewId", XCWebCamViewHandler.getInstance().viewId);
				jsonO.put("close", 1);
				XCWebCamViewHandler.getInstance().callback.get().callJsFunc(callbackID, jsonO.toString());
			} catch (Exception e) {
				try {
					JSONObject jsonO = new JSONObject();
					jsonO.put("error", e.getMessage());
					jsonO.put("close", 1);
					XCWebCamViewHandler.getInstance().callback.get().callJsFunc(callbackID, jsonO.toString());
				} catch (Exception ee) {}
			}
		}
		
	}
	
	private static class AddHlsCamViewRunnable extends AddWebCamViewRunnable {
		private String hls,username,password;
		
		public AddHlsCamViewRunnable(String url,String u,String p,Activity act,int w,int h,int t,int l,boolean kr,String aid) {
			super(act,w,h,t,l,kr,aid);
			hls = url;
			username = u;
			password = p;
		}
		
		protected View generateCamView() throws Exception {
			Activity activity = this.activity.get();
			if (activity == null)
				return null;
			
			XCHlsCamView hlsView = new XCHlsCamView(activity);
			// A null username selects the URL-only setter; otherwise the password is passed as
			// given, possibly null.
			if (username == null) hlsView.setUrl(hls);
			else hlsView.setUrl(hls,username,password);
			
			return hlsView;
		}
	}
	
	private static class AddMjpegCamViewRunnable extends AddWebCamViewRunnable {
		private String url,username,password;
		
		public AddMjpegCamViewRunnable(String url,String u,String p,Activity act,int w,int h,int t,int l,boolean kr,String aid) {
			super(act,w,h,t,l,kr,aid);
			this.url = url;
			username = u;
			password = p;
		}
		
		protected View generateCamView() throws Exception {
			Activity activity = this.activity.get();
			if (activity == null)
				return null;
			
			XCMjpegCamView mjpegView = new XCMjpegCamView(activity);
			// Unlike the HLS builder, this passes credentials to setUrl even when they are null.
			mjpegView.setUrl(url,username,password);
			
			return mjpegView;
		}
	}

	/**
	 * The remaining builders differ only in the view class they create.
	 */
	private static class AddJpegCamViewRunnable extends AddWebCamViewRunnable {
		private String url,username,password;
		
		public AddJpegCamViewRunnable(String url,String u,String p,Activity act,int w,int h,int t,int l,boolean kr,String aid) {
			super(act,w,h,t,l,kr,aid);
			this.url = url;
			username = u;
			password = p;
		}
		
		protected View generateCamView() throws Exception {
			Activity activity = this.activity.get();
			if (activity == null)
				return null;
			
			XCJpegCamView jpegView = new XCJpegCamView(activity);
			jpegView.setUrl(url,username,password);
			
			return jpegView;
		}
	}
	
	private static class AddJpegPageCamViewRunnable extends AddWebCamViewRunnable {
		private String url,username,password;
		
		public AddJpegPageCamViewRunnable(String url,String u,String p,Activity act,int w,int h,int t,int l,boolean kr,String aid) {
			super(act,w,h,t,l,kr,aid);
			this.url = url;
			username = u;
			password = p;
		}
		
		protected View generateCamView() throws Exception {
			Activity activity = this.activity.get();
			if (activity == null)
				return null;
			
			XCJpegPageCamView camView = new XCJpegPageCamView(activity);
			camView.setUrl(url,username,password);
			
			return camView;
		}
	}
	
	private static class AddJpegPathCamViewRunnable extends AddWebCamViewRunnable {
		private String url,username,password;
		
		public AddJpegPathCamViewRunnable(String url,String u,String p,Activity act,int w,int h,int t,int l,boolean kr,String aid) {
			super(act,w,h,t,l,kr,aid);
			this.url = url;
			username = u;
			password = p;
		}
		
		protected View generateCamView() throws Exception {
			Activity activity = this.activity.get();
			if (activity == null) {
				return null;
			}
			
			XCJpegPathCamView camView = new XCJpegPathCamView(activity);
			// Credentials go through unchanged, null included, as in the other non-HLS builders.
			camView.setUrl(url,username,password);
			
			return camView;
		}
	}
}
