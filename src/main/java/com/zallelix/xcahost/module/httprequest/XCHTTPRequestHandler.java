/*
 * Runs HTTP requests for a host module whose calls arrive by method name through callHostFunc,
 * each with JSON text parameters and a numeric callback id. Every request runs on a shared cached
 * thread pool, and its outcome goes back as JSON text through the ModuleCallback's callJsFunc with
 * the same id. get, post, put and delete go through resolveParam into HttpRunnable.doMethod and
 * the shared handleResponse. getFile saves a 200 response body to a temporary file in the
 * activity's cache directory, and postFile streams a local file as the request body. A reply
 * carrying "close": 1 is the last one sent for a callback id.
 */
package com.zallelix.xcahost.module.httprequest;

import android.app.Activity;
import android.util.Log;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.unbescape.uri.UriEscape;

/**
 * Http request handler
 */
public class XCHTTPRequestHandler implements Module {
  /**
   * Set only by init and returned by getInstance; each call to init replaces it with a new
   * handler.
   */
  private static XCHTTPRequestHandler instance;
  /**
   * Held weakly, so the handler does not keep the callback alive; the caller must keep it
   * reachable elsewhere or the replies have no receiver.
   */
  private WeakReference<ModuleCallback> callback;
  /**
   * A cached pool: each request reuses an idle thread or starts a new one, so many requests can
   * run at once.
   */
  private Executor executor;
  //For Https request
  private SSLSocketFactory sslSocketFactory;
  /**
   * Used together with sslSocketFactory; HTTPS connections receive both or neither.
   */
  private HostnameVerifier hostnameVerifier;


  /**
   * Private, so init is the only way to build a handler; it sets up the thread pool and the TLS
   * objects that every request uses.
   */
  private XCHTTPRequestHandler (ModuleCallback callback){
    this.callback = new WeakReference<>(callback);
    // The counter numbers threads in creation order, giving names like http-request-thread#0,
    // http-request-thread#1.
    this.executor = Executors.newCachedThreadPool(new ThreadFactory() {
      private int count;
      public Thread newThread(Runnable runnable){
        Thread t = new Thread(runnable, "http-request-thread#" + count);
        count++;
        return t;
      }
    });

    // Passes every check to the platform's default hostname verifier, so host checking matches a
    // connection with no verifier set.
    hostnameVerifier = new HostnameVerifier() {
      @Override
      public boolean verify(String s, SSLSession sslSession) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
      }
    };
    // If no TLS context can be created, sslSocketFactory stays null and HTTPS connections keep
    // their default factory and verifier.
    try {
      SSLContext ctx = SSLContext.getInstance("TLS");
      // null trust managers select the platform's default certificate validation
      ctx.init(null, null, null);
      this.sslSocketFactory = ctx.getSocketFactory();
    } catch (NoSuchAlgorithmException | KeyManagementException e) { }
  }


  /**
   * Throws until init has been called at least once.
   */
  public static XCHTTPRequestHandler getInstance() throws IllegalAccessException {
    if (XCHTTPRequestHandler.instance == null){
      throw new IllegalAccessException("XCHTTPRequestHandler did not initialized yet");
    }
    return XCHTTPRequestHandler.instance;
  }

  /**
   * Builds a new handler on each call, and later getInstance calls return the newest one.
   */
  public static XCHTTPRequestHandler init (ModuleCallback callback){
    XCHTTPRequestHandler.instance = new XCHTTPRequestHandler(callback);
    return XCHTTPRequestHandler.instance;
  }

  /**
   * The name must match a method declared here that takes (Activity, String, int), such as get,
   * post, put, delete, getFile, getFileUriEncoded or postFile. An unknown name throws
   * NoSuchMethodException to the caller. An exception thrown by the target arrives wrapped in
   * InvocationTargetException.
   */
  @Override
  public void callHostFunc(Activity activity, String name, String param, int callbackID) throws Exception {
    Method method = this.getClass().getDeclaredMethod(name, Activity.class, String.class, int.class);
    method.invoke(this, activity, param, callbackID);
  }

  /**
   * Turns request JSON into a Param: "url" is required and trimmed, and "user", "password",
   * "timeout", "encoding", "allowRedirect", "headers" and "data" are optional. Missing fields fall
   * back to a 10000 ms timeout, UTF-8 encoding, redirects allowed and no headers or body. A
   * malformed JSON string, a missing url or a non-string header value throws JSONException to the
   * caller.
   */
  private Param resolveParam (String param) throws JSONException, MalformedURLException, URISyntaxException, UnsupportedEncodingException {
    JSONTokener tokener = new JSONTokener(param);
    JSONObject json = new JSONObject(tokener);

    String url = json.getString("url").trim();
    String username = json.has("user") ? json.getString("user") : null;
    String password = json.has("password") ? json.getString("password") : null;
    String timeoutStr = null;
    // optString returns a numeric timeout as text, so {"timeout": 5000} gives "5000", which is
    // parsed below.
    if (json.has("timeout")){
      timeoutStr = json.optString("timeout");
      if (timeoutStr == null) {
        int t = json.getInt("timeout");
        if (t >= 0){
          timeoutStr = String.valueOf(t);
        }
      }
    }
    String encoding = json.has("encoding") ? json.getString("encoding"): null;
    // Omitted means true; only an explicit false switches off redirect following in doMethod.
    boolean allowRedirect = json.has("allowRedirect") ? json.getBoolean("allowRedirect") : true;

    List<Header> headerList = null;
    if (json.has("headers")){
      JSONObject headers = json.getJSONObject("headers");
      Iterator<String> iterator = headers.keys();
      while (iterator.hasNext()){
        String key = iterator.next();
        // Content-Length is dropped from caller headers, so the connection computes it from the
        // bytes actually written.
        if (key.equalsIgnoreCase("content-length")){
          continue;
        }
        Header h = new BasicHeader(key, headers.getString(key));
        if (headerList == null) {
          headerList = new ArrayList<>(0);
        }
        headerList.add(h);
      }
    }

    String data = json.has("data") ? json.getString("data") : null;

    // if timeout could not be convert to integer, set it to default (10s)
    int timeout = 10000;
    // A value that does not parse, such as "10s", keeps the 10000 ms default. A negative number
    // parses, but setConnectTimeout then throws, and the request ends with the close-only reply.
    if (timeoutStr != null){
      try {
        timeout = Integer.parseInt(timeoutStr);
      }catch(NumberFormatException e){}
    }

    // headers stays null when "headers" is absent or empty, and doMethod skips its header loop in
    // that case.
    Param p = new Param();
    p.url = url;
    p.username = username;
    p.password = password;
    p.timeout = timeout;
    p.encoding = encoding == null ? "UTF-8" : encoding;
    p.headers = headerList != null ? headerList.toArray(new Header[headerList.size()]) : null;
    p.data = data;
    p.allowRedirect = allowRedirect;

    return p;
  }

  /**
   * Folds each header's values into one comma-joined string, so Set-Cookie values ["a=1", "b=2"]
   * become "a=1,b=2".
   */
  private Map<String, String> getResponseHeaders(HttpURLConnection con){


    Map<String, String> headers = new HashMap<>(0);

    Map<String, List<String>> fields = con.getHeaderFields();

    Iterator<String> iterator = fields.keySet().iterator();
    while(iterator.hasNext()){
      String key = iterator.next();
      // HttpURLConnection reports the status line under a null key, so that entry is skipped along
      // with empty or "null" names.
      if (key == null || key.length() == 0 || key.equalsIgnoreCase("null")){
        continue;
      }

      List<String> value = fields.get(key);
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < value.size(); i++){
        sb.append(value.get(i));
        if (i < value.size() - 1){
          sb.append(",");
        }
      }

      headers.put(key, sb.toString());

    }


    return headers;
  }

  /**
   * Reads status, headers and the full body of a finished request into an HttpResponse, closing
   * the body stream before it returns. Codes of 400 and up are read from the error stream, which
   * may be null, and a null stream gives an empty body.
   */
  private HttpResponse handleResponse(HttpURLConnection con) throws Exception {
    InputStream inputStream = null;
    try{
      byte[] body = null;
      int contentLength = -1;

      int code = -1;

      // On an IOException the status is requested once more, and a second failure propagates to
      // the caller.
      try {
        code = con.getResponseCode();
      }catch(IOException e){
        code = con.getResponseCode();
      }

      // Bodies of 4xx and 5xx responses are only available from the error stream.
      if (code < HttpURLConnection.HTTP_BAD_REQUEST){
        // normal stream
        inputStream = con.getInputStream();
      }else{
        // error stream
        inputStream = con.getErrorStream();
      }


      Map<String, String> headers = getResponseHeaders(con);

      // get content length
      Map<String, List<String>> fields = con.getHeaderFields();
      Iterator<Map.Entry<String, List<String>>> iterator = fields.entrySet().iterator();
      while(iterator.hasNext()){
        Map.Entry<String, List<String>> entry = iterator.next();
        if (entry.getKey() == null){
          continue;
        }
        // A Content-Length value that is not a number makes parseInt throw a NumberFormatException
        // out of this method.
        if (entry.getKey().equalsIgnoreCase("content-length")) {
          List<String> value = entry.getValue();
          if (value != null && value.size() > 0){
            contentLength = Integer.parseInt(value.get(0));
          }
        }
      }

      // Only an explicit Content-Length of 0 skips the read; an absent length (-1) reads until end
      // of stream.
      if (contentLength != 0 && inputStream != null){
        // we get the server body
        List<ByteBuffer> buffers = new ArrayList<>();
        byte[] temp = new byte[1024];
        int len;
        int totalLen = 0;
        // Each read becomes its own exact-size buffer. A 2500-byte body arriving as 1024, 1024 and
        // 452 bytes gives three buffers and a totalLen of 2500.
        while((len = inputStream.read(temp)) != -1){
          ByteBuffer b = ByteBuffer.allocate(len);
          b.put(temp, 0, len);
          buffers.add(b);
          totalLen += len;
        }

        ByteBuffer real = ByteBuffer.allocate(totalLen);

        for (ByteBuffer b : buffers){
          // After put, each buffer's position sits at its end; flip resets it to 0 with the limit
          // at len, and without it real.put would copy nothing.
          b.flip();
          real.put(b);
        }

        body = real.array();
      }else {
        body = new byte[0];
      }

      HttpResponse response = new HttpResponse();
      response.setStatusCode(code);
      response.setHeaders(headers);
      response.setData(body);
      return response;

    }finally{
      if (inputStream != null){
        inputStream.close();
      }
    }
  }

  /**
   * get, post, put and delete return at once; the request and its reply run later on a pool
   * thread.
   */
  public void get(Activity activity, String param, int callbackID) throws Exception {
    Runnable runnable = new HttpRunnable(activity, "GET", param, callbackID);
    executor.execute(runnable);
  }

  public void post(Activity activity, String param, int callbackID) throws Exception {
    Runnable runnable = new HttpRunnable(activity, "POST", param, callbackID);
    executor.execute(runnable);
  }

  public void put(Activity activity, String param, int callbackID) throws Exception {
    Runnable runnable = new HttpRunnable(activity, "PUT", param, callbackID);
    executor.execute(runnable);
  }

  public void delete(Activity activity, String param, int callbackID) throws Exception {
    Runnable runnable = new HttpRunnable(activity, "DELETE", param, callbackID);
    executor.execute(runnable);
  }

  /**
   * Applies formatUrl to the url before requesting it.
   */
  public void getFile(final Activity activity, final String param, final int callbackID) throws Exception {
    _getFile(activity, param, callbackID, false);
  }

  /**
   * For urls whose path and query are already escaped: formatUrl is skipped, so the url is sent
   * exactly as given.
   */
  public void getFileUriEncoded(final Activity activity, final String param, final int callbackID) throws Exception {
    _getFile(activity, param, callbackID, true);
  }

  /**
   * Always skips formatUrl, so the url must already be escaped.
   */
  public void postFile(final Activity activity, final String param, final int callbackID) throws Exception {
    _postFile(activity, param, callbackID, true);
  }

  /**
   * Parses url, credentials and headers from the JSON, then downloads on a pool thread. Unlike
   * resolveParam, the url is not trimmed here and Content-Length headers are passed through. A
   * parse failure sends the close-only reply.
   */
  private void _getFile(final Activity activity, final String param, final int callbackID, final boolean skipUrlFormat) throws Exception {

    Runnable r = new Runnable(){
      public void run(){
        try {
          Log.d("XCAHost", "getFile");
          JSONTokener tokener = new JSONTokener(param);
          JSONObject json = new JSONObject(tokener);

          String url = json.getString("url");

          if(!skipUrlFormat) {
            url = formatUrl(url);
          }

          Log.d("HOST-GET_FILE-URL", url);

          String username = json.has("user") ? json.getString("user") : null;
          String password = json.has("password") ? json.getString("password") : null;

          Header[] headers = null;
          if (json.has("headers")){
            List<Header> list = new ArrayList<Header>(0);
            JSONObject headerJSON = json.getJSONObject("headers");

            Iterator<String> iterator = headerJSON.keys();
            while(iterator.hasNext()){
              String key = iterator.next();
              Header h = new BasicHeader(key, headerJSON.getString(key));
              list.add(h);
            }

            if (list.size() > 0){
              headers = list.toArray(new Header[list.size()]);
            }
          }

          doGet(activity, url, username, password, headers, callbackID);

        } catch(Exception e) {
          // Only a JSONException while building this reply is caught here; it is printed, and no
          // reply reaches the callback.
          try {
            Log.w("XCAHost", "httprequest get file request failure", e);
            JSONObject obj = new JSONObject();
            obj.put("close", 1);
            callback.get().callJsFunc(callbackID, obj.toString());
          } catch(JSONException e1) {
            e1.printStackTrace();
          }
        }
      }

      // Sends a GET with a fixed 20 s connect and read timeout. On 200 it copies the body into a
      // new temporary file and replies with {"file": path, "close": 1}. Other codes reply with
      // status and headers. Any exception replies with {"close": 1}.
      private void doGet(Activity activity, String url, String username, String password, Header[] headers, int callbackID) throws Exception {

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try{

          HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

          // The module's socket factory and verifier are set only when TLS setup in the
          // constructor succeeded.
          if (con instanceof HttpsURLConnection){
            if (sslSocketFactory != null){
              ((HttpsURLConnection)con).setSSLSocketFactory(sslSocketFactory);
              ((HttpsURLConnection)con).setHostnameVerifier(hostnameVerifier);
            }
          }

          con.setUseCaches(false);
          con.setConnectTimeout(20000);
          con.setReadTimeout(20000);
          con.setRequestMethod("GET");

          if (headers != null){
            for (Header h : headers){
              con.addRequestProperty(h.getName(), h.getValue());
            }
          }

          // Asks the server to close the connection after this response.
          con.addRequestProperty("Connection", "close");

          // Basic auth is added only when both user and password are present; "u" and "p" give
          // "Basic " plus the Base64 of "u:p".
          if (username != null && password != null){
            String auth = Base64.encodeToString((username + ":" + password).getBytes("UTF-8"), false);
            con.addRequestProperty("Authorization", "Basic " + auth);
          }

          int status;
          status = con.getResponseCode();
          Map<String, String> respHeaders = getResponseHeaders(con);
          if (status == HttpURLConnection.HTTP_OK){
            inputStream = con.getInputStream();
            // The timestamp keeps the name prefix distinct, and createTempFile adds its own unique
            // suffix. The file is left in the cache directory for the caller to use.
            File temp = File.createTempFile("XCAHost_" + System.currentTimeMillis(), null, activity.getCacheDir());
            outputStream = new FileOutputStream(temp);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
              outputStream.write(buffer, 0, length);
            }
            outputStream.flush();

            JSONObject resp = new JSONObject();
            resp.put("file", temp.getAbsolutePath());
            resp.put("close", 1);
            callback.get().callJsFunc(callbackID, resp.toString());
          }else if (status == HttpURLConnection.HTTP_MOVED_TEMP){

            // Only 302 is handled by hand; other 3xx codes fall through to the status-and-headers
            // reply.
            String location = con.getHeaderField("Location");
            if (location == null || location.length() == 0){
              Log.w("XCAHost", "httprequest get redirect failure (no location)" + status);
              JSONObject obj = new JSONObject();
              obj.put("close", 1);
              callback.get().callJsFunc(callbackID, obj.toString());
              return;
            }
            // The redirect reuses the same credentials and headers on a new connection. A relative
            // Location makes new URL throw, which ends in the close-only reply.
            doGet(activity, location, username, password, headers, callbackID);

          }else  {
            // The reply carries status and headers but no body.
            Log.w("XCAHost", "httprequest get file request failure" + status);
            JSONObject obj = new JSONObject();
            obj.put("status", status);
            obj.put("headers", new JSONObject(respHeaders));
            obj.put("close", 1);
            callback.get().callJsFunc(callbackID, obj.toString());
          }
        }catch (Exception e) {
          Log.w("XCAHost", "httprequest get file request failure", e);

          JSONObject obj = new JSONObject();
          obj.put("close", 1);
          callback.get().callJsFunc(callbackID, obj.toString());
        }finally {
          if (inputStream != null) {
            try { inputStream.close(); } catch (IOException ignore) {}
          }
          if (outputStream != null) {
            try { outputStream.close(); } catch (IOException ignore) {}
          }
        }
      }
    };

    executor.execute(r);
  }

  /**
   * Reads "url" and "file" from the JSON; a missing field or an unopenable file ends with the
   * close-only reply.
   */
  private void _postFile(final Activity activity, final String param, final int callbackID, final boolean skipUrlFormat) throws Exception {
    Runnable r = new Runnable(){
      public void run(){
        try {
          Log.d("XCAHost", "postFile");
          JSONTokener tokener = new JSONTokener(param);
          JSONObject json = new JSONObject(tokener);
          String url = json.getString("url");

          if(!skipUrlFormat) {
            url = formatUrl(url);
          }
          String filePath = json.getString("file");
          Log.d("XCAHost", "HOST-POST_FILE-URL:" + url);
          Log.d("XCAHost", "HOST-POST_FILE-PATH:" + filePath);
          String username = json.has("user") ? json.getString("user") : null;
          String password = json.has("password") ? json.getString("password") : null;

          Header[] headers = null;
          if (json.has("headers")){
            List<Header> list = new ArrayList<Header>(0);
            JSONObject headerJSON = json.getJSONObject("headers");
            Iterator<String> iterator = headerJSON.keys();
            while(iterator.hasNext()){
              String key = iterator.next();
              Header h = new BasicHeader(key, headerJSON.getString(key));
              list.add(h);
            }


            if (list.size() > 0){
              headers = list.toArray(new Header[list.size()]);
            }
          }

          // The file path is used as given, not resolved against any app directory.
          File temp = new File(filePath);
          doPost(activity, temp, url, username, password, headers, callbackID);
        } catch(Exception e) {
          try {
            Log.w("XCAHost", "httprequest post file request failure", e);
            JSONObject obj = new JSONObject();
            obj.put("close", 1);
            callback.get().callJsFunc(callbackID, obj.toString());
          } catch(JSONException e1) {
            e1.printStackTrace();
          }
        }
      }

      // Streams the whole file as a POST body of exactly file.length() bytes. The callback then
      // gets three messages in order: {status, headers}, then {data}, then {"end": true, "close":
      // 1}. A failure at any step replies with the exception message and close, so earlier
      // non-closing messages may already have been sent.
      private void doPost(Activity activity, File file, String url, String username, String password, Header[] headers, int callbackID) throws Exception {

        FileInputStream fis = null;
        OutputStream outputStream = null;

        try{
          fis = new FileInputStream(file);
          FileChannel fileChannel = fis.getChannel();

          HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

          if (con instanceof HttpsURLConnection){
            if (sslSocketFactory != null){
              ((HttpsURLConnection)con).setSSLSocketFactory(sslSocketFactory);
              ((HttpsURLConnection)con).setHostnameVerifier(hostnameVerifier);
            }
          }

          con.setUseCaches(false);
          con.setConnectTimeout(20000);
          // The read timeout is ten minutes here, against 20 s in doGet, because the response
          // comes only after the whole upload.
          con.setReadTimeout(1000 * 60 * 10); // 10 min
          con.setDoOutput(true);
          // Fixed-length mode sends the body without buffering it in memory; exactly file.length()
          // bytes must then be written, or the request fails.
          con.setFixedLengthStreamingMode(file.length());
          con.setRequestMethod("POST");

          if (headers != null){
            for (Header h : headers){
              con.addRequestProperty(h.getName(), h.getValue());
            }
          }

          con.addRequestProperty("Connection", "close");
          // Added after caller headers, so a caller Content-Type is joined by this value rather
          // than replaced.
          con.addRequestProperty("Content-Type", "application/octet-stream");

          if (username != null && password != null){
            String auth = Base64.encodeToString((username + ":" + password).getBytes("UTF-8"), false);
            con.addRequestProperty("Authorization", "Basic " + auth);
          }

          outputStream = con.getOutputStream();
          WritableByteChannel dest = Channels.newChannel(outputStream);
          // transferTo copies straight from the file channel to the connection stream, starting at
          // byte 0.
          fileChannel.transferTo(0, file.length(), dest);

          // The returned HttpResponse is not used here; this method sends the status and data
          // messages itself.
          handleResponse(con, callbackID);

          JSONObject obj = new JSONObject();
          obj.put("end", true);
          obj.put("close", 1);
          callback.get().callJsFunc(callbackID, obj.toString());
        }catch (Exception e) {
          Log.w("XCAHost", "httprequest post file request failure", e);
          JSONObject obj = new JSONObject();
          // The message may be null, and JSONObject.put then removes the "error" key instead of
          // storing it.
          obj.put("error", e.getMessage());
          obj.put("close", 1);
          callback.get().callJsFunc(callbackID, obj.toString());
        }finally {
          if (outputStream != null) {
            try { outputStream.close(); } catch (IOException ignore) {}
          }
          if (fis != null) {
            try { fis.close(); } catch (IOException ignore) {}
          }
        }
      }
      // Reads status and headers like the outer handleResponse, but also reports them to the
      // callback before the body is read. The body is then sent decoded as UTF-8 under "data", or
      // as an empty string when Content-Length is 0 or there is no stream. None of these messages
      // carries "close"; doPost sends the closing one.
      private HttpResponse handleResponse(HttpURLConnection con, int callbackID) throws Exception {
        InputStream inputStream = null;
        byte[] body = null;
        try {
          int code = -1;

          try {
            code = con.getResponseCode();
          }catch(IOException e){
            code = con.getResponseCode();
          }

          if (code < HttpURLConnection.HTTP_BAD_REQUEST){
            // normal stream
            inputStream = con.getInputStream();
          }else{
            // error stream
            inputStream = con.getErrorStream();
          }

          Map<String, String> headers = getResponseHeaders(con);

          // get content length
          int contentLength = -1;
          Map<String, List<String>> fields = con.getHeaderFields();
          Iterator<Map.Entry<String, List<String>>> iterator = fields.entrySet().iterator();
          while(iterator.hasNext()){
            Map.Entry<String, List<String>> entry = iterator.next();
            if (entry.getKey() == null){
              continue;
            }
            if (entry.getKey().equalsIgnoreCase("content-length")) {
              List<String> value = entry.getValue();
              if (value != null && value.size() > 0){
                contentLength = Integer.parseInt(value.get(0));
              }
            }
          }

          Log.d("HTTP-POST-FILE", "status code:" + code);
          Log.d("HTTP-POST-FILE", "headers:" + new JSONObject(headers).toString());

          // Sent for every status, including errors, so the script sees the code before any body
          // arrives.
          JSONObject json = new JSONObject();
          json.put("status", code);
          json.put("headers", new JSONObject(headers));
          callback.get().callJsFunc(callbackID, json.toString());
          if (code != HttpsURLConnection.HTTP_OK) {
            Log.w("XCAHost", "httprequest post file request failure" + code);
          }

          // Same chunked read as the outer handleResponse; an absent Content-Length reads until
          // end of stream.
          if (contentLength != 0 && inputStream != null) {
            // we get the server body
            List<ByteBuffer> buffers = new ArrayList<>();
            byte[] temp = new byte[1024];
            int len;
            int totalLen = 0;
            while((len = inputStream.read(temp)) != -1){
              ByteBuffer b = ByteBuffer.allocate(len);
              b.put(temp, 0, len);
              buffers.add(b);
              totalLen += len;
            }

            ByteBuffer real = ByteBuffer.allocate(totalLen);

            for (ByteBuffer b : buffers) {
              b.flip();
              real.put(b);
            }
            body = real.array();

            String data = new String(body, "UTF-8");
            Log.d("HTTP-POST-FILE", "data:" + data);
            JSONObject dataJSON = new JSONObject();
            dataJSON.put("data", data);
            callback.get().callJsFunc(callbackID, dataJSON.toString());
          }else {
            // Still sends an empty "data" message, so the script always receives exactly one data
            // message per upload.
            body = new byte[0];
            JSONObject obj = new JSONObject();
            obj.put("data", "");
            callback.get().callJsFunc(callbackID, obj.toString());
          }

          HttpResponse response = new HttpResponse();
          response.setStatusCode(code);
          response.setHeaders(headers);
          response.setData(body);
          return response;

        } finally {
          if (inputStream != null) {
            inputStream.close();
          }
        }
      }
    };

    executor.execute(r);
  }

  /**
   * Rebuilds the url with each path segment and each query parameter percent-escaped. Protocol,
   * user info, host, explicit port and fragment are copied unchanged. A malformed url throws
   * MalformedURLException to the caller.
   */
  private String formatUrl(String url) throws MalformedURLException, URISyntaxException, UnsupportedEncodingException {
    URL u = new URL(url);
    // format path
    String path = u.getPath();
    // A path of "" or "/" is kept as is.
    if (path != null && path.length() > 0 && !path.equals("/")){
      // Empty pieces are dropped, so "/a//b c" becomes "/a/b%20c"; a trailing slash is restored
      // just below.
      String[] pieces = path.split("/");
      StringBuilder sb = new StringBuilder();
      for (String p : pieces){
        if (p.length() > 0){
          p = UriEscape.escapeUriPath(p, "UTF-8");
          sb.append("/").append(p);
        }
      }
      if (path.charAt(path.length() - 1) == '/'){
        sb.append("/");
      }
      path = sb.toString();
    }

    // format query string
    String query = u.getQuery();
    // A query containing "/" is passed through untouched.
    if (query != null && query.length() > 0 && query.indexOf("/") == -1){
      String[] pieces = query.split("&");
      StringBuilder sb = new StringBuilder();
      for (String s : pieces){
        if (s != null && s.length() > 0) {
          // The sep < s.length() check holds for every sep >= 0, so any pair with "=" takes this
          // branch, including "k=" with an empty value.
          int sep = s.indexOf("=");
          if (sep >= 0 && sep < s.length()) {
            String key = s.substring(0, sep);
            String value = s.substring(sep + 1);
            // Unescaping first keeps already-escaped values stable: "1%202" decodes to "1 2" and
            // escapes back to "1%202" rather than "1%25202".
            value = UriEscape.unescapeUriQueryParam(value);
            key = UriEscape.escapeUriQueryParam(key);
            value = UriEscape.escapeUriQueryParam(value);
            sb.append(key).append("=").append(value).append("&");
          } else if (sep < 0) {
            // A parameter with no "=", such as "flag", is escaped whole and kept without a value.
            sb.append(UriEscape.escapeUriQueryParam(s)).append("&");
          }
        }
      }
      query = sb.toString();
      // Drops the trailing "&" added after the last pair; max keeps the bound at 0 when nothing
      // was appended.
      query = query.substring(0, Math.max(0, query.length() - 1));
    }

    StringBuilder sb = new StringBuilder();
    sb.append(u.getProtocol()).append("://");
    if (u.getUserInfo() != null){
      sb.append(u.getUserInfo()).append("@");
    }
    if (u.getHost() != null){
      sb.append(u.getHost());
    }
    // getPort returns -1 when the url names no port, so only an explicit port is written back.
    if (u.getPort() > 0){
      sb.append(":").append(u.getPort());
    }
    if (path != null){
      sb.append(path);
    }
    if (query != null && query.length() > 0){
      sb.append("?").append(query);
    }
    // The fragment is appended unescaped, exactly as URL parsed it.
    if (u.getRef() != null){
      sb.append("#").append(u.getRef());
    }
    return sb.toString();
  }



  /**
   * A name and value pair copied onto a request with addRequestProperty; BasicHeader is its only
   * concrete subclass.
   */
  private abstract class Header {
    private String name;
    private String value;

    private Header (String  name, String value){
      this.name = name;
      this.value = value;
    }

    public String getName() {
      return name;
    }

    public String getValue() {
      return value;
    }
  }

  private class BasicHeader extends Header {
    private BasicHeader (String  name, String value){
      super(name, value);
    }
  }

  /**
   * Request settings built only by resolveParam, which fills every field, so the allowRedirect
   * default here is overwritten.
   */
  private class Param {
    private String url;
    private String username;
    private String password;
    private int timeout;
    private String encoding;
    private Header[] headers;
    private String data;
    private boolean allowRedirect = true;
  }

  /**
   * Result of the outer handleResponse: the status code, the comma-joined header map and the raw
   * body bytes, never null when built there.
   */
  private class HttpResponse {
    private int statusCode;
    private Map<String, String> headers;
    private byte[] data;

    public int getStatusCode() {
      return statusCode;
    }

    public void setStatusCode(int statusCode) {
      this.statusCode = statusCode;
    }

    public Map<String, String> getHeaders() {
      return headers;
    }

    public void setHeaders(Map<String, String> headers) {
      this.headers = headers;
    }

    public byte[] getData() {
      return data;
    }

    public void setData(byte[] data) {
      this.data = data;
    }
  }

  /**
   * Carries one get, post, put or delete call onto a pool thread. It keeps the activity, the
   * method name, the raw JSON and the callback id until run.
   */
  private class HttpRunnable implements Runnable {
    private String method;
    private String params;
    private Activity activity;
    private int callbackID;
    private HttpRunnable(Activity activity, String method, String params, int callbackID){
      this.activity = activity;
      this.method = method;
      this.params = params;
      this.callbackID = callbackID;
    }

    /**
     * A parse failure in resolveParam is logged and answered with {"close": 1}.
     */
    @Override
    public void run() {
      Log.d("XCAHost", this.method);
      try {
        Param p = resolveParam(params);
        doMethod(this.activity, this.method, p, this.callbackID);
      }catch (Exception e){
        try {
          Log.e("XCAHost", "httprequest " + method + " request error", e);
          JSONObject obj = new JSONObject();
          obj.put("close",1);
          callback.get().callJsFunc(this.callbackID, obj.toString());
        }catch (JSONException e1){
          e1.printStackTrace();
        }
      }
    }

    /**
     * Opens the connection, applies timeout, redirect, header and auth settings, writes any data,
     * then replies with data, status, headers and close. Every outcome sends exactly one closing
     * reply, and an exception sends {"close": 1} alone.
     */
    private void doMethod(Activity activity, String method, Param param, int callbackID) throws Exception {
      OutputStream os = null;
      try{
        HttpURLConnection con = (HttpURLConnection) new URL(param.url).openConnection();

        if (con instanceof HttpsURLConnection){
          if (sslSocketFactory != null){
            ((HttpsURLConnection)con).setSSLSocketFactory(sslSocketFactory);
            ((HttpsURLConnection)con).setHostnameVerifier(hostnameVerifier);
          }
        }

        con.setUseCaches(false);
        con.setConnectTimeout(param.timeout);
        con.setReadTimeout(param.timeout);
        // Only PUT and POST enable output, and HttpURLConnection refuses getOutputStream when
        // output is off, so data sent with GET or DELETE ends in the close-only reply.
        if (method.toLowerCase().equals("put") || method.toLowerCase().equals("post")){
          con.setDoOutput(true);
        }
        con.setRequestMethod(method);
        // Only an explicit false changes the connection; otherwise the connection's own default
        // stays in force.
        if (!param.allowRedirect) {
          con.setInstanceFollowRedirects(false);
        }

        // A caller "Authorization" header is held back rather than added directly, so at most one
        // Authorization value is sent.
        String auth = null;
        if (param.headers != null){
          for (Header h : param.headers){
            if (h.getName() != null && h.getName().equalsIgnoreCase("authorization")){
              auth = h.getValue();
            }else{
              con.addRequestProperty(h.getName(), h.getValue());
            }
          }
        }
        // User and password take priority: they replace any Authorization header the caller
        // supplied.
        if (param.username != null && param.password != null){
          auth = Base64.encodeToString((param.username + ":" + param.password).getBytes("UTF-8"), false);
          auth = "Basic " + auth;
        }
        if (auth != null && auth.length() > 0){
          con.addRequestProperty("Authorization", auth);
        }

        // The body is encoded with param.encoding, so {"encoding": "ISO-8859-1"} writes Latin-1
        // bytes. An unknown encoding name throws UnsupportedEncodingException.
        if (param.data != null) {
          os = con.getOutputStream();
          os.write(param.data.getBytes(param.encoding));
          os.flush();
        }

        HttpResponse response = handleResponse(con);
        int status = response.getStatusCode();
        // The response is decoded with the same encoding as the request body, not with any charset
        // from the response headers.
        String serverBody = new String(response.getData(), param.encoding);
        // Both branches send the same reply shape. Only 200 and 204 count as success, and every
        // other status is also logged as a warning.
        if (status == HttpsURLConnection.HTTP_OK|| status == HttpsURLConnection.HTTP_NO_CONTENT) {
          JSONObject json = new JSONObject();
          json.put("data", serverBody);
          json.put("status", status);
          json.put("headers", new JSONObject(response.getHeaders()));
          json.put("close", 1);
          callback.get().callJsFunc(callbackID, json.toString());
        } else {
          Log.w("XCAHost", "HTTPRequest " + method + " failed with code " + status + ": " + param.url);

          JSONObject json = new JSONObject();
          json.put("data", serverBody);
          json.put("status", status);
          json.put("headers", new JSONObject(response.getHeaders()));
          json.put("close", 1);
          callback.get().callJsFunc(callbackID, json.toString());
        }
      } catch(Exception e) {
        // getMessage may be null, and Log.e with a null message can itself throw, skipping the
        // close reply below.
        Log.e("XCAHost", "HTTPRequest " + method + " failed: " + param.url);
        Log.e("XCAHost", e.getMessage());

        JSONObject json = new JSONObject();
        json.put("close", 1);
        callback.get().callJsFunc(callbackID, json.toString());
      }finally {
        if (os != null){
          os.close();
        }
      }
    }
  }
}
